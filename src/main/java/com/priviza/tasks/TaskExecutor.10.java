package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_2338;
import net.minecraft.class_243;

/**
 * Holds one companion's movement state between calls, all in plain unsynchronized fields. Only the
 * pathfinding lambda runs on another thread, and it reads captured locals, not these fields.
 */
public class TaskExecutor {

	/**
	 * Counts stuck escalations across calls; the thresholds are in moveTo.
	 */
	private int totalMoveStucks = 0;
	private long globalTick = 0L;

	// Hole-avoid anti-stuck tracking
	private class_2338 holeAvoidLastPos = null;
	private int holeAvoidSamePosTicks = 0;

	// Movement state: logging, stuck detection, vanilla nav stall tracking and cached/async paths
	private long moveLogThrottle = 0L;
	private class_243 lastMoveTarget = null;
	private int moveStuckCounter = 0;
	private class_243 lastMovePos = class_243.field_1353;
	private int vanillaNavStallTicks = 0;
	private class_243 vanillaNavLastPos = class_243.field_1353;
	private int vanillaNavCooldown = 0;
	private List<class_2338> cachedPathWaypoints = null;
	private int cachedPathIndex = 0;
	private class_243 cachedPathTarget = null;
	private CompletableFuture<List<class_2338>> asyncPathFuture = null;
	private List<class_2338> currentWaypoints = null;
	private int waypointIndex = 0;
	private class_243 lastCommittedMoveTarget = null;
	private long moveTargetCommitTick = 0L;

	// ─── moveTo() — process waypoints, use cached/async paths ───
	private void moveTo(CompanionEntity companion, net.minecraft.class_243 target, float speed, net.minecraft.class_638 world) {
		if (companion.method_5765()) {
			return;
		}
		try {
			net.minecraft.class_243 pos = companion.getPos();
			double dist = pos.method_1022(target);
			if (dist < 0.1) {
				return;
			}

			// Target smoothing: ignore a target jump of more than 2 blocks within 10 ticks of the last commit
			if (lastCommittedMoveTarget != null && lastCommittedMoveTarget.method_1022(target) > 2.0) {
				// Target jumped — but only accept if we've been moving toward old target for a while
				if (globalTick - moveTargetCommitTick < 10) {
					// Not been with old target long enough — smooth out the change
					return;
				}
			}
			// Only the first call or a jump of more than 2 blocks recommits, so small drifts never
			// restart the 10-tick window checked above. For example, with a commit at tick 100, a
			// 3-block jump seen at tick 105 skips the whole call, and at tick 110 it is accepted
			// and recommitted. This relies on globalTick advancing between calls, because moveTo
			// never changes it.
			if (lastCommittedMoveTarget == null || lastCommittedMoveTarget.method_1022(target) > 2.0) {
				lastCommittedMoveTarget = target;
				moveTargetCommitTick = globalTick;
			}

			// Tick down vanilla nav cooldown
			if (vanillaNavCooldown > 0) {
				// The cooldown counts calls that get this far, not game ticks; calls that return
				// above do not shorten it.
				vanillaNavCooldown--;
			}

			// ─── Invalidate cached path if target moved significantly ───
			if (cachedPathTarget != null && cachedPathTarget.method_1022(target) > 5.0) {
				cachedPathWaypoints = null;
				cachedPathTarget = null;
				cachedPathIndex = 0;
				debugLog("PATH_CACHE: Invalidated — target moved >5 blocks");
			}

			// ─── Check async result if pending ───
			if (asyncPathFuture != null && asyncPathFuture.isDone()) {
				try {
					java.util.List<net.minecraft.class_2338> result = asyncPathFuture.get();
					if (result != null && !result.isEmpty()) {
						currentWaypoints = result;
						waypointIndex = 0;
						cachedPathWaypoints = result;
						cachedPathIndex = 0;
						cachedPathTarget = target;
						debugLog("PATH_ASYNC: Received " + result.size() + " waypoints from background thread");
					}
				} catch (Exception ignored) {
					debugLog("PATH_ASYNC: Background path computation failed");
				}
				asyncPathFuture = null;
			}

			// ─── Use cached path if available (follow waypoints to target) ───
			if (cachedPathWaypoints != null && cachedPathIndex < cachedPathWaypoints.size()) {
				// A waypoint counts as reached on X and Z only, within 1.5 blocks of its block
				// centre, so a height difference never holds the index back.
				net.minecraft.class_2338 wp = cachedPathWaypoints.get(cachedPathIndex);
				net.minecraft.class_243 wpTarget = new net.minecraft.class_243(wp.method_10263() + 0.5, wp.method_10264(), wp.method_10260() + 0.5);
				// Check if close to waypoint — advance index
				double wpDx = pos.field_1352 - wpTarget.field_1352;
				double wpDz = pos.field_1350 - wpTarget.field_1350;
				double wpDist = Math.sqrt(wpDx * wpDx + wpDz * wpDz);
				if (wpDist < 1.5) {
					// After advancing, this call still heads for the final target; the next
					// waypoint is used from the following call.
					cachedPathIndex++;
					if (cachedPathIndex >= cachedPathWaypoints.size()) {
						// Reached end of cached path — clear and fall through to direct movement
						cachedPathWaypoints = null;
						cachedPathTarget = null;
						cachedPathIndex = 0;
						debugLog("PATH_CACHE: Reached end of cached path, switching to direct movement");
					}
				} else {
					// Walk toward current waypoint instead of the final target
					target = wpTarget;
					// From here on dist measures to the waypoint, so every threshold below (20,
					// 10, 3, 48 and the step length) applies to the waypoint instead of the final
					// target.
					dist = pos.method_1022(target);
				}
			}

			// ─── Fire async pathfinding for long distances ───
			if (dist > 20.0 && cachedPathWaypoints == null && asyncPathFuture == null) {
				net.minecraft.class_243 asyncTarget = target;
				net.minecraft.class_2338 startPos = companion.method_24515();
				asyncPathFuture = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
					java.util.List<net.minecraft.class_2338> asyncWaypoints = new java.util.ArrayList<>();
					// Compute simple waypoints every 10 blocks
					double totalDist = Math.sqrt((asyncTarget.field_1352 - startPos.method_10263())
							* (asyncTarget.field_1352 - startPos.method_10263()) + (asyncTarget.field_1350 - startPos.method_10260())
							* (asyncTarget.field_1350 - startPos.method_10260()));
					// One intermediate point per 10 blocks of horizontal distance, clamped to
					// 2..10, then the target itself. For example, 35 blocks gives points at 1/4,
					// 2/4 and 3/4 of the way, so 4 waypoints in all.
					int asyncCount = (int) (totalDist / 10.0);
					if (asyncCount < 2)
						asyncCount = 2;
					if (asyncCount > 10)
						asyncCount = 10;
					for (int i = 1; i <= asyncCount; i++) {
						double frac = (double) i / (asyncCount + 1);
						// The (int) cast truncates toward zero, so negative coordinates move up
						// rather than down by up to one block.
						int wx = (int) (startPos.method_10263() + (asyncTarget.field_1352 - startPos.method_10263()) * frac);
						int wz = (int) (startPos.method_10260() + (asyncTarget.field_1350 - startPos.method_10260()) * frac);
						int wy = (int) (startPos.method_10264() + (asyncTarget.field_1351 - startPos.method_10264()) * frac);
						asyncWaypoints.add(new net.minecraft.class_2338(wx, wy, wz));
					}
					asyncWaypoints.add(net.minecraft.class_2338.method_49637(asyncTarget.field_1352, asyncTarget.field_1351, asyncTarget.field_1350));
					return asyncWaypoints;
				});
				debugLog("PATH_ASYNC: Started background path computation for dist=" + (int) dist);
			} // ─── No cached path for medium distances — compute waypoints locally ───
			else if (dist > 10.0 && cachedPathWaypoints == null) {
				java.util.List<net.minecraft.class_2338> waypoints = new java.util.ArrayList<>();
				// One point per 5 blocks, clamped to 2..5, plus the target. For example, dist 14
				// gives points at 1/3 and 2/3, and dist 40 is capped at 5.
				int numWaypoints = (int) (dist / 5.0);
				if (numWaypoints < 2)
					numWaypoints = 2;
				if (numWaypoints > 5)
					numWaypoints = 5;
				for (int i = 1; i <= numWaypoints; i++) {
					double frac = (double) i / (numWaypoints + 1);
					int wx = (int) (pos.field_1352 + (target.field_1352 - pos.field_1352) * frac);
					int wz = (int) (pos.field_1350 + (target.field_1350 - pos.field_1350) * frac);
					int wy = (int) (pos.field_1351 + (target.field_1351 - pos.field_1351) * frac);
					waypoints.add(new net.minecraft.class_2338(wx, wy, wz));
				}
				waypoints.add(net.minecraft.class_2338.method_49637(target.field_1352, target.field_1351, target.field_1350));
				cachedPathWaypoints = waypoints;
				cachedPathIndex = 0;
				cachedPathTarget = target;
				debugLog("PATH_CACHE: Computed " + waypoints.size() + " waypoints for dist=" + (int) dist);
			}

			// ─── Detect if path has water — skip vanilla nav (its A* avoids water) ───
			boolean waterAheadSkipNav = false;
			if (dist > 1.0) {
				net.minecraft.class_2338 feetNow = net.minecraft.class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
				// Already submerged
				if (world.method_8320(feetNow).method_26204() == net.minecraft.class_2246.field_10382 || world.method_8320(feetNow.method_10074()).method_26204() == net.minecraft.class_2246.field_10382) {
					waterAheadSkipNav = true;
				}
				// Water immediately in path (1-3 blocks ahead)
				if (!waterAheadSkipNav) {
					// The same unit direction drives the look-ahead, so with a steep target each
					// step covers less than a block horizontally.
					net.minecraft.class_243 ahead = target.method_1020(pos).method_1029();
					for (int step = 1; step <= 3; step++) {
						net.minecraft.class_2338 check = net.minecraft.class_2338.method_49637(pos.field_1352 + ahead.field_1352 * step, pos.field_1351, pos.field_1350 + ahead.field_1350 * step);
						if (world.method_8320(check).method_26204() == net.minecraft.class_2246.field_10382 || world.method_8320(check.method_10074()).method_26204() == net.minecraft.class_2246.field_10382) {
							waterAheadSkipNav = true;
							if (globalTick % 100 == 0) {
								debugLog("MOVE_WATER: Water detected " + step + " blocks ahead — skipping vanilla A*, using manual swim");
							}
							break;
						}
					}
				}
			}

			// ─── Vanilla pathfinding for far targets on land ───
			if (dist > 3.0 && dist < 48.0 && vanillaNavCooldown <= 0 && !waterAheadSkipNav) {
				boolean navStarted = companion.navigateTo(target.field_1352, target.field_1351, target.field_1350, speed > 0.3f ? 1.0 : 0.7);
				if (navStarted && !companion.method_5942().method_6357()) {
					// Check for stall: position unchanged for many ticks
					if (pos.method_1022(vanillaNavLastPos) < 0.05) {
						vanillaNavStallTicks++;
					} else {
						vanillaNavStallTicks = 0;
						vanillaNavLastPos = pos;
					}
					// If we're near start and still not moving after 2 seconds, JUST GO MANUAL
					boolean vanillaNavMadeProgress = vanillaNavLastPos.method_1022(net.minecraft.class_243.field_1353) > 0.1 && pos.method_1022(vanillaNavLastPos) > 2.0;
					if (vanillaNavStallTicks >= 40 && !vanillaNavMadeProgress) {
						// Vanilla nav isn't working at all — cancel and go manual
						debugLog("MOVE_NAV: Vanilla pathfinding stalled for " + vanillaNavStallTicks + " ticks, switching to manual movement");
						companion.stopNavigating();
						vanillaNavStallTicks = 0;
						// Counted in calls that reach the decrement above.
						vanillaNavCooldown = 100; // don't try nav again for 5 seconds
					} else {
						// Turn smoothly toward the target while vanilla navigation runs
						{
							net.minecraft.class_243 dir = target.method_1020(pos).method_1029();
							// The yaw difference is wrapped into -180..180 so the turn takes the
							// short way. For example, target 170 and current -170 give 340,
							// wrapped to -20. Each call turns 35% of the remaining angle and stops
							// within 3 degrees.
							float targetYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
							float currentYaw = companion.method_36454();
							float diff = targetYaw - currentYaw;
							while (diff > 180.0f)
								diff -= 360.0f;
							while (diff < -180.0f)
								diff += 360.0f;
							if (Math.abs(diff) > 3.0f) {
								companion.method_36456(currentYaw + diff * 0.35f);
								companion.method_5636(companion.method_36454());
								companion.method_5847(companion.method_36454());
							}
						}
						if (globalTick - moveLogThrottle > 40) {
							moveLogThrottle = globalTick;
							debugLog("MOVE_NAV: Using vanilla pathfinding dist=" + (int) dist);
							lastMoveTarget = target;
						}
						// While vanilla navigation drives, the manual stuck counter is cleared on
						// every call, so stuck escalation below only runs in manual mode.
						moveStuckCounter = 0;
						lastMovePos = pos;
						return;
					}
				}
			}
			// Stop vanilla navigation so manual physics take over for short distances
			if (companion.method_6150()) {
				companion.stopNavigating();
			}

			net.minecraft.class_243 dir = target.method_1020(pos).method_1029();
			// ─── Log movement throttled (every 2 seconds) ───
			if (globalTick - moveLogThrottle > 40 || (lastMoveTarget != null && lastMoveTarget.method_1022(target) > 3.0)) {
				moveLogThrottle = globalTick;
				debugLog("MOVE: pos=" + (int) pos.field_1352 + "," + (int) pos.field_1351 + "," + (int) pos.field_1350 + " → target=" + (int) target.field_1352 + ","
						+ (int) target.field_1351 + "," + (int) target.field_1350 + " dist=" + String.format("%.1f", dist) + " speed=" + speed);
				lastMoveTarget = target;
			}

			// ─── Stuck detection: check if position is stale for too long ───
			if (pos.method_1022(lastMovePos) < 0.01) {
				moveStuckCounter++;
				if (moveStuckCounter > 30) {
					// Check if companion is inside a block (underwater/stuck in solid)
					net.minecraft.class_2338 feetCheck = companion.method_24515();
					net.minecraft.class_2680 feetState = world.method_8320(feetCheck);
					net.minecraft.class_2680 headState = world.method_8320(feetCheck.method_10084());
					if (!feetState.method_26215() && feetState.method_26225() && !isWalkthrough(feetState.method_26204())) {
						// Stuck inside solid block — find nearby air pos
						com.priviza.telemetry.TelemetryManager.recordMoveStuck();
						debugLog("MOVE_STUCK: Inside solid block at " + feetCheck.method_23854() + " (" + feetState.method_26204() + ") — pushing out");
						// Try progressively further positions around the blocked spot
						net.minecraft.class_2338[] escapes = {feetCheck.method_10095(), feetCheck.method_10072(), // 1 block out
								feetCheck.method_10078(), feetCheck.method_10067(), feetCheck.method_10084(), // 1 block up
								feetCheck.method_10095().method_10084(), // 1 out + 1 up
								feetCheck.method_10072().method_10084(), feetCheck.method_10078().method_10084(), feetCheck.method_10067().method_10084()};
						for (net.minecraft.class_2338 esc : escapes) {
							if (world.method_8320(esc).method_26215() && world.method_8320(esc.method_10084()).method_26215()) {
								double gy = findGroundY(world, esc);
								if (gy > 0) {
									companion.method_5814(esc.method_10263() + 0.5, gy, esc.method_10260() + 0.5);
									break;
								}
							}
						}
						moveStuckCounter = 0;
					} else if (moveStuckCounter > 50 && moveStuckCounter <= 60) {
						// On land but can't move — try breaking the block ahead
						net.minecraft.class_243 dir2 = target.method_1020(pos).method_1029();
						net.minecraft.class_2338 ahead = net.minecraft.class_2338.method_49637(pos.field_1352 + dir2.field_1352 * 1.2, pos.field_1351, pos.field_1350 + dir2.field_1350 * 1.2);
						net.minecraft.class_2680 aheadState = world.method_8320(ahead);
						net.minecraft.class_2248 aheadBlock = aheadState.method_26204();
						boolean isUnbreakable = aheadBlock == net.minecraft.class_2246.field_9987 || aheadBlock == net.minecraft.class_2246.field_10540 || aheadBlock == net.minecraft.class_2246.field_10398
								|| aheadBlock == net.minecraft.class_2246.field_10260 || aheadBlock == net.minecraft.class_2246.field_10499 || aheadBlock == net.minecraft.class_2246.field_10525
								|| aheadBlock == net.minecraft.class_2246.field_38420;
						if (!aheadState.method_26215() && aheadState.method_26225() && !isUnbreakable && !isWalkthrough(aheadBlock)) {
							// Break the block ahead to clear our path
							net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
							net.minecraft.server.MinecraftServer aheadServer = mc.method_1576();
							// Mining is queued with execute() and needs a non-null server from
							// mc.method_1576(). Without one nothing is mined, yet the counter
							// below still resets.
							if (aheadServer != null) {
								aheadServer.execute(() -> {
									net.minecraft.class_5321<net.minecraft.class_1937> registryKey = world.method_27983();
									net.minecraft.class_3218 serverWorld = aheadServer.method_3847(registryKey);
									if (serverWorld != null) {
										serverWorld.method_22352(ahead, true);
									}
								});
								debugLog("MOVE_BREAKTHROUGH: Mining blocking " + aheadBlock + " at " + ahead.method_23854());
							}
							// Also check block above (head height)
							net.minecraft.class_2338 aheadHead = ahead.method_10084();
							net.minecraft.class_2680 headState2 = world.method_8320(aheadHead);
							if (!headState2.method_26215() && headState2.method_26225() && !isWalkthrough(headState2.method_26204())) {
								net.minecraft.server.MinecraftServer headServer = net.minecraft.class_310.method_1551().method_1576();
								if (headServer != null) {
									headServer.execute(() -> {
										net.minecraft.class_5321<net.minecraft.class_1937> registryKey = world.method_27983();
										net.minecraft.class_3218 serverWorld = headServer.method_3847(registryKey);
										if (serverWorld != null) {
											serverWorld.method_22352(aheadHead, true);
										}
									});
								}
							}
							// Reset only when a breakable block was found; otherwise the counter
							// keeps climbing toward escalation.
							moveStuckCounter = 0;
						}
					} else if (moveStuckCounter > 60) {
						// ─── ESCALATION: Can't escape — teleport to player ───
						totalMoveStucks++;
						// Also detect Y-level trap: target is way above and unreachable
						if (target != null) {
							double yDiff = Math.abs(target.field_1351 - pos.field_1351);
							// From the third escalation on, a vertical gap over 3 blocks ends in a
							// teleport to the player. Both teleports act on the companion from
							// PriviZaClient.companionManager, not on the argument.
							if (yDiff > 3.0 && totalMoveStucks > 2) {
								debugLog("MOVE_STUCK: Target " + String.format("%.0f", yDiff) + " blocks vertical gap — unreachable, teleporting to player");
								if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null) {
									CompanionEntity stuckComp = PriviZaClient.companionManager.getCompanion();
									safeTeleportToPlayer(net.minecraft.class_310.method_1551(), stuckComp);
									stuckComp.stopNavigating();
								}
								totalMoveStucks = 0;
								moveStuckCounter = 0;
								return;
							}
						}
						if (totalMoveStucks > 5) {
							// Total giveup — teleport to player, stop everything
							debugLog("MOVE_STUCK: 5+ stucks — giving up, teleporting to player");
							if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null) {
								CompanionEntity stuckComp = PriviZaClient.companionManager.getCompanion();
								safeTeleportToPlayer(net.minecraft.class_310.method_1551(), stuckComp);
								stuckComp.stopNavigating();
							}
							totalMoveStucks = 0;
							moveStuckCounter = 0;
							return;
						}
						// Can't make any progress — teleport to a safe position nearby
						com.priviza.telemetry.TelemetryManager.recordMoveStuck();
						debugLog("MOVE_STUCK: Can't make progress for 3 seconds — looking for safe position (" + totalMoveStucks + "/5)");
						// Scan in the direction of travel for a safe niche
						boolean found = false;
						// Probes six spots, 1.5 to 4.0 blocks along dir. Because dir has a
						// vertical part, the probe height drifts toward the target's height.
						for (double d = 1.5; d <= 4.0; d += 0.5) {
							net.minecraft.class_243 nudge = pos.method_1019(dir.method_1021(d));
							net.minecraft.class_2338 nudgePos = net.minecraft.class_2338.method_49637(nudge.field_1352, nudge.field_1351, nudge.field_1350);
							if (world.method_8320(nudgePos).method_26215() && world.method_8320(nudgePos.method_10084()).method_26215()) {
								double gy = findGroundY(world, nudgePos);
								if (gy > 0) {
									companion.method_5814(nudge.field_1352, gy, nudge.field_1350);
									debugLog("MOVE_STUCK: Teleported to safe air at " + nudgePos.method_23854());
									found = true;
									break;
								}
							}
						}
						if (!found) {
							// Sideways — try left and right of current position
							net.minecraft.class_243 side = new net.minecraft.class_243(-dir.field_1350, 0, dir.field_1352);
							for (int sign : new int[] {1, -1}) {
								net.minecraft.class_243 sidePos = pos.method_1019(side.method_1021(sign * 2));
								net.minecraft.class_2338 sp = net.minecraft.class_2338.method_49637(sidePos.field_1352, sidePos.field_1351, sidePos.field_1350);
								if (world.method_8320(sp).method_26215() && world.method_8320(sp.method_10084()).method_26215()) {
									double gy = findGroundY(world, sp);
									if (gy > 0) {
										companion.method_5814(sidePos.field_1352, gy, sidePos.field_1350);
										found = true;
										break;
									}
								}
							}
						}
						moveStuckCounter = 0; // always reset
					}
				}
			} else {
				moveStuckCounter = 0;
			}
			lastMovePos = pos;

			// Smooth yaw rotation for physical entity
			float targetYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
			float currentYaw = companion.method_36454();
			float diff = targetYaw - currentYaw;
			while (diff > 180)
				diff -= 360;
			while (diff < -180)
				diff += 360;
			if (Math.abs(diff) > 3.0f) {
				float smoothYaw = currentYaw + diff * 0.35f;
				companion.prevBodyYaw = companion.field_6283;
				companion.field_6283 = smoothYaw;
				companion.method_36456(smoothYaw);
				companion.prevHeadYaw = companion.field_6241;
				companion.field_6241 = smoothYaw;
			}

			// ─── Movement (with hole detection) ───
			double step = Math.min(speed, dist);
			double nx = pos.field_1352 + dir.field_1352 * step;
			double nz = pos.field_1350 + dir.field_1350 * step;

			net.minecraft.class_2338 nextB = net.minecraft.class_2338.method_49637(nx, pos.field_1351, nz);
			net.minecraft.class_2338 feetBlock = net.minecraft.class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);

			boolean inWater = world.method_8320(feetBlock).method_26204() == net.minecraft.class_2246.field_10382 || world.method_8320(feetBlock.method_10074()).method_26204() == net.minecraft.class_2246.field_10382;
			boolean nextIsWater = world.method_8320(nextB).method_26204() == net.minecraft.class_2246.field_10382 || world.method_8320(nextB.method_10074()).method_26204() == net.minecraft.class_2246.field_10382;

			// Check if we're walking ON water (floor at 0-3 blocks below ahead is water)
			boolean groundAheadIsWater = false;
			// Scans the next block and the three below it. Only the two block types compared here
			// are passed through, and any other block ends the scan with no water found.
			for (int dy = 0; dy >= -3; dy--) {
				net.minecraft.class_2248 belowBlock = world.method_8320(nextB.method_10069(0, dy, 0)).method_26204();
				if (belowBlock == net.minecraft.class_2246.field_10382) {
					groundAheadIsWater = true;
					break;
				}
				if (belowBlock != net.minecraft.class_2246.field_10124 && belowBlock != net.minecraft.class_2246.field_10543)
					break;
			}

			// Lava: if next step is lava, try alternative sideways direction
			boolean inLava = world.method_8320(feetBlock).method_26204() == net.minecraft.class_2246.field_10164;
			boolean nextIsLava = world.method_8320(nextB).method_26204() == net.minecraft.class_2246.field_10164 || world.method_8320(nextB.method_10074()).method_26204() == net.minecraft.class_2246.field_10164;

			if (nextIsLava) {
				// Try 90-degree alternative directions (left and right)
				double alt1x = pos.field_1352 + (-dir.field_1350) * speed;
				double alt1z = pos.field_1350 + (dir.field_1352) * speed;
				double alt2x = pos.field_1352 - (-dir.field_1350) * speed;
				double alt2z = pos.field_1350 - (dir.field_1352) * speed;
				// Check alt1
				net.minecraft.class_2338 a1 = net.minecraft.class_2338.method_49637(alt1x, pos.field_1351, alt1z);
				if (world.method_8320(a1).method_26204() != net.minecraft.class_2246.field_10164) {
					nx = alt1x;
					nz = alt1z;
				}
				// Check alt2
				else {
					net.minecraft.class_2338 a2 = net.minecraft.class_2338.method_49637(alt2x, pos.field_1351, alt2z);
					if (world.method_8320(a2).method_26204() != net.minecraft.class_2246.field_10164) {
						nx = alt2x;
						nz = alt2z;
					} else
						return; // fully surrounded by lava
				}
			}

			if (!inWater && !nextIsWater && !groundAheadIsWater) {
				// Hole/obstacle detection for land — check tile at feet level
				// Look ahead 1-3 steps to detect holes before falling in one
				boolean holeAhead = false;
				net.minecraft.class_2338 aheadFeet = net.minecraft.class_2338.method_49637(nx, pos.field_1351, nz);
				for (int lookAhead = 1; lookAhead <= 3; lookAhead++) {
					double checkX = pos.field_1352 + dir.field_1352 * speed * lookAhead;
					double checkZ = pos.field_1350 + dir.field_1350 * speed * lookAhead;
					net.minecraft.class_2338 checkPos = net.minecraft.class_2338.method_49637(checkX, pos.field_1351, checkZ);
					if (isHoleAt(world, checkPos)) {
						holeAhead = true;
						aheadFeet = checkPos;
						break;
					}
				}
				// Also check diagonal directions
				if (!holeAhead && Math.abs(dir.field_1352) > 0.1 && Math.abs(dir.field_1350) > 0.1) {
					net.minecraft.class_2338 aheadX = net.minecraft.class_2338.method_49637(nx, pos.field_1351, pos.field_1350);
					net.minecraft.class_2338 aheadZ = net.minecraft.class_2338.method_49637(pos.field_1352, pos.field_1351, nz);
					if (isHoleAt(world, aheadX)) {
						holeAhead = true;
						aheadFeet = aheadX;
					} else if (isHoleAt(world, aheadZ)) {
						holeAhead = true;
						aheadFeet = aheadZ;
					}
				}

				// ─── JUMP OVER 1-BLOCK GAP: if hole is 1 block wide and other side has solid ground ───
				if (holeAhead) {
					// The jump needs a solid block under the spot 2.5 blocks ahead and two
					// passable blocks above it. Both the velocity and a 0.3-forward, 0.1-up shift
					// are applied before returning.
					net.minecraft.class_2338 otherSide = net.minecraft.class_2338.method_49637(pos.field_1352 + dir.field_1352 * 2.5, pos.field_1351, pos.field_1350 + dir.field_1350 * 2.5);
					net.minecraft.class_2338 otherSideBelow = otherSide.method_10074();
					boolean solidOtherSide = !world.method_8320(otherSideBelow).method_26215() && world.method_8320(otherSideBelow).method_26225();
					boolean clearOtherSide = (world.method_8320(otherSide).method_26215() || isWalkthrough(world.method_8320(otherSide).method_26204())) && (world.method_8320(otherSide.method_10084()).method_26215()
							|| isWalkthrough(world.method_8320(otherSide.method_10084()).method_26204()));
					if (solidOtherSide && clearOtherSide) {
						// Jump over the gap with a small velocity boost
						double jumpVx = dir.field_1352 * 0.42;
						double jumpVy = 0.42;
						double jumpVz = dir.field_1350 * 0.42;
						companion.method_18800(jumpVx, jumpVy, jumpVz);
						// Push companion forward to clear gap edge, then let physics handle arc
						companion.method_5814(pos.field_1352 + dir.field_1352 * 0.3, pos.field_1351 + 0.1, pos.field_1350 + dir.field_1350 * 0.3);
						debugLog("MOVE_JUMP_GAP: Jumping across 1-block gap at " + aheadFeet.method_23854());
						holeAhead = false; // skip all hole avoidance this tick
						holeAvoidSamePosTicks = 0;
						return;
					}
				}

				if (holeAhead) {
					// Hole-avoid anti-stuck: track bot position to detect "stuck waiting for player"
					net.minecraft.class_2338 currentBlockPos = companion.method_24515();
					if (currentBlockPos.equals(holeAvoidLastPos)) {
						holeAvoidSamePosTicks++;
					} else {
						holeAvoidLastPos = currentBlockPos;
						holeAvoidSamePosTicks = 0;
						com.priviza.telemetry.TelemetryManager.recordHoleAvoid();
					}
					// After 10 stuck ticks (~0.5s), teleport to player — clearly need to just go
					if (holeAvoidSamePosTicks >= 10) {
						net.minecraft.class_746 pl = net.minecraft.class_310.method_1551().field_1724;
						// With no player the counter is not reset, so the teleport fires on the
						// first call after a player exists.
						if (pl != null) {
							debugLog("HOLE_AVOID: Stuck 10+ ticks at " + currentBlockPos.method_23854() + " — teleporting to player");
							companion.method_5814(pl.method_23317() + 1.0, pl.method_23318(), pl.method_23321() + 1.0);
							holeAvoidSamePosTicks = 0;
							holeAvoidLastPos = null;
						}
						return;
					}
					// If stuck too long, just ignore the hole and walk straight to player
					if (holeAvoidSamePosTicks >= 5) {
						if (globalTick % 60 == 0) {
							debugLog("HOLE_AVOID: Stuck at " + currentBlockPos.method_23854() + " for " + holeAvoidSamePosTicks + " ticks — ignoring hole, moving to target");
						}
						// Don't return — just skip hole detection and move toward target
						// Fall through to solid block detection + movement
					} else {
						if (globalTick % 60 == 0) {
							debugLog("HOLE_AVOID: Detected hole at " + aheadFeet.method_23854() + " — sidestepping (stuck=" + holeAvoidSamePosTicks + ")");
						}
						// Try sidestepping to either side of the hole
						double sideStep = Math.max(1.0, speed * 3);
						boolean foundSide = false;
						for (int sign : new int[] {1, -1}) {
							double sideNx = pos.field_1352 + (-dir.field_1350) * sideStep * sign;
							double sideNz = pos.field_1350 + (dir.field_1352) * sideStep * sign;
							net.minecraft.class_2338 sideFeet = net.minecraft.class_2338.method_49637(sideNx, pos.field_1351, sideNz);
							net.minecraft.class_2338 sideBelow = sideFeet.method_10074();
							if (!isHoleAt(world, sideFeet) && !world.method_8320(sideBelow).method_26215() && !world.method_8320(sideBelow).method_26204().equals(net.minecraft.class_2246.field_10164)
									&& (world.method_8320(sideFeet).method_26215() || isWalkthrough(world.method_8320(sideFeet).method_26204()))) {
								nx = sideNx;
								nz = sideNz;
								foundSide = true;
								break;
							}
						}
						if (!foundSide) {
							// Both sides blocked — try backing up to recover
							double backX = pos.field_1352 - dir.field_1352 * speed;
							double backZ = pos.field_1350 - dir.field_1350 * speed;
							net.minecraft.class_2338 backPos = net.minecraft.class_2338.method_49637(backX, pos.field_1351, backZ);
							if (!isHoleAt(world, backPos)) {
								nx = backX;
								nz = backZ;
								debugLog("HOLE_AVOID: Both sides blocked — backing up");
							} else {
								return;
							}
						}
					}
				} else if (holeAvoidSamePosTicks > 0) {
					// Made progress — reset stuck counters
					holeAvoidSamePosTicks = 0;
					holeAvoidLastPos = null;
				}
				// ─── Solid block detection: if ahead is a block, find ground OR break ───
				net.minecraft.class_2338 feetPos = net.minecraft.class_2338.method_49637(nx, pos.field_1351, nz);
				net.minecraft.class_2680 feetState = world.method_8320(feetPos);
				// Don't treat walkthrough foliage, logs, or water as solid — they don't block movement
				boolean isSolid = !feetState.method_26215() && !isLog(world, feetPos) && !isWalkthrough(feetState.method_26204()) && feetState.method_26204() != net.minecraft.class_2246.field_10382;

				if (isSolid) {
					// Natural obstacles (leaves, vines) — always break them immediately, never jump
					if (feetState.method_26204() instanceof net.minecraft.class_2397 || feetState.method_26204() == net.minecraft.class_2246.field_10597) {
						breakBlockServerSide(net.minecraft.class_310.method_1551(), feetPos);
						return;
					}
					// Also check head space for natural obstacles
					net.minecraft.class_2338 headPos = feetPos.method_10084();
					if (world.method_8320(headPos).method_26204() instanceof net.minecraft.class_2397) {
						breakBlockServerSide(net.minecraft.class_310.method_1551(), headPos);
						return;
					}
					// Try finding ground ABOVE the block (viable 1-block rise)
					net.minecraft.class_2338 above = feetPos.method_10084(); // one block up
					if (world.method_8320(above).method_26215() && world.method_8320(above.method_10084()).method_26215()) {
						// Room to stand on top — go there
						double groundY = findGroundY(world, net.minecraft.class_2338.method_49637(nx, pos.field_1351 + 1.5, nz));
						if (groundY >= 0) {
							companion.method_5814(nx, groundY, nz);
							return;
						}
					}
					// Try sideways (left or right, perpendicular to movement direction)
					double sx = -dir.field_1350 * speed;
					double sz = dir.field_1352 * speed;
					net.minecraft.class_2338 side1 = net.minecraft.class_2338.method_49637(pos.field_1352 + sx, pos.field_1351, pos.field_1350 + sz);
					net.minecraft.class_2248 s1b = world.method_8320(side1).method_26204();
					// Unlike isSolid, walkthrough blocks count as blocking here. side1 is
					// preferred, side2 is used only when side1 is blocked, and neither is checked
					// for holes.
					if (!world.method_8320(side1).method_26215() && !isLog(world, side1) && s1b != net.minecraft.class_2246.field_10382) {
						net.minecraft.class_2338 side2 = net.minecraft.class_2338.method_49637(pos.field_1352 - sx, pos.field_1351, pos.field_1350 - sz);
						net.minecraft.class_2248 s2b = world.method_8320(side2).method_26204();
						if (!world.method_8320(side2).method_26215() && !isLog(world, side2) && s2b != net.minecraft.class_2246.field_10382) {
							// Both sides blocked — skip this move tick
							return;
						}
						nx = pos.field_1352 - sx;
						nz = pos.field_1350 - sz;
					} else {
						nx = pos.field_1352 + sx;
						nz = pos.field_1350 + sz;
					}
				}

				double groundY = findGroundY(world, net.minecraft.class_2338.method_49637(nx, pos.field_1351, nz));
				// A negative findGroundY means no ground was found, so the height is kept.
				double ny = groundY >= 0 ? groundY : pos.field_1351;

				// Limit vertical rise to about one block (vanilla jump height)
				if (ny - pos.field_1351 > 1.2) {
					// For example, moving from 64 toward ground at 66 gives ny 65.2.
					ny = pos.field_1351 + 1.2;
				}
				net.minecraft.class_2338 finalFeet = net.minecraft.class_2338.method_49637(nx, ny, nz);
				net.minecraft.class_2338 finalHead = finalFeet.method_10084();
				// Final check: don't place companion inside a solid non-walkable block
				if (world.method_8320(finalFeet).method_26225() && !isWalkthrough(world.method_8320(finalFeet).method_26204())) {
					return; // position still blocked — skip this move tick
				}
				companion.method_5814(nx, ny, nz);
				return;
			} else {
				// Water or transition terrain — find water surface if swimming up
				double ny = pos.field_1351;
				// Water movement has no hole or block checks. Height changes by at most 0.1 up or
				// 0.08 down per call, with a 0.3 dead band around the target's height.
				if (groundAheadIsWater && !inWater) {
					// Approaching shallow water from land — snap to water surface
					double waterY = findGroundY(world, net.minecraft.class_2338.method_49637(nx, pos.field_1351, nz));
					if (waterY > 0)
						ny = waterY;
				} else if (target.field_1351 > pos.field_1351 + 0.3) {
					// Target is significantly above — gently rise toward it (water/air)
					ny += 0.1; // rise speed
				} else if (target.field_1351 < pos.field_1351 - 0.3) {
					ny -= 0.08; // sink speed
				}
				companion.method_5814(nx, ny, nz);
				return;
			}
		} catch (Exception ex) {
			// Catch-all guard: prevent any movement exception from crashing the tick loop
			System.err.println("[NOVA-CRASH] moveTo() exception: " + ex.getMessage());
			ex.printStackTrace();
			debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in moveTo() — " + ex.getMessage());
			// Only the stuck counter is reset; caches, the pending future and hole-avoid state
			// survive the exception.
			moveStuckCounter = 0;
		}
	}

}
