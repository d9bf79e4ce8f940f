// Stand-in for the game class net.minecraft.class_1409 (ground mob navigation): the straight-line walker plus the door option.
package net.minecraft;

public class class_1409 extends class_1408 {
    private boolean canOpenDoors;

    public class_1409(class_1308 mob, class_1937 world) {
        super(mob, world);
    }

    /**
     * Never read; in the game it allows paths through doors.
     */
    public void method_6354(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }
}
