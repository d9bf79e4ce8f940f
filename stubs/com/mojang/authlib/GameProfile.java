// Stand-in for authlib's GameProfile (a player's account identity): holds the id, the name and a map of named properties (skin textures).
package com.mojang.authlib;

import com.mojang.authlib.properties.Property;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public PropertyMap properties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }

    /** Several properties may share one name. */
    public static final class PropertyMap {
        private final Map<String, List<Property>> byName = new LinkedHashMap<>();

        public boolean put(String name, Property property) {
            return byName.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
        }

        public Collection<Property> get(String name) {
            return byName.getOrDefault(name, List.of());
        }
    }
}
