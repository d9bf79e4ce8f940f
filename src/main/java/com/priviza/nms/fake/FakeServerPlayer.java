/*
 * Builds a server-side player with no real network client behind it and hands any damage it
 * receives on to the companion entity. `create` constructs the player, then replaces `field_13987`
 * with a `FakeServerPlayNetworkHandler` around a new `FakeClientConnection`. `getFakeConnection`
 * reads that connection back out of the handler. Damage handling reads `PriviZaClient`'s companion
 * manager and config on each hit, so changes to either take effect on the next hit.
 */
package com.priviza.nms.fake;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionManager;
import com.priviza.config.CompanionConfig;
import com.priviza.core.NovaLogger;
import com.mojang.authlib.GameProfile;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1659;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4066;
import net.minecraft.class_5454;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * A fake `class_3222` that is not backed by a real network player.
 * Constructed via the `create` factory, which wires up the fake
 * connection + handler.
 */
public class FakeServerPlayer extends class_3222 {
    /**
     * One static options object is shared by every instance and passed to each super constructor.
     */
    private static final class_8791 ALL_LAYERS_CLIENT_OPTIONS = new class_8791(
        "en_us", 2, class_1659.field_7538, true, 127, class_1306.field_6183, false, false, class_4066.field_18197
    );

    public FakeServerPlayer(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(server, world, profile, ALL_LAYERS_CLIENT_OPTIONS);
        this.method_5648(true);
        this.method_5875(true);
        this.method_5803(true);
    }

    public void syncPositionTo(double x, double y, double z, float yaw, float pitch) {
        this.method_5808(x, y, z, yaw, pitch);
    }

    /**
     * The player must exist before the handler, because the handler is given the player; the
     * handler is assigned afterwards, replacing whatever the super constructor set.
     */
    public static FakeServerPlayer create(MinecraftServer server, class_3218 world, GameProfile profile) {
        FakeServerPlayer fake = new FakeServerPlayer(server, world, profile);
        class_8792 clientData = class_8792.method_53824(profile, false);
        FakeClientConnection conn = new FakeClientConnection();
        fake.field_13987 = new FakeServerPlayNetworkHandler(server, conn, fake, clientData);
        return fake;
    }

    public FakeClientConnection getFakeConnection() {
        if (this.field_13987 instanceof FakeServerPlayNetworkHandler fh) {
            return fh.getFakeConnection();
        }
        // Null when the player was built with the constructor alone, or when the handler was later
        // replaced by one of another type.
        return null;
    }

    /**
     * These four overrides return false unconditionally, whatever the argument.
     */
    public boolean method_5810() { return false; }

    public boolean method_30949(class_1297 other) { return false; }

    public boolean method_30948(class_1297 other) { return false; }

    public boolean method_31746() { return false; }

    /**
     * Forward damage events directed at our fake player to the Nova companion.
     *
     * Respects the config setting: if novaRealisticDamage is false,
     * incoming damage is halved before it is forwarded.
     */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        CompanionManager mgr = PriviZaClient.companionManager;
        // Without a manager, or without a companion that passes `method_5805`, the hit is reported
        // as not applied and nothing is forwarded.
        if (mgr == null) return false;
        CompanionEntity c = mgr.getCompanion();
        if (c == null || !c.method_5805()) return false;

        // Uses the entity's `method_5864` text when the source has an entity; otherwise it falls
        // back to the source type's `comp_1242`.
        String attackerName = source.method_5529() != null
            ? source.method_5529().method_5864().toString()
            : source.method_48792().comp_1242();

        // Input damage scaling. If novaRealisticDamage is false,
        // scale incoming damage to 50%.
        float effectiveAmount = amount;
        CompanionConfig cfg = PriviZaClient.config;
        // A null config leaves the amount unscaled: 6.0 stays 6.0, while a config with the flag
        // false turns 6.0 into 3.0.
        if (cfg != null && !cfg.novaRealisticDamage) {
            effectiveAmount = amount * 0.5f;
        }

        // The "scaled from" suffix appears only when scaling changed the value.
        NovaLogger.debugLog("FAKE_DAMAGE: " + String.format("%.2f", effectiveAmount) +
            " from " + attackerName +
            (effectiveAmount != amount ? " (scaled from " + String.format("%.2f", amount) + ")" : "") +
            " → forwarding to Nova");
        // Any `Throwable` from the companion is logged and reported as false, so it never reaches
        // this method's caller.
        try {
            return c.method_64397(world, source, effectiveAmount);
        } catch (Throwable t) {
            NovaLogger.debugLog("FAKE_DAMAGE: forward failed — " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    @Override
    public class_1937 method_73183() {
        return super.method_51469();
    }

    public @Nullable class_1297 method_5731(class_5454 selector) {
        return super.method_61275(selector);
    }
}
