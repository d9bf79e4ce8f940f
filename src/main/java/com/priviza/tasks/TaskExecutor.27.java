package com.priviza.tasks;
import com.priviza.ai.StructureLocator;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.telemetry.TelemetrySender;
import net.minecraft.class_1799;
import net.minecraft.class_310;

public class TaskExecutor {

    // ── State ─────────────────────────────────────────────────────────────────
    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private int          cooldown     = 0;
    private long         globalTick   = 0;

    // ── Sub-systems ───────────────────────────────────────────────────────────
    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799 heldItem = class_1799.field_8037; // Empty by default

    // ── Hunger System ────────────────────────────────────────────────────────
    // Nova tracks her own: decrements slowly, eats when hungry, hunts when starving

    private int    hungerLevel      = 20;  // 20  = full ideal, 0 = starving
    private long   lastHungerTick   = 0;
    private boolean huntingForFood  = false;
    private net.minecraft.class_1297 huntTarget = null;
    private long   lastHungerWarning = 0;

    // Companion's own health pool (separate from Minecraft hearts)
    private int     novaHealth      = 100;  // 0-100
    /**
     * Starting at -200 lets regen begin at once: at tick 0 the gap is 0 - (-200) = 200, which
     * passes the 100-tick check.
     */
    private long    lastDamageTick  = -200;
    private boolean novaDead = false;

    // ── Nova Analytics ────────────────────────────────────────────────────────
    private int totalFoodEaten  = 0;
    private int totalMobsKilled  = 0;
    private int totalDeaths      = 0;
    private long totalTicksAlive = 0;

    /**
     * This field is static, so every executor shares it. It is null-checked before each use.
     */
    public static TelemetrySender activeTelemetry;

    // ── Companion Analytics ───────────────────────────────────────────────────
    private int     totalFoodShared = 0;

    private void tickHunger(class_310 client, CompanionEntity companion) {
        if (client.field_1724 == null || novaDead) return;

        totalTicksAlive++;

        // Resupply food slot when it runs out (check every 2s, cheap)
        if (globalTick % 40 == 0) inventory.refillFoodSlot();

        // ── Hunger decay ─────────────────────────────────────────────────────
        // 1200 ticks = ~60 seconds real time → lose 1 hunger point
        // Full hunger bar (20 pts) = ~20 minutes before she needs food
        if (globalTick - lastHungerTick >= 1200) {
            lastHungerTick = globalTick;
            if (hungerLevel > 0) {
                // The decrement only runs above 0. In MINING or COMBAT a second point is taken, so
                // a full bar of 20 lasts about 10 minutes instead of 20. From 1 it goes 1 to 0,
                // and Math.max keeps the extra drain from going below 0.
                hungerLevel--;
                // Accelerated hunger when actively working (mining depletes faster)
                if (mode == BehaviorMode.MINING || mode == BehaviorMode.COMBAT) {
                    // Working = double the hunger drain rate
                    hungerLevel = Math.max(0, hungerLevel - 1);
                }
                debugLog("HUNGER: Level now " + hungerLevel + "/20" + (mode == BehaviorMode.MINING ? " (mining burn)" : ""));
            }
        }

        // ── Starvation — she collapses until the player calls her back ───────
        // Friend must press Y to bring her back at half health.
        if (hungerLevel <= 0) {
            // Reached in the same tick that decay hits 0. Setting novaDead makes the guard at the
            // top return on later calls, so the death is counted once and hunger, regen and night
            // checks all stop.
            debugLog("HUNGER_DEATH: Nova starved to death! Despawning...");
            novaDead = true;
            totalDeaths++;
            if (activeTelemetry != null) activeTelemetry.deaths++;

            // Tell friend clearly what happened
            if (client.field_1724 != null) {
                String n = PriviZaClient.config.companionName;
                client.field_1724.method_7353(
                    net.minecraft.class_2561.method_30163(
                        "§c§l" + n + " collapsed from hunger! §7Press Y to call her back (half health)."
                    ), false);
            }
            companion.setStatusText("§c✝ Starved...");
            // Stay frozen, no further processing
            return;
        }

        // ── Slow natural health regen when fed ───────────────────────────────
        // Only after 100 ticks without damage
        if (novaHealth < 100 && globalTick % 6 == 0 && globalTick - lastDamageTick >= 100) {
            // One point every 6 ticks means 0 to 100 takes 600 ticks, about 30 seconds. The
            // entity's own health is only ever raised to match novaHealth, never lowered.
            novaHealth = Math.min(100, novaHealth + 1);
            if (companion.method_6032() < novaHealth) companion.method_6033(novaHealth);
            if (novaHealth % 20 == 0) debugLog("HEALTH_REGEN: Now " + novaHealth + "/100");
        }

        // ── Eat automatically when hungry — every 3s check ──────────────────
        if (hungerLevel <= 10 && globalTick % 60 == 0) {
            // A successful meal returns early, which skips the warning, critical and night checks
            // for this tick. Eating is only tried at hunger 10 or below, every 60 ticks.
            if (tryEatFromInventory(client)) return;
        }

        // ── Hunger warning — gradual, before danger ───────────────────────────
        // Level 6: mild hint
        if (hungerLevel <= 6 && hungerLevel > 3 && globalTick - lastHungerWarning > 1200) {
            // The mild band is hunger 4 to 6, at most once per 1200 ticks. It shares its timestamp
            // with the critical check and with the food offer.
            lastHungerWarning = globalTick;
            debugLog("HUNGER: Getting hungry (" + hungerLevel + "/20)");
            if (client.field_1724 != null) {
                String n = PriviZaClient.config.companionName;
                if (!inventory.hasFood()) {
                    client.field_1724.method_7353(
                        net.minecraft.class_2561.method_30163(
                            "§b" + n + "§e: I'm getting hungry... Got any food I can have? (" + hungerLevel + "/20)"
                        ), false);
                } else {
                    client.field_1724.method_7353(
                        net.minecraft.class_2561.method_30163(
                            "§b" + n + "§e: Getting hungry... (" + hungerLevel + "/20)"
                        ), false);
                }
            }
        }

        // ── Critical hunger — try to cook raw food first, then hunt ─────────
        if (hungerLevel <= 3 && !huntingForFood
                && !inventory.hasFood()
                && globalTick - lastHungerWarning > 600) {
            // The timestamp moves before cooking or hunting is tried, so when no furnace and no
            // animal is found the next critical attempt waits another 600 ticks. A successful cook
            // returns without setting huntingForFood, so the hunt is skipped that round.
            lastHungerWarning = globalTick;
            // Try smelting raw food before hunting
            if (tryCookRawFood(client, companion)) {
                return;
            }
            // Don't hunt when mining or fighting
            if (mode != BehaviorMode.MINING && mode != BehaviorMode.COMBAT) {
                net.minecraft.class_1297 animal = findHuntableAnimal(
                    client.field_1687, companion.getPos(), 20.0);
                if (animal != null) {
                    debugLog("HUNGER: Critical (" + hungerLevel + ") — hunting "
                        + animal.method_5864().method_35050());
                    huntTarget   = animal;
                    huntingForFood = true;
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                            net.minecraft.class_2561.method_30163(
                                "§b" + PriviZaClient.config.companionName
                                + "§c: I'm starving! Going to hunt!"
                            ), false);
                    }
                }
            }
        }

        // ── Night awareness — warn player when it gets dark ──────────────────
        if (client.field_1687 != null && globalTick % 200 == 0) {
            // Day time wraps every 24000 ticks. The night window 13000 to 23000 is inclusive on
            // both ends and is checked every 200 ticks.
            long timeOfDay = client.field_1687.method_8532() % 24000L;
            boolean isNight = timeOfDay >= 13000 && timeOfDay <= 23000;
            // nightWarned latches so each night gets one warning. It clears on the first daytime
            // check. If night starts while not FOLLOWING, the warning comes later, once following
            // resumes and it is still night.
            if (isNight && mode == BehaviorMode.FOLLOWING && !nightWarned) {
                nightWarned = true;
                String n = PriviZaClient.config.companionName;
                com.priviza.render.CompanionHudRenderer.addHudMessage(
                    "§b" + n + "§7: It's getting dark... Stay close, mobs are spawning!");
                debugLog("SURVIVAL: Night warning issued (time=" + timeOfDay + ")");
            }
            if (!isNight) nightWarned = false;
        }
    }

    private boolean nightWarned = false;

    private String lastKnownDimension = "overworld";
    private boolean playerWasDead = false;
    private boolean playerHungryWarned = false;

    private long lastMobWarningTick = 0;

    /**
     * SURVIVAL: Warn player about hostile mobs approaching.
     * Checks for creepers, skeletons, witches within 10 blocks.
     */
    private void tickMobWarning(class_310 client) {
        // lastMobWarningTick only moves when a warning is sent. Until something matches, the scan
        // runs on every call.
        if (globalTick - lastMobWarningTick < 400) return; // every 20s max
        if (client.field_1724 == null || client.field_1687 == null) return;

        net.minecraft.class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        net.minecraft.class_238 box = net.minecraft.class_238.method_30048(playerPos, 12, 8, 12);

        for (net.minecraft.class_1297 mob : client.field_1687.method_8333(null, box,
                e -> e instanceof net.minecraft.class_1588 && e.method_5805())) {
            String name = mob.method_5864().method_35050().toLowerCase();
            double dist = CompanionEntity.entityPos(mob).method_1022(playerPos);
            // The box spans 12/8/12, but only mobs closer than 10 are reported. Names match by
            // substring, so any name containing these words qualifies.
            if (dist < 10 && (name.contains("creeper") || name.contains("skeleton") || name.contains("witch"))) {
                String n = PriviZaClient.config.companionName;
                String dir = StructureLocator.getDirection(client.field_1724.method_24515(), mob.method_24515());
                client.field_1724.method_7353(
                    net.minecraft.class_2561.method_30163(
                        "§b" + n + "§c: Watch out! " + name + " " + (int)dist + " blocks " + dir + "!"
                    ), false);
                lastMobWarningTick = globalTick;
                // One warning per scan. It goes to the first match in iteration order, which may
                // not be the nearest.
                break;
            }
        }
    }

    /**
     * AMBIENT: Random autonomous companion personality comments,
     * based on game state — time of day, weather, depth, inventory, hunger.
     */
    private void tickAmbientComment(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;

        String n = PriviZaClient.config.companionName;
        long timeOfDay = client.field_1687.method_8532() % 24000L;

        // Context-aware ambient comments based on game state
        String comment = null;

        // Time-based
        if (timeOfDay >= 0 && timeOfDay < 1000 && Math.random() < 0.5) {
            comment = "What a beautiful sunrise!";
        } else if (timeOfDay >= 12000 && timeOfDay < 13000 && Math.random() < 0.5) {
            comment = "The sun is setting... we should find shelter soon.";
        } else if (timeOfDay >= 13000 && timeOfDay < 14000 && Math.random() < 0.3) {
            comment = "It's getting dark. Hostile mobs will start spawning!";
        } else if (timeOfDay >= 18000 && timeOfDay < 19000 && Math.random() < 0.3) {
            comment = "Middle of the night... stay alert!";
        }

        // Height-based
        if (comment == null) {
            int y = client.field_1724.method_24515().method_10264();
            if (y < 0 && Math.random() < 0.3) {
                comment = "We're really deep underground. Watch out for lava!";
            } else if (y > 200 && Math.random() < 0.3) {
                comment = "Great view from up here!";
            }
        }

        // Inventory-based
        if (comment == null && inventory.getEmptySlotCount() <= 2 && Math.random() < 0.4) {
            comment = "My pockets are getting full. Want me to store some stuff?";
        }

        // Hunger-based
        if (comment == null && hungerLevel <= 8 && Math.random() < 0.4) {
            comment = "I'm getting hungry... got any food?";
        }

        // Kill milestone
        if (comment == null && totalMobsKilled > 0 && totalMobsKilled % 10 == 0 && Math.random() < 0.3) {
            comment = "We've taken down " + totalMobsKilled + " mobs together!";
        }

        // General idle commentary (low probability)
        if (comment == null && Math.random() < 0.15) {
            String[] idle = {
                "I wonder what's in that cave over there...",
                "This is a nice spot. Maybe we should build here.",
                "I love exploring with you!",
                "Have you tried saying 'what should I do next' for tips?",
                "Need me to build something? Just say the word!",
                "I can find structures too — try 'find me a village'!",
            };
            // Math.random() is below 1, so the index always falls in 0 to idle.length - 1.
            comment = idle[(int)(Math.random() * idle.length)];
        }

        // Mining depth awareness — warn about lava, hint at deep caves
        if (comment == null && mode == BehaviorMode.MINING) {
            int mineY = client.field_1724.method_24515().method_10264();
            if (mineY <= -50 && Math.random() < 0.3) {
                comment = "We're at Y=" + mineY + " — deep diamond territory! Keep your eyes peeled.";
            } else if (mineY <= 10 && mineY > -50 && Math.random() < 0.2) {
                comment = "Watch for lava pools down here! Always have a water bucket ready.";
            }
        }

        // Milestone recognition — celebrate achievements
        if (comment == null && totalMobsKilled == 50 && Math.random() < 1.0) {
            comment = "50 mobs defeated together! We make a great team!";
        } else if (comment == null && totalMobsKilled == 100 && Math.random() < 1.0) {
            comment = "100 mobs down! We're unstoppable!";
        }

        // Weather awareness — comment on storms
        if (comment == null && client.field_1687.method_8419() && Math.random() < 0.3) {
            if (client.field_1687.method_8546()) {
                comment = "Thunder! We should get inside — lightning is dangerous!";
            } else {
                String[] rainComments = {
                    "It's raining... crops will love this!",
                    "Rain again. At least skeletons burn slower.",
                    "Nice weather for fishing!"
                };
                comment = rainComments[(int)(Math.random() * rainComments.length)];
            }
        }

        if (comment != null) {
            client.field_1724.method_7353(
                net.minecraft.class_2561.method_30163("§b" + n + "§7: " + comment), false);
            debugLog("AMBIENT: " + comment);
        }
    }

    private int    lastTraderEntityId = -1;
    private long   lastTraderNotifyTick = 0;
    /**
     * 6000 ticks at 20 ticks per second is 5 minutes.
     */
    private static final long TRADER_REMIND_INTERVAL = 6000; // 5 min

    /**
     * TRADE: Get list of nearby villager trades for the trade tool.
     */
    public String getVillagerTrades(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return null;
        net.minecraft.class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        net.minecraft.class_238 box = net.minecraft.class_238.method_30048(playerPos, 32, 16, 32);

        StringBuilder trades = new StringBuilder();
        for (net.minecraft.class_1297 entity : client.field_1687.method_8333(null, box,
                e -> e instanceof net.minecraft.class_3988 && e.method_5805())) {
            if (!(entity instanceof net.minecraft.class_3988 merchant)) continue;
            String name = entity instanceof net.minecraft.class_3989 ? "Wandering Trader" : "Villager";
            int dist = (int)CompanionEntity.entityPos(entity).method_1022(playerPos);
            trades.append("§a").append(name).append(" §7(").append(dist).append(" blocks): ");

            net.minecraft.class_1916 offers = merchant.method_8264();
            if (offers != null && !offers.isEmpty()) {
                for (int i = 0; i < Math.min(offers.size(), 5); i++) {
                    net.minecraft.class_1914 offer = offers.get(i);
                    // The count and name come from offer.method_8250(), with the "minecraft:"
                    // namespace stripped from the name.
                    trades.append(offer.method_8250().method_7947())
                          .append("x ")
                          .append(offer.method_8250().method_7909().toString()
                              .replace("minecraft:", ""));
                    if (i < Math.min(offers.size(), 5) - 1) trades.append(", ");
                }
                // At most 5 offers are listed per merchant; for example, 7 offers show 5 entries
                // and " (+2 more)".
                if (offers.size() > 5) trades.append(" (+" + (offers.size() - 5) + " more)");
            } else {
                trades.append("No trades available");
            }
            trades.append("\n");
        }
        // Null means no merchant was found in range, the same result as a missing world or player.
        return trades.length() > 0 ? trades.toString() : null;
    }

    private void tickTraderScan(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        net.minecraft.class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        net.minecraft.class_238 box = net.minecraft.class_238.method_30048(playerPos, 64, 32, 64);
        var traders = client.field_1687.method_8390(
            net.minecraft.class_3989.class, box, e -> e.method_5805());
        // Only the first trader found is considered
        for (net.minecraft.class_1297 t : traders) {
            int id = t.method_5628();
            boolean isNewTrader = (id != lastTraderEntityId);
            boolean shouldRemind = (globalTick - lastTraderNotifyTick >= TRADER_REMIND_INTERVAL);
            // The same trader inside the 6000-tick interval ends the scan silently. A new entity
            // id or an expired interval sends a notice. The break below means only the first
            // trader is ever looked at.
            if (!isNewTrader && !shouldRemind) break; // already told player, recently
            lastTraderEntityId  = id;
            lastTraderNotifyTick = globalTick;
            int dist = (int)CompanionEntity.entityPos(t).method_1022(playerPos);
            String n = PriviZaClient.config.companionName;
            String dir = StructureLocator.getDirection(client.field_1724.method_24515(), t.method_24515());
            client.field_1724.method_7353(
                net.minecraft.class_2561.method_30163(
                    "§b" + n + "§a: A wandering trader is nearby! §7("
                    + dist + " blocks " + dir + ")"
                ), false);
            debugLog("TRADER_SCAN: Wandering trader detected at "
                + t.method_24515().method_23854() + " dist=" + dist
                + (isNewTrader ? " (NEW)" : " (reminder)"));
            break;
        }
    }

    private boolean tryEatFromInventory(class_310 client) {
        // The name is read before consumeFood, because consuming can change or remove the best
        // food.
        String bestFoodName = inventory.getBestFoodName();
        if (bestFoodName == null) return false;

        int restore = inventory.consumeFood();
        if (restore > 0) {
            // Capped at 20: for example, 10 + 8 gives 18, and 15 + 8 gives 20.
            hungerLevel = Math.min(20, hungerLevel + restore);
            totalFoodEaten++;
            debugLog("HUNGER: Ate " + bestFoodName + " — hunger now " + hungerLevel + "/20 (+" + restore + ")");

            // Chorus fruit — teleport randomly
            if (bestFoodName.contains("chorus")) {
                com.priviza.companion.CompanionEntity teleportTarget = PriviZaClient.companionManager != null
                    ? PriviZaClient.companionManager.getCompanion() : null;
                if (teleportTarget != null) teleportRandomly(client, teleportTarget);
                if (client.field_1724 != null)
                    client.field_1724.method_7353(
                        net.minecraft.class_2561.method_30163(
                            "§b" + PriviZaClient.config.companionName
                            + "§7: *whoosh* Chorus fruit teleported me!"
                        ), false);
                // Chorus fruit returns early, so no munch message is sent and no food offer is
                // made.
                return true;
            }

            if (client.field_1724 != null) {
                String n = PriviZaClient.config.companionName;
                client.field_1724.method_7353(
                    net.minecraft.class_2561.method_30163(
                        "§b" + n + "§7: *munch* Ate " + bestFoodName
                        + "! (" + hungerLevel + "/20)"
                    ), false);
            }

            // Well fed with food to spare — offer some to player
            if (hungerLevel >= 16 && inventory.getTotalFoodCount() > 3) {
                offerFoodToPlayer(client);
            }
            return true;
        }
        return false;
    }

    /**
     * Nova has plenty of food - offer to share with friend (chat only).
     */
    private void offerFoodToPlayer(class_310 client) {
        if (client.field_1724 == null) return;
        String foodName = inventory.getBestFoodName();
        if (foodName == null) return;
        // This gate reuses lastHungerWarning, so an offer only happens 6000 or more ticks after
        // the last hunger warning. Any new warning restarts that window.
        if (globalTick - lastHungerWarning < 6000) return; // max once per 5 min
        debugLog("FOOD_SHARE: Offering " + foodName + " to player");
        String n = PriviZaClient.config.companionName;

        client.field_1724.method_7353(
            net.minecraft.class_2561.method_30163(
                "§b" + n + "§7: I've got extra " + foodName
                + "! Want some? Say 'yes please' or 'give me food'!"
            ), false);
        // This counts offers made in chat, not food actually handed over.
        totalFoodShared++;
    }

    /**
     * Chorus fruit teleport — Nova picks a random safe spot nearby and teleports.
     */
    private void teleportRandomly(class_310 client, com.priviza.companion.CompanionEntity e) {
        if (client.field_1687 == null || e == null) return;
        java.util.Random rng = new java.util.Random();
        for (int attempt = 0; attempt < 16; attempt++) {
            // The offsets fall in [-8, 8) blocks on x and z. Up to 16 columns are tried before
            // giving up.
            double tx = e.method_23317() + (rng.nextDouble() - 0.5) * 16;
            double tz = e.method_23321() + (rng.nextDouble() - 0.5) * 16;
            // Find ground at this column
            double gy = findGroundY(client.field_1687,
                net.minecraft.class_2338.method_49637(tx, e.method_23318(), tz));
            // A ground height of 0 or below is treated as no landing spot, and the column is
            // skipped.
            if (gy <= 0) continue;
            net.minecraft.class_2338 safe = net.minecraft.class_2338.method_49637(tx, gy, tz);
            // Need two air blocks to stand in
            if (client.field_1687.method_8320(safe).method_26215()
                && client.field_1687.method_8320(safe.method_10084()).method_26215()) {
                e.method_5814(tx, gy, tz);
                debugLog("CHORUS: Teleported to " + (int)tx + "," + (int)gy + "," + (int)tz);
                return;
            }
        }
        debugLog("CHORUS: Failed to find safe teleport spot");
    }

    /**
     * If raw food is available, try smelting it in a nearby furnace.
     * Returns true if cooking process started.
     */
    private boolean tryCookRawFood(class_310 client, CompanionEntity companion) {
        // Check if we have raw food to cook
        String rawFood = null;
        String[] rawTypes = {"raw_beef", "raw_porkchop", "raw_chicken", "raw_mutton", "raw_rabbit", "raw_salmon", "raw_cod"};
        for (String rt : rawTypes) {
            // The keyword drops the "raw_" prefix (for example, "raw_salmon" becomes "salmon").
            // The array order sets the priority, with beef first.
            if (inventory.countByKeyword(rt.replace("raw_", "")) > 0) { rawFood = rt; break; }
        }
        if (rawFood == null) return false;

        // Check if we have fuel
        if (inventory.countFuel() <= 0) return false;

        // Find a furnace nearby (registry first, then live scan with verification)
        net.minecraft.class_2338 furnace = null;
        WorldMemory mem = WorldMemory.getInstance();
        furnace = mem.findNearestWorkstation("furnace", companion.method_24515());
        // A remembered furnace is checked again before use, because the world may have changed
        // since it was recorded.
        if (furnace != null && !verifyFurnace(client.field_1687, furnace)) {
            furnace = null;
        }
        // Live scan fallback
        if (furnace == null) {
            // The fallback covers 17 x 7 x 17 = 2023 positions and stops at the first verified
            // one. Scan order is x, then y, then z, so the result may not be the nearest.
            for (int x = -8; x <= 8 && furnace == null; x++)
                for (int y = -3; y <= 3 && furnace == null; y++)
                    for (int z = -8; z <= 8 && furnace == null; z++) {
                        net.minecraft.class_2338 p = companion.method_24515().method_10069(x, y, z);
                        if (verifyFurnace(client.field_1687, p)) furnace = p;
                    }
        }
        if (furnace == null) return false;

        // Start the smelt!
        debugLog("HUNGER: Cooking " + rawFood + " at furnace " + furnace.method_23854());
        startSmelt(furnace, rawFood, 1, true);
        // True means a smelt was started. Hunger is not changed here.
        return true;
    }

    private net.minecraft.class_1297 findHuntableAnimal(net.minecraft.class_638 world,
            net.minecraft.class_243 center, double range) {
        // Each axis spans range * 2, so 40 for the range of 20 used by the hunger logic.
        net.minecraft.class_238 box = net.minecraft.class_238.method_30048(
                center, range * 2, range * 2, range * 2);
        java.util.List<net.minecraft.class_1429> animals =
            world.method_8390(net.minecraft.class_1429.class, box,
                e -> e.method_5805() && (
                    e.method_5864().method_35050().toLowerCase().contains("cow") ||
                    e.method_5864().method_35050().toLowerCase().contains("pig") ||
                    e.method_5864().method_35050().toLowerCase().contains("chicken") ||
                    e.method_5864().method_35050().toLowerCase().contains("sheep") ||
                    e.method_5864().method_35050().toLowerCase().contains("rabbit")
                ));
        // Picks the animal closest to center, or null when none match.
        return animals.stream()
            .min(java.util.Comparator.comparingDouble(
                e -> CompanionEntity.entityPos(e).method_1022(center)))
            .orElse(null);
    }

    private void doHunt(class_310 client, CompanionEntity companion) {
        // A target that is null or fails method_5805 counts as a kill and ends the hunt, followed
        // by a 20-tick pause.
        if (huntTarget == null || !huntTarget.method_5805()) {
            // Target dead — collect drops, reset state
            debugLog("HUNGER: Hunt target down, collecting drops");
            huntingForFood  = false;
            huntTarget      = null;
            totalMobsKilled++;
            TelemetryManager.recordCombatKill();
            cooldown = 20;
            return;
        }

        // Equip best weapon
        class_1799 weapon = inventory.getBestTool("sword");
        // The sword comes first. If the result reports method_7960, the axe is tried, and the held
        // item may still be that result.
        if (weapon.method_7960()) weapon = inventory.getBestTool("axe");
        heldItem = weapon;

        double dist = companion.getPos().method_1022(
            CompanionEntity.entityPos(huntTarget));
        smoothFacePos(companion, CompanionEntity.entityPos(huntTarget));

        // Beyond 2.5 blocks she chases at speed 0.30. Within it she swings, with a 10-tick
        // cooldown between attacks.
        if (dist > 2.5) {
            // Chase target
            moveTo(companion, CompanionEntity.entityPos(huntTarget), 0.30f, client.field_1687);
            companion.setStatusText("Hunting...");
        } else {
            companion.triggerHandSwing();
            companion.setStatusText("Hunting!");
            doMeleeAttack(client, companion);
            cooldown = 10;
        }
    }

}
