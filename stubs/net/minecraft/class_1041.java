// Stand-in for the game class net.minecraft.class_1041 (window): a hidden GLFW window when a display exists, else handle 0; GUI size at scale 2.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_1041 {
    private static final int WIDTH = 1280, HEIGHT = 720, GUI_SCALE = 2;

    private final long handle;

    public class_1041() {
        long h = 0;
        if (System.getenv("DISPLAY") != null && GLFW.glfwInit()) {
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            h = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "stand-in", 0L, 0L);
        }
        handle = h;
    }

    public long method_4490() {
        return handle;
    }

    public int method_4486() {
        return WIDTH / GUI_SCALE;
    }

    public int method_4502() {
        return HEIGHT / GUI_SCALE;
    }
}
