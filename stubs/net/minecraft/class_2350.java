// Stand-in for the game class net.minecraft.class_2350 (direction, six block faces): unit offsets, opposite and horizontal turns; class_2353 groups the horizontal ones.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public enum class_2350 {
    field_11033(0, -1, 0),  // down
    field_11036(0, 1, 0),   // up
    field_11043(0, 0, -1),  // north
    field_11035(0, 0, 1),   // south
    field_11039(-1, 0, 0),  // west
    field_11034(1, 0, 0);   // east

    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int method_10148() { return dx; }
    public int method_10165() { return dz; }
    public int stubDy() { return dy; }

    // The game's directions print as their names ("south"), as the mod's messages show them.
    @Override
    public String toString() { return new String[]{"down", "up", "north", "south", "west", "east"}[ordinal()]; }

    public class_2350 method_10153() {
        for (class_2350 d : values()) {
            if (d.dx == -dx && d.dy == -dy && d.dz == -dz) return d;
        }
        throw new IllegalStateException();
    }

    // Clockwise seen from above: north, east, south, west.
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public class_2350 method_10160() { return method_10170().method_10153(); }

    public enum class_2353 implements Iterable<class_2350> {
        field_11062(field_11043, field_11034, field_11035, field_11039);

        private final List<class_2350> members;

        class_2353(class_2350... members) { this.members = List.of(members); }

        @Override
        public Iterator<class_2350> iterator() { return members.iterator(); }
    }
}
