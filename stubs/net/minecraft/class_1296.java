// Stand-in for the game class net.minecraft.class_1296 (passive, ageable mob): baby/adult age that counts up toward adulthood.
package net.minecraft;

public abstract class class_1296 extends class_1314 {
    private int age;

    public class_1296(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6109() { return age < 0; }

    void setAge(int age) { this.age = age; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (age < 0) age++;
        else if (age > 0) age--;
    }
}
