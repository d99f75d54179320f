package com.syberex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadPhoneService extends BroadcastReceiver{
	public static boolean registed=false;
	public static long PosInsertTime;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
			int headsetState = intent.getExtras().getInt("state");     //是否含有耳机  
	        int microphoneState = intent.getExtras().getInt("microphone"); //耳机是否含有麦克风  
	        HXPos.logcat("headsetState:" + headsetState + "   microphone:" + microphoneState); 
	        // State 0 means unplugged; headPhonePluged is cleared in every comm mode, and only
	        // mode 0 also closes the recorder and posts message 21.
	        if (headsetState == 0) { //耳机已拔出  
                if(HXPos.getObj().getCommMode()==HXPos.COMM_VOC){
                	HXPos.getObj().closeRec();//close Recorder when the audio is unplugged(设备耳机线),so can open again when audio is plugged.
                	HXPos.mHnd.sendEmptyMessage(HXPos.MSG_POS_UNPLUGGED);
                	HXPos.getObj().headPhonePluged=false;
                }
                HXPos.getObj().headPhonePluged=false;
               
            } else if (headsetState == 1 && microphoneState == 1) {
            	HXPos.getObj().headPhonePluged=true;
            	if(HXPos.getObj().getCommMode()==HXPos.COMM_VOC){
            		HXPos.getObj().warmUpPlay();//warm up head phone
                	
                	// The wait runs on its own thread so onReceive returns at once instead of
                	// blocking the broadcast.
                	Thread thread_notifyConnect=new Thread(){ 
                		public void run() {
                			try {
                				
                				// Waits 50 ms beyond what GetDataMSec reports before Start(MODE_VOC),
                				// e.g. 200 gives 250 ms.
                				int wmsec=50+HXPos.getObj().mFskEncode.GetDataMSec();
            					Thread.sleep(wmsec);
            					HXPos.logcat("等待"+wmsec+"毫秒通知耳机插入");
            				} catch (InterruptedException e) {
            					e.printStackTrace();
            				}
                			HXPos.getObj().Start(HXPos.MODE_VOC);
            		        HXPos.mHnd.sendEmptyMessage(HXPos.MSG_POS_PLUGGED);
            		        // Records when Start(MODE_VOC) ran, not when the plug event arrived; it is
            		        // set even if the sleep was interrupted.
            		        PosInsertTime=	System.currentTimeMillis();
                		}
                	};
                	thread_notifyConnect.start();
            	}
            } 
		}
	}
}
