/*
 * Turns chest-related chat commands into companion actions, WorldMemory records and HUD or speech
 * replies. Each public handler matches the command text against lowercase phrases and uses regexes
 * to strip the known wording, which leaves an item name, nickname or description. It then picks a
 * chest: one WorldMemory links to the item or to an owner, or else the nearest chest to the
 * companion and then to the player. Deposits, retrievals and organizing are started through the
 * TaskExecutor's chest system, while lookups only read the WorldMemory singleton, which is the
 * state every handler shares. Scanning an opened chest runs as a server task and posts its results
 * back through mc.execute, and a GPT nickname arrives later through an AIBrain callback.
 */
package com.priviza.companion;

import com.priviza.ai.AIBrain;
import com.priviza.ai.GameKnowledge;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Handles all chest-related commands: open, retrieve, deposit, search,
 * organize, nickname, describe, list, claim, put, info, etc.
 */
public class ChestCommandHandler {

    /**
     * Supplies the companion, the task executor, speech output and debug chat logging; the
     * companion is fetched from it again on each command, so a handler sees null if none exists
     * yet.
     */
    private final CommandHandlerContext ctx;
    private final TaskExecutor tasks;
    private final AIBrain brain;
    /**
     * Caller-supplied resolver from the raw command text to an item id; a null or empty result
     * makes handleOpenChestCommand fall back to its own word stripping.
     */
    private final java.util.function.Function<String, String> resolveBlockName;
    /**
     * Caller-supplied number parser; handleOpenChestCommand treats its result as the wanted count,
     * and a value of 0 leaves the count out of the spoken reply.
     */
    private final java.util.function.Function<String, Integer> parseNumber;

    public ChestCommandHandler(CommandHandlerContext ctx, AIBrain brain,
                               java.util.function.Function<String, String> resolveBlockName,
                               java.util.function.Function<String, Integer> parseNumber) {
        this.ctx = ctx;
        // Cached once at construction, so every handler uses the same TaskExecutor that ctx
        // returned at that point.
        this.tasks = ctx.tasks();
        this.brain = brain;
        this.resolveBlockName = resolveBlockName;
        this.parseNumber = parseNumber;
    }

    // ── Delegate helpers ──
    private void showSpeech(String text, class_310 mc) { ctx.showSpeech(text, mc); }
    private void debugLogChat(String msg) { ctx.debugLogChat(msg); }

    // ═════════════════════════════════════════════════════════════════════
    // CHEST COMMANDS
    // ═════════════════════════════════════════════════════════════════════

    public void handleOpenChestCommand(String lower, class_310 mc) {
        // Every path below reads mc.field_1687 or uses the companion position, so both null checks
        // must come before any chest lookup.
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;

        // Any of these phrases makes the command a retrieval; "get " and "grab " only count when
        // paired with an "in chest" form, so a plain "get wood" is not treated as a chest
        // retrieval.
        boolean isRetrieve = lower.contains("take") || lower.contains("get from") || lower.contains("grab from")
                || lower.contains("from the chest") || lower.contains("from my chest") || lower.contains("from the box")
                || lower.contains("from my box") || lower.contains("out of the chest") || lower.contains("out of my chest")
                || (lower.contains("get ") && (lower.contains("in chest") || lower.contains("in the chest")))
                || (lower.contains("grab ") && lower.contains("in chest"));
        // "look in ... for X" becomes a search across all remembered chests instead of opening the
        // nearest one.
        boolean isLookFor = lower.contains("look in") && lower.contains("for ");
        String wantedItem = null;
        int wantedCount = 0;

        if (isRetrieve || isLookFor) {
            // Both helpers are applied only to retrieval or search commands; a plain "open the
            // chest" leaves wantedItem null and wantedCount 0, which later selects the
            // scan-and-remember branch.
            wantedCount = parseNumber.apply(lower);
            wantedItem = resolveBlockName.apply(lower);

            if (wantedItem == null || wantedItem.isEmpty()) {
                // Alternatives are tried left to right at each position, so longer phrases listed
                // first win. Example "take 5 iron from the chest": "take" and "5" are removed and
                // "from the chest" is removed before "the" could match, which leaves "iron" after
                // trimming.
                String cleaned = lower
                        .replaceAll("(go |take|get|grab|bring|give me|look in|look|from the chest|from my chest|from chest|from the box|from my box|out of the chest|out of my chest|in the chest|in chest|in the box|in storage|chest for|for|please|nova|can you|some|the|a |an |\\d+)", "")
                        .trim();
                // Internal whitespace becomes underscores and edge underscores are trimmed; a
                // result of one character or less is discarded, so wantedItem stays null.
                cleaned = cleaned.replaceAll("\\s+", "_").replaceAll("^_+|_+$", "");
                if (!cleaned.isEmpty() && cleaned.length() > 1) wantedItem = cleaned;
            }
        }

        // "look in chest for X" → search all chests for item
        if (isLookFor && wantedItem != null) {
            // The resolved item name is passed on as the query, and the search handler runs it
            // through its own word list.
            handleChestSearchCommand(wantedItem, mc);  // Reuse the search handler
            return;
        }

        // Filled in order of preference: a remembered chest that holds the item, then the nearest
        // chest to the companion, then the nearest to the player.
        class_2338 chest = null;

        // Smart chest routing: if retrieving a specific item, check memory for which chest it's in
        if (isRetrieve && wantedItem != null) {
            WorldMemory mem = WorldMemory.getInstance();
            // Returns a chest key string, not a position; it is only consulted for retrievals that
            // have an item name.
            String chestKey = mem.findItemInChests(wantedItem);
            if (chestKey != null) {
                // If the key cannot be parsed the position stays null and the nearest-chest
                // fallback below takes over.
                chest = WorldMemory.parseChestKey(chestKey);
            }
        }

        // Fallback: nearest chest from companion or player
        if (chest == null) {
            // The companion's position is tried first; the player's position is used only when
            // nothing was found near the companion.
            chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
            if (chest == null) chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        }

        if (chest == null) {
            showSpeech("No chest or box found nearby!", mc);
            return;
        }

        // Retrieval needs both a retrieve phrase and an item name; a retrieve phrase with no item
        // falls through to the generic scan below.
        if (isRetrieve && wantedItem != null) {
            tasks.getChestSystem().startRetrieveFromChest(chest, wantedItem, wantedCount);
            String display = wantedItem.replace("_", " ");
            // A count of 0 means parseNumber found no amount, so the reply omits the number:
            // "Getting iron from the chest!" instead of "Getting 5 iron from the chest!".
            if (wantedCount > 0) {
                showSpeech("Getting " + wantedCount + " " + display + " from the chest!", mc);
            } else {
                showSpeech("Getting " + display + " from the chest!", mc);
            }
        } else {
            // Generic open — scan and remember contents
            MinecraftServer server = mc.method_1576();
            // A null server here means there is no in-process server whose world can be read,
            // which is why the fallback reply at the end mentions singleplayer.
            if (server != null) {
                // The client world's registry key selects the matching server world, so the block
                // at chestPos is read in the same dimension the player is in.
                class_5321<class_1937> registryKey = mc.field_1687.method_27983();
                class_3218 serverWorld = server.method_3847(registryKey);
                if (serverWorld != null) {
                    class_2338 chestPos = chest;
                    // The inventory read and all WorldMemory writes happen inside this server
                    // task; chestPos is a final copy of chest so the lambda can capture it.
                    server.execute(() -> {
                        class_2586 blockEntity = serverWorld.method_8321(chestPos);
                        if (blockEntity instanceof class_1263 chestInv) {
                            Map<String, Integer> items = new LinkedHashMap<>();
                            // Walks indices 0 to method_5439() and skips stacks for which
                            // method_7960() is true, so only occupied slots are counted.
                            for (int i = 0; i < chestInv.method_5439(); i++) {
                                class_1799 stack = chestInv.method_5438(i);
                                if (!stack.method_7960()) {
                                    // The item's string form has its "minecraft:" prefix removed,
                                    // so names match the underscore form used by the search and
                                    // deposit commands.
                                    String name = stack.method_7909().toString().replace("minecraft:", "");
                                    // Counts are merged per name across slots; two slots holding
                                    // 64 and 10 of the same item give one entry of 74.
                                    // LinkedHashMap keeps first-seen slot order for the display.
                                    items.merge(name, stack.method_7947(), Integer::sum);
                                }
                            }
                            // Save to world memory
                            List<String> itemList = new ArrayList<>();
                            // Stored as "74x name" strings, the same format the HUD lines use
                            // below.
                            items.forEach((n, c) -> itemList.add(c + "x " + n));
                            WorldMemory.getInstance().rememberChest(chestPos, itemList);
                            WorldMemory.getInstance().rememberBlock("chest", chestPos);

                            // Auto-nickname: check if this chest has a user-set nickname
                            String existingNick = WorldMemory.getInstance().getChestNickname(chestPos);
                            // An existing nickname, whether set by the player or generated
                            // earlier, is never overwritten here, and an empty chest gets no
                            // nickname.
                            if (existingNick == null && !items.isEmpty()) {
                                // Auto-generate a nickname from contents
                                String autoNick = WorldMemory.getInstance().autoNicknameChest(itemList);
                                // The rule-based nickname is stored right away so the HUD reply
                                // below can already show a label; the GPT request may replace it
                                // later.
                                WorldMemory.getInstance().setChestNickname(chestPos, autoNick);

                                // Also request GPT nickname (async, replaces the auto nickname when it arrives)
                                requestGPTChestNickname(chestPos, itemList);
                            }

                            // The HUD update is queued on mc rather than done in the server task;
                            // it reads the nickname again, so it shows the auto nickname unless
                            // the GPT callback has already replaced it.
                            mc.execute(() -> {
                                String cName = PriviZaClient.cfg().companionName;
                                // Get nickname if it exists for better display
                                String nick = WorldMemory.getInstance().getChestNickname(chestPos);
                                // Nicknamed chests are shown in quotes, for example "ore stuff",
                                // and others as "the chest".
                                String chestLabel = (nick != null) ? "\"" + nick + "\"" : "the chest";

                                if (items.isEmpty()) {
                                    HudMessageManager.addHudMessage(chestLabel + " is empty!", HudMessageManager.MessageType.SPOKEN);
                                } else {
                                    List<String> chestLines = new ArrayList<>();
                                    items.forEach((itemName, count) -> chestLines.add(count + "x " + itemName));
                                    HudMessageManager.addHudMessages(cName + ": Here's what's in " + chestLabel + ":", chestLines);
                                }
                            });
                        } else {
                            // Reached when the block entity at the remembered or nearest position
                            // is missing or is not class_1263.
                            mc.execute(() -> HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": That's not a chest I can read!", HudMessageManager.MessageType.SPOKEN));
                        }
                    });
                    // Spoken immediately, before the queued server task reports its contents.
                    showSpeech("Checking the chest...", mc);
                    return;
                }
            }
            // Reached when there is no server or no matching server world.
            showSpeech("I can only check chests in singleplayer!", mc);
        }
    }

    public void handleChestCommand(class_310 mc) {
        // Checks the companion's own inventory; there is nothing to deposit when it is empty, so
        // no chest is looked up.
        if (tasks.getInventory().isEmpty()) {
            showSpeech("My inventory is already empty!", mc);
            return;
        }
        CompanionEntity companion = ctx.companion();
        if (companion == null) return;

        // Smart sorted deposit: if we have named chests, sort items to the right chest
        WorldMemory mem = WorldMemory.getInstance();
        // Sorted deposit is tried only when at least one chest has a nickname; the nicknames are
        // the targets items are sorted into.
        if (!mem.getAllChestNicknames().isEmpty()) {
            // A null plan means the chest system did not start a sorted deposit, so control falls
            // through to dumping everything in one chest.
            String plan = tasks.getChestSystem().startOrganizeItems();
            if (plan != null) {
                showSpeech("Smart depositing! " + plan, mc);
                return;
            }
        }

        // Fallback: dump everything in nearest chest
        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        // The same companion-then-player fallback used by the other handlers.
        if (chest == null) chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        if (chest == null) { showSpeech("No chest found nearby!", mc); return; }
        // Deposits the whole inventory, unlike handlePutInChestCommand, which moves a single item.
        tasks.getChestSystem().startDepositToChest(chest);
        // The total is read after the deposit has been started and is only used for the reply
        // text.
        int itemCount = tasks.getInventory().getTotalItemCount();
        showSpeech("On it! Depositing " + itemCount + " items to the chest!", mc);
    }

    // ═════════════════════════════════════════════════════════════════════
    // CHEST NICKNAME COMMANDS
    // ═════════════════════════════════════════════════════════════════════

    /**
     * "name this chest weapons" / "call this chest food" / "rename this chest X"
     * Assigns a nickname to the nearest chest.
     */
    public void handleNicknameChestCommand(String lower, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;

        // Find the nearest chest to the companion, then to the player
        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        // The nearest chest to the player is searched only when none was found near the companion.
        if (chest == null) {
            chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        }
        if (chest == null) {
            showSpeech("No chest nearby to nickname!", mc);
            return;
        }

        // Extract the nickname from the command
        String nickname = lower
                .replaceAll("\\b(name|nickname|call|rename|this|the|chest|box|please|nova|it|can you|as)\\b", "")
                .trim();

        // The nickname is what remains after the command words are removed as whole words, for
        // example "name this chest weapons" gives "weapons". Inner spacing is kept as typed, and a
        // command with nothing left asks for a name instead.
        if (nickname.isEmpty()) {
            showSpeech("What should I call this chest?", mc);
            return;
        }

        // The nickname replaces any previous one, including an auto or GPT nickname, and save()
        // persists it at once.
        WorldMemory.getInstance().setChestNickname(chest, nickname);
        WorldMemory.getInstance().save();

        showSpeech("Named this chest \"" + nickname + "\"!", mc);
    }

    /**
     * Auto-generate a GPT-assisted nickname for a chest when it's scanned.
     */
    public void requestGPTChestNickname(class_2338 chestPos, List<String> items) {
        // The callback may run later; it captures chestPos, so the nickname goes to the chest that
        // was scanned even if other chests were opened since.
        brain.requestChestNickname(items, nickname -> {
            // A null or empty reply leaves the rule-based nickname from the scan in place.
            if (nickname != null && !nickname.isEmpty()) {
                WorldMemory.getInstance().setChestNickname(chestPos, nickname);
                WorldMemory.getInstance().save();
                NovaLogger.debugLog("GPT_NICKNAME: chest at " + chestPos.method_23854() + " → \"" + nickname + "\"");
            }
        });
    }

    /**
     * Handle player-described chest purpose.
     * Triggers: "this is the weapon chest at the base", "remember this chest as..."
     * Extracts nickname + description and stores in WorldMemory.
     */
    public void handleDescribeChestCommand(String lower, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;

        NovaLogger.debugLog("DESCRIBE_CHEST: '" + lower + "'");

        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        if (chest == null) {
            chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        }
        if (chest == null) {
            showSpeech("No chest nearby to describe!", mc);
            return;
        }

        // Strip the command phrasing to leave the description
        String description = lower;

        // Strips the leading phrasing. Example "this is the weapon chest at the base": "this is
        // the" and then "the " are removed, giving "weapon chest at base".
        description = description.replaceAll("(this is the|this is my|this chest is|describe this chest as|describe this chest|remember this chest as|remember this chest|this box is|the |please|nova)", "").trim();
        // Only a trailing "chest", "box" or "storage" is cut, so "weapon chest at base" keeps its
        // inner "chest".
        description = description.replaceAll("\\s*(chest|box|storage)\\s*$", "").trim(); // Trim trailing words

        // Descriptions shorter than 3 characters are rejected with an example phrase; the isEmpty
        // check is covered by the length test.
        if (description.isEmpty() || description.length() < 3) {
            showSpeech("Give me a description! Like: 'this is the weapon chest at the base'", mc);
            return;
        }

        // Long descriptions use their first 3 words as nickname
        String[] words = description.split("\\s+");
        // Descriptions with more than 4 words use their first 3 as the nickname; "weapon chest at
        // base" has exactly 4 words and becomes its own nickname, while "food for the long trip
        // home" becomes "food for the" (a leading "the " would already have been stripped above).
        String nickname = words.length > 4 ? words[0] + " " + words[1] + " " + words[2] : description;

        // Store both nickname and full description
        WorldMemory mem = WorldMemory.getInstance();
        // Nickname and description are both overwritten on the same chest and then saved together.
        mem.setChestDescription(chest, description);
        mem.setChestNickname(chest, nickname);
        mem.save();

        debugLogChat("CHEST_DESCRIBE: Set chest at " + chest.method_23854() + " → \"" + description + "\"");
        showSpeech("Got it! I'll remember this as \"" + description + "\"!", mc);
    }

    /**
     * Handle chest ownership marking.
     * Triggers: "that chest is your chest - take freely", "this chest is player chest"
     * Marks chests as Nova-owned (free-take), community or player-owned (ask first)
     */
    public void handleChestOwnershipCommand(String lower, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;

        debugLogChat("CHEST_OWNERSHIP: Processing: '" + lower + "'");

        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        if (chest == null) {
            chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        }
        if (chest == null) {
            showSpeech("No chest nearby!", mc);
            return;
        }

        // The three checks below are evaluated independently, and the if-chain then applies a
        // fixed priority: community, then free-take, then player-owned.
        WorldMemory mem = WorldMemory.getInstance();

        // Check for ownership patterns
        boolean isNovaChest = lower.contains("your chest") || lower.contains("nova's chest") || lower.contains("novas chest") ||
                              lower.contains("your box") || lower.contains("take freely") || lower.contains("free to take") ||
                              lower.contains("freely take") || lower.contains("take from this chest") ||
                              lower.contains("take what you need") || lower.contains("help yourself");

        // The word-boundary pattern stops "your chest" from counting as "our chest", since the
        // plain substring would match inside it.
        boolean isCommunityChest = lower.contains("community chest") || java.util.regex.Pattern.compile("\\bour chest").matcher(lower).find();

        boolean isPlayerChest = lower.contains("my chest") || lower.contains("player chest") ||
                               lower.contains("my chest only") || lower.contains("private chest") ||
                               lower.contains("don't take from") || lower.contains("dont take from");

        // Because community is tested first, "community chest, take freely" is marked community,
        // not free-take.
        if (isCommunityChest) {
            mem.setChestOwnership(chest, "community");
            mem.save();
            String nick = mem.getChestNickname(chest);
            // The label prefers the chest's nickname and otherwise shows its position string, so
            // the player can tell which chest was marked.
            String label = (nick != null) ? "\"" + nick + "\"" : "at " + chest.method_23854();
            showSpeech("Got it! This is our community chest " + label + ". I'll grab what I need and let you know!", mc);
            debugLogChat("CHEST_OWNERSHIP: Marked " + chest.method_23854() + " as COMMUNITY (free-take)");
        } else if (isNovaChest) {
            mem.setChestOwnership(chest, "nova");
            mem.save();
            String nick = mem.getChestNickname(chest);
            String label = (nick != null) ? "\"" + nick + "\"" : "at " + chest.method_23854();
            showSpeech("Got it! I can freely take from the chest " + label + ". I'll let you know what I grab!", mc);
            debugLogChat("CHEST_OWNERSHIP: Marked " + chest.method_23854() + " as NOVA (free-take)");
        } else if (isPlayerChest) {
            mem.setChestOwnership(chest, "player");
            mem.save();
            String nick = mem.getChestNickname(chest);
            String label = (nick != null) ? "\"" + nick + "\"" : "at " + chest.method_23854();
            showSpeech("Understood! I'll always ask before taking from the chest " + label + ".", mc);
            debugLogChat("CHEST_OWNERSHIP: Marked " + chest.method_23854() + " as PLAYER (ask first)");
        } else {
            // Generic marking - ask what type
            showSpeech("Should I mark this chest as mine (free to take) or yours (I'll ask first)?", mc);
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // CHEST LOOKUP — Smart queries like "where's my cobblestone?" or "list chests"
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Handle "where's my cobblestone?", "where are my torches?", "where is the iron?"
     * Searches all cached chests for the item and reports locations.
     */
    public void handleChestSearchCommand(String lower, class_310 mc) {
        // Only the player reference is checked; no companion is needed because this search only
        // reads memory and inventory.
        if (mc.field_1724 == null) return;
        NovaLogger.debugLog("CHEST_SEARCH_CMD: '" + lower + "'");

        // Extract the item the player is asking about
        String itemName = lower
                .replaceAll("\\b(where did i put|where did i leave|where's|wheres|where|is|are|my|the|find|in chest|in the chest|in a chest|in storage|some|any|all|which chest has|do you know|can you find)\\b", "")
                .trim();
        // Stripping removes whole command words, then spaces become underscores. Example "where
        // are my torches" gives "torches".
        itemName = itemName.replace(" ", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");

        if (itemName.isEmpty()) {
            showSpeech("What item are you looking for?", mc);
            return;
        }
        debugLogChat("CHEST_SEARCH: Looking for '" + itemName + "'");

        WorldMemory mem = WorldMemory.getInstance();
        // Maps each chest key to the count of the item stored there.
        Map<String, Integer> results = mem.findAllItemInChests(itemName);

        // Also check WorldMemory for descriptive chest matches
        String descMatch = mem.findChestByDescription(itemName.replace("_", " "));

        // Also check inventory
        String cName = PriviZaClient.cfg().companionName;
        // A description match alone counts as a hit, so the list below can show just an "Also try"
        // line.
        if (results.isEmpty() && descMatch == null) {
            // With no chest hit, the companion's inventory decides between the two "not in any
            // chest" replies.
            int inInv = tasks.getInventory().countByKeyword(itemName);
            if (inInv > 0) {
                showSpeech("I have " + inInv + "x " + itemName.replace("_", " ") + " on me, but none in any chest!", mc);
            } else {
                showSpeech("I can't find any " + itemName.replace("_", " ") + " in any known chest.", mc);
            }
            debugLogChat("CHEST_SEARCH: Not found anywhere");
            return;
        }

        // Show results
        List<String> searchLines = new ArrayList<>();
        int totalAll = 0;
        // Each chest line shows its count, its label from the key and the key itself. Example:
        // counts 10 and 5 give two lines and totalAll 15.
        for (Map.Entry<String, Integer> entry : results.entrySet()) {
            String posKey = entry.getKey();
            int chestCount = entry.getValue();
            totalAll += chestCount;
            String label = mem.getChestLabelByKey(posKey);
            searchLines.add("  " + chestCount + "x in " + label + " at " + posKey);
        }

        // Add the description match if found and not already in results
        if (descMatch != null && !results.containsKey(descMatch)) {
            // descMatch is a chest key, and it is added only when that chest did not already
            // appear with a count, so no chest is listed twice.
            String descLabel = mem.getChestLabelByKey(descMatch);
            searchLines.add("  Also try " + descLabel + " at " + descMatch);
        }

        // Inventory is recounted here and added to the total; with chests holding 10 and 5 and 3
        // carried, the reply says "Found 18 total".
        int inInv = tasks.getInventory().countByKeyword(itemName);
        if (inInv > 0) {
            searchLines.add("  " + inInv + "x on me");
            totalAll += inInv;
        }

        // Locations go to the HUD as a header plus lines, and the speech line below carries only
        // the total.
        HudMessageManager.addHudMessages(cName + ": Found " + itemName.replace("_", " ") + " in:", searchLines);
        debugLogChat("CHEST_SEARCH: Found " + totalAll + " total");
        showSpeech("Found " + totalAll + " total " + itemName.replace("_", " ") + "!", mc);
    }

    /**
     * Handle "list chests" / "what chests do you know" / "chests"
     * Shows all cached chests with nicknames and contents summary.
     */
    public void handleListChestsCommand(class_310 mc) {
        if (mc.field_1724 == null) return;
        NovaLogger.debugLog("LIST_CHESTS_CMD");

        WorldMemory mem = WorldMemory.getInstance();
        // Each summary entry is one chest line, and the list size is the chest count in the
        // header.
        List<String> summaries = mem.getAllChestsSummary();
        String cName = PriviZaClient.cfg().companionName;

        if (summaries.isEmpty()) {
            showSpeech("I don't know about any chests yet! Show me some.", mc);
            return;
        }

        HudMessageManager.addHudMessages(cName + ": Known chests (" + summaries.size() + "):", summaries);
        // Pluralizes only when more than one chest is known; an empty list was already answered
        // above.
        showSpeech("I know " + summaries.size() + " chest" + (summaries.size() > 1 ? "s" : "") + "!", mc);
    }

    /**
     * Handle "do we have any diamonds?", "any emeralds?"
     * Checks both inventory and all cached chests, reports locations.
     */
    public void handleHaveWeCommand(String lower, class_310 mc) {
        if (mc.field_1724 == null) return;
        NovaLogger.debugLog("HAVE_WE_CMD: '" + lower + "'");

        // Extract item name
        String itemName = lower
                .replaceAll("(do we have|have we got|got any|is there any|any|in chest|in the chest|in a chest|in storage|some|the|a |do we|have)", "")
                .trim();
        // Example "do we have any diamonds": "do we have" and "any" are removed, leaving
        // "diamonds".
        itemName = itemName.replace(" ", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");

        if (itemName.isEmpty()) {
            showSpeech("What item are you looking for?", mc);
            return;
        }
        debugLogChat("HAVE_WE: Looking for '" + itemName + "'");

        WorldMemory mem = WorldMemory.getInstance();
        String cName = PriviZaClient.cfg().companionName;

        // Check inventory
        int inInv = tasks.getInventory().countByKeyword(itemName);

        // Check chests
        Map<String, Integer> chestResults = mem.findAllItemInChests(itemName);
        // Sums the per-chest counts; chestResults.size() is the number of chests that hold the
        // item.
        int inChests = 0;
        for (int c : chestResults.values()) inChests += c;

        String display = itemName.replace("_", " ");
        // Example: 3 carried and chests holding 10 and 5 give total 18 and the reply "Yes! We have
        // 18x diamonds — 3x on me, 15x in 2 chests."
        int total = inInv + inChests;

        if (total == 0) {
            showSpeech("Nope! No " + display + " anywhere that I know of.", mc);
        } else {
            // The inventory part comes first, and the comma is added only when both parts are
            // present.
            StringBuilder sb = new StringBuilder();
            if (inInv > 0) sb.append(inInv).append("x on me");
            if (inChests > 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(inChests).append("x in ").append(chestResults.size()).append(" chest");
                if (chestResults.size() > 1) sb.append("s");
            }
            showSpeech("Yes! We have " + total + "x " + display + " — " + sb + ".", mc);

            // Show detailed locations
            if (!chestResults.isEmpty()) {
                List<String> locLines = new ArrayList<>();
                // Each chest is listed by its label only, without the position key that the search
                // command shows.
                for (Map.Entry<String, Integer> entry : chestResults.entrySet()) {
                    String label = mem.getChestLabelByKey(entry.getKey());
                    locLines.add("  " + entry.getValue() + "x in " + label);
                }
                if (inInv > 0) locLines.add("  " + inInv + "x on me");
                HudMessageManager.addHudMessages(display + " locations:", locLines);
            }
        }

        debugLogChat("HAVE_WE: Found " + total + " total (" + inInv + " inv, " + inChests + " chests)");
    }

    /**
     * Handle explicit "put this in chest" / "go to chest and put cobblestone"
     */
    public void handlePutInChestCommand(String lower, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;
        NovaLogger.debugLog("PUT_IN_CHEST_CMD: '" + lower + "'");

        // Extract item and chest specifier
        String itemName = lower
                .replaceAll("\\b(go |put |store |stash |deposit |in the chest|in chest|in a chest|in the box|in storage|in my chest|in your chest|in our chest|please|nova|can you|some\\b|the\\b|all |all\\b|my )", "")
                .trim();
        // Example "put cobblestone in the chest": "put " and "in the chest" are removed, leaving
        // "cobblestone".
        itemName = itemName.replace(" ", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");

        if (itemName.isEmpty()) {
            showSpeech("What should I put in the chest?", mc);
            return;
        }

        // Check if we have the item
        int count = tasks.getInventory().countByKeyword(itemName);
        // The count is the inventory amount matching the keyword at this moment, and it is also
        // the number spoken in the reply.
        if (count == 0) {
            showSpeech("I don't have any " + itemName.replace("_", " ") + " to store!", mc);
            return;
        }

        // Find target chest - check for owner references
        class_2338 chest = null;
        WorldMemory mem = WorldMemory.getInstance();

        // Check for owner references
        String chestRef = null;
        // Only "in your chest" and "in our chest" pick an owner-based chest; any other wording
        // goes straight to the nearest chest.
        if (lower.contains("in your chest")) chestRef = "nova";
        else if (lower.contains("in our chest")) chestRef = "community";

        if (chestRef != null) {
            if ("community".equals(chestRef)) {
                // Find a community chest
                for (String key : mem.getAllChests().keySet()) {
                    // Takes the first remembered chest whose ownership is "community", in the
                    // map's iteration order; unparseable keys are skipped.
                    class_2338 candidate = WorldMemory.parseChestKey(key);
                    if (candidate != null && "community".equals(mem.getChestOwnership(candidate))) {
                        chest = candidate;
                        break;
                    }
                }
            } else {
                // Find a Nova-owned chest
                for (Map.Entry<String, String> e : mem.getNovaChests().entrySet()) {
                    // Takes the first entry of the Nova-owned map; if no such chest exists the
                    // loop does not run and chest stays null.
                    chest = WorldMemory.parseChestKey(e.getKey());
                    break; // Use first Nova chest found
                }
            }
        }

        // Fallback: nearest chest
        if (chest == null) {
            // Also used when an owner reference found no matching chest.
            chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
            if (chest == null) chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        }

        if (chest == null) {
            showSpeech("No chest found nearby!", mc);
            return;
        }

        // Only items matching itemName are deposited, unlike the full-inventory deposit in
        // handleChestCommand.
        tasks.getChestSystem().startDepositSpecificItem(chest, itemName);
        String display = itemName.replace("_", " ");
        showSpeech("On it! Putting " + count + "x " + display + " in the chest!", mc);
        debugLogChat("PUT_IN_CHEST: Depositing " + count + "x " + itemName + " to " + chest.method_23854());
    }

    // ═════════════════════════════════════════════════════════════════════
    // ORGANIZE — chest organization
    // ═════════════════════════════════════════════════════════════════════

    /**
     * "Organize the chests" / "Sort everything" / "Tidy up the base"
     * Plans what goes where across the named chests, then executes the moves.
     */
    public void handleOrganizeCommand(class_310 mc) {
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;
        NovaLogger.debugLog("ORGANIZE_CMD");

        WorldMemory mem = WorldMemory.getInstance();
        // Organizing needs at least one nicknamed chest, since nicknames are the categories items
        // are sorted into.
        Map<String, String> nicknames = mem.getAllChestNicknames();

        if (nicknames.isEmpty()) {
            showSpeech("I don't know about any named chests yet! Show me some chests and name them first — like 'ore chest' or 'food chest'.", mc);
            return;
        }

        // Scan the chests and plan the organization
        showSpeech("Let me scan the chests and figure out what goes where...", mc);
        // Speech is shown before this call, so the player sees the scanning message even if
        // planning finds nothing to move.
        String plan = tasks.getChestSystem().startFullOrganize(mc);

        // A null plan means no moves between chests were planned.
        if (plan == null) {
            // Nothing to reorganize — just sort the companion's own items
            String depPlan = tasks.getChestSystem().startOrganizeItems();
            if (depPlan != null) {
                showSpeech("Chests look good! Just sorting my own stuff: " + depPlan, mc);
            } else {
                showSpeech("Everything looks organized already!", mc);
            }
            return;
        }

        showSpeech("Organizing! " + plan, mc);

        // Follow mode during organize
        if (companion != null) {
            // The companion is switched to following with a status text only after a plan has
            // started; the null check repeats the one at the top.
            companion.setMode(com.priviza.companion.BehaviorMode.FOLLOWING);
            companion.setStatusText("Organizing chests...");
        }
    }

    /**
     * Handle "what goes in X chest?" — query GameKnowledge for chest category contents.
     * Examples: "what goes in ore chest", "what belongs in food chest"
     */
    public void handleChestInfoCommand(String lower, class_310 mc) {
        if (mc.field_1724 == null) return;
        NovaLogger.debugLog("CHEST_INFO_CMD: '" + lower + "'");

        // Extract chest category from query
        String cleaned = lower
                .replaceAll("(what goes in|what belongs in|what should i put in|what should go in|the|a |an |my |your |our |chest|box|storage)", "")
                .trim();
        // Example "what goes in ore chest": the question words and "chest" are removed, leaving
        // "ore".
        cleaned = cleaned.replace(" ", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");

        // Try to match against known chest categories
        String matchedCat = null;
        if (!cleaned.isEmpty()) {
            // The first pass accepts containment in either direction, so "ores" matches a category
            // "ore" and "ore" matches "ore_stuff".
            for (String cat : GameKnowledge.getChestCategoryNames()) {
                if (cleaned.contains(cat) || cat.contains(cleaned)) {
                    matchedCat = cat;
                    break;
                }
            }
        }

        // Also try partial matches
        if (matchedCat == null && cleaned.length() >= 3) {
            // The second pass compares up to the first 4 characters in either direction and runs
            // only for queries of 3 or more characters. Example: with a category named armor, the
            // query "armour" fails the first pass but matches here because "armor" starts with
            // "armo".
            for (String cat : GameKnowledge.getChestCategoryNames()) {
                if (cat.startsWith(cleaned.substring(0, Math.min(cleaned.length(), 4))) ||
                    cleaned.startsWith(cat.substring(0, Math.min(cat.length(), 4)))) {
                    matchedCat = cat;
                    break;
                }
            }
        }

        // With no match, the reply lists every category name, comma-separated, so the player can
        // ask again.
        if (matchedCat == null) {
            // Show all available categories
            StringBuilder cats = new StringBuilder();
            for (String cat : GameKnowledge.getChestCategoryNames()) {
                if (cats.length() > 0) cats.append(", ");
                cats.append(cat);
            }
            showSpeech("I know these chest types: " + cats + ". Ask me about any of them!", mc);
            return;
        }

        // Get items for this category
        String summary = GameKnowledge.getCategorySummary(matchedCat);
        String cName = PriviZaClient.cfg().companionName;
        HudMessageManager.addHudMessage(cName + ": A " + matchedCat + " chest should have: " + summary,
                HudMessageManager.MessageType.SPOKEN);
        // The HUD gets the full summary, while speech uses only the text before its first comma
        // followed by "and more!".
        showSpeech("A " + matchedCat + " chest has " + summary.split(",")[0] + " and more!", mc);
    }
}
