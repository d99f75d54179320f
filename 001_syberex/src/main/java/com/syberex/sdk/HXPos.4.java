package com.syberex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.util.Log;
import java.io.UnsupportedEncodingException;

public class HXPos {
	
	public Context mCurActivity;
	public ProgressDialog mpDialog;

	private AudioTrack mDevTrk=null;
	
	public F2fen2 mFskEncode=new F2fen2();
	public F2fde7 mFskDecode=new F2fde7();

	private static int mOutBufSize;
	int ds;

	public static byte PHZ=2;
	
	public static boolean testFlag=false;
	public void StartAutoTest()
	{
		
		mpDialog = new ProgressDialog(mCurActivity);
		mpDialog.setTitle("音频通信测试");
		mpDialog.setMessage("");
		mpDialog.setCancelable(false);
		mpDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                if(which==ProgressDialog.BUTTON_POSITIVE){
                    getObj().restorVocPara(vpBak);
                    testFlag = false;
                }
				getObj().mpDialog.dismiss();
				
				// The test thread polls this static flag and stops at its next check.
				quitAutoTest=true;
			}
		});
		 mpDialog.show();
		// Cleared before the thread starts, so an exit from an earlier run does not end this one
		// at once.
		quitAutoTest=false;
		 new Thread(){
			 HXPos fsk;
			 public boolean testSend(int len) throws InterruptedException
			 {
				 // The static flag is cleared before sending, so a head detected earlier cannot
				 // count as a reply to this send.
				 F2fde7.findHead=false;
                 getObj().SendTestData(len,'T',true);
                 getObj().ResetRecvStatus();
				 long start=System.currentTimeMillis();
				 boolean showwaiterecv=false;
				 // Timeout is twice the send duration plus 1500 ms. For example, an 800 ms send
				 // waits 3100 ms and shows "waiting" after 1550 ms.
				 int wait = getObj().getSendVocMSecDur()*2+1500;
				 while(!quitAutoTest)
				 {
					 long now = System.currentTimeMillis();
					 Thread.sleep(100);
					 if(F2fde7.findHead)
					 {
		  				 logAutoTest("接收成功");
						 Thread.sleep(500);
						 return true;
					 }
					 
					 if(now-start>wait)
					 {
		 				 logAutoTest("接收超时失败");
						 Thread.sleep(500);
						 return  false;
					 }
					 else if(showwaiterecv==false && now-start>wait/2)
					 {
						 logAutoTest("等待接收");
						 showwaiterecv=true;
					 }
				 }
				 return false;
			 }
			 public boolean RecvSendData(int datalen) throws Exception{
				 getObj().SendTestData(datalen,'T',true);
				 getObj().ResetRecvStatus();
				 long start=System.currentTimeMillis();
				 boolean showwaiterecv=false;
				 logAutoTest("发送数据");
				 int wait;
				 // 100-byte replies get 2000 ms more margin than short ones.
				 if(datalen<20) wait= getObj().getSendVocMSecDur()*2+2000;
				 else wait= getObj().getSendVocMSecDur()*2+4000;
                 while(true)
				 {
					 long now = System.currentTimeMillis();
					 Thread.sleep(100);
					 if(quitAutoTest)
						 return false;
                     if (getObj().DataReceived()) {
                         logAutoTest("接收成功");
                         Thread.sleep(500);
                         return true;
                     }
 					 if(now-start>wait)
					 {
						 logAutoTest("接收超时失败");
						 Thread.sleep(500);
						 return  false;
					 }
					 else if(showwaiterecv==false && now-start>wait/2)
					 {
						 logAutoTest("等待接收");
						 showwaiterecv=true;
					 }
				 }
			 }
			 
			 int short_succ=0;
			 int long_succ=0;
			 private void testSL() throws Exception
			 {
				 short_succ=0;
				 long_succ=0;
				 for(int j=0;j<5;j++)
				 {
					 logAutoTest("第"+j+"组数据");
					 if(RecvSendData( 10))
						 short_succ++;
					 Thread.sleep(1000);

					 if(RecvSendData( 100))
						 long_succ++;
				 } 
			 }
			 
			 
             @Override
             public void run()
             {
            	 try	 
            	 {
            		 fskPara2 vpBak=new  fskPara2();
					 getObj().backUpVocPara(vpBak);
					 Thread.sleep(500);
					 int testCnt=1;
					 testFlag = true;
					 int phonebit0[] = {24,12};
					 int phoneQDM[] = {1600,2400};
					 int boxing[] = {0,1};
					 boolean testingSend = true;

					 fskPara.loadDefault();

					 // Send test: 2 × 2 × 2 = 8 schemes are tried in order. The first one that
					 // passes both an 8-byte and a 100-byte send is kept.
					 for(int i=0;i<phonebit0.length && testingSend;i++) {
						 fskPara.PhoneSendBit0Cnt = phonebit0[i];

						 for(int j=0;j<phoneQDM.length && testingSend;j++) {
							 fskPara.QdmLen = phoneQDM[j];

							 for(int k=0;k<boxing.length && testingSend;k++) {
								 fskPara.boxing = boxing[k];

								 logAutoTest("测试数据发送，方案"+ testCnt + "/8");

								 if(testSend(8) && testSend(100))
								 {
									 logAutoTest("测试数据发送，方案"+ testCnt +"/8成功");
									 Thread.sleep(1000);
									 testingSend = false;
									 // This break only leaves the innermost loop. Setting
									 // testingSend to false is what stops the two outer loops
									 // through their conditions.
									 break;
								 }
								 logAutoTest("测试数据发送，方案"+ testCnt + "/8失败");
								 testCnt++;
							 }
						 }
					 }

					 if(testingSend)
					 {
						 logAutoTest("刷卡器无法在该手机使用");
						 getObj().restorVocPara(vpBak);
						 testFlag = false;		    			 
						 return;
					 }

				 	// Receive test: 4 × 2 = 8 schemes here plus 2 from loadParam2 give the 10 in
				 	// the messages. testCnt restarts at 0, so the labels run from 0 to 9.
				 	int devicebit0[] = {12,24,16,8};
				 	int deviceQDM[] = {800,500};
				 	boolean testingRecv = true;
				 	testCnt = 0;

					 for(int i=0;i<devicebit0.length && testingRecv;i++) {
						 fskPara.DevSendBit0Cnt = devicebit0[i];

						 for(int j=0;j<deviceQDM.length && testingRecv;j++) {
							 fskPara.posQDMLen = deviceQDM[j];

							 logAutoTest("测试数据接收，方案"+ testCnt + "/10");
							 Thread.sleep(1000);

							 if(RecvSendData(10) && RecvSendData(100))
							 {
								 logAutoTest("测试数据接收，方案"+ testCnt +"/10成功");
								 Thread.sleep(1000);
								 testingRecv = false;
								 break;
							 }
							 logAutoTest("测试数据接收，方案"+ testCnt + "/10失败");
							 testCnt++;
						 }
					 }
					 if(testingRecv)
					 {
						 for(int i=0;i<2;i++) {
				 			fskPara.loadParam2(i);
							 logAutoTest("测试数据接收，方案"+ testCnt + "/10");
							 Thread.sleep(1000);

							 if(RecvSendData(10) && RecvSendData(100))
							 {
								 logAutoTest("测试数据接收，方案"+ testCnt +"/10成功");
								 Thread.sleep(1000);
								 testingRecv = false;
								 break;
							 }
							 logAutoTest("测试数据接收，方案"+ testCnt + "/10失败");
							 testCnt++;
						 }
					 }
					 if(testingRecv)
					 {
						 logAutoTest("刷卡器无法在该手机使用");
						 getObj().restorVocPara(vpBak);
						 testFlag = false;

						 return;
					 }

					 logAutoTest("测试数据收发稳定性");
					 Thread.sleep(1000);
					 testSL();
					 // All 10 rounds (5 short, 5 long) must succeed before the found parameters
					 // are saved. A single failure restores the backup.
					 if(short_succ==5 && long_succ==5)
					 {
						 logAutoTest("适配成功");
						 fskPara.saveCfgFile();
					 }
					 else
					 {
						 logAutoTest("适配失败");
						 getObj().restorVocPara(vpBak);
						 testFlag = false;
						 return;
					 }

            	 } catch (Exception e) {
            		 e.printStackTrace();
            	 }
             }
         }.start();
	}
	
	fskPara2 vpBak= new fskPara2();

	public static int getVer()
	{
		return 2060;
	}
	
	public static boolean quitAutoTest=false;

    private int SendF2FRawDataWithConfirm(byte[] data,  int delayms) {
        try {
            if (data == null) return -1;

            int res = mFskEncode.MakeFskBufSampleBuf(data);
            if (res < 0) {
                Log.d("FSK", "Error make fsk buf");
                return -1;
            }
            // The playback thread reads the delay from this field rather than from the parameter,
            // so it must be set before the thread starts.
            ds = delayms;
            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                mDevTrk.stop();

            }
            mDevTrk.play();
            new Thread() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(ds);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    // play the buffer up to twice, waiting briefly for a 'C' reply after each try
                    for (int i = 0; i < 2; i++) {
                        int pos = 0;
                        while (pos < mFskEncode.bufpos) {
                            int len = 0;
                            // Audio is written in chunks of at most mOutBufSize samples, with the
                            // remainder last. For example, bufpos 10000 with mOutBufSize 4096
                            // gives writes of 4096, 4096 and 1808.
                            if (pos + mOutBufSize >= mFskEncode.bufpos) len = mFskEncode.bufpos - pos;
                            else len = mOutBufSize;
                            mDevTrk.write(mFskEncode.sdata, pos, len);
                            pos += len;
                        }
                        mDevTrk.flush();
                        long start = System.currentTimeMillis();
                        ResetRecvStatus();
                        while (true) {
                            long now = System.currentTimeMillis();
                            // Each try waits only 200 ms for a reply, so a send without
                            // confirmation ends after two full plays plus about 400 ms.
                            if (now - start > 200) {
                                break;
                            }

                            int res = GetRecvStatus();
                            // Only a completely decoded frame of type 'C' stops playback early.
                            // Any other frame type is ignored and the loop keeps polling.
                            if (res == 0 && mFskDecode.GetDataType() == 'C') {
                                mDevTrk.stop();
                                return;
                            }
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mDevTrk.stop();
                }
            }.start();

        } catch (Exception ex) {
        }
        // Returns 0 as soon as the playback thread is started, not when the device confirms. An
        // exception thrown while starting also ends with 0.
        return 0;
    }
	
	public final byte USER_INPUT_CELLPHONE=1;
	public final byte USER_INPUT_BANKCARD=0;
	
	public boolean ReadICParam(Context ctx)
	{
		return PBOC_DownPara.getObj().ReadParaFromPhone(ctx);
	}
	
	public void DownLoadICParaFromPOSP(Context ctx)
	{
		PBOC_DownPara.getObj().Start(ctx);
		
	}
	
	public int SendRawCmd2(byte[] cmd,int start,int len)
	{
		byte tp[]=new byte[len];
		System.arraycopy(cmd, start, tp, 0, len);
		return SendRawCmd(tp);
	}
	public int SendRawCmd(byte[] cmd)
	{
		// The whole packet must fit in 512 bytes. A longer cmd makes arraycopy throw.
		byte[] cmdbuf=new byte[512];
		int pos=cmd.length;
		System.arraycopy(cmd, 0, cmdbuf, 0, cmd.length);
		return SendPakWithOutConfirm(cmdbuf,pos);
	}
	public int SendUpdateMainInterface(boolean showBG,String mstr )
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x2c;
		cmdbuf[pos++]=(byte) (showBG?1:0);
		byte hz[];
		try {
			hz=mstr.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// The GB2312 encoding uses two bytes per Chinese character and one per ASCII character.
		// Any text of 64 bytes or more is rejected, so it fits in one length byte.
		if(hz.length>=64)
		{
		    dlog("voc", "最多显示32个汉字,64个英文");
			return -1;
		}
		cmdbuf[pos++]=(byte) hz.length;
		System.arraycopy(hz, 0, cmdbuf, pos, hz.length);
		pos+=hz.length;
		
		return SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void Send8583Result(ISO8583   pak)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x29;
		byte[] buf=pak.GetBuf();
		System.arraycopy(buf, 0,  cmdbuf, pos, buf.length);
		pos+=buf.length;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public int SendPak8583(ISO8583   pak)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x28;
		byte[] buf=pak.GetBuf();
		// Two-byte big-endian length: 300 is sent as 0x01 0x2C.
		cmdbuf[pos++]=(byte) (buf.length/256);
		cmdbuf[pos++]=(byte) (buf.length%256);
		System.arraycopy(buf, 0,  cmdbuf, pos, buf.length);
		pos+=buf.length;
		return SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void SendReSend(byte[] resendSeqList)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x6A;
		// Single length byte: lists longer than 255 entries wrap.
		cmdbuf[pos++]=(byte) resendSeqList.length;
		System.arraycopy(resendSeqList, 0,  cmdbuf, pos, resendSeqList.length);
		pos+=resendSeqList.length;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void SendCmd(byte cmdType)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=cmdType;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void SendBlueToothConnected()
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x02;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void SendTestBlueToothAliveAck()
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x20;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void SendTestBlueToothAlive()
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x01;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public int SendPBOCEndDeal(byte[] field55,byte[] field39)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x1f;
		if(field55==null)
		{
			cmdbuf[pos++]=0;
		}
		else
		{
			cmdbuf[pos++]=(byte) field55.length;
			System.arraycopy(field55, 0,  cmdbuf, pos, field55.length);
			pos+=field55.length;
		}
		// The response code is copied only when it is exactly two bytes. Otherwise a single zero
		// byte takes its place.
		if(field39==null || field39.length!=2)
		{
			cmdbuf[pos++]=0;			
		}
		else
		{
			System.arraycopy(field39, 0,  cmdbuf, pos, 2);
			pos+=2;
		}
		return SendPakWithOutConfirm(cmdbuf, pos);
	}
	
	public int SendSaveYeePayTMKInPos(byte[] tmk,int tmkIndex)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x3a;
		cmdbuf[pos++]=(byte) tmkIndex;
		cmdbuf[pos++]=(byte) tmk.length;
		System.arraycopy(tmk, 0,  cmdbuf, pos, tmk.length);
		pos+=tmk.length;			
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	public int SendSaveTMKInPos(byte[] tmk,int tmkIndex)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x2d;
		cmdbuf[pos++]=(byte) tmkIndex;
		// The length byte is four less than the bytes actually copied: a 20-byte tmk sends 16
		// followed by all 20 bytes.
		cmdbuf[pos++]=(byte) (tmk.length-4);
		System.arraycopy(tmk, 0,  cmdbuf, pos, tmk.length);
		pos+=tmk.length;			
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	public int SendUpdateHardNo(String hardNo)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x65;
		byte[] bHardNo=Util.HexToBin(hardNo);
		cmdbuf[pos++]=(byte) bHardNo.length;
		System.arraycopy(bHardNo, 0,  cmdbuf, pos, bHardNo.length);
		pos+=bHardNo.length;
		
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	public int SendReadData(byte[] dataNames)
	{

		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x2f;
		cmdbuf[pos++]=(byte) dataNames.length;
		System.arraycopy(dataNames, 0, cmdbuf, pos, dataNames.length);
		pos+=dataNames.length;
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	public int SendReadGeneralData(byte dataName)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x2f;
		cmdbuf[pos++]=dataName;
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	public int SendSaveGeneralData(byte dataName,byte[] data)
	{
		byte[] cmdbuf=new byte[512];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x2e;
		cmdbuf[pos++]=dataName;
		// Data name 0x26 is limited to 20 bytes. The check returns -1 before anything is sent.
		if(dataName==0x26 && data.length>20)
		{
			logcat("用户设备编号长度不能超过20个数字");
			return -1;
		}
		// Two-byte big-endian length, as in SendPak8583.
		cmdbuf[pos++]=(byte)(data.length/256);
		cmdbuf[pos++]=(byte)(data.length%256);
		System.arraycopy(data, 0, cmdbuf, pos, data.length);
		pos+=data.length;
		return SendPakWithOutConfirm(cmdbuf, pos);
	}

	public int SendYeePayTranDesPin(int tmkIndex,int keyIndex,byte[] random,byte[] desData)
	{
		byte[] cmdbuf=new byte[512];
		// Valid input is tmkIndex 0–1, keyIndex 0–5, random either null or 8 bytes, and desData a
		// multiple of 8 no longer than 255, so at most 248 bytes.
		if(tmkIndex<0 || tmkIndex>1)
			return -1;
		if(keyIndex<0 || keyIndex>5)
			return -1;
		if(random!=null && random.length!=8)
			return -1;
		if(desData==null)
			return -1;
		if(desData.length%8!=0)
			return -1;
		if(desData.length>255)
			return -1;
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=0x37;
		cmdbuf[pos++]=(byte) tmkIndex;
		cmdbuf[pos++]=(byte) keyIndex;
		// A null random is sent as length 0 with no bytes following.
		if(random==null)
		{
			cmdbuf[pos++]=0;
		}
		else
		{
			cmdbuf[pos++]=8;
			System.arraycopy(random, 0, cmdbuf, pos, 8);
			pos+=8;
		}
		cmdbuf[pos++]=(byte) desData.length;
		System.arraycopy(desData, 0, cmdbuf, pos, desData.length);
		pos+=desData.length;
		return SendPakWithOutConfirm(cmdbuf, pos);
	}

	public int SendTestData(int paklen,char pakType,boolean randomData)
	{
		byte[] pak=new byte[paklen];
		if(randomData){
            // With randomData set, the payload is the counting pattern 0, 1, 2… wrapping at 256.
            // Otherwise every byte is 0x55.
            for(int i=0;i<paklen;i++)
                pak[i]=(byte)i;
        }
        else {
            for(int i=0;i<paklen;i++)
                pak[i]=0x55;
        }

		if(this.getCommMode()==0)
		{
			if(mDevTrk==null) openPlayDev();
			PHZ=fskPara.makeOneByt();
			// Audio test frame: a 5-byte header ('P', type, PHZ, posQDMLen/50, posWMLen/50)
			// followed by the payload. For example, posQDMLen 800 is sent as 16.
			byte[] np=new byte[paklen+3+2];
			np[0]='P';
			np[1]=(byte) pakType;
			np[2]=(byte) PHZ;
			np[3]=(byte) (fskPara.posQDMLen/50);
			np[4]=(byte) (fskPara.posWMLen/50);
			System.arraycopy(pak, 0, np, 5, paklen);
			return SendF2FRawDataWithOutConfirm(np, 50);
		}
		else
		{
            if (!BlueConn.getObj().Connected()) {
                // -8 means the Bluetooth link is not connected and nothing was sent.
                return -8;
            }
            byte[] toSend = makeBlueToothPak("AT".getBytes(), pak, paklen, "PT".getBytes());
            BlueConn.getObj().write(toSend);
		}
        return 0;
	}

}
