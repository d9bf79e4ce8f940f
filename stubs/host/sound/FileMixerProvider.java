// Stand-in for the sound devices Java Sound finds on a machine: offers the one FileMixer (WAV-file microphone, WAV-file speaker).
package host.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered in META-INF/services. Where real devices exist too, make it the default with
 * -Djavax.sound.sampled.TargetDataLine=host.sound.FileMixerProvider (likewise SourceDataLine, Clip).
 */
public class FileMixerProvider extends MixerProvider {
    private static final FileMixer MIXER = new FileMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) return MIXER;
        throw new IllegalArgumentException("not provided here: " + info);
    }
}
