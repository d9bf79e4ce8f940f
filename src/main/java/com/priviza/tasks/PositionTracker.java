/*
 * Keeps a running total of how far a companion entity has moved and writes throttled debug
 * position logs. trackPosition is meant to be called repeatedly: each call adds the distance since
 * the previous call to the total, and every 40th call may log the position. It returns early
 * unless debug logging is on, so the total and the counters only advance while debugging.
 * logTaskStart records the current position and the running total, so later readers can work out
 * the distance covered since a task began.
 */
package com.priviza.tasks;

import com.priviza.companion.CompanionEntity;

import net.minecraft.class_2338;

public class PositionTracker {
    private class_2338 lastLoggedPos = null;
    private double totalDistanceTraveled = 0;
    private int pathLogTick = 0;
    private class_2338 lastPosLoggedPos = null;
    private int posLogCooldown = 0;
    private class_2338 taskStartPos = null;
    private double taskStartDistance = 0;

    private static String fmtPos(class_2338 p) {
        return TaskExecutor.fmtPos(p);
    }

    public void logTaskStart(String taskName, CompanionEntity entity) {
        if (entity == null) return;
        taskStartPos = entity.method_24515();
        taskStartDistance = totalDistanceTraveled;
        com.priviza.core.NovaLogger.debugLog("TASK_START: " + taskName +
            " | Nova at " + fmtPos(taskStartPos) +
            " | totalDist=" + String.format("%.1f", totalDistanceTraveled));
    }

    public void trackPosition(CompanionEntity entity) {
        if (entity == null || !com.priviza.core.NovaLogger.isDebugEnabled()) return;
        pathLogTick++;
        posLogCooldown++;
        class_2338 pos = entity.method_24515();
        if (lastLoggedPos != null) {
            // The square root of method_10262 is used as the distance between consecutive samples;
            // steps of 0.1 or less are dropped so the total does not grow from jitter.
            double step = Math.sqrt(lastLoggedPos.method_10262(pos));
            if (step > 0.1) totalDistanceTraveled += step;
        }
        // The first check, at call 40, always logs because lastPosLoggedPos is null. After a log
        // at call T, a still entity logs again at call T+600, since 600 is a multiple of 40;
        // moving more than 5 logs at the next multiple of 40.
        if (pathLogTick % 40 == 0) {
            boolean movedFar = (lastPosLoggedPos == null) || (Math.sqrt(lastPosLoggedPos.method_10262(pos)) > 5.0);
            boolean cooldownExpired = posLogCooldown >= 600;
            if (movedFar || cooldownExpired) {
                com.priviza.core.NovaLogger.debugLog("POS: " + fmtPos(pos) +
                    " | dist=" + String.format("%.1f", totalDistanceTraveled));
                lastPosLoggedPos = pos;
                posLogCooldown = 0;
            }
        }
        // Updated on every call, not only when logging, so each step spans exactly one call.
        lastLoggedPos = pos;
    }

    public double getTotalDistanceTraveled() { return totalDistanceTraveled; }
    public class_2338 getTaskStartPos() { return taskStartPos; }
    public double getTaskStartDistance() { return taskStartDistance; }
    public int getPathLogTick() { return pathLogTick; }
}
