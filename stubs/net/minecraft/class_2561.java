// Stand-in for the game class net.minecraft.class_2561 (chat text): plain, unstyled text; getString and toString give the text.
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_2561 method_43470(String text) { return new StubText(text); }

    static class_2561 method_30163(String text) { return new StubText(text == null ? "" : text); }

    record StubText(String text) implements class_2561 {
        @Override
        public String getString() { return text; }

        @Override
        public String toString() { return text; }
    }
}
