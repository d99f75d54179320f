/*
 * Robolectric tests check how HXPos and fskPara choose and keep audio link parameters. They cover
 * presets picked by phone maker, model and Android release; cfg files with a preferences fallback;
 * a parameter server; volume and tone generation; and recording upload over FTP. join sets the
 * Build fields and calls HXPos.init with an App that is both context and listener. restoreDefaults
 * resets the process-wide statics after each test. mic feeds the shadow microphone from a function
 * of the sample index, and f2f builds reader waveforms.
 */
package com.syberex.sdk;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.syberex.sdk.listener.PosEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import static org.robolectric.Shadows.shadowOf;

import standin.paraserver.ParaServerStandIn;

/** Issue 8: the audio link's parameters (presets, saved settings, parameter server), tones and volume, recording upload. */
@RunWith(RobolectricTestRunner.class)
public class AudioParaJobsTest {

    /** The app's activity as HXPos.init takes it: a context that is also the listener. */
    static class App extends ContextWrapper implements PosEvent {
        /**
         * The application context is wrapped so App can be passed where HXPos.init wants a
         * context.
         */
        App() {
            super(RuntimeEnvironment.getApplication());
        }
        public void onRecvData(int cmd, byte[] data) {}
        public void OnLogInfo(String str) {}
        public void OnPosConnect(boolean connected) {}
    }

    /** The app joins on a phone of this maker and model (Android 4.4). */
    private static HXPos join(String maker, String model) {
        // The Build fields must be set before init, because init picks parameters for the phone.
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setModel(model);
        ShadowBuild.setVersionRelease("4.4.2");
        HXPos pos = HXPos.init(new App(), HXPos.MODE_VOC);
        assertNotNull(pos);
        return pos;
    }

    @After
    public void restoreDefaults() {
        fskPara.loadDefault();
        // loadDefault leaves recHZ and playHZ alone, so they are reset here. The server test sets
        // recHZ to 32000.
        fskPara.recHZ = fskPara.playHZ = 44100;
        // Undoes the mic-plug hook that init installed, so it does not carry into the next test.
        HXPos.getObj().unHookMicPlugDetect();
    }

    @Test
    public void presetsForThePhoneModel() {
        join("samsung", "sm-g9200");
        // This model has a preset that also sets boxing to 1.
        assertEquals(" P:16 D:8 PQD:800 DQD:500", fskPara.getStrCommPara());
        assertEquals(1, fskPara.boxing);

        HXPos pos = join("Samsung", "SM-A000");
        // An unknown model gives false. boxing still holds 1 from the previous join, since the
        // statics are shared.
        assertFalse(HXPos.setTestedPhoneVocPara());
        assertEquals(1, fskPara.boxing);
        join("acme", "x1");
        // An unknown maker on 4.4 ends with the defaults.
        assertEquals(" P:24 D:12 PQD:1600 DQD:800", fskPara.getStrCommPara());
        ShadowBuild.setVersionRelease("5.0.2");
        assertFalse(HXPos.setTestedPhoneVocPara());
        // On 5.0.2 the result is still false, yet the values match loadParam(3): D 8, DQD 50 and
        // bit0_five_bit1_ten 1.
        assertEquals(" P:24 D:8 PQD:1600 DQD:50", fskPara.getStrCommPara());
        assertEquals(1, fskPara.bit0_five_bit1_ten);

        fskPara.loadParam(1);
        assertEquals(" P:12 D:12 PQD:1600 DQD:1600", fskPara.getStrCommPara());
        fskPara.loadParam2(fskPara.BX_SIN);
        assertEquals(" P:24 D:16 PQD:800 DQD:800", fskPara.getStrCommPara());
        assertEquals(-15000, fskPara.ZeroValue);
        // SetSpeed calls loadDefault first, so the ZeroValue of -15000 left by BX_SIN goes back to
        // 0 before speed 5 sets P 6.
        fskPara.SetSpeed(5);
        assertEquals(" P:6 D:12 PQD:1600 DQD:800", fskPara.getStrCommPara());
        assertEquals(0, fskPara.ZeroValue);

        // "1@" yields too few fields, so it is refused and GuDingZero keeps 0.
        assertFalse(pos.saveVocPara2("1@"));
        assertEquals(0, fskPara.GuDingZero);
        assertTrue(pos.saveVocPara2("1@-15000"));
        assertEquals(1, fskPara.GuDingZero);
        assertEquals(-15000, fskPara.ZeroValue);
    }

    @Test
    public void savedSettingsInCfgFolderOrPreferences() throws Exception {
        HXPos pos = join("acme", "x1");
        File dir = new File(fskPara.getCfgDir());
        // Without the folder, saveCfgFile's FileOutputStream throws and its catch saves through
        // saveParaToIni instead.
        dir.delete();
        fskPara.loadParam(3);
        fskPara.ZeroValue = -15000;
        fskPara.boxing = 1;
        fskPara.saveCfgFile(); // no cfg folder: kept in "hxfskpara" instead
        assertFalse(fskPara.isCfgFileExists());
        assertTrue(pos.haveVocCommParaConfigFile());
        fskPara.loadDefault();
        // The missing xm.cfg throws, and the catch reads the preferences back and returns true.
        assertTrue(fskPara.readCfgFile());
        assertEquals(" P:24 D:8 PQD:1600 DQD:50", fskPara.getStrCommPara());
        assertEquals(-15000, fskPara.ZeroValue);
        pos.deleParaConfig();
        assertFalse(pos.haveVocCommParaConfigFile());

        assertTrue(dir.mkdirs());
        fskPara.saveCfgFile();
        assertTrue(fskPara.isCfgFileExists());
        // loadParam(3) left posQDMLen 50 and LBCnt 0, which gives "24-8-1600-50-50-50-0-1-1.0".
        assertEquals("24-8-1600-50-50-50-0-1-1.0", new String(Files.readAllBytes(new File(fskPara.getCfgFile()).toPath())));
        assertEquals("1@-15000", new String(Files.readAllBytes(new File(fskPara.getCfgFile2()).toPath())));
        fskPara.loadDefault();
        // For an unknown model getOriginPara falls to readCfgFile, which restores all three files,
        // boxing included.
        fskPara.getOriginPara();
        assertEquals(" P:24 D:8 PQD:1600 DQD:50", fskPara.getStrCommPara());
        assertEquals(1, fskPara.bit0_five_bit1_ten);
        assertEquals(1, fskPara.boxing);

        try (FileOutputStream out = new FileOutputStream(fskPara.getCfgFile())) {
            // Three "-" fields instead of nine make readCfgFile return false, so getOriginPara
            // loads the defaults.
            out.write("24-8-1600".getBytes());
        }
        fskPara.getOriginPara(); // a broken file: defaults
        assertEquals(" P:24 D:12 PQD:1600 DQD:800", fskPara.getStrCommPara());
    }

    @Test
    public void parameterServer() throws Exception {
        HXPos pos = join("acme", "x1");
        String url;
        try (ParaServerStandIn server = new ParaServerStandIn()) {
            url = server.url();
            // The stored set must come back from the read as recHZ 32000, playHZ 44100, P 12, D 16
            // and both preamble lengths 800.
            server.save("shop1", "pw1", 32000, 44100, 16, 12, 800);
            pos.setParaSvr(url, "shop1", "pw1");
            assertEquals(HXPos.TESTED, pos.readParaFromInternet());
            assertEquals(32000, fskPara.recHZ);
            assertEquals(44100, fskPara.playHZ);
            assertEquals(" P:12 D:16 PQD:800 DQD:800", fskPara.getStrCommPara());
            assertEquals(pos.OK, pos.saveParaToInternet());

            // With the wrong password the read gives UNTESTED and the save gives FAIL.
            pos.setParaSvr(url, "shop1", "wrong");
            assertEquals(HXPos.UNTESTED, pos.readParaFromInternet());
            assertEquals(pos.FAIL, pos.saveParaToInternet());
        }
        pos.setParaSvr(url, "shop1", "pw1");
        // The server is closed by now, so the read reports NO_INTERNET.
        assertEquals(HXPos.NO_INTERNET, pos.readParaFromInternet());
        assertEquals(pos.FAIL, pos.saveParaToInternet());
    }

    @Test
    public void tonesAndVolume() {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        HXPos pos = join("acme", "x1"); // init raises the music stream to volumn of its maximum
        // Robolectric's music stream maximum is 15, so volumn 1.0 gives 15 and the 0.8 below gives
        // 12. restoreVolum returns to the 3 set before init.
        assertEquals(15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        fskPara.volumn = 0.8f;
        pos.AdjustVolumn();
        assertEquals(12, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        pos.restoreVolum();
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        pos.warmUpPlay();
        assertEquals(44100, fskPara.playHZ);
        assertEquals(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), HXPos.GetMinPlayBufSize());
        // warmUpPlay fills 100 bit-0 cells.
        assertEquals(100 * pos.mFskEncode.bit0_sampleCnt, pos.mFskEncode.bufpos);
        pos.ContPlay(0); // 100 zeros: one sine period of 2 * 24 samples each
        assertTrue(HXPos.ContPlay55Flag);
        // 4800 is 100 cells of 48 samples. Sample 6 of a 48-sample sine is at angle 2π·6/48 = π/4.
        assertEquals(4800, pos.mFskEncode.bufpos);
        assertEquals((short) (32000 * Math.sin(Math.PI / 4)), pos.mFskEncode.sdata[6]);
        pos.ContPlay(1);
        // A 1 gives 24-sample periods: 100 × 24 = 2400, and sample 6 sits at 2π·6/24 = π/2.
        assertEquals(2400, pos.mFskEncode.bufpos);
        assertEquals((short) (32000 * Math.sin(Math.PI / 2)), pos.mFskEncode.sdata[6]);
        pos.ContPlay(10);
        assertEquals(7200, pos.mFskEncode.bufpos);
        // The filter counts threads whose class is declared inside ContPlay. Exactly one means
        // each call stopped the loop before it.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream() // each ContPlay ended the loop before it
                .filter(t -> t.getClass().getEnclosingMethod() != null && t.getClass().getEnclosingMethod().getName().equals("ContPlay")).count());
        pos.closeRec();
        // Both closeRec and CloseDev must clear the flag that the play loop sets.
        assertFalse(HXPos.ContPlay55Flag);
        pos.ContPlay(0);
        pos.CloseDev(); // the loop ends with the track it wrote to
        assertFalse(HXPos.ContPlay55Flag);

        assertFalse(pos.isMusicPlaying());
        // isMusicPlaying follows the AudioManager's music-active state.
        shadowOf(am).setIsMusicActive(true);
        assertTrue(pos.isMusicPlaying());
    }

    /** The microphone's i-th sample is sample(i). */
    private static void mic(IntUnaryOperator sample) {
        // A one-element array lets the anonymous source advance the index between calls.
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Every read fills all n samples and returns n, so the recorder never gets a short
            // read.
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++)
                    a[off + i] = (short) sample.applyAsInt(next[0]++);
                return n;
            }
        });
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Unlike waitFor in the other test, this one asserts inside the loop with a 20 s limit and
        // never idles the looper.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /** Waits until a file named prefix* is on the FTP server whole, i.e. as long as the phone's copy. */
    private static File uploaded(File home, File sd, String prefix) throws InterruptedException {
        File[] f = new File[1];
        waitFor(() -> {
            File[] up = home.listFiles((d, n) -> n.startsWith(prefix));
            f[0] = up.length == 0 ? null : up[0];
            // Comparing lengths with the phone's copy waits for the upload to finish. The length >
            // 0 check skips a file that was created but not yet written.
            return f[0] != null && f[0].length() > 0 && f[0].length() == new File(sd, f[0].getName()).length();
        });
        return f[0];
    }

    @Test
    public void recordingSavedAndUploaded() throws Exception {
        File sd = new File("/mnt/sdcard"), home = Files.createTempDirectory("ftp").toFile();
        sd.mkdirs(); // the phone's card, where RecordPCM saves
        BaseUser user = new BaseUser();
        user.setName("demo_user");
        user.setPassword("<FTP_PASSWORD>");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.getUserManager().save(user);
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        // Port 0 lets the server pick a free port, which listener.getPort reports once it has
        // started.
        lf.setPort(0);
        Listener listener = lf.createListener();
        factory.addListener("default", listener);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            RecordPCM.setFfpSeverIP("127.0.0.1:" + listener.getPort());
            HXPos pos = join("acme", "x1");
            // Consecutive samples differ by 3, even across short wraparound. 3 × 10923 = 32769 is
            // stored as -32767, and (short) (-32767 - 32766) is 3, so any gap or reordering fails
            // the loop below.
            mic(i -> i * 3);
            // The counter is reset so the wait measures only this recording.
            HXPos.recordingBytes = 0;
            assertTrue(pos.Start(0));
            waitFor(() -> HXPos.recordingBytes > 300000);
            pos.close();
            HXPos.rpcm.saveLoop(); // the last 262144 samples heard, uploaded
            File rec = uploaded(home, sd, "rec_");
            ShortBuffer got = ByteBuffer.wrap(Files.readAllBytes(rec.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // The whole file, at 2 bytes per sample, must hold exactly 262144 samples.
            assertEquals(262144, got.remaining());
            for (int i = 1; i < 262144; i++)
                assertEquals(3, (short) (got.get(i) - got.get(i - 1)));

            // A frame whose length the decoder refuses: the recording is saved and uploaded unasked.
            short[] frame = f2f(12, "1".repeat(300) + "0".repeat(8) + "10" + "111111100" + "111111110");
            // 2000 zero samples come before the frame.
            short[] heard = new short[2000 + frame.length];
            System.arraycopy(frame, 0, heard, 2000, frame.length);
            // After the frame the microphone returns only zeros.
            mic(i -> i < heard.length ? heard[i] : 0);
            assertTrue(pos.Start(0));
            File err = uploaded(home, sd, "err");
            pos.close();
            // The uploaded file must equal the phone's copy byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(sd, err.getName()).toPath()), Files.readAllBytes(err.toPath()));
        } finally {
            ftp.stop();
            // Both the server's and the phone's copies of each uploaded file are deleted.
            for (File f : home.listFiles()) {
                new File(sd, f.getName()).delete();
                f.delete();
            }
            home.delete();
        }
    }

    /** The reader's F2F audio: a 0 is one half-wave of d samples, a 1 two half-waves of d / 2. */
    private static short[] f2f(int d, String bits) {
        // Every bit takes d samples, so the array holds bits.length() × d samples.
        short[] s = new short[bits.length() * d];
        int n = 0, level = 10000;
        // The level flips after each half-wave. With d 12 and bits "10": six samples at +10000,
        // six at -10000, then twelve at +10000.
        for (char b : bits.toCharArray())
            for (int half = 0; half < (b == '0' ? 1 : 2); half++, level = -level)
                for (int i = 0; i < (b == '0' ? d : d / 2); i++)
                    s[n++] = (short) level;
        return s;
    }
}
