// Stand-in for the Fabric loader's FabricLoader: the game and config folders the host sets, and the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();
    /**
     * Starts empty, whereas Fabric always lists at least minecraft, java and fabricloader.
     */
    private final List<ModContainer> mods = new ArrayList<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    /** Set by the host before any mod class loads. */
    public void stubSetGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public void stubAddMod(ModContainer mod) {
        mods.add(mod);
    }
}
