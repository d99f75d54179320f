/*
 * Adapts the HXPos SDK to the MposDevice and MposTransPin interfaces as a request/reply bridge.
 * Each command method packs a byte payload, sends it through HXPos.getObj(), then blocks in
 * waitRecv polling the shared static receivedDataFlag. The HXEvent listener's onRecvData sets that
 * flag when a reply arrives, first storing the reply's result in a field (sn, mac, receivedDesPin,
 * tmkcheckvalue, yeepayData) for the waiting method to read. Every request shares one flag, so
 * only one command can be outstanding at a time. Card reads report through readcardState and fill
 * cinfo instead.
 */
package com.syberex.yeepay;

import com.syberex.sdk.HXPos;
import com.syberex.sdk.PBOCUtil;
import com.syberex.sdk.Util;
import com.syberex.sdk.listener.OnReadNoFail;
import com.syberex.sdk.listener.PosEvent;
import com.yeepay.mpos.support.DeviceParamter;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposLCD;
import com.yeepay.mpos.support.MposPrinter;
import com.yeepay.mpos.support.MposStore;
import com.yeepay.mpos.support.MposTransPin;
import com.yeepay.mpos.support.MposWorkingKeyType;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 易宝接口实现
 *
 */
public class HXMposDevice implements MposDevice, MposTransPin {

    /**
     * Lazily created shared instance; the driver, the transPin helper and the HXEvent callbacks
     * all reach the same device state through getObj.
     */
    private static HXMposDevice _self = null;

    public static HXMposDevice getObj() {
        if (_self == null)
            _self = new HXMposDevice();

        return _self;
    }

    /**
     * Set true only by the 0x0e reply handler, and cleared by disconnect, destory and a Bluetooth
     * disconnect; most command methods return a default value without sending anything while it is
     * false.
     */
    public static boolean connected = false; // 通讯连接标志

    // 发送接收数据控制标志
    public static final int RECV_TIMEOUT = 0;

    public static final int RECV_OK = 1;

    public static final int RECV_ERROR = 2;

    // 读卡状态
    public static final int READCARD_SEND = 0;

    public static final int READCARD_RECVACK = 1;

    public static final int READCARD_DATA_OK = 2;

    public static final int READCARD_ERROR = 3;

    public static final int READCARD_TIMEOUT = 4;

    /**
     * Card-read progress written by the 0x03 reply handler: READCARD_RECVACK on result 1,
     * READCARD_DATA_OK once cinfo is filled, READCARD_ERROR on any other result except 100, which
     * leaves it unchanged.
     */
    public static volatile int readcardState = READCARD_SEND;

    /**
     * Must be assigned before a 0x03 data reply or a 0x1f reply arrives, because those handlers
     * call setters on it without a null check.
     */
    public static MposCardInfo cinfo = null;

    /**
     * Holds one of the RECV_ values; RECV_TIMEOUT doubles as "no reply yet", which waitRecv sets
     * on entry and the reply handlers overwrite with RECV_OK or RECV_ERROR.
     */
    private static volatile int receivedDataFlag = 0;

    /**
     * Filled from the 0x0e reply and emptied on disconnect; isAlive reports only whether it is
     * non-empty.
     */
    public String sn; // 序列号

    /**
     * EMV tags parsed from field 55, keyed by hex tag name; cleared when a card-read reply brings
     * field 55, then merged into by the 0x1f reply, so tags from the card read remain unless
     * overwritten.
     */
    private Map<String, byte[]> tagList = new HashMap<String, byte[]>();

    /**
     * Static so HXMposTransPin can read it after its own waitRecv; set only by the 0x37 reply.
     */
    public static byte[] receivedDesPin = null;

    /**
     * Set by the 0x16 reply and returned by calMac after RECV_OK.
     */
    private byte[] mac;

    /**
     * Packs the first 8 bytes of pinblock and the first 8 of cardNo into a 16-byte buffer, so both
     * arrays need at least 8 bytes; returns the 0x37 reply's data, or null if no success arrives
     * within 6 seconds.
     */
    public byte[] transPin(byte[] pinblock, byte[] cardNo) {

        byte[] buf = new byte[8 * 2];

        System.arraycopy(pinblock, 0, buf, 0, 8);
        System.arraycopy(cardNo, 0, buf, 8, 8);

        HXPos.getObj().SendYeePayTranDesPin(0, 0, null, buf);
        if (waitRecv(6000) == RECV_OK) {
            return receivedDesPin;
        }
        return null;
    }

    /**
     * Polls every 10 ms until a reply handler sets a non-timeout value or the timeout in
     * milliseconds passes; an interrupt is only logged and polling continues.
     */
    public static int waitRecv(int timeout) {
        // Cleared first so a result left over from an earlier reply is not mistaken for the reply
        // to the command just sent.
        receivedDataFlag = RECV_TIMEOUT;
        long t = System.currentTimeMillis();
        while ((System.currentTimeMillis() - t) <= timeout) {
            if (receivedDataFlag != RECV_TIMEOUT) {
                return receivedDataFlag;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return RECV_TIMEOUT;
    }

    @Override
    public boolean addICCParameter(byte[] binTags) {

        return true;
    }

    /**
     * 导入终端参数表。
     *
     * @param paramKey   参数键
     * @param paramValue 参数值
     */
    @Override
    public void addParameter(DeviceParamter paramKey, String paramValue) {
        // The payload is a count of 1 followed by one entry: the key's ordinal, a one-byte GBK
        // length and the GBK bytes. For example, "12" gives [1, ordinal, 2, '1', '2']. The reply
        // status is waited on but ignored.
        if (!connected) return;
        byte[] bgbk;
        try {
            bgbk = paramValue.getBytes("GBK");

            byte[] data = new byte[3 + bgbk.length];
            int i = 0;
            data[i++] = 1;
            data[i++] = (byte) paramKey.ordinal();
            data[i++] = (byte) bgbk.length;
            System.arraycopy(bgbk, 0, data, i, bgbk.length);
            i += bgbk.length;

            HXPos.getObj().SendSaveYeePayData(data);
            waitRecv(8000);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 导入终端参数表。
     *
     * @param paramMap 参数映射表 Map<参数键，参数值>
     */
    @Override
    public void addParameters(Map<DeviceParamter, String> paramMap) {
        if (!connected) return;
        // All entries, each the key ordinal, a one-byte length and the GBK bytes, must fit in this
        // 300-byte buffer after the leading count byte.
        byte[] data = new byte[300];
        int i = 0;
        data[i++] = (byte) paramMap.size();
        for (Map.Entry<DeviceParamter, String> entry : paramMap.entrySet()) {
            data[i++] = (byte) entry.getKey().ordinal();
            byte[] bgbk;
            try {
                bgbk = entry.getValue().getBytes("GBK");
                data[i++] = (byte) bgbk.length;
                System.arraycopy(bgbk, 0, data, i, bgbk.length);
                i += bgbk.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


        }

        // Trims the buffer to the i bytes actually written before sending.
        byte[] rdata = new byte[i];
        System.arraycopy(data, 0, rdata, 0, rdata.length);
        HXPos.getObj().SendSaveYeePayData(rdata);
        waitRecv(8000);
    }

    // 添加公钥
    @Override
    public boolean addPulbicKey(byte[] rid, byte[] key) {

        return true;
    }

    // 按8字节分组异或，不足8字节补0
    public byte[] XorBuf(byte[] src, int start, int len)

    {
        int size = 0;
        byte[] next = new byte[8];
        byte[] x = new byte[8];
        int i = 0;
        int j = 0;
        int p = 0;
        // Number of 8-byte blocks rounded up; for len 10 this gives 1 + 1 = 2, so bmk is 16 bytes
        // and bytes 10 to 15 stay zero as padding.
        size = len / 8 + ((len % 8 != 0) ? 1 : 0);
        byte[] bmk = new byte[next.length * size];
        System.arraycopy(src, start, bmk, 0, len);
        for (i = 0; i < size; i++) {
            for (j = 0; j < 8; j++) {
                // Folds each block into x, so with two blocks the result is block0 XOR block1; for
                // len 0 no block runs and eight zero bytes are returned.
                x[j] = (byte) (((bmk[p + j]) ^ x[j]));

            }
            p += 8;
        }

        return x;
    }

    @Override
    public byte[] calMac(byte[] data) {
        if (!connected) return null;
        // The data is first XOR-folded to 8 bytes and only that block goes to the device; the MAC
        // comes back in the 0x16 reply.
        HXPos.getObj().SendCalMac(HXPos.makeKeyIndex(0, 0, 1), XorBuf(data, 0, data.length));
        if (waitRecv(5000) == RECV_OK) {
            return mac;
        }
        return null;
    }

    @Override
    public boolean clearAllAID() {
        return true;
    }

    @Override
    public boolean clearAllCAPublicKey(byte[] rid) {
        return true;
    }

    @Override
    public void destory() {
        connected = false;
    }

    @Override
    public void disconnect() {
        HXPos.getObj().close();
        connected = false;
        sn = "";
        HXMposDriver.HXDeviceLsn.closed();
    }

    @Override
    public Date getDeviceDate() {

        return new Date();
    }

    @Override
    public String getDeviceSn() {
        return sn;
    }

    @Override
    public int getIncreaseFlowNo() {
        if (!connected) return 0;
        // Command 0x3b's reply replaces yeepayData, which is then looked up by the flow-number
        // key's ordinal.
        HXPos.getObj().SendCmd((byte) 0x3b);
        if (waitRecv(8000) == RECV_OK) {
            String res;
            res = yeepayData.get(DeviceParamter.DeviceParamFlowNo.ordinal());
            if (res != null) {
                // Returns 0 when not connected, on timeout, on error or when the key is absent; a
                // non-numeric value makes parseInt throw NumberFormatException.
                return Integer.parseInt(res);
            }
        }
        return 0;
    }

    @Override
    public MposLCD getLCD() {

        return null;
    }

    @Override
    public MPosCardReader getMposCardReader() {
        if (!connected) return null;

        return HXMposCardReader.getObj();
    }

    @Override
    public String getParameter(DeviceParamter paramKey) {
        if (!connected) return "";
        // Payload is a count of 1 then the key ordinal. The method returns "" when not connected
        // and null when the reply fails or times out.
        byte[] data = new byte[2];
        data[0] = 1;
        data[1] = (byte) (paramKey.ordinal());
        HXPos.getObj().SendReadYeePayData(data);
        if (waitRecv(8000) == RECV_OK) {
            return yeepayData.get(paramKey.ordinal());
        }
        return null;
    }

    /**
     * Integer keys are DeviceParamter ordinals; replaced wholesale by each successful 0x39 or 0x3b
     * reply.
     */
    private Map<Integer, String> yeepayData;

    /**
     * 获取终端参数表。
     *
     * @param params 参数集key
     * @return Map<参数键，参数值>
     */
    @Override

    public Map<DeviceParamter, String> getParameters(List<DeviceParamter> params) {
        if (!connected) return null;
        byte[] data = new byte[300];
        int i = 0;
        // Payload is a count byte followed by one ordinal byte per requested key.
        data[i++] = (byte) params.size();

        for (DeviceParamter param : params) {
            data[i++] = (byte) param.ordinal();
        }

        byte[] rdata = new byte[i];
        System.arraycopy(data, 0, rdata, 0, rdata.length);
        HXPos.getObj().SendReadYeePayData(rdata);
        if (waitRecv(8000) == RECV_OK) {
            Map<DeviceParamter, String> retParam = new HashMap<DeviceParamter, String>();
            for (Map.Entry<Integer, String> entry : yeepayData.entrySet()) {
                // Maps each ordinal in the reply back to its enum constant, so the result holds
                // whatever keys the reply carried.
                retParam.put(DeviceParamter.values()[entry.getKey()],
                        entry.getValue());
            }
            return retParam;
        }

        return null;
    }

    @Override
    public MposPrinter getPrinter() {

        return null;
    }

    @Override
    public MposStore getStore() {

        return null;
    }

    @Override
    public boolean hasLCD() {

        return false;
    }

    @Override
    public boolean hasPinKeyboard() {

        return false;
    }

    @Override
    public boolean hasPrinter() {

        return false;
    }

    @Override
    public boolean isAlive() {
        if (sn == null || sn.isEmpty()) {
            return false;
        }

        return true;
    }

    // 加载主密钥
    @Override
    public boolean loadMasterKey(byte[] key, byte[] checkValue) {
        if (!connected) return false;
        // 20-byte payload: the first 16 bytes of key, then the first 4 of checkValue.
        byte[] buf = new byte[16 + 4];
        System.arraycopy(key, 0, buf, 0, 16);
        System.arraycopy(checkValue, 0, buf, 16, 4);
        HXPos.getObj().SendSaveTMKInPos(buf, 0);
        if (waitRecv(6000) == RECV_OK) {
            return true;
        }


        return false;
    }

    /**
     * Check value from the 0x3a reply; set to null when that reply reports an error.
     */
    private byte[] tmkcheckvalue;

    /***
     * 下载易宝 tmk（8字节）
     *
     * 函数返回值 设备返回的校验值 或 null
     */
    @Override
    public byte[] loadMasterKey(byte[] yeepayMasterKey) {
        // Sends only the first 8 bytes of the key and returns the device's check value from the
        // 0x3a reply, or null on error or after 8 seconds.
        byte[] buf = new byte[8];
        System.arraycopy(yeepayMasterKey, 0, buf, 0, 8);
        HXPos.getObj().SendSaveYeePayTMKInPos(buf, 0);
        if (waitRecv(8000) == RECV_OK) {
            return tmkcheckvalue;
        }
        return null;
    }

    // 加载工作秘钥
    @Override
    public boolean loadWorkingKey(MposWorkingKeyType keyType, byte[] key,
                                  byte[] checkValue) {
        if (!connected) return false;
        boolean result = false;
        final int keylen = 8;
        // 12-byte payload: the first 8 bytes of key, then 4 bytes of check value.
        byte[] keybuf = new byte[keylen + 4];
        System.arraycopy(key, 0, keybuf, 0, keylen);
        System.arraycopy(checkValue, 0, keybuf, keylen, 4);

        // The last SendUpdateKey argument selects the key: 0 for PIN_KEY and 1 for MAC_KEY. Any
        // other type sends nothing and returns false.
        if (keyType == MposWorkingKeyType.PIN_KEY) {
            HXPos.getObj().SendUpdateKey(1, keybuf, 0, 0, 0);
            if (waitRecv(6000) == RECV_OK) {
                result = true;
            }
        } else if (keyType == MposWorkingKeyType.MAC_KEY) {
            HXPos.getObj().SendUpdateKey(1, keybuf, 0, 0, 1);
            if (waitRecv(6000) == RECV_OK) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void setDeviceDate(Date date) {

    }


    // 数据包处理
    public PosEvent HXEvent = new PosEvent() {

        @Override
        public void OnLogInfo(String info) {


        }

        @Override
        public void OnPosConnect(boolean isconnect) {

            // Connection events are handled only in Bluetooth mode. On connect the serial-number
            // read is requested, and the 0x0e reply finishes the connection; on disconnect the
            // state is reset and the listener is told, if one is set.
            if (HXPos.getObj().getCommMode() == HXPos.COMM_BLUE) {
                if (isconnect == true) {
                    HXPos.getObj().SendReadNo3(new OnReadNoFail() {

                        @Override
                        public void onFail(String errinfo) {
                            HXMposDriver.HXDeviceLsn.fail("连接设备读取SN失败");
                        }

                    });
                } else {
                    connected = false;
                    sn = "";
                    if (HXMposDriver.HXDeviceLsn != null)
                        HXMposDriver.HXDeviceLsn.closed();
                }

            }

        }

        // Hex-encodes the track bytes, turns 'D' into '=' and 'F' or 'f' into a space, then trims;
        // hex text "6222D2512F" becomes "6222=2512".
        private byte[] makeYeePayTrack(byte[] cd) {

            String scd = Util.B2Hex(cd);
            scd = scd.replace('D', '=');
            scd = scd.replace('F', ' ');
            scd = scd.replace('f', ' ');
            scd = scd.trim();
            return scd.getBytes();
        }


        @Override
        public void onRecvData(int cmd, byte[] recvData) {

            // Only channel 0 is handled, and data HXPos.Parse cannot parse is dropped.
            if (cmd != 0)
                return;

            HXPos.PosData res = HXPos.Parse(recvData);
            if (res == null)
                return;

            switch (res.cmdType) {

                case (byte) 0x0e: {
                    int sz = 0;
                    // Counts bytes up to the first zero so sn excludes the zero padding.
                    if (res.userPDNo != null) {
                        for (int i = 0; i < res.userPDNo.length; i++) {
                            if (res.userPDNo[i] != 0) {
                                sz++;
                            } else {
                                break;
                            }
                        }
                    }
                    sn = Util.BytesToString(res.userPDNo, 0, sz);
                    try {
                        // Waits for the read-number thread to finish before the device is declared
                        // usable.
                        if(HXPos.thread_sendreadno!=null)
                        HXPos.thread_sendreadno.join();
                    } catch (InterruptedException e) {
                        HXPos.logcat("等待录音线程退出错误1");
                    }
                    // 收到SN后设备可以用了
                    receivedDataFlag = RECV_OK;
                    connected = true;
                    if (HXPos.getObj().getCommMode() == HXPos.COMM_BLUE)
                        HXMposDriver.HXDeviceLsn.success(getObj());
                    break;
                }
                case (byte) 0x03: {
                    // Result 1 only acknowledges the read request; result 100 is an intermediate
                    // state and leaves readcardState as it was.
                    if (res.result == 1) {

                        readcardState = READCARD_RECVACK;

                    } else if (res.result == HXPos.RESULT_OK) { // 读卡数据到达

                        // 设置卡类型
                        if (res.cardType != null) {
                            // Card type values 1 and 4 mark an IC card; any other value marks it
                            // as not an IC card.
                            if ((res.cardType[0] == 1) || (res.cardType[0] == 4)) {
                                cinfo.setICCard(true);

                            } else {
                                cinfo.setICCard(false);
                            }
                        }
                        // 55数据区设置
                        if (res.field55 != null) {
                            cinfo.setIcTag55Data(res.field55);
                            tagList.clear();
                            PBOCUtil.parse2(res.field55, 0, tagList);
                        }
                        // 2磁道数据 转换f->空格,d->=
                        if ((res.cd2 != null) && ((res.cd2[0]) > 22)) {
                            byte[] rcd = new byte[res.cd2.length - 1];
                            System.arraycopy(res.cd2, 1, rcd, 0, rcd.length);
                            cinfo.setTrack2Data(makeYeePayTrack(rcd));
                        }

                        // 3磁道数据 转换f->空格,d->=
                        if ((res.cd3 != null) && ((res.cd3[0]) > 66)) {
                            byte[] rcd = new byte[res.cd3.length - 1];
                            System.arraycopy(res.cd3, 1, rcd, 0, rcd.length);
                            cinfo.setTrack3Data(makeYeePayTrack(rcd));
                        }


                        // 卡有效期
                        if (null != res.cardValidDate) {
                            cinfo.setIcCardExpDate(Util
                                    .BytesToString(res.cardValidDate));
                        }

                        if (res.t5f34 != null) { // 卡序列号 5F34
                            cinfo.setIcCardSeqNumber(Util.B2Hex(res.t5f34));
                        }


                        if (res.cardMingWen != null) {

                            HXPos.logcat("cardinfo setted");
                            cinfo.setAccount(Util.BytesToString(res.cardMingWen));

                        }


                        // Set last, after every cinfo field has been written, so a reader waiting
                        // on this state sees complete card data.
                        readcardState = READCARD_DATA_OK;

                    } else if (res.result == 100) {
                        // 中间状态，读卡状态不变

                    } else {
                        readcardState = READCARD_ERROR;
                    }

                    break;
                }

                // Commands 45 and 15 carry only a status, which is mapped to RECV_OK or
                // RECV_ERROR.
                case 45: {
                    if (res.result == HXPos.RESULT_OK) {
                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;
                    }
                    break;
                }
                case 15: {
                    if (res.result == HXPos.RESULT_OK) {
                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;
                    }
                    break;
                }
                case (byte) 0x1f: {
                    if (res.result == HXPos.RESULT_OK) {
                        if (res.gen_ac2_retData != null) {
                            PBOCUtil.GenAC2Res genAc2Res = PBOCUtil
                                    .ParseGenAC2(res.gen_ac2_retData);
                            // TC and ATC are copied only when the GenAC2 cryptogram information
                            // byte equals 0x40; otherwise cinfo keeps its earlier values.
                            if (genAc2Res.cid == (byte) 0x40) // 只有交易成功才设置TC码
                            {
                                cinfo.setIcTC(genAc2Res.tc);
                                cinfo.setIcATC(genAc2Res.atc);
                            }
                        }

                        if (res.field55 != null) {
                            // Merges into tagList without clearing it, so 4F, 95, 9B, 50 and 9F12
                            // may come from either this reply or the earlier card read.
                            PBOCUtil.parse2(res.field55, 0, tagList);
                            cinfo.setIcAID(tagList.get("4F"));
                            cinfo.setIcTVR(tagList.get("95"));
                            cinfo.setIcTSI(tagList.get("9B"));
                            cinfo.setIcAPPLAB(Util.BytesToString(tagList
                                    .get("50")));
                            cinfo.setIcAPPNM(Util.BytesToString(tagList
                                    .get("9F12")));
                        }

                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;

                    }
                    break;
                }

                case (byte) 0x16: {
                    if (res.result == HXPos.RESULT_OK) {
                        mac = res.mac2;
                        receivedDataFlag = RECV_OK;
                    } else {
                        receivedDataFlag = RECV_ERROR;

                    }
                    break;
                }

                case (byte) 0x37: {
                    if (res.result == HXPos.RESULT_OK) {
                        receivedDesPin = res.desData;
                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;
                    }
                    break;
                }


                case (byte) 0x38: {
                    if (res.result == HXPos.RESULT_OK) {
                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;
                    }
                    break;
                }

                case (byte) 0x3a: { // 下载易宝tmk
                    if (res.result == HXPos.RESULT_OK) {
                        tmkcheckvalue = res.yeePayTmkCheck;
                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;
                        tmkcheckvalue = null;
                    }
                    break;
                }
                case (byte) 0x3b: {
                    if (res.result == HXPos.RESULT_OK) {
                        // Both 0x3b and 0x39 replies replace the same yeepayData map read by
                        // getIncreaseFlowNo, getParameter and getParameters.
                        yeepayData = res.yeepayData;
                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;

                    }
                    break;
                }


                case 0x39: {
                    if (res.result == HXPos.RESULT_OK) {
                        yeepayData = res.yeepayData;
                        receivedDataFlag = RECV_OK;

                    } else {
                        receivedDataFlag = RECV_ERROR;

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
