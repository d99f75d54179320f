package com.syberex.sdk;
import java.util.HashMap;

/**
 * Builds outgoing Bluetooth packets and parses device replies. The send counter is static, so
 * every instance shares one sequence.
 */
public class HXPos {

    public FskDecoder mFskDecode = new FskDecoder();
    private static int commMode = 0;
    /**
     * Parses one reply: [1] command type, [2] result, then either error info or a field list. Any
     * truncated or unknown field returns null, and the partly filled PosData is dropped.
     */
    public static PosData Parse(byte[] data) {

        if(data == null) return null;

        PosData ResultData = new PosData();
        ResultData.yeepayData = new HashMap<Integer, String>();
        ResultData.rawData = data;
        // Byte [0] is never read; fewer than three bytes cannot hold the command type and result.
        if(data.length < 3) return null;
        ResultData.cmdType = data[1];
        ResultData.result = data[2];
        // A result byte of 0x16 selects the error layout: [3] is an unsigned length (0–255),
        // followed by that many bytes of error info. No fields are parsed.
        if(data[2] == 0x16){
            if(data.length < 4) return null;
            int lencd2 = Util.UnB(data[3]);
            if(4 + lencd2 > data.length) return null;
            ResultData.errinfo = new byte[lencd2];
            System.arraycopy(data, 4, ResultData.errinfo, 0, lencd2);
            Util.WriteLog2File(Util.B2Hex(ResultData.errinfo));
            return ResultData;
        }
        // A three-byte reply is a bare status: only cmdType and result are set, and yeepayData
        // stays empty.
        if(data.length < 4) return ResultData;

        int cnt = 0;
        // The count is read as a signed byte, so 0x80 or more makes the loop run zero times and
        // returns a result with no fields.
        int fcnt = data[3];
        int pos = 4;
        for(cnt = 0; cnt < fcnt; cnt++){
            // Needs the type byte plus at least one byte after it for the length.
            if(pos + 1 >= data.length)
                return null;
            int fieldType = data[pos++];
            int flen = 0;
            // Only 0x1b (FIELD_POS_PARA) has a two-byte big-endian length, e.g. 0x01 0x2C gives
            // 300. Every other type has one unsigned length byte (0–255). In both cases at least
            // one byte must follow the length.
            if(fieldType == 0x1b){
                if(pos + 2 >= data.length)
                    return null;
                flen = Util.UnB(data[pos]) * 256 + Util.UnB(data[pos + 1]);
                pos += 2;
            }
            else{
                if(pos + 1 >= data.length)
                    return null;
                flen = Util.UnB(data[pos++]);
            }
            // From here on every case may copy flen bytes starting at pos.
            if(pos + flen > data.length)
                return null;

            // Types 0x32–0x4f go to yeepayData under key type − 0x32, e.g. 0x35 gives key 3, so
            // keys run 0–29. fieldType is a signed byte, so type bytes of 0x80 or more are
            // negative and fall to default.
            if(fieldType >= 0x32 && fieldType <= 0x4f){
                logcat("put " + (fieldType - 0x32) + "value:" + Util.BytesToString(data, pos, flen));
                ResultData.yeepayData.put(fieldType - 0x32, Util.BytesToString(data, pos, flen));
                pos += flen;
                if(pos > data.length) return null;
                continue;
            }

            // A type that appears twice overwrites the earlier value; the last one in the packet
            // wins.
            switch(fieldType) {
                case FIELD_CARD_MINGWEN:
                    ResultData.cardMingWen = new byte[flen];
                    System.arraycopy(data, pos, ResultData.cardMingWen, 0 , flen);
                    dlog("voc", "PosData.cardMingWen:" + Util.BytesToString(ResultData.cardMingWen));
                    break;
                case FIELD_PASS_ENCRYPT:
                    // A zero-length PIN field leaves pin null rather than an empty array.
                    if(flen > 0){
                        ResultData.pin = new byte[flen];
                        System.arraycopy(data, pos, ResultData.pin, 0 , flen);
                        dlog("voc", "PosData.pin:" + Util.B2Hex(ResultData.pin));
                    }
                    break;
                case FIELD_MONEY:
                    ResultData.money = new byte[flen];
                    System.arraycopy(data, pos, ResultData.money, 0 , flen);
                    dlog("voc", "PosData.money:" + Util.BytesToString(ResultData.money));
                    break;
                case FIELD_CD2:
                    ResultData.cd2 = new byte[flen];
                    System.arraycopy(data, pos, ResultData.cd2, 0 , flen);
                    dlog("voc", "PosData.cd2:" + Util.B2Hex(ResultData.cd2));
                    break;
                case FIELD_CD3:
                    ResultData.cd3 = new byte[flen];
                    System.arraycopy(data, pos, ResultData.cd3, 0 , flen);
                    dlog("voc", "PosData.cd3:" + Util.B2Hex(ResultData.cd3));
                    break;
                case FIELD_RANDOM:
                    ResultData.random = new byte[flen];
                    System.arraycopy(data, pos, ResultData.random, 0 , flen);
                    dlog("voc", "PosData.random:" + Util.B2Hex(ResultData.random));
                    break;
                case FIELD_HARDNO:
                    ResultData.hardNo = new byte[flen];
                    System.arraycopy(data, pos, ResultData.hardNo, 0 , flen);
                    dlog("voc", "PosData.hardNo:" + Util.B2Hex(ResultData.hardNo));
                    break;
                // Always copies 8 bytes whatever flen says, yet pos still advances by flen below.
                case FIELD_PSAMNO:
                    if(pos + 8 > data.length)
                        return null;
                    ResultData.psamNo = new byte[8];
                    System.arraycopy(data, pos, ResultData.psamNo, 0 , 8);
                    dlog("voc", "PosData.psamNo:" + Util.B2Hex(ResultData.psamNo));
                    break;
                case FIELD_USER_INPUT:
                    ResultData.userInput = new byte[flen];
                    System.arraycopy(data, pos, ResultData.userInput, 0 , flen);
                    dlog("voc", "PosData.userInput:" + Util.BytesToString(ResultData.userInput));
                    break;
                case FIELD_CARD_VALID_DATE:
                    ResultData.cardValidDate = new byte[flen];
                    System.arraycopy(data, pos, ResultData.cardValidDate, 0 , flen);
                    dlog("voc", "PosData.cardValidDate:" + Util.BytesToString(ResultData.cardValidDate));
                    break;
                // Consumes exactly one byte whatever the declared length is. data[pos] is in range
                // because the length check left pos < data.length.
                case FIELD_FKEY:
                    flen = 1;
                    ResultData.fkey = new byte[1];
                    ResultData.fkey[0] = data[pos];
                    dlog("voc", "PosData.fkey:" + Util.B2Hex(ResultData.fkey));
                    break;
                case FIELD_MAC:
                    ResultData.mac = new byte[flen];
                    System.arraycopy(data, pos, ResultData.mac, 0 , flen);
                    dlog("voc", "PosData.mac:" + Util.B2Hex(ResultData.mac));
                    break;
                case FIELD_TERMNO:
                    // Copies a fixed 8 bytes, independent of flen.
                    if(pos + 8 > data.length)
                        return null;
                    ResultData.TermNo = new byte[8];
                    System.arraycopy(data, pos, ResultData.TermNo, 0 , 8);
                    dlog("voc", "PosData.TermNo:" + Util.BytesToString(ResultData.TermNo));
                    break;
                case FIELD_MERCHNO:
                    // Copies a fixed 15 bytes, independent of flen.
                    if(pos + 15 > data.length)
                        return null;
                    ResultData.MerchNo = new byte[15];
                    System.arraycopy(data, pos, ResultData.MerchNo, 0 , 15);
                    dlog("voc", "PosData.MerchNo:" + Util.BytesToString(ResultData.MerchNo));
                    break;
                case FILED_IC_RETURN_DATA:
                    ResultData.icReturnData = new byte[flen];
                    System.arraycopy(data, pos, ResultData.icReturnData, 0 , flen);
                    dlog("voc", "PosData.icReturnData:" + Util.B2Hex(ResultData.icReturnData));
                    break;
                case FIELD_MAC2:
                    ResultData.mac2 = new byte[flen];
                    System.arraycopy(data, pos, ResultData.mac2, 0 , flen);
                    dlog("voc", "PosData.mac2:" + Util.B2Hex(ResultData.mac2));
                    break;
                case FIELD_UPDATE_TMK_RANDOM:
                    ResultData.updateTMK_Random = new byte[flen];
                    System.arraycopy(data, pos, ResultData.updateTMK_Random, 0 , flen);
                    dlog("voc", "PosData.updateTMK_Random:" + Util.B2Hex(ResultData.updateTMK_Random));
                    break;
                // Feeds the PBOC singleton and builds field55 from it. This case and FIELD_8583_55
                // both set field55, so whichever comes later in the packet wins.
                case FIELD_GENERATEAC_RET:
                    ResultData.generateAcRetData = new byte[flen];
                    System.arraycopy(data, pos, ResultData.generateAcRetData, 0 , flen);
                    dlog("voc", "PosData.generateAcRetData:" + Util.B2Hex(ResultData.generateAcRetData));

                    PBOC.getObj().AddGenACReturnData(ResultData.generateAcRetData);
                    ResultData.field55 = PBOC.getObj().makePBOC8583Field55();
                    break;
                case FIELD_8583_55:
                    ResultData.field55 = new byte[flen];
                    System.arraycopy(data, pos, ResultData.field55, 0 , flen);
                    dlog("voc", "PosData.field55:" + Util.B2Hex(ResultData.field55));
                    break;
                case FIELD_GEN_AC2_RET:
                    ResultData.gen_ac2_retData = new byte[flen];
                    System.arraycopy(data, pos, ResultData.gen_ac2_retData, 0 , flen);
                    dlog("voc", "PosData.gen_ac2_retData:" + Util.B2Hex(ResultData.gen_ac2_retData));
                    break;
                case FIELD_PAN:
                    ResultData.pan = new byte[flen];
                    System.arraycopy(data, pos, ResultData.pan, 0 , flen);
                    dlog("voc", "PosData.pan:" + Util.B2Hex(ResultData.pan));
                    break;
                // Reads one byte; it is in range for the same reason as FIELD_FKEY. pos still
                // advances by flen.
                case FIELD_TRADE_TYPE:
                    ResultData.tradeType = new byte[1];
                    ResultData.tradeType[0] = data[pos];
                    dlog("voc", "PosData.tradeType:" + Util.B2Hex(ResultData.tradeType));
                    break;
                case FIELD_TRADE_CARD_TYPE:
                    ResultData.cardType = new byte[1];
                    ResultData.cardType[0] = data[pos];
                    dlog("voc", "PosData.cardType:" + Util.B2Hex(ResultData.cardType));
                    break;
                case FIELD_8583_PAK:
                    ResultData.pak8583 = new byte[flen];
                    System.arraycopy(data, pos, ResultData.pak8583, 0 , flen);
                    dlog("voc", "PosData.pak8583:" + Util.B2Hex(ResultData.pak8583));
                    break;
                case FIELD_8583_MAC:
                    ResultData.mac8583 = new byte[flen];
                    System.arraycopy(data, pos, ResultData.mac8583, 0 , flen);
                    dlog("voc", "PosData.mac8583:" + Util.B2Hex(ResultData.mac8583));
                    break;
                case FIELD_POS_PARA:
                    ResultData.posPara = new byte[flen];
                    System.arraycopy(data, pos, ResultData.posPara, 0 , flen);
                    dlog("voc", "PosData.posPara:" + Util.B2Hex(ResultData.posPara));
                    break;
                case FIELD_MEMORY:
                    // The first four bytes are a little-endian size, e.g. 00 10 00 00 gives 4096.
                    // The size is only logged; the raw bytes are kept in memory.
                    if(flen < 4)
                        return null;
                    ResultData.memory = new byte[flen];
                    System.arraycopy(data, pos, ResultData.memory, 0 , flen);
                    int msize = Util.UnB(ResultData.memory[0]) + Util.UnB(ResultData.memory[1]) * 256 +
                            Util.UnB(ResultData.memory[2]) * 256 * 256 + Util.UnB(ResultData.memory[3]) * 256 * 256 * 256;
                    dlog("voc", "PosData.memory:" + msize + " bytes");
                    break;
                case FIELD_TERMNO2:
                    // Copies a fixed 8 bytes, independent of flen.
                    if(pos + 8 > data.length)
                        return null;
                    ResultData.TermNo2 = new byte[8];
                    System.arraycopy(data, pos, ResultData.TermNo2, 0 , 8);
                    dlog("voc", "PosData.TermNo2:" + Util.BytesToString(ResultData.TermNo2));
                    break;
                case FIELD_MERCHNO2:
                    // Copies a fixed 15 bytes, independent of flen.
                    if(pos + 15 > data.length)
                        return null;
                    ResultData.MerchNo2 = new byte[15];
                    System.arraycopy(data, pos, ResultData.MerchNo2, 0 , 15);
                    dlog("voc", "PosData.MerchNo2:" + Util.BytesToString(ResultData.MerchNo2));
                    break;
                case FIELD_MISS_PAK:
                    ResultData.MissPakNo = new byte[flen];
                    System.arraycopy(data, pos, ResultData.MissPakNo, 0 , flen);
                    dlog("BIGDATA", "MISS PAK:" + Util.B2Hex(ResultData.MissPakNo));
                    dlog("voc", "PosData.MissPakNo:" + Util.B2Hex(ResultData.MissPakNo));
                    break;
                case FIELD_BIGDATA_ID:
                    ResultData.bigDataId = new byte[flen];
                    System.arraycopy(data, pos, ResultData.bigDataId, 0 , flen);
                    dlog("voc", "PosData.bigDataId:" + Util.BytesToString(ResultData.bigDataId));
                    break;
                case FIELD_BIGDATA_CRC:
                    ResultData.bigDataCRC = new byte[flen];
                    System.arraycopy(data, pos, ResultData.bigDataCRC, 0 , flen);
                    dlog("voc", "PosData.bigDataCRC:" + Util.B2Hex(ResultData.bigDataCRC));
                    break;
                case FIELD_BAT_LEFT:
                    ResultData.batLeft = new byte[flen];
                    System.arraycopy(data, pos, ResultData.batLeft, 0 , flen);
                    dlog("batLeft", "PosData.batLeft:" + Util.B2Hex(ResultData.batLeft));
                    break;
                case FIELD_USER_PDNO:
                    ResultData.userPDNo = new byte[flen];
                    System.arraycopy(data, pos, ResultData.userPDNo, 0 , flen);
                    dlog("userPDNo", "PosData.userPDNo:" + Util.B2Hex(ResultData.userPDNo));
                    break;

                case FIELD_9F1E_DEVICE_NO:
                    ResultData.pboc_9f1e = new byte[flen];
                    System.arraycopy(data, pos, ResultData.pboc_9f1e, 0 , flen);
                    dlog("pboc_9f1e", "PosData.pboc_9f1e:" + Util.B2Hex(ResultData.pboc_9f1e));
                    break;
                case FIELD_9F4E_MERCH_NO:
                    ResultData.pboc_9f4e = new byte[flen];
                    System.arraycopy(data, pos, ResultData.pboc_9f4e, 0 , flen);
                    dlog("pboc_9f4e", "PosData.pboc_9f4e:" + Util.B2Hex(ResultData.pboc_9f4e));
                    break;
                case FIELD_AID:
                    ResultData.aids = new byte[flen];
                    System.arraycopy(data, pos, ResultData.aids, 0 , flen);
                    dlog("aids", "PosData.aids:" + Util.BytesToString(ResultData.aids));
                    break;
                case FIELD_T5F34:
                    ResultData.t5f34 = new byte[flen];
                    System.arraycopy(data, pos, ResultData.t5f34, 0 , flen);
                    dlog("t5f34", "PosData.t5f34:" + Util.B2Hex(ResultData.t5f34));
                    break;

                // These plain numeric types lie outside 0x32–0x4f, so they reach the switch. 80
                // (0x50) is just past that range.
                case 46:
                    ResultData.pinRandom = new byte[flen];
                    System.arraycopy(data, pos, ResultData.pinRandom, 0 , flen);
                    dlog("pinRandom", "PosData.pinRandom:" + Util.B2Hex(ResultData.pinRandom));
                    break;

                case 47:
                    ResultData.desData = new byte[flen];
                    System.arraycopy(data, pos, ResultData.desData, 0 , flen);
                    dlog("desData", "PosData.desData:" + Util.B2Hex(ResultData.desData));
                    break;

                case 49:
                    ResultData.progcrc = new byte[flen];
                    System.arraycopy(data, pos, ResultData.progcrc, 0 , flen);
                    dlog("voc", "PosData.progcrc:" + Util.B2Hex(ResultData.progcrc));
                    break;

                case 80: /* yeePay */
                    ResultData.yeePayTmkCheck = new byte[flen];
                    System.arraycopy(data, pos, ResultData.yeePayTmkCheck, 0 , flen);
                    dlog("voc", "PosData.yeePayTmkCheck:" + Util.B2Hex(ResultData.yeePayTmkCheck));
                    break;

                // Any type without a case rejects the whole packet. This includes declared
                // constants such as FIELD_CD1 and FIELD_TMK.
                default:
                    dlog("voc", "无法识别的字段类型");
                    return null;
            }
            // Advances by the declared length for every case, the fixed-size copies included.
            pos += flen;
            if(pos > data.length)
                return null;
        }
        return ResultData;
    }

    /**
     * Returns the number stamped by the latest packet that incremented the counter, or -1 before
     * any such packet.
     */
    public int getSendSeqNo(){
        return sendPakSeq - 1;
    }

    /**
     *
     * @return 返回接收到的数据包序号
     */
    public int getRecvSeqNo(){
        // Mode 0 takes the number from this instance's FSK decoder; any other mode takes it from
        // the BlueConn singleton.
        if(commMode == 0){
            return mFskDecode.getRecvSeqNo();
        }
        else{
            return BlueConn.getObj().getRecvSeqNo();
        }
    }

    /**
     * Static and unsynchronised, so all instances and threads draw from one counter.
     */
    static int sendPakSeq = 0;
    static int recvSeqNo2 = 0;
    /**
     * Layout: head[0..1], length (2 bytes, little-endian), mLen[0..1], body (len1 bytes), sequence
     * (4 bytes, big-endian), crc, 0x1f 0x45. For len1 = 10 the array is 23 bytes and the length
     * field reads 0x10 0x00. bodypak must hold at least len1 bytes and at least 2.
     */
    public byte[] makeBlueToothPak(byte[] head, byte[] bodypak, int len1, byte[] mLen) {
        byte[] newDataIn = new byte[6 + len1 + 4 + 1 + 2];  //添加序列号
        byte crc = 0;
        newDataIn[0] = head[0];
        newDataIn[1] = head[1];
        // Counts body + 4 sequence + 2 bytes. len1 + 6 must stay at or below 65535, or the high
        // byte is truncated.
        newDataIn[2] = (byte) ((len1 + 2 + 4) % 256);        //添加序列号后长度需要增加4个字节
        newDataIn[3] = (byte) ((len1 + 2 + 4) / 256);
        newDataIn[4] = mLen[0];
        newDataIn[5] = mLen[1];
        // The checksum is the XOR of everything from byte 2 up to the end of the sequence; the two
        // head bytes are excluded.
        crc = (byte) (newDataIn[2] ^ newDataIn[3] ^ mLen[0] ^ mLen[1]);
        if (bodypak != null) {
            for (int i = 0; i < len1; i++)
                crc ^= bodypak[i];
            System.arraycopy(bodypak, 0, newDataIn, 6, len1);
        }
        // bodypak[1] is the command type; it is read even when the null check above was skipped.
        if(bodypak[1] == 1){
            // 命令类型为1时沿用当前序列号，不递增
            byte[] seq = Util.HexToBin(String.format("%08x", sendPakSeq));
            System.arraycopy(seq, 0, newDataIn, len1 + 6, 4);
        }else {
            byte[] seq = Util.HexToBin(String.format("%08x", sendPakSeq++));
            System.arraycopy(seq, 0, newDataIn, len1 + 6, 4);
        }

        // Folded in after the sequence bytes are written, so the checksum covers them too.
        for (int i = 6 + len1; i < 10 + len1; i++)
            crc ^= newDataIn[i];

        newDataIn[10 + len1] = crc;
        // A fixed two-byte trailer that ends every packet.
        newDataIn[11 + len1] = 0x1f;
        newDataIn[12 + len1] = 0x45;
        return newDataIn;
    }

    /**
     * Negative instance codes, kept apart from the positive codes the device reports.
     */
    public final int ERR_BLUETOOTH_NOT_CONNECTED  = -8;           //蓝牙没有连接
    public final int ERR_DEVICE_NOT_PLUGIN        = -9;           //音频设备没有插入
    public static final int RESULT_OK                = 0;
    public static final int CARD_TYPE_IC             = 1;		    //卡类型：IC卡
    public static final int CARD_TYPE_MAG            = 2;		    //卡类型：刷卡
    public static final int IC_SRC_LKT               = 0;		    //需要pos内部读取卡信息
    public static final int IC_SRC_IC                = 1;		    //需要读取IC卡生成的8583域
    public static final int IC_SRC_PSAM              = 2;           //需要读取PSAM卡
    public static final int IC_SRC_CPU               = 4;           //需要读取CPU卡生成的8583域
    public static final int SUCC                     = 0;
    public static final int SUCC_SAVE_CERT_PARA      = 200;         //证书参数属于大数据，正在存储到flash
    public static final int SUCC_SAVE_BIG_DATA       = 201;         //其他大数据正在存储到flash
    public static final int SUCC_SAVE_BANK_PARA      = 202;         //银联银行列表大数据正在存储到flash中

    //程序内部错误码定义
    public static final int ERR_CONFIRM                          = 1;
    public static final int ERR_NO_PAPER                         = 2;
    public static final int RESULT_IC_GET_PAN                    = 3;
    public static final int ERR_WRONG_CMD_PARAM                  = 4;
    public static final int ERR_TIME_OUT                         = 5;
    public static final int ERR_USER_CANCEL                      = 6;
    public static final int ERR_PRINT_TEMPLATE_INDEX_OVERFLOW    = 7;
    public static final int ERR_PRINT_TEMP_LINE_NOTMATCH         = 8;
    public static final int ERR_RPINT_LEN_OVER_FLOW              = 9;
    public static final int ERR_CMD_NOT_SURPPORT_IN_ZUHE         = 10;
    public static final int ERR_ZUHE_RETDATA_OVERFLOW            = 11;
    public static final int ERR_BUSY                             = 12;              //键盘长时间未操作导致待机状态
    public static final int ERR_LOW_MEMORY                       = 13;              //内存快好耗尽
    public static final int ERR_WRONG_IC_STATE                   = 14;              //IC卡状态错误
    public static final int ERR_LOGIC                            = 15;              //逻辑错误（与IC交互过程的错误）
    public static final int ERR_SAVE_GEN_DATA_ERROR              = 16;              //保存IC卡流水错误
    public static final int ERR_READ_GEN_DATA_ERROR              = 17;              //读取IC卡流水错误
    public static final int ERR_NOT_SURPPORT_CMD                 = 18;              //不支持cmd_code命令
    public static final int ERR_WRONG_CMD_PARA                   = 19;              //cmd_code命令中携带参数错误
    public static final int ERR_IC_TIMEOUTC                      = 20;              //IC卡未应答
    public static final int ERR_IC_RETURN_DATA                   = 21;              //pos机收到的IC卡命令返回数据有误
    public static final int ERR_SWIPE_CARD                       = 22;              //插入IC卡时刷卡
    public static final int ERR_IC_CARD_OUT                      = 23;              //IC卡被中途拔出
    public static final int ERR_IC_NOT_SUPPORT_FKH_AUTH          = 24;              //芯片卡非法
    public static final int ERR_WRONG_FLASH_DATA_TYPE            = 25;              //flash中读取的数据错误(crc错误)
    public static final int ERR_KEY_INDEX_OVER_FLOW              = 26;              //key index 超出定义范围
    public static final int ERR_WRONG_RANDOM_LEN                 = 27;              //计算mtk的随机因子长度只能是16
    public static final int ERR_TMK_INDEX                        = 28;              //tmk index 超出定义范围
    public static final int ERR_KEY_CNT                          = 29;              //key 数量超出定义范围
    public static final int ERR_FLASH_LOW_ON_SPACE               = 30;              //flash空间不足
    public static final int ERR_BIG_DATA_SEQ_OVERFLOW            = 31;              //大数据传送到了pos，但终端不需要
    public static final int ERR_NO_CERT_DATA                     = 32;              //没有存储证书，所以无法进行安全计算
    public static final int ERR_BIG_DATA_CRC                     = 33;              //大数据校验失败
    public static final int ERR_POS_PULL_OUT                     = 34;              //操作中途拔出pos，一般是flash正在写好此时还未写完，因为小票和flash是同时写的
    /********************响应IC卡所有字段的解析（不按照银联报文标准）********************************/
    public static final int FIELD_CARD_MINGWEN                       = 0x01;            //磁条卡明文数字
    public static final int FIELD_PASS_ENCRYPT                       = 0x02;            //密码密文
    public static final int FIELD_MONEY                              = 0x03;            //金额
    public static final int FIELD_CD2                                = 0x04;            //二磁道等级密文，刷卡才有
    public static final int FIELD_CD3                                = 0x05;            //三磁道等级密文，刷卡才有
    public static final int FIELD_CD1                                = 0x06;            //一磁道等级密文，不使用暂时预留
    public static final int FIELD_RANDOM                             = 0x07;            //8位随机因子
    public static final int FIELD_HARDNO                             = 0x08;            //pos硬件序列号
    public static final int FIELD_PSAMNO                             = 0x09;            //psam序列号
    public static final int FIELD_USER_INPUT                         = 0x0a;            //用户输入的字符串
    public static final int FIELD_CARD_VALID_DATE                    = 0x0b;            //磁条卡有效日期
    public static final int FIELD_FKEY                               = 0x0c;            //按键值，1---F 2---确认 3---取消
    public static final int FIELD_MAC                                = 0x0d;            //校验值
    public static final int FIELD_TERMNO                             = 0x0e;            //终端编号
    public static final int FIELD_MERCHNO                            = 0x0f;            //商户编号
    public static final int FILED_IC_RETURN_DATA                     = 0x10;            //PBOC命令返回数据
    public static final int FIELD_MAC2                               = 0x11;            //PBOC命令返回MAC
    public static final int FIELD_UPDATE_TMK_RANDOM                  = 0x12;            //终端的随机因子
    public static final int FIELD_GENERATEAC_RET                     = 0x13;            //等同于CPU的应答返回数据
    public static final int FIELD_8583_55                            = 0x14;            //等同于CPU的8583的55域
    public static final int FIELD_GEN_AC2_RET                        = 0x15;            //IC卡应答返回数据
    public static final int FIELD_PAN                                = 0x16;            //主账号
    public static final int FIELD_TRADE_TYPE                         = 0x17;            //订单指令
    public static final int FIELD_TRADE_CARD_TYPE                    = 0x18;            //卡片类型
    public static final byte FIELD_8583_PAK                          = 0x19;            //打包好的8583报文
    public static final byte FIELD_8583_MAC                          = 0x1a;            //8583报文的MAC
    public static final byte FIELD_POS_PARA                          = 0x1b;            //POS机的所有参数
    public static final byte FIELD_MEMORY                            = 0x1c;            //POS机剩余内存大小，字节为单位
    public static final byte FIELD_TERMNO2                           = 0x1d;            //应用层动态从w中获取一次TERMNO
    public static final byte FIELD_MERCHNO2                          = 0x1e;            //应用层动态从w中获取一次MERCHNO
    public static final byte FIELD_PBOC_CERT                         = 0x1f;            //从pos机获取所有公钥证书用于银联2.0安全认证
    public static final byte FIELD_PBOC_AID                          = 0x20;            //从pos机获取所有的AID参数用于2.0
    public static final byte FIELD_BIGDATA                           = 0x21;            //pos机里所有的大数据（证书 AID 公钥）
    public static final byte FIELD_MISS_PAK                          = 0x22;            //本次查缺页丢失了哪些数据包
    public static final byte FIELD_BIGDATA_ID                        = 0x23;            //大数据标识
    public static final byte FIELD_BIGDATA_CRC                       = 0x24;            //大数据CRC校验值
    public static final byte FIELD_BAT_LEFT                          = 0x25;            //电池剩余容量百分比
    public static final byte FIELD_USER_PDNO                         = 0x26;            //重打印编号
    public static final byte FIELD_TMK                               = 0x28;            //下发（SHOW MODE） 或 生成的TMK
    public static final byte FIELD_WORK_KEY                          = 0x29;            //下发（SHOW MODE） 或 生成的WORK KEY
    public static final byte FIELD_9F1E_DEVICE_NO                    = 0x2a;            //海外终端号
    public static final byte FIELD_9F4E_MERCH_NO                     = 0x2b;            //海外商户号
    public static final byte FIELD_AID                               = 0x2c;            //pos中支持的aids
    public static final byte FIELD_T5F34                             = 0x2d;            //5f34
}
