// Stand-in for authlib's Property (a named, optionally signed profile value such as the skin textures): a plain record.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
