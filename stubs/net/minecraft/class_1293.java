// Stand-in for the game class net.minecraft.class_1293 (status effect instance): effect, ticks left (-1 for ever) and amplifier.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> type;
    private int duration;
    private final int amplifier;
    private final boolean ambient, showParticles, showIcon;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    public class_6880<class_1291> method_5579() { return type; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }

    // Counts down one tick; false once the effect has run out.
    boolean tick() {
        if (duration < 0) return true;
        return --duration > 0;
    }

    /**
     * Always prints " x n"; the game leaves that part out at amplifier 0.
     */
    @Override
    public String toString() { return type.comp_349() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
