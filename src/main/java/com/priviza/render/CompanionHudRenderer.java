/*
 * Draws the companion's on-screen overlay each frame through a HUD render callback: a status panel
 * in the top-right corner with a mode stripe, name row, speech or hint row and health and food
 * bars, followed by warning rows, an optional ore radar list and a trial status line stacked below
 * it, plus centered alerts for camera mode, a full chest and the companion's death. All live
 * values are read from the client's static companion manager and other static client fields on
 * each call, so nothing is cached between frames. Short notices can be queued from any thread with
 * addHudMessage; they sit in a shared, lock-guarded list that the render pass prunes, copies and
 * draws in the lower right, fading out. register hooks an instance into the HUD event.
 */
package com.priviza.render;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * CompanionHudRenderer — status overlay for AI Companion.
 *
 * - Trial badge shows "Licensed" (green) / "Trial: ..." / "Trial Expired"
 * - Ore radar panel: lists the ore radar lines when radar is active
 * - Color-coded sections
 * - Flashing indicators for urgency states (full inventory, full chest, death)
 */
public class CompanionHudRenderer implements HudRenderCallback {

    /**
     * Counts logged render failures; because it is static, it caps logging at five for the life of
     * the class, after which exceptions are still caught but dropped silently.
     */
    private static int errorCount = 0;

    // ── HUD Messages ─────────────────────────────────────────────────────────

    private static class HudMessage {
        /**
         * Each queued notice records its creation time and an absolute expiry of creation plus
         * HUD_MESSAGE_DURATION, so expiry and fade are computed from the wall clock at draw time
         * rather than by counting frames.
         */
        final String text;
        final long createdAt;
        final long expireTime;

        HudMessage(String text) {
            this.text = text;
            this.createdAt = System.currentTimeMillis();
            this.expireTime = createdAt + HUD_MESSAGE_DURATION;
        }

        boolean isExpired() {
            return System.currentTimeMillis() >= expireTime;
        }

        /**
         * Opacity stays 1 until the final second, then falls linearly: 400 ms left gives 0.4, and
         * at or past expiry it is 0.
         */
        float getOpacity() {
            long remaining = expireTime - System.currentTimeMillis();
            if (remaining <= 0)
                return 0f;
            if (remaining < 1000)
                return remaining / 1000f;
            return 1f;
        }
    }

    /**
     * Shared between addHudMessage and the render pass; every access synchronizes on the list
     * itself. The oldest entry is at index 0 and the newest at the end.
     */
    private static final List<HudMessage> hudMessages = new ArrayList<>();
    private static final int MAX_HUD_MESSAGES = 4;
    private static final long HUD_MESSAGE_DURATION = 5000;

    /**
     * Null or empty input is ignored. Each § plus the one character after it is stripped, so
     * "§cDone" becomes "Done", and the length is capped at 40: a 45-character message keeps its
     * first 37 characters plus "..." for exactly 40. When a fifth message arrives, the oldest is
     * dropped so at most four remain.
     */
    public static void addHudMessage(String message) {
        if (message == null || message.isEmpty())
            return;
        String clean = message.replaceAll("§.", "");
        if (clean.length() > 40)
            clean = clean.substring(0, 37) + "...";
        synchronized (hudMessages) {
            hudMessages.add(new HudMessage(clean));
            while (hudMessages.size() > MAX_HUD_MESSAGES)
                hudMessages.remove(0);
        }
    }

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        // Any exception thrown while drawing is caught here, so the failure stays inside this
        // callback; only the first five are logged through TaskExecutor.debugLog with class name
        // and message.
        try {
            renderHud(ctx, tickCounter);
        } catch (Exception e) {
            if (errorCount < 5) {
                TaskExecutor.debugLog("HUD_ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                errorCount++;
            }
        }
    }

    private void renderHud(class_332 ctx, class_9779 tickCounter) {
        // Nothing is drawn when mc.field_1724 is null or mc.field_1690.field_1842 is set, or when
        // the companion manager is missing or inactive; the radar later dereferences
        // mc.field_1724, which this guard keeps non-null there.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842)
            return;
        CompanionManager mgr = PriviZaClient.companionManager;
        if (mgr == null || !mgr.isActive())
            return;

        // Screen dimensions are read once per frame; centered elements below are positioned from w
        // / 2 and the large alerts from h / 3.
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();

        // ── Nova Cam overlay ──────────────────────────────────────────────────
        if (PriviZaClient.novaCamActive) {
            String camModeName = PriviZaClient.getNovaCamModeName();
            // The camera badge is 120 wide and centered by starting 60 left of the middle; a
            // 2-pixel cyan stripe marks its left edge.
            int camBadgeX = w / 2 - 60;
            int camBadgeY = 4;
            ctx.method_25294(camBadgeX, camBadgeY, camBadgeX + 120, camBadgeY + 14, 0xAA000000);
            ctx.method_25294(camBadgeX, camBadgeY, camBadgeX + 2, camBadgeY + 14, 0xFF55FFFF);
            ctx.method_51433(mc.field_1772, "Nova Cam [" + camModeName + "]", camBadgeX + 5, camBadgeY + 3, 0xFF55FFFF,
                    true);

            String camHint = "N=Exit  F6=Toggle View";
            int camHintW = mc.field_1772.method_1727(camHint);
            // The hint is centered by subtracting half its measured width, with a translucent box
            // padded 4 pixels either side, 30 pixels above the bottom.
            int camHintX = (w / 2) - (camHintW / 2);
            int camHintY = h - 30;
            ctx.method_25294(camHintX - 4, camHintY - 2, camHintX + camHintW + 4, camHintY + 12, 0x66000000);
            ctx.method_51433(mc.field_1772, camHint, camHintX, camHintY, 0xFFAAAAAA, false);
        }

        // ── Main status panel ─────────────────────────────────────────────────
        int panelW = 120;
        int panelH = 46;
        // The panel hugs the right edge with a 4-pixel margin; its top py and height panelH anchor
        // every row computed later, so moving or resizing it shifts the bars, warnings, radar and
        // trial line.
        int px = w - panelW - 4;
        int py = 4;

        // getModeColor returns a bare RGB value, so the alpha byte is OR-ed in here: fully opaque
        // for the left stripe, translucent for the 1-pixel top line.
        int modeColor = getModeColor(mgr.getCurrentMode());
        ctx.method_25294(px, py, px + panelW, py + panelH, 0xAA000000);
        ctx.method_25294(px, py, px + 2, py + panelH, 0xFF000000 | modeColor);
        ctx.method_25294(px + 2, py, px + panelW, py + 1, 0x66000000 | modeColor);

        // ── Health & Hunger bars ──────────────────────────────────────────────
        int hp = mgr.getNovaHealth();
        int hunger = mgr.getHungerLevel();
        int emptySlots = mgr.getInventoryEmptySlots();

        int barLabelW = 14;
        int barValueW = 24;
        int barX = px + 6 + barLabelW;
        int hpBarY = py + 26;
        // Bar width is what remains after the left padding, right margin, label column and value
        // column: 120 - 6 - 8 - 14 - 24 = 68 pixels.
        int barW = panelW - 6 - 8 - barLabelW - barValueW;
        int barH = 4;

        ctx.method_25294(barX, hpBarY, barX + barW, hpBarY + barH, 0xFF1A1A1A);
        // Health is treated as a 0–100 percentage: hp 50 fills (68 * 50) / 100 = 34 pixels. Colors
        // step at 70, 50, 25 and 10, so hp 60 gets the yellow-green shade and hp 10 gets red.
        int hpW = (int) ((barW * hp) / 100f);
        int hpColor = hp > 70 ? 0xFF44CC44
                : hp > 50 ? 0xFF88CC22
                        : hp > 25 ? 0xFFCCAA00
                                : hp > 10 ? 0xFFFF8800 : 0xFFFF3333;
        // A zero-width fill is skipped, leaving only the dark track.
        if (hpW > 0)
            ctx.method_25294(barX, hpBarY, barX + hpW, hpBarY + barH, hpColor);

        int hungerBarY = hpBarY + barH + 6;
        // Food is scaled from a 0–20 range: hunger 10 gives 68 * 0.5 = 34 pixels.
        int hungerW = (int) ((barW * (hunger / 20f)));
        ctx.method_25294(barX, hungerBarY, barX + barW, hungerBarY + 4, 0xFF1A1A1A);
        int hungerColor = hunger > 14 ? 0xFFBB8822
                : hunger > 8 ? 0xFFBBAA00
                        : hunger > 4 ? 0xFFFF8800 : 0xFFFF3333;
        if (hungerW > 0)
            ctx.method_25294(barX, hungerBarY, barX + hungerW, hungerBarY + 4, hungerColor);

        // Dividing the clock by 300 and taking parity toggles every 300 ms, so the full-inventory
        // box blinks; with one to five free slots, a steady, dimmer box is drawn in the same spot
        // instead. The text for both is drawn later over these boxes.
        if (emptySlots <= 0) {
            boolean flash = (System.currentTimeMillis() / 300) % 2 == 0;
            if (flash) {
                String msg = "INV FULL";
                int msgW = mc.field_1772.method_1727(msg);
                int msgX = px;
                int msgY = py + panelH + 2;
                ctx.method_25294(msgX, msgY, msgX + panelW, msgY + 12, 0xCC000000);
                ctx.method_25294(msgX, msgY, msgX + 2, msgY + 12, 0xFFFF2222);
            }
        } else if (emptySlots <= 5) {
            String msg = emptySlots + " slots left";
            int msgX = px;
            int msgY = py + panelH + 2;
            ctx.method_25294(msgX, msgY, msgX + panelW, msgY + 12, 0x66000000);
        }

        // ── Chest-full warning ────────────────────────────────────────────────
        if (mgr.isChestFullWarning()) {
            // Only the flashing background and red side bars are drawn here; the alert's heading
            // is drawn near the end of the method at the same centered position, after the panel
            // rows.
            boolean flashOn = (System.currentTimeMillis() / 350) % 2 == 0;
            String alertMsg = "!! CHEST IS FULL !!";
            int alertW = mc.field_1772.method_1727(alertMsg);
            int alertX = (w / 2) - (alertW / 2);
            int alertY = h / 3;
            if (flashOn) {
                ctx.method_25294(alertX - 8, alertY - 6, alertX + alertW + 8, alertY + 16, 0xCC220000);
                ctx.method_25294(alertX - 8, alertY - 6, alertX - 5, alertY + 16, 0xFFFF2222);
                ctx.method_25294(alertX + alertW + 5, alertY - 6, alertX + alertW + 8, alertY + 16, 0xFFFF2222);
            }
        }

        // ── Panel text rows ───────────────────────────────────────────────────
        String name = PriviZaClient.config != null ? PriviZaClient.config.companionName : "Nova";
        String modeName = mgr.getCurrentMode().displayName;
        String adminBadge = mgr.isAdminMode() ? " §4[ADMIN]" : "";

        // Trial status tag
        String trialBadge = "";
        // Expiry is checked before access, so an expired trial gets the red tag; in every other
        // case the tag stays empty.
        if (PriviZaClient.trialManager != null) {
            if (PriviZaClient.trialManager.isTrialExpired()) {
                trialBadge = " §c[EXPIRED]";
            } else if (PriviZaClient.trialManager.hasGPTAccess()) {
                trialBadge = ""; // Clean — full access looks the same
            }
        }

        String row1 = "✦ " + name + " [" + modeName + "]" + adminBadge + trialBadge;
        ctx.method_51433(mc.field_1772, row1, px + 6, py + 3, 0xFF55FFFF, true);

        boolean listening = PriviZaClient.voiceManager != null && PriviZaClient.voiceManager.isListening();
        // While voice input is listening, the second row alternates every 500 ms between a red REC
        // marker and the normal content. Otherwise it shows the pending reply, cut to 19
        // characters plus "..." when longer than 22, or the key hint when there is no reply.
        if (listening && (System.currentTimeMillis() / 500) % 2 == 0) {
            ctx.method_51433(mc.field_1772, "● REC", px + 6, py + 13, 0xFFFF4444, true);
        } else {
            String reply = mgr.getPendingSpeech();
            if (reply != null && !reply.isEmpty()) {
                String display = reply.length() > 22 ? reply.substring(0, 19) + "..." : reply;
                ctx.method_51433(mc.field_1772, display, px + 6, py + 13, 0xFFCCCCCC, false);
            } else {
                ctx.method_51433(mc.field_1772, "G=Menu V=Talk N=Cam", px + 6, py + 13, 0xFF888888, false);
            }
        }

        // Labels sit in the 14-pixel column left of the bars and the numbers just right of them, 2
        // pixels above each bar's top.
        ctx.method_51433(mc.field_1772, "HP", px + 5, hpBarY - 2, 0xFF44CC44, false);
        ctx.method_51433(mc.field_1772, "" + hp, barX + barW + 4, hpBarY - 2, 0xFFCCCCCC, false);
        ctx.method_51433(mc.field_1772, "FD", px + 5, hungerBarY - 2, 0xFFBB8822, false);
        ctx.method_51433(mc.field_1772, "" + hunger, barX + barW + 4, hungerBarY - 2, 0xFFCCCCCC, false);

        // Text for the box drawn earlier, placed 2 pixels down inside its 12-pixel height; it
        // blinks on the same 300 ms phase as the box, so both appear together.
        boolean rowFull = emptySlots <= 0;
        if (rowFull) {
            boolean pulse2 = (System.currentTimeMillis() / 300) % 2 == 0;
            if (pulse2) {
                ctx.method_51433(mc.field_1772, "INV FULL", px + 4, py + panelH + 4, 0xFFFF4444, true);
            }
        } else if (emptySlots <= 5) {
            ctx.method_51433(mc.field_1772, emptySlots + " slots left", px + 4, py + panelH + 4, 0xFFFFCC44, false);
        }

        // Death takes priority over the low-health tag; LOW appears on the health bar at hp 20 or
        // below only while alive. The food LOW tag is independent and appears at hunger 6 or
        // below.
        if (mgr.isNovaDead()) {
            boolean pulse = (System.currentTimeMillis() / 400) % 2 == 0;
            if (pulse)
                ctx.method_51433(mc.field_1772, "DEAD", barX + barW - 24, hpBarY - 2, 0xFFFF2222, true);
        } else if (hp <= 20)
            ctx.method_51433(mc.field_1772, "LOW", barX + barW - 18, hpBarY - 1, 0xFFFF4444, false);
        if (hunger <= 6)
            ctx.method_51433(mc.field_1772, "LOW", barX + barW - 18, hungerBarY - 1, 0xFFFF4444, false);

        // ── Death overlay ─────────────────────────────────────────────────────
        if (mgr.isNovaDead()) {
            boolean pulse = (System.currentTimeMillis() / 500) % 2 == 0;
            String deadMsg = "✝ Nova has been defeated!";
            String hint2 = "Press  Y  to bring her back";
            int deadW = mc.field_1772.method_1727(deadMsg);
            int hintW = mc.field_1772.method_1727(hint2);
            int deadX = (w / 2) - (deadW / 2);
            int hintX2 = (w / 2) - (hintW / 2);
            int bigY = h / 3;
            ctx.method_25294(deadX - 10, bigY - 8, deadX + deadW + 10, bigY + 28, 0xCC000000);
            ctx.method_25294(deadX - 10, bigY - 8, deadX - 7, bigY + 28, 0xFFFF2222);
            ctx.method_25294(deadX + deadW + 7, bigY - 8, deadX + deadW + 10, bigY + 28, 0xFFFF2222);
            ctx.method_51433(mc.field_1772, deadMsg, deadX, bigY, 0xFFFF4444, true);
            int hintColor = pulse ? 0xFFFFFF44 : 0xFFFFCC00;
            ctx.method_51433(mc.field_1772, hint2, hintX2, bigY + 14, hintColor, true);
        }

        // ── Mining info + cave warning ────────────────────────────────────────
        int rowY = py + panelH + 2 + (emptySlots <= 5 ? 14 : 0);
        double distForHud = mgr.getNovaDistToPlayer(mc);
        // A negative distance, or one above 15, hides both the mining row and the cave warning.
        boolean novaNearPlayer = distForHud >= 0 && distForHud <= 15.0;
        String miningInfo = novaNearPlayer ? mgr.getMiningInfo() : null;
        if (miningInfo != null) {
            // Box width follows the text width plus 8 pixels of padding.
            int infoW = mc.field_1772.method_1727(miningInfo) + 8;
            ctx.method_25294(px, rowY, px + infoW, rowY + 12, 0xAA000000);
            ctx.method_25294(px, rowY, px + 2, rowY + 12, 0xFFAA5500);
            ctx.method_51433(mc.field_1772, miningInfo, px + 5, rowY + 2, 0xFFFFAA44, false);
            rowY += 14;
        }

        if (novaNearPlayer && mgr.isCaveDetected()) {
            // The warning pulses on a 700 ms phase by switching between two background and accent
            // shades rather than disappearing.
            boolean cavePulse = (System.currentTimeMillis() / 700) % 2 == 0;
            int caveBg = cavePulse ? 0xCC000000 : 0xAA000000;
            String caveMsg = "⚠ Cave below — taking longer";
            int caveW = mc.field_1772.method_1727(caveMsg) + 8;
            ctx.method_25294(px, rowY, px + caveW, rowY + 12, caveBg);
            ctx.method_25294(px, rowY, px + 2, rowY + 12, cavePulse ? 0xFFFFCC00 : 0xFFAA8800);
            ctx.method_51433(mc.field_1772, caveMsg, px + 5, rowY + 2, cavePulse ? 0xFFFFDD44 : 0xFFCCAA22, false);
            rowY += 14;
        }

        // ── Ore Radar panel ───────────────────────────────────────────────────
        if (PriviZaClient.oreRadarActive) {
            class_2338 playerPos = mc.field_1724.method_24515();
            List<String> radarLines = mgr.getOreRadarLines(playerPos, 8);

            int radarX = px;
            int radarY = rowY;
            int radarW = 168;
            int lineH = 10;
            int headerH = 13;
            // Height is the header plus one 10-pixel line per entry plus 3 of padding, and an
            // empty list still reserves one line for the placeholder: three lines give 13 + 30 + 3
            // = 46, none gives 26.
            int totalRadarH = headerH + (radarLines.isEmpty() ? lineH : radarLines.size() * lineH) + 3;

            // Background panel
            ctx.method_25294(radarX, radarY, radarX + radarW, radarY + totalRadarH, 0xBB000000);
            ctx.method_25294(radarX, radarY, radarX + 2, radarY + totalRadarH, 0xFF55FF55);
            ctx.method_25294(radarX + 2, radarY, radarX + radarW, radarY + 1, 0x6655FF55);

            // Color dots
            for (int i = 0; i < radarLines.size(); i++) {
                String line = radarLines.get(i);
                int lineColor = getOreColor(line);
                ctx.method_25294(radarX + 3, radarY + headerH + 1 + i * lineH, radarX + 5,
                        radarY + headerH + 1 + i * lineH + 8, lineColor);
            }

            // Header
            ctx.method_51433(mc.field_1772, "✦ Ore Radar [X]", radarX + 5, radarY + 3, 0xFF55FF55, true);

            if (radarLines.isEmpty()) {
                ctx.method_51433(mc.field_1772, "No ore data — mine first", radarX + 7, radarY + headerH + 1, 0xFF888888,
                        false);
            } else {
                for (int i = 0; i < radarLines.size(); i++) {
                    String line = radarLines.get(i);
                    int lineColor = getOreColor(line);
                    ctx.method_51433(mc.field_1772, line, radarX + 8, radarY + headerH + 1 + i * lineH, lineColor,
                            false);
                }
            }

            // Advances past the radar plus a 2-pixel gap so the trial line lands below it.
            rowY += totalRadarH + 2;
        }

        // ── Full-chest alert text ─────────────────────────────────────────────
        if (mgr.isChestFullWarning()) {
            // Draws the heading for the alert whose flashing box was drawn earlier; both use the
            // 350 ms phase, so the heading shows only when its box does, while the gray subtitle
            // stays on.
            boolean flashBig = (System.currentTimeMillis() / 350) % 2 == 0;
            String alertMsg = "!! CHEST IS FULL !!";
            int alertW = mc.field_1772.method_1727(alertMsg);
            int alertX = (w / 2) - (alertW / 2);
            int alertY = h / 3;
            if (flashBig)
                ctx.method_51433(mc.field_1772, alertMsg, alertX, alertY, 0xFFFF4444, true);
            String subMsg = "Nova has items that didn't fit!";
            int subW = mc.field_1772.method_1727(subMsg);
            ctx.method_51433(mc.field_1772, subMsg, (w / 2) - (subW / 2), alertY + 14, 0xFF999999, false);
        }

        // Trial status below panel
        if (PriviZaClient.trialManager != null) {
            String trialStatusLine;
            int trialColor;
            // Expired is checked first, so it wins over an activated license; an unexpired trial
            // without activation shows its remaining time in amber.
            if (PriviZaClient.trialManager.isTrialExpired()) {
                trialStatusLine = "Trial Expired";
                trialColor = 0xFFFF4444;
            } else if (PriviZaClient.trialManager.isActivated()) {
                trialStatusLine = "Licensed";
                trialColor = 0xFF44AA44;
            } else {
                trialStatusLine = "Trial: " + PriviZaClient.trialManager.getRemainingTime();
                trialColor = 0xFFFFCC44;
            }
            int tw = mc.field_1772.method_1727(trialStatusLine) + 8;
            ctx.method_25294(px, rowY, px + tw, rowY + 10, 0x66000000);
            ctx.method_51433(mc.field_1772, trialStatusLine, px + 4, rowY + 1, trialColor, false);
        }

        // Messages are drawn last so they sit above every other element of this HUD. The typed
        // messages live in HudMessageManager, drawn from the middle of the right edge downwards.
        HudMessageManager.renderHudMessages(ctx, mc, w, h, w - 168, h / 2, 160);
        // Notices queued through addHudMessage are drawn last of all, in the same column and
        // 160-pixel width as the call above.
        renderHudMessages(ctx, mc, w, h);
    }

    private void renderHudMessages(class_332 ctx, class_310 mc, int screenW, int screenH) {
        // Expired entries are purged and the rest copied under the lock, so drawing walks a
        // private snapshot and an addHudMessage call from another thread cannot change the list
        // mid-loop. Returns early when nothing is queued.
        synchronized (hudMessages) {
            hudMessages.removeIf(HudMessage::isExpired);
        }

        List<HudMessage> msgs;
        synchronized (hudMessages) {
            if (hudMessages.isEmpty())
                return;
            msgs = new ArrayList<>(hudMessages);
        }

        int lineH = 14;
        int padding = 4;
        int boxW = 160;
        int boxX = screenW - boxW - 8;
        int startY = screenH - 56;

        // Backgrounds for all entries are drawn in one pass and text in a second, so no box drawn
        // later can cover an earlier line's text. The newest entry sits at startY and older ones
        // climb by 14 pixels each.
        for (int i = 0; i < msgs.size(); i++) {
            HudMessage msg = msgs.get(msgs.size() - 1 - i);
            float opacity = msg.getOpacity();
            // Opacity is scaled into the top byte: at 0.4 the background alpha is (int)(0.4 *
            // 0x88) = 54, so boxes fade with the text. Box width is the text width plus 10, capped
            // at 160.
            int bgAlpha = (int) (opacity * 0x88) << 24;
            int y = startY - i * lineH;
            int textW = Math.min(mc.field_1772.method_1727(msg.text) + 10, boxW);
            ctx.method_25294(boxX, y - 2, boxX + textW, y + 11, bgAlpha);
            int borderAlpha = (int) (opacity * 0xFF) << 24;
            ctx.method_25294(boxX, y - 2, boxX + 1, y + 11, borderAlpha | 0x55CCCC);
        }

        for (int i = 0; i < msgs.size(); i++) {
            HudMessage msg = msgs.get(msgs.size() - 1 - i);
            float opacity = msg.getOpacity();
            // Text and border use a full 0xFF alpha scaled by the same opacity, so all parts of an
            // entry reach zero together at expiry.
            int textAlpha = (int) (opacity * 0xFF) << 24;
            int y = startY - i * lineH;
            int color = textAlpha | 0xCCCCCC;
            ctx.method_51433(mc.field_1772, msg.text, boxX + 3, y, color, false);
        }
    }

    /** Returns a color for an ore radar line based on its text. */
    private int getOreColor(String line) {
        // Matching is case-insensitive and by prefix, checked in the order written; a line
        // starting with any other text gets light gray.
        String lower = line.toLowerCase();
        if (lower.startsWith("diamond"))
            return 0xFF44FFFF;
        if (lower.startsWith("ancient"))
            return 0xFFFF6600;
        if (lower.startsWith("emerald"))
            return 0xFF44FF44;
        if (lower.startsWith("gold"))
            return 0xFFFFDD44;
        if (lower.startsWith("iron"))
            return 0xFFCCAA88;
        if (lower.startsWith("redstone"))
            return 0xFFFF4444;
        if (lower.startsWith("lapis"))
            return 0xFF4488FF;
        if (lower.startsWith("copper"))
            return 0xFFFF8844;
        if (lower.startsWith("coal"))
            return 0xFF888888;
        if (lower.startsWith("quartz"))
            return 0xFFFFEECC;
        return 0xFFCCCCCC;
    }

    /**
     * Returns RGB with no alpha byte, and callers add it; any mode not listed falls to gray.
     */
    private int getModeColor(BehaviorMode mode) {
        return switch (mode) {
            case MINING -> 0xFFAA00;
            case COMBAT, DEFENDING -> 0xFF4444;
            case BUILDING -> 0x55FF55;
            case FARMING -> 0x00AA00;
            case EXPLORING -> 0xAA00AA;
            case FOLLOWING -> 0x55FFFF;
            default -> 0x888888;
        };
    }

    /**
     * Each call registers a new instance with the HUD event, so the overlay is drawn once per
     * registration.
     */
    public static void register() {
        HudRenderCallback.EVENT.register(new CompanionHudRenderer());
    }
}
