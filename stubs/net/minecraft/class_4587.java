// Stand-in for the game class net.minecraft.class_4587 (matrix stack): a stack of JOML 4x4 transforms.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    /**
     * Each entry is one position matrix; Minecraft's matrix stack also keeps a normal matrix per
     * entry.
     */
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Matrix4f());
    }

    public void method_22903() {
        stack.push(new Matrix4f(stack.peek()));
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Matrix stack underflow");
        stack.pop();
    }

    public void method_22904(double x, double y, double z) {
        stack.peek().translate((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        stack.peek().translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        stack.peek().scale(x, y, z);
    }

    public void method_22907(Quaternionf rotation) {
        stack.peek().rotate(rotation);
    }
}
