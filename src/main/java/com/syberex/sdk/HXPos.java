/*
 * Drives a card-reader terminal over either the headphone jack, with audio samples encoded by
 * mFskEncode and decoded by mFskDecode, or a Bluetooth link held by BlueConn. Each command builder
 * lays out a packet as a zero byte, a command code and parameters, then hands it to
 * SendPakWithOutConfirm, which wraps it for the active link. In voice mode a play thread writes
 * the samples while a separate recording thread feeds microphone data to the decoder. Replies and
 * events reach the app only through the static mHnd handler, and Parse turns a reply into a
 * PosData. Static state such as commMode, the fskPara tuning values, closeCalled and the listeners
 * is shared by every path, so an init method must run before other calls.
 */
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
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;
import android.content.DialogInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import android.app.AlertDialog;
import android.content.Intent;
import com.syberex.sdk.listener.OnBluePosExtrEvent;


/**
 * HXPos is used through the static _self instance, which the init methods create. commMode selects
 * between voice (headphone-jack audio) and Bluetooth communication.
 *
 * 刷卡器指令封装类，该类为单例类.
 *
 * Builds outgoing Bluetooth packets and parses device replies. The send counter is static, so
 * every instance shares one sequence.
 */
public class HXPos{
	public static boolean 	isDataWaveReceived = false;

	//连接状态 0 已连接 1 未连接,2未测试
	public static final int TESTED = 0;
	/**
	 * TESTED, NO_INTERNET and UNTESTED are what readParaFromInternet returns: a SUCC reply, a
	 * failed request or unparsable number, and any other first reply line.
	 */
	public static final int NO_INTERNET = 1;
	public static final int UNTESTED = 2;

	//校验包数据
	private byte[] bigDataCRC = new byte[8];
	/**
	 * Receives the result code of UpdatePBOCPara through MSG_UPDATE_PBOC_CERT; each UpdatePBOCPara
	 * call replaces it.
	 */
	private static OnUpdatePBOCParaListener mUpdatePBOCCertListener;


	/**
	 * Return values of saveParaToInternet; unlike the other codes here, these are instance fields
	 * rather than static ones.
	 */
	public final int OK = 0;
	public final int FAIL = 1;

	/**
	 * The one shared instance. It is null until an init method runs, and getObj returns it
	 * unchanged, so calls made before init get null.
	 */
	private static HXPos _self = null;


	/**
	 * Context used for SharedPreferences, audio services, dialogs and receivers. setWnd, init2,
	 * init and onStart set it, but initWithOutDectectMicPlugIn does not, so methods that read it
	 * throw NullPointerException when that was the only init.
	 */
	public Context mCurActivity;
	/**
	 * Listener for big-data progress and finish messages. UploadPBOCPara sets it; BigBufSend on
	 * its own keeps whatever listener was set before.
	 */
	private static BigDataListener mbigDataEvent;

	/**
	 * getReceivedData returns this in voice mode; ResetRecvStatus sets it to null before each
	 * voice send so an old reply is not read as new.
	 */
	public static byte[] curRecvedVocData;


	/**
	 * Holds the reply to command 14 (CMD_READ_NO) from the handler until a read-number thread
	 * posts MSG_READ_NO. SendReadNo and SendReadNo2 clear it before sending.
	 */
	private static byte[] cmd_read_no_ret_data;

	public static PBOC pboc =  PBOC.getObj();



	/**
	 * One parsed reply. Parse fills only the fields present in the reply, so any array may be
	 * null; rawData keeps the whole reply.
	 */
	public static class PosData {
		public byte[] rawData;
		public byte dataType;
		public byte result; 		//	返回结果
		/**
		 * Set only when the result byte is 0x16, from the length-prefixed bytes that follow it.
		 */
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
		/**
		 * Command code echoed in byte 1 of the reply. Big-data and certificate code accepts a
		 * reply only when this is 49, the value of CMD_SAVE_BIG_DATA.
		 */
		public byte cmdType;


		/**
		 * At least four bytes when set, since Parse rejects shorter values; the first four hold a
		 * size, least significant byte first.
		 */
		public byte memory[];

		public byte MerchNo2[]; 		//商户号码2
		public byte TermNo2[]; 		// 终端号码2

		/**
		 * Bitmap of blocks the device holds in a big-data transfer, most significant bit first:
		 * bit (7 - i%8) of byte i/8 is zero when block i is missing.
		 */
		public byte MissPakNo[]; // 长包丢包信息...   
		
		/**
		 * Compared with the eight ASCII digits BigBufSend generated for the transfer, so a reply
		 * for another transfer is ignored.
		 */
		public byte bigDataId[];
		/**
		 * Device-side XOR check value, compared with the one BigBufSend accumulates while sending
		 * blocks.
		 */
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
	
		/**
		 * Always created by Parse, even when nothing goes in. Keys are the field type minus 0x32
		 * (0 to 29) and values the field bytes as text, for types 0x32 through 0x4f only.
		 */
		public Map<Integer,String> yeepayData;

		public byte[] yeePayTmkCheck;

		/**
		 * Builds a readable multi-line dump of the fields that are set: text fields decoded as
		 * GBK, binary ones as hex. Fields such as cd1, pan, errinfo and the big-data values are
		 * left out. When GBK is unsupported, that line is skipped and a stack trace is printed.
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

			// Only the first byte is shown, as hex.
			if(fkey != null)
			res += "快捷键:"+ Util.toHex(fkey[0])+"\n";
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
				// For memory bytes 00 10 00 00 the sum is 0x10 * 256 = 4096, shown as 4096 bytes.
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

		/**
		 * Parse always stores exactly one byte here.
		 */
		public byte fkey[];//快捷指令


		public byte psamNo[];

		public byte money[]; //金额

	}


	public boolean testSpeedFlag = true;

	
	/**
	 * Fixed size of the command buffers the builders allocate. A payload that would run past it
	 * makes System.arraycopy throw IndexOutOfBoundsException. Of the builders, only
	 * SendSavePrintTemplate sizes its buffer to the payload.
	 */
	private final int MAX_CMD_BUF_LEN = 512;

	/**
	 * Looked up by isPhoneInProgramTestList with the key manufacturer_model, both upper-cased.
	 */
	private static HashMap<String,fskPara> Mobiles  = new HashMap<String,fskPara>();    
	


	//用于线程通信
	//消息定义
	public static final int MSG_RECV_STATUS_OK = 0;
	/**
	 * Message codes for mHnd; each what value selects one case of handleMessage. Text messages
	 * carry a String in obj, and the big-data and certificate messages carry their numbers in arg1
	 * and arg2.
	 */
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

	



	/**
	 * Loop condition of the recording thread started by Start. close and closeRec clear it and
	 * then join that thread, and the thread also clears it as it exits.
	 */
	private boolean mMainThreadRunning = false;
	/**
	 * Prevents a second recording thread. Start claims it with compareAndSet(false, true), and the
	 * thread sets it back to false as it ends, so a Start during recording only returns true.
	 */
	AtomicBoolean notStartRecording = new AtomicBoolean(false); //判断是否开始录音


	//  播放body
	public F2fen2 mFskEncode = new F2fen2();


	/**
	 * Recording buffer of mRecBufSize + PRE_BUF_SIZE shorts, allocated by OpenRecDev; each read
	 * fills it starting at index 20.
	 */
	private short[] mRecvFskBuf;


	/**
	 * Minimum AudioTrack buffer size chosen by openPlayDev, used as the chunk length of every
	 * write loop; it stays 0 until a play device is opened.
	 */
	private static int mOutBufSize;



	public static int GetMinPlayBufSize()
	{
		return mOutBufSize;
	}


	/**
	 * Main app listener. mHnd passes received packets, connect and disconnect events and log text
	 * to it. setListener, setWnd, onStart and every init method replace it.
	 */
	public static PosEvent mFskEvent;
	
	/**
	 * Receives send-finished and send-log callbacks from mHnd; null turns both off.
	 */
	public static OnWarnAndHint fskSendEvt = null;
	
	public static OnReadNoFail onRecrodThreadQuit = null;
	
	/**
	 * Called on MSG_START_REC_FAIL, which the recording thread posts when startRecording does not
	 * reach the recording state.
	 */
	public static OnStartRecordFail evt_startRecordFail = null;
	

	/**
	 * Broadcast receiver for headset plug events, created and registered by hookMicPlugDetext and
	 * dropped by unHookMicPlugDetect.
	 */
	static  HeadPhoneService mHeadPhoneService = null;


	/**
	 * Gates voice sends, SendReadNo and the big-data waits. Within HXPos only
	 * initWithOutDectectMicPlugIn assigns it, setting it to true.
	 */
	public boolean headPhonePluged  = false;

	/**
	 * Clears every key in the hxfskpara preferences, after which haveVocCommParaConfigFile returns
	 * false, and sets showHintDlg back to true.
	 */
	public void deleParaConfig(){
		SharedPreferences settings = mCurActivity.getSharedPreferences("hxfskpara", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear().commit();
		showHintDlg = true;
	}

	/**
	 * Writes the thirteen tuning values of fskPara to the hxfskpara preferences with a synchronous
	 * commit; readParaFromIni reads the same keys back. The sample rates are not stored.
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
	
	/**
	 * Uses phoneBit as the marker key. 99999 is returned only when the key is absent, so a stored
	 * PhoneSendBit0Cnt of exactly 99999 would also read as no config.
	 */
	public boolean haveVocCommParaConfigFile(){
		SharedPreferences settings = mCurActivity.getSharedPreferences("hxfskpara", 0);
		int res = settings.getInt("phoneBit", 99999);
		if (res == 99999){
			return false;
		}
		return true;
	}

	/**
	 * Each key falls back to the current fskPara value, so a missing key leaves that setting as it
	 * is rather than resetting it.
	 */
	public void readParaFromIni(){

		SharedPreferences settings = mCurActivity.getSharedPreferences("hxfskpara", 0);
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
	 * Sends a GET to paraSvr followed by LogIn, with user and pass inserted into the query as
	 * given. A first line of SUCC leads to updates of the sample rates, bit counts and QdmLen and
	 * returns TESTED; any other first line returns UNTESTED. A network error, missing entity or
	 * unparsable number returns NO_INTERNET, and by then fskPara may already be partly updated.
	 */
	public int readParaFromInternet(){
		HttpClient clt = new DefaultHttpClient(); 
		HttpGet req = new HttpGet();
		try {
			String uri = String.format("%sLogIn?user=%s&pass=%s", paraSvr, paraUser, paraPass);
			req.setURI(new URI(uri));
			HttpResponse resp = clt.execute(req); 
			BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent())); 
			String res = in.readLine();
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
	 * Performs the same LogIn request as readParaFromInternet and returns OK only when the first
	 * reply line is SUCC; any exception returns FAIL.
	 */
	public int saveParaToInternet(){
		HttpClient clt = new DefaultHttpClient(); 
		HttpGet req = new HttpGet();
		try {
			String uri = String.format("%sLogIn?user=%s&pass=%s", paraSvr, paraUser, paraPass);
			req.setURI(new URI(uri));
			HttpResponse resp = clt.execute(req); 
			BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent())); 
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
	
	/**
	 * The key is mPhoneCmp + "_" + mPhoneMod, so getPhoneType or setTestedPhoneVocPara must have
	 * filled those statics first; before that the key reads null_null.
	 */
	public boolean isPhoneInProgramTestList(){
		if (Mobiles.get(mPhoneCmp+"_" + mPhoneMod) != null){
			return true;
		}
		return false;
	}

	

	

	/**
	 * Posts text for the auto-test dialog through mHnd so the worker thread never touches the
	 * dialog directly. The handler treats the texts close and fail as dismiss requests.
	 */
	private void logAutoTest(String str)
	{
		Message msg = new Message();
		msg.what = HXPos.F2F_AUTOTEST_MSG;
		msg.obj = str;
		HXPos.mHnd.sendMessage(msg);
	}
	
	
	
	public boolean showHintDlg = true;

	
	
	/**
	 * Progress dialog of the running auto-test. The handler's F2F_AUTOTEST_MSG case uses it, so
	 * that message must not arrive before StartAutoTest or StartAutoTest2 has created it.
	 */
	public ProgressDialog mpDialog;
	
	
	/**
	 * True while an auto-test runs. mHnd then drops received packets instead of passing them to
	 * mFskEvent, and the dialog's exit button restores the backed-up tuning only while it is set.
	 */
	public static boolean testFlag = false;
	/**
	 * Set by close and cleared by Start and by each voice send. Play threads stop early when they
	 * see it, the handler drops packets while it is set, and the read-number threads treat it as a
	 * cancel.
	 */
	private static boolean closeCalled = false;
	/**
	 * Upper-cased manufacturer and model plus the release string, filled by getPhoneType and
	 * setTestedPhoneVocPara.
	 */
	public static String mPhoneCmp, mPhoneMod, mAndroidVer;

	
	
	/**
	 * Set by SendReadNo3 and called with the error text of MSG_READ_KSN_FAIL.
	 */
	private static OnReadNoFail evt_onReadNoFail=null;
	
	/**
	 * When true, every received packet goes through RecControl, which may stop recording, and the
	 * read-number threads stop recording once they finish.
	 */
	private static boolean autoRecClose=false;
	
	/**
	 * Static Handler created when the class loads, so it binds to the Looper of the thread that
	 * first loads HXPos and every callback below runs on that thread. Loading the class on a
	 * thread without a Looper makes the Handler constructor throw.
	 */
	public static final Handler mHnd = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what )
			{
			case MSG_RECV_STATUS_OK://收包回调
				// Packets are dropped when no listener is set, while an auto-test runs, or after
				// close.
				if((mFskEvent==null)||testFlag|| closeCalled ) return;
				byte[] buffer = (byte[]) msg.obj;
				
				// RecControl may call close, which joins the recording thread, so this call can
				// block the handler thread until that thread ends; the packet is still delivered
				// afterwards.
				if(autoRecClose&&buffer.length>2){
					getObj().RecControl(buffer[1], buffer[2]);									
				}
				
				// 命令14的回包先保存，稍后再回调
				if((buffer!=null)&&(buffer.length>2)&&(buffer[1]==14)){
					cmd_read_no_ret_data=buffer;
				}else
					mFskEvent.onRecvData(0, buffer);
				
							
				break;
			// The play thread posts this after writing a packet, except for packets whose encoded
			// byte 1 is 0x43.
			case FSK_SEND_OK://发送完成
				if(fskSendEvt!=null)
					fskSendEvt.onSendFinish();

				break;
			case FSK_SEND_RECV_LOG:
				if(fskSendEvt==null) return;
				String errinfo = (String) msg.obj;
				
				fskSendEvt.onLog(errinfo);
				
				break;
				
			case FSK_LOG://log信息回调
				if(mFskEvent==null) return;
				
				String log = (String)msg.obj;					
				mFskEvent.OnLogInfo(log);
				break;
			// The texts close and fail only dismiss the dialog; any other text replaces its
			// message.
			case F2F_AUTOTEST_MSG:
				String info = (String)msg.obj;
				if(info.equals("close"))
					_self.mpDialog.dismiss();
				else if(info.equals("fail"))
					_self.mpDialog.dismiss();
				else
					_self.mpDialog.setMessage(info);
				break;
				
				
			case MSG_READ_NO://回调保存的命令14回包
				// Posted by the read-number threads after a reply arrives. It delivers the reply
				// stored by the receive case, which is null if no command 14 reply was seen.
				if((mFskEvent==null)||testFlag|| closeCalled ) return;
				mFskEvent.onRecvData(0, cmd_read_no_ret_data);
				break;
			// arg1 is the finish code from sendFinish: 201 success, 4 refused, 5 no answer, 33
			// check mismatch.
			case MSG_BIG_DATA_FINSIH:
				if(mbigDataEvent!=null)
					mbigDataEvent.OnFinish(msg.arg1);
				break;	
				
			// arg1 is the index of the block just sent and arg2 the total block count.
			case MSG_BIG_DATA_PROGRESS:
				if(mbigDataEvent!=null)
					mbigDataEvent.OnProgress(msg.arg1, msg.arg2);
				break;
						
				
			// arg1 is 200 or 202 on success, 32 for an empty list, or the device's result byte.
			case MSG_UPDATE_PBOC_CERT:
				if(mUpdatePBOCCertListener!=null)
					mUpdatePBOCCertListener.onFinish(msg.arg1);
				break;
				
			// Reported to the listener as status 1 with no data.
			case MSG_RECV_FSK_ERROR:
				if(mFskEvent!=null)
					mFskEvent.onRecvData(1, null);
				break;
				
			case MSG_POS_PLUGGED://设备连接
				if(mFskEvent!=null)
					mFskEvent.OnPosConnect(true);
				break;
			case MSG_POS_UNPLUGGED://设备断开
				if(mFskEvent!=null)
					mFskEvent.OnPosConnect(false);
				break;
				
			case MSG_SAVE_5S_REC_OK:
				Toast.makeText(getObj().mCurActivity, "保存录音完成", Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_READ_KSN_FAIL:
				if(evt_onReadNoFail==null) break;	
				String errinfo2 = (String) msg.obj;
				evt_onReadNoFail.onFail(errinfo2);
				break;
				
			case MSG_START_REC_FAIL:
				if(evt_startRecordFail==null) break;	
				evt_startRecordFail.onStartRecordFail();
				break;
				
			// Failures while showing the hint dialog, such as a finished context, are swallowed.
			case MSG_SHOW_TEST_VOC_DLG:
				try {
					if(_self!=null)
						_self.showAutoTestHintDlg();
				} catch (Exception e) {
				}
							
				break;
				
			// Lets other threads ask for CloseDev to run on the handler thread.
			case MSG_CLOSE_VOC_DEVICE:
				getObj().CloseDev();
				break;
				
				
				
			}
		}
	};
	
	/**
	 * Refreshes the three statics and returns them joined by @, as MANUFACTURER@MODEL@release with
	 * the first two upper-cased.
	 */
	public static String getPhoneType(){
		mPhoneCmp = Build.MANUFACTURER.toUpperCase();		
		mPhoneMod = Build.MODEL.toUpperCase();
		mAndroidVer = Build.VERSION.RELEASE;
		
		return mPhoneCmp+"@"+mPhoneMod+"@"+mAndroidVer;
	}
	
	/**
	 * Accepts exactly two @-separated integers: "1@-15000" sets GuDingZero to 1 and ZeroValue to
	 * -15000. Any other count returns false with no change. A non-numeric part throws
	 * NumberFormatException, after nothing or only GuDingZero has been set.
	 */
	public boolean saveVocPara2(String spara){
		String[] args=spara.split("@");
		if(args.length!=2)	
			return false;
				
		
		fskPara.GuDingZero = Integer.parseInt(args[0]);
		fskPara.ZeroValue = Integer.parseInt(args[1]);
		return true;
	}

		
	/**
	 * Only refreshes mAndroidVer; it always returns 0.
	 */
	static int getAndroidVer(){
		mAndroidVer = Build.VERSION.RELEASE;
		return 0;
	}
	
	
	/**
	 * Compares the first three characters of the release string, so 5.0 and 5.0.2 match while 5.1
	 * and 10 do not.
	 */
	static boolean isAndroidVer50(){
		mAndroidVer = Build.VERSION.RELEASE;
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
		// Looks the running device up in a built-in table keyed on upper-cased manufacturer and
		// model and writes the matching values into the static fskPara fields. Most entries apply
		// only when isAndroidVer50 is false; a separate block loads common values for 5.0 releases
		// and then adjusts some devices. Returns true when an entry set the values. false means
		// the caller should fall back to the saved file, but some branches write fields before
		// testing the model, so fskPara can change even when false is returned.
		mAndroidVer=Build.VERSION.RELEASE;
		dlog("voc","android ver="+mAndroidVer);
		mPhoneCmp = Build.MANUFACTURER.toUpperCase();
		mPhoneMod = Build.MODEL.toUpperCase();
	
		dlog("voc",mPhoneCmp+"_"+mPhoneMod);
		// These first two entries are checked before the release test, so they hold on every
		// release.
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
		// Block for 5.0 releases. It first loads one common set of values, then some manufacturers
		// refine it. A device that reaches the end of this block without a return keeps the common
		// set, and the method may still return false.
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
			
			// The else here changes values without returning, so the final checks run next.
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
		
		// The last two entries apply on any release, after the blocks above found no match.
		if(mPhoneCmp.equals("HUAWEI") && mPhoneMod.equals("GEM-703LT")){
			fskPara.PhoneSendBit0Cnt = 12;
			return true;
		}
		else if(mPhoneCmp.equals("LENOVO") && mPhoneMod.equals("LENOVO A850")){
			fskPara.PhoneSendBit0Cnt = 12;
			return true;
		}
		
		// No entry matched. Fields written by partial branches above are not undone.
		return false;
	}


    private AudioRecord mDevRec = null;//录音
    private AudioTrack mDevTrk = null;//播放



    /**
     * DataReceived treats recvData == 0 as a reply received in voice mode, and ResetRecvStatus
     * sets it to 1.
     */
    public F2fde7 mFskDecode = new F2fde7();//解码

    /**
     * Twice AudioRecord's minimum buffer size in bytes; the same number is used as the short count
     * of each read.
     */
    private int mRecBufSize; //录音缓冲区



    private int mLastVol;//记录播放前的音量值


    /**
     * Counts recorder restarts made by CheckRecordingDead; at 6 no new checks are scheduled. init
     * and init2 reset it after a successful open.
     */
    private int retryOpenRecCnt = 0;

    /**
     * 按 fskPara.volumn 调整播放音量
     */
    public void AdjustVolumn() {
        if (HXPos.getObj().mCurActivity != null) {
            AudioManager mAudioManager = (AudioManager) HXPos.getObj().mCurActivity.getSystemService(Context.AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The maximum is scaled and truncated: with a maximum of 15 and volumn 0.66666667 the
            // stream is set to 10.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * fskPara.volumn), 0);
        }
    }

    /**
     * 记录当前音量后设置播放音量
     */
    public void MaxVolumn(Context activity) {
        // The current level is saved in mLastVol before being changed so restoreVolum can put it
        // back. A second call before restoring saves the already changed level.
        AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mLastVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 记录播放前的音量值
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * fskPara.volumn), 0);
    }

    /* 设置交互接口 */
    public void setListener(PosEvent evt) {
        // The listener is also handed to BlueConn, so both links report to the same object.
        mFskEvent = evt;
        BlueConn.mFskEvent = evt;
    }

    public void setWnd(Context act) {
        // act must implement PosEvent, since it is cast to become the listener; a context that
        // does not throws ClassCastException.
        HXPos.getObj().mCurActivity = act;
        mFskEvent = (PosEvent) act;
        TPos.getObj().LoadPara(act);
        // init calls setWnd before storing its new mode, so this branch follows the previous
        // commMode, which is voice on first use.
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


    /**
     * Creates the two debug directories and the config directory before any other setup.
     */
    public HXPos() {
        RecordPCM.createDir("//mnt//sdcard//hxerrpcm");
        RecordPCM.createDir("//mnt//sdcard//hxdebug");
        RecordPCM.createDir(fskPara.getCfgDir());
    }

    /**
     * 初始化，不注册耳机插拔检测，直接视为耳机已插入
     */
    public static HXPos initWithOutDectectMicPlugIn(PosEvent ev, int mode) {
        // This init takes no Context, registers no headset receiver and opens no recorder. It
        // marks the headset as plugged so voice sends proceed, and recording starts later through
        // Start on the first send.
        if (_self == null) {
            _self = new HXPos();
        }
        mFskEvent = ev;
        // Tuning order shared by all init paths: a built-in table entry wins; only without one is
        // the saved config file read; with neither, fskPara keeps its current values.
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
        // Unlike init, the listener is passed separately, so the context does not need to
        // implement PosEvent.
        _self.mCurActivity = act;
        TPos.getObj().LoadPara(act);
        mFskEvent = ev;
        // Voice setup tunes fskPara and then raises the volume; Bluetooth setup hooks scanning
        // instead.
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
        // A recorder that cannot be initialized makes init2 return null, though _self stays set
        // and getObj still returns it.
        if (mode == MODE_VOC) {
            try {
                if (!_self.OpenRecDev()) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            _self.retryOpenRecCnt = 0;
        }
        return _self;
    }

    /**
     * 初始化，窗口同时作为监听；录音设备打开失败时返回 null
     */
    public static HXPos init(Context act, int mode) {
        // The first call also loads default parameters and stores the context in TPos; later calls
        // skip that and only rebind the context.
        if (_self == null) {
            _self = new HXPos();
            PBOC_DownPara.getObj().ReadDefaultPara();
            TPos.getObj().mCtx = act;
        }
        // setWnd casts act to PosEvent, so init needs a context that implements it. MaxVolumn runs
        // in both modes.
        _self.setWnd(act);
        _self.MaxVolumn(act);
        if (mode == MODE_VOC) {
            // loadDefault runs before the table lookup so values left from earlier use do not
            // carry over; init2 has no such reset.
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
            // Returns null when the voice recorder cannot be opened or opening throws; in
            // Bluetooth mode this check is skipped.
            if (mode == MODE_VOC && !_self.OpenRecDev()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        _self.retryOpenRecCnt = 0;
        return _self;
    }

    /**
     * Spare shorts at the front of mRecvFskBuf. Reads start at the literal index 20, so this value
     * must stay at least 20 or reads overrun the array.
     */
    public static int PRE_BUF_SIZE = 20;
    /**
     * Loop flag of ContPlay's thread. It is volatile because close, closeRec and CloseDev clear it
     * from other threads.
     */
    public static volatile boolean ContPlay55Flag;
    private Thread contPlayThread;

    /**
     * Reuses a recorder that is already initialized; otherwise sizes and creates a new one. For a
     * minimum of 1280 bytes, mRecBufSize becomes 2560 and mRecvFskBuf holds 2580 shorts. Returns
     * false when the new recorder is not initialized; init and init2 turn that into null and Start
     * into false.
     */
    public boolean OpenRecDev() {
        if (mDevRec != null) {
            if (mDevRec.getState() == AudioRecord.STATE_INITIALIZED) {
                return true;
            }
        }
        mRecBufSize = AudioRecord.getMinBufferSize(fskPara.recHZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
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
        // Stops and releases the current recorder and creates a new one with the existing
        // mRecBufSize. Unlike OpenRecDev, it neither checks state nor resizes mRecvFskBuf.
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
        mDevRec = new AudioRecord(MediaRecorder.AudioSource.MIC, fskPara.recHZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mRecBufSize);
    }

    // 关闭 MIC-in
    private void CloseRecDev() {
        // Stops the recorder if it is recording, then releases it. Exceptions are swallowed, so if
        // stop or release throws, mDevRec is not set to null.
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
        } catch (Exception e) {
        }
    }

    /**
     * Releases both audio devices; a later send reopens the track through openPlayDev and the
     * recorder through Start. It neither clears mMainThreadRunning nor joins the recording thread.
     */
    public void CloseDev() {
        try {
            // ends ContPlay's loop, which writes to the track released below
            ContPlay55Flag = false;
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
        // Plays the MakeBit(100, 1) pattern once on a new thread, opening the track first if
        // needed. It sets ContPlay55Flag, but its writer does not check the flag, so the single
        // pass always runs to the end of the buffer.
        try {
            if (mDevTrk == null) {
                openPlayDev();
            }
            byte[] FFbytes;
            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                mDevTrk.stop();
            }

            FFbytes = new byte[10];
            for (int i = 0; i < 10; i++)
                FFbytes[i] = 0x55;

            mFskEncode.MakeBit(100, 1);

            mDevTrk.play();
            ContPlay55Flag = true;// 设置start55
            new Thread() {
                public void run() {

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
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Plays a tone pattern in a loop. Phase 0 and 1 use MakeBit(100, phase), 10 uses
     * MakeBit10(100), and any other value keeps whatever setPara left in the encoder buffer.
     * Exceptions, including interruption of the join, are swallowed.
     */
    public void ContPlay(int phase) {
        try {
            // an earlier loop ends before the buffer is made anew
            ContPlay55Flag = false;
            if (contPlayThread != null) contPlayThread.join();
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
            if (phase == 0) {
                mFskEncode.MakeBit(100, 0);
            } else if (phase == 1) {
                mFskEncode.MakeBit(100, 1);
            } else if (phase == 10) {
                mFskEncode.MakeBit10(100);
            }
            mDevTrk.play();
            ContPlay55Flag = true;
            // The thread writes to this captured track, so a later change of mDevTrk does not
            // redirect it; CloseDev releases this same object.
            final AudioTrack trk = mDevTrk;
            // 循环播放，直到 ContPlay55Flag 被清除
            contPlayThread = new Thread() {
                public void run() {

                    // This repeats the whole buffer until close(), closeRec(), CloseDev() or
                    // the next ContPlay clears ContPlay55Flag.
                    while (ContPlay55Flag) {
                        int i = 0;
                        while (i < mFskEncode.bufpos) {
                            int ll = mOutBufSize;
                            if (i + ll >= mFskEncode.bufpos) {
                                ll = mFskEncode.bufpos - i;
                            }
                            trk.write(mFskEncode.sdata, i, ll);
                            i += ll;
                        }
                    }
                }
            };
            contPlayThread.start();
        } catch (Exception e) {
        }

    }

    /**
     * 初始化播放设备，依次尝试各采样率
     */
    private boolean openPlayDev() {
        // Tries 44100 Hz, then 32000 Hz. The first rate whose track initializes becomes
        // fskPara.playHZ, and mOutBufSize keeps that rate's minimum buffer. When both fail, false
        // is returned and mDevTrk holds the second, uninitialized track.
        int[] allHz = {44100, 32000};
        for (int sampleRate : allHz) {
            mOutBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mDevTrk = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mOutBufSize, AudioTrack.MODE_STREAM);
            if (mDevTrk.getState() == AudioTrack.STATE_INITIALIZED) {
                fskPara.playHZ = sampleRate;
                return true;
            }
        }
        return false;
    }

    public boolean IsBluePosBonded() {
        return BlueConn.getObj().findBondedPos();
    }

    public boolean swithCloseBlue = true;

    /**
     * commMode values. MODE_VOC and MODE_BLUE use the same numbers 0 and 1, so Start can store a
     * mode directly as the comm mode.
     */
    public static final int COMM_VOC = 0;
    public static final int COMM_BLUE = 1;

    public static final int MODE_VOC = 0;
    public static final int MODE_BLUE = 1;
    public static final int MODE_BLUE_CLEARCONNECITON_THEN_CONNECT = 2;
    public static final int MODE_BLUE_RUN_IN_SERVICE = 3;

    /**
     * Set by every voice send: false only for a packet whose command byte is 0x6a (CMD_RESEND),
     * true otherwise.
     */
    public static boolean askForResend = true;
    public static int askForReSendCnt = 0;


    public static boolean EnableReSend = false;



    /**
     * Clears the active link's received marker so the next DataReceived reflects only a later
     * reply; voice sends and the wait loops call it around each send.
     */
    public void ResetRecvStatus() {
        if (commMode == HXPos.COMM_VOC) {
            mFskDecode.recvData = 1;
            mFskDecode.lastRecvedData = null;
            curRecvedVocData = null;
        } else {
            BlueConn.getObj().dataReceived = false;
        }
        resendFlag = false;
    }

    /**
     * Reads the voice decoder marker whatever commMode is: 0 means a reply is in, 1 means it was
     * reset.
     */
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
            // A 13-digit millisecond value keeps its last 7 digits in front of the text, and the
            // message is then cut to 40 characters; the stage argument is not used.
            time = time.substring(6);

            Message msg = new Message();
            // Log text goes to mHnd as FSK_LOG messages. Log3 cuts the text to 80 characters, and
            // info sends it uncut even when debug is off.
            msg.what = FSK_LOG;
            msg.obj = time.substring(0, time.length() > 40 ? 40 : time.length());
            mHnd.sendMessage(msg);

        }
    }

    public static void Log3(String tag, String stage) {
        if(debug) {
            Log.i(tag, stage);
            Message msg = new Message();
            msg.what = FSK_LOG;
            int max2 = 80;
            msg.obj = stage.substring(0, stage.length() > max2 ? max2 : stage.length());
            mHnd.sendMessage(msg);
        }
    }
    public static void info(String stage) {
            Message msg = new Message();
            msg.what = FSK_LOG;
            msg.obj = stage;
            mHnd.sendMessage(msg);
    }


    /**
     * Allows the recording thread's read-length log, at most once every 20 seconds.
     */
    public static boolean debugRec = true;

    /**
     * Also sets registed back to false, so the next hookMicPlugDetext registers a fresh receiver.
     */
    public void unHookMicPlugDetect() {
        if (mHeadPhoneService != null) {
            // 注销广播接收消息
            if (HeadPhoneService.registed == true) {//注销广播
                mCurActivity.getApplicationContext().unregisterReceiver(mHeadPhoneService);
            }
            mHeadPhoneService = null;
            HeadPhoneService.registed = false;
        }
    }

    /**
     * Cleared by the play thread while a packet is being played and set again after its playing
     * time has passed; the recording thread discards samples while it is false.
     */
    static boolean startDecode = true;


    public static RecordPCM rpcm = new RecordPCM();

    /**
     * Current recording thread created by Start; close and closeRec join it.
     */
    private Thread thread_rec = null;

    /**
     * Cleared by ResetRecvStatus. runnableWaitSwipeCardAck treats it as a sign that data is still
     * arriving and waits 4 seconds more.
     */
    public static boolean resendFlag = false;

    private int m_cmd_timeout_ssec = 10000;
    private long m_cmd_start_time;


    public void close2() {
        close();
        unHookMicPlugDetect();
    }

    /**
     * Bluetooth mode closes BlueConn. Voice mode stops the tone loop and the recording thread and
     * waits for the latter, so it must not be called on the recording thread itself, where the
     * join would never return. closeCalled stays true until Start or a voice send clears it.
     */
    public void close() {
        logcat("close called");
        m_cmd_timeout_ssec = 10000;
        closeCalled = true;
        if (commMode == COMM_BLUE) {
            //关闭 通讯服务线程
            BlueConn.getObj().close();

        } else {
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

    /**
     * Same stop and join as close, but leaves closeCalled alone, so the handler keeps delivering
     * packets once recording restarts; the tone flag is cleared after the join instead of before.
     */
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
        ContPlay55Flag = false;
    }

    /**
     * mLastVol * 10 / 10 equals mLastVol, so the level saved by MaxVolumn is restored as is.
     */
    public void restoreVolum() {
        AudioManager mAudioManager = (AudioManager) mCurActivity.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastVol * 10 / 10, 0);
    }

    /**
     * Copies the same thirteen tuning fields that saveParaToIni stores, and restorVocPara copies
     * them back; the auto-tests use the pair to undo a failed search.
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

    /**
     * Byte from fskPara.makeOneByt placed third in each voice packet; it is recomputed on every
     * send.
     */
    public static byte PHZ = 2;
    /**
     * Set by the dialog's exit button; the test threads poll it and stop.
     */
    public static boolean quitAutoTest = false;

    /**
     * Registers at most once for headset plug broadcasts on the application context; the registed
     * flag blocks a second registration.
     */
    public void hookMicPlugDetext(Context act) {
        if (mHeadPhoneService == null) {
            mHeadPhoneService = new HeadPhoneService();
            HeadPhoneService.registed = false;
        }
        if (HeadPhoneService.registed == false) {//注册广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HEADSET_PLUG");
            act.getApplicationContext().registerReceiver(mHeadPhoneService, intentFilter);
            HeadPhoneService.registed = true;
        }

    }

	

	


	
	/**
	 * Runs a two-stage parameter search on a worker thread while a progress dialog shows results.
	 * The send stage tries 8 combinations of PhoneSendBit0Cnt, QdmLen and boxing, each needing
	 * testSend(8) and testSend(100). The receive stage tries 8 combinations of DevSendBit0Cnt and
	 * posQDMLen, then 2 sets from loadParam2. The result must pass 5 rounds of short and long
	 * exchanges before saveCfgFile stores it; any other outcome restores the backup.
	 */
	public void StartAutoTest()
	{
		
		mpDialog = new ProgressDialog(mCurActivity);
		mpDialog.setTitle("音频通信测试");
		mpDialog.setMessage("");
		mpDialog.setCancelable(false);
		mpDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // The backup is restored only while a test is still running, so a finished test
                // keeps its saved result.
                if(which==ProgressDialog.BUTTON_POSITIVE && testFlag){
                    getObj().restorVocPara(vpBak);
                    testFlag = false;
                }
				getObj().mpDialog.dismiss();
				
				quitAutoTest=true;
			}
		});
		 mpDialog.show();
		quitAutoTest=false;
		 new Thread(){
			 HXPos fsk;
			 // Success means the decoder found a packet head, not that a reply arrived. The limit
			 // is twice the send duration plus 1500 ms, so 3100 ms for an 800 ms send, with a
			 // waiting notice at half that time.
			 public boolean testSend(int len) throws InterruptedException
			 {
				 F2fde7.findHead=false;
                 getObj().SendTestData(len,'T',true);
                 getObj().ResetRecvStatus();
				 long start=System.currentTimeMillis();
				 boolean showwaiterecv=false;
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
			 // Succeeds when any reply is reported by DataReceived. The limit is twice the send
			 // duration plus 2000 ms below 20 bytes and plus 4000 ms otherwise, so 3600 or 5600 ms
			 // for an 800 ms send.
			 public boolean RecvSendData(int datalen) throws Exception{
				 getObj().SendTestData(datalen,'T',true);
				 getObj().ResetRecvStatus();
				 long start=System.currentTimeMillis();
				 boolean showwaiterecv=false;
				 logAutoTest("发送数据");
				 int wait;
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
			 // Runs 5 rounds of a 10-byte exchange and then, after 1 second, a 100-byte one,
			 // counting successes separately; the caller saves only at 5 and 5.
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
					 // The backup is taken first so every exit path below can restore the starting
					 // values.
					 getObj().backUpVocPara(vpBak);
					 Thread.sleep(500);
					 int testCnt=1;
					 testFlag = true;
					 int phonebit0[] = {24,12};
					 int phoneQDM[] = {1600,2400};
					 int boxing[] = {0,1};
					 boolean testingSend = true;

					 // loadDefault gives a known base; the send loops change only the three
					 // searched fields.
					 fskPara.loadDefault();

					 // The break together with testingSend ends all three loops on the first
					 // success, leaving the winning values in fskPara.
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
									 break;
								 }
								 logAutoTest("测试数据发送，方案"+ testCnt + "/8失败");
								 testCnt++;
							 }
						 }
					 }

					 // No send setting worked, so the backup is restored before any receive
					 // search.
					 if(testingSend)
					 {
						 logAutoTest("刷卡器无法在该手机使用");
						 getObj().restorVocPara(vpBak);
						 testFlag = false;		    			 
						 return;
					 }

				 	// The receive stage keeps the phone-side values found above and varies only
				 	// the device-side ones.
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
					 // Fallback to two preset sets from loadParam2, numbered on from the 8 tried
					 // above for 10 in all.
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
					 if(short_succ==5 && long_succ==5)
					 {
						 logAutoTest("适配成功");
						 // Only here are the searched values saved; the dialog stays open showing
						 // the success text.
						 fskPara.saveCfgFile();
						 testFlag = false;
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
	

    /**
     * Encodes data and plays it after delayms, and expects mDevTrk to be open already. After each
     * full write it flushes, resets the receive marker and polls every 20 ms for up to 200 ms; a
     * decoded reply of type 'C' stops the track and ends the thread. Returns 0 once the thread
     * starts and -1 for null data or failed encoding; the caller never learns whether a
     * confirmation came.
     */
    private int SendF2FRawDataWithConfirm(byte[] data,  int delayms) {
        try {
            if (data == null) return -1;

            int res = mFskEncode.MakeFskBufSampleBuf(data);
            if (res < 0) {
                Log.d("FSK", "Error make fsk buf");
                return -1;
            }
            playDelayMs = delayms;
            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                mDevTrk.stop();

            }
            mDevTrk.play();
            new Thread() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(playDelayMs);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    // play the buffer up to twice, waiting briefly for a 'C' reply after each try
                    for (int i = 0; i < 2; i++) {
                        int pos = 0;
                        while (pos < mFskEncode.bufpos) {
                            int len = 0;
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
                            if (now - start > 200) {
                                break;
                            }

                            int res = GetRecvStatus();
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
	
	/**
	 * Copies len bytes from start into a new array and sends them unchanged, so cmd must already
	 * hold the zero byte and the command code.
	 */
	public int SendRawCmd2(byte[] cmd,int start,int len)
	{
		byte tp[]=new byte[len];
		System.arraycopy(cmd, start, tp, 0, len);
		return SendRawCmd(tp);
	}
	/**
	 * Sends cmd exactly as given. The 512-byte buffer only pads it, since only cmd.length bytes
	 * are sent; a cmd longer than 512 bytes throws from arraycopy.
	 */
	public int SendRawCmd(byte[] cmd)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=cmd.length;
		System.arraycopy(cmd, 0, cmdbuf, 0, cmd.length);
		return SendPakWithOutConfirm(cmdbuf,pos);
	}
	/**
	 * Layout: 0, command 44, 1 or 0 for showBG, one length byte, then the GB2312 text.
	 */
	public int SendUpdateMainInterface(boolean showBG,String mstr )
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_UPDATE_MAIN_INTERFACE;
		cmdbuf[pos++]=(byte) (showBG?1:0);
		byte hz[];
		try {
			hz=mstr.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// The GB2312 encoding uses two bytes per Chinese character and one per ASCII character.
		// Text of more than 64 bytes is rejected.
		if(hz.length>64)
		{
		    dlog("voc", "最多显示32个汉字,64个英文");
			return -1;
		}
		cmdbuf[pos++]=(byte) hz.length;
		System.arraycopy(hz, 0, cmdbuf, pos, hz.length);
		pos+=hz.length;
		
		return SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	/**
	 * The 8583 bytes follow the command code with no length field, unlike SendPak8583, and the
	 * send result is discarded.
	 */
	public void Send8583Result(ISO8583   pak)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_POS_8583_RES;
		byte[] buf=pak.GetBuf();
		System.arraycopy(buf, 0,  cmdbuf, pos, buf.length);
		pos+=buf.length;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	/**
	 * The length takes two bytes, high first: a 300-byte message gives 0x01 then 0x2C.
	 */
	public int SendPak8583(ISO8583   pak)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_POS_8583_PAK;
		byte[] buf=pak.GetBuf();
		cmdbuf[pos++]=(byte) (buf.length/256);
		cmdbuf[pos++]=(byte) (buf.length%256);
		System.arraycopy(buf, 0,  cmdbuf, pos, buf.length);
		pos+=buf.length;
		return SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	/**
	 * One count byte, then the listed sequence numbers. The count wraps above 255, and the
	 * 512-byte buffer holds at most 509 entries.
	 */
	public void SendReSend(byte[] resendSeqList)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_RESEND;
		cmdbuf[pos++]=(byte) resendSeqList.length;
		System.arraycopy(resendSeqList, 0,  cmdbuf, pos, resendSeqList.length);
		pos+=resendSeqList.length;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	/**
	 * Sends a bare command code with no parameters; SendStopSwiper uses it.
	 */
	public void SendCmd(byte cmdType)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=cmdType;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void SendBlueToothConnected()
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_BLUETOOTH_CONNECTD;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	public void SendTestBlueToothAliveAck()
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_TEST_BLUETOOTH_ALIVE_ACK;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	/**
	 * Command 1 (CMD_TEST_BLUETOOTH_ALIVE) is the one code for which makeBlueToothPak does not
	 * advance the send sequence number.
	 */
	public void SendTestBlueToothAlive()
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_TEST_BLUETOOTH_ALIVE;
		SendPakWithOutConfirm(cmdbuf,pos);
	}
	
	/**
	 * field55 goes as one length byte plus its bytes, or a single 0 when null. field39 goes as its
	 * two raw bytes with no length, or a single 0 when null or not 2 bytes long. With field55 null
	 * and a 2-byte field39, the packet is 5 bytes.
	 */
	public int SendPBOCEndDeal(byte[] field55,byte[] field39)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_PBOC_END_DEAL;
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
	
	/**
	 * Layout: 0, command 58, key slot, one length byte, then the key bytes.
	 */
	public int SendSaveYeePayTMKInPos(byte[] tmk,int tmkIndex)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_YEEPAY_SAVE_TMK;
		cmdbuf[pos++]=(byte) tmkIndex;
		cmdbuf[pos++]=(byte) tmk.length;
		System.arraycopy(tmk, 0,  cmdbuf, pos, tmk.length);
		pos+=tmk.length;			
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	/**
	 * The length byte is tmk.length - 4 while all of tmk is copied: for a 20-byte tmk the byte
	 * says 16 and 20 bytes follow.
	 */
	public int SendSaveTMKInPos(byte[] tmk,int tmkIndex)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_SAVE_TMK_IN_CPU;
		cmdbuf[pos++]=(byte) tmkIndex;
		cmdbuf[pos++]=(byte) (tmk.length-4);
		System.arraycopy(tmk, 0,  cmdbuf, pos, tmk.length);
		pos+=tmk.length;			
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	/**
	 * hardNo is a hex string converted to bytes, so twelve hex digits become six bytes behind a
	 * length byte of 6.
	 */
	public int SendUpdateHardNo(String hardNo)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_UPDATE_HARDNO;
		byte[] bHardNo=Util.HexToBin(hardNo);
		cmdbuf[pos++]=(byte) bHardNo.length;
		System.arraycopy(bHardNo, 0,  cmdbuf, pos, bHardNo.length);
		pos+=bHardNo.length;
		
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	/**
	 * One count byte, then one byte per data name, all in one request.
	 */
	public int SendReadData(byte[] dataNames)
	{

		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_READ_GENERAL_DATA;
		cmdbuf[pos++]=(byte) dataNames.length;
		System.arraycopy(dataNames, 0, cmdbuf, pos, dataNames.length);
		pos+=dataNames.length;
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	/**
	 * Sends one name right after the command code, with no count byte, unlike SendReadData.
	 */
	public int SendReadGeneralData(byte dataName)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_READ_GENERAL_DATA;
		cmdbuf[pos++]=dataName;
		return SendPakWithOutConfirm(cmdbuf, pos);	
	}
	
	/**
	 * Name 0x26, the same value as FIELD_USER_PDNO, is limited to 20 bytes. The length field takes
	 * two bytes, high first. When the check fails nothing is sent.
	 */
	public int SendSaveGeneralData(byte dataName,byte[] data)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
		int pos=0;
		cmdbuf[pos++]=0x00;
		cmdbuf[pos++]=CMD_SAVE_GENERAL_DATA;
		cmdbuf[pos++]=dataName;
		if(dataName==0x26 && data.length>20)
		{
			logcat("用户设备编号长度不能超过20个数字");
			return -1;
		}
		cmdbuf[pos++]=(byte)(data.length/256);
		cmdbuf[pos++]=(byte)(data.length%256);
		System.arraycopy(data, 0, cmdbuf, pos, data.length);
		pos+=data.length;
		return SendPakWithOutConfirm(cmdbuf, pos);
	}

	/**
	 * Checks: tmkIndex 0 or 1, keyIndex 0 to 5, random absent or 8 bytes, desData a multiple of 8
	 * no longer than 255, so 248 bytes is the largest accepted. Packet: 0, command 55, tmkIndex,
	 * keyIndex, 0 or 8 plus the random bytes, desData length, then desData.
	 */
	public int SendYeePayTranDesPin(int tmkIndex,int keyIndex,byte[] random,byte[] desData)
	{
		byte[] cmdbuf=new byte[MAX_CMD_BUF_LEN];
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
		cmdbuf[pos++]=CMD_YEEPAY_DESPIN;
		cmdbuf[pos++]=(byte) tmkIndex;
		cmdbuf[pos++]=(byte) keyIndex;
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

	/**
	 * Builds paklen bytes that count up from 0 when randomData is true (byte i is i) or are all
	 * 0x55 otherwise. Voice mode adds a 5-byte prefix and plays after 50 ms. Bluetooth mode wraps
	 * the bytes with head AT and type PT and returns -8 when not connected.
	 */
	public int SendTestData(int paklen,char pakType,boolean randomData)
	{
		byte[] pak=new byte[paklen];
		if(randomData){
            for(int i=0;i<paklen;i++)
                pak[i]=(byte)i;
        }
        else {
            for(int i=0;i<paklen;i++)
                pak[i]=0x55;
        }

		if(this.getCommMode()==COMM_VOC)
		{
			if(mDevTrk==null) openPlayDev();
			PHZ=fskPara.makeOneByt();
			// The prefix is 'P', pakType, PHZ and the two device lengths divided by 50. posQDMLen
			// 800 and posWMLen 100 give 16 and 2; division truncates, so 120 would give 2.
			byte[] np=new byte[paklen+3+2];
			np[0]='P';
			np[1]=(byte) pakType;
			np[2]=PHZ;
			np[3]=(byte) (fskPara.posQDMLen/50);
			np[4]=(byte) (fskPara.posWMLen/50);
			System.arraycopy(pak, 0, np, 5, paklen);
			return SendF2FRawDataWithOutConfirm(np, 50);
		}
		else
		{
            if (!BlueConn.getObj().Connected()) {
                return -8;
            }
            byte[] toSend = makeBlueToothPak("AT".getBytes(), pak, paklen, "PT".getBytes());
            BlueConn.getObj().write(toSend);
		}
        return 0;
	}


	

	/**
	 * Set while a read-number attempt waits and cleared when it ends; setBlockRecv sets it
	 * directly.
	 */
	public static boolean blockRecv = false;

	/**
	 * Same checks and layout as the PIN command above, but with command code 52 and
	 * CMD_ERR_PARAM_ERROR for each rejected argument.
	 */
	public int SendDES(int tmkIndex, int keyIndex, byte[] random, byte[] desData) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		if (tmkIndex < 0 || tmkIndex > 1)
			return CMD_ERR_PARAM_ERROR;
		if (keyIndex < 0 || keyIndex > 5)
			return CMD_ERR_PARAM_ERROR;
		// random may be omitted, otherwise it must be 8 bytes
		if (random != null && random.length != 8)
			return CMD_ERR_PARAM_ERROR;
		if (desData == null)
			return CMD_ERR_PARAM_ERROR;
		if (desData.length % 8 != 0)
			return CMD_ERR_PARAM_ERROR;
		if (desData.length > 255)
			return CMD_ERR_PARAM_ERROR;
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_DES;
		cmdbuf[pos++] = (byte) tmkIndex;
		cmdbuf[pos++] = (byte) keyIndex;
		if (random == null) {
			cmdbuf[pos++] = 0;
		} else {
			cmdbuf[pos++] = 8;
			System.arraycopy(random, 0, cmdbuf, pos, 8);
			pos += 8;
		}
		cmdbuf[pos++] = (byte) desData.length;
		System.arraycopy(desData, 0, cmdbuf, pos, desData.length);
		pos += desData.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * tlv is appended raw after the command code with no length field; SendReadYeePayData below
	 * does the same with its list.
	 */
	public int SendSaveYeePayData(byte[] tlv) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_YEEPAY_SAVE_DATA;
		System.arraycopy(tlv, 0, cmdbuf, pos, tlv.length);
		pos += tlv.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendReadYeePayData(byte[] paramList) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_YEEPAY_READ_DATA;
		System.arraycopy(paramList, 0, cmdbuf, pos, paramList.length);
		pos += paramList.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * Two-byte length, high first, then the bytes of pm.GetBuf().
	 */
	public int SendSavePosPara(PosPara.PosParams pm) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_SAVE_POS_PARA;
		byte[] bdata = pm.GetBuf();
		cmdbuf[pos++] = (byte) (bdata.length / 256);
		cmdbuf[pos++] = (byte) (bdata.length % 256);
		System.arraycopy(bdata, 0, cmdbuf, pos, bdata.length);
		pos += bdata.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * Key byte from makeKeyIndex(icsrc, adf, 0), then a one-byte length and cmd.
	 */
	public int SendUpdateTMK(int icsrc, int adf, byte[] cmd) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_UPDATE_TMK;
		cmdbuf[pos++] = makeKeyIndex(icsrc, adf, 0);
		cmdbuf[pos++] = (byte) cmd.length;
		System.arraycopy(cmd, 0, cmdbuf, pos, cmd.length);
		pos += cmd.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendUpdateTMK_GetRandom(int icsrc, int adf) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_UPDATE_TMK_GETRANDOM;
		cmdbuf[pos++] = makeKeyIndex(icsrc, adf, 0);
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * Always returns 0; the send result, such as -8 with Bluetooth disconnected, is discarded.
	 */
	public int SendCalMac(int keyPara, byte[] data) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_CAL_MAC2;
		cmdbuf[pos++] = (byte) keyPara;
		cmdbuf[pos++] = (byte) data.length;
		System.arraycopy(data, 0, cmdbuf, pos, data.length);
		pos += data.length;
		SendPakWithOutConfirm(cmdbuf, (pos));
		return 0;
	}

	/**
	 * timeoutSec and cmdpara are truncated to one byte each, so a timeout of 300 seconds is sent
	 * as 44.
	 */
	public int SendICCmd(int timeoutSec, int cmdpara, byte[] cmd) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_IC_CMD;
		cmdbuf[pos++] = (byte) timeoutSec;
		cmdbuf[pos++] = (byte) cmdpara;
		cmdbuf[pos++] = (byte) cmd.length;
		System.arraycopy(cmd, 0, cmdbuf, pos, cmd.length);
		pos += cmd.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * len bytes are always counted. When cmd is null they stay zero, so (null, 4) sends four zero
	 * bytes after the length.
	 */
	public int SendGenerateAC(byte[] cmd, int len) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_GENERATE_AC;
		cmdbuf[pos++] = (byte) len;
		if (cmd != null)
			System.arraycopy(cmd, 0, cmdbuf, pos, len);
		pos += len;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * Single parameter byte 1.
	 */
	public int SendICReset() {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_IC_RESET;
		cmdbuf[pos++] = 1;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendReadTermAndMerchNo(int icsrc, int termsfi, int merchsfi) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_READ_MECH_TERM_NO;
		cmdbuf[pos++] = (byte) icsrc;
		cmdbuf[pos++] = (byte) termsfi;
		cmdbuf[pos++] = (byte) merchsfi;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * Copies the numbers into two fixed command templates from offset 6 and sends each template
	 * behind a one-byte length. The lengths are checked on the String, so 15 and 8 characters must
	 * encode to 15 and 8 bytes.
	 */
	public int SendSaveMerchAndTermNo(String MerchNo, String termNo, int icsrc) {
		if (termNo.length() != 8 || MerchNo.length() != 15) {
			errMsg = "终端号码必须是8位，商户号码必须是15位";
			dlog("voc", "终端号码必须是8位，商户号码必须是15位");
			return CMD_ERR_PARAM_ERROR;
		}
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		// APDU templates; the number bytes start at offset 6
		byte[] merchCmd = Util.HexToBin("00D69800100F313233343536373839303132333435");
		byte[] termCmd = Util.HexToBin("00D699000d0c313034303132333435343333");
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_SAVE_MECH_TERM_NO;
		cmdbuf[pos++] = (byte) icsrc;
		cmdbuf[pos++] = (byte) merchCmd.length;
		System.arraycopy(MerchNo.getBytes(), 0, merchCmd, 6, 15);
		System.arraycopy(merchCmd, 0, cmdbuf, pos, merchCmd.length);
		pos += merchCmd.length;
		cmdbuf[pos++] = (byte) termCmd.length;
		System.arraycopy(termNo.getBytes(), 0, termCmd, 6, 8);
		System.arraycopy(termCmd, 0, cmdbuf, pos, termCmd.length);
		pos += termCmd.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * Packs icsrc, adf and startKeyIndex the same way makeKeyIndex does; the key bytes follow
	 * keyType with no length field.
	 */
	public int SendUpdateKey(int keyType, byte[] Keys, int icsrc, int adf, int startKeyIndex) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_UPDATE_KEY;
		cmdbuf[pos++] = (byte) ((icsrc << 6) | (adf << 4) | startKeyIndex);
		cmdbuf[pos++] = (byte) keyType;
		System.arraycopy(Keys, 0, cmdbuf, pos, Keys.length);
		pos += Keys.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * The hint is at most 16 GB2312 bytes, or a single 0 when null; the two booleans go as 1 or 0.
	 */
	public int SendUserInput(byte timeoutSecond, byte inputType, byte LenLimit, boolean NeedReInput, boolean gdLen,
			String inputHint) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_USER_INPUT;
		cmdbuf[pos++] = timeoutSecond;
		cmdbuf[pos++] = inputType;
		cmdbuf[pos++] = LenLimit;
		cmdbuf[pos++] = NeedReInput ? (byte) 1 : (byte) 0;
		cmdbuf[pos++] = gdLen ? (byte) 1 : (byte) 0;
		if (inputHint != null) {
			byte[] hz = null;
			try {
				hz = inputHint.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				errMsg = e.getMessage();
				return CMD_ERR_PARAM_ERROR;
			}
			if (hz.length > 16) {
				errMsg = "提示信息超过一行8个汉字";
				return CMD_ERR_PARAM_ERROR;
			}
			cmdbuf[pos++] = (byte) hz.length;
			System.arraycopy(hz, 0, cmdbuf, pos, hz.length);
			pos += hz.length;
		} else {
			cmdbuf[pos++] = 0;
		}
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public static boolean snNoRecved = false;

	/**
	 * A single send of command 14 with parameter 0, with no thread, retry or timeout. The stored
	 * command 14 reply is cleared first.
	 */
	public int SendReadNo2() {
		cmd_read_no_ret_data = null;
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_READ_NO;
		cmdbuf[pos++] = 0;
		HXPos.getObj().SendPakWithOutConfirm(cmdbuf, (pos));
		return 0;
	}


	/**
	 * Stores the failure listener, then runs the normal SendReadNo.
	 */
	public int SendReadNo3(OnReadNoFail orn) {
		evt_onReadNoFail = orn;
		return SendReadNo();
	}

	/**
	 * Value 2 ends the current wait. The thread then sends its remaining tries without waiting and
	 * finishes with the failure message.
	 */
	public void stopReadNo() {
		ThreadSendReadNoRunning = 2;
	}

	/**
	 * 0 idle, 1 running, 2 stop requested; SendReadNo refuses to start a thread while it is 1.
	 */
	public volatile int ThreadSendReadNoRunning = 0;
	/**
	 * Wait for one read-number attempt, set by SendReadNo to 4500, 5000 or 6000 ms.
	 */
	private int WAIT_READNO_TIMER = 5000;
	/**
	 * 没有插入耳机
	 */
	public final static int CMD_ERR_SWIPER_NOT_PLUGEED = -2;
	/**
	 * 之前读取序列号任务还没有结束
	 */
	public final static int CMD_ERR_READ_NO_THREAD_ALREADY_RUNNING = -3;
	/**
	 * 命令参数不正确
	 */
	public final static int CMD_ERR_PARAM_ERROR = -1;

	/**
	 * Used when the tuning is already known. Sends command 14 up to twice, waiting
	 * WAIT_READNO_TIMER ms each time and restarting recording before the second try. Any reply
	 * counts as success: the values are saved with saveCfgFile and MSG_READ_NO is posted. Unlike
	 * the search thread, it leaves fskPara as it is on failure.
	 */
	private void StartSendNoWithOutTryParam() {
		thread_sendreadno = new Thread() {
			public void run() {
				byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
				int pos = 0;
				cmdbuf[pos++] = 0;
				cmdbuf[pos++] = CMD_READ_NO;
				cmdbuf[pos++] = 0;
				int try_count = 2;
				for (int i = 0; i < try_count; i++) {
					// closeRec stops the recording thread; the send below starts a new one through
					// Start.
					if (i == 1) {
						HXPos.getObj().closeRec();
					}
					HXPos.blockRecv = true;
					HXPos.getObj().ResetRecvStatus();
					HXPos.getObj().SendPakWithOutConfirm(cmdbuf, (pos));
					HXPos.logcat("第" + (i + 1) + "次读取设备号");
					long ts = System.currentTimeMillis();
					// Polls every 10 ms. A close during the wait restores the original parameters
					// and ends the thread without any message.
					while (HXPos.this.ThreadSendReadNoRunning == 1) {
						try {
							Thread.sleep(10);
							if (closeCalled == true) {
								HXPos.logcat("停止参数适配2");
								fskPara.getOriginPara();
								HXPos.this.ThreadSendReadNoRunning = 0;
								return;
							}
							if (!HXPos.getObj().DataReceived()) {
								long te = System.currentTimeMillis();
								if (te - ts > WAIT_READNO_TIMER) {
									HXPos.logcat("读取设备号超时");
									break;
								}
							} else {
								fskPara.saveCfgFile();
								HXPos.this.ThreadSendReadNoRunning = 0;
								HXPos.blockRecv = false;
								if (autoRecClose)
									HXPos.getObj().closeRec();
								HXPos.logcat("读取设备号线程退出");
								HXPos.mHnd.sendEmptyMessage(MSG_READ_NO);
								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				HXPos.logcat("读取读取KSN超时,线程退出");
				HXPos.this.SendMsgWithStr(MSG_READ_KSN_FAIL, "读取KSN超时");

				if (autoRecClose)
					HXPos.getObj().closeRec();
				HXPos.this.ThreadSendReadNoRunning = 0;
				HXPos.blockRecv = false;
			}
		};

		ThreadSendReadNoRunning = 1;
		thread_sendreadno.start();
	}
	public static Thread thread_sendreadno = null;

	public static final byte DLG_SHOWINFO_NOTCLOSE = 0;
	public static final byte DLG_SHOWINFO_KEYCLOSE = 1;
	public static final byte DLG_SHOWINFO_SHOWSEC = 2;
	public static final byte DLG_SHOWINFO_CANCEL_CLOSE = 3;
	public static final byte DLG_SHOWINFO_SECOND_CLOSE = 4;

	/**
	 * Bluetooth mode makes a single send with no thread. Voice mode checks the headset and any
	 * running read, picks the wait time, then starts either the two-try thread, when tuning is
	 * known from the table or saved file, or a five-try search. The return value only says whether
	 * a thread started; the outcome arrives later as MSG_READ_NO or MSG_READ_KSN_FAIL.
	 */
	public int SendReadNo() {

		if (commMode == COMM_BLUE) {

			byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
			int pos = 0;
			cmdbuf[pos++] = 0;
			cmdbuf[pos++] = CMD_READ_NO;
			cmdbuf[pos++] = 0;
			HXPos.getObj().SendPakWithOutConfirm(cmdbuf, (pos));
			return 0;
		} else {
			cmd_read_no_ret_data = null;
			m_cmd_timeout_ssec = 30000;
			if (!getObj().headPhonePluged) {
				SendMsgWithStr(MSG_READ_KSN_FAIL, "设备未插入");
				return CMD_ERR_SWIPER_NOT_PLUGEED;
			}

			if (ThreadSendReadNoRunning == 1) {
				HXPos.logcat("读取序号线程还未退出");
				SendMsgWithStr(MSG_READ_KSN_FAIL, "正在读取KSN");

				return CMD_ERR_READ_NO_THREAD_ALREADY_RUNNING;
			}
			// The wait is chosen from fskPara before the table or file below can change it. QdmLen
			// 2400 gives 6000 ms; DevSendBit0Cnt 12, bit0_five_bit1_ten 0 and QdmLen 1600 give
			// 4500 ms.
			if (fskPara.DevSendBit0Cnt <= 12 && fskPara.bit0_five_bit1_ten == 0 && fskPara.QdmLen <= 1600) {
				WAIT_READNO_TIMER = 4500;
			} else if (fskPara.QdmLen > 1600) {
				WAIT_READNO_TIMER = 6000;
			} else {
				WAIT_READNO_TIMER = 5000;
			}
			if(setTestedPhoneVocPara()==true){
				StartSendNoWithOutTryParam();
				return 0;
			}else 			if (fskPara.isCfgFileExists() == true) {
				fskPara.readCfgFile();
				StartSendNoWithOutTryParam();
				return 0;
			}
			// no saved parameters: try the stored parameter sets one after another
			thread_sendreadno = new Thread() {
				public void run() {
					byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
					int pos = 0;
					cmdbuf[pos++] = 0;
					cmdbuf[pos++] = CMD_READ_NO;
					cmdbuf[pos++] = 0;
					// Attempt 0 uses the current values, and attempts 1 to 4 use loadParam(0) to
					// loadParam(3), each after restarting recording; at 5000 ms per attempt, a
					// full failure takes about 25 seconds.
					for (int i = 0; i < 5; i++) {

						if (i > 0){
							fskPara.loadParam(i-1);
							HXPos.getObj().closeRec();
						}
						HXPos.blockRecv = true;
						HXPos.getObj().ResetRecvStatus();
						HXPos.getObj().SendPakWithOutConfirm(cmdbuf, (pos));

						long ts = System.currentTimeMillis();
						while (HXPos.this.ThreadSendReadNoRunning == 1) {
							try {
								Thread.sleep(10);
								if (closeCalled == true) {
									HXPos.logcat("停止参数适配2");
									fskPara.getOriginPara();
									HXPos.this.ThreadSendReadNoRunning = 0;
									return;
								}
								if (!HXPos.getObj().DataReceived()) {
									long te = System.currentTimeMillis();
									if (te - ts > WAIT_READNO_TIMER) {
										HXPos.logcat("读取序列号超时关闭");
										break;
									}
								} else {

									// The first setting that gets any reply is saved, so later
									// reads take the two-try path.
									fskPara.saveCfgFile();
									HXPos.this.ThreadSendReadNoRunning = 0;
									HXPos.blockRecv = false;
									if (autoRecClose)
										HXPos.getObj().closeRec();
									HXPos.mHnd.sendEmptyMessage(MSG_READ_NO);
									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// After all five attempts fail, getOriginPara puts the starting values back
					// before the failure message is sent.
					HXPos.blockRecv = false;

					HXPos.this.ThreadSendReadNoRunning = 0;
					fskPara.getOriginPara();
					if (autoRecClose) {
						HXPos.getObj().closeRec();
					}
					HXPos.this.SendMsgWithStr(MSG_READ_KSN_FAIL, "读取KSN超时");
				}
			};

			ThreadSendReadNoRunning = 1;
			thread_sendreadno.start();
		}
		return 0;
	}

	/**
	 * The buffer is sized to fit, so templates past 512 bytes are accepted here; the length takes
	 * two bytes, high first.
	 */
	public int SendSavePrintTemplate(PrintTemplate pt) {
		byte[] pb = pt.toBytes();
		if (pb == null)
			return CMD_ERR_PARAM_ERROR;
		byte[] cmdbuf = new byte[4 + pb.length];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_SAVE_PRINT_TEMPLATE;
		cmdbuf[pos++] = (byte) (pb.length / 256);
		cmdbuf[pos++] = (byte) (pb.length % 256);
		System.arraycopy(pb, 0, cmdbuf, pos, pb.length);
		pos += pb.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * pages above 2 are rejected; smaller values, 0 included, pass through.
	 */
	public int SendPrint(PrintLines pl, int pages) {
		byte[] pb = pl.toBytes();
		if (pb == null)
			return CMD_ERR_PARAM_ERROR;
		if (pages > 2) {
			errMsg = "打印页数不能超过2页"; // print page number should no more than 2
											// pages!
			return CMD_ERR_PARAM_ERROR;
		}
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_PRINT;
		cmdbuf[pos++] = (byte) pages;
		cmdbuf[pos++] = (byte) (pb.length / 256);
		cmdbuf[pos++] = (byte) (pb.length % 256);
		System.arraycopy(pb, 0, cmdbuf, pos, pb.length);
		pos += pb.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * The text must stay under 64 GB2312 bytes, one byte stricter than SendUpdateMainInterface. An
	 * encoding failure returns 2 rather than CMD_ERR_PARAM_ERROR, and showParam 5 needs a non-zero
	 * timeout.
	 */
	public int SendShowInfo(byte timeoutSec, byte showParam, String str) {
		byte[] hz = null;

		try {
			hz = str.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 2;
		}
		if (hz.length >= 64) {
			errMsg = "最多显示32个汉字,64个英文";
			
			dlog("voc", errMsg);
			return CMD_ERR_PARAM_ERROR;
		}
		if (showParam == 5 && timeoutSec == 0) {
			errMsg = "倒计时关闭时，时间不能为0"; // can't be 0
			dlog("voc", errMsg);
			return CMD_ERR_PARAM_ERROR;
		}
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_SHOWINFO;
		cmdbuf[pos++] = timeoutSec;
		cmdbuf[pos++] = showParam;
		cmdbuf[pos++] = (byte) hz.length;
		System.arraycopy(hz, 0, cmdbuf, pos, hz.length);
		pos += hz.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	/**
	 * Text of the last argument error from several builders; it is not cleared on success.
	 */
	public static String errMsg = "";
	/**
	 * desMode values for swipe commands; SendSwipeCard uses DES_TRACK23_ALL.
	 */
	public static final byte DES_TRACK23_IC_LAST8_BYTES = 1;
	public static final byte DES_TRACK23_ALL = 2;
	public static final byte DES_TRACK23_IC_ALL = 4;
	public static final byte DES_TRACK23_LAST8_BYTES = 5;
	public static final byte DES_TRACK_NONE = 0;

	/**
	 * Packs up to 5 operations, each as its type byte followed by its raw parameter bytes with no
	 * length. Only types 3, 5, 6, 7, 10 and 19 are accepted, matching CMD_SWIPECARD,
	 * CMD_INPUTPASS, CMD_INPUTMONEY, CMD_USER_INPUT, CMD_SHOWMONEY and CMD_CAL_MAC. Other types
	 * return 10, the value of ERR_CMD_NOT_SURPPORT_IN_ZUHE, and null parameters return -1.
	 */
	public int SendZuHe(OpPara[] ops) {

		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		if (ops.length > 5)
			return -1;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_ZUHE;
		cmdbuf[pos++] = (byte) (ops.length);

		for (int i = 0; i < ops.length; i++) {
			cmdbuf[pos++] = (byte) ops[i].mType;
			if (ops[i].mType != 3 && ops[i].mType != 5 && ops[i].mType != 6 && ops[i].mType != 10
					&& ops[i].mType != 7 && ops[i].mType != 19) {
				return 10;
			}
			if (ops[i].mParam == null) {
				errMsg = String.format("指令%d参数错误", ops[i].mType);
				dlog("voc", errMsg);
				return -1;
			}
			System.arraycopy(ops[i].mParam, 0, cmdbuf, pos, ops[i].mParam.length);
			pos += ops[i].mParam.length;
		}
		return SendPakWithOutConfirm(cmdbuf, (pos));

	}

	/**
	 * Packs icsrc into bits 7–6, adf into 5–4 and keyindex into 3–0 without masking, so (1, 2, 3)
	 * gives 0x63. Values outside 0–3, 0–3 and 0–15 spill into the neighbouring fields.
	 */
	public static byte makeKeyIndex(int icsrc, int adf, int keyindex) {
		return (byte) ((icsrc << 6) | (adf << 4) | keyindex);
	}




    /**
     * 发送刷卡命令，使用随机数和工作密钥索引生成刷卡参数。
     *
     * @param timeoutSec
     *            超时秒数
     * @param workKeyIndex
     *            工作密钥索引
     * @param money
     *            金额
     * @param appenddata
     *            附加数据
     * @return -1 参数错误，否则为发送结果
     */
    public int SendSwipeCard(int timeoutSec, int workKeyIndex, byte[] money, String appenddata) {
        // nextInt(255) yields 0 to 254, so no random byte is ever 0xFF.
        java.util.Random random = new java.security.SecureRandom();
        byte[] prand = new byte[8];
        for (int i = 0; i < 8; i++) {
            prand[i] = (byte) (random.nextInt(255));
        }
        // With icsrc and adf both 0, keyPara equals workKeyIndex.
        byte keyPara = HXPos.makeKeyIndex(0, 0, workKeyIndex);
        return SendSwipeCard2((byte)timeoutSec, keyPara, prand, true,true, false, money, (byte)2, appenddata);
    }

    /**
     * Command bytes and length that runnableWaitSwipeCardAck sends again.
     */
    byte [] reSendSwipeCardCmd = new byte[MAX_CMD_BUF_LEN];
    int reSendSwipeCardCmdPos = 0;
	/**
	 * Bound to the Looper of the thread that constructed HXPos.
	 */
	Handler hndSwipeCard = new Handler();
	/**
	 * Does nothing once recvedSwipeCardAck is set. Otherwise, if resendFlag shows data still
	 * arriving, it clears the flag and checks again after 4000 ms; if not, it sends the stored
	 * command once and does not post itself again.
	 */
	Runnable runnableWaitSwipeCardAck = new Runnable() {
		@Override
		public void run() {
			if(recvedSwipeCardAck) return;
			//间接判断数据正在接收，要延时工作
			if(resendFlag)
			{
				resendFlag = false;
				hndSwipeCard.postDelayed(this, 4000);
			}
			else {
				SendPakWithOutConfirm(reSendSwipeCardCmd, reSendSwipeCardCmdPos);
			}
		}
	};
	/**
	 * Cleared by SendSwipeCard2 before each swipe command is sent.
	 */
	public static boolean recvedSwipeCardAck = false;
    /**
     * Formats the value as 8 hex digits and reverses the bytes, giving little-endian order:
     * 0x08001000 becomes 00 10 00 08. Negative values use their two's-complement digits.
     */
    private byte[] int2byte(int iv)
    {
    	String nhex = String.format("%08x", iv);
    	byte[] rhex = Util.HexToBin(nhex);
    	byte[] rrhex = new byte[4];
    	for(int i=0;i<4;i++) {
    		rrhex[3-i] = rhex[i];
    	}
    	return rrhex;
    }
    /**
     * 启动计算程序CRC
     * @param startaddr 各段起始地址
     * @param codesize 各段代码长度
     * @return -1 两个数组长度不一致，否则为发送结果
     */
    public int SendCalProgCRC(int [] startaddr, int[] codesize) {
    	// One count byte, then each segment's start and size as 4-byte little-endian values, so
    	// one segment makes an 11-byte packet. Arrays of different lengths return -1 before
    	// anything is sent, and the 512-byte buffer holds at most 63 segments.
    	if(startaddr.length != codesize.length) return -1;
    	byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 00;
		cmdbuf[pos++] = CMD_CHECK_PROG_CODE;
		cmdbuf[pos++] = (byte) (startaddr.length);
    	for(int i=0;i<startaddr.length;i++) {
    		byte[] ad = int2byte(startaddr[i]);
    		byte[] cs = int2byte(codesize[i]);
			System.arraycopy(ad, 0, cmdbuf, pos, 4);
			pos += 4;
			System.arraycopy(cs, 0, cmdbuf, pos, 4);
			pos += 4;
		}
    	return SendPakWithOutConfirm(cmdbuf, pos);
    }
    /**
     * 停止刷卡
     * @return 0
     */
    public int SendStopSwiper() {
		// CMD_STOP_SWIPER has the value 107, the same as CMD_TEST_PAK. The method always returns
		// 0.
		HXPos.getObj().SendCmd(CMD_STOP_SWIPER);
		return 0;
    }
    /**
     * 发送刷卡命令
     *
     * @param timeoutSec
     *            超时秒数
     * @param keyPara
     *            密钥参数
     * @param appenddata
     *            附加数据
     * @return -1 参数错误，否则为发送结果
     */
    public int SendSwipeCard2(
    		byte timeoutSec,
    		byte keyPara,
    		byte[] random,
    		boolean needCardMingWen,
    		boolean needValidDate,
    		boolean needConfirmKey,
    		byte[] money,
    		byte desMode,
    		String appenddata
    		)
    {
		// OpPara builds the parameters; a null result returns -1 before any state changes. The ack
		// flag is cleared before sending, and mFskDecode.mutiPak is reset once the send call
		// returns, while a voice play thread may still be running.
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_SWIPECARD;
		byte[] param = OpPara.NewSwipeCardOpParam(timeoutSec, keyPara, random, needCardMingWen, needValidDate, needConfirmKey, money, desMode, appenddata);
		if (param == null) {
			dlog("voc","参数错误");
			return -1;
		}
		System.arraycopy(param, 0, cmdbuf, pos, param.length);
		pos += param.length;
		recvedSwipeCardAck = false;
		int res = SendPakWithOutConfirm(cmdbuf, pos);
		mFskDecode.mutiPak.Reset();
		return res;

    }
    /**
     * 输入金额
     *
     * @param timeoutSec
     *            超时秒数
     * @param country
     * @return -1 参数错误，否则为发送结果
     */
    public int SendInputMoney(byte timeoutSec, byte country)
    {
		// The parameters come from OpPara; a null result means they were rejected.
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_INPUTMONEY;
		byte[] param = OpPara.NewInputMeonyParam(timeoutSec, country);
		if (param == null) {
			// 参数错误
			return -1;
		}
		System.arraycopy(param, 0, cmdbuf, pos, param.length);
		pos += param.length;
		return SendPakWithOutConfirm(cmdbuf, pos);

    }
    /**
     * 输入密码
     *
     * @param timeoutSec
     *            超时秒数
     * @param random
     *            随机数，长度只能是3或8
     * @param money
     *            金额，最多12个数字
     * @param Pan
     *            长度为8字节
     * @return -1 参数错误，否则为发送结果
     */
    public int SendInputPass(
    		byte timeoutSec,
    		byte keyPara,
    		byte[] random,
    		byte needPan,
    		byte[] money,
    		byte []Pan
    		)
    {
    	// random must be absent, 3 or 8 bytes; money at most 12 bytes; Pan absent or exactly 8
    	// bytes.
    	if(random != null && random.length != 3 && random.length != 8) {
    		dlog("voc","随机数长度只能是0,3,8");
    		return -1;
    	}
    	if(money != null && money.length > 12) {
    		dlog("voc","金额超过12个数字");
    		return -1;
    	}
    	if(Pan != null && Pan.length != 8) {
    		dlog("voc","Pan长度不是8字节");
    		return -1;
    	}
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_INPUTPASS;
		byte[] para = OpPara.NewInputPassParam(timeoutSec, keyPara, random, needPan, money, Pan);
		if (para == null) {
			// 参数错误
			return -1;
		}
		System.arraycopy(para, 0, cmdbuf, pos, para.length);
		pos += para.length;
		return SendPakWithOutConfirm(cmdbuf, pos);
    }
    /**
     * 清除FLASH中的数据
     * @param clearFlag 清除标志
     * @return 发送结果
     */
	public int SendClearFlashData(int clearFlag) {
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_CLEAR_FLASH_DATA;
		cmdbuf[pos++] = (byte) clearFlag;
		return SendPakWithOutConfirm(cmdbuf, pos);
	}
    /**
     * 更新EMV参数
     * @param saveSlot 参数保存槽
     * @param paraType 参数类型
     * @param para 参数数据
     * @return 发送结果
     */
	public int SendUpdatePBOCPara(int saveSlot, int paraType, byte[] para) {
		// Slot and type take one byte each, then a two-byte length, high first.
		byte[] cmdbuf = new byte[MAX_CMD_BUF_LEN];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = CMD_UPDATE_PBOC_PARA;
		cmdbuf[pos++] = (byte) saveSlot;
		cmdbuf[pos++] = (byte) paraType;
		cmdbuf[pos++] = (byte) (para.length/256);
		cmdbuf[pos++] = (byte) (para.length%256);
		System.arraycopy(para, 0, cmdbuf, pos, para.length);
		pos += para.length;
		return SendPakWithOutConfirm(cmdbuf, pos);
	}

    /**
     * Pending entries filled by UpdatePBOCAddPara and UpdatePBOCAddBankPara and emptied only by
     * UpdatePBOCClear. UpdatePBOCPara uses its size for the wait, and UploadPBOCPara uses its
     * content.
     */
    private ArrayList<byte[]> PBOCCertOrAIDList = new ArrayList<byte[]>();
	private byte updatePBOCParaType;

	/**
	 * Polls every 10 ms. Returns true once a reply is received, and false on timeout, after
	 * BigBufStop, or when headPhonePluged is false; because the loop runs only while that flag is
	 * true, this also holds in Bluetooth mode.
	 */
	private  static boolean waitRecv(int waitMSec) {
		long start = System.currentTimeMillis();
		while(getObj().headPhonePluged) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//主线程让停止同步，避免后续处理
			if(stopSendBigBuf) return false;
			long now = System.currentTimeMillis();
			if(now - start > waitMSec) {
				logcat("等待接收数据超时");
				return false;
			}
			if(getObj().DataReceived()) return true;
		}
		return false;
	}
	/**
	 * Reports a big-data result code to mbigDataEvent through mHnd.
	 */
	private static void sendFinish(int errcode) {
		Message msg = new Message();
		msg.what = MSG_BIG_DATA_FINSIH;
		msg.arg1 = errcode;
		mHnd.sendMessage(msg);
	}
	private static void pbocSendMsg(int errcode) {
		Message msg = new Message();
		msg.what = MSG_UPDATE_PBOC_CERT;
		msg.arg1 = errcode;
		mHnd.sendMessage(msg);
	}
	/**
	 * Builds 0, 49 (CMD_SAVE_BIG_DATA) and the payload and sends it raw. The returned value is
	 * what the send path returned, which callers compare with getRecvSeqNo to match a reply.
	 */
	private static int sendVCmd(byte []cmd) {
		byte[] cmdbuf = new byte[2+cmd.length];
		cmdbuf[1] = CMD_SAVE_BIG_DATA;
		System.arraycopy(cmd, 0, cmdbuf, 2, cmd.length);
		return HXPos.getObj().SendRawCmd(cmdbuf);
	}
	/**
	 * 清空待更新证书
	 */
	public void UpdatePBOCClear() {
		PBOCCertOrAIDList.clear();
	}
	/**
	 * 准备更新证书
	 * @param f62cert
	 */
	public void UpdatePBOCAddPara(byte[] f62cert) {
		PBOCCertOrAIDList.add(f62cert);
	}
	/**
	 * 发送准备好的证书
	 * @param type 31：公钥证书，其他：银行参数
	 */
	public void UpdatePBOCPara(byte type, OnUpdatePBOCParaListener evt) {
		// Asks the device to commit the pending list, with payload "4" for type 31 and "5"
		// otherwise. Each try waits the list size times 300 ms plus 3000 ms (4500 ms for 5
		// entries), and a reply with another code or number uses up the try. Success reports 200
		// or 202, a device error reports its result byte, and an empty list reports 32 at once.
		// After two tries without an accepted reply, 5 goes through sendFinish to the big-data
		// listener.
		mUpdatePBOCCertListener = evt;
		if(PBOCCertOrAIDList == null) {
			pbocSendMsg(32);
			return;
		}
		if(PBOCCertOrAIDList.size() == 0) {
			pbocSendMsg(32);
			return;
		}
		updatePBOCParaType = type;
		stopSendBigBuf = false;
		new Thread() {
			@Override
			public void run() {
				for(int i=0;i<2;i++) {
					dlog("BIGDATA", "发送保存证书指令，等待"+(PBOCCertOrAIDList.size()*300+3000) +"毫秒");
					int sno = 0;
					if(updatePBOCParaType == 31) {
						sno = sendVCmd("4".getBytes());
					}
					else {
						sno = sendVCmd("5".getBytes());
					}
					if(waitRecv(PBOCCertOrAIDList.size()*300+3000)) {
						byte[] rdata = getObj().getReceivedData();
						PosData res = Parse(rdata);
						if(res.cmdType != 49)  continue;
						if(sno != getObj().getRecvSeqNo()) continue;
						if(res.result == RESULT_OK) {
							if(updatePBOCParaType == 31) {
								dlog("BIGDATA", "更新证书成功");
								pbocSendMsg(200);
							}
							else {
								dlog("BIGDATA", "更新银行参数成功");
								pbocSendMsg(202);
							}
							return;
						}
						else {
							if(updatePBOCParaType == 31) {
								dlog("BIGDATA", "更新证书错误"+res.result);
							}
							else {
								dlog("BIGDATA", "更新银行参数错误"+res.result);
							}
							pbocSendMsg(res.result);
							return;
						}
					}
				}
				dlog("BIGDATA", "更新证书超时失败");
				sendFinish(5);
			}
		}.start();
	}
	/**
	 * 上传已保存的证书
	 */
	public void UploadPBOCPara(BigDataListener evt) {
		// Joins the pending entries, each behind a two-byte length, high first, and sends the
		// result as bank-parameter big data. Entries of 3 and 258 bytes give 5 + 260 = 265 bytes.
		mbigDataEvent = evt;
		int pos = 0;
		int bufsize = 0;
		for(byte[] ele : PBOCCertOrAIDList) {
			bufsize += ele.length+2;
		}
		byte[] buf = new byte[bufsize];
		for(byte[] ele : PBOCCertOrAIDList) {
			buf[pos++] = (byte) (ele.length/256);
			buf[pos++] = (byte) (ele.length%256);
			System.arraycopy(ele, 0, buf, pos, ele.length);
			pos += ele.length;
		}
		BigBufSend(buf, HXPos.BIGBUF_BANKPARA);
	}
	/**
	 * 添加银行参数，数据前加类型字节2
	 */
	public void UpdatePBOCAddBankPara(byte []bankData) {
		byte[] typedBankData = new byte[bankData.length+1];
		typedBankData[0] = 2;
		System.arraycopy(bankData, 0, typedBankData, 1, bankData.length);
		PBOCCertOrAIDList.add(typedBankData);
	}
	/**
	 * Number of blocks in the current transfer, set when BigBufSend starts.
	 */
	public int BigBufGetTotaoPakCnt() {
		return bigBufPakCnt;
	}
	/**
	 * Index of the last block sent in the first pass; resends do not change it.
	 */
	public int BigBufGetProgress() {
		return bigBufPakSeq;
	}
	/**
	 * One of BIG_DATA_SENDOK, BIG_DATA_SENDING or BIG_DATA_SENDFAIL.
	 */
	public int BigBufGetSendStatus() {
		return bigBufSendSucc;
	}
	/**
	 * Only sets the flag. The worker checks it between blocks and inside waits, then exits without
	 * a finish message.
	 */
	public void BigBufStop() {
		stopSendBigBuf = true;
	}
	//中止大数据发送
	private static boolean stopSendBigBuf = false;
	/**
	 * State of the one transfer in progress; a second BigBufSend call overwrites it while the
	 * first worker is still reading it.
	 */
	private byte[] bigBuf;
	private int bigBufPakSeq;
	private int bigBufPakCnt;
	private int bigBufSendSucc;
	/**
	 * Bytes per block. The request announces it as three digits, so it must stay below 1000.
	 */
	final int blockSize = 304;
	int bigBufType;
	public static final int BIGBUF_PROG = 0;
	public static final int BIGBUF_CERT = 1;
	public static final int BIGBUF_BANKPARA = 2;
	public static final int BIG_DATA_SENDOK = 0;
	public static final int BIG_DATA_SENDING = 1;
	public static final int BIG_DATA_SENDFAIL = 2;
	/**
	 * 发送大数据
	 * @param buf  要发送到数据
	 * @param type 发送到数据类型：HXPos.BIGBUF_PROG  HXPos.BIGBUF_CERT  HXPos.BIGBUF_BANKPARA
	 * @return 0
	 */
	public int BigBufSend(byte []buf, int type) {
		// The block count is the size divided by 304, rounded up: 1000 bytes make 4 blocks, the
		// last holding 88 bytes. The worker announces the transfer and needs result 1 to continue,
		// then sends every block and asks for the device's bitmap of received blocks. It resends
		// the gaps and finishes when none remain and the XOR check values agree. Results go to
		// mbigDataEvent as 201, 4, 5 or 33.
		bigBuf = buf;
		bigBufType = type;
		if(bigBuf.length % blockSize == 0) {
			bigBufPakCnt = bigBuf.length/blockSize;
		}
		else {
			bigBufPakCnt = bigBuf.length/blockSize+1;
		}
		stopSendBigBuf = false;
		bigBufSendSucc = BIG_DATA_SENDING;
		bigBufPakSeq = 0;
		//开启线程发送到刷卡器
		new Thread() {
			@Override
			public void run() {
			    int retryCnt = 3;
			    int waitMSec = 0;
				// idNum is below 99999999, so it always formats as 8 digits and can be compared
				// with bigDataId as ASCII.
				int idNum = new Random().nextInt(99999999);
				byte[] id = String.format("%08d", idNum).getBytes();
				int i = 0;
				boolean confirmSend = false;
				// A silent or mismatched reply uses up one of 3 announcements; any result other
				// than 1 counts as a refusal and ends the transfer with code 4.
				for(i=0;i<3;i++) {	//无响应但不一定是失败，可能是响应包丢失，最多3次
					if(!getObj().headPhonePluged) return;
					Log3("BIGDATA", "请求大数据发送");
					// For 1000 bytes, id 12345678 and type 2 the text is 1001000123456783042: the
					// digit 1, six digits of size, eight of id, three of block size and one of
					// type.
					int sno = sendVCmd(String.format("1%06d%08d%03d%01d", bigBuf.length, idNum, blockSize, bigBufType).getBytes());
					if(waitRecv(5000)) {
						byte[] rdata = getObj().getReceivedData();
						PosData res = Parse(rdata);
						if(res.cmdType != 49) continue;
						if(sno != getObj().getRecvSeqNo()) continue;
						if(res.result == 1) {				//确认发送数据
							confirmSend = true;
							break;
						}
						else {
							bigBufSendSucc = BIG_DATA_SENDFAIL;		//pos明确拒绝进行发送
							sendFinish(4);
							Log3("BIGDATA", "pos拒绝保存大数据");
							return;
						}
					}
				}
				if(!confirmSend) {
					Log3("BIGDATA", "没有收到发送确认");
					sendFinish(5);
					bigBufSendSucc = BIG_DATA_SENDFAIL;
					return;
				}
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int blockCnt = 0;
				// bigDataCRC is zeroed here and updated only for first-pass blocks, so a resent
				// block is never counted twice.
				for(i=0;i<8;i++) bigDataCRC[i] = 0;
				if(bigBuf.length % blockSize == 0) {
					blockCnt = bigBuf.length / blockSize;
				}
				else {
					blockCnt = bigBuf.length/blockSize+1;
				}
				for(i=0;i<blockCnt;i++) {
					// Returns without a finish message when the headset flag drops or BigBufStop
					// is called.
					if(!getObj().headPhonePluged) return;
					sendPak(i, false);
					sendProgress(i, blockCnt);
					bigBufPakSeq = i;
					//主线程让停止同步，避免后续处理
					if(stopSendBigBuf) return;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Up to 3 queries of the received-block bitmap. A reply needs code 49, the
				// matching number, result OK and the same id. Resending gaps leads to another
				// query rather than a result.
				for(int j=0;j<retryCnt;j++) {
					if(!getObj().headPhonePluged) return;
					// The query payload is the single byte 0x33.
					int sno = sendVCmd(Util.HexToBin("33"));
					if(waitRecv(5000)) {
						//主线程让停止同步，避免后续处理
						if(stopSendBigBuf) return;
						byte[] rdata = getObj().getReceivedData();
						PosData res = Parse(rdata);
						int rsno = getObj().getRecvSeqNo();
						if(res.cmdType != 49)  continue;
						if(sno != rsno)  continue;
						if(res.result != RESULT_OK)  continue;
						if(!Arrays.equals(res.bigDataId, id)) continue;
						if(res.result != RESULT_OK) continue;
						if(res.MissPakNo != null) {
							int needCFCnt = 0;
							// A zero at bit (7 - i%8) of byte i/8 marks block i as missing, most
							// significant bit first. With four blocks and a first byte of 0xE0,
							// only block 3 is resent.
							for(i=0;i<blockCnt;i++) {
								if(!getObj().headPhonePluged) return;
								//补发包
								if((res.MissPakNo[i/8] >> (7-(i%8)) & 1) == 0) {
									needCFCnt++;
					    			Log3("BIGDATA", "重发("+i+")报文");
									sendPak(i, true);
								}
								//主线程让停止同步，避免后续处理
								if(stopSendBigBuf) return;
							}
							// Success needs a bitmap with no gaps and equal check values; a check
							// mismatch ends with 33 and is not retried.
							if(needCFCnt == 0) {
								if(Arrays.equals(bigDataCRC, res.bigDataCRC)) {
									 bigBufSendSucc = BIG_DATA_SENDOK;
									 sendFinish(201) ;
									 Log3("BIGDATA", "大数据发送成功");
									 return;
								}
								else {
									Log3("BIGDATA", "CRC错误失败");
									sendFinish(33) ;
									bigBufSendSucc = BIG_DATA_SENDFAIL;
									return;
								}
							}
						}
					}
				}
				// All queries are used up without a clean bitmap, so 5 is reported.
				bigBufSendSucc = BIG_DATA_SENDFAIL;
				sendFinish(5);
				Log3("BIGDATA", "重发3次失败");
			}
			// Same as the static sendVCmd, declared again inside the worker.
			int sendVCmd(byte []cmd) {
				byte[] cmdbuf = new byte[2+cmd.length];
				cmdbuf[1] = CMD_SAVE_BIG_DATA;
				System.arraycopy(cmd, 0, cmdbuf, 2, cmd.length);
				return HXPos.getObj().SendRawCmd(cmdbuf);
			}
			/*
			 * 按8字节分组异或计算数据包校验
			 */
		    void calBigDataCRC(byte [] crc, byte[] inputbuf,  int start, int len) {
	    		// XORs the block into crc in 8 columns: crc byte k takes every byte whose offset
	    		// from start is k mod 8. A short last group is padded with zero, which leaves crc
	    		// unchanged, so in a 10-byte block bytes 0–7 fill all 8 columns and bytes 8–9 go
	    		// to columns 0–1 again.
	    		int bcnt = 0;
	    		if(len%8 == 0){
	    			bcnt = len/8;
	    		}
	    		else {
	    			bcnt = len/8 + 1;	//补齐到8字节
	    		}
	    		for(int j=0;j<bcnt;j++) {
	    			for(int i=0;i<8;i++) {
	    				//补齐字节
	    				if(start+j*8+i >= start+len) {
	    					crc[i] ^= 0;
	    					continue;
	    				}
	    				crc[i] ^= inputbuf[start+j*8+i];
	    			}
	    		}
	    	}
			// Block layout: 0x32, the block number and size as two bytes each (high first), then
			// the data; for 1000 bytes, block 3 starts at offset 912 and carries 88 bytes. Instead
			// of waiting for a reply, it sleeps for the voice send time plus 1000 ms, or 600 ms
			// over Bluetooth.
			void sendPak(int pakNo, boolean resend) {
				int tosendSize = blockSize;
				if((pakNo+1)*blockSize > bigBuf.length) {
					tosendSize = bigBuf.length - pakNo*blockSize;
				}
				byte [] tosendbuf = new byte[5+tosendSize];
				tosendbuf[0] = 0x32;
				tosendbuf[1] = (byte) (pakNo/256);
				tosendbuf[2] = (byte) (pakNo%256);
				tosendbuf[3] = (byte) (tosendSize/256);
				tosendbuf[4] = (byte) (tosendSize%256);
				System.arraycopy(bigBuf, pakNo*blockSize, tosendbuf, 5, tosendSize);
				if(!resend) calBigDataCRC(bigDataCRC, bigBuf, pakNo*blockSize, tosendSize);
				sendVCmd(tosendbuf);
				try {
					long waitMSec = getObj().getSendVocMSecDur();
					if(commMode == COMM_VOC) {	//FSK模式多等待1000毫秒
						Thread.sleep(waitMSec + 1000);
					}
					else {
						Thread.sleep(600);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			void sendProgress(int cno, int tcnt)
			{
		    	Message msg = new Message();
				msg.what = MSG_BIG_DATA_PROGRESS;
				msg.arg1 = cno;
				msg.arg2 = tcnt;
				mHnd.sendMessage(msg);
			}
		}.start();
		return 0;
	}


    /**
     * Reads a reply: byte 1 is the command code and byte 2 the result. A result of 0x16 is
     * followed by a length-prefixed error text; otherwise byte 3 counts the type-length-value
     * fields. Type 0x1b has a two-byte length, high first, and every other type a one-byte length.
     * Types 0x32 to 0x4f go to the text map and the rest to the switch. An overrun or unknown type
     * makes the whole result null, so null means either no data or a reply that could not be read.
     */
    public static PosData Parse(byte[] data) {

        if(data == null) return null;

        PosData ResultData = new PosData();
        ResultData.yeepayData = new HashMap<Integer, String>();
        ResultData.rawData = data;
        if(data.length < 3) return null;
        ResultData.cmdType = data[1];
        ResultData.result = data[2];
        // 0x16 is 22, the value of ERR_SWIPE_CARD; such a reply carries an error text instead of
        // fields.
        if(data[2] == 0x16){
            if(data.length < 4) return null;
            int errLen = Util.UnB(data[3]);
            if(4 + errLen > data.length) return null;
            ResultData.errinfo = new byte[errLen];
            System.arraycopy(data, 4, ResultData.errinfo, 0, errLen);
            Util.WriteLog2File(Util.B2Hex(ResultData.errinfo));
            return ResultData;
        }
        // A 3-byte reply is valid and carries no fields.
        if(data.length < 4) return ResultData;

        int cnt = 0;
        // The count comes from a signed byte, so a count byte of 0x80 or more gives a negative
        // count and no fields are read.
        int fcnt = data[3];
        int pos = 4;
        // Example: 00 03 00 01 0C 01 02 gives cmdType 3, result 0 and one FIELD_FKEY field of
        // length 1, so fkey[0] is 2.
        for(cnt = 0; cnt < fcnt; cnt++){
            if(pos + 1 >= data.length)
                return null;
            int fieldType = data[pos++];
            int flen = 0;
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
            if(pos + flen > data.length)
                return null;

            // These types are stored as text, keyed by type minus 0x32, so 0x35 becomes key 3.
            if(fieldType >= 0x32 && fieldType <= 0x4f){
                logcat("put " + (fieldType - 0x32) + "value:" + Util.BytesToString(data, pos, flen));
                ResultData.yeepayData.put(fieldType - 0x32, Util.BytesToString(data, pos, flen));
                pos += flen;
                if(pos > data.length) return null;
                continue;
            }

            switch(fieldType) {
                case FIELD_CARD_MINGWEN:
                    ResultData.cardMingWen = new byte[flen];
                    System.arraycopy(data, pos, ResultData.cardMingWen, 0 , flen);
                    dlog("voc", "PosData.cardMingWen:" + Util.BytesToString(ResultData.cardMingWen));
                    break;
                case FIELD_PASS_ENCRYPT:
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
                // Takes exactly 8 bytes whatever the length says, while pos still advances by flen
                // below; TermNo, MerchNo and their second versions work the same way with 8 and 15
                // bytes.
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
                // Always one byte; flen is forced to 1, so parsing moves on by one byte whatever
                // length was sent.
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
                // Exactly 8 bytes are kept even when flen differs.
                case FIELD_TERMNO:
                    if(pos + 8 > data.length)
                        return null;
                    ResultData.TermNo = new byte[8];
                    System.arraycopy(data, pos, ResultData.TermNo, 0 , 8);
                    dlog("voc", "PosData.TermNo:" + Util.BytesToString(ResultData.TermNo));
                    break;
                case FIELD_MERCHNO:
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
                // Besides storing the bytes, passes them to the PBOC singleton and sets field55
                // from makePBOC8583Field55, so this case changes state outside the returned
                // object.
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
                // tradeType and cardType keep only the first value byte, while pos still advances
                // by flen.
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
                // A value shorter than 4 bytes makes the whole parse fail.
                case FIELD_MEMORY:
                    if(flen < 4)
                        return null;
                    ResultData.memory = new byte[flen];
                    System.arraycopy(data, pos, ResultData.memory, 0 , flen);
                    int msize = Util.UnB(ResultData.memory[0]) + Util.UnB(ResultData.memory[1]) * 256 +
                            Util.UnB(ResultData.memory[2]) * 256 * 256 + Util.UnB(ResultData.memory[3]) * 256 * 256 * 256;
                    dlog("voc", "PosData.memory:" + msize + " bytes");
                    break;
                case FIELD_TERMNO2:
                    if(pos + 8 > data.length)
                        return null;
                    ResultData.TermNo2 = new byte[8];
                    System.arraycopy(data, pos, ResultData.TermNo2, 0 , 8);
                    dlog("voc", "PosData.TermNo2:" + Util.BytesToString(ResultData.TermNo2));
                    break;
                case FIELD_MERCHNO2:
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

                // These types lie outside 0x32–0x4f, so they reach the switch.
                // FIELD_YEEPAY_TMK_CHECK_VALUE (0x50) is just past that range.
                case FIELD_RANDOM_PIN:
                    ResultData.pinRandom = new byte[flen];
                    System.arraycopy(data, pos, ResultData.pinRandom, 0 , flen);
                    dlog("pinRandom", "PosData.pinRandom:" + Util.B2Hex(ResultData.pinRandom));
                    break;

                case FIELD_DES_DATA:
                    ResultData.desData = new byte[flen];
                    System.arraycopy(data, pos, ResultData.desData, 0 , flen);
                    dlog("desData", "PosData.desData:" + Util.B2Hex(ResultData.desData));
                    break;

                case FIELD_PROG_CHECK_VALUE:
                    ResultData.progcrc = new byte[flen];
                    System.arraycopy(data, pos, ResultData.progcrc, 0 , flen);
                    dlog("voc", "PosData.progcrc:" + Util.B2Hex(ResultData.progcrc));
                    break;

                case FIELD_YEEPAY_TMK_CHECK_VALUE: /* yeePay */
                    ResultData.yeePayTmkCheck = new byte[flen];
                    System.arraycopy(data, pos, ResultData.yeePayTmkCheck, 0 , flen);
                    dlog("voc", "PosData.yeePayTmkCheck:" + Util.B2Hex(ResultData.yeePayTmkCheck));
                    break;

                // An unknown type ends parsing with null and drops the fields read so far.
                default:
                    dlog("voc", "无法识别的字段类型");
                    return null;
            }
            pos += flen;
            if(pos > data.length)
                return null;
        }
        return ResultData;
    }

    /**
     * sendPakSeq advances after each Bluetooth packet except command 1, so this is the number used
     * by the last packet that advanced it; voice sends never change it.
     */
    public int getSendSeqNo(){
        return sendPakSeq - 1;
    }

    /**
     *
     * @return 返回接收到的数据包序号
     */
    public int getRecvSeqNo(){
        if(commMode == COMM_VOC){
            return mFskDecode.getRecvSeqNo();
        }
        else{
            return BlueConn.getObj().getRecvSeqNo();
        }
    }

    static int sendPakSeq = 0;
    static int recvSeqNo2 = 0;
    /**
     * Builds a packet of len1 + 13 bytes: the 2-byte head, length len1 + 6 low byte first, the two
     * type bytes, the body, a 4-byte big-endian sequence number, a check byte, then 0x1F 0x45. The
     * check byte is the XOR of the length, type, body and sequence bytes, not the head. A 3-byte
     * body gives length bytes 09 00 and a 16-byte packet, and sequence 5 is written 00 00 00 05.
     */
    public byte[] makeBlueToothPak(byte[] head, byte[] bodypak, int len1, byte[] mLen) {
        byte[] newDataIn = new byte[6 + len1 + 4 + 1 + 2];  //添加序列号
        byte crc = 0;
        newDataIn[0] = head[0];
        newDataIn[1] = head[1];
        newDataIn[2] = (byte) ((len1 + 2 + 4) % 256);        //添加序列号后长度需要增加4个字节
        newDataIn[3] = (byte) ((len1 + 2 + 4) / 256);
        newDataIn[4] = mLen[0];
        newDataIn[5] = mLen[1];
        crc = (byte) (newDataIn[2] ^ newDataIn[3] ^ mLen[0] ^ mLen[1]);
        if (bodypak != null) {
            for (int i = 0; i < len1; i++)
                crc ^= bodypak[i];
            System.arraycopy(bodypak, 0, newDataIn, 6, len1);
        }
        if(bodypak[1] == 1){
            // 命令类型为1时沿用当前序列号，不递增
            byte[] seq = Util.HexToBin(String.format("%08x", sendPakSeq));
            System.arraycopy(seq, 0, newDataIn, len1 + 6, 4);
        }else {
            byte[] seq = Util.HexToBin(String.format("%08x", sendPakSeq++));
            System.arraycopy(seq, 0, newDataIn, len1 + 6, 4);
        }

        for (int i = 6 + len1; i < 10 + len1; i++)
            crc ^= newDataIn[i];

        newDataIn[10 + len1] = crc;
        newDataIn[11 + len1] = 0x1f;
        newDataIn[12 + len1] = 0x45;
        return newDataIn;
    }

    /**
     * -8 is what the Bluetooth send branches return when no link is up.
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
    /**
     * 200, 201 and 202 are the codes UpdatePBOCPara and BigBufSend report on success.
     */
    public static final int SUCC                     = 0;
    public static final int SUCC_SAVE_CERT_PARA      = 200;         //证书参数属于大数据，正在存储到flash
    public static final int SUCC_SAVE_BIG_DATA       = 201;         //其他大数据正在存储到flash
    public static final int SUCC_SAVE_BANK_PARA      = 202;         //银联银行列表大数据正在存储到flash中

    //程序内部错误码定义
    public static final int ERR_CONFIRM                          = 1;
    /**
     * Device result codes. BigBufSend and UpdatePBOCPara also report 5 and 33 from this list for
     * their own timeouts and check failures.
     */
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
    /**
     * Field type bytes read by Parse. Types with no case there, such as FIELD_CD1, FIELD_TMK or
     * FIELD_WORK_KEY, make Parse return null.
     */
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
    /**
     * 0x1b is also the one type that Parse reads with a two-byte length.
     */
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

	/**
	 * Voice mode opens the track if needed, adds a 5-byte prefix of 80 ('P'), fskPara.segment, PHZ
	 * and posQDMLen and posWMLen divided by 50, and resets the receive marker so DataReceived sees
	 * only a later reply; it then plays after 300 ms and returns what SendF2FRawDataWithOutConfirm
	 * returns. Bluetooth mode wraps the packet with head 0x1F 0x53 and type PD and writes it,
	 * returning -8 when not connected and 0 otherwise.
	 */
	public int SendPakWithOutConfirm(byte[] pakdata, int Len)
	{
		if(getCommMode()==COMM_VOC)
		{
     	if(mDevTrk==null)
    	{
     		openPlayDev();
    	}
        PHZ = fskPara.makeOneByt();
        byte[] np = new byte[Len + 5];
        np[0] = 80;
        np[1] = fskPara.segment;
        np[2] = PHZ;
        np[3] = (byte) (fskPara.posQDMLen / 50);
        np[4] = (byte) (fskPara.posWMLen / 50);
        System.arraycopy(pakdata, 0, np, 5, Len);
        ResetRecvStatus();
        return SendF2FRawDataWithOutConfirm(np, 300);
		}
		else
		{
			if(!BlueConn.getObj().Connected())	
			{
				dlog("voc",  "blue not connected,send failed"  );
				return -8;
			}
			byte[] head=new byte[2];
			head[0]=0x1f;
			head[1]=0x53;
			byte[] btPak=makeBlueToothPak(head, pakdata,  Len , "PD".getBytes());
			logcat("send blue cmd" + btPak[7] + ":" + Util.B2Hex(btPak));
			// Cleared before the write so DataReceived reports only a reply to this packet.
			BlueConn.getObj().dataReceived=false;
			BlueConn.getObj().write(btPak);
		}
		return 0;
	}
	/**
	 * Play time of the last encoded buffer in milliseconds, as given by the encoder; the wait
	 * limits of the tests and transfers are derived from it.
	 */
	public int getSendVocMSecDur()
	{
		return mFskEncode.getSendBufMSecond();
	}
	
	public static void sendFskSendRecvLog(String errinfo)
	{
		Message msg=new Message();
		msg.what=FSK_SEND_RECV_LOG;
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
	
	//放音前的延时(毫秒)
	int playDelayMs;
	/**
	 * Closes the link, unregisters the headset receiver and restores the saved volume; onStart
	 * brings back only the volume change.
	 */
	public void onStop()
	{
		HXPos.getObj().close2();
		HXPos.getObj().restoreVolum();
	}
	/**
	 * ctx must implement PosEvent, as in setWnd; the headset receiver is not registered again
	 * here.
	 */
	public void onStart(Context ctx)
	{
		mCurActivity=ctx;
		mFskEvent=(PosEvent)ctx;
		if(getObj().getCommMode()==COMM_VOC){
			getObj().MaxVolumn(ctx);
		}
	}
	
	/**
	 * Voice transmit path. It checks the data and the headset (-1, -2), makes sure recording runs
	 * through Start, encodes, clears closeCalled and starts the track. It then returns the
	 * encoder's result while a high-priority thread does the writing; any exception returns -1.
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
		
		// Start(MODE_VOC) also sets commMode to voice and returns at once when recording is
		// already running.
		if(!Start(MODE_VOC))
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
		
		closeCalled=false;
	
		try{
			
		playDelayMs=delayms;
		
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
		
		// Byte 6 of the framed packet is the command code, after the 5-byte prefix and the zero
		// byte; 0x6a is CMD_RESEND.
		if(senddata.length<7||senddata[6]!=(byte)0x6a)
			askForResend=true;
		else
			askForResend=false;
		
		Thread playThread=new Thread()
		{
			public void run()
			{
				long start=0;
				
				// Decoding pauses while the phone plays, so samples recorded during playback are
				// dropped.
				startDecode=false;
					
				try {
					Thread.sleep(playDelayMs);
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
				
				// Writes in mOutBufSize chunks only while the track is playing, and stops at once
				// when close is called, flushing any pending samples.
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
						// FSK_SEND_OK is skipped when the encoder's stored byte 1 is 0x43 ('C').
						if(mFskEncode.senddata!=null&&mFskEncode.senddata[1]!=(byte)0x43)
 						{
								Message msg=new Message();
 								msg.what=FSK_SEND_OK;
								mHnd.sendMessage(msg);		
 						}
								
						long end=System.currentTimeMillis();
						//等待放音时长再加200毫秒
						int goal;
							// The target is the sample count at 44100 Hz plus 200 ms, even when
							// openPlayDev chose 32000 Hz: 88200 samples give 2200 ms.
							goal=mFskEncode.bufpos*1000/44100+200;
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
 								// Reached only on normal completion; the early returns after close
 								// leave startDecode false until a later send finishes.
 								startDecode=true;
			}
		};
		playThread.setPriority(Thread.MAX_PRIORITY);
		playThread.start();
		
		}catch(Exception e){
			return -1;
		}
		
		return res;
	
}
	
	public void singIn(String tpdu,String common){
		TPos.getObj().SingIn();
	}
 
	
	/**
	 * Stores the numbers in PosPara statics only; nothing is sent to the device.
	 */
	public void setTermAndMerchNo(String MerchNo, String termNo){
		PosPara.MerchNo=MerchNo;
		PosPara.TermNo=termNo;
	}
	
	public void setPosP(String ip, int port){
		PosPara.BankIP=ip;
		PosPara.BankPort=port;
	}
	
	/**
	 * Server base URL and login used by readParaFromInternet and saveParaToInternet; LogIn is
	 * appended to the URL directly, so it must end with a separator.
	 */
	private static String paraSvr, paraUser, paraPass;
	public void setParaSvr(String url, String user, String pass){
		paraSvr=url;
		paraUser=user;
		paraPass=pass;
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
	
	public void setBlockRecv(boolean b){
		blockRecv=b;
	}
	
	/**
	 * In Bluetooth mode this reads BlueConn.dataReceived; otherwise it reports recvData == 0 of
	 * the voice decoder.
	 */
	public boolean DataReceived()
	{
		  if(commMode==COMM_BLUE)
		  {
			  if(BlueConn.getObj().dataReceived==true)
				  return true;   
		  }
		  else 
		  {
			  
			  if(mFskDecode.recvData==0) return true;
			  
		  }
		  return false;
	}
	
	public byte[] getReceivedData()
	{
		if(commMode==COMM_BLUE)
			return BlueConn.getObj().getRecvData();
		else
			return curRecvedVocData;
	}
	/**
	 * Static, so every instance and both links share one mode; Start, setCommMode,
	 * setBlueExtraDelegate, StartScanBlue and the init methods change it.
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
	
	/**
	 * Voice mode reports the recording loop flag; Bluetooth mode reports whether BlueConn's main
	 * thread flag is 1.
	 */
	public boolean isVocOrBlueRecvThreadStillRun()
	{
		if(commMode==COMM_VOC)
	 		return mMainThreadRunning;
	 	else{
	 		if( BlueConn.getObj().mainThreadRun==1)
	 			return true;
	 	}
		return false;
	}
	
	/**
	 * The confirm button starts StartAutoTest, not StartAutoTest2; the sound button opens the
	 * system sound settings.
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
	
	
    /**
     * In hex these are 0x2E, 0x2F, 0x30, 0x31 and 0x50, all outside the 0x32–0x4f text range.
     * FIELD_USER_KEY has no case in Parse, so a reply that holds it parses to null.
     */
    public static final byte FIELD_RANDOM_PIN=46;
    public static final byte FIELD_DES_DATA=47;
    public static final byte FIELD_USER_KEY=48;
    public static final byte FIELD_PROG_CHECK_VALUE=49;
    public static final byte FIELD_YEEPAY_TMK_CHECK_VALUE=80;

    
	/**
	 * Command codes written into byte 1 of every command packet and echoed in byte 1 of replies.
	 */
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
 	
 	/**
 	 * Code 49 carries big-data and certificate updates, and replies to those are matched on it.
 	 */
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
 	 * Same value, 107, as CMD_TEST_PAK.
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
	 
	



















    /**
     * Alternative search over lists kept in fskPara. It first varies volume, QdmLen,
     * PhoneSendBit0Cnt and boxing 0 or 1, each needing two 1-byte head detections. It then varies
     * LBCnt, posQDMLen and DevSendBit0Cnt, each needing two 1-byte replies, with a fixed fallback
     * set after every posQDMLen round. Last it runs 3 rounds of 1-byte and 300-byte exchanges,
     * retries once with higher bit counts, and saves on full or 2-of-3 success.
     */
    public void StartAutoTest2() {

        mpDialog = new ProgressDialog(mCurActivity);
        mpDialog.setTitle("音频通信测试");
        mpDialog.setMessage("");
        mpDialog.setCancelable(false);
        mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE && testFlag) {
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


            // Logs the values under test, then succeeds when the decoder sees a packet head within
            // twice the send time plus 1500 ms.
            public boolean testSend(int len) throws InterruptedException {

                F2fde7.findHead = false;
                logAutoTest("发送数据P" + fskPara.PhoneSendBit0Cnt + "," + fskPara.QdmLen + "," + fskPara.volumn + "bx:" + fskPara.boxing);
                getObj().SendTestData(len,'T',true);
                //发送完成后，清掉已受到标志
                getObj().ResetRecvStatus();
                //接收并判断
                long start = System.currentTimeMillis();
                boolean showwaiterecv = false;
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
                // The wait is twice the send duration plus 1000 ms whatever the length, and this
                // version does not poll quitAutoTest.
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
                    getObj().backUpVocPara(vpBak);
                    quitAutoTest = false;
                    testFlag = true;


                    //首先寻找最佳发送参数
                    if (false == sendok) {

                        //测试音量
                        for (int i = 0; i < fskPara.volList.length; i++) {
                            // sendok breaks out of each loop level. quitAutoTest, set by the exit
                            // button that also restores the backup, ends the thread at once.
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
                                        if(quitAutoTest)return;
                                        fskPara.boxing = k;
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
                                    fskPara.posQDMLen = fskPara.DqdmTestList[j];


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

                                    if(recvok)break;
                                    // Fallback after each posQDMLen round: the same fixed set that
                                    // setTestedPhoneVocPara uses for 5.0 releases. It overwrites
                                    // the phone-side values found above, and later rounds keep it
                                    // for the fields their loops do not set.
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
                                    if(quitAutoTest)return;
                                }
                            }
                        }

                    }


                    int LCnt = 0;
                    int SCnt = 0;
                    // Starts at 2, so a failed search or a skipped stability test ends in the
                    // failure branch.
                    int TestResult = 2;
                    final int TESTCNT = 3;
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
                            if(quitAutoTest)return;
                            //在当前的基础上面在加，看结果是否有反应
                            fskPara.DevSendBit0Cnt+=4;
                            if(fskPara.PhoneSendBit0Cnt<16)
                               fskPara.PhoneSendBit0Cnt+=4;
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




    /**
     * Set by RecControl when a swipe command reports result 0.
     */
    boolean recvedICData = false;


    //根据指令类型和结果决定是否关闭录音
    public void RecControl(byte cmdtype, byte result) {
        // Called from mHnd for every received packet when autoRecClose is set. Swipe results 1, 22
        // and 100, and result 1 of the PIN, amount and key-input commands, keep recording. Every
        // other case calls close, which joins the recording thread on the handler's thread and
        // sets closeCalled, so packets are dropped until the next voice send restarts recording
        // through Start.
        switch (cmdtype) {
            case CMD_SWIPECARD:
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
            case CMD_INPUTPASS:
            case CMD_INPUTMONEY:

            case CMD_USER_INPUT:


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
        // Reports whether any app is playing music; false before a context is set.
        if (mCurActivity != null) {
            AudioManager mAudioManager = (AudioManager) getObj().mCurActivity.getSystemService(Context.AUDIO_SERVICE);
            return mAudioManager.isMusicActive();
        } else {
            return false;
        }
    }

    public  void  setAutoRecClose(boolean b){
        autoRecClose = b;
    }



    /**
     * Bound to the Looper of the thread that constructed HXPos, so CheckRecordingDead runs there.
     */
    Handler HndDelayThread = new Handler();
    /**
     * This runs 500 ms after recording starts. If no sample has been read by then, it closes the
     * recorder and reopens it through Start(MODE_VOC). New checks stop being scheduled once
     * retryOpenRecCnt reaches 6.
     */
    Runnable CheckRecordingDead = new Runnable() {
        public void run() {
            if(recordingBytes == 0) {
                logcat("CheckRecordingDead执行");
                // The recorder is stopped and released before closeRec joins the recording thread;
                // Start then opens a new recorder through OpenRecDev.
                getObj().CloseRecDev();
                getObj().closeRec();
                getObj().Start(MODE_VOC);
                logcat("录音阻塞，关闭再打开录音,第" + retryOpenRecCnt + "次");
                retryOpenRecCnt += 1;
            }
        }
    };


    /**
     * Static count of shorts read by the current recording thread, reset to 0 when recording
     * starts.
     */
    public static int recordingBytes = 0;


    //启动整个通信 0 耳机， 1蓝牙， 3蓝牙服务
    public boolean  Start(int mode) {
        // Every call clears closeCalled. Mode 0 starts voice recording, mode 1 switches to
        // Bluetooth, stops voice recording and connects, and mode 3 starts BlueConnService and
        // returns true.
        closeCalled = false;
        if(mode == MODE_VOC) {
            setCommMode(COMM_VOC);
            m_cmd_start_time = System.currentTimeMillis();
        }else if(mode == MODE_BLUE) {
            setCommMode(COMM_BLUE);//蓝牙
            closeRec();
            BlueConn.getObj().setWnd(mCurActivity);
            BlueConn.getObj().hookScanService(mCurActivity);
            return BlueConn.getObj().StartConnect3();
        }else if(mode == MODE_BLUE_RUN_IN_SERVICE){

            Intent startIntent = new Intent(mCurActivity, BlueConnService.class);
            mCurActivity.startService(startIntent);

            return  true;
        }



        // OpenRecDev returns at once when the recorder is already initialized, so an active
        // recording is not disturbed before the guard below.
        if(OpenRecDev() == false)
            return false;
        //检查上一个是否释放

        if(notStartRecording.compareAndSet(false,true)==false){
            logcat("录音已打开");
            return true;
        }

        //////////////////////////////////////////////////////////////////自动录音开始///////////////////////////////////

        mMainThreadRunning = true;

        // startRecording runs on the new thread, and a failure posts MSG_START_REC_FAIL. The loop
        // ends when mMainThreadRunning drops, mDevRec is null, or a read returns 0 or less.
        // Cleanup then releases the recorder and frees the guard for the next Start.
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
                        reclen = mDevRec.read(mRecvFskBuf, 20, mRecBufSize);
                    if (reclen > 0) {
                        recordingBytes += reclen;
                        if (startDecode) {
                            long cur = System.currentTimeMillis();
                            // Logs the read size at most once every 20 seconds while debugRec is
                            // set.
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
                    getObj().SendMsgWithStr(MSG_START_REC_FAIL,"");
                    logcat("startRecording state!=AudioRecord.RECORDSTATE_RECORDING ERROR");
                    logcat("启动录音失败");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                CloseRecDev();
                mMainThreadRunning = false;
                // Reset last, so a Start that sees false finds the recorder already released.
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


    /**
     * Also switches the shared mode to Bluetooth.
     */
    public  void setBlueExtraDelegate(OnBluePosExtrEvent evt){
        setCommMode(COMM_BLUE);//蓝牙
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


    /**
     * Stops voice recording before scanning, as Start(MODE_BLUE) does, but does not connect.
     */
    public  boolean StartScanBlue(){
        setCommMode(COMM_BLUE);//蓝牙
        closeRec();
        BlueConn.getObj().setWnd(mCurActivity);
        return BlueConn.getObj().ScanPos();
    }

    /**
     * Voice mode reports headPhonePluged; Bluetooth mode reports BlueConn's connection state.
     */
    public boolean isDeviceConnected(){
       if(commMode == COMM_VOC)
           return headPhonePluged;
       else
           return BlueConn.getObj().Connected();

    }
}
