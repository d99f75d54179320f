package com.syberex.sdk;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Message;

import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.OnReadNoFail;
import com.syberex.sdk.listener.OnStartRecordFail;
import com.syberex.sdk.listener.OnUpdatePBOCParaListener;
import com.syberex.sdk.listener.OnWarnAndHint;
import com.syberex.sdk.listener.PosEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;


public class HXPos{
	public static boolean 	isDataWaveReceived = false;

	//连接状态 0 已连接 1 未连接,2未测试
	public static final int TESTED = 0;
	public static final int NO_INTERNET = 1;
	public static final int UNTESTED = 2;

	//校验包数据
	private byte[] bigDataCRC = new byte[8];
	private static OnUpdatePBOCParaListener mUpdatePBOCCertListener;


	/**
	 * Instance constants used as the results of saveParaToInternet. Their values overlap TESTED
	 * and NO_INTERNET, so the two sets must not be mixed.
	 */
	public final int OK = 0;
	public final int FAIL = 1;

	private static HXPos _self = null;


	public Context mCurActivity;
	private static BigDataListener mbigDataEvent;

	public static byte[] curRecvedVocData;


	private static byte[] cmd_read_no_ret_data;

	public static PBOC pboc =  PBOC.getObj();



	/**
	 * Holds one decoded device reply. Every array may be null when the reply does not carry that
	 * field.
	 */
	public static class PosData {
		public byte[] rawData;
		public byte dataType;
		public byte result; 		//	返回结果
		public byte errinfo[];  //错误信息 
		public byte cd1[];
		public byte cd2[];
		public byte cd3[];
		public byte cardMingWen[]; 
		public byte cardValidDate[];// 卡有效期
		public byte random[]; 		// 随机数
		public byte pin[]; 			// 密码
		public byte userInput[]; 	// 用户输入   

		public byte mac[]; 			
		public byte MerchNo[]; 		//商户号码
		public byte TermNo[]; 		// 终端号码
		public byte icReturnData[]; // ic返回数据

		public byte mac2[]; 		 

		public byte updateTMK_Random[]; 

		public byte generateAcRetData[];

		public byte field55[];

		public byte gen_ac2_retData[];

		public byte pan[];

		public byte tradeType[];
		public byte cardType[];

		public byte pak8583[];
		public byte mac8583[];
		public byte posPara[];	
		public byte cmdType;


		public byte memory[];

		public byte MerchNo2[]; 		//商户号码2
		public byte TermNo2[]; 		// 终端号码2

		public byte MissPakNo[]; // 长包丢包信息...   
		
		public byte bigDataId[];
		public byte bigDataCRC[];

		public byte batLeft[]; //电池电量
		public byte userPDNo[];//用户编号

		//PBOC数据
		public byte[] pboc_9f1e;

		public byte[] pboc_9f4e;

		public byte[] aids;

		public byte[] t5f34;
		
		public byte[] pinRandom;

		//des加密数据
		public byte[] desData;
		
		public byte[] progcrc;
	
		public Map<Integer,String> yeepayData;

		public byte[] yeePayTmkCheck;

		/**
		 * Builds a readable dump of the fields that are set and skips null ones. Text fields are
		 * decoded as GBK and binary fields are printed as hex. If decoding throws, only the stack
		 * trace is printed and that field is left out.
		 */
		public String showRes() {
			String res = "返回结果:"+ result+"\n";
			if(cd2!= null)
			res += "磁道2:\n" + Util.BinToHex(cd2,0, cd2.length)+"\n";
			if(cd3!= null)
			res += "磁道3:\n" + Util.BinToHex(cd3,0, cd3.length)+"\n";
			if(cardMingWen != null)
				try {
					res += "卡号明文:"+ new String(cardMingWen,0, cardMingWen.length, "GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			if(cardValidDate != null)
				try {
					res += "卡有效期:"+ new String(cardValidDate,0, cardValidDate.length, "GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			if(random != null)
			res += "随机数:"+ Util.BinToHex(random,0, random.length)+"\n";
			if(pin != null)
			res += "PIN:"+ Util.BinToHex(pin,0, pin.length)+"\n";
			if(userInput != null)
			try {
				res += "用户输入:"+ new String(userInput,0, userInput.length, "GBK")+"\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(hardNo != null)
			res += "硬件编号:"+ Util.BinToHex(hardNo,0, hardNo.length)+"\n";

			if(psamNo != null)
			res += "PSAM卡编号:"+ Util.BinToHex(psamNo,0, psamNo.length)+"\n";

			if(money != null)
			try {
				res += "金额:"+ new String(money,0, money.length, "GBK")+"\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(fkey != null)
			res = "快捷键:"+ Util.toHex(fkey[0]);
			if (mac != null)
			res += "MAC:"+ Util.BinToHex(mac,0, mac.length)+"\n";
			if(MerchNo != null)
			try {
				res += "商户号码:"+ new String(MerchNo,0, MerchNo.length, "GBK")+"\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(TermNo != null)
			try {
				res += "终端号码:"+ new String(TermNo,0, TermNo.length, "GBK")+"\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(MerchNo2 != null)
			try {
				res += "商户号码2:"+ new String(MerchNo2,0, MerchNo2.length, "GBK")+"\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(TermNo2 != null)
			try {
				res += "终端号码2:"+ new String(TermNo2,0, TermNo2.length, "GBK")+"\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(icReturnData != null)
			res += "ICDATA:"+ Util.BinToHex(icReturnData,0, icReturnData.length)+"\n";
			if (mac2 != null)
				res += "mac2:"+ Util.BinToHex(mac2,0, mac2.length)+"\n";

			if (updateTMK_Random != null)
				res += "updateTMK_Random:"+ Util.BinToHex(updateTMK_Random,0, updateTMK_Random.length)+"\n";

			if (generateAcRetData != null)
				res += "generateAcRetData:"+ Util.BinToHex(generateAcRetData,0, generateAcRetData.length)+"\n";

			if (field55 != null)
				res += "filed55:"+ Util.BinToHex(field55,0, field55.length)+"\n";

			if (gen_ac2_retData != null)
				res += "gen_ac2_retData:"+ Util.BinToHex(gen_ac2_retData,0, gen_ac2_retData.length)+"\n";

			if (tradeType != null)
				res += "交易类型:"+ Util.B2Hex(tradeType)+"\n";

			if (cardType != null)
				res += "卡片类型:"+ Util.B2Hex(cardType)+"\n";

			if (pak8583 != null)
				res += "pak8583:"+ Util.B2Hex(pak8583)+"\n";

			if (mac8583 != null)
				res += "mac8583:"+ Util.B2Hex(mac8583)+"\n";
			if (posPara != null)
				res += "posPara:"+ Util.B2Hex(posPara)+"\n";			

			if (memory != null){
				// 4字节小端序的内存大小
				int msize = 0;
				// Reads memory[0..3] as a little-endian size, so memory must hold at least 4
				// bytes. For example, bytes 00 10 00 00 give 0x00 + 0x10*256 = 4096 bytes.
				msize =  Util.UnB(memory[0]) + Util.UnB(memory[1])*256 + Util.UnB(memory[2])*256*256 +Util.UnB(memory[3])*256*256*256;
				res +=  "内存:" + msize +" bytes" +"\n";

			}
			if(batLeft != null)
				try {
					res += "剩余电量:"+ new String(batLeft,0, batLeft.length, "GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			if(userPDNo != null)

				try {
					res += "用户产品编号:"+ new String(userPDNo,0, userPDNo.length, "GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}


			return res;
		}

		public byte hardNo[]; //硬件编号

		public byte fkey[];//快捷指令


		public byte psamNo[];

		public byte money[]; //金额

	}


	public boolean testSpeedFlag = true;

	
	private final int MAX_CMD_BUF_LEN = 512;

	/**
	 * Phone profiles keyed by "maker_model", as looked up by isPhoneInProgramTestList.
	 */
	private static HashMap<String,fskPara> Mobiles  = new HashMap<String,fskPara>();    
	


	//用于线程通信
	//消息定义
	public static final int MSG_RECV_STATUS_OK = 0;
	public static final int F2F_AUTOTEST_OK = 1;
	public static final int FSK_LOG = 2;
	public static final int F2F_AUTOTEST_FAIL = 3;
	public static final int F2F_AUTOTEST_MSG = 4;
	public static final int F2F_ERROR = 5;
	public static final int FSK_SEND_OK = 7;
	public static final int FSK_SEND_RECV_LOG = 8;
	public static final int MSG_BIG_DATA_FINSIH = 9;
	public static final int MSG_BIG_DATA_PROGRESS = 10;
	public static final int MSG_UPDATE_PBOC_CERT = 11;
	public static final int MSG_RECV_FSK_ERROR = 12;
	public static final int MSG_POS_PLUGGED = 20;
	public static final int MSG_POS_UNPLUGGED = 21;
	public static final int MSG_SAVE_5S_REC_OK = 22;
	public static final int MSG_READ_KSN_FAIL = 24;
	public static final int MSG_START_REC_FAIL = 25;
	public static final int MSG_READ_NO = 30;
	public static final int MSG_SHOW_TEST_VOC_DLG = 1003;
	public static final int MSG_CLOSE_VOC_DEVICE = 1004;
	public static final byte[] gVocDataMacKey = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

	



	private AudioRecord mDevRec = null;
	private AudioTrack mDevTrk = null;
	private boolean mMainThreadRunning = false;
	AtomicBoolean notStartRecording = new AtomicBoolean(false); //判断是否开始录音


	//  播放body
	public F2fen2 mFskEncode = new F2fen2();
	public F2fde7 mFskDecode = new F2fde7();


	private int mRecBufSize;
	private short[] mRecvFskBuf;


	private static int mOutBufSize;


	public static String mPhoneCmp;
	public static String mPhoneMod;
	public static String mAndroidVer;

	/**
	 * Returns 0 until mOutBufSize has been assigned, since a static int starts at zero.
	 */
	public static int GetMinPlayBufSize()
	{
		return mOutBufSize;
	}


	public static PosEvent mFskEvent;
	
	public static OnWarnAndHint fskSendEvt = null;
	
	public static OnReadNoFail onRecrodThreadQuit = null;
	
	public static OnStartRecordFail evt_startRecordFail = null;
	

	static  HeadPhoneService mHeadPhoneService = null;

	private int mLastVol;

	public boolean headPhonePluged  = false;

	/**
	 * Clears every key in "hxfskpara", so haveVocCommParaConfigFile returns false afterwards. It
	 * also turns the hint dialog flag back on.
	 */
	public void deleParaConfig(){
		SharedPreferences settings = mCurActivity.getSharedPreferences("hxfskpara", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear().commit();
		showHintDlg = true;
	}

	/**
	 * The keys written here must match the keys read in readParaFromIni, or a saved value is
	 * silently ignored on read.
	 */
	public void saveParaToIni(){
		logcat("保存在SharedPreferences中");
		SharedPreferences settings = mCurActivity.getSharedPreferences("hxfskpara", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("phoneBit", fskPara.PhoneSendBit0Cnt);
		editor.putInt("deviceBit", fskPara.DevSendBit0Cnt);
		editor.putInt("phoneQDM", fskPara.QdmLen);
		editor.putInt("wmLen", fskPara.wmLen);
		editor.putInt("posQDM", fskPara.posQDMLen);
		editor.putInt("posWMLen", fskPara.posWMLen);
		editor.putInt("LBCnt", fskPara.LBCnt);
		editor.putInt("MaxMinCnt", fskPara.MaxMinCnt);
		editor.putFloat("volumn", fskPara.volumn);
		editor.putInt("boxing", fskPara.boxing);
		editor.putInt("GuDingZero", fskPara.GuDingZero);
		editor.putInt("ZeroValue", fskPara.ZeroValue);
		editor.putInt("bit0_five_bit1_ten", fskPara.bit0_five_bit1_ten);
		editor.commit();
	}
	
	public boolean haveVocCommParaConfigFile(){
		SharedPreferences settings = mCurActivity.getSharedPreferences("hxfskpara", 0);
		// 99999 is a sentinel default. Only the "phoneBit" key is checked, so the file counts as
		// present once saveParaToIni has written it.
		int res = settings.getInt("phoneBit", 99999);
		if (res == 99999){
			return false;
		}
		return true;
	}

	public void readParaFromIni(){

		SharedPreferences settings = mCurActivity.getSharedPreferences("hxfskpara", 0);
		// Each current fskPara value is passed as the default, so a key missing from the
		// preferences leaves that field unchanged.
		fskPara.PhoneSendBit0Cnt = settings.getInt("phoneBit", fskPara.PhoneSendBit0Cnt);
		fskPara.DevSendBit0Cnt = settings.getInt("deviceBit", fskPara.DevSendBit0Cnt);
		fskPara.QdmLen = settings.getInt("phoneQDM", fskPara.QdmLen);
		fskPara.wmLen = settings.getInt("wmLen", fskPara.wmLen);
		fskPara.posQDMLen = settings.getInt("posQDM", fskPara.posQDMLen);
		fskPara.posWMLen = settings.getInt("posWMLen", fskPara.posWMLen);
		fskPara.LBCnt = settings.getInt("LBCnt", fskPara.LBCnt);
		fskPara.MaxMinCnt = settings.getInt("MaxMinCnt", fskPara.MaxMinCnt);
		fskPara.volumn = settings.getFloat("volumn", fskPara.volumn);
		fskPara.boxing = settings.getInt("boxing", fskPara.boxing);
		fskPara.GuDingZero = settings.getInt("GuDingZero", fskPara.GuDingZero);
		fskPara.ZeroValue = settings.getInt("ZeroValue", fskPara.ZeroValue);
		fskPara.bit0_five_bit1_ten = settings.getInt("bit0_five_bit1_ten", fskPara.bit0_five_bit1_ten);
	}
	
	/**
	 * Returns TESTED, UNTESTED or NO_INTERNET. Any exception, including a NumberFormatException
	 * from a value line, is caught and reported as NO_INTERNET.
	 */
	public int readParaFromInternet(){
		HttpClient clt = new DefaultHttpClient(); 
		HttpGet req = new HttpGet();
		try {
			String uri = String.format("%sLogIn?user=%s&pass=%s");
			req.setURI(new URI(uri));
			HttpResponse resp = clt.execute(req); 
			BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent())); 
			System.getProperty("line.seperator"); 
			String res = in.readLine();
			// Only a first line exactly equal to "SUCC" counts as success. A null or different
			// first line returns UNTESTED.
			if (res != null && res.equals("SUCC")){
				res = in.readLine();
				if (res != null){
					fskPara.recHZ = Integer.parseInt(in.readLine());
				}
				res = in.readLine();
				if (res != null){
					fskPara.playHZ = Integer.parseInt(in.readLine());
				}
				res = in.readLine();
				if (res != null){
					fskPara.DevSendBit0Cnt = Integer.parseInt(in.readLine());
				}
				res = in.readLine();
				if (res != null){
					fskPara.PhoneSendBit0Cnt = Integer.parseInt(in.readLine());
				}
				res = in.readLine();
				if (res != null){
					fskPara.QdmLen = Integer.parseInt(in.readLine());
				}
				res = in.readLine();
				
				// The reader is closed on both the success path and the UNTESTED path before
				// returning.
				in.close();
				return TESTED;
			}
			else {
				in.close();
				return UNTESTED;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			return NO_INTERNET;
		}
	}
	
	/**
	 * Returns this instance's OK or FAIL, not the static status codes. Any exception is caught and
	 * reported as FAIL.
	 */
	public int saveParaToInternet(){
		HttpClient clt = new DefaultHttpClient(); 
		HttpGet req = new HttpGet();
		try {
			String uri = String.format("%sLogIn?user=%s&pass=%s");
			req.setURI(new URI(uri));
			HttpResponse resp = clt.execute(req); 
			BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent())); 
			System.getProperty("line.seperator"); 
			String res = in.readLine();
			if (res != null && res.equals("SUCC")){
				in.close();		
				return OK;
			}
			in.close();
			return FAIL;
		}catch(Exception e)
		{
			e.printStackTrace();
			return FAIL;
		}
	}
	
	public boolean isPhoneInProgramTestList(){
		// The lookup key is maker and model joined by "_". For example, "X" and "Y" give "X_Y". A
		// null maker or model is concatenated as the text "null".
		if (Mobiles.get(mPhoneCmp+"_" + mPhoneMod) != null){
			return true;
		}
		return false;
	}

	

	
int ds;

	/**
	 * Posts the text as an F2F_AUTOTEST_MSG message, with the string in obj, to HXPos.mHnd.
	 */
	private void logAutoTest(String str)
	{
		Message msg = new Message();
		msg.what = HXPos.F2F_AUTOTEST_MSG;
		msg.obj = str;
		HXPos.mHnd.sendMessage(msg);
	}
	
	
	
	/**
	 * Set back to true by deleParaConfig.
	 */
	public boolean showHintDlg = true;
}
