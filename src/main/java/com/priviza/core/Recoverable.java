package com.priviza.core;

/**
 * A system that can reset itself after an error.
 */
public interface Recoverable {
    /**
     * Resets the system's state after an error.
     */
    void recoverFromError();
}
