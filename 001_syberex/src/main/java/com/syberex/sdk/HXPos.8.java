package com.syberex.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Message;
import com.syberex.sdk.listener.PosEvent;

public class HXPos
{
	public int SendPakWithOutConfirm(byte[] pakdata, int Len)
	{
		if(getCommMode()==0)
		{
     	if(mDevTrk==null)
    	{
     		openPlayDev();
    	}
        PHZ = fskPara.makeOneByt();
        // Five-byte header ahead of the payload. The two lengths go in units of 50 and keep only
        // the low 8 bits, so 500 is sent as 10 and 12800 wraps to 0.
        byte[] np = new byte[Len + 5];
        np[0] = 80;
        np[1] = fskPara.segment;
        np[2] = PHZ;
        np[3] = (byte) (fskPara.posQDMLen / 50);
        np[4] = (byte) (fskPara.posWMLen / 50);
        System.arraycopy(pakdata, 0, np, 5, Len);
        ResetRecvStatus();
        // Playback runs on its own thread, so this returns before the audio has finished.
        return SendF2FRawDataWithOutConfirm(np, 300);
		}
		else
		{
			// Any mode other than 0 is handled as Bluetooth here.
			if(!BlueConn.getObj().Connected())	
			{
				dlog("voc",  "blue not connected,send failed"  );
				return -8;
			}
			byte[] head=new byte[(byte)2];
			head[0]=0x1f;
			head[1]=0x53;
			byte[] btPak=makeBlueToothPak(head, pakdata,  Len , "PD".getBytes());
			logcat("send blue cmd" + btPak[7] + ":" + Util.B2Hex(btPak));
			BlueConn.getObj().write(btPak);
			// Cleared after the write so DataReceived reports only a reply to this packet.
			BlueConn.getObj().dataReceived=false;
		}
		return 0;
	}
	public int getSendVocMSecDur()
	{
		return mFskEncode.getSendBufMSecond();
	}
	
	public static void sendFskSendRecvLog(String errinfo)
	{
		Message msg=new Message();
		msg.what=8;
		msg.obj=errinfo;
		logcat(errinfo);
		mHnd.sendMessage(msg);
	}
	
	private void SendMsgWithStr(int msgType, String smsg)
	{
		Message msg=new Message();
		msg.what=msgType;
		msg.obj=smsg;
		mHnd.sendMessage(msg);
	}
	
	private static int mOutBufSize;
	static boolean	startDecode=true;
	private boolean mMainThreadRunning=false;
	//放音前的延时(毫秒)
	int ds;
	private static boolean closeCalled = false;
	public static boolean askForResend = true;
	public Context mCurActivity;
	public void onStop()
	{
		HXPos.getObj().close2();
		HXPos.getObj().restoreVolum();
	}
	public void onStart(Context ctx)
	{
		mCurActivity=ctx;
		// The context must implement PosEvent or this cast throws ClassCastException.
		mFskEvent=(PosEvent)ctx;
		if(getObj().getCommMode()==0){
			getObj().MaxVolumn(ctx);
		}
	}
	
	/**
	 * Returns -1 for null data, a failed start, an encoder error or a missing track, and -2 when
	 * no headphone is plugged in. Otherwise it returns the encoder result once playback has been
	 * handed to a thread.
	 */
	int SendF2FRawDataWithOutConfirm(final byte[] senddata,int delayms){
		
		if(senddata==null)
		{
			sendFskSendRecvLog("失败:数据为空，发送失败");
			return -1;
		}
				
		if(!getObj().headPhonePluged)
		{	
				sendFskSendRecvLog("失败:耳机未插入，发送失败");
				return -2;
		}
		
		if(!Start(AudioTrack.MODE_STATIC))
		{
			logcat("启动录音错误");
			return -1;
		}

		//这里是耗时操作
		int res=mFskEncode.MakeFskBufSampleBuf(senddata);
		if(res<0)
		{
			sendFskSendRecvLog("失败:组发送采样数组失败");	
			dlog("voc", "MakeFskBufSampleBuf error");
			return -1;
		}
		
		// Cleared before playback so a close from an earlier send does not end this one.
		closeCalled=false;
	
		try{
			
		ds=delayms;
		
		if(mDevTrk==null)
		{
			logcat("mDevTrk is null,play failed");
			sendFskSendRecvLog("失败:mDevTrk指针空失败");	
			return -1;
		}
		 
		if(mDevTrk.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED)
		{
			sendFskSendRecvLog("警告:mDevTrk未停止,停止");	
			mDevTrk.stop();
		}
		mDevTrk.play();
		
		// 0x6a equals CMD_RESEND (106), so a resend request does not itself ask for a resend.
		if(senddata[6]!=(byte)0x6a)
			askForResend=true;
		else
			askForResend=false;
		
		Thread playThread=new Thread()
		{
			public void run()
			{
				long start=0;
				
				// Only the normal end of this thread sets it back to true. The close returns leave
				// it false.
				startDecode=false;
					
				try {
					Thread.sleep(ds);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				sendFskSendRecvLog("开始放音"+  
						 String.format("D%d,P%d,QDM%d,PQDM%d"
					 ,fskPara.DevSendBit0Cnt,
					  fskPara.PhoneSendBit0Cnt,fskPara.QdmLen,fskPara.posQDMLen));	
				    
				//直接单线程放音
				int pos=0;
				int len;
				start=System.currentTimeMillis();
				
				// Writes the sample buffer in chunks of at most mOutBufSize. closeCalled is
				// checked between chunks, so a close takes effect after the current chunk.
				while(pos<mFskEncode.bufpos)
								{
									if(pos+mOutBufSize>=mFskEncode.bufpos)
										len=mFskEncode.bufpos-pos;
									else
										len=mOutBufSize;
									
									if(mDevTrk!=null&&mDevTrk.getPlayState()==AudioTrack.PLAYSTATE_PLAYING	)
									{
										mDevTrk.write(mFskEncode.sdata, pos, len);		
										pos+=len;
									}
									else
									{
										sendFskSendRecvLog("警告:mDevTrk状态不是PLAYSTATE_PLAYING");	
										// If the track stops playing, the remaining samples are
										// dropped, but the timed wait below still runs.
										break;
									} 	
									
									if(closeCalled)
				 					{
										sendFskSendRecvLog("警告:放音过程中sdk 关闭1");	
 							 			logcat("close called,play terminate");
										
 										if(mDevTrk!=null)
 										{
 												if(mDevTrk.getPlayState()==AudioTrack.PLAYSTATE_PLAYING	)
 												{
 													mDevTrk.flush();
 												} 
 										}
 										
 										return;
				 		} 	 	
									
								}
				if(mDevTrk!=null)		
								{
									if(mDevTrk.getPlayState()==AudioTrack.PLAYSTATE_PLAYING	)
									{
 										mDevTrk.flush();
									} 
									if(mDevTrk.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED)
									 	{
											mDevTrk.stop();	
							 		}
								}
						// Message 7 is posted unless byte 1 of the encoder's data is 0x43.
						if(mFskEncode.senddata!=null&&mFskEncode.senddata[1]!=(byte)0x43)
 						{
								Message msg=new Message();
 								msg.what=7;
								mHnd.sendMessage(msg);		
 						}
								
						long end=System.currentTimeMillis();
						//等待放音时长再加200毫秒
						int goal;
							// Samples at 44100 per second converted to milliseconds, plus 200. For
							// example, 88200 samples give 2000 + 200 = 2200 ms. bufpos*1000 is int
							// math, so it overflows past about 2.1 million samples.
							goal=mFskEncode.bufpos*1000/44100+200;
						// Polls every 100 ms so a close is noticed during the wait.
						while(end-start<goal){
											end=System.currentTimeMillis();
											try {
												Thread.sleep(100);
												
												if(closeCalled)
							 					{
													sendFskSendRecvLog("警告:放音过程中sdk 关闭2");
						 							logcat("close called,play terminate2");
													
													if(mDevTrk!=null){
							 							if(mDevTrk.getPlayState()==AudioTrack.PLAYSTATE_PLAYING	)
															{
																mDevTrk.flush();
															} 
														 
														if( mDevTrk.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED)
													 	{
							 								mDevTrk.stop();	
							 							}
							 							
													}
						 				return;
								 			}	 	
											}  catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
						    
					      if(closeCalled)
					      {
					    	  sendFskSendRecvLog("警告:放音过程中sdk 关闭3");
					    	  logcat("close called,play terminate3");
					    	  if(mDevTrk!=null){
	 				 		 			if(mDevTrk.getPlayState()==AudioTrack.PLAYSTATE_PLAYING	)
	 										{
	 											mDevTrk.flush();
	 										} 
	 				 					 
	 				 					if( mDevTrk.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED)
	 									 	{	
	 				 							mDevTrk.stop();	
	 				 						}
							 				}
					    	  return;
						  } 			
									
								dlog("VCOMM","放音结束，用时"+(end-start)+"毫秒");
									
								if(mDevTrk!=null){
										if( mDevTrk.getState()==AudioTrack.STATE_INITIALIZED)
										{
											mDevTrk.stop();	
										}
											}
 								startDecode=true;
			}
		};
		// Maximum priority helps keep the track fed while it plays.
		playThread.setPriority(Thread.MAX_PRIORITY);
		playThread.start();
		
		}catch(Exception e){
			 
		}
		
		return res;
	
}
	
	public void singIn(String tpdu,String common){
		TPos.getObj().SingIn();
	}
 
	
	public void setTermAndMerchNo(String MerchNo, String termNo){
		PosPara.MerchNo=MerchNo;
		PosPara.TermNo=termNo;
	}
	
	public void setPosP(String ip, int port){
		PosPara.BankIP=ip;
		PosPara.BankPort=port;
	}
	
	public void setTPDU(String str){
		ISO8583.setHead(str);
	}
	
	public ISO8583 req,ret;
	public String TradeCardNo;
	public String TradeMoney;
	 
	public String getCardNo(){
		return TradeCardNo;
	}
	public String getMoney(){
		return TradeMoney;
	}
	public static boolean blockRecv=false;
	
	public void setBlockRecv(boolean b){
		blockRecv=b;
	}
	
	public boolean DataReceived()
	{
		  if(commMode==1)
		  {
			  if(BlueConn.getObj().dataReceived==true)
				  return true;   
		  }
		  else 
		  {
			  
			  // In voice mode, a recvData of 0 is what counts as received.
			  if(mFskDecode.recvData==0) return true;
			  
		  }
		  return false;
	}
	
	public static byte[] curRecvedVocData;
	public byte[] getReceivedData()
	{
		if(commMode==1)
			return BlueConn.getObj().getRecvData();
		else
			return curRecvedVocData;
	}
	/**
	 * SendPakWithOutConfirm and isVocOrBlueRecvThreadStillRun treat any value other than 0 as
	 * Bluetooth. DataReceived and getReceivedData treat any value other than 1 as voice. Only 0
	 * and 1 mean the same thing everywhere.
	 */
	private static int commMode=0;//0 为voc,1为blue
	public int getCommMode()
	{
		return commMode;
	}
	
	public static void setCommMode(int mode)
	{
		commMode=mode;		
	}
	
	public boolean isVocOrBlueRecvThreadStillRun()
	{
		if(commMode==0)
	 		return mMainThreadRunning;
	 	else{
	 		if( BlueConn.getObj().mainThreadRun==1)
	 			return true;
	 	}
		return false;
	}
	
	/**
	 * Uses mCurActivity, so onStart must have run first. The dialog cannot be cancelled by back or
	 * outside touch, so one of the three buttons must be pressed.
	 */
	public void showAutoTestHintDlg()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(mCurActivity);
		builder.setTitle("IC刷卡器通信测试");
		builder.setMessage("您的手机将要进行自动通信测试,可能需要1-2分钟时间,请耐心等待。\n请检查:\n1.拔出充电线以避免干扰。\n2.如果您的手机有音效设定，请点击<音效>按钮，关闭类似DTS、环绕立体声、重低音、米音之类的音效设定。\n3.请不要拔下刷卡器。\n请按 <确定>进行自动适配。");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StartAutoTest();
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton("音效", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCurActivity.startActivity(new Intent("android.settings.SOUND_SETTINGS"));
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	fskPara2 vpBak=new fskPara2();
	
	public static byte PHZ=0x2;
    public static final byte FIELD_RANDOM_PIN=46;
    public static final byte FIELD_DES_DATA=47;
    public static final byte FIELD_USER_KEY=48;
    public static final byte FIELD_PROG_CHECK_VALUE=49;
    public static final byte FIELD_YEEPAY_TMK_CHECK_VALUE=80;

    
	public static final byte CMD_TEST_BLUETOOTH_ALIVE=1;
	public static final byte CMD_BLUETOOTH_CONNECTD=2;
	public static final byte CMD_SWIPECARD=3;//对于A7平台,刷卡成功后的处理
	public static final byte CMD_INPUTPASS=5; //口令输入(该命令可能没用)
	public static final byte CMD_INPUTMONEY=6; //交易金额输入
	public static final byte CMD_USER_INPUT=7; //单步按键输入
	public static final byte CMD_FKEY=8; //功能键F1/F2
	public static final byte CMD_ZUHE=9; //组合键F1+组合/F2+组合
	public static final byte CMD_SHOWMONEY=10;
	public static final byte CMD_SHOWINFO=11;
	public static final byte CMD_PRINT=12;
	public static final byte CMD_SAVE_PRINT_TEMPLATE=13;
	public static final byte CMD_READ_NO=14;
 	public static final byte CMD_UPDATE_KEY=15;
 	public static final byte CMD_READ_MECH_TERM_NO=16;
 	public static final byte CMD_SAVE_MECH_TERM_NO=17;
 	public static final byte CMD_SHOW_MONEY=18;
 	public static final byte CMD_CAL_MAC=19;
 	public static final byte CMD_IC_RESET=20;
 	public static final byte CMD_IC_CMD=21;
 	public static final byte CMD_CAL_MAC2=22;
 	public static final byte CMD_UPDATE_TMK_GETRANDOM=23; //读取工作密钥下载随机密钥
 	public static final byte CMD_UPDATE_TMK=24; //写入工作密钥
 	
 	public static final byte CMD_PBOC_ICDATA=25;//设置电子现金脱机数据文件  ,传输内容为FCI、CPLC、PBOC圈存公钥证书密文、公钥指数、剩余数据长度、负载数据
 	public static final byte CMD_PBOC_STATIC_VALID_DATA=26;//设置静韧数据鉴别数据 ,如无数据发送ff
 	public static final byte CMD_INTERNAL_AUTH_RET_DATA=27;//从IC卡获得的内部鉴别结果 ,如无数据发送ff
 	
 	public static final byte CMD_GENERATE_AC=28;//返回产生AC
 	public static final byte CMD_PBOC_END_DEAL=31;//结束业务处理
 	
 	public static final byte CMD_TEST_BLUETOOTH_ALIVE_ACK=32;
 	
 	public static final byte CMD_POS_REQUREST_TRANS=34;//POS请求交易
 	
 	public static final byte CMD_ALLOW_TRANS=35;//后台允许交易
 	public static final byte CMD_REJECT_TRANS=36;//后台拒绝交易
 	
 	public static final byte CMD_POS_TRADE_REQ_DATA=37;//POS交易请求数据
 	
 	public static final byte CMD_POS_TRADE_RESULT_DATA=38;//POS交易结果数据
 	
 	public static final byte CMD_POS_8583_PAK_ACK=39;//返回8583数据的ACK
 	public static final byte CMD_POS_8583_PAK=40;//8583数据
 	public static final byte CMD_POS_8583_RES=41;//返回确认命令是否成功
 	public static final byte CMD_SAVE_POS_PARA=42;//保存Pos参数
 	public static final byte CMD_GET_POS_PARA=43;//获取Pos参数
 	public static final byte CMD_UPDATE_MAIN_INTERFACE=44;//更新主界面

 	public static final byte CMD_SAVE_TMK_IN_CPU=45;//安全保存TMK
 
 	
 	public static final byte CMD_SAVE_GENERAL_DATA=46;//保存除了TMK外的业务数据
 	public static final byte CMD_READ_GENERAL_DATA=47;//读取除了TMK外的业务数据
 	public static final byte CMD_CLEAR_FLASH_DATA=48;//清除flash内的数据
 	
 	public static final byte CMD_SAVE_BIG_DATA=49;//wince 版专用
 	
 	public static final byte CMD_BATCH_SAVE=50;//wince 版专用
 	public static final byte CMD_SELECT_AID=51;//选择EMV应用

 	public static final byte CMD_DES=52;
 	
 	public static final byte CMD_UPDATE_PBOC_PARA=53;//更新安全模块参数
 	
 	public static final byte CMD_CHECK_PROG_CODE=54;//检测安全模块固件校验码
 
 	
 	public static final byte CMD_YEEPAY_DESPIN=55;//银联PIN加密命令
 	public static final byte CMD_YEEPAY_SAVE_DATA=56;//银联控制参数写入命令
 	public static final byte CMD_YEEPAY_READ_DATA=57;//银联控制参数读取命令
 	public static final byte CMD_YEEPAY_SAVE_TMK=58;//银联TMK写入命令
 	public static final byte CMD_YEEPAY_INC_FLOWNO=59;//银联交易流水递增增加
 	 
 	public static final byte CMD_GET_MEMORY=100; ///读取内存情况
 	public static final byte CMD_UPDATE_HARDNO=101; //烧录硬件号
 	public static final byte CMD_ENABLE_TAMPER_DETECT=103; //开启防拆检测
 	public static final byte CMD_FKEY_RECV_CONFIRM=104; //返回ACK
 	public static final byte CMD_BEEP=105; //蜂鸣
 	public static final byte CMD_RESEND=106; //要求Pos重发上一条命令
 	public static final byte CMD_TEST_PAK=107; //测试例程
 	
 	/**
 	 * Shares the value 107 with CMD_TEST_PAK, so the two cannot be told apart by value.
 	 */
 	public static final byte CMD_STOP_SWIPER=107;
 	
 	public static final byte TRADE_YUE=1;//查询
 	public static final byte TRADE_XIAOFEI=34;//消费
 
 	public static final int PRT_FONT_SIZE_0=      0;   //标准文本大小（常规字体）,对应2行
	public static final int PRT_FONT_SIZE_1=       1;   //文本*1.5大小（常规字体，中文字符为方形,比较宽）对应1.5行
	public static final int PRT_FONT_SIZE_2=       2;	  //文本*2大小（常规字体）,对应1行
	public static final int PRT_FONT_SIZE_3=       3;	  //文本*3大小（常规字体）,对应0.5行
	public static final int PRT_FONT_SIZE_4=       4;	  //文本*4大小（常规字体）,对应0.3行
								
	public static final int PRT_LINE_NORMAL=       1;
	public static final int PRT_LINE_TITLE1=        2;
	public static final int PRT_LINE_TITLE2=       3;
	public static final int PRT_LINE_ENDNOTE1=     4;
	public static final int PRT_LINE_ENDNOTE2=     5;
	public static final int PRT_LINE_BITMAP=     6;
	public static final int PRT_LINE_HEAD=7;
	 
	public static final byte INPUTPASS_WITHOUT_PAN=0;//密码输入时，pin密文加密的PAN是输入主账号
	public static final byte INPUTPASS_WITH_PAN_FROM_SWIPE_CARD=1;//密码输入时，pin密文加密的PAN是磁道的PAN域
	public static final byte INPUTPASS_WITH_PAN_FROM_VCMD_PARAM=2;//密码输入时，pin密文加密的PAN从modify_password_field_pan_from的值获得
		
	public static final int EVT_ERR_CONNECT_POSP=1000;
	public static final int EVT_ERR_RECV_POSP_DATA_TIMEOUT=1001;
	public static final int EVT_ERR_DOWNLOAD_PBOC_PARA=1002;
	public static final int NOTIFY_DOWNLOAD_PBOC_PARA_SUCC=2000;
	 
	private AudioTrack mDevTrk=null;
	
	public F2fen2 mFskEncode=new F2fen2();
	public F2fde7 mFskDecode=new F2fde7();
	public boolean headPhonePluged=false;
	public static PosEvent mFskEvent;	
	
}
