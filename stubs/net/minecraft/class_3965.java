// Stand-in for the game class net.minecraft.class_3965 (block hit result): the block position and face that were hit.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        // insideBlock is dropped; the game keeps it.
        this.side = side;
        this.blockPos = blockPos;
    }

    @Override
    public class_239.class_240 method_17783() { return class_239.class_240.field_1332; }

    public class_2338 method_17777() { return blockPos; }

    public class_2350 stubSide() { return side; }
}
