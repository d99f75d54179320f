/*
 * Decodes a frequency-shift-keyed frame from a stream of 16-bit audio samples. findDataWave takes
 * sample blocks, tracks a DC offset per 64-sample group, and watches zero-crossing intervals for a
 * run of steady lead-code periods. Once it finds one, it captures samples until the energy drops,
 * a tail of intervals appears or 2.5 seconds pass, then calls JieMa. JieMa runs parseDataBuffer
 * with several settings; parseDataBuffer turns interpolated crossings into intervals, finds
 * preamble and start bit, and feeds intervals to procData2 (or jgDecoder), whose state machine
 * hands bits to fdata. Many counters and levels are static, so all instances share them.
 */
package com.syberex.sdk;

public class F2fde7 {
	
	/**
	 * Incremented once per frame decoded by parseDataBuffer; static, so it counts across every
	 * instance.
	 */
	public static int recvedCnt = 0; 
	public  boolean Filter = true;
	
	// 10 = 1KHZ, 9=1.1KHZ 8=1.2KHZ 6=1.5KHZ
	 
	public int inputBufCnt = 0;
	
	public static boolean debug = false;
	public static boolean debug2 = false;
	public static boolean debug3 = false;
	
	/**
	 * IDLE while findDataWave hunts for the lead code and DATA while it captures; QIANDAO and
	 * GETING_START_1 are used only inside parseDataBuffer while it locates the preamble and start
	 * bit.
	 */
	private int f2f_state = 0; 
	public static final int F2F_STATE_IDLE = 0;
	public static final int F2F_STATE_QIANDAO = 1;
	public static final int F2F_STATE_GETING_START_1 = 3;
	
	public static final int F2F_STATE_DATA = 2;
	/**
	 * Width of a bit-0 interval in hundredths of a sample, the unit f2f_CalZeroPos produces; 10
	 * samples per bit gives 1000.
	 */
	public int gate = 300;
	
	/**
	 * Interpolates the crossing between samples pos-1 and pos in hundredths of a sample, with base
	 * standing for pos. For example, |buf[pos-1]|=300 and |buf[pos]|=100 give (base-1)*100 +
	 * 30000/401 = (base-1)*100 + 74. The +1 keeps the fraction below 100, and pos 0 borrows
	 * lastSample.
	 */
	private int f2f_CalZeroPos(short buf[],int pos,int base){
		int da,db;
		int x;
		if (pos==0)	da = lastSample;
		else da = Math.abs(buf[pos-1]);
		db = Math.abs(buf[pos]);
		// Two near-silent samples give no slope to interpolate, so the crossing is placed halfway.
		if (da+db<2) x = (base-1)*100 + 50;//没有有效波形
		else 		 x = (base-1)*100 + da*100/(da+db+1);
		return x;
	}
	
	/**
	 * XOR of the signed bytes buf[startpos..startpos+len-1]; a len of 0 gives 0.
	 */
	int f2f_CalCrc(byte buf[],int startpos,int len){
		int sum = 0;
		for (int i=startpos;i<startpos+len;i++){
			sum ^= buf[i];
		}
		return sum;		
	}
	
	private int f2f_Lead1Cnt=0;
	private int f2f_tail1Cnt=0;
	
	/**
	 * Hex of rdatapos/8 - 3 bytes starting at rdata[2]; for example, rdatapos 80 (10 bytes) gives
	 * rdata[2..8].
	 */
	public String GetFskDataHex(){
		int dlen = (rdatapos / 8) - 3;
		if (dlen<0) return "";
		byte da[] = new byte[dlen];
		System.arraycopy(rdata, 2, da, 0, dlen);
		return Util.BinToHex(da, 0, dlen);
	}
	
	int bits[] = new int[10];
	int bitsPos = 0;
	/**
	 * Outcome of the frame in progress as a PARSE_ constant; static, and refreshed from f2fData
	 * after each bit.
	 */
	public static int parseFlag = 0;
	
	/**
	 * Records where the bit's interval ended, passes the bit to fdata and copies f2fData's outcome
	 * into parseFlag, which procData2's callers read instead of this return value.
	 */
	private int addbit(int bit,int jgpos){
		// a step that adds two bits adds none once the first one ends the frame
		if (parseFlag != PARSE_GOING) return parseFlag;
		RawBitPosInJgList[RawBitPosInJgListPos] = JGListRightSamplePos[jgpos];
		RawBitPosInJgListPos = (RawBitPosInJgListPos + 1) % 20;
		
		if (debug3) System.out.println("--------------->BIT:" + bit);
		int res = fdata.addbit(bit);
		parseFlag = f2fData.parseFlag;
		return res;
	}
	
	/**
	 * True for an interval strictly between 0.8 and 1.5 gate; with gate 1000 that is 801 to 1499.
	 */
	private boolean isBit0(int jg){
		if (jg > gate*0.8 && jg < gate*1.5) return true;
		else return false;		
	}
	
	/**
	 * Reads the interval step places before curpos in the 20-slot ring; curpos 0 with step 2 gives
	 * slot 18.
	 */
	private int GetJG(int curpos,int step){
		return (JGList[(curpos-step +MAX_JG_LIST) % MAX_JG_LIST]);
	}
	private final int MAX_JG_LIST=20;
	private int JGList[] = new int[MAX_JG_LIST];
	private int JGListRightSamplePos[] = new int[MAX_JG_LIST]; //对应间隔,最右侧的样本数
	private int JGListPos=0;

	private final int CK_BIT_POS_CNT = 20;
	/**
	 * Ring of the right-edge sample positions of the last 20 intervals that produced bits.
	 */
	private int RawBitPosInJgList[] = new int[CK_BIT_POS_CNT];
	private int RawBitPosInJgListPos;
	
	/**
	 * procData2 state: 100 waits for a bit-0 interval, 110 judges a short interval against the one
	 * before it, and 200 holds a doubtful pair for one more interval.
	 */
	int state = 100;
	public byte[] GetRecvData() {
		return rdata;
	}
	
	public int recvData = 1;//1没收完，0收完
	/**
	 * Copies rdatapos/8 - 10 bytes from rdata[4]; rdatapos 160 (20 bytes) yields rdata[4..13].
	 */
	public byte[] RecvData() {
		int len = ((rdatapos / 8) - 10) ;
		byte res[] = new byte[len];
		System.arraycopy(rdata, 4, res, 0, len);		
		return res;
	}
	
	/**
	 * Big-endian 32-bit value whose last byte is rdata[rdatapos/8 - 2]; with rdatapos 160 it reads
	 * rdata[15..18].
	 */
	public int getRecvSeqNo(){
		int datalen = rdatapos/8 - 2;
		int sno = Util.UnB(rdata[datalen-3]) *256*256*256+
				Util.UnB(rdata[datalen-2]) *256*256+
				Util.UnB(rdata[datalen-1]) *256+
				Util.UnB(rdata[datalen  ]);
		return sno;
	}
	public int RecvDataLen() {
		return ((rdatapos / 8) - 10 );
	}
	private final int MAX_RDATA_LEN=600;
	byte[] rdata = new byte[MAX_RDATA_LEN];
	public byte[] lastRecvedData;
	public MutiPakProc mutiPak = new MutiPakProc();
	f2fData fdata = new f2fData();
	f2fJGDecoder jgDecoder = new f2fJGDecoder();
	int rdatapos = 0;
	
	/**
	 * True for a 5-byte (40-bit) frame whose byte 3 is 0x43.
	 */
	public boolean IsDataAckPak(){
		if (rdatapos == 40 && rdata[3]== (byte)0x43) return true;
		else return false;		
	}
	
	public byte GetDataType(){
		return rdata[3];
	}
		
	public void ClearRecvFlag(){
		f2f_state = F2F_STATE_IDLE;	
	}
	
	/**
	 * Four seconds at 44100 samples per second; addDataSample stops 1000 samples short of this.
	 */
	private int MAX_SAMPLE = 44100 * 4;
	private short dataSamp[] = new short[MAX_SAMPLE];
	private short originSamp[] = new short[MAX_SAMPLE];
	private int dataSampPos = 0;
	private int origin_dataSampPos = 0;
		
    private short[] dataSamp_filter = new short[MAX_SAMPLE];
		
	/**
	 * Appends one shifted sample to both capture buffers and records the min and max of samples
	 * 2001 to 2999 for AdjustSampleByZero, resetting that range when position 10 is reached. When
	 * the buffer is full it logs, returns the detector to IDLE and returns false, and the caller
	 * then rewinds dataSampPos.
	 */
	private boolean addDataSample(short samp){		
		if (dataSampPos<(MAX_SAMPLE-1000)){
			if (dataSampPos==10){
				maxInDataSample = -99999;
				minInDataSample = 99999;
			}
			if (dataSampPos>2000 && dataSampPos<3000){
				if (samp>maxInDataSample) maxInDataSample = samp;
				if (samp<minInDataSample) minInDataSample = samp;
			}
			dataSamp[dataSampPos] = samp;
			originSamp[dataSampPos] = samp;
			dataSampPos++;
			// This length is what saveParseErrPCMFile writes.
			origin_dataSampPos = dataSampPos;
			return true;
		}else {
			HXPos.logcat("decode sample buf overflow");
			resetFindDataStart();			
			return false;
		}
		
	}
	private int cntJg = 0;
	private int twoJgSum = 0;
	public static boolean MoveZero = true;
	public int zeroValue =0;
	public int lastZeroValue = 0;
	public static final int PARSE_OK = 0;
	public static final int PARSE_GOING = 1;
	public static final int PARSE_ERROR = 2;
	public static final int PARSE_DATA_ERROR = 3;
	public static final int PARSE_CRC_ERROR = 4;
	private int bit0cnt = 0;
	
	/**
	 * Classifies one interval jg (in hundredths of a sample, right edge at sample jgrpos) and
	 * emits up to three bits, some for earlier intervals still held in JGList. Only PARSE_ERROR or
	 * PARSE_GOING is returned; a finished frame shows only in parseFlag, which is what
	 * parseDataBuffer checks.
	 */
	private  int procData2(int jg,int jgrpos){
		// A zero interval can't be classified and would also divide by zero below.
		if (jg==0) {
			resetFindDataStart();
			parseFlag = PARSE_ERROR;
			return PARSE_ERROR;
		}
		parseFlag = PARSE_GOING;
		
		JGList[JGListPos] = jg;
		JGListRightSamplePos[JGListPos] = jgrpos;
		
		switch (state){
			case 100://等待
				// A non-bit-0 interval may be the first half of a 1, so it is judged together with
				// the next interval.
				if (isBit0(jg)){
					addbit(0,JGListPos);
				}else {
					state = 110;
				}
				break;
			case 110://动态判断
				int pjg = GetJG(JGListPos,1);
				// With gate 1000, pjg 1000 and jg 600 give 16 ≥ 14, 1000 > 500 and 16 ≥ 12, so the
				// previous interval is a 0 and jg stays pending in state 110.
				if ((pjg * 10/jg)>=14 && (pjg>gate/2) && (pjg+jg)*10/gate>=12 ) {
					addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
				}else if ( (jg*10/pjg)>=15 && (pjg+jg)*100/gate>=126) {
					if (debug2)HXPos.logcat("修正1");
					if (jg>gate && pjg>gate/2){
						addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
						addbit(0,JGListPos);
						state = 100;
					}else{
						state = 100;
						addbit(0,JGListPos);
					}					
				}
				else if ((pjg+jg)*100/gate>170 && (pjg+jg)*100/gate<220){
					addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
					addbit(0,JGListPos);					
					state = 100;
				}else if ((pjg+jg)*100/gate>120 && (pjg>gate*.7))  {
					state = 200;
				}else {
					// Anything else is two short halves forming one 1, such as 500 and 500.
					addbit(1,JGListPos);
					state = 100;
				}
				break;
			case 200://特殊处理
				pjg = GetJG(JGListPos,1);
				// Here pjg is the interval that led into state 200; 600 then 700 give 130 and 70,
				// so all three are zeros, otherwise the first is a 0 and the last two form a 1.
				if ((jg+pjg)*100/gate>=130  && (jg*100/gate>=63)){
					addbit(0,(JGListPos-2+MAX_JG_LIST)%MAX_JG_LIST);
					addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
					addbit(0,JGListPos);
				}else {
					addbit(0,(JGListPos-2+MAX_JG_LIST)%MAX_JG_LIST);
					addbit(1,JGListPos);
				}
				state = 100;
				break;
		}
		
		// Advanced only after the switch, so GetJG(…,1) above still means the interval before jg.
		JGListPos = (JGListPos+1)%MAX_JG_LIST;
		if (parseFlag==PARSE_ERROR) return PARSE_ERROR;
		else return PARSE_GOING;
	}
	
	public static int findcnt = 0;
	
	/**
	 * Returns the stream detector to IDLE and clears the lead, pair and bit-0 counters;
	 * dataSampPos is left as it is.
	 */
	private 
	void resetFindDataStart(){
		f2f_state = F2F_STATE_IDLE;		
		f2f_Lead1Cnt =  0;
		cntJg = 0;
		twoJgSum = 0;
		bit0cnt = 0;
	}
	private short lastSample = 0;//样品
	/**
	 * Also clears the tail counter and sumJG, but leaves cntJg, twoJgSum and bit0cnt untouched,
	 * unlike resetFindDataStart.
	 */
	private void resetFind(){
		f2f_Lead1Cnt = 0;
		BigEngGroupSum = 0;
		f2f_state = F2F_STATE_IDLE;
		f2f_tail1Cnt = 0;
		sumJG = 0;	
	}
	
	/**
	 * Samples since the last zero crossing while in DATA, used for tail detection.
	 */
	private  int JGSampleCnt = 0;//间隔样品计数器
	
	/**
	 * Only for PARSE_DATA_ERROR with HXPos.debug: a new thread writes the first origin_dataSampPos
	 * raw samples to a PCM file, zeroes that length and uploads the file.
	 */
	private void saveParseErrPCMFile(){
		if (parseFlag == PARSE_DATA_ERROR && HXPos.debug){			
			new Thread(){
				public void run(){							
					String fname = RecordPCM.genLogFileName();
					HXPos.info("保存错误日志");		
					RecordPCM.saveSampToFile("//mnt//sdcard//err"+fname+".PCM", originSamp, origin_dataSampPos);
					origin_dataSampPos = 0;//从头开始
					HXPos.info("上传保存错误日志");
					HXPos.rpcm.upLoad("//mnt//sdcard//err"+fname+".PCM");					
				}
			}.start();				
		}
	}
	
	
	
	public static boolean findHead = false;
	
	private static int engSum = 1;
	private static int BigEngGroupSum = 0;
	
	private static int sumJG = 0;
	
	private static int validSampEng ;
	
	private static int ENG_GROPU_CNT = 63;
	private static int MIN_VOC_BUF = 2000;
	private static int bit0ByQDM = 0;//前导码统计的bit0个数

	/**
	 * Returns PARSE_OK or the failing flag when a capture is decoded during this call, otherwise
	 * the current parseFlag. When MoveZero is set, samples are shifted by zeroValue in place, so
	 * the caller's buffer changes.
	 */
	public int findDataWave(short[] buf,int startpos,int len){	
		
		for (int i=startpos;i<(startpos+len);i++){
			HXPos.rpcm.AddSample(buf[i]);
			if (buf[i]>maxSample) maxSample = buf[i];
			if (buf[i]<minSample) minSample = buf[i];
			
			engSum += Math.abs(buf[i]);			
			// The mask is 0 once every 64 samples; at that point engSum holds about one group's
			// absolute sum.
			if ((inputBufCnt & ENG_GROPU_CNT)==0){//每组取平均能量
				if (f2f_state == F2F_STATE_IDLE){
					// Updated only while idle, so the offset stays fixed during a capture; max
					// 1200 and min -800 give 200, which averaged with a previous 0 gives 100.
					zeroValue = (maxSample+minSample) >> 1;//取最大最小平均 
					zeroValue = (zeroValue+lastZeroValue) >> 1;
					lastZeroValue = zeroValue;
				}
				
				maxSample = -99999;
				minSample = 99999;	
				
				if (f2f_state == F2F_STATE_DATA){
					int ratio;
					// Integer ratio of the energy at lead detection to this group's energy; 4 or
					// more means the signal fell to about a quarter, so the frame is taken as
					// ended.
					if (engSum>0)  ratio = (validSampEng/engSum);
					else ratio = 100;
			
					if (ratio>3 && dataSampPos>MIN_VOC_BUF) {
						if (debug)  HXPos.logcat("能量下降解码:" + inputBufCnt);
							
						if (!JieMa(dataSamp,0,dataSampPos)){
							saveParseErrPCMFile();
							resetFind();							
							return parseFlag;//解码错误
						}else {
							resetFind();
							return PARSE_OK;
						}	
					}
				}
			}
			
			if (MoveZero){//回零移动
				int temp=buf[i];
				temp -= zeroValue;
				if(temp<-32767) buf[i] = -32767;
				else if (temp>32767) buf[i]=32767;
				else buf[i] = (short)temp;
			}	
			
			if (f2f_state == F2F_STATE_DATA){
				if (!addDataSample(buf[i])) {
					dataSampPos=0;
					
					resetFind();
				}
				if (dataSampPos>(44100*2.5)){//2.5秒超时解码
					HXPos.info("2.5秒超时解码");
					if (!JieMa(dataSamp,0,dataSampPos)){//解码错误						
						saveParseErrPCMFile();						
						resetFind();
						return parseFlag;//解码错误
					}else {
						resetFind();
						return PARSE_OK;
					}					
				}
				
				
				JGSampleCnt++;
				// Both shorts are sign-extended to int, so the XOR shifted right by 15 is -1
				// exactly when their signs differ; zero counts as positive.
				if (((buf[i] ^ lastSample)>>15) ==-1){
					if (debug3) System.out.println(JGSampleCnt + "," + inputBufCnt);
					// An interval within 8 samples of twice bit0cnt extends the tail; more than 10
					// in a row end the capture.
					if (Math.abs(JGSampleCnt-(bit0cnt<<1))<8){
						f2f_tail1Cnt++;
					}else {
						f2f_tail1Cnt = 0;
					}
					JGSampleCnt = 0;
					
					if (f2f_tail1Cnt>10 && dataSampPos>MIN_VOC_BUF){
						if (debug) HXPos.logcat("发现超过10个尾码间隔解码" + inputBufCnt);
						if (!JieMa(dataSamp,0,dataSampPos)){//解码错误	
							saveParseErrPCMFile();							
							resetFind();
							return parseFlag;//解码错误
						}else {
							resetFind();
							return PARSE_OK;
						}
					}	
				}
			}
			
			sampJS++;
			
			// Same sign-change test for the lead search; crossings fewer than 4 samples apart are
			// dropped without touching the pair state.
			if (((buf[i] ^ lastSample)>>15) ==-1){
				if (sampJS<(4)){
					sampJS = 0;//无效脉冲干扰排除
				}else {
					sampJSCnt++; //sampJS:单波间隔
					if (f2f_state == F2F_STATE_IDLE ){
						//清除前导码
						if ((sampJSCnt & 1)==0) {
							cur2sampJS	= sampJS + lastSampJS;
							if (Math.abs(cur2sampJS-last2sampJS)<(cur2sampJS>>1)) {
								f2f_Lead1Cnt++;
								sumJG += cur2sampJS;
							}
							else {
								sumJG = 0;
								f2f_Lead1Cnt = 0;
							}
							// After 31 matching pairs, gate and bit0cnt are set from sumJG,
							// capture restarts at 0 and the current energy becomes the reference
							// for the drop test.
							if (f2f_Lead1Cnt>30){ 
								
								bit0cnt = sumJG/30;
								bit0ByQDM = bit0cnt;
								gate = bit0cnt*100;
								
								f2f_state = F2F_STATE_DATA;
								validSampEng = engSum;
								
								dataSampPos = 0;
								findHead = true;
								
								if (debug)  {
									System.out.println("***发现开始:" + inputBufCnt);
									HXPos.logcat("zero=" + zeroValue + ",max=" + maxSample + ",min=" + minSample);
									HXPos.logcat("bit0=" + bit0cnt);
									
									if (inputBufCnt==164672){
										HXPos.logcat("stop");
									}									
								}
								if (validSampEng<(200*(ENG_GROPU_CNT)) ){
									if (debug) HXPos.logcat("信号幅度太小，连续前导吗间隔无效");	
									resetFind();								
								}
							}
							last2sampJS = cur2sampJS;
						}					
					}	
					lastSampJS = sampJS;
				}
				sampJS = 0;//间隔清零
			}//过零检测				
						
			if ((inputBufCnt & ENG_GROPU_CNT)==0) engSum = 10;//不要直接清零，以去掉除0错误
			inputBufCnt++;
			
			
			// Keeps the shifted value, so the next block's first crossing test compares like with
			// like.
			lastSample = buf[i];
		}
		return parseFlag;
	}
	
	static short values[] = new short[10];
	
	/**
	 * Trimmed mean of the LBCnt samples before pos (pos excluded): sorts them, drops MaxMinCnt
	 * from each end and divides by LBCnt-2. With LBCnt 5 and MaxMinCnt 1, 3,-1,8,2,5 sort to
	 * -1,2,3,5,8, giving 10/3 = 3. values holds 10, and pos must be at least LBCnt.
	 */
	public static short filter(short buf[],int pos){
		if (fskPara.LBCnt>0){
			System.arraycopy(buf, pos-fskPara.LBCnt, values, 0, fskPara.LBCnt);
			for (int i=0;i<fskPara.LBCnt;i++)//排序
		    {
		        for (int j=0;j<fskPara.LBCnt-i-1;j++)
		        {
		            if(values[j]>values[j+1])//交换数值实现由小到大排列
		            {
		                short temp=values[j];
		                values[j]=values[j+1];
		                values[j+1]=temp;
		            }
		        }
		    }
			int sum=0;
			for (int i=fskPara.MaxMinCnt;i<fskPara.LBCnt-fskPara.MaxMinCnt;i++) sum += values[i];
			return (short) (sum/(fskPara.LBCnt-2));
			
		}else return buf[pos];
	}	
	
	private boolean isLenAndTypeParsed = false;
	
	private int sampJS;
	/**
	 * Single pass over one capture; it returns true on a completed frame, and on failure it resets
	 * the detector and rewinds dataSampPos. On the jgDecoder path the verdict comes from
	 * jgDecoder.decoder() after the whole buffer.
	 */
	public boolean parseDataBuffer(short buf[],int startpos,int len) {	
		
		if (len<MIN_VOC_BUF) {
			HXPos.logcat("data len short than 800");
			return false;
		}
		
		int b0Counter = 0;
		twoJgSum = 0;
		cntJg = 0;
		int LastZeroPos = 0;
		
		f2f_state = F2F_STATE_QIANDAO;
		parseFlag = PARSE_ERROR;
		
		// DevSendBit0Cnt 10 gives a gate of 1000 and a tolerance of 200.
		gate = fskPara.DevSendBit0Cnt *100;
		jgDecoder.SetGate(gate);
		int gateCompare = (int) (gate*0.2);
	
		for (int i=startpos+1;i<(startpos+len-1);i++){
			
			int prevSample,curSample;
			
			if (fskPara.LBCnt>0){
				// Indices up to LBCnt are not filtered here.
				if (i>fskPara.LBCnt) dataSamp_filter[i] = filter(buf,i);
				if (i==0) prevSample = 0;
				else prevSample = dataSamp_filter[i-1];		
				curSample = dataSamp_filter[i];
			}else {
				dataSamp_filter[i] = buf[i];
				if (i==0) prevSample = 0;
				else prevSample = buf[i-1];		
				curSample = buf[i];
			}
			// A zero sample counts as positive; otherwise prevSample*curSample would be 0 and a crossing through
			// zero would be missed. A product of two shorts cannot overflow an int.
			if (prevSample==0)prevSample=5;
			if (curSample==0)curSample=5;
			// Interpolated on the filtered buffer, so jg comes out in hundredths of a sample.
			if (prevSample*curSample<0){	//如果发生过零点								
				int zp = f2f_CalZeroPos(dataSamp_filter,i,i);			
				
				if (LastZeroPos ==0) LastZeroPos = zp;//第一个后向脉冲
				else {
					int jg = zp - LastZeroPos;//发现间隔
					
					// Intervals below 220 are skipped but still move the reference.
					if (jg<800*0.275) {// 间隔太短略去
						if (debug2) HXPos.logcat("-------------------->忽略间隔"+ jg);
						LastZeroPos = zp;//最后比较的脉冲位置
						continue; 
					}
					
					cntJg++;
					twoJgSum += jg;
					if (debug3) HXPos.logcat(jg +"," +i);
					
					//常规间隔分析
					if (fskPara.bit0_five_bit1_ten == 1) jgDecoder.addJG(jg, i);
					else if (f2f_state == F2F_STATE_QIANDAO){
						JGList[JGListPos] = jg;//记录间隔
						int pjg = GetJG(JGListPos,1); //上一个
						int ppjg = GetJG(JGListPos,2); //上2个
						// Counts intervals whose predecessor is within 20% of gate; a single miss
						// keeps the count if jg and the interval two back both fit, and eight ends
						// the preamble.
						if (Math.abs(pjg-gate)<gateCompare){
							b0Counter++;
						}else if (Math.abs(jg-gate)<gateCompare && Math.abs(ppjg-gate)< gateCompare ){
							//保持计数
						}else {
							b0Counter=0;
						}
						// Restarting from this interval makes the next one complete the start-bit
						// pair.
						if (b0Counter==(8))	{
							f2f_state = F2F_STATE_GETING_START_1;
							cntJg = 1;
							twoJgSum = jg;							
						}
						JGListPos = (JGListPos+1)%MAX_JG_LIST;
						
					}else if (f2f_state == F2F_STATE_GETING_START_1){
						// This interval plus the one that ended the preamble must sum to within
						// 19% of gate, e.g. 810 to 1190 for 1000.
						if (cntJg==2){//跳过第1个
							if (Math.abs(twoJgSum - gate)<gate*0.19){
								if (debug)  HXPos.logcat("=======发现数据开始位"+i);	
								state = 100;
								f2f_state = F2F_STATE_DATA;
								// Resets fdata, and procData2 starts the new frame in state 100.
								fdata.init();
							}else {
								if (debug) HXPos.logcat("未发现数据开始位"+i);
								resetFindDataStart();
								return false;
							}
						}
					}else if (f2f_state == F2F_STATE_DATA){
						procData2(jg,i);
						if (parseFlag==PARSE_OK){
							if (debug) {
								HXPos.logcat("ok(" + inputBufCnt + "):" + GetFskDataHex());				
								if (inputBufCnt==593839){
									HXPos.logcat("stop");
								}
							}
							recvedCnt++;
							dataSampPos = 0;
							return true;//解码ok
						}
						
						// Kept so JieMa can request a resend even if a later attempt fails another
						// way.
						if (parseFlag==PARSE_CRC_ERROR) crcFailed = true;
						if (parseFlag==PARSE_ERROR || parseFlag==PARSE_DATA_ERROR || parseFlag==PARSE_CRC_ERROR){
							dataSampPos = 0;
							resetFindDataStart();
							return false;//解码错误
						}
					}
					LastZeroPos = zp;//最后比较的脉冲位置
				}
			}	//过零点
			
		}// for pcm data
		
		// On the procData2 path, reaching the end without a frame is a failure.
		dataSampPos = 0;
		resetFindDataStart();
		return fskPara.bit0_five_bit1_ten == 1 && jgDecoder.decoder();
	}
		
	
	private int sampJSCnt=0;
	private int lastSampJS;
	private int cur2sampJS;
	private int last2sampJS;
	
	private static  int askForReSendCnt=0; 
	private boolean crcFailed; // a try of JieMa's read a whole frame that failed its checksum
	
	private static int maxSample = -99999;
	private static int minSample = 99999;
	
	private static int maxInDataSample = -99999;
	private static int minInDataSample = 99999;
	
	/**
	 * Subtracts the midpoint of the min and max from samples 2001–2999, clamped to ±32760; max
	 * 1500 and min -500 shift everything down by 500.
	 */
	private void AdjustSampleByZero(short[] samp){
		int zero = (maxInDataSample+minInDataSample)/2;
		for (int j=0;j<samp.length;j++){
			int sa = samp[j] - zero;
			if (sa<-32760) samp[j] = -32760;
			else if (sa>32760) samp[j] = 32760;
			else samp[j] = (short)sa;
		}
	}
	
	/**
	 * Applied cumulatively, leaving data at -2000, then +2000, then +4000 from its captured level.
	 */
	private static int MOVESTEP[] = {-2000,4000,2000};
	/**
	 * Tries parseDataBuffer as configured, then unfiltered, with the bit-0 width from the lead
	 * code, on the offset-corrected raw samples with 5 taps, and finally after each vertical
	 * shift; the first success stops. LBCnt ends at 5 and DevSendBit0Cnt is restored. After a CRC
	 * failure a resend is requested up to two times, and the next such failure posts an error and
	 * resets the count.
	 */
	public boolean JieMa(short[] data,int start,int len){
		isLenAndTypeParsed = false;
		crcFailed = false;
		
		HXPos.info("解码数据:" + len);
	
		boolean res = parseDataBuffer(data,start,len);
		if (!res){
			fskPara.LBCnt = 0;
			res = parseDataBuffer(data,start,len);
			if (!res){
				int b0bak = fskPara.DevSendBit0Cnt;
				fskPara.DevSendBit0Cnt = bit0ByQDM;
				res = parseDataBuffer(data,start,len);
				fskPara.DevSendBit0Cnt = b0bak;
				if (!res) {//偏移修正
					fskPara.LBCnt = 5;
					AdjustSampleByZero(originSamp);//使用原始数据
					
					// The shifts below change data, not originSamp.
					res = parseDataBuffer(originSamp,start,len);				
					if (!res){//上下移动
						fskPara.LBCnt = 0;
						for (int i=0;i<MOVESTEP.length;i++){
							for (int j=0;j<data.length;j++){
								int sa = data[j] + MOVESTEP[i];
								if (sa<-32760) data[j] = -32760;
								else if (sa>32760) data[j] = 32760;
								else data[j] = (short)sa;
							}
							res = parseDataBuffer(data,start,len);
							if (res){
								HXPos.info("上下移动" + i);
								fskPara.LBCnt = 5;
								return true;
							}
						}
					}else HXPos.info("矫正X轴");
				}else HXPos.info("用前导码的bit0间隔");
			}else HXPos.info("去掉滤波");
		}
		
		fskPara.LBCnt = 5;
		
		// Requires a CRC failure in some attempt, resend enabled in HXPos and test mode off.
		if ((!res) && crcFailed && HXPos.askForResend  && !HXPos.testFlag && HXPos.EnableReSend){
			if (askForReSendCnt<2){
				HXPos.logcat("请求重发");
				try {
					// Blocks the calling thread for 800 ms before sending command 0x6a.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				HXPos.getObj().SendCmd((byte)0x6a);
				
				//重发标记
				HXPos.resendFlag = true;
					
				askForReSendCnt ++;
			}else {
				HXPos.getObj().mHnd.sendEmptyMessage(HXPos.MSG_RECV_FSK_ERROR);
				askForReSendCnt = 0;
			}	
		}else if (res){
			askForReSendCnt = 0;
		}
		
		return res;
	}
}
