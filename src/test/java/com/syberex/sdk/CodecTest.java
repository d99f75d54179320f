/*
 * Checks the SDK's byte-level codecs one step at a time against fixed inputs: Util's hex,
 * BCD-money and GBK conversions, the parameter blocks OpPara builds for the reader, HXPos.Parse on
 * built and hand-made replies, and an ISO8583 message packed and then parsed back. The tests share
 * no state and may run in any order.
 */
package com.syberex.sdk;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.reader.ReaderStandIn;

/** The byte rules that every job rests on: hex, BCD money, GBK text, reply parsing, ISO 8583. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void utilHexMoneyAndText() throws Exception {
        byte[] b = {0x0A, (byte) 0xD3, 0x00, (byte) 0xFF};
        assertEquals("0AD300FF", Util.B2Hex(b));
        assertEquals("D300", Util.BinToHex(b, 1, 2));
        assertArrayEquals(b, Util.HexToBin("0ad300Ff"));
        // Three hex digits give one byte, so a lone last digit makes no byte.
        assertEquals(1, Util.HexToBin("123").length);
        assertEquals(255, Util.UnB((byte) 0xFF));
        // Digits are right-aligned into six BCD bytes, so "1234" fills only the last two and
        // twelve nines fill all six.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x12, 0x34}, Util.formatBCD6Money("1234".getBytes()));
        assertArrayEquals(Util.HexToBin("999999999999"), Util.formatBCD6Money("999999999999".getBytes()));
        byte[] gbk = "测试".getBytes("GBK");
        assertEquals("测试", Util.BytesToString(gbk));
        // Each of these GBK characters takes two bytes, so offset 2, length 2 picks out the second
        // one.
        assertEquals("试", Util.BytesToString(gbk, 2, 2));
        assertEquals("", Util.BytesToString(null));
    }

    @Test
    public void readerParametersTakeNullsAndTheirWholeAppendData() throws Exception {
        // A null data argument still costs a length byte of zero at the end of the block.
        assertArrayEquals(new byte[]{3, 0}, OpPara.NewCalMac((byte) 3, null));
        assertArrayEquals(new byte[]{30, 0, 5, 0, 1, 0}, OpPara.NewUserInputParam((byte) 30, (byte) 0, (byte) 5, false, true, null));
        String append = "AB".repeat(100); // the 100 bytes it makes room for
        byte[] p = OpPara.NewSwipeCardOpParam((byte) 30, (byte) 0, new byte[8], true, true, true, "1234".getBytes(), (byte) 0, append);
        // 200 hex digits become 100 bytes, preceded by a length byte of 100.
        assertEquals(100, p[p.length - 101]);
        assertEquals(append, Util.B2Hex(java.util.Arrays.copyOfRange(p, p.length - 100, p.length)));
    }

    @Test
    public void parseReplyFieldsAndErrorLayout() throws Exception {
        byte[] reply = ReaderStandIn.payload(0x03, 0,
                0x01, "6222020000000001".getBytes(), 0x0B, "2812".getBytes(),
                0x04, new byte[]{22, 0x62, 0x22}, 0x18, new byte[]{4},
                0x1B, new byte[300], 0x35, "商户".getBytes("GBK"));
        HXPos.PosData d = HXPos.Parse(reply);
        assertEquals(3, d.cmdType);
        assertEquals(0, d.result);
        assertEquals("6222020000000001", Util.BytesToString(d.cardMingWen));
        assertEquals("2812", Util.BytesToString(d.cardValidDate));
        assertArrayEquals(new byte[]{22, 0x62, 0x22}, d.cd2);
        assertEquals(4, d.cardType[0]);
        // At 300 bytes this field is longer than one length byte can count.
        assertEquals(300, d.posPara.length);
        assertEquals("商户", d.yeepayData.get(3));

        byte[] err = {0, 0x05, 0x16, 3, 'b', 'a', 'd'};
        HXPos.PosData e = HXPos.Parse(err);
        assertEquals("bad", new String(e.errinfo));
        assertNull(e.pin);
        // A declared length of 9 with one byte left makes Parse return null instead of a short
        // field.
        assertNull(HXPos.Parse(new byte[]{0, 0x05, 0x16, 9, 'x'}));
        assertNull(HXPos.Parse(new byte[]{0, 3, 0, 1, 0x01, 5, 'a'}));
    }

    @Test
    public void iso8583PackAndParseRoundTrip() {
        ISO8583 out = new ISO8583();
        out.AddGDBcd(3, "310000");
        out.AddGDBcd(11, "000123");
        out.AddGDBin(64, Util.HexToBin("0102030405060708"));
        byte[] wire = out.GetBuf();
        // GetBuf puts a two-byte big-endian length in front that does not count itself.
        assertEquals(wire.length - 2, Util.UnB(wire[0]) * 256 + Util.UnB(wire[1]));

        ISO8583 in = new ISO8583();
        in.CopyData(wire, 0);
        Map<Integer, byte[]> f = new HashMap<Integer, byte[]>();
        assertTrue(in.Parse(f));
        assertEquals("310000", Util.B2Hex(f.get(3)));
        assertEquals("000123", Util.B2Hex(f.get(11)));
        assertEquals("0102030405060708", Util.B2Hex(f.get(64)));
        // Exactly the three fields that were packed come back, and the BCD fields return as packed
        // bytes whose hex is the original digits.
        assertEquals(3, f.size());
    }
}
