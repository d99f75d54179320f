package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.posp.PospStandIn.cat;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.syberex.sdk.listener.PosEvent;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.reader.BluetoothReader;
import standin.reader.ReaderStandIn;

/** Offline data authentication (DDA) and terminal action analysis of an IC card, from the reader's 0x19 and 0x1B packets
 * to the GENERATE AC that the reader is asked to send. CA key 1024 bits (e 3), issuer 768 (e 65537), card 512 (e 65537). */
@RunWith(RobolectricTestRunner.class)
public class PbocAuthAndActionAnalysisTest {
    public static class App extends Activity implements PosEvent {
        volatile boolean connected, ended;
        public void onRecvData(int cmd, byte[] data) { ended |= data[1] == 0x1F; }
        public void OnLogInfo(String s) { }
        public void OnPosConnect(boolean c) { connected = c; }
    }

    static final String PAN = "6228480012345678", AID = "A000000333010101", E65537 = "010001", UN = "11223344";
    static final Random RND = new Random(7);
    static final BigInteger[] CA = rsa(1024, 3), ISS = rsa(768, 65537), ICC = rsa(512, 65537);

    final ReaderStandIn reader = new ReaderStandIn();
    App app;

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(App.class).setup().get();
        HXPos.init2(app, app, HXPos.MODE_BLUE);
        BluetoothReader bt = new BluetoothReader(reader);
        reader.card = new ReaderStandIn.Card(PAN, "9912", true);
        assertTrue(HXPos.getObj().ConnBlueWithMacAddr(bt.device.getAddress()));
        until(() -> app.connected && HXPos.getObj().isDeviceConnected());
        // the CA key and the AID's parameters as a parameter download saves them; the SDK reads them back
        save("pboc_cert8383342kdk", "A00000033380", "9F0605A0000003339F220180DF05083230393931323331DF060101DF070101DF028180"
                + hex(fixed(CA[0], 128)) + "DF040103");
        save("pboc_aid8383342kdk", AID, "9F0608" + AID + "9F08020020DF11050000000000" + "9F1B0400005000");
        assertTrue(HXPos.getObj().ReadICParam(app));
    }

    @After
    public void tearDown() {
        HXPos.setCommMode(1);
        HXPos.getObj().close();
    }

    @Test
    public void cardWithExponent65537KeysPassesDdaAndIsSentOnline() throws Exception {
        byte[] genAc = run(true);
        assertEquals("0000000000", hex(PBOC.getObj().getTVR())); // DDA passed, nothing else amiss
        assertEquals(0x80, PBOC.getObj().getTSI()[0] & 0x80);      // offline data authentication was performed
        // GENERATE AC asking for an ARQC (P1 80), CDOL1 data: amount, TVR, unpredictable number
        assertEquals("001C14" + "80AE80000F" + "000000001000" + "0000000000" + UN, hex(genAc));
    }

    @Test
    public void cardWithout9F46FailsDdaAndIsDeclinedOnTheBitSharedWithItsIacDenial() throws Exception {
        PBOC.getObj().RCode = null;
        byte[] genAc = run(false);
        // ICC data missing + offline DDA failed; its IAC-denial 08 00 00 00 00 shares the DDA bit: offline decline
        assertEquals("2800000000", hex(PBOC.getObj().getTVR()));
        assertEquals("Z1", PBOC.getObj().RCode);
        assertEquals("001C14" + "80AE00000F" + "000000001000" + "2800000000" + UN, hex(genAc));
    }

    /** The reader hands over the card's records (two 0x19 packets) and its INTERNAL AUTHENTICATE answer (0x1B);
     * returns the GENERATE AC command that the reader was then sent. */
    byte[] run(boolean with9F46) throws Exception {
        byte[] pan = Util.HexToBin(PAN), issN = fixed(ISS[0], 96), iccN = fixed(ICC[0], 64);
        byte[] aip = Util.HexToBin("7C00"), exp = Util.HexToBin(E65537);
        byte[] staticRec = cat(tlv("5A", pan), tlv("5F24", h("991231")), tlv("5F25", h("100101")), tlv("5F28", h("0156")),
                tlv("9F07", h("FF00")), tlv("9F0E", h("0800000000")), tlv("8C", h("9F02069505" + "9F3704")),
                tlv("9F1F", bb(80))); // a record of over 127 bytes: its length takes two bytes (81 xx)
        // issuer public key certificate, signed with the CA key: 92 of its 96 key bytes, the rest in 92
        byte[] iss = cat(h("6A02622848FF1299000001010160" + "03"), Arrays.copyOf(issN, 92));
        byte[] issRem = Arrays.copyOfRange(issN, 92, 96);
        byte[] issCert = sign(cat(iss, sha(Arrays.copyOfRange(iss, 1, iss.length), issRem, exp), h("BC")), CA);
        // ICC public key certificate, signed with the issuer key: 54 of the card's 64 key bytes, the rest in 9F48
        byte[] icc = cat(h("6A04" + PAN + "FFFF" + "1299000001010140" + "03"), Arrays.copyOf(iccN, 54));
        byte[] iccRem = Arrays.copyOfRange(iccN, 54, 64);
        byte[] iccCert = sign(cat(icc, sha(Arrays.copyOfRange(icc, 1, icc.length), iccRem, exp, staticRec, aip), h("BC")), ISS);
        // signed dynamic data over the terminal's unpredictable number
        byte[] dyn = cat(h("6A050109" + "080102030405060708"), bb(30));
        byte[] sdad = sign(cat(dyn, sha(Arrays.copyOfRange(dyn, 1, dyn.length), h(UN)), h("BC")), ICC);

        byte[] certs = cat(rec(0, tpl(cat(tlv("8F", h("80")), tlv("90", issCert), tlv("92", issRem), tlv("9F32", exp)))),
                rec(0, tpl(cat(with9F46 ? tlv("9F46", iccCert) : new byte[0], tlv("9F47", exp), tlv("9F48", iccRem)))));
        byte[] rest = cat(rec(1, tpl(staticRec)),
                rec(0, cat(tlv("82", aip), tlv("4F", h(AID)), tlv("9F02", h("000000001000")), tlv("9F37", h(UN)))));
        reader.heard.clear();
        PBOC.getObj().AddICData(packet(1, certs));
        PBOC.getObj().AddICData(packet(2, rest));
        PBOC.getObj().AddInternalAuthData(cat(h("001B"), new byte[]{(byte) sdad.length}, sdad));
        byte[][] g = {null};
        until(() -> {
            for (byte[] b : reader.heard.toArray(new byte[0][]))
                g[0] = b[1] == 0x1C ? b : g[0];
            return g[0] != null;
        });
        // the phone takes the card's answer (an ARQC kept as 9F27, or an AAC that ends the deal) before the link closes
        until(() -> PBOC.getObj().tlvICCardDataMap.containsKey("9F27") || app.ended);
        return g[0];
    }

    void save(String file, String key, String tlvs) {
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().putInt("cnt", 1).putString("key0", key)
                .putString("data0", tlvs).commit();
    }

    /** RSA key {n, d} of exactly bits bits with public exponent e. */
    static BigInteger[] rsa(int bits, int e) {
        BigInteger be = BigInteger.valueOf(e);
        while (true) {
            BigInteger p = BigInteger.probablePrime(bits / 2, RND), q = BigInteger.probablePrime(bits / 2, RND);
            BigInteger n = p.multiply(q), phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
            if (n.bitLength() == bits && phi.gcd(be).equals(BigInteger.ONE))
                return new BigInteger[]{n, be.modInverse(phi)};
        }
    }

    static byte[] sign(byte[] m, BigInteger[] key) {
        return fixed(new BigInteger(1, m).modPow(key[1], key[0]), m.length);
    }

    static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        return Arrays.copyOfRange(b, b.length - len, b.length);
    }

    static byte[] sha(byte[]... parts) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(cat(parts));
    }

    /** A record as the reader sends it: 2-byte header, high nibble 1 for static-authentication data, low 12 bits length. */
    static byte[] rec(int flag, byte[] r) {
        return cat(new byte[]{(byte) (flag << 4 | r.length >> 8), (byte) r.length}, r);
    }

    /** 0x19 packet n: 00 19 n len(2) data, then 2 trailing bytes. */
    static byte[] packet(int n, byte[] data) {
        return cat(new byte[]{0, 0x19, (byte) n, (byte) (data.length >> 8), (byte) data.length}, data, new byte[2]);
    }

    static byte[] tpl(byte[] v) {
        return tlv("70", v);
    }

    static byte[] tlv(String tag, byte[] v) {
        byte[] len = v.length < 128 ? new byte[]{(byte) v.length} : new byte[]{(byte) 0x81, (byte) v.length};
        return cat(h(tag), len, v);
    }

    static byte[] bb(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xBB);
        return b;
    }

    static byte[] h(String s) {
        return Util.HexToBin(s);
    }

    static String hex(byte[] b) {
        return Util.B2Hex(b).toUpperCase();
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
