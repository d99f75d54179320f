/* Stand-in for the acquirer's bank host (POSP), which can't be had here: a TCP server on 127.0.0.1
 * that reads one ISO 8583 message per connection as the SDK's ISO8583/PosPak/Tcp build it and
 * answers from what it was sent (sign-in keys, IC parameter tables, balance, purchase, echo).
 * Test scope; the SDK is pointed at it with HXPos.setPosP("127.0.0.1", port()). */
package standin.posp;

import com.syberex.sdk.DESede;
import com.syberex.sdk.ISO8583;
import com.syberex.sdk.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PospStandIn implements AutoCloseable {
    static final SecureRandom RND = new SecureRandom();
    /** Fixed field sizes in bytes; 2/35 carry a 1-byte digit count, 36/60 a 2-byte one, 54/55/62/63 a 2-byte byte count. */
    static final int[] FIXED = new int[65];
    static {
        int[] f = {3, 3, 4, 6, 11, 3, 12, 3, 13, 2, 14, 2, 22, 2, 23, 2, 25, 1, 26, 1, 37, 12, 38, 6,
                39, 2, 41, 8, 42, 15, 49, 3, 52, 8, 53, 8, 64, 8};
        for (int i = 0; i < f.length; i += 2)
            FIXED[f[i]] = f[i + 1];
    }

    final ServerSocket server;
    final byte[] tmk;
    /** Working keys the host issued at the last sign-in (PIN and track 16 bytes, MAC 8). */
    public volatile byte[] pinKey, macKey, trkKey;
    public volatile String batch = "000123";
    /** The account's balance in cents, below 0 when in debit (sign D in field 54); a purchase takes its amount off it, or is refused with 51. */
    public volatile long balance = 123456;
    /** Set: 0200 is answered with this 39 code (else A0 for a wrong MAC, 51 for too little money, 00). */
    public volatile String refuse;
    /** Set: requests are read and the connection closed without an answer. */
    public volatile boolean silent;
    /** Set: the same for sales (0200) alone. */
    public volatile boolean silentSale;
    /** Set: each answer goes out in two TCP segments, 50 ms apart. */
    public volatile boolean split;
    /** The last request it read. */
    public volatile byte[] last;
    /** Set: the check values of the issued keys and the MACs it sends are spoilt. */
    public volatile boolean spoil;
    /** How many CA-key index entries one answer carries. */
    public volatile int page = 2;
    /** The IC parameter tables it holds: each entry is the TLVs of one CA key or one AID. */
    public final List<byte[]> caKeys = new ArrayList<byte[]>(), aids = new ArrayList<byte[]>();
    /** Each request, as message type and field 60.3 ("0800 004") or processing code ("0200 310000"). */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    public PospStandIn(byte[] tmk) throws IOException {
        this.tmk = tmk;
        signIn();
        caKeys.add(caKey("A000000333", 1, 128));
        caKeys.add(caKey("A000000333", 2, 176));
        caKeys.add(caKey("A000000003", 9, 248));
        aids.add(aid("A000000333010101", "0020", "000000100000"));
        aids.add(aid("A0000000031010", "008C", "000000050000"));
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "posp-standin");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                int len = in.readUnsignedShort();
                byte[] req = new byte[2 + len];
                req[1] = (byte) len;
                req[0] = (byte) (len >> 8);
                in.readFully(req, 2, len);
                byte[] ans = answer(last = req);
                int part = split ? ans.length / 2 : ans.length;
                if (!silent && !(silentSale && req[13] == 2 && req[14] == 0)) {
                    s.getOutputStream().write(ans, 0, part);
                    Thread.sleep(split ? 50 : 0);
                    s.getOutputStream().write(ans, part, ans.length - part);
                }
            } catch (Exception e) {
                // closed, or a message it can't read: next connection
            }
        }
    }

    /** The message's fields by number, each with its length prefix. */
    public static Map<Integer, byte[]> fields(byte[] m) {
        Map<Integer, byte[]> f = new TreeMap<Integer, byte[]>();
        int pos = 23;
        for (int n = 2; n <= 64; n++) {
            if ((m[15 + (n - 1) / 8] & (0x80 >> ((n - 1) % 8))) == 0)
                continue;
            int l;
            if (n == 2 || n == 35)
                l = 1 + (bcd(m[pos]) + 1) / 2;
            else if (n == 36 || n == 60)
                l = 2 + ((m[pos] & 0xFF) * 100 + bcd(m[pos + 1]) + 1) / 2;
            else if (n == 54 || n == 55 || n == 62 || n == 63)
                l = 2 + (m[pos] & 0xFF) * 100 + bcd(m[pos + 1]);
            else
                l = FIXED[n];
            f.put(n, Arrays.copyOfRange(m, pos, pos + l));
            pos += l;
        }
        return f;
    }

    static int bcd(byte b) {
        return (b >> 4 & 0xF) * 10 + (b & 0xF);
    }

    byte[] answer(byte[] req) {
        Map<Integer, byte[]> in = fields(req);
        Map<Integer, byte[]> out = new TreeMap<Integer, byte[]>();
        String type = Util.BinToHex(req, 13, 2);
        String f60 = in.containsKey(60) ? Util.B2Hex(in.get(60)) : "";
        String code = type.equals("0200") ? Util.B2Hex(in.get(3)) : f60.substring(12, 16);
        seen.add(type + " " + code.substring(0, code.length() == 4 ? 3 : 6));
        for (int n : new int[]{2, 3, 4, 11, 14, 23, 41, 42, 60})
            if (in.containsKey(n))
                out.put(n, in.get(n));
        String r = "00";
        byte[] f62 = null;
        if (code.equals("0040")) {
            signIn();
            out.put(60, Util.HexToBin("001100" + batch + "0040"));
            f62 = cat(enc(pinKey), check(pinKey), enc(macKey), new byte[8], check(macKey), enc(trkKey), check(trkKey));
        } else if (code.equals("3720")) {
            int from = Integer.parseInt(new String(in.get(62), 3, 2));
            int to = Math.min(caKeys.size(), from + page);
            f62 = new byte[]{(byte) (to < caKeys.size() ? '2' : from > 0 ? '3' : '1')};
            for (byte[] k : caKeys.subList(from, to))
                f62 = cat(f62, tlv(0x9F06, find(k, 0x9F06)), tlv(0x9F22, find(k, 0x9F22)), tlv(0xDF05, find(k, 0xDF05)));
        } else if (code.equals("3700") || code.equals("3800")) {
            byte[] q = Arrays.copyOfRange(in.get(62), 2, in.get(62).length);
            for (byte[] e : code.equals("3700") ? caKeys : aids)
                if (Arrays.equals(find(e, 0x9F06), find(q, 0x9F06))
                        && (code.equals("3800") || Arrays.equals(find(e, 0x9F22), find(q, 0x9F22))))
                    f62 = cat(new byte[]{'1'}, e);
            if (f62 == null)
                r = "25";
        } else if (code.equals("3820")) {
            f62 = new byte[]{'1'};
            for (byte[] a : aids)
                f62 = cat(f62, tlv(0x9F06, find(a, 0x9F06)));
        } else if (type.equals("0200")) {
            long amount = in.containsKey(4) ? Long.parseLong(Util.B2Hex(in.get(4))) : 0;
            byte[] mac = DESede.CalPosMac(req, 13, req.length - 21, macKey);
            r = refuse != null ? refuse : !Arrays.equals(mac, in.get(64)) ? "A0" : amount > Math.max(balance, 0) ? "51" : "00";
            if (r.equals("00"))
                balance -= amount;
            out.put(12, Util.HexToBin(String.format("%tH%<tM%<tS", System.currentTimeMillis())));
            out.put(13, Util.HexToBin(String.format("%tm%<td", System.currentTimeMillis())));
            out.put(37, String.format("%06d%s", seen.size(), Util.B2Hex(in.get(11))).getBytes());
            if (code.equals("310000") && r.equals("00"))
                out.put(54, cat(new byte[]{0, 0x20}, String.format("1002156%s%012d", balance < 0 ? "D" : "C", Math.abs(balance)).getBytes()));
            if (in.containsKey(55))
                out.put(55, cat(new byte[]{0, 4}, tlv(0x8A, r.getBytes())));
            out.put(64, new byte[8]);
        }
        out.put(39, r.getBytes());
        if (f62 != null)
            out.put(62, cat(Util.HexToBin(String.format("%04d", f62.length)), f62));
        ISO8583 p = new ISO8583();
        for (Map.Entry<Integer, byte[]> e : out.entrySet())
            p.AddGDBin(e.getKey(), e.getValue());
        byte[] b = p.GetBuf();
        System.arraycopy(req, 2, b, 2, 13);
        System.arraycopy(req, 5, b, 3, 2);
        System.arraycopy(req, 3, b, 5, 2);
        b[14] |= 0x10;
        if (out.containsKey(64)) {
            byte[] mac = DESede.CalPosMac(b, 13, b.length - 21, macKey);
            mac[0] ^= spoil ? 1 : 0;
            System.arraycopy(mac, 0, b, b.length - 8, 8);
        }
        return b;
    }

    /** A sign-in issues new working keys. */
    void signIn() {
        pinKey = random(16);
        macKey = random(8);
        trkKey = random(16);
    }

    byte[] enc(byte[] key) {
        return DESede.encrypt3(key, tmk);
    }

    /** Check value: the first 4 bytes of zeros encrypted under the key. */
    byte[] check(byte[] key) {
        byte[] c = key.length == 8 ? DESede.encrypt(new byte[8], key) : DESede.encrypt3(new byte[8], key);
        c[0] ^= spoil ? 1 : 0;
        return Arrays.copyOf(c, 4);
    }

    static byte[] caKey(String rid, int index, int modLen) {
        byte[] mod = random(modLen);
        mod[0] |= 0x80;
        byte[] head = cat(Util.HexToBin(rid), new byte[]{(byte) index});
        return cat(tlv(0x9F06, Util.HexToBin(rid)), tlv(0x9F22, new byte[]{(byte) index}),
                tlv(0xDF05, "20301231".getBytes()), tlv(0xDF06, new byte[]{1}), tlv(0xDF07, new byte[]{1}),
                tlv(0xDF02, mod), tlv(0xDF04, new byte[]{3}),
                tlv(0xDF03, DESede.SHA1(cat(head, mod, new byte[]{3}), 0, head.length + modLen + 1)));
    }

    static byte[] aid(String aid, String appVer, String floor) {
        return cat(tlv(0x9F06, Util.HexToBin(aid)), tlv(0xDF01, new byte[]{0}), tlv(0x9F08, Util.HexToBin(appVer)),
                tlv(0x9F1B, Util.HexToBin("00000000")), tlv(0xDF19, Util.HexToBin(floor)));
    }

    /** A primitive TLV with a one- or two-byte tag. */
    public static byte[] tlv(int tag, byte[] v) {
        byte[] t = tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        byte[] l = v.length > 127 ? new byte[]{(byte) 0x81, (byte) v.length} : new byte[]{(byte) v.length};
        return cat(t, l, v);
    }

    /** The value of tag among primitive TLVs, or null. */
    public static byte[] find(byte[] tlvs, int tag) {
        for (int p = 0; p < tlvs.length; ) {
            int t = tlvs[p++] & 0xFF;
            if ((t & 0x1F) == 0x1F)
                t = t << 8 | tlvs[p++] & 0xFF;
            int l = tlvs[p++] & 0xFF;
            if (l == 0x81)
                l = tlvs[p++] & 0xFF;
            if (t == tag)
                return Arrays.copyOfRange(tlvs, p, p + l);
            p += l;
        }
        return null;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts)
            o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
