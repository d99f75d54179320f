/*
 * Runs card transactions for a POS terminal through one shared instance: HXPos supplies parsed
 * card data, PosPak builds ISO 8583 requests, Tcp exchanges them with the host on background
 * threads, and results return to the device through HXPos. LoadPara must run first, because it
 * sets mCtx and loads the working keys, batch number and trace counter that later calls read.
 * onRecvTradeReqData stores card fields on the instance, and the purchase and balance threads read
 * them later. SingIn fetches new working keys from field 62, checks each against its check value
 * under PosPara.tmk, and stores them in SharedPreferences with the batch number from field 60.
 */
package com.syberex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TPos {
	
	public Context mCtx;
	/**
	 * Counter loaded from the "f11cnt" preference, defaulting to 5000, and raised and stored by
	 * savef11 after each completed host exchange.
	 */
	public int f11;
	
	/**
	 * Three-byte batch number that LoadKey replaces with the stored "pici" value or a default
	 * whose first byte is 0x10; SingIn overwrites it from field 60.
	 */
	public byte pici[]=new byte[3];
	
	/**
	 * Binary working keys that stay null until LoadKey finds them stored or SingIn verifies new
	 * ones; CheckMac uses macKey.
	 */
	byte[] pinKey,macKey,trkKey;
	
	byte [] icData,money,tradeSeq;
	byte [] mainAcctf2,cardValidDate,posEntryMode,cardSeqNo;

	//卡类型,IC还是磁条卡
	byte cardType;
	//是否有密码
	byte havePin;
	public static final byte CARD_TYPE_IC=1,CARD_TYPE_MAG=2;
	public static final byte HAVE_PIN=1,NO_PIN=0;
	
	public byte[] pin;
	public  byte[] desCD2,desCD3;
	
	private static TPos _self=null; 
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call, so all card and key state is shared.
	 */
	public static TPos getObj(){
	     if(_self==null)
	    	 _self=new TPos();
		 return _self;
	}
	/**
	 * Request buffer that onRecv8583Req refills on each call and that its worker thread sends to
	 * the host.
	 */
	ISO8583 req=new ISO8583();
	public static String YuEInfo;
	/**
	 * 接收刷卡结束请求
	 */
	public void onRecv8583Req(byte [] data){
		// The frame is copied into req from offset 2, and the host exchange runs on a new thread
		// so the caller does not block in Tcp.tcpSendAndRecv.
		req.CopyData(data,2);

		 new Thread(){
		    	public void run(){

		    		ISO8583 rp=new ISO8583();
		    		// If the exchange fails, nothing is sent back to the client.
		    		if(!Tcp.tcpSendAndRecv(req, rp))
		    		{
		    			return;
		    		}
		    		Map <Integer,byte []> fmap=new HashMap<Integer,byte []>();
					rp.Parse(fmap);
				
					//正确接收，返回给客户端
					
					HXPos.getObj().Send8583Result(rp);

		    	}
		    	}.start();
	}
	
	//刷卡获取数据
	public  void onRecvTradeReqData(byte [] data){
		// Parse returns null for an unusable frame, and then no stored card field changes.
		HXPos.PosData ret= HXPos.Parse(data); 
		if(ret==null)
			return;
		desCD2=ret.cd2;
		desCD3=ret.cd3;
		
		if(ret.cardValidDate!=null)
			cardValidDate=Util.HexToBin(Util.BytesToString(ret.cardValidDate));
		
		pin=ret.pin;
		// A PIN of one zero byte means no PIN; any other content marks HAVE_PIN, which makeF22
		// later reads.
		if(pin.length == 1 && pin[0]==0){
			havePin=NO_PIN;
		}else{
			havePin=HAVE_PIN;
		}
		money=Util.formatBCD6Money(ret.money);
		
		if(ret.cardType!=null){
			cardType=ret.cardType[0];
		}

		// Type 1 starts a balance inquiry and 0x22 a purchase, each with null field 55, so icData
		// is cleared; any other type only stores the card data.
		if(ret.tradeType!=null){
			switch(ret.tradeType[0]){
			case 1:
				YUE(null);
				break;
			case 0x22:
				XiaoFei(null);
			}
		}
	}

	/**
	 * Purchase field 60 is hex-decoded; with pici {0x10,0,0} the string "22100000000600" becomes 7
	 * bytes.
	 */
	byte [] makeXiaoFeiField60(){
		return Util.HexToBin("22"+Util.B2Hex(pici)+"000600");
	}	
	
	/**
	 * Unlike the purchase variant, this returns the ASCII bytes of the string:
	 * "01"+"100000"+"00050" gives 13 bytes.
	 */
	byte [] makeYuEField60(){
		return ("01"+Util.B2Hex(pici)+"00050").getBytes();
	}
	/**
	 * The counter is raised before it is stored, so the stored value is the next one to use; mCtx
	 * must already be set by LoadPara.
	 */
	void savef11(){
		f11++;
        SharedPreferences prefs=mCtx.getSharedPreferences("pospara", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("f11cnt",f11);
        ed.commit();
	}
	
	/**
	 * 装载保存的参数 ，交易序号，密钥
	 */
	public void LoadPara(Context ctx){
		// LoadKey must run first because it sets mCtx, which ReadKey needs.
		LoadKey(ctx);

		loadf11(ctx);
	}
	private void LoadKey(Context ctx){
		mCtx=ctx;
		pinKey=ReadKey("pin");
		macKey=ReadKey("mac");
		trkKey=ReadKey("trk");
		// Missing keys are only logged, and loading continues.
		if(	(pinKey  ==null) || (macKey  ==null) ||(trkKey  ==null))
			HXPos.logcat("没有签到密钥");

		pici= ReadKey("pici");
		if(pici==null){
			pici=new byte [3];
			pici[0]=0x10;
		}
	}
	
	private void loadf11(Context ctx){
		mCtx=ctx;
        SharedPreferences prefs=mCtx.getSharedPreferences("pospara", Context.MODE_PRIVATE);
        f11=prefs.getInt("f11cnt",5000);
	}
	
	/**
	 * Builds the entry-mode string: "05" for IC, otherwise "02" (this includes cardType still 0),
	 * then "1" with a PIN or "2" without, so an IC card with a PIN gives "051".
	 */
	String makeF22(){
		String card,pin;
		if(cardType == CARD_TYPE_IC)
			card="05";
		else
			card="02";
		if(havePin==HAVE_PIN)
			pin="1";
		else
			pin="2";
		return card+pin;
	}
	
	/**
	 * 检查返回的mac是否与发送的mac一致
	 */
	public boolean Recv8583ReqAck(ISO8583 psend){
		long start=System.currentTimeMillis();
		byte [] rdata;
		
		while(true){
			long now=System.currentTimeMillis();
			if(now-start > 10000){
				HXPos.logcat("获取mac返回值超时");
				return false;
			}
			
			if(BlueConn.getObj().dataReceived==false)
				continue;
			rdata=BlueConn.getObj().getRecvData();
			//只处理8583请求的确认应答
			if(rdata[1] != 39)
				continue;
			//读取pos返回标志位
			HXPos.PosData res=HXPos.Parse(rdata);
			byte [] sendBuf=psend.GetBuf();
			if(res==null || res.mac8583==null){
				HXPos.logcat("8583响应报文缺少mac字段");
				return false;
			}
			for(int i=0;i<8;i++){
				if(res.mac8583[i] != sendBuf[sendBuf.length-8+i] ){
					HXPos.logcat("响应与请求mac值不一致");
					return false;
				}
			}
			return true;
			
		}
	}
	
	public void testAlive(){
	    new Thread() {
	    	public void run(){
	    		testPOSPConnetion();
	    	}
	    }.start();
	}
	
	/**
	 * Makes up to three echo exchanges and returns true at the first one that succeeds.
	 */
	private boolean  testPOSPConnetion(){
		ISO8583 p=PosPak.posMakeEcho();
		ISO8583 rp=new ISO8583();
		for(int retry=0;retry<3;retry++){
			if(Tcp.tcpSendAndRecv(p, rp))
				return true;
		}
		return false;
	}
	
	/**
	 * 校验接收数据mac值
	 */
	public boolean CheckMac(ISO8583 p){
		byte [] res1;
		
		if(p.GetBuf()==null || p.GetBuf().length < 13+8)
			return false;
		byte [] macbuf=new byte[p.GetBuf().length-13-8];
		System.arraycopy(p.GetBuf(),  13, macbuf, 0, macbuf.length);
		res1=DESede.CalPosMac(macbuf,0,macbuf.length, getObj().macKey);
		
		HXPos.logcat("res1="+Util.B2Hex(res1));
		//校验mac值
		byte[] pmac=new byte[8];
		byte [] pbuf=p.GetBuf();
		System.arraycopy(pbuf,pbuf.length-8 , pmac, 0, 8);
		for(int i=0;i<8;i++){
			if(pmac[i] != res1[i])
				return false;
		}
		return true;
	}
	
	/**
	 * 发送消费请求
     */
	public  void XiaoFei(byte [] field55){
		icData=field55;
	    new Thread() {
	    	public void run(){
	    		//首先拨打测试tcp是否联通
	    		if(!testPOSPConnetion()){
	    			HXPos.logcat("连接POSP失败");
	    			return;
	    		}
	    		
	    		ISO8583 p=PosPak.posMakePBOCXiaoFei(mainAcctf2, makeF22(), desCD2, desCD3, pin, money,icData,cardSeqNo,cardValidDate);
	        	if(p==null) return ;
	        	ISO8583 rp=new ISO8583();
	        	HXPos.logcat("发送pos交易请求");
	        	HXPos.getObj().SendPak8583(p);
	        	// The device must echo back the MAC in the request's last 8 bytes; without that,
	        	// the request is never sent to the host.
	        	if(Recv8583ReqAck(p)==false){
	        		HXPos.logcat("没有收到8583报文接收确认");
	        		return;
	        	}
	    		if(Tcp.tcpSendAndRecv(p, rp)){
	    			if(!CheckMac(rp)){
	    				HXPos.logcat("mac错误");
	    				return;
	    			}
	    			HXPos.logcat("recv data");
	    			// These lines recompute the MAC only so it can be logged; CheckMac has already
	    			// decided the outcome.
	    			byte [] macbuf=new byte[rp.GetBuf().length-13-8];
	    			System.arraycopy(rp.GetBuf(),  13, macbuf, 0, macbuf.length);
	    			HXPos.logcat("mabuf="+Util.B2Hex(macbuf));
	    			HXPos.logcat("xor8="+Util.B2Hex(DESede.MacBufPad8(macbuf,0,macbuf.length)));

	    			byte []	res1=DESede.CalPosMac(macbuf,0,macbuf.length, getObj().macKey);
	    			HXPos.logcat("res1="+Util.B2Hex(res1));
	    			
	    			//正确接收，返回给电子现金卡交易
	    			savef11();
	    			Map <Integer,byte []> fmap=new HashMap<Integer,byte []>();
					rp.Parse(fmap);

		    		byte f39[]=fmap.get(39);
		    		if(f39 != null){
		    			HXPos.logcat("39="+Util.B2Hex(f39));
		    			
		    			// An IC card gets fields 55 and 39 to finish the chip transaction, and a
		    			// magnetic card gets the whole response.
		    			if(cardType == CARD_TYPE_IC){
			    			byte f55[]=fmap.get(55);

			    	    	HXPos.getObj().SendPBOCEndDeal(f55,f39);
		    			}else{
			    			//通知客户端收款成功
			    			HXPos.getObj().Send8583Result(rp);

		    			}
		    			return;
		    		}

	    		}
	    		
    			// Reached when the host exchange fails or field 39 is missing; only IC cards are
    			// notified here.
    			HXPos.logcat("连接失败");
    			if(cardType == CARD_TYPE_IC){
			    	HXPos.getObj().SendPBOCEndDeal(null,"Z3".getBytes()); // unable to go online: declined
    			}        		
	    	}
	    	
	    }.start();
	}
	
	/**
	 * 发送余额请求
     */
	public  void YUE(byte [] field55){
		icData=field55;
	    new Thread() {
	    	public void run(){
	    		// Unlike XiaoFei, this skips the echo check and the device MAC acknowledgement,
	    		// and it stores the request and response on HXPos.
	    		ISO8583 p=PosPak.posMakeYuE(mainAcctf2, makeF22(), desCD2, desCD3, icData,pin,cardValidDate,cardSeqNo
		    			);
		    	if(p==null) return ;
		    	HXPos.getObj().req=p;
	    		ISO8583 rp=new ISO8583();
	    		if(Tcp.tcpSendAndRecv(p, rp)){
	    			HXPos.logcat("recv data");
	    			//正确接收，返回给电子现金卡交易
	    			savef11();
	    			Map <Integer,byte []> fmap=new HashMap<Integer,byte []>();
					rp.Parse(fmap);
					HXPos.getObj().ret =rp;	    			
		    		byte f39[]=fmap.get(39);
		    		if(f39 != null){
		    			HXPos.logcat("39="+Util.B2Hex(f39));
		    			byte f55[]=fmap.get(55);
		    			
		    			YuEInfo="";
		    			// Code "00" shows field 54 formatted by ISO8583.formatField54; any other
		    			// code shows the text from Get39Reason.
		    			if(f39[0]=='0' && f39[1]=='0'){
							//明文显示余额信息
							byte [] f54=fmap.get(54);
							YuEInfo=ISO8583.formatField54(f54);
						
		    			}
		    			else
		    				YuEInfo=Get39Reason(f39);
		    			if(cardType == CARD_TYPE_IC){

		    				HXPos.getObj().SendPBOCEndDeal(f55,f39);
		    			}else{
		    				HXPos.getObj().SendShowInfo((byte)60,(byte)1, YuEInfo);
		    			}
		    			return;
		    		}
	    		}
	    		
    			if(cardType == CARD_TYPE_IC){
			    	HXPos.getObj().SendPBOCEndDeal(null,"Z3".getBytes()); // unable to go online: declined
    			}else{
    				HXPos.getObj().SendShowInfo((byte)60,(byte)4, "\n    "+"连接失败");
    			}
	    		
	    	}
	    	
	    }.start();	
	}
	
	/**
	 * Keys are stored as hex strings in the "key" preferences; ReadKey returns null when a name is
	 * absent or empty.
	 */
	private void SaveKey(String keyName,byte [] key){
        SharedPreferences prefs=mCtx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(keyName,Util.BinToHex(key,0,key.length));
       ed.commit();
	}
	
	private byte [] ReadKey(String keyName){

        SharedPreferences prefs=mCtx.getSharedPreferences("key", Context.MODE_PRIVATE);
        String key=prefs.getString(keyName, "");
        if(!key.equals(""))
        	return Util.HexToBin(key);
        
        return null;
	}
    /*签到
    */
	public void SingIn(){
        new Thread() {
        // Takes keyLen bytes at startpos, decrypts them with PosPara.tmk, encrypts eight zero
        // bytes with the result (3DES for 16 bytes, single DES for 8), and returns the key only if
        // the first 4 bytes match the check value at startpos+keyBytes; a bad bound or a mismatch
        // returns null.
        byte [] checkKey(byte [] keybuf,int keyLen,int keyBytes,int startpos){
        	if(keybuf==null || startpos<0 || keybuf.length-startpos < keyLen || keybuf.length-startpos < keyBytes+4)
        		return null;
        	byte[] tkey=new byte[keyLen];
        	byte [] zero=new byte[8];
        	
			System.arraycopy(keybuf, startpos, tkey, 0, keyLen);

			if(keyLen == 16)
			{
				byte [] okey=DESede.decrypt3(tkey, PosPara.tmk);
				byte[]c4=DESede.encrypt3(zero, okey);
				byte[]checkValue=new byte[4];
				System.arraycopy(c4, 0, checkValue, 0, 4);
				byte[]recvCheckValue=new byte[4];
				System.arraycopy(keybuf, startpos+keyBytes, recvCheckValue, 0, 4);
				if(Arrays.equals(checkValue, recvCheckValue)){
					return okey;
				}
			}else if(keyLen == 8)
			{
				byte [] okey=DESede.decrypt3(tkey, PosPara.tmk);
				byte[]c4=DESede.encrypt(zero, okey);
				byte[]checkValue=new byte[4];
				System.arraycopy(c4, 0, checkValue, 0, 4);
				byte[]recvCheckValue=new byte[4];
				System.arraycopy(keybuf, startpos+keyBytes, recvCheckValue, 0, 4);
				if(Arrays.equals(checkValue, recvCheckValue)){
					return okey;
				}
				
			}
			return null;
		}

		Map <Integer,byte []> fmap=new HashMap<Integer,byte []>();
		
        public void run() {
    		ISO8583 p=PosPak.posMakeQianDao("01","004");
    		ISO8583 rp=new ISO8583();
    		if(Tcp.tcpSendAndRecv(p, rp)) 
    		{
    			savef11();
	   			if(rp.Parse(fmap)==true)
	   			{
	    			byte f39[]=fmap.get(39);
	    			if(f39 != null)
	    			{
	    				if(f39[0]=='0' && f39[1]=='0')
						{
		    				byte f60[]=fmap.get(60);
		    				if(f60==null){
		    					HXPos.logcat("缺少60域");
		    					return;
		    				}
		    				// Keys are processed only when field 60 is 8 bytes long, its byte 6 is
		    				// zero and its byte 7 is '@'.
		    				if(f60.length==8 && f60[6]==0)
		    				{
			    				if(f60[7]=='@'){
			    					byte [] f62=fmap.get(62);
			    					if(f62!=null && f62.length>=2){
			    						
			    						// Field 62 holds, after 2 leading bytes, 20-byte slots (16
			    						// key bytes and a 4-byte check) at offsets 2, 22 and 42,
			    						// so all three keys need at least 62 bytes; the MAC key
			    						// uses only the first 8 bytes of its slot.
			    						int spos=2;
			    						byte [] keys=new byte[f62.length-2];
			    						System.arraycopy(f62, 2, keys, 0, keys.length);
			    						// The raw key block is forwarded to the device before any
			    						// check value is verified.
			    						HXPos.getObj().SendUpdateKey(PosPara.QDKeyType,keys,2,0,1);
			    						
			    						//每个密钥占16字节,后跟4字节校验值
			    				    	pinKey=checkKey(f62,16,16,spos);
			    				    	if(pinKey!= null){
			    				    		SaveKey("pin",pinKey);
			    				    		spos +=16+4;
			    				        	macKey=checkKey(f62,8,16,spos);
			    				        	if(macKey!= null)
			    				        	{
			    				        		SaveKey("mac",macKey);
			    				        		spos +=16+4;
			    					        	trkKey=checkKey(f62,16,16,spos);
			    					        	if(trkKey!= null)
			    					        	{
			    					        		SaveKey("trk",trkKey);
			    					        		System.out.println("检查保存签到密钥成功");
			    					        		if (pici==null)
			    					        			pici=new byte[3];
			    	    							// The batch number comes from bytes 3 to 5 of field
			    	    							// 60 and is saved only after all three keys have
			    	    							// been verified and saved.
			    	    							System.arraycopy(f60,3,pici, 0, 3);
		    										System.out.println("当前签到批次号:"+Util.B2Hex(pici));
		    										SaveKey("pici",pici);
			    					        		return;
			    					        	}
			    				        	}
			    				    	}
			    					}else
			    						HXPos.logcat("缺少62域");
			    					HXPos.logcat("保存签到密钥失败");
			    				}
			    				else if(f60[7]!='0')
			    				{
			    					byte b=f60[7];
			    				}	
		    				}
						}
	    			}else{
	    				HXPos.logcat("缺少39域");
	    			}
	   				
	   			}
    		}
        	// Reached on every path that does not return after saving the keys, including a failed
        	// key check.
        	HXPos.logcat("签到失败");
        }
        }.start();
	}
	
	String Get39Reason(byte [] err){
		// The message begins with the raw response code, then the text from Get39Reason2.
		String res="   错误代码:"+Util.BytesToString(err)+"\n";
		
		res+=Get39Reason2(err);
		
		return res;
	}
	String Get39Reason2(byte [] err){
		// Reads only the first two bytes, so err needs at least two; any code not listed returns
		// the fallback text.
		if(err[0]=='0'&& err[1] == '0')
			return "交易成功";
		else if(err[0]=='0'&& err[1] == '1')
			return "请持卡人与发卡银行联系";
		else if(err[0]=='0'&& err[1] == '3')
			return "无效商户 ";

		else if(err[0]=='0'&& err[1] == '4')
			return "此卡被没收";
		else if(err[0]=='0'&& err[1] == '5')
			return "持卡人认证失败"; 
		
		else if(err[0]=='1'&& err[1] == '0')
			return "显示部分批准金额,提示操作员";
		else if(err[0]=='1'&& err[1] == '1')
			return "成功，VIP客户"; 
		else if(err[0]=='1'&& err[1] == '2')
			return "无效交易";
		else if(err[0]=='1'&& err[1] == '3')
			return "无效金额";
		else if(err[0]=='1'&& err[1] == '4')
			return "无效卡号"; 
		else if(err[0]=='1'&& err[1] == '5')
			return "此卡无对应发卡方";
		
		else if(err[0]=='2'&& err[1] == '1')
			return "该卡未初始化或睡眠卡 "; 
		else if(err[0]=='2'&& err[1] == '2')
			return "操作有误,或超出交易允许天数 ";

		else if(err[0]=='2'&& err[1] == '5')
			return "没有原始交易,请联系发卡方"; 
		else if(err[0]=='3'&& err[1] == '0')
			return "请重试"; 
		else if(err[0]=='3'&& err[1] == '4')
			return "作弊卡,吞卡 ";
		else if(err[0]=='3'&& err[1] == '8')
			return "密码错误次数超限,请与发卡方联系";
		

		else if(err[0]=='4'&& err[1] == '0')
			return "发卡方不支持的交易类型"; 
		else if(err[0]=='4'&& err[1] == '1')
			return "挂失卡,请没收"; 
		else if(err[0]=='4'&& err[1] == '3')
			return "被窃卡,请没收";	
		else if(err[0]=='5'&& err[1] == '1')
			return "可用余额不足"; 
		else if(err[0]=='5'&& err[1] == '4')
			return "该卡已过期";	
		else if(err[0]=='5'&& err[1] == '5')
			return "密码错"; 
		else if(err[0]=='5'&& err[1] == '7')
			return "不允许此卡交易";
		else if(err[0]=='5'&& err[1] == '8')
			return "发卡方不允许该卡在本终端进行此交易"; 
		else if(err[0]=='5'&& err[1] == '9')
			return "卡片校验错";

		else if(err[0]=='6'&& err[1] == '1')
			return "交易金额超限 "; 
		else if(err[0]=='6'&& err[1] == '2')
			return "受限制的卡"; 
		else if(err[0]=='6'&& err[1] == '4')
			return "交易金额与原交易不匹配";		
		else if(err[0]=='6'&& err[1] == '5')
			return "超出消费次数限制";	
		else if(err[0]=='6'&& err[1] == '8')
			return "交易超时，请重试  ";	
		else if(err[0]=='7'&& err[1] == '5')
			return "密码错误次数超限 "; 
		else if(err[0]=='9'&& err[1] == '0')
			return "系统日切,请稍后重试"; 
		else if(err[0]=='9'&& err[1] == '1')
			return "发卡方状态不正常,请稍后重试"; 
		else if(err[0]=='9'&& err[1] == '2')
			return "发卡方线路异常,请稍后重试"; 
		else if(err[0]=='9'&& err[1] == '4')
			return "拒绝,重复交易,请稍后重试"; 
		else if(err[0]=='9'&& err[1] == '6')
			return "拒绝,交换中心异常,请稍后重试"; 
		else if(err[0]=='9'&& err[1] == '7')
			return "终端未登记 ";
		else if(err[0]=='9'&& err[1] == '8')
			return "发卡方超时 ";
		else if(err[0]=='9'&& err[1] == '9')
			return "PIN格式错,请重新签到 "; 
		else if(err[0]=='A'&& err[1] == '0')
			return "MAC校验错,请重新签到 ";
		else if(err[0]=='A'&& err[1] == '1')
			return "转账货币不一致"; 
		else if(err[0]=='A'&& err[1] == '2')
			return "交易成功,请向发卡行确认"; 
		else if(err[0]=='A'&& err[1] == '3')
			return "账户不正确";
		else if(err[0]=='A'&& err[1] == '4')
			return "交易成功,请向发卡行确认";
		else if(err[0]=='A'&& err[1] == '5')
			return "交易成功,请向发卡行确认";
		else if(err[0]=='A'&& err[1] == '6')
			return "交易成功,请向发卡行确认"; 
		else if(err[0]=='A'&& err[1] == '7')
			return "拒绝,交换中心异常,请稍后重试"; 
		else if(err[0]=='Z'&& err[1] == '3')
			return "连接中心失败";

		else
			return "未定义代码";
	}
	
}
