// Stand-in for the game class net.minecraft.class_1324 (an entity's attribute instance): holds the base value the entity reads.
package net.minecraft;

public class class_1324 {
    private double base;

    public class_1324(double base) {
        this.base = base;
    }

    public void method_6192(double value) {
        base = value;
    }

    /**
     * Gives the base alone; the game's value also applies modifiers.
     */
    public double method_6194() {
        return base;
    }
}
