package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.syberex.sdk.listener.PosEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.reader.AudioReader;
import standin.reader.PlayedTrack;
import standin.reader.ReaderStandIn;

/** The audio link end to end: HXPos plays commands to the reader stand-in, F2fde7 (with f2fData / f2fJGDecoder) decodes its replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedTrack.class)
public class AudioReceiveTest {
    final List<byte[]> got = new CopyOnWriteArrayList<>();
    final List<String> fails = new CopyOnWriteArrayList<>();
    volatile boolean connected;
    final PosEvent app = new PosEvent() {
        public void onRecvData(int cmd, byte[] data) { got.add(data); }
        public void OnLogInfo(String str) { }
        public void OnPosConnect(boolean c) { connected = c; }
    };
    final Context ctx = RuntimeEnvironment.getApplication();
    final ReaderStandIn reader = new ReaderStandIn();
    HXPos pos;
    AudioReader audio;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(10000, done);
    }

    static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void headset(int state) throws InterruptedException {
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        waitFor(() -> connected == (state == 1));
        assertEquals(state == 1, connected);
    }

    /** The app's way in: init2 in audio mode, then the headset plug that HeadPhoneService answers with Start(0). */
    void plugIn() throws InterruptedException {
        audio = AudioReader.plugIn(reader);
        pos = HXPos.init2(app, ctx, HXPos.MODE_VOC);
        headset(1);
    }

    @After
    public void close() {
        if (pos != null) pos.close2();
        fskPara.loadDefault();
        HXPos.EnableReSend = false;
    }

    @Test
    public void serialNumberOverAudioSpoiltThenSilentThenUnplugged() throws Exception {
        plugIn();
        assertEquals(0, pos.SendReadNo());
        waitFor(() -> !got.isEmpty());
        HXPos.PosData d = HXPos.Parse(got.get(0));
        assertEquals(0x0E, d.cmdType);
        assertEquals(reader.hardwareNo, Util.B2Hex(d.hardNo));
        assertEquals(reader.serialNo, new String(d.userPDNo));

        HXPos.EnableReSend = true; // as an app turns it on: a reply that fails its check is asked for again
        audio.spoilNext = true;
        got.clear();
        waitFor(() -> pos.ThreadSendReadNoRunning == 0);
        assertEquals(0, pos.SendReadNo());
        waitFor(15000, () -> !got.isEmpty());
        assertTrue(reader.heard.stream().anyMatch(h -> h[1] == 0x6A));
        assertEquals(reader.serialNo, new String(HXPos.Parse(got.get(0)).userPDNo));

        // the read saved its parameters: two tries, each waiting 4.5 s for an answer that never comes
        audio.silent = true;
        assertEquals(0, pos.SendReadNo3(fails::add));
        waitFor(20000, () -> !fails.isEmpty());
        assertEquals("读取KSN超时", fails.get(0));
        fails.clear();

        headset(0);
        assertEquals(HXPos.CMD_ERR_SWIPER_NOT_PLUGEED, pos.SendReadNo3(fails::add));
        waitFor(() -> !fails.isEmpty());
        assertEquals("设备未插入", fails.get(0));
    }

    @Test
    public void testFrameEchoAndFiveTenReply() throws Exception {
        plugIn();
        pos.SendTestData(20, 'T', true);
        pos.ResetRecvStatus();
        waitFor(() -> pos.DataReceived());
        assertTrue(pos.DataReceived());
        assertEquals(20, got.get(0).length);
        assertEquals(19, got.get(0)[19]);

        got.clear();
        fskPara.bit0_five_bit1_ten = 1; // as the SDK's 5.0 and phone parameter sets choose
        fskPara.DevSendBit0Cnt = 8;
        assertEquals(0, pos.SendReadNo());
        waitFor(() -> !got.isEmpty());
        assertEquals(reader.serialNo, new String(HXPos.Parse(got.get(0)).userPDNo));
        assertEquals(1, fskPara.bit0_five_bit1_ten); // first try: no fallback to another parameter set
        got.clear();
        waitFor(() -> pos.ThreadSendReadNoRunning == 0);
        assertEquals(0, pos.SendReadNo()); // the next reply too, once the decoder knows where frames start
        waitFor(() -> !got.isEmpty());
        assertEquals(reader.serialNo, new String(HXPos.Parse(got.get(0)).userPDNo));
        assertEquals(1, fskPara.bit0_five_bit1_ten);
    }

    @Test
    public void multiPacketReplyJoinedInOrder() throws Exception {
        plugIn();
        MutiPakProc m = new MutiPakProc();
        m.AddSeq((byte) 0x12, new byte[]{3, 4, 'S'}); // packet 1 of 2, then 0; each ends in its type
        m.AddSeq((byte) 0x02, new byte[]{1, 2, 'S'});
        waitFor(() -> !got.isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, got.get(0));
    }
}
