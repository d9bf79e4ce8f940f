/*
 * Keeps the mod's user settings as pretty-printed JSON in ai_companion.json under the Fabric
 * config directory, with Gson mapping each public field to a JSON key. load either reads that file
 * or creates and saves defaults, and save writes the current object back unless an earlier load
 * failed. The API-key methods choose between a key supplied when the trial manager grants GPT
 * access and the user's own key, which setApiKey stores XOR-masked and Base64-encoded in
 * openaiApiKey.
 */
package com.priviza.config;

import com.priviza.client.PriviZaClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public class CompanionConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("ai_companion.json");

    public static final String MOD_VERSION = "";

    /**
     * Holds the user's key in masked form once setApiKey has run; read it through getApiKey rather
     * than directly.
     */
    public String openaiApiKey = "";
    public String aiModel = "";
    public String companionName = "Nova";
    public String companionGender = "female";
    public String companionPersonality = "friendly, helpful, enthusiastic about Minecraft";
    public String companionTypeId = "nova";
    public String companionSizeId = "SMALL";
    public String playerName = "Adventurer";
    public boolean voiceEnabled = true;
    public String voiceLanguage = "";
    public boolean showParticles = true;
    public boolean showChatBubbles = true;
    public boolean ttsEnabled = false;
    public String ttsVoice = "nova";
    public boolean telemetryEnabled = true;
    public String companionSkinUsername = "";
    public String customSkinUsername = "";
    public String syncApiKey = "";
    public boolean systemTtsEnabled = false;
    public float systemTtsRate = 1.0f;
    public boolean chirpEnabled = false;
    public String playerLanguage = "en";
    public String ownerUuid = "";
    public Map<String, Float> novaSkinScaleOverrides = new HashMap<>();
    public Set<String> shownHints = new HashSet<>();
    public int novaPathfinderMaxNodes = 2000;
    public int novaPathfinderMaxRetries = 3;
    public boolean novaMultiClauseEnabled = true;
    public int novaBuildRetryPerBlock = 3;
    public boolean novaAutoSleep = false;
    public boolean novaRealPlayerMining = true;
    public boolean novaRealisticDamage = true;
    public double novaTeleportRange = 48.0;

    /** True when the existing file could not be read or parsed; a save would then write defaults over it. */
    private static boolean loadFailed = false;

    /**
     * A readable file that parses to a non-null object is returned as is, and fields missing from
     * the JSON keep the initializer defaults because Gson builds the object with the no-argument
     * constructor. A missing file, or one that parses to null such as an empty file, leads to a
     * new default config being saved. On a read or parse exception loadFailed is set, so the
     * defaults are returned but save writes nothing, and the unreadable file stays untouched.
     */
    public static CompanionConfig load() {
        if (CONFIG_PATH.toFile().exists()) {
            try (Reader r = new FileReader(CONFIG_PATH.toFile())) {
                CompanionConfig cfg = GSON.fromJson(r, CompanionConfig.class);
                if (cfg != null) return cfg;
            } catch (Exception e) { e.printStackTrace(); loadFailed = true; }
        }
        CompanionConfig cfg = new CompanionConfig();
        cfg.save();
        return cfg;
    }

    public void save() {
        // loadFailed is never reset, so after one failed load every save for the rest of the run
        // does nothing, including saves made by setApiKey.
        if (loadFailed) return;
        // FileWriter replaces the file's whole contents; write errors are printed, not thrown to
        // the caller.
        try (Writer w = new FileWriter(CONFIG_PATH.toFile())) {
            GSON.toJson(this, w);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns the API key to use.
     */
    public String getApiKey() {
        // GPT access tier uses the bundled key
        if (PriviZaClient.trialManager != null && PriviZaClient.trialManager.hasGPTAccess()) {
            // A GPT-access license takes priority over any key the user stored.
            return decodeBundledKey();
        }
        // Null, empty and the literal "BUNDLED" all count as no key, which in turn makes hasApiKey
        // return false.
        if (openaiApiKey == null || openaiApiKey.equals("BUNDLED") || openaiApiKey.isEmpty()) return null;
        if (openaiApiKey.startsWith("")) {
            String plain = openaiApiKey;
            openaiApiKey = obfuscate(plain);
            save();
            return plain;
        }
        if (openaiApiKey.startsWith("")) {
            return deobfuscate(openaiApiKey);
        }
        return null;
    }

    /**
     * Joins four byte arrays in order, XORs each byte with OBF_KEY cycling by index, then builds a
     * string with the platform default charset and trims surrounding whitespace.
     */
    private static String decodeBundledKey() {
        byte[] part1 = {};
        byte[] part2 = {};
        byte[] part3 = {};
        byte[] part4 = {};
        // Each destination offset is the sum of the lengths of the parts before it, so the parts
        // land back to back with no gaps.
        byte[] full = new byte[part1.length + part2.length + part3.length + part4.length];
        System.arraycopy(part1, 0, full, 0, part1.length);
        System.arraycopy(part2, 0, full, part1.length, part2.length);
        System.arraycopy(part3, 0, full, part1.length + part2.length, part3.length);
        System.arraycopy(part4, 0, full, part1.length + part2.length + part3.length, part4.length);
        for (int i = 0; i < full.length; i++) full[i] ^= OBF_KEY[i % OBF_KEY.length];
        return new String(full).trim();
    }

    /**
     * The license check comes first so licensed users see a fixed label instead of any key text.
     */
    public String getMaskedApiKey() {
        if (PriviZaClient.trialManager != null && PriviZaClient.trialManager.hasGPTAccess()) return "Bundled (GPT license)";
        String key = getApiKey();
        if (key == null) return "(not set — enter your OpenAI key)";
        if (key.length() <= 8) return "****";
        // Keeps the first five and last four characters: a 20-character key shows positions 0–4
        // and 16–19. Keys of eight characters or fewer become **** instead.
        return key.substring(0, 5) + "..." + key.substring(key.length() - 4);
    }

    public boolean hasApiKey() {
        return getApiKey() != null;
    }

    /**
     * Null or empty input is ignored, so this method cannot clear a stored key; any other key is
     * masked and written to disk straight away.
     */
    public void setApiKey(String plainKey) {
        if (plainKey == null || plainKey.isEmpty()) return;
        openaiApiKey = obfuscate(plainKey);
        save();
    }

    private static final byte[] OBF_KEY = {};

    private static String obfuscate(String plain) {
        byte[] data = plain.getBytes();
        for (int i = 0; i < data.length; i++) data[i] ^= OBF_KEY[i % OBF_KEY.length];
        return "" + Base64.getEncoder().encodeToString(data);
    }

    private static String deobfuscate(String obf) {
        if (!obf.startsWith("")) return obf;
        byte[] data = Base64.getDecoder().decode(obf.substring(4));
        for (int i = 0; i < data.length; i++) data[i] ^= OBF_KEY[i % OBF_KEY.length];
        return new String(data);
    }
}
