package com.syberex.sdk;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.OnReadNoFail;
import com.syberex.sdk.listener.OnStartRecordFail;
import com.syberex.sdk.listener.OnUpdatePBOCParaListener;
import com.syberex.sdk.listener.OnWarnAndHint;
import com.syberex.sdk.listener.PosEvent;

public class HXPos{
	
	public static OnWarnAndHint fskSendEvt=null;
	public static OnStartRecordFail evt_startRecordFail=null;
	
	public Context mCurActivity;
	public ProgressDialog mpDialog;
	
	private static HXPos _self = null;
	private static byte[] cmd_read_no_ret_data;
	
	public static boolean testFlag = false;
	private static boolean closeCalled = false;
	public static String mPhoneCmp, mPhoneMod, mAndroidVer;

	
	private static BigDataListener mbigDataEvent;
	private static OnUpdatePBOCParaListener mUpdatePBOCCertListener;
	public static PosEvent mFskEvent;
	
	private static OnReadNoFail evt_onReadNoFail=null;
	
	private static boolean autoRecClose=false;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first initializes this class,
	 * so that thread needs a Looper. Every listener callback below runs on that thread.
	 */
	public static final Handler mHnd = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what )
			{
			case 0://收包回调
				// Packets are dropped, not queued, while no listener is set, in test mode, or
				// after close. A command-14 reply dropped here is never held for message 30.
				if((mFskEvent==null)||testFlag|| closeCalled ) return;
				byte[] buffer = (byte[]) msg.obj;
				
				// This runs before the command-14 check, so RecControl sees bytes 1 and 2 of every
				// packet, including the one that gets held.
				if(autoRecClose&&buffer.length>2){
					getObj().RecControl(buffer[1], buffer[2]);									
				}
				
				// 命令14的回包先保存，稍后再回调
				if((buffer!=null)&&(buffer.length>2)&&(buffer[1]==14)){
					// Only one reply is held. A second command-14 reply that arrives before
					// message 30 replaces the first.
					cmd_read_no_ret_data=buffer;
				}else
					mFskEvent.onRecvData(0, buffer);
				
							
				break;
			case 7://发送完成
				if(fskSendEvt!=null)
					fskSendEvt.onSendFinish();

				break;
			case 8:
				if(fskSendEvt==null) return;
				String errinfo = (String) msg.obj;
				
				fskSendEvt.onLog(errinfo);
				
				break;
				
			case 2://log信息回调
				if(mFskEvent==null) return;
				
				String log = (String)msg.obj;					
				mFskEvent.OnLogInfo(log);
				break;
			case 4:
				String info = (String)msg.obj;
				// Both "close" and "fail" dismiss the dialog, and any other text replaces its
				// message. This needs _self and its mpDialog to be set.
				if(info.equals("close"))
					_self.mpDialog.dismiss();
				else if(info.equals("fail"))
					_self.mpDialog.dismiss();
				else
					_self.mpDialog.setMessage(info);
				break;
				
				
			case 30://回调保存的命令14回包
				if((mFskEvent==null)||testFlag|| closeCalled ) return;
				// If message 30 arrives before any command-14 reply was held, the listener
				// receives null. The held reply is never cleared, so a repeated message 30
				// delivers it again.
				mFskEvent.onRecvData(0, cmd_read_no_ret_data);
				break;
			case 9:
				// arg1 carries the finish value. Message 10 passes arg1 and arg2 on as the two
				// progress values.
				if(mbigDataEvent!=null)
					mbigDataEvent.OnFinish(msg.arg1);
				break;	
				
			case 10:
				if(mbigDataEvent!=null)
					mbigDataEvent.OnProgress(msg.arg1, msg.arg2);
				break;
						
				
			case 11:
				if(mUpdatePBOCCertListener!=null)
					mUpdatePBOCCertListener.onFinish(msg.arg1);
				break;
				
			case 12:
				if(mFskEvent!=null)
					mFskEvent.onRecvData(1, null);
				break;
				
			case 20://设备连接
				if(mFskEvent!=null)
					mFskEvent.OnPosConnect(true);
				break;
			case 21://设备断开
				if(mFskEvent!=null)
					mFskEvent.OnPosConnect(false);
				break;
				
			case 22:
				// This uses the stored activity context, so mCurActivity must be set before this
				// message arrives.
				Toast.makeText(getObj().mCurActivity, "保存录音完成", Toast.LENGTH_SHORT).show();
				break;
				
			case 24:
				if(evt_onReadNoFail==null) break;	
				String errinfo2 = (String) msg.obj;
				evt_onReadNoFail.onFail(errinfo2);
				break;
				
			case 25:
				if(evt_startRecordFail==null) break;	
				evt_startRecordFail.onStartRecordFail();
				break;
				
			case 1003:
				// Errors while showing the hint dialog are ignored.
				try {
					if(_self!=null)
						_self.showAutoTestHintDlg();
				} catch (Exception e) {
				}
							
				break;
				
			case 1004:
				// Closes the device through getObj(), so this runs on the handler thread.
				getObj().CloseDev();
				break;
				
				
				
			}
		}
	};
	
	public static String getPhoneType(){
		mPhoneCmp = Build.MANUFACTURER.toUpperCase();		
		mPhoneMod = Build.MODEL.toUpperCase();
		mAndroidVer = Build.VERSION.RELEASE;
		
		return mPhoneCmp+"@"+mPhoneMod+"@"+mAndroidVer;
	}
	
	public boolean saveVocPara2(String spara){
		// The input needs exactly two '@'-separated parts. "1@" splits to one part and returns
		// false without changes. For example, "1@-15000" sets GuDingZero to 1 and ZeroValue to
		// -15000.
		String[] args=spara.split("@");
		if(args.length!=2)	
			return false;
				
		
		// Non-numeric text throws NumberFormatException. If only the second part is bad,
		// GuDingZero has already been changed.
		fskPara.GuDingZero = Integer.parseInt(args[0]);
		fskPara.ZeroValue = Integer.parseInt(args[1]);
		return true;
	}

		
	static int getAndroidVer(){
		// This only refreshes mAndroidVer. The result is always 0.
		mAndroidVer = Build.VERSION.RELEASE;
		return 0;
	}
	
	
	static boolean isAndroidVer50(){
		mAndroidVer = Build.VERSION.RELEASE;
		// Only a "5.0" prefix matches: "5.0.2" gives true, while "5.1" and "5" give false.
		if((mAndroidVer.length()>=3)&&(mAndroidVer.substring(0,3).equals("5.0")))
			return true;
		
		return false;
	}
	
	/**
	 * 設置測試成功的音頻設備參數
	 * 
	 * @return 傳回true or false
	 */
	public static boolean setTestedPhoneVocPara() {
		// Returns true only when a profile matched. A false result does not mean fskPara is
		// untouched, because vendor defaults and the 5.0 baseline are written before model checks
		// that may not match.
		mAndroidVer=Build.VERSION.RELEASE;
		dlog("voc","android ver="+mAndroidVer);
		mPhoneCmp = Build.MANUFACTURER.toUpperCase();
		mPhoneMod = Build.MODEL.toUpperCase();
	
		dlog("voc",mPhoneCmp+"_"+mPhoneMod);
		// SMARTISAN and SONY L39T are matched before the version test, so they apply on any
		// Android release.
		if(mPhoneCmp.equals("SMARTISAN")){
			fskPara.PhoneSendBit0Cnt = 12;
			fskPara.DevSendBit0Cnt = 12;
			fskPara.LBCnt=5;
			return true;
		}else if ((mPhoneCmp.equals("SONY") && mPhoneMod.equals("L39T"))) {
			fskPara.QdmLen = 1600;
			fskPara.posQDMLen = 50;
			fskPara.PhoneSendBit0Cnt = 24;
			fskPara.DevSendBit0Cnt = 8;
			fskPara.LBCnt=0;
			fskPara.GuDingZero=1;
			fskPara.ZeroValue=0;
			fskPara.bit0_five_bit1_ten=1;
			return true;
		}else if(isAndroidVer50()==false ){
			if(mPhoneCmp.equals("MEIZU")){
				if(mPhoneMod.equals("M030") ){
					 fskPara.PhoneSendBit0Cnt = 24;
					 fskPara.DevSendBit0Cnt = 8;
					 fskPara.posQDMLen=1600;
					 return true;
				}else if(mPhoneMod.equals("M1")){
					 fskPara.PhoneSendBit0Cnt = 24;
					 fskPara.DevSendBit0Cnt = 12;
					 fskPara.posQDMLen = 800;
					 return true;
				}else if(mPhoneMod.equals("M032")){
					fskPara.QdmLen = 1600;
					fskPara.DevSendBit0Cnt = 24;
					return true;
				}
			}else if(mPhoneCmp.equals("GIONEE")){
				if(mPhoneMod.equals("GN709L")){
					fskPara.QdmLen = 1600;
					fskPara.PhoneSendBit0Cnt = 12;
					fskPara.DevSendBit0Cnt=24;
					return true;
				}else if(mPhoneMod.equals("GN151")){
					fskPara.PhoneSendBit0Cnt = 8;
					fskPara.QdmLen = 1600;
					fskPara.DevSendBit0Cnt=12;
					fskPara.boxing=1;
					return true;
				}else if(mPhoneMod.equals("GN9000")){
					fskPara.DevSendBit0Cnt=12;
					fskPara.PhoneSendBit0Cnt = 12;
					fskPara.QdmLen = 1600;
					fskPara.bit0_five_bit1_ten=0;
					return true;
				}else{
					fskPara.PhoneSendBit0Cnt = 12;
					fskPara.QdmLen = 1600;
					
					return true;
				}
			}else if(mPhoneCmp.equals("SAMSUNG")){
				// These are the defaults for all SAMSUNG models. A model branch overrides only
				// what it sets; for example, SM-N9100 ends with QdmLen 800 and boxing 1.
				fskPara.QdmLen=1600;
				fskPara.boxing=1;
				if(mPhoneMod.equals("SM-N9100")){
					 fskPara.QdmLen= 800;
					 return true;
				}else if(mPhoneMod.length()>8 && mPhoneMod.substring(0, 8).equals("GT-I9082")){
					 fskPara.DevSendBit0Cnt = 8;
					 return true;
				}
				else if (mPhoneMod.equals("SM-G7108") ){
					 fskPara.PhoneSendBit0Cnt = 24;
					 fskPara.DevSendBit0Cnt = 8;
					 return true;
				}else if(mPhoneMod.equals("SM-G9200") ){
					 fskPara.PhoneSendBit0Cnt = 16;
					 fskPara.QdmLen = 800;
					 fskPara.DevSendBit0Cnt = 8;
					 fskPara.posQDMLen=500;
					 return true;
				}else if(mPhoneMod.length()>6 && mPhoneMod.substring(0, 6).equals("GT-N71")){
					 fskPara.QdmLen= 1600;
					 fskPara.DevSendBit0Cnt = 12;
					 return true;
				}else if(mPhoneMod.length()>6 && mPhoneMod.substring(0, 6).equals("GT-I95") ){
					 fskPara.QdmLen= 1600;
					 fskPara.PhoneSendBit0Cnt = 24;
					 fskPara.DevSendBit0Cnt = 24;
					 return true;
				}else if(mPhoneMod.length()>=9 && mPhoneMod.substring(0, 8).equals("SM-N9108") ){
					 fskPara.posQDMLen = 50;
					 fskPara.QdmLen = 1600;
					 fskPara.PhoneSendBit0Cnt = 24;
					 fskPara.DevSendBit0Cnt = 8;
					 fskPara.LBCnt=0;
					 fskPara.GuDingZero=1;
					 fskPara.ZeroValue=0;
					 fskPara.bit0_five_bit1_ten=1;
					return true;
				}else if(mPhoneMod.length()>=7 && mPhoneMod.substring(0, 7).equals("SM-G900")){
					fskPara.QdmLen = 2400;
					fskPara.boxing=1;
					fskPara.posQDMLen = 800;
					fskPara.PhoneSendBit0Cnt = 24;
					fskPara.DevSendBit0Cnt = 12;
					fskPara.wmLen = 100;
					fskPara.bit0_five_bit1_ten=0;
					fskPara.LBCnt=5;
					fskPara.MaxMinCnt=1;
					fskPara.GuDingZero=0;
					fskPara.ZeroValue=0;
					fskPara.volumn=1.0f;
					return true;
				}
			}else if (mPhoneCmp.equals("XIAOMI")) {
				// This value is kept even when no model below matches.
				fskPara.DevSendBit0Cnt=16;
				if (mPhoneMod.equals("MI 3")) {
					fskPara.DevSendBit0Cnt=16;
					fskPara.PhoneSendBit0Cnt = 16;
					return true;
				} else if (mPhoneMod.equals("MI 3W")) {
					fskPara.DevSendBit0Cnt=16;
					return true;
				} else if (mPhoneMod.length()>5&&mPhoneMod.substring(0, 5).equals("HM 1S")) {
					fskPara.DevSendBit0Cnt=24;
					return true;
				} else if (mPhoneMod.equals("2014811")||mPhoneMod.equals("2014812")||mPhoneMod.equals("2014813")
						||mPhoneMod.equals("2014112")||mPhoneMod.equals("2014501")||mPhoneMod.equals("HM 2A")) {
					fskPara.DevSendBit0Cnt=24;
					fskPara.PhoneSendBit0Cnt=24;
					fskPara.QdmLen=1200;
					fskPara.posQDMLen = 800;
					return true;
				}
			} else if (mPhoneCmp.equals("LENOVO")) { 
				if (mPhoneMod.equals("LENOVO A560")) {
					fskPara.DevSendBit0Cnt = 24;
					return true;
				} else if (mPhoneMod.equals("LNV-LENOVO A780E")) {
					fskPara.PhoneSendBit0Cnt = 12;
					fskPara.boxing=1;
					return true;
				} else if (mPhoneMod.equals("LENOVO S650")) {
					fskPara.DevSendBit0Cnt = 24;
					return true;
				} else if (mPhoneMod.equals("LENOVO A770E")) {
					fskPara.DevSendBit0Cnt = 24;
					return true;					
				} else if ((mPhoneMod.length()>11 &&mPhoneMod.substring(0, 11).equals("LENOVO K30"))) {
					// 不设置参数
				} else if (mPhoneMod.equals("LENOVO Z90-3")) {
					fskPara.DevSendBit0Cnt=24;
					return true;
				}
			} else if (mPhoneCmp.equals("HTC")) {
				if (mPhoneMod.equals("HTC D516T")) {
					fskPara.QdmLen=300;
					return true;
				} else if (mPhoneMod.equals("HTC T327T")) {
					fskPara.PhoneSendBit0Cnt = 12;
					return true;
				}  else if (mPhoneMod.equals("HTC DESIRE CDMA")) {
					fskPara.DevSendBit0Cnt=8;
					return true;
				}
				else if (mPhoneMod.equals("HTC M8SD")||
						 mPhoneMod.equals("HTC M8W")||
						 mPhoneMod.equals("HTC D816T")) {
					fskPara.QdmLen=1600;
					fskPara.posQDMLen=1200;
					fskPara.PhoneSendBit0Cnt=24;  
					fskPara.DevSendBit0Cnt=24;  
					return true;
				}else if (mPhoneMod.equals("HTC M8ST")) {
					fskPara.QdmLen=800;
					fskPara.posQDMLen=800;
					fskPara.PhoneSendBit0Cnt=24;
					fskPara.DevSendBit0Cnt=24;
					return true;
				}else{
					// Any other HTC model gets this profile and returns true.
					fskPara.QdmLen=1600;
					fskPara.posQDMLen=1200;
					fskPara.PhoneSendBit0Cnt=24;
					fskPara.DevSendBit0Cnt=24;
					return true;
				}
			}  else if (mPhoneCmp.equals("HUAWEI")) {
				if (mPhoneMod.equals("HUAWEI C8826D")) {
					fskPara.DevSendBit0Cnt=8;
					fskPara.posQDMLen=800;
					return true;
				} else if (mPhoneMod.equals("HUAWEI G510-0010")) {
					fskPara.DevSendBit0Cnt=12;
					fskPara.PhoneSendBit0Cnt=6;
					return true;
				} else if (mPhoneMod.length()>11&&mPhoneMod.substring(0, 11).equals("HUAWEI P7-L")) {
					fskPara.PhoneSendBit0Cnt=16;
					return true;
				} else if (mPhoneMod.equals("G620-L75") 
						|| mPhoneMod.equals("HUAWEI Y516-T00")
						|| mPhoneMod.equals("HUAWEI C8816")) {
					fskPara.DevSendBit0Cnt=24;
					return true;
				} else if (mPhoneMod.equals("HUAWEI HN3-U01")) {
					fskPara.PhoneSendBit0Cnt=12;  
					return true;
				} else if (mPhoneMod.length()>6&&mPhoneMod.substring(0, 6).equals("H60-L0")) {
					fskPara.PhoneSendBit0Cnt=6;
					fskPara.QdmLen=800;
					return true;
				} 
			} else if (mPhoneCmp.equals("YULONG")) {
				if (mPhoneMod.equals("COOLPAD8720Q")) {
					fskPara.GuDingZero=1;
					fskPara.DevSendBit0Cnt=16;
					fskPara.ZeroValue=-15000;
					return true;
				}else{
					// No return follows, so other YULONG models continue on and the method ends
					// with false while keeping this value.
					fskPara.DevSendBit0Cnt=16;
				}
			} else if (mPhoneCmp.equals("COOLPAD")) {
				if (mPhoneMod.equals("COOLPAD 9976A")) {
					fskPara.DevSendBit0Cnt=16;
					fskPara.PhoneSendBit0Cnt=12;
					fskPara.volumn=0.8f;
					return true;
				} else if (mPhoneMod.equals("COOLPAD 8297")) {
					fskPara.DevSendBit0Cnt=16;
					return true;
				} else if (mPhoneMod.equals("COOLPAD 8675-FHD")) {
					fskPara.DevSendBit0Cnt=24;
					return true;
				}  else if (mPhoneMod.equals("COOLPAD 8720L")) {
					fskPara.GuDingZero=1;
					fskPara.DevSendBit0Cnt=16;
					fskPara.ZeroValue=-15000;
					return true;
				}  
			} else if (mPhoneCmp.equals("ZTE")) {
				if (mPhoneMod.equals("ZTE N799D")) {
					fskPara.DevSendBit0Cnt=12;
					fskPara.PhoneSendBit0Cnt=6;
					fskPara.volumn=0.66666667f;
					return true;
				} else if (mPhoneMod.equals("ZTE Q705U")) {
					fskPara.DevSendBit0Cnt=16;
					fskPara.PhoneSendBit0Cnt=12;
					fskPara.volumn=0.66666667f;
					return true;
				}  
			} else if (mPhoneCmp.equals("NUBIA")) {
				if (mPhoneMod.equals("NX40X")) {
					fskPara.DevSendBit0Cnt=12;
					return true;
				}
			} else if (mPhoneCmp.equals("OPPO")) {
				if (mPhoneMod.equals("R809T")) {
					fskPara.DevSendBit0Cnt=16;
					return true;
				} else if (mPhoneMod.equals("R6007")) {
					fskPara.DevSendBit0Cnt=24;
					return true;
				}  
			} else if (mPhoneCmp.equals("BBK")) {
				fskPara.DevSendBit0Cnt=16;
				fskPara.posQDMLen = 800;
				return true;
			} else if (mPhoneCmp.equals("ALPS")) {
				fskPara.DevSendBit0Cnt=16;
				fskPara.posQDMLen = 800;
				return true;
			} else if (mPhoneCmp.equals("OPPO") && mPhoneMod.equals("R830")) {
				fskPara.DevSendBit0Cnt=8;
				fskPara.posQDMLen = 300;
				return true;
			} 
		}	
		// This is the baseline for every 5.0 device and is written before the vendor checks. The
		// vendors below override only some fields.
		if(isAndroidVer50())
		{
			fskPara.PhoneSendBit0Cnt = 24;
			fskPara.QdmLen = 1600;
			fskPara.DevSendBit0Cnt = 8;
			fskPara.LBCnt=0;
			fskPara.GuDingZero=1;
			fskPara.ZeroValue=0;
			fskPara.bit0_five_bit1_ten=1;
			fskPara.posQDMLen=50;
			
			if (mPhoneCmp.equals("GIONEE")) {
				if (mPhoneMod.equals("GN9000")) {
					fskPara.DevSendBit0Cnt=12;
					fskPara.PhoneSendBit0Cnt = 12;
					fskPara.QdmLen = 1600;
					fskPara.bit0_five_bit1_ten=0;
					return true;
				}else{
				    fskPara.PhoneSendBit0Cnt = 12;
				    fskPara.QdmLen = 2400;
				}
			}else if (mPhoneCmp.equals("SAMSUNG")) {
				if(mPhoneMod.length()>=7 && mPhoneMod.substring(0, 7).equals("SM-G900")){
					fskPara.QdmLen = 2400;
					fskPara.boxing=1;
					fskPara.posQDMLen = 800;
					fskPara.PhoneSendBit0Cnt = 24;
					fskPara.DevSendBit0Cnt = 12;
					fskPara.wmLen = 100;
					fskPara.LBCnt=5;
					fskPara.MaxMinCnt=1;
					fskPara.GuDingZero=0;
					fskPara.ZeroValue=0;
					fskPara.volumn=1.0f;
					fskPara.bit0_five_bit1_ten=0;
					return true;
				}else if(mPhoneMod.equals("SM-N9100")){
					fskPara.PhoneSendBit0Cnt = 12;
					fskPara.QdmLen = 600;
					return true;
				}
			}else if (mPhoneCmp.equals("MEIZU")) {
				fskPara.QdmLen = 2400;
				
				return true;
			}else if (mPhoneCmp.equals("HULU")) {
				
				fskPara.LBCnt=3;
				
				return true;
			}else if (mPhoneCmp.equals("HUAWEI")) {
				if((mPhoneMod.length()>6&&mPhoneMod.substring(0, 6).equals("H60-L0"))){
					fskPara.PhoneSendBit0Cnt=6;
					fskPara.QdmLen=800;
					return true;
				}
			}else if (mPhoneCmp.equals("OPPO")){
				if(mPhoneMod.equals("R7PLUS"))
					return true;
			}
		}
		
		// These are checked on every release, but reached only when no earlier branch has
		// returned.
		if(mPhoneCmp.equals("HUAWEI") && mPhoneMod.equals("GEM-703LT")){
			fskPara.PhoneSendBit0Cnt = 12;
			return true;
		}
		else if(mPhoneCmp.equals("LENOVO") && mPhoneMod.equals("LENOVO A850")){
			fskPara.PhoneSendBit0Cnt = 12;
			return true;
		}
		
		return false;
	}
	  
}
