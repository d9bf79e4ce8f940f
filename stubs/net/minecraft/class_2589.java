// Stand-in for the game class net.minecraft.class_2589 (brewing stand block entity): bottle slots 0-2, ingredient 3, blaze powder fuel 4; a brew takes 400 ticks, turns each potion the ingredient acts on into the next and uses up the ingredient.
package net.minecraft;

import java.util.Map;

public class class_2589 extends class_2586.StubContainer {
    // ingredient -> potion it acts on and the potion it gives
    private static final Map<String, String[]> BREWS = Map.ofEntries(
            Map.entry("nether_wart", new String[]{"water", "awkward"}),
            Map.entry("fermented_spider_eye", new String[]{"water", "weakness"}),
            Map.entry("glistering_melon_slice", new String[]{"awkward", "healing"}),
            Map.entry("blaze_powder", new String[]{"awkward", "strength"}),
            Map.entry("sugar", new String[]{"awkward", "swiftness"}),
            Map.entry("magma_cream", new String[]{"awkward", "fire_resistance"}),
            Map.entry("golden_carrot", new String[]{"awkward", "night_vision"}),
            Map.entry("ghast_tear", new String[]{"awkward", "regeneration"}),
            Map.entry("spider_eye", new String[]{"awkward", "poison"}),
            Map.entry("rabbit_foot", new String[]{"awkward", "leaping"}),
            Map.entry("phantom_membrane", new String[]{"awkward", "slow_falling"}),
            Map.entry("pufferfish", new String[]{"awkward", "water_breathing"}));

    private int fuelLeft;
    private int brewProgress;

    public class_2589(class_2338 pos) {
        super(pos, 5);
    }

    @Override
    public void stubTick() {
        String[] brew = stubSlots[3].method_7960() ? null
                : BREWS.get(class_7923.field_41178.method_10221(stubSlots[3].method_7909()).method_12832());
        boolean bottles = brew != null && (acts(brew, 0) || acts(brew, 1) || acts(brew, 2));
        if (!bottles) {
            brewProgress = 0;
            return;
        }
        // Blaze powder is taken only while a bottle can brew; the game refuels whenever fuel runs
        // out.
        if (fuelLeft <= 0 && !stubSlots[4].method_7960()
                && class_7923.field_41178.method_10221(stubSlots[4].method_7909()).method_12832().equals("blaze_powder")) {
            fuelLeft = 20;
            stubSlots[4].method_7934(1);
            if (stubSlots[4].method_7960()) stubSlots[4] = class_1799.field_8037;
        }
        if (fuelLeft <= 0) return;
        if (++brewProgress >= 400) {
            brewProgress = 0;
            // Fuel is spent as a brew ends here, not as it starts as in the game, and swapping the
            // ingredient does not restart the count.
            fuelLeft--;
            for (int slot = 0; slot < 3; slot++) {
                if (acts(brew, slot)) stubSlots[slot].stubSet(class_9334.field_49651, class_1844.stubOf(brew[1]));
            }
            stubSlots[3].method_7934(1);
            if (stubSlots[3].method_7960()) stubSlots[3] = class_1799.field_8037;
        }
    }

    // Whether the bottle in the slot holds the potion the brew acts on.
    private boolean acts(String[] brew, int slot) {
        class_1844 potion = stubSlots[slot].method_58694(class_9334.field_49651);
        return potion != null && potion.stubPotion().equals(brew[0]);
    }
}
