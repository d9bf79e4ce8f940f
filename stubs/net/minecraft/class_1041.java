// Stand-in for the game class net.minecraft.class_1041 (window): a hidden GLFW window when a display exists, else handle 0; GUI size at scale 2; takes mouse and key input as the X server sends it.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.system.linux.X11;
import org.lwjgl.system.linux.XEvent;

public class class_1041 {
    private static final int WIDTH = 1280, HEIGHT = 720, GUI_SCALE = 2;

    private final long handle;

    public class_1041() {
        long h = 0;
        if (System.getenv("DISPLAY") != null && GLFW.glfwInit()) {
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            // No OpenGL context is made, unlike the game's window, so nothing can be drawn into
            // it.
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            h = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "stand-in", 0L, 0L);
        }
        handle = h;
    }

    /**
     * Sends the window a press or release of a mouse button (GLFW button 0 left, 1 right) or of the left shift key,
     * as the X server does, and returns once GLFW has read it; nothing without a window. Left shift is X key code 50.
     */
    public void stubInput(boolean mouse, int glfwCode, boolean down) {
        if (handle == 0) return;
        long display = GLFWNativeX11.glfwGetX11Display(), window = GLFWNativeX11.glfwGetX11Window(handle);
        try (XEvent e = XEvent.calloc()) {
            if (mouse) e.xbutton().type(down ? X11.ButtonPress : X11.ButtonRelease).display(display).window(window)
                    .button(glfwCode == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? X11.Button3 : X11.Button1).same_screen(true);
            else e.xkey().type(down ? X11.KeyPress : X11.KeyRelease).display(display).window(window).keycode(50).same_screen(true);
            X11.XSendEvent(display, window, false, 0, e);
        }
        int want = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        for (int i = 0; i < 200; i++) {
            GLFW.glfwPollEvents();
            int now = mouse ? GLFW.glfwGetMouseButton(handle, glfwCode) : GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_SHIFT);
            if (now == want) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public long method_4490() {
        return handle;
    }

    public int method_4486() {
        // Fixed at 640; the game divides the current framebuffer width by the chosen GUI scale,
        // rounding up.
        return WIDTH / GUI_SCALE;
    }

    public int method_4502() {
        return HEIGHT / GUI_SCALE;
    }
}
