// Stand-in for the game class net.minecraft.class_1132 (the integrated single-player server): owns the overworld built over the shared world state, a flat nether and end, and a save folder.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final Path dir;

    public class_1132(class_1937.StubState state, Path dir) {
        this.dir = dir;
        stubAddWorld(new class_3218(this, state));
        // The nether and end are flat here, not generated terrain as in the game.
        for (class_5321<class_1937> dimension : List.of(class_1937.field_25180, class_1937.field_25181)) {
            class_1937.StubState other = class_1937.StubState.flat();
            other.dimension = dimension;
            stubAddWorld(new class_3218(this, other));
        }
    }

    /** A folder inside the world's save folder. */
    public Path method_27050(class_5218 path) {
        return dir.resolve(path.stubRelativePath()).normalize();
    }

    /** Not a dedicated server. */
    public boolean method_3816() {
        return false;
    }

    /** Not opened to the local network. */
    public boolean method_3860() {
        return false;
    }
}
