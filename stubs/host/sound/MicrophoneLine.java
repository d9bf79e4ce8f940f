// Stand-in for a microphone's capture line: delivers the PCM of the WAV named by priviza.mic.wav in real time, then silence.
package host.sound;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

class MicrophoneLine extends FileLine implements TargetDataLine {
    private byte[] recording = new byte[0];
    private long delivered;
    /** Bytes captured before the last start, and when that start was. */
    private long capturedBefore;
    private long startedAt;

    MicrophoneLine(Line.Info info, AudioFormat format) {
        super(info, format);
    }

    @Override public void open(AudioFormat f, int size) throws LineUnavailableException { super.open(f, size); }
    @Override public void open(AudioFormat f) throws LineUnavailableException { super.open(f, AudioSystem.NOT_SPECIFIED); }

    @Override
    protected void openLine() throws LineUnavailableException {
        recording = new byte[0];
        delivered = capturedBefore = 0;
        String wav = System.getProperty("priviza.mic.wav");
        if (wav == null) return;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav))) {
            AudioInputStream pcm = in.getFormat().matches(format) ? in : AudioSystem.getAudioInputStream(format, in);
            recording = pcm.readAllBytes();
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            LineUnavailableException lue = new LineUnavailableException("cannot read " + wav + ": " + e.getMessage());
            lue.initCause(e);
            throw lue;
        }
    }

    @Override protected void closeLine() {}

    @Override
    public synchronized void start() {
        if (open && !running) startedAt = System.nanoTime();
        super.start();
    }

    @Override
    public synchronized void stop() {
        capturedBefore = captured();
        super.stop();
    }

    /** Bytes the microphone has taken in so far, whole frames. */
    private synchronized long captured() {
        long bytes = capturedBefore;
        if (running) bytes += (System.nanoTime() - startedAt) * bytesPerSecond() / 1_000_000_000L;
        return bytes - bytes % format.getFrameSize();
    }

    /** Blocks until len bytes have been captured, or the line stops or closes. */
    @Override
    public int read(byte[] b, int off, int len) {
        // A partial frame is cut off silently here, whereas a real TargetDataLine throws
        // IllegalArgumentException for a length that is not a whole number of frames.
        len -= len % format.getFrameSize();
        while (open && running && captured() - delivered < len) {
            long missing = len - (captured() - delivered);
            try {
                Thread.sleep(Math.max(1, missing * 1000 / bytesPerSecond()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        int n = (int) Math.min(len, Math.max(0, captured() - delivered));
        byte silence = format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? (byte) 0x80 : 0;
        for (int i = 0; i < n; i++) {
            long pos = delivered + i;
            b[off + i] = pos < recording.length ? recording[(int) pos] : silence;
        }
        delivered += n;
        return n;
    }

    /**
     * Captured bytes pile up without bound here, whereas a real line holds at most its buffer size
     * and drops what overruns it.
     */
    @Override public int available() { return (int) Math.min(Integer.MAX_VALUE, captured() - delivered); }
    @Override public void flush() { delivered = captured(); }
    @Override public void drain() {}
    @Override public long getLongFramePosition() { return delivered / format.getFrameSize(); }
}
