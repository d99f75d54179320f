/*
 * Static builders that pack operation arguments into byte arrays, each writing its fields in a
 * fixed order and returning null on a rejected input. OpPara itself pairs a type byte with one
 * such array.
 */
package com.syberex.sdk;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OpPara {
	public OpPara(byte Type,byte[] Param){
		mType=Type;
		mParam=Param;
	}
	byte[] mParam;
	byte mType;

	/**
	 * Returns two bytes (key, 0) when paddata is null, or ten bytes (key, 8, the eight pad bytes);
	 * any other pad length gives null.
	 */
	public static byte[] NewCalMac(byte keyPara,byte[] paddata){
		byte[] params=new byte[2+(paddata==null?0:paddata.length)];
		int pos=0;
		if(paddata!=null){
			if(paddata.length!=8){
				return null;
			}
		}
		params[pos++]=keyPara;
		params[pos++]=(byte) (paddata==null?0:paddata.length);
		if(paddata!=null){params[pos++]=paddata[0];params[pos++]=paddata[1];params[pos++]=paddata[2];
		params[pos++]=paddata[3];params[pos++]=paddata[4];params[pos++]=paddata[5];params[pos++]=paddata[6];params[pos++]=paddata[7];}
		return params;
	}
	
	/**
	 * Layout is timeout, mask, length, confirm flag, numeric-mode flag, prompt length, prompt.
	 * GB2312 uses two bytes per Chinese character, so 16 bytes is eight characters, and a null
	 * prompt still writes a zero length byte.
	 */
	public static byte[] NewUserInputParam(byte timeout,byte inputmask,byte inputlen,boolean IsConfirm,boolean NumInputMode,String Prompt){
		if(timeout==0){
			return null;
		}
		int paramslen;
		byte[] params=null;
		int pos=0;
		byte[] hz=null;
		try {
			hz=Prompt==null?new byte[0]:Prompt.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		if(hz.length>16){
			HXPos.errMsg="提示信息超过一行8个汉字";
			return null;
		}
		if(Prompt==null){
			paramslen=6;
		}else{
			paramslen=6+hz.length;
		}
		params=new byte[paramslen];
		
		params[pos++]=timeout;
		params[pos++]=inputmask;
		params[pos++]=inputlen;
		params[pos++]=(byte) (IsConfirm?1:0);
		params[pos++]=(byte) (NumInputMode?1:0);
		if(Prompt!=null){
			params[pos++]=(byte) (hz.length);
			System.arraycopy(hz, 0, params, pos, hz.length);
			pos+=hz.length;
		}else{
			params[pos++]=0;
		}
		return params;
	}
	/**
	 * Two bytes, timeout then country; a zero timeout gives null.
	 */
	public static byte[] NewInputMeonyParam(byte timeoutSec,byte country){
		if(timeoutSec==0){
			System.out.println("超时时间不能为0");
			return null;
		}
		byte[] params=new byte[2];
		params[0]=timeoutSec;
		params[1]=country;
		return params;
	}
	/**
	 * Layout is timeout, key index, random length, random data (3 or 8 bytes), PAN flag, money
	 * length, money (at most 12), then 8 card bytes. The 13 fixed bytes include the card field, so
	 * with CardNo null it stays zero-filled. E.g. 8 random bytes and 12 money bytes give 33.
	 */
	public static byte[] NewInputPassParam(byte timeoutSec,byte KeyIndex,byte[] randomData,byte NeedInputPan,byte[] money,byte[] CardNo){
		if(timeoutSec==0){
			System.out.println("超时时间不能为0");
			return null;
		}
		int pos=0;
		int randomLen=0;
		int moneyLen=0;
		if(randomData==null){
			randomLen=0;
		}else{
			randomLen=randomData.length;
			if(randomData.length!=3 && randomData.length!=8)return null;
		}
		if(money==null){
			moneyLen=0;
		}else{
			moneyLen=money.length;
			if(moneyLen>12)return null;
		}
		byte[] params=new byte[13+randomLen+moneyLen];//8为PAN
		params[pos++]=timeoutSec;
		params[pos++]=KeyIndex;
		params[pos++]=(byte) randomLen;
		if(randomData!=null){
			System.arraycopy(randomData, 0, params, pos, randomLen);
		}
		pos+=randomLen;
		params[pos++]=NeedInputPan;
		params[pos++]=(byte) moneyLen;
		if(money!=null){
			System.arraycopy(money, 0, params, pos, moneyLen);
			pos+=moneyLen;
		}
		if(CardNo!=null){
			if(CardNo.length!=8)return null;
			System.arraycopy(CardNo, 0, params, pos, 8);
			pos+=8;
		}
		return params;
	}
	public static byte[] NewSwipeCardOpParam(byte timeoutSec,byte KeyIndex,byte[] randomData,boolean needReadCardPlainText,boolean NeedVaildDate,boolean NeedConfirm,byte[] money,
			byte DesMode,String AppendData){
		if(timeoutSec==0){
			System.out.println("超时时间不能为0");
			return null;
		}
		// Sized with room to spare; the bytes actually written are copied to an exact-length array
		// at the end.
		byte[] params=new byte[1+100+6+12+1+(randomData==null?0:randomData.length)+1+(money==null?1:(1+money.length))];
		int pos=0;
		int randomLen;
		if(randomData==null){
			randomLen=0;
		}else{
			randomLen=randomData.length;
			if(randomData.length!=3 && randomData.length!=8){
				System.out.println("随机数长度只能为3或者8");
				return null;
			}
		}

		params[pos++]=timeoutSec;//params[0]
		params[pos++]=KeyIndex;//params[1]
		params[pos++]=(byte) randomLen;//params[2]
		if(randomLen>0){
			System.arraycopy(randomData, 0, params, pos, randomData.length);
			pos+=randomData.length;
		}
		
		params[pos++]=(byte) (needReadCardPlainText?1:0);
		params[pos++]=(byte) (NeedVaildDate?1:0);
		params[pos++]=(byte) (NeedConfirm?1:0);
		if(money!=null){
			params[pos++]=(byte) (money.length);
			System.arraycopy(money, 0, params, pos, money.length);
			pos+=money.length;
		}else{
			params[pos++]=0;
		}
		params[pos++]=DesMode;//CardLastDataDesMode
		Date da=new Date();
		SimpleDateFormat df1=new SimpleDateFormat("yyMMddHHmmss");
		String snow=df1.format(da);
		// Twelve digit characters of the current local time, yyMMddHHmmss.
		System.arraycopy(snow.getBytes(), 0, params, pos, 12);
		pos+=12;
		params[pos++]=0;//CrcDelMY
		if(AppendData==null){
			params[pos++]=0;
		}else if(AppendData.length()<2){
			params[pos++]=0;
		}else{
			// AppendData is hex text, two characters per byte, so an odd trailing character is
			// dropped; fewer than two characters writes length 0.
			int alen=AppendData.length()/2;
			params[pos++]=(byte) alen;
			byte[] ad=Util.HexToBin(AppendData);
			System.arraycopy(ad, 0, params, pos, alen);
			pos+=alen;
		}
		byte[] res=new byte[pos];
		System.arraycopy(params, 0, res, 0, pos);
		return res;
	}
}
