package com.syberex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadPhoneService extends BroadcastReceiver{
	public static boolean registed=false;
	public static long PosInsertTime=0;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){			 
			int state =intent.getExtras().getInt("state");
            int microphone =intent.getExtras().getInt("microphone");
            HXPos.logcat("----state:"+state+"microphone"+microphone);
            if (state==0){
            	if(HXPos.getObj().getCommMode()==0){            		
            		HXPos.getObj().closeRec();
            		if(HXPos.getObj().headPhonePluged) {
	            		HXPos.mHnd.sendEmptyMessage(21);
	            		HXPos.getObj().headPhonePluged=false;
            		}
            	}
            	HXPos.getObj().headPhonePluged = false;
            }
            else if (state==1&&microphone==1) {
            	HXPos.getObj().headPhonePluged = true;  
            	if(HXPos.getObj().getCommMode()==0){            		
                	HXPos.getObj().warmUpPlay();          	
                	HXPos.getObj().Start(0);
            			Thread wait = new Thread(){
            				@Override
            				public void run() {
            					try {
        							int wmsec=(int) HXPos.getObj().mFskEncode.GetDataMSec()+50;
        							Thread.sleep(wmsec);
        							HXPos.logcat("after plug int,wait "+(wmsec)+" mseconds");       								
        						} catch (InterruptedException e) {
        							e.printStackTrace();
        						}
    							
    							HXPos.mHnd.sendEmptyMessage(20);
    							PosInsertTime=System.currentTimeMillis();
            				};
            			};
            			wait.start();

            	} 

            }
		}
	}	
}
