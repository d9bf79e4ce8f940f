package com.priviza.nms.fake;

import com.priviza.core.NovaLogger;
import com.priviza.render.PlayerSkinCache;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1934;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

/**
 * Factory for spawning fake player entities.
 * <p>
 * All PlayerManager calls happen on the server thread.
 * The spawn()/despawn() methods schedule work via server.execute().
 */
public final class FakePlayerSpawner {

    // The most recent despawn; a spawn is queued after it completes.
    private static final AtomicReference<CompletableFuture<Void>> pendingDespawn =
            new AtomicReference<>(CompletableFuture.completedFuture(null));

    /**
     * Static-only utility.
     */
    private FakePlayerSpawner() {}

    /** Derive the deterministic Nova UUID from a companion display name. */
    public static UUID deriveNovaUuid(String displayName) {
        // A null or blank name falls back to "Companion", so all such calls yield one shared UUID.
        String safe = (displayName == null || displayName.isBlank()) ? "Companion" : displayName;
        // Name-based UUID, so the same display name always maps to the same UUID.
        return UUID.nameUUIDFromBytes(
                ("OfflinePlayer:Nova_" + safe).getBytes());
    }

    public static CompletableFuture<FakeServerPlayer> spawn(
            MinecraftServer server,
            class_3218 world,
            UUID uuid,
            String displayName,
            double x, double y, double z,
            float yaw, float pitch
    ) {
        return spawn(server, world, uuid, displayName, x, y, z, yaw, pitch, null);
    }

    /**
     * Spawn a fake player entity, optionally with a skin texture.
     * If skinUsername is non-null and the skin is cached in PlayerSkinCache,
     * the fake will appear with that player's skin. Otherwise the default skin is used.
     */
    public static CompletableFuture<FakeServerPlayer> spawn(
            MinecraftServer server,
            class_3218 world,
            UUID uuid,
            String displayName,
            double x, double y, double z,
            float yaw, float pitch,
            String skinUsername
    ) {
        CompletableFuture<FakeServerPlayer> future = new CompletableFuture<>();
        // Invalid arguments fail the future at once, and nothing is scheduled.
        if (server == null || world == null || uuid == null) {
            future.completeExceptionally(new IllegalArgumentException(
                    "FakePlayerSpawner.spawn: null server/world/uuid"));
            return future;
        }

        // Chain onto pending despawn so we never spawn into an occupied slot.
        CompletableFuture<Void> prevDespawn = pendingDespawn.get();
        // Runs whether the despawn succeeded or failed. Only the despawn pending at call time is
        // awaited, not one registered later.
        prevDespawn.whenComplete((v, ignored) ->
                server.execute(() -> doSpawn(server, world, uuid, displayName,
                        x, y, z, yaw, pitch, skinUsername, future, 0)));

        return future;
    }

    // Runs on the server thread.
    private static void doSpawn(
            MinecraftServer server,
            class_3218 world,
            UUID uuid,
            String displayName,
            double x, double y, double z,
            float yaw, float pitch,
            String skinUsername,
            CompletableFuture<FakeServerPlayer> future,
            int attempt
    ) {
        try {
            class_3324 pm = server.method_3760();
            if (pm == null) {
                future.completeExceptionally(new IllegalStateException("PlayerManager not available"));
                return;
            }

            // Duplicate-UUID safety net: remove any existing player with same UUID
            // before creating the new fake.
            class_3222 existing = pm.method_14602(uuid);
            // A retry after a partial first attempt also passes through here, so a fake left in
            // the list by that attempt is removed.
            if (existing != null) {
                NovaLogger.debugLog("FAKE_SPAWN: duplicate uuid " + uuid +
                        " already in player list — removing first");
                // Cleanup uses the existing player's profile name, which can differ from the new
                // displayName.
                pm.method_14611(existing);
                // Scrub scoreboard too
                cleanupScoreboard(world, existing.method_7334().name());
            }

            // Build profile; inject cached skin texture if available.
            GameProfile profile = new GameProfile(uuid, displayName);
            if (skinUsername != null && !skinUsername.isEmpty()) {
                Property texProp = PlayerSkinCache.getTextureProperty(skinUsername);
                if (texProp != null) {
                    // Stored under "textures". Without a cached entry the profile carries no
                    // texture property.
                    profile.properties().put("textures", texProp);
                    NovaLogger.debugLog("FAKE_SPAWN: skin='" + skinUsername +
                            "' injected into GameProfile");
                } else {
                    NovaLogger.debugLog("FAKE_SPAWN: skin='" + skinUsername +
                            "' not cached yet — spawning with default");
                }
            }

            FakeServerPlayer fake = FakeServerPlayer.create(server, world, profile);
            fake.method_5808(x, y, z, yaw, pitch);

            // Default client data for the fake's profile.
            class_8792 clientData = class_8792.method_53824(profile, false);

            pm.method_14570(fake.getFakeConnection(), fake, clientData);

            fake.method_5648(true);
            fake.method_5875(true);
            fake.method_5803(true);

            // Permanent, hidden invisibility effect.
            fake.method_6092(new class_1293(class_1294.field_5905, -1, 0, true, false, false));

            // Put the fake on a hidden-nametag scoreboard team.
            try {
                class_269 sb = world.method_14170();
                class_268 hideTeam = sb.method_1153("NovaFakeHide");
                // The team is created once per scoreboard and reused by every later fake.
                if (hideTeam == null) {
                    hideTeam = sb.method_1171("NovaFakeHide");
                    hideTeam.method_1149(
                        class_270.class_272.field_1443);
                    hideTeam.method_1145(
                        class_270.class_271.field_1435);
                }
                sb.method_1172(fake.method_7334().name(), hideTeam);
            } catch (Throwable teamErr) {
                NovaLogger.debugLog("FAKE_SPAWN: team add failed (nametag may show): " +
                        teamErr.getClass().getSimpleName() + ": " + teamErr.getMessage());
            }

            // Set SURVIVAL mode and disallow flying
            fake.method_7336(class_1934.field_9215);
            fake.method_31549().field_7480 = false;
            fake.method_7355();
            fake.method_5684(false);

            NovaLogger.debugLog("FAKE_SPAWN: " + displayName + " (uuid=" + uuid
                    + ") at " + (int) x + "," + (int) y + "," + (int) z
                    + " | Phase 2: SURVIVAL, invulnerable=false (mob targeting enabled)"
                    + (attempt > 0 ? " (retry #" + attempt + ")" : ""));

            future.complete(fake);
        } catch (Throwable t) {
            NovaLogger.debugLog("FAKE_SPAWN: failed (attempt " + attempt + ") — "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            for (StackTraceElement ste : t.getStackTrace()) {
                NovaLogger.debugLog("  at " + ste.toString());
            }
            // Retry once on the next server task.
            if (attempt < 1) {
                NovaLogger.debugLog("FAKE_SPAWN: scheduling retry in 1 tick...");
                server.execute(() -> doSpawn(server, world, uuid, displayName,
                        x, y, z, yaw, pitch, skinUsername, future, attempt + 1));
            } else {
                future.completeExceptionally(t);
            }
        }
    }

    public static CompletableFuture<Void> despawn(
            MinecraftServer server,
            FakeServerPlayer fake
    ) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Null arguments complete normally, so spawns chained on this are not blocked.
        if (server == null || fake == null) {
            future.complete(null);
            return future;
        }
        // Update pendingDespawn chain so subsequent spawn() waits for this.
        pendingDespawn.set(future);

        server.execute(() -> {
            try {
                class_3324 pm = server.method_3760();
                if (pm != null) {
                    // Scrub scoreboard before removing from the player list.
                    try {
                        class_3218 sw = server.method_30002();
                        if (sw != null) {
                            cleanupScoreboard(sw, fake.method_7334().name());
                        }
                    } catch (Throwable cleanupErr) {
                        // A cleanup failure still lets the player-list removal run.
                        NovaLogger.debugLog("FAKE_DESPAWN: scoreboard cleanup failed (non-fatal) — "
                                + cleanupErr.getMessage());
                    }
                    pm.method_14611(fake);
                    NovaLogger.debugLog("FAKE_DESPAWN: removed uuid=" + fake.method_5667());
                }
                // Close embedded channel to prevent resource leak
                FakeClientConnection conn = fake.getFakeConnection();
                if (conn != null) {
                    try { conn.closeChannel(); } catch (Throwable ignore) {}
                }
                future.complete(null);
            } catch (Throwable t) {
                NovaLogger.debugLog("FAKE_DESPAWN: failed — " + t.getClass().getSimpleName()
                        + ": " + t.getMessage());
                // Completes normally even on failure, so later spawns chained on this future
                // always proceed.
                future.complete(null);
            }
        });
        return future;
    }

    /**
     * Remove a player name from the NovaFakeHide scoreboard team.
     * Called from both despawn and spawn-duplicate-removal paths.
     */
    private static void cleanupScoreboard(class_3218 world, String playerName) {
        if (world == null || playerName == null) return;
        try {
            class_269 sb = world.method_14170();
            class_268 team = sb.method_1153("NovaFakeHide");
            // Membership is checked first, so the removal call only sees a current member.
            if (team != null && team.method_1204().contains(playerName)) {
                sb.method_1157(playerName, team);
            }
        } catch (Throwable t) {
            NovaLogger.debugLog("FAKE_SPAWN: scoreboard cleanup for '" + playerName +
                    "' failed — " + t.getClass().getSimpleName());
        }
    }
}
