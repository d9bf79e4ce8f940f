package com.priviza.render;

import com.priviza.client.PriviZaClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Global HUD message manager: typewriter text, priority-based dropping, per-type colors.
 */
public final class HudMessageManager {

    private HudMessageManager() {}

    public enum MessageType {
        CRITICAL,
        SPOKEN,
        STATUS,
        AMBIENT
    }

    /**
     * Lifecycle: while typing, displayStartTime is -1 and the message cannot expire. Once fully
     * revealed, it stays for durationMs and then is removed.
     */
    static class HudMessage {
        final String text;
        final MessageType type;
        final long durationMs;

        // Typewriter state
        float typewriterProgress; // 0.0 → 1.0 (how much text is revealed)
        long displayStartTime;    // when fully revealed (typewriter complete)

        HudMessage(String text, MessageType type) {
            this.text = text;
            this.type = type;
            this.typewriterProgress = 0;
            this.displayStartTime = -1;
            // Duration depends on type
            this.durationMs = switch (type) {
                // When gameConfig is null, CRITICAL and SPOKEN last 18000 ms and STATUS and
                // AMBIENT last 10000 ms.
                case CRITICAL, SPOKEN ->
                    PriviZaClient.gameConfig != null ? PriviZaClient.gameConfig.hudSpokenDurationMs : 18000L;
                case STATUS, AMBIENT ->
                    PriviZaClient.gameConfig != null ? PriviZaClient.gameConfig.hudStatusDurationMs : 10000L;
            };
        }

        /** HudMessage with a custom duration. */
        HudMessage(String text, MessageType type, long customDurationMs) {
            this.text = text;
            this.type = type;
            this.typewriterProgress = 0;
            this.displayStartTime = -1;
            this.durationMs = customDurationMs;
        }

        /** Visible text based on typewriter progress. */
        int getVisibleChars() {
            // For example, progress 0.5 on a 10-char text shows 5 characters. The min guards
            // against float rounding past the end.
            return Math.min(text.length(), (int)(typewriterProgress * text.length()));
        }

        /** Update typewriter (call each frame). Returns true when fully revealed. */
        boolean updateTypewriter(float deltaSeconds) {
            if (typewriterProgress >= 1.0f) return true;
            // Reveal about 45 characters per second
            float speed = 45f / Math.max(1, text.length());
            typewriterProgress = Math.min(1.0f, typewriterProgress + deltaSeconds * speed);
            if (typewriterProgress >= 1.0f) {
                // The expiry clock starts here, not at creation, so long texts still get their
                // full duration after typing finishes.
                displayStartTime = System.currentTimeMillis();
                return true;
            }
            return false;
        }

        /** Check if this message should be removed. */
        boolean isExpired() {
            if (displayStartTime < 0) return false; // still typing
            return System.currentTimeMillis() >= displayStartTime + durationMs;
        }

        /** Opacity: fully visible while typing and displayed, fading out over the last 2.5 seconds. */
        float getOpacity() {
            if (displayStartTime < 0) return 1.0f; // still typing — fully visible
            long remaining = (displayStartTime + durationMs) - System.currentTimeMillis();
            if (remaining <= 0) return 0.0f;
            // Linear fade: 1250 ms left gives opacity 0.5.
            if (remaining < 2500) return remaining / 2500f;
            return 1.0f;
        }
    }

    /**
     * The list is synchronized per call, but compound steps (drop then add, removeIf then iterate)
     * take its lock explicitly.
     */
    private static final List<HudMessage> hudMessages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Used only when gameConfig is null.
     */
    private static final int MAX_HUD_MESSAGES = 10; // configurable via gameConfig.hudMaxMessages
    /**
     * 0 means no frame has been rendered yet.
     */
    static long lastFrameTime = 0;

    // Smooth scroll state
    private static float scrollOffset = 0;
    /**
     * The message count from the previous frame, compared against the current count to detect new
     * arrivals.
     */
    private static int lastMessageCount = 0;

    /** Defaults to STATUS type. */
    public static void addHudMessage(String text) {
        addHudMessage(text, MessageType.STATUS);
    }

    /**
     * Add a message to the HUD persistent list.
     * Strips color codes and a leading companion name prefix, and wraps long text
     * into multiple messages. Accepts MessageType for priority-based queue management.
     */
    public static void addHudMessage(String text, MessageType type) {
        if (text == null || text.isEmpty()) return;
        var mc = class_310.method_1551();
        if (mc == null) return;
        // When method_18854 is false, the same call is queued through mc.execute and this
        // invocation does nothing more.
        if (!mc.method_18854()) {
            mc.execute(() -> addHudMessage(text, type));
            return;
        }
        // Removes each § together with the character after it, so "§cHi" becomes "Hi".
        String clean = text.replaceAll("§.", "");
        // Strip a leading companion name prefix like "Nova: ..."
        String cName = PriviZaClient.config != null ? PriviZaClient.config.companionName : null;
        // "Nova: hi" and "Nova:hi" both become "hi". The ": " form is checked first so its single
        // space is consumed.
        if (cName != null && !cName.isEmpty() && clean.startsWith(cName + ": ")) {
            clean = clean.substring(cName.length() + 2);
        } else if (cName != null && !cName.isEmpty() && clean.startsWith(cName + ":")) {
            clean = clean.substring(cName.length() + 1).trim();
        }

        // Word wrap: split long text into multiple messages that fit in the HUD width
        // Max pixel width is 1/6 of the screen (floor 130px) minus text padding
        int maxPixelWidth;
        net.minecraft.class_327 font = mc != null ? mc.field_1772 : null;
        if (mc != null && mc.method_22683() != null && mc.field_1772 != null) {
            int screenW = mc.method_22683().method_4486();
            // For example, 1920 px wide gives 320 - 6 = 314. Narrow screens bottom out at 124. The
            // fallback 130 is not reduced by the padding.
            maxPixelWidth = Math.max(130, screenW / 6) - 6;
        } else {
            maxPixelWidth = 130;
        }
        if (font != null) {
            // Use actual font metrics for accurate pixel widths
            int textPixelWidth = font.method_1727(clean);
            if (textPixelWidth <= maxPixelWidth) {
                addHudMessageInternal(clean, type);
                return;
            }
            // Word wrap by pixel width
            String[] words = clean.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                String test = line.length() > 0 ? line + " " + word : word;
                int testWidth = font.method_1727(test);
                // A single word wider than the limit is never split; it goes on a line by itself.
                // The length check keeps an empty line from being emitted.
                if (testWidth > maxPixelWidth && line.length() > 0) {
                    String lineStr = line.toString().trim();
                    addHudMessageInternal(lineStr, type);
                    line = new StringBuilder();
                }
                if (line.length() > 0) line.append(" ");
                line.append(word);
            }
            if (line.length() > 0) {
                String lineStr = line.toString().trim();
                addHudMessageInternal(lineStr, type);
            }
        } else {
            // Fallback: character-based wrapping (no font available)
            int maxChars = Math.max(18, maxPixelWidth / 7);
            if (clean.length() <= maxChars) {
                addHudMessageInternal(clean, type);
            } else {
                String[] words = clean.split(" ");
                StringBuilder line = new StringBuilder();
                for (String word : words) {
                    // The +1 counts the space that would join the word to the line.
                    if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                        String lineStr = line.toString().trim();
                        addHudMessageInternal(lineStr, type);
                        line = new StringBuilder();
                    }
                    if (line.length() > 0) line.append(" ");
                    line.append(word);
                }
                if (line.length() > 0) {
                    String lineStr = line.toString().trim();
                    addHudMessageInternal(lineStr, type);
                }
            }
        }
    }

    private static void addHudMessageInternal(String clean, MessageType type) {
        synchronized (hudMessages) {
            // Each wrapped line counts as its own entry, so a long message can push out its own
            // earlier lines once the limit is reached.
            dropLowestPriorityIfFull(type);
            hudMessages.add(new HudMessage(clean, type));
        }
    }

    private static void addHudMessageInternal(String clean, MessageType type, long customDurationMs) {
        synchronized (hudMessages) {
            dropLowestPriorityIfFull(type);
            hudMessages.add(new HudMessage(clean, type, customDurationMs));
        }
    }

    /**
     * Word-wrap text and add as internal messages.
     *
     * @param durationMs -1 for default duration, or custom duration in ms
     */
    private static void wordWrapAndAdd(String clean, MessageType type, long durationMs) {
        var mc = class_310.method_1551();

        // Calculate max pixel width for the hotbar-adjacent panel
        int maxPixelWidth;
        net.minecraft.class_327 font = mc != null ? mc.field_1772 : null;
        if (mc != null && mc.method_22683() != null && mc.field_1772 != null) {
            int screenW = mc.method_22683().method_4486();
            // Wider panel: ~1/6 of screen, minimum 130px
            maxPixelWidth = Math.max(130, screenW / 6) - 6; // subtract text padding
        } else {
            maxPixelWidth = 130; // fallback minimum panel width
        }

        if (font != null) {
            int textPixelWidth = font.method_1727(clean);
            if (textPixelWidth <= maxPixelWidth) {
                if (durationMs >= 0) addHudMessageInternal(clean, type, durationMs);
                else addHudMessageInternal(clean, type);
                return;
            }
            // Word wrap by pixel width
            String[] words = clean.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                String test = line.length() > 0 ? line + " " + word : word;
                int testWidth = font.method_1727(test);
                if (testWidth > maxPixelWidth && line.length() > 0) {
                    String lineStr = line.toString().trim();
                    if (durationMs >= 0) addHudMessageInternal(lineStr, type, durationMs);
                    else addHudMessageInternal(lineStr, type);
                    line = new StringBuilder();
                }
                if (line.length() > 0) line.append(" ");
                line.append(word);
            }
            if (line.length() > 0) {
                String lineStr = line.toString().trim();
                if (durationMs >= 0) addHudMessageInternal(lineStr, type, durationMs);
                else addHudMessageInternal(lineStr, type);
            }
        } else {
            // Fallback: character-based wrapping
            int maxChars = Math.max(18, maxPixelWidth / 7);
            if (clean.length() <= maxChars) {
                if (durationMs >= 0) addHudMessageInternal(clean, type, durationMs);
                else addHudMessageInternal(clean, type);
                return;
            }
            String[] words = clean.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    String lineStr = line.toString().trim();
                    if (durationMs >= 0) addHudMessageInternal(lineStr, type, durationMs);
                    else addHudMessageInternal(lineStr, type);
                    line = new StringBuilder();
                }
                if (line.length() > 0) line.append(" ");
                line.append(word);
            }
            if (line.length() > 0) {
                String lineStr = line.toString().trim();
                if (durationMs >= 0) addHudMessageInternal(lineStr, type, durationMs);
                else addHudMessageInternal(lineStr, type);
            }
        }
    }

    /** Drop lowest-priority message when queue is full. */
    private static void dropLowestPriorityIfFull(MessageType incomingType) {
        int maxMsgs = PriviZaClient.gameConfig != null ? PriviZaClient.gameConfig.hudMaxMessages : MAX_HUD_MESSAGES;
        // At most one entry is removed per add, so if the list is already over a lowered limit it
        // does not shrink here.
        if (hudMessages.size() < maxMsgs) return;
        // Drop oldest AMBIENT first
        if (incomingType == MessageType.CRITICAL || incomingType == MessageType.SPOKEN) {
            for (int i = 0; i < hudMessages.size(); i++) {
                if (hudMessages.get(i).type == MessageType.AMBIENT) {
                    hudMessages.remove(i);
                    return;
                }
            }
            for (int i = 0; i < hudMessages.size(); i++) {
                if (hudMessages.get(i).type == MessageType.STATUS) {
                    hudMessages.remove(i);
                    return;
                }
            }
        }
        hudMessages.remove(0); // drop oldest
    }

    /**
     * Same cleanup as the two-argument form, but with a caller-supplied duration. A negative value
     * falls back to the type default.
     */
    public static void addHudMessage(String text, MessageType type, long customDurationMs) {
        if (text == null || text.isEmpty()) return;
        var mc = class_310.method_1551();
        if (mc == null) return;
        if (!mc.method_18854()) {
            mc.execute(() -> addHudMessage(text, type, customDurationMs));
            return;
        }
        String clean = text.replaceAll("§.", "");
        // Strip a leading companion name prefix like "Nova: ..."
        String cName = PriviZaClient.config != null ? PriviZaClient.config.companionName : null;
        if (cName != null && !cName.isEmpty() && clean.startsWith(cName + ": ")) {
            clean = clean.substring(cName.length() + 2);
        } else if (cName != null && !cName.isEmpty() && clean.startsWith(cName + ":")) {
            clean = clean.substring(cName.length() + 1).trim();
        }

        // Word wrap: split long text into multiple messages
        wordWrapAndAdd(clean, type, customDurationMs);
    }

    /**
     * Add a multi-line summary to the HUD.
     * The header is shown as SPOKEN, up to three indented lines as STATUS,
     * followed by a count of the remaining lines.
     */
    public static void addHudMessages(String header, List<String> lines) {
        // For example, 5 lines gives the header, 3 lines, then "...and 2 more". Each of these is
        // cleaned and wrapped separately.
        addHudMessage(header, MessageType.SPOKEN);
        int show = Math.min(3, lines.size());
        for (int i = 0; i < show; i++) {
            addHudMessage("  " + lines.get(i), MessageType.STATUS);
        }
        if (lines.size() > show) {
            addHudMessage("  ...and " + (lines.size() - show) + " more", MessageType.STATUS);
        }
    }

    /** Render HUD persistent messages with typewriter effect + fade-out. */
    public static void renderHudMessages(class_332 ctx, class_310 mc,
            int screenW, int screenH, int hudX, int startY, int hudW) {
        long now = System.currentTimeMillis();
        // The first frame assumes 16 ms. The 0.1 s cap keeps a long pause from revealing text in a
        // single jump.
        float deltaSeconds = lastFrameTime > 0 ? (now - lastFrameTime) / 1000f : 0.016f;
        lastFrameTime = now;
        deltaSeconds = Math.min(deltaSeconds, 0.1f); // cap delta

        // Snapshot under lock so concurrent additions and removals can't interfere with iteration.
        List<HudMessage> snapshot;
        synchronized (hudMessages) {
            // Remove expired messages first
            hudMessages.removeIf(HudMessage::isExpired);

            // Update typewriter for all messages
            for (HudMessage msg : hudMessages) {
                msg.updateTypewriter(deltaSeconds);
            }

            if (hudMessages.isEmpty()) {
                // Resetting to 0 means the first message after an empty list does not trigger a
                // scroll.
                lastMessageCount = 0;
                return;
            }
            snapshot = new ArrayList<>(hudMessages);
        }

        // Detect new messages and trigger smooth scroll
        int lineH = 13;
        // Only growth is detected. One expiry plus one arrival in the same frame leaves the count
        // unchanged and causes no scroll.
        if (snapshot.size() > lastMessageCount && lastMessageCount > 0) {
            int newCount = snapshot.size() - lastMessageCount;
            scrollOffset += newCount * lineH; // scroll up by new message count
        }
        lastMessageCount = snapshot.size();

        // Animate scroll offset toward 0 (smooth fade back)
        if (scrollOffset > 0.5f) {
            // Each frame keeps (1 - min(dt*8, 0.9)) of the offset. At 16 ms that is 0.872, so 13
            // px becomes about 11.3 px.
            scrollOffset *= (1.0f - Math.min(deltaSeconds * 8f, 0.9f));
            if (scrollOffset < 0.5f) scrollOffset = 0;
        } else {
            scrollOffset = 0;
        }

        // Render oldest at top, newest below, limited to what fits on screen
        int panelX = hudX;
        // For example, screenH 480 and startY 300 give (480 - 300 - 20) / 13 = 12 rows. Older rows
        // are skipped but stay in the list.
        int maxVisibleFromScreen = Math.max(1, (screenH - startY - 20) / lineH);
        int startIdx = Math.max(0, snapshot.size() - maxVisibleFromScreen);

        for (int i = startIdx; i < snapshot.size(); i++) {
            HudMessage msg = snapshot.get(i);
            float opacity = msg.getOpacity();
            // Opacity 0.5 becomes alpha 127 in the top byte. Anything below 1/255 rounds to 0 and
            // the row is skipped.
            int textAlpha = (int)(opacity * 255) << 24;
            if (textAlpha == 0) continue;

            int msgY = startY + (i - startIdx) * lineH - (int)scrollOffset;
            // Rows pushed more than one line above startY by the scroll offset are not drawn.
            if (msgY < startY - lineH) continue; // already scrolled past

            // Typewriter: show only visible chars
            int visibleChars = Math.min(msg.getVisibleChars(), msg.text.length());
            String visibleText = msg.text.substring(0, visibleChars);
            if (visibleText.isEmpty()) continue;

            // Message style by type
            int baseColor = switch (msg.type) {
                case CRITICAL -> 0xFF6666;   // red
                case SPOKEN -> 0xFFFFFF;     // white
                case STATUS -> 0xAAAAAA;     // gray
                case AMBIENT -> 0x888888;    // dim gray
            };
            int textColor = textAlpha | baseColor;

            // No background panel — text + drop shadow only
            ctx.method_51433(mc.field_1772, visibleText, panelX + 2, msgY, textColor, true);
        }
    }
}
