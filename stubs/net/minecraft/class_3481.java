// Stand-in for the game class net.minecraft.class_3481 (block tags): the block tags the mod reads, with their plain vanilla members.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the logs and leaves tags from fixed vanilla block names, unlike the game, which loads tag
 * members from data packs that can change them.
 */
public final class class_3481 {
    private class_3481() {}

    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "pale_oak"};

    public static final class_6862<class_2248> field_15475 = class_6862.stubTag(class_7923.field_41175.stubKey(), "logs", logs());
    public static final class_6862<class_2248> field_15503 = class_6862.stubTag(class_7923.field_41175.stubKey(), "leaves", leaves());

    private static String[] logs() {
        List<String> ids = new ArrayList<>();
        for (String w : WOODS) {
            ids.add(w + "_log");
            ids.add(w + "_wood");
            ids.add("stripped_" + w + "_log");
            ids.add("stripped_" + w + "_wood");
        }
        for (String w : new String[] {"crimson", "warped"}) {
            ids.add(w + "_stem");
            ids.add(w + "_hyphae");
            ids.add("stripped_" + w + "_stem");
            ids.add("stripped_" + w + "_hyphae");
        }
        return ids.toArray(new String[0]);
    }

    private static String[] leaves() {
        List<String> ids = new ArrayList<>();
        for (String w : WOODS) ids.add(w + "_leaves");
        ids.add("azalea_leaves");
        ids.add("flowering_azalea_leaves");
        return ids.toArray(new String[0]);
    }
}
