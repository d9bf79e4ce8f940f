/*
 * Caps a LinkedHashMap at maxEntries and evicts the entry inserted first whenever a put takes the
 * size past the cap.
 */
package com.priviza.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most {@code maxEntries} entries. Putting a new key past the cap drops the
 * entry that was inserted first, so caches and "seen" sets cannot grow without bound.
 */
public class BoundedHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxEntries;

    public BoundedHashMap(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap calls this after every insert; the default constructor keeps insertion
        // order, so putting a key that is already present does not move it.
        return size() > maxEntries;
    }
}
