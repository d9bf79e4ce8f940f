package com.priviza.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Rate-limited logging utility to prevent log spam.
 * Tracks messages by key and only allows one log per key per time window.
 */
public class RateLimitedLogger {
    /**
     * The window is strict: a key logs again only once more than 60000 ms have passed since it
     * last logged.
     */
    private static final long RATE_LIMIT_MS = 60000; // 1 minute between same messages
    private static final ConcurrentHashMap<String, long[]> seen = new ConcurrentHashMap<>();
    // Format: [firstSeenTime, count, lastLogTime]

    /**
     * Checks if a message with the given key should be logged.
     * Rate-limits to one log per RATE_LIMIT_MS for each unique key.
     */
    public static boolean shouldLog(String key) {
        // Prevent unbounded growth
        if (seen.size() > 500) {
            // Clearing drops every key, so any message can log again at once and its count starts
            // over.
            seen.clear();
        }

        long now = System.currentTimeMillis();
        long[] data = seen.computeIfAbsent(key, k -> new long[]{now, 0, 0});

        synchronized (data) {
            // Every call is counted, logged or not, so getCount reports all calls since the key
            // was first added.
            data[1]++; // Increment count

            // Log again once the window has expired
            if (data[2] == 0 || (now - data[2]) > RATE_LIMIT_MS) {
                // Zero means the key has never logged.
                data[2] = now;
                return true; // Log this message
            }
            return false; // Skip logging, but count increased
        }
    }

    /**
     * Gets the suppressed-count suffix for a key.
     * Returns " (xN)" if the key was seen more than once, otherwise an empty string.
     */
    public static String getCount(String key) {
        long[] data = seen.get(key);
        if (data == null) return "";
        synchronized (data) {
            return data[1] > 1 ? " (x" + data[1] + ")" : "";
        }
    }

    /**
     * Resets all rate limit tracking.
     */
    public static void reset() {
        seen.clear();
    }
}
