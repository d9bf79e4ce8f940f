// Stand-in for the game class net.minecraft.class_185 (advancement display): the advancement's title.
package net.minecraft;

public class class_185 {
    private final class_2561 title;

    public class_185(class_2561 title) {
        this.title = title;
    }

    public class_2561 method_811() {
        return title;
    }
}
