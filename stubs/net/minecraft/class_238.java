// Stand-in for the game class net.minecraft.class_238 (axis-aligned box): min/max corners, expand, overlap and point tests.
package net.minecraft;

public class class_238 {
    public final double stubMinX, stubMinY, stubMinZ;
    public final double stubMaxX, stubMaxY, stubMaxZ;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        stubMinX = Math.min(x1, x2);
        stubMinY = Math.min(y1, y2);
        stubMinZ = Math.min(z1, z2);
        stubMaxX = Math.max(x1, x2);
        stubMaxY = Math.max(y1, y2);
        stubMaxZ = Math.max(z1, z2);
    }

    // A box of the given full sizes centred on the point.
    public static class_238 method_30048(class_243 c, double dx, double dy, double dz) {
        return new class_238(c.field_1352 - dx / 2, c.field_1351 - dy / 2, c.field_1350 - dz / 2,
                c.field_1352 + dx / 2, c.field_1351 + dy / 2, c.field_1350 + dz / 2);
    }

    public class_238 method_1014(double d) {
        return new class_238(stubMinX - d, stubMinY - d, stubMinZ - d, stubMaxX + d, stubMaxY + d, stubMaxZ + d);
    }

    public boolean stubIntersects(class_238 o) {
        return stubMinX < o.stubMaxX && stubMaxX > o.stubMinX && stubMinY < o.stubMaxY && stubMaxY > o.stubMinY
                && stubMinZ < o.stubMaxZ && stubMaxZ > o.stubMinZ;
    }

    public boolean stubContains(double x, double y, double z) {
        return x >= stubMinX && x < stubMaxX && y >= stubMinY && y < stubMaxY && z >= stubMinZ && z < stubMaxZ;
    }

    @Override
    public String toString() {
        return "Box[" + stubMinX + ", " + stubMinY + ", " + stubMinZ + "] -> [" + stubMaxX + ", " + stubMaxY + ", " + stubMaxZ + "]";
    }
}
