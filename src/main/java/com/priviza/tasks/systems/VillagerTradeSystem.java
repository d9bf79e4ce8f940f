/*
 * Finds villagers and other merchants near the player, reports their trade offers on the HUD, and,
 * in admin mode on a singleplayer world, carries out purchases with server commands.
 * startVillagerSearch turns a free-text request into an item, a quantity and a profession. It may
 * run a one-off scan of every nearby villager, then arms a phased search. tickVillagerSearch
 * advances that search once per call: find the closest matching villager, walk the companion to
 * it, then report its trades and optionally auto-trade. Trade reading and trading hand a lambda to
 * TaskExecutor.serverExecute and look the villager up again by entity id in the server worlds,
 * capturing local copies of the request fields rather than the client-side entity. The search
 * fields are shared by the request, the tick loop and recoverFromError, and startVillagerSearch
 * must run first so the phase is non-zero when ticking begins.
 */
package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3988;
import net.minecraft.class_3989;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Handles villager trading: trader scanning, nearby villager trade reading,
 * villager search, item trading, emerald counting, and merchant detection.
 */
public class VillagerTradeSystem implements Recoverable {

    /**
     * Used for its movement, piglin-barter and server-execute helpers; ctx is read from it once in
     * the constructor and reused for inventory access and server commands.
     */
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    // Trader scanning
    private int lastTraderEntityId = -1; // Entity ID already notified about (-1 = none)
    private long lastTraderNotifyTick = 0; // Tick when last notified (cooldown)

    // Villager search + auto-trade + villager trade reading
    private boolean villagerSearchActive = false;
    private String villagerSearchProfession = ""; // e.g. "librarian", "weaponsmith"
    private String villagerSearchItem = ""; // e.g. "mending", "diamond sword"
    /**
     * Typed as a general entity, so phase 3 tests its concrete villager type again before reading
     * profession or trades.
     */
    private class_1297 villagerTarget = null; // The villager we're walking to / right-clicked
    private int villagerSearchTicks = 0;
    private int villagerSearchPhase = 0; // 0=idle, 1=finding, 2=walking, 3=reading trades
    // Auto-trade state
    private boolean autoTradeActive = false; // If true, auto-buy the requested item
    private String autoTradeItem = ""; // Item to trade for (e.g. "mending")
    /**
     * Reset to 1 at the start of each request in startVillagerSearch, and only raised when the
     * item comes from the free-text branch with a leading count.
     */
    private int autoTradeQuantity = 1; // How many to buy

    // Max trades to report when listing villager offers
    private static final int MAX_TRADE_SCAN = 30;

    public VillagerTradeSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    /**
     * Read trade offers from all merchants in a 60-block box around the player and return them as a string.
     * Returns null if no merchant found.
     */
    public String getVillagerTrades(class_310 client) {
        // Both the world and the local player are needed, for the entity query and as the centre
        // of the scan box; without either, null is returned, the same value as when no merchant is
        // found.
        if (client.field_1687 == null || client.field_1724 == null) return null;

        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        // Uses the same 60/20/60 box arguments around the player as scanAllVillagersForItem, so
        // both methods look at the same region.
        class_238 scanBox = class_238.method_30048(playerPos, 60, 20, 60);

        StringBuilder trades = new StringBuilder();
        int merchantCount = 0;

        // The filter keeps only alive merchant entities; the pattern match below repeats the type
        // test just to bind the merchant variable.
        for (class_1297 entity : client.field_1687.method_8333(null, scanBox,
                e -> e instanceof class_3988 && e.method_5805())) {
            if (entity instanceof class_3988 merchant) {
                merchantCount++;
                int dist = (int) CompanionEntity.entityPos(entity).method_1022(playerPos);
                class_2338 pos = entity.method_24515();

                // Get villager profession
                String name;
                // The wandering-trader type is tested before the villager type, and a merchant
                // that is neither is labelled plainly as Merchant.
                if (entity instanceof class_3989) {
                    name = "Wandering Trader";
                } else if (entity instanceof class_1646 villager) {
                    // Only the first character of the profession id is capitalised, so "librarian"
                    // at level 3 becomes "Librarian (lv3)".
                    String prof = villager.method_7231().comp_3521().method_55840();
                    String profDisplay = prof.substring(0, 1).toUpperCase() + prof.substring(1);
                    int level = villager.method_7231().comp_3522();
                    name = profDisplay + " (lv" + level + ")";
                } else {
                    name = "Merchant";
                }

                // Each merchant gets a header line even when its trades can't be read, so one
                // found merchant is enough to make the result non-null; dist is the straight-line
                // distance truncated to whole blocks.
                trades.append("§a").append(name).append(" §7at §e")
                      .append(pos.method_10263()).append(", ").append(pos.method_10264())
                      .append(", ").append(pos.method_10260())
                      .append(" §7(").append(dist).append(" blocks)\n");

                // Try to read trades (works on client if trade list was synced)
                class_1916 offers;
                // A failure while fetching offers writes a hint line for that merchant and moves
                // on to the next one instead of aborting the whole listing.
                try { offers = merchant.method_8264(); }
                catch (Exception e) { trades.append("  §7(trades unavailable — right-click to interact)\n"); continue; }
                // An empty offer list is still reported, so the user sees that the merchant was
                // found.
                if (offers == null || offers.isEmpty()) {
                    trades.append("§7  No trades available (needs workstation?)\n");
                    continue;
                }

                // tradeNum both numbers the lines from 1 and enforces the MAX_TRADE_SCAN cap;
                // locked offers count toward it.
                int tradeNum = 0;
                for (class_1914 offer : offers) {
                    if (tradeNum >= MAX_TRADE_SCAN) break;
                    tradeNum++;
                    // Locked offers are still listed, only marked with a red tag.
                    String disabled = offer.method_8255() ? " §c[LOCKED]" : "";
                    int sellCount = offer.method_8250().method_7947();
                    String sellName = offer.method_8250().method_7964().getString();
                    // A count of 1 shows no prefix, while a stack of 12 shows "12x " in front of
                    // the name.
                    String countPrefix = sellCount > 1 ? sellCount + "x " : "";
                    int buyCount = offer.method_8246().method_7947();
                    String buyName = offer.method_8246().method_7964().getString();
                    // An absent second cost becomes the empty stack, which leaves cost2 empty; an
                    // offer of 1 emerald plus 1 book renders as "for 1x Emerald + 1x Book".
                    class_1799 buyItem2 = offer.method_57557().map(traded -> traded.comp_2427()).orElse(class_1799.field_8037);
                    String cost2 = buyItem2.method_7960() ? "" : " + " + buyItem2.method_7947() + "x " + buyItem2.method_7964().getString();
                    trades.append("§7  ").append(tradeNum).append(". §f")
                          .append(countPrefix).append(sellName)
                          .append(" §7for §6").append(buyCount).append("x ").append(buyName)
                          .append(cost2).append(disabled).append("\n");
                }
            }
        }

        // Empty only when no merchant passed the filter, since every merchant adds at least its
        // header line.
        return trades.length() > 0 ? trades.toString() : null;
    }

    /**
     * Start looking for a villager of a specific profession with specific trades.
     * Parses the prompt for profession and item keywords.
     * Auto-trading is only enabled in admin mode.
     */
    public void startVillagerSearch(class_310 mc, String request) {
        // Without a player or world nothing is parsed, so every search and auto-trade field keeps
        // its earlier value.
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // All keyword tests below run on this lower-cased copy, so matching ignores case; the
        // original request is not used again.
        String lower = request.toLowerCase();

        // Piglin Barter — handle separately via autonomous mode
        if (lower.contains("piglin") && (lower.contains("trade") || lower.contains("barter"))) {
            // Piglin requests leave every villager field untouched and never arm the tick state
            // machine.
            tasks.startPiglinBarter(mc);
            return;
        }

        // Parse item/enchantment
        villagerSearchItem = "";
        // Both outputs are reset before parsing, so a request with no recognisable item ends with
        // an empty item and a quantity of 1 rather than the previous request's values.
        autoTradeQuantity = 1;
        // The first keyword in this order wins, so "fire protection" yields "protection" and
        // "flame" is only reached when "power" is absent. Any hit here skips the free-text parsing
        // and leaves the quantity at 1.
        if (lower.contains("mending")) villagerSearchItem = "mending";
        else if (lower.contains("unbreaking")) villagerSearchItem = "unbreaking";
        else if (lower.contains("protection")) villagerSearchItem = "protection";
        else if (lower.contains("efficiency")) villagerSearchItem = "efficiency";
        else if (lower.contains("fortune")) villagerSearchItem = "fortune";
        else if (lower.contains("silk touch")) villagerSearchItem = "silk touch";
        else if (lower.contains("sharpness")) villagerSearchItem = "sharpness";
        else if (lower.contains("looting")) villagerSearchItem = "looting";
        else if (lower.contains("fire aspect")) villagerSearchItem = "fire aspect";
        else if (lower.contains("power")) villagerSearchItem = "power";
        else if (lower.contains("infinity")) villagerSearchItem = "infinity";
        else if (lower.contains("punch")) villagerSearchItem = "punch";
        else if (lower.contains("flame")) villagerSearchItem = "flame";
        else if (lower.contains("thorns")) villagerSearchItem = "thorns";
        else if (lower.contains("aqua affinity")) villagerSearchItem = "aqua affinity";
        else if (lower.contains("respiration")) villagerSearchItem = "respiration";
        else if (lower.contains("feather falling")) villagerSearchItem = "feather falling";
        else if (lower.contains("depth strider")) villagerSearchItem = "depth strider";
        else if (lower.contains("frost walker")) villagerSearchItem = "frost walker";
        else if (lower.contains("soul speed")) villagerSearchItem = "soul speed";
        else if (lower.contains("swift sneak")) villagerSearchItem = "swift sneak";
        else {
            // Extract item from "buy [item]", "buy me [item]", "trade for [item]", "get me [item]", etc.
            String extracted = "";
            // "buy me " is tested before "buy " because the shorter phrase also matches inside it;
            // only the first occurrence of a phrase is used, and everything after it becomes the
            // candidate item.
            if (lower.contains("buy me ")) {
                int idx = lower.indexOf("buy me ");
                extracted = lower.substring(idx + "buy me ".length()).trim();
            } else if (lower.contains("buy ")) {
                int idx = lower.indexOf("buy ");
                extracted = lower.substring(idx + "buy ".length()).trim();
            } else if (lower.contains("trade for ")) {
                int idx = lower.indexOf("trade for ");
                extracted = lower.substring(idx + "trade for ".length()).trim();
            } else if (lower.contains("get me ")) {
                int idx = lower.indexOf("get me ");
                extracted = lower.substring(idx + "get me ".length()).trim();
            }
            // Clean up leading filler words and trailing location phrases
            extracted = extracted.replaceAll("^(me |from |the |a |an |some )", "").trim();
            // The filler pattern above strips at most one leading word. Worked example: "buy 3
            // golden carrots from the farmer" reaches the "buy " branch as "3 golden carrots from
            // the farmer", and this line cuts from the first whitespace-led from/at/with to the
            // end, leaving "3 golden carrots".
            extracted = extracted.replaceAll("\\s+(from|at|with)\\s+(the\\s+)?.*$", "").trim();
            // Extract quantity if present
            Matcher qtyMatch = Pattern.compile("^(\\d+)\\s+(.+)$").matcher(extracted);
            // matches() needs the whole string to be digits, whitespace and then text, so "3
            // golden carrots" gives quantity 3 and item "golden carrots", while "golden carrots 3"
            // keeps quantity 1; a digit run too large for an int makes parseInt throw
            // NumberFormatException, which is not caught here.
            if (qtyMatch.matches()) {
                autoTradeQuantity = Integer.parseInt(qtyMatch.group(1));
                extracted = qtyMatch.group(2);
            } else {
                autoTradeQuantity = 1;
            }
            // Words that name only the trader or a plain book are rejected, so "buy me a book"
            // reduces to "book", leaves the item empty, and the search then relies on profession
            // alone.
            if (!extracted.isEmpty() && !extracted.equals("villager") && !extracted.equals("villagers") && !extracted.equals("book") && !extracted.equals("books")) {
                villagerSearchItem = extracted;
            }
        }

        // Parse profession
        villagerSearchProfession = "";
        // Profession keywords are checked in order and the first hit wins; "blacksmith" maps to
        // toolsmith, and the inference branch at the end runs only when no keyword matched.
        if (lower.contains("librarian")) villagerSearchProfession = "librarian";
        else if (lower.contains("armorer") || lower.contains("armourer")) villagerSearchProfession = "armorer";
        else if (lower.contains("toolsmith")) villagerSearchProfession = "toolsmith";
        else if (lower.contains("weaponsmith")) villagerSearchProfession = "weaponsmith";
        else if (lower.contains("cleric")) villagerSearchProfession = "cleric";
        else if (lower.contains("farmer")) villagerSearchProfession = "farmer";
        else if (lower.contains("butcher")) villagerSearchProfession = "butcher";
        else if (lower.contains("fisherman")) villagerSearchProfession = "fisherman";
        else if (lower.contains("shepherd")) villagerSearchProfession = "shepherd";
        else if (lower.contains("cartographer")) villagerSearchProfession = "cartographer";
        else if (lower.contains("mason") || lower.contains("stone mason")) villagerSearchProfession = "mason";
        else if (lower.contains("fletcher")) villagerSearchProfession = "fletcher";
        else if (lower.contains("leatherworker")) villagerSearchProfession = "leatherworker";
        else if (lower.contains("nitwit")) villagerSearchProfession = "nitwit";
        else if (lower.contains("blacksmith")) villagerSearchProfession = "toolsmith";
        // If no profession mentioned but we have an item, try to infer profession from item keyword
        else if (!villagerSearchItem.isEmpty()) {
            // ITEM_TO_PROFESSION is filled by the static block when the class loads and is keyed
            // by exact lower-case phrases, so "mending" yields librarian, but "golden carrots"
            // finds no entry; the profession then stays empty and phase 1 accepts any villager.
            String inferredProf = ITEM_TO_PROFESSION.get(villagerSearchItem.toLowerCase());
            if (inferredProf != null) {
                villagerSearchProfession = inferredProf;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER: Inferred profession '" + inferredProf + "' from item '" + villagerSearchItem + "'");
            }
        }

        // === PASSIVE MODE: Scan ALL nearby villagers for item ===
        if (!villagerSearchItem.isEmpty() && (lower.contains("buy") || lower.contains("get me") || lower.contains("trade for"))) {
            // This one-off scan runs only for buy, get-me or trade-for requests that produced an
            // item, and its work finishes asynchronously; the phased search below starts whatever
            // the scan finds.
            scanAllVillagersForItem(mc, villagerSearchItem);
        }

        // Check if this is an auto-trade/buy request (admin mode only)
        autoTradeActive = false;
        // Admin mode is read from the shared companion manager, and a null manager counts as
        // non-admin.
        boolean isAdmin = PriviZaClient.companionManager != null && PriviZaClient.companionManager.isAdminMode();
        if (isAdmin && !villagerSearchItem.isEmpty() &&
            (lower.contains("trade for") || lower.contains("buy me") || lower.contains("buy ") || lower.contains("get me"))) {
            // The parsed item is copied into autoTradeItem, so a later non-admin request, which
            // leaves autoTradeActive false, does not overwrite the item of the last armed trade.
            autoTradeActive = true;
            autoTradeItem = villagerSearchItem;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER: Auto-trade enabled (admin mode) — item='" + autoTradeItem + "' qty=" + autoTradeQuantity);
        }

        // Phase 1 and a zero tick count are what tickVillagerSearch needs to begin; any earlier
        // target is dropped so the closest match is chosen afresh.
        villagerSearchActive = true;
        villagerSearchPhase = 1;
        villagerTarget = null;
        villagerSearchTicks = 0;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER: Started search — profession='" + villagerSearchProfession + "' item='" + villagerSearchItem + "'" + (autoTradeActive ? " AUTO-TRADE qty=" + autoTradeQuantity : ""));
    }

    /** Stop villager search. */
    public void stopVillagerSearch() {
        // Does nothing when no search is running, so a second call neither logs nor resets; it
        // also disarms auto-trade, which is why phase 3 calls autoTradeWithVillager before this.
        if (!villagerSearchActive) return;
        NovaLogger.debugLog("VILLAGER: Search stopped");
        villagerSearchActive = false;
        villagerSearchPhase = 0;
        villagerTarget = null;
        villagerSearchTicks = 0;
        autoTradeActive = false;
    }

    /**
     * The setter changes only the active flag and leaves phase, target and tick count as they
     * were.
     */
    public boolean isVillagerSearchActive() { return villagerSearchActive; }
    public void setVillagerSearchActive(boolean v) { villagerSearchActive = v; }

    /**
     * Scan all nearby villagers for a specific item.
     * Reports ALL villagers who sell that item with their prices.
     * Only works in singleplayer, where trades are read server-side.
     */
    public void scanAllVillagersForItem(class_310 mc, String searchItem) {
        // Same player and world guard as the other entry points; it returns without any HUD
        // message.
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // Multiplayer: client can't read trades without interaction
        if (!TaskExecutor.isSingleplayer()) {
            // In multiplayer the method returns without telling the user that the scan was
            // skipped.
            return;
        }

        class_243 playerPos = CompanionEntity.entityPos(mc.field_1724);
        class_238 scanBox = class_238.method_30048(playerPos, 60, 20, 60);

        // Gather villager IDs on client, then read trades on server thread
        List<class_1646> nearbyVillagers = new ArrayList<>();
        // Only alive entities of the villager type are collected, so, unlike in getVillagerTrades,
        // wandering traders are not scanned.
        for (class_1646 ent : mc.field_1687.method_8390(class_1646.class, scanBox,
                v -> v.method_5805())) {
            nearbyVillagers.add(ent);
        }

        if (nearbyVillagers.isEmpty()) {
            NovaLogger.debugLog("VILLAGER_SCAN: No villagers within 30 blocks");
            return;
        }

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER_SCAN: Scanning " + nearbyVillagers.size() + " villagers for '" + searchItem + "'");

        // Capture for lambda (singleplayer — direct server access)
        final String item = searchItem.toLowerCase();
        // Only entity ids reach the server task, which looks each villager up again there.
        final List<Integer> villagerIds = nearbyVillagers.stream()
                .map(v -> v.method_5628())
                .collect(Collectors.toList());

        // Execute entire trade-reading on server thread to avoid concurrent modification
        TaskExecutor.serverExecute(mc, () -> {
            List<String> results = new ArrayList<>();
            class_1646 bestMatch = null;
            int bestPrice = Integer.MAX_VALUE;

            // Resolve all villagers on the server thread and read trades
            class_3218 sw = TaskExecutor.getServerWorld(mc);
            // Without a server world the task ends and nothing reaches the HUD.
            if (sw == null) return;
            MinecraftServer server = sw.method_8503();

            for (int vid : villagerIds) {
                class_1646 sv = null;
                // Each id is searched in every server world and the first villager found wins; ids
                // that no longer resolve, such as a villager that died in between, are skipped.
                for (class_3218 w : server.method_3738()) {
                    class_1297 e = w.method_8469(vid);
                    if (e instanceof class_1646 v) { sv = v; break; }
                }
                if (sv == null) continue;

                String prof = sv.method_7231().comp_3521().method_55840();
                int level = sv.method_7231().comp_3522();
                class_2338 pos = sv.method_24515();
                class_1916 offers = sv.method_8264();
                // Villagers with no offers add nothing, while the final "none of N" message counts
                // every id gathered on the client.
                if (offers == null || offers.isEmpty()) continue;

                // Iterate over a snapshot of the offers
                ArrayList<class_1914> offerSnapshot = new ArrayList<>(offers);
                // The loop walks a copied list, so changes to the live offer list don't disturb
                // the iteration; unlike the other trade readers here, it has no MAX_TRADE_SCAN
                // cap.
                for (class_1914 offer : offerSnapshot) {
                    if (offer.method_8255()) continue;
                    String sellName = offer.method_8250().method_7964().getString().toLowerCase();
                    // The search term must appear within the offer's lower-cased display name;
                    // locked offers were already skipped above.
                    if (sellName.contains(item)) {
                        int price = offer.method_8246().method_7947();
                        String priceName = offer.method_8246().method_7964().getString();
                        class_1799 buyItem2 = offer.method_57557().map(traded -> traded.comp_2427()).orElse(class_1799.field_8037);
                        String cost2 = buyItem2.method_7960() ? "" : " + " + buyItem2.method_7947() + "x " + buyItem2.method_7964().getString();
                        int sellCount = offer.method_8250().method_7947();
                        String countStr = sellCount > 1 ? sellCount + "x " : "";
                        String profDisplay = prof.substring(0, 1).toUpperCase() + prof.substring(1);

                        results.add("§a  " + profDisplay + " §7(lv" + level + ") at §e" + pos.method_10263()
                                + ", " + pos.method_10264() + ", " + pos.method_10260()
                                + " §7sells §f" + countStr + offer.method_8250().method_7964().getString()
                                + " §7for §6" + price + "x " + priceName + cost2);
                        // Best price compares only the count of the first cost item and ignores
                        // the second; with offers costing 20 and 12, bestPrice ends at 12, and a
                        // tie keeps the earlier offer.
                        if (price < bestPrice) {
                            bestPrice = price;
                            bestMatch = sv;
                        }
                    }
                }
            }

            // Report results on client thread
            final List<String> finalResults = new ArrayList<>(results);
            // Results and best price are copied into effectively final locals so the client-thread
            // lambda can capture them.
            final int finalBestPrice = bestPrice;
            // HUD messages are queued back onto the client thread through mc.execute, while the
            // debug log lines after this run on the server thread at once.
            mc.execute(() -> {
                if (!finalResults.isEmpty()) {
                    HudMessageManager.addHudMessage("Found " + finalResults.size() + " trade(s) for '" + searchItem + "':", HudMessageManager.MessageType.SPOKEN);
                    for (String r : finalResults) {
                        HudMessageManager.addHudMessage(r, HudMessageManager.MessageType.SPOKEN);
                    }
                    // The best-price line appears only when there are at least two matches.
                    if (finalResults.size() > 1) {
                        HudMessageManager.addHudMessage("  Best price: " + finalBestPrice + " emeralds — heading there now!", HudMessageManager.MessageType.SPOKEN);
                    }
                } else {
                    HudMessageManager.addHudMessage("None of the " + villagerIds.size() + " nearby villagers sell '" + searchItem + "'!", HudMessageManager.MessageType.SPOKEN);
                }
            });

            if (!results.isEmpty()) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER_SCAN: Found " + results.size() + " trades for '" + searchItem + "', best price=" + bestPrice);
            } else {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER_SCAN: No villagers sell '" + searchItem + "'");
            }
        });
    }

    /**
     * Automatically buy the requested item from the given villager (admin mode, singleplayer only).
     * Takes the cost items from the player and hands over the traded items.
     */
    public void autoTradeWithVillager(class_310 mc, class_1646 villager, String cName) {
        // Both the admin flag and an armed auto-trade are required; if either is missing, the call
        // returns without touching the villager.
        boolean isAdmin = PriviZaClient.companionManager != null && PriviZaClient.companionManager.isAdminMode();
        if (!isAdmin || !autoTradeActive) return;

        if (!TaskExecutor.isSingleplayer() || mc.field_1724 == null) return;

        // Id, item and quantity are read now on the calling thread, so later changes to the fields
        // don't alter a trade that is already queued.
        int villagerId = villager.method_5628();
        String wantedItem = autoTradeItem.toLowerCase();
        int wantedQty = autoTradeQuantity;

        TaskExecutor.serverExecute(mc, () -> {
            class_3218 serverWorld = TaskExecutor.getServerWorld(mc);
            if (serverWorld == null) return;
            MinecraftServer server = serverWorld.method_8503();

            // Find server-side villager
            class_1646 sv = null;
            for (class_3218 w : server.method_3738()) {
                class_1297 e = w.method_8469(villagerId);
                if (e instanceof class_1646 v) { sv = v; break; }
            }
            if (sv == null) return;

            // Find matching trade
            class_1916 offers = sv.method_8264();
            // A null list ends the task and leaves autoTradeActive unchanged, whereas an empty
            // list falls through to the "doesn't sell" message and clears it.
            if (offers == null) return;
            int scanCount = 0;
            for (class_1914 offer : offers) {
                // The pre-increment stops after MAX_TRADE_SCAN offers, and locked offers skipped
                // below still count.
                if (++scanCount > MAX_TRADE_SCAN) break;
                if (offer.method_8255()) continue;
                String sellName = offer.method_8250().method_7964().getString().toLowerCase();
                if (sellName.contains(wantedItem)) {
                    // Determine how many trades are needed to receive the wanted quantity
                    int pricePerTrade = offer.method_8246().method_7947();
                    String buyItemId = class_7923.field_41178.method_10221(offer.method_8246().method_7909()).method_12832();
                    int sellPerTrade = offer.method_8250().method_7947();
                    // Worked example: wanting 5 from an offer of 3 items for 10 emeralds gives
                    // ceil(5/3) = 2 trades, a cost of 20 and 6 items received, so the quantity
                    // always rounds up to whole trades.
                    int tradesNeeded = (int) Math.ceil((double) wantedQty / sellPerTrade);
                    int totalCost = pricePerTrade * tradesNeeded;
                    int totalReceived = sellPerTrade * tradesNeeded;

                    // Check if item is an enchanted book
                    String sellItemId = class_7923.field_41178.method_10221(offer.method_8250().method_7909()).toString();
                    // The enchanted-book test is a substring check on the full registry id of the
                    // sold item.
                    boolean isEnchantedBook = sellItemId.contains("enchanted_book");

                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER_TRADE: Auto-trading " + tradesNeeded + "x for " + totalReceived + "x " + sellName + " costing " + totalCost + "x " + buyItemId);

                    // The cost is taken with a clear command on the nearest player before either
                    // give path runs; the id and total come from the first cost item alone, so a
                    // second cost item is not taken.
                    ctx.executeServerCommand(mc, "clear @p " + buyItemId + " " + totalCost);

                    if (isEnchantedBook) {
                        // Enchanted book: insert copies of the offered stack into the first player's inventory
                        class_3222 sp = server.method_3760().method_14571().isEmpty() ? null : server.method_3760().method_14571().get(0);
                        if (sp != null) {
                            for (int i = 0; i < tradesNeeded; i++) {
                                class_1799 giveStack = offer.method_8250().method_7972();
                                sp.method_31548().method_7394(giveStack);
                                offer.method_8244();
                            }
                        }
                    } else {
                        // Other items are given in one command with the total count, and then the
                        // offer use is recorded once per trade.
                        ctx.executeServerCommand(mc, "give @p " + sellItemId + " " + totalReceived);
                        // Update merchant trade count for regular items
                        for (int i = 0; i < tradesNeeded; i++) {
                            offer.method_8244();
                        }
                    }

                    if (mc.field_1724 != null) {
                        HudMessageManager.addHudMessage("Traded " + totalCost + "x " + offer.method_8246().method_7964().getString() +
                            " for " + totalReceived + "x " + offer.method_8250().method_7964().getString() + "!", HudMessageManager.MessageType.SPOKEN);
                    }
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER_TRADE: Auto-trade complete — gave " + totalReceived + "x " + sellItemId);

                    // Disarming after the first matching offer means one request buys from at most
                    // one offer.
                    autoTradeActive = false;
                    return;
                }
            }

            // Didn't find matching trade
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("This villager doesn't sell " + wantedItem + "! Try another one.", HudMessageManager.MessageType.SPOKEN);
            }
            // Reached when no offer in the scanned range matched; auto-trade is disarmed in this
            // case too.
            autoTradeActive = false;
        });
    }

    /**
     * Read villager trades server-side and report them in chat.
     * In singleplayer, executes server-side to access actual trade data.
     * In multiplayer, shows generic instructions (can't read server trades from client).
     */
    public void reportVillagerTrades(class_310 mc, class_1646 villager, String cName) {
        // In multiplayer, or with no local player, a generic hint is shown instead of trade data.
        if (!TaskExecutor.isSingleplayer() || mc.field_1724 == null) {
            // Multiplayer: can't read server trades from client
            HudMessageManager.addHudMessage("Right-click them to see their trades!", HudMessageManager.MessageType.SPOKEN);
            return;
        }

        // Singleplayer: access server-side villager directly
        int villagerId = villager.method_5628();
        // Captured now so the server task reports against the item of the search that triggered
        // it, even if a new request replaces the field first.
        String searchItem = villagerSearchItem;

        TaskExecutor.serverExecute(mc, () -> {
            class_3218 serverWorld = TaskExecutor.getServerWorld(mc);
            if (serverWorld == null) return;
            MinecraftServer server = serverWorld.method_8503();

            // Find the villager entity on server
            class_1646 foundVillager = null;
            for (class_3218 w : server.method_3738()) {
                class_1297 e = w.method_8469(villagerId);
                if (e instanceof class_1646 sv) { foundVillager = sv; break; }
            }
            // If the id resolves in no server world, the user gets the same right-click hint as in
            // multiplayer.
            if (foundVillager == null) {
                NovaLogger.debugLog("VILLAGER: Could not find server-side villager entity — cannot read trades");
                HudMessageManager.addHudMessage("Right-click them to see their trades!", HudMessageManager.MessageType.SPOKEN);
                return;
            }

            class_1646 serverVillager = foundVillager;
            class_1916 offers = serverVillager.method_8264();
            if (offers == null || offers.isEmpty()) {
                NovaLogger.debugLog("VILLAGER: No trade offers available");
                HudMessageManager.addHudMessage("This villager has no trades available yet. They might need a workstation!", HudMessageManager.MessageType.STATUS);
                return;
            }

            // Count Nova's emeralds
            int novaEmeralds = countItemInInventory("emerald");

            // Report up to MAX_TRADE_SCAN trades
            if (mc.field_1724 != null) {
                // The emerald count was taken once before this header, and each emerald-priced
                // offer below is compared against that single figure.
                HudMessageManager.addHudMessage("This villager sells:", HudMessageManager.MessageType.SPOKEN);
            }
            boolean foundSearchedItem = false;
            int tradeNum = 0;
            try {
                for (class_1914 offer : offers) {
                    if (tradeNum >= MAX_TRADE_SCAN) break;
                    // tradeNum rises before the locked check, so locked offers leave gaps in the
                    // shown numbering; a locked second offer makes the list jump from 1 to 3.
                    tradeNum++;
                    if (offer.method_8255()) continue; // skip locked trades

                    class_1799 sellItem = offer.method_8250();
                    class_1799 buyItem1 = offer.method_8246();
                    class_1799 buyItem2 = offer.method_57557().map(traded -> traded.comp_2427()).orElse(class_1799.field_8037);

                    String sellName = sellItem.method_7964().getString();
                    int sellCount = sellItem.method_7947();
                    String cost1 = buyItem1.method_7947() + "x " + buyItem1.method_7964().getString();
                    String cost2 = buyItem2.method_7960() ? "" : " + " + buyItem2.method_7947() + "x " + buyItem2.method_7964().getString();
                    boolean canAfford = false;
                    // Check if Nova can afford this trade (only emerald costs for now)
                    String buyItemId = class_7923.field_41178.method_10221(buyItem1.method_7909()).method_12832();
                    // Affordability is judged only when the first cost's id contains "emerald",
                    // and only against its count; the second cost is ignored, and other prices
                    // never get the tag.
                    if (buyItemId.contains("emerald")) {
                        canAfford = novaEmeralds >= buyItem1.method_7947();
                    }
                    String affordTag = canAfford ? " §a[Can afford]" : "";
                    String countPrefix = sellCount > 1 ? sellCount + "x " : "";

                    if (mc.field_1724 != null) {
                        HudMessageManager.addHudMessage("  " + tradeNum + ". " + countPrefix + sellName + " (" + cost1 + cost2 + ")" + affordTag, HudMessageManager.MessageType.SPOKEN);
                    }

                    // Check if this matches what we were searching for
                    if (!searchItem.isEmpty() && sellName.toLowerCase().contains(searchItem.toLowerCase())) {
                        // A case-insensitive substring test on the display name; once set, the
                        // flag stays true for the rest of the loop.
                        foundSearchedItem = true;
                    }

                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER: Trade " + tradeNum + ": " + countPrefix + sellName + " for " + cost1 + cost2);
                }
            } catch (Exception ex) {
                // An exception part-way ends the report after the lines already sent, with a hint
                // and without the emerald summary.
                NovaLogger.debugLog("VILLAGER: Error reading trade offers: " + ex.getMessage());
                HudMessageManager.addHudMessage("Right-click them to see their trades! (I had trouble reading the offers)", HudMessageManager.MessageType.SPOKEN);
                return;
            }

            // Report what Nova has
            if (mc.field_1724 != null) {
                // The summary reuses the count taken before the loop and, when an item was
                // searched, says whether any shown offer matched it.
                HudMessageManager.addHudMessage("  I have " + novaEmeralds + " emeralds.", HudMessageManager.MessageType.STATUS);
                if (!searchItem.isEmpty()) {
                    if (foundSearchedItem) {
                        HudMessageManager.addHudMessage("They have " + searchItem + "! Right-click to buy it.", HudMessageManager.MessageType.SPOKEN);
                    } else {
                        HudMessageManager.addHudMessage("They don't have " + searchItem + ". Try another villager!", HudMessageManager.MessageType.SPOKEN);
                    }
                }
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER: Reported " + tradeNum + " trades, Nova has " + novaEmeralds + " emeralds");
        });
    }

    /** Count specific items in Nova's inventory. */
    private int countItemInInventory(String keyword) {
        // Sums over every slot of the companion's inventory; empty slots are skipped before their
        // id is read.
        CompanionInventory inventory = ctx.getInventory();
        int total = 0;
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (!stack.method_7960()) {
                String itemId = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
                // A substring test on the id, so every id containing the keyword adds its whole
                // stack count; two such stacks of 16 and 5 give 21.
                if (itemId.contains(keyword)) {
                    total += stack.method_7947();
                }
            }
        }
        return total;
    }

    /**
     * Tick the villager search state machine.
     * Phases: 1 = find villager, 2 = walk to villager, 3 = read trades + report.
     */
    public void tickVillagerSearch(class_310 mc, CompanionEntity companion) {
        // Returns before counting a tick when the search is off or the world, player or companion
        // is missing, so those waits don't use up the phase timeouts.
        if (!villagerSearchActive || mc.field_1724 == null || mc.field_1687 == null || companion == null) return;

        // One tick counter serves all phases and is reset on every phase change; the limits below
        // are counted in calls to this method.
        villagerSearchTicks++;

        switch (villagerSearchPhase) {
            case 1: // Finding villager — scan for matching profession in a 100-block-wide box
                companion.setStatusText("Looking for " + (villagerSearchProfession.isEmpty() ? "a villager" : "a " + villagerSearchProfession) + "...");
                // The box is centred on the companion rather than the player, and its 100/20/100
                // arguments make it larger than the trade-listing box.
                class_238 scanBox = class_238.method_30048(companion.getPos(), 100, 20, 100);
                class_1646 bestVillager = null;
                double bestDist = Double.MAX_VALUE;
                for (class_1646 ent : mc.field_1687.method_8390(class_1646.class, scanBox,
                        v -> v.method_5805())) {
                    // Check profession
                    if (!villagerSearchProfession.isEmpty()) {
                        String profession = ent.method_7231().comp_3521().method_55840().toLowerCase();
                        // The profession check is a substring test on the lower-cased profession
                        // id, and an empty requested profession accepts any villager.
                        if (!profession.contains(villagerSearchProfession)) continue;
                    }
                    // Found matching villager — pick closest
                    double d = companion.getPos().method_1022(CompanionEntity.entityPos(ent));
                    // Strict less-than keeps the first villager seen among equal distances.
                    if (d < bestDist) {
                        bestDist = d;
                        bestVillager = ent;
                    }
                }

                // With no match the search stays in phase 1 and gives up on the sixth call after
                // the phase began, since the check is greater than 5.
                if (bestVillager != null) {
                    villagerTarget = bestVillager;
                    villagerSearchPhase = 2;
                    villagerSearchTicks = 0;
                    String prof = bestVillager.method_7231().comp_3521().method_55840();
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER: Found " + prof + " at dist=" + String.format("%.1f", bestDist));
                } else if (villagerSearchTicks > 5) {
                    // No matching villager found
                    String profText = villagerSearchProfession.isEmpty() ? "any villagers" : "a " + villagerSearchProfession;
                    HudMessageManager.addHudMessage("I couldn't find " + profText + " within 50 blocks!", HudMessageManager.MessageType.SPOKEN);
                    NovaLogger.debugLog("VILLAGER: No matching villager found — stopping");
                    stopVillagerSearch();
                }
                break;

            case 2: // Walking to villager
                // A lost or dead target sends the search back to phase 1 with a fresh tick count,
                // so the closest match is chosen again.
                if (villagerTarget == null || !villagerTarget.method_5805()) {
                    NovaLogger.debugLog("VILLAGER: Target villager despawned — back to finding");
                    villagerSearchPhase = 1;
                    villagerSearchTicks = 0;
                    break;
                }
                class_243 targetPos = CompanionEntity.entityPos(villagerTarget);
                double dist = companion.getPos().method_1022(targetPos);
                // Arrival means a straight-line distance under 3 blocks from the companion;
                // arriving resets the tick count, so the timeout check below can't fire on that
                // call.
                if (dist < 3.0) {
                    // Close enough — go to phase 3 (report trades)
                villagerSearchPhase = 3;
                villagerSearchTicks = 0;
                    NovaLogger.debugLog("VILLAGER: Arrived at villager");
                } else {
                    // Navigate toward villager (uses full 3D distance)
                    tasks.adventureMoveTo(companion, targetPos, 0.25f, mc.field_1687);
                    // The status text shows the distance truncated to whole blocks.
                    companion.setStatusText("Walking to villager (" + (int)dist + "m)...");
                }
                // Timeout at phase 2
                if (villagerSearchTicks > 30) {
                    // More than 30 calls in phase 2 without arriving abandons the whole search
                    // rather than returning to phase 1.
                    NovaLogger.debugLog("VILLAGER: Approach timeout — stopping");
                    HudMessageManager.addHudMessage("I couldn't reach the villager in time!", HudMessageManager.MessageType.SPOKEN);
                    stopVillagerSearch();
                }
                break;

            case 3: // Reading trades + reporting
                // A target that died between arrival and this call is not reported, but the search
                // is still stopped below.
                if (villagerTarget != null && villagerTarget.method_5805()) {
                    // Extract villager info
                    if (villagerTarget instanceof class_1646 villager) {
                        String prof = villager.method_7231().comp_3521().method_55840();
                        int level = villager.method_7231().comp_3522();
                        class_2338 vPos = villager.method_24515();

                        String profDisplay = prof.substring(0, 1).toUpperCase() + prof.substring(1);
                        String cName = TaskExecutor.getCompanionName();

                        if (mc.field_1724 != null) {
                            HudMessageManager.addHudMessage("Found a " + profDisplay + " (level " + level + ") at " +
                                vPos.method_10263() + ", " + vPos.method_10264() + ", " + vPos.method_10260() + "!", HudMessageManager.MessageType.SPOKEN);

                            // Try to read and report trades
                            reportVillagerTrades(mc, villager, cName);

                            // Auto-trade if requested
                            if (autoTradeActive) {
                                // Must run before stopVillagerSearch, which clears
                                // autoTradeActive; this call reads the flag at once and queues its
                                // own server task.
                                autoTradeWithVillager(mc, villager, cName);
                            }
                                            }

                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VILLAGER: Reported " + profDisplay + " lv" + level + " at " + vPos.method_23854());
                    }
                }
                // Phase 3 lasts one call: after reporting, the search ends whether or not any
                // trades were read.
                stopVillagerSearch();
                break;
        }
    }

    public void setAutoTradeActive(boolean v) { autoTradeActive = v; }
    /**
     * The trader-notification fields are private and never read elsewhere in the class, so these
     * accessors are the only way they are read or changed.
     */
    public int getLastTraderEntityId() { return lastTraderEntityId; }
    public void setLastTraderEntityId(int v) { lastTraderEntityId = v; }
    public long getLastTraderNotifyTick() { return lastTraderNotifyTick; }
    public void setLastTraderNotifyTick(long v) { lastTraderNotifyTick = v; }
    /**
     * These setters each write one field without checking the others; setting phase 2 without a
     * target sends the search back to phase 1 on the next tick.
     */
    public void setVillagerSearchPhase(int v) { villagerSearchPhase = v; }
    public void setVillagerSearchTicks(int v) { villagerSearchTicks = v; }
    public void setVillagerTarget(class_1297 v) { villagerTarget = v; }

    /** Map common enchant/keyword items to villager professions for auto-targeting. */
    private static final Map<String, String> ITEM_TO_PROFESSION = new HashMap<>();
    static {
        // Librarian — enchanted books, enchanting items
        for (String i : new String[]{"mending","unbreaking","protection","efficiency","fortune","silk touch","sharpness","looting","fire aspect","power","punch","flame","infinity","aqua affinity","respiration","feather falling","blast protection","fire protection","projectile protection","thorns","depth strider","frost walker","soul speed","swift sneak","enchanted book","bookshelf","lantern","name tag","glass","compass","clock"})
            ITEM_TO_PROFESSION.put(i, "librarian");
        // Farmer — food, crops
        for (String i : new String[]{"bread","cookie","cake","pumpkin pie","apple","golden carrot","glistering melon","suspicious stew","wheat","beetroot","carrot","potato"})
            ITEM_TO_PROFESSION.put(i, "farmer");
        // Armorer — armor, shields
        for (String i : new String[]{"iron helmet","iron chestplate","iron leggings","iron boots","diamond helmet","diamond chestplate","diamond leggings","diamond boots","chainmail helmet","chainmail chestplate","chainmail leggings","chainmail boots","shield","bell"})
            ITEM_TO_PROFESSION.put(i, "armorer");
        // Weaponsmith — swords, axes
        for (String i : new String[]{"iron sword","diamond sword","iron axe","diamond axe"})
            ITEM_TO_PROFESSION.put(i, "weaponsmith");
        // Toolsmith — tools
        for (String i : new String[]{"iron pickaxe","diamond pickaxe","iron shovel","diamond shovel","iron hoe","diamond hoe","stone pickaxe","stone axe","stone shovel","stone hoe"})
            ITEM_TO_PROFESSION.put(i, "toolsmith");
        // Fletcher — arrows, bows
        for (String i : new String[]{"arrow","bow","crossbow","tipped arrow","flint"})
            ITEM_TO_PROFESSION.put(i, "fletcher");
        // Cleric — ender pearls, redstone, enchanting bottles
        for (String i : new String[]{"ender pearl","redstone","lapis lazuli","glowstone","bottle o' enchanting","experience bottle"})
            ITEM_TO_PROFESSION.put(i, "cleric");
        // Butcher — meat, rabbit stew
        for (String i : new String[]{"cooked porkchop","cooked chicken","rabbit stew","dried kelp"})
            ITEM_TO_PROFESSION.put(i, "butcher");
        // Leatherworker — leather armor, saddle
        for (String i : new String[]{"leather armor","leather cap","leather tunic","leather pants","leather boots","saddle","leather horse armor"})
            ITEM_TO_PROFESSION.put(i, "leatherworker");
        // Cartographer — maps, banners
        for (String i : new String[]{"map","ocean explorer map","woodland explorer map","banner pattern","globe banner pattern","item frame"})
            ITEM_TO_PROFESSION.put(i, "cartographer");
        // Mason — bricks, terracotta
        for (String i : new String[]{"brick","terracotta","polished stone","quartz pillar","quartz block","dripstone block"})
            ITEM_TO_PROFESSION.put(i, "mason");
        // Shepherd — wool, beds
        for (String i : new String[]{"wool","carpet","bed","banner","painting"})
            ITEM_TO_PROFESSION.put(i, "shepherd");
        // Fisherman — fish, campfire, bucket
        for (String i : new String[]{"cooked cod","cooked salmon","bucket of cod","campfire","fishing rod"})
            ITEM_TO_PROFESSION.put(i, "fisherman");
    }


    @Override
    public void recoverFromError() {
        // Clears the active flag, target and auto-trade but leaves phase and tick count; ticking
        // returns early while inactive, and the next startVillagerSearch resets both.
        setVillagerSearchActive(false);
        setVillagerTarget(null);
        setAutoTradeActive(false);
    }
}
