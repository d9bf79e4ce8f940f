package com.priviza.core;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rolling 60-second error counter. Reports when THRESHOLD errors
 * have been recorded within WINDOW_MS.
 * <p>
 * The category tag is logged in debug mode so a persistent-error storm can be
 * traced to its source.
 */
public final class ErrorWindow {
    public static final long WINDOW_MS = 60_000L;
    public static final int  THRESHOLD = 10;

    private static final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Starting at 0 means the first call always sees an expired window and opens one at that
     * moment.
     */
    private static final AtomicLong    windowStart = new AtomicLong(0);

    private ErrorWindow() {}

    /**
     * Returns true if the error threshold has been reached within the rolling window.
     * Always counts the error (even if called many times with different categories).
     *
     * @param category short tag identifying the caller (e.g. "ChatHandler", "CraftSystem")
     * @return true when THRESHOLD errors have occurred within WINDOW_MS
     */
    public static boolean recordErrorAndCheckThreshold(String category) {
        long now = System.currentTimeMillis();
        long start = windowStart.get();

        // Reset the window if it has expired
        if (now - start > WINDOW_MS) {
            // Only the thread that wins the compareAndSet zeroes the count; other threads that saw
            // the same old start just increment.
            if (windowStart.compareAndSet(start, now)) {
                errorCount.set(0);
            }
        }

        int count = errorCount.incrementAndGet();
        NovaLogger.debugLog("ERROR_WINDOW[" + category + "]: count=" + count + "/" + THRESHOLD);
        // The window is fixed from its first error, not sliding. Every error from the 10th on
        // returns true until the window expires, e.g. errors at 0 s and 61 s fall in different
        // windows.
        return count >= THRESHOLD;
    }

    /**
     * Reset the counter and start a fresh window.
     */
    public static void reset() {
        errorCount.set(0);
        windowStart.set(System.currentTimeMillis());
    }

    /**
     * Current error count within the active window (for diagnostics).
     */
    public static int currentCount() {
        return errorCount.get();
    }
}
