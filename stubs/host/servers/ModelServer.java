// Stand-in for the language-model chat-completion service AIBrain calls: answers each request on loopback, computed from its text.
package host.servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelServer {
    private static final Gson GSON = new Gson();
    private static final Set<String> STOP = Set.of("a", "an", "the", "to", "of", "in", "on", "for", "me", "my", "i",
            "you", "your", "we", "our", "is", "are", "do", "does", "how", "what", "where", "why", "when", "who",
            "can", "could", "some", "any", "please", "nova", "it", "and", "get", "mine", "dig", "fetch", "bring",
            "find", "go", "more", "with", "about", "tell");
    private static final List<String> VERBS = List.of("follow", "come", "stop", "mine", "chop", "build", "craft",
            "get", "bring", "attack", "fight", "guard", "explore", "farm", "fish", "smelt", "go", "find");

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();

    public ModelServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            JsonObject req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            String system = "", user = "";
            // Only the last system message and the last non-system message survive this loop, so
            // earlier turns of a conversation change nothing, unlike a real model, which reads the
            // whole message history.
            for (var el : req.getAsJsonArray("messages")) {
                JsonObject m = el.getAsJsonObject();
                if ("system".equals(m.get("role").getAsString())) system = m.get("content").getAsString();
                else user = m.get("content").getAsString();
            }
            // The answer is chosen by the "Task: <word>." opening of the system prompt; a prompt
            // without one, or with a word answer does not know, fails with 400 here, while a real
            // model answers any prompt.
            Matcher t = Pattern.compile("^Task: (\\w+)\\.").matcher(system);
            String content = answer(t.find() ? t.group(1) : "", system, user);
            JsonObject msg = new JsonObject();
            msg.addProperty("role", "assistant");
            msg.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", msg);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject res = new JsonObject();
            res.addProperty("id", "chatcmpl-" + ids.incrementAndGet());
            res.addProperty("object", "chat.completion");
            // The reply holds only id, object, model and one choice, and other request fields are
            // never read, so the same messages always give the same content; only the id counter
            // changes between calls.
            res.add("model", req.get("model"));
            res.add("choices", choices);
            body = GSON.toJson(res);
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":{\"message\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String answer(String task, String system, String user) {
        switch (task) {
            case "knowledge": return knowledge(user.split("\n")[0]);
            // The command answer is a fixed-shape JSON decision built from keywords in the text
            // after the last "Player: ", so the action, status and emote follow word matches
            // rather than any reasoning.
            case "command": return decision(user.substring(user.lastIndexOf("Player: ") + 8));
            case "autonomous": return autonomous(user);
            case "translate": {
                Matcher m = Pattern.compile(" to (\\w+)\\.").matcher(system);
                return "[" + (m.find() ? m.group(1) : "?") + "] " + user;
            }
            case "block_name": return String.join("_", singular(words(user, 2)));
            case "gist": return gist(user);
            case "recipe": return recipe(user.trim().toLowerCase().replace(' ', '_'));
            case "mission": return mission(field(user, "Goal"), field(user, "Inventory"));
            case "blueprint": return blueprint(field(user, "Structure"), field(user, "Player at"));
            case "chest_nickname": return nickname(user);
            default: throw new IllegalArgumentException("unknown task '" + task + "'");
        }
    }

    private static String knowledge(String question) {
        List<String> w = new ArrayList<>(words(question, 3));
        String topic = w.isEmpty() ? "that" : String.join(" ", w);
        if (w.removeAll(List.of("craft", "recipe", "make")) && !w.isEmpty()) {
            String item = String.join("_", w).toUpperCase();
            // Every craft, recipe or make question gets this same made-up grid, whatever the item,
            // not the item's real recipe in the game.
            return "=== RECIPE: " + item + " ===\n[M] [M] [M]\n[ ] [S] [ ]\n[ ] [S] [ ]\n=> " + item;
        }
        return "About " + topic + ": great question!\nI'd look into " + topic + " step by step, and I can help you find it.";
    }

    private static String decision(String text) {
        String lower = text.toLowerCase();
        JsonObject d = new JsonObject();
        String action = action(lower);
        if (action != null) d.addProperty("action", action);
        Matcher mode = Pattern.compile("mode changed to (\\w+)").matcher(lower);
        String speech = mode.find() ? "Okay, " + mode.group(1) + " mode it is!"
                : "Sure, " + String.join(" ", words(text, 4)) + "!";
        d.addProperty("speech", speech);
        d.addProperty("emote", "HAPPY");
        d.addProperty("status", action != null ? action.charAt(0) + action.substring(1).toLowerCase() : "Listening");
        d.addProperty("reasoning", "The player said: " + text);
        return GSON.toJson(d);
    }

    private static String action(String lower) {
        String[][] map = {{"follow", "FOLLOW"}, {"build", "BUILD"}, {"min", "MINE"}, {"farm", "FARM"},
                {"combat", "FIGHT"}, {"fight", "FIGHT"}, {"attack", "FIGHT"}, {"defend", "DEFEND"}, {"guard", "DEFEND"},
                {"explor", "EXPLORE"}, {"scan", "SCAN"}, {"idle", "IDLE"}};
        for (String[] m : map) if (lower.matches("(?s).*\\b" + m[0] + ".*")) return m[1];
        return null;
    }

    private static String autonomous(String world) {
        JsonObject d = new JsonObject();
        String threats = section(world, "THREATS");
        Matcher hp = Pattern.compile("HP: (\\d+)/(\\d+)").matcher(world);
        if (!threats.isEmpty() && !threats.startsWith("None")) {
            d.addProperty("speech", "Careful, danger nearby: " + threats.split(",")[0].trim() + "!");
            d.addProperty("emote", "ANGRY");
        } else if (hp.find() && Integer.parseInt(hp.group(1)) * 3 <= Integer.parseInt(hp.group(2))) {
            d.addProperty("speech", "Warning: your health is low (" + hp.group(1) + "/" + hp.group(2) + ")!");
        } else {
            Matcher pos = Pattern.compile("Pos: (\\S+)").matcher(world);
            d.addProperty("speech", "All quiet around " + (pos.find() ? pos.group(1) : "here") + ".");
        }
        return GSON.toJson(d);
    }

    private static String gist(String text) {
        String[] w = text.toLowerCase().replaceAll("[^a-z0-9 ]", " ").trim().split("\\s+");
        for (int i = 0; i < w.length; i++) {
            if (VERBS.contains(w[i])) {
                return "COMMAND: " + String.join(" ", Arrays.copyOfRange(w, i, Math.min(w.length, i + 5)));
            }
        }
        return "FEEDBACK: " + String.join(" ", Arrays.copyOfRange(w, 0, Math.min(w.length, 8)));
    }

    private static String recipe(String item) {
        String[] p = item.split("_");
        String base = p[p.length - 1];
        // Ingredients come from the last word's shape and the prefix before it, so "iron_pickaxe"
        // gives "iron_ingot:3,stick:2 -> iron_pickaxe:1", and names outside these shapes get a
        // guessed "mat:2,stick:1" or "oak_planks:4" recipe the game may not have.
        String mat = material(item.contains("_") ? item.substring(0, item.lastIndexOf('_')) : "oak");
        switch (base) {
            case "pickaxe": case "axe": return mat + ":3,stick:2 -> " + item + ":1";
            case "sword": return mat + ":2,stick:1 -> " + item + ":1";
            case "hoe": return mat + ":2,stick:2 -> " + item + ":1";
            case "shovel": return mat + ":1,stick:2 -> " + item + ":1";
            case "helmet": return mat + ":5 -> " + item + ":1";
            case "chestplate": return mat + ":8 -> " + item + ":1";
            case "leggings": return mat + ":7 -> " + item + ":1";
            case "boots": return mat + ":4 -> " + item + ":1";
            case "block": return mat + ":9 -> " + item + ":1";
            case "slab": return mat + ":3 -> " + item + ":6";
            case "stairs": return mat + ":6 -> " + item + ":4";
            default: return (p.length > 1 ? mat + ":2,stick:1" : "oak_planks:4") + " -> " + item + ":1";
        }
    }

    private static String material(String prefix) {
        switch (prefix) {
            case "wooden": case "oak": return "oak_planks";
            case "stone": return "cobblestone";
            case "iron": case "gold": case "golden": case "copper": case "netherite":
                return prefix.replace("golden", "gold") + "_ingot";
            default: return prefix;
        }
    }

    private static String mission(String goal, String inventory) {
        String target = goal.replaceFirst("^(to )?(get|make|build|craft|find|obtain) ", "").trim();
        int kinds = inventory.isBlank() || inventory.toLowerCase().contains("empty") ? 0 : inventory.split(",").length;
        return "1. Check our " + kinds + " kinds of items for " + target + " materials\n"
                + "2. Gather what " + target + " needs\n"
                + "3. Craft tools and armour for the trip\n"
                + "4. Find where " + target + " can be found\n"
                + "5. Get the " + target + "\n"
                + "6. Bring the " + target + " back to base";
    }

    private static String blueprint(String name, String at) {
        String[] c = at.trim().split("\\s+");
        int x = Integer.parseInt(c[0]) + 2, y = Integer.parseInt(c[1]), z = Integer.parseInt(c[2]) + 2;
        // Size and height come only from the name's length, not from the structure: "tower" (5
        // letters) gives s = 3 + 5 % 3 = 5 and h = 2 + 5 % 2 = 3.
        int s = 3 + name.length() % 3, h = 2 + name.length() % 2;
        String n = name.toLowerCase();
        String block = n.contains("glass") ? "glass" : n.contains("stone") || n.contains("tower") ? "stone_bricks"
                : n.contains("house") || n.contains("cabin") || n.contains("wood") ? "oak_planks" : "cobblestone";
        List<String> cmds = new ArrayList<>();
        cmds.add("fill " + x + " " + (y - 1) + " " + z + " " + (x + s) + " " + (y - 1) + " " + (z + s) + " " + block);
        cmds.add("fill " + x + " " + y + " " + z + " " + (x + s) + " " + (y + h) + " " + z + " " + block);
        cmds.add("fill " + x + " " + y + " " + (z + s) + " " + (x + s) + " " + (y + h) + " " + (z + s) + " " + block);
        cmds.add("fill " + x + " " + y + " " + z + " " + x + " " + (y + h) + " " + (z + s) + " " + block);
        cmds.add("fill " + (x + s) + " " + y + " " + z + " " + (x + s) + " " + (y + h) + " " + (z + s) + " " + block);
        cmds.add("fill " + x + " " + (y + h + 1) + " " + z + " " + (x + s) + " " + (y + h + 1) + " " + (z + s) + " " + block);
        cmds.add("setblock " + (x + s / 2) + " " + y + " " + z + " air");
        cmds.add("setblock " + (x + s / 2) + " " + (y + 1) + " " + z + " air");
        return String.join("\n", cmds);
    }

    private static String nickname(String items) {
        String best = "stuff";
        int most = -1;
        for (String it : items.split(",")) {
            Matcher m = Pattern.compile("(\\d+)x\\s+(\\S+)").matcher(it.trim());
            if (m.find() && Integer.parseInt(m.group(1)) > most) {
                most = Integer.parseInt(m.group(1));
                best = m.group(2).replace("minecraft:", "").replace('_', ' ');
            }
        }
        return best + " chest";
    }

    /** The content words of the text (lowercase, no stop words or numbers), at most the last {@code max}. */
    private static List<String> words(String text, int max) {
        List<String> w = new ArrayList<>();
        for (String s : text.toLowerCase().replaceAll("[^a-z ]", " ").trim().split("\\s+")) {
            if (!s.isEmpty() && !STOP.contains(s)) w.add(s);
        }
        return w.subList(Math.max(0, w.size() - max), w.size());
    }

    private static List<String> singular(List<String> w) {
        List<String> out = new ArrayList<>();
        for (String s : w) out.add(s.endsWith("s") && !s.endsWith("ss") && s.length() > 3 ? s.substring(0, s.length() - 1) : s);
        return out;
    }

    private static String field(String text, String name) {
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(name) + ": (.*)$").matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String section(String text, String name) {
        Matcher m = Pattern.compile("=== " + name + " ===\\n([^\\n]*)").matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }
}
