// Stand-in for the game class net.minecraft.class_1914 (trade offer): what a merchant asks, what it gives, and how often it still will.
package net.minecraft;

import java.util.Optional;

public class class_1914 {
    private final class_9306 firstBuy;
    private final Optional<class_9306> secondBuy;
    private final class_1799 sell;
    private final int maxUses;
    private int uses;

    public class_1914(class_9306 firstBuy, Optional<class_9306> secondBuy, class_1799 sell, int maxUses) {
        this.firstBuy = firstBuy;
        this.secondBuy = secondBuy;
        this.sell = sell;
        this.maxUses = maxUses;
    }

    public class_1799 method_8246() { return firstBuy.comp_2427().method_7972(); }
    public Optional<class_9306> method_57557() { return secondBuy; }
    public class_1799 method_8250() { return sell; }
    public void method_8244() { uses++; }
    public boolean method_8255() { return uses >= maxUses; }
}
