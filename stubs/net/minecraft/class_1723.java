// Stand-in for the game class net.minecraft.class_1723 (the player's own inventory screen handler): in the stand-in the client and server share one inventory, so there is nothing to send.
package net.minecraft;

public class class_1723 {
    private final class_1657 owner;

    public class_1723(class_1657 owner) {
        this.owner = owner;
    }

    /** Sends changed slots to the client; both sides already see the same inventory object. */
    public void method_7623() {
    }

    public class_1657 stubOwner() {
        return owner;
    }
}
