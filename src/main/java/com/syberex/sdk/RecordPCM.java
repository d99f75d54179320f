/*
 * Keeps the latest 262144 audio samples in a static ring buffer and timestamped log lines in a
 * static list, and writes either to a file. AddSample fills the ring. saveLoop, on its own thread,
 * names a file from device and fskPara values, writes the ring oldest sample first as 16-bit
 * little-endian PCM, and, if autoUpLoad is set, starts an uploadThread to send the file by FTP.
 * Every instance shares the buffer, the write position and the log.
 */
package com.syberex.sdk;

import android.os.Build;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordPCM {
    public String succ;

    /**
     * 开始录音，清空日志
     */
    public void StartRecord(){
		// Only the log is reset; recBuf and recPos keep their samples, so a later save still holds
		// audio from before this call.
		mLog.clear();
        recording = true;
    }
    private boolean mUploafile=false;
    
    /**
     * Must stay a power of two, because AddSample wraps recPos by masking with MAX_BUF-1.
     */
    private final static int MAX_BUF = 262144 ;//1024*256
    /**
     * Writes each entry followed by CRLF, in the order added; an exception is only printed and may
     * leave the file partly written.
     */
    public  static  void saveLogFile(String fname) {
    	FileOutputStream   fos;
		try {
			fos = new FileOutputStream(fname);
			DataOutputStream dd =new DataOutputStream(fos);
			for(String lg:mLog)
			{
				dd.writeBytes(lg+"\r\n");
			}
			dd.close();
			fos.close();
	        
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    }
    public void AddLog(String log){    	
    	Date d = new Date();
        SimpleDateFormat sm=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        mLog.add(sm.format(d)+"==>"+log);
    }
 
    public void AddSample(short sample){//调用需要加锁
        // Masking wraps the index: from 262143 the increment gives 262144, and 262144 & 262143 is
        // 0, so the next sample overwrites the oldest one.
        recBuf[recPos++]=sample;
        recPos&=(MAX_BUF-1);        
    }

    /**
     * recPos is the next slot to write, which is the oldest sample once the buffer has wrapped.
     */
    private static short[] recBuf = new short[MAX_BUF];
    private static byte [] bRecBuf = new byte[MAX_BUF*2];
    private static int recPos=0;
    private static String pcmfile;
    private static String logfile;
    private static ArrayList<String>mLog=new ArrayList<String>();
    private  String recordFileName;
    private static boolean recording=false; 
    private static String ftpIP="192.168.1.105";
    final private static String ftpUser="demo_user";
    final private static String ftpPass="<FTP_PASSWORD>";
    public static void setFfpSeverIP(String ip){
    	ftpIP=ip;
    }

    public RecordPCM(){
    	succ="fail";
    	recording=false;
    }
    /**
     * Connect, login, upload and disconnect run in sequence on this thread; the listener only
     * reports through HXPos.info, and any exception ends the run with one HXPos.logcat line.
     */
    class uploadThread extends Thread{
    	String filename;
    	public uploadThread(String path)
    	{
    		filename =path;
    	}
    	public void run(){
    		FTPClient ftp = new FTPClient();
    		try{
				ftp.connect(ftpIP);
				ftp.login(ftpUser, ftpPass); //login
				ftp.upload(new File(filename), new FTPDataTransferListener() {
					@Override
					public void started() {
						HXPos.info("开始上传");
					}
					
					@Override
					public void transferred(int length) {
						
					}
					
					@Override
					public void failed() {
						HXPos.info("上传"+filename+"失败");
					}
					
					@Override
					public void completed() {
						HXPos.info("上传"+filename+"成功");
					}
					
					@Override
					public void aborted() {
						HXPos.info("上传"+filename+"失败");
					}
				});
				// Reached only if upload returned without throwing.
				ftp.disconnect(true);
				HXPos.info("断开ftp连接");
			}catch(Exception e){
				HXPos.logcat("连接失败"+e.getLocalizedMessage());
			}
    	}
    }
    public void upLoad(String fname){
    	new uploadThread(fname).start();
    }
    
    /**
     * True only when this call created the directory; an existing path and a failed mkdirs both
     * give false.
     */
    public static boolean createDir(String destDirName) {
		 File dir = new File(destDirName);
		 if (dir.exists()) return false;

		 if (!destDirName.endsWith(File.separator)) destDirName = destDirName + File.separator;

		 if (dir.mkdirs()) return true;
		 else return false;
	 }
    
    public  static String genLogFileName()
	 {
    	Date d = new Date();
        SimpleDateFormat sm=new SimpleDateFormat("yyyyMMddHHmmss");
        String mPhoneCmp = Build.MANUFACTURER.toUpperCase();//手机制造商
        String mPhoneMod = Build.MODEL.toUpperCase();//手机型号
        String mAndroidVer = Build.VERSION.RELEASE;
        // Manufacturer and model are upper-cased and the time has one-second resolution, so two
        // saves in the same second get the same name.
        return mPhoneCmp+"~"+mPhoneMod+"~"+mAndroidVer+"~D"+fskPara.DevSendBit0Cnt+"_P"+fskPara.PhoneSendBit0Cnt+"_PQD"
    			+fskPara.QdmLen+"_DQD"+fskPara.posQDMLen+"_LB"+fskPara.LBCnt+"_V"+fskPara.volumn+"_"+sm.format(d);
	 }
   

    public static void saveSampToFile(String fname,short[] sample, int cnt ) {//保存录音的样本文件
    	FileOutputStream   fos;
		try {
			fos = new FileOutputStream(fname);
			DataOutputStream oss = new DataOutputStream(fos);
			byte[] b = new byte[cnt* 2];
			for (int i=0;i<cnt;i++)
			{
				// Low byte first: sample 0x1234 becomes 0x34 then 0x12. A cnt above sample.length
				// throws inside the try and is only printed.
				b[i*2]= (byte)(sample[i]&0xFF);
				b[i*2+1]=(byte)(sample[i]>>8);
			}
			oss.write(b);
			oss.close();
			fos.close();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    }
    public static void save3SecondsLoopSampToFile(String filename) {//保存录音的样本文件
    	try {
			FileOutputStream   fos;
    		short[] sample = recBuf;
    		int    rpos  = recPos;
			fos = new FileOutputStream(filename);
			DataOutputStream oss = new DataOutputStream(fos);
			byte[] bufbyte = new byte[sample.length * 2];
			for (int i=0; i<sample.length; i++)
			{
				bufbyte[i*2]= (byte)(sample[i]&0xFF);
				bufbyte[i*2+1]=(byte)(sample[i]>>8);
			}
			//先写录音指针后面部分，再写前面部分
			oss.write(bufbyte, rpos*2, sample.length*2-rpos*2 );
			oss.write(bufbyte, 0, rpos*2);
			oss.close();
			fos.close();
		} catch (Exception e) {
	       	e.printStackTrace();
		}
    }
    public static boolean autoUpLoad=true;
    public void saveLoop()//把缓冲区内容保存出来
    {
    	new Thread(){
			@Override
			public void run() {
				String fname= genLogFileName();				
				saveLoopSampToFile("//mnt//sdcard//rec_"+fname+".pcm");//audio
	        	// The save has closed the file before this runs; a failed save is only printed,
	        	// and the upload is still attempted.
	        	if (autoUpLoad) upLoad("//mnt//sdcard//rec_"+fname+".pcm");//audio
				
			}    		
    	}.start();
    }
    public static void saveLoopSampToFile(String filename) {//保存录音的样本文件
    	try {
			FileOutputStream   fos;
    		short[] sample = recBuf;
    		// Read once, so both writes split the buffer at the same point.
    		int    rpos  = recPos;
			fos = new FileOutputStream(filename);
			DataOutputStream oss = new DataOutputStream(fos);
			HXPos.info("开始保存文件:"+filename);
			byte[] bufbyte = new byte[sample.length * 2];
			for (int i=0; i<sample.length; i++)
			{
				bufbyte[i*2]= (byte)(sample[i]&0xFF);
				bufbyte[i*2+1]=(byte)(sample[i]>>8);
			}
			//先写录音指针后面部分，再写前面部分
			oss.write(bufbyte, rpos*2, sample.length*2-rpos*2 );
			oss.write(bufbyte, 0, rpos*2);
			oss.close();
			fos.close();
			HXPos.info("保存结束");
		} catch (Exception e) {
	       	e.printStackTrace();
		}
    }
}
