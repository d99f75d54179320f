/*
 * Collects print lines in insertion order and encodes them into one message. The message is a
 * count byte, then for each line an attribute byte, a byte packing template number and font size,
 * a length byte, the GB2312 text and a zero terminator.
 */
package com.syberex.sdk;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrintLines {

    public class PrintLine
    {
	    int tempNo;
	    int fontSize;
	    int lineAttr;
	    String str;
	    /**
	     * The length byte counts the text plus the terminator. Example: tempNo 3, fontSize 1,
	     * lineAttr 0 and str "AB" give 00 0D 03 41 42 00, since (3<<2)|1 is 13. fontSize is ORed
	     * in unmasked, so values above 3 overlap tempNo's bits.
	     */
	    public byte[] toBytes()
	    {
	    	byte[] hz=null;
	    	try {
				hz=str.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
	    	int pos=0;
	    	byte[] res=new byte[hz.length+3+1];
	    	res[pos++]=(byte)lineAttr;
	    	res[pos++]=(byte)((tempNo<<2)|fontSize);
	    	res[pos++]=(byte)(hz.length+1);
	    	System.arraycopy(hz, 0, res, pos, hz.length);
	    	pos+=hz.length;
	    	res[pos++]=0;//字符串结束符
	    	return res;
	    }
	    
    }//end inner class
    
    //body
    ArrayList<PrintLine> mLines=new ArrayList<PrintLine>();
    
    
    /*tempno:打印模板编号,0 9要分两组循环打印，在及格用于打印商户名称，打印方式为双
    宽，则为大号，%，%1，%2
    fonsize:字号：0：双高双宽，1：正常，2：双高，3：双宽
    lattr:基本设置：0：%1内容替换为商户名称，商约号后四位，终端号后四位。1：%2内容替换为商户名称，商户号后四位，终端号后八位。   2：非1、2之外的字符串居中打印
    	（当前格式为高16位，低16位为字体宽度，如单倍字体为8）3B,25号能打印48个单倍字体的汉字和96个英文字符。其他型号能打印的字符会有所不同，该指令内部进行计算
    */
    public void AddNewLine(int tmpno,int fsize,int lattr,String str)
    {
    	PrintLine pl=new PrintLine();
    	pl.tempNo=tmpno;
    	pl.fontSize=fsize;
    	pl.lineAttr=lattr;
    	pl.str = str;
    	mLines.add(pl);
    }
    
    private boolean findSameAttrLine(int lattr)
    {
    	for(int i=0;i<mLines.size();i++)
    	{
    		PrintLine pl=mLines.get(i);
    		if(pl.lineAttr==lattr)
    			return true;
    	}
    	return false;
    }
    
    /**
     * Returns null if there are more than 255 lines, if any line fails to encode, or if the
     * running length passes 512 bytes; an empty list encodes to the single byte 0.
     */
    public byte[] toBytes()
    {
    	byte[] res = new byte[1024];
    	int pos=0;
    	if (mLines.size() > 255) {
    		System.out.println("打印行数超过255越界");
            return null;
    	}
    	res[pos] = (byte) mLines.size();
    	pos++;
    	
    	for(int i=0;i<mLines.size();i++)
    	{
    		byte[] bs=mLines.get(i).toBytes();
        	if(bs==null)
        		return null;
    		System.arraycopy(bs, 0, res, pos, bs.length);
    		pos += bs.length;
    		if (pos>512) {
    			System.out.println("打印字符数量超过512越界");
    			return null;
    		}
    	}
    	byte[] res2=new byte[pos];
    	System.arraycopy(res, 0, res2, 0, pos);
    	return res2;
    }
}
