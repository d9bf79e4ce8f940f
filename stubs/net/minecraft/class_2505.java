// Stand-in for the game class net.minecraft.class_2505 (NBT size tracker): counts the bytes read from an NBT file and
// fails the read past its limit.
package net.minecraft;

import java.io.IOException;

public final class class_2505 {
    private final long max;
    private long used;

    private class_2505(long max) { this.max = max; }

    public static class_2505 method_53899(long max) { return new class_2505(max); }

    void stubAccount(long bytes) throws IOException {
        used += bytes;
        if (used > max) {
            throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + max);
        }
    }
}
