/*
 * Collects print templates and encodes them as a count byte followed by one record per template: a
 * packed template/font byte, a text length byte and the GB2312 text with no terminator. Every
 * failure returns null, and each failure except a missing charset also records a message in
 * HXPos.errMsg.
 */
package com.syberex.sdk;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/*用于解析打印指令及格调打印指令，本模板由与本菜连接，他可以控制一个串口上打印全当的东西
模板中字体为大号时，1,2即3个字号为正常状态下的2个字号，并且是英文6，汉字12
模板中字体为中等大号时0，1为正常状态下的英文8，汉字16
每个模板最大字符为24个汉字，48个英文
*/
public class PrintTemplate {

    public class Template
    {
	    int tempNo;
	    int fontSize;
	    String str;
	    public byte[] toBytes()
	    {
	    	byte[] hz=null;
	    	try {
				hz=str.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
	    	// GB2312 encodes each Chinese character in two bytes and each ASCII character in one,
	    	// so the 48-byte cap means 24 Chinese or 48 English characters.
	    	if (hz.length>48) {
	    		HXPos.errMsg = "每行打印字符不能超过24汉字，48英文";
	    		System.out.println("每行打印字符不能超过24汉字，48英文");
	            return null;
	    	}
	    	int pos=0;
			if (tempNo>=40) {
				HXPos.errMsg = "模板编号越界";
				return null;
			}
	    	byte[] res=new byte[hz.length+2];
	    	// Example: tempNo 39 and fontSize 3 give (39<<2)|3 = 159, stored as byte 0x9F;
	    	// fontSize is ORed in unmasked and must stay within 0–3.
	    	res[pos++]=(byte)((tempNo<<2)|fontSize);
	    	res[pos++]=(byte)(hz.length);
	    	System.arraycopy(hz, 0, res, pos, hz.length);
	    	return res;
	    }
    }//end inner class
    
    //body
    ArrayList<Template> mLists=new ArrayList<Template>();
    
    
    /*tempno:打印模板编号,0 9要分两组循环打印，在及格用于打印商户名称，打印方式为双
    宽，则为大号，%，%1，%2
    fonsize:字号：0：双高双宽，1：正常，2：双高，3：双宽
     */
	/**
	 * 向指令集中添加一条模板指令
	 * @param tmpno 模板编号，范围0-39
	 * @param fsize 打印字体，0：双宽双高，1：倍宽，2：倍高，3：正常
	 * @param str 打印内容 最多24个汉字或48个英文数字
	 * */
    public void AddNewLine(int tmpno,int fsize,String str)
    {
    	Template tl=new Template();
    	tl.tempNo=tmpno;
    	tl.fontSize=fsize;
    	tl.str = str;
    	mLists.add(tl);
    }
    
    public byte[] toBytes()
    {
    	// the count, then up to 40 records of 2 + 48 bytes
    	byte[] res = new byte[1 + 40 * 50];
    	int pos=0;
    	// The count is checked before any record is encoded, because a single count byte and the
    	// buffer size both assume at most 40 records.
    	if (mLists.size() > 40) {
    		HXPos.errMsg = "模板数量超过40越界";
    		System.out.println("模板数量超过40越界");
            return null;
    	}
    	res[pos] = (byte) mLists.size();
    	pos++;
    	
    	for(int i = 0; i<mLists.size(); i++)
    	{
    		byte[] bs=mLists.get(i).toBytes();
    		if(bs==null)
    			return null;
    		System.arraycopy(bs, 0, res, pos, bs.length);
    		pos += bs.length;
    		if (bs.length-2>48) {
    			HXPos.errMsg = mLists.get(i).str + "打印字符数量超过48越界";
    			System.out.println(mLists.get(i).str + "打印字符数量超过48越界");
    			return null;
    		}
    	}
    	byte[] res2=new byte[pos];
    	System.arraycopy(res, 0, res2, 0, pos);
    	return res2;
    }
}
