// Stand-in for the game class net.minecraft.class_167 (advancement progress): criteria done out of the total.
package net.minecraft;

public class class_167 {
    private final int criteria;
    private int done;

    public class_167(int criteria) {
        this.criteria = criteria;
    }

    public void stubGrant() {
        if (done < criteria) done++;
    }

    public boolean method_740() {
        return criteria > 0 && done >= criteria;
    }
}
