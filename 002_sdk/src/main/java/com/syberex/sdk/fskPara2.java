package com.syberex.sdk;

/**
 * Per-instance holder mirroring the static parameter fields of fskPara.
 */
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
	public int boxing;

}
