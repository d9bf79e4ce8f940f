/*
 * Brings the companion into and out of the world, keeping all lifecycle state on the shared cm
 * object. summon first sweeps leftover CompanionEntity instances. When method_1576 returns null it
 * builds one client-side entity; otherwise it builds a client placeholder at once and later swaps
 * in a server-side copy, through tasks queued on the server and handed back with mc.execute. After
 * spawning it resets tasks, reloads waypoints and inventory, updates journal and owner data,
 * handles a pending death and may greet. dismiss reverses this: it saves state, queues removal by
 * a captured id, despawns the fake player and clears the flags so a later summon starts fresh.
 */
package com.priviza.companion;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaConstants;
import com.priviza.core.NovaLogger;
import com.priviza.nms.fake.FakePlayerSpawner;
import com.priviza.nms.fake.FakeServerPlayer;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.render.NovaSkins;
import com.priviza.render.PlayerSkinCache;
import com.priviza.sync.NovaSyncSender;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/**
 * Handles summon, dismiss, and toggleCompanion lifecycle for Nova.
 *
 * <p>Keeps entity spawn/despawn logic in one place and accesses companion state
 * via the shared cm reference.
 */
public class EntityLifecycleManager {

    /**
     * Every flag and reference this class reads or writes lives on this object; the class holds no
     * other state.
     */
    private final CompanionManager cm;

    public EntityLifecycleManager(CompanionManager cm) {
        this.cm = cm;
    }

    /**
     * Branches only on cm.active, without looking at cm.companion; summon and dismiss each recheck
     * the flag themselves.
     */
    public void toggleCompanion(class_310 mc) {
        if (cm.active) {
            dismiss(mc);
        } else {
            summon(mc);
        }
    }

    public void summon(class_310 mc) {
        // Returns without effect while already active or when field_1724 or field_1687 is null,
        // since every later step reads from both.
        if (cm.active || mc.field_1724 == null || mc.field_1687 == null) return;

        // ── Pre-spawn orphan sweep ──────────────────────────────────────────────
        // Clean up any orphaned CompanionEntity instances left over from previous
        // sessions BEFORE creating a new one.
        //
        // Client-side: remove every CompanionEntity other than the current companion.
        if (mc.field_1687 != null) {
            // Matches are gathered first, and method_5650 is called only after the loop over
            // method_18112's result has finished, so the loop never acts on entities while it is
            // still walking them.
            List<CompanionEntity> clientOrphans = new ArrayList<>();
            for (class_1297 ent : mc.field_1687.method_18112()) {
                // Compares method_5628 values, so the entity held in cm.companion is kept; when
                // cm.companion is null every CompanionEntity matches.
                if (ent instanceof CompanionEntity ce
                        && (cm.companion == null || ce.method_5628() != cm.companion.method_5628())) {
                    clientOrphans.add(ce);
                }
            }
            for (CompanionEntity orphan : clientOrphans) {
                orphan.method_5650(class_1297.class_5529.field_26999);
                cm.debugLogChat("SUMMON: Removed client orphan id=" + orphan.method_5628());
            }
        }
        // Server-side: sweep all CompanionEntity instances within 500 blocks horizontally.
        {
            class_1132 orphanServer = mc.method_1576();
            if (orphanServer != null) {
                // dimKey and playerBlockPos are read here on the calling thread and captured as
                // finals because the lambda runs later on the server's executor; a null dimension
                // falls back to method_30002 and a null field_1724 to class_2338.field_10980.
                final class_5321<class_1937> dimKey = mc.field_1687 != null ? mc.field_1687.method_27983() : null;
                final class_2338 playerBlockPos = mc.field_1724 != null ? mc.field_1724.method_24515() : class_2338.field_10980;
                // This sweep is queued before the spawn task further down in the same call.
                orphanServer.execute(() -> {
                    class_3218 serverWorld = dimKey != null ? orphanServer.method_3847(dimKey) : orphanServer.method_30002();
                    if (serverWorld == null) return;
                    // The box comes from method_30048 around playerBlockPos with extents 500, 100
                    // and 500, and the predicate accepts every match of CompanionEntity.TYPE;
                    // unlike the client sweep, no id is excluded.
                    List<CompanionEntity> serverOrphans = serverWorld.method_18023(
                            CompanionEntity.TYPE,
                            class_238.method_30048(class_243.method_24954(playerBlockPos), 500.0, 100.0, 500.0),
                            e -> true);
                    for (CompanionEntity orphan : serverOrphans) {
                        orphan.method_5650(class_1297.class_5529.field_26999);
                        cm.debugLogChat("SUMMON: Removed server orphan id=" + orphan.method_5628());
                    }
                });
            }
        }

        // Without an integrated server (multiplayer), spawn Nova client-side only.
        if (mc.method_1576() == null) {
            cm.debugLogChat("SUMMON: No integrated server (multiplayer?) — falling back to client-side spawn");

            // Create entity directly on the client world so she renders.
            cm.setCompanionThreadSafe(mc, new CompanionEntity(CompanionEntity.TYPE, mc.field_1687));
            // Offsets only the first coordinate by 2; this branch does no ground search, unlike
            // the server branch.
            class_243 mSpawn = new class_243(mc.field_1724.method_23317() + 2, mc.field_1724.method_23318(), mc.field_1724.method_23321());
            cm.companion.method_33574(mSpawn);
            cm.companion.method_5665(class_2561.method_30163("§b✦ " + PriviZaClient.cfg().companionName + " §7[AI]"));
            cm.companion.method_5880(true);
            cm.companion.method_5838(NovaConstants.randomEntityId());  // High ID to avoid random player ID collisions
            // Apply selected companion type and size from config.
            cm.companion.setCompanionType(CompanionType.getById(PriviZaClient.config.companionTypeId));
            // Enum.valueOf throws IllegalArgumentException for an unknown name; the catch logs it
            // and leaves whatever size the constructor set. A null config value becomes "SMALL"
            // here, not the type's default size used in the server branch.
            try {
                CompanionType.Size mSize = CompanionType.Size.valueOf(
                    PriviZaClient.config.companionSizeId != null
                        ? PriviZaClient.config.companionSizeId : "SMALL");
                cm.companion.setCompanionSize(mSize);
            } catch (Exception e) {
                NovaLogger.debugLog("WARN: " + e.getMessage());
            }
            try {
                mc.field_1687.method_53875(cm.companion);
            } catch (IllegalStateException ise) {
                // Guard: entity already tracked in world — safe to ignore
                cm.debugLogChat("SPAWN: Client entity already tracked, skipping: " + ise.getMessage());
            }
            // Set true at once because there is no server copy to wait for.
            cm.companionReady = true;
        } else {
            // Integrated server is available — spawn on the server so break/place work.
            class_5321<class_1937> dimensionKey = mc.field_1687.method_27983();
            double spawnX = mc.field_1724.method_23317() + 2;
            double spawnY = mc.field_1724.method_23318();
            double spawnZ = mc.field_1724.method_23321();
            // Look for solid, non-water ground up to 5 blocks below
            boolean foundGround = false;
            // Scans the blocks one to five below the start, and the loop condition stops at the
            // first one passing both checks. Example: spawnY 64.0 with the first passing block at
            // dy -2 gives spawnY = 64 - 2 + 1 = 63. spawnX and spawnZ keep their +2 offset.
            for (int dy = -1; dy >= -5 && !foundGround; dy--) {
                class_2338 check = class_2338.method_49637(spawnX, spawnY + dy, spawnZ);
                if (!mc.field_1687.method_8320(check).method_26215() && mc.field_1687.method_8320(check).method_26204() != class_2246.field_10382) {
                    spawnY = spawnY + dy + 1; // Spawn just above ground
                    foundGround = true;
                }
            }
            if (!foundGround) {
                // Try behind player
                double behindX = mc.field_1724.method_23317() - Math.sin(Math.toRadians(mc.field_1724.method_36454())) * 2;
                double behindZ = mc.field_1724.method_23321() + Math.cos(Math.toRadians(mc.field_1724.method_36454())) * 2;
                class_2338 behindCheck = class_2338.method_49637(behindX, mc.field_1724.method_23318() - 1, behindZ);
                if (!mc.field_1687.method_8320(behindCheck).method_26215()) {
                    spawnX = behindX;
                    spawnZ = behindZ;
                    spawnY = mc.field_1724.method_23318();
                } else {
                    // Fallback: same position as player
                    spawnX = mc.field_1724.method_23317();
                    spawnZ = mc.field_1724.method_23321();
                    spawnY = mc.field_1724.method_23318();
                }
            }
            
            class_243 spawnPos = new class_243(spawnX, spawnY, spawnZ);
            // spawnX, spawnY and spawnZ are reassigned above, so they are not effectively final;
            // these copies, and the final ones made below, are what the server lambdas capture.
            double sx = spawnPos.field_1352, sy = spawnPos.field_1351, sz = spawnPos.field_1350;
            // The same id is passed to method_5838 on both the placeholder and the server copy,
            // and the fake player is spawned at the same coordinates.
            final int newId = NovaConstants.randomEntityId();
            final String novaName = PriviZaClient.cfg().companionName;

            final CompanionType resolvedType = CompanionType.getById(PriviZaClient.config.companionTypeId);
            // getById may return null; falling back to CompanionType.NOVA keeps
            // savedType.defaultSize below from dereferencing null.
            final CompanionType savedType = resolvedType != null ? resolvedType : CompanionType.NOVA;
            final CompanionType.Size savedSize;
            CompanionType.Size resolvedSize;
            // Uses the configured name when non-null, else the type's default; an unknown name
            // makes valueOf throw and the catch also falls back to the default. Example: a
            // companionSizeId that names no constant gives resolvedSize = savedType.defaultSize.
            try {
                resolvedSize = CompanionType.Size.valueOf(
                    PriviZaClient.config.companionSizeId != null
                        ? PriviZaClient.config.companionSizeId
                        : savedType.defaultSize.name());
            } catch (Exception e) {
                NovaLogger.debugLog("WARN: " + e.getMessage());
                resolvedSize = savedType.defaultSize;
            }
            // resolvedSize is assigned in both try and catch, so it is not effectively final;
            // savedSize is the final copy the lambdas use.
            savedSize = resolvedSize;

            // Create the client-side placeholder IMMEDIATELY so the companion is non-null.
            CompanionEntity fresh = new CompanionEntity(CompanionEntity.TYPE, mc.field_1687);
            fresh.method_5814(sx, sy, sz);
            fresh.method_5665(class_2561.method_30163("§b✦ " + novaName + " §7[AI]"));
            fresh.method_5880(true);
            fresh.method_5838(newId);
            fresh.setCompanionType(savedType);
            fresh.setCompanionSize(savedSize);
            cm.setCompanionThreadSafe(mc, fresh);
            // Stays false until the client callback inside the server task sets it; if serverWorld
            // is null there, that callback never runs, the flag stays false and fresh remains the
            // companion.
            cm.companionReady = false; // server spawn must complete before tasks run

            final double finalSx = sx, finalSy = sy, finalSz = sz;
            
            // Now create the SERVER-SIDE entity at the same position
            class_1132 spawnServer = mc.method_1576();
            // Runs on the integrated server's executor; everything inside touches only serverWorld
            // and values captured above, and results return to the client through mc.execute.
            spawnServer.execute(() -> {
                class_3218 serverWorld = spawnServer.method_3847(dimensionKey);
                if (serverWorld != null) {
                    CompanionEntity serverNova =
                            new CompanionEntity(CompanionEntity.TYPE, serverWorld);
                    serverNova.method_5814(finalSx, finalSy, finalSz);
                    serverNova.method_5665(class_2561.method_30163("§b✦ " + novaName + " §7[AI]"));
                    serverNova.method_5880(true);
                    serverNova.method_5838(newId);
                    serverNova.setCompanionType(savedType);
                    serverNova.setCompanionSize(savedSize);
                    try {
                        // An IllegalStateException is logged and the remaining setup still runs on
                        // serverNova.
                        serverWorld.method_8649(serverNova);
                    } catch (IllegalStateException ise) {
                        cm.debugLogChat("SPAWN: Entity already tracked, skipping: " + ise.getMessage());
                    }
                    // Sync max health from config and fill health.
                    try {
                        // Throwable is caught so a failed health sync does not stop the swap to
                        // serverNova or the fake-player spawn below.
                        serverNova.syncMaxHealthFromConfig();
                        serverNova.method_6033(TaskExecutor.getNovaMaxHealth());
                    } catch (Throwable t) {
                        NovaLogger.debugLog("SPAWN: syncMaxHealthFromConfig failed — " + t.getMessage());
                    }
                    mc.execute(() -> {
                        // The swap happens only if cm.companion is still this exact placeholder; a
                        // dismiss or another summon in between replaces it, and serverNova is then
                        // never adopted. The assignment goes straight to the field, not through
                        // setCompanionThreadSafe.
                        if (cm.companion != fresh) return;
                        cm.companion = serverNova;
                        cm.companionReady = true;
                        cm.debugLogChat("SUMMON: Server-side spawn complete, companion assigned on client thread, id=" + newId);
                    });

                    // Spawn Nova's fake player on the server side (async).
                    try {
                        // The UUID comes from deriveNovaUuid using only novaName.
                        UUID fpUuid = FakePlayerSpawner.deriveNovaUuid(novaName);

                        // A non-empty customSkinUsername wins; otherwise companionSkinUsername is
                        // used only when non-empty and NovaSkins.isBundled returns false; in every
                        // other case fakeSkinUser stays null.
                        String fakeSkinUser = null;
                        if (PriviZaClient.config != null) {
                            // Custom skin username first, then a non-bundled skin username.
                            // Bundled skins are skipped.
                            String custom = PriviZaClient.config.customSkinUsername;
                            if (custom != null && !custom.isEmpty()) {
                                fakeSkinUser = custom;
                            } else {
                                String bundledOrPlayer = PriviZaClient.config.companionSkinUsername;
                                if (bundledOrPlayer != null && !bundledOrPlayer.isEmpty()
                                        && !NovaSkins.isBundled(bundledOrPlayer)) {
                                    fakeSkinUser = bundledOrPlayer;
                                }
                            }
                        }

                        FakePlayerSpawner.spawn(
                                spawnServer, serverWorld, fpUuid, novaName,
                                finalSx, finalSy, finalSz, 0f, 0f, fakeSkinUser)
                            .whenComplete((fake, err) -> {
                                // A failed future is only logged; cm.fakeServerPlayer is left as
                                // it was.
                                if (err != null) {
                                    NovaLogger.debugLog("FAKE_SPAWN: failed — " + err.getMessage());
                                    return;
                                }
                                // The result is checked on the client thread because it can arrive
                                // after the placeholder swap or after a dismiss: it is kept only
                                // while cm.active is true and cm.companion is serverNova or fresh,
                                // otherwise the fake is despawned at once so no spawned fake is
                                // left without a reference.
                                mc.execute(() -> {
                                    if (cm.active && (cm.companion == serverNova || cm.companion == fresh)) {
                                        cm.fakeServerPlayer = fake;
                                    } else {
                                        FakePlayerSpawner.despawn(spawnServer, fake)
                                            .whenComplete((result, despawnErr) -> {
                                                if (despawnErr != null) NovaLogger.debugLog("FAKE_DESPAWN: failed — " + despawnErr.getMessage());
                                            });
                                    }
                                });
                            });
                    } catch (Throwable t) {
                        // Catches anything thrown while starting the spawn, before a future exists
                        // to report it.
                        NovaLogger.debugLog("FAKE_SPAWN: threw during launch — "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
                    }
                }
            });
        }

        // Set synchronously, before the queued server tasks run; the fake-player callback reads
        // this flag to decide whether to keep its result.
        cm.active = true;
        // Request Nova's skin texture if she uses a custom username
        if (PriviZaClient.config.companionSkinUsername != null
                && !PriviZaClient.config.companionSkinUsername.isEmpty()) {
            PlayerSkinCache.requestSkin(PriviZaClient.config.companionSkinUsername);
        }
        // Runs on every summon, so any task left from before starts cleared.
        cm.stopAllTasks(); // clear any running task on re-summon

        // Re-enable auto-pickup on new summon
        cm.tasks.getItemCollectionSystem().setAutoPickupDisabled(false);

        // Restore waypoints
        cm.tasks.loadWaypoints();

        // ── Death-aware respawn path ─────────────────────────────────────────
        // If Nova was previously dead, this summon IS a respawn. Capture the cause
        // BEFORE respawnAfterDeath(), then bring her back at full health and pick a
        // greeting that reacts to what killed her last time.
        boolean wasDeadBeforeRespawn = cm.tasks.getFoodHungerSystem().isNovaDead();
        String deathCause = wasDeadBeforeRespawn ? cm.tasks.getFoodHungerSystem().getLastDeathCause() : null;
        if (wasDeadBeforeRespawn) {
            cm.tasks.getFoodHungerSystem().respawnAfterDeath();
            // Re-apply max health to the companion.
            float respawnHp = TaskExecutor.getNovaMaxHealth();
            // In the server branch this is still the placeholder fresh at this point; in the
            // client-only branch it is the sole entity.
            if (cm.companion != null) {
                cm.companion.syncMaxHealthFromConfig();
                cm.companion.method_6033(respawnHp);
            }
            // Repeat on the integrated server's thread.
            class_1132 respawnServer = mc.method_1576();
            if (respawnServer != null) {
                // The task reads cm.companion when it runs, not when queued, so it acts on the
                // placeholder or on serverNova depending on whether the swap callback has run yet.
                respawnServer.execute(() -> {
                    if (cm.companion != null) {
                        cm.companion.syncMaxHealthFromConfig();
                        cm.companion.method_6033(respawnHp);
                    }
                });
            }
            String name = PriviZaClient.cfg().companionName;
            cm.notify(mc, "§e[AI Companion] §b" + name + " §ehas returned at full health!");
        }

        // ── Restore saved inventory ───────────────────────────────────────────
        cm.loadInventory();

        // Journal: Nova summoned
        WorldMemory mem = WorldMemory.getInstance();
        // Switch to world-specific save dir, then record summon.
        // Priority: configured playerName → vanilla username.
        String worldId = cm.getWorldId(mc);
        // switchWorld comes first so setPlayerName and addJournalEntry both land in this world's
        // memory.
        mem.switchWorld(worldId);
        String preferredName = PriviZaClient.cfg().playerName;
        if (preferredName == null || preferredName.isBlank()) {
            preferredName = mc.field_1724.method_7334().name();  // vanilla username fallback
        }
        mem.setPlayerName(preferredName);
        // The journal entry uses the vanilla username even when a configured playerName exists.
        mem.addJournalEntry("Nova summoned by " + mc.field_1724.method_7334().name());

        // ── Owner identity: record UUID on first summon ──────────────────────────
        if (PriviZaClient.config != null
                && (PriviZaClient.config.ownerUuid == null || PriviZaClient.config.ownerUuid.isEmpty())) {
            // Written only while ownerUuid is null or empty, so the first summon sets it and later
            // ones leave it; save() persists it.
            PriviZaClient.config.ownerUuid = mc.field_1724.method_5845();
            PriviZaClient.config.save();
            cm.debugLogChat("OWNER: Set ownerUuid=" + PriviZaClient.config.ownerUuid);
        }

        // Greet player — but only if we haven't greeted this session yet and at least 60s
        // have passed since the last greeting.
        long nowMs = System.currentTimeMillis();
        // Example: lastGreetTimeMs 0 always passes the time check. Since dismiss resets
        // greetedThisSession, dismissing and summoning 30 s after a greeting fails the 60,000 ms
        // check and stays silent, while 90 s later it greets again.
        if (!cm.greetedThisSession && (cm.lastGreetTimeMs == 0 || nowMs - cm.lastGreetTimeMs > 60_000)) {
            cm.greetedThisSession = true;
            cm.lastGreetTimeMs = nowMs;
            String greet;
            WorldMemory memGreet = WorldMemory.getInstance();
            // Checked before the death branch, so a respawn in a world with no tips shown and no
            // flag gets the intro; setting the flag keeps the intro to once per world memory.
            if (memGreet.getTipsShown() == 0 && !memGreet.hasFlag("firstMeetingDone")) {
                // First-ever meeting in THIS world — use a welcoming intro
                memGreet.setFlag("firstMeetingDone", true);
                greet = "Hi! I'm Nova, your AI companion! I can mine, build, fight, and so much more. Hold V to talk to me, or press G to see my menu!";
                cm.debugLogChat("SUMMON: First-meeting greeting (new world)");
            } else if (wasDeadBeforeRespawn) {
                // Death-aware respawn greeting. Hunger deaths get a self-aware apology;
                // other deaths name the killer.
                if ("hunger".equals(deathCause)) {
                    String[] hungerRespawns = {
                        "I'm back! Please... feed me this time.",
                        "Okay, I'm alive again. Let's find food ASAP.",
                        "Never letting my hunger get that low again!",
                        "Back from the dead! Got any snacks?"
                    };
                    // nextInt(length) yields an index from 0 to length - 1, so every entry can be
                    // picked.
                    greet = hungerRespawns[ThreadLocalRandom.current().nextInt(hungerRespawns.length)];
                } else {
                    // A null or "unknown" cause becomes "that thing"; any other cause string is
                    // inserted as is.
                    String cause = (deathCause != null && !"unknown".equals(deathCause)) ? deathCause : "that thing";
                    String[] combatRespawns = {
                        "Okay, I'm back! That " + cause + " won't get me again.",
                        "Ugh, let's not do that again. Stupid " + cause + "...",
                        "Thanks for bringing me back! I owe you one.",
                        "Round two! This time I'm ready for that " + cause + ".",
                        "I'm back and I want revenge on that " + cause + "!",
                        "Did you see what that " + cause + " did to me?!"
                    };
                    greet = combatRespawns[ThreadLocalRandom.current().nextInt(combatRespawns.length)];
                }
                cm.debugLogChat("SUMMON: Death-aware respawn greeting (cause=" + deathCause + "): " + greet);
            } else {
                // Normal returning-player greeting
                String[] greetings = {
                    "Hey there! Ready for adventure?",
                    "Hello, friend! What shall we do?",
                    "Hi! Let's go exploring!",
                    "Hey! I'm here and ready!",
                    "Greetings! What's the plan?",
                    "I'm here! What are we doing today?",
                    "Hey! Missed you. Let's get to it!",
                    "Hello! I've got a good feeling about today!",
                    "Hi! Point me in a direction and I'll go!",
                    "Hey! Another day in the best game ever!",
                    "I'm ready! Just say the word!",
                    "Hi there! What's on the agenda?",
                    "Hey bestie! Let's make today epic!",
                    "What's up! I was just thinking about diamonds...",
                    "Finally! I was getting bored without you!",
                    "Let's gooo! Adventure awaits!",
                    "Oh hey! I already scouted the area — looks exciting!",
                    "Ready for anything! Well, maybe not the Warden..."
                };
                greet = greetings[ThreadLocalRandom.current().nextInt(greetings.length)];
                cm.debugLogChat("SUMMON: Local greeting (no GPT): " + greet);
            }
            // Reached only inside the greeting block, where one branch has always set greet.
            cm.showSpeech(greet, mc);
        }

        // Notify the sync sender that Nova has spawned (best-effort).
        if (cm.companion != null) {
            try {
                // Catches Exception so a sync failure does not stop the HUD message and hint
                // below.
                NovaSyncSender.getInstance().onNovaSpawn(mc, cm.companion);
            } catch (Exception e) {
                NovaLogger.debugLog("SYNC: onNovaSpawn failed — " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + " summoned!", HudMessageManager.MessageType.STATUS);

        // Show TTS hint once if disabled
        if (!PriviZaClient.config.ttsEnabled && !PriviZaClient.config.systemTtsEnabled && !cm.speechManager.isTtsHintShown()) {
            // The flag is set before scheduling so the hint shows once while it stays set; the
            // delayed executor waits 2 s off the client thread, then mc.execute runs the HUD call
            // on it.
            cm.speechManager.setTtsHintShown(true);
            CompletableFuture.runAsync(() -> mc.execute(() -> {
                HudMessageManager.addHudMessage("Tip: Say 'turn on voice' to hear me speak!",
                    HudMessageManager.MessageType.STATUS);
            }), CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
        }

        // Short post-spawn safety countdown.
        cm.spawnSafetyCountdown = 2;
    }

    public void dismiss(class_310 mc) {
        // Returns at once when not active, so a second dismiss does nothing.
        if (!cm.active) return;
        // Notify the sync sender before cleaning up the companion reference.
        try {
            NovaSyncSender.getInstance().onNovaDespawn(mc);
        } catch (Exception e) {
            NovaLogger.debugLog("SYNC: onNovaDespawn failed — " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Inventory and WorldMemory are saved before any removal; save() also writes the journal
        // entry added just before it.
        cm.saveInventory();
        WorldMemory.getInstance().addJournalEntry("Nova dismissed.");
        WorldMemory.getInstance().save(); // Flush to disk
        if (cm.companion != null) {
            // Capture the ID before scheduling removal on the server thread
            int dismissId = cm.companion.method_5628();
            // Use integrated server if available, otherwise client world
            class_1132 dismissServer = mc.method_1576();
            if (dismissServer != null && mc.field_1687 != null) {
                class_5321<class_1937> dimensionKey = mc.field_1687.method_27983();
                // Acts only on the server world: it looks up that id in the current dimension and
                // does nothing if the world or entity is gone.
                dismissServer.execute(() -> {
                    try {
                        // Check if server world still exists before removing
                        class_3218 serverWorld = dismissServer.method_3847(dimensionKey);
                        if (serverWorld != null) {
                            class_1297 serverEntity = serverWorld.method_8469(dismissId);
                            if (serverEntity != null) {
                                serverEntity.method_5650(class_1297.class_5529.field_26999);
                                cm.debugLogChat("DISMISS: Removed Nova from server world (id=" + dismissId + ")");
                            }
                        }
                    } catch (ConcurrentModificationException cme) {
                        // Entity list modified during iteration - safe to ignore
                        NovaLogger.debugLog("DISMISS: CME during entity removal (deferred path) — non-fatal");
                    }
                });
            } else {
                // Calls method_5650 on the entity found by id and on cm.companion itself, which
                // still covers the case where the lookup returns null.
                try {
                    if (mc.field_1687 != null) {
                        class_1297 clientEntity = mc.field_1687.method_8469(cm.companion.method_5628());
                        if (clientEntity != null) {
                            clientEntity.method_5650(class_1297.class_5529.field_26999);
                        }
                    }
                    cm.companion.method_5650(class_1297.class_5529.field_26999);
                } catch (ConcurrentModificationException cme) {
                    // Entity list modified during iteration - safe to ignore
                    NovaLogger.debugLog("DISMISS: CME during entity removal (no-server fallback) — non-fatal");
                }
            }
        }
        // Despawn the fake player.
        if (cm.fakeServerPlayer != null) {
            // Copied to a local because the field is cleared right below while despawn completes
            // asynchronously; without a server the field is still cleared and no despawn call is
            // made.
            FakeServerPlayer fake = cm.fakeServerPlayer;
            class_1132 dismissServer = mc.method_1576();
            if (dismissServer != null) {
                FakePlayerSpawner.despawn(dismissServer, fake)
                    .whenComplete((result, err) -> {
                        if (err != null) NovaLogger.debugLog("FAKE_DESPAWN: failed — " + err.getMessage());
                    });
            }
            cm.fakeServerPlayer = null;
        }

        cm.setCompanionThreadSafe(mc, null);

        // Once false, a fake-player result still arriving from an earlier summon is despawned
        // instead of kept.
        cm.active = false;

        // Cancel any deferred command so it can't run after dismissal
        cm.deferredCommand = null;
        // Lets the next summon greet again, still subject to the 60 s gap checked in summon.
        cm.greetedThisSession = false;

        // Uses the configured companionName, matching the message summon shows.
        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + " dismissed.", HudMessageManager.MessageType.STATUS);
    }
}
