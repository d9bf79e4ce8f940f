// Stand-in for the game class net.minecraft.class_1702 (hunger manager): food level and saturation, drained by exhaustion; a full bar heals, an empty one hurts.
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private float saturation = 5f;
    private float exhaustion;
    private int timer;

    public int method_7586() { return foodLevel; }

    // Eats: adds food points and saturation of food * modifier * 2, capped by the food level.
    public void method_7585(int food, float saturationModifier) {
        foodLevel = Math.min(20, foodLevel + food);
        saturation = Math.min(foodLevel, saturation + food * saturationModifier * 2f);
    }

    public void method_7583(float exhaustion) { this.exhaustion = Math.min(40f, this.exhaustion + exhaustion); }

    public void stubSetFoodLevel(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }

    void tick(class_1657 player) {
        while (exhaustion > 4f) {
            exhaustion -= 4f;
            if (saturation > 0) saturation = Math.max(0, saturation - 1);
            else foodLevel = Math.max(0, foodLevel - 1);
        }
        // There is no fast healing from saturation at a full bar, which the game has.
        if (foodLevel >= 18 && player.method_6032() < player.method_6063()) {
            if (++timer >= 80) {
                player.method_6033(player.method_6032() + 1);
                method_7583(6f);
                timer = 0;
            }
        } else if (foodLevel == 0) {
            if (++timer >= 80) {
                // Only the easy-difficulty limit applies; in the game, normal difficulty starves
                // down to one health and hard difficulty starves to death.
                if (player.method_6032() > 10f && player.method_73183() instanceof class_3218 sw) {
                    player.method_64397(sw, sw.method_48963().starve(), 1f);
                }
                timer = 0;
            }
        } else {
            timer = 0;
        }
    }
}
