package com.priviza.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.priviza.config.CompanionConfig;
import com.priviza.core.NovaHttp;
import com.priviza.core.NovaLogger;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * Every language-model request goes through here: one chat-completion call per request, sent to
 * the chat endpoint of the same provider the voice classes use. Each system prompt opens with a
 * "Task: <kind>." line that names the kind of request.
 */
public class AIBrain {

    /** Default endpoint; the system property priviza.ai.url, read on each request, overrides it. */
    private static final String API_URL = "https://api.openai.com/v1/chat/completions";
    private static final String NO_KEY = "Set your OpenAI key in Nova's menu (G key) first!";
    private static final String DECISION_FORMAT = " Reply with ONE JSON object only: {\"action\": FOLLOW, BUILD, MINE,"
            + " FARM, FIGHT, DEFEND, EXPLORE, SCAN or IDLE (leave it out unless an activity is asked for),"
            + " \"speech\": what you say out loud (one short sentence), \"emote\": HAPPY, WAVE, HEART, SHRUG or null,"
            + " \"status\": short status text, \"targetX\", \"targetY\", \"targetZ\": block to mine (else 0),"
            + " \"reasoning\": one short sentence}.";

    /** Requests sent since the current debug-log session started. */
    private static final AtomicInteger sessionRequests = new AtomicInteger();

    private final CompanionConfig config;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nova-brain");
        t.setDaemon(true);
        return t;
    });

    public AIBrain(CompanionConfig config) {
        this.config = config;
    }

    public static void resetSessionState() {
        sessionRequests.set(0);
    }

    // ==================== Requests ====================

    /** The answer is never null: failures come back as an "API error" or missing-key text. */
    public void requestKnowledgeAnswer(String question, Consumer<String> callback) {
        async(callback, () -> {
            try {
                String answer = chat("knowledge", "Answer the player's Minecraft question in at most 6 short lines."
                        + " For a crafting recipe write '=== RECIPE: NAME ===', three grid rows like '[P] [P] [ ]'"
                        + " and '=> RESULT'; for smelting write '=== SMELT: NAME ===' and 'INPUT + fuel => OUTPUT'.",
                        question, 400);
                return answer != null ? answer : NO_KEY;
            } catch (Exception e) {
                return "API error: " + why(e);
            }
        });
    }

    public void requestCommandDecision(String command, String worldContext, Consumer<AIDecision> callback) {
        async(callback, () -> parseDecision(chat("command", "The player talks to you; answer and act."
                + DECISION_FORMAT, "World:\n" + worldContext + "\n\nPlayer: " + command, 200)));
    }

    public void requestAutonomousDecision(String worldContext, Consumer<AIDecision> callback) {
        async(callback, () -> parseDecision(chat("autonomous", "Nobody asked you anything. Look at the world"
                + " and warn the player only about danger (mobs, low health); otherwise say something short."
                + DECISION_FORMAT, "World:\n" + worldContext, 200)));
    }

    /** Blocks the calling thread; null when the translation fails. */
    public String translateSync(String text, String fromLang, String toLang) {
        try {
            String out = chat("translate", "Translate the user's text from " + fromLang + " to " + toLang
                    + ". Reply with the translation only.", text, 200);
            return out == null ? null : out.trim();
        } catch (Exception e) {
            NovaLogger.debugLog("AI: translate failed — " + why(e));
            return null;
        }
    }

    /** Hands back a bare block id such as "oak_log", or null. */
    public void resolveBlockNameGPT(String request, Consumer<String> callback) {
        async(callback, () -> {
            String id = firstLine(chat("block_name", "The player asked you to mine or fetch something. Reply with"
                    + " only the Minecraft block id to mine (lowercase, underscores, no namespace), or NONE.", request, 20));
            if (id == null) return null;
            id = id.toLowerCase().replace("minecraft:", "").trim().replace(' ', '_').replaceAll("[^a-z0-9_]", "");
            return id.isEmpty() || id.equals("none") ? null : id;
        });
    }

    /** Hands back "COMMAND: ..." or "FEEDBACK: ...". */
    public void extractVoiceGist(String message, Consumer<String> callback) {
        async(callback, () -> firstLine(chat("gist", "The text is a long voice message to you. If it asks you to do"
                + " something, reply 'COMMAND: <the request as a short command under 8 words>'. If it is only"
                + " feedback or remarks, reply 'FEEDBACK: <one-line summary>'.", message, 60)));
    }

    /** Hands back one line "ingredient:qty,ingredient:qty -> output:qty", or null. */
    public void lookupRecipeGPT(String itemName, Consumer<String> callback) {
        async(callback, () -> {
            String out = chat("recipe", "Give the crafting recipe of the named item as ONE line"
                    + " 'ingredient:qty,ingredient:qty -> output:qty' with Minecraft item ids, e.g."
                    + " 'gold_ingot:9 -> gold_block:1'. Reply NONE if it cannot be crafted.", itemName, 80);
            if (out == null) return null;
            for (String line : out.split("\n")) {
                if (line.contains("->") || line.contains("→")) return line.replace("`", "").trim();
            }
            return null;
        });
    }

    public void requestMissionPlan(String goal, String inventory, Consumer<List<String>> callback) {
        async(callback, () -> {
            String out = chat("mission", "Plan how to reach the player's goal. Reply with 3 to 10 numbered steps,"
                    + " one per line, each under 10 words.", "Goal: " + goal + "\nInventory: " + inventory, 300);
            if (out == null) return null;
            List<String> steps = new ArrayList<>();
            for (String line : out.split("\n")) {
                line = line.replaceFirst("^\\s*(\\d+[.)]|[-*])\\s*", "").trim();
                if (!line.isEmpty()) steps.add(line);
            }
            return steps;
        });
    }

    /** Hands back the setblock/fill commands (no leading slash), or null. */
    public void requestBlueprintCommands(String structure, int x, int y, int z, Consumer<List<String>> callback) {
        async(callback, () -> {
            String out = chat("blueprint", "Design the named structure next to the player. Reply only with"
                    + " Minecraft server commands, one per line, no slash: 'setblock X Y Z block' or"
                    + " 'fill X1 Y1 Z1 X2 Y2 Z2 block', absolute coordinates within 12 blocks of the player,"
                    + " at most 60 commands.", "Structure: " + structure + "\nPlayer at: " + x + " " + y + " " + z, 2000);
            if (out == null) return null;
            List<String> cmds = new ArrayList<>();
            for (String line : out.split("\n")) {
                line = line.trim();
                if (line.startsWith("/")) line = line.substring(1);
                if (line.startsWith("setblock ") || line.startsWith("fill ")) cmds.add(line);
            }
            return cmds;
        });
    }

    /** Hands back a short lowercase nickname, or null. */
    public void requestChestNickname(List<String> items, Consumer<String> callback) {
        async(callback, () -> {
            String name = firstLine(chat("chest_nickname", "Name this chest from its contents: 1 to 3 words,"
                    + " lowercase, ending in 'chest'. Reply with the name only.", String.join(", ", items), 20));
            if (name == null) return null;
            name = name.replaceAll("[\"'.]", "").toLowerCase().trim();
            return name.isEmpty() ? null : name.substring(0, Math.min(30, name.length()));
        });
    }

    public void shutdown() {
        pool.shutdownNow();
    }

    // ==================== Plumbing ====================

    private interface Call<T> { T run() throws Exception; }

    /** Runs the call off-thread and hands its result (null on failure) to the client thread. */
    private <T> void async(Consumer<T> callback, Call<T> call) {
        pool.execute(() -> {
            T result = null;
            try {
                result = call.run();
            } catch (Exception e) {
                NovaLogger.debugLog("AI: request failed — " + why(e));
            }
            T r = result;
            class_310.method_1551().execute(() -> callback.accept(r));
        });
    }

    /** One chat completion; returns the reply text, or null without an API key. */
    private String chat(String task, String instructions, String user, int maxTokens) throws Exception {
        String key = config.getApiKey();
        if (key == null) return null;
        String model = config.aiModel == null || config.aiModel.isEmpty() ? "gpt-4o-mini" : config.aiModel;

        JsonArray messages = new JsonArray();
        messages.add(message("system", "Task: " + task + ". You are " + config.companionName + ", a "
                + config.companionPersonality + " companion in Minecraft; the player is " + config.playerName
                + ". " + instructions));
        messages.add(message("user", user));
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        body.addProperty("max_tokens", maxTokens);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(System.getProperty("priviza.ai.url", API_URL)))
                .header("Authorization", "Bearer " + key)
                .header("Content-Type", "application/json")
                .timeout(NovaHttp.REQUEST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(NovaHttp.GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        NovaLogger.debugLog("AI: request #" + sessionRequests.incrementAndGet() + " (" + task + ", " + model + ")");
        HttpResponse<String> response = NovaHttp.HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());

        JsonObject json = NovaHttp.GSON.fromJson(response.body(), JsonObject.class);
        return json.getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString().trim();
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    private static String why(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static String firstLine(String text) {
        if (text == null || text.isBlank()) return null;
        return text.strip().split("\n")[0].trim();
    }

    /** Reads the first {...} in the reply; a reply without one is taken as plain speech. */
    private static AIDecision parseDecision(String text) {
        if (text == null) return null;
        int start = text.indexOf('{'), end = text.lastIndexOf('}');
        if (start < 0 || end < start) {
            AIDecision d = new AIDecision();
            d.speech = text;
            return d;
        }
        return NovaHttp.GSON.fromJson(text.substring(start, end + 1), AIDecision.class);
    }
}
