/*
 * Bluetooth tests that drive HXPos end to end against a BluetoothReader wrapped around a
 * ReaderStandIn, which holds the keys, card, PIN, screens and printouts the tests set and inspect.
 * Each test connects (by address, by name, or through the SDK's scan dialog), sends commands, then
 * calls next(cmd), which polls the App listener's queue while idling the main looper and parses
 * the reply with HXPos.Parse. HXPos is reached as a singleton through getObj, so tearDown resets
 * and closes it for the next test. Rejection checks compare reader.heard.size() before and after,
 * proving that a refused call put nothing on the link.
 */
package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.syberex.sdk.listener.OnBluePosExtrEvent;
import com.syberex.sdk.listener.PosEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.reader.BluetoothReader;
import standin.reader.ReaderStandIn;

/** The SDK's jobs over Bluetooth, from the app's HXPos calls to the reader stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class SdkBluetoothJobsTest {
    /**
     * Listener that keeps every raw reply in a queue and the latest connect state; with
     * readOnConnect set it sends SendReadNo from inside OnPosConnect(true), through HXPos.getObj()
     * rather than a held reference.
     */
    public static class App extends Activity implements PosEvent {
        /**
         * Drained only by next(), which drops replies to other commands as it polls them.
         */
        final LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        /**
         * Stays null until OnPosConnect is first called; tests compare it with Boolean.TRUE or
         * Boolean.FALSE, and a null check shows that this listener was never told anything. It is
         * volatile, so a value written on another thread is seen by the polling loop.
         */
        volatile Boolean connected;
        boolean readOnConnect;
        public void onRecvData(int cmd, byte[] data) { got.add(data); }
        public void OnLogInfo(String s) { }
        public void OnPosConnect(boolean c) {
            connected = c;
            if (c && readOnConnect) HXPos.getObj().SendReadNo();
        }
    }

    /**
     * Sixteen digits, so Util.HexToBin(PAN) gives the 8 bytes that keyboardAndScreen uses as the
     * PAN for the PIN block.
     */
    static final String PAN = "6222020000000001";
    final ReaderStandIn reader = new ReaderStandIn();
    BluetoothReader bt;
    App app;

    @Before
    public void setUp() throws Exception {
        // A new BluetoothReader for each test, because tests switch it off with bt.off() and a
        // switched-off reader cannot be connected again.
        bt = new BluetoothReader(reader);
        app = Robolectric.buildActivity(App.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resets the singleton after each test: sets comm mode 1, closes the link and unhooks plug
        // detection, so the next test's init starts from the same state.
        HXPos.setCommMode(1);
        HXPos.getObj().close();
        HXPos.getObj().unHookMicPlugDetect();
    }

    /**
     * Idles the main looper before each check, so posted callbacks such as listener calls and
     * dialogs run. It checks every 10 ms for up to 10 seconds and fails the test with "timed out"
     * instead of hanging.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The next reply to cmd that reached the app's listener, parsed. */
    HXPos.PosData next(int cmd) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        HXPos.PosData[] d = {null};
        until(() -> {
            byte[] b = app.got.poll();
            // Byte 1 of a reply is its command, so next(3) polls and discards a 0x0E reply still
            // in the queue and keeps waiting for the swipe reply.
            if (b != null && b[1] == (byte) cmd) d[0] = HXPos.Parse(b);
            return d[0] != null;
        });
        return d[0];
    }

    /**
     * Returns only after both the listener has been told TRUE and isDeviceConnected agrees, so a
     * command sent right after cannot race the link set-up.
     */
    HXPos connect() throws InterruptedException {
        HXPos pos = HXPos.init(app, HXPos.MODE_BLUE);
        assertTrue(pos.ConnBlueWithMacAddr(bt.device.getAddress()));
        until(() -> app.connected == Boolean.TRUE && pos.isDeviceConnected());
        return pos;
    }

    /** The user picks the reader in the SDK's scan dialog (StartConnect3). */
    void choose() throws InterruptedException {
        // discover makes the reader findable; the SDK then shows its scan dialog, and clicking
        // item 0 picks the first device it lists.
        assertTrue(bt.discover(app));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /**
     * Grows the result with copyOf and copies each part to the old end. For example, a 16-byte TMK
     * and its 4-byte check give 20 bytes; with no parts it returns an empty array.
     */
    static byte[] cat(byte[]... parts) {
        byte[] r = new byte[0];
        for (byte[] p : parts) {
            int n = r.length;
            r = Arrays.copyOf(r, n + p.length);
            System.arraycopy(p, 0, r, n, p.length);
        }
        return r;
    }

    /**
     * Encrypts 8 zero bytes under the key and keeps the first 4 bytes, using DESede.encrypt for an
     * 8-byte key and encrypt3 for any other length.
     */
    static byte[] kcv(byte[] k) {
        return Arrays.copyOf(k.length == 8 ? DESede.encrypt(new byte[8], k) : DESede.encrypt3(new byte[8], k), 4);
    }

    @Test
    public void startStopAndListen() throws Exception {
        HXPos pos = HXPos.init2(app, app, HXPos.MODE_BLUE);
        App events = new App();
        pos.setWnd(app);
        pos.setListener(events);
        // While nothing is connected, SendShowInfo returns -8 without touching the link.
        assertEquals(-8, pos.SendShowInfo((byte) 1, (byte) 0, "x")); // not connected: nothing sent
        assertFalse(pos.isDeviceConnected());
        // Robolectric records a started service without running it, so the test takes the recorded
        // Intent, checks its target and runs BlueConnService's onCreate and onStartCommand itself.
        assertTrue(pos.Start(HXPos.MODE_BLUE_RUN_IN_SERVICE));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BlueConnService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BlueConnService.class, started).create().startCommand(0, 1);
        choose();
        until(() -> events.connected == Boolean.TRUE && pos.isDeviceConnected());
        assertNull(app.connected);
        App later = new App(); // a listener handed on while connected gets the replies and the disconnect
        pos.setListener(later);
        assertEquals(0, pos.SendReadNo());
        until(() -> !later.got.isEmpty());
        // Switching the reader off drops the link; the current listener is told FALSE and the
        // receive thread ends.
        bt.off();
        until(() -> later.connected == Boolean.FALSE);
        assertFalse(pos.isDeviceConnected());
        assertFalse(pos.isVocOrBlueRecvThreadStillRun());

        bt = new BluetoothReader(reader); // switched on again; an app that skips plug detection connects by address
        App again = new App();
        // Returns the same singleton, now reporting to a fresh listener, with no plug detection
        // hooked.
        assertSame(pos, HXPos.initWithOutDectectMicPlugIn(again, HXPos.MODE_BLUE));
        assertTrue(pos.ConnBlueWithMacAddr(bt.device.getAddress()));
        until(() -> again.connected == Boolean.TRUE && pos.isDeviceConnected());
        bt.off();
        until(() -> again.connected == Boolean.FALSE);
        assertFalse(pos.isVocOrBlueRecvThreadStillRun());
    }

    @Test
    public void findPairAndConnect() throws Exception {
        HXPos pos = HXPos.init(app, HXPos.MODE_BLUE);
        // Reports true as soon as init returns, before any scan or connect.
        assertTrue(pos.IsBluePosBonded());
        String[] found = new String[2];
        // Puts the device that was found and any failed connect into the found array, which the
        // test waits on.
        pos.setBlueExtraDelegate(new OnBluePosExtrEvent() {
            public void onBluePosFinded(String name, String address) { found[0] = name; found[1] = address; }
            public void onBluePosConnectFailed() { found[0] = "failed"; }
        });
        assertTrue(pos.StartScanBlue());
        assertTrue(bt.discover(app));
        // The scan started by StartScanBlue reports the reader once discover makes it visible,
        // with the same name and address the test knows.
        until(() -> found[0] != null);
        assertEquals(bt.name, found[0]);
        assertEquals(bt.device.getAddress(), found[1]);
        pos.CancelScanPos();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A name that scanning never reported gives false at once.
        assertFalse(pos.ConnBlueWithName("nobody"));
        app.readOnConnect = true; // the command goes out from OnPosConnect(true), as the yeepay driver sends it
        assertTrue(pos.ConnBlueWithName(found[0]));
        // No SendReadNo here: the serial-number reply comes from the call inside
        // OnPosConnect(true).
        assertEquals(reader.serialNo, Util.BytesToString(next(0x0E).userPDNo));
        assertTrue(pos.StartScanBlue()); // a scan while connected leaves the link as it is
        until(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        pos.CancelScanPos();
        assertTrue(pos.isDeviceConnected());
        pos.SendReadNo();
        assertEquals(reader.serialNo, Util.BytesToString(next(0x0E).userPDNo));

        // On a pairing request for the reader, the SDK sets BlueConn.strPsw as the device's PIN,
        // and the test reads it back through the Robolectric shadow.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, bt.device));
        until(() -> ((ShadowBluetoothDevice) Shadow.extract(bt.device)).getPin() != null);
        assertEquals(BlueConn.strPsw, new String(((ShadowBluetoothDevice) Shadow.extract(bt.device)).getPin()));

        pos.close(); // the reader's socket is closed now: connecting again fails
        assertFalse(pos.isDeviceConnected());
        found[0] = null;
        // The call returns true and the failure arrives later through onBluePosConnectFailed,
        // because the connect runs asynchronously.
        assertTrue(pos.ConnBlueWithMacAddr(bt.device.getAddress()));
        until(() -> "failed".equals(found[0]));

        assertTrue(pos.Start(HXPos.MODE_BLUE)); // after close; the scan dialog closes when discovery finishes
        assertTrue(bt.discover(app));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Ending discovery by broadcast is what dismisses the dialog here; no item is clicked.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void readSerialNumberAfterChoosingTheReaderInTheScanDialog() throws Exception {
        HXPos pos = HXPos.init(app, HXPos.MODE_BLUE);
        assertTrue(pos.Start(HXPos.MODE_BLUE)); // back, or a touch outside it, cancels the dialog
        assertTrue(bt.discover(app));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cancelling the dialog stops the receive thread, which the next line waits for.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        until(() -> !pos.isVocOrBlueRecvThreadStillRun());
        // Clears the cancelled dialog, so that choose() waits for the dialog from the next Start
        // rather than finding the old one.
        ShadowAlertDialog.reset();
        assertTrue(pos.Start(HXPos.MODE_BLUE));
        choose();
        until(() -> app.connected == Boolean.TRUE && pos.isDeviceConnected());
        assertEquals(0, pos.SendReadNo());
        HXPos.PosData d = next(0x0E);
        assertEquals(reader.serialNo, Util.BytesToString(d.userPDNo));
        // The hardware number is compared as hex, while the serial number is compared as text.
        assertEquals(reader.hardwareNo, Util.B2Hex(d.hardNo));
    }

    @Test
    public void readCards() throws Exception {
        HXPos pos = connect();
        // A one-byte timeout with no card: each swipe brings two replies to command 3, a result of
        // 1 first and then the outcome, here ERR_TIME_OUT.
        assertEquals(0, pos.SendSwipeCard2((byte) 1, (byte) 0, null, true, true, false, null, HXPos.DES_TRACK_NONE, null));
        assertEquals(1, next(3).result);
        assertEquals(HXPos.ERR_TIME_OUT, next(3).result); // no card within the timeout
        pos.SendSwipeCard2((byte) 30, (byte) 0, null, true, true, false, null, HXPos.DES_TRACK_NONE, null);
        assertEquals(1, next(3).result);
        // Stopping the swiper mid-wait turns the pending swipe's outcome into ERR_USER_CANCEL.
        assertEquals(0, pos.SendStopSwiper());
        assertEquals(HXPos.ERR_USER_CANCEL, next(3).result);

        reader.card = new ReaderStandIn.Card(PAN, "2812", false);
        pos.SendSwipeCard2((byte) 30, (byte) 0, null, true, true, false, "1234".getBytes(), HXPos.DES_TRACK_NONE, null);
        assertEquals(1, next(3).result);
        HXPos.PosData d = next(3);
        assertEquals(PAN, Util.BytesToString(d.cardMingWen));
        assertEquals("2812", Util.BytesToString(d.cardValidDate));
        assertEquals("1234", Util.BytesToString(d.money));
        assertEquals(HXPos.CARD_TYPE_MAG, d.cardType[0]);
        assertEquals(reader.card.track2.length(), d.cd2[0]);
        assertEquals((PAN + "D28122010000000F"), Util.BinToHex(d.cd2, 1, d.cd2.length - 1));
        assertNotNull(d.cd3);

        byte[] trk = Util.HexToBin("00112233445566778899AABBCCDDEEFF"); // tracks encrypted with the track key it holds
        reader.keys.put(3, trk);
        // Key index 3 selects the track key put in reader.keys; decrypting cd2 after its length
        // byte with that key with decrypt3 gives text that starts with PAN followed by D2812.
        assertEquals(0, pos.SendSwipeCard(30, 3, "100".getBytes(), null));
        assertEquals(1, next(3).result);
        d = next(3);
        assertTrue(Util.B2Hex(DESede.decrypt3(Arrays.copyOfRange(d.cd2, 1, d.cd2.length), trk)).startsWith(PAN + "D2812"));

        reader.card = new ReaderStandIn.Card(PAN, "2812", true);
        // An IC card with a random value and amount "100": the tags in field 55 carry the amount
        // as 000000000100, the first 4 random bytes as 9F37 and an 8-byte 9F26.
        pos.SendSwipeCard2((byte) 30, (byte) 0, Util.HexToBin("0102030405060708"), true, true, false, "100".getBytes(), HXPos.DES_TRACK_NONE, null);
        assertEquals(1, next(3).result);
        d = next(3);
        assertEquals(HXPos.CARD_TYPE_IC, d.cardType[0]);
        assertEquals(1, d.t5f34[0]);
        Map<String, byte[]> tags = new HashMap<>();
        assertTrue(PBOCUtil.parse2(d.field55, 0, tags));
        assertEquals("000000000100", Util.B2Hex(tags.get("9F02")));
        assertEquals("01020304", Util.B2Hex(tags.get("9F37")));
        assertEquals(8, tags.get("9F26").length);
    }

    @Test
    public void keyboardAndScreen() throws Exception {
        HXPos pos = connect();
        byte[] pinKey = Util.HexToBin("0123456789ABCDEF0123456789ABCDEF"), pan = Util.HexToBin(PAN), rnd = Util.HexToBin("1122334455667788");
        reader.keys.put(1, pinKey);
        reader.pin = "123456";
        // The PIN block comes from DESede.DesPin over the entered PIN, the PAN and the key stored
        // at index 1, with the random value echoed back.
        assertEquals(0, pos.SendInputPass((byte) 30, (byte) 1, rnd, (byte) 1, "100".getBytes(), pan));
        HXPos.PosData d = next(5);
        assertArrayEquals(DESede.DesPin("123456", pan, pinKey), d.pin);
        assertArrayEquals(rnd, d.pinRandom);
        reader.amount = "2500";
        assertEquals(0, pos.SendInputMoney((byte) 30, (byte) 0));
        assertEquals("2500", Util.BytesToString(next(6).money));
        reader.input = "HELLO1234";
        assertEquals(0, pos.SendUserInput((byte) 30, (byte) 0, (byte) 5, false, false, "请输入"));
        // A length limit of 5 cuts the typed "HELLO1234" down to "HELLO".
        assertEquals("HELLO", Util.BytesToString(next(7).userInput));
        assertEquals(0, pos.SendShowInfo((byte) 10, HXPos.DLG_SHOWINFO_KEYCLOSE, "欢迎使用"));
        assertEquals(0, next(0x0B).result);
        assertEquals("欢迎使用", reader.screen);
        assertEquals(0, pos.SendUpdateMainInterface(true, "主界面"));
        assertEquals(0, next(0x2C).result);
        assertEquals("主界面", reader.mainScreen);

        reader.card = new ReaderStandIn.Card(PAN, "2812", false);
        // The combined command sends a swipe, a PIN entry and an amount entry, and gets one reply
        // with command 9 that carries all three results.
        assertEquals(0, pos.SendZuHe(new OpPara[]{
                new OpPara((byte) 3, OpPara.NewSwipeCardOpParam((byte) 30, (byte) 0, null, true, false, false, null, (byte) 0, null)),
                new OpPara((byte) 5, OpPara.NewInputPassParam((byte) 30, (byte) 1, null, (byte) 0, null, null)),
                new OpPara((byte) 6, OpPara.NewInputMeonyParam((byte) 30, (byte) 0))}));
        d = next(9);
        assertEquals(PAN, Util.BytesToString(d.cardMingWen));
        assertArrayEquals(DESede.DesPin("123456", pan, pinKey), d.pin);
        assertEquals("2500", Util.BytesToString(d.money));

        int heard = reader.heard.size(); // what the SDK refuses to send
        // Each of these is refused locally with -1 or an error code: a 5-byte random, a
        // 13-character amount, a 7-byte PAN, a zero timeout, nine Chinese prompt characters, 64
        // characters of text, mode 5 with timeout 0, 33 Chinese main-screen characters, six
        // combined ops, op 4 and a null parameter.
        assertEquals(-1, pos.SendInputPass((byte) 30, (byte) 1, new byte[5], (byte) 0, null, null));
        assertEquals(-1, pos.SendInputPass((byte) 30, (byte) 1, null, (byte) 0, "1234567890123".getBytes(), null));
        assertEquals(-1, pos.SendInputPass((byte) 30, (byte) 1, null, (byte) 0, null, new byte[7]));
        assertEquals(-1, pos.SendInputMoney((byte) 0, (byte) 0));
        assertEquals(-1, pos.SendUserInput((byte) 30, (byte) 0, (byte) 5, false, false, "一二三四五六七八九"));
        assertEquals(-1, pos.SendShowInfo((byte) 10, (byte) 1, new String(new char[64]).replace('\0', 'a')));
        assertEquals(-1, pos.SendShowInfo((byte) 0, (byte) 5, "countdown"));
        assertEquals(-1, pos.SendUpdateMainInterface(true, new String(new char[33]).replace('\0', '字')));
        OpPara money = new OpPara((byte) 6, OpPara.NewInputMeonyParam((byte) 30, (byte) 0));
        assertEquals(-1, pos.SendZuHe(new OpPara[]{money, money, money, money, money, money}));
        assertEquals(HXPos.ERR_CMD_NOT_SURPPORT_IN_ZUHE, pos.SendZuHe(new OpPara[]{new OpPara((byte) 4, new byte[1])}));
        assertEquals(-1, pos.SendZuHe(new OpPara[]{new OpPara((byte) 6, null)}));
        assertEquals(heard, reader.heard.size());
    }

    @Test
    public void keysMacDesAndTmkUpdate() throws Exception {
        HXPos pos = connect();
        byte[] tmk = Util.HexToBin("11223344556677888877665544332211"), mac = Util.HexToBin("0102030405060708");
        // The TMK is sent with its 4-byte check appended, and the MAC key is then sent encrypted
        // under that TMK with the MAC key's own check.
        assertEquals(0, pos.SendSaveTMKInPos(cat(tmk, kcv(tmk)), 0));
        assertEquals(0, next(0x2D).result);
        assertEquals(0, pos.SendUpdateKey(1, cat(DESede.encrypt3(mac, tmk), kcv(mac)), 0, 0, 1));
        assertEquals(0, next(0x0F).result);

        ISO8583 p = new ISO8583(); // the reader's MAC over a packet, checked on the phone as TPos checks a host's
        p.AddGDBcd(3, "000000");
        p.AddGDBcd(11, "000123");
        p.AddBitMap(64);
        byte[] buf = p.GetBuf();
        // The MAC is computed over the packet bytes from offset 13 on, padded to a multiple of 8,
        // with key index makeKeyIndex(0, 0, 1).
        assertEquals(0, pos.SendCalMac(HXPos.makeKeyIndex(0, 0, 1), DESede.MacBufPad8(buf, 13, buf.length - 13)));
        // The reader's MAC becomes the field for bitmap 64, so TPos.CheckMac, given the same MAC
        // key, accepts the packet.
        p.AddBin(next(0x16).mac2);
        TPos.getObj().macKey = mac;
        assertTrue(TPos.getObj().CheckMac(p));
        buf = p.GetBuf();
        // Flipping one bit of byte 24 and parsing the bytes into a new packet makes the same check
        // fail.
        buf[24] ^= 1;
        ISO8583 q = new ISO8583();
        q.CopyData(buf, 0);
        assertFalse(TPos.getObj().CheckMac(q));

        byte[] data = Util.HexToBin("00112233445566778899AABBCCDDEEFF"), rnd = Util.HexToBin("0F0E0D0C0B0A0908");
        assertEquals(0, pos.SendDES(0, 1, null, data));
        // With no random value the data comes back encrypted under the MAC key, so DESede.decrypt
        // restores it.
        assertArrayEquals(data, DESede.decrypt(next(0x34).desData, mac));
        // With a random value, decrypting gives the data XORed with the random value; XORing again
        // recovers each of the 8 bytes.
        pos.SendDES(0, 1, rnd, Arrays.copyOf(data, 8));
        byte[] x = DESede.decrypt(next(0x34).desData, mac);
        for (int i = 0; i < 8; i++)
            assertEquals(data[i], (byte) (x[i] ^ rnd[i]));

        assertEquals(0, pos.SendUpdateTMK_GetRandom(0, 0));
        byte[] r = next(0x17).updateTMK_Random, tmk2 = Util.HexToBin("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
        // The new TMK goes encrypted under the old one, followed by the first 4 bytes of the
        // reader's random value encrypted under the new TMK.
        assertEquals(0, pos.SendUpdateTMK(0, 0, cat(DESede.encrypt3(tmk2, tmk), Arrays.copyOf(DESede.encrypt3(r, tmk2), 4))));
        assertEquals(0, next(0x18).result);
        pos.SendUpdateKey(1, cat(DESede.encrypt3(mac, tmk2), kcv(mac)), 0, 0, 2); // keys now come under the new TMK
        assertEquals(0, next(0x0F).result);

        // Refused without sending: first argument 2, second argument 6, a 7-byte random value,
        // null data, 12 bytes of data, and 256 bytes of data.
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendDES(2, 1, null, data));
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendDES(0, 6, null, data));
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendDES(0, 1, new byte[7], data));
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendDES(0, 1, null, null));
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendDES(0, 1, null, new byte[12]));
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendDES(0, 1, null, new byte[256]));
    }

    @Test
    public void terminalAndMerchantNumbers() throws Exception {
        HXPos pos = connect();
        assertEquals(0, pos.SendSaveMerchAndTermNo("123456789012345", "87654321", 0));
        assertEquals(0, next(0x11).result);
        // The first recorded 0x11 frame is 44 bytes long.
        assertEquals(2 + 1 + 1 + 21 + 1 + 18, reader.heard.stream().filter(h -> h[1] == 0x11).findFirst().get().length); // the two APDUs, nothing after
        assertEquals(0, pos.SendReadTermAndMerchNo(0, 0, 0));
        HXPos.PosData d = next(0x10);
        assertEquals("87654321", Util.BytesToString(d.TermNo));
        assertEquals("123456789012345", Util.BytesToString(d.MerchNo));

        int heard = reader.heard.size();
        // With the numbers swapped the call fails and HXPos.errMsg is set to the rule it broke; a
        // 7-digit terminal number fails the same way.
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendSaveMerchAndTermNo("12345678", "123456789012345", 0));
        assertEquals("终端号码必须是8位，商户号码必须是15位", HXPos.errMsg);
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendSaveMerchAndTermNo("123456789012345", "8765432", 0));
        assertEquals(heard, reader.heard.size());
    }

    @Test
    public void storageAndSettings() throws Exception {
        HXPos pos = connect();
        // Tag 0x26 comes back in userPDNo and tag 0x0A in userInput; SendReadData returns both
        // tags in one reply.
        assertEquals(0, pos.SendSaveGeneralData((byte) 0x26, "USER0001".getBytes()));
        assertEquals(0, next(0x2E).result);
        assertEquals(0, pos.SendSaveGeneralData((byte) 0x0A, "abc".getBytes()));
        assertEquals(0, next(0x2E).result);
        assertEquals(0, pos.SendReadGeneralData((byte) 0x26));
        assertEquals("USER0001", Util.BytesToString(next(0x2F).userPDNo));
        assertEquals(0, pos.SendReadData(new byte[]{0x0A, 0x26}));
        HXPos.PosData d = next(0x2F);
        assertEquals("abc", Util.BytesToString(d.userInput));
        assertEquals("USER0001", Util.BytesToString(d.userPDNo));
        // After SendClearFlashData(1), reading tag 0x0A gives ERR_READ_GEN_DATA_ERROR.
        assertEquals(0, pos.SendClearFlashData(1));
        assertEquals(0, next(0x30).result);
        pos.SendReadGeneralData((byte) 0x0A);
        assertEquals(HXPos.ERR_READ_GEN_DATA_ERROR, next(0x2F).result);

        PosPara.PosParams pm = new PosPara.PosParams();
        // The merchant number ends with a NUL byte; the 0x2A reply returns exactly pm.GetBuf().
        pm.MerchNo = "123456789012345\0".getBytes();
        assertEquals(0, pos.SendSavePosPara(pm));
        assertArrayEquals(pm.GetBuf(), next(0x2A).posPara);
        assertEquals(0, pos.SendUpdateHardNo("A1B2C3D4"));
        assertEquals(0, next(0x65).result);
        pos.SendReadNo();
        assertEquals("A1B2C3D4", Util.B2Hex(next(0x0E).hardNo));
        // The first array gives start offsets and the second the lengths, so the reply must equal
        // CRC32 over image[0x100, 0x300) followed by image[0x1000, 0x1010), as 8 uppercase hex
        // digits.
        assertEquals(0, pos.SendCalProgCRC(new int[]{0x100, 0x1000}, new int[]{0x200, 0x10}));
        CRC32 crc = new CRC32();
        crc.update(reader.image, 0x100, 0x200);
        crc.update(reader.image, 0x1000, 0x10);
        assertEquals(String.format("%08X", crc.getValue()), Util.B2Hex(next(0x36).progcrc));
        // Sent twice; the first reply is skipped, and the second's first yeepayData entry is "2".
        pos.SendCmd((byte) 0x3B);
        pos.SendCmd((byte) 0x3B);
        next(0x3B);
        assertEquals("2", next(0x3B).yeepayData.get(0));

        int heard = reader.heard.size();
        // 21 bytes of general data, and start and length arrays of different sizes, are both
        // refused without sending.
        assertEquals(-1, pos.SendSaveGeneralData((byte) 0x26, new byte[21]));
        assertEquals(-1, pos.SendCalProgCRC(new int[]{0}, new int[]{1, 2}));
        assertEquals(heard, reader.heard.size());
    }

    @Test
    public void printing() throws Exception {
        HXPos pos = connect();
        PrintTemplate pt = new PrintTemplate();
        pt.AddNewLine(1, 1, "商户名称:");
        pt.AddNewLine(3, 1, "一".repeat(24)); // the longest line a template takes
        assertEquals(0, pos.SendSavePrintTemplate(pt));
        assertEquals(0, next(0x0D).result);
        PrintLines pl = new PrintLines();
        pl.AddNewLine(1, 1, 0, "测试商户");
        pl.AddNewLine(2, 1, 2, "谢谢");
        assertEquals(0, pos.SendPrint(pl, 2));
        assertEquals(0, next(0x0C).result);
        assertEquals(Arrays.asList("商户名称:测试商户", "谢谢", "商户名称:测试商户", "谢谢"), reader.printed);
        reader.paperOut = true;
        pos.SendPrint(pl, 1);
        // With paperOut set, the print reply carries ERR_NO_PAPER.
        assertEquals(HXPos.ERR_NO_PAPER, next(0x0C).result);
        PrintTemplate all = new PrintTemplate(); // all 40 templates, each full
        for (int i = 0; i < 40; i++)
            all.AddNewLine(i, 1, "一".repeat(24));
        assertEquals(0, pos.SendSavePrintTemplate(all));
        assertEquals(0, next(0x0D).result);
        assertEquals(40, reader.templates.size());

        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendPrint(pl, 3));
        // Template number 40 is refused with HXPos.errMsg set, while numbers 0 to 39 were accepted
        // above.
        pt.AddNewLine(40, 1, "x");
        assertEquals(HXPos.CMD_ERR_PARAM_ERROR, pos.SendSavePrintTemplate(pt));
        assertEquals("模板编号越界", HXPos.errMsg);
    }

    @Test
    public void icCard() throws Exception {
        HXPos pos = connect();
        pos.SendICReset();
        // Without a card the reset fails with ERR_WRONG_IC_STATE; with an IC card the ATR starts
        // with 0x3B.
        assertEquals(HXPos.ERR_WRONG_IC_STATE, next(0x14).result); // no IC card inserted
        reader.card = new ReaderStandIn.Card(PAN, "2812", true);
        assertEquals(0, pos.SendICReset());
        assertEquals(0x3B, next(0x14).icReturnData[0]);
        // The select command returns FCI data that contains the AID and ends with status 9000.
        assertEquals(0, pos.SendICCmd(5, 0, Util.HexToBin("00A4040008A000000333010101")));
        String fci = Util.B2Hex(next(0x15).icReturnData);
        assertTrue(fci.contains("A000000333010101") && fci.endsWith("9000"));

        // GENERATE AC 1 asking for AAC: PBOC gets the card's answer and ends the deal itself
        assertEquals(0, pos.SendGenerateAC(Util.HexToBin("80AE00000401020304"), 9));
        // The reply carries the GENERATE AC answer, whose cid is 0x40, and field 55 with tag 4F
        // set to the selected AID.
        HXPos.PosData d = next(0x1F);
        assertEquals(0x40, PBOCUtil.ParseGenAC2(d.gen_ac2_retData).cid); // PBOC ends it with response code 00
        Map<String, byte[]> tags = new HashMap<>();
        PBOCUtil.parse2(d.field55, 0, tags);
        assertEquals("A000000333010101", Util.B2Hex(tags.get("4F")));
        // Ending the deal with "05" gives a GENERATE AC result whose cid is 0.
        assertEquals(0, pos.SendPBOCEndDeal(null, "05".getBytes()));
        assertEquals(0, PBOCUtil.ParseGenAC2(next(0x1F).gen_ac2_retData).cid);
    }
}
