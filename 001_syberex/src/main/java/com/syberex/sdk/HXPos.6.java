package com.syberex.sdk;

import android.os.Handler;
import android.os.Message;

import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.OnUpdatePBOCParaListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class HXPos {
    private static BigDataListener mbigDataEvent;
    public F2fde7 mFskDecode = new F2fde7();
    public boolean headPhonePluged = false;

    private static int commMode = 0;

    public static boolean resendFlag = false;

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
        java.util.Random random = new java.security.SecureRandom();
        byte[] prand = new byte[8];
        for (int i = 0; i < 8; i++) {
            prand[i] = (byte) (random.nextInt(255));
        }
        // Both leading index parts are 0; only workKeyIndex varies.
        byte keyPara = HXPos.makeKeyIndex(0, 0, workKeyIndex);
        return SendSwipeCard2((byte)timeoutSec, keyPara, prand, true,true, false, money, (byte)2, appenddata);
    }

    byte [] reSendSwipeCardCmd = new byte[512];
    int reSendSwipeCardCmdPos = 0;
	Handler hndSwipeCard = new Handler();
	Runnable runnableWaitSwipeCardAck = new Runnable() {
		@Override
		public void run() {
			// Nothing is done once the ack has arrived. While resendFlag shows data is being
			// received, the check is put off by 4 s; otherwise the saved command is resent once.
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
	public static boolean recvedSwipeCardAck = false;
    private byte[] int2byte(int iv)
    {
    	// The 8 hex digits are reversed into little-endian byte order, so 0x12345678 becomes 78 56
    	// 34 12.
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
    	if(startaddr.length != codesize.length) return -1;
    	byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 00;
		cmdbuf[pos++] = 54;
		// The segment count is one byte, and each segment takes 8 bytes after a 3-byte header in
		// the 512-byte buffer.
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
		// This always returns 0, whatever the send outcome.
		HXPos.getObj().SendCmd((byte) 107);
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
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 3;
		byte[] param = OpPara.NewSwipeCardOpParam(timeoutSec, keyPara, random, needCardMingWen, needValidDate, needConfirmKey, money, desMode, appenddata);
		if (param == null) {
			dlog("voc","参数错误");
			return -1;
		}
		System.arraycopy(param, 0, cmdbuf, pos, param.length);
		pos += param.length;
		// The ack flag is cleared before sending so that only an ack for this command sets it.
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
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 6;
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
    	// random may be null; otherwise it must be exactly 3 or 8 bytes long.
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
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 5;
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
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 48;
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
		byte[] cmdbuf = new byte[512];
		int pos = 0;
		cmdbuf[pos++] = 0;
		cmdbuf[pos++] = 53;
		cmdbuf[pos++] = (byte) saveSlot;
		cmdbuf[pos++] = (byte) paraType;
		// The length is two big-endian bytes, so 300 becomes 0x01 0x2C. The data must fit in the
		// 506 bytes left after the header.
		cmdbuf[pos++] = (byte) (para.length/256);
		cmdbuf[pos++] = (byte) (para.length%256);
		System.arraycopy(para, 0, cmdbuf, pos, para.length);
		pos += para.length;
		return SendPakWithOutConfirm(cmdbuf, pos);
	}

    private ArrayList<byte[]> PBOCCertOrAIDList = new ArrayList<byte[]>();
	private byte updatePBOCParaType;

	private  static boolean waitRecv(int waitMSec) {
		long start = System.currentTimeMillis();
		// This polls every 10 ms. It returns false when the headphone is unplugged, when a stop is
		// requested or after waitMSec, and true only once data has arrived.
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
	private static void sendFinish(int errcode) {
		Message msg = new Message();
		msg.what = 9;
		msg.arg1 = errcode;
		HXPos.getObj();
		mHnd.sendMessage(msg);
	}
	private static void pbocSendMsg(int errcode) {
		Message msg = new Message();
		msg.what = 11;
		msg.arg1 = errcode;
		HXPos.getObj();
		mHnd.sendMessage(msg);
	}
	private static int sendVCmd(byte []cmd) {
		// Byte 0 stays 0 and byte 1 carries command 49.
		byte[] cmdbuf = new byte[2+cmd.length];
		cmdbuf[1] = 49;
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
	private static  OnUpdatePBOCParaListener mUpdatePBOCCertListener;
	/**
	 * 发送准备好的证书
	 * @param type 31：公钥证书，其他：银行参数
	 */
	public void UpdatePBOCPara(byte type, OnUpdatePBOCParaListener evt) {
		mUpdatePBOCCertListener = evt;
		// An empty list reports code 32 and starts no thread.
		if(PBOCCertOrAIDList == null) {
			pbocSendMsg(32);
			return;
		}
		if(PBOCCertOrAIDList.size() == 0) {
			pbocSendMsg(32);
			return;
		}
		updatePBOCParaType = type;
		new Thread() {
			@Override
			public void run() {
				// Two attempts are made; mismatched replies use up an attempt, and if both run out
				// the result is reported as finish code 5.
				for(int i=0;i<2;i++) {
					dlog("BIGDATA", "发送保存证书指令，等待"+(PBOCCertOrAIDList.size()*300+3000) +"毫秒");
					int sno = 0;
					if(updatePBOCParaType == 31) {
						sno = sendVCmd("4".getBytes());
					}
					else {
						sno = sendVCmd("5".getBytes());
					}
					// The wait grows with the list size, so 5 entries wait 4500 ms.
					if(waitRecv(PBOCCertOrAIDList.size()*300+3000)) {
						byte[] rdata = getObj().getReceivedData();
						PosData res = Parse(rdata);
						if(res.cmdType != 49)  continue;
						if(sno != getObj().getRecvSeqNo()) continue;
						if(res.result == 0) {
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
		mbigDataEvent = evt;
		int pos = 0;
		int bufsize = 0;
		for(byte[] ele : PBOCCertOrAIDList) {
			bufsize += ele.length+2;
		}
		byte[] buf = new byte[bufsize];
		for(byte[] ele : PBOCCertOrAIDList) {
			// Each entry is prefixed with its two-byte big-endian length.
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
		byte[] temp = new byte[bankData.length+1];
		temp[0] = 2;
		System.arraycopy(bankData, 0, temp, 1, bankData.length);
		PBOCCertOrAIDList.add(temp);
	}
	public int BigBufGetTotaoPakCnt() {
		return bigBufPakCnt;
	}
	public int BigBufGetProgress() {
		return bigBufPakSeq;
	}
	public int BigBufGetSendStatus() {
		return bigBufSendSucc;
	}
	public void BigBufStop() {
		stopSendBigBuf = true;
	}
	//中止大数据发送
	private static boolean stopSendBigBuf = false;
	private byte[] bigBuf;
	private int bigBufPakSeq;
	private int bigBufPakCnt;
	private int bigBufSendSucc;
	private byte[] bigDataCRC = new byte[8];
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
		bigBuf = buf;
		bigBufType = type;
		// This is a ceiling division, so 700 bytes makes 3 packets of 304, 304 and 92 bytes.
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
				int temp = new Random().nextInt(99999999);
				// These ASCII digits must match bigDataId in the status reply, which ties that
				// reply to this transfer.
				byte[] id = String.format("%08d", temp).getBytes();
				int i = 0;
				boolean confirmSend = false;
				for(i=0;i<3;i++) {	//无响应但不一定是失败，可能是响应包丢失，最多3次
					if(!getObj().headPhonePluged) return;
					Log3("BIGDATA", "请求大数据发送");
					// The request reads "1", then a 6-digit length, the 8-digit id, a 3-digit
					// block size and a 1-digit type; 700 bytes with id 12345678 and type 2 gives
					// "1000700123456783042".
					int sno = sendVCmd(String.format("1%06d%08d%03d%01d", bigBuf.length, temp, blockSize, bigBufType).getBytes());
					if(waitRecv(5000)) {
						byte[] rdata = getObj().getReceivedData();
						PosData res = Parse(rdata);
						// Replies with another command type or sequence number are skipped and the
						// request is sent again. Any matched result other than 1 is a refusal and
						// ends the transfer.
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
				// The checksum starts from zero on every transfer, before the first packet is
				// folded in.
				for(i=0;i<8;i++) bigDataCRC[i] = 0;
				if(bigBuf.length % blockSize == 0) {
					blockCnt = bigBuf.length / blockSize;
				}
				else {
					blockCnt = bigBuf.length/blockSize+1;
				}
				for(i=0;i<blockCnt;i++) {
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
				for(int j=0;j<retryCnt;j++) {
					if(!getObj().headPhonePluged) return;
					int sno = sendVCmd(Util.HexToBin("33"));
					if(waitRecv(5000)) {
						//主线程让停止同步，避免后续处理
						if(stopSendBigBuf) return;
						byte[] rdata = getObj().getReceivedData();
						PosData res = Parse(rdata);
						int rsno = getObj().getRecvSeqNo();
						if(res.cmdType != 49)  continue;
						if(sno != rsno)  continue;
						if(res.result != 0)  continue;
						if(!Arrays.equals(res.bigDataId, id)) continue;
						if(res.result != 0) continue;
						if(res.MissPakNo != null) {
							int needCFCnt = 0;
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
							// The checksum is compared only once the bitmap shows no missing
							// packets; after resending, the loop asks for status again.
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
				bigBufSendSucc = BIG_DATA_SENDFAIL;
				Log3("BIGDATA", "重发3次失败");
			}
			int sendVCmd(byte []cmd) {
				byte[] cmdbuf = new byte[2+cmd.length];
				cmdbuf[1] = 49;
				System.arraycopy(cmd, 0, cmdbuf, 2, cmd.length);
				return HXPos.getObj().SendRawCmd(cmdbuf);
			}
			/*
			 * 按8字节分组异或计算数据包校验
			 */
		    void calBigDataCRC(byte [] crc, byte[] inputbuf,  int start, int len) {
	    		// Every packet starts at a multiple of 304, which is divisible by 8, so crc[i]
	    		// always collects the bytes whose buffer offset modulo 8 equals i. Padding bytes
	    		// past len leave the result unchanged.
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
			void sendPak(int pakNo, boolean resend) {
				int tosendSize = blockSize;
				// Only the last packet can be shorter than blockSize.
				if((pakNo+1)*blockSize > bigBuf.length) {
					tosendSize = bigBuf.length - pakNo*blockSize;
				}
				byte [] tosendbuf = new byte[5+tosendSize];
				tosendbuf[0] = 0x32;
				// The packet header is 0x32, then the packet number and the payload size, each as
				// two big-endian bytes.
				tosendbuf[1] = (byte) (pakNo/256);
				tosendbuf[2] = (byte) (pakNo%256);
				tosendbuf[3] = (byte) (tosendSize/256);
				tosendbuf[4] = (byte) (tosendSize%256);
				System.arraycopy(bigBuf, pakNo*blockSize, tosendbuf, 5, tosendSize);
				// The checksum is folded in only on the first send of each packet, because XOR-ing
				// a resent packet again would cancel its bytes out.
				if(!resend) calBigDataCRC(bigDataCRC, bigBuf, pakNo*blockSize, tosendSize);
				sendVCmd(tosendbuf);
				try {
					long waitMSec = getObj().getSendVocMSecDur();
					// Each packet waits for the sound playback time plus 1000 ms in mode 0, or a
					// flat 600 ms otherwise.
					if(commMode == 0) {	//FSK模式多等待1000毫秒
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
				msg.what = 10;
				msg.arg1 = cno;
				msg.arg2 = tcnt;
		    	HXPos.getObj();
				mHnd.sendMessage(msg);
			}
		}.start();
		return 0;
	}
}
