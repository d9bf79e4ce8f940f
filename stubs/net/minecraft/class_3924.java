// Stand-in for the game class net.minecraft.class_3924 (campfire block entity): four cooking slots; each item cooks in 600 ticks and drops above the campfire.
package net.minecraft;

public class class_3924 extends class_2586 {
    private final class_2371<class_1799> items = class_2371.stubOfSize(4, class_1799.field_8037);
    private final int[] cookProgress = new int[4];

    public class_3924(class_2338 pos) {
        super(pos);
    }

    public class_2371<class_1799> method_17505() { return items; }

    @Override
    public void stubTick() {
        // Cooks whether lit or not; the game cooks only while lit and winds progress back when
        // unlit.
        for (int i = 0; i < items.size(); i++) {
            class_1799 stack = items.get(i);
            class_1799 result = class_2609.stubResult(stack);
            if (result.method_7960()) {
                cookProgress[i] = 0;
                continue;
            }
            if (++cookProgress[i] >= 600) {
                cookProgress[i] = 0;
                items.set(i, class_1799.field_8037);
                if (stubWorld != null) {
                    stubWorld.method_8649(new class_1542(stubWorld, stubPos.method_10263() + 0.5,
                            stubPos.method_10264() + 1.0, stubPos.method_10260() + 0.5, result));
                }
            }
        }
    }
}
