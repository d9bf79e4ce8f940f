// Stand-in for a speaker's clip: each opened clip is written as one WAV in priviza.speaker.dir when it starts, and stops after its length.
package host.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

class SpeakerClip extends FileLine implements Clip {
    private byte[] data = new byte[0];
    private boolean written;
    private int startFrame;
    private long startedAt;
    private int session;

    SpeakerClip(Line.Info info, AudioFormat format) {
        super(info, format);
    }

    @Override
    public void open(AudioFormat f, byte[] bytes, int offset, int length) throws LineUnavailableException {
        data = java.util.Arrays.copyOfRange(bytes, offset, offset + length);
        super.open(f, length);
    }

    @Override
    public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        byte[] bytes = stream.readAllBytes();
        open(stream.getFormat(), bytes, 0, bytes.length);
    }

    @Override
    protected void openLine() {
        written = false;
        startFrame = 0;
        session++;
    }

    @Override protected void closeLine() {}

    @Override
    public synchronized void start() {
        if (!open || running) return;
        if (!written) {
            written = true;
            try {
                FileMixer.writeSpeakerFile("clip", format, data);
            } catch (IOException e) {
                System.err.println("[speaker] " + e.getMessage());
            }
        }
        startedAt = System.nanoTime();
        super.start();
        // plays for the rest of its length, then stops as a real clip does
        int mySession = session;
        long millis = (getFrameLength() - startFrame) * 1000L / (long) format.getFrameRate();
        Thread t = new Thread(() -> {
            try { Thread.sleep(millis); } catch (InterruptedException e) { return; }
            synchronized (this) {
                if (session == mySession && running) stop();
            }
        }, "speaker-clip");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public synchronized void stop() {
        if (running) startFrame = (int) getLongFramePosition();
        super.stop();
    }

    @Override
    public synchronized long getLongFramePosition() {
        if (!running) return startFrame;
        long frames = startFrame + (long) ((System.nanoTime() - startedAt) / 1e9 * format.getFrameRate());
        return Math.min(frames, getFrameLength());
    }

    @Override public int getFrameLength() { return data.length / format.getFrameSize(); }
    @Override public long getMicrosecondLength() { return (long) (getFrameLength() * 1_000_000L / format.getFrameRate()); }
    @Override public synchronized void setFramePosition(int frames) { startFrame = Math.max(0, Math.min(frames, getFrameLength())); }
    @Override public void setMicrosecondPosition(long micros) { setFramePosition((int) (micros * format.getFrameRate() / 1_000_000L)); }
    /**
     * Loop points are ignored and loop plays once from the current position, whereas a real Clip
     * repeats the looped section count more times, or forever for LOOP_CONTINUOUSLY.
     */
    @Override public void setLoopPoints(int start, int end) {}
    @Override public void loop(int count) { start(); }
    @Override public int available() { return 0; }
    @Override public void flush() {}
    @Override public void drain() {
        while (running) {
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
}
