// Stand-in for the game class net.minecraft.class_1282 (damage source): the damage type and the entity that dealt it, if any.
package net.minecraft;

public class class_1282 {
    private final class_8110 type;
    private final class_1297 attacker;

    public class_1282(class_8110 type, class_1297 attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    public class_8110 method_48792() { return type; }
    public class_1297 method_5529() { return attacker; }

    @Override
    public String toString() { return "DamageSource (" + type.comp_1242() + ")"; }
}
