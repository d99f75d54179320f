/*
 * Turns a packet into 16-bit PCM samples for audio FSK transmission at an assumed 44100 Hz.
 * MakeFskBufSampleBuf reads its timing from fskPara and then fills sdata, advancing bufpos. It
 * writes a run of 1-bits, a 0-1 start pair, a length, the data, a 4-byte sequence number, an XOR
 * check byte and trailing 1-bits. The caller then plays sdata[0..bufpos). fskPara.boxing decides
 * whether each bit is drawn as a sine or a square wave. The MakeErr methods build variant frames
 * with a different start mark, no sequence number and one field altered.
 */
package com.syberex.sdk;

public class F2fen2 {
    public byte[] senddata;
    private final double SAMPLEHZ = 44100;

    /**
     * A 0 bit spans 2 × bit0_sampleCnt samples and a 1 bit half that, in both wave shapes. With 8,
     * a 0 is 16 samples and a 1 is 8.
     */
    public int bit0_sampleCnt = 8;
    private int bit1_sampleCnt = bit0_sampleCnt / 2;

    private final int LEVEL_HIGH = 32000;
    private final int LEVEL_LOW = -32000;
    public final int MAX_FSK_SEND_LEN = 512;
    /**
     * 220500 samples is 5 seconds at 44100 Hz, and every frame, padding included, must fit into
     * sdata.
     */
    private final int MAX_SAMPLE_BUF = 2205 * 100;
    public static int head1Cnt = 100;
    public static int tail1Cnt = 100;

    public short[] sdata = new short[MAX_SAMPLE_BUF];
    public int bufpos = 0;

    //播放要多少毫秒
    public int getSendBufMSecond() {
        // Integer arithmetic, so 44100 samples give 44100000 / 44100 = 1000 ms.
        return bufpos * 1000 / (int) SAMPLEHZ;
    }

    public int GetDataMSec() {
        return (int) ((double) bufpos * 1000 / SAMPLEHZ);
    }

    public void setPara() {
        head1Cnt = fskPara.QdmLen;
        tail1Cnt = fskPara.wmLen;
        bit0_sampleCnt = fskPara.PhoneSendBit0Cnt;
        bit1_sampleCnt = bit0_sampleCnt / 2;
    }

    public int MakeFskBufSampleBuf(byte[] data) {
        int i = 0;
        byte[] sbuf = new byte[1000];
        int sbufpos = 0;

        head1Cnt = fskPara.QdmLen;//报文前引导码数量
        tail1Cnt = fskPara.wmLen;
        bit0_sampleCnt = fskPara.PhoneSendBit0Cnt;
        bit1_sampleCnt = bit0_sampleCnt / 2;

        senddata = data;
        // Longer data returns -1 before any sample is written or the counter changes.
        if (data.length > MAX_FSK_SEND_LEN) {
            HXPos.dlog("voc", String.format("报文长度超过%d", MAX_FSK_SEND_LEN));
            return -1;
        }

        // Resetting the phase makes every frame start alike, with the first square half-period at
        // -32000.
        lastphase = LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;
        int hcnt = head1Cnt;
        byte[] seqNo = null;
        for (i = 0; i < hcnt; i++) {
            WriteBit(1);
        }
        WriteBit(0);
        WriteBit(1);
        //2字节长度,含4字节序号
        byte[] dlen = new byte[2];
        // The length covers the data plus the 4 sequence bytes, big-endian, so 300 data bytes give
        // 0x01 0x30 (304).
        dlen[0] = (byte) ((data.length + 4) / 256);
        dlen[1] = (byte) ((data.length + 4) % 256);
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        System.arraycopy(dlen, 0, sbuf, 0, 2);
        sbufpos += 2;

        // The check byte is the XOR of both length bytes, every data byte and all four sequence
        // bytes.
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (i = 0; i < data.length; i++) {
            WriteByte(data[i]);
            crc ^= data[i];
        }
        System.arraycopy(data, 0, sbuf, 2, data.length);
        sbufpos += data.length;
        // data[1] is the header's second byte. 'T' marks a test frame, which gets a fixed 0x55
        // sequence and resets the shared counter to 0x12345678. Any other frame must hold at least
        // 7 bytes.
        if (data[1] != 'T')
        {
            seqNo = new byte[4];
            // With the 5-byte header in front, data[6] is the command byte. 'j' (106) stamps the
            // current number without advancing it, and any other command stamps it and then
            // increments the counter.
            if (data[6] == 'j') {
                System.arraycopy(Util.HexToBin(String.format("%08x", HXPos.sendPakSeq)), 0, seqNo, 0, 4);
            } else {
                System.arraycopy(Util.HexToBin(String.format("%08x", HXPos.sendPakSeq++)), 0, seqNo, 0, 4);
            }
            for (i = 0; i < seqNo.length; i++) {
                WriteByte(seqNo[i]);
                crc ^= seqNo[i];
            }
            System.arraycopy(seqNo, 0, sbuf, sbufpos, 4);
            sbufpos += 4;
        } else
        {
            HXPos.sendPakSeq = 0x12345678;
            seqNo = new byte[]{(byte) (0x55), (byte) (0x55), (byte) (0x55), (byte) (0x55)};
            for (i = 0; i < seqNo.length; i++) {
                WriteByte(seqNo[i]);
                crc ^= seqNo[i];
            }
            System.arraycopy(seqNo, 0, sbuf, sbufpos, 4);
            sbufpos += 4;

        }
        WriteByte(crc);
        sbuf[sbufpos++] = crc;
        HXPos.logcat("send:" + Util.BinToHex(sbuf, 0, sbufpos));

        for (i = 0; i < tail1Cnt; i++) {
            WriteBit(1);
        }

        //给后面加些同步的引导码
        int padSampleCnt = ((bufpos / HXPos.GetMinPlayBufSize()) + 1) * HXPos.GetMinPlayBufSize() - bufpos;
        // The tail is padded toward the next multiple of the minimum play buffer, plus a margin,
        // and that buffer size must be nonzero here. For example, bufpos 10000 with a 4096 buffer
        // leaves 2288 samples, and with 4-sample halves this gives 2288/8 + 8 = 294 extra 1-bits.
        int additonTail1Cnt = (padSampleCnt / (bit1_sampleCnt * 2)) + bit1_sampleCnt * 2;
        for (i = 0; i < additonTail1Cnt; i++) {
            WriteBit(1);
        }
        // Returns the counter minus one. That is the number just stamped for a normal frame, one
        // below the reused number for a 'j' frame, and 0x12345677 for a test frame.
        return HXPos.sendPakSeq - 1;
    }

    /**
     * Bits go out least significant first, so 0x01 is sent as 1 followed by seven 0s. Only the low
     * bit is read each round, so the sign fill from >>= never reaches the 8 bits sent.
     */
    private void WriteByte(byte b) {
        int i = 0;
        for (i = 0; i < 8; i++) {
            WriteBit(b & 1);
            b >>= 1;
        }
    }

    private int lastphase = LEVEL_HIGH;

    private void print2(int level) {
        if (level == LEVEL_HIGH) {
            HXPos.dlog("voc", "^");
        } else {
            HXPos.dlog("voc", "_");
        }
    }

    /**
     * Writes one half-period of bit0_sampleCnt samples at the inverted level, a short 0 that the
     * MakeErr frames use as their start mark.
     */
    private void WriteBitHead0() {
        for (int i = 0; i < bit0_sampleCnt; i++) {
            sdata[bufpos++] = (short) (-lastphase);
        }
        lastphase = sdata[bufpos - 1];
    }

    private void WriteBig0() {
        for (int i = 0; i < bit0_sampleCnt * 4; i++) {
            sdata[bufpos++] = (short) (LEVEL_HIGH * Math.sin(2 * (double) i * Math.PI / ((double) bit0_sampleCnt * 4)));
        }
    }


    /**
     * Each bit is one sine period at amplitude 32000 starting at zero. A 0 takes 2 ×
     * bit0_sampleCnt samples and a 1 takes bit0_sampleCnt, so with 8 the tones are about 2756 Hz
     * and 5513 Hz.
     */
    private void WriteBit_sin(int bit) {
        if (bit == 0)//0 --一个周期,2*bit0_sampleCnt个采样
        {
            for (int i = 0; i < bit0_sampleCnt * 2; i++) {
                sdata[bufpos++] = (short) (LEVEL_HIGH * Math.sin(2 * (double) i * Math.PI / ((double) bit0_sampleCnt * 2)));
            }
        } else if (bit == 1)//1 --一个周期,bit0_sampleCnt个采样
        {
            for (int i = 0; i < bit0_sampleCnt; i++) {
                sdata[bufpos++] = (short) (LEVEL_HIGH * Math.sin(2 * (double) i * Math.PI / ((double) bit0_sampleCnt)));
            }
        }
    }

    private void WriteBit(int bit) {
        if (fskPara.boxing == 0)	//正弦波
            WriteBit_sin(bit);
        else
            WriteBit_fang(bit);
    }

    /**
     * Each bit is two half-periods that flip from the last written sample, so the level keeps
     * alternating across bit boundaries. The halves of a 0 last bit0_sampleCnt samples and the
     * halves of a 1 last bit1_sampleCnt.
     */
    private void WriteBit_fang(int bit) {
        if (bit == 0)//0 --一个周期,2*bit0_sampleCnt个采样
        {
            for (int i = 0; i < bit0_sampleCnt; i++) {
                sdata[bufpos++] = (short) (-lastphase);
            }
            lastphase = sdata[bufpos - 1];

            for (int i = 0; i < bit0_sampleCnt; i++) {
                sdata[bufpos++] = (short) (-lastphase);
            }
        } else if (bit == 1)//1 --一个周期,2*bit1_sampleCnt个采样
        {
            for (int i = 0; i < bit1_sampleCnt; i++) {
                sdata[bufpos++] = (short) (-lastphase);
            }

            lastphase = sdata[bufpos - 1];

            for (int i = 0; i < bit1_sampleCnt; i++) {
                sdata[bufpos++] = (short) (-lastphase);
            }

        }
        lastphase = sdata[bufpos - 1];
    }

    /**
     * Restarts bufpos but keeps lastphase, then fills sdata with len copies of one bit.
     */
    public void MakeBit(int len, int bit) {
        int i;
        bufpos = 0;
        for (i = 0; i < len; i++) {
            WriteBit(bit);
        }
    }

    public void MakeBit10(int len) {
        int i;
        bufpos = 0;
        for (i = 0; i < len; i++) {
            WriteBit(0);
            WriteBit(1);
        }
    }

    public int MakeErrCRC(byte[] data) {
        int i = 0;
        if (data.length > MAX_FSK_SEND_LEN) {
            return -1;
        }

        lastphase = LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;
        for (i = 0; i < head1Cnt; i++) {
            WriteBit(1);
        }
        WriteBitHead0();
        //2字节数据长度
        byte[] dlen = new byte[2];
        dlen[0] = (byte) (data.length / 256);
        dlen[1] = (byte) (data.length % 256);
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (i = 0; i < data.length; i++) {
            WriteByte(data[i]);
            crc ^= data[i];
        }
        // The sent check byte is 5 less than the XOR actually computed.
        crc = (byte) (crc - 5);
        WriteByte(crc);

        for (i = 0; i < tail1Cnt; i++) {
            WriteBit(1);
        }

        return 0;
    }

    public int MakeErrLen(byte[] data) {
        int i = 0;
        if (data.length > MAX_FSK_SEND_LEN) {
            return -1;
        }

        lastphase = LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;
        for (i = 0; i < head1Cnt; i++) {
            WriteBit(1);
        }
        WriteBitHead0();
        //2字节数据长度
        byte[] dlen = new byte[2];
        // The length field is altered: the high byte is (length + 1024) / 256 and the low byte is
        // fixed at 0x69, so 10 data bytes give 0x04 0x69.
        dlen[0] = (byte) ((data.length + 1024) / 256);
        dlen[1] = (byte) ((0x69));
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (i = 0; i < data.length; i++) {
            WriteByte(data[i]);
            crc ^= data[i];
        }
        WriteByte(crc);

        for (i = 0; i < tail1Cnt; i++) {
            WriteBit(1);
        }

        return 0;
    }

    public int MakeErrQianDao(byte[] data) {

        int i = 0;
        if (data.length > MAX_FSK_SEND_LEN) {
            return -1;
        }

        lastphase = LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;
        // A fixed run of 50 one-bits takes the place of head1Cnt.
        for (i = 0; i < 50; i++) {
            WriteBit(1);
        }
        WriteBitHead0();
        //2字节数据长度
        byte[] dlen = new byte[2];
        dlen[0] = (byte) (data.length / 256);
        dlen[1] = (byte) (data.length % 256);
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (i = 0; i < data.length; i++) {
            WriteByte(data[i]);
            crc ^= data[i];
        }
        WriteByte(crc);

        for (i = 0; i < tail1Cnt; i++) {
            WriteBit(1);
        }

        return 0;
    }

}
