// Stand-in for the game class net.minecraft.class_339 (clickable widget): a labelled box a screen holds, draws and clicks.
package net.minecraft;

public abstract class class_339 {
    protected int x, y, width, height;
    protected class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public boolean stubContains(double px, double py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** A left click inside the widget. */
    public abstract void stubClicked();

    public abstract void stubDraw(class_332 context, class_327 font);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + message.getString() + "] at " + x + "," + y + " " + width + "x" + height;
    }
}
