/*
 * Runs HXMposDriver's jobs as the payment host calls them, against a simulated card reader under
 * Robolectric, and checks both the callbacks the host receives and the frames that reach the
 * reader. Each test gets a fresh activity and initialised driver in setUp, and tearDown releases
 * the SDK's singletons so no connection carries over. Driver calls block until the reader answers,
 * so they go through start or call, which run them on a worker thread while until keeps idling the
 * main looper that delivers callbacks and dialogs. Most tests first connect over Bluetooth with
 * connect(), then exercise card reading, MAC and PIN, key loading, terminal parameters and the
 * disconnected state.
 */
package com.syberex.yeepay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syberex.sdk.DESede;
import com.syberex.sdk.HXPos;
import com.syberex.sdk.PBOCUtil;
import com.syberex.sdk.Util;
import com.syberex.sdk.fskPara;
import com.yeepay.mpos.support.DeviceParamter;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;
import com.yeepay.mpos.support.MposWorkingKeyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.reader.AudioReader;
import standin.reader.BluetoothReader;
import standin.reader.PlayedTrack;
import standin.reader.ReaderStandIn;

/** The yeepay driver's jobs, called as the payment host calls them, against the reader stand-in (Bluetooth; audio for the connect). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedTrack.class)
public class YeepayDriverTest {
    /** The host's listeners: what the driver reported, in order. */
    static class Host implements MposDeviceEventListener, MposCardListener {
        /**
         * Synchronized because callbacks arrive from worker and main-looper threads while the test
         * thread reads the list; tests compare its exact order.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so the test thread, polling through until, sees a device or card set on another
         * thread.
         */
        volatile MposDevice device;
        volatile MposCardInfo card;
        public void success(MposDevice d) { device = d; events.add("success"); }
        public void fail(String msg) { events.add("fail"); }
        public void closed() { events.add("closed"); }
        public void notifyReadCard() { // the host shows its reading screen: a card read meanwhile is kept
            events.add("notify");
            // An interrupt is swallowed, so the pause just ends early; the readCards order
            // "notify" then "card" relies on the driver waiting for this call to return.
            try { Thread.sleep(300); } catch (InterruptedException e) { }
        }
        public void readCardSuccess(MposCardInfo c) { card = c; events.add("card"); }
        public void failReadCard() { events.add("failRead"); }
        public void cancelReadCard() { events.add("cancel"); }
    }

    static final String PAN = "6222020000000001";
    /**
     * One reader per test, shared by the Bluetooth and audio sides; tests set and inspect its
     * fields (serialNo, card, keys, tmk, yeepay, heard) directly.
     */
    final ReaderStandIn reader = new ReaderStandIn();
    final Host host = new Host();
    BluetoothReader bt;
    Activity ctx;
    HXMposDriver driver;

    @Before
    public void setUp() throws Exception {
        bt = new BluetoothReader(reader, "Dual-SPP", "00:15:83:0C:BF:EB");
        // A set-up activity gives the driver a context and lets the SDK show its device-picker
        // dialog, which connect() clicks.
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        driver = new HXMposDriver(ctx);
        driver.init(ctx);
        // initDriver must report true before any test runs.
        assertTrue(driver.initDriver());
    }

    @After
    public void tearDown() {
        HXPos.getObj().close();
        // Both singletons are released so the next test's driver starts with no current device.
        HXMposDevice.getObj().destory();
        fskPara.loadDefault(); // a failed audio search leaves another parameter set
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        // Polls every 10 ms for up to 20 s, idling the main looper on each pass so posted
        // callbacks and dialogs run before the condition is checked; on timeout the test fails.
        for (long t = System.currentTimeMillis() + 20000; System.currentTimeMillis() < t; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** A driver call blocks until the reader answers, so it runs on a worker thread while the main looper runs. */
    static <T> FutureTask<T> start(Callable<T> c) {
        // The FutureTask keeps the result or the exception; get later rethrows a driver exception
        // wrapped in ExecutionException, which fails the test.
        FutureTask<T> f = new FutureTask<>(c);
        new Thread(f).start();
        return f;
    }

    static <T> T call(Callable<T> c) throws Exception {
        FutureTask<T> f = start(c);
        // Waiting through until instead of a blocking get keeps the main looper turning, since the
        // driver's callbacks are delivered there.
        until(f::isDone);
        return f.get();
    }

    /** connectionDevice over Bluetooth: the SDK scans, the user picks the reader, the driver reads its serial number. */
    MposDevice connect() throws Exception {
        // Returns before the connection exists; discovery and the dialog click below complete it.
        driver.connectionDevice(reader.serialNo, host);
        assertTrue(bt.discover(ctx));
        // Waits until the SDK's picker list is both created and showing; clicking it any earlier
        // would fail.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Set by Host.success, the only place host.device is written.
        until(() -> host.device != null);
        return host.device;
    }

    static byte[] kcv(byte[] k) {
        // Check value: the first 4 bytes of 8 zero bytes encrypted under the key, with single DES
        // for an 8-byte key and triple DES otherwise; ytmk in loadKeys takes the single-DES path.
        return Arrays.copyOf(k.length == 8 ? DESede.encrypt(new byte[8], k) : DESede.encrypt3(new byte[8], k), 4);
    }

    @Test
    public void connectOverBluetoothAndDisconnect() throws Exception {
        // Set before connecting, so the serial number the driver reads back can be compared.
        reader.serialNo = "HX20260001";
        assertNull(driver.getCurrentDevice());
        MposDevice device = connect();
        // Exactly one event: connecting reports nothing besides success.
        assertEquals(Collections.singletonList("success"), host.events);
        assertSame(device, driver.getCurrentDevice());
        assertEquals("HX20260001", device.getDeviceSn());
        assertTrue(device.isAlive());
        device.disconnect();
        assertTrue(host.events.contains("closed"));
        assertFalse(device.isAlive());
        // Disconnecting also clears the driver's current device, not only the device's alive flag.
        assertNull(driver.getCurrentDevice());
    }

    @Test
    public void connectOverAudio() throws Exception {
        // Plugs the same reader in over the audio jack.
        AudioReader jack = AudioReader.plugIn(reader);
        jack.silent = true; // the reader does not answer within the driver's 15 s
        call(() -> { driver.connectionDeviceByAudio(host); return null; });
        // The failed attempt reports fail once and leaves no current device.
        assertEquals(Collections.singletonList("fail"), host.events);
        assertNull(driver.getCurrentDevice());
        HXMposDevice.getObj().disconnect(); // the host gives up: the SDK's read thread stops asking
        // Gives the SDK's read thread up to 5 s to end, so it doesn't overlap the second attempt.
        HXPos.thread_sendreadno.join(5000);

        host.events.clear();
        jack.silent = false;
        // The same driver retries once the reader answers.
        call(() -> { driver.connectionDeviceByAudio(host); return null; });
        assertEquals(Collections.singletonList("success"), host.events);
        assertSame(host.device, driver.getCurrentDevice());
        assertEquals(reader.serialNo, host.device.getDeviceSn());
    }

    @Test
    public void readCards() throws Exception {
        MPosCardReader cr = connect().getMposCardReader();
        reader.card = new ReaderStandIn.Card(PAN, "2812", false);
        reader.card.track3 = "99" + PAN + "=156156" + "0".repeat(50); // 75 digits: the driver keeps track 3 over 66
        // Amount 100 and a 30 s timeout; the amount appears in tag 9F02 below as the 12 BCD digits
        // "000000000100".
        call(() -> { cr.readCard(100, 30, host); return null; });
        // "success" is still there from connect(); notify must come before card.
        assertEquals(Arrays.asList("success", "notify", "card"), host.events);
        MposCardInfo c = host.card;
        assertEquals(PAN, c.getAccount());
        assertEquals(reader.card.track2, new String(c.getTrack2Data()));
        assertEquals(reader.card.track3, new String(c.getTrack3Data()));
        assertEquals("2812", c.getIcCardExpDate());
        assertFalse(c.isICCard());

        reader.card = new ReaderStandIn.Card(PAN, "2812", true);
        call(() -> { cr.readCard(100, 30, host); return null; });
        MposCardInfo ic = host.card;
        // The same PAN with the IC flag set turns the read into an IC read.
        assertTrue(ic.isICCard());
        assertEquals(reader.card.track2, new String(ic.getTrack2Data()));
        // An IC read carries no track 3.
        assertNull(ic.getTrack3Data());
        assertEquals("01", ic.getIcCardSeqNumber());
        Map<String, byte[]> tags = new HashMap<>();
        // Splits tag 55 into a tag-to-value map; parse2 returns true when the whole field parses.
        assertTrue(PBOCUtil.parse2(ic.getIcTag55Data(), 0, tags));
        assertEquals("000000000100", Util.B2Hex(tags.get("9F02")));
        cr.emvSecondIssuance("00", null, null, null); // the host's answer code: the card ends the deal with a TC
        // The TC is filled in on the same card info object after readCard has returned, so it is
        // polled for.
        until(() -> ic.getIcTC() != null);
        byte[] sent = reader.heard.get(reader.heard.size() - 1);
        // The last frame the reader heard must end with the ASCII bytes of the answer code "00".
        assertEquals("001F00" + Util.B2Hex("00".getBytes()), Util.B2Hex(sent));
        assertEquals("A000000333010101", Util.B2Hex(ic.getIcAID()));
        assertEquals("PBOC DEBIT", ic.getIcAPPLAB());

        host.events.clear();
        reader.card = null; // no card within the timeout
        // A 1 s timeout; with no card the read reports notify and then failRead, with no cancel
        // event.
        call(() -> { cr.readCard(100, 1, host); return null; });
        assertEquals(Arrays.asList("notify", "failRead"), host.events);

        host.events.clear();
        // Started rather than called, because the test has to cancel while the read is still
        // pending.
        FutureTask<Void> f = start(() -> { cr.readCard(100, 30, host); return null; });
        // Waiting for notify makes sure cancel reaches a read that is in progress.
        until(() -> host.events.contains("notify"));
        cr.cancel();
        until(f::isDone);
        // A cancel reports cancel and then failRead as well.
        assertEquals(Arrays.asList("notify", "cancel", "failRead"), host.events);
        assertEquals(0x6B, reader.heard.get(reader.heard.size() - 1)[1]);
    }

    @Test
    public void macAndPin() throws Exception {
        MposDevice device = connect();
        byte[] macKey = Util.HexToBin("0102030405060708"), pinKey = Util.HexToBin("11223344556677888877665544332211");
        reader.keys.put(1, macKey);
        // Slot 0 holds the PIN key and slot 1 the MAC key, the slots loadWorkingKey fills in
        // loadKeys.
        reader.keys.put(0, pinKey);
        byte[] data = "0200 6222020000000001 000000000100 0001".getBytes();
        for (int n : new int[]{5, 8, 21, data.length}) { // the driver folds the data by XOR into 8 bytes
            byte[] x = new byte[8];
            for (int i = 0; i < n; i++)
                x[i % 8] ^= data[i];
            byte[] d = Arrays.copyOf(data, n);
            // The cases cover less than one block, exactly one, and a short last block: for 21,
            // bytes 0–7, 8–15 and 16–20 are XORed into x, so bytes 5–7 of the last block count as
            // zero. CalPosMac then runs over those 8 bytes with the MAC key.
            assertArrayEquals(DESede.CalPosMac(x, 0, 8, macKey), call(() -> device.calMac(d)));
        }
        byte[] pinBlock = Util.HexToBin("0612345FFFFFFFFF"), cardNo = Util.HexToBin("0000202000000000"), both = Util.HexToBin("0612345FFFFFFFFF0000202000000000");
        // The expected value is the 8-byte PIN block followed by the 8-byte card field, triple-DES
        // encrypted as 16 bytes under the PIN key.
        assertArrayEquals(DESede.encrypt3(both, pinKey), call(() -> ((HXMposDevice) device).transPin(pinBlock, cardNo)));
        // The HXMposTransPin singleton reaches the connected device without being handed it.
        assertArrayEquals(DESede.encrypt3(both, pinKey), call(() -> HXMposTransPin.getObj().transPin(pinBlock, cardNo)));
    }

    @Test
    public void loadKeys() throws Exception {
        MposDevice device = connect();
        byte[] ytmk = Util.HexToBin("A1A2A3A4A5A6A7A8");
        // The one-argument form stores the key in TMK slot 0 and returns its check value.
        assertArrayEquals(kcv(ytmk), call(() -> device.loadMasterKey(ytmk)));
        assertArrayEquals(ytmk, reader.tmk.get(0));
        byte[] tmk = Util.HexToBin("11223344556677888877665544332211"), pin = Util.HexToBin("0123456789ABCDEF"), mac = Util.HexToBin("FEDCBA9876543210");
        // The two-argument form returns true when the check value matches, and replaces slot 0.
        assertTrue(call(() -> device.loadMasterKey(tmk, kcv(tmk))));
        assertArrayEquals(tmk, reader.tmk.get(0));
        // Working keys are sent encrypted under the TMK along with the check value of the clear
        // key; the reader ends up holding the clear key.
        assertTrue(call(() -> device.loadWorkingKey(MposWorkingKeyType.PIN_KEY, DESede.encrypt3(pin, tmk), kcv(pin))));
        assertTrue(call(() -> device.loadWorkingKey(MposWorkingKeyType.MAC_KEY, DESede.encrypt3(mac, tmk), kcv(mac))));
        assertArrayEquals(pin, reader.keys.get(0));
        assertArrayEquals(mac, reader.keys.get(1));
    }

    @Test
    public void terminalParameters() throws Exception {
        MposDevice device = connect();
        DeviceParamter flow = DeviceParamter.DeviceParamFlowNo;
        call(() -> { device.addParameter(flow, "41"); return null; });
        // The reader stores parameters under the enum's ordinal.
        assertEquals("41", reader.yeepay.get(flow.ordinal()));
        assertEquals("41", call(() -> device.getParameter(flow)));
        // The map form overwrites "41" with "100".
        call(() -> { device.addParameters(Collections.singletonMap(flow, "100")); return null; });
        assertEquals(Collections.singletonMap(flow, "100"), call(() -> device.getParameters(Collections.singletonList(flow))));
        // Each call returns the stored flow number plus one and stores it: 100 → 101 → 102.
        assertEquals(101, (int) call(device::getIncreaseFlowNo));
        assertEquals(102, (int) call(device::getIncreaseFlowNo));
        assertTrue(call(driver::clearYeePayDataInPos));
        assertTrue(reader.yeepay.isEmpty());
        // When connected, a cleared parameter reads back as null.
        assertNull(call(() -> device.getParameter(flow)));
    }

    @Test
    public void notConnectedAndReaderErrors() throws Exception {
        MposDevice device = connect();
        MPosCardReader cr = device.getMposCardReader();
        byte[] key = Util.HexToBin("11223344556677888877665544332211");
        // the reader refuses: wrong check value, no TMK for the working key, no MAC or PIN key
        assertFalse(call(() -> device.loadMasterKey(key, new byte[4])));
        assertFalse(call(() -> device.loadWorkingKey(MposWorkingKeyType.PIN_KEY, new byte[8], new byte[4])));
        // No MAC or PIN key has been loaded in this test, so both give null.
        assertNull(call(() -> device.calMac(new byte[8])));
        assertNull(call(() -> HXMposTransPin.getObj().transPin(new byte[8], new byte[8])));

        bt.off(); // the reader is lost; the host still holds the device and its card reader
        // Losing the reader is reported through closed.
        until(() -> host.events.contains("closed"));
        assertFalse(device.isAlive());
        assertNull(driver.getCurrentDevice());
        // Counts the frames so far, so the end of the test can show that none of the calls below
        // reached the reader.
        int heard = reader.heard.size();
        // A fresh lookup gives null, but the test still calls the card reader it fetched before
        // the loss.
        assertNull(device.getMposCardReader());
        // Called directly, not through call, because these return without waiting for the reader;
        // the read ends in failRead.
        cr.readCard(100, 30, host);
        cr.cancel();
        assertEquals("failRead", host.events.get(host.events.size() - 1));
        assertNull(device.calMac(new byte[8]));
        assertFalse(device.loadMasterKey(key, kcv(key)));
        assertFalse(device.loadWorkingKey(MposWorkingKeyType.MAC_KEY, new byte[8], new byte[4]));
        device.addParameter(DeviceParamter.DeviceParamFlowNo, "1");
        // While disconnected, an unknown parameter reads as "" rather than the null a connected
        // device gives once cleared.
        assertEquals("", device.getParameter(DeviceParamter.DeviceParamFlowNo));
        assertNull(device.getParameters(Collections.singletonList(DeviceParamter.DeviceParamFlowNo)));
        // The flow number falls back to 0, and nothing is stored or sent.
        assertEquals(0, device.getIncreaseFlowNo());
        assertEquals(heard, reader.heard.size());
    }
}
