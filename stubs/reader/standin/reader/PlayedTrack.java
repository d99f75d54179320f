/* Stand-in for the reader's ear on the headphone jack (the device can't be had here): a Robolectric shadow of
 * AudioTrack that keeps what the phone writes with write(short[]) (Robolectric's own shadow drops it), lets it play
 * out in real time, and hands each tone to the plugged-in AudioReader when the phone stops the track.
 * Test scope; register with @Config(shadows = PlayedTrack.class). */
package standin.reader;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PlayedTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private short[] tone = new short[1 << 16];
    private int n;
    private long start;

    @Implementation
    protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
        long due;
        synchronized (this) {
            if (n == 0) start = System.nanoTime();
            if (n + size > tone.length) tone = Arrays.copyOf(tone, 2 * (n + size));
            System.arraycopy(data, off, tone, n, size);
            n += size;
            due = start + n * 1_000_000_000L / track.getSampleRate();
        }
        AudioReader.sleepUntil(due);
        return size;
    }

    @Implementation
    protected void native_stop() {
        short[] t;
        synchronized (this) {
            t = Arrays.copyOf(tone, n);
            n = 0;
        }
        AudioReader r = AudioReader.plugged;
        if (r != null && t.length > 0) r.heard(t);
    }
}
