/*
 * Turns one spoken command made of several clauses into a queue of jobs and runs them in order
 * through the host. parseAndQueueJobs splits the lowercased text into clauses and maps each clause
 * to a Job with parseSingleJob. It then replaces the queue, announces the plan and starts the
 * first job. startNextJob removes the head job and applies it through the host's task executor and
 * handlers. GIVE, FOLLOW and STAY finish inside that call and move straight on. Every other type
 * stays current until onCurrentJobDone is called, which starts the next job or ends the queue
 * while the active flag is set.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * Chained job queue: "chop 5 trees then mine 8 iron then bring it to me".
 *
 * Owns the queue data structure, the active flag, the current job,
 * clause splitting and parsing, job-plan display, and per-type job
 * start/advance logic.
 *
 * Does NOT reach into CompanionEntity’s private fields; cross-cutting
 * operations are routed through the {@link JobHost} interface.
 */
public class JobQueue {

    // -----------------------------------------------------------------------
    // Types
    // -----------------------------------------------------------------------

    public enum JobType { CHOP_WOOD, MINE_ORE, DELIVER, GIVE, FOLLOW, STAY, DEPOSIT_CHEST, GENERIC }

    /**
     * Immutable triple built by parseSingleJob; describe() renders it for both the chat plan and
     * the spoken summary.
     */
    public static class Job {
        public final JobType type;
        /** Target count (trees or log blocks for CHOP_WOOD, ores for MINE_ORE). 0 = no count. */
        public final int count;
        /** Item keyword for GIVE jobs ("coal", "log", etc.), "blocks" for log-block CHOP_WOOD, the ore block for MINE_ORE, or the clause text for GENERIC. */
        public final String keyword;

        public Job(JobType type, int count, String keyword) {
            this.type    = type;
            this.count   = count;
            this.keyword = keyword;
        }

        /** Human-readable description shown in the job-plan chat block. */
        public String describe() {
            // For example, count 5 with keyword "blocks" gives "get 5 logs", and count 1 with no
            // keyword gives "chop 1 tree".
            return switch (type) {
                case CHOP_WOOD  -> count > 0
                        ? ("blocks".equals(keyword) ? "get " + count + " log" + (count > 1 ? "s" : "")
                                                    : "chop " + count + " tree" + (count > 1 ? "s" : ""))
                        : "chop wood";
                case MINE_ORE      -> count > 0 ? "mine " + count + " ore" + (count > 1 ? "s" : "") : "mine ores";
                case DELIVER       -> "bring items to you";
                case GIVE          -> "all".equals(keyword) ? "give you everything" : "give you " + keyword;
                case FOLLOW        -> "follow you";
                case STAY          -> "stay put";
                case DEPOSIT_CHEST -> "deposit in chest";
                case GENERIC       -> keyword != null ? keyword : "do something";
            };
        }
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private final List<Job> queue          = new ArrayList<>();
    /**
     * Holds the job most recently removed from the head of the queue, so the queue itself only
     * contains jobs not yet started.
     */
    private Job             currentJob     = null;
    /**
     * Set by a successful parse and cleared when the queue runs out or clear() is called;
     * onCurrentJobDone does nothing while it is false.
     */
    private boolean         active         = false;
    private final JobHost   host;

    // -----------------------------------------------------------------------
    // Host interface — the points of coupling back to the owner
    // -----------------------------------------------------------------------

    public interface JobHost {
        /**
         * showSpeech carries the companion's spoken lines, while notify carries chat messages that
         * use § formatting codes.
         */
        void showSpeech(String speech, class_310 mc);
        void notify(class_310 mc, String chatMsg);
        TaskExecutor getTasks();
        CompanionEntity getCompanion();
        ItemCommandHandler getItemHandler();
        ChestCommandHandler getChestHandler();

        /** Route a GENERIC clause back to the host; does nothing by default. */
        default void routeGenericClause(String clauseText, class_310 mc) {}
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public JobQueue(JobHost host) {
        this.host = host;
    }

    // -----------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------

    public boolean        isActive()     { return active; }
    public Job            getCurrentJob() { return currentJob; }
    /**
     * Returns the internal list itself, so changes a caller makes to it alter which jobs run next.
     */
    public List<Job>      getQueue()     { return queue; }

    /**
     * Setting false leaves the queue and current job in place, but later onCurrentJobDone calls no
     * longer advance the queue.
     */
    public void setActive(boolean value) { this.active = value; }

    public void clear() {
        queue.clear();
        currentJob = null;
        active     = false;
    }

    // -----------------------------------------------------------------------
    // Clause splitting and parsing
    // -----------------------------------------------------------------------

    public boolean parseAndQueueJobs(String text, class_310 mc) {
        // Lowercasing here lets the separators and all keyword tests in parseSingleJob match
        // regardless of case; GENERIC clause text is therefore routed in lowercase.
        String lower = text.toLowerCase();
        String[] separators = {
            " and then ",
            " after that ",
            " in then ",
            " end then ",
            ", then ",
            " then ",
        };
        List<String> clauses = new ArrayList<>();
        String remaining = lower;
        // Each separator splits at every occurrence, and they are tried in list order. For
        // example, "a then b then c" gives "a", "b" and "c". " and then " must be tried before
        // " then ", or "and" would be left at the end of the first clause.
        for (String sep : separators) {
            while (remaining.contains(sep)) {
                String[] parts = remaining.split(Pattern.quote(sep), 2);
                // A blank side stops splitting on this separator only, and the loop moves on to
                // the next one. For example, text starting with " then " leaves parts[0] empty.
                // Later separators split only the tail held in remaining, so "a then b and then c"
                // gives the clauses "a then b" and "c".
                if (parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
                    clauses.add(parts[0].trim());
                    remaining = parts[1].trim();
                } else {
                    break;
                }
            }
        }
        clauses.add(remaining.trim());

        // With one clause there is no chain, so false is returned and the existing queue and flags
        // are left untouched.
        if (clauses.size() <= 1) return false;

        List<Job> jobs = new ArrayList<>();
        for (String clause : clauses) {
            Job job = parseSingleJob(clause);
            if (job != null) jobs.add(job);
        }
        if (jobs.size() < 2) return false;

        // A new chain replaces any queued jobs and drops the current one rather than appending to
        // them.
        queue.clear();
        queue.addAll(jobs);
        currentJob = null;
        active     = true;

        StringBuilder plan = new StringBuilder(
                "§b" + PriviZaClient.cfg().companionName + "§7 job plan: ");
        for (int i = 0; i < jobs.size(); i++) {
            plan.append("§f").append(i + 1).append(") §7").append(jobs.get(i).describe());
            // Each job is numbered from 1 and joined by an arrow, e.g. "1) chop 5 trees → 2) mine
            // 8 ores".
            if (i < jobs.size() - 1) plan.append(" §8→ ");
        }
        host.notify(mc, plan.toString());

        StringBuilder speech = new StringBuilder("Got it — ");
        for (int i = 0; i < jobs.size(); i++) {
            speech.append(jobs.get(i).describe());
            // For three jobs this yields "A, B, then C": index 0 gets ", ", index 1 (size minus 2)
            // gets ", then ", and the last gets nothing.
            if (i < jobs.size() - 2)      speech.append(", ");
            else if (i == jobs.size() - 2) speech.append(", then ");
        }
        host.showSpeech(speech.toString(), mc);

        startNextJob(mc);
        return true;
    }

    private Job parseSingleJob(String text) {
        int num = CommandUtils.parseNumber(text);

        // Tests run in this order and the first match wins. "store" contains "ore", so the chest
        // test must come before the ore test for "store it" to become DEPOSIT_CHEST.
        if (text.contains("wood") || text.contains("tree") || text.contains("chop")
                || text.contains("log")   || text.contains("lumber")) {
            // Asking for wood, logs or lumber without "tree" or "chop" counts log blocks. For
            // example, "get 5 logs" gives count 5 with keyword "blocks", while "chop logs" counts
            // trees.
            boolean wantsLogBlocks = (text.contains("wood") || text.contains("log") || text.contains("lumber"))
                                  && !text.contains("tree") && !text.contains("chop");
            // A parsed number of zero or less falls back to 1, so a CHOP_WOOD job always has a
            // positive count.
            return new Job(JobType.CHOP_WOOD, num > 0 ? num : 1, wantsLogBlocks ? "blocks" : null);
        }
        if (text.contains("chest") || text.contains("deposit") || text.contains("store")) {
            return new Job(JobType.DEPOSIT_CHEST, 0, null);
        }
        if (text.contains("ore")   || text.contains("coal")  || text.contains("iron")
         || text.contains("diamond") || text.contains("gold") || text.contains("copper")
         || text.contains("mine")  || text.contains("sculk") || text.contains("skull")) {
            String ore = null;
            // The first ore in list order wins, so "iron and gold" gives "iron_ore". Lapis,
            // redstone and emerald are only picked up when another trigger word such as "mine"
            // already matched.
            for (String o : new String[]{"coal", "iron", "diamond", "gold", "copper", "lapis", "redstone", "emerald"}) {
                if (ore == null && text.contains(o)) ore = o + "_ore";
            }
            // The count is kept as parsed and may be 0. startNextJob then skips the counted mine,
            // and describe() says "mine ores".
            return new Job(JobType.MINE_ORE, num, ore);
        }
        if (text.contains("bring") || text.contains("deliver") || text.contains("come")) {
            return new Job(JobType.DELIVER, 0, null);
        }
        if (text.contains("give me") || text.contains("hand over") || text.contains("give")) {
            // Without a recognised material the GIVE job hands over everything.
            String keyword = "all";
            if (text.contains("wood") || text.contains("log"))        keyword = "log";
            else if (text.contains("stone") || text.contains("cobble")) keyword = "cobblestone";
            else if (text.contains("coal"))                           keyword = "coal";
            else if (text.contains("iron"))                           keyword = "iron";
            else if (text.contains("diamond"))                        keyword = "diamond";
            return new Job(JobType.GIVE, 0, keyword);
        }
        if (text.contains("stay") || text.contains("wait")) {
            return new Job(JobType.STAY, 0, null);
        }
        if (text.contains("follow")) {
            return new Job(JobType.FOLLOW, 0, null);
        }
        NovaLogger.debugLog("JOB_QUEUE: Generic clause: " + text);
        return new Job(JobType.GENERIC, 0, text);
    }

    // -----------------------------------------------------------------------
    // Job lifecycle
    // -----------------------------------------------------------------------

    public void startNextJob(class_310 mc) {
        // An empty queue also resets both flags, so this doubles as the end-of-queue path when
        // called directly.
        if (queue.isEmpty()) {
            currentJob = null;
            active     = false;
            host.showSpeech("All jobs done!", mc);
            CompanionEntity comp = host.getCompanion();
            if (comp != null) comp.setStatusText("All done!");
            return;
        }
        currentJob = queue.remove(0);
        // Counts the jobs still waiting after the head was removed, e.g. 2 gives "(2 more after
        // this)" and 0 gives "(last job)".
        int remaining = queue.size();
        String nextInfo = remaining > 0
            ? " §7(" + remaining + " more after this)"
            : " §7(last job)";

        TaskExecutor    tasks      = host.getTasks();
        CompanionEntity companion  = host.getCompanion();
        ItemCommandHandler itemHandler = host.getItemHandler();

        switch (currentJob.type) {
            case CHOP_WOOD -> {
                tasks.getMiningSystem().setMineWood(true);
                // A log-block limit is used for "blocks" jobs and a tree limit otherwise. A count
                // of 0 sets neither limit.
                if ("blocks".equals(currentJob.keyword) && currentJob.count > 0) {
                    tasks.getMiningSystem().setLogBlockLimit(currentJob.count);
                } else if (currentJob.count > 0) {
                    tasks.getMiningSystem().setTreeLimit(currentJob.count);
                }
                tasks.setMode(BehaviorMode.MINING);
                host.showSpeech("Job: " + currentJob.describe() + nextInfo, mc);
            }
            case MINE_ORE -> {
                // A count with a named ore mines that many, as a single "mine 10 iron ore" does.
                if (currentJob.count > 0 && currentJob.keyword != null) {
                    tasks.mineBlocksByName(currentJob.keyword, currentJob.count);
                }
                tasks.setMode(BehaviorMode.MINING);
                host.showSpeech("Job: " + currentJob.describe() + nextInfo, mc);
            }
            case DELIVER -> {
                itemHandler.setDeliveringToPlayer(true);
                // An existing delivery request is kept; the job's keyword only fills the gap when
                // none is set.
                if (itemHandler.getLastDeliveryRequest() == null && currentJob.keyword != null) {
                    itemHandler.setLastDeliveryRequest(currentJob.keyword);
                }
                host.showSpeech("Job: bringing items to you" + nextInfo, mc);
            }
            case GIVE -> {
                if ("all".equals(currentJob.keyword)) {
                    int count = tasks.giveAllItemsRaw(mc);
                    host.showSpeech("Gave you " + count + " stacks!" + nextInfo, mc);
                } else {
                    // A count of 0 means no cap on how many matching items are handed over.
                    int max   = currentJob.count > 0 ? currentJob.count : Integer.MAX_VALUE;
                    int count = tasks.giveItemsByKeyword(mc, currentJob.keyword, max);
                    host.showSpeech("Gave you " + count + " " + currentJob.keyword + "!" + nextInfo, mc);
                }
                // GIVE, FOLLOW and STAY end within this call. Calling onCurrentJobDone here
                // recurses into startNextJob, so a run of such jobs is worked through before this
                // method returns.
                onCurrentJobDone(mc);
            }
            case FOLLOW -> {
                tasks.setMode(BehaviorMode.FOLLOWING);
                host.showSpeech("Job: following you" + nextInfo, mc);
                onCurrentJobDone(mc);
            }
            case STAY -> {
                tasks.setStaying(true);
                if (companion != null) companion.setStatusText("Staying put!");
                host.showSpeech("Job: staying here" + nextInfo, mc);
                onCurrentJobDone(mc);
            }
            case DEPOSIT_CHEST -> {
                // The job stays current until onCurrentJobDone is called after the chest handling.
                host.getChestHandler().handleChestCommand(mc);
            }
            case GENERIC -> {
                host.showSpeech("Job: " + currentJob.describe() + nextInfo, mc);
                // The lowercased clause text is passed on as is, and the default host method
                // ignores it.
                host.routeGenericClause(currentJob.keyword, mc);
            }
        }
    }

    /**
     * Called when the current job finishes; starts the next queued job
     * or, if none remain, ends the queue.
     */
    public void onCurrentJobDone(class_310 mc) {
        // The queue is advanced only while the flag is set. When it is empty this branch announces
        // completion through both speech and chat, unlike the empty-queue path in startNextJob.
        if (active && !queue.isEmpty()) {
            startNextJob(mc);
        } else if (active) {
            active     = false;
            currentJob = null;
            host.showSpeech("All jobs complete!", mc);
            host.notify(mc, "§a[AI Companion] §fAll jobs finished!");
        }
    }
}
