package com.syberex.sdk;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class fskPara {
	public static String getCfgDir(){
		 return Environment.getExternalStorageDirectory().getAbsolutePath()+ "//xmcfg";
	}
	public static String getCfgFile(){
		return getCfgDir()+"//xm.cfg";
	}
	 
	static final int MAX_RECV_LEN512=0;
	static final int MAX_RECV_LEN350=1;
	public final static int V2970mv = 1; 
	public final static int V1200mv = 2; 
	public final static int V0644mv = 3; 
	
	public static int PhoneSendBit0Cnt=24;
	public static int DevSendBit0Cnt= 12;
	public static int QdmLen = 800;
	public static int wmLen = 50;
	public static int posQDMLen = 800;
	public static int posWMLen = 50;
	public static int LBCnt=5;
	public static int MaxMinCnt=1;
	public static float volumn=1.0f;
	public static int boxing=0;
	
	public static int playHZ=44100;
	public static int recHZ=44100;
	public static int MaxRecvLen = MAX_RECV_LEN512;
	
	// MaxRecvLen in bit 7, DevSendBit0Cnt in the lower bits
	public static byte makeOneByt(){
		// For example, MaxRecvLen 1 and DevSendBit0Cnt 12 give 0x8C. DevSendBit0Cnt must stay
		// below 128 or it spills into bit 7.
		return (byte)(MaxRecvLen<<7|DevSendBit0Cnt);
	}
    /**
     * Only profiles 0 to 2 change anything. Any other value leaves every field as it was, with no
     * reset to defaults.
     */
    public static void loadParam(int profile){
        if (profile==0)
        {
        	PhoneSendBit0Cnt=24;
        	DevSendBit0Cnt= 24;
        	QdmLen = 1600;
        	wmLen = 50;
        	posQDMLen = 800;
        	posWMLen = 50;
        	LBCnt=5;
        	MaxMinCnt=1;
        	volumn=1.0f;
        }
        else if (profile==1)
        {
        	PhoneSendBit0Cnt=8;
        	DevSendBit0Cnt= 8;
        	QdmLen = 1600;
        	wmLen = 50;
        	posQDMLen = 1600;
        	posWMLen = 50;
        	LBCnt=5;
        	MaxMinCnt=1;
        	volumn=1.0f;
        }else if (profile==2)
        {
        	PhoneSendBit0Cnt=8;
        	DevSendBit0Cnt= 24;
        	QdmLen = 3200;
        	wmLen = 50;
        	posQDMLen = 800;
        	posWMLen = 50;
        	LBCnt=5;
        	MaxMinCnt=1;
        	volumn=1.0f;
        }
    }
    public static void loadDefault(){
    	PhoneSendBit0Cnt=24;
    	DevSendBit0Cnt=12;
    	QdmLen = 800;
    	wmLen = 50;
    	posQDMLen = 800;
    	posWMLen = 50;
    	LBCnt=5;
    	MaxMinCnt=1;
    	volumn=1.0f;
    }
	public static void SetSpeed(int speed) {
		// Defaults are reset first, so each speed only overrides the fields it lists. An unknown
		// speed leaves plain defaults.
		loadDefault();
		if(speed==0){
			PhoneSendBit0Cnt = 24;
			DevSendBit0Cnt = 12;
		}else if(speed==1){
			PhoneSendBit0Cnt = 24; 
		    DevSendBit0Cnt = 16;
		}else if (speed==2)
		{
			posQDMLen = 800;
		}
		else if (speed==3)
		{
			posQDMLen = 1600;
		}
		else if (speed==4)
		{
			DevSendBit0Cnt=8;
			posQDMLen = 800;
		}
		else if (speed==5)
		{
			PhoneSendBit0Cnt=6;
			DevSendBit0Cnt = 12;
		}
		else if (speed==6)
		{
	     	PhoneSendBit0Cnt=12;
	     	DevSendBit0Cnt=16;
	     	volumn=0.8f;
	     	// Only speeds 6 and 7 push the new volume to the device. The others reset volumn to
	     	// 1.0 without calling AdjustVolumn.
	     	HXPos.getObj().AdjustVolumn();
		}
		else if (speed==7)
		{
			DevSendBit0Cnt=12;
	    	PhoneSendBit0Cnt=6;
	    	volumn=0.6666666666f;
	    	HXPos.getObj().AdjustVolumn();
	    }
	}
	
	/*保存参数配置文件*/
	public static void saveCfgFile(){
		try {
			FileOutputStream fos = new FileOutputStream(getCfgFile());
			DataOutputStream osw = new DataOutputStream(fos);
			String spara;
			// There are nine fields in a fixed order that readCfgFile expects, e.g.
			// "24-12-800-50-800-50-5-1-1.0". A negative value adds a '-' and breaks the nine-field
			// count on reading.
			spara=PhoneSendBit0Cnt+"-"+
					DevSendBit0Cnt+"-"+
					QdmLen+"-"+
					wmLen+"-"+
					posQDMLen+"-"+
					posWMLen+"-"+
					LBCnt+"-"+
					MaxMinCnt+"-"+
					volumn;
			osw.write(spara.getBytes());
			osw.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void readCfgFile(){
		try {
	             FileInputStream fos = new FileInputStream(getCfgFile());
	             DataInputStream osw = new DataInputStream(fos);
	             // A single read of at most 1024 bytes, so anything past that is ignored.
	             byte[] rbuf = new byte[1024];
	             int rlen = osw.read(rbuf);
	             osw.close();
	             fos.close();
	             String spara = Util.BytesToString(rbuf, 0, rlen);
	             String param[] = spara.split("-");
	             // Fields are assigned one by one. A parse error partway through leaves the
	             // earlier fields already overwritten.
	             if(param.length!=9){
	     			HXPos.logcat("//mnt//sdcard//hxcfg//vpara.cfg音频参数配置文件格式错误");
	            	 return;
	             }
	             PhoneSendBit0Cnt = Integer.parseInt(param[0]);
	 			 DevSendBit0Cnt = Integer.parseInt(param[1]);
	             QdmLen = Integer.parseInt(param[2]);
	             wmLen = Integer.parseInt(param[3]);
	             posQDMLen = Integer.parseInt(param[4]);
	             posWMLen = Integer.parseInt(param[5]);
	             LBCnt = Integer.parseInt(param[6]);
	             MaxMinCnt = Integer.parseInt(param[7]);
	             // The volume was written as float text, so it is parsed as a double and narrowed
	             // back.
	             volumn = (float)Double.parseDouble(param[8]);
		} catch (Exception e) {
			HXPos.logcat("//mnt//sdcard//hxcfg//vpara.cfg音频参数配置文件格式错误");
			e.printStackTrace();
		}
	}
	/**
	 * Any exception while checking counts as not existing.
	 */
	public static boolean isCfgFileExists(){
		try{
			File f = new File(getCfgFile());
			if(f.exists()){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	//精准度测试
	public int TestCnt;
	public int LongDataSuccCnt;
	public int ShortDataSuccCnt;
	
	//转速测试
	public static int speedChoiceCnt=8;
	 
	public static float[] volList = {1.0f};
    public static int[] qdmTestList = {1600,3200};
    public static int[] pbitTestList = {24,12,8};
    /*滤波阶数*/
    public static int[] FilterCnt = {5};
    public static int[] DqdmTestList = {1600};

    public static int[] dbitTestList = {24,12,8};
	public static float[] volList2 = {1.0f,0.8f,0.666666666f };
    public static int[] qdmTestList2 = {800,1600,300};
    public static int[] pbitTestList2 = {24,16,12,8};
    /*滤波阶数*/
    public static int[] FilterCnt2 = {5,7,3};
    public static int[] DqdmTestList2 = {800,1600};

    public static int[] dbitTestList2 = {12,16,24,8};

    public static final int BX_SIN = 0;
    public static final int BX_FANG = 1;
    
    
}
