/*
 * Builds a plain-text snapshot of the local player's situation in labelled sections: vitals and
 * position, inventory, up to five nearby hostile mobs, counts of selected ore blocks close by, and
 * named places from WorldMemory. Everything is read from the client-side player and world at call
 * time and returned as one string.
 */
package com.priviza.ai;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class WorldContext {

    public static String buildContext(class_310 client) {
        // Nothing else can be read without both the player and the client world, so the fixed text
        // is the whole result.
        if (client.field_1724 == null || client.field_1687 == null) return "No world.";

        class_1657 player = client.field_1724;
        class_638 world = client.field_1687;
        class_2338 pos = player.method_24515();
        StringBuilder sb = new StringBuilder();

        sb.append("=== PLAYER ===\n");
        // Player's preferred name, if configured
        String preferredName = PriviZaClient.config.playerName;
        if (preferredName != null && !preferredName.isEmpty()) {
            sb.append("PlayerName: ").append(preferredName).append("\n");
        }
        sb.append("HP: ").append((int)player.method_6032()).append("/").append((int)player.method_6063()).append("\n");
        sb.append("Food: ").append(player.method_7344().method_7586()).append("/20\n");
        sb.append("XP: ").append(player.field_7520).append("\n");
        sb.append("Pos: ").append(pos.method_10263()).append(",").append(pos.method_10264()).append(",").append(pos.method_10260()).append("\n");
        sb.append("Dim: ").append(world.method_27983().method_29177().method_12832()).append("\n");
        sb.append("Rain: ").append(world.method_8419()).append("\n");

        sb.append("\n=== INVENTORY ===\n");
        List<String> items = new ArrayList<>();
        // Walks every inventory slot by index and lists each non-empty stack as its count, "x ",
        // then the item's string form.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960()) items.add(stack.method_7947() + "x " + stack.method_7909());
        }
        sb.append(items.isEmpty() ? "empty" : String.join(", ", items)).append("\n");

        sb.append("\n=== THREATS ===\n");
        // The box is built around the player's position with 20 for each of its three size
        // arguments; every class_1588 entity inside it is collected.
        class_238 box = class_238.method_30048(CompanionEntity.entityPos(player), 20, 20, 20);
        List<class_1588> hostiles = world.method_8390(class_1588.class, box, e -> true);
        if (hostiles.isEmpty()) {
            sb.append("None\n");
        } else {
            // Only the first five found are printed, each with its distance truncated to whole
            // blocks.
            sb.append(hostiles.stream().limit(5)
                .map(e -> e.method_5864().toString() + " (dist=" + (int)e.method_5739(player) + ")")
                .collect(Collectors.joining(", "))).append("\n");
        }

        sb.append("\n=== NEARBY ORES ===\n");
        Map<String, Integer> ores = new LinkedHashMap<>();
        // Scans a 17×11×17 cube (x and z from -8 to 8, y from -5 to 5), which is 3179 block reads
        // per call.
        for (int x = -8; x <= 8; x++) for (int y = -5; y <= 5; y++) for (int z = -8; z <= 8; z++) {
            class_2248 b = world.method_8320(pos.method_10069(x,y,z)).method_26204();
            // merge with Integer::sum adds one per matching block, keyed by the block's string
            // form, so ten blocks of one kind print as "10x" followed by that name.
            if (isOre(b)) ores.merge(b.toString(), 1, Integer::sum);
        }
        sb.append(ores.isEmpty() ? "None visible\n" :
            ores.entrySet().stream().map(e -> e.getValue() + "x " + e.getKey())
                .collect(Collectors.joining(", ")) + "\n");

        // Known named locations
        Map<String, class_2338> knownLocs =
            WorldMemory.getInstance().getAllNamedLocations();
        // The locations header is written only when WorldMemory has at least one entry.
        if (!knownLocs.isEmpty()) {
            sb.append("\n=== KNOWN LOCATIONS ===\n");
            knownLocs.forEach((name, lpos) ->
                sb.append(name).append(": ")
                  .append(lpos.method_10263()).append(",").append(lpos.method_10264()).append(",").append(lpos.method_10260())
                  .append("\n"));
        }

        return sb.toString();
    }

    /**
     * Identity checks against thirteen fixed block constants; any other block is not counted.
     */
    private static boolean isOre(class_2248 b) {
        return b == class_2246.field_10442 || b == class_2246.field_29029 ||
               b == class_2246.field_10212 || b == class_2246.field_29027 ||
               b == class_2246.field_10571 || b == class_2246.field_29026 ||
               b == class_2246.field_10418 || b == class_2246.field_29219 ||
               b == class_2246.field_10013 || b == class_2246.field_29220 ||
               b == class_2246.field_22109 || b == class_2246.field_23077 ||
               b == class_2246.field_10213;
    }
}
