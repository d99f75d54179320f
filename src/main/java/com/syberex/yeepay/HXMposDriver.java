/*
 * Driver entry point that wires HXMposDevice's HXEvent listener into HXPos, either in audio mode
 * through initDriver or in Bluetooth mode through connectionDevice. The caller's listener is kept
 * in the static HXDeviceLsn, which HXMposDevice's callbacks report success, failure and closure
 * to. The static context set by the constructor or init is what getObj and initDriver use.
 */
package com.syberex.yeepay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syberex.sdk.BlueConn;
import com.syberex.sdk.HXPos;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;
import com.yeepay.mpos.support.MposDriver;

/**
 * 易宝设备驱动入口接口
 */
public class HXMposDriver implements MposDriver {

    public static MposDeviceEventListener HXDeviceLsn = null;
    private static HXMposDriver _self = null;

    public HXMposDriver(Context ctx) {
        mctx = ctx;
    }

    @Override
    public void init(Context ctx) {
        mctx = ctx;
    }

    @Override
    public void destroy() {
        _self = null;
    }

    private static Context mctx;

    /**
     * Every call re-runs initDriver, reinitialising HXPos in voice mode even when the instance
     * already exists.
     */
    public static HXMposDriver getObj() {
        if (_self == null)
            _self = new HXMposDriver(mctx);

        _self.initDriver();

        return _self;
    }

    /***
     * 通过蓝牙连接设备
     */
    @Override
    public void connectionDevice(String sn, MposDeviceEventListener dsLsn) {
        HXDeviceLsn = dsLsn;

        // 进行蓝牙部分设置
        BlueConn.getObj();
        BlueConn.BLUEPOSNAME = "Dual-SPP";
        // Bluetooth mode connects asynchronously; the result reaches dsLsn later through HXEvent's
        // connect and 0x0e handlers.
        HXPos.init2(HXMposDevice.getObj().HXEvent, mctx, HXPos.MODE_BLUE);
        HXPos.getObj().Start(HXPos.MODE_BLUE);
    }

    private static Handler mHnd = new Handler() {

        public void handleMessage(Message msg) {
            HXDeviceLsn.fail("读取序列号失败");
        }
    };

    /**
     * 连接音频设备--易宝通过此方法读取设备序列号
     */
    @Override
    public void connectionDeviceByAudio(MposDeviceEventListener dsLsn) {
        HXDeviceLsn = dsLsn;
        // Blocks the calling thread for up to 15 seconds until the 0x0e serial-number reply sets
        // RECV_OK.
        HXPos.getObj().SendReadNo();
        if (HXMposDevice.waitRecv(15000) == HXMposDevice.RECV_OK) {
            HXDeviceLsn.success(HXMposDevice.getObj());
        } else {
            HXDeviceLsn.fail("连接失败");
        }
    }

    /**
     * 获取当前已连接的设备对象。
     */
    @Override
    public MposDevice getCurrentDevice() {
        if (!HXMposDevice.connected) return null;
        return HXMposDevice.getObj();
    }

    /***
     * 初始化通讯设备
     */
    @Override
    public boolean initDriver() {
        HXPos.initWithOutDectectMicPlugIn(HXMposDevice.getObj().HXEvent,
                HXPos.MODE_VOC);
        HXPos.getObj().mCurActivity = mctx;
        HXPos.getObj().MaxVolumn(mctx);
        return true;

    }

    /***
     * 清除设备中保存的易宝数据
     */

    public boolean clearYeePayDataInPos() {
        // The single-byte 0xff payload goes through the same save command that addParameter uses;
        // the result is true only when a success reply arrives within 6 seconds.
        byte[] cmd = new byte[1];
        cmd[0] = (byte) 0xff;
        HXPos.getObj().SendSaveYeePayData(cmd);
        if (HXMposDevice.getObj().waitRecv(6000) == HXMposDevice.RECV_OK) {
            return true;
        }
        return false;
    }


}
