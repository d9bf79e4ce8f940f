package com.priviza.ai;

import com.priviza.companion.CompanionEntity;

import net.minecraft.class_310;

/**
 * NPCTask — Base class for every Nova behaviour.
 *
 * <p>A task is any sustained pattern of NPC activity that can be started,
 * executed over many ticks, paused, resumed, and discarded once it is no
 * longer valid.</p>
 *
 * <h3>Priority hierarchy</h3>
 * <pre>
 *   CRITICAL       — immediate survival
 *   SURVIVAL       — needs restoration: find food / shelter / health
 *   COMBAT         — respond to or approach a threat
 *   RESPONSE       — respond to a player command / direct address
 *   PREPARATION    — craft / smelt / organise inventory
 *   GATHERING      — collect specific raw resources
 *   SUB_GOAL       — navigate to sub-waypoint toward long-term goal
 *   MEDIUM_GOAL    — drive a medium-scale activity (e.g., build, explore)
 *   LONG_TERM      — track and advance the overall quest
 *   AMBIENT        — idle activities
 * </pre>
 */
public abstract class NPCTask {

    // ── Priority ───────────────────────────────────────────────────────────────

    /**
     * Task priority; each constant carries a numeric level from 0 (CRITICAL)
     * to 9 (AMBIENT).
     */
    public enum Priority {
        /**
         * Levels run 0..9 in declaration order, so level currently equals ordinal(). Inserting a
         * constant mid-list shifts one but not the other unless both are updated.
         */
        CRITICAL      (0),   // immediate survival
        SURVIVAL      (1),   // health, hunger, equipment
        COMBAT        (2),   // active threat response
        RESPONSE      (3),   // player asked a question or gave a command
        PREPARATION   (4),   // craft, smelt, organise
        GATHERING     (5),   // chop, mine, harvest
        SUB_GOAL      (6),   // navigate to long-term goal waypoints
        MEDIUM_GOAL   (7),   // build, explore, major project steps
        LONG_TERM     (8),   // quest advancement
        AMBIENT       (9);   // idle activities

        public final int level;
        Priority(int l) { level = l; }
    }

    // ── State machine ──────────────────────────────────────────────────────────

    public enum State {
        READY,      // created but not yet started
        RUNNING,    // active and being ticked
        PAUSED,     // temporarily suspended
        COMPLETED,  // finished successfully
        FAILED      // aborted
    }

    // ── Fields ─────────────────────────────────────────────────────────────────

    protected final Priority priority;
    /**
     * Every task starts READY. No transition rules are enforced in this class: setState accepts
     * any state from any caller.
     */
    protected       State    state      = State.READY;
    protected final String   name;
    protected       String   statusText = "";
    /**
     * Both timestamps stay 0 unless a subclass sets them. Nothing here updates them on start or
     * pause.
     */
    protected       long     startedAt  = 0;
    protected       long     pausedAt   = 0;

    // ── Construction ───────────────────────────────────────────────────────────

    public NPCTask(Priority priority, String name) {
        this.priority = priority;
        this.name     = name;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    /** Called when the task starts. */
    public abstract void onStart(class_310 mc, CompanionEntity nova);

    /**
     * Called every tick while the task is RUNNING.
     * Returns the task's new {@link State}.
     */
    public abstract State onTick(class_310 mc, CompanionEntity nova);

    /** Called when the task is paused. */
    public abstract void onPause(class_310 mc, CompanionEntity nova);

    /** Called when a paused task is resumed. */
    public abstract void onResume(class_310 mc, CompanionEntity nova);

    /** Called when the task ends. */
    public abstract void onEnd(class_310 mc, CompanionEntity nova);

    // ── Validity ───────────────────────────────────────────────────────────────

    /**
     * Return false when this task is stale and should be discarded.
     *
     * <p>Default: always valid.</p>
     *
     * @param mc   Minecraft instance
     * @param nova the companion entity
     * @return {@code true} if the task is still worth pursuing
     */
    public boolean isStillValid(class_310 mc, CompanionEntity nova) {
        // Subclasses override this to have a stale task dropped. The base task is never discarded
        // on validity grounds.
        return true;
    }

    // ── Accessors ──────────────────────────────────────────────────────────────

    public Priority getPriority()    { return priority;   }
    public State    getState()       { return state;      }
    /**
     * No validation or lifecycle callback is run here. Callers must invoke onPause, onResume or
     * onEnd themselves when changing state.
     */
    public void     setState(State s){ state = s;         }
    public String   getName()        { return name;       }
    public String   getStatusText()  { return statusText; }

    @Override
    public String toString() {
        // Produces, for example, "[COMBAT] attack (RUNNING)".
        return "[" + priority.name() + "] " + name + " (" + state + ")";
    }
}
