package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Handles the "do you have / what items / inventory" family of chat queries.
 * Spoken-only — produces HUD/chat replies.
 *
 * The inventory-still-full pattern is more specific than general inventory
 * queries and must be checked before them — preserve order.
 */
public class InventoryQueryHandler {

    private final Host host;

    public interface Host {
        void showSpeech(String text, class_310 mc);
        void showInventoryChat(class_310 mc);
        TaskExecutor getTasks();
        CompanionEntity getCompanion();
        ItemCommandHandler getItemHandler();
    }

    public InventoryQueryHandler(Host host) { this.host = host; }

    /**
     * Returns true if handled.
     *
     * @param flags parsed command flags; {@code giveCmd} suppresses item-possession
     *              queries when the player is also asking for an item
     */
    public boolean handle(String lower, String message, class_310 mc, CmdFlags flags) {
        // flags must be non-null. isQuestion and giveCmd decide which of the blocks below may
        // claim the message.
        boolean isQuestion = flags.isQuestion;
        boolean giveCmd = flags.giveCmd;

        // ── Item possession query: "do you have any oak wood?" ───────────
        // "do you have" only counts here when the message is a question.
        // Also handles "out of X" queries → "I'm out of oak_log"
        if (!giveCmd && (lower.contains("out of ") || (lower.contains("do you have") && isQuestion))) {
            // Extract the item: "Nova, are you out of oak logs?" → "oak_logs"
            String queryItem = lower
                    .replaceAll(".*(out of|do you have)\\s+", "")
                    .replaceAll("[?.,!]", "").trim();
            // The greedy ".*" cuts through the last "out of" or "do you have", so "are you out of
            // oak logs?" → "oak logs" → "oak_logs". "out of" matches in statements too, not only
            // in questions.
            queryItem = queryItem.replace(" ", "_");
            // An empty result, or one of 30 or more characters, falls through to the broader
            // patterns below instead of answering.
            if (!queryItem.isEmpty() && queryItem.length() < 30) {
                int count = host.getTasks().getInventory().countByKeyword(queryItem);
                String cName = PriviZaClient.cfg().companionName;
                if (count > 0) {
                    HudMessageManager.addHudMessage(cName + ": I have " + count + "x " + queryItem.replace("_", " ") + "!",
                            HudMessageManager.MessageType.SPOKEN);
                } else {
                    HudMessageManager.addHudMessage(cName + ": I'm out of " + queryItem.replace("_", " ") + "!",
                            HudMessageManager.MessageType.SPOKEN);
                }
                return true;
            }
        }
        // Broader pattern for item count queries.
        // Catches: "how many wool", "what type of wool do you have", "do you have dye"
        boolean isItemQuery = (lower.contains("how many") || lower.contains("what type")
                || lower.contains("what kind") || lower.contains("what color")
                || lower.contains("how much")
                || lower.contains("what do you have in"))
                && (lower.contains("do you have") || lower.contains("have you got")
                    || lower.contains("you got") || lower.contains("you carrying")
                    || lower.contains("you have"));
        // "what do you have" / "what have you got" are item queries
        // that don't have the "how many" prefix — catch them separately.
        if (!isItemQuery && lower.startsWith("what ")
                && (lower.contains("do you have") || lower.contains("you have"))) {
            // Covers questions starting "what " that also mention having, e.g. "what do you have
            // in the chest?".
            isItemQuery = true;
        }
        // Catch any remaining "how many [item] ..." query that wasn't claimed by the narrower
        // patterns above, provided it isn't a nearby-entity/block query.
        if (!isItemQuery && lower.contains("how many")
                && !lower.contains("nearby") && !lower.contains("around") && !lower.contains("close")
                && !lower.contains("entit") && !lower.contains("mob")
                && !lower.startsWith("how many block")  // "how many blocks do I have" → not item query
                && !lower.contains("bookshel")) {       // "how many bookshelves do I have" → player asking
            // Example: "how many torches left?" → "torches left" → "torches". That is one word, so
            // the message counts as an item query. At most three words and under 30 characters are
            // accepted.
            String bareItem = lower.replaceAll(".*how many\\s+", "").replaceAll("[?.,!]", "").trim();
            // Strip trailing "do you have" / "left" etc. if present
            bareItem = bareItem.replaceAll("\\s+(do|does|did|have|i|we|left).*", "").trim();
            if (!bareItem.isEmpty() && bareItem.length() < 30 && bareItem.split("\\s+").length <= 3) {
                isItemQuery = true;
            }
        }
        if (isItemQuery) {
            String itemQuery = lower;
            // Extract the item by isolating the content between the count keyword
            // ("how many") and the helper verb ("do you have" / "have you got").
            // Example: "how many of the other kind do you have?" → "of the other kind"
            // Example: "how many left do you have?" → "left"
            itemQuery = itemQuery.replaceAll(".*(?:how many|what types? of|what kinds? of|what colors? of|what|how much)\\s+", "");
            // Then cuts from the helper verb onward, e.g. "how many emeralds do you have?" →
            // "emeralds".
            itemQuery = itemQuery.replaceAll("\\s*(do you have|have you got|you got|you carrying|you have|do you).*", "");
            itemQuery = itemQuery.replaceAll("[?.,!]", "").replaceAll("\\s+left\\b.*", "");
            // Strip noise words
            itemQuery = itemQuery.replaceAll("\\b(blocks?|pieces?|items?|of|different|types?|each|kinds?)\\b", "").trim();
            // Normalize plurals: "emeralds" → "emerald"
            if (itemQuery.endsWith("s") && !itemQuery.endsWith("ss")
                    && !itemQuery.endsWith("glass") && !itemQuery.endsWith("compass")
                    && !itemQuery.endsWith("shears") && !itemQuery.endsWith("rails")
                    && !itemQuery.endsWith("stairs") && !itemQuery.endsWith("leggings")
                    && !itemQuery.endsWith("boots") && !itemQuery.endsWith("pants")) {
                // Only one trailing "s" is removed, from the end of the whole phrase: "emeralds" →
                // "emerald", "oak logs" → "oak log". The listed endings are kept as they are.
                itemQuery = itemQuery.substring(0, itemQuery.length() - 1);
            }
            // An empty result, e.g. plain "what do you have?", falls through so the later blocks
            // can answer with the full inventory.
            if (!itemQuery.isEmpty()) {
                // Build a keyword list so "wood" finds all log/plank/wood
                // variants, "cobble" finds cobblestone, etc.
                java.util.List<String> searchKeys = new java.util.ArrayList<>();
                // The query itself is always the first key. The branches below only add synonyms,
                // and a repeated key is harmless.
                searchKeys.add(itemQuery);
                if (itemQuery.equals("wood") || itemQuery.equals("log") || itemQuery.equals("lumber")) {
                    searchKeys.add("log"); searchKeys.add("plank"); searchKeys.add("wood");
                } else if (itemQuery.equals("plank")) {
                    searchKeys.add("plank");
                } else if (itemQuery.equals("wool")) {
                    searchKeys.add("wool");
                } else if (itemQuery.equals("concrete") || itemQuery.equals("cement")) {
                    searchKeys.add("concrete");
                } else if (itemQuery.equals("terracotta")) {
                    searchKeys.add("terracotta");
                } else if (itemQuery.equals("dye")) {
                    searchKeys.add("dye");
                } else if (itemQuery.equals("cobble") || itemQuery.equals("cobblestone")) {
                    searchKeys.add("cobblestone"); searchKeys.add("cobble");
                } else if (itemQuery.equals("ore")) {
                    searchKeys.add("ore"); searchKeys.add("raw_");
                }
                // Full inventory scan using the keyword list; collect a per-item breakdown.
                java.util.LinkedHashMap<String, Integer> breakdown = new java.util.LinkedHashMap<>();
                int total = 0;
                for (int i = 0; i < host.getTasks().getInventory().size(); i++) {
                    class_1799 stack = host.getTasks().getInventory().getStack(i);
                    if (stack.method_7960()) continue;
                    String itemName = stack.method_7909().toString().toLowerCase();
                    for (String key : searchKeys) {
                        // Stops at the first matching key, so a stack is counted once even when
                        // several keys match its name.
                        if (itemName.contains(key.replace(" ", "_"))) {
                            String displayName = itemName.replace("_", " ");
                            breakdown.merge(displayName, stack.method_7947(), Integer::sum);
                            total += stack.method_7947();
                            break;
                        }
                    }
                }
                if (total > 0) {
                    // One distinct name gets a single line. Several names get a total plus one
                    // line per name.
                    if (breakdown.size() == 1) {
                        // single item type — concise reply
                        var only = breakdown.entrySet().iterator().next();
                        host.showSpeech("I have " + only.getValue() + " " + only.getKey() + "!", mc);
                    } else {
                        // multi-type (wool, log/plank/wood) — multi-line with breakdown
                        java.util.List<String> breakdownLines = new java.util.ArrayList<>();
                        for (var entry : breakdown.entrySet()) {
                            breakdownLines.add(entry.getValue() + "x " + entry.getKey());
                        }
                        HudMessageManager.addHudMessages(
                                PriviZaClient.cfg().companionName + ": I have " + total + " " + itemQuery.replace("_", " ") + " total:",
                                breakdownLines);
                    }
                } else {
                    host.showSpeech("I don't have any " + itemQuery.replace("_", " ") + ".", mc);
                }
                // Returns true for any non-empty query, including the "don't have any" reply.
                return true;
            }
        }
        // ── Broader "do you have" catch ──────────────────────────────────
        // !giveCmd guard — "give me a pick, you have one don't you?"
        // should not be intercepted here.
        if (!giveCmd && (lower.contains("do you have") || lower.contains("have you got"))) {
            // Reached only when the earlier blocks did not answer, e.g. a "do you have" that is
            // not flagged as a question, or "have you got". Example: "do you have iron pickaxes" →
            // "iron pickaxes" → "iron pickaxe".
            String askItem = lower
                    .replaceAll(".*(?:do you have|have you got)\\s*", "")
                    .replaceAll("\\s*(in your|in inventory|on you|with you|any(?!\\s+\\w)).*", "")
                    .replaceAll("[?.!]", "").trim();
            askItem = askItem.replaceAll("\\b(some|any|a|an|the|or)\\b", "").trim();
            if (askItem.endsWith("s") && !askItem.endsWith("ss")) {
                askItem = askItem.substring(0, askItem.length() - 1);
            }
            // "inventory" and "item" are left for the full-inventory dump below.
            if (!askItem.isEmpty() && !askItem.equals("inventory") && !askItem.equals("item")) {
                java.util.List<String> keys = new java.util.ArrayList<>();
                keys.add(askItem);
                // Metal words widen the search, so "iron pickaxe" also matches any item whose name
                // contains "iron" or "raw_iron".
                if (askItem.contains("gold"))    { keys.add("gold");    keys.add("raw_gold"); }
                if (askItem.contains("iron"))    { keys.add("iron");    keys.add("raw_iron"); }
                if (askItem.contains("diamond")) { keys.add("diamond"); }
                if (askItem.contains("coal"))    { keys.add("coal"); }
                if (askItem.contains("copper"))  { keys.add("copper");  keys.add("raw_copper"); }
                java.util.LinkedHashMap<String, Integer> found = new java.util.LinkedHashMap<>();
                int total = 0;
                for (int i = 0; i < host.getTasks().getInventory().size(); i++) {
                    class_1799 stack = host.getTasks().getInventory().getStack(i);
                    if (stack.method_7960()) continue;
                    String iName = stack.method_7909().toString().toLowerCase();
                    for (String key : keys) {
                        if (iName.contains(key.replace(" ", "_"))) {
                            found.merge(iName.replace("_", " "), stack.method_7947(), Integer::sum);
                            total += stack.method_7947();
                            break;
                        }
                    }
                }
                if (total > 0) {
                    if (found.size() == 1) {
                        var only = found.entrySet().iterator().next();
                        host.showSpeech("Yes! I have " + only.getValue() + " " + only.getKey() + ".", mc);
                    } else {
                        StringBuilder sb = new StringBuilder("Yes! I have: ");
                        for (var entry : found.entrySet()) {
                            sb.append(entry.getValue()).append("x ").append(entry.getKey()).append(", ");
                        }
                        // Trims the ", " left after the last entry.
                        host.showSpeech(sb.substring(0, sb.length() - 2), mc);
                    }
                } else {
                    host.showSpeech("No, I don't have any " + askItem.replace("_", " ") + ".", mc);
                }
                return true;
            }
        }

        // "inventory still full" — collect failure, not an inventory query.
        // MUST be checked BEFORE the general inventory query catch below, because
        // "it's still full" would otherwise match "inventory" and dump the inventory.
        if (lower.contains("inventory is still full") || lower.contains("inventory is still not")
                || lower.contains("still full") || lower.contains("still not working")
                || lower.contains("inventory is full") || lower.contains("is still full")) {
            // The raw message is logged and passed to both telemetry calls. No inventory is shown.
            NovaLogger.debugLog("PLAYER_FEEDBACK: \"" + message + "\" (context: inventory_still_full_feedback)");
            TelemetryManager.recordFeedbackWithText(message);
            TelemetryManager.recordPlayerFeedback(message);
            HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Thanks for the feedback! I'll remember that.",
                    HudMessageManager.MessageType.STATUS);
            return true;
        }

        // !giveCmd guard — "give me a stick, what do you have?"
        // should not dump the full inventory list.
        if (!giveCmd && (
                lower.contains("inventory") ||
                lower.contains("what do you have") || lower.contains("what have you got") ||
                lower.contains("what are you carrying") || lower.contains("show me what you") ||
                lower.contains("what items") || lower.contains("what is in your") ||
                lower.contains("show inventory"))) {
            // Last resort: shows the whole inventory.
            host.showInventoryChat(mc);
            return true;
        }
        // false means no pattern here claimed the message, so the caller can try other handlers.
        return false;
    }
}
