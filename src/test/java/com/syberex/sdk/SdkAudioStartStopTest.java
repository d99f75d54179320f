package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.syberex.sdk.listener.PosEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.reader.AudioReader;
import standin.reader.PlayedTrack;
import standin.reader.ReaderStandIn;

/** Job 1 over audio: the three ways in, Start(0), plug and unplug detection, close and close2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedTrack.class)
public class SdkAudioStartStopTest {
    public static class App extends Activity implements PosEvent {
        final List<Boolean> plugs = new CopyOnWriteArrayList<>();
        final List<byte[]> got = new CopyOnWriteArrayList<>();
        public void onRecvData(int cmd, byte[] data) { got.add(data); }
        public void OnLogInfo(String s) { }
        public void OnPosConnect(boolean c) { plugs.add(c); }
    }

    final ReaderStandIn reader = new ReaderStandIn();
    final App app = Robolectric.buildActivity(App.class).setup().get();
    HXPos pos;

    /** Idles the main looper until done, at most ms milliseconds. */
    static void idle(long ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs (1) or unplugs (0) the headset; returns what OnPosConnect said, null if it said nothing within a second. */
    Boolean headset(int state) throws InterruptedException {
        app.plugs.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        idle(1000, () -> !app.plugs.isEmpty());
        return app.plugs.isEmpty() ? null : app.plugs.get(0);
    }

    @After
    public void tearDown() {
        pos.close2();
        fskPara.loadDefault();
    }

    @Test
    public void initPlugStartUnplugAndClose() throws Exception {
        AudioReader.plugIn(reader);
        // init: the Activity is the listener; setWnd hooks HeadPhoneService (audio is the default mode)
        pos = HXPos.init(app, HXPos.MODE_VOC);
        assertFalse(pos.isDeviceConnected());
        assertEquals(true, headset(1)); // HeadPhoneService: Start(0), then OnPosConnect(true)
        assertTrue(pos.isDeviceConnected());
        assertTrue(pos.Start(0)); // the recorder already runs
        assertEquals(false, headset(0));
        assertFalse(pos.isDeviceConnected());

        pos.close(); // leaves the headset receiver hooked
        assertEquals(true, headset(1));
        pos.close2(); // unhooks it: the unplug reaches nothing
        assertNull(headset(0));
        assertTrue(pos.isDeviceConnected());

        // init2: listener and Context apart; hooks the receiver again and opens the recorder
        assertSame(pos, HXPos.init2(app, app, HXPos.MODE_VOC));
        assertEquals(false, headset(0));
        pos.close2();

        // initWithOutDectectMicPlugIn: no receiver, the reader counts as plugged in; Start(0) records and it answers
        assertSame(pos, HXPos.initWithOutDectectMicPlugIn(app, HXPos.MODE_VOC));
        assertTrue(pos.isDeviceConnected());
        assertTrue(pos.Start(0));
        assertEquals(0, pos.SendReadNo());
        assertEquals(HXPos.CMD_ERR_READ_NO_THREAD_ALREADY_RUNNING, pos.SendReadNo());
        idle(10000, () -> !app.got.isEmpty());
        assertEquals(reader.serialNo, new String(HXPos.Parse(app.got.get(0)).userPDNo));
        assertNull(headset(0));
        assertTrue(pos.isDeviceConnected());
    }
}
