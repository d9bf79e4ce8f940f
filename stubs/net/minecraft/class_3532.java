// Stand-in for the game class net.minecraft.class_3532 (math helper): float trig, clamp, lerp and angle wrapping.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    /**
     * Exact Math.sin here; the game reads sine and cosine from a lookup table, so values differ
     * slightly.
     */
    public static float method_15374(float rad) { return (float) Math.sin(rad); }

    public static float method_15362(float rad) { return (float) Math.cos(rad); }

    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    // Wraps an angle in degrees into [-180, 180).
    public static float method_15393(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }

    // Lerps along the shorter way round between two angles in degrees.
    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }
}
