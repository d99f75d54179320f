/*
 * Runs the terminal side of a PBOC/EMV IC-card transaction on one shared instance. Card record
 * packets are queued by AddICData. AddInternalAuthData then reassembles them, parses their TLV
 * content into tlvICCardDataMap and gathers the static authentication data. It goes on to run DDA,
 * processing-restriction checks, terminal risk management and terminal action analysis, which ends
 * by sending the first GENERATE AC. The card's reply goes to OnRecvGenAc1ResultData, which stores
 * the cryptogram fields through AddGenACReturnData and builds 8583 field 55 for the online
 * request. TVR and TSI are shared bit arrays that every check sets and that init clears at the
 * start of each AddInternalAuthData, so calls must follow that order.
 */
package com.syberex.sdk;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PBOC处理
 *
 */
public class PBOC {
	/**
	 * Gates only the verbose hex dumps of card data, certificates and keys; status and error
	 * messages are logged whatever its value.
	 */
	public static boolean SHOWLOG = false;
	private static PBOC _self = null;

	/**
	 * Lazily creates the single instance on first call; several methods here also reach their own
	 * state through getObj, so all transaction state lives in that one object.
	 */
	public static PBOC getObj() {
		if (_self == null) {
			_self = new PBOC();
		}
		return _self;
	}

	/**
	 * 数字签名证书
	 * */
	public static class Cert {
		/**
		 * RSA modulus of a CA public key; DDA raises the issuer certificate to the exponent zs and
		 * reduces it by this modulus.
		 */
		public BigInteger mod = null;
		/**
		 * Byte length of the CA modulus; DDA rejects an issuer certificate (tag 90) whose length
		 * differs from it.
		 */
		public int modLen;
		public int zs = 0;// 公钥指数
	}

	/**
	 * IC卡TLV数据Map<String,byte[]>
	 * */
	public Map<String, byte[]> tlvICCardDataMap = new HashMap<String, byte[]>();

	int LastInd = 0;

	/**
	 * Filled in AddInternalAuthData from the record segments flagged for static authentication,
	 * then hashed into the IC certificate check in checkIcCert.
	 */
	private byte[] StaticValidData;// 静态认证数据
	/**
	 * Replaced in checkIcCert by the card's tag 82 value, whose first two bytes go into the
	 * certificate hash.
	 */
	private byte[] AIP = new byte[2];

	/**
	 * Signed dynamic data from the card; DDA requires its length to equal the IC public key length
	 * before recovering it.
	 */
	private byte[] InternalAuth;// 内部认证数据
	/**
	 * Taken from tag 9F37 in checkInternalAuthResult; its first four bytes are appended to the
	 * hash input.
	 */
	private byte[] InternalAuthRandom;// 内部认证随机数

	/**
	 * The same array is stored as both 5F2A and 9F1A by AddTermParam and is compared with the
	 * card's 5F28 in ProcLimitCheck to tell domestic from international use.
	 */
	private byte[] TermNatioinCode = { 0x01, 0x56 };// 终端国家代码156
	/**
	 * Chooses which usage-control bit ProcLimitCheck tests: 0x02 (cash) when true, 0x01 (non-cash)
	 * when false.
	 */
	private boolean isATM = false;

	/**
	 * TSI,终端验证结果
	 * */
	public byte[] getTSI() {

		// Returns the internal array itself, so a caller that changes it changes the terminal's
		// state.
		return TSI;
	}

	/**
	 * Two bytes whose bits are numbered by TSIBit from the most significant bit of byte 0, via
	 * TSISet.
	 */
	private byte[] TSI = new byte[2];

	/**
	 * TVR，终端验证结果
	 * */
	public byte[] getTVR() {
		// The same array is put into the map as tag 95 by TermBehaviorAnalysis, so later TVRSet
		// calls also change the stored tag value.
		return TVR;
	}

	/**
	 * Five bytes holding bit numbers 0 to 39 from TVRBit; init zeroes it for each new transaction.
	 */
	private byte[] TVR = new byte[5];
	/**
	 * Set to "Z1" when terminal action analysis chooses an offline decline.
	 */
	public String RCode = "Z1";

	/**
	 * Terminal application version (9F08) looked up for the card's AID in ProcLimitCheck; stays
	 * null when the parameter is absent, and the version check is then skipped.
	 */
	private byte[] TermVer;

	/**
	 * 交易类型，查询余额1,消费34
	 * */
	public byte getTradeType() {
		// Reads the first byte of tag 9C; returns 0 when the tag is absent, which matches neither
		// 0x01 nor 0x22 tested in OnRecvGenAc1ResultData.
		byte[] data = tlvICCardDataMap.get("9C");
		if (data == null) {
			HXPos.logcat("缺少交易类型9C字段");
			return 0;
		}
		return data[0];
	}

	/**
	 * Bit numbers for TSISet, counted from the top bit of TSI byte 0.
	 */
	public class TSIBit {
		final static int OFFLINE_AUTH_EXECUTED = 0;// 脱机数据认证已执行
		final static int CVR_EXECUTED = 1;// 持卡人验证已执行
		final static int CARD_RISK_CHECK_EXECUTED = 2;// 卡片风险管理已执行
		final static int FKH_AUTH_EXECUTED = 3;// 发卡行认证已执行
		final static int TERM_RISK_CHECK_EXECUTED = 4;// 终端风险管理已执行
		final static int SCRIPT_EXECUTED = 5;// 发卡行脚本处理已执行
	}

	/**
	 * Bit numbers for TVRSet; byte = bit / 8 and position from the top bit, so 24 is the top bit
	 * of TVR byte 3.
	 */
	public class TVRBit {
		final static int OFFLINE_AUTH_MISS = 0;// 脱机数据认证未执行
		final static int OFFLINE_SDA_AUTH_FAIED = 1;// 脱机认证失败【SDA】
		final static int CARD_DATA_MISS = 2;// IC卡数据缺失
		final static int CARD_IN_WARN_FILE = 3;// 卡片出现在黑名单中
		final static int OFFLINE_DDA_AUTH_FAILED = 4;// 脱机认证失败【DDA】
		final static int OFFLINE_CDA_AUTH_FAILED = 5;// 脱机认证失败【CDA】
		final static int RFU_6 = 6;
		final static int RFU_7 = 7;
		final static int VER_NOT_MATCH = 8;// 卡和终端应用版本不一致
		final static int APP_OUTOFDATE = 9;// 应用已过期
		final static int APP_NOT_OPENED = 10;// 应用未生效
		final static int CARD_NOT_ALLOWED_SERVICE = 11;// 卡片不支持所请求的服务
		final static int NEW_CARD = 12;// 新卡
		final static int RFU_13 = 13;
		final static int RFU_14 = 14;
		final static int RFU_15 = 15;
		final static int CARD_HOLDER_AUTH_FAILED = 16;// 持卡人验证失败
		final static int UNKNOWN_CVM = 17;// 未识别的持卡人验证方法
		final static int PIN_RETRY_OVER_TIME = 18;// PIN码重试次数超限
		final static int PINPAD_ERROR = 19;// 密码键盘错误
		final static int NOT_INPUT_PIN = 20;// 未输入PIN码
		final static int ONLINE_PIN_INPUTED = 21;// 联机PIN已输入
		final static int RFU_22 = 22;
		final static int RFU_23 = 23;
		final static int TRADE_LARGER_THAN_LOW_QUTA = 24;// 交易金额大于脱机限制金额
		final static int OFFLINE_TRADE_LOW_QUTA = 25; // 未得到脱机交易低限额
		final static int OFFLINE_TRADE_UP_QUTA = 26;// 超过脱机交易上限
		final static int TRADE_NEED_ONLINE = 27;// 交易需要联机申请
		final static int MERCH_NEED_ONLINE = 28;// 交易被商户主动选择联机
		final static int DEFAULT_TDOL = 32;// 缺省TDOL被使用
		final static int FKH_AUTO_FAILED = 33;// 发卡行认证失败
		final static int SCRIPT_FAILED_BEFORE_LAST_GENAC = 34;
		final static int SCRIPT_FAILED_AFTER_LAST_GENAC = 35;
	}

	// //////////////////////////////////////////////////////////
	private void TSISet(int bit) {
		// Example: bit 12 (NEW_CARD) gives byte 1 and bit index 4, so the mask is 0x80 >> 4 = 0x08
		// ORed into byte 1; bits only ever get set here, and init clears them.
		int BYTEIndex = bit / 8;
		int BITIndex = bit % 8;
		TSI[BYTEIndex] |= (byte) (0x80 >> BITIndex);

	}

	/**
	 * Same mapping as TSISet, over the five TVR bytes; a bit of 40 or more would index past the
	 * array.
	 */
	private void TVRSet(int bit) {
		int BYTEIndex = bit / 8;
		int BITIndex = bit % 8;
		TVR[BYTEIndex] |= (byte) (0x80 >> BITIndex);

	}

	////////////////////////////////////////////////////////////
	private String tagToString(byte[] buf, int start) {
		// Hex-encodes the tag bytes up to the first zero byte, so the tag may not contain 00 and a
		// zero must follow it in buf; the caller then always steps a fixed three bytes.
		int tagLen = 0;
		int pos = start;
		while (buf[pos++] != 0) {
			tagLen++;
		}
		return Util.BinToHex(buf, start, tagLen);
	}

	/**
	 * 初始化PBOC数据
	 * */
	private void init() {
		// Discards every tag from an earlier transaction, including any loaded by
		// AddBlueToothRecvDataTLVList, and zeroes TVR and TSI so no verdict carries over.
		tlvICCardDataMap.clear();
		for (int i = 0; i < 5; i++) {
			TVR[i] = 0;
		}

		for (int i = 0; i < 2; i++) {
			TSI[i] = 0;
		}
	}

	/**
	 * 加入内部认证数据
	 * */
	public void AddInternalAuthData(byte[] data) {
		// data[2] is the payload length and the payload starts at offset 3; for example, a length
		// byte of 0x80 needs at least 131 bytes in data.
		int len = Util.UnB(data[2]);
		if (len > data.length - 3) {
			HXPos.logcat("内部认证数据长度错误");
			return;
		}
		InternalAuth = new byte[len];
		System.arraycopy(data, 3, InternalAuth, 0, len);
		if (SHOWLOG) {
			HXPos.logcat("Internal Auth Data"
					+ Util.BinToHex(InternalAuth, 0, InternalAuth.length));
		}
		// init must run before the terminal tags and card records are added, or it would wipe
		// them; AddTermParam and AddTermRunTimePara supply 9F35, 9A, 9F21 and others that CDOL1
		// and field 55 look up.
		init();
		this.AddTermParam();
		this.AddTermRunTimePara();

		// Holds the concatenated payloads of all queued packets, at most 2048 bytes.
		byte[] recvBuf = new byte[2048];
		int pos = 0;

		for (int i = 0; i < icDataList.size(); i++) {
			byte[] ic = icDataList.get(i);
			HXPos.logcat(i + ":" + Util.B2Hex(ic));

			// Each packet carries a big-endian payload length in bytes 3 and 4, the payload from
			// byte 5, and two more bytes after it; for example, length 0x0190 = 400 means a
			// 407-byte packet.
			int paklen = Util.UnB(ic[3]) * 256 + Util.UnB(ic[4]);
			if (paklen + 7 != ic.length) {
				HXPos.dlog("pboc", String.format("接收数据错误%d,%d", (paklen + 5),
						ic.length));
				// Returning here leaves icDataList as it is, so the packets stay queued and no
				// checks or GENERATE AC follow.
				return;
			}
			if (pos + paklen > recvBuf.length) {
				HXPos.dlog("pboc", String.format("接收数据超长%d,%d", (pos + paklen),
						recvBuf.length));
				return;
			}
			System.arraycopy(ic, 5, recvBuf, pos, paklen);
			pos += paklen;

		}

		if (SHOWLOG)
			HXPos.logcat(Util.BinToHex(recvBuf, 0, pos));
		// Clears the queue only once every packet has been copied without error.
		icDataList.clear();// 数据集合处理完，移除这些数据
		byte[] tsbuf = new byte[1024];
		int tsbuflen = 0;// 静态认证数据长度
		int p2 = 0;// tag位置
		while (p2 + 1 < pos) {
			// 2字节头：低12位为长度，高4位非0表示该段参与静态认证
			int paklen = (recvBuf[p2] & 0x0f) * 256 + Util.UnB(recvBuf[p2 + 1]);
			// A segment that claims more bytes than were received ends the walk; records parsed
			// before it are kept.
			if (p2 + paklen + 2 > pos) {// 已经达到数据后部
				break;
			}
			if ((recvBuf[p2] & ~0x0f) != 0) {
				// 去掉标签和长度后存入静态认证数据
				PBOC_TLV tt = new PBOC_TLV();
				if (!PBOCUtil.getTagLen(recvBuf, p2 + 3, tt)) {
					HXPos.logcat("静态认证数据长度错误");
					return;
				}
				// Example: a segment of paklen 183 whose length field is two bytes keeps 183 - 1 -
				// 2 = 180 value bytes; the 1 is the single-byte record tag, which, with the length
				// field, is left out of the static data.
				int staticLen = paklen - 1 - tt.len.length;
				if (staticLen < 0 || tsbuflen + staticLen > tsbuf.length) {
					HXPos.logcat("静态认证数据长度错误");
					return;
				}
				System.arraycopy(recvBuf, p2 + 3 + tt.len.length, tsbuf,
						tsbuflen, paklen - 1 - tt.len.length);
				tsbuflen += paklen - 1 - tt.len.length;
			}
			// Skips the 2-byte header; the whole segment, tag and length included, is then parsed
			// into the map whether or not it was flagged.
			p2 += 2;

			byte[] icbuf = new byte[paklen];
			System.arraycopy(recvBuf, p2, icbuf, 0, paklen);
			if (SHOWLOG) {
				HXPos.logcat(Util.B2Hex(icbuf));
			}
			if (!PBOCUtil.parse2(icbuf, 0, tlvICCardDataMap)) {
				HXPos.logcat("解析IC卡数据错误");
				return;
			}
			p2 += paklen;
		}
		// With no flagged segment there is nothing to authenticate, so the transaction stops
		// before DDA and no GENERATE AC is sent.
		if (tsbuflen == 0) {
			HXPos.logcat("缺少静态认证数据");
			return;
		}
		StaticValidData = new byte[tsbuflen];
		System.arraycopy(tsbuf, 0, StaticValidData, 0, tsbuflen);
		if (SHOWLOG)
			HXPos.logcat("静态认证数据:" + Util.B2Hex(StaticValidData));

		////////////////////////////////////////////////////////////////////////
		byte[] mainAcct = PBOC.getObj().tlvICCardDataMap.get("5A");
		// Publishes the card number (5A) and amount (9F02) to HXPos before the checks run, so they
		// are set even when a later check fails.
		HXPos.getObj().TradeCardNo = Util.BytesToString(PBOCUtil
				.delBCDRightF2Hex(mainAcct));// 卡号
		byte[] money = PBOC.getObj().tlvICCardDataMap.get("9F02");
		if (money != null) {
			HXPos.getObj().TradeMoney = Util.B2Hex(money);
		} else {
			HXPos.logcat("缺少9f02金额数据");
		}

		////////////////////////////////////////////////////////////////////////

		if (DDA() != 0) {
			// A DDA failure does not stop the flow; it only marks TVR, and terminal action
			// analysis later turns that bit into a decline if the IAC or TAC asks for it.
			HXPos.logcat("DDA错误");
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);// Terminal Verification
													// Result

		} else {
			HXPos.logcat("DDA通过");
		}

		// Marks offline authentication as performed whatever the DDA outcome.
		TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);

		// Restriction and risk failures are only logged, but the TVR bits they set still feed
		// TermBehaviorAnalysis, which must run last because it reads TVR and sends the command.
		if (ProcLimitCheck() != 0) {
			HXPos.logcat("处理限制错误");
		}
		if (TermRiskManage() != 0) {
			HXPos.logcat("终端风险管理错误");
		}

		if (TermBehaviorAnalysis() != 0) {
			HXPos.logcat("终端行为分析错误");
			return;
		}
	}

	/**
	 * 加入静态认证数据
	 * */
	public void AddStaticValidData(byte[] data) {
		// Sets the static data directly from a length-prefixed packet; the next
		// AddInternalAuthData replaces it, and the 200 ms sleep blocks the calling thread.
		int len = Util.UnB(data[2]);
		StaticValidData = new byte[len];
		System.arraycopy(data, 3, StaticValidData, 0, len);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (SHOWLOG)
			HXPos.logcat("Static ValidData=:" + Util.BinToHex(StaticValidData, 0, len));
	}
	
	/**
	 * Raw record packets waiting for AddInternalAuthData to reassemble them.
	 */
	List<byte[]> icDataList = new ArrayList<byte[]>();
	/**
	 * 加入IC卡数据
	 * */
	public void AddICData(byte[] icdata) {
		// A third byte of 0x01 marks the first packet of a new set and drops anything still
		// queued; any other value appends.
		if (icdata[2] == 0x01) {
			HXPos.logcat("清空原有数据");
			icDataList.clear();
		}
		icDataList.add(icdata);
	}

	/**
	 * 接收到GENAC1后的结果,上传后台前执行该方法
	 * 
	 * @param data
	 *            tlv格式的返回数据
	 * */
	public void OnRecvGenAc1ResultData(byte[] data) {
		// Byte 2 of the GENERATE AC response is the cryptogram information byte, the same offset
		// AddGenACReturnData stores as 9F27; 0x80 (GEN_AC_ARQC) means the card asks to go online.
		HXPos.PosData ResultData = HXPos.getObj().Parse(data);
		if (ResultData.generateAcRetData[2] == (byte) 0x80) {
			// Hands the PIN block, track data and card fields to TPos before field 55 is built and
			// the online request is sent.
			TPos.getObj().pin = ResultData.pin;
			TPos.getObj().desCD2 = ResultData.cd2;
			TPos.getObj().cardType = TPos.CARD_TYPE_IC;
			TPos.getObj().havePin = TPos.HAVE_PIN;
			TPos.getObj().mainAcctf2 = tlvICCardDataMap
					.get("5A");

			TPos.getObj().cardValidDate = tlvICCardDataMap
					.get("5F24");
			TPos.getObj().cardSeqNo = tlvICCardDataMap
					.get("5F34");
			TPos.getObj().money = tlvICCardDataMap.get("9F02");

			// Must come before makePBOC8583Field55, because it stores 9F26, 9F27 and 9F10, which
			// are required tags; without them field 55 would be null.
			PBOC.getObj().AddGenACReturnData(ResultData.generateAcRetData);
			byte[] icData = PBOC.getObj().makePBOC8583Field55();

			// Only balance inquiry (0x01) and purchase (0x22) trigger a request; any other 9C
			// value sends nothing.
			if (PBOC.getObj().getTradeType() == 0x01) {
				TPos.getObj().YUE(icData);
			} else if (PBOC.getObj().getTradeType() == 0x22) {
				TPos.getObj().XiaoFei(icData);
			}

		} else {
			HXPos.logcat("结束交易");
			// Any answer other than ARQC ends the transaction on the device.
			HXPos.getObj().SendPBOCEndDeal(null, "00".getBytes());
		}
	}

	/**
	 * 蓝牙读到IC卡数据为TLV格式，将其解析保存到集合中.tlvICCardDataMap
	 * */
	public void AddBlueToothRecvDataTLVList(byte[]data) {
		// Entries start at offset 5; each is a three-byte tag field read up to its first zero, one
		// length byte, then the value. Example: 9F 02 00 06 followed by six bytes stores key
		// "9F02" and moves on 3 + 1 + 6 = 10 bytes.
		int pos=0;
		for (pos = 5; pos < data.length;) {
			String tag = this.tagToString(data, pos).toUpperCase();
			pos += 3;
			// Stops if the length byte itself would lie past the end; entries parsed so far stay
			// in the map.
			if (pos >= data.length) {
				HXPos.logcat("TLV数据长度错误");
				break;
			}
			int len = Util.UnB(data[pos++]);
			if (pos + len > data.length) {
				HXPos.logcat("TLV数据长度错误");
				break;
			}
			byte[] tdata = new byte[len];
			System.arraycopy(data, pos, tdata,  0, len);
			tlvICCardDataMap.put(tag, tdata);
			if (SHOWLOG) {
				HXPos.logcat("tag:" + tag + " data:"
						+ Util.BinToHex(tdata, 0, tdata.length));
			}
			pos+=len;
		}
	}

	/**
	 * 比较2个加密的账号
	 * 
	 * @param acc1
	 *            磁道账号
	 * @param cert
	 *            公钥证书
	 * @param start
	 *            从哪里开始比较
	 * @param len
	 *            字节长度
	 * */
	private boolean compareAcc(byte[] acc1, byte[] cert, int start, int len) {
		// 如果不足位数后边补F
		String a1 = Util.BinToHex(acc1, 0, acc1.length);
		// Compares hex digits up to the shorter string and stops at the first F in either,
		// treating F as padding. Example: "12345678" against "1234FFFF" compares only "1234" and
		// matches; if either string starts with F, nothing is compared and the result is true.
		String a2 = Util.BinToHex(cert, start, len);

		int cnt;
		if (a1.length() > a2.length()) {
			cnt = a2.length();
		} else {
			cnt = a1.length();
		}

		byte[] ba1 = a1.getBytes();
		byte[] ba2 = a2.getBytes();
		int i = 0;
		for (; i < cnt && !(ba1[i] == 'F' || ba2[i] == 'F'); i++) {
		}
		cnt = i;
		for (i = 0; i < cnt; i++) {
			if (ba1[i] != ba2[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 比较内存 memcompare
	 * */
	private boolean compareMem(byte[] sha, byte[] buf, int start, int len) {
		// sha must be exactly len bytes long; buf is read from start onward.
		if (sha.length != len) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			if (sha[i] != buf[start + i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Expects a recovered IC certificate of the form 6A 04 ... hash(20) BC, with the account in
	 * bytes 2 to 11, the expiry in bytes 12 and 13 and the key length in byte 19; any mismatch
	 * returns false.
	 */
	private boolean checkIcCert(byte[] cert) {
		if (SHOWLOG) {
			HXPos.logcat("解密ic证书:" + Util.BinToHex(cert, 0, cert.length));
		}
		// Certificate body, remainder, exponent, static data and AIP together must fit in these
		// 512 bytes.
		byte[] sha1buf = new byte[512];
		int pos = 0;

		if (cert[0] != 0x6A) {
			return false;
		}

		if (cert[1] != 0x04) {
			return false;
		}
		if (cert[cert.length - 1] != (byte) 0xbc) {
			return false;
		}

		// Saved for DDA, which uses it to cut the IC public key out of the certificate.
		icCertLen = Util.UnB(cert[19]);

		// Example: a 176-byte certificate gives 176 - 1 - 21 = 154 body bytes from offset 1,
		// leaving out the 6A header, the 20-byte hash and the BC trailer.
		System.arraycopy(cert, 1, sha1buf, 0, cert.length - 1 - 21);
		pos = cert.length - 1 - 21;
		if (SHOWLOG) {
			HXPos.logcat("ic卡公钥SHA PART1:" + Util.BinToHex(sha1buf, 0, pos));
		}

		byte[] temp = tlvICCardDataMap.get("9F48");
		if (temp != null) {
			if (SHOWLOG) {
				HXPos.logcat("ic卡余数:" + Util.BinToHex(temp, 0, temp.length));
			}
			System.arraycopy(temp, 0, sha1buf, pos, temp.length);
			pos += temp.length;
			if (SHOWLOG) {
				HXPos.logcat("ic卡公钥SHA PART2:" + Util.BinToHex(sha1buf, 0, pos));
			}
		}

		temp = tlvICCardDataMap.get("9F47");
		if (temp == null) {
			return false;
		}
		if (SHOWLOG) {
			HXPos.logcat("ic卡指数:" + Util.BinToHex(temp, 0, temp.length));
		}
		System.arraycopy(temp, 0, sha1buf, pos, temp.length);
		pos += temp.length;
		if (SHOWLOG) {
			HXPos.logcat("ic卡公钥SHA PART3:" + Util.BinToHex(sha1buf, 0, pos));
		}

		System.arraycopy(StaticValidData, 0, sha1buf, pos,
				StaticValidData.length);
		pos += StaticValidData.length;
		if (SHOWLOG) {
			System.out.println("静态认证数据:"
					+ Util.BinToHex(StaticValidData, 0, StaticValidData.length));
		}
		if (SHOWLOG) {
			HXPos.logcat("ic卡公钥SHA PART4:" + Util.BinToHex(sha1buf, 0, pos));
		}

		// Tag 82 is required here; the two AIP bytes end the hash input.
		AIP = tlvICCardDataMap.get("82");
		System.arraycopy(AIP, 0, sha1buf, pos, 2);
		pos += 2;

		if (SHOWLOG) {
			HXPos.logcat("AIP:" + Util.BinToHex(AIP, 0, 2));
		}

		if (SHOWLOG) {
			HXPos.logcat("ic卡公钥SHA PART5:" + Util.BinToHex(sha1buf, 0, pos));
		}

		temp = DESede.SHA1(sha1buf, 0, pos);
		if (SHOWLOG) {
			HXPos.logcat("sha1:" + Util.BinToHex(temp, 0, temp.length));
		}
		// The SHA-1 over body, 9F48, 9F47, static data and AIP must equal the 20 bytes just before
		// the BC trailer.
		if (!compareMem(temp, cert, cert.length - 21, 20)) {
			return false;
		}

		byte[] mainAcc = tlvICCardDataMap.get("5A");
		if (!compareAcc(mainAcc, cert, 2, 10)) {
			HXPos.logcat("比较发卡行帐号失败");
			return false;
		}

		// Expiry bytes are BCD month then year; their hex digits are read as decimal and compared
		// as YYMM with the current year and month.
		int mon = Integer.parseInt(Util.BinToHex(cert, 12, 1));
		int year = Integer.parseInt(Util.BinToHex(cert, 13, 1));
		int nowYYMM = Util.GetYear() * 100 + Util.GetMonth();
		if (year * 100 + mon < nowYYMM) {// 检查有效期
			HXPos.logcat("证书过期");
			return false;
		}

		return true;
	}

	/**
	 * Expects recovered signed dynamic data of the form 6A 05 ... hash(20) BC; the hash covers
	 * bytes 1 to length-22 plus four bytes of 9F37.
	 */
	private boolean checkInternalAuthResult(byte[] res) {
		byte[] sha1buf = new byte[512];

		if (res[0] != 0x6A) {
			return false;
		}
		if (res[1] != 0x05) {
			return false;
		}
		if (res[res.length - 1] != (byte) 0xbc) {
			return false;
		}

		// 去掉首字节、末尾20字节哈希值和1字节结束标志
		int bblen = res.length - 1 - 21;
		System.arraycopy(res, 1, sha1buf, 0, bblen);

		// The check only passes if 9F37 holds the same unpredictable number the card signed; it
		// must have at least four bytes.
		InternalAuthRandom = tlvICCardDataMap.get("9F37");
		HXPos.dlog("PBOC", "random=" + Util.B2Hex(InternalAuthRandom));
		System.arraycopy(InternalAuthRandom, 0, sha1buf, bblen, 4);

		byte[] zy = DESede.SHA1(sha1buf, 0, bblen + 4);

		if (!compareMem(zy, res, res.length - 21, 20)) {
			return false;
		}

		return true;
	}

	/**
	 * 检查发卡行证书
	 * */
	private boolean checkFKHCert(byte[] cert) {
		// Expects a recovered issuer certificate of the form 6A 02 ... hash(20) BC. Tag 92 and the
		// exponent 9F32 go into the hash, the first 4 account bytes sit at offset 2, the expiry in
		// bytes 6 and 7, and byte 11 must be 1. Tag 92 must be present even when the key needs no
		// remainder.
		if (cert[0] != 0x6A) {
			return false;
		}

		if (cert[1] != 0x02) {
			return false;
		}
		if (cert[cert.length - 1] != (byte) 0xbc) {
			return false;
		}

		// Saved for DDA, which uses it to decide whether the issuer key needs the 92 remainder and
		// how much of the IC certificate holds key bytes.
		fkhCertLen = Util.UnB(cert[13]);

		byte[] sha1buf = new byte[512];
		int pos = cert.length - 1 - 21;
		System.arraycopy(cert, 1, sha1buf, 0, pos);// 跳过首字节6A，去掉末尾哈希值和结束标志

		byte[] ys = tlvICCardDataMap.get("92");
		if (ys == null) {
			return false;
		}
		System.arraycopy(ys, 0, sha1buf, pos, ys.length);
		pos += ys.length;

		byte[] zs = tlvICCardDataMap.get("9F32");
		if (zs == null) {
			return false;
		}

		System.arraycopy(zs, 0, sha1buf, pos, zs.length);
		pos += zs.length;
		byte[] sha1 = DESede.SHA1(sha1buf, 0, pos);

		if (!compareMem(sha1, cert, cert.length - 21, 20)) {
			HXPos.logcat("比较sha值失败");
			return false;
		}

		byte[] mainAcc = tlvICCardDataMap.get("5A");
		if (!compareAcc(mainAcc, cert, 2, 4)) {
			HXPos.logcat("比较发卡行帐号失败");
			return false;
		}

		int mon = Integer.parseInt(Util.BinToHex(cert, 6, 1));
		int year = Integer.parseInt(Util.BinToHex(cert, 7, 1));
		if (year * 100 + mon < Util.GetYear() * 100 + Util.GetMonth()) {// 检查有效期
			HXPos.logcat("证书过期");
			return false;
		}
		int signAlgo = cert[11];// 检查签名算法
		if (signAlgo != 1) {
			HXPos.logcat("签名算法错误");
			return false;
		}

		return true;
	}

	/// 签名发卡行证书长度
	int fkhCertLen = 0;
	/**
	 * IC public key length from byte 19 of the IC certificate; set by checkIcCert.
	 */
	int icCertLen = 0;

	/**
	 * DDA认证
	 * */
	private int DDA() {
		// Runs the DDA chain: find the CA key by AID (4F) and index (8F), recover the issuer
		// certificate (90), rebuild the issuer key, recover the IC certificate (9F46), rebuild the
		// IC key, then recover and check InternalAuth. Returns 0 on success and -1 after setting
		// TVR bits on any failure.
		byte[] bEnfkhCert = tlvICCardDataMap.get("90");
		if (bEnfkhCert == null) {
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("缺少发卡行公钥证书");
			return -1;
		}

		byte[] tag8f = tlvICCardDataMap.get("8F");
		if (tag8f == null) {
			TVRSet(TVRBit.CARD_DATA_MISS);
			HXPos.logcat("DDA 8F数据缺失");
			return -1;
		}

		byte[] tag4f = tlvICCardDataMap.get("4F");
		if (tag4f == null) {
			TVRSet(TVRBit.CARD_DATA_MISS);
			HXPos.logcat("DDA 4F数据缺失");
			return -1;
		}

		// Looks the CA key up in the downloaded terminal parameters; without it DDA cannot start.
		Cert caCert = PBOC_DownPara.getObj().getCert(tag4f, tag8f);
		if (caCert == null) {
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("没有找到根证书");
			return -1;
		}

		if (SHOWLOG) {
			HXPos.logcat("fkh cert:"
							+ Util.BinToHex(bEnfkhCert, 0, bEnfkhCert.length));
		}

		int CACertLen = caCert.modLen;
		// An RSA-recovered certificate has the modulus's length, so any other length is rejected
		// before decryption.
		if (bEnfkhCert.length != CACertLen) {
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("发卡行公钥证书长度和根证书不一致");
			return -1;
		}

		// Recovers the certificate as cert^zs mod n. A valid result starts with 0x6A, so
		// toByteArray returns it with no sign or padding byte and the fixed offsets in
		// checkFKHCert line up.
		BigInteger EnfkhCert = new BigInteger(Util.BinToHex(bEnfkhCert, 0,
				bEnfkhCert.length), 16);
		EnfkhCert = EnfkhCert.pow(caCert.zs);
		EnfkhCert = EnfkhCert.mod(caCert.mod);
		byte[] fkhCert = EnfkhCert.toByteArray();

		if (SHOWLOG) {
			HXPos.logcat("发卡行证书解密:" + Util.BinToHex(fkhCert, 0, fkhCert.length));
		}

		if (!checkFKHCert(fkhCert)) {
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("发卡行公钥校验错误");
			return -1;
		}

		// Same byte that checkFKHCert saved in fkhCertLen: the issuer public key length.
		int BankCertLen = Util.UnB(fkhCert[13]);
		// 发卡行公钥
		byte[] temp = new byte[BankCertLen];
		// The certificate holds CA length - 36 key bytes starting at offset 15; a longer key takes
		// the rest from tag 92. Example: with a 176-byte key and a 36-byte remainder, 140 bytes
		// come from the certificate and 36 from 92.
		if (fkhCertLen > CACertLen - 36) {
			byte[] ys = tlvICCardDataMap.get("92");
			if (ys == null) {
				TVRSet(TVRBit.CARD_DATA_MISS);
				TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
				TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
				HXPos.logcat("缺少发卡行公钥与余项");
				return -1;
			}
			System
					.arraycopy(fkhCert, 15, temp, 0, BankCertLen - ys.length);// 发卡行公钥
			System.arraycopy(ys, 0, temp, BankCertLen - ys.length, ys.length);// 发卡行公钥余数
		} else {
			System.arraycopy(fkhCert, 15, temp, 0, BankCertLen);// 发卡行公钥
		}

		if (SHOWLOG) {
			HXPos.logcat("发卡行证书:" + Util.BinToHex(temp, 0, temp.length));
		}

		BigInteger CardISSPubKey = new BigInteger(Util.BinToHex(temp, 0,
				temp.length), 16);

		byte[] ic1 = tlvICCardDataMap.get("9F46");
		// The IC certificate is encrypted under the issuer key, so its length must equal the
		// issuer key length.
		if (ic1 == null || ic1.length != BankCertLen) {
			HXPos.logcat("IC卡公钥长度错误");
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			return -1;
		}

		byte[] fkhZs = tlvICCardDataMap.get("9F32");
		if (fkhZs == null) {
			HXPos.logcat("发卡行公钥指数错误");
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			return -1;
		}

		temp = tlvICCardDataMap.get("9F4A");
		if (temp != null && temp.length != 1 && temp[0] != 0x82) {
			HXPos.logcat("9F4A内容不是82错误");
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			return -1;
		}

		if (SHOWLOG) {
			HXPos.logcat("ic cert:" + Util.BinToHex(ic1, 0, ic1.length));
		}

		BigInteger EnIcCert = new BigInteger(
				Util.BinToHex(ic1, 0, ic1.length),16);
		BigInteger fkhZsInt = new BigInteger(Util.BinToHex(fkhZs, 0, fkhZs.length), 16);
		// Recovers the IC certificate with the issuer exponent 9F32 and the rebuilt issuer
		// modulus.
		BigInteger IcCert = EnIcCert.modPow(fkhZsInt, CardISSPubKey);
		byte[] ic2 = IcCert.toByteArray();

		if (!checkIcCert(ic2)) {
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("IC卡公钥校验错误");
			return -1;
		}

		if (SHOWLOG) {
			HXPos.logcat("解密后ic卡证书:" + Util.BinToHex(ic2, 0, ic2.length));
		}

		// IC卡公钥，从证书第21字节开始，不足部分由9F48余项补齐
		byte[] temp1 = new byte[icCertLen];
		// Key bytes start at offset 21, and the IC certificate has room for issuer length - 42 of
		// them; a longer key takes the rest from 9F48. Example: a 176-byte certificate and a
		// 144-byte key give 134 bytes from the certificate and 10 from 9F48.
		if (icCertLen > fkhCertLen - 42) {
			System.arraycopy(ic2, 21, temp1, 0, ic2.length - 21 - 21);
			int pos = ic2.length - 21 - 21;

			temp = tlvICCardDataMap.get("9F48");
			if (SHOWLOG)
				HXPos.logcat("9F48:"+ Util.BinToHex(temp, 0, temp.length));
			if (temp != null) {
				System.arraycopy(temp, 0, temp1, pos, temp.length);
			}
		} else {
			System.arraycopy(ic2, 21, temp1, 0, icCertLen);
		}

		BigInteger CardPubKey = new BigInteger(Util.BinToHex(temp1, 0,
				temp1.length), 16);

		if (SHOWLOG) {
			HXPos.logcat("IC卡公钥校验OK,长度=" + (temp1.length));
			HXPos.logcat("IC卡公钥=" + Util.BinToHex(temp1, 0, temp1.length));
		}

		// InternalAuth must have the IC key's length, since it is decrypted under that key next.
		if (temp1.length != InternalAuth.length) {
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("IC卡密钥长度不等于内部认证数据长度");
			return -1;
		}

		byte[] icZs = tlvICCardDataMap.get("9F47");
		if (icZs == null) {
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("IC卡公钥指数错误");
			return -1;
		}

		// Recovers the signed dynamic data as InternalAuth^9F47 mod the IC modulus;
		// checkInternalAuthResult then checks its layout and hash.
		temp = new BigInteger(Util.BinToHex(InternalAuth, 0,
				InternalAuth.length), 16).modPow(new BigInteger(Util.BinToHex(icZs, 0, icZs.length), 16), CardPubKey)
				.toByteArray();

		if (SHOWLOG) {
			HXPos.logcat("内部认证数据解密="
							+ Util.BinToHex(temp, 0, temp.length));
		}

		if (!checkInternalAuthResult(temp)) {
			TVRSet(TVRBit.CARD_DATA_MISS);
			TVRSet(TVRBit.OFFLINE_DDA_AUTH_FAILED);
			TSISet(TSIBit.OFFLINE_AUTH_EXECUTED);
			HXPos.logcat("内部认证校验错误");
			return -1;
		}

		return 0;
	}

	/**
	 * 日期转integer
	 * */
	private int byte3ToIntYYMMDD(byte[] b) {
		// Reads three BCD bytes as a decimal number, for example bytes 12 34 56 give 12*10000 +
		// 34*100 + 56 = 123456; null gives 0.
		if (b == null) {
			return 0;
		}
		int y = Integer.parseInt(Util.BinToHex(b, 0, 1));
		int m = Integer.parseInt(Util.BinToHex(b, 1, 1));
		int d = Integer.parseInt(Util.BinToHex(b, 2, 1));
		return y * 10000 + m * 100 + d;
	}

	/**
	 * 处理限制
	 * */
	int ProcLimitCheck() {

		if (SHOWLOG) {
			HXPos.logcat("===================处理限制开始========================");
		}

		// Returns -1 only when 4F or 9F07 is missing; every other restriction just sets a TVR bit
		// and the method returns 0.
		byte[] aid = tlvICCardDataMap.get("4F");
		if (aid == null) {
			HXPos.logcat("4F数据缺失");
			return -1;
		}

		TermVer = PBOC_DownPara.getObj().getAIDTLV(aid, "9F08");
		if (TermVer == null) {
			HXPos.logcat("终端缺少9F08终端版本参数");
		}

		byte[] icver = tlvICCardDataMap.get("9F08");
		if (icver == null) {
			HXPos.logcat("ic卡版本号数据缺失");
		}

		// compareMem needs the card's 9F08 to be exactly two bytes, so any other length also
		// counts as a version mismatch.
		if (icver != null && TermVer != null
				&& !compareMem(icver, TermVer, 0, 2)) {
			HXPos.logcat("ic卡版本号数据和终端不一致缺失");
			TVRSet(TVRBit.VER_NOT_MATCH);
		}

		byte[] auc = tlvICCardDataMap.get("9F07");
		if (auc == null) {
			HXPos.logcat("应用用途控制参数缺失");
			return -1;
		}

		byte[] nationCode = tlvICCardDataMap.get("5F28");
		if (nationCode != null && auc != null) {
			// If 5F28 equals the terminal country the card is domestic, and usage-control bit 0x08
			// must be set; otherwise bit 0x04 (international) must be set.
			if (!compareMem(nationCode, TermNatioinCode, 0, 2)) {
				if ((auc[0] & 0x04) == 0) {// 与0000 0100与运算，判断不支持国际交易
					HXPos.logcat("不允许国际交易");
					TVRSet(TVRBit.CARD_NOT_ALLOWED_SERVICE);
				}
			} else {
				if ((auc[0] & 0x08) == 0) {// 与0000 1000与运算，判断不支持国内交易
					HXPos.logcat("不允许国内交易");
					TVRSet(TVRBit.CARD_NOT_ALLOWED_SERVICE);
				}
			}
		}

		// 终端支持ATM 有现金通道
		// 非ATM 不是服务交易，认为是普通消费（非现金）

		if (!isATM) {
			if ((auc[0] & 0x01) == 0) {// 进行非现金交易
				HXPos.logcat("卡片不支持请求服务");
				TVRSet(TVRBit.CARD_NOT_ALLOWED_SERVICE);
			}
		} else {
			if ((auc[0] & 0x02) == 0) {// 进行现金交易
				HXPos.logcat("卡片不支持请求服务");
				TVRSet(TVRBit.CARD_NOT_ALLOWED_SERVICE);
			}
		}

		// A missing 5F25 gives 0 and never counts as not yet effective, while a missing 5F24 gives
		// 0, which is below today, so the application is flagged as expired.
		int start = byte3ToIntYYMMDD(tlvICCardDataMap.get("5F25"));
		int end = byte3ToIntYYMMDD(tlvICCardDataMap.get("5F24"));
		int now = Util.GetIntYYMMDD();
		if (start > now) {
			HXPos.logcat("应用尚未生效");
			TVRSet(TVRBit.APP_NOT_OPENED);
		}

		if (end < now) {
			HXPos.logcat("应用已失效");
			TVRSet(TVRBit.APP_OUTOFDATE);
		}

		return 0;
	}

	/**
	 * 终端风险管理
	 * */
	int TermRiskManage() {
		if (SHOWLOG) {
			System.out.println("========================终端风险管理=======================");
		}
		// A last-online counter of 00 00 marks a new card; other lengths are ignored.
		byte[] t9f13 = tlvICCardDataMap.get("9F13");// 上次联机事务处理计数器
		if (t9f13 != null && t9f13.length == 2) {
			if (t9f13[0] == 0 && t9f13[1] == 0) {// 为0，卡片可能是新卡
				TVRSet(TVRBit.NEW_CARD);
			}
		}

		byte[] aid = tlvICCardDataMap.get("4F");
		if (aid == null) {
			HXPos.logcat("TermRiskManage 4F数据缺失");
			TVRSet(TVRBit.CARD_DATA_MISS);
			return -1;
		}

		byte[] t9f1b = PBOC_DownPara.getObj().getAIDTLV(aid, "9F1B");
		if (t9f1b == null) {
			HXPos.logcat("TermRiskManage 9f1b数据缺失");
			TVRSet(TVRBit.CARD_DATA_MISS);
			return -1;
		}

		// Reads BCD floor limit and amount as decimal digits, e.g. 00 00 00 01 00 00 gives 10000;
		// a digit string above Integer.MAX_VALUE makes parseInt throw NumberFormatException, which
		// is not caught here.
		int lower = Integer.parseInt(Util.BinToHex(t9f1b, 0, t9f1b.length));
		byte[] t9f02 = tlvICCardDataMap.get("9F02");
		if (t9f02 == null) {
			HXPos.logcat("TermRiskManage 9f02数据缺失");
			TVRSet(TVRBit.CARD_DATA_MISS);
			return -1;
		}
		int money = Integer.parseInt(Util.BinToHex(t9f02, 0, t9f02.length));
		if (money > lower) {// 交易金额是否大于终端脱机交易下限
			TVRSet(TVRBit.TRADE_LARGER_THAN_LOW_QUTA);
		}

		return 0;
	}

	/**
	 * 终端行为分析，构造并发送GEN AC1指令
	 * */
	int TermBehaviorAnalysis() {
		if (SHOWLOG) {
			System.out.println("========================终端行为分析管理=======================");
		}
		// Needs CDOL1 (8C) and the AID; either missing returns -1 without sending a command.
		byte[] cdol = tlvICCardDataMap.get("8C");
		if (cdol == null) {
			HXPos.logcat("TermBehaviorAnalysis 8C数据缺失");
			return -1;
		}

		byte[] tag = new byte[3];
		byte[] data = null;
		int datalen = 0;
		int taglen = 0;
		int totaldatalen = 0;// 总长度
		int i = 0;
		byte[] cdolDataBuf = new byte[256];
		int cdolDataBufLen = 0;

		byte[] aid = tlvICCardDataMap.get("4F");
		if (aid == null) {
			HXPos.logcat("TermBehaviorAnalysis 4F数据缺失");
			return -1;
		}

		HXPos.logcat("gen ac cdol=" + Util.B2Hex(cdol));
		// Writes header 80 AE 80 00 and reserves byte 4 for Lc, so card data starts at offset 5;
		// P1 at offset 2 is overwritten below.
		System.arraycopy(Util.HexToBin("80AE8000"), 0, cdolDataBuf, 0, 4);

		cdolDataBufLen += 5;

		byte[] iac_no = tlvICCardDataMap.get("9F0E");
		if (iac_no == null) {
			HXPos.logcat("TermBehaviorAnalysis 9F0E数据缺失,取默认");
			iac_no = new byte[5];
		}

		byte[] tac_no = PBOC_DownPara.getObj().getAIDTLV(aid, "DF11");
		if (tac_no == null) {
			HXPos.logcat("TermBehaviorAnalysis DF11数据缺失,取默认");
			tac_no = new byte[5];
		}

		byte res1[] = new byte[5];
		byte res2[] = new byte[5];

		int ires1 = 0;
		int ires2 = 0;

		i = 0;
		HXPos.dlog("PBOC", String.format("IAC_NO:%s", Util.B2Hex(iac_no)));
		HXPos.dlog("PBOC", String.format("TAC_NO:%s", Util.B2Hex(tac_no)));
		HXPos.dlog("PBOC", String.format("IVR:%s", Util.B2Hex(TVR)));

		// ANDs TVR with the issuer (9F0E) and terminal (DF11) denial codes; any overlap sets P1 00
		// (AAC), otherwise 80 (ARQC). Missing codes default to zeros and never force a decline.
		// Example: TVR byte 0 = 0x04 with IAC byte 0 = 0x04 declines.
		for (i = 0; i < 5; i++) {
			res1[i] = (byte) (TVR[i] & iac_no[i]);
			ires1 |= res1[i];
			res2[i] = (byte) (TVR[i] & tac_no[i]);
			ires2 |= res2[i];
		}
		if (ires1 != 0 || ires2 != 0) {
			HXPos.logcat("脱机拒绝");
			RCode = "Z1";
			cdolDataBuf[2] = 0x00;
		} else {

			cdolDataBuf[2] = (byte) 0x80;
			HXPos.logcat("联机申请");
		}

		// Stored before the CDOL walk, so a CDOL that lists 95 picks up the final TVR.
		tlvICCardDataMap.put("95", TVR);
		for (i = 0; i < cdol.length;) {
			// A first tag byte whose low five bits are 1F means a two-byte tag; longer tags are
			// not handled by this walk.
			if ((cdol[i] & 0x1f) == 0x1f) {
				taglen = 2;
			} else {
				taglen = 1;
			}

			System.arraycopy(cdol, i, tag, 0, taglen);
			i += taglen;
			datalen = Util.UnB(cdol[i]);
			i++;

			data = tlvICCardDataMap.get(Util.BinToHex(tag, 0, taglen));
			// Each CDOL entry must exist in the map with exactly the requested length, otherwise
			// nothing is sent.
			if (data == null || data.length != datalen) {
				HXPos.logcat("缺少cdol数据" + Util.BinToHex(tag, 0, taglen) + "或长度错误");
				return -1;
			}

			HXPos.logcat("gen ac data=" + Util.B2Hex(data));
			System.arraycopy(data, 0, cdolDataBuf, cdolDataBufLen, data.length);
			cdolDataBufLen += data.length;

			totaldatalen += datalen;
		}
		// Lc is the sum of the CDOL lengths; for example 9F02 06, 9F03 06, 95 05 gives 17 (0x11)
		// and a 22-byte command.
		cdolDataBuf[4] = (byte) totaldatalen;

		// The card's answer comes back later through OnRecvGenAc1ResultData.
		HXPos.getObj().SendGenerateAC(cdolDataBuf, cdolDataBufLen);
		HXPos.logcat("Gen AC1:"
				+ Util.BinToHex(cdolDataBuf, 0, cdolDataBufLen));
		return 0;
	}

	/**
	 * 上线执行判断
	 * */
	public int OnLineProc() {

		// Performs no checks and always reports 0.
		return 0;
	}

	/**
	 * 解释返回的CVR
	 * */
	private void explainCVR(byte[] cvr) {
		// Logs only; expects four bytes with a leading length byte of 03 and changes no state.
		if (cvr[0] != 0x03 || cvr.length != 4) {
			HXPos.logcat("cvr格式错误");
			return;
		}

		// Bits 7-6 of byte 1 give the second GENERATE AC result and bits 5-4 the first. Example:
		// 0x90 gives 2 (no second GENERATE AC requested) and (0x90 & 0x30) >> 4 = 1 (TC).
		int res = cvr[1];
		res = (res >> 6) & 0x03;

		if (res == 0) {
			HXPos.logcat("第 2 个 GENERATE AC 返回 AAC ");
		} else if (res == 0x01) {
			HXPos.logcat("第 2 个 GENERATE AC 返回 TC ");
		} else if (res == 0x02) {
			HXPos.logcat("不请求第 2 个 GENERATE AC");
		} else {
			HXPos.logcat("RFU");
		}
		res = cvr[1];
		res &= (0x30);
		res >>= 4;
		if (res == 0) {
			HXPos.logcat("第 1 个 GENERATE AC 返回 AAC");
		} else if (res == 0x01) {
			HXPos.logcat("第 1 个 GENERATE AC 返回 TC ");
		} else if (res == 0x02) {
			HXPos.logcat("第 1 个 GENERATE AC 返回 ARQC ");
		} else {
			HXPos.logcat("错误,不能返回11");
		}
		if ((cvr[1] & 0x08) == 0x08) {
			HXPos.logcat("发卡行认证执行但失败 ");
		}

		if ((cvr[1] & 0x04) == 0x04) {
			HXPos.logcat("脱机 PIN 执行 ");
		}

		if ((cvr[1] & 0x02) == 0x02) {
			HXPos.logcat("脱机 PIN 认证失败 ");
		}

		if ((cvr[1] & 0x01) == 0x01) {
			HXPos.logcat("不能联机 ");
		}

		if ((cvr[2] & (0x80)) == 0x80) {
			HXPos.logcat("上次联机交易没有完成  ");
		}

		if ((cvr[2] & 0x40) == 0x40) {
			HXPos.logcat("PIN 锁定 ");
		}

		if ((cvr[2] & 0x20) == 0x20) {
			HXPos.logcat("超过频率检查 ");
		}

		if ((cvr[2] & 0x10) == 0x10) {
			HXPos.logcat("新卡 ");
		}

		if ((cvr[2] & 0x08) == 0x08) {
			HXPos.logcat("上次联机交易发卡行认证失败 ");
		}

		if ((cvr[2] & 0x04) == 0x04) {
			HXPos.logcat("联机授权后，发卡行认证没有执行 ");
		}

		if ((cvr[2] & 0x02) == 0x02) {
			HXPos.logcat("由于 PIN 锁卡片锁定应用 ");
		}

		if ((cvr[2] & 0x01) == 0x01) {
			HXPos.logcat("上次交易 SDA 失败交易拒绝  ");
		}

		if ((cvr[3] & 0x08) == 0x08) {
			HXPos.logcat("上次交易发卡行脚本处理失败指针 ");
		}

		if ((cvr[3] & 0x04) == 0x04) {
			HXPos.logcat("上次交易 DDA 失败交易拒绝 ");
		}

		if ((cvr[3] & 0x02) == 0x02) {
			HXPos.logcat("DDA 执行 ");
		}

		if ((cvr[3] & 0x01) == 0x01) {
			HXPos.logcat("RFU");
		}

	}

	/**
	 * Static fields shared by every transaction; atc, appEncData and cvr are overwritten in place,
	 * and appEncData is the same array stored as 9F26.
	 */
	public static class GenAcRetData {
		public static byte[] atc = new byte[2];
		public static byte[] appEncData = new byte[8];
		public static byte[] fkBankData;
		public static byte[] cvr = new byte[4];
	}

	/**
	 * Cryptogram type codes as used in P1 and the response's cryptogram byte: AAC 00, TC 40, ARQC
	 * 80.
	 */
	final static byte GEN_AC_AAC = (byte) 00;
	final static byte GEN_AC_TC = 0x40;
	final static byte GEN_AC_ARQC = (byte) 0x80;

	/**
	 * 加入GenAC返回数据
	 * 
	 * @param data
	 *            Gen Ac 返回原始数据
	 * */
	public void AddGenACReturnData(byte[] data) {

		// Response layout: byte 2 is the cryptogram type, bytes 3-4 the ATC, 5-12 the cryptogram,
		// and the rest the issuer application data; 9F27 is stored for every response.
		TSISet(TSIBit.CARD_RISK_CHECK_EXECUTED);

		byte[] temp = new byte[1];
		temp[0] = data[2];
		tlvICCardDataMap.put("9F27", temp);

		// ATC, 9F26 and 9F10 are stored only for an ARQC, so a TC or AAC response leaves whatever
		// an earlier ARQC put there.
		if (data[2] == GEN_AC_ARQC) {
			int pos = 3;
			System.arraycopy(data, pos, GenAcRetData.atc, 0, 2);
			HXPos.logcat("应用交易计数器(ATC):"
					+ Util.BinToHex(GenAcRetData.atc, 0, 2));
			pos += 2;

			System.arraycopy(data, pos, GenAcRetData.appEncData, 0, 8);
			HXPos.logcat("应用密文(AC):"
					+ Util.BinToHex(GenAcRetData.appEncData, 0, 8));
			pos += 8;
			tlvICCardDataMap.put("9F26",
					GenAcRetData.appEncData);

			int len = data.length - pos;
			GenAcRetData.fkBankData = new byte[len];
			System.arraycopy(data, pos, GenAcRetData.fkBankData, 0, len);
			HXPos.logcat("发卡行应用数据:"
					+ Util.BinToHex(GenAcRetData.fkBankData, 0, len));
			tlvICCardDataMap.put("9F10", GenAcRetData.fkBankData);

			// The CVR is taken from bytes 3 to 6 of the issuer application data, which therefore
			// needs at least 7 bytes.
			System.arraycopy(GenAcRetData.fkBankData, 3, GenAcRetData.cvr, 0, 4);
			HXPos.logcat("卡片验证结果:" + Util.BinToHex(GenAcRetData.cvr, 0, 4));

			if (SHOWLOG)
				explainCVR(GenAcRetData.cvr);
		}
	}

	/**
	 * 获得发送8583第55域数据，可以调用AddGenACReturnData后写入filed55
	 * 
	 * @return byte[] 55域原始数据
	 * */
	public byte[] makePBOC8583Field55() {
		// A required tag missing from both the card map and the AID parameters makes the result
		// null; optional tags are skipped when missing, and the order of both lists fixes the
		// order in the output.
		final String[] needTag = { "9F26", "9F27", "9F10", "9F37", "9F36", "95",
				"9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F03", "9F33" };
		final String[] optionTag = { "9F34", "9F35", "9F1E", "9F09", "9F41",
				"9F63" };

		byte[] tagDataBuf = new byte[1024];
		int pos = 0;

		// The AID is needed because any tag not read from the card falls back to the per-AID
		// downloaded parameters.
		byte[] aid = tlvICCardDataMap.get("4F");
		if (aid == null) {
			HXPos.logcat("没有卡片的aid数据");
			return null;
		}

		String[] tags;
		String ctag;
		byte[] data = null;
		for (int j = 0; j < 2; j++) {
			if (j == 0) {
				tags = needTag;
			} else {
				tags = optionTag;
			}
			for (int i = 0, cnt = tags.length; i < cnt; i++) {
				ctag = tags[i];
				data = tlvICCardDataMap.get(ctag);
				if (data == null) {
					data = PBOC_DownPara.getObj().getAIDTLV(aid, ctag);
					if (data == null && j == 0) {// 第2个循环找不到option没问题
						HXPos.logcat("没有找到" + ctag + "数据");
						return null;
					}
				}

				if (data != null) {
					System.arraycopy(Util.HexToBin(ctag), 0, tagDataBuf, pos,
							ctag.length() / 2);
					pos += ctag.length() / 2;
					// Lengths over 127 get an 81 prefix and one length byte, so a value may be at
					// most 255 bytes; for example, a 32-byte 9F10 encodes as 9F 10 20 followed by
					// the value.
					if (data.length > 0x7f) {
						tagDataBuf[pos++] = (byte) 0x81;
					}

					tagDataBuf[pos++] = (byte) data.length;
					System.arraycopy(data, 0, tagDataBuf, pos, data.length);
					pos += data.length;
				}
			}
		}

		byte[] res = new byte[pos];
		System.arraycopy(tagDataBuf, 0, res, 0, pos);

		// //////////////////////////////////////////////////////////////////////////
		HXPos.logcat("filed55=" + Util.B2Hex(res));

		return res;
	}

	/**
	 * 构造IC卡外部认证指令
	 * 
	 * @param tlvmap
	 *            交易记录map
	 * @return 外部认证指令: 00 82 00 00, 长度, 91标签数据
	 * */
	public byte[] makeExternalAuthCmd(Map<String, byte[]> tlvmap) {
		// Builds 00 82 00 00, then Lc, then the 91 value taken from the given map; a 10-byte 91
		// gives a 15-byte command with Lc 0x0A. Returns null when 91 is absent.
		byte[] d91 = tlvmap.get("91");
		if (d91 == null) {
			return null;
		}

		byte[] cmd = new byte[5 + d91.length];
		cmd[0] = 0x00;
		cmd[1] = (byte) 0x82;
		cmd[2] = 0x00;
		cmd[3] = 00;
		cmd[4] = (byte) d91.length;

		System.arraycopy(d91, 0, cmd, 5, d91.length);
		return cmd;
	}

	/**
	 * 设置终端参数
	 * */
	public void AddTermParam() {
		// Fixed terminal tags put into the map after init; 9F03 is six zero bytes, and 5F2A and
		// 9F1A share one array.
		tlvICCardDataMap.put("9F35", Util.HexToBin("22")); // 终端类型
		tlvICCardDataMap.put("9F33", Util.HexToBin("e0e1c8")); // "终端性能"
		tlvICCardDataMap.put("9F4E", "12345678901234567890".getBytes());// "商户名称"
		tlvICCardDataMap.put("9F03", new byte[6]);
		tlvICCardDataMap.put("5F2A", TermNatioinCode); // 交易货币代码
		tlvICCardDataMap.put("9F1A", TermNatioinCode);
		tlvICCardDataMap.put("9F1E", "77324007".getBytes());// 接口设备序列号

	}

	/**
	 * 终端运行时参数
	 * */
	public void AddTermRunTimePara() {
		// Formats the clock as digits and packs each digit pair into one BCD byte through
		// HexToBin, e.g. "123456" becomes 12 34 56.
		Date da = new Date();

		SimpleDateFormat df1 = new SimpleDateFormat("yyMMdd");
		tlvICCardDataMap.put("9A", Util.HexToBin(df1.format(da)));// 日期
		SimpleDateFormat df2 = new SimpleDateFormat("HHmmss");
		tlvICCardDataMap.put("9F21", Util.HexToBin(df2.format(da)));// 时间
		tlvICCardDataMap.put("9F34", Util.HexToBin("020300"));// 持卡人 验证结果
	}

	/**
	 * 构造GenAC的data值
	 * 
	 * @param cdolTag
	 *            cdol数据的标签，如"8D"
	 * @return 按cdol规则整合的gen ac数据
	 * */
	public byte[] makeCDOLData(String cdolTag) {
		// Walks the given CDOL like TermBehaviorAnalysis but returns only the concatenated data
		// without a command header, or null if any entry is missing or has the wrong length.
		byte[] data = null;

		byte[] cdol = tlvICCardDataMap.get(cdolTag);
		byte[] tag = new byte[3];

		int datalen = 0;
		int taglen = 0;
		int i = 0;
		byte[] cdolDataBuf = new byte[256];
		int cdolDataBufLen = 0;

		if (cdol == null) {
			HXPos.logcat("缺少风险管理数据对象列表数据1");
			return null;
		}

		// A first tag byte whose low five bits are 1F means a two-byte tag; the next byte is the
		// requested data length.
		for (i = 0; i < cdol.length;) {
			if ((cdol[i] & 0x1f) == 0x1f) {// 低5位为11111(0x1f)，代表有多字节
				taglen = 2;
			} else {
				taglen = 1;
			}

			System.arraycopy(cdol, i, tag, 0, taglen);
			i += taglen;
			datalen = Util.UnB(cdol[i]);
			i++;

			data = tlvICCardDataMap.get(Util.BinToHex(tag, 0, taglen));
			if (data == null || data.length != datalen) {
				HXPos.logcat("缺少cdol数据" + Util.BinToHex(tag, 0, taglen)
						+ "或长度错误");
				return null;
			}

			HXPos.logcat("gen ac " + Util.BinToHex(tag, 0, taglen) + " data="
					+ Util.B2Hex(data));
			System.arraycopy(data, 0, cdolDataBuf, cdolDataBufLen, data.length);
			cdolDataBufLen += data.length;
		}
		byte[] res = new byte[cdolDataBufLen];
		System.arraycopy(cdolDataBuf, 0, res, 0, cdolDataBufLen);

		return res;
	}

	/**
	 * 构造GEN AC2指令
	 * 
	 * @param fuc
	 *            指令P1参数
	 * @return 指令数据
	 * */
	public byte[] makeGenAC2(byte fuc) {
		// Uses CDOL2 (8D); the data must fit one Lc byte, and P1 comes from the caller, e.g. 0x40
		// for a TC.
		byte[] data = makeCDOLData("8D");
		if (data == null) {
			HXPos.logcat("make gen ac2 error");
			return null;
		}

		byte[] cmd = new byte[data.length + 5];

		System.arraycopy(Util.HexToBin("80AE8000"), 0, cmd, 0, 4);
		cmd[2] = fuc;
		cmd[4] = (byte) data.length;
		System.arraycopy(data, 0, cmd, 5, data.length);

		return cmd;
	}

	/**
	 * Feeds two fixed record packets and a short internal authentication packet, which runs the
	 * whole offline flow up to sending GENERATE AC.
	 */
	public void test() {
		AddICData(Util.HexToBin("00190101F900476F458408A000000333010101A539500A50424F432044454249548701019F38099F7A019F02065F2A025F2D027A689F1101019F120A50424F43204445424954BF0C059F4D020B0A004E704C5713622908328425428512D211122003601248130F9F1F3499622908328425428512D1561569999999991001005123456110101021111D00000000000D00000000000D0123456036012481300010700E9F610220209F6201005F20022020104D704B5A096229083284254285125F3401018E0C000000000000000002031F009F0D05D8609CA8009F0E0500100000009F0F05D8689CF8005F24032111295F280201569F0702FF005F250313112900B77081B49F4681B0F9712D6305804F2649F15C83A6F734CA9A4E5753878FCD89F32D79C23D6064D30C3C872CC9942E46F02F5C67858D4D9F894AB8FABBDF0A1E16FD1D42F86CCCEACE734D15BC23B2FBB9E615067F58BC98CD39F678D3C8CC8F923DA5FEF8032EE466052844510A97E21582EA8EC461A5732B2718EB8038A37F1484A5FD7B06157642BDB397DE2ED041B1C4360EDFDB9332C8040A44384EB845EE07E298EA228B5AA8FE4DB0AFC548D1B2800652D9DCCC54001D701B9F4701039F480AFF85DF5011A3814206939F49039F37049F4A018200B67081B39381B093EFC16746361921569FEF81D4804F91D2D28B85F8C128BAE145226F60BF6F"));
		AddICData(Util.HexToBin("00190000160206000000000001828550C6B5FCCFB9C111A2C288EB21B556C388C166710266B02B69A40277512DB57F24FF39A0DC874AB1155AFE9B4FC7EAEED2B01ECC3EDDE2D88F748E2B5501D79F704B76767FB6934AF4C4DE8B25A41085E9D148779F96E21B4A59206A5F12D37492F205AABE0F4BDB88E967656F930223FA0476C211B8E9F3D9B312A602821A36B31BB7891359C800B67081B39081B0809AD13A7E0C86E8328625035EE4EDAA76659B4C6F2A8545F19D18A13851CD4158E3E490220955AF32D4F0EB14D3B49951EBCEF083460AD0DBDA11739E2CF910E1616BA6C07BB0582B5B0C95D49CF0A292D234D8CD013448EC92234BB2C2D2B4BEB72D90D4590E5986D2E63527B884D241D7C64A4E2E24EDEF4909DD85AE865D4BC3AAF7806CA5A6FAF41DB8B667E66341D34F2BF65B506E7B170FBAC32C4AB75E2F5F06B808FE3C194DA616C5FE5352004270409F320103922480729CBEF1DE177C337DD4806BCE5AFA317AFC1F60B59813EF3981D805612CD91310AF1D8F01039F631003090000333530310000000000000000004E704C8C1B9F02069F03069F1A0295055F2A029A039C019F37049F21039F4E148D1A8A029F02069F03069F1A0295055F2A029A039C019F37049F21039F420201569F4401025F300202209F08020020000A70089F1401009F23010000249C01224F08A0000003330101019F"));
		AddInternalAuthData(Util.HexToBin("0000020001"));
	}
	
}
