// Stand-in for the common part of a sound card's data lines (open/start/stop/close, events) for the FileMixer lines.
package host.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class FileLine implements DataLine {
    private final Line.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    protected AudioFormat format;
    protected int bufferSize;
    protected volatile boolean open;
    protected volatile boolean running;

    FileLine(Line.Info info, AudioFormat format) {
        this.info = info;
        this.format = format;
    }

    /** Opens with this format (already stored in format); the subclass reads or prepares its data. */
    protected abstract void openLine() throws LineUnavailableException;

    /** Ends the session: a playback line writes its file here. */
    protected abstract void closeLine();

    protected void open(AudioFormat f, int size) throws LineUnavailableException {
        // Opening an already open line does nothing here, even with another format, whereas the
        // JDK's own lines throw IllegalStateException when the format differs.
        if (open) return;
        format = f;
        bufferSize = size > 0 ? size : (int) (f.getFrameRate() * f.getFrameSize());
        openLine();
        open = true;
        fire(LineEvent.Type.OPEN);
    }

    protected void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : listeners) l.update(event);
    }

    protected int bytesPerSecond() {
        return (int) (format.getFrameRate() * format.getFrameSize());
    }

    @Override public void open() throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }

    @Override
    public void close() {
        if (!open) return;
        if (running) stop();
        open = false;
        closeLine();
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public void start() {
        if (!open || running) return;
        running = true;
        fire(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        fire(LineEvent.Type.STOP);
    }

    @Override public boolean isOpen() { return open; }
    @Override public boolean isRunning() { return running; }
    /**
     * Active exactly when running here, while a real line can be running yet inactive whenever no
     * data is flowing through it.
     */
    @Override public boolean isActive() { return running; }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferSize; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate()); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
}
