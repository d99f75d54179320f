package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syberex.sdk.listener.PosEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.reader.BluetoothReader;
import standin.reader.ReaderStandIn;

/** The SDK's jobs over Bluetooth, from the app's HXPos calls to the reader stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class SdkBluetoothJobsTest {
    public static class App extends Activity implements PosEvent {
        final LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        volatile Boolean connected;
        public void onRecvData(int cmd, byte[] data) { got.add(data); }
        public void OnLogInfo(String s) { }
        public void OnPosConnect(boolean c) { connected = c; }
    }

    final ReaderStandIn reader = new ReaderStandIn();
    BluetoothReader bt;
    App app;

    @Before
    public void setUp() throws Exception {
        bt = new BluetoothReader(reader);
        app = Robolectric.buildActivity(App.class).setup().get();
    }

    @After
    public void tearDown() {
        HXPos.setCommMode(1);
        HXPos.getObj().close();
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
        }
        fail("timed out");
    }

    HXPos.PosData next(int cmd) throws InterruptedException {
        HXPos.PosData[] d = {null};
        until(() -> {
            byte[] b = app.got.poll();
            if (b != null && b[1] == (byte) cmd) d[0] = HXPos.Parse(b);
            return d[0] != null;
        });
        return d[0];
    }

    HXPos connect() throws InterruptedException {
        HXPos pos = HXPos.init(app, HXPos.MODE_BLUE);
        assertTrue(pos.ConnBlueWithMacAddr(bt.device.getAddress()));
        until(() -> app.connected == Boolean.TRUE && pos.isDeviceConnected());
        return pos;
    }

    @Test
    public void readSerialNumberAfterChoosingTheReaderInTheScanDialog() throws Exception {
        HXPos pos = HXPos.init(app, HXPos.MODE_BLUE);
        assertTrue(pos.Start(1));
        assertTrue(bt.discover(app));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> app.connected == Boolean.TRUE && pos.isDeviceConnected());
        assertEquals(0, pos.SendReadNo());
        HXPos.PosData d = next(0x0E);
        assertEquals(reader.serialNo, Util.BytesToString(d.userPDNo));
        assertEquals(reader.hardwareNo, Util.B2Hex(d.hardNo));
    }
}
