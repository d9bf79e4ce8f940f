/*
 * Lists the activities a companion can be in, each with a display label, a color code string and a
 * short status description, and lets callers step through the modes in declaration order.
 */
package com.priviza.companion;

public enum BehaviorMode {
    IDLE("Idle", "", "Waiting for instructions"),
    MINING("Mining", "", "Mining nearby ores"),
    BUILDING("Building", "", "Assisting construction"),
    COMBAT("Combat", "", "Fighting hostile mobs"),
    FARMING("Farming", "", "Harvesting crops"),
    FOLLOWING("Following", "", "Following the player"),
    EXPLORING("Exploring", "", "Scouting the area"),
    DEFENDING("Defending", "", "Defending from threats"),
    CHOPPING("Chopping", "", "Chopping trees"),
    FLATTENING("Flattening", "", "Flattening the area"),
    FISHING("Fishing", "", "Fishing nearby"),
    ADVENTURE("Adventure", "", "Heading to a destination"),
    ORGANIZING("Organizing", "", "Organizing chests"),
    TRADING("Trading", "", "Trading with villagers"),
    SMELTING("Smelting", "", "Smelting items"),
    CRAFTING("Crafting", "", "Crafting items"),
    ENCHANTING("Enchanting", "", "Enchanting items");

    public final String displayName;
    public final String colorCode;
    public final String description;

    /**
     * Arguments come in the order display name, color code, description; the fields are final, so
     * each constant's values are fixed once the enum loads.
     */
    BehaviorMode(String d, String c, String desc) {
        this.displayName = d;
        this.colorCode = c;
        this.description = desc;
    }

    /**
     * Wraps from the last constant back to the first: ENCHANTING has ordinal 16 of 17, so (16 + 1)
     * % 17 = 0 gives IDLE.
     */
    public BehaviorMode next() {
        BehaviorMode[] v = values();
        return v[(ordinal() + 1) % v.length];
    }
}
