package com.priviza.client;

import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionManager;
import com.priviza.render.NovaSkins;
import com.priviza.render.PlayerSkinCache;
import com.priviza.sync.NovaSyncSender;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;
import org.lwjgl.glfw.GLFW;

/**
 * Full-screen skin picker.
 *
 * Shows Nova large (using her live CompanionEntity if spawned, otherwise the
 * face of the bundled texture) with left/right arrows to cycle through all
 * bundled skins + one "Custom" slot for a Minecraft username.
 *
 * Selecting "Custom" reveals a username text field + Apply button.
 */
public class SkinPickerScreen extends class_437 {

    /**
     * Captured once at construction as the Cancel baseline. A null config or null fields become
     * empty strings.
     */
    private final CompanionManager mgr;
    private final class_437 parent;
    private final String originalSkin;
    private final String originalCustomSkin;

    // Navigation state
    private int currentIndex; // 0..BUNDLED_COUNT (last = custom slot)

    private boolean navigating = false; // guard against double-navigation

    // Fallback texture (Alex) — used only if texture ID construction or drawing fails.
    private static final class_2960 ALEX_SKIN =
        class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png");

    private static final int PREVIEW_SIZE = 220; // max rendered preview size in pixels
    private int faceSize;  // dynamic: rescaled in init based on screen dims
    private int faceX;     // dynamic: horizontally centred
    private int faceY;     // fixed offset below the title and counter

    /**
     * Bundled entries use indices 0..BUNDLED_COUNT-1, and the custom slot sits one past them. With
     * 4 bundled skins, custom is index 4 of 5. NovaSkins.BUNDLED may be indexed only when
     * isCustomPosition() is false.
     */
    private static final int BUNDLED_COUNT  = NovaSkins.BUNDLED.length;
    private static final int CUSTOM_INDEX   = BUNDLED_COUNT;        // index reserved for "Custom"
    private static final int TOTAL_ENTRIES  = BUNDLED_COUNT + 1;    // bundled + 1 custom slot

    // Nova scale key in novaSkinScaleOverrides.
    private static final String SCALE_KEY = "nova";

    // Input field for custom username
    private class_342 usernameField;
    private String validationError = null;
    private boolean customFetchInProgress = false;

    // The username currently active in config (may be non-empty from a previous session)
    private String activeCustom;

    // Minecraft username rules: 3–16 chars, letters/digits/underscores only.
    private static final Pattern USERNAME_PATTERN =
        Pattern.compile("^[a-zA-Z0-9_]{3,16}$");

    public SkinPickerScreen(CompanionManager mgr, class_437 parent) {
        super(class_2561.method_30163("Customise Skin"));
        this.mgr = mgr;
        this.parent = parent;
        // Read originals from config so the cancel baseline is the last saved state.
        this.originalSkin = PriviZaClient.config != null && PriviZaClient.config.companionSkinUsername != null
            ? PriviZaClient.config.companionSkinUsername : "";
        this.originalCustomSkin = PriviZaClient.config != null && PriviZaClient.config.customSkinUsername != null
            ? PriviZaClient.config.customSkinUsername : "";
        this.activeCustom = originalCustomSkin;

        // Set starting index: custom slot if a custom username is active, else bundled index
        if (!originalCustomSkin.isEmpty()) {
            // A saved custom username takes precedence over the bundled skin name.
            this.currentIndex = CUSTOM_INDEX;
        } else {
            int idx = indexOf(originalSkin);
            // An unknown saved name falls back to the first bundled skin.
            this.currentIndex = (idx >= 0) ? idx : 0;
        }
    }

    /**
     * Null and empty both map to index 0. An unmatched name returns -1, which the constructor
     * turns into 0. Matching ignores case.
     */
    private static int indexOf(String skinId) {
        if (skinId == null) return 0;
        if (skinId.isEmpty()) return 0;
        for (int i = 0; i < NovaSkins.BUNDLED.length; i++) {
            if (NovaSkins.BUNDLED[i].equalsIgnoreCase(skinId)) return i;
        }
        return -1;
    }

    private boolean isCustomPosition() {
        return currentIndex == CUSTOM_INDEX;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Square preview sized to the tighter screen axis, capped at PREVIEW_SIZE,
        // with a small absolute floor so the face never vanishes.
        faceSize = Math.min(PREVIEW_SIZE, Math.min(this.field_22789 * 2 / 5, this.field_22790 * 2 / 5));
        faceSize = Math.max(faceSize, 80);
        faceX = (this.field_22789 - faceSize) / 2;
        faceY = 44;

        // Arrow buttons centred vertically on the face.
        int arrowY = faceY + faceSize / 2 - 10;

        // The button is 28 wide and starts 40 left of the face, leaving the same 12-pixel gap as
        // the right arrow.
        method_37063(class_4185.method_46430(
            class_2561.method_30163("\u00a7f\u25C0"), b -> cyclePrev())
            .method_46434(faceX - 40, arrowY, 28, 20).method_46431());

        method_37063(class_4185.method_46430(
            class_2561.method_30163("\u00a7f\u25B6"), b -> cycleNext())
            .method_46434(faceX + faceSize + 12, arrowY, 28, 20).method_46431());

        // rebuildUI reruns this method, so moving onto or off the custom slot swaps the footer.
        if (isCustomPosition()) {
            initCustomUI();
        } else {
            initBundledUI();
        }
    }

    // ── Bundled skin footer ───────────────────────────────────────────────────

    private void initBundledUI() {
        int footerY = faceY + faceSize + 36;

        // Row 1: S / M / L scale buttons — all same width
        int sizeBtnW = 72, gap = 6;
        // Three 72-pixel buttons plus two 6-pixel gaps make 228 pixels, centred.
        int sizeTotalW = sizeBtnW * 3 + gap * 2;
        int sizeStartX = (this.field_22789 - sizeTotalW) / 2;

        // Peek at current scale to highlight active button
        float currentScale = getCurrentScale();

        // Floats are compared with a 0.01 tolerance. The active size shows green and the others
        // grey. Each press saves, then rebuilds so the highlight moves.
        method_37063(class_4185.method_46430(
            class_2561.method_30163((Math.abs(currentScale - 0.83f) < 0.01f ? "\u00a7a" : "\u00a77") + "Small 0.83"),
            b -> { setScale(0.83f); rebuildUI(); })
            .method_46434(sizeStartX, footerY, sizeBtnW, 20).method_46431());

        method_37063(class_4185.method_46430(
            class_2561.method_30163((Math.abs(currentScale - 1.00f) < 0.01f ? "\u00a7a" : "\u00a77") + "Medium 1.00"),
            b -> { setScale(1.0f); rebuildUI(); })
            .method_46434(sizeStartX + sizeBtnW + gap, footerY, sizeBtnW, 20).method_46431());

        method_37063(class_4185.method_46430(
            class_2561.method_30163((Math.abs(currentScale - 1.25f) < 0.01f ? "\u00a7a" : "\u00a77") + "Large 1.25"),
            b -> { setScale(1.25f); rebuildUI(); })
            .method_46434(sizeStartX + (sizeBtnW + gap) * 2, footerY, sizeBtnW, 20).method_46431());

        // Row 2: Keep / Cancel
        int footer2Y = footerY + 24;
        int actionBtnW = 100; int gap2 = 6;
        int actionTotalW = actionBtnW * 2 + gap2;
        int actionStartX = (this.field_22789 - actionTotalW) / 2;

        method_37063(class_4185.method_46430(
            class_2561.method_30163("\u00a7a\u2713 Keep"), b -> confirmAndClose())
            .method_46434(actionStartX, footer2Y, actionBtnW, 20).method_46431());

        method_37063(class_4185.method_46430(
            class_2561.method_30163("\u00a7c\u2717 Cancel"), b -> cancelAndClose())
            .method_46434(actionStartX + actionBtnW + gap2, footer2Y, actionBtnW, 20).method_46431());
    }

    // ── Custom username footer ────────────────────────────────────────────────

    private void initCustomUI() {
        // Text field — centred, 200px wide
        int fieldW = 200;
        int fieldX = (this.field_22789 - fieldW) / 2;
        int fieldY = faceY + faceSize + 8;

        usernameField = new class_342(
            this.field_22793,
            fieldX, fieldY,
            fieldW, 20,
            class_2561.method_30163("Minecraft Username")
        );
        // Same 16-character cap as USERNAME_PATTERN.
        usernameField.method_1880(16);
        if (activeCustom != null && !activeCustom.isEmpty()) {
            usernameField.method_1852(activeCustom);
        }
        usernameField.method_47404(class_2561.method_30163("\u00a78Enter username..."));
        // Only updates the message drawn in render. Nothing here blocks typing or applying.
        usernameField.method_1863(text -> {
            validationError = validateUsername(text);
        });
        method_37063(usernameField);
        // Focus the field so key handling takes the field branch for Escape and Enter.
        method_48265(usernameField);

        int btnY   = fieldY + 26;
        int btnW   = 96;
        int gap    = 6;
        int totalW = btnW * 2 + gap;
        int startX = (this.field_22789 - totalW) / 2;

        // Apply
        method_37063(class_4185.method_46430(
            class_2561.method_30163("\u00a7a\u2713 Apply"),
            b -> applyCustomSkin())
            .method_46434(startX, btnY, btnW, 20).method_46431());

        // Clear (remove custom skin)
        String clearLabel = (activeCustom != null && !activeCustom.isEmpty())
            ? "\u00a7c\u2717 Clear" : "\u00a77\u2717 Clear";
        method_37063(class_4185.method_46430(
            class_2561.method_30163(clearLabel),
            b -> clearCustomSkin())
            .method_46434(startX + btnW + gap, btnY, btnW, 20).method_46431());

        // Scale buttons — second row, same 3-button layout as bundled screen
        int scaleY = btnY + 26;
        int sizeBtnW = 72;
        int sizeTotalW = sizeBtnW * 3 + gap * 2;
        int sizeStartX = (this.field_22789 - sizeTotalW) / 2;
        float currentScale = getCurrentScale();

        method_37063(class_4185.method_46430(
            class_2561.method_30163((Math.abs(currentScale - 0.83f) < 0.01f ? "\u00a7a" : "\u00a77") + "Small 0.83"),
            b -> { setScale(0.83f); rebuildUI(); })
            .method_46434(sizeStartX, scaleY, sizeBtnW, 20).method_46431());

        method_37063(class_4185.method_46430(
            class_2561.method_30163((Math.abs(currentScale - 1.00f) < 0.01f ? "\u00a7a" : "\u00a77") + "Medium 1.00"),
            b -> { setScale(1.0f); rebuildUI(); })
            .method_46434(sizeStartX + sizeBtnW + gap, scaleY, sizeBtnW, 20).method_46431());

        method_37063(class_4185.method_46430(
            class_2561.method_30163((Math.abs(currentScale - 1.25f) < 0.01f ? "\u00a7a" : "\u00a77") + "Large 1.25"),
            b -> { setScale(1.25f); rebuildUI(); })
            .method_46434(sizeStartX + (sizeBtnW + gap) * 2, scaleY, sizeBtnW, 20).method_46431());

        // Cancel — third row
        int cancelY = scaleY + 26;
        int cancelW = 100;
        method_37063(class_4185.method_46430(
            class_2561.method_30163("\u00a7c\u2717 Cancel"), b -> cancelAndClose())
            .method_46434((this.field_22789 - cancelW) / 2, cancelY, cancelW, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The dim background is drawn first, and the super call runs last, so buttons and the
        // field draw over the preview.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xCC000000);

        // Title
        String titleText = "Customise Nova's Skin";
        ctx.method_51433(this.field_22793, "\u00a7b\u00a7l" + titleText,
            (this.field_22789 - this.field_22793.method_1727(titleText)) / 2, 14, 0xFF55FFFF, true);

        // Position counter
        String counter = "(" + (currentIndex + 1) + "/" + TOTAL_ENTRIES + ")";
        ctx.method_51433(this.field_22793, "\u00a77" + counter,
            (this.field_22789 - this.field_22793.method_1727(counter)) / 2, 28, 0xFF888888, false);

        // Preview: live entity if spawned, otherwise the bundled skin's face
        CompanionEntity nova = mgr.getCompanion();
        if (nova != null) {
            // Entity size follows the chosen scale. A face of 200 at scale 1.25 gives 125.
            int entSize = (int)(faceSize * 0.5 * getCurrentScale());
            class_490.method_2486(ctx,
                faceX, faceY, faceX + faceSize, faceY + faceSize,
                entSize, 0.0625f, mx, my, nova);
        } else {
            ctx.method_25294(faceX - 2, faceY - 2, faceX + faceSize + 2, faceY + faceSize + 2, 0xFF0A0A1A);
            // Without a live entity, the custom slot shows only the dark backing box.
            if (!isCustomPosition()) {
                String skin = NovaSkins.BUNDLED[currentIndex];
                // Register the texture before building its identifier so the draw call can find
                // it.
                NovaSkins.ensureTextureRegistered(skin);
                class_2960 skinTex;
                try {
                    skinTex = class_2960.method_60655("priviza",
                        "textures/entity/skins/" + skin + ".png");
                } catch (Exception e) {
                    skinTex = ALEX_SKIN;
                }
                // Face layer, then hat overlay layer
                try {
                    // UVs are fractions of a 64-wide skin. 0.125–0.25 covers pixels 8–16 for the
                    // face, and 0.625–0.75 covers pixels 40–48 for the overlay drawn on top.
                    ctx.method_70845(skinTex,
                        faceX, faceY, faceX + faceSize, faceY + faceSize,
                        0.125f, 0.125f, 0.25f, 0.25f);
                    ctx.method_70845(skinTex,
                        faceX, faceY, faceX + faceSize, faceY + faceSize,
                        0.625f, 0.125f, 0.75f, 0.25f);
                } catch (Exception e) {
                    // The fallback draws only the Alex face region, with no overlay.
                    ctx.method_70845(ALEX_SKIN,
                        faceX, faceY, faceX + faceSize, faceY + faceSize,
                        0.125f, 0.125f, 0.25f, 0.25f);
                }
            }
        }

        // Skin name / username label
        String skinLabel;
        if (isCustomPosition()) {
            skinLabel = (activeCustom != null && !activeCustom.isEmpty())
                ? "Custom: " + activeCustom
                : "Custom Username";
        } else {
            String skin = NovaSkins.BUNDLED[currentIndex];
            skinLabel = skin.isEmpty() ? "Alex (default)" : skin;
        }
        // In custom mode the label sits just above the text field; below the face otherwise.
        ctx.method_51433(this.field_22793, "\u00a7f" + skinLabel,
            (this.field_22789 - this.field_22793.method_1727(skinLabel)) / 2,
            faceY + faceSize + (isCustomPosition() ? -4 : 8), 0xFFFFFFFF, true);

        // Navigation hint
        if (!isCustomPosition()) {
            String hint = "\u25C0 / \u25B6 to browse  \u00B7  Keep to save  \u00B7  Cancel to revert";
            ctx.method_51433(this.field_22793, "\u00a78" + hint,
                (this.field_22789 - this.field_22793.method_1727(hint)) / 2,
                faceY + faceSize + 22, 0xFF555555, false);
        }

        // Feedback message
        if (isCustomPosition()) {
            if (customFetchInProgress) {
                String fetchMsg = "Downloading skin...";
                ctx.method_51433(this.field_22793, "\u00a7e" + fetchMsg,
                    (this.field_22789 - this.field_22793.method_1727(fetchMsg)) / 2,
                    faceY + faceSize + 62, 0xFFFFFF55, false);
            } else if (validationError != null) {
                ctx.method_51433(this.field_22793, "\u00a7c" + validationError,
                    (this.field_22789 - this.field_22793.method_1727(validationError)) / 2,
                    faceY + faceSize + 62, 0xFFFF5555, false);
            }
        }

        super.method_25394(ctx, mx, my, delta);
    }

    // ── Username validation ───────────────────────────────────────────────────

    private static String validateUsername(String text) {
        // Empty is neutral, so no error appears before typing. applyCustomSkin rejects empty input
        // on its own.
        if (text == null || text.isEmpty()) return null; // empty = neutral
        // Length is checked before the pattern to give a specific message. The pattern alone would
        // reject these too.
        if (text.length() < 3)  return "Username too short (min 3 chars)";
        if (text.length() > 16) return "Username too long (max 16 chars)";
        if (!USERNAME_PATTERN.matcher(text).matches())
            return "Invalid chars (a-z, 0-9, _ only)";
        return null; // valid
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void applyCustomSkin() {
        if (usernameField == null) return;
        // Surrounding spaces are trimmed before validation, so " abc_1 " is accepted as "abc_1".
        String username = usernameField.method_1882().trim();
        if (username.isEmpty()) {
            validationError = "Enter a Minecraft username";
            return;
        }
        String error = validateUsername(username);
        if (error != null) { validationError = error; return; }

        // Stored and saved before any fetch starts. confirmAndClose saves again.
        activeCustom = username;
        if (PriviZaClient.config != null) {
            PriviZaClient.config.customSkinUsername = username;
            PriviZaClient.config.save();
        }

        // Start fetching the skin if it is not cached yet
        if (!PlayerSkinCache.isReady(username)) {
            customFetchInProgress = true;
            PlayerSkinCache.requestSkin(username);
        }

        // Save and close
        confirmAndClose();
    }

    /**
     * Resets both config fields, evicts the old username from the cache and moves to the first
     * bundled skin, but keeps the screen open.
     */
    private void clearCustomSkin() {
        String old = activeCustom;
        activeCustom = "";
        if (PriviZaClient.config != null) {
            PriviZaClient.config.customSkinUsername = "";
            // Also reset the bundled skin name so no stale custom username remains in config.
            PriviZaClient.config.companionSkinUsername = "";
            PriviZaClient.config.save();
            // Evict the old custom username from the skin cache.
            if (old != null && !old.isEmpty()) {
                PlayerSkinCache.clearSkin(old);
            }
        }
        // Fall back to the first bundled skin.
        currentIndex = 0;
        // With config present, this writes the first bundled name into companionSkinUsername,
        // replacing the empty value set above.
        applyCurrentSkin();
        rebuildUI();
    }

    private void cycleNext() {
        // Wraps from the custom slot back to the first bundled skin. With 5 entries, index 4
        // becomes 0.
        currentIndex = (currentIndex + 1) % TOTAL_ENTRIES;
        applyCurrentSkin();
        rebuildUI();
    }

    private void cyclePrev() {
        // Adding TOTAL_ENTRIES keeps the left operand non-negative, because Java's % keeps the
        // sign of the dividend. With 5 entries, index 0 steps back to 4, which is the custom slot.
        currentIndex = (currentIndex - 1 + TOTAL_ENTRIES) % TOTAL_ENTRIES;
        applyCurrentSkin();
        rebuildUI();
    }

    /**
     * Writes the live config in memory only, so the preview follows each step. confirmAndClose
     * saves it, and cancelAndClose puts the originals back.
     */
    private void applyCurrentSkin() {
        if (PriviZaClient.config == null) return;
        if (isCustomPosition()) {
            // Preview the custom slot (username may be empty or active)
            // Don't save to config on every cycle — only on Keep
            PriviZaClient.config.customSkinUsername = activeCustom;
            // Start fetching the custom skin if it isn't cached or already being fetched
            if (activeCustom != null && !activeCustom.isEmpty()) {
                // Skips the request while one is pending, so cycling past the slot repeatedly does
                // not queue duplicates.
                if (!PlayerSkinCache.isReady(activeCustom) && !PlayerSkinCache.isFetching(activeCustom)) {
                    PlayerSkinCache.requestSkin(activeCustom);
                }
            }
        } else {
            // Bundled skin — clear custom username
            PriviZaClient.config.customSkinUsername = "";
            String skin = NovaSkins.BUNDLED[currentIndex];
            NovaSkins.ensureTextureRegistered(skin);
            PriviZaClient.config.companionSkinUsername = skin;
        }
    }

    /** Confirm: save current state. */
    private void confirmAndClose() {
        if (PriviZaClient.config != null) {
            // Save whatever is active (bundled or custom)
            if (isCustomPosition()) {
                // On the custom slot, activeCustom is saved even when it is empty.
                PriviZaClient.config.customSkinUsername = activeCustom;
            } else {
                PriviZaClient.config.customSkinUsername = "";
            }
            PriviZaClient.config.save();
            // Flag read by NovaSyncSender so the changed appearance is sent again.
            NovaSyncSender.forceAppearanceSend = true;
            // Refresh fake player skin now
            if (PriviZaClient.companionManager != null) {
                PriviZaClient.companionManager.refreshFakeSkin();
            }
        }
        navigateToParent();
    }

    /** Cancel: restore original state exactly. */
    private void cancelAndClose() {
        // Restores both skin fields and saves, even if nothing changed. Scale overrides are saved
        // as soon as a size button is pressed and are not restored here.
        if (PriviZaClient.config != null) {
            PriviZaClient.config.companionSkinUsername = originalSkin;
            PriviZaClient.config.customSkinUsername    = originalCustomSkin;
            PriviZaClient.config.save();
            NovaSyncSender.forceAppearanceSend = true;
        }
        navigateToParent();
    }

    private void navigateToParent() {
        // One action can reach here by several paths, such as Enter in the field calling apply and
        // then confirm. Only the first call switches screens.
        if (navigating) return;
        navigating = true;
        // With no parent the target is null, so the picker closes without opening another screen.
        if (field_22787 != null && parent != null) field_22787.method_1507(parent);
        else if (field_22787 != null) field_22787.method_1507(null);
    }

    private void setScale(float value) {
        if (PriviZaClient.config == null) return;
        Map<String, Float> ov = PriviZaClient.config.novaSkinScaleOverrides;
        // Created on first use when the config has no override map.
        if (ov == null) { ov = new HashMap<>(); PriviZaClient.config.novaSkinScaleOverrides = ov; }
        ov.put(SCALE_KEY, value);
        PriviZaClient.config.save();
        NovaSyncSender.forceAppearanceSend = true;
    }

    private float getCurrentScale() {
        if (PriviZaClient.config == null) return 1.0f;
        Map<String, Float> ov = PriviZaClient.config.novaSkinScaleOverrides;
        // With no override, the scale is 1.0.
        if (ov != null && ov.get(SCALE_KEY) != null) return ov.get(SCALE_KEY);
        return 1.0f;
    }

    private void rebuildUI() {
        // Rebuilding is how slot and scale changes refresh labels, highlights and the footer. In
        // custom mode usernameField is recreated from activeCustom, so text typed but not applied
        // is lost.
        method_37067();
        this.method_25426();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        // While the field has focus, only Escape and Enter are intercepted. Arrows, G and other
        // keys go to the field so typing is not taken over.
        if (usernameField != null && usernameField.method_25370()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { cancelAndClose(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                applyCustomSkin();
                return true;
            }
            return super.method_25404(input);
        }
        // G also closes the picker when the text field isn't focused
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_G) { cancelAndClose(); return true; }
        if (keyCode == GLFW.GLFW_KEY_LEFT)    { cyclePrev();      return true; }
        if (keyCode == GLFW.GLFW_KEY_RIGHT)   { cycleNext();      return true; }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // On the custom slot, Enter goes through the validation in applyCustomSkin instead of
            // keeping whatever activeCustom holds.
            if (isCustomPosition()) { applyCustomSkin(); } else { confirmAndClose(); }
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() { cancelAndClose(); }

    @Override public boolean method_25421() { return false; }
}
