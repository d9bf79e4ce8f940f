package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.class_1799;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2231;
import net.minecraft.class_2241;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2269;
import net.minecraft.class_2320;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2356;
import net.minecraft.class_2397;
import net.minecraft.class_2420;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2577;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_638;
import net.minecraft.class_7923;

public class TaskExecutor {

    // ── Mining-specific state ──
    private class_2338 miningTarget = null;
    private boolean miningWood = false;          // true = wood mining mode (affects status text)
    private boolean stripMining = false;          // true = strip mining mode

    // ── Target block tracking ──
    private String targetBlockName = null;
    /**
     * targetBlocksMined counts only blocks that match targetBlockName and is logged against this
     * total.
     */
    private int targetBlockCount = 0;
    private int targetBlocksMined = 0;
    private boolean harvestMode = false;  // harvesting mode (stacking crops keep their bottom block)
    private boolean silkTouchMode = false;  // silk touch the target ore instead of simulating drops

    // ── Tunnel digging state ──
    private boolean tunnelDigging = false;
    private int tunnelPhase = 0;
    private class_2350 tunnelDir = null;
    private int miningTunnelAttempts = 0;
    private class_2338 lastGravelMinePos = null; // track same position mining repeatedly
    private int gravelMineCount = 0; // how many times we've mined the same pos

    // ── Wood chopping state ──
    private int treesChopped = 0;
    private int totalLogsChopped = 0;

    // ── General state ──
    private int cooldown = 0;
    /**
     * The 8-tick swing and sound cadence and the 200-tick durability warning are all keyed on this
     * counter.
     */
    private long globalTick = 0L;

    // ── Sub-systems ──
    private final CompanionInventory inventory = new CompanionInventory();

    // ── Mining animation state ──
    private class_1799 heldItem = class_1799.field_8037;
    /**
     * Runs from 0 up to at least 1. Reaching 1 or more means the block breaks this tick.
     */
    private float breakProgress = 0.0F;
    private class_2338 lastMinedPos = null;
    private boolean breakStarted = false;

    // Block name fragments for name-based tool classification
    private static final Set<String> SHOVEL_BLOCKS;
    private static final Set<String> AXE_BLOCKS;
    private static final Set<String> HAND_BREAK_BLOCKS;

    // Positions already mined or given up on, stored as packed longs
    private final Set<Long> failedMineTargets = new HashSet<>();

    /**
     * Checks the same two block types that the water guard in mineBlock seals against.
     */
    private boolean isWet(class_638 world, class_2338 pos) {
        class_2248 block = world.method_8320(pos).method_26204();
        return block == class_2246.field_10382 || block == class_2246.field_10164;
    }

    /**
     * Smoothly rotate the AI companion to face a given yaw, using lerping.
     * Does NOT touch pitch.
     */
    private void smoothFaceYaw(CompanionEntity e, float targetYaw, float lerpFactor) {
        float currentYaw = e.method_36454();
        // The difference is wrapped into [-180, 180] so the turn takes the short way round. For
        // example, a current yaw of 170 and a target of -170 give -340, which wraps to +20.
        float diff = targetYaw - currentYaw;
        while (diff > 180.0F) diff -= 360.0F;
        while (diff < -180.0F) diff += 360.0F;
        // Differences under 2 degrees are ignored so the lerp does not keep nudging the yaw by
        // tiny amounts every tick.
        if (Math.abs(diff) < 2.0F) return; // Close enough

        // Each call covers lerpFactor of the remaining angle. With 0.4 and 50 degrees left, the
        // companion turns 20 degrees.
        float newYaw = currentYaw + diff * lerpFactor;

        // Update body rotation with lerped yaw
        e.prevBodyYaw = e.field_6283;
        e.field_6283 = newYaw;
        e.method_36456(newYaw);

        // Update head rotation with same lerped yaw
        e.prevHeadYaw = e.field_6241;
        e.field_6241 = newYaw;
    }

    /**
     * Smoothly rotate to face a block position (smooth version).
     */
    private void smoothFaceBlock(CompanionEntity e, class_2338 target) {
        double dx = target.method_10263() + 0.5 - e.method_23317();
        double dz = target.method_10260() + 0.5 - e.method_23321();
        // atan2(-dx, dz) gives Minecraft yaw, where 0 faces +Z. A target directly on +X gives -90.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        smoothFaceYaw(e, targetYaw, 0.4F);
    }

    /**
     * Smoothly rotate to face a world position (smooth version).
     */
    private void smoothFacePos(CompanionEntity e, class_243 target) {
        double dx = target.field_1352 - e.method_23317();
        double dz = target.field_1350 - e.method_23321();
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        smoothFaceYaw(e, targetYaw, 0.3F);
    }

    /**
     * Gets the best tool for breaking a block based on block name.
     * Used when we don't have the block state.
     */
    private class_1799 getBestToolForBlock(String blockName) {
        // A null name defaults to the best pickaxe.
        if (blockName == null) return inventory.getBestTool("pickaxe");
        String lower = blockName.toLowerCase();
        // Hand-break blocks first
        for (String hand : HAND_BREAK_BLOCKS) {
            if (lower.contains(hand)) return class_1799.field_8037;
        }
        // Check shovel blocks
        for (String shovel : SHOVEL_BLOCKS) {
            if (lower.contains(shovel)) {
                class_1799 tool = inventory.getBestTool("shovel");
                if (!tool.method_7960()) return tool;
                // With no shovel available, the name goes on to the axe check and then the pickaxe
                // default.
                break;
            }
        }
        // Check axe blocks
        boolean isAxeBlock = false;
        for (String axe : AXE_BLOCKS) {
            if (lower.contains(axe)) {
                isAxeBlock = true;
                class_1799 tool = inventory.getBestTool("axe");
                if (!tool.method_7960()) return tool;
                break;
            }
        }
        // An axe block with no axe uses the hand rather than falling through to a pickaxe.
        if (isAxeBlock) return class_1799.field_8037; // no axe: use hand
        // Default: pickaxe
        return inventory.getBestTool("pickaxe");
    }

    /**
     * Gets the best tool for breaking a given block state.
     */
    private class_1799 getBestToolForState(class_2680 state) {
        if (state == null) return inventory.getBestTool("pickaxe");
        class_2248 block = state.method_26204();

        // Plants: bare hand
        if (block instanceof class_2356 || block instanceof class_2320) return class_1799.field_8037;

        class_1799 best = inventory.selectBestToolForBlock(state);
        if (!best.method_7960()) return best;

        // Fallback: use name-based classification
        String blockName = state.method_26204().toString().toLowerCase()
            .replace("block{minecraft:", "").replace("}", "");
        return getBestToolForBlock(blockName);
    }

    // ────────────────────────────────────────────────────────────
    // HELPER: is a block a wood log?
    // ────────────────────────────────────────────────────────────
    private boolean isLog(class_638 world, class_2338 pos) {
        return getLogBlocks().contains(world.method_8320(pos).method_26204());
    }

    // ────────────────────────────────────────────────────────────
    // TUNNEL & MINING HELPERS
    // ────────────────────────────────────────────────────────────
    private boolean isWalkthrough(class_2248 block) {
        // Blocks matched here are treated as passable rather than obstacles. "dry_grass" is
        // matched by a substring of the registry id.
        return block == class_2246.field_10214 || block == class_2246.field_10479 || block == class_2246.field_10112
            || block == class_2246.field_10313 || block == class_2246.field_10428 || block == class_2246.field_10597
            || block == class_2246.field_16999 || block == class_2246.field_28680 || block == class_2246.field_10477
            || class_7923.field_41175.method_10221(block).method_12832().contains("dry_grass")
            // Plants & flowers — walkthrough so pathfinding excludes them as obstacles
            || block instanceof class_2356 || block instanceof class_2420
            || block instanceof class_2577 || block instanceof class_2241
            || block instanceof class_2231 || block instanceof class_2269
            || block == class_2246.field_10588 || block == class_2246.field_10362 || block == class_2246.field_10194;
    }

    private boolean isHoleAt(class_1937 world, class_2338 pos) {
        // A hole: passable at feet, and the two blocks below are air or water
        class_2680 feet = world.method_8320(pos);
        class_2680 below1 = world.method_8320(pos.method_10074());
        class_2680 below2 = world.method_8320(pos.method_10087(2));

        // Feet may be air or any walkthrough block. The two blocks below must be air or water, so
        // lava or any solid block there means no hole.
        boolean feetOpen = feet.method_26215() || isWalkthrough(feet.method_26204());
        boolean below1Open = below1.method_26215() || below1.method_26204() == class_2246.field_10382;
        boolean below2Open = below2.method_26215() || below2.method_26204() == class_2246.field_10382;

        return feetOpen && below1Open && below2Open;
    }

    // Which blocks are safe to break when stuck
    private boolean isSafeToBreakWhenStuck(class_2248 block) {
        return block instanceof class_2397 || block == class_2246.field_10597;
    }

    private void mineBlock(class_310 client, class_2338 target, CompanionEntity companion) {
        if (client.field_1724 == null || client.field_1687 == null) return;

        class_2680 state = client.field_1687.method_8320(target);
        if (state.method_26215()) {
            // Block already gone — reset break state
            if (breakStarted) {
                breakStarted = false;
                breakProgress = 0.0F;
                lastMinedPos = null;
                client.field_1687.method_8517(companion.method_5628(), target, -1);
            }
            miningTarget = null;
            return;
        }

        // Face the block being mined
        smoothFaceBlock(companion, target);
        companion.setLookTarget(new class_243(
            target.method_10263() + 0.5, target.method_10264() + 0.5, target.method_10260() + 0.5));

        // Swing arm for visual feedback
        if (globalTick % 8L == 0L) companion.triggerHandSwing();

        // Equip best tool for this specific block
        heldItem = getBestToolForState(state);

        float hardness = state.method_26214(client.field_1687, target);
        // Negative hardness marks an unbreakable block. The target is dropped without touching
        // break state.
        if (hardness < 0.0F) {
            // Unbreakable block
            companion.setStatusText("Unbreakable!");
            miningTarget = null;
            return;
        }

        // Nether portal check
        if (state.method_26204() == class_2246.field_10540) {
            // checks if there is a portal adjacent to obsidian
            class_2338[] adjacentToPortal = {target.method_10095(), target.method_10072(), target.method_10078(),
                    target.method_10067(), target.method_10084(), target.method_10074()};
            for (class_2338 adj : adjacentToPortal) {
                if (client.field_1687.method_8320(adj).method_26204() == class_2246.field_10316) {
                    // Active nether portal
                    companion.setStatusText("\u00a7cPortal! Skipping");
                    debugLog("MINE: Skipping obsidian at " + target.method_23854() + " \u2014 adjacent to active nether portal");
                    miningTarget = null;
                    return;
                }
            }
        }

        // Start new mining target
        if (!target.equals(lastMinedPos)) {
            if (lastMinedPos != null) {
                client.field_1687.method_8517(companion.method_5628(), lastMinedPos, -1);
            }
            lastMinedPos = target;
            breakStarted = true;
            breakProgress = 0.0F;
        }

        // Zero-hardness blocks finish in a single tick regardless of the tool.
        if (hardness == 0.0F) {
            breakProgress = 1.0F; // Instant
        } else {
            // 1. Check if tool can harvest this block
            boolean canHarvest;
            if (heldItem.method_7960()) {
                // With an empty hand, whether the block can be harvested depends only on the block
                // state. The result picks divisor 30 or 100 below.
                canHarvest = !state.method_29291();
            } else {
                canHarvest = heldItem.method_7951(state);
            }

            // 2. Get base mining speed
            float toolSpeed;
            if (heldItem.method_7960()) {
                toolSpeed = 1.0F;
            } else {
                toolSpeed = heldItem.method_7924(state);
                // Efficiency enchantment bonus (only when the tool speeds up this block)
                int effLevel = enchLevel(class_1893.field_9131, heldItem);
                if (effLevel > 0 && toolSpeed > 1.0F) {
                    // Efficiency adds level squared plus one, so level 3 adds 10. It is skipped
                    // when the base speed is 1 or less, so it never makes an unsuited tool faster.
                    toolSpeed += (float) (effLevel * effLevel + 1);
                }
            }

            // 3. Progress per tick = speed / (hardness * divisor)
            // Divisor: 30 if the block can be harvested, otherwise 100
            float divisor = canHarvest ? 30.0F : 100.0F;
            // Progress per tick is speed / (hardness * divisor), and the block breaks once the
            // total reaches 1. For example, speed 4 on hardness 1.5 with divisor 30 gives 4 / 45 ≈
            // 0.089 per tick, so about 12 ticks. Efficiency 2 raises the speed to 9, giving 0.2
            // per tick, or 5 ticks.
            breakProgress += toolSpeed / (hardness * divisor);
        }

        // Sync breaking animation to vanilla crack stages
        int crackStage = Math.min((int) (breakProgress * 10.0F), 9);
        client.field_1687.method_8517(companion.method_5628(), target, crackStage);

        // Play mining sound occasionally
        if (globalTick % 8L == 0L && breakProgress < 1.0F) {
            class_2498 sounds = state.method_26231();
            client.field_1687.method_43128(null, companion.method_23317(), companion.method_23318(), companion.method_23321(),
                    sounds.method_10596(), class_3419.field_15245, 0.5F,
                    sounds.method_10599() * 0.8F);
        }

        // Update status — show breaking % and chopping stats
        int breakPercent = Math.min((int) (breakProgress * 100.0F), 100);
        String statusPrefix = "Chopping";
        String statusSuffix = "";
        if (totalLogsChopped > 0) statusSuffix = " [" + totalLogsChopped + " logs]";
        if (treesChopped > 0) statusSuffix += " (" + treesChopped + " trees)";

        companion.setStatusText(miningWood ? statusPrefix + " " + breakPercent + "%" + statusSuffix :
            "Mining " + breakPercent + "%");

        // Block broken?
        if (breakProgress >= 1.0F) {
            // Play break sound
            class_2498 sounds = state.method_26231();
            client.field_1687.method_43128(null, companion.method_23317(), companion.method_23318(), companion.method_23321(),
                    sounds.method_10595(), class_3419.field_15245, 1.0F, sounds.method_10599());

            // Clear break animation
            client.field_1687.method_8517(companion.method_5628(), target, -1);
            breakProgress = 0.0F;
            breakStarted = false;
            lastMinedPos = null;
            companion.setLookTarget(null);

            // Remember this position as mined
            failedMineTargets.add(target.method_10063());

            // Check for ADJACENT water/lava BEFORE breaking
            // If we break a block adjacent to water/lava, the water can flow in!
            if (tunnelDigging || stripMining) {
                // This check runs after the break is decided but before the block is removed. If
                // any adjacent water or lava cannot be sealed, the method returns with the block
                // still standing and progress already reset to 0.
                class_2338[] adjacentCheck = {
                    target.method_10084(), target.method_10074(),
                    target.method_10095(), target.method_10072(),
                    target.method_10078(), target.method_10067()
                };
                boolean waterNearby = false;
                for (class_2338 adj : adjacentCheck) {
                    class_2248 adjBlock = client.field_1687.method_8320(adj).method_26204();
                    if (adjBlock == class_2246.field_10382 || adjBlock == class_2246.field_10164) {
                        waterNearby = true;
                        debugLog("WATER_PROTECT: Water/lava at " + adj.method_10263() + "," + adj.method_10264() + "," + adj.method_10260()
                            + " adjacent to mining pos " + target.method_10263() + "," + target.method_10264() + "," + target.method_10260());

                        // Try to place a block to seal the water source
                        boolean sealed = placeBridgeBlock(client, adj);
                        if (!sealed) {
                            debugLog("WATER_PROTECT: FAILED to seal water at " + adj.method_10263() + "," + adj.method_10264() + "," + adj.method_10260()
                                + " \u2014 SKIPPING this block to prevent flood!");
                            miningTarget = null;
                            cooldown = 5;
                            companion.setStatusText("Water behind wall! Rerouting...");
                            // Turn the tunnel direction so it doesn't dig the same way
                            if (tunnelDigging && tunnelPhase == 1) {
                                // The direction is turned only during tunnel phase 1. Strip mining
                                // and other phases just drop the target and wait 5 ticks.
                                tunnelDir = tunnelDir.method_10170();
                            }
                            return; // Do NOT break this block!
                        } else {
                            debugLog("WATER_PROTECT: Sealed water at " + adj.method_10263() + "," + adj.method_10264() + "," + adj.method_10260());
                        }
                    }
                }
                if (waterNearby) {
                    debugLog("WATER_PROTECT: All adjacent water sealed. Safe to break " + target.method_10263() + "," + target.method_10264() + "," + target.method_10260());
                }
            }

            // ── Harvest: stacking crop check ──
            if (harvestMode && targetBlockName != null) {
                // Get block name for crop checking
                String blockId = state.method_26204().toString().toLowerCase()
                    .replace("block{minecraft:", "").replace("}", "");
                // Crop safety: don't harvest stacking crops from the bottom
                if (isStackingCrop(blockId)) {
                    // Check whether the block BELOW is also this crop (otherwise we're at the bottom)
                    class_2248 below = client.field_1687.method_8320(target.method_10074()).method_26204();
                    String belowId = below.toString().toLowerCase()
                        .replace("block{minecraft:", "").replace("}", "");
                    // The crop name is trimmed before comparing, so "sugar_cane" becomes "sugar".
                    // A "sugar_cane" block below does not count as a bottom piece, while
                    // "grass_block" or air below does.
                    boolean isBottomCrop = belowId.contains("air") || !belowId.contains(blockId.replace("_cane", "").replace("_stalk", ""));
                    if (isBottomCrop) {
                        // This is the bottom piece — skip to preserve regrowth
                        debugLog("HARVEST: Skipping bottom block of " + blockId + " at "
                            + target.method_10263() + "," + target.method_10264() + "," + target.method_10260() + " \u2014 leaving for regrowth");
                        miningTarget = null;
                        cooldown = 5;
                        companion.setStatusText("Leaving bottom block for regrowth...");
                        return; // Do NOT break the bottom block!
                    }
                }
            }

            // Beehive check
            String blockName = state.method_26204().toString().toLowerCase()
                .replace("block{minecraft:", "").replace("}", "");
            if (blockName.equals("beehive") || blockName.equals("bee_nest")) {
                // Check if we have silk touch
                class_1799 silkToolCheck = null;
                // Slots are searched in the order 4, 6, 5, and the first tool with silk touch
                // wins.
                for (int slotId : new int[]{4, 6, 5}) {
                    class_1799 tool = inventory.getEquipped(slotId);
                    if (!tool.method_7960() && enchLevel(class_1893.field_9099, tool) > 0) {
                        silkToolCheck = tool; break;
                    }
                }
                if (silkToolCheck != null) {
                    // use silk touch to keep the hive intact
                    debugLog("BEEHIVE: Found silk touch tool, mining beehive as-is");
                    heldItem = silkToolCheck;
                    companion.setStatusText("Mining beehive (keeping bees)...");
                } else {
                    // No silk touch — check for glass bottles
                    class_1799 bottles = inventory.getEquipped(18);
                    // Slot 19 is checked only when slot 18 is empty.
                    if (bottles.method_7960()) bottles = inventory.getEquipped(19);
                    if (!bottles.method_7960() && bottles.method_7909().toString().contains("glass_bottle")) {
                        debugLog("BEEHIVE: Have glass bottles, can collect honey");
                        companion.setStatusText("Mining beehive (no silk touch)...");
                    } else {
                        // No silk touch, no bottles — just mine normally and take the hit
                        debugLog("BEEHIVE: No silk touch or bottles, mining normally");
                        companion.setStatusText("Mining beehive (bees will attack!)...");
                    }
                }
            }

            // SILK TOUCH for the target ore
            boolean breakSuccess;
            // The ore suffix is dropped before matching, so a target of "iron_ore" also matches
            // "deepslate_iron_ore". The state's string still contains the "block{minecraft:"
            // prefix, but a substring test is unaffected.
            boolean isOreTarget = silkTouchMode && targetBlockName != null
                && state.method_26204().toString().toLowerCase().contains(targetBlockName.replace("_ore", ""))
                && isOreBlock(state.method_26204());

            // Ores: break without drops, then simulate vanilla ore drops
            boolean isOre = isOreBlock(state.method_26204());

            if (isOreTarget) {
                breakSuccess = breakBlockSilkTouch(client, target);
            } else if (isOre && !silkTouchMode) {
                breakSuccess = breakBlockNoDrops(client, target);
                if (breakSuccess) {
                    simulateVanillaOreDrops(state.method_26204(), companion);
                }
            } else {
                // Normal break, items drop
                breakSuccess = breakBlockServerSide(client, target);
            }

            if (breakSuccess) {
                if (miningWood) {
                    totalLogsChopped++;
                }

                // ── TOOL DURABILITY TRACKING ──
                if (!heldItem.method_7960() && heldItem.method_7963()) {
                    // Remaining uses are max damage minus current damage. A value of 0 or less
                    // takes the replacement branch below.
                    int remainingDurability = heldItem.method_7936() - heldItem.method_7919();
                    if (remainingDurability > 0 && !heldItem.method_7960()) {
                        // Warn every 200 ticks so the player knows to restock
                        if (remainingDurability <= 10 && globalTick % 200L == 0L) {
                            class_310 mc = class_310.method_1551();
                            if (mc.field_1724 != null) {
                                String cName = PriviZaClient.config.companionName;
                                mc.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName + "\u00a7c: My " +
                                    heldItem.method_7909().toString().replace("minecraft:", "") +
                                    " is almost broken! \u00a77(" + remainingDurability + " uses left)"), false);
                            }
                        }
                    } else {
                        debugLog("TOOL: Current tool broke! Finding replacement");
                        heldItem = getBestToolForState(state);
                        if (!heldItem.method_7960()) {
                            debugLog("TOOL: Switched to " + heldItem.method_7909().toString());
                        }
                    }
                }

                // Gravity block (gravel/sand) tracking
                class_2248 brokenBlock = state.method_26204();
                boolean isGravityBlock = brokenBlock == class_2246.field_10255 ||
                                         brokenBlock == class_2246.field_10102 ||
                                         brokenBlock == class_2246.field_10534;

                if (isGravityBlock) {
                    // Track if same position keeps being mined
                    if (target.equals(lastGravelMinePos)) {
                        gravelMineCount++;
                        // On the third break at the same position, the column above is cleared
                        // before digging here again.
                        if (gravelMineCount >= 3) {
                            debugLog("GRAVEL_FIX: Mined same gravel pos " + gravelMineCount + " times at " + target.method_10263() + "," + target.method_10264() + "," + target.method_10260() + " \u2014 clearing column above");
                            target.method_10084();

                            // Target the top of the falling-block column above
                            boolean clearedAbove = false;
                            // Scans up to 5 blocks above and stops at the first block that is not
                            // a falling block. miningTarget ends on the highest block of the
                            // unbroken column. For example, falling blocks at +1, +2 and +3 give a
                            // target at +3.
                            for (int y = 0; y < 5; y++) {
                                class_2338 checkAbove = target.method_10086(y + 1);
                                class_2248 aboveBlock = client.field_1687.method_8320(checkAbove).method_26204();
                                if (aboveBlock == class_2246.field_10255 || aboveBlock == class_2246.field_10102 || aboveBlock == class_2246.field_10534) {
                                    miningTarget = checkAbove;
                                    clearedAbove = true;
                                    debugLog("GRAVEL_FIX: Targeting column top at " + checkAbove.method_10263() + "," + checkAbove.method_10264() + "," + checkAbove.method_10260());
                                } else break;
                            }

                            if (!clearedAbove) {
                                failedMineTargets.add(target.method_10063());
                                debugLog("GRAVEL_FIX: No column above \u2014 skipping position");
                            }

                            gravelMineCount = 0;
                            lastGravelMinePos = null;
                            cooldown = 15; // Let sand fall before next attempt
                            return;
                        }
                    } else {
                        lastGravelMinePos = target;
                        gravelMineCount = 1;
                    }
                    // Wait for block to fall after breaking
                    cooldown = 15;
                } else {
                    // Reset gravel tracking for non-gravel blocks
                    if (lastGravelMinePos != null && !isGravityBlock) {
                        lastGravelMinePos = null;
                        gravelMineCount = 0;
                    }
                }

                if (targetBlockName != null) {
                    String actualBroken = state.method_26204().toString().toLowerCase()
                        .replace("block{minecraft:", "").replace("}", "");
                    boolean isTarget;
                    if (targetBlockName.equalsIgnoreCase("any_flower") || targetBlockName.equals("flower")) {
                        // Flower targets need an exact name match against ALL_FLOWER_NAMES. Every
                        // other target uses a substring match.
                        isTarget = ALL_FLOWER_NAMES.contains(actualBroken);
                    } else {
                        // "deepslate_" is stripped from the target name, so either stone variant
                        // of the ore counts toward targetBlocksMined.
                        isTarget = actualBroken.contains(targetBlockName.replace("deepslate_", ""));
                    }
                    if (isTarget) {
                        targetBlocksMined++;
                        // Hitting a real target resets the tunnel attempt counter.
                        miningTunnelAttempts = 0;
                        debugLog("MINEBLOCK: Broke TARGET '" + state.method_26204() + "' at " +
                            target.method_10263() + "," + target.method_10264() + "," + target.method_10260() +
                            " | targetBlocksMined=" + targetBlocksMined + "/" + targetBlockCount +
                            " | tunnelPhase=" + tunnelPhase);
                    } else {
                        debugLog("MINEBLOCK: Broke non-target '" + actualBroken + "' at " +
                            target.method_10263() + "," + target.method_10264() + "," + target.method_10260() +
                            " (target='" + targetBlockName + "')" +
                            " | tunnelPhase=" + tunnelPhase);
                        // Ore blocks should always be collected
                        if (isOreBlock(state.method_26204())) {
                            debugLog("MINEBLOCK: Non-target ore '" + actualBroken + "' \u2014 collecting drops anyway (valuable!)");
                            cooldown = Math.max(cooldown, 15); // Ore drops should be fetched
                        }
                    }
                    client.field_1687.method_8517(9999, target, -1);
                }

                miningTarget = null;
                // Cooldown after breaking to collect drops; longer for flowers and small plants
                boolean isFlowerOrPlant = targetBlockName != null && (
                    targetBlockName.contains("flower") || targetBlockName.contains("any_flower")
                    || targetBlockName.contains("poppy") || targetBlockName.contains("dandelion")
                    || targetBlockName.contains("tulip") || targetBlockName.contains("daisy")
                    || targetBlockName.contains("orchid") || targetBlockName.contains("allium")
                    || targetBlockName.contains("cornflower") || targetBlockName.contains("lily")
                    || targetBlockName.contains("rose") || targetBlockName.contains("mushroom")
                    || targetBlockName.contains("fern") || targetBlockName.contains("bush")
                );
                // Plant-like target names get a 20-tick wait to collect drops. Everything else
                // waits 10 ticks.
                cooldown = isFlowerOrPlant ? 20 : 10;
            } else {
                // Break failed — don't count it
                miningTarget = null;
                // A failed break drops the target without counting it. The 10-tick cooldown
                // applies before the next attempt.
                cooldown = 10;
            }
        }
    }

    // ── Helpers ──
    private final Set<Long> pendingBreaks = new HashSet<>();
}
