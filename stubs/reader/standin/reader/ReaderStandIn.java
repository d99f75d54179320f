/* Stand-in for the POS card reader (a device that can't be had here): the reader's answers to the SDK's commands, shared by both links.
 * Every answer is computed from what the phone sent and from the state a test gives it (card, PIN, keys, paper...). Test scope. */
package standin.reader;

import com.syberex.sdk.DESede;
import com.syberex.sdk.Util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class ReaderStandIn {
    /** Where the reader's replies go: the link frames them with the command's sequence. */
    public interface Link {
        void reply(byte[] payload, int seq);
    }

    /** A card that the user swipes (magnetic) or inserts (IC); the IC card answers APDUs and GENERATE AC itself. */
    public static class Card {
        public String pan, expiry, track2, track3; // expiry YYMM
        public final boolean ic;
        public byte seqNo = 1;
        public byte[] key = Util.HexToBin("0123456789ABCDEFFEDCBA9876543210");
        int atc;

        public Card(String pan, String expiry, boolean ic) {
            this.pan = pan;
            this.expiry = expiry;
            this.ic = ic;
            track2 = pan + "=" + expiry + "2010000000";
            track3 = ic ? null : "99" + pan + "=15615600000000000000030000002140" + expiry + "0";
        }
    }

    static final Charset GBK = Charset.forName("GBK");
    static final byte[] AID = Util.HexToBin("A000000333010101");

    public String hardwareNo = "1234567890ABCDEF"; // hex digits, as SendUpdateHardNo sends it
    public String serialNo = "SN20261216";
    public volatile Card card;                     // null: no card is swiped or inserted
    public volatile String pin, amount, input;      // what the user keys; null: nothing (timeout)
    public boolean paperOut;
    public String termNo, merchNo, screen, mainScreen;
    public byte[] posParams;
    public final List<String> printed = new ArrayList<>();
    public final Map<Integer, byte[]> data = new HashMap<>(), keys = new HashMap<>(), tmk = new HashMap<>(), pboc = new HashMap<>();
    public final Map<Integer, String> yeepay = new HashMap<>(), templates = new HashMap<>();
    public final List<byte[]> heard = Collections.synchronizedList(new ArrayList<>());
    public final byte[] image = new byte[8192];      // its own program, for 0x36
    public int flowNoKey = 0;                        // DeviceParamter.DeviceParamFlowNo's ordinal
    public int posMacKey = 0x82;                     // key index of the MAC key for 8583 packets (TPos signs in to 0x81..0x83)
    public volatile Link link;                       // the link the last command came on
    public volatile int dropBlock = -1;              // a big-data block (0x31 0x32) it misses once; -1 none

    private byte[] last, tmkRandom, big;
    private boolean[] got;
    private String bigId;
    private int lastSeq, ownSeq = 0x10000, end, bigBlock, swipeId, swipeSeq;
    private volatile boolean swiping;

    public ReaderStandIn() {
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 31 + 7);
    }

    /** A command body [00][cmd][params...] arrived with sequence seq; answers go to link. */
    public synchronized void receive(byte[] body, int seq, Link link) {
        this.link = link;
        heard.add(body);
        byte[] r = answer(body[1] & 0xFF, body, seq, link);
        if (r != null)
            send(link, r, seq);
    }

    /** The reader sends a request of its own (e.g. 0x25 trade request, 0x28 8583 packet) with its own sequence. */
    public synchronized void request(byte[] payload) {
        link.reply(payload, ownSeq++);
    }

    /** The user at the reader starts a trade (1 balance, 0x22 purchase) with the card, PIN and amount given: request 0x25,
     * tracks encrypted with the track key (0x83) as desMode 1, the PIN block with the PIN key (0x81), a zero byte for no PIN. */
    public synchronized void trade(int type) {
        Card c = card;
        List<Object> f = new ArrayList<>(Arrays.asList(0x17, new byte[]{(byte) type}, 0x18, new byte[]{(byte) (c.ic ? 1 : 2)},
                0x04, track(c.track2, 1, 0x83), 0x0B, c.expiry.getBytes(), 0x03, (amount == null ? "0" : amount).getBytes(),
                0x02, pin == null ? new byte[1] : DESede.DesPin(pin, bcd(c.pan), keys.get(0x81))));
        if (c.track3 != null) f.addAll(Arrays.asList(0x05, track(c.track3, 1, 0x83)));
        request(payload(0x25, 0, f.toArray()));
    }

    private synchronized void send(Link l, byte[] p, int seq) {
        last = p;
        lastSeq = seq;
        l.reply(p, seq);
    }

    private byte[] answer(int cmd, byte[] b, int seq, Link l) {
        List<Object> f = new ArrayList<>();
        switch (cmd) {
            case 0x01: return payload(0x20, 0);
            case 0x20: case 0x68: return null;
            case 0x03:
                send(l, payload(3, 1), seq);
                swipe(b, seq, l);
                return null;
            case 0x05: case 0x06: case 0x07: return ans(cmd, op(cmd, b, 2, f), f);
            case 0x09: {
                int r = 0, p = 3;
                for (int i = 0; i < u(b[2]) && r == 0; i++, p = end)
                    r = op(b[p], b, p + 1, f);
                return ans(9, r, f);
            }
            case 0x0B: screen = new String(b, 5, u(b[4]), GBK); return payload(cmd, 0);
            case 0x2C: mainScreen = new String(b, 4, u(b[3]), GBK); return payload(cmd, 0);
            case 0x0C: return paperOut ? payload(cmd, 2) : print(b);
            case 0x0D:
                for (int i = 0, p = 5; i < u(b[4]); i++, p += 2 + u(b[p + 1]))
                    templates.put(u(b[p]) >> 2, new String(b, p + 2, u(b[p + 1]), GBK));
                return payload(cmd, 0);
            case 0x0E: return payload(cmd, 0, 0x08, Util.HexToBin(hardwareNo), 0x26, serialNo.getBytes());
            case 0x0F: return workKeys(b);
            case 0x10: return termNo == null ? payload(cmd, 17) : payload(cmd, 0, 0x0E, termNo.getBytes(), 0x0F, merchNo.getBytes());
            case 0x11:
                merchNo = new String(b, 4 + 6, 15);
                termNo = new String(b, 4 + u(b[3]) + 1 + 6, 8);
                return payload(cmd, 0);
            case 0x14: return card == null || !card.ic ? payload(cmd, 14) : payload(cmd, 0, 0x10, Util.HexToBin("3B6800000073C84000009000"));
            case 0x15: return card == null || !card.ic ? payload(cmd, 14) : payload(cmd, 0, 0x10, apdu(Arrays.copyOfRange(b, 5, 5 + u(b[4]))));
            case 0x16: return ans(cmd, mac(b, 2, f, 0x11), f);
            case 0x17:
                new SecureRandom().nextBytes(tmkRandom = new byte[8]);
                return payload(cmd, 0, 0x12, tmkRandom);
            case 0x18: {
                byte[] old = tmk.get((u(b[2]) >> 4) & 3), c = Arrays.copyOfRange(b, 4, 4 + u(b[3]));
                if (old == null || tmkRandom == null) return payload(cmd, 28);
                byte[] k = dec(Arrays.copyOf(c, 16), old);
                if (!Arrays.equals(Arrays.copyOf(enc(tmkRandom, k), 4), Arrays.copyOfRange(c, 16, 20))) return payload(cmd, 4);
                tmk.put((u(b[2]) >> 4) & 3, k);
                tmkRandom = null;
                return payload(cmd, 0);
            }
            case 0x1C: return genAC(b);
            case 0x1F: return endDeal(b);
            case 0x28: {
                byte[] k = keys.get(posMacKey);
                int n = u(b[2]) * 256 + u(b[3]);
                return k == null ? payload(0x27, 26) : payload(0x27, 0, 0x1A, DESede.CalPosMac(b, 4 + 13, n - 13 - 8, k));
            }
            case 0x2A:
                if (u(b[2]) * 256 + u(b[3]) > 0) posParams = Arrays.copyOfRange(b, 4, 4 + u(b[2]) * 256 + u(b[3]));
                return posParams == null ? payload(cmd, 17) : payload(cmd, 0, 0x1B, posParams);
            case 0x2D: {
                byte[] k = Arrays.copyOfRange(b, 4, 4 + u(b[3]));
                if (!Arrays.equals(kcv(k), Arrays.copyOfRange(b, 4 + k.length, 8 + k.length))) return payload(cmd, 4);
                tmk.put(u(b[2]), k);
                return payload(cmd, 0);
            }
            case 0x3A: {
                byte[] k = Arrays.copyOfRange(b, 4, 4 + u(b[3]));
                tmk.put(u(b[2]), k);
                return payload(cmd, 0, 0x50, kcv(k));
            }
            case 0x2E: {
                byte[] d = Arrays.copyOfRange(b, 5, 5 + u(b[3]) * 256 + u(b[4]));
                if (b[2] == 0x26) serialNo = new String(d);
                else data.put(u(b[2]), d);
                return payload(cmd, 0);
            }
            case 0x2F:
                for (byte n : b.length == 3 ? new byte[]{b[2]} : Arrays.copyOfRange(b, 3, 3 + u(b[2]))) {
                    byte[] v = n == 0x26 ? serialNo.getBytes() : data.get(u(n));
                    if (v == null) return payload(cmd, 17);
                    f.add((int) n);
                    f.add(v);
                }
                return payload(cmd, 0, f.toArray());
            case 0x30: data.clear(); templates.clear(); return payload(cmd, 0);
            case 0x31: return bigData(b);
            case 0x34: case 0x37: {
                byte[] k = keys.get(u(b[2]) << 6 | u(b[3]));
                int rl = u(b[4]);
                byte[] d = Arrays.copyOfRange(b, 6 + rl, 6 + rl + u(b[5 + rl]));
                for (int i = 0; rl == 8 && i < d.length; i++)
                    d[i] ^= b[5 + i % 8];
                return k == null ? payload(cmd, 26) : payload(cmd, 0, 0x2F, enc(d, k));
            }
            case 0x35:
                pboc.put(u(b[2]) << 8 | u(b[3]), Arrays.copyOfRange(b, 6, 6 + u(b[4]) * 256 + u(b[5])));
                return payload(cmd, 0);
            case 0x36: {
                CRC32 crc = new CRC32();
                for (int i = 0, p = 3; i < u(b[2]); i++, p += 8) {
                    int a = le(b, p), n = le(b, p + 4);
                    if (a < 0 || n < 0 || a + n > image.length) return payload(cmd, 19);
                    crc.update(image, a, n);
                }
                long v = crc.getValue();
                return payload(cmd, 0, 0x31, new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
            }
            case 0x38:
                if (u(b[2]) == 0xFF) yeepay.clear();
                for (int i = 0, p = 3; u(b[2]) != 0xFF && i < u(b[2]); i++, p += 2 + u(b[p + 1]))
                    yeepay.put(u(b[p]), new String(b, p + 2, u(b[p + 1]), GBK));
                return payload(cmd, 0);
            case 0x39:
                for (int i = 0; i < u(b[2]); i++)
                    if (yeepay.containsKey(u(b[3 + i]))) {
                        f.add(0x32 + u(b[3 + i]));
                        f.add(yeepay.get(u(b[3 + i])).getBytes(GBK));
                    }
                return payload(cmd, 0, f.toArray());
            case 0x3B: {
                String v = yeepay.get(flowNoKey);
                yeepay.put(flowNoKey, v = String.valueOf(v == null ? 1 : Integer.parseInt(v) + 1));
                return payload(cmd, 0, 0x32 + flowNoKey, v.getBytes());
            }
            case 0x65: hardwareNo = Util.BinToHex(b, 3, u(b[2])); return payload(cmd, 0);
            case 0x6A: if (last != null) send(l, last, lastSeq); return null;
            case 0x6B:
                if (swiping) {
                    swiping = false;
                    send(l, payload(3, 6), swipeSeq);
                }
                return null;
            case 0x02: case 0x29: return payload(cmd, 0);
            default: return payload(cmd, 18);
        }
    }

    /** One operation (alone or inside 0x09) at b[p..]; appends its fields, sets end, returns the result. */
    private int op(int type, byte[] b, int p, List<Object> f) {
        switch (type) {
            case 3: return cardFields(b, p, f);
            case 5: {
                byte[] k = keys.get(u(b[p + 1]));
                int rl = u(b[p + 2]), q = p + 3 + rl, ml = u(b[q + 1]);
                end = q + 2 + ml + 8;
                byte[] pan = Arrays.copyOfRange(b, q + 2 + ml, end);
                if (pin == null) return 5;
                if (k == null) return 26;
                if (Arrays.equals(pan, new byte[8]) && card != null) pan = bcd(card.pan);
                f.addAll(Arrays.asList(0x02, DESede.DesPin(pin, pan, k)));
                if (rl > 0) f.addAll(Arrays.asList(0x2E, Arrays.copyOfRange(b, p + 3, q)));
                return 0;
            }
            case 6:
                end = p + 2;
                if (amount == null) return 5;
                f.addAll(Arrays.asList(0x03, amount.getBytes()));
                return 0;
            case 7: {
                end = p + 6 + u(b[p + 5]);
                if (input == null) return 5;
                int max = u(b[p + 2]);
                f.addAll(Arrays.asList(0x0A, (max > 0 && input.length() > max ? input.substring(0, max) : input).getBytes(GBK)));
                return 0;
            }
            case 10: case 19: return mac(b, p, f, 0x0D);
            default: end = p; return 10;
        }
    }

    private int mac(byte[] b, int p, List<Object> f, int field) {
        byte[] k = keys.get(u(b[p]));
        end = p + 2 + u(b[p + 1]);
        if (k == null) return 26;
        f.addAll(Arrays.asList(field, DESede.CalPosMac(b, p + 2, u(b[p + 1]), k)));
        return 0;
    }

    /** The swipe's parameters at b[p..] (OpPara.NewSwipeCardOpParam) and the card's fields. */
    private int cardFields(byte[] b, int p, List<Object> f) {
        int key = u(b[p + 1]), rl = u(b[p + 2]), q = p + 3 + rl, ml = u(b[q + 3]);
        boolean plain = b[q] != 0, valid = b[q + 1] != 0;
        byte[] money = Arrays.copyOfRange(b, q + 4, q + 4 + ml);
        q += 4 + ml;
        int des = b[q];
        String time = new String(b, q + 1, 12);
        end = q + 15 + u(b[q + 14]);
        Card c = card;
        if (c == null) return 5;
        byte[] t2 = track(c.track2, des, key), t3 = c.track3 == null ? null : track(c.track3, des, key);
        if (t2 == null) return 26;
        f.addAll(Arrays.asList(0x18, new byte[]{(byte) (c.ic ? 1 : 2)}, 0x04, t2));
        if (t3 != null) f.addAll(Arrays.asList(0x05, t3));
        if (plain) f.addAll(Arrays.asList(0x01, c.pan.getBytes()));
        if (valid) f.addAll(Arrays.asList(0x0B, c.expiry.getBytes()));
        if (ml > 0) f.addAll(Arrays.asList(0x03, money));
        if (c.ic) {
            byte[] un = rl >= 4 ? Arrays.copyOfRange(b, p + 3, p + 7) : new byte[]{1, 2, 3, 4};
            byte[] amt = Util.formatBCD6Money(money), date = Util.HexToBin(time.substring(0, 6)), atc = {0, (byte) ++c.atc};
            f.addAll(Arrays.asList(0x14, cat(tlv("9F26", ac(c, amt, un, atc)), tlv("9F27", new byte[]{(byte) 0x80}),
                    tlv("9F10", Util.HexToBin("07010103A00000")), tlv("9F37", un), tlv("9F36", atc),
                    tlv("95", new byte[5]), tlv("9A", date), tlv("9C", new byte[1]), tlv("9F02", amt),
                    tlv("5F2A", Util.HexToBin("0156")), tlv("82", Util.HexToBin("7C00")), tlv("9F1A", Util.HexToBin("0156")),
                    tlv("9F03", new byte[6]), tlv("9F33", Util.HexToBin("E0E1C8")), tlv("4F", AID), tlv("5F34", new byte[]{c.seqNo})),
                    0x2D, new byte[]{c.seqNo}));
        }
        return 0;
    }

    /** [digit count][BCD, '=' as D, F-padded], encrypted with the track key as desMode asks (1/5 last 8 bytes, 2/4 all). */
    private byte[] track(String t, int des, int key) {
        String s = t.replace('=', 'D');
        byte[] d = Util.HexToBin(s.length() % 2 == 1 ? s + "F" : s), k = keys.get(key);
        if (des != 0 && k == null) return null;
        if (des == 2 || des == 4) d = enc(Arrays.copyOf(d, (d.length + 7) / 8 * 8), k);
        else if (des != 0) System.arraycopy(enc(Arrays.copyOfRange(d, d.length - 8, d.length), k), 0, d, d.length - 8, 8);
        return cat(new byte[]{(byte) t.length()}, d);
    }

    /** 0x03: result 1 went out; the card's fields follow once a card is given, result 5 after the timeout, 6 on 0x6B. */
    private void swipe(byte[] b, int seq, Link l) {
        int id = ++swipeId;
        long until = System.currentTimeMillis() + u(b[2]) * 1000L;
        swiping = true;
        swipeSeq = seq;
        new Thread(() -> {
            try {
                Thread.sleep(100);
                while (card == null && System.currentTimeMillis() < until && swiping)
                    Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (!swiping || id != swipeId) return;
                swiping = false;
                List<Object> f = new ArrayList<>();
                send(l, ans(3, cardFields(b, 2, f), f), seq);
            }
        }).start();
    }

    private byte[] print(byte[] b) {
        for (int page = 0; page < Math.max(1, u(b[2])); page++)
            for (int i = 0, p = 6; i < u(b[5]); i++, p += 3 + u(b[p + 2])) {
                String t = templates.get(u(b[p + 1]) >> 2);
                printed.add((t == null ? "" : t) + new String(b, p + 3, u(b[p + 2]) - 1, GBK));
            }
        return payload(0x0C, 0);
    }

    /** Work keys come encrypted under TMK 0, each with a 4-byte check value; 12-byte entries for type 1, else 20. */
    private byte[] workKeys(byte[] b) {
        byte[] m = tmk.get(0);
        if (m == null) return payload(0x0F, 28);
        int size = b[3] == 1 ? 12 : 20;
        for (int i = 0, p = 4; p + size <= b.length; i++, p += size) {
            byte[] k = dec(Arrays.copyOfRange(b, p, p + size - 4), m), chk = Arrays.copyOfRange(b, p + size - 4, p + size);
            if (!Arrays.equals(kcv(k), chk)) k = Arrays.copyOf(k, 8);
            if (!Arrays.equals(kcv(k), chk)) return payload(0x0F, 4);
            keys.put(u(b[2]) + i, k);
        }
        return payload(0x0F, 0);
    }

    /** The IC card's APDUs: SELECT, READ RECORD, GET DATA ATC; others 6D00. */
    private byte[] apdu(byte[] a) {
        Card c = card;
        if (a[1] == (byte) 0xA4) return cat(tlv("6F", cat(tlv("84", AID), tlv("A5", tlv("50", "PBOC DEBIT".getBytes())))), Util.HexToBin("9000"));
        if (a[1] == (byte) 0xB2) return cat(tlv("70", cat(tlv("57", Util.HexToBin((c.track2 + (c.track2.length() % 2 == 1 ? "F" : "")).replace('=', 'D'))),
                tlv("5A", bcd(c.pan)), tlv("5F24", Util.HexToBin(c.expiry + "31")), tlv("5F34", new byte[]{c.seqNo}))), Util.HexToBin("9000"));
        if (a[1] == (byte) 0xCA && a[2] == (byte) 0x9F && a[3] == 0x36) return cat(tlv("9F36", new byte[]{0, (byte) c.atc}), Util.HexToBin("9000"));
        return Util.HexToBin("6D00");
    }

    /** 0x1C: GENERATE AC 1 [len][80 AE P1 00 Lc data]; the card grants the cryptogram P1 asks for. */
    private byte[] genAC(byte[] b) {
        Card c = card;
        if (c == null || !c.ic) return payload(0x1C, 14);
        byte[] a = Arrays.copyOfRange(b, 3, 3 + u(b[2])), atc = {0, (byte) ++c.atc};
        byte cid = (byte) (a[2] & 0xC0);
        byte[] r = cat(new byte[]{cid}, atc, ac(c, Arrays.copyOfRange(a, 5, a.length), atc), Util.HexToBin("07010103A00000"));
        return payload(0x1C, 0, 0x13, cat(new byte[]{(byte) 0x80, (byte) r.length}, r));
    }

    /** 0x1F: [f55 len][f55][f39]; GENERATE AC 2 gives TC when the host answered 00, else AAC. */
    private byte[] endDeal(byte[] b) {
        Card c = card;
        if (c == null || !c.ic) return payload(0x1F, 14);
        int p = 3 + u(b[2]);
        byte[] f39 = b.length >= p + 2 ? Arrays.copyOfRange(b, p, p + 2) : new byte[0], atc = {0, (byte) c.atc};
        byte cid = (byte) (Arrays.equals(f39, "00".getBytes()) ? 0x40 : 0);
        byte[] r = cat(new byte[]{cid}, atc, ac(c, f39, atc), new byte[]{0, 1, 1}, Util.HexToBin("03A00000"), new byte[]{1, 0});
        byte[] f55 = cat(tlv("4F", AID), tlv("95", new byte[5]), tlv("9B", Util.HexToBin("E800")),
                tlv("50", "PBOC DEBIT".getBytes()), tlv("9F12", "PBOC".getBytes()));
        return payload(0x1F, 0, 0x15, cat(new byte[]{(byte) r.length}, r), 0x14, f55);
    }

    /** 0x31 big data: '1' offer, 0x32 blocks, '3' status (22 bitmap, 23 ID, 24 column XOR), '4'/'5' commit. */
    private byte[] bigData(byte[] b) {
        if (b[2] == '1') {
            String h = new String(b, 3, b.length - 3);
            big = new byte[Integer.parseInt(h.substring(0, 6))];
            bigId = h.substring(6, 14);
            bigBlock = Integer.parseInt(h.substring(14, 17));
            got = new boolean[(big.length + bigBlock - 1) / bigBlock];
            return payload(0x31, 1);
        }
        if (b[2] == 0x32) {
            int no = u(b[3]) * 256 + u(b[4]);
            if (no == dropBlock) dropBlock = -1;
            else if (big != null && no < got.length) {
                System.arraycopy(b, 7, big, no * bigBlock, u(b[5]) * 256 + u(b[6]));
                got[no] = true;
            }
            return null;
        }
        if (b[2] == '3') {
            if (big == null) return payload(0x31, 31);
            byte[] map = new byte[(got.length + 7) / 8], x = new byte[8];
            for (int i = 0; i < got.length; i++)
                if (got[i]) map[i / 8] |= 0x80 >> (i % 8);
            for (int i = 0; i < big.length; i++)
                x[i % 8] ^= big[i];
            return payload(0x31, 0, 0x22, map, 0x23, bigId.getBytes(), 0x24, x);
        }
        return payload(0x31, 0);
    }

    private static byte[] ans(int cmd, int r, List<Object> f) {
        return r == 0 ? payload(cmd, 0, f.toArray()) : payload(cmd, r);
    }

    private static byte[] ac(Card c, byte[]... parts) {
        return DESede.encrypt3(DESede.MacBufPad8(cat(parts), 0, cat(parts).length), c.key);
    }

    static byte[] enc(byte[] d, byte[] k) {
        return k.length == 8 ? DESede.encrypt(d, k) : DESede.encrypt3(d, k);
    }

    static byte[] dec(byte[] d, byte[] k) {
        return k.length == 8 ? DESede.decrypt(d, k) : DESede.decrypt3(d, k);
    }

    /** Check value: the first 4 bytes of eight zeros encrypted with the key. */
    public static byte[] kcv(byte[] k) {
        return Arrays.copyOf(enc(new byte[8], k), 4);
    }

    static byte[] bcd(String digits) {
        return Util.HexToBin(digits.length() % 2 == 1 ? digits + "F" : digits);
    }

    static byte[] tlv(String tag, byte[] v) {
        return cat(Util.HexToBin(tag), new byte[]{(byte) v.length}, v);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static int u(byte b) {
        return b & 0xFF;
    }

    static int le(byte[] b, int p) {
        return u(b[p]) | u(b[p + 1]) << 8 | u(b[p + 2]) << 16 | u(b[p + 3]) << 24;
    }

    /** [00][cmd][result][n]{type len value}; fields given as type, value pairs. */
    public static byte[] payload(int cmd, int result, Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(cmd);
        out.write(result);
        out.write(fields.length / 2);
        for (int i = 0; i < fields.length; i += 2) {
            int type = (Integer) fields[i];
            byte[] v = (byte[]) fields[i + 1];
            out.write(type);
            if (type == 0x1B)
                out.write(v.length >> 8);
            out.write(v.length & 0xFF);
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }
}
