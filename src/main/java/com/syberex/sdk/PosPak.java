/*
 * Builds ISO8583 request messages for the terminal: parameter and key download, download end,
 * echo, sign-in, purchase and balance query. Every builder stamps fields 41 and 42 from PosPara,
 * and most take the batch number pici or the serial f11 from the TPos singleton. The purchase and
 * balance builders also get a MAC for the message. They send the MAC input through HXPos and then
 * poll BlueConn's shared dataReceived flag for up to 10 seconds, so the calling thread is blocked
 * until the reply arrives or the wait times out. desCD encrypts part of a track buffer in place
 * with the track key held by TPos.
 */
package com.syberex.sdk;

// pos请求包组包
public class PosPak {
	// pos参数表下载请求包
	static ISO8583 posMakePosParaQuery(byte[] type, int recvedParaCnt) {
		ISO8583 p = new ISO8583();
		p.msgType[0] = 8;
		p.msgType[1] = 32;
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		p.AddBitMap(60);
		p.AddBCDLen(11, 2);
		// 00xyy
		// x,消息类型 1-参数下载需求 2-参数下载结束
		// yy,消息类型 : 01-公钥
		p.AddBCDData("00".getBytes());
		// The batch number goes in as raw bytes, between the two BCD-packed parts of field 60.
		p.AddBin(TPos.getObj().pici);
		p.AddBCDData(type);
		p.AddBitMap(62);
		p.AddBCDLen(3, 2);
		// Field 62 is "1" followed by the received count as two digits, so a count of 5 gives
		// "105".
		p.AddBin(String.format("1%02d", recvedParaCnt).getBytes());
		return p;
	}

	// pos下载参数结束
	static ISO8583 posMakeDownLoadFinish(byte[] type) {
		// Field 60 has the same layout as the query, but there is no field 62 and the second
		// message-type byte is 0.
		ISO8583 p = new ISO8583();
		p.msgType[0] = 8;
		p.msgType[1] = 0;
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		p.AddBitMap(60);
		p.AddBCDLen(11, 2);
		// 00xyy
		// x,消息类型 1-参数下载需求 2-参数下载结束
		// yy,消息类型 : 01-公钥
		p.AddBCDData("00".getBytes());
		p.AddBin(TPos.getObj().pici);
		p.AddBCDData(type);
		return p;
	}

	// 产生下载证书请求包,第一包起用9f06
	static ISO8583 posMakeDownLoadCert(PBOC_TLV t9f06, PBOC_TLV t9f22) {
		ISO8583 p = new ISO8583();
		p.msgType[0] = 8;
		p.msgType[1] = 0;
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		p.AddBitMap(60);
		p.AddBCDLen(11, 2);
		// 00xyy
		// x,消息类型 1-参数下载需求 2-参数下载结束
		// yy,消息类型 : 01-公钥
		p.AddBCDData("00".getBytes());
		p.AddBin(TPos.getObj().pici);
		p.AddBCDData("3700".getBytes());
		byte[] t9f06Buf = t9f06.getTLVBuffer();
		byte[] t9f22Buf = t9f22.getTLVBuffer();
		// Field 62 is the 9F06 TLV directly followed by the 9F22 TLV. With a 2-byte tag, a 1-byte
		// length and a 5-byte value, each TLV is 8 bytes and the prefix becomes 16.
		byte[] f62 = new byte[t9f06Buf.length + t9f22Buf.length];
		System.arraycopy(t9f06Buf, 0, f62, 0, t9f06Buf.length);
		System.arraycopy(t9f22Buf, 0, f62, t9f06Buf.length, t9f22Buf.length);
		p.AddBitMap(62);
		p.AddBCDLen(f62.length, 2);
		p.AddBin(f62);

		return p;
	}

	static ISO8583 posMakeEcho() {
		ISO8583 p = new ISO8583();
		p.msgType[0] = 8;
		p.msgType[1] = 32;
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		p.AddBitMap(60);

		// Field 60 is built here as one text string, with the hex form of pici between "00" and
		// "301", and is then BCD-packed under a declared length of 11.
		byte[] f60 = new StringBuilder("00")
				.append(Util.B2Hex(TPos.getObj().pici)).append("301").toString()
				.getBytes();
		p.AddBCDLen(11, 2);
		p.AddBCDData(f60);
		return p;
	}

	// 产生下载AID参数请求包,第一包起用9f06
	static ISO8583 posMakeDownLoadAIDPara(PBOC_TLV t9f06) {
		ISO8583 p = new ISO8583();
		p.msgType[0] = 8;
		p.msgType[1] = 0;
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		p.AddBitMap(60);
		p.AddBCDLen(11, 2);
		// 00xyy
		// x,消息类型 1-参数下载需求 2-参数下载结束
		// yy,消息类型 : 01-公钥
		p.AddBCDData("00".getBytes());
		p.AddBin(TPos.getObj().pici);
		p.AddBCDData("3800".getBytes());
		// Field 62 carries only the 9F06 TLV, with its full encoded size as the length prefix.
		byte[] t9f06Buf = t9f06.getTLVBuffer();
		p.AddBitMap(62);
		p.AddBCDLen(t9f06Buf.length, 2);
		p.AddBin(t9f06Buf);
		return p;
	}

	// 产生消费请求包
	static ISO8583 posMakePBOCXiaoFei(byte[] mainAcct, String posEntryMode,
			byte[] card2, byte[] card3, byte[] pinDesblock, byte[] money,
			byte[] field55, byte[] cardSeqNo, byte[] cardValidDate){
		ISO8583 p = new ISO8583();
		p.msgType[0] = 2;// 消费
		p.msgType[1] = 0;
		// 主账号
		if (mainAcct != null) {
			p.AddBitMap(2);
			// The account bytes pass through PBOCUtil.delBCDRightF2Hex first, and the 1-byte
			// length prefix is the length of that result.
			byte[] f2 = PBOCUtil.delBCDRightF2Hex(mainAcct);
			p.AddBCDLen(f2.length, 1);
			p.AddBCDData(f2);
		}
		// 交易类型
		p.AddGDBcd(3, "000000");
		// 交易额
		p.AddGDBin(4, money);
		// 流水号
		p.AddGDBcd(11, String.format("%06d",TPos.getObj().f11));
		if (cardValidDate != null) {
			// Only the first two bytes (YYMM) are sent. A shorter array aborts the build and
			// returns null.
			if (cardValidDate.length < 2){
				HXPos.logcat("14域错误");
				return null;
			}
			byte[] t=new byte[2];
			System.arraycopy(cardValidDate, 0, t, 0, 2);
			p.AddGDBin(14, t);// 有效期(YYMM)
		}
		// 输入方式
		p.AddGDBcd(22, posEntryMode);
		// pos卡序号
		if (cardSeqNo != null){
			p.AddBitMap(23);
			// A one-byte sequence number is preceded by the byte from hex "00" so that field 23
			// carries two bytes.
			if (cardSeqNo.length == 1)
				p.AddBin(Util.HexToBin("00"));
			p.AddBin(cardSeqNo);
		}
		// 服务点条件代码
		p.AddGDBcd(25, "00");
		// 服务点PIN获取码
		p.AddGDBcd(26, "12");
		// 二磁道
		if (card2 != null) {
			// The first byte is the track length and the rest is the track data. Java bytes are
			// signed, so a first byte of 0x80 or above reads as negative and, like zero, omits
			// field 35. For example {37, ...} gives prefix 37 followed by the remaining bytes.
			int cdlen = card2[0];
			if (cdlen > 0) {
				p.AddBitMap(35);
				p.AddBCDLen(cdlen, 1);
				byte[] c2 = new byte[card2.length - 1];
				System.arraycopy(card2, 1, c2, 0, c2.length);
				p.AddBin(c2);
			}
		}
		// 增加三磁道数据域处理
		if (card3 != null) {
			int cdlen = card3[0];
			if (cdlen > 0) {
				p.AddBitMap(36);
				// Track 3 uses a 2-byte length prefix, where track 2 uses 1 byte.
				p.AddBCDLen(cdlen, 2);
				byte[] c3 = new byte[card3.length - 1];
				System.arraycopy(card3, 1, c3, 0, c3.length);
				p.AddBin(c3);
			}
		}

		// 终端号
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		// 商户号
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		// 交易货币代码
		p.AddGDBin(49, "156".getBytes());
		// pin
		if (pinDesblock != null)
			if (pinDesblock.length == 8)
				p.AddGDBin(52, pinDesblock);
		// 安全信息控制
		p.AddGDBcd(53, "2610000000000000");
		// ic卡数据域
		if(field55!=null){
			p.AddBitMap(55);
			p.AddBCDLen(field55.length, 2);
			p.AddBin(field55);		
		}
		// 保留域
		p.AddBitMap(60);
		// The field 60 content comes from TPos and is written as raw bytes.
		byte[] f60 = TPos.getObj().makeXiaoFeiField60();
		p.AddBCDLen(14, 2);
		p.AddBin(f60);
		// 报文鉴别码
		p.AddBitMap(64);
		// 计算mac
		byte[] macbuf = new byte[p.GetBuf().length - 13];
		System.arraycopy(p.GetBuf(), 13, macbuf, 0, macbuf.length);
		HXPos.dlog("POS","请求pos计算mac");
		// 计算mac
		BlueConn.getObj().dataReceived = false;
		HXPos.getObj().SendCalMac(HXPos.makeKeyIndex(2, 0, 2),
				DESede.MacBufPad8(macbuf, 0, macbuf.length));
		long start = System.currentTimeMillis();
		long now;
		byte[] res = null;
		HXPos.PosData ResultData = null;
		byte[] rdata=null;
		for (;;) {
			now = System.currentTimeMillis();
			// The loop polls without sleeping. After 10000 ms it returns null, and the caller gets
			// no message.
			if ((now - start) > 10000) {
				HXPos.logcat("获取mac返回值超时");
				return null;
			}
			if (BlueConn.getObj().dataReceived == true) {
				rdata = BlueConn.getObj().getRecvData();
				HXPos.dlog("POS","recved:"+Util.B2Hex(rdata));
				// A reply counts only when its second byte is 0x16 and HXPos.Parse returns
				// non-null. Any other reply leaves the loop polling.
				if (rdata[1] == (byte) 0x16){
					ResultData = HXPos.Parse(rdata);
					if(ResultData!=null){
						// The returned mac2 becomes the field 64 data. The message is complete
						// only on this return path.
						p.AddBin(ResultData.mac2);
						return p;
					}		
				}
			}
		}
	}

	// 签到请求包
	static ISO8583 posMakeQianDao(String op,String f60_3) {
		ISO8583 p = new ISO8583();
		// 流水号
		p.AddGDBcd(11, String.format("%06d",TPos.getObj().f11));
		HXPos.logcat("流水号:"+TPos.getObj().f11);
		// 消息类型 0x0800 签到 0x0820 心跳
		p.msgType[0] = 8;
		// 交易 00-签到； 0x31-签退 看自己的交易情况
		p.msgType[1] = 0;
		// 终端号
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		// 商户号
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		// 管理信息域
		p.AddBitMap(60);
		// Field 60 is "00000012" followed by f60_3, BCD-packed under a declared length of 11.
		byte[] f60 = new StringBuilder("00000012").append(f60_3).toString()
				.getBytes();
		p.AddBCDLen(11, 2);
		p.AddBCDData(f60);
		// 保留使用
		p.AddBitMap(63);
		// Field 63 holds op's bytes, and op.length() is used as the 2-byte length prefix.
		p.AddBCDLen(op.length(), 2);
		p.AddBin(op.getBytes());
		return p;
	}

	// 给3des运算后的二磁道加密
	static void desCD(byte[] buf, int endpos) {
		// 此时buf长度应该为 buf.length> 8
		if (buf.length < 8) {
			HXPos.logcat("磁道2长度不足8字节");
			return;
		}
		// The 8 bytes that end one byte before endpos are replaced in place by their 3DES
		// encryption under trkKey. With endpos 20, bytes 11 to 18 are changed.
		byte[] enpart = new byte[8];
		System.arraycopy(buf, endpos - 9, enpart, 0, 8);
		byte[] endata = DESede.encrypt3(enpart, TPos.getObj().trkKey);
		System.arraycopy(endata, 0, buf, endpos - 9, 8);
	}

	// 查询产生请求包
	// mainAcct 主账号
	// posEntryMode 输入方式
	// card2 磁道2
	// card3 磁道3
	// field55 IC卡数据域
	/*
	 * pinDesblock pin加密块
	 * cardValidDate 有效期
	 * cardSeqNo pos卡序号
	 */
	static ISO8583 posMakeYuE(byte[] mainAcct, String posEntryMode,
			byte[] card2, byte[] card3, byte[] field55, byte[] pinDesblock,
			byte[] cardValidDate, byte[] cardSeqNo) {// 产生余额查询
		ISO8583 p = new ISO8583();
		p.msgType[0] = 2;// 余额查询0x0200
		p.msgType[1] = 0;
		// 处理主账号域
		if (mainAcct != null) {
			p.AddBitMap(2);
			byte[] f2 = PBOCUtil.delBCDRightF2Hex(mainAcct);
			p.AddBCDLen(f2.length, 1);
			p.AddBCDData(f2);
		}
		// 处理交易类型
		p.AddGDBcd(3, "310000");
		// 流水号
		p.AddGDBcd(11, String.format("%06d",TPos.getObj().f11));
		// 处理14域 // 有效期(YYMM)
		if (cardValidDate != null) {
			if (cardValidDate.length < 2) {
				HXPos.logcat("14域错误");
				return null;
			}
			byte[] t = new byte[2];
			System.arraycopy(cardValidDate, 0, t, 0, 2);
			p.AddGDBin(14, t);
		}
		// 服务点方式码
		p.AddGDBcd(22, posEntryMode);
		// pos卡序号
		if (cardSeqNo != null) {
			// A one-byte sequence number becomes the low byte after a zero high byte, and two
			// bytes go in as they are. Any other length omits field 23.
			if (cardSeqNo.length == 1) {
				byte[] t = new byte[2];
				t[1] = cardSeqNo[0];
				p.AddGDBin(23, t);
			} else if (cardSeqNo.length == 2)
				p.AddGDBin(23, cardSeqNo);
		}
		// 服务点条件代码
		p.AddGDBcd(25, "00");
		// 服务点pin获取码
		p.AddGDBcd(26, "12");
		// 二磁道
		if (card2 != null) {
			int cdlen = card2[0];
			if (cdlen > 0) {
				p.AddBitMap(35);
				p.AddBCDLen(cdlen, 1);
				byte[] c2 = new byte[card2.length - 1];
				System.arraycopy(card2, 1, c2, 0, c2.length);
				p.AddBin(c2);
			}
		}
		// 处理3磁道
		if (card3 != null) {
			int cdlen = card3[0];
			if (cdlen > 0) {
				p.AddBitMap(36);
				p.AddBCDLen(cdlen, 2);
				byte[] c3 = new byte[card3.length - 1];
				System.arraycopy(card3, 1, c3, 0, c3.length);
				p.AddBin(c3);
			}
		}

		// 处理终端号
		p.AddGDBin(41, PosPara.TermNo.getBytes());
		// 处理商户号
		p.AddGDBin(42, PosPara.MerchNo.getBytes());
		// 交易币种
		p.AddGDBin(49, "156".getBytes());
		// 处理pin块
		if (pinDesblock != null)
			if (pinDesblock.length == 8)
				p.AddGDBin(52, pinDesblock);
		// 安全信息控制
		p.AddGDBcd(53, "2610000000000000");
		// 55域

		if(field55!=null){
			p.AddBitMap(55);
			p.AddBCDLen(field55.length, 2);
			p.AddBin(field55);			
		}
		// 处理保留域
		p.AddBitMap(60);
		// Unlike the purchase builder, this field 60 is BCD-packed with its own length as the
		// prefix.
		byte[] f60 = TPos.getObj().makeYuEField60();
		p.AddBCDLen(f60.length, 2);
		p.AddBCDData(f60);
		// 报文鉴别码
		p.AddBitMap(64);
		// 计算mac
		byte[] macbuf = new byte[p.GetBuf().length - 13];
		// The MAC input is built the same way as for a purchase: every byte after the first 13,
		// taken once bit 64 is marked.
		System.arraycopy(p.GetBuf(), 13, macbuf, 0, macbuf.length);
		// 计算mac
		BlueConn.getObj().dataReceived = false;

		HXPos.getObj().SendCalMac(HXPos.makeKeyIndex(2, 0, 2),
				DESede.MacBufPad8(macbuf, 0, macbuf.length));
		long start = System.currentTimeMillis();
		long now;
		byte[] res = null;
		for (;;) {
			now = System.currentTimeMillis();
			// There is the same 10-second busy-wait, and a timeout returns null.
			if ((now - start) > 10000) {
				HXPos.logcat("获取mac返回值超时");
				return null;
			}
			if (BlueConn.getObj().dataReceived == true) {
				byte[] rdata = BlueConn.getObj().getRecvData();
				if (rdata[1] == (byte) 0x16) {
					HXPos.PosData ResultData = HXPos.getObj().Parse(rdata);
					if (ResultData != null) {
						HXPos.logcat("res=" + Util.B2Hex(ResultData.mac2));
						// mac2 is appended as the field 64 data, and only then is the message
						// returned.
						p.AddBin(ResultData.mac2);
						return p;
					}
				}
			}
		}
	}
}
