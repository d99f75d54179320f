/*
 * Adapts HXPos commands to the MPosCardReader interface. readCard sends a swipe command, then
 * polls the shared HXMposDevice.readcardState for an acknowledgement and then for card data. It
 * reports the outcome to the MposCardListener, blocking for up to 8 s plus timeoutSec. cancel and
 * emvSecondIssuance send only while HXMposDevice.connected is set.
 */
package com.syberex.yeepay;

import com.syberex.sdk.HXPos;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;

public class HXMposCardReader implements MPosCardReader {
   private  static HXMposCardReader  _self = null;

   /**
    * Creates the instance lazily; after destroy, the next call builds a new one.
    */
   public static HXMposCardReader getObj() {
       if (_self == null)
           _self = new HXMposCardReader();
       return _self;
   }

   /**
    * Set by readCard so cancel can tell the same listener.
    */
   public MposCardListener cardLsn ;
   
	@Override
	public void setReadCardMsg(String msg) {
	}

	@Override
	public void setInputPinMsg(String msg) {
	}
    //读卡器销毁
	@Override
	public void destroy() {
		_self = null;
	}
	//取消交易
	@Override
	public void cancel() {
		if(HXMposDevice.connected){
			HXPos.getObj().SendCmd((byte)0x6b);
			if(cardLsn!=null) cardLsn.cancelReadCard();		
		}
	}
	//第二次运行受限指令
	@Override
	public void emvSecondIssuance(String issuerData, byte[] data1, byte[] data2,
			byte[] data3) {
		if(HXMposDevice.connected){
			HXPos.getObj().SendPBOCEndDeal(null, issuerData.getBytes());
		}
	}
    //等待返回读卡结果
	int waitReadCard(int to){
	    	long old = System.currentTimeMillis();
			while(true){
				if (System.currentTimeMillis() - old > to)
					break;
				if(HXMposDevice.readcardState!=HXMposDevice.READCARD_SEND)
					return HXMposDevice.readcardState;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			return 0;
		}


	  
    //读卡--刷卡、插卡、挥卡
	@Override
	public void readCard(long amount, int timeoutSec, MposCardListener listener) {
		cardLsn = listener;
		if(!HXMposDevice.connected)
		{
			listener.failReadCard();
			return;
		}
		else{
			cardLsn = listener;
			String scost = String.format("%d", amount);
			// Replaced before sending, so the listener is given the object for this read.
			HXMposDevice.cinfo = new MposCardInfo();

			// Set before the command goes out, so a quick reply's state change is not overwritten.
			HXMposDevice.readcardState = HXMposDevice.READCARD_SEND;
			// timeoutSec is cast to a byte, so values above 127 wrap; 200 becomes -56.
			HXPos.getObj().SendSwipeCard2((byte)timeoutSec, HXPos.makeKeyIndex(0, 0, 0), null,
					true, true, false, scost.getBytes(),(byte)0,"");
			int ret=waitReadCard(8000);
			if(ret==HXMposDevice.READCARD_RECVACK){//刷卡开始读
				// Reset so the second wait waits for the next change, not the acknowledgement.
				HXMposDevice.readcardState = HXMposDevice.READCARD_SEND;
				listener.notifyReadCard();
				ret=waitReadCard(timeoutSec*1000);
				if(ret==HXMposDevice.READCARD_DATA_OK){//读卡成功
					listener.readCardSuccess(HXMposDevice.cinfo);
					return;
				}
			}
			// A timeout or any state other than the expected one ends here.
			listener.failReadCard();
			return;
		}
	}
   

}
