package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.syberex.sdk.listener.PosEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.posp.PospStandIn;

/** The bank-host (POSP) jobs against the stand-in host on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PospJobsTest {

    /** The app: its context is also the PosEvent that DownLoadICParaFromPOSP reports to. */
    static class App extends ContextWrapper implements PosEvent {
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

        App() {
            super(RuntimeEnvironment.getApplication());
        }

        public void onRecvData(int cmd, byte[] data) {
            codes.add(cmd);
        }

        public void OnLogInfo(String str) {
        }

        public void OnPosConnect(boolean connected) {
        }
    }

    App app;
    PospStandIn posp;

    @Before
    public void setUp() throws Exception {
        app = new App();
        HXPos.init2(app, app, HXPos.MODE_BLUE);
        posp = new PospStandIn(PosPara.tmk);
        HXPos.getObj().setPosP("127.0.0.1", posp.port());
    }

    @After
    public void tearDown() throws Exception {
        posp.close();
    }

    /** Runs the main looper until c holds, for at most 15 s. */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("hxpos"))
            if (i.msg.equals(text))
                return true;
        return false;
    }

    void signIn() throws InterruptedException {
        SharedPreferences keys = app.getSharedPreferences("key", Context.MODE_PRIVATE);
        HXPos.getObj().singIn(null, null);
        until(() -> Util.B2Hex(posp.trkKey).equals(keys.getString("trk", "")));
    }

    @Test
    public void signInChecksSavesTheKeysAndRefusesAWrongCheckValue() throws Exception {
        int f11 = TPos.getObj().f11;
        signIn();
        TPos t = TPos.getObj();
        assertArrayEquals(posp.pinKey, t.pinKey);
        assertArrayEquals(posp.macKey, t.macKey);
        assertArrayEquals(posp.trkKey, t.trkKey);
        assertEquals(posp.batch, Util.B2Hex(t.pici));
        assertEquals(f11 + 1, app.getSharedPreferences("pospara", Context.MODE_PRIVATE).getInt("f11cnt", 0));
        assertEquals(Arrays.asList("0800 004"), posp.seen);

        // the saved keys come back with the next init
        byte[] mac = t.macKey;
        t.macKey = null;
        HXPos.init2(app, app, HXPos.MODE_BLUE);
        assertArrayEquals(mac, t.macKey);

        posp.spoil = true;
        HXPos.getObj().singIn(null, null);
        until(() -> logged("签到失败"));
        assertNull(t.pinKey);
        assertEquals(Util.B2Hex(mac), app.getSharedPreferences("key", Context.MODE_PRIVATE).getString("mac", ""));
    }

    @Test
    public void echoIsAnsweredAndTriedThreeTimesWhenTheHostIsSilent() throws Exception {
        TPos.getObj().testAlive();
        until(() -> posp.seen.size() == 1);
        assertEquals("0820 301", posp.seen.get(0));

        posp.silent = true;
        TPos.getObj().testAlive();
        until(() -> posp.seen.size() >= 4);
        Thread.sleep(200);
        assertEquals(Collections.nCopies(4, "0820 301"), posp.seen);
    }

    @Test
    public void icParametersDownloadSaveAndLookUp() throws Exception {
        HXPos.getObj().DownLoadICParaFromPOSP(app);
        until(() -> app.codes.contains(HXPos.NOTIFY_DOWNLOAD_PBOC_PARA_SUCC));
        assertEquals(Arrays.asList(HXPos.NOTIFY_DOWNLOAD_PBOC_PARA_SUCC), app.codes);
        // CA key index in two answers (two, then the last one), each key, the end; then the AIDs
        assertEquals(Arrays.asList("0820 372", "0820 372", "0800 370", "0800 370", "0800 370", "0800 371",
                "0820 382", "0800 380", "0800 380", "0800 381"), posp.seen);

        PBOC_DownPara d = PBOC_DownPara.getObj();
        d.ReadDefaultPara();
        assertTrue(HXPos.getObj().ReadICParam(app));
        for (byte[] k : posp.caKeys) {
            PBOC.Cert c = d.getCert(PospStandIn.find(k, 0x9F06), PospStandIn.find(k, 0x9F22));
            assertEquals(new BigInteger(1, PospStandIn.find(k, 0xDF02)), c.mod);
            assertEquals(PospStandIn.find(k, 0xDF02).length, c.modLen);
            assertEquals(3, c.zs);
        }
        assertNull(d.getCert(Util.HexToBin("A000000333"), new byte[]{3}));
        byte[] aid = Util.HexToBin("A000000333010101");
        assertArrayEquals(PospStandIn.find(posp.aids.get(0), 0x9F08), d.getAIDTLV(aid, "9F08"));
        assertArrayEquals(PospStandIn.find(posp.aids.get(1), 0xDF19), d.getAIDTLV(Util.HexToBin("A0000000031010"), "DF19"));
        assertNull(d.getAIDTLV(Util.HexToBin("A0000000041010"), "9F08"));
        assertNull(d.getAIDTLV(aid, "9F09"));

        // no host: the connect error, then the download error
        posp.close();
        app.codes.clear();
        HXPos.getObj().DownLoadICParaFromPOSP(app);
        until(() -> app.codes.contains(HXPos.EVT_ERR_DOWNLOAD_PBOC_PARA));
        assertEquals(Arrays.asList(HXPos.EVT_ERR_CONNECT_POSP, HXPos.EVT_ERR_DOWNLOAD_PBOC_PARA), app.codes);
    }
}
