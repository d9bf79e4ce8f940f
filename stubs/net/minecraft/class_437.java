// Stand-in for the game class net.minecraft.class_437 (GUI screen): init lifecycle, widget list, focus, clicks by position and key input.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class class_437 {
    private final class_2561 title;
    private final List<class_339> widgets = new ArrayList<>();
    private class_339 focused;
    public class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    public class_327 field_22793; // font

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Opens the screen at this size: clears the widgets, then runs init. */
    public final void stubInit(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    /** Draws the widgets over whatever the subclass drew. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : new ArrayList<>(widgets)) widget.stubDraw(context, field_22793);
    }

    public <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void method_37067() {
        widgets.clear();
        setFocus(null);
    }

    public void method_48265(class_339 widget) {
        setFocus(widget);
    }

    public List<class_339> stubWidgets() {
        return Collections.unmodifiableList(widgets);
    }

    /** A left click at (x, y): focuses and clicks the first widget there, or clears focus. */
    public boolean stubClick(double x, double y) {
        for (class_339 widget : new ArrayList<>(widgets)) {
            if (widget.stubContains(x, y)) {
                setFocus(widget);
                widget.stubClicked();
                return true;
            }
        }
        setFocus(null);
        return false;
    }

    /** Types into the focused text field; false when none has focus. */
    public boolean stubType(String text) {
        if (!(focused instanceof class_342 field)) return false;
        field.stubType(text);
        return true;
    }

    /** Escape closes the screen; other keys go to the focused text field. */
    public boolean method_25404(class_11908 input) {
        // Escape always closes the screen here; Minecraft first asks the screen's shouldCloseOnEsc
        // and also moves focus on Tab and the arrow keys.
        if (input.comp_4795() == 256) { // GLFW_KEY_ESCAPE
            method_25419();
            return true;
        }
        return focused instanceof class_342 field && field.stubKey(input.comp_4795());
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    private void setFocus(class_339 widget) {
        if (focused instanceof class_342 field) field.stubFocus(false);
        focused = widget;
        if (widget instanceof class_342 field) field.stubFocus(true);
    }
}
