/*
 * Runs the SDK's bank-host jobs (sign-in, balance, purchase, echo, IC parameter download, and
 * relaying a message the reader built) with HXPos in Bluetooth mode, talking to a ReaderStandIn
 * over a BluetoothReader and to a PospStandIn on the loopback address. setUp starts the SDK and
 * points it at the host's port, while tearDown closes the host before resetting the comm mode and
 * closing the singleton. Each test waits through until, which pumps the main looper. It then
 * checks what the reader heard (found by command byte), the message list the host saw in
 * posp.seen, log lines under the tag "hxpos", and the values saved in SharedPreferences.
 */
package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.syberex.sdk.listener.PosEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.posp.PospStandIn;
import standin.reader.BluetoothReader;
import standin.reader.ReaderStandIn;

/** The bank-host (POSP) jobs against the stand-in host on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PospJobsTest {

    /** The app: its Activity is also the PosEvent that DownLoadICParaFromPOSP reports to. */
    public static class App extends Activity implements PosEvent {
        /**
         * Only nonzero codes are kept, so the download test can compare the whole list with an
         * exact expected sequence.
         */
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
        volatile boolean connected;

        public void onRecvData(int cmd, byte[] data) {
            if (cmd != 0)
                codes.add(cmd);
        }

        public void OnLogInfo(String str) {
        }

        public void OnPosConnect(boolean c) {
            connected = c;
        }
    }

    /**
     * The false flag marks a card that is not an IC card, unlike the IC cards built with true
     * further down.
     */
    final ReaderStandIn reader = new ReaderStandIn();
    final ReaderStandIn.Card mag = new ReaderStandIn.Card("6222020000000001", "2812", false);
    App app;
    PospStandIn posp;

    @Before
    public void setUp() throws Exception {
        // The Activity is built through its whole setup, since init2 takes it both as listener and
        // as Context.
        app = Robolectric.buildActivity(App.class).setup().get();
        HXPos.init2(app, app, HXPos.MODE_BLUE);
        // The host holds the same terminal master key that connect gives the reader, so keys the
        // host sends can be taken by the reader.
        posp = new PospStandIn(PosPara.tmk);
        HXPos.getObj().setPosP("127.0.0.1", posp.port());
    }

    @After
    public void tearDown() throws Exception {
        // The host is closed first, then the comm mode is reset and the singleton closed, so the
        // next test's init2 does not find this test's connection.
        posp.close();
        HXPos.setCommMode(1);
        HXPos.getObj().close();
    }

    /** The reader, holding the same terminal master key, is reached over Bluetooth. */
    void connect() throws Exception {
        BluetoothReader bt = new BluetoothReader(reader);
        // Slot 0 of the reader gets the master key before connecting.
        reader.tmk.put(0, PosPara.tmk);
        assertTrue(HXPos.getObj().ConnBlueWithMacAddr(bt.device.getAddress()));
        // Both sides must agree: the app got OnPosConnect(true) and the SDK reports the device
        // connected.
        until(() -> app.connected && HXPos.getObj().isDeviceConnected());
    }

    /** The last command body cmd the reader heard, once it has heard one. */
    byte[] heard(int cmd) throws InterruptedException {
        // A one-element array lets the lambda store its match. The loop keeps the last match, so
        // the newest command with that byte wins. Callers clear reader.heard first when an older
        // one would satisfy the wait at once.
        byte[][] b = {null};
        until(() -> {
            for (byte[] h : reader.heard.toArray(new byte[0][]))
                b[0] = h[1] == cmd ? h : b[0];
            return b[0] != null;
        });
        return b[0];
    }

    /** The fields of the 8583 message that Send8583Result handed the reader. */
    Map<Integer, byte[]> result() throws InterruptedException {
        ISO8583 p = new ISO8583();
        // Offset 2 skips the two-byte command prefix of the 0x29 body, which leaves the 8583 data.
        p.CopyData(heard(0x29), 2);
        Map<Integer, byte[]> f = new HashMap<Integer, byte[]>();
        assertTrue(p.Parse(f));
        return f;
    }

    /** Runs the main looper until c holds, for at most 15 s. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // Fails the test after 15 s rather than returning, so a caller never goes on with a
        // condition that is still false.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    /** The sockets this process holds open. */
    static long sockets() {
        // Counts the entries in /proc/self/fd whose link target starts with "socket:". A link that
        // cannot be read counts as no socket, and a listing that fails fails the test.
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(f -> {
                try {
                    return Files.readSymbolicLink(f).toString().startsWith("socket:");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static boolean logged(String text) {
        // The match is on the whole message text, not a substring.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("hxpos"))
            if (i.msg.equals(text))
                return true;
        return false;
    }

    void signIn() throws InterruptedException {
        SharedPreferences keys = app.getSharedPreferences("key", Context.MODE_PRIVATE);
        HXPos.getObj().singIn(null, null);
        // Sign-in is done once the host's track key is saved as hex under "trk", its batch under
        // "pici", and the reader holds a key in slot 0x83.
        until(() -> Util.B2Hex(posp.trkKey).equals(keys.getString("trk", "")) && posp.batch.equals(keys.getString("pici", ""))
                && reader.keys.containsKey(0x83));
    }

    @Test
    public void signInChecksSavesTheKeysAndRefusesAWrongCheckValue() throws Exception {
        connect();
        // The counter is read before sign-in so the saved "f11cnt" can be shown to grow by exactly
        // one for the single 0800 message.
        int f11 = TPos.getObj().f11;
        signIn();
        TPos t = TPos.getObj();
        assertArrayEquals(posp.pinKey, t.pinKey);
        assertArrayEquals(posp.macKey, t.macKey);
        assertArrayEquals(posp.trkKey, t.trkKey);
        // SendUpdateKey: the reader took the same keys from under its master key
        assertArrayEquals(posp.pinKey, reader.keys.get(0x81));
        assertArrayEquals(posp.macKey, reader.keys.get(0x82));
        assertArrayEquals(posp.trkKey, reader.keys.get(0x83));
        assertEquals(posp.batch, Util.B2Hex(t.pici));
        assertEquals(f11 + 1, app.getSharedPreferences("pospara", Context.MODE_PRIVATE).getInt("f11cnt", 0));
        assertEquals(Arrays.asList("0800 004"), posp.seen);

        // the saved keys come back with the next init
        byte[] mac = t.macKey;
        // The key is nulled so that the assertion below can only pass if init2 reloads it from the
        // saved preferences.
        t.macKey = null;
        HXPos.init2(app, app, HXPos.MODE_BLUE);
        assertArrayEquals(mac, t.macKey);

        // With a spoilt answer the sign-in fails: the in-memory PIN key is dropped, but the saved
        // MAC key stays what the earlier sign-in wrote.
        posp.spoil = true;
        HXPos.getObj().singIn(null, null);
        until(() -> logged("签到失败"));
        assertNull(t.pinKey);
        assertEquals(Util.B2Hex(mac), app.getSharedPreferences("key", Context.MODE_PRIVATE).getString("mac", ""));
    }

    @Test
    public void balanceAndPurchaseStartedAtTheReader() throws Exception {
        posp.split = true; // each answer arrives in two segments
        connect();
        signIn();
        reader.card = mag;
        reader.pin = "123456";
        reader.trade(1);
        until(() -> reader.screen != null);
        // The balance of 1234.56 is the host's 123456 in fen.
        assertEquals("      余额\n储蓄账户:\n1234.56元", reader.screen);

        reader.amount = "1000";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so that the track data can be shown absent from it. The
        // finally block restores it even when an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            reader.trade(0x22);
            assertEquals("00", new String(result().get(39)));
        } finally {
            System.setOut(out);
        }
        // 123456 fen less the 1000-fen purchase gives 122456.
        assertEquals(122456, posp.balance);
        byte[] track = PospStandIn.fields(posp.last).get(35);
        assertFalse(printed.toString().contains(Util.B2Hex(track))); // the message is not printed
        assertEquals(Arrays.asList("0800 004", "0200 310000", "0820 301", "0200 000000"), posp.seen);

        reader.pin = null; // a card without a PIN
        // Clearing makes result() wait for this purchase's 0x29 instead of returning the previous
        // one.
        reader.heard.clear();
        reader.trade(0x22);
        assertEquals("00", new String(result().get(39)));
        // A second 1000 fen comes off: 122456 − 1000 = 121456.
        assertEquals(121456, posp.balance);
    }

    @Test
    public void tradeRefusedBadMacICCardAndNoHost() throws Exception {
        connect();
        signIn();
        reader.card = mag;
        reader.pin = "123456";
        reader.amount = "1000";
        // The host answers with code 05 in field 39, which the balance screen shows and the
        // purchase result carries back.
        posp.refuse = "05";
        reader.trade(1);
        until(() -> reader.screen != null);
        assertEquals("   错误代码:05\n持卡人认证失败", reader.screen);
        reader.trade(0x22);
        assertEquals("05", new String(result().get(39)));

        // a MAC that does not check: the phone stops, the reader gets no result
        posp.refuse = null;
        posp.spoil = true;
        reader.heard.clear();
        reader.trade(0x22);
        until(() -> logged("mac错误"));
        for (byte[] h : reader.heard.toArray(new byte[0][]))
            assertNotEquals(0x29, h[1] & 0xFF);
        // The flag and the log are reset so that the wait below and the log check see only this
        // short request.
        BlueConn.getObj().dataReceived = false;
        ShadowLog.clear();
        reader.request(new byte[]{0, 0x27}); // an acknowledgement too short to parse is refused
        until(() -> BlueConn.getObj().dataReceived);
        // An empty message stands in for the refused acknowledgement, and checking it writes the
        // expected log line.
        assertFalse(TPos.getObj().Recv8583ReqAck(new ISO8583()));
        assertTrue(logged("8583响应报文缺少mac字段"));

        // an IC card ends its deal with the host's 39
        posp.spoil = false;
        reader.card = new ReaderStandIn.Card("6222020000000002", "2812", true);
        reader.trade(0x22);
        byte[] end = heard(0x1F);
        // Bytes 3 and 4 of the 0x1F end packet carry the host's field 39, and byte 2 is zero.
        assertEquals("00", new String(end, 3, 2));
        assertEquals(0, end[2]);
        posp.silentSale = true; // the host takes its sale and never answers: the deal ends declined
        reader.heard.clear();
        reader.trade(0x22);
        // When the host never answers the sale, the end packet carries Z3 in place of a host code.
        assertEquals("Z3", new String(heard(0x1F), 3, 2));

        // no host: the balance shows the failure
        posp.close();
        reader.card = mag;
        // The screen is reset so that the wait sees the new failure text, not the earlier balance.
        reader.screen = null;
        reader.trade(1);
        until(() -> reader.screen != null);
        assertEquals("\n    连接失败", reader.screen);
    }

    @Test
    public void relayOfAReaderBuiltMessage() throws Exception {
        connect();
        signIn();
        // −25000007 fen is −250000.07. Since 25000007 is above 2^24 = 16777216, a float cannot
        // hold it to the fen.
        posp.balance = -25000007; // in debit, and past what a float keeps to the fen
        ISO8583 m = new ISO8583();
        // A msgType first byte of 2, with the fields below, builds a request on the test side as
        // the reader would.
        m.msgType[0] = 2;
        m.AddGDBcd(3, "310000");
        m.AddGDBcd(11, "000042");
        m.AddGDBin(41, PosPara.TermNo.getBytes());
        m.AddGDBin(42, PosPara.MerchNo.getBytes());
        m.AddBitMap(64);
        byte[] b = m.GetBuf();
        // The MAC covers the buffer from offset 13 to its end, under the MAC key the reader took
        // at sign-in, and is appended as the last field.
        m.AddBin(DESede.CalPosMac(b, 13, b.length - 13, reader.keys.get(0x82)));
        reader.request(PospStandIn.cat(new byte[]{0, 0x28}, m.GetBuf()));
        Map<Integer, byte[]> f = result();
        assertEquals("00", new String(f.get(39)));
        // The relayed answer keeps the trace number 000042 that the reader put in.
        assertEquals("000042", Util.B2Hex(f.get(11)));
        assertTrue(ISO8583.formatField54(f.get(54)).endsWith("\n-250000.07元"));
    }

    @Test
    public void echoIsAnsweredAndTriedThreeTimesWhenTheHostIsSilent() throws Exception {
        // The open-socket count is taken first so that the echo's connection can be shown to close
        // again.
        long open = sockets();
        TPos.getObj().testAlive();
        until(() -> posp.seen.size() == 1);
        assertEquals("0820 301", posp.seen.get(0));
        until(() -> sockets() == open); // each connection is closed once done

        posp.silent = true;
        TPos.getObj().testAlive();
        // The first echo is already in seen, so four entries means three more tries when the host
        // stays silent. The sleep then checks that no fifth one follows.
        until(() -> posp.seen.size() >= 4);
        Thread.sleep(200);
        assertEquals(Collections.nCopies(4, "0820 301"), posp.seen);
    }

    @Test
    public void icParametersDownloadSaveAndLookUp() throws Exception {
        posp.split = true;
        HXPos.getObj().DownLoadICParaFromPOSP(app);
        until(() -> app.codes.contains(HXPos.NOTIFY_DOWNLOAD_PBOC_PARA_SUCC));
        // A split answer still gives exactly one notification, the success code.
        assertEquals(Arrays.asList(HXPos.NOTIFY_DOWNLOAD_PBOC_PARA_SUCC), app.codes);
        // CA key index in two answers (two, then the last one), each key, the end; then the AIDs
        assertEquals(Arrays.asList("0820 372", "0820 372", "0800 370", "0800 370", "0800 370", "0800 371",
                "0820 382", "0800 380", "0800 380", "0800 381"), posp.seen);

        PBOC_DownPara d = PBOC_DownPara.getObj();
        // Default parameters are read first, then ReadICParam loads what the download saved,
        // before any lookup.
        d.ReadDefaultPara();
        assertTrue(HXPos.getObj().ReadICParam(app));
        for (byte[] k : posp.caKeys) {
            // Each CA key is found by its RID (9F06) and index (9F22). The modulus, its byte
            // length and a zs of 3 must match what the host sent.
            PBOC.Cert c = d.getCert(PospStandIn.find(k, 0x9F06), PospStandIn.find(k, 0x9F22));
            assertEquals(new BigInteger(1, PospStandIn.find(k, 0xDF02)), c.mod);
            assertEquals(PospStandIn.find(k, 0xDF02).length, c.modLen);
            assertEquals(3, c.zs);
        }
        // A RID with an index the host never sent gives null.
        assertNull(d.getCert(Util.HexToBin("A000000333"), new byte[]{3}));
        byte[] aid = Util.HexToBin("A000000333010101");
        assertArrayEquals(PospStandIn.find(posp.aids.get(0), 0x9F08), d.getAIDTLV(aid, "9F08"));
        assertArrayEquals(PospStandIn.find(posp.aids.get(1), 0xDF19), d.getAIDTLV(Util.HexToBin("A0000000031010"), "DF19"));
        // An AID that was not downloaded, or a tag that a downloaded AID lacks, gives null rather
        // than empty bytes.
        assertNull(d.getAIDTLV(Util.HexToBin("A0000000041010"), "9F08"));
        assertNull(d.getAIDTLV(aid, "9F09"));

        // no host: the connect error, then the download error
        posp.close();
        app.codes.clear();
        HXPos.getObj().DownLoadICParaFromPOSP(app);
        until(() -> app.codes.contains(HXPos.EVT_ERR_DOWNLOAD_PBOC_PARA));
        // With no host, the connect error comes first and then the download error, with nothing
        // else in between.
        assertEquals(Arrays.asList(HXPos.EVT_ERR_CONNECT_POSP, HXPos.EVT_ERR_DOWNLOAD_PBOC_PARA), app.codes);
    }
}
