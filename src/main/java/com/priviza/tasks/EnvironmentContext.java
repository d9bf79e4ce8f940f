/*
 * Holds a mutable snapshot of the surroundings that callers fill in field by field. The defaults
 * mean nothing notable: full health and hunger, no hostiles, day, overworld. scanTick marks when
 * it was sampled, so isValid can reject stale snapshots, and toContextString prints one compact
 * line, mostly of fields that differ from those defaults.
 */
package com.priviza.tasks;

/**
 * Snapshot of environmental context around the companion and player.
 */
public class EnvironmentContext {

    // Biome & time
    public String biomeName = "unknown";
    public long timeOfDay = 0;
    public boolean isNight = false;
    public boolean isDusk = false;

    // Threats
    public int hostileCount = 0;
    public String nearestHostileType = null;
    /**
     * 999 means no hostile was found, and it is printed only when hostileCount is positive.
     */
    public double nearestHostileDist = 999;
    public String nearestHostileDir = "";

    // Player context (what player needs)
    public int playerHealth = 20;
    public int playerMaxHealth = 20;
    public int playerHunger = 20;
    public boolean playerHasWeapon = false;
    public boolean playerHasFood = false;
    public boolean playerHasTorches = false;

    // Nearby interesting things
    public boolean lavaNearby = false;
    public boolean waterNearby = false;
    public boolean exposedOres = false;
    public String bestOreNearby = null;
    public boolean villageNearby = false;
    public boolean structureNearby = false;

    // Weather
    public boolean isRaining = false;
    public boolean isThundering = false;

    // Dimension
    public String dimension = "overworld";

    // Tick when this context was sampled
    public long scanTick = 0;

    // How fresh is this context? (ticks since last sample)
    public boolean isValid(long currentTick) {
        // A snapshot is fresh for 220 ticks: sampled at 1000, it is valid through 1219 and stale
        // at 1220. A scanTick in the future gives a negative difference, which counts as valid.
        return currentTick - scanTick < 220; // 11 seconds
    }

    /**
     * Get a concise one-line summary of this context.
     */
    public String toContextString() {
        StringBuilder sb = new StringBuilder();

        sb.append("biome=").append(biomeName);
        // isDusk wins when both flags are set.
        sb.append(" time=").append(isDusk ? "dusk" : isNight ? "night" : "day");

        if (hostileCount > 0) {
            sb.append(" hostiles=").append(hostileCount);
            // The distance is truncated, so 7.9 prints as 7m.
            sb.append("(nearest=").append(nearestHostileType).append("@").append((int)nearestHostileDist).append("m)");
        }

        // Both thresholds are strict, so exactly 10 is not flagged.
        if (playerHunger < 10) sb.append(" hunger=LOW(").append(playerHunger).append(")");
        if (playerHealth < 10) sb.append(" hp=LOW(").append(playerHealth).append(")");
        if (!playerHasWeapon) sb.append(" NO_WEAPON");
        if (!playerHasFood) sb.append(" NO_FOOD");

        if (bestOreNearby != null) sb.append(" ore=").append(bestOreNearby);
        if (waterNearby) sb.append(" water_nearby");
        if (lavaNearby) sb.append(" lava_nearby");
        if (villageNearby) sb.append(" village_nearby");

        // isThundering shows only while isRaining is true. exposedOres and structureNearby are
        // never printed.
        if (isRaining) sb.append(isThundering ? " thunderstorm" : " raining");

        sb.append(" dim=").append(dimension);

        return sb.toString();
    }
}
