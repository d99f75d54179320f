package com.syberex.sdk;

/**
 * FSK编码处理类
 */
public class F2fen2 {

    public byte[] senddata;
    private final double SAMPLEHZ=44100.0 ;//采样率
    
    public int bit0_sampleCnt=8;//最低频率每半周期的采样点数
    private int bit1_sampleCnt=bit0_sampleCnt/2  ;//最高频率
    
    private final int LEVEL_HIGH=32000;//16位有符号采样，最大32767，留以裕量不用到最大值;
    private final int LEVEL_LOW=-32000;//16位有符号采样，最小-32768，留以裕量不用到最小值;
    public final int MAX_FSK_SEND_LEN=512;
    private final int MAX_SAMPLE_BUF=220500;
        
	public short[] sdata = new short[MAX_SAMPLE_BUF];
	public int bufpos;	
		
    public static int head1Cnt = 100;
    public static int tail1Cnt = 100;
	
	public int getSendBufMSecond(){
		return bufpos*1000/44100;
	}
	
	public int GetDataMSec(){
		return (int) ((int) (bufpos*1000)/(SAMPLEHZ));
	}
	
	public void setPara(){
		head1Cnt=fskPara.QdmLen;
		tail1Cnt=fskPara.wmLen;
		bit0_sampleCnt=fskPara.PhoneSendBit0Cnt;
		bit1_sampleCnt=bit0_sampleCnt/2;
	}
	
    public int MakeFskBufSampleBuf(byte[] data) {
    	byte[]sbuf=new byte[1000];
    	int sbufpos=0;
    	
    	head1Cnt=fskPara.QdmLen;
    	tail1Cnt=fskPara.wmLen;
    	bit0_sampleCnt=fskPara.PhoneSendBit0Cnt;
    	bit1_sampleCnt=bit0_sampleCnt/2;
    	senddata=data;
        if(data.length > MAX_FSK_SEND_LEN){
       	 HXPos.dlog("voc", String.format("报文长度超过%d", MAX_FSK_SEND_LEN));    	 
       	 return -1;
        }
        
        lastphase=LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;        
        
        for (int i = 0; i < head1Cnt; i++) {	        	
            WriteBit(1);
        }
        WriteBit(0);
        WriteBit(1);

        // 数据长度和数据        
        byte[] dlen = new byte[2];//数据内容 + 4byte
        dlen[0] = (byte) ((data.length+4) / 256);
        dlen[1] = (byte) ((data.length+4) % 256);
        
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        System.arraycopy(dlen, 0, sbuf, 0, 2);
        sbufpos+=2;
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (int i = 0; i < data.length; i++) {        	 
            WriteByte(data[i]);
            crc ^= data[i];	           
        }
        System.arraycopy(data, 0, sbuf, 2, data.length);
        sbufpos+=data.length;
        byte[]mac=null;
        if(data[1]!=0x54){
        	mac=new byte[4];
        	if(data[6]==0x6a){
            	// 使用当前序列号，不递增
    			System.arraycopy(Util.HexToBin(String.format("%08x",HXPos.sendPakSeq)), 0,mac,0,4);        		
        	}else{
	        	// 使用当前序列号后递增
    			System.arraycopy(Util.HexToBin(String.format("%08x",HXPos.sendPakSeq++)), 0,mac,0,4);
        	}
        	
	        for (int i = 0; i < 4; i++) {        	 
	            WriteByte(mac[i]);
	            crc ^= mac[i];	           
	        }
	        System.arraycopy(mac, 0, sbuf, sbufpos, 4);
	        sbufpos+=4;
        }else{
        	// 重置序列号，固定填充0x55
        	HXPos.sendPakSeq=0x12345678;
        	mac=new byte[]{0x55,0x55,0x55,0x55};
	        for (int i = 0; i < 4; i++) {        	 
	            WriteByte(mac[i]);
	            crc ^= mac[i];	           
	        }
	        System.arraycopy(mac, 0, sbuf, sbufpos, 4);
	        sbufpos+=4;
        }

        WriteByte(crc);
    	sbuf[sbufpos++]=crc;
		HXPos.dlog("voc", "send:"+Util.BinToHex(sbuf, 0, sbufpos));

		// 尾部，并补齐到播放缓冲区大小的整数倍
        for (int i = 0; i < tail1Cnt; i++) {// 尾		
            WriteBit(1);
        }
        int addtionBitCnt=(bufpos/HXPos.GetMinPlayBufSize()+1)*HXPos.GetMinPlayBufSize()-bufpos;        
        int additonTail1Cnt=addtionBitCnt/(bit1_sampleCnt*2)+bit1_sampleCnt*2;        
        for (int i = 0; i < additonTail1Cnt; i++) {// 尾		
            WriteBit(1);
        }                
        HXPos.dlog("voc", "发送命令序列号:"+(HXPos.sendPakSeq-1));
        
        return HXPos.sendPakSeq-1;        
    }
        
    private void WriteByte(byte b) {
        for (int i = 0; i < 8; i++) {
        	WriteBit(b & 0x01);
        	b >>= 1;
        }
    }
           
    private int lastphase=LEVEL_HIGH;
    private void print2(int level){
    	if(level==LEVEL_HIGH) HXPos.dlog("voc", "^");
    	else HXPos.dlog("voc","_");
    }
    
    private void WriteBitHead0(){
		for (int i = 0; i < bit0_sampleCnt; i++) {        			
			sdata[bufpos++] = (short) (-lastphase);			
		}		
		lastphase=sdata[bufpos-1];
    }
    
    private void WriteBig0(){
		for (int i = 0; i < bit0_sampleCnt*4; i++) {        			
			sdata[bufpos++] = (short) (32000*Math.sin(2*i*Math.PI/(bit0_sampleCnt*4.0)));			
		}		    	
    }
    
    private void WriteBit_sin(int bit){
	    if(bit==0){	        	
			for (int i = 0; i < bit0_sampleCnt*2; i++) {        			
				sdata[bufpos++] = (short) (32000*Math.sin(2*i*Math.PI/(bit0_sampleCnt*2.0)));			
			}		    	
	    }else if(bit==1){	        	
			for (int i = 0; i < bit0_sampleCnt; i++) {        			
				sdata[bufpos++] = (short) (32000*Math.sin(2*i*Math.PI/(bit0_sampleCnt*1.0)));			
			}		    	
	     }
    }
    
    // 按波形设置选择正弦波或方波
    private void WriteBit(int bit) {
    	if(fskPara.boxing==0){
    		WriteBit_sin(bit);
    	}else{
    		WriteBit_fang(bit);
    	}
    }
    
    
    
    private void WriteBit_fang(int bit) {
        if (bit == 0) {
        	int i;
		    for(i=0;i<  bit0_sampleCnt  ;i++)
		    {
	    	    sdata[bufpos++]=(short) (short)(-lastphase);
		    }

		    lastphase = sdata[bufpos-1];
		    
		    for(i=0;i< bit0_sampleCnt  ;i++)
		    {
		    	sdata[bufpos++]=(short) (short)(-lastphase);
		    }
        } else if (bit == 1) {
        	int i;
		    for(i=0;i<  bit1_sampleCnt  ;i++)
		    {
	    	    sdata[bufpos++]=(short) (short)(-lastphase);
		    }

		    lastphase = sdata[bufpos-1];
		    
		    for(i=0;i<  bit1_sampleCnt  ;i++)
		    {
	    	    sdata[bufpos++]=(short) (short)(-lastphase);
		    }        	
        	
        }
        
        lastphase = sdata[bufpos-1];
    }
       
    //生成指定个数的同一bit数据，不带校验
    public void MakeBit(int len,int bit) {
    	bufpos = 0;
    	for (int i = 0; i < len; i++) {
            WriteBit(bit);        		
    	}    	
    	
    }
    
    //生成指定个数的0、1交替数据
    public void MakeBit10(int len) {
    	bufpos = 0;
    	for (int i = 0; i < len; i++) {
            WriteBit(0);
            WriteBit(1);
    	}    	
    	
    }
    
    //生成CRC错误的报文
    public int MakeErrCRC(byte[] data) {
        if(data.length > MAX_FSK_SEND_LEN){        	 
        	 return -1;
        }
        
        lastphase=LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;        
        
        for (int i = 0; i < head1Cnt; i++) {	        	
            WriteBit(1);
        }
        WriteBitHead0();
        // 数据长度和数据        
        byte[] dlen = new byte[2];
        dlen[0] = (byte) (data.length / 256);
        dlen[1] = (byte) (data.length % 256);
        
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (int i = 0; i < data.length; i++) {        	 
            WriteByte(data[i]);
            crc ^= data[i];	           
        }
        
        WriteByte((byte) (crc-5));
                
        // 尾
        for (int i = 0; i < tail1Cnt; i++) {        	
            WriteBit(1);
        }
        return 0;
    }
    
    //生成长度域错误的报文
    public int MakeErrLen(byte[] data) {
        if(data.length > MAX_FSK_SEND_LEN){        	 
        	 return -1;
        }
        
        lastphase=LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;        
        
        for (int i = 0; i < head1Cnt; i++) {	        	
            WriteBit(1);
        }
        WriteBitHead0();
        // 数据长度和数据        
        byte[] dlen = new byte[2];
        
        dlen[0]=(byte) ((data.length+0x4*256)/256) ;
        dlen[1]=(byte) 0x69;
        
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (int i = 0; i < data.length; i++) {        	 
            WriteByte(data[i]);
            crc ^= data[i];	           
        }
        
        WriteByte((byte) (crc));
                
        // 尾
        for (int i = 0; i < tail1Cnt; i++) {        	
            WriteBit(1);
        }
        return 0;
    }
    
    
  //生成前导码只有50个bit的报文
    public int MakeErrQianDao(byte[] data) {
        if(data.length > MAX_FSK_SEND_LEN){        	 
        	 return -1;
        }
        
        lastphase=LEVEL_HIGH;
        bufpos = 0;
        byte crc = 0;        
        
        for (int i = 0; i < 50; i++) {	        	
            WriteBit(1);
        }
        WriteBitHead0();
        // 数据长度和数据        
        byte[] dlen = new byte[2];
        dlen[0] = (byte) (data.length / 256);
        dlen[1] = (byte) (data.length % 256);
        
        WriteByte(dlen[0]);
        WriteByte(dlen[1]);
        crc = (byte) (dlen[0] ^ dlen[1]);
        for (int i = 0; i < data.length; i++) {        	 
            WriteByte(data[i]);
            crc ^= data[i];	           
        }
        
        WriteByte((byte) (crc));
                
        // 尾
        for (int i = 0; i < tail1Cnt; i++) {        	
            WriteBit(1);
        }
        return 0;
    }    
}
