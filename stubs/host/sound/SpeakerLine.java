// Stand-in for a speaker's streaming playback line: what is written between open and close becomes one WAV in priviza.speaker.dir.
package host.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class SpeakerLine extends FileLine implements SourceDataLine {
    private ByteArrayOutputStream played = new ByteArrayOutputStream();

    SpeakerLine(Line.Info info, AudioFormat format) {
        super(info, format);
    }

    @Override public void open(AudioFormat f, int size) throws LineUnavailableException { super.open(f, size); }
    @Override public void open(AudioFormat f) throws LineUnavailableException { super.open(f, AudioSystem.NOT_SPECIFIED); }

    @Override protected void openLine() { played = new ByteArrayOutputStream(); }

    @Override
    protected void closeLine() {
        try {
            FileMixer.writeSpeakerFile("line", format, played.toByteArray());
        } catch (IOException e) {
            System.err.println("[speaker] " + e.getMessage());
        }
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        if (!open) return 0;
        // A partial frame is dropped here, whereas a real line throws IllegalArgumentException;
        // writes never block, since nothing drains them at the frame rate.
        len -= len % format.getFrameSize();
        played.write(b, off, len);
        return len;
    }

    @Override public int available() { return bufferSize; }
    @Override public void flush() {}
    @Override public void drain() {}
    @Override public synchronized long getLongFramePosition() { return played.size() / format.getFrameSize(); }
}
