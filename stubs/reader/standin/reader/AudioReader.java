/* Stand-in for the card reader's headphone-jack link (the device can't be had here): hears the phone's tone (through
 * PlayedTrack), demodulates it, hands each command body to ReaderStandIn, echoes test frames, and plays the replies
 * into the phone's microphone (Robolectric's AudioRecord source) in real time at the record rate; silence otherwise.
 * Test scope. Written from what F2fen2 sends and F2fde7 / f2fJGDecoder / f2fData read. */
package standin.reader;

import android.media.AudioRecord;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowAudioRecord;

public class AudioReader implements ReaderStandIn.Link {
    static volatile AudioReader plugged;

    public final ReaderStandIn reader;
    /** Pause after the phone's tone: its play thread waits tone + 200 ms in 100 ms sleeps, so it listens again 300-400 ms after. */
    static final long REPLY_DELAY_MS = 400;
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> mics = Collections.synchronizedMap(new WeakHashMap<>());
    private final List<Object[]> bursts = new ArrayList<>(); // {Long start (ns), short[] samples}
    private long notBefore, lastEnd;
    // What the phone's last packet asked for: cell G, 5/10 scheme, record rate, preamble and tail in 50-bit units.
    private int g = 12, rate = 44100, qdm = 16, wm = 1;
    private boolean fiveTen;
    /** A reader that is plugged in but plays nothing back. */
    public volatile boolean silent;
    /** Set: the next frame it plays fails its checksum. */
    public volatile boolean spoilNext;

    private AudioReader(ReaderStandIn reader) {
        this.reader = reader;
    }

    /** Plugs a reader into the jack: it hears what PlayedTrack plays and feeds every AudioRecord made from now on. */
    public static AudioReader plugIn(ReaderStandIn reader) {
        AudioReader a = new AudioReader(reader);
        plugged = a;
        ShadowAudioRecord.setSourceProvider(a::source);
        // a refused decode's recording is uploaded by RecordPCM: to a closed local port, never the address the SDK names
        com.syberex.sdk.RecordPCM.setFfpSeverIP("127.0.0.1:1");
        return a;
    }

    static void sleepUntil(long nanos) {
        long ms = (nanos - System.nanoTime()) / 1_000_000;
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One tone the phone played: '1' is one cycle of N samples, '0' one of 2N; preamble '1's, '0', '1', then bytes LSB first. */
    void heard(short[] t) {
        long end = System.nanoTime();
        boolean first = t.length > 1 && t[1] >= 0; // sine starts high, square low: a cycle begins on entering that side
        List<Integer> cycles = new ArrayList<>();
        for (int k = 1, last = 0; k < t.length; k++) {
            if ((t[k] >= 0) == first && (t[k - 1] >= 0) != first) {
                cycles.add(k - last);
                last = k;
            }
        }
        if (cycles.size() < 40) return;
        int n = cycles.get(4);
        int i = 0;
        while (i < cycles.size() && cycles.get(i) < n * 3 / 2) i++;
        i += 2; // the '0' and the '1' before the data
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int need = 2; out.size() < need && i + 8 <= cycles.size(); ) {
            int b = 0;
            for (int j = 0; j < 8; j++, i++)
                if (cycles.get(i) < n * 3 / 2) b |= 1 << j;
            out.write(b);
            if (out.size() == 2) {
                byte[] len = out.toByteArray();
                need = 2 + ((len[0] & 0xFF) << 8 | (len[1] & 0xFF)) + 1;
            }
        }
        byte[] f = out.toByteArray();
        int x = 0;
        for (byte b : f) x ^= b;
        if (f.length < 12 || x != 0 || f[2] != 'P') return;
        byte phz = f[4];
        g = phz & 0x3F;
        fiveTen = phz < 0;
        rate = (phz & 0x40) != 0 ? 32000 : 44100;
        qdm = f[5] & 0xFF;
        wm = f[6] & 0xFF;
        byte[] body = Arrays.copyOfRange(f, 7, f.length - 5);
        int seq = (f[f.length - 5] & 0xFF) << 24 | (f[f.length - 4] & 0xFF) << 16 | (f[f.length - 3] & 0xFF) << 8 | (f[f.length - 2] & 0xFF);
        synchronized (this) {
            notBefore = end + REPLY_DELAY_MS * 1_000_000L;
        }
        if (f[3] == 'T') play('T', body, seq);
        else new Thread(() -> reader.receive(body, seq, this)).start();
    }

    @Override
    public void reply(byte[] payload, int seq) {
        play('D', payload, seq);
    }

    /** Frame: length (bytes after it), 'D', type, payload, filler, sequence, XOR making the frame 0. */
    private void play(char type, byte[] payload, int seq) {
        if (silent) return;
        int len = payload.length + 8;
        byte[] f = new byte[len + 2];
        f[0] = (byte) (len >> 8);
        f[1] = (byte) len;
        f[2] = 'D';
        f[3] = (byte) type;
        System.arraycopy(payload, 0, f, 4, payload.length);
        for (int k = 0; k < 4; k++) f[len - 3 + k] = (byte) (seq >> (24 - 8 * k));
        for (int k = 0; k < len + 1; k++) f[len + 1] ^= f[k];
        if (spoilNext) {
            spoilNext = false;
            f[len + 1] ^= 1;
        }
        short[] s = modulate(f);
        synchronized (this) {
            long at = Math.max(Math.max(notBefore, lastEnd + 200_000_000L), System.nanoTime());
            lastEnd = at + s.length * 1_000_000_000L / rate;
            bursts.removeIf(b -> (Long) b[0] < at - 2_000_000_000L - ((short[]) b[1]).length * 1_000_000_000L / rate);
            bursts.add(new Object[]{at, s});
        }
    }

    /**
     * Biphase with cell G at the record rate: '0' one half-cycle of G, '1' two of G/2 (5/10 scheme: five of G, ten of
     * G/2). qdm*50 '1's, start '0', sync 0x80, start '0', then each byte's 8 bits LSB first and one more bit (the
     * decoder checks only the first start bit and takes each ninth bit as unchecked), wm*50 '1's.
     */
    private short[] modulate(byte[] f) {
        StringBuilder bits = new StringBuilder();
        bits.append("1".repeat(qdm * 50)).append("0").append("00000001").append("0");
        for (byte b : f) {
            for (int j = 0; j < 8; j++) bits.append((b >> j) & 1);
            bits.append('0');
        }
        bits.append("1".repeat(Math.max(wm, 1) * 50));
        int halves = fiveTen ? 5 : 1;
        short[] s = new short[bits.length() * g * halves + 1];
        int p = 0, sign = 1;
        for (int k = 0; k < bits.length(); k++) {
            boolean one = bits.charAt(k) == '1';
            int h = one ? g / 2 : g;
            for (int c = 0; c < (one ? 2 : 1) * halves; c++, sign = -sign)
                for (int j = 0; j < h; j++)
                    s[p++] = (short) (sign * 12000 * Math.sin(Math.PI * (j + 0.5) / h));
        }
        return Arrays.copyOf(s, p);
    }

    private synchronized short sampleAt(long nanos, int r) {
        for (Object[] b : bursts) {
            short[] s = (short[]) b[1];
            long k = (nanos - (Long) b[0]) * r / 1_000_000_000L;
            if (nanos >= (Long) b[0] && k < s.length) return s[(int) k];
        }
        return 0;
    }

    /** The microphone: each recorder reads what the reader plays now, at most 20 ms at a time, not faster than real time. */
    private ShadowAudioRecord.AudioRecordSource source(AudioRecord rec) {
        return mics.computeIfAbsent(rec, x -> new ShadowAudioRecord.AudioRecordSource() {
            final int r = x.getSampleRate();
            long start = -1, k;

            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                if (start < 0) start = System.nanoTime();
                int n = Math.min(size, r / 50);
                sleepUntil(start + (k + n) * 1_000_000_000L / r);
                for (int j = 0; j < n; j++) a[off + j] = sampleAt(start + (k + j) * 1_000_000_000L / r, r);
                k += n;
                return n;
            }
        });
    }
}
