package com.priviza.ai;

import com.priviza.companion.CompanionEntity;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_310;

/**
 * LIFO stack of active NPCTask objects.
 * One task is RUNNING at top; others are PAUSED below.
 * Max depth 10 — when full, lowest priority task is dropped.
 *
 * Usage:
 *   stack.push(task, mc, npc);  — push a new task (pauses current if lower priority)
 *   stack.tick(mc, npc);        — call every game tick; manages all lifecycle
 *   stack.clearAll(mc, npc);    — cancel everything
 */
public class TaskStack {

    /**
     * Pushing onto a full stack first removes one task, so depth never exceeds 10.
     */
    private static final int MAX_DEPTH = 10;
    private final Deque<NPCTask> stack = new ArrayDeque<>();

    /** Push a new task. Pauses current task if lower priority. */
    public void push(NPCTask task, class_310 mc, CompanionEntity nova) {
        // Prevent duplicate task names that are not yet completed
        for (NPCTask existing : stack) {
            // A same-name task that is running, paused or failed blocks the push, and the new task
            // is not started. Only COMPLETED entries allow a repeat.
            if (existing.getName().equals(task.getName())
                    && existing.getState() != NPCTask.State.COMPLETED) {
                TaskExecutor.debugLog("TASKSTACK: Skipped duplicate task: " + task.getName());
                return;
            }
        }
        // Drop lowest if full
        if (stack.size() >= MAX_DEPTH) {
            NPCTask lowest = null;
            for (NPCTask t : stack) {
                // A larger level means lower priority. Strict > keeps the first of equal
                // candidates in top-to-bottom order, so the topmost task at the worst level is
                // dropped, which can be the running top.
                if (lowest == null || t.getPriority().level > lowest.getPriority().level) {
                    lowest = t;
                }
            }
            if (lowest != null) {
                TaskExecutor.debugLog("TASKSTACK: Stack full — dropping " + lowest);
                // onEnd runs before removal, as on every other exit from the stack.
                lowest.onEnd(mc, nova);
                stack.remove(lowest);
            }
        }

        // Pause current RUNNING task if new one is higher priority; replace it if equal
        NPCTask current = stack.peek();
        if (current != null && current.getState() == NPCTask.State.RUNNING) {
            // The current task is paused only when the new task has a smaller level. At an equal
            // level it is ended and popped, so the new task takes its slot instead of stacking
            // above it.
            if (current.getPriority().level > task.getPriority().level) {
                // Higher priority interrupts
                current.onPause(mc, nova);
                current.setState(NPCTask.State.PAUSED);
                TaskExecutor.debugLog("TASKSTACK: Paused " + current.getName() + " for " + task.getName());
            } else if (current.getPriority().level == task.getPriority().level) {
                // Same priority — the new task replaces the current one
                current.onEnd(mc, nova);
                stack.pop();
                TaskExecutor.debugLog("TASKSTACK: Replaced " + current.getName() + " with " + task.getName());
            } else {
                // Lower priority — the new task waits paused just below the running one
                task.onStart(mc, nova);
                task.onPause(mc, nova);
                task.setState(NPCTask.State.PAUSED);
                task.startedAt = mc.field_1687 != null ? mc.field_1687.method_75260() : 0;
                stack.pop();
                stack.push(task);
                stack.push(current);
                TaskExecutor.debugLog("TASKSTACK: Queued " + task + " below " + current.getName() + " | depth=" + stack.size());
                return;
            }
        }

        // onStart runs before the state becomes RUNNING. startedAt is the world tick, or 0 without
        // a world.
        task.onStart(mc, nova);
        task.setState(NPCTask.State.RUNNING);
        task.startedAt = mc.field_1687 != null ? mc.field_1687.method_75260() : 0;
        stack.push(task);
        TaskExecutor.debugLog("TASKSTACK: Pushed " + task + " | depth=" + stack.size());
    }

    /** Call every game tick. Manages state of all tasks. */
    public void tick(class_310 mc, CompanionEntity nova) {
        if (stack.isEmpty()) return;

        // Remove invalid tasks first
        stack.removeIf(t -> {
            // Invalid tasks anywhere in the stack are ended and removed before the top is
            // examined.
            if (!t.isStillValid(mc, nova)) {
                TaskExecutor.debugLog("TASKSTACK: Removed invalid task: " + t.getName());
                t.onEnd(mc, nova);
                return true;
            }
            return false;
        });

        NPCTask top = stack.peek();
        if (top == null) return;

        // A paused top is resumed without being ticked in the same call, so its first onTick comes
        // on the next tick.
        if (top.getState() == NPCTask.State.RUNNING) {
            // Only COMPLETED or FAILED returns pop the task. Any other return leaves it in place.
            NPCTask.State result = top.onTick(mc, nova);
            if (result == NPCTask.State.COMPLETED || result == NPCTask.State.FAILED) {
                popCompleted(mc, nova);
            }
        } else if (top.getState() == NPCTask.State.PAUSED) {
            // Auto-resume when it's the top (e.g., after the task above was removed)
            top.onResume(mc, nova);
            top.setState(NPCTask.State.RUNNING);
            TaskExecutor.debugLog("TASKSTACK: Auto-resumed " + top.getName());
        }
    }

    private void popCompleted(class_310 mc, CompanionEntity nova) {
        if (stack.isEmpty()) return;
        NPCTask done = stack.pop();
        done.onEnd(mc, nova);
        TaskExecutor.debugLog("TASKSTACK: Completed " + done.getName() + " | depth=" + stack.size());
        // Resume the task below
        NPCTask next = stack.peek();
        // Only a PAUSED task is resumed; a task already running below is left as it is.
        if (next != null && next.getState() == NPCTask.State.PAUSED) {
            next.onResume(mc, nova);
            next.setState(NPCTask.State.RUNNING);
            TaskExecutor.debugLog("TASKSTACK: Resumed " + next.getName());
        }
    }

    /** Cancel all tasks. */
    public void clearAll(class_310 mc, CompanionEntity nova) {
        // Every task, paused ones included, gets onEnd, from top to bottom.
        for (NPCTask t : stack) t.onEnd(mc, nova);
        stack.clear();
        TaskExecutor.debugLog("TASKSTACK: Cleared all tasks");
    }

    /** True if any task at the given priority or higher is running or paused. */
    public boolean hasTaskAtOrAbove(NPCTask.Priority priority) {
        for (NPCTask t : stack) {
            // Smaller levels mean higher priority, so "at or above" means level <= the given
            // level.
            if (t.getPriority().level <= priority.level
                    && (t.getState() == NPCTask.State.RUNNING
                    ||  t.getState() == NPCTask.State.PAUSED)) {
                return true;
            }
        }
        return false;
    }

    public NPCTask getCurrentTask() { return stack.peek(); }

    public List<NPCTask> getAllTasks() {
        // This is a copy ordered top first, so changing it leaves the stack untouched.
        return new ArrayList<>(stack);
    }
    public boolean isEmpty()        { return stack.isEmpty(); }
    public int depth()              { return stack.size(); }

    public String getSummary() {
        if (stack.isEmpty()) return "[empty]";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (NPCTask t : stack) {
            if (i++ > 0) sb.append(" > ");
            // Top first, with each state's first letter, e.g. "mine(R) > follow(P)".
            sb.append(t.getName()).append("(").append(t.getState().name().charAt(0)).append(")");
        }
        return sb.toString();
    }
}
