// Stand-in for the game class net.minecraft.class_2170 (the server's command manager): a dispatcher running the commands the mod and the host send (tp, setblock, fill, time, weather, give, summon, kill, effect, gamemode, difficulty, say, clear, xp, enchant, item, locate, place structure, fillbiome, kick, ban, deop, execute in) on the shared world.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.MinecraftServer;

public class class_2170 {
    private static final int MAX_FILL = 32768;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170() {
        class_1802.field_8162.getClass(); // load the blocks and items the commands look up by id
        dispatcher.register("tp", this::teleport);
        dispatcher.register("teleport", this::teleport);
        dispatcher.register("setblock", this::setblock);
        dispatcher.register("fill", this::fill);
        dispatcher.register("time", this::time);
        dispatcher.register("weather", this::weather);
        dispatcher.register("give", this::give);
        dispatcher.register("summon", this::summon);
        dispatcher.register("kill", this::kill);
        dispatcher.register("effect", this::effect);
        dispatcher.register("gamemode", this::gamemode);
        dispatcher.register("difficulty", this::difficulty);
        dispatcher.register("say", this::say);
        dispatcher.register("clear", this::clear);
        dispatcher.register("xp", this::xp);
        dispatcher.register("experience", this::xp);
        dispatcher.register("enchant", this::enchant);
        dispatcher.register("item", this::item);
        dispatcher.register("locate", this::locate);
        dispatcher.register("place", this::place);
        dispatcher.register("fillbiome", this::fillbiome);
        dispatcher.register("kick", this::kick);
        dispatcher.register("ban", this::ban);
        dispatcher.register("deop", this::deop);
        dispatcher.register("execute", this::execute);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    // ---- commands ----

    private int teleport(class_2168 src, String[] a) throws CommandSyntaxException {
        List<class_1297> targets;
        int at;
        if (a.length == 1 || a.length == 3) {
            targets = List.of(self(src));
            at = 0;
        } else if (a.length >= 2) {
            targets = entities(src, a[0]);
            at = 1;
        } else {
            throw usage("tp");
        }
        if (a.length - at == 1) {
            List<class_1297> dest = entities(src, a[at]);
            if (dest.size() != 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
            class_1297 d = dest.get(0);
            for (class_1297 e : targets) e.method_5814(d.method_23317(), d.method_23318(), d.method_23321());
            src.stubFeedback("Teleported " + names(targets) + " to " + name(d));
            return targets.size();
        }
        class_243 pos = vec(src, a, at);
        for (class_1297 e : targets) {
            if (e.method_73183().stub != src.stubWorld().stub) e.stubMoveTo(src.stubWorld());
            if (a.length >= at + 5) {
                e.method_5808(pos.field_1352, pos.field_1351, pos.field_1350,
                        rotation(a[at + 3], e.method_36454()), rotation(a[at + 4], e.method_36455()));
            } else {
                e.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
            }
        }
        src.stubFeedback(String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", names(targets), pos.field_1352, pos.field_1351, pos.field_1350));
        return targets.size();
    }

    private int setblock(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 4) throw usage("setblock");
        class_2338 pos = blockPos(src, a, 0);
        class_2680 state = blockState(a[3]);
        String mode = a.length > 4 ? a[4] : "replace";
        class_3218 world = src.stubWorld();
        class_2680 old = world.method_8320(pos);
        if (mode.equals("keep") && !old.method_26215() || old.equals(state)) {
            throw new CommandSyntaxException("Could not set the block");
        }
        if (mode.equals("destroy")) world.method_22352(pos, true);
        if (world.method_8321(pos) instanceof class_1263 inv) {
            for (int i = 0; i < inv.method_5439(); i++) inv.method_5447(i, class_1799.field_8037);
        }
        world.method_8652(pos, state, 3);
        src.stubFeedback("Changed the block at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260());
        return 1;
    }

    private int fill(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 7) throw usage("fill");
        class_2338 p1 = blockPos(src, a, 0);
        class_2338 p2 = blockPos(src, a, 3);
        class_2680 state = blockState(a[6]);
        String mode = a.length > 7 ? a[7] : "replace";
        // The filter is a single block and its properties are dropped; the game takes a block
        // predicate, so a tag filter such as #logs fails here.
        class_2248 filter = mode.equals("replace") && a.length > 8 ? blockState(a[8]).method_26204() : null;
        int x1 = Math.min(p1.method_10263(), p2.method_10263()), x2 = Math.max(p1.method_10263(), p2.method_10263());
        int y1 = Math.min(p1.method_10264(), p2.method_10264()), y2 = Math.max(p1.method_10264(), p2.method_10264());
        int z1 = Math.min(p1.method_10260(), p2.method_10260()), z2 = Math.max(p1.method_10260(), p2.method_10260());
        long volume = (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
        if (volume > MAX_FILL) {
            throw new CommandSyntaxException("Too many blocks in the specified area (maximum " + MAX_FILL + ", specified " + volume + ")");
        }
        class_2680 air = class_2246.field_10124.method_9564();
        class_3218 world = src.stubWorld();
        int changed = 0;
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    boolean edge = x == x1 || x == x2 || y == y1 || y == y2 || z == z1 || z == z2;
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 old = world.method_8320(pos);
                    class_2680 put = state;
                    if (mode.equals("hollow") && !edge) put = air;
                    if (mode.equals("outline") && !edge) continue;
                    if (mode.equals("keep") && !old.method_26215()) continue;
                    if (filter != null && old.method_26204() != filter) continue;
                    if (old.equals(put)) continue;
                    if (mode.equals("destroy")) world.method_22352(pos, true);
                    world.method_8652(pos, put, 3);
                    changed++;
                }
            }
        }
        if (changed == 0) throw new CommandSyntaxException("No blocks were filled");
        src.stubFeedback("Successfully filled " + changed + " block(s)");
        return changed;
    }

    private int time(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("time");
        class_3218 world = src.stubWorld();
        long day = world.stub.timeOfDay;
        switch (a[0]) {
            case "query" -> {
                long value = a.length > 1 && a[1].equals("gametime") ? world.stub.time : a.length > 1 && a[1].equals("day") ? day / 24000 : day % 24000;
                src.stubFeedback("The time is " + value);
                return (int) value;
            }
            case "set" -> {
                if (a.length < 2) throw usage("time");
                long t = switch (a[1]) {
                    case "day" -> 1000;
                    case "noon" -> 6000;
                    case "night" -> 13000;
                    case "midnight" -> 18000;
                    default -> ticks(a[1]);
                };
                // Only the world running the command gets the new time; the game sets the time of
                // every world, and time add does the same.
                world.stub.timeOfDay = t;
                src.stubFeedback("Set the time to " + t);
                return (int) (t % 24000);
            }
            case "add" -> {
                if (a.length < 2) throw usage("time");
                world.stub.timeOfDay = day + ticks(a[1]);
                src.stubFeedback("Set the time to " + world.stub.timeOfDay % 24000);
                return (int) (world.stub.timeOfDay % 24000);
            }
            default -> throw usage("time");
        }
    }

    private int weather(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("weather");
        class_3218 world = src.stubWorld();
        switch (a[0]) {
            case "clear", "rain", "thunder" -> {
                // A duration argument after the weather name is ignored here, while the game uses
                // it for how long the weather lasts.
                world.stub.raining = !a[0].equals("clear");
                world.stub.thundering = a[0].equals("thunder");
            }
            default -> throw usage("weather");
        }
        src.stubFeedback(a[0].equals("clear") ? "Set the weather to clear" : a[0].equals("rain") ? "Set the weather to rain" : "Set the weather to rain & thunder");
        return 1;
    }

    private int give(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 2) throw usage("give");
        List<class_3222> targets = players(src, a[0]);
        class_1792 item = item(a[1]);
        // Counts up to Integer.MAX_VALUE pass here; the game refuses a count above a hundred times
        // the item's maximum stack size.
        int count = a.length > 2 ? integer(a[2], 1, Integer.MAX_VALUE) : 1;
        for (class_3222 p : targets) {
            int left = count;
            while (left > 0) {
                int n = Math.min(left, item.stubMaxCount());
                left -= n;
                class_1799 stack = new class_1799(item, n);
                // Only enchantment and potion components of the item argument are applied; the
                // game reads every component, and others are dropped here without an error.
                enchantFromComponents(src, stack, a[1]);
                Matcher potion = POTION.matcher(a[1]);
                if (potion.find()) stack.stubSet(class_9334.field_49651, class_1844.stubOf(potion.group(1)));
                if (!p.method_31548().method_7394(stack) || !stack.method_7960()) {
                    p.method_7328(stack, false);
                }
            }
        }
        src.stubFeedback("Gave " + count + " [" + item + "] to " + (targets.size() == 1 ? name(targets.get(0)) : targets.size() + " players"));
        return targets.size();
    }

    private int summon(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("summon");
        class_2960 id = class_2960.method_12829(a[0]);
        if (!class_7923.field_41177.method_10250(id)) throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'");
        class_243 pos = a.length >= 4 ? vec(src, a, 1) : src.stubPos();
        class_3218 world = src.stubWorld();
        class_1297 e = class_7923.field_41177.method_63535(id).method_5883(world);
        if (e == null) throw new CommandSyntaxException("Unable to summon entity");
        e.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        // An item entity takes its stack from the data tag: {Item:{id:"beef",count:3}}.
        Matcher data = ITEM_DATA.matcher(String.join(" ", a));
        if (e instanceof class_1542 drop && data.find()) {
            drop.stubSetStack(new class_1799(item(data.group(1)), data.group(2) == null ? 1 : Integer.parseInt(data.group(2))));
        }
        // An Owner tag in the data tames a pet to the player running the command: {Owner:"Player"}.
        if (e instanceof class_1321 pet && String.join(" ", a).contains("Owner")) pet.stubTame(selfPlayer(src));
        // A VillagerData tag sets a villager's profession: {VillagerData:{profession:"librarian"}}.
        Matcher job = Pattern.compile("profession:\"?(?:minecraft:)?(\\w+)").matcher(String.join(" ", a));
        if (e instanceof class_1646 villager && job.find()) villager.stubSetProfession(job.group(1), 1);
        world.method_8649(e);
        src.stubFeedback("Summoned new " + name(e));
        return 1;
    }

    private int kill(class_2168 src, String[] a) throws CommandSyntaxException {
        List<class_1297> targets = a.length > 0 ? entities(src, a[0]) : List.of(self(src));
        for (class_1297 e : targets) {
            if (e instanceof class_1309 living) living.method_6033(0f);
            if (!(e instanceof class_1657)) e.method_31472();
        }
        src.stubFeedback(targets.size() == 1 ? "Killed " + name(targets.get(0)) : "Killed " + targets.size() + " entities");
        return targets.size();
    }

    private int effect(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("effect");
        if (a[0].equals("clear")) {
            List<class_1297> targets = a.length > 1 ? entities(src, a[1]) : List.of(self(src));
            class_6880<class_1291> only = a.length > 2 ? effectById(a[2]) : null;
            int n = 0;
            for (class_1297 e : targets) {
                if (e instanceof class_1309 living && living.stubClearEffects(only)) n++;
            }
            if (n == 0) throw new CommandSyntaxException("Target has no effects to remove");
            src.stubFeedback("Removed effects from " + n + " target(s)");
            return n;
        }
        if (!a[0].equals("give") || a.length < 3) throw usage("effect");
        List<class_1297> targets = entities(src, a[1]);
        class_6880<class_1291> effect = effectById(a[2]);
        // Without a duration every effect gets 30 seconds; the game gives an instant effect one
        // tick by default and reads a given duration for an instant effect as ticks, not seconds.
        int seconds = a.length > 3 ? (a[3].equals("infinite") ? -1 : integer(a[3], 1, 1000000)) : 30;
        int amplifier = a.length > 4 ? integer(a[4], 0, 255) : 0;
        boolean hide = a.length > 5 && Boolean.parseBoolean(a[5]);
        int n = 0;
        for (class_1297 e : targets) {
            if (e instanceof class_1309 living) {
                living.method_6092(new class_1293(effect, seconds < 0 ? -1 : seconds * 20, amplifier, false, !hide, true));
                n++;
            }
        }
        if (n == 0) throw new CommandSyntaxException("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        src.stubFeedback("Applied effect " + a[2] + " to " + n + " target(s)");
        return n;
    }

    private int gamemode(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("gamemode");
        class_1934 mode = class_1934.stubByName(a[0]);
        if (mode == null) throw new CommandSyntaxException("Unknown game mode: " + a[0]);
        List<class_3222> targets = a.length > 1 ? players(src, a[1]) : List.of(selfPlayer(src));
        // Every target counts, even one already in that mode; the game counts and reports only
        // players whose mode changed.
        for (class_3222 p : targets) p.method_7336(mode);
        src.stubFeedback("Set " + (targets.size() == 1 ? name(targets.get(0)) + "'s" : targets.size() + " players'") + " game mode to " + a[0]);
        return targets.size();
    }

    private int difficulty(class_2168 src, String[] a) throws CommandSyntaxException {
        MinecraftServer server = src.stubServer();
        if (a.length < 1) {
            src.stubFeedback("The difficulty is " + server.stubDifficulty);
            return 1;
        }
        if (!List.of("peaceful", "easy", "normal", "hard").contains(a[0])) throw usage("difficulty");
        if (server.stubDifficulty.equals(a[0])) throw new CommandSyntaxException("The difficulty did not change; it is already set to " + a[0]);
        server.stubDifficulty = a[0];
        src.stubFeedback("The difficulty has been set to " + a[0]);
        return 1;
    }

    private int say(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("say");
        String line = "[" + src.stubName() + "] " + String.join(" ", a);
        src.stubServer().stubConsole.add(line);
        class_310 client = class_310.method_1551();
        if (client != null) client.stubChat(class_2561.method_30163(line), false);
        return 1;
    }

    private int clear(class_2168 src, String[] a) throws CommandSyntaxException {
        List<class_3222> targets = a.length > 0 ? players(src, a[0]) : List.of(selfPlayer(src));
        class_1792 item = a.length > 1 ? item(a[1]) : null;
        // A max of 0 removes nothing, so the total stays 0 and the command fails; in the game a
        // max of 0 counts the matching items without removing them.
        int max = a.length > 2 ? integer(a[2], 0, Integer.MAX_VALUE) : -1;
        int total = 0;
        for (class_3222 p : targets) {
            class_1661 inv = p.method_31548();
            int removed = 0;
            for (int i = 0; i < inv.method_5439() && (max < 0 || removed < max); i++) {
                class_1799 stack = inv.method_5438(i);
                if (stack.method_7960() || item != null && stack.method_7909() != item) continue;
                int n = max < 0 ? stack.method_7947() : Math.min(stack.method_7947(), max - removed);
                stack.method_7934(n);
                if (stack.method_7960()) inv.method_5447(i, class_1799.field_8037);
                removed += n;
            }
            total += removed;
        }
        if (total == 0) throw new CommandSyntaxException("No items were found on " + (targets.size() == 1 ? "player " + name(targets.get(0)) : targets.size() + " players"));
        src.stubFeedback("Removed " + total + " item(s) from " + (targets.size() == 1 ? "player " + name(targets.get(0)) : targets.size() + " players"));
        return total;
    }

    private int xp(class_2168 src, String[] a) throws CommandSyntaxException {
        // Only add with points is read; the game also takes levels and the set and query forms,
        // which give the usage error here.
        if (a.length < 3 || !a[0].equals("add") || a.length > 3 && !a[3].equals("points")) throw usage("xp");
        List<class_3222> targets = players(src, a[1]);
        int amount = integer(a[2], Integer.MIN_VALUE, Integer.MAX_VALUE);
        for (class_3222 p : targets) p.method_7255(amount);
        src.stubFeedback("Gave " + amount + " experience points to " + (targets.size() == 1 ? name(targets.get(0)) : targets.size() + " players"));
        return targets.size();
    }

    private int enchant(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 2) throw usage("enchant");
        List<class_1297> targets = entities(src, a[0]);
        class_6880.class_6883<class_1887> ench = enchantmentById(src, a[1]);
        int level = a.length > 2 ? integer(a[2], 1, 255) : 1;
        int n = 0;
        for (class_1297 e : targets) {
            if (e instanceof class_1309 living) {
                class_1799 held = living.method_6047();
                if (held.method_7960()) continue;
                // Any enchantment goes on any held item at any level from 1 to 255; the game
                // refuses items the enchantment doesn't fit, levels above its maximum and clashing
                // enchantments.
                held.method_7978(ench, level);
                n++;
            }
        }
        if (n == 0) throw new CommandSyntaxException("None of the targets has an item in their main hand");
        src.stubFeedback("Applied enchantment " + a[1] + " to " + n + " item(s)");
        return n;
    }

    private int item(class_2168 src, String[] a) throws CommandSyntaxException {
        // item replace block <x y z> container.<n> with <item> [count]
        if (a.length < 8 || !a[0].equals("replace") || !a[1].equals("block") || !a[5].startsWith("container.") || !a[6].equals("with")) {
            throw usage("item");
        }
        class_2338 pos = blockPos(src, a, 2);
        int slot = integer(a[5].substring("container.".length()), 0, Integer.MAX_VALUE);
        class_1792 item = item(a[7]);
        int count = a.length > 8 ? integer(a[8], 1, 99) : 1;
        class_2586 be = src.stubWorld().method_8321(pos);
        if (!(be instanceof class_1263 inv)) throw new CommandSyntaxException("Target block is not a container");
        if (slot >= inv.method_5439()) throw new CommandSyntaxException("Target block doesn't have slot container." + slot);
        inv.method_5447(slot, new class_1799(item, count));
        src.stubFeedback("Replaced a slot at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() + " with " + item);
        return 1;
    }

    private int locate(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 2 || !a[0].equals("structure")) throw usage("locate");
        String name = a[1].startsWith("#") ? a[1].substring(1) : a[1];
        class_6862<class_3195> tag = class_6862.method_40092(class_7924.field_41246, class_2960.method_12829(name));
        class_243 from = src.stubPos();
        class_2338 origin = new class_2338((int) Math.floor(from.field_1352), (int) Math.floor(from.field_1351), (int) Math.floor(from.field_1350));
        class_2338 found = src.stubWorld().method_8487(tag, origin, 100, false);
        if (found == null) throw new CommandSyntaxException("Could not find a structure of type \"" + a[1] + "\" nearby");
        int dist = (int) Math.round(Math.hypot(found.method_10263() - origin.method_10263(), found.method_10260() - origin.method_10260()));
        src.stubFeedback("The nearest " + a[1] + " is at [" + found.method_10263() + ", ~, " + found.method_10260() + "] (" + dist + " blocks away)");
        return dist;
    }

    // place structure <id> [x y z]: no blocks are built; the spot is kept for the structure search (locate).
    private int place(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 2 || !a[0].equals("structure")) throw usage("place");
        class_2338 pos = a.length >= 5 ? blockPos(src, a, 2) : blockPos(src, new String[] {"~", "~", "~"}, 0);
        src.stubWorld().stub.stubStructures.computeIfAbsent(class_2960.method_12829(a[1]).method_12832(), k -> new ArrayList<>()).add(pos);
        src.stubFeedback("Generated structure " + a[1] + " at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260());
        return 1;
    }

    // fillbiome <from> <to> <biome>: sets the biome of every column in the box.
    private int fillbiome(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 7) throw usage("fillbiome");
        class_2338 from = blockPos(src, a, 0), to = blockPos(src, a, 3);
        String biome = class_2960.method_12829(a[6]).method_12832();
        int n = 0;
        for (int x = Math.min(from.method_10263(), to.method_10263()); x <= Math.max(from.method_10263(), to.method_10263()); x++) {
            for (int z = Math.min(from.method_10260(), to.method_10260()); z <= Math.max(from.method_10260(), to.method_10260()); z++, n++) {
                // One entry per column, ignoring the box's height; the game stores biomes per
                // 4x4x4 cell and counts those cells.
                src.stubWorld().stub.stubSetBiome(x, z, biome);
            }
        }
        src.stubFeedback(n + " biome entries set");
        return n;
    }

    private int kick(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("kick");
        List<class_3222> targets = players(src, a[0]);
        String reason = a.length > 1 ? String.join(" ", List.of(a).subList(1, a.length)) : "Kicked by an operator";
        for (class_3222 p : targets) {
            src.stubServer().method_3760().method_14611(p);
            src.stubFeedback("Kicked " + name(p) + ": " + reason);
        }
        return targets.size();
    }

    private int ban(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("ban");
        MinecraftServer server = src.stubServer();
        String reason = a.length > 1 ? String.join(" ", List.of(a).subList(1, a.length)) : "Banned by an operator.";
        if (server.stubBanned.putIfAbsent(a[0].toLowerCase(Locale.ROOT), reason) != null) {
            throw new CommandSyntaxException("Nothing changed. The player is already banned");
        }
        class_3222 online = server.method_3760().method_14566(a[0]);
        if (online != null) server.method_3760().method_14611(online);
        src.stubFeedback("Banned " + a[0] + ": " + reason);
        return 1;
    }

    private int deop(class_2168 src, String[] a) throws CommandSyntaxException {
        if (a.length < 1) throw usage("deop");
        List<class_3222> targets = players(src, a[0]);
        for (class_3222 p : targets) {
            // Feedback and count come even for a player who is not an operator; the game fails
            // with nothing changed when no target was one.
            src.stubServer().stubOps.remove(p.method_5667());
            src.stubFeedback("Made " + name(p) + " no longer a server operator");
        }
        return targets.size();
    }

    // execute in <dimension> run <command>: the command runs in that dimension's world.
    private int execute(class_2168 src, String[] a) throws CommandSyntaxException {
        // Only the in and run form is read; the game's other execute subcommands give the usage
        // error here.
        if (a.length < 4 || !a[0].equals("in") || !a[2].equals("run")) throw usage("execute");
        class_2960 id = class_2960.method_12829(a[1]);
        for (class_3218 world : src.stubServer().method_3738()) {
            if (world.method_27983().method_29177().equals(id)) {
                return dispatcher.execute(String.join(" ", List.of(a).subList(3, a.length)), src.stubIn(world));
            }
        }
        throw new CommandSyntaxException("Unknown dimension '" + a[1] + "'");
    }

    // ---- argument parsing ----

    private static CommandSyntaxException usage(String command) {
        return new CommandSyntaxException("Incorrect argument for command: " + command);
    }

    private static int integer(String s, int min, int max) throws CommandSyntaxException {
        try {
            int v = Integer.parseInt(s);
            if (v < min || v > max) throw new CommandSyntaxException("Integer must be between " + min + " and " + max + ", found " + v);
            return v;
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected integer but found '" + s + "'");
        }
    }

    /** A duration in ticks: plain, or with t/s/d. */
    private static long ticks(String s) throws CommandSyntaxException {
        // Negative values pass here, e.g. time add -100 moves the time back 100 ticks; the game
        // rejects a tick count below 0.
        int scale = s.endsWith("d") ? 24000 : s.endsWith("s") ? 20 : 1;
        String n = s.endsWith("d") || s.endsWith("s") || s.endsWith("t") ? s.substring(0, s.length() - 1) : s;
        try {
            return Math.round(Double.parseDouble(n) * scale);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid time: " + s);
        }
    }

    /** One coordinate: absolute, or ~ relative to base; integers are centred on the block when center is set. */
    private static double coord(String s, double base, boolean center) throws CommandSyntaxException {
        try {
            // Caret (^) local coordinates are not read here and fail as a bad coordinate, while
            // the game accepts them.
            if (s.startsWith("~")) return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
            if (center && !s.contains(".")) return Integer.parseInt(s) + 0.5;
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a coordinate but found '" + s + "'");
        }
    }

    private static class_243 vec(class_2168 src, String[] a, int at) throws CommandSyntaxException {
        if (a.length < at + 3) throw usage("position");
        class_243 base = src.stubPos();
        return new class_243(coord(a[at], base.field_1352, true), coord(a[at + 1], base.field_1351, false), coord(a[at + 2], base.field_1350, true));
    }

    private static class_2338 blockPos(class_2168 src, String[] a, int at) throws CommandSyntaxException {
        if (a.length < at + 3) throw usage("position");
        class_243 base = src.stubPos();
        return new class_2338((int) Math.floor(coord(a[at], base.field_1352, false)),
                (int) Math.floor(coord(a[at + 1], base.field_1351, false)), (int) Math.floor(coord(a[at + 2], base.field_1350, false)));
    }

    private static float rotation(String s, float base) throws CommandSyntaxException {
        return (float) coord(s, base, false);
    }

    /** "id" or "id[prop=value,...]"; properties are set by name. */
    private static class_2680 blockState(String s) throws CommandSyntaxException {
        int bracket = s.indexOf('[');
        class_2960 id = class_2960.method_12829(bracket < 0 ? s : s.substring(0, bracket));
        if (!class_7923.field_41175.method_10250(id)) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        class_2680 state = class_7923.field_41175.method_63535(id).method_9564();
        if (bracket >= 0 && s.endsWith("]") && s.length() > bracket + 2) {
            for (String pair : s.substring(bracket + 1, s.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw new CommandSyntaxException("Expected value for property '" + pair + "' on block " + id);
                class_2680 next = state.stubWith(kv[0].trim(), kv[1].trim());
                if (next == null) throw new CommandSyntaxException("Block " + id + " does not accept '" + kv[1] + "' for " + kv[0] + " property");
                state = next;
            }
        }
        return state;
    }

    /** "id" or "id[components]"; the components are read by enchantFromComponents. */
    private static class_1792 item(String s) throws CommandSyntaxException {
        int bracket = s.indexOf('[');
        class_2960 id = class_2960.method_12829(bracket < 0 ? s : s.substring(0, bracket));
        if (!class_7923.field_41178.method_10250(id)) throw new CommandSyntaxException("Unknown item '" + id + "'");
        return class_7923.field_41178.method_63535(id);
    }

    private static final Pattern POTION = Pattern.compile("potion_contents=\\{potion:\"?(?:minecraft:)?([a-z_]+)\"?\\}");
    private static final Pattern ITEM_DATA = Pattern.compile("Item:\\{id:\"?([a-z0-9_:]+)\"?(?:,\\s*count:(\\d+))?");
    private static final Pattern ENCHANTMENTS = Pattern.compile("enchantments=\\{(?:levels:\\{)?([^}]*)\\}");
    private static final Pattern LEVEL = Pattern.compile("([a-z0-9_:.]+)\\s*:\\s*(\\d+)");

    /** Applies a "minecraft:enchantments={name:level,...}" component of an item argument. */
    private static void enchantFromComponents(class_2168 src, class_1799 stack, String arg) throws CommandSyntaxException {
        Matcher m = ENCHANTMENTS.matcher(arg);
        if (!m.find()) return;
        Matcher level = LEVEL.matcher(m.group(1));
        while (level.find()) {
            stack.method_7978(enchantmentById(src, level.group(1)), Integer.parseInt(level.group(2)));
        }
    }

    private static class_6880.class_6883<class_1887> enchantmentById(class_2168 src, String s) throws CommandSyntaxException {
        class_2378<class_1887> reg = src.stubWorld().method_30349().method_30530(class_7924.field_41265);
        Optional<class_6880.class_6883<class_1887>> entry = reg.method_46746(class_5321.method_29179(class_7924.field_41265, class_2960.method_12829(s)));
        if (entry.isEmpty()) throw new CommandSyntaxException("Can't find element '" + class_2960.method_12829(s) + "' of type 'minecraft:enchantment'");
        return entry.get();
    }

    private static class_6880<class_1291> effectById(String s) throws CommandSyntaxException {
        class_6880<class_1291> effect = class_1294.stubById(class_2960.method_12829(s));
        if (effect == null) throw new CommandSyntaxException("Can't find element '" + class_2960.method_12829(s) + "' of type 'minecraft:mob_effect'");
        return effect;
    }

    // ---- targets ----

    private static class_1297 self(class_2168 src) throws CommandSyntaxException {
        if (src.stubEntity() == null) throw new CommandSyntaxException("An entity is required to run this command here");
        return src.stubEntity();
    }

    private static class_3222 selfPlayer(class_2168 src) throws CommandSyntaxException {
        if (!(src.stubEntity() instanceof class_3222 p)) throw new CommandSyntaxException("A player is required to run this command here");
        return p;
    }

    private static List<class_3222> players(class_2168 src, String s) throws CommandSyntaxException {
        List<class_3222> out = new ArrayList<>();
        for (class_1297 e : entities(src, s)) {
            if (e instanceof class_3222 p) out.add(p);
        }
        if (out.isEmpty()) throw new CommandSyntaxException("No player was found");
        return out;
    }

    /** A selector (@s @p @a @r @e[type=..,name=..,limit=..]) or a player name. */
    private static List<class_1297> entities(class_2168 src, String s) throws CommandSyntaxException {
        List<class_3222> online = src.stubServer().method_3760().method_14571();
        List<class_1297> out = new ArrayList<>();
        if (!s.startsWith("@")) {
            class_3222 p = src.stubServer().method_3760().method_14566(s);
            if (p == null) throw new CommandSyntaxException("No player was found");
            out.add(p);
            return out;
        }
        String kind = s.length() > 1 ? s.substring(0, 2) : s;
        String type = null, name = null;
        int limit = Integer.MAX_VALUE;
        if (s.length() > 2 && s.charAt(2) == '[' && s.endsWith("]")) {
            for (String opt : s.substring(3, s.length() - 1).split(",")) {
                String[] kv = opt.split("=", 2);
                // Options other than type, name and limit, and pieces without =, are skipped
                // silently; the game stops with an error for them.
                if (kv.length != 2) continue;
                switch (kv[0].trim()) {
                    case "type" -> type = kv[1].trim();
                    case "name" -> name = kv[1].trim();
                    case "limit" -> limit = integer(kv[1].trim(), 1, Integer.MAX_VALUE);
                    default -> { }
                }
            }
        }
        switch (kind) {
            case "@s" -> out.add(self(src));
            case "@a" -> out.addAll(online);
            case "@p", "@r" -> {
                if (!online.isEmpty()) {
                    class_3222 pick = online.get(kind.equals("@r") ? (int) (Math.random() * online.size()) : 0);
                    if (kind.equals("@p")) {
                        for (class_3222 p : online) if (dist(src, p) < dist(src, pick)) pick = p;
                    }
                    out.add(pick);
                }
            }
            case "@e" -> {
                // @e takes only the source's world and is later sorted nearest first; without
                // position options the game's @e spans every world in arbitrary order.
                for (class_1297 e : src.stubWorld().method_27909()) out.add(e);
            }
            default -> throw new CommandSyntaxException("Unknown selector type '" + s + "'");
        }
        if (type != null) {
            boolean not = type.startsWith("!");
            class_2960 id = class_2960.method_12829(not ? type.substring(1) : type);
            out.removeIf(e -> id.equals(class_7923.field_41177.method_10221(e.method_5864())) == not);
        }
        if (name != null) {
            String n = name;
            out.removeIf(e -> !name(e).equals(n));
        }
        if (kind.equals("@e")) out.sort((x, y) -> Double.compare(dist(src, x), dist(src, y)));
        if (out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        if (out.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return out;
    }

    private static double dist(class_2168 src, class_1297 e) {
        class_243 p = src.stubPos();
        double dx = e.method_23317() - p.field_1352, dy = e.method_23318() - p.field_1351, dz = e.method_23321() - p.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    private static String name(class_1297 e) {
        return e instanceof class_1657 p ? p.method_7334().name() : e.method_5477().getString();
    }

    private static String names(List<? extends class_1297> list) {
        return list.size() == 1 ? name(list.get(0)) : list.size() + " entities";
    }
}
