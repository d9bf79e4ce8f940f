// Stand-in for the game class net.minecraft.class_5617 (entity renderer factory): makes a renderer from a context.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_927<?, ?, ?> create(class_5618 context);

    class class_5618 {
        private final class_898 dispatcher = new class_898();

        public class_5618() {
        }

        public class_898 method_32166() {
            return dispatcher;
        }
    }
}
