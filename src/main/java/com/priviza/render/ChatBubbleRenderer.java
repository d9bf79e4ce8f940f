/*
 * Exposes a static register method whose body performs no work.
 */
package com.priviza.render;

public class ChatBubbleRenderer {

    public static void register() {
    }
}
