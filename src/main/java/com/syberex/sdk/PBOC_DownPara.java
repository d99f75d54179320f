/*
 * Keeps two in-memory tables of IC card parameters as lists of TLV entries: public-key records
 * keyed by a 6-byte hex key, and AID parameter records keyed by the hex AID. The tables are filled
 * from built-in defaults, from two SharedPreferences files, or by a download from the bank host.
 * Start runs the download on a worker thread as a fixed chain of ISO 8583 exchanges; each one is
 * sent by tcpSend and accepted only when field 39 is "00", and field 62 carries the TLV payload.
 * Progress and outcome go through mHandler to the PosEvent given to Start. SaveParaToPhone
 * persists both tables, and getCert and getAIDTLV answer lookups from whatever tables were loaded
 * last.
 */
package com.syberex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.syberex.sdk.listener.PosEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用于和POSP交互，下载IC卡参数保存在手机上.<br>
 */
public class PBOC_DownPara
{
	
	private static PBOC_DownPara _self=null;
	/**
	 * Creates the shared instance on first call and returns it afterwards; because mHandler is
	 * built in a field initializer, it binds to the looper of the thread that makes this first
	 * call.
	 */
	public static PBOC_DownPara getObj()
	{
		if(_self==null)
			_self = new PBOC_DownPara();
		return _self;
	}
	
	
	/**
	 * 获取AID下指定的tag数据，返回null表示没找到此AID,或此AID下没有tag
	 * @param aid  aid
	 * @param tag 要查找的tag
	 * @return 此tag的值
	 */
	public byte[] getAIDTLV(byte[] aid,String tag)
	{
		if(aid==null)
			return null;
		// The key is the Util.B2Hex text of the aid, so it must equal the stored key string
		// exactly, as written by downLoadAIDPara or taken from aidparas.
		List<PBOC_TLV> aiddata = AIDParaTable.get(Util.B2Hex(aid));
		if(aiddata==null)
			return null;
		byte[] btag = Util.HexToBin(tag);
		// Tags are compared as raw bytes, and the first entry whose tag matches wins if a tag
		// occurs twice in the list.
		for(PBOC_TLV tlv:aiddata)
		{
			if(Arrays.equals(tlv.tag, btag))
				return tlv.data;
		}
		return null;
	}
	
	/**
	 * Sent by run after a failed certificate count, but handleMessage has no case for the value 1,
	 * so that message produces no callback.
	 */
	private static int MSG_DOWNLOINGERROR = 1;
	
	
	/**
	 * Delivers worker-thread results on the looper thread; codes 1000 to 1002 carry error text and
	 * 2000 carries the success text, and each string reaches event.onRecvData as bytes in the
	 * platform default charset.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch(msg.what)
			{
			// Every code below needs event to be set, which only Start does; any code not listed,
			// including MSG_DOWNLOINGERROR, is dropped.
			case 1000:
			case 1001:
			case 1002:
				String smsg = (String) msg.obj;
				event.onRecvData(msg.what, smsg.getBytes());
				break;
			case 2000:
				String successMsg = (String) msg.obj;
				event.onRecvData(msg.what, successMsg.getBytes());
				break;
			}
		}
	};
	/**
	 * Set by Start from the Context it is given, so that Context must implement PosEvent.
	 */
	PosEvent event;
	
	/**
	 * Concatenates the hex of each entry's full TLV encoding, which is the form ReadMapFromFile
	 * later feeds back to PBOCUtil.parse; an empty list gives "".
	 */
	private String ListToString(List<PBOC_TLV> list)
	{
		String res="";
		for(PBOC_TLV ele:list)
			res += Util.B2Hex(ele.getTLVBuffer());
		return res;
	}
	/**
	 * Persists a table as cnt plus pairs keyN/dataN, numbered in the map's iteration order
	 * starting at 0, and always reports success.
	 */
	private boolean SaveMapToFile(Context ctx,String cfgname,Map<String,List<PBOC_TLV>> om)
	{
		SharedPreferences pboc = ctx.getSharedPreferences(cfgname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pboc.edit();
		// SharedPreferences.Editor applies clear() before the puts when it commits, whatever the
		// call order, so the old file is wiped and this count survives.
		ed.putInt("cnt", om.size());
		ed.clear();
		int ind=0;
		for(Map.Entry<String,List<PBOC_TLV>> entry : om.entrySet())
		{
			String key = entry.getKey();
			List<PBOC_TLV> list =entry.getValue();
			HXPos.logcat(key);
			HXPos.logcat(ListToString(list));
			ed.putString(String.format("key%d", ind), key);
			ed.putString(String.format("data%d", ind), ListToString(list));
			ind++;
		}
		ed.commit();
		return true;
	}
	
	/**
	 * Reads a flat array of alternating key and hex TLV-list strings; a trailing unpaired element
	 * is ignored because cnt is length/2. It stops with false at the first list that fails to
	 * parse, leaving earlier pairs already in om.
	 */
	private boolean ReadDefalut(String[] paras,Map<String,List<PBOC_TLV>> om)
	{
		int cnt = paras.length/2;
		for(int i=0;i<cnt;i++)
		{
			String key = paras[i*2+0];
			String listdata = paras[i*2+1];
			List<PBOC_TLV> list = new ArrayList<PBOC_TLV>();
			if(!PBOCUtil.parse(Util.HexToBin(listdata), 0, list))
				return false;
			om.put(key,list);
		}
		return true;
	}
	
	/**
	 * Turns the first cnt hex pairs of s into a C-style byte list, e.g. ("A0B1", 2) gives
	 * "0xA0,0xB1"; cnt must be at least 1, because with 0 the comma trim calls substring(0, -1)
	 * and throws.
	 */
	private String hexString(String s,int cnt)
	{
		String res="";
		for(int i=0;i<cnt;i++)
		{
			res += "0x";
			res += s.substring(i*2, i*2+2);
			res +=",";
		}
		res = res.substring(0,res.length()-1);
		return res;
	}
	
	/**
	 * Returns the value of the first entry whose tag bytes equal the hex tag, or null if none
	 * does.
	 */
	private byte[] getTLVValue(String tag,List<PBOC_TLV> lst)
	{
		for(PBOC_TLV ele:lst)
		{
			if(Arrays.equals(ele.tag, Util.HexToBin(tag)))
				return ele.data;
		}
		return null;
	}
	/**
	 * Packs one key record into a fixed 280-byte block: the values of 9F06, 9F22, DF05, df06 and
	 * DF07 back to back, then DF02 in a 256-byte slot, DF04 in a 3-byte slot, then one byte for
	 * each of the DF02 and DF04 lengths. Unused bytes stay zero. For example, values of 5, 1, 8, 1
	 * and 1 bytes give a 16-byte prefix, so the length bytes sit at offsets 275 and 276.
	 */
	private String hexCert(List<PBOC_TLV> lst)
	{
		byte[] res = new byte[280];
		int pos=0;
		byte[] tv = getTLVValue("9F06", lst);
		java.lang.System.arraycopy(tv, 0, res, pos, tv.length);
		pos += tv.length; 
		tv = getTLVValue("9F22", lst);
		java.lang.System.arraycopy(tv, 0, res, pos, tv.length);
		pos += tv.length; 
		tv = getTLVValue("DF05", lst);
		java.lang.System.arraycopy(tv, 0, res, pos, tv.length);
		pos += tv.length; 
		tv = getTLVValue("df06", lst);
		java.lang.System.arraycopy(tv, 0, res, pos, tv.length);
		pos += tv.length; 
		tv = getTLVValue("DF07", lst);
		java.lang.System.arraycopy(tv, 0, res, pos, tv.length);
		pos += tv.length; 
		tv = getTLVValue("DF02", lst);
		int clen = tv.length;
		java.lang.System.arraycopy(tv, 0, res, pos, tv.length);
		// The slot is always 256 bytes whatever clen is, so later fields keep a fixed place after
		// the prefix.
		pos += 256;
		tv = getTLVValue("DF04", lst);
		java.lang.System.arraycopy(tv, 0, res, pos, tv.length);
		pos += 3; 
		// Only the low byte of each length is kept, so a 256-byte DF02 is recorded as 0.
		res[pos++] = (byte)(clen&0xff);
		res[pos++] = (byte)(tv.length&0xff);
		
		return hexString(Util.B2Hex(res), 280);
	}
	/**
	 * Prints an index line for each entry with the key bytes, the key length, and start and end
	 * offsets into a running buffer that grows by each value's byte length, then logs all value
	 * bytes. For example, values of 40 and 60 bytes give ranges 0-40 and 40-100.
	 */
	private void oiutputAidParaFlashSaveFormat(Map<String,String> map)
	{
		HXPos.logcat("{");
		HXPos.logcat(map.size()+",{");
		String hexaid="";
		Iterator iter = map.entrySet().iterator();
		int pos=0;
		String buf="";
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String)entry.getKey();
			String value = (String) entry.getValue();
			
			
			System.out.print("{{");
			System.out.print(hexString(key,key.length()/2));
			System.out.print("}," + (key.length()/2) +"," + pos +"," + (pos+value.length()/2) + "},");
			System.out.print("\n");
			
			buf += hexString(value,value.length()/2);
			buf += "\n";
			pos += value.length()/2;
		}
		HXPos.logcat(buf);
	}
	/**
	 * 按flash保存格式输出证书表
	 * @param map
	 */
	private void outputCertFlashSaveFormat(Map<String,List<PBOC_TLV>> map)
	{
		// Each record takes exactly 280 bytes, as hexCert builds it, so the ranges printed are
		// 0-280, 280-560, and so on in map order.
		int bufpos=0;
		Iterator iter = map.entrySet().iterator();
		HXPos.logcat("{");
		HXPos.logcat(map.size()+",{");
		String hexcert="";
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String)entry.getKey();
			List<PBOC_TLV> value = (List<PBOC_TLV>) entry.getValue();
			
			System.out.print("{{");
			// Splits the 12-character key into its first 5 bytes and its sixth byte, the layout
			// getCert uses for its lookup key.
			System.out.print(this.hexString(key.substring(0,10),5));
			System.out.print("},");
			System.out.print(this.hexString(key.substring(10, 12),1));
			System.out.print(","+bufpos+","+(bufpos+280)+"},");
			bufpos+=280;
			System.out.print("\n");
			hexcert += hexCert(value);
			hexcert += "\n";
		}
		HXPos.logcat(hexcert);
		HXPos.logcat("}");
	}
	
	/**
	 * Raw hex data strings of the AID file keyed by AID; filled only while ReadMapFromFile reads
	 * the AID file and cleared beforehand in ReadParaFromPhone.
	 */
	private Map<String,String> aid_list2 = new HashMap<String,String>();
	/**
	 * Rebuilds om from the keyN/dataN pairs that SaveMapToFile wrote. It returns false on the
	 * first missing key, missing data or unparsable list, with om then holding only the entries
	 * read so far; a file with no cnt yields an empty table and true.
	 */
	private boolean ReadMapFromFile(Context ctx,String cfgname,Map<String,List<PBOC_TLV>> om)
	{
		SharedPreferences pboc = ctx.getSharedPreferences(cfgname, Context.MODE_PRIVATE);
		
		om.clear();
		int cnt = pboc.getInt("cnt", 0);
		for(int i=0;i<cnt;i++)
		{
			String key = pboc.getString("key" + i, "");
			if(key=="")
				return false;
			String listdata = pboc.getString("data" + i, "");
			HXPos.logcat(key);
			HXPos.logcat(listdata);
			// The name check makes only the AID file feed aid_list2, and it does so before the
			// data is checked or parsed.
			if(cfgname.equals("pboc_aid8383342kdk"))
				this.aid_list2.put(key, listdata);
			if(listdata=="")
				return false;
			List<PBOC_TLV> list = new ArrayList<PBOC_TLV>();
			if(!PBOCUtil.parse(Util.HexToBin(listdata), 0, list))
				return false;
			om.put(key,list);
		}
		return true;
	}
	
	/**
	 * Values are TLV lists; getCert reads DF02 and DF04 from them and hexCert reads the rest.
	 */
	Map<String,List<PBOC_TLV>> certTable = new  HashMap<String,List<PBOC_TLV>> ();//key是 rid 以及Index,共6个字节
	/**
	 * Keyed by the hex AID; each value is the TLV list that getAIDTLV searches.
	 */
	Map<String,List<PBOC_TLV>> AIDParaTable = new HashMap<String,List<PBOC_TLV>> ();	
	
	/**
	 * 打印map中所有的key
	 * @param map
	 */
	public void printmap(Map<String,List<PBOC_TLV>> map)
	{
		for(Map.Entry<String,List<PBOC_TLV>> ele:map.entrySet() ) 
		{
			HXPos.logcat("map ele:" + ele.getKey());
		}
	}
	
	/**
	 * 将参数保存到手机中
	 */
	public boolean SaveParaToPhone()
	{
		// Uses mCtx, so Start or ReadParaFromPhone must have set it first; the key table is
		// written before the AID table, and the second write is skipped if the first fails.
		HXPos.logcat("rsa key");
		if(!SaveMapToFile(mCtx,"pboc_cert8383342kdk",certTable))
			return false;
		HXPos.logcat("aid para");
		if(!SaveMapToFile(mCtx,"pboc_aid8383342kdk",AIDParaTable))
			return false;
		return true;
	}
	
	/**
	 * 读入内置的默认参数
	 */
	public boolean ReadDefaultPara()
	{
		// Both tables are emptied and then refilled from certs and aidparas; the results of
		// ReadDefalut are not checked, so this returns true even if a built-in string fails to
		// parse.
		certTable.clear();
		AIDParaTable.clear();
		ReadDefalut(certs, certTable);
		ReadDefalut(aidparas, AIDParaTable);
		return true;
	}
	
	/**
	 * 从phone中读取参数
	 * @param ctx
	 */
	public boolean ReadParaFromPhone(Context ctx)
	{
		// Keeps ctx for a later SaveParaToPhone; the tables are emptied first, so a failed read
		// leaves them empty or partly filled rather than holding earlier data.
		mCtx  = ctx;
		certTable.clear();
		AIDParaTable.clear();
		HXPos.logcat("cert");
		if(!ReadMapFromFile(mCtx,"pboc_cert8383342kdk",certTable))
			return false;
		// Logs the loaded key table in the 280-byte block layout before the AID file is read.
		outputCertFlashSaveFormat(certTable);
		aid_list2.clear();
		HXPos.logcat("aidpara");
		if(!ReadMapFromFile(mCtx,"pboc_aid8383342kdk",AIDParaTable))
			return false;
		return true;
	}

	/**
	 * Holds the last reply that tcpSend received, replaced on each exchange; recv8583Field39Is00
	 * parses from it right after sending.
	 */
	private byte[] sockRecvBuf = new byte[2048];
	private int sockRecvLen;
	private Context mCtx;
	
	
	/**
	 * Returns null when either argument is null or no record matches, otherwise a Cert filled from
	 * the DF02 and DF04 entries; fields with no matching entry keep their defaults.
	 */
	public PBOC.Cert getCert(byte[] aid,byte[] index)
	{
		PBOC.Cert cert = new PBOC.Cert();
		if(aid==null || index==null)
			return null;
		// The lookup key is the first 5 bytes of aid followed by index[0], giving 12 hex
		// characters as in certs; aid must have at least 5 bytes or arraycopy throws.
		byte[] ind = new byte[6];
		java.lang.System.arraycopy(aid, 0, ind, 0, 5);
		java.lang.System.arraycopy(index, 0, ind, 5, 1);
		
		// The cast holds because every list stored into certTable in this class is created as an
		// ArrayList.
		ArrayList<PBOC_TLV> list = (ArrayList<PBOC_TLV>) certTable.get(Util.B2Hex(ind));
		if(list==null)
			return null;
		for(PBOC_TLV ele:list)
		{
			if(ele.tag.length==2)
			{
				if(ele.tag[0]==(byte)0xDF && ele.tag[1]==(byte)0x02)
				{
					// Radix-16 parsing of the hex text gives a non-negative BigInteger even when
					// the top bit is set, and modLen keeps the byte count, including leading zero
					// bytes that the BigInteger drops.
					cert.modLen = ele.data.length; 
					cert.mod = new BigInteger(Util.B2Hex(ele.data),16);
				}
				if(ele.tag[0]==(byte)0xDF && ele.tag[1]==(byte)0x04)
				{
					cert.zs = ele.data[0];
				}
			}
		}
		return cert;
	}
	
	/**
	 * Opens a fresh connection for each request, sends sbuf whole and reads one reply packet into
	 * sockRecvBuf. It returns true only for a non-empty reply, and on connect or I/O errors it
	 * posts code 1000 with text.
	 */
	private boolean tcpSend(byte[] sbuf)
	{
		Socket sock = new Socket();  
		try
		{
			// Linger enabled with a zero timeout makes close() reset the connection at once
			// instead of waiting for unsent data.
			sock.setSoLinger(true, 0);
			HXPos.logcat( String.format("连接银行后台%s:%d", PosPara.BankIP,PosPara.BankPort));
			InetSocketAddress sip = new InetSocketAddress(PosPara.BankIP,PosPara.BankPort);
		    // Connecting waits at most 30 seconds before the IOException path above.
		    sock.connect(sip,30*1000);//超时30S
		} catch (IOException e1)
		{
			e1.printStackTrace();
			mHandler.obtainMessage(1000,"连接POSP失败").sendToTarget();
			try { sock.close(); } catch (IOException e2) { }
			return false;
		}  
		
		try
		{
			DataInputStream is = new DataInputStream(sock.getInputStream());
			DataOutputStream os = new DataOutputStream(sock.getOutputStream());
			System.out.println("tcpsend:" + Util.BinToHex(sbuf, 0, sbuf.length));
			os.write(sbuf,0,sbuf.length);
			os.flush();
			// Set after the write so that only the reply read is bounded, at 9 seconds per
			// blocking read.
			sock.setSoTimeout(9000);
			sockRecvBuf=Tcp.recvPak(is);
			sockRecvLen=sockRecvBuf.length;
			if(sockRecvLen>0)
			{
				HXPos.logcat("tcprecv:" + Util.BinToHex(sockRecvBuf, 0, sockRecvLen));
				sock.close();
				return true;
			}
			sock.close();
			return false;
		} catch (IOException e)
		{
			mHandler.obtainMessage(1000,"等待POSP返回数据失败").sendToTarget();
			e.printStackTrace();
			try { sock.close(); } catch (IOException e2) { }
			return false;
		}  
	}
	/**
	 * Accepts only a two-byte field 39 holding ASCII "00" (0x30 0x30); a missing or differently
	 * sized field fails.
	 */
	private boolean is3900(Map<Integer,byte[]> fmap)
	{
		byte[] res = fmap.get(39);
		if(res!=null && res.length==2 && res[0]==0x30 && res[1]==0x30)
			return true;
		HXPos.logcat("返回39域不是00");
		return false;
	}
	
	/**
	 * Starts the whole download on a new thread and returns at once; results arrive later through
	 * mHandler.
	 */
	public void Start(Context ctx)
	{
		event = (PosEvent) ctx;
		 mCtx  = ctx;
		 
		Thread t = new Thread()
		{
			// One field map is reused by every exchange of this run, so each step reads the fields
			// of the reply it has just parsed.
			Map<Integer,byte[]> fmap = new HashMap<Integer,byte[]>();
			ArrayList<PBOC_TLV> rootCertIndexList = new ArrayList<PBOC_TLV>();
			ArrayList<PBOC_TLV> AIDIndexList = new ArrayList<PBOC_TLV>();
			// One request-reply round: send, load the reply into p, parse into fmap, then require
			// field 39 to be "00"; any failing step returns false.
			private boolean recv8583Field39Is00(ISO8583 p,Map<Integer,byte[]> fmap)
			{
				if(!tcpSend(p.GetBuf()))
					return false;
				p.CopyData(sockRecvBuf, 0);
				if(!p.Parse(fmap))
					return false;
				if(!is3900(fmap))
					return false;
				return true;
			}
			// Pages through the key index list: each request asks from rootCertIndexList.size()/3,
			// because each key contributes three TLV entries. For example, after 6 entries the
			// next query starts at 2.
			private boolean getRootCertCnt()
			{
				rootCertIndexList.clear();
				while(true)
				{
					ISO8583 p = PosPak.posMakePosParaQuery("372".getBytes(),rootCertIndexList.size()/3);
					if(!recv8583Field39Is00(p,fmap))
						return false;
					byte[] f62 = fmap.get(62);
					if(f62==null)
						return false;
					// Field 62 entries start at offset 3, after the status byte at index 2, and
					// are appended to the list before the status is checked.
					PBOCUtil.parse(f62, 3, rootCertIndexList);
					if(f62.length<=2)
					{
						HXPos.logcat("请求证书数量62域错误");
						return false;
					}
					// 0x32 means more pages follow, 0x31 ends the list, and 0x33 ends it only if
					// the count is a multiple of three; any other status byte repeats the query.
					if(f62[2]==0x32)	//无法确定证书个数
					{
						if(rootCertIndexList.size()%3!=0)	//不能整除则是出错了
							return false;
						continue;
					}else if(f62[2]==0x31)	//正好有这么多个证书
						return true;
					else if(f62[2]==0x33)	//最后一次获取，可以整除则是对的
					{
						if(rootCertIndexList.size()%3==0)
							return true;
						return false;
					}
				}
			}
			/*
			 * 下载公钥证书
			 */
			private boolean downLoadCert(ArrayList<PBOC_TLV> clist)
			{
				// Entries come in groups of three, and only the first two of each group are sent
				// in the request; certTable is cleared first, so a failure part-way leaves it
				// partly filled.
				if(clist.size()%3!=0)
					return false;
				certTable.clear();
				for(int i=0;i<clist.size()/3;i++)
				{
					PBOC_TLV t9f06 = clist.get(i*3);
					PBOC_TLV t9f22 = clist.get(i*3+1);
					ISO8583 p = PosPak.posMakeDownLoadCert(t9f06, t9f22);
					if(!recv8583Field39Is00(p,fmap))
						return false;
					ArrayList<PBOC_TLV> certTLVList = new ArrayList<PBOC_TLV>();
					if(!PBOCUtil.parse( fmap.get(62), 3, certTLVList))
						return false;
					//保存公钥证书到map表中
					String index = Util.B2Hex(t9f06.data);
					index += Util.B2Hex(t9f22.data);
					// The key is the hex of the 9F06 value followed by the hex of the 9F22 value,
					// the shape getCert and the certs array use.
					certTable.put(index,certTLVList);
				}
				return true;
			}
			// Pages through AID index entries in the same way as getRootCertCnt, but with no
			// multiple-of-three check; both 0x31 and 0x33 end the loop, and any other status
			// repeats the query.
			private boolean getAIDCnt()
			{
				AIDIndexList.clear();
				while(true)
				{
					ISO8583 p = PosPak.posMakePosParaQuery("382".getBytes(),AIDIndexList.size()/3);
					
					if(!recv8583Field39Is00(p,fmap))
						return false;
					byte[] f62 = fmap.get(62);
					if(f62==null)
						return false;
					PBOCUtil.parse( f62, 3, AIDIndexList);
					if(f62.length<=2)
					{
						HXPos.logcat("请求AID数量62域错误");
						return false;
					}
					if(f62[2]==0x32)	//无法确定AID个数
						continue;
					else if(f62[2]==0x31)	//正好有这么多个AID
						return true;
					else if(f62[2]==0x33)	//正好有这么多个AID
						return true;
				}
			}
			// Sends one request for every entry in clist and stores each reply's TLV list under
			// the hex of that entry's value, after clearing AIDParaTable.
			private boolean downLoadAIDPara(ArrayList<PBOC_TLV> clist)
			{
				AIDParaTable.clear();
				for(int i=0;i<clist.size();i++)
				{
					PBOC_TLV t9f06 = clist.get(i);
					
					ISO8583 p = PosPak.posMakeDownLoadAIDPara(t9f06);
					if(!recv8583Field39Is00(p,fmap))
						return false;
					
					ArrayList<PBOC_TLV> aidParaList = new ArrayList<PBOC_TLV>();
					byte[] f62 = fmap.get(62);
					if(!PBOCUtil.parse( f62, 3, aidParaList))
						return false;
					// The status byte is checked after parsing, so the list is discarded when the
					// reply is not marked complete.
					if(f62[2]!=0x31){
						HXPos.logcat("AID 62域的第三字节必须是0x31");
						return false;
					}
					//保存AID到map表中
					String index = Util.B2Hex(t9f06.data);
					HXPos.logcat("saved index=" + index);
					AIDParaTable.put(index,aidParaList);
				}
				return true;
			}
			
			@Override
			public void run() 
			{
				// Steps run in a fixed order, each only after the previous one succeeds: key
				// count, key download, end notice "371", AID count, AID download, end notice
				// "381", then save. The first failure posts code 1002 and ends the thread.
				if(!getRootCertCnt())
				{
					HXPos.logcat("下载证书信息失败");
					mHandler.obtainMessage(1002,"下载证书信息失败").sendToTarget();
					mHandler.obtainMessage(MSG_DOWNLOINGERROR).sendToTarget();
					return;
				}
				if(!downLoadCert(rootCertIndexList))
				{
					mHandler.obtainMessage(1002,"下载证书失败").sendToTarget();
					HXPos.logcat("下载证书失败");
					return;
				}
				// The end notice goes out only after every key record is in certTable, before any
				// AID request.
				ISO8583 p = PosPak.posMakeDownLoadFinish("371".getBytes());
				if(!recv8583Field39Is00(p,fmap))
				{
					mHandler.obtainMessage(1002,"等待证书结束响应失败").sendToTarget();
					HXPos.logcat("下载证书结束响应失败");
					return;
				}
				
				if(!getAIDCnt())
				{
					mHandler.obtainMessage(1002,"下载AID信息失败").sendToTarget();
					HXPos.logcat("下载AID信息失败");
					return;
				}
				if(!downLoadAIDPara(AIDIndexList))
				{
					mHandler.obtainMessage(1002,"下载AID参数失败").sendToTarget();
					HXPos.logcat("下载AID参数失败");
					return;
				}
				p = PosPak.posMakeDownLoadFinish("381".getBytes());
				if(!recv8583Field39Is00(p,fmap))
				{
					mHandler.obtainMessage(1002,"等待AID参数结束响应失败").sendToTarget();
					HXPos.logcat("等待AID参数结束响应失败");
					return;
				}
				printmap(AIDParaTable);
				
				// Both tables are written only after both end notices have been acknowledged, so a
				// failed run does not reach the saved files.
				if(!SaveParaToPhone())
				{
					mHandler.obtainMessage(1002,"保存参数错误").sendToTarget();
					HXPos.logcat("保存参数错误");
					return;
				}
				HXPos.logcat("下载IC卡参数成功");
				mHandler.obtainMessage(2000,"下载IC卡参数成功").sendToTarget();
			}
		};
		t.start();
	}
	
	/**
	 * Built-in key records as pairs of a 12-hex-character key and the hex TLV list for that key,
	 * read by ReadDefaultPara through ReadDefalut.
	 */
	private String certs[] = {
			"A00000033301",
			"9F0605A0000003339F220101DF05083230303931323331DF060101DF070101DF028180BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93BDF040103DF0314E881E390675D44C2DD81234DCE29C3F5AB2297A0",
			"A00000033304",
			"9F0605A0000003339F220104DF05083230313731323331DF060101DF070101DF0281F8BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1DF040103DF0314F527081CF371DD7E1FD4FA414A665036E0F5E6E5",
			"A00000033302",
			"9F0605A0000003339F220102DF05083230313431323331DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060",
			"A00000033303",
			"9F0605A0000003339F220103DF05083230313731323331DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26",
			"A00000006512",
			"9F0605A0000000659F220112DF05083230313431323331DF060101DF070101DF0281B0ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07DBA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681DF040103DF0314874B379B7F607DC1CAF87A19E400B6A9E25163E8",
			"A00000006510",
			"9F0605A0000000659F220110DF05083230313231323331DF060101DF070101DF02819099B63464EE0B4957E4FD23BF923D12B61469B8FFF8814346B2ED6A780F8988EA9CF0433BC1E655F05EFA66D0C98098F25B659D7A25B8478A36E489760D071F54CDF7416948ED733D816349DA2AADDA227EE45936203CBF628CD033AABA5E5A6E4AE37FBACB4611B4113ED427529C636F6C3304F8ABDD6D9AD660516AE87F7F2DDF1D2FA44C164727E56BBC9BA23C0285DF040103DF0314C75E5210CBE6E8F0594A0F1911B07418CADB5BAB",
			"A00000006514",
			"9F0605A0000000659F220114DF05083230313631323331DF060101DF070101DF0281F8AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C23AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29DF040103DF0314C0D15F6CD957E491DB56DCDD1CA87A03EBE06B7B",
			"A00000000404",	//MasterCard
			"9F0605A0000000049F220104DF05083230313231323331DF060101DF070101DF028190A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5DF040103DF0314381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C",
			"A00000000301",	//VISA
			"9F0605A0000000039F220101DF05083230303931323331DF060101DF070101DF028180C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75DF040103DF0314D34A6A776011C7E7CE3AEC5F03AD2F8CFC5503CC",
			"A00000000403",	//MasterCard
			"9F0605A0000000049F220103DF05083230303931323331DF060101DF070101DF028180C2490747FE17EB0584C88D47B1602704150ADC88C5B998BD59CE043EDEBF0FFEE3093AC7956AD3B6AD4554C6DE19A178D6DA295BE15D5220645E3C8131666FA4BE5B84FE131EA44B039307638B9E74A8C42564F892A64DF1CB15712B736E3374F1BBB6819371602D8970E97B900793C7C2A89A4A1649A59BE680574DD0B60145DF040103DF03145ADDF21D09278661141179CBEFF272EA384B13BB",
			"A00000006509",
			"9F0605A0000000659F220109DF05083230303931323331DF060101DF070101DF028180B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA0455C1564A68810D7127676D493890BDDF040103DF03144410C6D51C2F83ADFD92528FA6E38A32DF048D0A",
			"A00000000406",	//MasterCard
			"9F0605A0000000049F220106DF05083230313631323331DF060101DF070101DF0281F8CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747FDF040103DF0314F910A1504D5FFB793D94F3B500765E1ABCAD72D9",
			"A00000000405",	//MasterCard
			"9F0605A0000000049F220105DF05083230313431323331DF060101DF070101DF0281B0B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597DF040103DF0314EBFA0D5D06D8CE702DA3EAE890701D45E274C845",
			"A00000000307",	//VISA
			"9F0605A0000000039F220107DF05083230313231323331DF060101DF070101DF028190A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725FDF040103DF0314B4BC56CC4E88324932CBC643D6898F6FE593B172",
			"A00000000308",	//VISA
			"9F0605A0000000039F220108DF05083230313431323331DF060101DF070101DF0281B0D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0BDF040103DF031420D213126955DE205ADC2FD2822BD22DE21CF9A8",
			"A00000000309",	//VISA
			"9F0605A0000000039F220109DF05083230313631323331DF060101DF070101DF0281F89D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41DF040103DF03141FF80A40173F52D7D27E0F26A146A1C8CCB29046"};
	/**
	 * Built-in AID records as pairs of a hex AID key and the hex TLV list for it, loaded into
	 * AIDParaTable by ReadDefaultPara.
	 */
	private String aidparas[] = {
			"A0000000033010",
			"9F0607A0000000033010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"A000000333010101",
			"9F0608A000000333010101DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"A000000333010102",
			"9F0608A000000333010102DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"A000000333010103",
			"9F0608A000000333010103DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"A0000000031010",
			"9F0607A0000000031010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101",
			"A0000000043060",
			"9F0607A0000000043060DF0101009F08020002DF1105FC5058A000DF1205F85058F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101",
			"A0000000651010",
			"9F0607A0000000651010DF0101009F08020200DF1105FC6024A800DF1205FC60ACF800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"A0000000032010",
			"9F0607A0000000032010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"A0000000041010",
			"9F0607A0000000041010DF0101009F08020002DF1105FC5080A000DF1205F85080F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101",
			"A000000333010106",
			"9F0608A000000333010106DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000"};
}
