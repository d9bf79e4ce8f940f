// Stand-in for the game class net.minecraft.class_2817 (client-to-server custom payload packet): wraps one payload.
package net.minecraft;

public final class class_2817 implements class_2596<Object> {
    private final class_8710 payload;

    public class_2817(class_8710 payload) {
        this.payload = payload;
    }

    public class_8710 stubPayload() {
        return payload;
    }
}
