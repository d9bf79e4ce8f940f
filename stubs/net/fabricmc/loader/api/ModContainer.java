// Stand-in for the Fabric loader's ModContainer: one loaded mod and its metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(String id, String name, String version) {
        this.metadata = new ModMetadata(id, name, new Version(version));
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
