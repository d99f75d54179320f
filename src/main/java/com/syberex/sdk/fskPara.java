/*
 * Holds the audio FSK modem tuning values as shared static fields, which any caller can read or
 * change. Numbered presets, a default set and a speed-test menu overwrite those fields. The values
 * are saved to and read from three text files in an xmcfg folder on external storage.
 * getOriginPara picks the source: HXPos's tested phone values first, then the files, then the
 * defaults. saveCfgFile and readCfgFile use the same layouts: nine '-'-separated values, then two
 * '@'-separated pairs.
 */
package com.syberex.sdk;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class fskPara 
{
	public static String getCfgDir()
	{
		// Folder xmcfg under the external storage root; the three file getters below append their
		// names to this path.
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"//xmcfg";
	}
	public static String getCfgFile()
	{
		return getCfgDir()+"//xm.cfg";
	}
	public static String getCfgFile2()
	{
		return getCfgDir()+"//xm2.cfg";
	}
	public static String getCfgFile3()
	{
		return getCfgDir()+"//xm3.cfg";
	}
	public static String getStrCommPara()
	{
		// Short summary of the four speed and length settings; with defaults it reads " P:24 D:12
		// PQD:1600 DQD:800".
		return " P:"+PhoneSendBit0Cnt+" D:"+DevSendBit0Cnt+" PQD:"+QdmLen+" DQD:"+posQDMLen;
	}
	/**
	 * The two preset numbers loadParam2 accepts; they give the same values as loadParam presets 2
	 * and 3.
	 */
	public final static int BX_SIN = 0;
	public final static int BX_FANG = 1;
	public final static int V2970mv = 1;
	public final static int V1200mv = 2;
	public final static int V0644mv = 3;
	/**
	 * Selectors for MaxRecvLen, which starts at the 512 choice.
	 */
	final static int MAX_RECV_LEN512 = 0;
	final static int MAX_RECV_LEN350 = 1;
	public static int PhoneSendBit0Cnt=24;
	public static int DevSendBit0Cnt=12;
	public static int QdmLen=1600;
	public static int wmLen=50;
	public static int posQDMLen=800;
	public static int posWMLen=50;
	public static int LBCnt=5;
	public static int MaxMinCnt=1;
	public static float volumn=1.0f;//音量百分比
	public static int GuDingZero=0;
	public static int ZeroValue=0;
	public static int boxing=0;
	public static int bit0_five_bit1_ten=0;
	public static byte segment=70;
	public static int playHZ=44100;
	public static int recHZ=44100;
	/**
	 * Packs one settings byte: bit 7 is bit0_five_bit1_ten, 0x40 is set only at a 32000 Hz record
	 * rate, and DevSendBit0Cnt fills the low bits. With count 12, flag 1 and recHZ 32000 the
	 * result is 0x80|0x40|0x0C = 0xCC. With recHZ 44100 and flag 0 it is 0x0C. DevSendBit0Cnt must
	 * stay below 64 or it runs into bit 6.
	 */
	public  static byte makeOneByt()
	{
		if(recHZ==32000){
			return (byte) (0x40|(bit0_five_bit1_ten<<7)|DevSendBit0Cnt);
		}
		else
		{
			return (byte) ((bit0_five_bit1_ten<<7)|DevSendBit0Cnt);
		}
	}
	/**
	 * Only sets the listed fields; every other field keeps its current value. Any number other
	 * than BX_SIN or BX_FANG changes nothing.
	 */
	public static void loadParam2(int nPara)
	{
			if (nPara == BX_SIN)
			{
				 PhoneSendBit0Cnt=24;
				 DevSendBit0Cnt=16;
				 QdmLen=800;
				 posQDMLen=800;
				 GuDingZero=1;
				 ZeroValue=-15000;
				 bit0_five_bit1_ten=0;
			}else if(nPara == BX_FANG)
			{
				 PhoneSendBit0Cnt=24;
				 QdmLen=1600;
				 posQDMLen=50;
				 DevSendBit0Cnt=8;
				 LBCnt=0;
				 GuDingZero=1;
				 ZeroValue=0;
				 bit0_five_bit1_ten=1;
			}
		}
	/**
	 * Presets 0 and 1 reset most fields but leave ZeroValue and boxing alone. Presets 2 and 3 only
	 * touch the fields they list. Any other number is logged and changes nothing.
	 */
	public static void loadParam(int nPara)
	{
		HXPos.logcat("方案:"+nPara);
		if(nPara == 0)
		{
			 PhoneSendBit0Cnt=24;
			 DevSendBit0Cnt=24;
			 QdmLen=1600;
			 wmLen=50;
			 posQDMLen=800;
			 posWMLen=50;
			 LBCnt=5;
			 MaxMinCnt=1;
			 volumn=1.0f;
			 bit0_five_bit1_ten=0;
			 GuDingZero=0;
		}
		else if(nPara == 1)
		{
			 PhoneSendBit0Cnt=12;
			 DevSendBit0Cnt=12;
			 QdmLen=1600;
			 wmLen=50;
			 posQDMLen=1600;
			 posWMLen=50;
			 LBCnt=5;
			 MaxMinCnt=1;
			 volumn=1.0f;
			 bit0_five_bit1_ten=0;
			 GuDingZero=0;
		}
		else if (nPara == 2)
		{
			 PhoneSendBit0Cnt=24;
			 DevSendBit0Cnt=16;
			 QdmLen=800;
			 posQDMLen=800;
			 GuDingZero=1;
			 ZeroValue=-15000;
			 bit0_five_bit1_ten=0;
		}else if(nPara == 3)
		{
			 PhoneSendBit0Cnt=24;
			 QdmLen=1600;
			 posQDMLen=50;
			 DevSendBit0Cnt=8;
			 LBCnt=0;
			 GuDingZero=1;
			 ZeroValue=0;
			 bit0_five_bit1_ten=1;
		}
	}
	
	/**
	 * readCfgFile returns false only when xm.cfg or xm2.cfg has the wrong field count. A missing
	 * file or a bad number goes to the ini fallback and still returns true. So loadDefault runs
	 * only after a field-count mismatch.
	 */
	public static void getOriginPara(){
		if( !HXPos.setTestedPhoneVocPara()){
			if (!readCfgFile()) {
				fskPara.loadDefault();
			}
		}
	}
    /**
     * Resets every tuning field except segment, playHZ and recHZ.
     */
    public static void loadDefault(){
    	PhoneSendBit0Cnt=24;
    	 DevSendBit0Cnt=12;
		 QdmLen=1600;
		 wmLen=50;
		 posQDMLen=800;
		 posWMLen=50;
		 LBCnt=5;
		 MaxMinCnt=1;
		 volumn=1.0f;
		 GuDingZero=0;
		 boxing=0;
		 bit0_five_bit1_ten=0;
		 ZeroValue=0;
	}
	
	/**
	 * Writes three files: xm.cfg with nine values, xm2.cfg with "GuDingZero@ZeroValue" and xm3.cfg
	 * with "bit0_five_bit1_ten@boxing". On any exception, files already written stay
	 * and HXPos saves to its ini instead.
	 */
	public static void saveCfgFile()
	{
		try
		{
			FileOutputStream fos=new FileOutputStream(getCfgFile());
		    DataOutputStream osw=new DataOutputStream(fos);
		    
		    // With the defaults this writes "24-12-1600-50-800-50-5-1-1.0". Any negative value
		    // here would add an extra '-', and readCfgFile would then reject the file for not
		    // having nine fields.
		    String content=""+PhoneSendBit0Cnt+"-"+DevSendBit0Cnt
		    		+"-"+QdmLen+"-"+wmLen+"-"+posQDMLen+"-"+posWMLen
		    		+"-"+LBCnt+"-"+MaxMinCnt+"-"+volumn;
		    osw.write(content.getBytes());
		    osw.close();
		    fos.close();
		    
		    fos=new FileOutputStream(getCfgFile2());
		    osw=new DataOutputStream(fos);
		    
		    // ZeroValue can be negative, e.g. "1@-15000", which is why this pair uses '@' and not
		    // '-'.
		    content=""+GuDingZero+"@"+ZeroValue;
		    osw.write(content.getBytes());
		    osw.close();
		    fos.close();
		    
		    fos=new FileOutputStream(getCfgFile3());
		    osw=new DataOutputStream(fos);
		    
		    content=""+bit0_five_bit1_ten+"@"+boxing;
		    osw.write(content.getBytes());
		    osw.close();
		    fos.close();
		    
		    HXPos.logcat("save commpara succ");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			HXPos.getObj().saveParaToIni();
		}
	}
	/**
	 * Each file is read with a single read into a 1024-byte buffer. An empty file skips parsing
	 * and keeps the current values. A wrong field count in xm.cfg or xm2.cfg returns false; by
	 * then the xm.cfg values may already be applied. Any exception, such as a missing file or a
	 * non-numeric field, loads from the ini and returns true.
	 */
	public static boolean readCfgFile()
	{
		try
		{
			FileInputStream fis=new FileInputStream(getCfgFile());
		    DataInputStream dis=new DataInputStream(fis);
		    
		    byte[] rbuf=new byte[1024];
		    int rlen=dis.read(rbuf);
		    dis.close();
		    fis.close();
		    
		    if(rlen>0)
		    {
		    	String spara=Util.BytesToString(rbuf, 0, rlen);
		    	String[] param=spara.split("-");
		    	if(param.length!=9)
		    	{
		    		HXPos.logcat("音频参数配置文件格式错误");
		    		return false;
		    	}
		    	else
		    	{
		    		 PhoneSendBit0Cnt=Integer.parseInt(param[0]);
					 DevSendBit0Cnt=Integer.parseInt(param[1]);
					 QdmLen=Integer.parseInt(param[2]);
					 wmLen=Integer.parseInt(param[3]);
					 posQDMLen=Integer.parseInt(param[4]);
					 posWMLen=Integer.parseInt(param[5]);
					 LBCnt=Integer.parseInt(param[6]);
					 MaxMinCnt=Integer.parseInt(param[7]);
					 // Parsed as a double and then narrowed, so the "1.0" written by saveCfgFile
					 // reads back as 1.0f.
					 volumn=(float) Double.parseDouble(param[8]);
		    	}
		    }
		    
		    fis=new FileInputStream(getCfgFile2());
		    dis=new DataInputStream(fis);
		    
		    byte[] rbuf2=new byte[1024];
		    rlen=dis.read(rbuf2);
		    dis.close();
		    fis.close();
		    
		    if(rlen>0)
		    {
		    	String spara=Util.BytesToString(rbuf2, 0, rlen);
		    	String[] param=spara.split("@");
		    	
		    	if(param.length!=2)
		    	{
		    		HXPos.logcat("音频参数配置文件2格式错误");
		    		return false;
		    	}
		    	else
		    	{
		    		GuDingZero=Integer.parseInt(param[0]);
		    		ZeroValue=Integer.parseInt(param[1]);
		    	}
		    }
		    fis=new FileInputStream(getCfgFile3());
		    dis=new DataInputStream(fis);
		    
		    byte[] rbuf3=new byte[1024];
		    rlen=dis.read(rbuf3);
		    dis.close();
		    fis.close();
		    if(rlen>0)
		    {
		    	// xm3.cfg also accepts a single field; boxing is updated only when a second field
		    	// is present.
		    	String[] param=Util.BytesToString(rbuf3, 0, rlen).split("@");
		    	bit0_five_bit1_ten=Integer.parseInt(param[0]);
		    	if(param.length==2)
		    		boxing=Integer.parseInt(param[1]);
		    }
		    
		    
		    return true;
		}
		catch(Exception e)
		{
			HXPos.logcat("音频参数配置文件格式错误");
			e.printStackTrace();
			HXPos.getObj().readParaFromIni();
			// Returns true even after an error, so getOriginPara does not go on to loadDefault.
			return true;
		}
	}
	
	/**
	 * Checks only xm.cfg, not the other two files. HXPos is asked only if the check itself throws.
	 */
	public static boolean isCfgFileExists(){
		try
		{
			File f=new File(getCfgFile());
	    	if(f.exists())
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
		}
		catch(Exception e)
		{
			return HXPos.getObj().haveVocCommParaConfigFile();
		}
	}
	
	/**
	 * Deletes whichever of the three files exist; any exception is swallowed.
	 */
	public void delCfgFile()
	{
		
		try
		{
			File f=new File(getCfgFile());
	    	if(f.exists())
	    	{
	    		f.delete();
	    	}
	    	f=new File(getCfgFile2());
	    	if(f.exists())
	    	{
	    		f.delete();
	    	}
	    	f=new File(getCfgFile3());
	    	if(f.exists())
	    	{
	    		f.delete();
	    	}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Parses values into the static fields without writing any file. It needs 13 '-'-separated
	 * fields, e.g. "24-16-800-50-800-50-5-1-1.0-1-0-0-0". Fields 9 to 12 go to GuDingZero, boxing,
	 * bit0_five_bit1_ten and ZeroValue, an order unlike the files. A negative ZeroValue changes
	 * the count and returns false, and a non-numeric field throws.
	 */
	public boolean saveVocPara(String spara)
	{
    	String[] param=spara.split("-");
    	if(param.length!=13)
    	{
    		return false;
    	}
    	else
    	{
    		 PhoneSendBit0Cnt=Integer.parseInt(param[0]);
			 DevSendBit0Cnt=Integer.parseInt(param[1]);
			 QdmLen=Integer.parseInt(param[2]);
			 wmLen=Integer.parseInt(param[3]);
			 posQDMLen=Integer.parseInt(param[4]);
			 posWMLen=Integer.parseInt(param[5]);
			 LBCnt=Integer.parseInt(param[6]);
			 MaxMinCnt=Integer.parseInt(param[7]);
			 volumn=(float) Double.parseDouble(param[8]);
			 
			 GuDingZero=Integer.parseInt(param[9]);
    		 boxing=Integer.parseInt(param[10]);
    		 bit0_five_bit1_ten=Integer.parseInt(param[11]);
    		 ZeroValue=Integer.parseInt(param[12]);
			 return true;
    	}
	}
	
	/**
	 * Candidate values for each setting; the lists ending in 2 hold more choices.
	 */
	public static float[] volList=new float[]{1};
	public static int[] qdmTestList={2400,1200};
	public static int[] pbitTestList={12,24};
	public static int[] FilterCnt={5};
	
	public static int[] DqdmTestList={1600};
	public static int[] dbitTestList={24,12,8};
	
	
	
	public static float[] volList2=new float[]{1,0.8f,2f/3f};
	public static int[] qdmTestList2={800,1600,300};
	public static int[] pbitTestList2={24,16,12,8};
	public static int[] FilterCnt2={5,7,3};
	
	public static int[] DqdmTestList2={800,1600};
	public static int[] dbitTestList2={12,16,24,8};
	public  int TestCnt;
	public  int ShortDataSuccCnt;
	public  int LongDataSuccCnt;
	/**
	 * Starts at the 512 choice.
	 */
	public static int MaxRecvLen = MAX_RECV_LEN512;
	//转速测试
	public static int speedChoiceCnt=8;
	/**
	 * Starts from loadDefault, so choices never stack. Choice 0 equals the defaults, and a number
	 * outside 0 to 7 leaves the defaults in place. Choices 6 and 7 also call AdjustVolumn after
	 * changing volumn.
	 */
	public static void SetSpeed(int speed) {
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
}
