/*
 * Drives a companion through two digging jobs, one step per tick. The strip mine can dig a shaft
 * down to a target height, then tunnels while detouring to scanned ores. The branch mine digs a
 * straight tunnel of fixed length. The parent MiningSystem supplies the shared TaskExecutor, the
 * NovaContext, the ore scan and the target-block settings, while this class keeps only the
 * position and progress fields. Each tick method does one action (a break, a placement or a move),
 * sets a cooldown through the context and returns, so a block broken on one tick is only walked
 * into on a later tick. A null start position marks a job as not yet initialized, which is the
 * state the reset methods return to.
 */
package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Strip mining and branch mining state/logic.
 * All state and tick-methods for strip mine + branch mine live here.
 */
public class StripMiningSystem {

	/**
	 * Owner that provides the task executor, the context, the deep ore scan results, the
	 * silk-touch flag and the target block name used by the strip mine ticks.
	 */
	private final MiningSystem parent;

	// === Strip mining state ===
	private boolean stripMining = false;
	/**
	 * Current feet position of the strip mine; null means the next doStripMine call runs
	 * initialization instead of digging.
	 */
	private class_2338 stripMinePos = null;
	private class_2350 stripMineDir = null;
	/**
	 * Counts blocks descended in the shaft, then tunnel blocks since the last turn; nothing resets
	 * it between the two phases, so the tunnel measures its length from whatever descent left. It
	 * also drives the every-8 ore rescan and torch placement.
	 */
	private int stripMineDepth = 0;
	/**
	 * Height at which the shaft stops. Init may replace it with a found ore's height and clamps it
	 * to no lower than -60. Fluid below sets it to the current height to end the descent.
	 */
	private int stripMineTargetY = 10;
	/**
	 * Null matches any ore; otherwise it is passed to findNearestScannedOre to restrict which
	 * scanned ores count, and it is shown in the init status text.
	 */
	private String stripMineOreFilter = null;
	private int stripMineStep = 0;
	/**
	 * Running total used only in status text.
	 */
	private int oresMined = 0;

	// === Branch mining state ===
	private boolean branchMining = false;
	/**
	 * Anchor the branch tunnel is measured from; every dug position is an offset from it, and null
	 * triggers initialization on the next tick.
	 */
	private class_2338 branchMineStart = null;
	/**
	 * Kept if set before initialization; otherwise taken from the companion's facing at init.
	 */
	private class_2350 branchMineDir = null;
	private int branchMineProgress = 0; // blocks mined so far

	public StripMiningSystem(MiningSystem parent) {
		this.parent = parent;
	}

	/** Get the shared TaskExecutor from the parent. */
	private TaskExecutor tasks() {
		return parent.getTaskExecutor();
	}

	private NovaContext ctx() {
		return parent.getNovaContext();
	}

	// ============================================================
	// GETTERS / SETTERS (for parent delegation)
	// ============================================================

	public boolean isStripMining() { return stripMining; }
	/**
	 * Setters store values as given with no checks. Storing a null position makes the next tick
	 * re-run initialization, and a target height of Integer.MIN_VALUE is read by init as not set.
	 */
	public void setStripMining(boolean v) { this.stripMining = v; }
	public class_2338 getStripMinePos() { return stripMinePos; }
	public void setStripMinePos(class_2338 v) { this.stripMinePos = v; }
	public class_2350 getStripMineDir() { return stripMineDir; }
	public void setStripMineDir(class_2350 v) { this.stripMineDir = v; }
	public int getStripMineDepth() { return stripMineDepth; }
	public void setStripMineDepth(int v) { this.stripMineDepth = v; }
	public int getStripMineTargetY() { return stripMineTargetY; }
	public void setStripMineTargetY(int v) { this.stripMineTargetY = v; }
	public String getStripMineOreFilter() { return stripMineOreFilter; }
	public void setStripMineOreFilter(String v) { this.stripMineOreFilter = v; }
	public int getStripMineStep() { return stripMineStep; }
	public void setStripMineStep(int v) { this.stripMineStep = v; }
	public int getOresMined() { return oresMined; }
	public void setOresMined(int v) { this.oresMined = v; }

	public boolean isBranchMining() { return branchMining; }
	public void setBranchMining(boolean v) { this.branchMining = v; }
	public class_2338 getBranchMineStart() { return branchMineStart; }
	public void setBranchMineStart(class_2338 v) { this.branchMineStart = v; }
	public class_2350 getBranchMineDir() { return branchMineDir; }
	public void setBranchMineDir(class_2350 v) { this.branchMineDir = v; }
	public int getBranchMineProgress() { return branchMineProgress; }
	public void setBranchMineProgress(int v) { this.branchMineProgress = v; }

	/**
	 * Reset all strip mining and branch mining state. Call when switching modes or tasks.
	 */
	public void resetAll() {
		stripMining = false;
		stripMinePos = null;
		stripMineDir = null;
		stripMineDepth = 0;
		stripMineStep = 0;
		// 10 matches the field's starting value, so init keeps it as the shaft target when no ore
		// is found.
		stripMineTargetY = 10;
		stripMineOreFilter = null;
		oresMined = 0;

		branchMining = false;
		branchMineStart = null;
		branchMineDir = null;
		branchMineProgress = 0;
	}

	/**
	 * Reset strip mining and branch mining when mode changes out of mining.
	 */
	public void resetOnModeChange() {
		// Same as resetAll except that oresMined is left untouched, so the ore total survives
		// leaving the mining mode.
		stripMining = false;
		stripMinePos = null;
		stripMineDir = null;
		stripMineDepth = 0;
		stripMineStep = 0;
		stripMineTargetY = 10;
		stripMineOreFilter = null;

		branchMining = false;
		branchMineStart = null;
		branchMineDir = null;
		branchMineProgress = 0;
	}

	// ============================================================
	// STRIP MINE TICK
	// ============================================================

	public void doStripMine(class_310 client, CompanionEntity companion) {
		// The phases below are tried in order and each one that acts returns, so at most one phase
		// does work per tick.
		class_638 world = client.field_1687;

		// Phase 0: Initialize - pick start position, direction and target Y
		if (stripMinePos == null) {
			stripMineInit(client, companion, world);
			return;
		}

		// Animate
		ctx().setHeldItem(tasks().systemGetBestToolForBlock(parent.getTargetBlockName()));
		companion.triggerHandSwing();

		// Phase 1: Descend to target Y
		if (stripMinePos.method_10264() > stripMineTargetY) {
			stripMineDescent(client, companion, world);
			return;
		}

		// Phase 2: At target Y - scan for ore and mine branches
		if (stripMineScanAndMineOres(client, companion, world)) {
			return;
		}

		// Phase 3: Continue tunneling forward
		stripMineTunnelForward(client, companion, world);
	}

	private void stripMineInit(class_310 client, CompanionEntity companion, class_638 world) {
		class_2338 initFeet = companion.method_24515();
		// Fluid at the feet or the block above blocks digging here; the search below only moves
		// the companion and leaves stripMinePos null, so init runs again next tick.
		boolean standingInFluid = NovaWorldUtils.isFluid(client, initFeet)
				|| NovaWorldUtils.isFluid(client, initFeet.method_10084());
		if (standingInFluid) {
			// Scan up to 15 blocks in all 4 directions for dry, solid land
			class_2338 dryLand = null;
			// The radius grows from 1 to 15 and the four horizontal directions are tried at each
			// radius, so the nearest ring wins. A match at 3 blocks is taken before any spot at 4,
			// and ties go to the first direction in iteration order.
			for (int r = 1; r <= 15; r++) {
				for (class_2350 dir : class_2350.class_2353.field_11062) {
					class_2338 check = initFeet.method_10079(dir, r);
					// A spot counts as dry when neither its feet block nor its head block holds
					// fluid, the block under it is not air and the feet block itself is air.
					boolean isDry = !NovaWorldUtils.isFluid(client, check)
							&& !NovaWorldUtils.isFluid(client, check.method_10084())
							&& !world.method_8320(check.method_10074()).method_26215()
							&& world.method_8320(check).method_26215();
					if (isDry) { dryLand = check; break; }
				}
				if (dryLand != null) break;
			}
			if (dryLand != null) {
				ctx().moveTo(companion, class_243.method_24953(dryLand), 0.3f, world);
				companion.setStatusText("Finding dry ground to dig...");
			} else {
				companion.setStatusText("Too much water! Can't dig here.");
				// With no dry spot within 15 blocks, the job ends and the companion goes back to
				// following.
				stripMining = false;
				ctx().setMode(BehaviorMode.FOLLOWING);
			}
			ctx().setCooldown(3);
			return;
		}

		stripMinePos = companion.method_24515();
		stripMineDepth = 0;
		stripMineStep = 0;

		class_2350[] dirs = {class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039};
		// Picks one of the four listed directions at random; the tunnel phase later turns from it.
		stripMineDir = dirs[ThreadLocalRandom.current().nextInt(dirs.length)];

		// Scan for ore to decide whether to dig down
		parent.scanOresDeep(world, stripMinePos);
		class_2338 nearbyOre = parent.findNearestScannedOre(stripMinePos, 32, stripMineOreFilter);
		if (nearbyOre != null) {
			stripMineTargetY = nearbyOre.method_10264();
			companion.setStatusText("Found " + (stripMineOreFilter != null ? stripMineOreFilter : "ore")
					+ " at Y=" + nearbyOre.method_10264() + "! Going there...");
		} else if (stripMineTargetY == Integer.MIN_VALUE) {
			// targetY was never explicitly set - safe default using relative offset
			stripMineTargetY = Math.min(stripMinePos.method_10264() - 15, 0);
		}

		// The floor applies whatever the source of the target; an ore found at Y=-63 gives a
		// target of -60.
		if (stripMineTargetY < -60) stripMineTargetY = -60;

		if (stripMinePos.method_10264() > stripMineTargetY) {
			int digDist = stripMinePos.method_10264() - stripMineTargetY;
			companion.setStatusText("Digging " + digDist + " blocks to Y=" + stripMineTargetY + "...");
		} else {
			companion.setStatusText("Mining at Y=" + stripMinePos.method_10264() + "...");
		}
		ctx().setCooldown(5);
	}

	/** Phase 1: dig straight down toward target Y. */
	private void stripMineDescent(class_310 client, CompanionEntity companion, class_638 world) {
		CompanionInventory inventory = ctx().getInventory();

		class_2338 below = stripMinePos.method_10074();
		class_2248 belowBlock = world.method_8320(below).method_26204();

		// Depth milestone announcements
		tasks().systemAnnounceDepthMilestone(client, stripMinePos.method_10264());

		// Detect lava 1-2 blocks below
		boolean lavaDetected = false;
		// Checks the first and second blocks under the feet. Lava in either one ends the descent,
		// but only the block directly below is sealed.
		for (int checkDist = 1; checkDist <= 2; checkDist++) {
			class_2338 checkPos = stripMinePos.method_10087(checkDist);
			class_2248 checkBlock = world.method_8320(checkPos).method_26204();
			if (checkBlock == class_2246.field_10164) {
				if (NovaLogger.isDebugEnabled()) {
					NovaLogger.debugLog("STRIPMINE_LAVA: Lava detected " + checkDist
							+ " blocks below at " + checkPos.method_10263() + "," + checkPos.method_10264() + "," + checkPos.method_10260()
							+ " — STOPPING");
				}
				if (client.field_1724 != null) {
					HudMessageManager.addHudMessage("Careful! Lava detected " + checkDist
							+ " block" + (checkDist > 1 ? "s" : "") + " below!",
							HudMessageManager.MessageType.CRITICAL);
				}
				// Seal below with a solid block, then tunnel at current Y
				int slot = tasks().systemFindPlaceableBlockSlot();
				if (slot >= 0) {
					class_1799 stack = inventory.getStack(slot);
					ctx().placeBlockServerSide(client, below, ((class_1747) stack.method_7909()).method_7711());
					stack.method_7934(1);
					if (stack.method_7960()) inventory.clearSlot(slot);
				}
				// Setting the target to the current height makes the next tick's height check
				// fail, so doStripMine moves on to ore scanning and tunneling at this level.
				stripMineTargetY = stripMinePos.method_10264();
				companion.setStatusText("Lava below! Tunneling at Y=" + stripMinePos.method_10264());
				ctx().setCooldown(10);
				lavaDetected = true;
				break;
			}
		}
		if (lavaDetected) return;

		// Water detection
		if (belowBlock == class_2246.field_10382) {
			if (NovaLogger.isDebugEnabled()) {
				NovaLogger.debugLog("STRIPMINE_WATER: " + belowBlock + " below at " + below.method_10263() + "," + below.method_10264() + "," + below.method_10260() + " — sealing and going horizontal");
			}
			// Seal below with solid block, then go horizontal at current Y
			int slot = tasks().systemFindPlaceableBlockSlot();
			if (slot >= 0) {
				class_1799 stack = inventory.getStack(slot);
				ctx().placeBlockServerSide(client, below, ((class_1747) stack.method_7909()).method_7711());
				stack.method_7934(1);
				if (stack.method_7960()) inventory.clearSlot(slot);
			}
			stripMineTargetY = stripMinePos.method_10264(); // switch to tunnel phase at current depth
			companion.setStatusText("Water! Tunneling at Y=" + stripMinePos.method_10264());
			ctx().setCooldown(10);
			return;
		}

		// Check for ore below while descending
		if (TaskExecutor.isOreBlock(belowBlock)) {
			oresMined++;
			companion.setStatusText("Ore while digging! (" + oresMined + ")");
		}

		// Break the block below
		if (!tasks().systemIsBlockBrokenOrPending(world, below)) {
			ctx().setHeldItem(tasks().systemSelectBestToolFor(client, world.method_8320(below)));
			companion.triggerHandSwing();
			ctx().systemBreakBlock(client, below);
			// At Y=20 with a target of 10, the block below is at 19, which gives "Shaft: 9 to
			// Y=10".
			int remaining = below.method_10264() - stripMineTargetY;
			companion.setStatusText("Shaft: " + remaining + " to Y=" + stripMineTargetY);
			ctx().setCooldown(10);
			return;
		}

		// Move down
		companion.method_5814(below.method_10263() + 0.5, below.method_10264(), below.method_10260() + 0.5);
		stripMinePos = below;

		// Torch placement during descent every 8 blocks
		if (stripMineDepth % 8 == 0 && stripMineDepth > 0) {
			tasks().placeTorchIfDark(client, companion, stripMinePos);
		}

		stripMineDepth++;
		ctx().setCooldown(3);
	}

	/**
	 * Phase 2: scan for ore walls and mine them.
	 */
	private boolean stripMineScanAndMineOres(class_310 client, CompanionEntity companion, class_638 world) {
		// Rescans around the companion when the count is 0 or a multiple of 8. The count only
		// changes when the companion moves, so the scan repeats on every tick spent at such a
		// count.
		if (stripMineDepth == 0 || stripMineDepth % 8 == 0) {
			parent.scanOresDeep(world, companion.method_24515());
		}

		// Only scanned ores within 12 blocks that match the filter are considered.
		class_2338 nearestOre = parent.findNearestScannedOre(companion.method_24515(), 12, stripMineOreFilter);
		if (nearestOre == null) return false; // no ore nearby, continue tunneling

		// Found ore wall! Go mine it
		double dist = companion.getPos().method_1022(class_243.method_24953(nearestOre));
		// Farther than 2 blocks from the ore's centre, the companion digs one step toward it,
		// breaking both the step and the block above so it fits.
		if (dist > 2.0) {
			// Move toward ore
			class_2338 toward = NovaWorldUtils.getBlockToward(companion.method_24515(), nearestOre, 1);
			// If no step is returned, or the step is already broken or pending, control falls
			// through and the ore itself is broken from the current distance.
			if (toward != null && !tasks().systemIsBlockBrokenOrPending(world, toward)) {
				ctx().setHeldItem(tasks().systemSelectBestToolFor(client, world.method_8320(toward)));
				companion.triggerHandSwing();
				ctx().systemBreakBlock(client, toward);
				class_2338 headAbove = toward.method_10084();
				if (!tasks().systemIsBlockBrokenOrPending(world, headAbove)) {
					ctx().systemBreakBlock(client, headAbove);
				}
				// Move companion to the broken position immediately
				if (world.method_8320(toward).method_26215() || tasks().getPendingBreaks().contains(toward.method_10063())) {
					companion.method_5814(toward.method_10263() + 0.5, toward.method_10264(), toward.method_10260() + 0.5);
					stripMinePos = toward;
				}
				companion.setStatusText("Going to ore! (" + oresMined + " found)");
				ctx().setCooldown(10);
				return true;
			}
		}

		// Close enough - mine it!
		if (!tasks().systemIsBlockBrokenOrPending(world, nearestOre)) {
			ctx().setHeldItem(tasks().systemGetBestToolForBlock(parent.getTargetBlockName()));
			companion.triggerHandSwing();
			if (parent.isSilkTouchMode()) {
				tasks().systemBreakBlockSilkTouch(client, nearestOre);
			} else {
				ctx().systemBreakBlock(client, nearestOre);
			}
			// Removing the ore from the scanned set stops later nearest-ore searches from picking
			// it again.
			parent.removeScannedOre(nearestOre);
			oresMined++;
			companion.setStatusText("Got ore! (" + oresMined + " total)");
			ctx().setCooldown(10);
			return true;
		}

		// An ore already broken or queued is dropped from the set, and returning false lets
		// tunneling proceed on this same tick.
		parent.removeScannedOre(nearestOre); // already mined
		return false;
	}

	/** Phase 3: tunnel forward in chosen direction. */
	private void stripMineTunnelForward(class_310 client, CompanionEntity companion, class_638 world) {
		CompanionInventory inventory = ctx().getInventory();

		// Reaching the configured length turns the tunnel left or right at random and restarts the
		// count; no block is dug on that tick.
		if (stripMineDepth >= TaskExecutor.gcfg().stripMineMaxLength) {
			class_2350[] turns = {stripMineDir.method_10170(), stripMineDir.method_10160()};
			stripMineDir = turns[ThreadLocalRandom.current().nextInt(turns.length)];
			stripMineDepth = 0;
			companion.setStatusText("Turning tunnel...");
			ctx().setCooldown(5);
			return;
		}

		class_2338 nextFeet = stripMinePos.method_10093(stripMineDir);
		class_2338 nextHead = nextFeet.method_10084();

		// Look up to 2 blocks ahead (feet and head) for lava or water
		boolean fluidAhead = false;
		boolean lavaAhead = false;
		for (int look = 1; look <= 2; look++) {
			class_2338 lookFeet = stripMinePos.method_10079(stripMineDir, look);
			class_2248 feetBlock = world.method_8320(lookFeet).method_26204();
			class_2248 headBlock = world.method_8320(lookFeet.method_10084()).method_26204();
			if (feetBlock == class_2246.field_10164 || headBlock == class_2246.field_10164) {
				lavaAhead = true;
				fluidAhead = true;
				break;
			} else if (feetBlock == class_2246.field_10382 || headBlock == class_2246.field_10382) {
				fluidAhead = true;
				break;
			}
		}

		if (fluidAhead) {
			if (lavaAhead && client.field_1724 != null) {
				HudMessageManager.addHudMessage("Careful! Lava detected ahead!",
						HudMessageManager.MessageType.CRITICAL);
				if (NovaLogger.isDebugEnabled()) {
					NovaLogger.debugLog("STRIPMINE_LAVA_AHEAD: Lava within 2 blocks ahead — sealing and turning");
				}
			}
			// Seal the fluid with solid blocks, then turn
			int slot = tasks().systemFindPlaceableBlockSlot();
			if (slot >= 0) {
				class_1799 stack = inventory.getStack(slot);
				ctx().placeBlockServerSide(client, nextFeet, ((class_1747) stack.method_7909()).method_7711());
				stack.method_7934(1);
				if (stack.method_7960()) inventory.clearSlot(slot);
			}
			slot = tasks().systemFindPlaceableBlockSlot();
			if (slot >= 0) {
				class_1799 stack = inventory.getStack(slot);
				ctx().placeBlockServerSide(client, nextHead, ((class_1747) stack.method_7909()).method_7711());
				stack.method_7934(1);
				if (stack.method_7960()) inventory.clearSlot(slot);
			}
			// Turn randomly perpendicular
			class_2350[] turns = {stripMineDir.method_10170(), stripMineDir.method_10160()};
			stripMineDir = turns[ThreadLocalRandom.current().nextInt(turns.length)];
			stripMineDepth = 0;
			companion.setStatusText(lavaAhead ? "Lava! Sealing and turning..." : "Water! Sealing and turning...");
			ctx().setCooldown(10);
			return;
		}

		// Break head first (top), then feet
		if (!tasks().systemIsBlockBrokenOrPending(world, nextHead)) {
			ctx().setHeldItem(tasks().systemSelectBestToolFor(client, world.method_8320(nextHead)));
			companion.triggerHandSwing();
			ctx().systemBreakBlock(client, nextHead);
			companion.setStatusText("Tunnel " + stripMineDepth + "/" + TaskExecutor.gcfg().stripMineMaxLength);
			ctx().setCooldown(10);
			return;
		}
		if (!tasks().systemIsBlockBrokenOrPending(world, nextFeet)) {
			ctx().setHeldItem(tasks().systemSelectBestToolFor(client, world.method_8320(nextFeet)));
			companion.triggerHandSwing();
			ctx().systemBreakBlock(client, nextFeet);
			companion.setStatusText("Tunnel " + stripMineDepth + "/" + TaskExecutor.gcfg().stripMineMaxLength);
			ctx().setCooldown(10);
			return;
		}

		// Fill floor gaps
		class_2338 floor = nextFeet.method_10074();
		class_2248 floorBlock = world.method_8320(floor).method_26204();
		if (world.method_8320(floor).method_26215() || floorBlock == class_2246.field_10164 || floorBlock == class_2246.field_10382) {
			int slot = tasks().systemFindPlaceableBlockSlot();
			if (slot >= 0) {
				class_1799 stack = inventory.getStack(slot);
				ctx().placeBlockServerSide(client, floor, ((class_1747) stack.method_7909()).method_7711());
				stack.method_7934(1);
				if (stack.method_7960()) inventory.clearSlot(slot);
			}
		}

		// Move forward
		companion.method_5814(nextFeet.method_10263() + 0.5, nextFeet.method_10264(), nextFeet.method_10260() + 0.5);
		stripMinePos = nextFeet;
		stripMineDepth++;

		// Torch placement: every 8 blocks in tunnel
		if (stripMineDepth % 8 == 0) {
			tasks().placeTorchIfDark(client, companion, nextFeet);
		}

		companion.setStatusText("Tunnel " + stripMineDepth + "/" + TaskExecutor.gcfg().stripMineMaxLength
				+ " | Ores: " + oresMined);
		ctx().setCooldown(4);
	}

	// ============================================================
	// BRANCH MINE TICK
	// ============================================================

	/**
	 * Branch Mine: 1-wide, 2-tall tunnel in the chosen direction.
	 * Mines forward N blocks, checks for lava ahead each step.
	 */
	public void doBranchMine(class_310 client, CompanionEntity companion) {
		class_638 world = client.field_1687;
		CompanionInventory inventory = ctx().getInventory();

		// Without a world, the job flag is cleared but the behavior mode is left unchanged.
		if (world == null) {
			branchMining = false;
			return;
		}

		// Init
		if (branchMineStart == null) {
			// The init tick only records the start, the direction and the start message, then
			// returns; digging begins on the next tick.
			branchMineStart = companion.method_24515();
			branchMineProgress = 0;
			// Keep a direction already set by the caller; otherwise use the companion's facing
			if (branchMineDir == null) {
				branchMineDir = TaskExecutor.dirFromYaw(companion.method_36454());
			}
			TaskExecutor.getCompanionName();
			if (client.field_1724 != null) {
				HudMessageManager.addHudMessage("Starting branch mine! " + TaskExecutor.gcfg().branchMineLength
						+ " blocks " + branchMineDir.toString() + ".", HudMessageManager.MessageType.STATUS);
			}
			if (NovaLogger.isDebugEnabled()) {
				NovaLogger.debugLog("BRANCH_MINE: Init at " + branchMineStart.method_10263() + "," + branchMineStart.method_10264() + "," + branchMineStart.method_10260()
						+ " dir=" + branchMineDir.name());
			}
			ctx().setCooldown(5);
			return;
		}

		// Complete?
		if (branchMineProgress >= TaskExecutor.gcfg().branchMineLength) {
			TaskExecutor.getCompanionName();
			if (client.field_1724 != null) {
				HudMessageManager.addHudMessage("Branch mine done! Mined " + TaskExecutor.gcfg().branchMineLength + " blocks.",
						HudMessageManager.MessageType.STATUS);
			}
			if (NovaLogger.isDebugEnabled()) {
				NovaLogger.debugLog("BRANCH_MINE: Complete — " + TaskExecutor.gcfg().branchMineLength + " blocks mined");
			}
			branchMining = false;
			branchMineStart = null;
			ctx().setMode(BehaviorMode.FOLLOWING);
			ctx().setTaskCompletedNaturally(true);
			return;
		}

		// Animate
		ctx().setHeldItem(tasks().systemGetBestToolForBlock(null));
		companion.triggerHandSwing();

		// Positions come from the start and the progress, not from the companion's location, so
		// the tunnel stays straight. With progress 3, the feet block is 4 blocks from the start.
		class_2338 currentFeet = branchMineStart.method_10079(branchMineDir, branchMineProgress + 1);
		class_2338 currentHead = currentFeet.method_10084();

		// Look up to 2 blocks ahead (feet and head) for lava
		for (int look = 1; look <= 2; look++) {
			class_2338 lookFeet = branchMineStart.method_10079(branchMineDir, branchMineProgress + look);
			class_2248 feetBlock = world.method_8320(lookFeet).method_26204();
			class_2248 headBlock = world.method_8320(lookFeet.method_10084()).method_26204();
			if (feetBlock == class_2246.field_10164 || headBlock == class_2246.field_10164) {
				TaskExecutor.getCompanionName();
				if (client.field_1724 != null) {
					HudMessageManager.addHudMessage("Careful! Lava detected ahead! Stopping branch mine.",
							HudMessageManager.MessageType.CRITICAL);
				}
				if (NovaLogger.isDebugEnabled()) {
					NovaLogger.debugLog("BRANCH_MINE: Lava ahead at step " + branchMineProgress + " — stopping");
				}
				// Seal the block ahead
				int slot = tasks().systemFindPlaceableBlockSlot();
				if (slot >= 0) {
					class_1799 stack = inventory.getStack(slot);
					ctx().placeBlockServerSide(client, currentFeet, ((class_1747) stack.method_7909()).method_7711());
					stack.method_7934(1);
					if (stack.method_7960()) inventory.clearSlot(slot);
				}
				branchMining = false;
				branchMineStart = null;
				ctx().setMode(BehaviorMode.FOLLOWING);
				ctx().setCooldown(10);
				return;
			}
		}

		// Break head first
		if (!tasks().systemIsBlockBrokenOrPending(world, currentHead)) {
			ctx().setHeldItem(tasks().systemSelectBestToolFor(client, world.method_8320(currentHead)));
			companion.triggerHandSwing();
			ctx().systemBreakBlock(client, currentHead);
			companion.setStatusText("Branch " + branchMineProgress + "/" + TaskExecutor.gcfg().branchMineLength);
			ctx().setCooldown(10);
			return;
		}

		// Then feet
		if (!tasks().systemIsBlockBrokenOrPending(world, currentFeet)) {
			ctx().setHeldItem(tasks().systemSelectBestToolFor(client, world.method_8320(currentFeet)));
			companion.triggerHandSwing();
			ctx().systemBreakBlock(client, currentFeet);
			companion.setStatusText("Branch " + branchMineProgress + "/" + TaskExecutor.gcfg().branchMineLength);
			ctx().setCooldown(10);
			return;
		}

		// Fill floor gaps
		class_2338 floor = currentFeet.method_10074();
		class_2248 floorBlock = world.method_8320(floor).method_26204();
		if (world.method_8320(floor).method_26215() || floorBlock == class_2246.field_10164 || floorBlock == class_2246.field_10382) {
			int slot = tasks().systemFindPlaceableBlockSlot();
			if (slot >= 0) {
				class_1799 stack = inventory.getStack(slot);
				ctx().placeBlockServerSide(client, floor, ((class_1747) stack.method_7909()).method_7711());
				stack.method_7934(1);
				if (stack.method_7960()) inventory.clearSlot(slot);
			}
		}

		// Move forward
		companion.method_5814(currentFeet.method_10263() + 0.5, currentFeet.method_10264(), currentFeet.method_10260() + 0.5);
		// Progress advances only after the move, so ticks spent breaking blocks do not count
		// toward the length.
		branchMineProgress++;

		// Torch every 8 blocks
		if (branchMineProgress % 8 == 0) {
			tasks().placeTorchIfDark(client, companion, currentFeet);
		}

		companion.setStatusText("Branch " + branchMineProgress + "/" + TaskExecutor.gcfg().branchMineLength);

		if (NovaLogger.isDebugEnabled()) {
			NovaLogger.debugLog("BRANCH_MINE: Step " + branchMineProgress + "/" + TaskExecutor.gcfg().branchMineLength);
		}

		ctx().setCooldown(4);
	}
}
