// Stand-in for a sound card: its capture line reads the WAV named by priviza.mic.wav, its playback lines write WAVs into priviza.speaker.dir.
package host.sound;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class FileMixer implements Mixer {
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    /** Any rate and channel count of 8- or 16-bit PCM. */
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, true),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 8, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, 8, ANY, ANY, ANY, false),
    };
    private static final Line.Info[] SOURCES = {
        new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY),
        new DataLine.Info(Clip.class, FORMATS, ANY, ANY),
    };
    private static final Line.Info[] TARGETS = { new DataLine.Info(TargetDataLine.class, FORMATS, ANY, ANY) };
    private static final AtomicInteger FILES = new AtomicInteger();

    private final Mixer.Info info = new Mixer.Info("File sound", "host", "WAV-file microphone and speaker", "1") {};
    private boolean open;

    /** Writes played audio to the next free priviza.speaker.dir/<kind>-NNNN.wav; nothing when unset. */
    static File writeSpeakerFile(String kind, AudioFormat format, byte[] data) throws IOException {
        String dir = System.getProperty("priviza.speaker.dir");
        if (dir == null || data.length == 0) return null;
        File folder = new File(dir);
        folder.mkdirs();
        File file;
        do {
            file = new File(folder, String.format("%s-%04d.wav", kind, FILES.incrementAndGet()));
        } while (file.exists());
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()),
            AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Override public Mixer.Info getMixerInfo() { return info; }
    @Override public Line.Info[] getSourceLineInfo() { return SOURCES.clone(); }
    @Override public Line.Info[] getTargetLineInfo() { return TARGETS.clone(); }
    @Override public Line.Info[] getSourceLineInfo(Line.Info wanted) { return matching(SOURCES, wanted); }
    @Override public Line.Info[] getTargetLineInfo(Line.Info wanted) { return matching(TARGETS, wanted); }

    private static Line.Info[] matching(Line.Info[] infos, Line.Info wanted) {
        for (Line.Info i : infos) if (wanted.matches(i)) return new Line.Info[] { i };
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info wanted) {
        return getSourceLineInfo(wanted).length > 0 || getTargetLineInfo(wanted).length > 0;
    }

    @Override
    public Line getLine(Line.Info wanted) throws LineUnavailableException {
        if (!isLineSupported(wanted)) throw new IllegalArgumentException("not supported: " + wanted);
        AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
        if (wanted instanceof DataLine.Info d && d.getFormats().length > 0) {
            AudioFormat f = d.getFormats()[0];
            if (f.getSampleRate() != ANY && f.getChannels() != ANY) format = f;
        }
        Class<?> c = wanted.getLineClass();
        if (c.isAssignableFrom(TargetDataLine.class)) return new MicrophoneLine(TARGETS[0], format);
        if (c.isAssignableFrom(SourceDataLine.class)) return new SpeakerLine(SOURCES[0], format);
        return new SpeakerClip(SOURCES[1], format);
    }

    @Override public int getMaxLines(Line.Info wanted) { return isLineSupported(wanted) ? ANY : 0; }
    /**
     * Always empty here, even while lines from this mixer are open, whereas a real mixer lists its
     * currently open lines.
     */
    @Override public Line[] getSourceLines() { return new Line[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { open = true; }
    @Override public void close() { open = false; }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    /**
     * Listeners are ignored and open or close fires no OPEN or CLOSE event, unlike a real line,
     * which dispatches both to its listeners.
     */
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}
}
