// Stand-in for the game class net.minecraft.class_642 (server list entry): name and address of a multiplayer server.
package net.minecraft;

public class class_642 {
    private final String name;
    public String field_3761; // address

    public class_642(String name, String address) {
        this.name = name;
        this.field_3761 = address;
    }

    @Override
    public String toString() {
        return name + " (" + field_3761 + ")";
    }
}
