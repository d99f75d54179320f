package com.syberex.sdk;

import com.syberex.sdk.listener.OnReadNoFail;
import java.io.UnsupportedEncodingException;

/**
 * 刷卡器指令封装类，该类为单例类.
 *
 */
public class HXPos {

	static private byte[] cmd_read_no_ret_data;
	private static int commMode = 0;
	private int m_cmd_timeout_ssec = 10000;
	
	private static boolean closeCalled = false;

	public boolean headPhonePluged = false;
	public static boolean blockRecv = false;

	public int SendDES(int tmkIndex, int keyIndex, byte[] random, byte[] desData) {
		byte[] cmdbuf = new byte[512];
		// tmkIndex must be 0 or 1, and keyIndex 0 to 5.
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
		// The length goes out in one byte, and the data must be a multiple of 8, so the longest
		// accepted data is 248 bytes.
		if (desData.length > 255)
			return CMD_ERR_PARAM_ERROR;
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 52;
		cmdbuf[pos++] = (byte) tmkIndex;
		cmdbuf[pos++] = (byte) keyIndex;
		if (random == null) {
			// A length byte of 0 with no random bytes marks an omitted random.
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

	public int SendSaveYeePayData(byte[] tlv) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 56;
		System.arraycopy(tlv, 0, cmdbuf, pos, tlv.length);
		pos += tlv.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendReadYeePayData(byte[] paramList) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 57;
		System.arraycopy(paramList, 0, cmdbuf, pos, paramList.length);
		pos += paramList.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendSavePosPara(PosPara.PosParams pm) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 42;
		byte[] bdata = pm.GetBuf();
		// Length as two bytes, high byte first; for example 300 bytes gives 0x01, 0x2C.
		cmdbuf[pos++] = (byte) (bdata.length / 256);
		cmdbuf[pos++] = (byte) (bdata.length % 256);
		System.arraycopy(bdata, 0, cmdbuf, pos, bdata.length);
		pos += bdata.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendUpdateTMK(int icsrc, int adf, byte[] cmd) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 24;
		cmdbuf[pos++] = makeKeyIndex(icsrc, adf, 0);
		cmdbuf[pos++] = (byte) cmd.length;
		System.arraycopy(cmd, 0, cmdbuf, pos, cmd.length);
		pos += cmd.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendUpdateTMK_GetRandom(int icsrc, int adf) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 23;
		cmdbuf[pos++] = makeKeyIndex(icsrc, adf, 0);
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendCalMac(int keyPara, byte[] data) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 22;
		cmdbuf[pos++] = (byte) keyPara;
		cmdbuf[pos++] = (byte) data.length;
		System.arraycopy(data, 0, cmdbuf, pos, data.length);
		pos += data.length;
		// Returns 0 whatever the send reports.
		SendPakWithOutConfirm(cmdbuf, (pos));
		return 0;
	}

	public int SendICCmd(int timeoutSec, int cmdpara, byte[] cmd) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 21;
		cmdbuf[pos++] = (byte) timeoutSec;
		cmdbuf[pos++] = (byte) cmdpara;
		cmdbuf[pos++] = (byte) cmd.length;
		System.arraycopy(cmd, 0, cmdbuf, pos, cmd.length);
		pos += cmd.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendGenerateAC(byte[] cmd, int len) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 28;
		cmdbuf[pos++] = (byte) len;
		if (cmd != null)
			System.arraycopy(cmd, 0, cmdbuf, pos, len);
		pos += len;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendICReset() {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 20;
		cmdbuf[pos++] = 1;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendReadTermAndMerchNo(int icsrc, int termsfi, int merchsfi) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 16;
		cmdbuf[pos++] = (byte) icsrc;
		cmdbuf[pos++] = (byte) termsfi;
		cmdbuf[pos++] = (byte) merchsfi;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendSaveMerchAndTermNo(String MerchNo, String termNo, int icsrc) {
		// termNo must be exactly 8 characters and MerchNo exactly 15.
		if (termNo.length() != 8 || MerchNo.length() != 15) {
			errMsg = "终端号码必须是15位，商户号码必须是8位";
			dlog("voc", "终端号码必须是15位，商户号码必须是8位");
			return CMD_ERR_PARAM_ERROR;
		}
		byte[] cmdbuf = new byte[512];
		// APDU templates; the number bytes start at offset 6
		byte[] merchCmd = Util.HexToBin("00D69800100F313233343536373839303132333435");
		byte[] termCmd = Util.HexToBin("00D699000d0c313034303132333435343333");
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 17;
		cmdbuf[pos++] = (byte) icsrc;
		cmdbuf[pos++] = (byte) merchCmd.length;
		// The 15 number bytes overwrite the template from offset 6 to its end.
		System.arraycopy(MerchNo.getBytes(), 0, merchCmd, 6, 15);
		System.arraycopy(merchCmd, 0, cmdbuf, pos, merchCmd.length);
		pos += merchCmd.length;
		cmdbuf[pos++] = (byte) termCmd.length;
		System.arraycopy(termNo.getBytes(), 0, termCmd, 6, 8);
		System.arraycopy(termCmd, 0, cmdbuf, pos, termCmd.length);
		pos += termCmd.length;
		pos += 8;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendUpdateKey(int keyType, byte[] Keys, int icsrc, int adf, int startKeyIndex) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 15;
		// Same packing as makeKeyIndex, with startKeyIndex in the low four bits.
		cmdbuf[pos++] = (byte) ((icsrc << 6) | (adf << 4) | startKeyIndex);
		cmdbuf[pos++] = (byte) keyType;
		System.arraycopy(Keys, 0, cmdbuf, pos, Keys.length);
		pos += Keys.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendUserInput(byte timeoutSecond, byte inputType, byte LenLimit, boolean NeedReInput, boolean gdLen,
			String inputHint) {
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 7;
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
			// 16 gb2312 bytes hold one display line of 8 Chinese characters.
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
	public static boolean resendFlag = false;

	public int SendReadNo2() {
		cmd_read_no_ret_data = null;
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 14;
		cmdbuf[pos++] = 0;
		HXPos.getObj().SendPakWithOutConfirm(cmdbuf, (pos));
		return 0;
	}

	private static OnReadNoFail evt_onReadNoFail = null;

	public int SendReadNo3(OnReadNoFail orn) {
		// The listener is kept in a static field, so a later call replaces it for every caller.
		evt_onReadNoFail = orn;
		return SendReadNo();
	}

	public void stopReadNo() {
		ThreadSendReadNoRunning = 2;
	}

	public int ThreadSendReadNoRunning = 0;
	private int WAIT_READNO_TIMER = 5000;
	/**
	 * 没有插入耳机
	 */
	public final static int CMD_ERR_SWIPER_NOT_PLUGEED = -2;
	/**
	 * 之前读取序列号任务还没有结束
	 */
	public final static int CMD_ERR_READ_NO_THREAD_ALREADY_RUNNING = -3;
	private static boolean autoRecClose = false;
	/**
	 * 命令参数不正确
	 */
	public final static int CMD_ERR_PARAM_ERROR = -1;

	private void StartSendNoWithOutTryParam() {
		thread_sendreadno = new Thread() {
			public void run() {
				HXPos.this.ThreadSendReadNoRunning = 1;
				byte[] cmdbuf = new byte[512];
				int pos = 0;
				cmdbuf[pos++] = 0;
				cmdbuf[pos++] = 14;
				cmdbuf[pos++] = 0;
				int try_count = 2;
				for (int i = 0; i < try_count; i++) {
					// The second attempt closes the recorder first, so reception starts fresh
					// before the resend.
					if (i == 1) {
						HXPos.getObj().closeRec();
					}
					// blockRecv stays true while a read waits. It is cleared on reply or timeout.
					HXPos.blockRecv = true;
					HXPos.getObj().ResetRecvStatus();
					HXPos.getObj().SendPakWithOutConfirm(cmdbuf, (pos));
					HXPos.logcat("第" + (i + 1) + "次读取设备号");
					long ts = System.currentTimeMillis();
					// stopReadNo sets this flag to 2, which leaves the wait. Later attempts then
					// send without waiting, and the timeout message is still posted.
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
								// A reply saves the current parameters, clears blockRecv and posts
								// message 30.
								fskPara.saveCfgFile();
								HXPos.this.ThreadSendReadNoRunning = 0;
								HXPos.blockRecv = false;
								if (autoRecClose)
									HXPos.getObj().closeRec();
								HXPos.logcat("读取设备号线程退出");
								HXPos.mHnd.sendEmptyMessage(30);
								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				HXPos.logcat("读取读取KSN超时,线程退出");
				HXPos.this.SendMsgWithStr(24, "读取KSN超时");

				if (autoRecClose)
					HXPos.getObj().closeRec();
				HXPos.this.ThreadSendReadNoRunning = 0;
				HXPos.blockRecv = false;
			}
		};

		thread_sendreadno.start();
	}
	public static Thread thread_sendreadno = null;

	public static final byte DLG_SHOWINFO_NOTCLOSE = 0;
	public static final byte DLG_SHOWINFO_KEYCLOSE = 1;
	public static final byte DLG_SHOWINFO_SHOWSEC = 2;
	public static final byte DLG_SHOWINFO_CANCEL_CLOSE = 3;
	public static final byte DLG_SHOWINFO_SECOND_CLOSE = 4;

	public int SendReadNo() {

		// Mode 1 sends a single read with no plug check, no retry thread and no timeout.
		if (commMode == 1) {

			byte[] cmdbuf = new byte[512];
			int pos = 0;
			cmdbuf[pos++] = 0;
			cmdbuf[pos++] = 14;
			cmdbuf[pos++] = 0;
			HXPos.getObj().SendPakWithOutConfirm(cmdbuf, (pos));
			return 0;
		} else {
			cmd_read_no_ret_data = null;
			// The general command timeout becomes 30000 ms from here on.
			m_cmd_timeout_ssec = 30000;
			if (!getObj().headPhonePluged) {
				SendMsgWithStr(24, "设备未插入");
				return CMD_ERR_SWIPER_NOT_PLUGEED;
			}

			// Only one read thread may run; a second call returns -3 and posts message 24.
			if (ThreadSendReadNoRunning == 1) {
				HXPos.logcat("读取序号线程还未退出");
				SendMsgWithStr(24, "正在读取KSN");

				return CMD_ERR_READ_NO_THREAD_ALREADY_RUNNING;
			}
			// QdmLen over 1600 always gives 6000 ms, whatever the other two fields hold. Otherwise
			// DevSendBit0Cnt at most 12 with bit0_five_bit1_ten 0 gives 4500 ms, and anything else
			// gives 5000 ms.
			if (fskPara.DevSendBit0Cnt <= 12 && fskPara.bit0_five_bit1_ten == 0 && fskPara.QdmLen <= 1600) {
				WAIT_READNO_TIMER = 4500;
			} else if (fskPara.QdmLen > 1600) {
				WAIT_READNO_TIMER = 6000;
			} else {
				WAIT_READNO_TIMER = 5000;
			}
			// Parameter sources are tried in order: tested phone parameters, then the saved config
			// file, then the five-attempt search below. The first two use the two-attempt thread
			// only.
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
					byte[] cmdbuf = new byte[512];
					int pos = 0;
					HXPos.this.ThreadSendReadNoRunning = 1;
					cmdbuf[pos++] = 0;
					cmdbuf[pos++] = 14;
					cmdbuf[pos++] = 0;
					for (int i = 0; i < 5; i++) {

						// Attempt 0 uses the current parameters. Attempts 1 to 4 load stored sets
						// 0 to 3 and close the recorder before resending.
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
								// After close is called, the original parameters are restored and
								// the running flag is cleared, ending both loops.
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

									// The set that got a reply is saved, so the next read can skip
									// this search through the config file.
									fskPara.saveCfgFile();
									HXPos.this.ThreadSendReadNoRunning = 0;
									HXPos.blockRecv = false;
									if (autoRecClose)
										HXPos.getObj().closeRec();
									HXPos.mHnd.sendEmptyMessage(30);
									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					HXPos.blockRecv = false;

					HXPos.this.ThreadSendReadNoRunning = 0;
					// Every set failed, so the parameters are restored to their original values
					// before timeout is reported.
					fskPara.getOriginPara();
					if (autoRecClose) {
						HXPos.getObj().closeRec();
					}
					HXPos.this.SendMsgWithStr(24, "读取KSN超时");
				}
			};

			thread_sendreadno.start();
		}
		return 0;
	}

	public int SendSavePrintTemplate(PrintTemplate pt) {
		byte[] pb = pt.toBytes();
		if (pb == null)
			return CMD_ERR_PARAM_ERROR;
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 13;
		cmdbuf[pos++] = (byte) (pb.length / 256);
		cmdbuf[pos++] = (byte) (pb.length % 256);
		System.arraycopy(pb, 0, cmdbuf, pos, pb.length);
		pos += pb.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendPrint(PrintLines pl, int pages) {
		byte[] pb = pl.toBytes();
		if (pb == null)
			return CMD_ERR_PARAM_ERROR;
		// pages is limited to at most 2; negative values are not rejected.
		if (pages > 2) {
			errMsg = "打印页数不能超过2页"; // print page number should no more than 2
											// pages!
			return CMD_ERR_PARAM_ERROR;
		}
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 12;
		cmdbuf[pos++] = (byte) pages;
		cmdbuf[pos++] = (byte) (pb.length / 256);
		cmdbuf[pos++] = (byte) (pb.length % 256);
		System.arraycopy(pb, 0, cmdbuf, pos, pb.length);
		pos += pb.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public int SendShowInfo(byte timeoutSec, byte showParam, String str) {
		byte[] hz = null;

		try {
			hz = str.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Encoding failure returns 2, not CMD_ERR_PARAM_ERROR.
			return 2;
		}
		// At most 63 gb2312 bytes are accepted.
		if (hz.length >= 64) {
			errMsg = "最多显示32个汉字,64个英文";
			
			dlog("voc", errMsg);
			return CMD_ERR_PARAM_ERROR;
		}
		// Show mode 5 closes on a countdown, so it needs a nonzero time.
		if (showParam == 5 && timeoutSec == 0) {
			errMsg = "倒计时关闭时，时间不能为0"; // can't be 0
			dlog("voc", errMsg);
			return CMD_ERR_PARAM_ERROR;
		}
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 11;
		cmdbuf[pos++] = timeoutSec;
		cmdbuf[pos++] = showParam;
		cmdbuf[pos++] = (byte) hz.length;
		System.arraycopy(hz, 0, cmdbuf, pos, hz.length);
		pos += hz.length;
		return SendPakWithOutConfirm(cmdbuf, (pos));
	}

	public static String errMsg = "";
	public static final byte DES_TRACK23_IC_LAST8_BYTES = 1;
	public static final byte DES_TRACK23_ALL = 2;
	public static final byte DES_TRACK23_IC_ALL = 4;
	public static final byte DES_TRACK23_LAST8_BYTES = 5;
	public static final byte DES_TRACK_NONE = 0;

	public int SendZuHe(OpPara[] ops) {

		byte[] cmdbuf = new byte[512];
		int pos = 0;
		// At most 5 operations fit in one combined command.
		if (ops.length > 5)
			return -1;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 9;
		cmdbuf[pos++] = (byte) (ops.length);

		for (int i = 0; i < ops.length; i++) {
			cmdbuf[pos++] = (byte) ops[i].mType;
			// Only types 3, 5, 6, 7, 10 and 19 are accepted. Any other type returns 10 and nothing
			// is sent.
			if (ops[i].mType != 3 && ops[i].mType != 5 && ops[i].mType != 6 && ops[i].mType != 10
					&& ops[i].mType != 7 && ops[i].mType != 19) {
				return 10;
			}
			if (ops[i].mParam == null) {
				errMsg = String.format("指令%d参数错误", ops[i].mType);
				dlog("voc", errMsg);
				return -1;
			}
			// Parameters are copied unchecked, so together they must fit the 512-byte buffer.
			System.arraycopy(ops[i].mParam, 0, cmdbuf, pos, ops[i].mParam.length);
			pos += ops[i].mParam.length;
		}
		return SendPakWithOutConfirm(cmdbuf, (pos));

	}

	/**
	 * icsrc fills bits 6 and 7, adf bits 4 and 5, keyindex bits 0 to 3; for example 1, 2, 3 gives
	 * 0x63. Nothing is masked, so values out of range spill into the neighbouring fields.
	 */
	public static byte makeKeyIndex(int icsrc, int adf, int keyindex) {
		return (byte) ((icsrc << 6) | (adf << 4) | keyindex);
	}

}
