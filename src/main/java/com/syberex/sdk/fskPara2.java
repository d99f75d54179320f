/*
 * Holds the same tuning values as fskPara, but as instance fields of one object; fields without
 * initializers start at zero.
 */
package com.syberex.sdk;

public class fskPara2 {
	public int PhoneSendBit0Cnt;
	public int DevSendBit0Cn;
	public int QdmLen;
	public int wmLen;
	public int posQDMLe;
	public int posWMLen;
	public int LBCnt;
	public int MaxMinCnt;
	public float volumn;
	
	public int GuDingZero=0;
	public int  ZeroValue=0;
	public int boxing;
	public int bit0_five_bit1_ten=0;

}
