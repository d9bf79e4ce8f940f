/*
 * Bundles the task executor with four callbacks so command handlers can speak, log, reach the
 * companion and stop tasks; each method only forwards to its callback.
 */
package com.priviza.companion;

import com.priviza.tasks.TaskExecutor;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_310;

/**
 * Encapsulates the callbacks and state needed while handling commands.
 */
public record CommandHandlerContext(
        TaskExecutor tasks,
        Supplier<CompanionEntity> companionSupplier,
        BiConsumer<String, class_310> speechCallback,
        Consumer<String> logCallback,
        Runnable stopAllTasksCallback
) {
        public void showSpeech(String text, class_310 mc) { speechCallback.accept(text, mc); }
        public void debugLogChat(String msg) { logCallback.accept(msg); }
        /**
         * Asks the supplier on every call, so the result reflects it at that moment rather than a
         * stored value.
         */
        public CompanionEntity companion() { return companionSupplier.get(); }
        /**
         * The only callback checked for null, so a context built without one makes this a no-op.
         */
        public void stopAllTasks() { if (stopAllTasksCallback != null) stopAllTasksCallback.run(); }
    }
