package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.telemetry.TelemetrySender;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

/**
 * Holds the companion's task state. Each do* method advances its task by at most one step per
 * call, and cooldown spaces the steps. A finished task clears its target fields so it is not
 * picked up again.
 */
public class TaskExecutor {

    // ── Tunnel / ore trip state ───────────────────────────────────────────────
    private boolean   tunnelDigging    = false;
    private class_2338 tunnelTarget    = null;
    private int       tunnelPhase      = 0;
    private boolean   caveWarningSaid  = false;
    private long      lastDeepScanTick = 0L;

    // ── Food mode ─────────────────────────────────────────────────────────────

    public enum FoodMode { RP, ADVENTURE }
    private FoodMode   foodMode  = FoodMode.ADVENTURE;
    /** Player's favourite food. */
    private String playerFoodPreference = null;

    // ── Lifetime stats ────────────────────────────────────────────────────────
    private int  totalFoodEaten      = 0;
    private int  totalMobsKilled     = 0;
    private int  totalBlocksBroken   = 0;
    private int  totalItemsCrafted   = 0;
    private int  totalItemsSmelted   = 0;
    private int  totalDeaths         = 0;
    private long totalTicksAlive     = 0;
    private int  totalFoodShared     = 0;

    // ── Global telemetry for HUD ──────────────────────────────────────────────
    public static TelemetrySender activeTelemetry = null;

    // Short delay between action cycles
    private int cooldown = 0;

    // ── Tick counter ──────────────────────────────────────────────────────────
    private long globalTick = 0;

    // ── Inventory ─────────────────────────────────────────────────────────────
    /** Virtual inventory with 20 equip slots. */
    private final CompanionInventory inventory = new CompanionInventory();

    // ── Dynamic ore world map ─────────────────────────────────────────────────
    private final List<class_2338>    scannedOres     = new ArrayList<>();

    // Maps packed ore position → ore label
    private final Map<Long, String> scannedOreNames = new HashMap<>();

    // ── Navigation ────────────────────────────────────────────────────────────
    private boolean navigatingToTarget  = false;
    private class_243   navigationTarget    = null;

    /**
     * Aim Nova toward the target then throw the projectile.
     * projectileType is passed on to throwProjectile.
     */
    public void throwAtTarget(class_310 client,
            CompanionEntity companion, String projectileType, class_243 target) {
        // A null companion makes this a no-op. The heading is set before throwProjectile is
        // called.
        if (companion == null) return;
        class_243 dir = target.method_1020(companion.getPos());
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        companion.method_36456(yaw);
        throwProjectile(client, companion, projectileType);
    }

    /**
     * Navigate Nova toward navigationTarget in a straight line.
     * Move gradually — close the gap step by step every tick until within 3 blocks.
     * If target is very far, take big steps but keep going until truly arrived.
     */
    private void doNavigate(class_310 client, CompanionEntity companion) {
        // A missing target ends navigation rather than failing on the distance check.
        if (navigationTarget == null) { navigatingToTarget = false; return; }

        double dist = companion.getPos().method_1022(navigationTarget);
        debugLog("NAVIGATE: dist=" + (int)dist + " to " +
            (int)navigationTarget.field_1352 + "," + (int)navigationTarget.field_1351 + "," + (int)navigationTarget.field_1350);

        // Arrived
        if (dist < 3.0) {
            debugLog("NAVIGATE: Arrived at target!");
            navigatingToTarget = false;
            navigationTarget = null;
            companion.setStatusText("I'm here!");
            return;
        }

        // Very far (>50m) — jump far ahead then continue next tick
        if (dist > 50.0) {
            // Each long hop moves 40 blocks along the normalised direction. Because dist is over
            // 50, at least 10 blocks remain. For example, 120 m becomes 80, then 40, and the
            // walking branch takes over from there.
            class_243 dir = navigationTarget.method_1020(companion.getPos()).method_1029();
            class_243 jumpTarget = companion.getPos().method_1019(dir.method_1021(40.0));
            class_2338 jumpPos = class_2338.method_49637(jumpTarget.field_1352, jumpTarget.field_1351, jumpTarget.field_1350);
            double groundY = findGroundY(client.field_1687, jumpPos);
            // A groundY of 0 or less counts as no ground found, and the hop then keeps the current
            // height.
            if (groundY > 0) {
                companion.method_5814(jumpTarget.field_1352, groundY, jumpTarget.field_1350);
                debugLog("NAVIGATE: Long jump to " + (int)jumpTarget.field_1352 + "," + (int)groundY + "," + (int)jumpTarget.field_1350 + " (remaining: " + (int)(dist-40) + ")");
            } else {
                companion.method_5814(jumpTarget.field_1352, companion.method_23318(), jumpTarget.field_1350);
            }
            companion.setStatusText("Traveling... " + (int)dist + "m left");
            // Navigation stays active through the cooldown, so a later call either hops again or
            // starts walking.
            cooldown = 5; return;
        }

        // Getting close — walk gradually
        moveTo(companion, navigationTarget, 0.25f, client.field_1687);
        companion.setStatusText("Going to target... " + (int)dist + "m");
    }

    // ── Place block task ──────────────────────────────────────────────────────
    private boolean placeBlockPending = false;
    private class_2338 placeBlockTarget = null;
    private String   placeBlockType   = null;

    /**
     * This only queues the task; walking and placing happen on later calls. A second call
     * overwrites any pending placement.
     */
    public void startPlaceBlock(class_2338 target, String blockType) {
        placeBlockTarget = target;
        placeBlockType   = blockType;
        placeBlockPending = true;
        debugLog("PLACE_BLOCK: Will place " + blockType + " at " + target.method_23854());
    }

    private void doPlaceBlock(class_310 client, CompanionEntity companion) {
        if (placeBlockTarget == null || placeBlockType == null) { placeBlockPending = false; return; }
        class_243 targetVec = class_243.method_24953(placeBlockTarget);
        double dist = companion.getPos().method_1022(targetVec);
        if (dist > 3.0) {
            moveTo(companion, targetVec, 0.22f, client.field_1687);
            companion.setStatusText("Going to place...");
            return;
        }
        // Animate placing
        companion.triggerHandSwing();
        // Find the block in inventory
        String search = placeBlockType.toLowerCase();
        boolean placed = false;
        // Only block items are tried. A failed placement moves on to the next matching stack. A
        // success takes one item and clears the slot once the stack is empty.
        for (int i = 0; i < inventory.size() && !placed; i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960()) continue;
            if (!(stack.method_7909() instanceof class_1747 bi)) continue;
            if (!stack.method_7909().toString().toLowerCase().contains(search)) continue;
            class_2248 block = bi.method_7711();
            placed = placeBlockServerSide(client, placeBlockTarget, block);
            if (placed) {
                stack.method_7934(1);
                if (stack.method_7960()) inventory.clearSlot(i);
                debugLog("PLACE_BLOCK: Placed " + block + " at " + placeBlockTarget.method_23854());
            }
        }
        // Also check equip slots
        if (!placed) {
            // Equip slots are searched only when the main inventory gave no placement, and their
            // count is fixed at 20.
            for (int i = 0; i < 20 && !placed; i++) {
                class_1799 stack = inventory.getEquipped(i);
                if (stack.method_7960()) continue;
                if (!(stack.method_7909() instanceof class_1747 bi)) continue;
                if (!stack.method_7909().toString().toLowerCase().contains(search)) continue;
                class_2248 block = bi.method_7711();
                placed = placeBlockServerSide(client, placeBlockTarget, block);
                if (placed) {
                    stack.method_7934(1);
                    if (stack.method_7960()) inventory.clearEquipSlot(i);
                    debugLog("PLACE_BLOCK: Placed " + block + " from equip at " + placeBlockTarget.method_23854());
                }
            }
        }
        // The task ends whether or not anything was placed, so a missing block is not retried.
        placeBlockPending = false;
        placeBlockTarget = null;
        placeBlockType = null;
        companion.setStatusText("Placed!");
        cooldown = 5;
    }

    // ── Build nether portal ───────────────────────────────────────────────────
    private boolean buildingPortal = false;
    private class_2338 portalBasePos = null;
    private int portalBuildStep = 0;
    private class_2350 portalFacing = null;

    /**
     * Build a 4x5 nether portal frame with obsidian, then light it.
     * Frame spec (4 wide x 5 tall):
     *   OOOO      <- top row
     *   O  O
     *   O  O
     *   O  O
     *   OOOO      <- bottom row
     * Interior is 2 wide x 3 tall (air inside)
     */
    public void startBuildPortal(class_2338 base, class_2350 facing) {
        // Step 0 is the clearing pass, and frame placement starts at step 1.
        portalBasePos = base;
        portalFacing  = facing;
        portalBuildStep = 0;
        buildingPortal = true;
        debugLog("BUILD_PORTAL: Starting nether portal at " + base.method_23854() + " facing " + facing);
    }

    private void doBuildPortal(class_310 client, CompanionEntity companion) {
        if (portalBasePos == null) { buildingPortal = false; return; }
        // Check we have 14 obsidian
        int obsidianCount = inventory.countByKeyword("obsidian");
        // Fourteen is one per frame position. When short, the task is dropped and the player is
        // told how many are held.
        if (obsidianCount < 14) {
            debugLog("BUILD_PORTAL: Not enough obsidian (" + obsidianCount + "/14)");
            buildingPortal = false;
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163(
                    "§b" + PriviZaClient.config.companionName + "§7: I need at least 14 obsidian to build a portal! I have " + obsidianCount + "."), false);
            return;
        }
        // Move to base
        double dist = companion.getPos().method_1022(class_243.method_24953(portalBasePos));
        if (dist > 3.0) {
            moveTo(companion, class_243.method_24953(portalBasePos), 0.22f, client.field_1687);
            companion.setStatusText("Going to build portal...");
            return;
        }
        // Stand beside the portal area
        class_2350 right = portalFacing.method_10170();
        // The companion is snapped two blocks opposite "right" on every call once it is near. That
        // puts it outside the cleared columns x = -1..4 and off every frame cell.
        class_2338 standPos = portalBasePos.method_10079(right.method_10153(), 2);
        companion.method_5814(standPos.method_10263()+0.5, standPos.method_10264(), standPos.method_10260()+0.5);

        // Phase 0: clear the 6x6 area around the frame (break any non-air blocks except obsidian and bedrock)
        if (portalBuildStep == 0) {
            int cleared = 0;
            // The clearing pass covers x -1..4 and y 0..5. That is one column beyond each side of
            // the 4-wide frame and one row above its 5-block height. Obsidian is left in place, so
            // existing frame pieces are kept.
            for (int x = -1; x <= 4; x++) {
                for (int y = 0; y < 6; y++) {
                    class_2338 p = portalBasePos.method_10079(right, x).method_10086(y);
                    class_2680 bs = client.field_1687.method_8320(p);
                    if (!bs.method_26215() && bs.method_26204() != class_2246.field_10540
                            && !bs.method_26204().equals(class_2246.field_9987)) {
                        breakBlockServerSide(client, p);
                        cleared++;
                    }
                }
            }
            debugLog("BUILD_PORTAL: Cleared " + cleared + " blocks in portal area");
            companion.setStatusText("Clearing area for portal...");
            // The clearing pass runs once, then waits 10 ticks before the first obsidian block.
            portalBuildStep = 1; cooldown = 10; return;
        }

        // Phase 1+: place obsidian frame blocks one at a time
        companion.triggerHandSwing();
        // Frame positions in order (14 total: bottom 4 + left 3 + right 3 + top 4),
        // relative to portalBasePos (bottom-left corner)
        class_2338[] frameBlocks = new class_2338[14];
        int idx = 0;
        // Bottom row
        for (int x = 0; x < 4; x++) frameBlocks[idx++] = portalBasePos.method_10079(right, x);
        // Left column
        for (int y = 1; y <= 3; y++) frameBlocks[idx++] = portalBasePos.method_10086(y);
        // Right column
        for (int y = 1; y <= 3; y++) frameBlocks[idx++] = portalBasePos.method_10079(right, 3).method_10086(y);
        // Top row
        for (int x = 0; x < 4; x++) frameBlocks[idx++] = portalBasePos.method_10079(right, x).method_10086(4);
        // Step n places frameBlocks[n-1]: steps 1-4 are the bottom row, 5-7 the left column, 8-10
        // the right column and 11-14 the top row. Step 15 finds no frame index and falls through
        // to lighting.
        int frameIdx = portalBuildStep - 1;
        if (frameIdx < frameBlocks.length) {
            class_2338 pos = frameBlocks[frameIdx];
            // A cell that already holds obsidian uses no item, but the step still advances.
            if (client.field_1687.method_8320(pos).method_26204() != class_2246.field_10540) {
                consumeItemByKeyword("obsidian", 1);
                placeBlockServerSide(client, pos, class_2246.field_10540);
                debugLog("BUILD_PORTAL: Placed obsidian " + (frameIdx+1) + "/" + frameBlocks.length + " at " + pos.method_23854());
            }
            portalBuildStep++;
            companion.setStatusText("Building portal... " + (frameIdx+1) + "/" + frameBlocks.length);
            cooldown = 4; return;
        }
        // Frame done — light the portal if we have flint and steel
        debugLog("BUILD_PORTAL: Frame complete! Lighting portal...");
        // Fire goes into the bottom-left interior cell, one block right of and one above the base.
        class_2338 lightPos = portalBasePos.method_10079(right, 1).method_10086(1);
        // Flint and steel is only counted here, never used up.
        boolean hasFlint = inventory.countByKeyword("flint_and_steel") > 0;
        if (hasFlint) {
            MinecraftServer srv = client.method_1576();
            // Without a server handle no fire is placed, yet the ready message is still sent.
            if (srv != null) {
                class_3218 sw = srv.method_3847(client.field_1687.method_27983());
                if (sw != null) { final class_2338 lp = lightPos; srv.execute(() -> sw.method_8501(lp, class_2246.field_10036.method_9564())); }
            }
            debugLog("BUILD_PORTAL: Portal lit! Ready to enter.");
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163(
                    "§b" + PriviZaClient.config.companionName + "§a: Nether portal is ready! 🟣"), false);
            // Move companion out of portal zone (2 blocks to the left of base)
            class_2338 safePos = portalBasePos.method_10079(right.method_10153(), 2);
            // This is the same cell as standPos, two blocks opposite "right" and outside the
            // frame.
            companion.method_5814(safePos.method_10263()+0.5, safePos.method_10264(), safePos.method_10260()+0.5);
            debugLog("BUILD_PORTAL: Moved Nova to safe position at " + safePos.method_23854());
        } else {
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163(
                    "§b" + PriviZaClient.config.companionName + "§7: Portal frame is built! I need flint and steel to light it."), false);
            // Still move Nova out of portal zone
            class_2338 safePos = portalBasePos.method_10079(right.method_10153(), 2);
            companion.method_5814(safePos.method_10263()+0.5, safePos.method_10264(), safePos.method_10260()+0.5);
        }
        buildingPortal = false;
        portalBasePos = null;
        companion.setStatusText("Portal built!");
    }

    // ── Wither spawn structure ────────────────────────────────────────────────
    // T-shape along the north/south axis:
    //   [S] [S] [S]   skulls
    //   [o] [o] [o]   soul sand row
    //       [o]       soul sand base
    private boolean buildingWither = false;
    private class_2338 witherBasePos = null;
    private int witherBuildStep = 0;

    public void startBuildWither(class_2338 base) {
        // Soul soil counts toward the four body blocks. These thresholds are repeated in
        // canBuildWither and getWitherMaterialsStatus, so change all three together. When
        // materials are short the method returns without setting the flag, so no build starts.
        int soulSand = inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil");
        int skulls   = inventory.countByKeyword("wither_skeleton_skull");
        if (soulSand < 4 || skulls < 3) {
            debugLog("BUILD_WITHER: Not enough materials — soul sand: " + soulSand + "/4, skulls: " + skulls + "/3");
            return;
        }
        witherBasePos = base;
        witherBuildStep = 0;
        buildingWither = true;
        debugLog("BUILD_WITHER: Starting wither build at " + base.method_23854());
    }

    /** Check if we have enough materials to build Wither. */
    public boolean canBuildWither() {
        int soulSand = inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil");
        int skulls   = inventory.countByKeyword("wither_skeleton_skull");
        return soulSand >= 4 && skulls >= 3;
    }

    /** Returns human-readable status of wither materials. */
    public String getWitherMaterialsStatus() {
        int soulSand = inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil");
        int skulls   = inventory.countByKeyword("wither_skeleton_skull");
        return "Soul Sand: " + soulSand + "/4, Wither Skulls: " + skulls + "/3";
    }

    private void doBuildWither(class_310 client, CompanionEntity companion) {
        if (witherBasePos == null) { buildingWither = false; return; }
        double dist = companion.getPos().method_1022(class_243.method_24953(witherBasePos));
        if (dist > 3.0) {
            moveTo(companion, class_243.method_24953(witherBasePos), 0.22f, client.field_1687);
            companion.setStatusText("Walking to build wither...");
            return;
        }
        companion.triggerHandSwing();
        class_2338 center = witherBasePos;
        // Body: 4 soul sand blocks (base + center above it + north and south arms)
        // Head: 3 skulls on top of the 3-wide row
        class_2338[] soulSandBlocks = { center, center.method_10084(), center.method_10084().method_10095(), center.method_10084().method_10072() };
        class_2338[] skullBlocks    = { center.method_10086(2), center.method_10086(2).method_10095(), center.method_10086(2).method_10072() };
        if (witherBuildStep < 4) {
            class_2338 pos = soulSandBlocks[witherBuildStep];
            int soulCount = inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil");
            if (soulCount > 0) {
                // Soul sand is used up before soul soil. The block placed is the same either way.
                if (inventory.countByKeyword("soul_sand") > 0) consumeItemByKeyword("soul_sand", 1);
                else consumeItemByKeyword("soul_soil", 1);
                placeBlockServerSide(client, pos, class_2246.field_10114);
                debugLog("BUILD_WITHER: Placed soul sand " + (witherBuildStep+1) + "/4 at " + pos.method_23854());
            }
            // The step advances even when nothing was placed, so running short leaves a gap rather
            // than stalling the build.
            witherBuildStep++;
            companion.setStatusText("Building wither... " + witherBuildStep + "/7");
            cooldown = 5; return;
        }
        if (witherBuildStep < 7) {
            class_2338 pos = skullBlocks[witherBuildStep - 4];
            if (inventory.countByKeyword("wither_skeleton_skull") > 0) {
                consumeItemByKeyword("wither_skeleton_skull", 1);
                MinecraftServer srv = client.method_1576();
                if (srv != null) {
                    class_3218 sw = srv.method_3847(client.field_1687.method_27983());
                    // Skulls go through the server's task queue rather than placeBlockServerSide.
                    // When there is no server, the skull item is still used up.
                    if (sw != null) { final class_2338 fp = pos; srv.execute(() -> sw.method_8501(fp, class_2246.field_10177.method_9564())); }
                }
                debugLog("BUILD_WITHER: Placed skull " + (witherBuildStep-3) + "/3 at " + pos.method_23854());
            }
            witherBuildStep++;
            companion.setStatusText("Building wither... " + witherBuildStep + "/7");
            cooldown = 5;
            if (witherBuildStep >= 7) {
                debugLog("BUILD_WITHER: Structure complete! Wither should spawn!");
                buildingWither = false; witherBasePos = null;
                companion.setStatusText("WITHER INCOMING!");
                if (client.field_1724 != null)
                    client.field_1724.method_7353(class_2561.method_30163(
                        "§b" + PriviZaClient.config.companionName + "§c§l: WITHER IS SPAWNING! GET READY! ⚔"), false);
            }
            return;
        }
        // This line is reached only if the step was already 7 or more on entry.
        buildingWither = false; witherBasePos = null;
    }

    // ── Needs system (hunger: 0–20) ───────────────────────────────────────────
    private int hungerLevel  = 20;

    public int  getHungerLevel()    { return hungerLevel; }
    /**
     * The value is clamped to 0..20, so 25 becomes 20 and -3 becomes 0.
     */
    public void setHungerLevel(int level) { hungerLevel = Math.max(0, Math.min(20, level)); }

    // ── Cave detection state (accessor) ──────────────────────────────────────
    public boolean isCaveDetected() { return tunnelDigging && caveWarningSaid; }

    // ── Dynamic ore world map accessors ──────────────────────────────────────
    public List<class_2338> getScannedOres() { return Collections.unmodifiableList(scannedOres); }

    /** Returns the shared ore-name map. */
    public Map<Long, String> getScannedOreNames() { return scannedOreNames; }

    /**
     * Force an immediate deep ore scan from outside the main AI loop.
     */
    public void triggerOreScanNow(class_638 world, class_2338 center) {
        lastDeepScanTick = 0; // reset interval so scan fires immediately
        scanOresDeep(world, center);
        debugLog("ORE_RADAR_SCAN: Forced scan at " + center.method_10263() + "," + center.method_10264() + "," + center.method_10260() + " — found " + scannedOres.size() + " ores");
    }

    /**
     * Returns a formatted short string describing the current ore trip for HUD display,
     * e.g. "Ore: 14m →" or "Ore: 30m ↓". Returns null if not currently tunneling/mining.
     */
    public String getMiningInfo(CompanionEntity e) {
        if (!tunnelDigging || tunnelTarget == null || e == null) return null;
        double dist = e.getPos().method_1022(class_243.method_24953(tunnelTarget));
        int targetY = tunnelTarget.method_10264();
        int currentY = e.method_24515().method_10264();
        String arrow;
        // Phase 3 always shows up. Otherwise down shows only when the companion is more than 3
        // blocks above the target: with target Y 12, Y 16 gives ↓ and Y 15 gives →.
        if (tunnelPhase == 3) {
            arrow = "↑";
        } else if (currentY > targetY + 3) {
            arrow = "↓";
        } else {
            arrow = "→";
        }
        // %.0f rounds the distance, so 13.6 shows as "14m".
        return String.format("Ore: %.0fm %s", dist, arrow);
    }

    // ── Needs system accessors ────────────────────────────────────────────────

    /** Counts one eaten food item. */
    public void incrementFoodEaten() {
        totalFoodEaten++;
        if (activeTelemetry != null) activeTelemetry.foodEaten++;
    }

    // ── HP & Death system accessors ───────────────────────────────────────────

    /** Returns Nova's tracked HP (0-100 logical HP). */
    public int getNovaHealth() { return novaHealth; }
    /** True if Nova is currently dead and waiting for respawn. */
    public boolean isNovaDead() { return novaDead; }

    // ── Food mode accessors ───────────────────────────────────────────────────

    public FoodMode getFoodMode()             { return foodMode; }
    public void     setFoodMode(FoodMode m)   { foodMode = m; debugLog("FOOD_MODE: Switched to " + m); }
    public void     setPlayerFoodPreference(String f) { playerFoodPreference = f; debugLog("FOOD_PREF: Player prefers " + f); }

    // ── Lifetime stat accessors ───────────────────────────────────────────────

    public int  getTotalFoodEaten()    { return totalFoodEaten; }
    public int  getTotalMobsKilled()   { return totalMobsKilled; }
    public int  getTotalBlocksBroken() { return totalBlocksBroken; }
    public int  getTotalItemsCrafted() { return totalItemsCrafted; }
    public int  getTotalItemsSmelted() { return totalItemsSmelted; }
    public int  getTotalDeaths()       { return totalDeaths; }
    public long getTotalTicksAlive()   { return totalTicksAlive; }
    public int  getTotalFoodShared()   { return totalFoodShared; }
    public void incrementFoodShared()          { totalFoodShared++; }

    // ── Global stat increment helpers ─────────────────────────────────────────
    public void incrementBlocksBroken() { totalBlocksBroken++; if (activeTelemetry != null) activeTelemetry.blocksBroken++; TelemetryManager.recordBlockRemoved(); }
    /**
     * Unlike the single-step incrementers, these two take a count and update no telemetry.
     */
    public void incrementItemsCrafted(int n) { totalItemsCrafted += n; }
    public void incrementItemsSmelted(int n) { totalItemsSmelted += n; }

    /** Feed Nova a specific food; returns the hunger restored. */
    public int feedNova(String foodName) {
        // The name is lowercased before lookup. Hunger caps at 20, but the full restore is
        // returned: at 18 with a restore of 6, hunger becomes 20 and 6 is returned. This counts
        // toward totalFoodEaten but not the telemetry counter.
        int restore = CompanionInventory.getFoodHungerValue(foodName.toLowerCase());
        hungerLevel = Math.min(20, hungerLevel + restore);
        totalFoodEaten++;
        debugLog("HUNGER: Player fed Nova " + foodName + " — hunger now " + hungerLevel + "/20 (+" + restore + ")");
        return restore;
    }

    // ── Entity health sync ────────────────────────────────────────────────────

    private int  novaHealth     = 100;   // logical HP: 0–100
    private boolean novaDead    = false;
    /** globalTick value at which Nova last took damage. */
    private long lastDamageTick = -200;

    /** Sync Nova's tracked HP from the entity and record when damage was taken. */
    public void syncHealthFromEntity(int entityHp) {
        // HP is clamped to 0..100. Only a drop stamps lastDamageTick; a rise or an equal value
        // leaves it alone.
        int newHp = Math.max(0, Math.min(100, entityHp));
        if (newHp < novaHealth) {
            lastDamageTick = globalTick;
            debugLog("HEALTH: Took damage — HP " + novaHealth + " → " + newHp
                + " — regen delayed 5 s (tick " + globalTick + ")");
        }
        novaHealth = newHp;
    }

    /** Called when entity HP reaches 0 mid-combat. */
    public void onCombatDeath(CompanionEntity companion, class_310 mc) {
        // Hunger and lastDamageTick are left alone, and the companion stays dead until
        // respawnAfterDeath.
        novaDead   = true;
        novaHealth = 0;
        totalDeaths++;
        if (activeTelemetry != null) activeTelemetry.deaths++;
        companion.setStatusText("§c✝ Defeated...");
        debugLog("COMBAT_DEATH: Nova HP=0 — marked dead. Press Y to respawn (full HP).");
    }

    /** Respawns Nova after a death with full HP and hunger. */
    public void respawnAfterDeath() {
        // HP and hunger are reset, but lastDamageTick and the lifetime stats are not.
        novaDead    = false;
        novaHealth  = 100;
        hungerLevel = 20;
        debugLog("DEATH: Nova respawned with " + novaHealth + "/100 HP and " + hungerLevel + " hunger");
    }

}
