package com.syberex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;
import com.syberex.sdk.listener.PosEvent;

/**
 * HXPos is used through the static _self instance, which the init methods create. commMode selects
 * between voice (headphone-jack audio) and Bluetooth communication.
 */
public class HXPos {

    private AudioRecord mDevRec = null;//录音
    private AudioTrack mDevTrk = null;//播放


    private boolean mMainThreadRunning = false;

    public F2fen2 mFskEncode = new F2fen2();//编码
    public F2fde7 mFskDecode = new F2fde7();//解码

    private int mRecBufSize; //录音缓冲区
    private short[] mRecvFskBuf;
    private static int mOutBufSize;
    public Context mCurActivity;

    public static PosEvent mFskEvent;

    static HeadPhoneService mHeadPhoneService = null;

    private int mLastVol;//记录播放前的音量值

    public boolean headPhonePluged = false;

    private int retryOpenRecCnt = 0;

    /**
     * 按 fskPara.volumn 调整播放音量
     */
    public void AdjustVolumn() {
        if (HXPos.getObj().mCurActivity != null) {
            AudioManager mAudioManager = (AudioManager) HXPos.getObj().mCurActivity.getSystemService(Context.AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The stream maximum is scaled by fskPara.volumn and truncated. For example, a maximum
            // of 15 and 0.8 gives 12.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * fskPara.volumn), 0);
        }
    }

    /**
     * 记录当前音量后设置播放音量
     */
    public void MaxVolumn(Context activity) {
        AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Each call overwrites mLastVol with the current volume. A second call after the volume
        // was already raised makes restoreVolum return only to that raised level.
        mLastVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 记录播放前的音量值
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * fskPara.volumn), 0);
    }

    /* 设置交互接口 */
    public void setListener(PosEvent evt) {
        mFskEvent = evt;
    }

    public void setWnd(Context act) {
        HXPos.getObj().mCurActivity = act;
        // act must implement PosEvent, or this cast throws ClassCastException.
        mFskEvent = (PosEvent) act;
        TPos.getObj().mCtx = act;
        if (getCommMode() == HXPos.COMM_VOC) {
            // 调用拔出耳机对象
            hookMicPlugDetext(act);
        } else {
            // 把当前窗口句柄传递给蓝牙连接
            BlueConn.getObj().setWnd(act);
        }

    }

    public static HXPos getObj() {
        return _self;
    }

    private static HXPos _self = null;

    public HXPos() {
        RecordPCM.createDir("//mnt//sdcard//hxerrpcm");
        RecordPCM.createDir("//mnt//sdcard//hxdebug");
        RecordPCM.createDir(fskPara.getCfgDir());
    }

    /**
     * 初始化，不注册耳机插拔检测，直接视为耳机已插入
     */
    public static HXPos initWithOutDectectMicPlugIn(PosEvent ev, int mode) {
        if (_self == null) {
            _self = new HXPos();
        }
        mFskEvent = ev;
        // A true result means the parameters were set in the SDK, and the config file is skipped.
        // Otherwise the file is read only if it exists.
        if (!setTestedPhoneVocPara()) {
            if (fskPara.isCfgFileExists()) {
                fskPara.readCfgFile();
                logcat("vcommpara is read from cfgfile");
            }
        } else {
            logcat("vcommpara is set in sdk");
        }
        logcat("vcommpara:" + fskPara.getStrCommPara());
        getPhoneType();
        commMode = mode;
        // No headset receiver is registered here, so the plug state is simply assumed.
        getObj().headPhonePluged = true;
        return _self;
    }

    /**
     * 初始化，监听与窗口分开设置；录音设备打开失败时返回 null
     */
    public static HXPos init2(PosEvent ev, Context act, int mode) {
        if (_self == null) {
            _self = new HXPos();
        }
        _self.mCurActivity = act;
        mFskEvent = ev;
        if (mode == MODE_VOC) {
            if (!setTestedPhoneVocPara()) {
                if (fskPara.isCfgFileExists()) {
                    fskPara.readCfgFile();
                    logcat("vcommpara is read from cfgfile");
                }
            } else {
                logcat("vcommpara is set in sdk");
            }
            logcat("vcommpara:" + fskPara.getStrCommPara());
            _self.MaxVolumn(act);
        }
        if (mode == MODE_BLUE) {
            logcat("hook blue fucntion and register scan service");
            BlueConn.getObj().setWnd(act);
            BlueConn.getObj().hookScanService(act);
        } else if (mode == MODE_VOC) {
            _self.hookMicPlugDetext(act);
        }
        getPhoneType();
        commMode = mode;
        if (mode == MODE_VOC) {
            try {
                if (!_self.OpenRecDev()) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            // The retry counter is reset only after the recorder opens successfully.
            _self.retryOpenRecCnt = 0;
        }
        return _self;
    }

    /**
     * 初始化，窗口同时作为监听；录音设备打开失败时返回 null
     */
    public static HXPos init(Context act, int mode) {
        if (_self == null) {
            _self = new HXPos();
            // The default PBOC parameters are read only when the singleton is first created.
            PBOC_DownPara.getObj().ReadDefaultPara();
            TPos.getObj().mCtx = act;
        }
        // setWnd runs before commMode is assigned below, so any mode check inside it does not see
        // this call's mode.
        _self.setWnd(act);
        _self.MaxVolumn(act);
        if (mode == MODE_VOC) {
            // Defaults are loaded first so the SDK preset or the config file can override them.
            // init2 does not reload defaults.
            fskPara.loadDefault();
            if (!setTestedPhoneVocPara()) {
                if (fskPara.isCfgFileExists()) {
                    fskPara.readCfgFile();
                    logcat("vcommpara is read from cfgfile");
                }
            } else {
                logcat("vcommpara is set in sdk");
            }
            logcat("vcommpara:" + fskPara.getStrCommPara());
            getPhoneType();
        }
        commMode = mode;
        if (mode == MODE_BLUE) {
            logcat("hook blue fucntion and register scan service");
            BlueConn.getObj().setWnd(act);
            BlueConn.getObj().hookScanService(act);
        }
        try {
            if (mode == MODE_VOC && !_self.OpenRecDev()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        _self.retryOpenRecCnt = 0;
        return _self;
    }

    public static int PRE_BUF_SIZE = 20;
    public static boolean ContPlay55Flag;

    public boolean OpenRecDev() {
        // An already initialized recorder is reused along with its existing buffer and
        // mRecBufSize.
        if (mDevRec != null) {
            if (mDevRec.getState() == AudioRecord.STATE_INITIALIZED) {
                return true;
            }
        }
        mRecBufSize = AudioRecord.getMinBufferSize(fskPara.recHZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns bytes and the result is doubled for headroom. The short array
        // then takes that count plus PRE_BUF_SIZE as its element count. For example, a minimum of
        // 1280 gives 2560, and mRecvFskBuf gets 2580 shorts.
        mRecBufSize = mRecBufSize * 2;
        //创建录音驱动
        mDevRec = new AudioRecord(MediaRecorder.AudioSource.MIC, fskPara.recHZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mRecBufSize);
        mRecvFskBuf = new short[mRecBufSize + PRE_BUF_SIZE];//接收数据缓冲区
        if (mDevRec.getState() == AudioRecord.STATE_INITIALIZED) {
            return true;
        }
        logcat("OpenRecDev error,state!=AudioRecord.STATE_INITIALIZED");
        return false;
    }

    /**
     * 重新开启录音设备
     */
    private void ReOpenRecDev() {
        if (mDevRec != null) {
            if (mDevRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                logcat("停止录音设备");
                mDevRec.stop();
            }
            if (mDevRec != null) {
                mDevRec.release();
            }
            mDevRec = null;
        }
        // This uses the mRecBufSize left by the last OpenRecDev, so OpenRecDev must have run at
        // least once before it.
        mDevRec = new AudioRecord(MediaRecorder.AudioSource.MIC, fskPara.recHZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mRecBufSize);
    }

    // 关闭 MIC-in
    private void CloseRecDev() {
        try {
            // Closing the devices sets this timeout to 120000. close() sets it back to 10000.
            m_cmd_timeout_ssec = 120000;
            if (mDevRec != null) {
                if (mDevRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                    logcat("停止录音设备");
                    mDevRec.stop();
                }

                if (mDevRec != null) {
                    mDevRec.release();
                }
                mDevRec = null;
            }
        } catch (Exception e) {
        }
    }

    public void CloseDev() {
        try {
            m_cmd_timeout_ssec = 120000;
            if (mDevRec != null) {
                if (mDevRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    logcat("停止录音设备");
                    mDevRec.stop();
                }
                if (mDevRec != null) {
                    mDevRec.release();
                }
                mDevRec = null;
            }
            if (mDevTrk != null) {
                if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    mDevTrk.stop();
                }
                mDevTrk.release();
                mDevTrk = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * 预热播放
     */
    public void warmUpPlay() {
        try {
            if (mDevTrk == null) {
                openPlayDev();
            }
            byte[] FFbytes;
            // The track is stopped before the buffer is regenerated and play() is called again.
            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                mDevTrk.stop();
            }

            FFbytes = new byte[10];
            for (int i = 0; i < 10; i++)
                FFbytes[i] = 0x55;

            mFskEncode.MakeBit(100, 1);

            mDevTrk.play();
            // The thread below plays the buffer once and never reads this flag. Only ContPlay
            // loops on it.
            ContPlay55Flag = true;// 设置start55
            new Thread() {
                public void run() {

                    int i = 0;
                    // sdata is written in mOutBufSize chunks, with the last chunk trimmed to what
                    // remains. For example, bufpos 10000 and chunk 4096 give writes of 4096, 4096
                    // and 1808.
                    while (i < mFskEncode.bufpos) {
                        int ll = mOutBufSize;
                        if (i + ll >= mFskEncode.bufpos) {
                            ll = mFskEncode.bufpos - i;
                        }
                        mDevTrk.write(mFskEncode.sdata, i, ll);
                        i += ll;
                    }
                }
            }.start();
        } catch (Exception e) {
        }
    }

    public void ContPlay(int phase) {
        try {
            if (mDevTrk == null) {
                openPlayDev();
            }
            byte[] FFbytes;
            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                mDevTrk.stop();
            }
            FFbytes = new byte[10];
            for (int i = 0; i < 10; i++) {
                FFbytes[i] = 0x55;
            }
            mFskEncode.setPara();
            // Only 0, 1 and 10 regenerate the buffer. Any other value replays whatever sdata and
            // bufpos already hold.
            if (phase == 0) {
                mFskEncode.MakeBit(100, 0);
            } else if (phase == 1) {
                mFskEncode.MakeBit(100, 1);
            } else if (phase == 10) {
                mFskEncode.MakeBit10(100);
            }
            mDevTrk.play();
            ContPlay55Flag = true;
            // 循环播放，直到 ContPlay55Flag 被清除
            new Thread() {
                public void run() {

                    // This repeats the whole buffer until close() or closeRec() clears
                    // ContPlay55Flag.
                    while (ContPlay55Flag) {
                        int i = 0;
                        while (i < mFskEncode.bufpos) {
                            int ll = mOutBufSize;
                            if (i + ll >= mFskEncode.bufpos) {
                                ll = mFskEncode.bufpos - i;
                            }
                            mDevTrk.write(mFskEncode.sdata, i, ll);
                            i += ll;
                        }
                    }
                }
            }.start();
        } catch (Exception e) {
        }

    }

    /**
     * 初始化播放设备，依次尝试各采样率
     */
    private boolean openPlayDev() {
        // Rates are tried in this order, and the first that initializes is stored in
        // fskPara.playHZ. mOutBufSize is static and stays at the size computed for the last rate
        // tried; the playback threads use it as their write chunk.
        int[] allHz = {44100, 32000};
        for (int p1 : allHz) {
            mOutBufSize = AudioTrack.getMinBufferSize(p1, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mDevTrk = new AudioTrack(AudioManager.STREAM_MUSIC, p1, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mOutBufSize, AudioTrack.MODE_STREAM);
            if (mDevTrk.getState() == AudioTrack.STATE_INITIALIZED) {
                fskPara.playHZ = p1;
                return true;
            }
        }
        return false;
    }

    public boolean IsBluePosBonded() {
        return BlueConn.getObj().findBondedPos();
    }

    public boolean swithCloseBlue = true;

    public static final int COMM_VOC = 0;
    public static final int COMM_BLUE = 1;

    public static final int MODE_VOC = 0;
    public static final int MODE_BLUE = 1;
    public static final int MODE_BLUE_CLEARCONNECITON_THEN_CONNECT = 2;
    public static final int MODE_BLUE_RUN_IN_SERVICE = 3;
    private static int commMode = MODE_VOC;

    public static boolean askForResend = true;
    public static int askForReSendCnt = 0;

    public static boolean testFlag = false;

    public static boolean EnableReSend = false;

    public static byte[] curRecvedVocData;


    public void ResetRecvStatus() {
        if (commMode == HXPos.COMM_VOC) {
            // In voice mode the receive status is reset to 1, which is the value GetRecvStatus
            // reports. resendFlag is cleared in both modes.
            mFskDecode.recvData = 1;
            mFskDecode.lastRecvedData = null;
            curRecvedVocData = null;
        } else {
            BlueConn.getObj().dataReceived = false;
        }
        resendFlag = false;
    }

    public int GetRecvStatus() {
        return mFskDecode.recvData;
    }

    public static boolean debug = true;

    public static void logcat(String logs) {
        if (debug) {
            Log.i("hxpos", logs);
        }
    }

    public static void dlog(String stage, String logs) {
        if (debug) {
            Log.i("hxpos", logs);
            // 加时间戳前缀后去掉前 6 位
            String time = System.currentTimeMillis() + logs;
            // The millisecond timestamp is prefixed and its first 6 digits are dropped. With a
            // 13-digit timestamp, 7 digits remain before the text, and the whole string is cut to
            // 40 characters.
            time = time.substring(6);

            Message msg = new Message();
            // Log text goes to mHnd as what = 2 messages. Log3 cuts the text to 80 characters, and
            // info sends it uncut even when debug is off.
            msg.what = 2;
            msg.obj = time.substring(0, time.length() > 40 ? 40 : time.length());
            mHnd.sendMessage(msg);

        }
    }

    public static void Log3(String tag, String stage) {
        if(debug) {
            Log.i(tag, stage);
            Message msg = new Message();
            msg.what = 2;
            int max2 = 80;
            msg.obj = stage.substring(0, stage.length() > max2 ? max2 : stage.length());
            mHnd.sendMessage(msg);
        }
    }
    public static void info(String stage) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = stage;
            mHnd.sendMessage(msg);
    }


    public static boolean debugRec = true;

    public void unHookMicPlugDetect() {
        if (mHeadPhoneService != null) {
            // 注销广播接收消息
            if (HeadPhoneService.registed == true) {//注销广播
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, so the static flag guards this call. The application
                // context is used, matching the one in hookMicPlugDetext.
                mCurActivity.getApplicationContext().unregisterReceiver(mHeadPhoneService);
            }
            mHeadPhoneService = null;
            HeadPhoneService.registed = false;
        }
    }

    static boolean startDecode = true;


    public static RecordPCM rpcm = new RecordPCM();

    private Thread thread_rec = null;

    public static boolean resendFlag = false;

    private int m_cmd_timeout_ssec = 10000;
    private long m_cmd_start_time;

    private static boolean closeCalled = false;

    /**
     * This also unregisters the headset receiver, which close() leaves in place.
     */
    public void close2() {
        close();
        unHookMicPlugDetect();
    }

    public void close() {
        logcat("close called");
        m_cmd_timeout_ssec = 10000;
        closeCalled = true;
        if (commMode == COMM_BLUE) {
            //关闭 通讯服务线程
            BlueConn.getObj().close();

        } else {
            // The running flags are cleared before the join, so the recording thread can see them
            // and exit. The join blocks until it does.
            mMainThreadRunning = false;
            // 关闭并等待录音线程结束
            ContPlay55Flag = false;
            logcat("start close");
            try {
                if (thread_rec != null) {
                    thread_rec.join();
                }
            } catch (InterruptedException e) {
                logcat("等待录音线程退出错误1");
            }
        }
    }

    public void closeRec() {
        mMainThreadRunning = false;
        // 关闭并等待录音线程结束

        try {
            if (thread_rec != null) {
                thread_rec.join();
            }
        } catch (InterruptedException e) {
            logcat("等待录音线程退出错误2");
        }
        // Here ContPlay55Flag is cleared only after the join returns, while close() clears it
        // before joining.
        ContPlay55Flag = false;
    }

    public void restoreVolum() {
        AudioManager mAudioManager = (AudioManager) mCurActivity.getSystemService(Context.AUDIO_SERVICE);
        // mLastVol * 10 / 10 equals mLastVol for int values. If MaxVolumn never ran, mLastVol is 0
        // and the stream is set to 0.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastVol * 10 / 10, 0);
    }

    /**
     * This and restorVocPara copy the same set of fields. A field added to one must be added to
     * the other.
     */
    private void backUpVocPara(fskPara2 bak) {
        bak.DevSendBit0Cn = fskPara.DevSendBit0Cnt;
        bak.LBCnt = fskPara.LBCnt;
        bak.MaxMinCnt = fskPara.MaxMinCnt;
        bak.PhoneSendBit0Cnt = fskPara.PhoneSendBit0Cnt;
        bak.posQDMLe = fskPara.posQDMLen;
        bak.posWMLen = fskPara.posWMLen;
        bak.QdmLen = fskPara.QdmLen;
        bak.volumn = fskPara.volumn;
        bak.wmLen = fskPara.wmLen;
        bak.boxing = fskPara.boxing;
        bak.GuDingZero = fskPara.GuDingZero;
        bak.ZeroValue = fskPara.ZeroValue;
        bak.bit0_five_bit1_ten = fskPara.bit0_five_bit1_ten;
    }

    private void restorVocPara(fskPara2 bak) {
        fskPara.DevSendBit0Cnt = bak.DevSendBit0Cn;
        fskPara.LBCnt = bak.LBCnt;
        fskPara.MaxMinCnt = bak.MaxMinCnt;
        fskPara.PhoneSendBit0Cnt = bak.PhoneSendBit0Cnt;

        fskPara.posQDMLen = bak.posQDMLe;
        fskPara.posWMLen = bak.posWMLen;
        fskPara.QdmLen = bak.QdmLen;

        fskPara.volumn = bak.volumn;
        fskPara.wmLen = bak.wmLen;
        fskPara.boxing = bak.boxing;

        fskPara.GuDingZero = bak.GuDingZero;
        fskPara.ZeroValue = bak.ZeroValue;
        fskPara.bit0_five_bit1_ten = bak.bit0_five_bit1_ten;
    }

    public static byte PHZ = 2;
    public ProgressDialog mpDialog;
    public static boolean quitAutoTest = false;

    public void hookMicPlugDetext(Context act) {
        if (mHeadPhoneService == null) {
            mHeadPhoneService = new HeadPhoneService();
            HeadPhoneService.registed = false;
        }
        // registed is static and prevents double registration. Creating a new service object
        // resets it, so the new object is registered.
        if (HeadPhoneService.registed == false) {//注册广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HEADSET_PLUG");
            act.getApplicationContext().registerReceiver(mHeadPhoneService, intentFilter);
            HeadPhoneService.registed = true;
        }

    }
}
