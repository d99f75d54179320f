package com.syberex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import com.syberex.sdk.listener.OnBluePosExtrEvent;
import com.syberex.sdk.listener.PosEvent;
import java.util.concurrent.atomic.AtomicBoolean;

public class HXPos {

    private AudioRecord mDevRec = null;
    private boolean mMainThreadRunning = false;

    public F2fde7 mFskDecode = new F2fde7();

    private short[] mRecvFskBuf;
    private int mRecBufSize;

    public static String mPhoneCmp;
    public static String mPhoneMod;

    public Context mCurActivity;
    public boolean headPhonePluged = false;
    public static boolean debugRec = true;

    public static boolean testFlag = false;


    private static int commMode = 0;

    static boolean startDecode = true;

    private  Thread thread_rec = null;

    private long  m_cmd_start_time;


    private static boolean closeCalled = false;

    public ProgressDialog mpDialog;
    public static boolean quitAutoTest = false;



    fskPara2 vpBak = new fskPara2();

    public void StartAutoTest2() {

        mpDialog = new ProgressDialog(mCurActivity);
        mpDialog.setTitle("音频通信测试");
        mpDialog.setMessage("");
        mpDialog.setCancelable(false);
        // The dialog cannot be cancelled, so this button is the only way out. Setting quitAutoTest
        // makes the worker return at its next check without saving.
        mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //恢复之前保存的音频信息
                    getObj().restorVocPara(vpBak);
                    testFlag = false;

                }
                getObj().mpDialog.dismiss();
                quitAutoTest = true;
            }
        });

        mpDialog.show();
        Thread t = new Thread() {
            fskPara para;
            HXPos fsk;
            PosEvent oldvalue = null;


            public boolean testSend(int len) throws InterruptedException {

                // The head flag is cleared before sending, so only a head found after this point
                // counts as success.
                F2fde7.findHead = false;
                logAutoTest("发送数据P" + fskPara.PhoneSendBit0Cnt + "," + fskPara.QdmLen + "," + fskPara.volumn + "bx:" + fskPara.boxing);
                getObj().SendTestData(len,'T',true);
                //发送完成后，清掉已受到标志
                getObj().ResetRecvStatus();
                //接收并判断
                long start = System.currentTimeMillis();
                boolean showwaiterecv = false;
                // For example, a 1000 ms send gives a 3500 ms limit, and the waiting note appears
                // after 1750 ms. Elapsed time is read before the 100 ms sleep, so the real wait
                // can run up to 100 ms longer.
                int wait=getObj().getSendVocMSecDur()*2+1500;
                while (true) {
                    if(quitAutoTest)
                        return false;
                    long now = System.currentTimeMillis();
                    Thread.sleep(100);
                    if (F2fde7.findHead == true) {
                        logAutoTest("接收成功");
                        Thread.sleep(500);
                        return true;
                    }else if(now - start> wait){
                        logAutoTest("接收超时失败");
                        Thread.sleep(500);
                        return false;
                    }
                    //等待过半时提示正在等待接收
                    if(showwaiterecv==false &&now - start> wait/2) {
                        logAutoTest("等待接收");
                        showwaiterecv=true;
                    }
                }

            }

            //对发送来的数据进行一次接收测试
            public boolean RecvSendData(int datalen) throws Exception {
                logAutoTest("发送数据P" + fskPara.PhoneSendBit0Cnt + ",D" + fskPara.DevSendBit0Cnt + "," + fskPara.QdmLen + "," + fskPara.posQDMLen + "," + fskPara.volumn + "bx:" + fskPara.boxing+"\n长度"+datalen+"字节");
                getObj().SendTestData(datalen,'T',true);
                //发送完成后，清掉已受到标志
                getObj().ResetRecvStatus();
                //接收并判断
                long start = System.currentTimeMillis();
                boolean showwaiterecv = false;
                int wait=getObj().getSendVocMSecDur()*2+1000;
                while (true) {
                    long now = System.currentTimeMillis();
                    Thread.sleep(100);
                    if (getObj().DataReceived() == true) {
                        logAutoTest("接收成功");
                        Thread.sleep(500);
                        return true;
                    }else if(now - start> wait){
                        logAutoTest("接收超时失败");
                        Thread.sleep(500);
                        return false;
                    }
                    //等待过半时提示正在等待接收
                    if(showwaiterecv==false &&now - start> wait/2) {
                        logAutoTest("等待接收");
                        showwaiterecv=true;
                    }
                }

            }




            public void run() {
                try {
                    //测试发送能力
                    boolean sendok = false;
                    boolean recvok = false;
                    // Parameters are backed up first so that the exit button or a failed result
                    // can restore them.
                    getObj().backUpVocPara(vpBak);
                    quitAutoTest = false;
                    testFlag = true;


                    //首先寻找最佳发送参数
                    if (false == sendok) {

                        //测试音量
                        for (int i = 0; i < fskPara.volList.length; i++) {
                            if(sendok)break;
                            fskPara.volumn = fskPara.volList[i];
                            getObj().AdjustVolumn();

                            //测试queding
                            for (int m = 0; m < fskPara.qdmTestList.length; m++) {
                                if(sendok)break;
                                fskPara.QdmLen = fskPara.qdmTestList[m];


                                //测试发送bit0个数
                                for (int j = 0; j < fskPara.pbitTestList.length; j++) {
                                    if(sendok)break;
                                    fskPara.PhoneSendBit0Cnt = fskPara.pbitTestList[j];


                                    //测试调制方式
                                    for (int k = 0; k <= 1; k++) {
                                        fskPara.boxing = k;
                                        if(quitAutoTest)return;
                                        //单个发送测试
                                        if (testSend(1) == true && testSend(1)  == true) {
                                            sendok = true;
                                            break;
                                        }
                                    }
                                    if(quitAutoTest)return;
                                }
                            }
                        }


                        //寻找接收合适的参数
                        if (sendok == true) {



                            for (int i = 0; i < fskPara.FilterCnt.length; i++) {
                               if(recvok)break;
                                fskPara.LBCnt = fskPara.FilterCnt[i];

                                for (int j = 0; j < fskPara.DqdmTestList.length; j++) {
                                    if(recvok)break;
                                    fskPara.posQDMLen = fskPara.DqdmTestList[i];


                                    for (int m = 0; m < fskPara.dbitTestList.length; m++) {
                                        if(recvok)break;
                                        fskPara.DevSendBit0Cnt = fskPara.dbitTestList[m];


                                        if (RecvSendData(1) == true && RecvSendData(1)  == true) {
                                            Thread.sleep(500);
                                            logAutoTest("测试稳定性");
                                            recvok = true;
                                            break;
                                        }
                                        if(quitAutoTest)return;
                                    }

                                    // When no device bit0 count works, one fixed parameter set is
                                    // tried. These values stay in fskPara even if that attempt
                                    // also fails.
                                    fskPara.QdmLen=1600;
                                    fskPara.posQDMLen=50;
                                    fskPara.PhoneSendBit0Cnt=24;
                                    fskPara.DevSendBit0Cnt=8;
                                    fskPara.LBCnt = 0;
                                    fskPara.GuDingZero = 1;
                                    fskPara.ZeroValue = 0;
                                    fskPara.bit0_five_bit1_ten = 1;
                                    if (RecvSendData(1) == true && RecvSendData(1)  == true) {
                                        Thread.sleep(500);
                                        logAutoTest("测试稳定性");
                                        recvok = true;
                                        break;
                                    }
                                }
                            }
                        }

                    }


                    int LCnt = 0;
                    int SCnt = 0;
                    // This starts at 2 so that a failed search leads to the restore branch.
                    int TestResult = 2;
                    final int TESTCNT = 3;
                    // Each round sends 1 byte and then 300 bytes, three times. Result 0 needs all
                    // six sends to succeed.
                    if (sendok == true && recvok == true&&quitAutoTest==false) {
                        Thread.sleep(1000);
                        if(quitAutoTest)return;
                        LCnt = 0;
                        SCnt = 0;
                        for (int j = 0; j < TESTCNT; j++) {
                            //发送1个数据
                            if (RecvSendData(1) == true) {
                                SCnt++;
                            }
                            //发送300个数据
                            if (RecvSendData(300) == true) {
                                LCnt++;
                            }
                        }

                        //判断结果
                        if (SCnt == TESTCNT && LCnt == TESTCNT) {
                            TestResult = 0;
                        } else {
                            //在当前的基础上面在加，看结果是否有反应
                            fskPara.DevSendBit0Cnt+=4;
                            if(fskPara.PhoneSendBit0Cnt<16)
                               fskPara.PhoneSendBit0Cnt+=4;
                            if(quitAutoTest)return;
                            LCnt = 0;
                            SCnt = 0;
                            for (int j = 0; j < TESTCNT; j++) {
                                //发送1个数据
                                if (RecvSendData(1) == true) {
                                    SCnt++;
                                }
                                //发送300个数据
                                if (RecvSendData(300) == true) {
                                    LCnt++;
                                }
                            }
                            //判断结果
                            if (SCnt == TESTCNT && LCnt == TESTCNT) {
                                TestResult = 0;
                            } else if(SCnt==(TESTCNT-1)&& LCnt ==(TESTCNT-1) ){
                                TestResult = 1;
                            }else{
                                TestResult = 2;
                            }
                        }
                    }if(quitAutoTest){
                        logAutoTest("close");
                        return;
                    }

                    // Results 0 and 1 both save the configuration. Only result 2 restores the
                    // backup.
                    if (TestResult == 0) {
                        //保存参数
                        fskPara.saveCfgFile();
                        logAutoTest("通信成功\n" + fskPara.PhoneSendBit0Cnt + ",D" + fskPara.DevSendBit0Cnt + "," + fskPara.QdmLen + "," + fskPara.posQDMLen + "," + fskPara.volumn + "参数已保存" + "\n数据收到:" + SCnt + "/" + TESTCNT + "个");
                    } else if(TestResult == 1){
                        fskPara.saveCfgFile();
                        logAutoTest("通信不稳定\n参数已保存" + "\n数据收到:" + SCnt + "/" + TESTCNT + "个");
                    }
                    else{
                        logAutoTest("通信不成功\n" + fskPara.PhoneSendBit0Cnt + ",D" + fskPara.DevSendBit0Cnt + "," + fskPara.QdmLen + "," + fskPara.posQDMLen + "," + fskPara.volumn+  "\n数据收到:" + SCnt + "/5个" + "\n您的手机厂家是:" + mPhoneCmp + "\n您的手机型号是:" + mPhoneMod);
                        getObj().restorVocPara(vpBak);
                        logAutoTest("fail");
                    }
                    testFlag = false;


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }




    boolean recvedICData = false;


    //根据指令类型和结果决定是否关闭录音
    public void RecControl(byte cmdtype, byte result) {
        switch (cmdtype) {
            case 3:
                switch (result) {
                    case 0:
                        close();//关闭并重新启动
                        recvedICData = true;//完成
                        return;

                    case 1:
                    case 22:
                        return;
                    case 100:
                        return;

                }
                break;
            case 5:
            case 6:

            case 7:


                switch (result) {
                    case 1:
                        return;

                }
                break;
            default:
                break;
        }
        close();//关闭并重新启动
    }



    //是否音乐播放
    public  boolean isMusicPlaying() {
        // Without a context this returns false, even if music is playing.
        if (mCurActivity != null) {
            AudioManager mAudioManager = (AudioManager) getObj().mCurActivity.getSystemService(Context.AUDIO_SERVICE);
            return mAudioManager.isMusicActive();
        } else {
            return false;
        }
    }

    private static boolean autoRecClose = false;
    public  void  setAutoRecClose(boolean b){
        autoRecClose = b;
    }


    private    int retryOpenRecCnt = 0;

    /**
     * The Handler binds to the looper of the thread that constructs HXPos, so the dead-recording
     * check runs there and not on the recording thread.
     */
    Handler HndDelayThread = new Handler();
    /**
     * This runs 500 ms after recording starts. If no sample has been read by then, it closes the
     * recorder and reopens it through Start(0). New checks stop being scheduled once
     * retryOpenRecCnt reaches 6.
     */
    Runnable CheckRecordingDead = new Runnable() {
        public void run() {
            if(recordingBytes == 0) {
                logcat("CheckRecordingDead执行");
                getObj().CloseRecDev();
                getObj().closeRec();
                getObj().Start(0);
                logcat("录音阻塞，关闭再打开录音,第" + retryOpenRecCnt + "次");
                retryOpenRecCnt += 1;
            }
        }
    };


    public static int recordingBytes = 0;


    //启动整个通信 0 耳机， 1蓝牙， 3蓝牙服务
    public boolean  Start(int mode) {
        closeCalled = false;
        if(mode == 0) {
            setCommMode(0);
            m_cmd_start_time = System.currentTimeMillis();
        }else if(mode == 1) {
            setCommMode(1);//蓝牙
            closeRec();
            BlueConn.getObj().setWnd(mCurActivity);
            return BlueConn.getObj().StartConnect3();
        }else if(mode == 3){

            Intent startIntent = new Intent(mCurActivity, BlueConnService.class);
            mCurActivity.startService(startIntent);

            return  true;
        }



        if(OpenRecDev() == false)
            return false;
        //检查上一个是否释放

        if(notStartRecording.compareAndSet(false,true)==false){
            logcat("录音已打开");
            return true;
        }

        //////////////////////////////////////////////////////////////////自动录音开始///////////////////////////////////

        mMainThreadRunning = true;

        thread_rec = new Thread(){
            public void run(){

                long start = System.currentTimeMillis();

                mDevRec.startRecording();
                if(mDevRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                    sendFskSendRecvLog("开始录音");

                    recordingBytes = 0;
                    // 启动后检查录音是否阻塞
                    if(retryOpenRecCnt < 6)
                        HndDelayThread.postDelayed(CheckRecordingDead, 500);

                while ( mMainThreadRunning && mDevRec != null) {

                    int reclen = 0;
                        // Samples are written from offset 20, and the decoder gets the same
                        // offset, so mRecvFskBuf must hold at least 20 + mRecBufSize shorts. The
                        // count returned is in shorts, so recordingBytes counts samples, not
                        // bytes.
                        reclen = mDevRec.read(mRecvFskBuf, 20, mRecBufSize);
                    // AudioRecord.read returns a negative error code on failure. A zero or
                    // negative result ends the loop and shuts the recorder down.
                    if (reclen > 0) {
                        recordingBytes += reclen;
                        // When decoding is off, samples are still read and counted but then
                        // discarded, so the dead-recording check still sees data.
                        if (startDecode) {
                            long cur = System.currentTimeMillis();
                            // When debugRec is set, the read length is logged at most once every
                            // 20 seconds.
                            if ((cur - start) > 20*1000 && debugRec) {
                                logcat("record data len:" + reclen);
                                start =  System.currentTimeMillis();
                            }

                            mFskDecode.findDataWave(mRecvFskBuf, 20, reclen);
                        }else
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    } else {
                        logcat("rec read error");
                        break;
                    }
                }

                }else{
                    // When recording fails to start, message 25 is sent with an empty string
                    // before the thread cleans up.
                    getObj().SendMsgWithStr(25,"");
                    logcat("startRecording state!=AudioRecord.RECORDSTATE_RECORDING ERROR");
                    logcat("启动录音失败");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The device is closed before the flag is cleared, so a new Start cannot launch a
                // reader while the old device is still open. This also runs when startRecording
                // fails, so a later Start can retry.
                CloseRecDev();
                mMainThreadRunning = false;
                notStartRecording.set(false);
                sendFskSendRecvLog("停止录音");

                logcat("录音解码线程停止");

            }
        };
        thread_rec.setPriority(Thread.MAX_PRIORITY);
        thread_rec.start();


        ///////////////////////////////////////////////////////////////////录音结束/////////////////////////

        return true;
    }

    AtomicBoolean notStartRecording = new AtomicBoolean(false);

    /**
     * Setting the delegate also switches the communication mode to Bluetooth.
     */
    public  void setBlueExtraDelegate(OnBluePosExtrEvent evt){
        setCommMode(1);//蓝牙
        BlueConn.getObj().evt_onPodFind = evt;
    }
    public  void CancelScanPos(){
        BlueConn.getObj().CancelScan();
    }

    public  void ScanPos(){
        BlueConn.getObj().ScanPos();

    }


    public  boolean ConnBlueWithName(String name){
        return BlueConn.getObj().StartConnectWithBlueName(name);
    }

    public  boolean ConnBlueWithMacAddr(String macaddr){
        return BlueConn.getObj().StartConnectWithBlueMacAddr(macaddr);
    }


    public  boolean StartScanBlue(){
        setCommMode(1);//蓝牙
        closeRec();
        BlueConn.getObj().setWnd(mCurActivity);
        return BlueConn.getObj().ScanPos();
    }

    /**
     * In headphone mode this reports the plug flag. Otherwise it reports the Bluetooth connection
     * state.
     */
    public boolean isDeviceConnected(){
       if(commMode == 0)
           return headPhonePluged;
       else
           return BlueConn.getObj().Connected();

    }


}
