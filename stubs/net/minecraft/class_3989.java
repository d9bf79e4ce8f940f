// Stand-in for the game class net.minecraft.class_3989 (wandering trader): a merchant selling saplings and plants for emeralds.
package net.minecraft;

import java.util.List;

public class class_3989 extends class_3988 {
    public class_3989(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected Iterable<String> tradeRows() {
        // Always these four offers, unlike Minecraft, whose wandering trader picks its offers at
        // random.
        return List.of("emerald 5 oak_sapling 1", "emerald 1 cactus 1", "emerald 3 pumpkin 1", "emerald 1 fern 1");
    }
}
