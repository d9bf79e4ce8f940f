/*
 * Builds and runs a two-tab screen for the companion. The inventory tab shows equipment slots, a
 * carry grid and the player's own inventory side by side, with command, mode, model and key
 * controls; the stats tab shows counters and toggles. method_25426 sizes the panel and, for the
 * inventory tab, records each slot's position, type and id in parallel arrays that drawing,
 * tooltips and click handling all walk, so layout or tab changes must go through rebuildUI. Mouse
 * buttons and keys are polled in the render method and turned into one action per press. A held
 * item lives in cursorStack between clicks; changes to the player's inventory run as tasks on the
 * integrated server, and clicks wait for them.
 */
package com.priviza.client;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.companion.CompanionManager;
import com.priviza.tasks.TaskExecutor;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1661;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.glfw.GLFW;

public class CompanionMenuScreen extends class_437 {

    /**
     * Supplies the task executor, active state, current mode and the text-command path used by
     * both tabs.
     */
    private final CompanionManager mgr;
    private class_342 cmdInput;
    /**
     * Side length of one slot square in pixels; grid spacing and every slot hit box use it, so
     * changing it moves all grids.
     */
    private static final int S = 18;
    /**
     * 0 shows the inventory tab and any other value the stats tab; the tab buttons set it and then
     * rebuild.
     */
    private int currentTab = 0;
    /**
     * Set by the first click on the API button; while true, the command field collects a key
     * instead of a command, and Enter or a second API click stores it.
     */
    private boolean apiKeyMode = false;
    /**
     * The stack picked up by a click and held between clicks; it starts empty and is drawn under
     * the mouse each frame.
     */
    private class_1799 cursorStack = class_1799.field_8037;

    /**
     * Panel rectangle, recomputed from the window size on each init.
     */
    private int px, py, pw, ph;

    // type 0=equip, 1=nova carry, 2=player inventory
    private static final int MAX_SLOTS = 120;
    /**
     * Parallel arrays indexed 0..sCnt-1 hold each slot's top-left corner, type, id within its
     * store and optional label. A 380x330 panel, for example, fills 90 entries (18 equipment, 36
     * carry, 27 main player, 9 hotbar), well under MAX_SLOTS; reg drops any beyond it.
     */
    private final int[] sX = new int[MAX_SLOTS], sY = new int[MAX_SLOTS];
    private final int[] sType = new int[MAX_SLOTS];
    private final int[] sId = new int[MAX_SLOTS];
    private final String[] sLabel = new String[MAX_SLOTS];
    private int sCnt = 0;

    // Layout coordinates
    private int equipY, toolX, supX, armX, barX, barW;
    /**
     * Grid top row, the left edges of the companion and player grids, and the carry row count are
     * set in buildInvTab and read by drawInv.
     */
    private int gridY;
    private int ngx, pgx, carryRows;

    public CompanionMenuScreen(CompanionManager mgr) {
        super(class_2561.method_30163("AI Companion"));
        this.mgr = mgr;
    }

    /**
     * Appends one slot; index order is also hit-test order, so the first registered square under
     * the mouse wins.
     */
    private void reg(int x, int y, int type, int id, String label) {
        if (sCnt >= MAX_SLOTS) return; // bounds check
        sX[sCnt] = x; sY[sCnt] = y;
        sType[sCnt] = type; sId[sCnt] = id;
        sLabel[sCnt] = label; sCnt++;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Resetting the count lets a rebuild re-register from index 0 instead of appending
        // duplicates.
        sCnt = 0;
        // Wider panel to fit both Nova slots and player inventory side by side
        int contentW = 9 * S * 2 + 12; // 336px (Nova 162 + player 162 + divider 12)
        int equipW = 114;
        int minW = Math.max(contentW + 24, equipW + 100);
        // Example: an 854x480 window gives minW = max(360, 214) = 360, pw = min(380, 400, 814) =
        // 380 and ph = min(330, 420) = 330, centred at px = 237, py = 75.
        pw = Math.min(Math.min(minW + 20, 400), field_22789 - 40);
        ph = Math.min(330, field_22790 - 60);
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;

        // The active tab's label is bold and highlighted; each tab button only sets currentTab and
        // rebuilds, which re-runs this method.
        method_37063(class_4185.method_46430(class_2561.method_30163(currentTab == 0 ? "\u00A7b\u00A7lInventory" : "\u00A77Inventory"),
            b -> { currentTab = 0; rebuildUI(); }).method_46434(px + 4, py + 3, 56, 12).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_30163(currentTab == 1 ? "\u00A7b\u00A7lStats" : "\u00A77Stats"),
            b -> { currentTab = 1; rebuildUI(); }).method_46434(px + 62, py + 3, 32, 12).method_46431());

        if (currentTab == 0) buildInvTab(); else buildStatsTab();
    }

    private void buildInvTab() {
        // The three equipment columns share rows 19 pixels apart, all measured from equipY.
        equipY = py + 30;

        // ── Equipment column positions ──
        toolX = px + 8;
        // tSlots and tN are read in pairs, left then right column per row, so row 0 holds ids 4
        // and 19 labelled Pick and Misc; both arrays must keep the same length and order.
        int[] tSlots = {4, 19, 6, 0, 5, 7, 1, 2};
        String[] tN = {"Pick","Misc","Axe","Sword","Shovel","Hoe","Shield","Bow"};
        for (int r = 0; r < 4; r++) {
            reg(toolX, equipY + r * 19, 0, tSlots[r*2], tN[r*2]);
            reg(toolX + S + 1, equipY + r * 19, 0, tSlots[r*2+1], tN[r*2+1]);
        }

        // Each column block is two slots plus a 10 pixel gap wide (2*18+10 = 46), so with toolX at
        // px+8 the supply column starts at px+54 and the armour column at px+100.
        supX = toolX + 2*S + 10;
        int[] supSlots = {3, 8, 9, 15, 18, 17};
        String[] sN = {"Arrows","Torches","Food","Totem","Misc","Rockets"};
        for (int r = 0; r < 3; r++) {
            reg(supX, equipY + r * 19, 0, supSlots[r*2], sN[r*2]);
            reg(supX + S + 1, equipY + r * 19, 0, supSlots[r*2+1], sN[r*2+1]);
        }

        armX = supX + 2*S + 10;
        int[] aSlots = {11, 12, 13, 14};
        String[] aN = {"Helmet", "Chest", "Legs", "Boots"};
        for (int i = 0; i < 4; i++) {
            reg(armX, equipY + i * 19, 0, aSlots[i], aN[i]);
        }

        // Bars start one slot plus 12 pixels right of the armour column, with width capped at 80
        // and floored at 30; with 250 pixels to the panel edge, barW = min(80, 226) = 80.
        barX = armX + S + 12;
        barW = Math.min(80, px + pw - barX - 24);
        if (barW < 30) barW = 30;

        // ── Dual grid: Nova left, Player right ──
        gridY = equipY + 4 * 19 + 10; // below equipment with gap

        // Two nine-slot grids of 162 pixels plus a 12 pixel gap give 336; with pw = 380 the
        // companion grid starts 22 pixels in and the player grid 174 pixels after it.
        int totalGridW = 9 * S * 2 + 12; // Nova grid + gap + Player grid
        ngx = px + (pw - totalGridW) / 2; // center both grids
        pgx = ngx + 9 * S + 12; // player grid right of nova

        // Height left above the 82 pixel band kept for the bottom controls. With ph = 330, gridY
        // is py+116, so availH = 132; 132/18 = 7 is clamped to 4 carry rows, and the shrink loop
        // keeps 4 because max(72, 75) fits.
        int availH = py + ph - 82 - gridY;
        int playerRows = 3;
        int playerGridH = 4 * S + 3;
        carryRows = Math.min(4, Math.max(2, availH / S));
        while (carryRows > 1 && Math.max(carryRows * S, playerGridH) > availH) carryRows--;

        // Nova carry grid (left side)
        for (int r = 0; r < carryRows; r++)
            for (int c = 0; c < 9; c++)
                reg(ngx + c*S, gridY + r*S, 1, r*9+c, null);

        // Player inventory grid (right side)
        // Main rows (up to 3, fewer if the hotbar would not fit)
        while (playerRows > 1 && gridY + playerRows * S + 3 + S > py + ph - 82) playerRows--;
        // Main player rows use ids 9 + r*9 + c, so three rows cover 9 to 35. The loop above drops
        // rows while main rows, a 3 pixel gap and the hotbar would reach the bottom band.
        for (int r = 0; r < playerRows; r++) {
            for (int c = 0; c < 9; c++)
                reg(pgx + c*S, gridY + r*S, 2, 9 + r*9+c, null);
        }
        // Hotbar row (offset by 3px)
        int hotbarY = gridY + playerRows * S + 3;
        // Hotbar ids are 0 to 8, matching the test in drawInv that colours ids below 9
        // differently.
        for (int c = 0; c < 9; c++)
            reg(pgx + c*S, hotbarY, 2, c, null);

        // ── Bottom controls (responsive to panel size) ──
        int bottomMargin = Math.max(2, (int)(ph * 0.01));
        // Control rows step upward from the command line. With ph = 330: margin = max(2, 3) = 3
        // and rowGap = max(14, 18) = 18, so cmdY = py+313, mode buttons py+295, key row py+277 and
        // licence row py+259.
        int rowGap = Math.max(14, (int)(ph * 0.055));
        int cmdY = py + ph - 14 - bottomMargin;
        int btnY = cmdY - rowGap;
        int keyY = btnY - rowGap;
        int licY = keyY - rowGap;

        // Leaves room on the right for the send, Gear and X buttons.
        int iw = pw - 80;
        cmdInput = new class_342(field_22793, px+6, cmdY, iw, 12, class_2561.method_30163(""));
        cmdInput.method_1880(200);
        cmdInput.method_47404(class_2561.method_30163("\u00A77Cmd..."));
        method_37063(cmdInput);
        // Sends the trimmed text as a companion command and closes the screen; an empty field does
        // nothing.
        method_37063(class_4185.method_46430(class_2561.method_30163("\u00A7a>"), b -> {
            String cmd = cmdInput.method_1882().trim();
            if (!cmd.isEmpty()) { mgr.handleTextCommand(cmd, field_22787); method_25419(); }
        }).method_46434(px+8+iw, cmdY, 18, 12).method_46431());
        // Asks the companion inventory to equip everything it can, then rebuilds; without an
        // executor it only rebuilds.
        method_37063(class_4185.method_46430(class_2561.method_30163("\u00A7eGear"), b -> {
            if (mgr.getTaskExecutor() != null) {
                mgr.getTaskExecutor().getInventory().autoEquipAll();
            }
            rebuildUI();
        }).method_46434(px+pw-48, cmdY, 28, 12).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_30163("\u00A77X"), b -> method_25419()).method_46434(px+pw-16, cmdY, 14, 12).method_46431());

        BehaviorMode[] modes = BehaviorMode.values();
        // Mode buttons are 30 pixels apart, so only as many modes as fit in pw-10 are shown, in
        // enum order (pw = 380 allows 12), and the row is centred on that count.
        int mCnt = Math.min(modes.length, (pw - 10) / 30);
        int bx = px + (pw - mCnt*30) / 2;
        for (int i = 0; i < mCnt; i++) {
            BehaviorMode m = modes[i];
            // Each label is the mode's colour code plus at most its first three display
            // characters; a click sends a switch command by display name and closes the screen.
            method_37063(class_4185.method_46430(
                class_2561.method_30163(m.colorCode + m.displayName.substring(0, Math.min(3, m.displayName.length()))),
                b -> { mgr.handleTextCommand("Switch to " + m.displayName + " mode.", field_22787); method_25419(); }
            ).method_46434(bx + i*30, btnY, 28, 12).method_46431());
        }

        // When the trial manager reports GPT access the key button is hidden and the model button
        // takes the full row; a missing manager counts as no access.
        boolean playerHasGPT = PriviZaClient.trialManager != null
            && PriviZaClient.trialManager.hasGPTAccess();

        if (!playerHasGPT) {
            String keyStatus = PriviZaClient.config.hasApiKey()
                ? "\u00A7a" + PriviZaClient.config.getMaskedApiKey() : "\u00A7c(click to set key)";
            method_37063(class_4185.method_46430(class_2561.method_30163("\u00A77API: " + keyStatus), b -> {
                // The first click arms key entry and clears the field; the next click stores the
                // field only if it starts with sk-, otherwise key mode stays on. Storing clears
                // the field, leaves key mode and rebuilds so the masked key appears.
                if (apiKeyMode) { String newKey = cmdInput.method_1882().trim(); if (!newKey.isEmpty() && newKey.startsWith("sk-")) { PriviZaClient.config.setApiKey(newKey); cmdInput.method_1852(""); apiKeyMode = false; rebuildUI(); } }
                else { apiKeyMode = true; cmdInput.method_1852(""); cmdInput.method_47404(class_2561.method_30163("\u00A77Paste API key (sk-...) then click API")); }
            }).method_46434(px+6, keyY, pw/2-8, 12).method_46431());
            String[] models = {"gpt-4o-mini", "gpt-4o", "gpt-4-turbo", "gpt-3.5-turbo"};
            method_37063(class_4185.method_46430(class_2561.method_30163("\u00A77AI: \u00A7f" + PriviZaClient.config.aiModel), b -> {
                // Cycles to the next of four model names, wrapping from the last to the first; a
                // stored name not in the list counts as index 0, so it jumps to the second entry.
                // The choice is saved before rebuilding so the label follows.
                int idx = 0; for (int i = 0; i < models.length; i++) if (models[i].equals(PriviZaClient.config.aiModel)) { idx = i; break; }
                PriviZaClient.config.aiModel = models[(idx+1) % models.length]; PriviZaClient.config.save(); rebuildUI();
            }).method_46434(px+pw/2, keyY, pw/2-8, 12).method_46431());
        } else {
            String[] models = {"gpt-4o-mini", "gpt-4o", "gpt-4-turbo", "gpt-3.5-turbo"};
            method_37063(class_4185.method_46430(class_2561.method_30163("\u00A77AI: \u00A7f" + PriviZaClient.config.aiModel + " \u00A7a(GPT included)"), b -> {
                int idx = 0; for (int i = 0; i < models.length; i++) if (models[i].equals(PriviZaClient.config.aiModel)) { idx = i; break; }
                PriviZaClient.config.aiModel = models[(idx+1) % models.length]; PriviZaClient.config.save(); rebuildUI();
            }).method_46434(px+6, keyY, pw-14, 12).method_46431());
        }

        String licStatus = PriviZaClient.trialManager != null
            ? PriviZaClient.trialManager.getLicenseType() + " \u2014 " + PriviZaClient.trialManager.getRemainingTime() : "Unknown";
        // A button with an empty action that only displays licence type and remaining time, or
        // Unknown without a trial manager.
        method_37063(class_4185.method_46430(class_2561.method_30163("\u00A77" + licStatus), b -> {})
            .method_46434(px+6, licY, pw-14, 12).method_46431());
    }

    private void buildStatsTab() {
        // Stats-tab buttons sit in one row 13 pixels above the panel bottom; the stats themselves
        // are drawn each frame by drawStats.
        int by = py + ph - 13;
        TaskExecutor te = mgr.getTaskExecutor();
        // Flips the executor's food mode between RP and ADVENTURE and rebuilds so the label
        // follows; without an executor a click does nothing.
        method_37063(class_4185.method_46430(
            class_2561.method_30163(te != null && te.getFoodMode() == TaskExecutor.FoodMode.RP ? "\u00A7dRP" : "\u00A7aAdv"),
            b -> { if (te != null) { te.setFoodMode(te.getFoodMode() == TaskExecutor.FoodMode.RP ? TaskExecutor.FoodMode.ADVENTURE : TaskExecutor.FoodMode.RP); rebuildUI(); } }
        ).method_46434(px + 6, by, 26, 12).method_46431());

        // Feeding goes through the same text-command path as typed commands, and the screen stays
        // open.
        method_37063(class_4185.method_46430(class_2561.method_30163("\u00A7eFeed"), b -> mgr.handleTextCommand("eat something", field_22787))
            .method_46434(px + 36, by, 28, 12).method_46431());

        boolean telOn = PriviZaClient.config.telemetryEnabled;
        // Flips the telemetry flag, saves the config and rebuilds so the label colour matches.
        method_37063(class_4185.method_46430(class_2561.method_30163(telOn ? "\u00A7aTelem" : "\u00A7cTelem"),
            b -> { PriviZaClient.config.telemetryEnabled = !PriviZaClient.config.telemetryEnabled; PriviZaClient.config.save(); rebuildUI(); }
        ).method_46434(px + 68, by, 34, 12).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_30163("\u00A77X"), b -> method_25419()).method_46434(px + pw - 16, by, 14, 12).method_46431());
    }

    /** Handle mouse click. Returns true if handled. */
    public boolean handleMouseClick(double mx, double my, int btn) {
        // Only the inventory tab with an active companion and an executor takes clicks; otherwise
        // this returns false.
        if (currentTab != 0 || !mgr.isActive() || mgr.getTaskExecutor() == null) return false;
        CompanionInventory inv = mgr.getTaskExecutor().getInventory();

        for (int i = 0; i < sCnt; i++) {
            // Coordinates are truncated to ints and tested against each square in registration
            // order; the first hit is handled and no later square is checked.
            if ((int)mx >= sX[i] && (int)mx < sX[i]+S && (int)my >= sY[i] && (int)my < sY[i]+S) {
                // Shift+click: transfer between Nova and player inventory
                long windowHandle = class_310.method_1551().method_22683().method_4490();
                // Shift is read straight from the window because the polled clicks from the render
                // method carry no modifier flags.
                boolean shiftHeld = GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS;

                if (shiftHeld) {
                    if (sType[i] == 2) {
                        // Shift+click player slot → move to Nova carry
                        shiftTransferToNova(sId[i], inv);
                    } else if (sType[i] == 1) {
                        // Shift+click Nova carry slot → move to player inventory
                        shiftTransferToPlayer(sId[i], inv);
                    } else if (sType[i] == 0) {
                        // Shift+click equip slot → move to player inventory
                        shiftEquipToPlayer(sId[i], inv);
                    }
                    // Any shift-click on a slot counts as handled, even when nothing moves, and it
                    // never touches cursorStack.
                    return true;
                }

                // Left click = pick up / place / swap (supports stacking)
                // Right click = pick up half / place 1
                if (sType[i] == 2) {
                    clickPlayerSlot(sId[i], btn);
                } else {
                    clickNovaSlot(inv, sType[i], sId[i], btn);
                }
                return true;
            }
        }
        return false;
    }

    private void clickNovaSlot(CompanionInventory inv, int type, int id, int btn) {
        // Equipment ids read the equipped set; carry ids at or past inv.size() read as the empty
        // stack, so extra grid squares behave as empty.
        class_1799 slot = type == 0 ? inv.getEquipped(id) : (id < inv.size() ? inv.getStack(id) : class_1799.field_8037);
        if (btn == 0) { // Left
            if (cursorStack.method_7960()) {
                if (!slot.method_7960()) {
                    // The slot's stack goes to the cursor and the slot is then cleared through the
                    // inventory.
                    cursorStack = slot.method_7972();
                    if (type == 0) inv.clearEquipSlot(id); else inv.clearSlot(id);
                }
            } else if (type == 0) {
                // Equipment slot — must match item type
                if (!isValidForEquipSlot(id, cursorStack)) return; // reject wrong item
                if (slot.method_7960()) {
                    inv.forceEquipSlot(id, cursorStack);
                    cursorStack = class_1799.field_8037;
                } else {
                    // The old item is taken before forceEquipSlot overwrites the slot, and then
                    // handed to the cursor.
                    class_1799 old = slot.method_7972();
                    inv.forceEquipSlot(id, cursorStack);
                    cursorStack = old;
                }
            } else {
                // Carry slot — supports stacking and swapping
                if (slot.method_7960()) {
                    // Empty slot: place item
                    inv.setCarrySlot(id, cursorStack);
                    cursorStack = class_1799.field_8037;
                } else if (class_1799.method_31577(slot, cursorStack)) {
                    // Same item: merge stacks
                    int xf = Math.min(slot.method_7914() - slot.method_7947(), cursorStack.method_7947());
                    slot.method_7933(xf);
                    cursorStack.method_7934(xf);
                    // An emptied cursor is replaced by the shared empty constant, so drawing and
                    // the close handler see no held item.
                    if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
                } else {
                    // Different item: swap
                    class_1799 old = slot.method_7972();
                    inv.setCarrySlot(id, cursorStack);
                    cursorStack = old;
                }
            }
        } else if (btn == 1) { // Right
            // With an empty cursor, right-click picks up half from any companion slot; placing a
            // single item works only on carry slots, so while holding something, right-clicks on
            // equipment slots do nothing.
            if (cursorStack.method_7960() && !slot.method_7960()) {
                // Pick up half
                int half = Math.max(1, slot.method_7947() / 2);
                cursorStack = slot.method_7972();
                cursorStack.method_7939(half);
                slot.method_7934(half);
                if (slot.method_7960()) {
                    if (type == 0) inv.clearEquipSlot(id); else inv.clearSlot(id);
                }
            } else if (!cursorStack.method_7960() && type == 1) {
                if (slot.method_7960()) {
                    // Place 1
                    class_1799 one = cursorStack.method_7972();
                    one.method_7939(1);
                    inv.setCarrySlot(id, one);
                    cursorStack.method_7934(1);
                    if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
                } else if (class_1799.method_31577(slot, cursorStack)) {
                    // A full matching slot takes nothing, and a different item blocks placement;
                    // right-click never swaps.
                    if (slot.method_7947() < slot.method_7914()) {
                        slot.method_7933(1);
                        cursorStack.method_7934(1);
                        if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
                    }
                }
            }
        }
    }

    /** Check if an item is valid for the given equipment slot. */
    private boolean isValidForEquipSlot(int slotId, class_1799 stack) {
        // The empty stack passes for every slot id.
        if (stack.method_7960()) return true; // emptying is always OK
        // Several slots match on substrings of the lowercased string form of the item, so any item
        // whose name contains the word qualifies.
        String n = stack.method_7909().toString().toLowerCase();
        class_1792 item = stack.method_7909();

        return switch (slotId) {
            case 0 -> CompanionEntity.isSword(item); // Sword
            case 1 -> item instanceof class_1819; // Shield
            case 2 -> (item instanceof class_1753) || (item instanceof class_1764); // Bow
            case 3 -> n.contains("arrow"); // Arrows
            case 4 -> CompanionEntity.isPickaxe(item); // Pickaxe
            case 5 -> CompanionEntity.isShovel(item); // Shovel
            case 6 -> CompanionEntity.isAxe(item); // Axe
            case 7 -> CompanionEntity.isHoe(item); // Hoe
            case 8 -> n.contains("torch"); // Torches
            case 9 -> CompanionInventory.isFoodItem(n); // Food
            // && binds tighter than ||, so an armour piece of the right kind passes, and so does
            // any item whose name contains the word, armour or not.
            case 11 -> CompanionEntity.isArmor(item) && CompanionEntity.getArmorSlotType(item).equals("helmet") || n.contains("helmet"); // Helmet
            case 12 -> CompanionEntity.isArmor(item) && CompanionEntity.getArmorSlotType(item).equals("chestplate") || n.contains("chestplate"); // Chest
            case 13 -> CompanionEntity.isArmor(item) && CompanionEntity.getArmorSlotType(item).equals("leggings") || n.contains("leggings"); // Legs
            case 14 -> CompanionEntity.isArmor(item) && CompanionEntity.getArmorSlotType(item).equals("boots") || n.contains("boots"); // Boots
            case 15 -> n.contains("totem"); // Totem
            case 17 -> n.contains("firework") || n.contains("rocket"); // Firework
            // Ids with no case, including 10, 16, 18 and 19, reject every non-empty stack.
            default -> false;
        };
    }

    /**
     * Click on a player inventory slot — directly manipulates the player inventory
     * through the integrated server.
     */
    private void clickPlayerSlot(int slot, int btn) {
        class_310 mc = field_22787;
        // Needs both a local player and an integrated server; without them the click is ignored
        // and the cursor keeps its item.
        if (mc == null || mc.field_1724 == null || mc.method_1576() == null) return;

        // Use the server to modify the player inventory directly (singleplayer)
        MinecraftServer server = mc.method_1576();
        // The name is captured here so the server task can find the matching server player by a
        // plain string.
        String pn = mc.field_1724.method_7334().name();
        // The body runs on the server thread and this click waits for it, so cursorStack is never
        // changed on two threads at once and the next click, frame or close sees the result.
        CompletableFuture.runAsync(() -> {
            class_3222 sp = server.method_3760().method_14566(pn);
            // If no server player has that name the task ends and the cursor is unchanged.
            if (sp == null) return;
            class_1661 pi = sp.method_31548();

            if (cursorStack.method_7960()) {
                // Pick up from slot
                class_1799 ps = pi.method_5438(slot);
                if (!ps.method_7960()) {
                    // Pickup moves the slot's stack to the cursor, then empties that slot in the
                    // server player's inventory.
                    cursorStack = ps.method_7972();
                    pi.method_5447(slot, class_1799.field_8037);
                }
            } else {
                // Place/swap/stack into slot
                class_1799 ps = pi.method_5438(slot);
                if (ps.method_7960()) {
                    pi.method_5447(slot, cursorStack.method_7972());
                    cursorStack = class_1799.field_8037;
                } else if (class_1799.method_31577(ps, cursorStack)) {
                    // Stack same items
                    int toAdd = Math.min(ps.method_7914() - ps.method_7947(), cursorStack.method_7947());
                    ps.method_7933(toAdd);
                    cursorStack.method_7934(toAdd);
                    if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
                } else {
                    // Swap different items
                    class_1799 old = ps.method_7972();
                    // A swap writes the cursor's stack into the slot and hands the previous
                    // contents to the cursor.
                    pi.method_5447(slot, cursorStack.method_7972());
                    cursorStack = old;
                }
            }
        }, server::execute).join();
    }

    /** Shift+click player slot → move item to Nova carry inventory. */
    private void shiftTransferToNova(int playerSlot, CompanionInventory inv) {
        class_310 mc = field_22787;
        if (mc == null || mc.field_1724 == null || mc.method_1576() == null) return;
        CompletableFuture.runAsync(() -> {
            // The server player is resolved inside the task, on the server thread, by the client
            // player's name.
            class_3222 sp = mc.method_1576().method_3760().method_14566(mc.field_1724.method_7334().name());
            if (sp == null) return;
            class_1799 ps = sp.method_31548().method_5438(playerSlot);
            if (!ps.method_7960()) {
                // Whatever insert returns as not placed is written back to the player slot, so a
                // partial insert leaves the rest there and a full insert empties the slot.
                class_1799 left = inv.insert(ps.method_7972());
                if (left.method_7960()) sp.method_31548().method_5447(playerSlot, class_1799.field_8037);
                else sp.method_31548().method_5447(playerSlot, left);
            }
        }, mc.method_1576()::execute).join();
    }

    /** Shift+click Nova carry slot → move item to player inventory. */
    private void shiftTransferToPlayer(int carrySlot, CompanionInventory inv) {
        // Out-of-range ids and empty carry slots end the transfer before any server work is
        // scheduled.
        if (carrySlot >= inv.size()) return;
        class_1799 ns = inv.getStack(carrySlot);
        if (ns.method_7960()) return;
        class_310 mc = field_22787;
        if (mc == null || mc.field_1724 == null || mc.method_1576() == null) return;
        // tt fixes the item and count to move; the server task fills from it and then updates the
        // carry slot from what remains.
        class_1799 tt = ns.method_7972();
        CompletableFuture.runAsync(() -> {
            class_3222 sp = mc.method_1576().method_3760().method_14566(mc.field_1724.method_7334().name());
            if (sp == null) return;
            class_1661 pi = sp.method_31548();
            int rem = tt.method_7947();
            // The first pass tops up matching stacks across indices 0 to 35 in order; the second
            // puts everything left into the first empty one. Example: 50 items with a matching
            // stack at 40 of 64 adds 24, then 26 go to the first empty slot and the carry slot is
            // cleared.
            for (int i = 0; i < 36 && rem > 0; i++) {
                class_1799 ps = pi.method_5438(i);
                if (class_1799.method_31577(ps, tt)) {
                    int add = Math.min(ps.method_7914() - ps.method_7947(), rem);
                    ps.method_7933(add); rem -= add;
                }
            }
            for (int i = 0; i < 36 && rem > 0; i++) {
                if (pi.method_5438(i).method_7960()) { class_1799 g = tt.method_7972(); g.method_7939(rem); pi.method_5447(i, g); rem = 0; }
            }
            // If no slot was empty, the carry slot's count is set to the amount still left.
            if (rem <= 0) inv.clearSlot(carrySlot); else ns.method_7939(rem);
        }, mc.method_1576()::execute).join();
    }

    /** Shift+click equip slot → move item to player inventory. */
    private void shiftEquipToPlayer(int equipSlot, CompanionInventory inv) {
        class_1799 es = inv.getEquipped(equipSlot);
        // An empty equipment slot, or a missing player or server, ends the call before scheduling
        // anything.
        if (es.method_7960()) return;
        class_310 mc = field_22787;
        if (mc == null || mc.field_1724 == null || mc.method_1576() == null) return;
        class_1799 tt = es.method_7972();
        CompletableFuture.runAsync(() -> {
            class_3222 sp = mc.method_1576().method_3760().method_14566(mc.field_1724.method_7334().name());
            if (sp == null) return;
            // Equipment moves whole into the first empty slot of indices 0 to 35, without merging
            // into matching stacks; if none is empty, both inventories stay as they were.
            for (int i = 0; i < 36; i++) {
                if (sp.method_31548().method_5438(i).method_7960()) {
                    sp.method_31548().method_5447(i, tt);
                    inv.clearEquipSlot(equipSlot);
                    return;
                }
            }
        }, mc.method_1576()::execute).join();
    }

    @Override
    public void method_25419() {
        // Return cursor stack to Nova
        if (!cursorStack.method_7960()) {
            // The cursor stack goes back to the companion inventory before the screen closes; what
            // does not fit goes to the player, and the cursor is emptied.
            class_1799 left = mgr.getTaskExecutor() != null ? mgr.getTaskExecutor().getInventory().insert(cursorStack) : cursorStack;
            class_310 mc = field_22787;
            if (left != null && !left.method_7960() && mc != null && mc.field_1724 != null && mc.method_1576() != null) {
                class_1799 give = left.method_7972();
                String pn = mc.field_1724.method_7334().name();
                MinecraftServer server = mc.method_1576();
                // The give is queued on the server thread and not awaited, so the close goes on at
                // once; the stack and player name are captured beforehand.
                server.execute(() -> {
                    class_3222 sp = server.method_3760().method_14566(pn);
                    if (sp != null) sp.method_31548().method_7398(give);
                });
            }
            cursorStack = class_1799.field_8037;
        }
        super.method_25419();
    }

    /**
     * Button states from the previous frame; a click fires only on the frame a button goes from up
     * to down, so holding a button does not repeat it.
     */
    private boolean wasMouseDown = false;
    private boolean wasRightDown = false;
    /**
     * Frames since the screen was created and whether G has been seen up; together they keep G
     * from closing the screen until it has been released and more than five frames have passed.
     */
    private int openFrameCount = 0;
    private boolean gKeyWasReleased = false;

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Dark background overlay
        ctx.method_25294(0, 0, field_22789, field_22790, 0x88000000);

        // Solid background
        ctx.method_25294(px, py, px+pw, py+ph, 0xEC0E0E1C);
        ctx.method_25294(px, py, px+pw, py+2, 0xFF00BBFF); // cyan accent

        if (currentTab == 0) drawInv(ctx, mx, my);
        else drawStats(ctx);

        // Widgets draw over the panel and slots, and the cursor stack and tooltip are drawn after
        // them so they appear on top.
        super.method_25394(ctx, mx, my, delta);

        // Draw cursor stack
        if (!cursorStack.method_7960()) {
            ctx.method_51427(cursorStack, mx-8, my-8);
            ctx.method_51431(field_22793, cursorStack, mx-8, my-8);
        }

        // Slot label tooltip on hover (inventory tab only)
        if (currentTab == 0) drawTooltip(ctx, mx, my);

        // Handle mouse clicks via polling
        long handle = field_22787.method_22683().method_4490();
        boolean leftDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean rightDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;

        // Clicks are polled after drawing, using this frame's mouse position, so a press is
        // handled against the layout just drawn.
        if (leftDown && !wasMouseDown) handleMouseClick(mx, my, 0);
        if (rightDown && !wasRightDown) handleMouseClick(mx, my, 1);
        wasMouseDown = leftDown;
        wasRightDown = rightDown;

        // Handle Escape and G to close, Enter to submit (all polled; G with guards)
        boolean escDown = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;
        boolean gDown = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_G) == GLFW.GLFW_PRESS;
        boolean enterDown = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_ENTER) == GLFW.GLFW_PRESS;

        openFrameCount++;
        if (!gDown) gKeyWasReleased = true; // G must be released at least once after open

        if (escDown) {
            method_25419();
        } else if (gDown && gKeyWasReleased && openFrameCount > 5 && (cmdInput == null || !cmdInput.method_25370())) {
            method_25419();
        } else if (enterDown && cmdInput != null) {
            String c = cmdInput.method_1882().trim();
            // Enter is polled, not edge-detected: in key mode a valid sk- key is saved and the
            // cleared field makes later frames do nothing, while text without that prefix is kept
            // and checked again each frame. Otherwise non-empty text is sent as a command and the
            // screen closes.
            if (apiKeyMode) { if (c.startsWith("sk-")) { PriviZaClient.config.setApiKey(c); cmdInput.method_1852(""); apiKeyMode = false; rebuildUI(); } }
            else if (!c.isEmpty()) { mgr.handleTextCommand(c, field_22787); method_25419(); }
        }
    }

    private void drawInv(class_332 ctx, int mx, int my) {
        // Without an active companion and executor only a hint is drawn; the registered slots are
        // neither drawn nor clickable.
        if (!mgr.isActive() || mgr.getTaskExecutor() == null) {
            ctx.method_51433(field_22793, "Not summoned - press Y", px+60, py+60, 0xFF666666, false);
            return;
        }

        TaskExecutor te = mgr.getTaskExecutor();
        CompanionInventory inv = te.getInventory();
        BehaviorMode mode = mgr.getCurrentMode();
        int hp = te.getNovaHealth();
        int hg = te.getHungerLevel();

        // HP bar
        int by1 = equipY + 6;
        ctx.method_25294(barX+14, by1+1, barX+14+barW, by1+7, 0xFF1a1a1a);
        // HP fill is barW * hp / 100, capped at barW: with barW 80 and hp 75 it is 60 pixels;
        // values above 50 use a different colour.
        ctx.method_25294(barX+14, by1+1, barX+14+Math.min((int)(barW*hp/100f), barW), by1+7, hp>50 ? 0xFFCC2222 : 0xFFFF2222);

        // FD bar
        int by2 = by1+16;
        ctx.method_25294(barX+14, by2+1, barX+14+barW, by2+7, 0xFF1a1a1a);
        // Food is scaled out of 20 without a cap; thresholds 14, 8 and 4 pick one of four colours,
        // so 10 falls in the second band.
        int hc = hg>14 ? 0xFF44AA44 : hg>8 ? 0xFFBBAA00 : hg>4 ? 0xFFFF8800 : 0xFFFF3333;
        ctx.method_25294(barX+14, by2+1, barX+14+(int)(barW*hg/20f), by2+7, hc);

        // Divider line between Nova and player grids
        int divX = ngx + 9*S + 5;
        // The divider sits inside the 12 pixel gap between the grids and spans only the carry
        // rows.
        ctx.method_25294(divX, gridY - 4, divX + 1, gridY + carryRows * S, 0x33ffffff);

        // Render all slots
        for (int i = 0; i < sCnt; i++) {
            // Get the right item stack based on slot type
            class_1799 stack;
            // Each square reads the store its type names; player squares go through getPlayerItem
            // to the client's player, while clicks change the server player.
            if (sType[i] == 0) {
                stack = inv.getEquipped(sId[i]);
            } else if (sType[i] == 1) {
                stack = sId[i] < inv.size() ? inv.getStack(sId[i]) : class_1799.field_8037;
            } else {
                stack = getPlayerItem(sId[i]);
            }

            boolean eq = sType[i] == 0;
            boolean pl = sType[i] == 2;
            boolean hb = pl && sId[i] < 9; // hotbar
            boolean hov = mx >= sX[i] && mx < sX[i]+S && my >= sY[i] && my < sY[i]+S;

            // Colours depend on four kinds of square (equipment, player hotbar, other player slots
            // and carry slots) and on hover.
            int bg = eq ? (hov ? 0x66443366 : 0x44221133)
                        : pl ? (hb ? (hov ? 0x55336644 : 0x40223322) : (hov ? 0x55224422 : 0x30181828))
                             : (hov ? 0x55444466 : 0x38181828);
            int bdr = eq ? (hov ? 0xAADDAA44 : 0x44886622)
                         : pl ? (hb ? (hov ? 0xAA88DD88 : 0x55558844) : (hov ? 0x7788AA88 : 0x28444455))
                              : (hov ? 0x77AAAAFF : 0x28444455);

            ctx.method_25294(sX[i], sY[i], sX[i]+S, sY[i]+S, bg);
            // Four one-pixel strips draw the border inside the slot square.
            ctx.method_25294(sX[i], sY[i], sX[i]+S, sY[i]+1, bdr);
            ctx.method_25294(sX[i], sY[i]+S-1, sX[i]+S, sY[i]+S, bdr);
            ctx.method_25294(sX[i], sY[i], sX[i]+1, sY[i]+S, bdr);
            ctx.method_25294(sX[i]+S-1, sY[i], sX[i]+S, sY[i]+S, bdr);

            if (stack != null && !stack.method_7960()) {
                ctx.method_51427(stack, sX[i]+1, sY[i]+1);
                ctx.method_51431(field_22793, stack, sX[i]+1, sY[i]+1);
            }
        }

        // Labels
        String modeText = "Nova [" + mode.displayName + "]";
        boolean isAdmin = PriviZaClient.companionManager != null && PriviZaClient.companionManager.isAdminMode();
        if (isAdmin) {
            modeText += " \u00A7c[ADMIN]"; // Red = admin
        }
        if (PriviZaClient.trialManager != null && !PriviZaClient.trialManager.isActivated()) {
            modeText += " \u00A7e[TRIAL: " + PriviZaClient.trialManager.getRemainingTime() + "]";
        }
        int headerX = px + 100;
        int maxHeaderW = px + pw - 6 - headerX;
        // Only when the header is too wide and the room is over 20 pixels, characters are dropped
        // from the end until text plus ... fits or ten characters remain, then ... is appended.
        if (field_22793.method_1727(modeText) > maxHeaderW && maxHeaderW > 20) {
            while (field_22793.method_1727(modeText + "...") > maxHeaderW && modeText.length() > 10) {
                modeText = modeText.substring(0, modeText.length() - 1);
            }
            modeText = modeText + "...";
        }
        ctx.method_51433(field_22793, modeText, headerX, py+5, 0xFF55FFFF, true);

        ctx.method_51433(field_22793, "Tools", toolX, equipY-9, 0xFFffaa00, false);
        ctx.method_51433(field_22793, "Supply", supX, equipY-9, 0xFFffaa00, false);
        ctx.method_51433(field_22793, "Armor", armX, equipY-9, 0xFFffaa00, false);
        ctx.method_51433(field_22793, "HP", barX, by1-1, 0xFFff5555, false);
        ctx.method_51433(field_22793, "" + hp, barX+16+barW, by1-1, 0xFFCCCCCC, false);
        ctx.method_51433(field_22793, "FD", barX, by2-1, 0xFFffaa00, false);
        ctx.method_51433(field_22793, "" + hg, barX+16+barW, by2-1, 0xFFCCCCCC, false);
        ctx.method_51433(field_22793, "Nova (" + inv.getEmptySlotCount() + " free)", ngx, gridY-9, 0xFFffaa00, false);
        ctx.method_51433(field_22793, "Your Inventory", pgx, gridY-9, 0xFF55aa55, false);

        // Empty slot labels
        for (int i = 0; i < sCnt; i++) {
            class_1799 stack;
            if (sType[i] == 0) stack = inv.getEquipped(sId[i]);
            else if (sType[i] == 1) stack = sId[i] < inv.size() ? inv.getStack(sId[i]) : class_1799.field_8037;
            else stack = getPlayerItem(sId[i]);
            boolean eq = sType[i] == 0;
            // This second pass draws after all items, and only empty labelled squares, which are
            // equipment slots, get a faint two-letter icon centred as slot x plus 9 minus half the
            // icon width.
            if (eq && (stack == null || stack.method_7960()) && sLabel[i] != null) {
                String ico = getSlotIcon(sId[i]);
                ctx.method_51433(field_22793, ico, sX[i]+S/2-field_22793.method_1727(ico)/2, sY[i]+5, 0x44ffffff, false);
            }
        }
    }

    private class_1799 getPlayerItem(int s) {
        class_310 mc = field_22787;
        // Falls back to the empty stack when there is no client or player.
        return (mc != null && mc.field_1724 != null) ? mc.field_1724.method_31548().method_5438(s) : class_1799.field_8037;
    }

    private void drawTooltip(class_332 ctx, int mx, int my) {
        CompanionInventory inv = mgr.getTaskExecutor() != null ? mgr.getTaskExecutor().getInventory() : null;
        if (inv == null) return;

        // Only labelled squares show a tooltip, so grid squares registered with null labels show
        // none; the loop stops at the first square under the mouse.
        for (int i = 0; i < sCnt; i++) {
            if (mx >= sX[i] && mx < sX[i]+S && my >= sY[i] && my < sY[i]+S) {
                class_1799 s = sType[i] == 0 ? inv.getEquipped(sId[i]) : (sType[i] == 1 ? (sId[i] < inv.size() ? inv.getStack(sId[i]) : class_1799.field_8037) : getPlayerItem(sId[i]));
                if (sLabel[i] != null) ctx.method_51434(field_22793, List.of(class_2561.method_30163("\u00A77" + sLabel[i])), mx, my);
                break;
            }
        }
    }

    private String getSlotIcon(int id) {
        // Short hints per equipment id; ids without a case show ?.
        return switch(id) { case 0->"Sw"; case 1->"Sd"; case 2->"Bw"; case 3->"Ar"; case 4->"Pk"; case 5->"Sh"; case 6->"Ax"; case 7->"Ho"; case 8->"To"; case 9->"Fd"; case 11->"He"; case 12->"Ch"; case 13->"Lg"; case 14->"Bt"; case 15->"Tm"; case 17->"Rk"; default->"?"; };
    }

    private void drawStats(class_332 ctx) {
        if (!mgr.isActive() || mgr.getTaskExecutor() == null) {
            ctx.method_51433(field_22793, "Not summoned - press Y to summon", px+8, py+40, 0xFF888888, true);
            ctx.method_51433(field_22793, "Summon your companion first", px+8, py+54, 0xFF555555, false);
            return;
        }

        TaskExecutor te = mgr.getTaskExecutor();
        CompanionInventory inv = te.getInventory();
        // Rows step 13 pixels from py+28, and the dividers use the same offsets: the first at
        // y+30, the combat block from y+37 and the second divider at y+93.
        int y = py + 28;
        int lh = 13;
        int col1 = px + 10;
        int col2 = px + pw/2 + 6;
        int rw = pw - 16;

        // ── Health & Food bars ──
        ctx.method_25294(px+6, y-2, px+pw-6, y+lh*2+6, 0x20ffffff);
        // HP bar
        int hp = te.getNovaHealth();
        float NOVA_MAX_HP = 100f;
        // Each bar takes about half the inner width, less room for its label and value text.
        int hpBarX = col1+16, hpBarW = rw/2-28;
        ctx.method_25294(hpBarX, y+1, hpBarX+hpBarW, y+8, 0xFF1a1a1a);
        // Same scale as the inventory tab: hp out of 100, capped at the bar width.
        int hpFillW = Math.min((int)(hpBarW*hp/100f), hpBarW);
        ctx.method_25294(hpBarX, y+1, hpBarX+hpFillW, y+8, hp>50 ? 0xFFCC2222 : 0xFFFF2222);
        // Food bar
        int hg = te.getHungerLevel();
        int fdBarX = col2+26, fdBarW = rw/2-38;
        ctx.method_25294(fdBarX, y+1, fdBarX+fdBarW, y+8, 0xFF1a1a1a);
        int hc = hg>14 ? 0xFF44AA44 : hg>8 ? 0xFFBBAA00 : hg>4 ? 0xFFFF8800 : 0xFFFF3333;
        ctx.method_25294(fdBarX, y+1, fdBarX+(int)(fdBarW*hg/20f), y+8, hc);

        // Section dividers
        int yAfterBars = y + lh;
        int yAfterMode = yAfterBars + lh + 4;
        ctx.method_25294(px+8, yAfterMode, px+pw-8, yAfterMode+1, 0x55ffffff);
        int yAfterDiv1 = yAfterMode + 7;
        int yAfterCombat = yAfterDiv1 + lh + lh*3 + 4;
        ctx.method_25294(px+8, yAfterCombat, px+pw-8, yAfterCombat+1, 0x55ffffff);

        ctx.method_51433(field_22793, "Nova - Stats", px+8, py+17, 0xFF55FFFF, true);
        ctx.method_51433(field_22793, "HP", col1, y, 0xFFff5555, true);
        ctx.method_51433(field_22793, hp + "/100", hpBarX+hpBarW+4, y, 0xFFdddddd, true);
        ctx.method_51433(field_22793, "Food", col2, y, 0xFFffaa00, true);
        ctx.method_51433(field_22793, hg + "/20", fdBarX+fdBarW+4, y, 0xFFdddddd, true);
        y += lh;

        // ── Mode & Food info row ──
        String fm = te.getFoodMode() == TaskExecutor.FoodMode.RP ? "RP Mode" : "Adventure";
        int fmColor = te.getFoodMode() == TaskExecutor.FoodMode.RP ? 0xFFFF55FF : 0xFF55FF55;
        ctx.method_51433(field_22793, "Mode: ", col1, y, 0xFF999999, true);
        ctx.method_51433(field_22793, fm, col1+34, y, fmColor, true);
        String foodInfo = inv.getBestFoodName() != null
            ? inv.getTotalFoodCount() + "x " + inv.getBestFoodName() : "None";
        int foodColor = inv.getBestFoodName() != null ? 0xFFdddddd : 0xFF666666;
        ctx.method_51433(field_22793, "Supplies: ", col2, y, 0xFF999999, true);
        ctx.method_51433(field_22793, foodInfo, col2+52, y, foodColor, true);

        // ── Combat & Activity ──
        y = yAfterDiv1;
        // Combat rows start just below the first divider, independent of how far y advanced above.
        ctx.method_51433(field_22793, "Combat & Activity", px+10, y, 0xFFffaa00, true);
        y += lh;

        statRow(ctx, y, col1, "Kills", String.valueOf(te.getTotalMobsKilled()), 0xFFdddddd,
                col2, "Deaths", String.valueOf(te.getTotalDeaths()), 0xFFff5555);
        y += lh;
        statRow(ctx, y, col1, "Mined", String.valueOf(te.getTotalBlocksBroken()), 0xFFdddddd,
                col2, "Crafted", String.valueOf(te.getTotalItemsCrafted()), 0xFFdddddd);
        y += lh;
        statRow(ctx, y, col1, "Smelted", String.valueOf(te.getTotalItemsSmelted()), 0xFFdddddd,
                col2, "Eaten", String.valueOf(te.getTotalFoodEaten()), 0xFFdddddd);

        y += lh + 4;

        // ── Identity ──
        y = yAfterCombat + 7;
        // Identity rows start 7 pixels below the second divider.
        ctx.method_51433(field_22793, "Identity", px+10, y, 0xFFffaa00, true);
        y += lh;
        String g = PriviZaClient.config.companionGender;
        // Any gender value other than male, including null, gives the second label.
        String skinLabel = "male".equals(g) ? "Steve" : "Alex";
        statRow(ctx, y, col1, "Name", PriviZaClient.config.companionName, 0xFF55FFFF,
                col2, "Skin", skinLabel, 0xFFdddddd);
        y += lh;
        long t = te.getTotalTicksAlive();
        // Ticks are divided by 20 to get seconds. Example: 90000 ticks are 4500 s, 75 min and 1 h,
        // shown as 1h 15m; 1500 ticks are 75 s, shown as 1m 15s.
        long sec = t/20, min = sec/60, hr = min/60;
        String alive = hr > 0 ? hr + "h " + min%60 + "m" : min + "m " + sec%60 + "s";
        statRow(ctx, y, col1, "Alive", alive, 0xFFdddddd,
                col2, "Version", "1.0.0.u", 0xFF888888);
    }

    /** Draw a two-column stat row for consistent alignment. */
    private void statRow(class_332 ctx, int y, int x1, String label1, String val1, int valColor1,
                         int x2, String label2, String val2, int valColor2) {
        ctx.method_51433(field_22793, label1 + ": ", x1, y, 0xFF999999, true);
        // Each value starts right after its measured label, so labels of any length stay aligned
        // with their values.
        ctx.method_51433(field_22793, val1, x1 + field_22793.method_1727(label1 + ": "), y, valColor1, true);
        ctx.method_51433(field_22793, label2 + ": ", x2, y, 0xFF999999, true);
        ctx.method_51433(field_22793, val2, x2 + field_22793.method_1727(label2 + ": "), y, valColor2, true);
    }

    /**
     * Runs method_37067 and then method_25426 again, which resets sCnt and re-registers every slot
     * and button for the current tab.
     */
    private void rebuildUI() { method_37067(); method_25426(); }
    @Override public boolean method_25421() { return false; }

    public boolean handleKeyPress(int k, int s, int m) {
        // Codes 257 or 335 submit non-empty text as a command, but not in key mode; 256, or 71
        // while cmdInput.method_25370() is false, closes the screen.
        if ((k == 257 || k == 335) && cmdInput != null && !apiKeyMode) {
            String c = cmdInput.method_1882().trim();
            if (!c.isEmpty()) { mgr.handleTextCommand(c, field_22787); method_25419(); return true; }
        }
        if (k == 256 || (k == 71 && (cmdInput == null || !cmdInput.method_25370()))) { method_25419(); return true; }
        return false;
    }
}
