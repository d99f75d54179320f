package com.syberex.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// pboc公用函数类
public class PBOCUtil {
	// 解析tag后的长度域,结果存入tlv.len和tlv.iLen
	static boolean getTagLen(byte[] buf, int pos, PBOC_TLV tlv) {
		// Accepts the short form (one byte, 0..127) and the long forms 0x81, 0x82, 0x83; 0x80 and
		// 0x84 or above return false. tlv.len keeps the raw length bytes, e.g. 82 01 00 gives a
		// 3-byte len and iLen 256.
		int bCnt = 0;
		if (pos < 0 || pos >= buf.length)
			return false;
		// 需要取值域
		if ((buf[pos] & 0x80) == 0) {
			tlv.len = new byte[1];
			if (pos + tlv.len.length > buf.length)
				return false;
			tlv.len[0] = buf[pos];
			// The high bit is clear here, so the signed cast gives 0..127.
			tlv.iLen = (int) buf[pos];
		} else {
			bCnt = (buf[pos] & 0x7f);
			if (bCnt == 1) {
				// 值域长度为1个字节
				tlv.len = new byte[2];
				if (pos + tlv.len.length > buf.length)
					return false;
				tlv.iLen = Util.UnB(buf[pos + 1]);
				System.arraycopy(buf, pos, tlv.len, 0, 2);
			} else if (bCnt == 2) {
				tlv.len = new byte[3];
				if (pos + tlv.len.length > buf.length)
					return false;
				tlv.iLen = Util.UnB(buf[pos + 1]) * 0x100
						+ Util.UnB(buf[pos + 2]);
				System.arraycopy(buf, pos, tlv.len, 0, 3);
			} else if (bCnt == 3) {
				tlv.len = new byte[4];
				if (pos + tlv.len.length > buf.length)
					return false;
				tlv.iLen = Util.UnB(buf[pos + 1]) * 0x10000
						+ Util.UnB(buf[pos + 2]) * 0x100
						+ Util.UnB(buf[pos + 3]);
				System.arraycopy(buf, pos, tlv.len, 0, 4);
			} else
				return false;
		}
		return true;
	}
	/*解析tlv到map */
	public static boolean parse2Map(byte[] buf,int start,Map<String,byte[]>map){
		// The map is filled only after the whole buffer parses, so a failure leaves it untouched.
		// Keys are not upper-cased here, unlike parse2, and a repeated tag overwrites the earlier
		// value.
		List<PBOC_TLV> list=new ArrayList<PBOC_TLV>();
		if(parse(buf,start,list)){
			for(PBOC_TLV ele:list)
				map.put(Util.B2Hex(ele.tag),ele.data);
			return true;
		}else
			return false;
	}
	// 直接解析tlv到表中
	public static boolean parse2(byte[] buf, int start, Map<String,byte[]> list) {
		// Primitive elements go into the map under their upper-case hex tag, and a repeated tag
		// overwrites the earlier one. Entries put before a failure stay in the map. Input with
		// start == buf.length returns true with nothing added.
		int pos = start;
		final int st_idxaterFirst = 20;
		final int st_d1f1_new = 30;
		final int st_bianqian = 40;
		int state = st_idxaterFirst;
		PBOC_TLV tlv = new PBOC_TLV();
		int tagBytes = 0;
		if (buf == null)
			return false;
		for (;;) {
			if (pos > buf.length)
				return false;
			if (pos == buf.length)
				break;
			switch (state) {
			// This state only classifies the first tag byte and leaves pos unchanged; the next
			// state consumes the tag.
			case st_idxaterFirst:
				// 取出标签域
				if ((buf[pos] & 0x1f) == 0x1f) {
					// 如果标签的字节数识别错误,此时可能导致异常
					tagBytes = 2;
				} else
					tagBytes = 1;
				// 下一个tag或结束
				if ((buf[pos] & 0x20) == 0) {
					state = st_d1f1_new;
                    continue;
				} else {
					state = st_bianqian;
					continue;
				}	
			case st_d1f1_new:
				tlv.tag = new byte[tagBytes];
				if (pos + tagBytes > buf.length)
					return false;			
				System.arraycopy(buf, pos, tlv.tag, 0, tagBytes);	
				
				pos += tagBytes;			
				if (!getTagLen(buf, pos, tlv))
					return false;			
				pos += tlv.len.length;			
				tlv.data = new byte[tlv.iLen];
				if (pos + tlv.iLen > buf.length)
					return false;			
				System.arraycopy(buf, pos, tlv.data, 0, tlv.iLen);		
				pos += tlv.iLen;				
				// Each put stores a freshly allocated data array, so reusing tlv does not alter
				// earlier entries.
				list.put(Util.B2Hex(tlv.tag).toUpperCase(), (byte[]) tlv.data);
				if (PBOC.SHOWLOG)
					tlv.show();	
				state = st_idxaterFirst;
				break;
			case st_bianqian:
				pos += tagBytes;
				if (!getTagLen(buf, pos, tlv))
					return false;
				// A constructed tag is accepted only when its length runs exactly to the end of
				// the buffer. Parsing then continues with its contents, so it can only wrap
				// everything that follows.
				if ((tlv.iLen != buf.length - pos - tlv.len.length))
					return false;
				pos += tlv.len.length;
				state = st_idxaterFirst;
				break;
			}
		}
		return true;
	}
	// 解析TLV到列表中
	public static boolean parse(byte[] buf, int start, List<PBOC_TLV> list) {
		// Same walk as parse2, but each element is kept in order as its own PBOC_TLV and any
		// constructed tag fails. Elements added before a failure remain in list.
		int pos = start;
		final int st_idxaterFirst = 20;
		final int st_d1f1_new = 30;
		int state = st_idxaterFirst;
		int tagBytes = 0;
		if (buf == null)
			return false;
		for (;;) {
			if (pos > buf.length)
				return false;
			if (pos == buf.length)
				break;
			switch (state) {
			case st_idxaterFirst:
				// 取出标签域
				if ((buf[pos] & 0x1f) == 0x1f) {
					// 如果标签的字节数识别错误,此时可能导致异常
					tagBytes = 2;
				} else
					tagBytes = 1;
				// 下一个tag或结束
				if ((buf[pos] & 0x20) == 0) {
					state = st_d1f1_new;
				} else {
					// 不支持结构化标签
					return false;
				}
				break;
			case st_d1f1_new:
                // A new object per element, because the list holds the references.
                PBOC_TLV tlv = new PBOC_TLV();
				tlv.tag = new byte[tagBytes];
				if (pos + tagBytes > buf.length)
					return false;
				System.arraycopy(buf, pos, tlv.tag, 0, tagBytes);
				pos += tagBytes;
				if (!getTagLen(buf, pos, tlv))
					return false;
				pos += tlv.len.length;
				tlv.data = new byte[tlv.iLen];
				if (pos + tlv.iLen > buf.length)
					return false;
				System.arraycopy(buf, pos, tlv.data, 0, tlv.iLen);
				pos += tlv.iLen;
				list.add(tlv);
				state = st_idxaterFirst;
				break;
			}
		}
		return true;
	}
	//去F2
	public static byte[] delBCDRightF2Hex(byte[] originAcc) {		
		// Returns ASCII hex digits, not packed bytes, with trailing F removed: {0x62,0x12,0x3F}
		// gives "62123", 5 bytes. An all-F input gives an empty array.
		String hh = Util.B2Hex(originAcc).toUpperCase();
		byte[] bhh = hh.getBytes();
		int fcnt = 0;
		for (int i = bhh.length - 1; i >= 0; i--) {
			if (bhh[i] == 'F')
				fcnt++;
			else if (bhh[i] != 'F')
				break;
		}
		byte[] res = new byte[bhh.length - fcnt]; 
		System.arraycopy(bhh, 0, res, 0, res.length);
		
		return res;
	}
	public static class GenAC2Res {
		public byte cid;
		public byte[] atc = new byte[2];
		public byte[] tc = new byte[8];
		public byte KeyIndex;
		public byte MiWenVer;
		public byte[] cvr = new byte[4];
		public byte SuanFa;
		public byte[] FaKaHangData;
	}
	//解析550029的返回数据
	public static GenAC2Res ParseGenAC2(byte[] genac2_retData) {
		GenAC2Res res = new GenAC2Res();
		// Layout: [0] count of the bytes after it, [1] cid, [2..3] atc, [4..11] tc, [12] skipped,
		// [13] KeyIndex, [14] MiWenVer, [15..18] cvr, [19] SuanFa, [20] data length, then data. 21
		// bytes reach the length byte.
		if (genac2_retData == null || genac2_retData.length < 21)
			return null;
		// A 25-byte buffer needs 24 here.
		if (genac2_retData[0] != genac2_retData.length - 1)
			return null;

		res.cid = genac2_retData[1];
		System.arraycopy(genac2_retData, 2, res.atc, 0, 2);
		int pos = 4;
		System.arraycopy(genac2_retData, pos, res.tc, 0, 8);
		pos += 8;
		pos += 1;//PBOC版本
		res.KeyIndex = genac2_retData[pos++];
		res.MiWenVer = genac2_retData[pos++];
		System.arraycopy(genac2_retData, pos, res.cvr, 0, 4);
		pos += 4;
		res.SuanFa = genac2_retData[pos++];
		int dataLen = Util.UnB(genac2_retData[pos++]);
		// A length running past the end gives null. Bytes after the declared data are ignored.
		if (pos + dataLen > genac2_retData.length)
			return null;
		res.FaKaHangData = new byte[dataLen];
		System.arraycopy(genac2_retData, pos, res.FaKaHangData, 0,
				res.FaKaHangData.length);

		return res;
	}
}
