/*
 * Picks short companion remarks from the biome at a position and the world tick, keeping cooldown
 * state between calls. getComment first applies a shared cooldown, then reports a biome change
 * through getBiomeComment, and otherwise tries dawn, dusk and night remarks for ids that contain
 * neither "nether" nor "end". getBiomeComment picks a line pool by the longest key found inside
 * the biome id, then by a fixed series of tag checks, and finally builds a sentence from the id
 * itself. getTravelComment works on its own and only puts a distance into a random template; reset
 * clears the tracked state.
 */
package com.priviza.ai;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6880;
import net.minecraft.class_6908;

/**
 * Each instance keeps its own biome and tick memory, so one instance should serve one companion
 * and be called with that world's ticks.
 */
public class BiomeCommentary {

    /**
     * Starts empty, and a looked-up id is never empty (at worst "unknown"), so the first call that
     * gets past the cooldown always counts as a biome change.
     */
    private String lastBiome      = "";
    /**
     * Because this starts at 0, getComment returns null for every worldTick below 600, both after
     * construction and after reset.
     */
    private long   lastCommentTick = 0;
    private static final int COMMENT_COOLDOWN = 600;   // min ticks between comments (30s)
    /**
     * getComment only reaches this check once at least 600 ticks have passed, so a gap above 200
     * always holds there as well.
     */
    private static final int BIOME_CHANGE_COOLDOWN = 200;

    /**
     * A single generator serves every random line pick in this class.
     */
    private final Random rng = new Random();

    // Time of day tracking
    private long lastTimeComment = 0;
    /**
     * Insertion order matters: when two keys of equal length both occur in an id, the key inserted
     * first wins the longest-match search.
     */
    private static final Map<String, String[]> BIOME_COMMENTS = new LinkedHashMap<>();
    static {
        BIOME_COMMENTS.put("desert", new String[]{
            "The heat is unbearable out here... I hope we packed water.",
            "Nothing but sand as far as I can see. Watch for husks at night.",
            "I bet there's a desert temple somewhere nearby!",
            "The sand is getting everywhere... even in my circuits.",
            "I've heard rabbits live out here. Keep your eyes peeled!"
        });

        BIOME_COMMENTS.put("plains", new String[]{
            "Wide open plains — good visibility. I like it.",
            "Look at all those flowers! We could pick some for dyes.",
            "This would be a great spot for a base, honestly.",
            "I can see for miles out here. No sneaking up on us!",
            "Horses roam these plains. Want me to find one?"
        });

        BIOME_COMMENTS.put("forest", new String[]{
            "Nice and shady in here. Plenty of wood too.",
            "Watch your step — mobs love hiding behind trees.",
            "These oak trees would give us plenty of planks.",
            "I think I hear a wolf somewhere nearby...",
            "Perfect place to gather some wood for the journey!"
        });

        BIOME_COMMENTS.put("dark_forest", new String[]{
            "These trees give me the creeps...",
            "It's so dark in here, mobs could spawn even during the day!",
            "I've heard woodland mansions hide in these forests.",
            "Stay close — I can barely see ahead.",
            "The mushrooms here are huge! Mushroom stew anyone?"
        });

        BIOME_COMMENTS.put("jungle", new String[]{
            "Watch for ocelots in the underbrush!",
            "The vines here are incredible. We could climb anything.",
            "I bet there's a jungle temple hidden somewhere in here.",
            "Parrots! I love parrots! Can we take one home?",
            "The bamboo is so thick I can barely push through."
        });

        BIOME_COMMENTS.put("taiga", new String[]{
            "Pine trees everywhere. Smells amazing!",
            "Foxes live in these parts. Sneaky little guys.",
            "Sweet berries! Those are great emergency food.",
            "I see a lot of spruce wood. Good building material.",
            "Keep an eye out for wolves — they might join us!"
        });

        BIOME_COMMENTS.put("snowy", new String[]{
            "Brrr! It's freezing out here!",
            "The snow is beautiful but I can't feel my toes...",
            "Igloos sometimes hide in the snow. Secret basements too!",
            "Strays shoot slowing arrows — be careful at night!",
            "We should find shelter before nightfall."
        });

        BIOME_COMMENTS.put("swamp", new String[]{
            "Eww, it's all soggy and gross...",
            "Witch huts spawn in swamps. And slimes at night!",
            "Blue orchids only grow here! Rare flowers.",
            "The water is murky... I can't see what's underneath.",
            "Lily pads everywhere. We can walk across the water!",
            "Watch for Bogged skeletons! Their arrows are poisoned."
        });

        BIOME_COMMENTS.put("badlands", new String[]{
            "The terracotta here comes in so many colors!",
            "Gold ore spawns more frequently in badlands!",
            "This looks like something from a western movie.",
            "Mesa mineshafts spawn at the surface here!",
            "The red sand is beautiful but tricky — it falls like gravel.",
            "Armadillos roam here! Their scutes make Wolf Armor."
        });

        BIOME_COMMENTS.put("mushroom", new String[]{
            "No hostile mobs spawn here. We're completely safe!",
            "Giant mushrooms! This place is magical.",
            "Mooshrooms live here — they give mushroom stew!",
            "This might be the safest biome in all of Minecraft.",
            "We could build a safe base here if you want."
        });

        BIOME_COMMENTS.put("ocean", new String[]{
            "I can smell the salt in the air.",
            "There might be shipwrecks down there...",
            "Ocean monuments are out in deep water. Got milk?",
            "The waves are mesmerizing. Stay focused though!",
            "I see dolphins! They can lead us to treasure."
        });

        BIOME_COMMENTS.put("mountain", new String[]{
            "The view from up here is incredible!",
            "Goats live in the mountains. Watch out — they ram you!",
            "Emerald ore spawns in mountain biomes.",
            "The air is thin up here but the scenery is worth it.",
            "Careful near the edges — it's a long way down."
        });

        BIOME_COMMENTS.put("cherry", new String[]{
            "Oh, the cherry blossoms are beautiful!",
            "Pink petals everywhere! This is so pretty.",
            "I could stay here forever, honestly.",
            "Cherry wood makes gorgeous pink planks!",
            "The petals falling from the trees look like snow."
        });

        BIOME_COMMENTS.put("savanna", new String[]{
            "Savanna! Acacia trees grow sideways here.",
            "The grass is dry — fire would spread quickly.",
            "Llamas and horses roam these lands.",
            "Villages out here tend to be made of acacia.",
            "It never rains in savannas. Always dry.",
            "Armadillos live here! Collect their scutes for Wolf Armor."
        });

        // Nether biomes
        BIOME_COMMENTS.put("nether_wastes", new String[]{
            "The Nether... everything wants to kill us here.",
            "Ghasts could appear at any moment. Stay alert!",
            "Zombified piglins won't attack unless provoked.",
            "Ancient debris hides deep down here. Diamond of the Nether!",
            "The heat is intense... watch for lava pools."
        });

        BIOME_COMMENTS.put("crimson_forest", new String[]{
            "A crimson forest! Hoglins live here — they're aggressive.",
            "The crimson nylium is oddly beautiful.",
            "Piglins patrol these forests. Got gold to trade?",
            "Weeping vines hang from the ceiling like red tears."
        });

        BIOME_COMMENTS.put("warped_forest", new String[]{
            "Warped forest — endermen love it here but it's relatively safe.",
            "The blue glow is eerily pretty.",
            "No hoglins here! They're scared of warped fungus.",
            "Twisting vines grow upward here. Useful for climbing!"
        });

        BIOME_COMMENTS.put("soul_sand_valley", new String[]{
            "Soul sand valley... it slows you down terribly.",
            "Skeletons and ghasts are common here. Stay sharp!",
            "Soul fire burns blue. Spooky!",
            "Watch your feet — soul sand will slow you to a crawl."
        });

        BIOME_COMMENTS.put("basalt_deltas", new String[]{
            "Basalt deltas! The most dangerous nether biome.",
            "Magma cubes everywhere! Watch your step.",
            "The terrain here is treacherous. Careful jumping!",
            "Blackstone and basalt as far as I can see."
        });

        BIOME_COMMENTS.put("end", new String[]{
            "The End... the final frontier.",
            "Watch for the dragon! Keep your head down.",
            "Endermen everywhere. Don't look them in the eyes!",
            "Chorus fruit grows on the outer islands."
        });
    }

    /**
     * Dawn, dusk and night lines all share lastTimeComment, so together they yield at most one
     * time-of-day remark per gap of more than 24000 ticks.
     */
    private static final String[] DAWN_COMMENTS = {
        "The sun is rising! Mobs will burn soon.",
        "Morning already? Time flies when you're adventuring.",
        "A new day! What should we do first?",
        "Dawn breaks — we're safe from skeletons now."
    };

    private static final String[] DUSK_COMMENTS = {
        "The sun is setting... we should find shelter.",
        "Night is coming. Got torches?",
        "Better prepare — hostile mobs spawn in the dark.",
        "Sunset already... the mobs will be out soon."
    };

    private static final String[] NIGHT_COMMENTS = {
        "Watch out! Phantoms attack players who haven't slept.",
        "The stars are beautiful tonight...",
        "I hear something moving in the dark...",
        "We should build a shelter or sleep in a bed."
    };

    /**
     * Every "{dist}" in a template is replaced by getTravelComment.
     */
    private static final String[] TRAVEL_COMMENTS = {
        "We're making good progress! {dist} blocks to go.",
        "About halfway there. {dist} more blocks.",
        "Getting closer! Only {dist} blocks remaining.",
        "Almost there! I can almost see it! {dist} blocks.",
        "We've been walking for a while. {dist} blocks left."
    };

    /**
     * Returns an optional comment string,
     * or null if nothing interesting to say.
     */
    public String getComment(class_1937 world, class_2338 pos, long worldTick) {
        // With no world there is no biome to look up, and no state is changed.
        if (world == null) return null;
        // This one gate covers biome and time remarks alike, since both set lastCommentTick when
        // they speak.
        if (worldTick - lastCommentTick < COMMENT_COOLDOWN) return null;

        // Check biome change
        class_6880<class_1959> biomeEntry = world.method_23753(pos);
        // The entry's key is mapped to a string id, and "unknown" is used when the entry has no
        // key; that value still counts as a biome and can trigger the generic fallback.
        String biomeId = biomeEntry.method_40230()
            .map(k -> k.method_29177().method_12832())
            .orElse("unknown");

        // Staying in one biome never repeats its remark, because lastBiome only changes when the
        // id differs.
        if (!biomeId.equals(lastBiome) && worldTick - lastCommentTick > BIOME_CHANGE_COOLDOWN) {
            // lastBiome is stored before the comment is built, so one change is reported only
            // once.
            lastBiome = biomeId;
            // getBiomeComment always returns some text, so a changed biome that gets past the
            // cooldown always yields its remark here.
            String comment = getBiomeComment(biomeEntry, biomeId);
            if (comment != null) {
                lastCommentTick = worldTick;
                return comment;
            }
        }

        // Check time of day
        if (!biomeId.contains("nether") && !biomeId.contains("end")) {
            // Example: worldTick 36600 gives 36600 - 24000 = 12600, which falls in the dusk window
            // 12500 to 12699.
            long timeOfDay = worldTick % 24000L;

            // Each window is 200 ticks wide, so a remark only appears if getComment is called
            // during it. Since lastTimeComment starts at 0, nothing fires on the first day: at
            // tick 12600 the gap is 12600, which is not above 24000.
            if (timeOfDay >= 23000 && timeOfDay < 23200 && worldTick - lastTimeComment > 24000) {
                lastTimeComment = worldTick;
                lastCommentTick = worldTick;
                return DAWN_COMMENTS[rng.nextInt(DAWN_COMMENTS.length)];
            }
            // After dusk at tick 36600, night at 38100 is only 1500 ticks later and is blocked, as
            // is dawn at 46000. The next dusk at 60600 is exactly 24000 ticks later and still
            // blocked, so a time remark needs a call falling more than 24000 ticks after the last
            // one.
            if (timeOfDay >= 12500 && timeOfDay < 12700 && worldTick - lastTimeComment > 24000) {
                lastTimeComment = worldTick;
                lastCommentTick = worldTick;
                return DUSK_COMMENTS[rng.nextInt(DUSK_COMMENTS.length)];
            }
            // The night window opens 1500 ticks after the dusk window, so the 24000-tick gap on
            // lastTimeComment means the two never both fire on the same day.
            if (timeOfDay >= 14000 && timeOfDay < 14200 && worldTick - lastTimeComment > 24000) {
                lastTimeComment = worldTick;
                lastCommentTick = worldTick;
                return NIGHT_COMMENTS[rng.nextInt(NIGHT_COMMENTS.length)];
            }
        }

        return null;
    }

    public String getTravelComment(int blocksRemaining) {
        // No cooldown or state applies here, so every call returns a fresh random line.
        String comment = TRAVEL_COMMENTS[rng.nextInt(TRAVEL_COMMENTS.length)];
        // The number is written as is, so 0 or a negative value shows up in the sentence
        // unchanged.
        return comment.replace("{dist}", String.valueOf(blocksRemaining));
    }

    private String getBiomeComment(class_6880<class_1959> entry, String biomeId) {
        // Substring match on the biome id; the longest matching key wins (e.g. dark_forest over forest)
        String[] best = null;
        int bestLen = -1;
        // The loop searches every key rather than stopping at the first hit, so the longest match
        // is found. Example: "snowy_taiga" matches both "taiga" and "snowy" (length 5 each), and
        // the strict > keeps "taiga", which was inserted earlier.
        for (Map.Entry<String, String[]> e : BIOME_COMMENTS.entrySet()) {
            if (biomeId.contains(e.getKey()) && e.getKey().length() > bestLen) {
                best = e.getValue();
                bestLen = e.getKey().length();
            }
        }
        // A substring match always beats the tag checks below, even when the entry also carries
        // one of those tags.
        if (best != null) {
            return best[rng.nextInt(best.length)];
        }
        // The tags are tested in this fixed order, and the first one the entry has decides which
        // pool of lines is used.
        if (entry.method_40220(class_6908.field_36509))
        return BIOME_COMMENTS.get("ocean")[rng.nextInt(BIOME_COMMENTS.get("ocean").length)];
        if (entry.method_40220(class_6908.field_36516))
        return BIOME_COMMENTS.get("jungle")[rng.nextInt(BIOME_COMMENTS.get("jungle").length)];
        if (entry.method_40220(class_6908.field_36517))
        return BIOME_COMMENTS.get("forest")[rng.nextInt(BIOME_COMMENTS.get("forest").length)];
        if (entry.method_40220(class_6908.field_36515))
        return BIOME_COMMENTS.get("taiga")[rng.nextInt(BIOME_COMMENTS.get("taiga").length)];
        if (entry.method_40220(class_6908.field_36512))
        return BIOME_COMMENTS.get("mountain")[rng.nextInt(BIOME_COMMENTS.get("mountain").length)];
        // Generic biome comment
        return "We're passing through " + biomeId.replace("_", " ") + " territory. Interesting terrain!";
    }

    /**
     * Once reset, the next permitted call treats any biome as new, but no remark can come before
     * tick 600 and none of the time kind before tick 24001.
     */
    public void reset() {
        lastBiome       = "";
        lastCommentTick = 0;
        lastTimeComment = 0;
    }
}
