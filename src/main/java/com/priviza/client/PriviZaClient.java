/*
 * Client-side entry point that loads the configs, registers the companion entity's attributes and
 * renderer, the HUD and chat-bubble renderers, eight key bindings and four event callbacks. At the
 * end of each client tick the handler consumes queued key presses and routes them to the
 * CompanionManager or the voice manager. It then runs the Nova camera update while that camera is
 * on, and finally ticks the manager. The Nova camera keeps static state: the player yaw, pitch and
 * perspective saved on entry and restored on exit, plus head angles that are mirrored from the
 * player every tick. Sent chat is forwarded to the manager, a disconnect queues teardown of the
 * camera, companion, selection and sync state in a fixed order, and joining a world schedules an
 * orphan scan.
 */
package com.priviza.client;

import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionManager;
import com.priviza.config.CompanionConfig;
import com.priviza.config.NovaGameConfig;
import com.priviza.render.ChatBubbleRenderer;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.CompanionRenderer;
import com.priviza.voice.TextToSpeechManager;
import com.priviza.voice.VoiceRecognitionManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3675;
import net.minecraft.class_5498;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriviZaClient implements ClientModInitializer {

    public static final String MOD_ID = "priviza";
    public static final String VERSION = "8.0.1";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Key bindings are assigned in onInitializeClient and stay null until then; the tick handler
     * dereferences them without null checks, which is safe only because it is registered after
     * they are assigned.
     */
    public static class_304 toggleKey;
    public static class_304 voiceKey;
    public static class_304 menuKey;

    public static class_304 modeKey;
    public static class_304 inventoryKey;

    public static class_304 novaCamKey;

    public static class_304 novaCamToggleKey;

    public static class_304 oreRadarKey;
    /**
     * Flipped by the X key only while the companion is active; a press while it is inactive forces
     * it off instead.
     */
    public static boolean oreRadarActive = false;

    /**
     * Set once in onInitializeClient before any callback is registered, so the tick handler can
     * call companionManager directly; the chat, disconnect and join callbacks still guard against
     * null.
     */
    public static CompanionManager companionManager;
    public static VoiceRecognitionManager voiceManager;
    public static CompanionConfig config;
    public static NovaGameConfig gameConfig;
    public static TrialManager trialManager;

    // F6 Nova camera state
    public static boolean novaCamActive = false;
    /**
     * Only meaningful while novaCamActive is true; entering the camera resets it to 0 and
     * cycleNovaCamMode steps it 0, 1, 2, then back to 0.
     */
    public static int novaCamMode = 0;
    // 0 = First-person (Nova's eyes)
    // 1 = Third-person (orbit behind Nova)
    // 2 = Front view (facing Nova from in front)

    private static float savedPlayerYaw = 0.0f;
    /**
     * Captured by enterNovaCam before the camera switches and written back by exitNovaCam; each
     * entry overwrites the previous snapshot.
     */
    private static float savedPlayerPitch = 0.0f;
    private static class_5498 savedPerspective = class_5498.field_26664;

    /**
     * Seeded from Nova's head on entry, then kept with yaw wrapped into -180..180 and pitch
     * clamped to -90..90 by tickNovaCam.
     */
    private static float novaHeadYaw = 0f;
    private static float novaHeadPitch = 0f;
    /**
     * Counts down in client ticks, so 8 means 8 ticks before the next footstep or idle sound can
     * play.
     */
    private static int novaCamSoundCooldown = 0;

    /**
     * Returns the same static config that onInitializeClient loads, so it is null if called before
     * initialization.
     */
    public static CompanionConfig cfg() {
        return config;
    }

    @Override
    public void onInitializeClient() {
        LOGGER.info("[AI Companion] Initializing...");

        // The config must be loaded before VoiceRecognitionManager is constructed further down,
        // because that constructor receives it.
        config = CompanionConfig.load();
        gameConfig = NovaGameConfig.load();
        trialManager = new TrialManager();

        LOGGER.info("[AI Companion] Trial status: " + trialManager.getRemainingTime());

        // Register entity renderer + attributes
        FabricDefaultAttributeRegistry.register(
                CompanionEntity.TYPE,
                CompanionEntity.createCompanionAttributes()
        );
        // The attribute registration above and this renderer registration both target
        // CompanionEntity.TYPE, so the entity can be both spawned with attributes and drawn on the
        // client.
        EntityRendererRegistry.register(
                CompanionEntity.TYPE,
                CompanionRenderer::new
        );

        // HUD renderer
        CompanionHudRenderer.register();
        ChatBubbleRenderer.register();
        com.priviza.sync.NovaSyncSender.getInstance().registerReceiver();

        // Keybindings
        toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priviza.toggle",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_Y,
                class_304.class_11900.field_62556
        ));

        // Every binding uses the same input type and category constant and differs only in
        // translation key and default GLFW key, here V.
        voiceKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priviza.voice",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_V,
                class_304.class_11900.field_62556
        ));

        menuKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priviza.menu",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_G,
                class_304.class_11900.field_62556
        ));

        modeKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priviza.mode",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_H,
                class_304.class_11900.field_62556
        ));

        inventoryKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priviza.inventory",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_I,
                class_304.class_11900.field_62556
        ));
        novaCamKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.priviza.novacam",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_N,
            class_304.class_11900.field_62556
        ));

        // Nova camera mode cycle key (F6 by default)
        novaCamToggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priviza.novacam_toggle",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F6,
                class_304.class_11900.field_62556
        ));
        // ORE RADAR: X key, press to toggle
        oreRadarKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priviza.ore_radar",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_X,
                class_304.class_11900.field_62556
        ));

        // Init manager + voice
        companionManager = new CompanionManager();
        // Receives the config loaded at the start of this method; the tick handler and disconnect
        // callback use this instance.
        voiceManager = new VoiceRecognitionManager(config);

        // Register chat message interception
        // Forwards your sent chat messages to Nova
        ClientSendMessageEvents.CHAT.register(message -> {
            // Any exception from the manager is caught and printed so a failure while forwarding
            // chat does not escape the send event.
            try {
                if (companionManager != null && companionManager.isActive()) {
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1724 != null) {
                        // The sender name comes from the local player's profile, so the manager
                        // always sees this client's own name for messages typed here.
                        String playerName = mc.field_1724.method_7334().name();
                        companionManager.onChatMessage(playerName, message, mc);
                    }
                }
            } catch (Exception e) {
                System.err.println("[NOVA-CRASH] onChatMessage callback exception: " + e.getMessage());
                e.printStackTrace();
            }
        });

        // Tick events
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // While there is no player or world, as on a menu screen, the whole handler returns
            // early, so key presses stay queued until a world is loaded.
            if (mc.field_1724 == null || mc.field_1687 == null) return;

            try {
                // Toggle always works
                while (toggleKey.method_1436()) {
                    // Each queued press is handled separately, so two presses within one tick
                    // summon and then dismiss again.
                    companionManager.toggleCompanion(mc);
                }

                // These keys only work when companion is active
                if (companionManager.isActive()) {
                    // Unlike the toggle key, voice reacts once and then drains the rest, so three
                    // presses in one tick switch voice only once.
                    if (voiceKey.method_1436()) {
                        voiceManager.toggle(mc, companionManager);
                        while (voiceKey.method_1436()) { /* drain */ }
                    }

                    // Each queued press opens a fresh menu screen; with several presses only the
                    // last opened screen remains shown.
                    while (menuKey.method_1436()) {
                        mc.method_1507(new CompanionMenuScreen(companionManager));
                    }

                    if (modeKey.method_1436()) {
                        // Draining before the call means any number of presses in a tick advances
                        // the behaviour mode by exactly one step.
                        while (modeKey.method_1436()) { /* drain */ }
                        companionManager.cycleBehaviorMode(mc);
                    }

                    while (inventoryKey.method_1436()) {
                        companionManager.showInventory(mc);
                    }

                    // ORE RADAR toggle (X key) + forced scan
                    while (oreRadarKey.method_1436()) {
                        oreRadarActive = !oreRadarActive;
                        // The section-sign codes colour the state text, green for ON and red for
                        // OFF, in the chat line sent below.
                        String state = oreRadarActive ? "\u00a7aON" : "\u00a7cOFF";
                        if (mc.field_1724 != null)
                            mc.field_1724.method_7353(class_2561.method_30163(
                                "\u00a7b[Nova] \u00a77Ore Radar " + state + "\u00a77 \u2014 X to toggle"
                            ), false);
                        // Force immediate scan when toggled ON
                        if (oreRadarActive && companionManager != null) {
                            // A scan is forced only on the OFF-to-ON transition; turning the radar
                            // off sends the message but triggers nothing else.
                            companionManager.forceOreScan(mc);
                        }
                    }
                } else {
                    // Drain unused keys to prevent stale inputs
                    while (voiceKey.method_1436()) { /* drain */ }
                    // Presses made while the companion is inactive are discarded here, so they
                    // cannot fire all at once after the next summon.
                    while (menuKey.method_1436()) { /* drain */ }
                    while (modeKey.method_1436()) { /* drain */ }
                    while (inventoryKey.method_1436()) { /* drain */ }
                    // Radar is switched off when X is pressed while Nova is not active
                    while (oreRadarKey.method_1436()) {
                        // Any number of presses while inactive just leaves the radar off; it never
                        // switches it on.
                        oreRadarActive = false;
                    }
                }

                // N key enters/exits Nova Cam
                while (novaCamKey.method_1436()) {
                    // Leaving the camera works even when the companion is no longer active, but
                    // entering requires an active companion.
                    if (novaCamActive) {
                        exitNovaCam(mc);
                    } else if (companionManager.isActive()) {
                        enterNovaCam(mc);
                    }
                }

                // F6 cycles Nova camera view mode (only while in Nova Cam)
                while (novaCamToggleKey.method_1436()) {
                    // F6 presses outside the Nova camera are consumed and ignored, so they do not
                    // change the mode later.
                    if (novaCamActive && companionManager.isActive()) {
                        cycleNovaCamMode(mc);
                    }
                }

                // Tick Nova camera (keeps Nova and player aligned)
                if (novaCamActive) {
                    // Runs before companionManager.tick, so the camera and head angles are updated
                    // before the manager's own per-tick work.
                    tickNovaCam(mc);
                }

                companionManager.tick(mc);

            } catch (Exception e) {
                // One try block covers all key handling and the manager tick, so an exception
                // skips the rest of that tick but leaves the callback registered.
                System.err.println("[NOVA-CRASH] Client tick exception: " + e.getMessage());
                e.printStackTrace();
            }
        });

        // Auto-dismiss Nova when player disconnects
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.info("[AI Companion] Player disconnected — auto-dismissing Nova");
            // Exit Nova Cam if active
            if (novaCamActive) {
                // client.execute queues work on the client thread; the tasks below run in queue
                // order: exit camera, dismiss, cancel selection, then sync reset.
                client.execute(() -> exitNovaCam(client));
            }
            // Dismiss Nova if summoned
            if (companionManager != null && companionManager.isActive()) {
                client.execute(() -> {
                    // toggleCompanion is used as the dismiss call because the companion was
                    // checked to be active when this task was queued.
                    companionManager.toggleCompanion(client);
                    LOGGER.info("[AI Companion] Nova dismissed on disconnect");
                });
            }
            // Cancel any pending companion selection
            if (companionManager != null) {
                client.execute(() -> {
                    // Queued whether or not the companion was active, since a selection can be
                    // pending without a summoned companion.
                    companionManager.cancelSelectionIfActive(client);
                    LOGGER.info("[AI Companion] Companion selection cancelled on disconnect");
                });
            }
            // Queued after the dismiss, so its despawn packet goes out before the sync state resets
            client.execute(() -> com.priviza.sync.NovaSyncSender.getInstance().onDisconnect());
            // Shutdown voice manager to release resources
            if (voiceManager != null) {
                // Unlike the queued tasks above, the voice shutdown and TTS stop run immediately
                // on the thread that delivers the disconnect event.
                voiceManager.shutdown();
            }
            // Stop any playing TTS
            TextToSpeechManager.stop();
        });

        // Server join — schedule orphan scan
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (companionManager != null) {
                // Only schedules the scan; the manager carries it out later, presumably in its
                // tick.
                companionManager.scheduleOrphanScan();
                LOGGER.info("[AI Companion] Orphan scan scheduled for world join");
            }
        });

        LOGGER.info("[AI Companion v8.0.1] Ready!  Y=Summon  V=Voice  G=Menu  H=Mode  N=NovaCam  X=OreRadar");
    }

    // =====================================================================
    // F6 NOVA CAMERA — first person, third person orbit, front view
    // =====================================================================

    private static void enterNovaCam(class_310 mc) {
        // Invoked only from the N-key loop when the companion is active, but re-checks for a
        // missing entity and reports it in chat instead of switching.
        CompanionEntity nova = companionManager.getCompanion();
        if (!companionManager.isActive() || nova == null) {
            mc.field_1724.method_7353(class_2561.method_30163(
                "\u00a7c[Nova Cam] \u00a77Summon Nova first (Y key)!"
            ), false);
            return;
        }

        novaCamActive = true;
        novaCamMode = 0; // Start first-person

        // Save player state
        savedPlayerYaw = mc.field_1724.method_36454();
        savedPlayerPitch = mc.field_1724.method_36455();
        savedPerspective = mc.field_1690.method_31044();

        // Init Nova's head orientation
        novaHeadYaw = nova.method_5791();
        novaHeadPitch = nova.method_36455();

        // Align player camera with Nova's current facing
        mc.field_1724.method_36456(novaHeadYaw);
        // The player is turned to Nova's facing so the first tickNovaCam sees no difference
        // between player and head angles and Nova does not snap.
        mc.field_1724.method_36457(novaHeadPitch);

        // Set camera to Nova entity (first-person)
        mc.method_1504(nova);
        // Forced to first person to match novaCamMode 0, whatever perspective the player was using
        // before.
        mc.field_1690.method_31043(class_5498.field_26664);

        // Hand Nova over to camera control
        nova.setCameraControlled(true);

        mc.field_1724.method_7353(class_2561.method_30163(
            "\u00a7b[Nova Cam] \u00a77First person \u2014 look around with mouse. \u00a7fF6\u00a77=Toggle view, \u00a7fN\u00a77=Exit"
        ), false);
    }

    private static void exitNovaCam(class_310 mc) {
        // The flag is cleared first so the tick handler stops calling tickNovaCam, which itself
        // calls this method when Nova disappears.
        novaCamActive = false;

        // Return to player entity
        mc.method_1504(mc.field_1724);
        // Restores the perspective and rotation captured by the last enterNovaCam; without a prior
        // entry these are the static defaults.
        mc.field_1690.method_31043(savedPerspective);
        mc.field_1724.method_36456(savedPlayerYaw);
        mc.field_1724.method_36457(savedPlayerPitch);

        // Release Nova from camera control
        CompanionEntity nova = companionManager.getCompanion();
        // Nova may already be gone when this exit was triggered by tickNovaCam or a disconnect, so
        // the release is skipped then.
        if (nova != null) {
            nova.setCameraControlled(false);
        }

        mc.field_1724.method_7353(class_2561.method_30163(
            "\u00a7b[Nova Cam] \u00a77Back to player view."
        ), false);
    }

    private static void cycleNovaCamMode(class_310 mc) {
        // Advances modulo 3, so 0 becomes 1, 1 becomes 2 and 2 wraps back to 0.
        novaCamMode = (novaCamMode + 1) % 3;

        CompanionEntity nova = companionManager.getCompanion();

        switch (novaCamMode) {
            case 0:
                mc.field_1690.method_31043(class_5498.field_26664);
                if (nova != null) nova.setCameraControlled(true);
                mc.field_1724.method_7353(class_2561.method_30163(
                    "\u00a7b[Nova Cam] \u00a7fFirst Person \u00a77\u2014 Nova's eyes"
                ), false);
                break;

            case 1:
                // Modes 0 and 1 both keep Nova camera-controlled; only the front view in case 2
                // releases her.
                mc.field_1690.method_31043(class_5498.field_26665);
                if (nova != null) nova.setCameraControlled(true);
                mc.field_1724.method_7353(class_2561.method_30163(
                    "\u00a7b[Nova Cam] \u00a7fThird Person \u00a77\u2014 orbit with mouse"
                ), false);
                break;

            case 2:
                mc.field_1690.method_31043(class_5498.field_26666);
                // Stop Nova's head mimicking in front view
                if (nova != null) nova.setCameraControlled(false);
                mc.field_1724.method_7353(class_2561.method_30163(
                    "\u00a7b[Nova Cam] \u00a7fFront View \u00a77\u2014 watching Nova"
                ), false);
                break;
        }
    }

    private static void tickNovaCam(class_310 mc) {
        CompanionEntity nova = companionManager.getCompanion();
        // If Nova despawns or the companion is deactivated while the camera is on, the camera
        // exits instead of following a missing entity.
        if (nova == null || !companionManager.isActive()) {
            exitNovaCam(mc);
            return;
        }

        // Keep camera locked on Nova each tick
        if (mc.method_1560() != nova) {
            mc.method_1504(nova);
        }

        // In first-person and third-person (not front view):
        // Mirror your mouse movement to Nova's head + keep player yaw in sync
        if (novaCamMode == 0 || novaCamMode == 1) {
            float playerYaw = mc.field_1724.method_36454();
            float playerPitch = mc.field_1724.method_36455();

            // Calculate delta since last tick and accumulate onto Nova
            // (Vanilla sets player yaw/pitch from mouse each tick)
            float deltaYaw = playerYaw - novaHeadYaw;
            float deltaPitch = playerPitch - novaHeadPitch;

            novaHeadYaw += deltaYaw;
            novaHeadPitch += deltaPitch;

            // Clamp pitch so she can't flip unnaturally
            novaHeadPitch = Math.max(-90f, Math.min(90f, novaHeadPitch));

            // Wrap yaw to -180..180
            while (novaHeadYaw > 180f) novaHeadYaw -= 360f;
            while (novaHeadYaw < -180f) novaHeadYaw += 360f;

            // Apply to Nova's entity model
            nova.method_5847(novaHeadYaw);
            nova.method_36457(novaHeadPitch);
            nova.method_36456(novaHeadYaw);

            // Keep player yaw/pitch synced to Nova (prevents drift)
            mc.field_1724.method_36456(novaHeadYaw);
            mc.field_1724.method_36457(novaHeadPitch);
        }
        // Front view: don't touch player yaw/pitch — preserves your look direction

        // Ambient sound effect: footsteps while moving, occasional idle sound
        if (novaCamSoundCooldown > 0) novaCamSoundCooldown--;
        if (novaCamSoundCooldown <= 0) {
            float limbDist = nova.getLimbDistance();
            // Nova's limb distance above 0.05 counts as walking; at or below that she is treated
            // as standing still.
            boolean isMoving = limbDist > 0.05f;

            if (isMoving) {
                // Play block-based footstep (varies by surface under Nova)
                class_2680 ground =
                    mc.field_1687.method_8320(nova.method_24515().method_10074());
                class_3414 stepSound =
                    ground.method_26231().method_10594();

                mc.field_1687.method_47967(
                    null,
                    nova.method_23317(), nova.method_23318(), nova.method_23321(),
                    stepSound,
                    class_3419.field_15248,
                    0.3f,
                    0.9f + (float)(Math.random() * 0.2f),
                    0L
                );
                novaCamSoundCooldown = 8; // Next step sound in ~0.4s
            }

            // Occasional ambient sound when standing still
            if (!isMoving && Math.random() < 0.005) {
                mc.field_1687.method_47967(
                    null,
                    nova.method_23317(), nova.method_23318(), nova.method_23321(),
                    class_3417.field_15018,
                    class_3419.field_15248,
                    0.05f,
                    1.0f,
                    0L
                );
                novaCamSoundCooldown = 40; // At least 2s between ambient sounds
            }
        }
    }

    /**
     * Returns an empty string while the camera is off or for any mode outside 0..2, otherwise a
     * short label for the current mode.
     */
    public static String getNovaCamModeName() {
        if (!novaCamActive) return "";
        switch (novaCamMode) {
            case 0: return "1st Person";
            case 1: return "3rd Person";
            case 2: return "Front View";
            default: return "";
        }
    }
}
