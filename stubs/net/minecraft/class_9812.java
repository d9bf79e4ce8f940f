// Stand-in for the game class net.minecraft.class_9812 (why a connection was closed): a record holding the reason text.
package net.minecraft;

public record class_9812(class_2561 stubReason) {
}
