// Stand-in for the game class net.minecraft.class_1844 (potion contents component): the potion (water, awkward,
// healing ...) and the status effects it gives.
package net.minecraft;

import java.util.List;
import java.util.Map;

public record class_1844(String stubPotion, List<class_1293> stubEffects) {
    private static final Map<String, String> EFFECTS = Map.ofEntries(Map.entry("healing", "instant_health"),
            Map.entry("strength", "strength"), Map.entry("swiftness", "speed"), Map.entry("fire_resistance", "fire_resistance"),
            Map.entry("night_vision", "night_vision"), Map.entry("invisibility", "invisibility"),
            Map.entry("regeneration", "regeneration"), Map.entry("poison", "poison"), Map.entry("leaping", "jump_boost"),
            Map.entry("slow_falling", "slow_falling"), Map.entry("water_breathing", "water_breathing"),
            Map.entry("weakness", "weakness"));

    public Iterable<class_1293> method_57397() { return stubEffects; }

    // The contents of the named potion: its effect for three minutes (an instant one for a tick), none for water or awkward.
    public static class_1844 stubOf(String potion) {
        class_6880<class_1291> effect = EFFECTS.containsKey(potion)
                ? class_1294.stubById(class_2960.method_60656(EFFECTS.get(potion))) : null;
        // Every listed potion lasts 3600 ticks here, but in the game regeneration and poison
        // potions last 900 and slow falling and weakness 1800.
        return new class_1844(potion, effect == null ? List.of()
                : List.of(new class_1293(effect, potion.equals("healing") ? 1 : 3600, 0, false, true, true)));
    }
}
