package com.priviza.companion;

public enum BehaviorMode {
    IDLE("Idle", "", "Waiting for instructions"),
    MINING("Mining", "", "Mining nearby ores"),
    BUILDING("Building", "", "Assisting construction"),
    COMBAT("Combat", "", "Fighting hostile mobs"),
    FARMING("Farming", "", "Harvesting crops"),
    FOLLOWING("Following", "", "Following the player"),
    EXPLORING("Exploring", "", "Scouting the area"),
    DEFENDING("Defending", "", "Defending from threats");

    public final String displayName;
    public final String colorCode;
    public final String description;

    BehaviorMode(String d, String c, String desc) {
        this.displayName = d;
        this.colorCode = c;
        this.description = desc;
    }

    public BehaviorMode next() {
        BehaviorMode[] v = values();
        return v[(ordinal() + 1) % v.length];
    }
}
