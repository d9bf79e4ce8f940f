package com.priviza.sync;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaLogger;
import com.priviza.util.RateLimitedLogger;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NovaSyncSender — custom nova:sync channel transport for Nova world state.
 *
 * This channel is additive-only: if the server does not handle it, sync features
 * are inactive and all other Nova functionality continues normally.
 *
 * Packets (client → server):
 *   POSITION    [0x00]: x, y, z, yaw, pitch, bodyYaw, headYaw, limbAngle, limbDistance,
 *                       isFlying, isElytraFollowing, handSwingProgress
 *   ACTION      [0x01]: action byte + status text
 *   APPEARANCE  [0x02]: type id, size name, skin username
 *   SPAWN       [0x03]: x, y, z, yaw, pitch, bodyYaw, headYaw, action byte, status text,
 *                       type id, size name, player name, player UUID, skin username
 *   DESPAWN     [0x04]: (empty)
 *   ADMIN_SYNC_REQUEST [0x07]: String pin (max 64 chars)
 *                              → admin client sends PIN to receive the game key
 *   ADMIN_STATUS_REQUEST [0x09]: no payload (legacy op-status query)
 *   ADMIN_OP_QUERY [0x0C]: no payload
 *                              → client on spawn: "am I op, what's the key?"
 *                              → server responds with ADMIN_OP_RESPONSE (0x0D)
 *
 * Packets (server → client):
 *   KEY_ISSUE   [0x06]: VarInt-prefixed API key string
 *                              → key is persisted to config immediately
 *   ADMIN_SYNC_RESPONSE [0x08]: byte result + VarInt-prefixed apiKey if result==0
 *                              result: 0=SUCCESS(+key), 1=NOT_OP, 2=WRONG_PIN,
 *                                      3=NO_PIN_CONFIGURED, 4=RATE_LIMITED
 *   ADMIN_STATUS_RESPONSE [0x0A]: byte isOp (0=not op, 1=op)
 *   ADMIN_OP_RESPONSE [0x0D]: byte isOp (0/1) + VarInt-prefixed apiKey + VarInt-prefixed reason
 *
 * PROTOCOL RESPONSIBILITY:
 *   This is pure plumbing. It fires packets and disables itself for the session after
 *   the first send failure. It does not cache failures across sessions or implement
 *   any reconnect logic.
 */
public class NovaSyncSender {

    private static final Logger LOGGER = LoggerFactory.getLogger("NovaSyncSender");

    public static final class_2960 CHANNEL = class_2960.method_60655("nova", "sync");
    private static final NovaSyncSender INSTANCE = new NovaSyncSender();

    private boolean serverHasPlugin = false;
    private int tickCounter = 0;
    private class_2540 positionBuf = new class_2540(Unpooled.buffer(64));

    // Packet type bytes
    private static final byte PACKET_POSITION        = 0x00;
    private static final byte PACKET_ACTION          = 0x01;
    private static final byte PACKET_APPEARANCE      = 0x02;
    private static final byte PACKET_SPAWN           = 0x03;
    private static final byte PACKET_DESPAWN         = 0x04;
    private static final byte PACKET_KEY_ISSUE       = 0x06;
    private static final byte PACKET_ADMIN_SYNC_REQUEST  = 0x07;
    private static final byte PACKET_ADMIN_SYNC_RESPONSE = 0x08;
    private static final byte PACKET_ADMIN_STATUS_REQUEST  = 0x09;
    private static final byte PACKET_ADMIN_STATUS_RESPONSE = 0x0A;
    private static final byte PACKET_ADMIN_OP_QUERY     = 0x0C;
    private static final byte PACKET_ADMIN_OP_RESPONSE  = 0x0D;

    // Admin sync state
    public enum AdminSyncStatus { NONE, PENDING, SUCCESS, NOT_OP, WRONG_PIN, NO_PIN_CONFIGURED, RATE_LIMITED, UNKNOWN }
    private volatile AdminSyncStatus adminSyncStatus = AdminSyncStatus.NONE;
    public AdminSyncStatus getAdminSyncStatus() { return adminSyncStatus; }
    public void resetAdminSyncStatus() { adminSyncStatus = AdminSyncStatus.NONE; }

    // Server-side op status cache — sourced from the plugin's responses
    private volatile boolean cachedOpStatus = false;
    private volatile boolean opStatusChecked = false;

    // Tracks whether a status request is currently in-flight (waiting for response)
    private volatile boolean opStatusPending = false;

    // Tick at which ADMIN_OP_QUERY was sent — used for timeout detection.
    // If the plugin doesn't respond within OP_QUERY_TIMEOUT_TICKS, fall back to legacy type 9/10.
    private volatile int opQuerySentTick = -1;
    private volatile int legacyQuerySentTick = -1;
    /**
     * How many ticks to wait for ADMIN_OP_RESPONSE (0x0D) before falling back
     * to the legacy ADMIN_STATUS_REQUEST (type 9/10) probe.
     * 100 ticks = 5 seconds at 20 TPS.
     */
    private static final int OP_QUERY_TIMEOUT_TICKS = 100;

    /** Returns true if the server confirmed this player is a server operator (cached). */
    public boolean isOpOnServer() { return cachedOpStatus; }

    /** Returns true if opStatusChecked has been set (any response received, including timeout). */
    public boolean isOpStatusChecked() { return opStatusChecked; }

    /** Returns true while an op query is in-flight awaiting a response. */
    public boolean isOpStatusPending() { return opStatusPending; }

    /**
     * Reset the op status cache so the next sendAdminOpQuery() re-fetches.
     */
    public void resetOpStatusCache() {
        // The sent ticks go back to -1 as well, so neither timeout check in tick() fires on a
        // query from before the reset.
        cachedOpStatus = false;
        opStatusChecked = false;
        opStatusPending = false;
        opQuerySentTick = -1;
        legacyQuerySentTick = -1;
    }

    /**
     * Controls whether to force-send an APPEARANCE packet on the next tick,
     * so the server is notified immediately instead of waiting for the 40-tick periodic refresh.
     */
    public static volatile boolean forceAppearanceSend = false;

    private NovaSyncSender() {}

    public static NovaSyncSender getInstance() { return INSTANCE; }

    private boolean registrationFailed = false;

    public void registerReceiver() {
        // Register the custom payload type with Fabric's PayloadTypeRegistry
        // for both C2S (serverbound — we send to server) and S2C (clientbound — server sends to us)
        try {
            PayloadTypeRegistry.playC2S().register(NovaSyncPayload.ID, NovaSyncPayload.CODEC);
            LOGGER.info("[NovaSyncSender] Registered nova:sync payload \u2014 sync ready");
        } catch (Exception e) {
            LOGGER.warn("[NovaSyncSender] Could not register payload (already registered?): {}", e.getMessage());
        }
        // This is kept in a separate try block so that a failed C2S registration above does not
        // prevent the S2C receiver from being registered.
        try {
            PayloadTypeRegistry.playS2C().register(NovaSyncPayload.ID, NovaSyncPayload.CODEC);
            // Register handler for server→client packets (key issuance etc.)
            ClientPlayNetworking.registerGlobalReceiver(NovaSyncPayload.ID, (payload, context) -> {
                // Handling is deferred to the client's executor. State changes and config saves
                // then run there rather than inside the receiver callback.
                context.client().execute(() -> handleServerPayload(payload.data()));
            });
            LOGGER.info("[NovaSyncSender] Registered nova:sync S2C receiver \u2014 handshake ready");
        } catch (Exception e) {
            LOGGER.warn("[NovaSyncSender] Could not register S2C receiver: {}", e.getMessage());
        }
    }

    /** Handle incoming S2C payloads (key issuance, admin sync responses, admin status responses). */
    private void handleServerPayload(byte[] data) {
        // An empty payload has no type byte and is dropped.
        if (data == null || data.length < 1) return;
        byte packetType = data[0];
        if (packetType == PACKET_KEY_ISSUE) {
            handleKeyIssue(data);
        } else if (packetType == PACKET_ADMIN_SYNC_RESPONSE) {
            handleAdminSyncResponse(data);
        } else if (packetType == PACKET_ADMIN_STATUS_RESPONSE) {
            handleAdminStatusResponse(data);
        } else if (packetType == PACKET_ADMIN_OP_RESPONSE) {
            handleAdminOpResponse(data);
        }
        // Unknown types silently ignored
    }

    /**
     * Receive the PIN-verified sync key. On success, the api.key is written to
     * the config and persisted immediately. Malformed responses resolve to UNKNOWN.
     */
    private void handleAdminSyncResponse(byte[] data) {
        if (data.length < 2) {
            adminSyncStatus = AdminSyncStatus.UNKNOWN;
            return;
        }
        byte result = data[1];
        AdminSyncStatus next;
        switch (result) {
            case 0 -> next = AdminSyncStatus.SUCCESS;
            case 1 -> next = AdminSyncStatus.NOT_OP;
            case 2 -> next = AdminSyncStatus.WRONG_PIN;
            case 3 -> next = AdminSyncStatus.NO_PIN_CONFIGURED;
            case 4 -> next = AdminSyncStatus.RATE_LIMITED;
            default -> next = AdminSyncStatus.UNKNOWN;
        }
        // SUCCESS is only stored at the bottom, after the key has been decoded and saved. Any
        // decode failure on the way downgrades it to UNKNOWN and leaves config.syncApiKey
        // unchanged.
        if (next == AdminSyncStatus.SUCCESS) {
            try {
                int offset = 2;
                int keyLen = 0; int shift = 0;
                // Decodes the VarInt length prefix, 7 bits per byte, low group first, with the
                // high bit meaning another byte follows. For example, 0xAC 0x02 gives 44 + (2 <<
                // 7) = 300. The prefix may take at most five bytes: a continuation bit on the
                // fifth byte pushes shift to 35 and the response is rejected as UNKNOWN.
                do {
                    if (offset >= data.length) { adminSyncStatus = AdminSyncStatus.UNKNOWN; return; }
                    byte b = data[offset++];
                    keyLen |= (b & 0x7F) << shift;
                    if ((b & 0x80) == 0) break;
                    shift += 7;
                    if (shift >= 32) { adminSyncStatus = AdminSyncStatus.UNKNOWN; return; }
                } while (true);
                // The key must be 1 to 512 bytes and lie wholly inside the payload. A zero length
                // counts as malformed here even though the result byte said SUCCESS.
                if (keyLen <= 0 || keyLen > 512 || offset + keyLen > data.length) {
                    adminSyncStatus = AdminSyncStatus.UNKNOWN; return;
                }
                String key = new String(data, offset, keyLen, StandardCharsets.UTF_8);
                PriviZaClient.config.syncApiKey = key;
                PriviZaClient.config.save();
                // Keys longer than 4 chars are logged as the first four, an ellipsis and the last
                // two: "abcdef123" becomes "abcd…23". Shorter keys log "(short)".
                String masked = key.length() > 4 ? key.substring(0, 4) + "\u2026" + key.substring(key.length() - 2) : "(short)";
                LOGGER.info("[NovaSyncSender] ADMIN_SYNC_RESPONSE SUCCESS \u2014 api.key unlocked ({}), persisted", masked);
                NovaLogger.debugLog("ADMIN_SYNC: PIN verified, api.key unlocked (" + masked + ")");
            } catch (Throwable t) {
                LOGGER.warn("[NovaSyncSender] ADMIN_SYNC_RESPONSE parse failed: {}", t.getMessage());
                next = AdminSyncStatus.UNKNOWN;
            }
        } else {
            // Fail-safe — all non-success paths leave the config untouched.
            LOGGER.info("[NovaSyncSender] ADMIN_SYNC_RESPONSE {} (result={})", next, result);
            NovaLogger.debugLog("ADMIN_SYNC: " + next);
        }
        adminSyncStatus = next;
    }

    /** Send the admin PIN to the server for key verification. */
    @Deprecated
    public void sendAdminSyncRequest(class_310 mc, String pin) {
        if (mc == null || mc.method_1542() || mc.method_1562() == null) {
            adminSyncStatus = AdminSyncStatus.UNKNOWN;
            return;
        }
        // A null PIN is sent as an empty string, and surrounding whitespace is trimmed before
        // sending.
        if (pin == null) pin = "";
        pin = pin.trim();
        class_2540 buf = new class_2540(Unpooled.buffer(64));
        try {
            buf.method_52997(PACKET_ADMIN_SYNC_REQUEST);
            buf.method_10788(pin, 64);
            // PENDING is set before the send. A later response handled by handleAdminSyncResponse
            // overwrites it.
            adminSyncStatus = AdminSyncStatus.PENDING;
            sendRaw(mc, toBytes(buf));
        } catch (Exception e) {
            LOGGER.warn("[NovaSyncSender] ADMIN_SYNC_REQUEST send failed: {}", e.getMessage());
            adminSyncStatus = AdminSyncStatus.UNKNOWN;
        } finally {
            buf.release();
        }
    }

    /**
     * Actively query the server for this player's op status (type 9).
     *
     * The server responds with Type 10. If the response never comes (e.g. old plugin
     * doesn't handle type 9), tick() resolves the query as not-op after a timeout.
     */
    public void sendAdminStatusRequest(class_310 mc) {
        if (mc == null || mc.method_1542() || mc.method_1562() == null) return;
        // Repeat calls are ignored while a query is outstanding. tick() clears the flag before
        // calling this as its fallback, so the fallback is never swallowed here.
        if (opStatusPending) return;

        class_2540 buf = new class_2540(Unpooled.buffer(4));
        try {
            buf.method_52997(PACKET_ADMIN_STATUS_REQUEST);
            opStatusPending = true;
            // sendRaw catches its own send errors. This catch therefore only sees failures while
            // the buffer is being built.
            sendRaw(mc, toBytes(buf));
            LOGGER.info("[NovaSyncSender] Sent ADMIN_STATUS_REQUEST");
        } catch (Exception e) {
            LOGGER.warn("[NovaSyncSender] ADMIN_STATUS_REQUEST send failed: {}", e.getMessage());
            opStatusPending = false;
        } finally {
            buf.release();
        }
    }

    /**
     * Server response to our op-status query (type 10).
     *   [byte isOp: 0 or 1]
     */
    private void handleAdminStatusResponse(byte[] data) {
        // A short response leaves opStatusPending set. The timeout checks in tick() eventually
        // resolve it.
        if (data.length < 2) return;
        cachedOpStatus = data[1] == 0x01;
        opStatusChecked = true;
        opStatusPending = false;
        LOGGER.info("[NovaSyncSender] ADMIN_STATUS_RESPONSE \u2014 isOp={}", cachedOpStatus);
        NovaLogger.debugLog("ADMIN_STATUS: isOp=" + cachedOpStatus);
    }

    /**
     * Query the server for our op status and API key in a single packet.
     *
     * The server checks op status itself — it is not self-reported by the client.
     * If op, the server includes the API key directly in the response (type 0x0D).
     *
     * Fallback: If no ADMIN_OP_RESPONSE arrives within 5 seconds (100 ticks),
     * tick() automatically falls back to type 9/10.
     */
    public void sendAdminOpQuery(class_310 mc) {
        if (mc == null || mc.method_1542() || mc.method_1562() == null) return;
        // After a definitive answer, including a timeout resolved as not-op, no further 0x0C query
        // is sent on this connection.
        if (opStatusChecked) return; // already have a definitive answer

        class_2540 buf = new class_2540(Unpooled.buffer(4));
        try {
            buf.method_52997(PACKET_ADMIN_OP_QUERY);
            opStatusPending = true;
            // tick() compares tickCounter against this value. It must be set before sending so the
            // timeout window starts with the request.
            opQuerySentTick = tickCounter; // timeout starts now
            sendRaw(mc, toBytes(buf));
            LOGGER.info("[NovaSyncSender] Sent ADMIN_OP_QUERY (0x0C) \u2014 awaiting op-check + key");
            NovaLogger.debugLog("ADMIN_OP_QUERY: sent on spawn, tick=" + tickCounter);
        } catch (Exception e) {
            LOGGER.warn("[NovaSyncSender] ADMIN_OP_QUERY send failed: {}", e.getMessage());
            opStatusPending = false;
            opQuerySentTick = -1;
        } finally {
            buf.release();
        }
    }

    /**
     * Server response to our ADMIN_OP_QUERY (0x0D).
     *   [byte isOp: 0/1] [VarInt apiKeyLen] [UTF-8 apiKey] [VarInt reasonLen] [UTF-8 reason]
     *
     * If isOp == 1 and apiKey is non-empty, the key is persisted to config immediately.
     * Errors in the apiKey/reason fields are non-fatal — isOp is still processed.
     * No key is written unless both isOp==1 AND a key was read.
     */
    private void handleAdminOpResponse(byte[] data) {
        if (data.length < 2) return;
        boolean isOp = data[1] == 0x01;

        // Always update op cache regardless of key payload
        cachedOpStatus = isOp;
        opStatusChecked = true;
        opStatusPending = false;
        opQuerySentTick = -1;

        // Parse optional apiKey + reason fields (best-effort; may be absent)
        int offset = 2;
        String apiKey = "";
        String reason = "";
        try {
            // VarInt key length
            int keyLen = 0; int shift = 0;
            // This loop uses the same VarInt layout as the other handlers. Here, running out of
            // bytes or overlong input only stops the loop; it does not reject the packet, so
            // apiKey stays empty and no key is written.
            do {
                if (offset >= data.length) break;
                byte b = data[offset++];
                keyLen |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                if (shift >= 32) break;
            } while (true);
            // The key limit is 512 bytes here, the same as in the PIN path. The reason field below
            // is capped at 256 bytes. Anything over a limit, or extending past the payload, is
            // skipped silently.
            if (keyLen > 0 && keyLen <= 512 && offset + keyLen <= data.length) {
                apiKey = new String(data, offset, keyLen, StandardCharsets.UTF_8);
                offset += keyLen;
            }
            // VarInt reason length
            int reasonLen = 0; int rShift = 0;
            do {
                if (offset >= data.length) break;
                byte b = data[offset++];
                reasonLen |= (b & 0x7F) << rShift;
                if ((b & 0x80) == 0) break;
                rShift += 7;
                if (rShift >= 32) break;
            } while (true);
            if (reasonLen > 0 && reasonLen <= 256 && offset + reasonLen <= data.length) {
                reason = new String(data, offset, reasonLen, StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            // apiKey/reason parse failed — isOp still processed above, non-fatal
            LOGGER.warn("[NovaSyncSender] ADMIN_OP_RESPONSE parse error: {}", t.getMessage());
        }

        // When isOp is true but the key is empty, adminSyncStatus is left as it was. Only a false
        // isOp moves it to NOT_OP.
        if (isOp && !apiKey.isEmpty()) {
            // Only write if the key changed — avoids a spurious config.save() on every reconnect.
            String currentKey = PriviZaClient.config.syncApiKey;
            if (!apiKey.equals(currentKey)) {
                PriviZaClient.config.syncApiKey = apiKey;
                PriviZaClient.config.save();
            }
            adminSyncStatus = AdminSyncStatus.SUCCESS;
            String masked = apiKey.length() > 4
                ? apiKey.substring(0, 4) + "\u2026" + apiKey.substring(apiKey.length() - 2) : "(short)";
            LOGGER.info("[NovaSyncSender] ADMIN_OP_RESPONSE \u2014 isOp=true, apiKey unlocked ({}), reason={}", masked, reason);
            NovaLogger.debugLog("ADMIN_OP: isOp=true, key=" + masked + ", reason=" + reason);
        } else {
            if (!isOp) adminSyncStatus = AdminSyncStatus.NOT_OP;
            LOGGER.info("[NovaSyncSender] ADMIN_OP_RESPONSE \u2014 isOp={}, reason={}", isOp, reason);
            NovaLogger.debugLog("ADMIN_OP: isOp=" + isOp + ", reason=" + reason);
        }
    }

    /**
     * Receive an API key issued by the server plugin.
     * Accept it only if:
     *   - The length field decodes successfully
     *   - The key length is within a safe range (1..256)
     *   - It differs from the key already in config
     */
    private void handleKeyIssue(byte[] data) {
        try {
            int offset = 1; // skip packet type byte
            // Read VarInt-prefixed string
            int keyLen = 0; int shift = 0;
            do {
                if (offset >= data.length) return;
                byte b = data[offset++];
                keyLen |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                if (shift >= 32) return; // malformed
            } while (true);
            // KEY_ISSUE allows at most 256 bytes, tighter than the 512 accepted in the admin
            // responses. Every malformed case returns without logging or touching config.
            if (keyLen <= 0 || keyLen > 256) return; // out of bounds — reject
            if (offset + keyLen > data.length) return; // truncated
            String key = new String(data, offset, keyLen, StandardCharsets.UTF_8);

            // Only write if the key changed — avoids a spurious config.save() on every reconnect.
            String currentKey = PriviZaClient.config.syncApiKey;
            // An unchanged key returns early, so the save and the log line below only happen for a
            // new key.
            if (key.equals(currentKey)) return;
            PriviZaClient.config.syncApiKey = key;
            PriviZaClient.config.save();
            String masked = key.length() > 4 ? key.substring(0, 4) + "\u2026" + key.substring(key.length() - 2) : "(short)";
            LOGGER.info("[NovaSyncSender] Received KEY_ISSUE \u2014 syncApiKey auto-provisioned ({}), persisted to config", masked);
            NovaLogger.debugLog("KEY_ISSUE: auto-provisioned syncApiKey from plugin (" + masked + ")");
        } catch (Throwable t) {
            // Any failure in key reception is non-fatal — just don't write anything
            LOGGER.warn("[NovaSyncSender] KEY_ISSUE parse failed: {}", t.getMessage());
        }
    }

    /**
     * Whether the sync layer disabled itself for this session after a send failure.
     * Does NOT cache failures across reconnects: it is reset on disconnect,
     * so sync is retried on every new connection.
     */
    private boolean syncDisabledForSession = false;

    /**
     * Call once per tick from Nova client tick.
     */
    public void tick(class_310 mc, CompanionEntity nova) {

        // On an integrated server, the server IS the client. There is no remote plugin.
        if (mc.method_1542()) return;

        // Returning before the increment means the counter, and with it the op-query timeouts,
        // pauses while there is no companion.
        if (nova == null) {
            return;
        }

        // Don't attempt to send if disconnected or no network handler
        if (mc.method_1562() == null) {
            return;
        }

        // overflow-safe increment — stays non-negative
        tickCounter = (tickCounter + 1) & 0x7FFFFFFF;

        // After a reset to 0 in onDisconnect(), this logs once on the first counted tick of the
        // new connection.
        if (tickCounter == 1) {
            LOGGER.info("[NovaSyncSender] First tick \u2014 sync active, serverHasPlugin=" + serverHasPlugin + " syncDisabled=" + syncDisabledForSession);
        }

        // ─── TIMEOUT FALLBACK ─────────────────────────────────────────────────
        // If the plugin doesn't respond to ADMIN_OP_QUERY (0x0C) within 5 seconds,
        // fall back to the legacy op-status request (type 9/10).
        if (opQuerySentTick >= 0 && opStatusPending && (tickCounter - opQuerySentTick) > OP_QUERY_TIMEOUT_TICKS) {
            LOGGER.info("[NovaSyncSender] ADMIN_OP_QUERY timed out after 5s \u2014 plugin may be old. Falling back to type 9/10.");
            NovaLogger.debugLog("ADMIN_OP_QUERY: timed out, falling back to legacy op-check");
            opStatusPending = false;
            opQuerySentTick = -1;
            sendAdminStatusRequest(mc);
            // The legacy window is measured from the tick on which the fallback fired, not from
            // the original 0x0C query.
            legacyQuerySentTick = tickCounter;
        }

        if (legacyQuerySentTick >= 0 && opStatusPending && (tickCounter - legacyQuerySentTick) > OP_QUERY_TIMEOUT_TICKS) {
            LOGGER.info("[NovaSyncSender] Legacy op-check also timed out \u2014 no plugin responding. Resolving as not-op.");
            NovaLogger.debugLog("ADMIN_OP_QUERY: legacy fallback also timed out, resolving as not-op");
            opStatusPending = false;
            // Marking the status as checked makes sendAdminOpQuery() a no-op for the rest of the
            // connection. Only resetOpStatusCache() or onDisconnect() re-enables probing.
            opStatusChecked = true;
            cachedOpStatus = false;
            legacyQuerySentTick = -1;
        }

        // Send position every 2 ticks (10Hz)
        if (tickCounter % 2 == 0) {
            sendPosition(mc, nova);
        }

        // Send action state every 10 ticks (2Hz)
        if (tickCounter % 10 == 0) {
            sendAction(mc, nova);
        }

        // Send appearance when forced (type/size change) or every 40 ticks (0.5Hz)
        if (forceAppearanceSend || tickCounter % 40 == 0) {
            sendAppearance(mc, nova);
            // The flag is cleared even if the send was dropped or failed. A forced update is not
            // retried until the next 40-tick refresh.
            forceAppearanceSend = false;
        }
    }

    /**
     * Called when Nova is summoned/spawned in the world.
     */
    public void onNovaSpawn(class_310 mc, CompanionEntity nova) {
        LOGGER.info("[NovaSyncSender] onNovaSpawn called \u2014 singleplayer=" + mc.method_1542() + " nova=" + (nova != null) + " networkHandler=" + (mc.method_1562() != null));
        // On an integrated server, the server IS the client. No remote plugin — sync is inactive.
        if (mc.method_1542()) return;

        if (nova == null) return;

        sendSpawnPacket(mc, nova);
        LOGGER.info("[NovaSyncSender] Spawn packet sent for Nova at " + String.format("%.0f, %.0f, %.0f", nova.method_23317(), nova.method_23318(), nova.method_23321()));

        // Query server for op status + API key in one round-trip.
        sendAdminOpQuery(mc);
    }

    /**
     * Called when Nova is despawned. Sends a despawn packet unless singleplayer.
     */
    public void onNovaDespawn(class_310 mc) {
        // Singleplayer: the server is the client. Nothing to send to a remote plugin.
        if (mc.method_1542()) return;
        sendDespawnPacket(mc);
    }

    /**
     * Called on disconnect. Releases the position buffer and resets state.
     * Also resets syncDisabledForSession for the next connection: the server may have
     * had the plugin installed since last time, or the connection might be different.
     */
    public void onDisconnect() {
        // The guard avoids releasing an already released buffer, which Netty rejects with an
        // exception.
        if (positionBuf.refCnt() > 0) {
            positionBuf.release();
        }
        // Fresh buffer for the next connection; the released one can't be written again
        positionBuf = new class_2540(Unpooled.buffer(64));
        serverHasPlugin = false;
        syncDisabledForSession = false; // reset: retry on next connect
        // Resetting the counter is paired with resetOpStatusCache() below. Without that, stale
        // sent ticks would be compared against the new count.
        tickCounter = 0;
        // Reset admin sync state so next connection starts fresh
        adminSyncStatus = AdminSyncStatus.NONE;
        // Clear cached op result. Re-probed on next spawn via onNovaSpawn().
        resetOpStatusCache();
    }

    public boolean isServerSyncActive() { return serverHasPlugin; }

    // ──────────────────────────────────────────────────────────────────────
    //  PRIVATE SEND METHODS
    // ──────────────────────────────────────────────────────────────────────

    private void sendRaw(class_310 mc, byte[] data) {
        // Disabled this session — silently drop. Don't spam errors.
        if (syncDisabledForSession) return;

        try {
            if (mc.method_1562() == null) return;
            // Wrap the bytes in a custom payload packet on the nova:sync channel
            mc.method_1562().method_52787(new class_2817(new NovaSyncPayload(data)));
            // serverHasPlugin means only that a send went out without throwing. It is never set
            // from a server reply.
            serverHasPlugin = true;
        } catch (Exception e) {
            if (!syncDisabledForSession) {
                // First failure this session: log once, then stay off for this session.
                LOGGER.info("[NovaSyncSender] Server does not support nova:sync \u2014 sync disabled for this session. Nova works normally. Root cause: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                NovaLogger.debugLog("NOVA_SYNC: Packet send failed, disabling for session \u2014 " + e.getClass().getSimpleName() + ": " + e.getMessage());
                syncDisabledForSession = true;
            }
        }
    }

    /**
     * positionBuf is reused on every call instead of allocated per packet, and it is not released
     * here. onDisconnect() releases it and replaces it.
     */
    private void sendPosition(class_310 mc, CompanionEntity nova) {
        try {
            positionBuf.method_52931();
            positionBuf.method_52997(PACKET_POSITION);
            positionBuf.method_52940(nova.method_23317());
            positionBuf.method_52940(nova.method_23318());
            positionBuf.method_52940(nova.method_23321());
            positionBuf.method_52941(nova.method_36454());
            positionBuf.method_52941(nova.method_36455());
            positionBuf.method_52941(nova.field_6283);  // body yaw
            positionBuf.method_52941(nova.method_5791());
            positionBuf.method_52941(nova.getLimbAngle());
            positionBuf.method_52941(nova.getLimbDistance());
            positionBuf.method_52964(nova.isFlying());
            positionBuf.method_52964(nova.isElytraFollowing());
            positionBuf.method_52941(nova.getHandSwingProgress());  // arm swing progress
            sendRaw(mc, toBytes(positionBuf));
        } catch (Exception e) {
            if (RateLimitedLogger.shouldLog("sync_pos"))
                LOGGER.debug("[NovaSyncSender] Position packet failed: " + e.getMessage() + RateLimitedLogger.getCount("sync_pos"));
        }
    }

    private void sendAction(class_310 mc, CompanionEntity nova) {
        var buf = new class_2540(io.netty.buffer.Unpooled.buffer(256));
        try {
            buf.method_52997(PACKET_ACTION);
            // Send Nova's current behavior mode as the action
            buf.method_52997(modeToActionByte(nova.getMode()));
            // Status text, truncated to 200 chars
            String statusText = nova.getStatusText() != null ? nova.getStatusText() : "";
            // Status text is limited to 200 chars before it is written.
            if (statusText.length() > 200) {
                statusText = statusText.substring(0, 200);
            }
            buf.method_10814(statusText);
            sendRaw(mc, toBytes(buf));
        } catch (Exception e) {
            if (RateLimitedLogger.shouldLog("sync_action"))
                LOGGER.debug("[NovaSyncSender] Action packet failed: " + e.getMessage() + RateLimitedLogger.getCount("sync_action"));
        } finally {
            buf.release();
        }
    }

    private void sendAppearance(class_310 mc, CompanionEntity nova) {
        var buf = new class_2540(io.netty.buffer.Unpooled.buffer(64));
        try {
            buf.method_52997(PACKET_APPEARANCE);
            // A missing companion type is sent as "nova", and a missing size below as "SMALL". The
            // server therefore always receives three strings.
            String typeId = nova.getCompanionType() != null ? nova.getCompanionType().id : "nova";
            buf.method_10814(typeId);
            // Size name so plugin can scale the entity to match the client model
            String sizeName = nova.getCompanionSize() != null ? nova.getCompanionSize().name() : "SMALL";
            buf.method_10814(sizeName);
            // Skin username for the companion
            String skinUsername = PriviZaClient.config != null ? PriviZaClient.config.companionSkinUsername : "";
            buf.method_10814(skinUsername != null ? skinUsername : "");
            sendRaw(mc, toBytes(buf));
        } catch (Exception e) {
            if (RateLimitedLogger.shouldLog("sync_appearance"))
                LOGGER.debug("[NovaSyncSender] Appearance packet failed: " + e.getMessage() + RateLimitedLogger.getCount("sync_appearance"));
        } finally {
            buf.release();
        }
    }

    private void sendSpawnPacket(class_310 mc, CompanionEntity nova) {
        var buf = new class_2540(io.netty.buffer.Unpooled.buffer(256));
        try {
        // The field order must match what the server expects for SPAWN: position, rotations,
        // action, status, type, size, player name, UUID, skin. Reordering these writes breaks the
        // layout.
        buf.method_52997(PACKET_SPAWN);
        buf.method_52940(nova.method_23317());
        buf.method_52940(nova.method_23318());
        buf.method_52940(nova.method_23321());
        buf.method_52941(nova.method_36454());
        buf.method_52941(nova.method_36455());
        buf.method_52941(nova.field_6283);
        buf.method_52941(nova.method_5791());
        buf.method_52997(modeToActionByte(nova.getMode()));
        // Status text is cut to 200 chars, the same limit as the ACTION packet.
        String spawnStatus = nova.getStatusText() != null ? nova.getStatusText() : "";
        if (spawnStatus.length() > 200) {
            spawnStatus = spawnStatus.substring(0, 200);
        }
        buf.method_10814(spawnStatus);
        // Companion type ID
        String typeId = nova.getCompanionType() != null ? nova.getCompanionType().id : "nova";
        buf.method_10814(typeId);
        // Size name
        String sizeName = nova.getCompanionSize() != null ? nova.getCompanionSize().name() : "SMALL";
        buf.method_10814(sizeName);
        // Append player name and UUID of the sender
        buf.method_10814(mc.field_1724 != null ? mc.field_1724.method_7334().name() : "Unknown");
        if (mc.field_1724 != null) {
            buf.method_10797(mc.field_1724.method_5667());
        } else {
            buf.method_10797(new UUID(0L, 0L));
        }
        // Skin username for the companion
        String skinUsername = PriviZaClient.config != null ? PriviZaClient.config.companionSkinUsername : "";
        buf.method_10814(skinUsername != null ? skinUsername : "");
        sendRaw(mc, toBytes(buf));
        LOGGER.info("[NovaSyncSender] Sent spawn packet (skinUser=" + (skinUsername != null ? skinUsername : "") + ")");
        } catch (Exception e) {
            LOGGER.warn("[NovaSyncSender] Failed to send spawn: " + e.getMessage());
        } finally {
            buf.release();
        }
    }

    private void sendDespawnPacket(class_310 mc) {
        var buf = new class_2540(io.netty.buffer.Unpooled.buffer(16));
        try {
            buf.method_52997(PACKET_DESPAWN);
            sendRaw(mc, toBytes(buf));
            LOGGER.info("[NovaSyncSender] Sent despawn packet");
        } catch (Exception e) {
            LOGGER.warn("[NovaSyncSender] Failed to send despawn: " + e.getMessage());
        } finally {
            buf.release();
        }
    }

    private byte[] toBytes(class_2540 buf) {
        // Return only the written bytes, not the full allocated buffer capacity.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.method_52952(buf.readerIndex(), bytes);
        return bytes;
    }

    private static byte modeToActionByte(BehaviorMode mode) {
        if (mode == null) return 0;
        // This is a switch expression over the enum, so it must list every BehaviorMode constant.
        // Adding a mode without a case here fails compilation. Several modes share a byte, and
        // null maps to the same 0x00 as IDLE.
        return switch (mode) {
            case IDLE, FOLLOWING, EXPLORING, ADVENTURE, ORGANIZING, TRADING -> 0x00;
            case BUILDING, FLATTENING -> 0x01;
            case MINING, CHOPPING, SMELTING -> 0x02;
            case COMBAT, DEFENDING -> 0x03;
            case FARMING, FISHING -> 0x05;
            case CRAFTING, ENCHANTING -> 0x01;  // closest action category
        };
    }

    /**
     * Custom payload wrapper for the nova:sync channel, used for both S2C and C2S packets.
     */
    public record NovaSyncPayload(byte[] data) implements class_8710 {
        /**
         * The same ID and codec are registered for both directions in registerReceiver().
         */
        public static final class_8710.class_9154<NovaSyncPayload> ID =
            new class_8710.class_9154<>(CHANNEL);

        public static final class_9139<class_2540, NovaSyncPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_10813(payload.data),
            buf -> new NovaSyncPayload(buf.method_10803(8192))
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
