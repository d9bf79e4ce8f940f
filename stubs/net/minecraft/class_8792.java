// Stand-in for the game class net.minecraft.class_8792 (data of a connecting client: profile, latency, options): a record with the game's default factory.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_8792(GameProfile stubProfile, int stubLatency, class_8791 stubOptions, boolean stubTransferred) {
    public static class_8792 method_53824(GameProfile profile, boolean transferred) {
        class_8791 options = new class_8791("en_us", 2, class_1659.field_7538, true, 0,
                class_1306.field_6183, false, false, class_4066.field_18197);
        return new class_8792(profile, 0, options, transferred);
    }
}
