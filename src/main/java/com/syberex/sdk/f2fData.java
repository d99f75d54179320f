/*
 * Reassembles a frame from demodulated bits that addbit receives one at a time, packing them least
 * significant bit first into rdata. After two bytes it reads the frame length, and after five it
 * checks the packet type. When 2 + length bytes have arrived it verifies the XOR sum and passes
 * the payload to HXPos, MutiPakProc and the HXPos handler. The static parseFlag carries the
 * outcome to f2fJGDecoder.decoder, which polls it after each step. init must run before each new
 * frame.
 */
package com.syberex.sdk;

import android.os.Message;

public class f2fData {
	private static boolean debug = false;
	private final int MAX_RDATA_LEN = 600;// 行解析缓存
	public byte[] rdata = new byte[MAX_RDATA_LEN];// 存放收到的字节
	/**
	 * Counts bits, not bytes: byte n is complete when rdatapos reaches 8*(n+1).
	 */
	int rdatapos = 0;// 当前收取到rdata的指针
	private int datalen;// 包中说明的数据长度
	private boolean databegin = false;

	/**
	 * Each byte is sign-extended to int before the XOR, so the result is zero exactly when the
	 * 8-bit XOR of the bytes is zero.
	 */
	int f2f_CalCrc(byte[] buf, int startpos, int len)// 校验和
	{
		int sum = 0;
		for (int i = startpos; i < startpos + len; i++)
			sum ^= buf[i];

		return sum;
	}

	private String GetFskDataHex() {
		// 减去开关标志和校验和字节
		int dlen = rdatapos / 8 - 3;
		if (dlen < 0)
			return "";

		byte[] da = new byte[dlen];
		System.arraycopy(rdata, 2, da, 0, dlen);
		return Util.BinToHex(da, 0, dlen);
	}

	private byte GetDataType() {
		return rdata[3];
	}

	/**
	 * datalen is not cleared here, so it is valid only once two bytes of the new frame have
	 * arrived.
	 */
	public void init() {
		databegin = true;
		rdatapos = 0;
		bitCounter = 0;
		totalbit=0;
		parseFlag = PARSE_GOING;
	}

	public int RecvDataLen() {
		// A completed frame has datalen >= 8, so at least 10 bytes, which keeps this from going
		// negative.
		return rdatapos / 8 - 10;
	}

	public byte[] RecvData() {
		// The payload starts at byte 4. For datalen 32 (34 bytes) this returns bytes 4..27.
		int len = rdatapos / 8 - 10;
		byte[] res = new byte[len];
		System.arraycopy(rdata, 4, res, 0, len);
		return res;
	}

	/**
	 * Static, so it is shared by every f2fData and read by f2fJGDecoder.decoder. It holds the
	 * specific error code, while addbit itself returns only PARSE_ERROR.
	 */
	public static int parseFlag;
	public final static int PARSE_OK = 0;
	public final static int PARSE_GOING = 1;
	public final static int PARSE_ERROR = 2;
	public final static int PARSE_DATA_ERROR = 3;
	public final static int PARSE_CRC_ERROR = 4;

	private int bitCounter = 0;
	private int paritySum = 0;// 奇偶校验位累加
	public static boolean debug2 = false;
	public static boolean debug3 = false;
	public int startFrom;
	int totalbit=0;

	// 起始位,8位数据位，一位校验位
	// 返回值表明是否处理完成
	public int addbit(int bit) {
		//前8个bit作为字节对齐，不解析
		if (startFrom == f2fJGDecoder.START_FROM_0X80){
			// totalbit is reset only by init, so this skip happens once per frame.
			totalbit++;
			if (totalbit<9)
			{
				return PARSE_GOING;
			}
		}
		
		// Each counted bit resets the shared flag, so a result left from the previous frame does
		// not survive.
		parseFlag = PARSE_GOING;

		if (rdatapos / 8 >= MAX_RDATA_LEN) {
			HXPos.dlog("voc", "rdatapos 溢出" + rdatapos);
			parseFlag = PARSE_DATA_ERROR;
			return PARSE_ERROR;
		}

		if (databegin) {
			// Only the first bit after init is a start bit and must be 0. bitCounter never returns
			// to 0, so later bits run in fixed 9-bit groups. A bad start bit returns PARSE_ERROR
			// but leaves parseFlag at PARSE_GOING.
			if (bitCounter == 0) {
				if (bit == 0) {
					bitCounter++;
					return PARSE_GOING;
				} else {
					if (debug)
						HXPos.info("奇偶校验错误");
					return PARSE_ERROR;
				}
			}

			paritySum += bit;

			// bitCounter 1..8 gives bpos 0..7 (data bits). 9 gives bpos 8, the parity bit, which
			// is summed but not checked. 10 begins the next byte.
			int bpos = (bitCounter - 1) % 9;
			bitCounter++;
			if (bpos == 8) {
				paritySum = 0;
			} else if (bpos >= 0 && bpos <= 7) {
				// 添加数据到rdata
				if (bit == 1) {
					// The clear branch matters because rdata is reused across frames without being
					// zeroed.
					rdata[rdatapos / 8] |= 1 << (rdatapos % 8);
				} else {
					rdata[rdatapos / 8] &= ~(1 << (rdatapos % 8));
				}

				rdatapos++;

				// 判断数据长度
				if (rdatapos == 2 * 8) {
					// Big-endian length with the top bit of the first byte ignored: bytes 0x80
					// 0x20 give 32, as do 0x00 0x20.
					if ((rdata[0] & 0x80) != 0) {
						datalen = (rdata[0] & 0x7F) * 256 + Util.UnB(rdata[1]);
					} else {
						datalen = Util.UnB(rdata[0]) * 256	+ Util.UnB(rdata[1]);
					}
					HXPos.info("数据长度:" + datalen);
					
					// The upper bound keeps 2 + datalen inside the 600-byte buffer.
					if (datalen >= 597 || datalen < 8) {
						HXPos.info("长度错误:" + datalen);
						parseFlag = PARSE_DATA_ERROR;
						return PARSE_ERROR;
					}
				}

				// At five bytes the type is known, so frames of any other type are rejected here
				// instead of after the full length.
				if (rdatapos == 5 * 8) {
					if (rdata[2] == 'D'
							&& (rdata[3] == 'D' || rdata[3] == 'T')) {
						// 收到发送数据的数据包
						HXPos.isDataWaveReceived = true;
						MutiPakProc.receivedDataType = rdata[2];
						MutiPakProc.receivedPakSeq = rdata[3];
					} else if (rdata[2] == 'S') {
						// 查询类数据包
						HXPos.isDataWaveReceived = true;
						MutiPakProc.receivedDataType = rdata[2];
						MutiPakProc.receivedPakSeq = rdata[3];
					} else {
						HXPos.dlog("voc", "vocdata type error");
						HXPos.info("数据类型不是D错误");
						parseFlag = PARSE_DATA_ERROR;
						return PARSE_ERROR;
					}
				}

				if (rdatapos % 8 == 0) {
					int pos1 = (rdatapos / 8) - 1;
					if (debug)
						HXPos.logcat(String.format("%d==>%x", rdatapos,
								rdata[pos1]));

					if (debug && rdata[pos1] == -1) {
						System.out.println("stop");
					}
				}

				// The frame is complete at the 2 length bytes plus datalen bytes. The XOR over all
				// of them, the length bytes included, must be zero.
				if (rdatapos == (2 + datalen) * 8) {
					// 判断校验和
					int sum = f2f_CalCrc(rdata, 0, datalen + 2);

					if (sum == 0 && datalen > 0
							&& rdatapos >= 40
					) {
						HXPos.logcat("recv:" + GetFskDataHex());

						if (GetDataType() == 'D'
								|| MutiPakProc.receivedDataType == 'S') {
							// 接收到一个数据包
							HXPos.recvSeqNo2 = Util.UnB(rdata[datalen - 3 - 2])
									+ Util.UnB(rdata[datalen - 3 - 1]) * 256;

							int sno = Util.UnB(rdata[datalen - 3])* 256 * 256 * 256
								+ Util.UnB(rdata[datalen - 2])* 256 * 256
								+ Util.UnB(rdata[datalen - 1])* 256
								+ Util.UnB(rdata[datalen]);

							HXPos.getObj().mFskDecode.rdatapos = rdatapos;
							// Mirrors the whole frame and its bit count into HXPos's mFskDecode
							// object.
							System.arraycopy(	rdata, 0,HXPos.getObj().mFskDecode.rdata, 0,	rdatapos / 8);

							if (datalen > 5 && rdata[5] == 0x0E) {
								HXPos.snNoRecved = true;
							}
							
							if (datalen>5 && rdata[5]==0x03&&rdata[6]==1)
							{
								HXPos.recvedSwipeCardAck=true;
							}

							// 'S' frames go into curRecvedVocData only and are not posted to the
							// handler.
							if (MutiPakProc.receivedDataType != 'S') {
								Message msg = new Message();
								msg.arg2 = RecvDataLen();
								msg.what = HXPos.MSG_RECV_STATUS_OK;
								msg.obj = RecvData();
								HXPos.mHnd.sendMessage(msg);
							}

							HXPos.curRecvedVocData = RecvData();
							HXPos.getObj().mFskDecode.recvData = 0;
						} else if (GetDataType() == 'T') {
							// 接收到一个数据包
							Message msg = new Message();
							msg.arg2 = RecvDataLen();
							msg.what = HXPos.MSG_RECV_STATUS_OK;
							msg.obj = RecvData();
							HXPos.mHnd.sendMessage(msg);
							HXPos.getObj().mFskDecode.recvData = 0;
						}
						parseFlag = PARSE_OK;
						return PARSE_OK;

					} else {
						if (debug)
						{
							HXPos.info("CRC错误");
						}

						parseFlag=PARSE_CRC_ERROR;
						return PARSE_ERROR;
					}
				}
			}
		}
		return PARSE_GOING;
	}
}
