// Stand-in for the game class net.minecraft.class_3195 (structure): a type argument of structure tag keys, and the value of each vanilla structure id in the shared structure registry.
package net.minecraft;

public abstract class class_3195 {
    // The vanilla structure ids, registered by the shared registry manager.
    static final String[] stubIds = {"pillager_outpost", "mineshaft", "mineshaft_mesa", "mansion", "jungle_pyramid",
            "desert_pyramid", "igloo", "shipwreck", "shipwreck_beached", "swamp_hut", "stronghold", "monument",
            "ocean_ruin_cold", "ocean_ruin_warm", "fortress", "nether_fossil", "end_city", "buried_treasure",
            "bastion_remnant", "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga",
            "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_swamp",
            "ruined_portal_mountain", "ruined_portal_ocean", "ruined_portal_nether", "ancient_city", "trail_ruins",
            "trial_chambers"};
}
