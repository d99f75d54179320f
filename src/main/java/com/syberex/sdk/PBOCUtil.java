/*
 * Splits a length-prefixed reply into fixed fields (ParseGenAC2) and re-encodes part of one as a
 * hex TLV string. It also walks BER-TLV buffers into a list or a hex-tag map. Every parser reads
 * length fields through getTagLen.
 */
package com.syberex.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//此类对金融卡与后台主进行过程中产生的的TLV类型的数据进行组包和解包
public class PBOCUtil {
	public static class GenAC2Res{
		public byte cid;
		public byte[] atc=new byte[2];
		public byte[] tc=new byte[8];
		public byte KeyIndex;
		public byte MiWenVer;
		public byte[] cvr=new byte[4];
		public byte SuanFa;
		public byte[] FaKaHangData;
	}
	/**
	 * Hex-encodes the input in upper case and strips trailing 'F' characters, returning ASCII
	 * digits, not packed bytes: {0x12,0x34,0x5F} gives the characters 12345.
	 */
	public static byte[] delBCDRightF2Hex(byte[] originAcc){
		String hh=Util.B2Hex(originAcc).toUpperCase();
		byte[] bhh=hh.getBytes();
		int fcnt=0;
		for(int i=bhh.length-1;i>=0;i--){
			if(bhh[i]==(byte)'F')fcnt++;
			else if(bhh[i]!=(byte)'F') break;
		}
		byte[] res=new byte[bhh.length-fcnt];
		System.arraycopy(bhh, 0, res, 0, res.length);
		return res;
	}
	/**
	 * The first byte must equal the remaining length; as a signed byte it only matches totals up
	 * to 128. The 21 fixed bytes are length, cid, atc(2), tc(8), one skipped byte, key index,
	 * version, cvr(4), algorithm and issuer-data length.
	 */
	public static GenAC2Res ParseGenAC2(byte[] genac2_retData){
		GenAC2Res res=new GenAC2Res();
		byte[] bs=genac2_retData;
		if(bs==null||bs.length<21){
			return null;
		}
		if(bs[0]!=bs.length-1){
			return null;
		}
		int pos=1;
		res.cid=bs[pos++];//cid
		System.arraycopy(bs, pos, res.atc, 0, 2);pos+=2;
		System.arraycopy(bs, pos, res.tc, 0, 8);pos+=8;
		pos++;//跳过1字节
		res.KeyIndex=bs[pos++];
		res.MiWenVer=bs[pos++];
		System.arraycopy(bs, pos, res.cvr, 0, 4);pos+=4;
		res.SuanFa=bs[pos++];
		int fkLen=Util.UnB(bs[pos++]);
		if(pos+fkLen>bs.length){
			return null;
		}
		res.FaKaHangData=new byte[fkLen];
		System.arraycopy(bs, pos, res.FaKaHangData, 0, res.FaKaHangData.length);
		return res;
	}
	public static String MakeEndDealTLVData(byte[] genac2_retData){
		GenAC2Res res=new GenAC2Res();
		String sres="";
		byte[] bs=genac2_retData;
		if(bs==null||bs.length<12){
			return null;
		}
		if(bs[0]!=bs.length-1){
			return null;
		}
		int pos=1;
		res.cid=bs[pos++];//cid
		System.arraycopy(bs, pos, res.atc, 0, 2);sres="9F3602"+Util.BinToHex(res.atc,0,2);pos+=2;
		System.arraycopy(bs, pos, res.tc, 0, 8);sres+="9F2608"+Util.BinToHex(res.tc,0,8);pos+=8;
		// Everything after offset 11 becomes 9F10 with a two-hex-digit length; a 20-byte input
		// leaves 9 bytes, giving 9F1009 followed by 18 hex digits.
		int len9f10=bs.length-pos;
		sres+="9F10"+String.format("%02x", len9f10)+Util.BinToHex(bs,pos,len9f10);
		return sres;
	}
	public static boolean parse2Map(byte[] buf,int start,Map<String,byte[]> map){
		List<PBOC_TLV> list=new ArrayList<PBOC_TLV>();
		// The map is filled only after the whole buffer parses, so on false it is untouched.
		if(parse(buf,start,list)){
			for(PBOC_TLV ele:list){
				map.put(Util.B2Hex(ele.tag),ele.data);
			}
			return true;
		}
		return false;
	}
	public static boolean parse(byte[] buf,int start,List<PBOC_TLV> list){
		final int TAG=20;
		final int LEN=30;
		int state=TAG;
		int pos=start;
		int tagBytes=0;
		PBOC_TLV tlv;
		if(buf==null)return false;
		while(true){
			if(pos>buf.length)return false;
			// Success needs the last value to end exactly at the buffer end; start equal to the
			// length returns true with nothing added.
			if(pos==buf.length)return true;
			switch(state){
			case TAG:{
				// TAG only inspects the first byte without advancing. Low five bits all set means
				// a two-byte tag, and bit 0x20, which marks a constructed object, makes parse
				// fail.
				if((buf[pos]&0x1f)==0x1f){//后续还有字节
					tagBytes=2;
				}else{
					tagBytes=1;
				}
				if((buf[pos]&0x20)==0){//基本数据对象
					state=LEN;
				}else{//有子标识的数据
					return false;
				}
			}break;
			case LEN:{
				tlv=new PBOC_TLV();
				tlv.tag=new byte[tagBytes];
				if(pos+tagBytes>buf.length)return false;
				System.arraycopy(buf, pos, tlv.tag, 0, tagBytes);
				pos+=tagBytes;
				//len
				if(!getTagLen(buf,pos,tlv))return false;
				pos+=tlv.len.length;
				//data
				tlv.data=new byte[tlv.iLen];
				if(pos+tlv.iLen>buf.length)return false;
				System.arraycopy(buf, pos, tlv.data, 0, tlv.iLen);
				pos+=tlv.iLen;
				list.add(tlv);
				state=TAG;
				break;
			}
		}
	}
	}
	public static boolean parse2(byte[] buf,int start,Map<String,byte[]> tagMap){
		final int TAG=20;
		final int LEN=30;
		final int CONSTRUCTED=40;
		int state=TAG;
		int pos=start;
		int tagBytes=0;
		PBOC_TLV tlv=new PBOC_TLV();
		if(buf==null)return false;
		while(true){
			if(pos>buf.length)return false;
			if(pos==buf.length)return true;
			switch(state){
				case TAG:{
				if((buf[pos]&0x1f)==0x1f){//后续还有字节
					tagBytes=2;
				}else{
					tagBytes=1;
				}
				if((buf[pos]&0x20)==0){//基本数据对象
					state=LEN;
				}else{//有子标识的数据
					state=CONSTRUCTED;
				}break;
			}
			case LEN:{
				tlv.tag=new byte[tagBytes];
				if(pos+tagBytes>buf.length)return false;
				System.arraycopy(buf, pos, tlv.tag, 0, tagBytes);
				pos+=tagBytes;
				//len
				if(!getTagLen(buf,pos,tlv))return false;
				pos+=tlv.len.length;
				//data
				tlv.data=new byte[tlv.iLen];
				if(pos+tlv.iLen>buf.length)return false;
				System.arraycopy(buf, pos, tlv.data, 0, tlv.iLen);
				pos+=tlv.iLen;
				tagMap.put(Util.B2Hex(tlv.tag).toUpperCase(),tlv.data);
				if(PBOC.SHOWLOG)tlv.show();
				state=TAG;
				break;
			}
			// Skips a template's tag and length, requiring the length to cover exactly the rest of
			// the buffer, then parses its contents as flat. A repeated tag overwrites the earlier
			// map entry.
			case CONSTRUCTED:{
				//跳过模板的标签和长度，长度须等于剩余数据长度
				pos+=tagBytes;
				if(!getTagLen(buf,pos,tlv))return false;
				if(tlv.iLen!=buf.length-pos-tlv.len.length)return false;
				pos+=tlv.len.length;
				state=TAG;
				break;
			}
			}
		}
	}
	/**
	 * Stores the raw length bytes in tlv.len, so callers advance by its size, and the value in
	 * tlv.iLen. Below 0x80 the byte is the length itself; 0x81 to 0x83 prefix 1 to 3 big-endian
	 * bytes, e.g. 82 01 04 gives 260. Any other first byte fails.
	 */
	static boolean getTagLen(byte[] buf,int pos,PBOC_TLV tlv){
		if(pos>=buf.length)return false;
		if((buf[pos]&0x80)==0){//
			tlv.len=new byte[1];
			if(pos+tlv.len.length>buf.length)return false;
			tlv.len[0]=buf[pos];
			tlv.iLen=tlv.len[0];
		}else{
			int bCnt=buf[pos]&0x7f;
			if(bCnt==1){
				tlv.len=new byte[2];
				if(pos+tlv.len.length>buf.length)return false;
				tlv.iLen=Util.UnB(buf[pos+1]);
				System.arraycopy(buf, pos, tlv.len, 0,2);
			}else if(bCnt==2){
				tlv.len=new byte[3];
				if(pos+tlv.len.length>buf.length)return false;
				tlv.iLen=Util.UnB(buf[pos+1])*256+Util.UnB(buf[pos+2]);
				System.arraycopy(buf, pos, tlv.len, 0,3);
			}else if(bCnt==3){
				tlv.len=new byte[4];
				if(pos+tlv.len.length>buf.length)return false;
				tlv.iLen=Util.UnB(buf[pos+1])*65536+Util.UnB(buf[pos+2])*256+Util.UnB(buf[pos+3]);
				System.arraycopy(buf, pos, tlv.len, 0,4);
			}else{
				return false;
			}
		}
		return true;
	}
}
