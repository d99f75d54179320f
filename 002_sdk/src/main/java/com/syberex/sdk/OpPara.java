package com.syberex.sdk;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OpPara {
	byte mType;
	byte[] mParam;
	
	public OpPara(byte type,byte[] param) {
		mType=type;
		mParam=param;
	}
	
	/**
	 * Only an 8-byte block passes. The result is the key byte, a length byte and the block, 10
	 * bytes in all.
	 */
	public static byte[] NewCalMac(byte keyPara,byte[] paddata)
	{
		int pos=0;
		
		byte params[]=new byte[2+paddata.length];
		
		if(paddata!=null&&paddata.length!=8)
			return null;
		
		params[pos++]=keyPara;
		params[pos++]=(byte) paddata.length;
		
		if(paddata!=null)
		{
			System.arraycopy(paddata, 0, params, 2, paddata.length);
			pos+=paddata.length;			
		}
		
		return params;
	}
	

	/**
	 * A zero timeout is rejected. The layout is timeout, type, len, confirm, gdlen, hint length,
	 * then the hint.
	 */
	public static byte[] NewUserInputParam(byte timeout,byte type,byte len,boolean confirm,
			boolean gdlen,String inputHint)
	{
		if (timeout == 0)
		{
			return null;
		}

		byte[] hz=null;
		try {
			hz = inputHint.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) { 
			return null;
		}
		// The hint is GB2312, limited to 16 bytes, which is 8 two-byte characters. The reason is
		// left in HXPos.errMsg.
		if(hz.length>16)
		{
			HXPos.errMsg="提示信息超过一行8个汉字";
			return null;
		}
	 
		int paramslen=inputHint==null?6:(6+hz.length);
		int pos=0;
		
		byte[] params = new byte[paramslen];
		params[pos++] = timeout;
		params[pos++] = type;
		params[pos++] = len;

		params[pos++] = (byte) (confirm ? 1 : 0); // confirm
		params[pos++] = (byte) (gdlen ? 1 : 0); // gdlen

		if (inputHint != null) {
			params[pos++] = (byte) hz.length;
			System.arraycopy(hz, 0, params, pos, hz.length);	
			pos+=hz.length;
		}
		else
			params[pos++] = 0;

		return params;
	}
	
	
	public static byte[] NewInputMeonyParam(byte timeoutSec,byte country)
	{
		if(timeoutSec==0)
		{
			System.out.println("超时时间不能为0");
			return null;
		}
		byte params[]=new byte[2];
		params[0]=timeoutSec;
		params[1]=country;
		return params;		
	}
	
	
	/**
	 * Random must be 3 or 8 bytes and money at most 12. The 8 pan bytes are always reserved and
	 * stay zero when pan is null. For example, random 8 and money 4 give 25 bytes.
	 */
	public static byte[] NewInputPassParam(byte timeoutSec,byte keyIndex,byte[] random,byte needPan
			,byte[] money,byte[] pan)
	{
		int randomLen,moneyLen;
		int pos=0;
		
		if(timeoutSec==0)
		{
			System.out.println("超时时间不能为0");
			return null;
		}

		randomLen=random==null?0:random.length;
		if(random!=null)
		{
			if(!(random.length==3||random.length==8))
			{
				return null;
			}			
		}
		moneyLen=money==null?0:money.length;
		if(moneyLen>12) // 金额串最大12个字符
		{
			return null;
		}
		
		// 末尾预留8字节卡号
		byte params[] = new byte[1+1+1+randomLen+1+1+moneyLen+8];
		params[pos++] = timeoutSec;
		params[pos++] = keyIndex;			
		params[pos++] = (byte)randomLen;
		
		if(random!=null)
		{			
			System.arraycopy(random, 0, params, pos, randomLen);
		}
		pos+=randomLen;
		
		params[pos++] = needPan;
		params[pos++] = (byte)moneyLen;
		if(money!=null)
		{
			System.arraycopy(money, 0, params, pos, moneyLen);
			pos+=moneyLen;
		}
		
		if(pan!=null)
		{
			if(pan.length!=8)
			{
				return null;
			}
			System.arraycopy(pan, 0, params, pos, 8);
		}
		
		return params;		
	}
	
	
	public static byte[] NewSwipeCardOpParam(byte timeoutSec,byte keyIndex,byte[] random,boolean needCardMingWen,
			boolean needValidDate,boolean needConfirmKey,byte[] money,byte desMode,String appenddata)
	{
		byte[] params;
		int randomLen;
		int moneyLen;
		int pos=0;
		
		if(timeoutSec==0)
		{
			System.out.println("超时时间不能为0");
			return null;
		}		

		randomLen=random==null?0:random.length;
		if(random!=null)
		{
			if(!(random.length==3||random.length==8))
			{
				System.out.println("随机数长度只能为3或者8");
				return null;
			}			
		}
		// Counts the money length byte too.
		moneyLen=money==null?1:(1+money.length);
		
		// 100 spare bytes hold the timestamp and appended data. Appended data fits up to 86 bytes,
		// and the result is trimmed to pos.
		params = new byte[2+1+randomLen+3+moneyLen+1+100];
		
		params[pos++] = timeoutSec;
		params[pos++] = keyIndex;			// 密钥
		params[pos++] = (byte)randomLen;
		if(randomLen>0)
		{
			System.arraycopy(random, 0, params, pos, random.length);
			pos+=random.length;			
		}
		
		params[pos++] = (byte)(needCardMingWen?1:0);// 是否需要把卡号明文返回
		params[pos++] = (byte)(needValidDate?1:0);// 是否需要把卡有效期返回；
		params[pos++] = (byte)(needConfirmKey?1:0);// 是否需要弹出【确认】界面
		
		if(money!=null)
		{
			params[pos++] = (byte)money.length;  
			System.arraycopy(money, 0, params, pos, money.length);//金额域默认值
			pos+=money.length;
		}
		else
			params[pos++] = (byte)0;//金额域默认值
		
		params[pos++] = desMode;  // 加密方式
		
		Date da = new Date();
		// 12 ASCII digits of local time.
		SimpleDateFormat df1 = new SimpleDateFormat("yyMMddHHmmss");
		String snow = df1.format(da);
		System.arraycopy(snow.getBytes(), 0, params, pos, 12);
		pos+=12;
		params[pos++] = 0; //前面输入的金额不能交给密码键盘去修改，写0
		if(appenddata==null)
		{
			params[pos++]=0;
		}
		else if(appenddata.length()<2) //少于一个字节
		{
			params[pos++]=0;
		}
		else
		{
			// An odd trailing hex character is dropped.
			int alen=appenddata.length()/2;
			params[pos++]=(byte) alen;
			byte ad[]=Util.HexToBin(appenddata);
			System.arraycopy(ad, 0, params, pos, alen);
			pos+=alen;
		}
		
		byte res[]=new byte[pos];
		System.arraycopy(params, 0, res, 0, pos);
		return res;
	}
}
