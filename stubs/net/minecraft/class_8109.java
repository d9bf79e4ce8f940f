// Stand-in for the game class net.minecraft.class_8109 (damage source factory): makes sources for player and mob attacks and plain damage.
package net.minecraft;

public class class_8109 {
    /**
     * Each call makes a new damage type here; the game takes its damage types from its registry.
     */
    public class_1282 method_48802(class_1657 attacker) { return new class_1282(new class_8110("player"), attacker); }
    public class_1282 method_48812(class_1309 attacker) { return new class_1282(new class_8110("mob"), attacker); }
    public class_1282 method_48830() { return new class_1282(new class_8110("generic"), null); }
    class_1282 drown() { return new class_1282(new class_8110("drown"), null); }
    class_1282 starve() { return new class_1282(new class_8110("starve"), null); }
    class_1282 arrow(class_1297 arrow, class_1297 owner) { return new class_1282(new class_8110("arrow"), owner != null ? owner : arrow); }
}
