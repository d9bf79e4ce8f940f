// Stand-in for the game class net.minecraft.class_2302 (crop block): a crop with an age property; bone meal adds 2-5 ages.
package net.minecraft;

public class class_2302 extends class_2248 implements class_2256 {
    public class_2302(String id) {
        super(id);
    }

    @Override
    public boolean method_9651(class_1937 world, class_2338 pos, class_2680 state) { return stubCanGrow(state); }

    @Override
    public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {
        stubGrow(world, random, pos, state);
    }

    // The age property of a crop or stem state: age 0-7, or 0-3 for beetroots and the like.
    static class_2769<Integer> stubAge(class_2680 state) {
        return state.method_28498(class_2741.field_12550) ? class_2741.field_12550 : class_2741.field_12497;
    }

    static boolean stubCanGrow(class_2680 state) {
        class_2769<Integer> age = stubAge(state);
        return state.method_28498(age) && state.method_11654(age) < age.stubValues().size() - 1;
    }

    static void stubGrow(class_1937 world, class_5819 random, class_2338 pos, class_2680 state) {
        class_2769<Integer> age = stubAge(state);
        int grown = Math.min(state.method_11654(age) + 2 + random.method_43048(4), age.stubValues().size() - 1);
        world.method_8652(pos, state.method_11657(age, grown), 2);
    }
}
