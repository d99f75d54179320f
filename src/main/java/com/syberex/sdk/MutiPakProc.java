/*
 * Reassembles a reply split over several packets. AddSeq stores each packet under the number in
 * its header byte, and once the declared count is in, joins the packets in sequence order and
 * posts them to HXPos.mHnd. The first packet also schedules one delayed check that asks for
 * missing numbers again.
 */
package com.syberex.sdk;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class MutiPakProc{
	public static byte receivedDataType;
	private class MutiPak{
		int seq;
		byte[] pak;
	}
	public static byte receivedPakSeq;//接收到的包序号
	private int total_pak;
	private ArrayList<MutiPak> recvedSeq=new ArrayList<MutiPak>();
	private boolean receivedFirstPak=false;
	public void Reset(){
		receivedFirstPak=false;
		recvedSeq.clear();
		this.total_pak=0;
	}
	/**
	 * The result has total minus received entries, holding each number below total not yet stored;
	 * e.g. total 4 with 0 and 2 held gives {1,3}.
	 */
	byte[] getUnReceivedSeqList(){
		byte[] rlist=new byte[total_pak-recvedSeq.size()];
		int ind=0;
		for(int i=0;i<total_pak;i++){
			if(!IsSeqDup(i))rlist[ind++]=(byte)i;
		}
		return rlist;
	}
	private boolean IsSeqDup(int seqno){
		for(MutiPak p:recvedSeq){
			if(p.seq==seqno)return true;
		}
		return false;
	}
	Handler HndDelayThread=new Handler();
	Runnable RunDecideResend=new Runnable() {//延时判断未收到的序号
		
		@Override
		public void run() {
			if(total_pak>0){//已收到包时才判断是否需要重发
				if(total_pak>recvedSeq.size()){//需重发
					HXPos.getObj().SendReSend(getUnReceivedSeqList());
				}
			}
		}
	};
	void AddSeq(byte seq_total,byte[] pak){
		if(pak==null||pak.length<2){
			return;
		}
		MutiPak mp=new MutiPak();
		// The high nibble is the sequence number and the low nibble the total count, so 0x14 is
		// packet 1 of 4.
		mp.seq=(seq_total>>4)&0xf;
		mp.pak=new byte[pak.length-1];//排除类型
		System.arraycopy(pak, 0, mp.pak, 0, mp.pak.length);
		if(IsSeqDup(mp.seq)){
			HXPos.logcat("序号"+mp.seq+"重复");
			return;
		}
		total_pak=seq_total&0xf;
		recvedSeq.add(mp);
		if(!receivedFirstPak){
			// Waits 1500 ms for each packet still expected after this one: packet 0 of 4 waits
			// 4500 ms.
			HndDelayThread.postDelayed(RunDecideResend, (total_pak-mp.seq-1)*1500);
			receivedFirstPak=true;
		}
		if(total_pak>0 && total_pak==recvedSeq.size()){
			int totalBytesLen=0;
			for(MutiPak p:recvedSeq){
				totalBytesLen+=p.pak.length;
			}
			byte[] totalBytes=new byte[totalBytesLen];
			int pos=0;
			for(int i=0;i<recvedSeq.size();i++){
				for(MutiPak p:recvedSeq){
					if(p.seq==i){
						System.arraycopy(p.pak, 0, totalBytes, pos, p.pak.length);
						pos+=p.pak.length;
					}
				}
			}
			Message msg=new Message();
			msg.arg2=totalBytes.length;
			msg.what=HXPos.MSG_RECV_STATUS_OK;
			msg.obj=totalBytes;
			HXPos.mHnd.sendMessage(msg);
			HXPos.logcat(Util.B2Hex(totalBytes));
		}
	}
}
