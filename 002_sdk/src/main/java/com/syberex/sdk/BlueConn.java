package com.syberex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.syberex.sdk.listener.PosEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BlueConn {
	// Handler message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_CONNECTED = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECT_FAILED = 6;
	public static final int MESSAGE_DISCONNECTED = 7;
	public static final int MESSAGE_FINDPOS = 8;
	public static final int MESSAGE_FINDPOS_FAILED = 9;
	public static final int MESSAGE_OPEN_SCAN_DLG = 10;
	
	public static final String DEVICE_NAME = "device_name";

	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mAdapter;
	public static String BLUEPOSNAME = "RGB12";
	public static final String strPsw = "1234";
	public static final int BTPOS_NOT_SUPPORT_BLUETOOTH=0;
	public static final int BTPOS_BLUETOOTH_CONNECTED=1;
	public static final int BTPOS_BLUETOOTH_SEARCHING=2;
	public static final int BTPOS_BLUETOOTH_CONNECTING=4;
	public static final int BTPOS_BLUETOOTH_OPENNING=5;
	
	public int mainThreadRun = 0;
	/**
	 * 60 is the connect thread's reading state, entered only after the socket streams were
	 * obtained.
	 */
	public boolean Connected()
	{
		if (state==60)
			return true;
		return false;
	}
	private static BlueConn _self = null;
	Context mWnd = null;
	public static PosEvent mFskEvent;
	private static boolean ScanPosReceiverHooked = false;
	/**
	 * This writes into the singleton, not this, so getObj() must have run first. FormWnd must
	 * implement PosEvent or the cast throws.
	 */
	public void setWnd(Context FormWnd)
	{
		_self.mWnd = FormWnd;
		mFskEvent= (PosEvent)FormWnd;
		// The hooked flag is static, so the receiver is registered at most once per process until
		// unHookReceiver runs.
		if  (!ScanPosReceiverHooked)
		{
			HXPos.logcat("hook scan receiver");
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			FormWnd.registerReceiver(mScanReceiver, filter);
			ScanPosReceiverHooked = true;
		}
	}
	public static BlueConn getObj()
	{
		if  (_self==null)
			_self = new BlueConn();
		return _self;
	}
	public boolean findBondedPos()
	{
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba==null)
        	return false;
	    Set<BluetoothDevice> pairedDevices =ba.getBondedDevices();
	    if ( pairedDevices == null || pairedDevices.size() <= 0)
	    	return false;
	    // The first bonded device whose name contains BLUEPOSNAME wins. The order of the bonded
	    // set is not defined, so with several matches the pick is arbitrary.
	    for (BluetoothDevice device : pairedDevices){
		    String dname = device.getName();
		    if  (dname != null && (dname.indexOf(BLUEPOSNAME)>=0))
		    {
		    	PosDevice = device;
		    	return true;
		    }
	    }
	    return false;
	}
	public BlueConn()
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	public int mState;
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	int state = 0;
	InputStream mmInStream = null;
	OutputStream mmOutStream = null;
	BluetoothSocket mmSocket = null;
	int state1 = 0;
	boolean FindAndBondPosThreadRunFlag = false;
	
	
	static BluetoothDevice PosDevice;
	/**
	 * A device that is already chosen is never replaced, and an unknown name leaves PosDevice
	 * null.
	 */
	public void SetPosDevice(String posName)
	{
		if  (PosDevice != null)
			return;
		PosDevice = mFindedPos.get(posName);
	}
	Map<String, BluetoothDevice> mFindedPos = new HashMap<String, BluetoothDevice>(); 
	// Create a BroadcastReceiver for ACTION_FOUND
	private static BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // When discovery finds a device
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            if  (device != null)
	            {
	            	String pname = device.getName();
	            	HXPos.logcat("find:"+pname);
	            	if  (pname == null)
	            		return ;
	            	if  (pname.indexOf(BlueConn.BLUEPOSNAME) >= 0)
	            	{
	            		// Devices are keyed by name. A second device with the same name is ignored
	            		// and the first one is kept.
	            		if  (BlueConn.getObj().mFindedPos.get(pname) == null)
	            		{
	            			BlueScanDlg.getObj().AddDevice(pname);
		            		BlueConn.getObj().mFindedPos.put(pname,device);
	            			HXPos.logcat("add pos to list");
	            		}
	            	}
	            }
	        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	        	HXPos.logcat("BlueTooth Find Finisned");
	        	BlueConn.getObj().mAdapter.cancelDiscovery();
	        	BlueScanDlg.getObj().CloseDlg();
	        }
	    }
	};


	
	public void close() {
		getObj().unHookReceiver();
		if (mmInStream != null) {
			try {
				mmInStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		if (mmSocket != null) {
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Closing the socket makes a blocked read in state 60 throw. The loop then sees 3, exits,
		// and sets mainThreadRun to 2.
		if  (mainThreadRun == 1)
		{
			mainThreadRun = 3;
		}
		// The alive thread notices this only after its current 3 s sleep.
		aliveAndSendThreard = 0;
	}
	public boolean dataReceived = false;
	ArrayList<byte[]> mSendList = new ArrayList<byte[]>();
	public void write(byte[] out) {
		// When not connected the data is dropped and only logged. Callers get no failure signal.
		if (state != 60 || mmOutStream == null)
		{
			HXPos.logcat("bluetooth not connected.send fail");
		}
		else
			try {
				mmOutStream.write(out);
				if  (out.length>1)
				{
					if  (out[7]==(byte)0x34)
					{
					}
				}
			} catch (IOException e) {
				HXPos.logcat("blue send failed,reason:"+e.getMessage());
			}
	}
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * it. getObj() must therefore first run on a thread that has a Looper, normally the main
     * thread.
     */
    private Handler mHandler = new Handler(){  
    	 
       @Override  
       public void handleMessage(Message msg) {  
           
        	switch (msg.what) {
	        case MESSAGE_STATE_CHANGE:
               break;
			case MESSAGE_READ: {
				byte[] readBuf;
				readBuf = (byte[])msg.obj;
				// arg2 is body byte 1. Value 0x49 sends the whole payload to the listener without
				// looking at the command byte.
				if  (msg.arg2==0x49)
					mFskEvent.onRecvData(0,readBuf);
				else
				{
					if  (readBuf[1]==1)
					{
						HXPos.getObj().SendTestBlueToothAlive();
						return;
					}
					if  (readBuf[1]==0x28)
						TPos.getObj().onRecv8583Req(readBuf);
					else if  (readBuf[1]==0x1C)
						PBOC.getObj().OnRecvGenAc1ResultData(readBuf);
					else if  (readBuf[1]==0x25)
						TPos.getObj().onRecvTradeReqData(readBuf);
					else
						mFskEvent.onRecvData(0,readBuf);
				}
				break;
			}
			case MESSAGE_CONNECTED:
				mFskEvent.OnPosConnect(true);
				break;
			case MESSAGE_CONNECT_FAILED:
				mFskEvent.OnPosConnect(false);
				break;
			case MESSAGE_DISCONNECTED:
				
				mFskEvent.OnPosConnect(false);
				break;
			case MESSAGE_OPEN_SCAN_DLG:
				BlueScanDlg.getObj().showScanDlg(mWnd);
			}  
       }  
   };  

  
    public void unHookReceiver()
    {
    	if  (ScanPosReceiverHooked)
    	{
    		HXPos.logcat("unhook scan receiver");
    		try {
        		// An exception here, such as a receiver that is already unregistered, is ignored
        		// so that the flag is still cleared.
        		mWnd.unregisterReceiver(mScanReceiver);
			} catch (Exception e) {
			}
    		ScanPosReceiverHooked = false;
    	}
    }
	private static final int MAX_RECV_LEN=1024;
	private byte[] recvBuf  = new byte[MAX_RECV_LEN];
	public byte[] getRecvData()
	{
		HXPos.logcat("len"+recvDataLen);
		byte[] res = new byte[recvDataLen-3-4];//sno
		System.arraycopy(recvBuf, 2, res, 0, res.length);
		return res;
	}
	private int recvDataLen = 0;
	private int recvState = 0;
	private int len1;
	private int len2;
	private int crc;
	private int recvPos;
	private final boolean CheckCRC=true;
	private long lastRecvAliveTick;
	private void procPBOCData(byte[] data,int startpos)
	{
		if  (data[1] == 0x19)
			PBOC.getObj().AddICData(data);
		else if  (data[1] == 0x1B)
			PBOC.getObj().AddInternalAuthData(data);
		else
			return ;
	}
	// Packet sequence number, stored big-endian just before the last byte of the packet
	public int getRecvSeqNo()
	{
		int res = Util.UnB(recvBuf[recvDataLen-3-2])*256*256*256+
			Util.UnB(recvBuf[recvDataLen-3-1])*256*256+
			Util.UnB(recvBuf[recvDataLen-3-0])*256 + Util.UnB(recvBuf[recvDataLen-2]);
		return res;
	}
	// Frame parser: 0x1F 0x53, length low byte, length high byte, then the body; XOR over all bytes must be 0
	private void addRecvData(byte[] data,int len) {
			for  (int i=0;i<len;i++)
			{
				switch  (recvState)
				{
				case 0:
					crc=0;
					if  (data[i]==0x1f)
					{
						recvState = 10;
						if  (CheckCRC)
							crc^=data[i];
					}
					break;
				case 10:
					if  (data[i]==0x53)
					{
						if  (CheckCRC)
							crc^=data[i];
						recvState = 20;
					}
					else
						recvState = 0;
					break;
				case 20:
					len1 = Util.UnB(data[i]);
					if  (CheckCRC)
						crc^=data[i];
					recvState = 30;
					break;
				case 30:
					len2 = Util.UnB(data[i]);
					if  (CheckCRC)
						crc^=data[i];
					recvDataLen = len1+len2*256;
					// Lengths below 7 cannot hold the two lead bytes, the sequence number and the
					// final byte, so they are rejected. Lengths of 1024 or more would overflow
					// recvBuf. A rejected header restarts the search for 0x1F at the next byte.
					if  (recvDataLen < 3+4 || recvDataLen >= MAX_RECV_LEN)
					{
						HXPos.logcat("blue recv data lenth error");
						recvState=0;
						break;
					}
					recvState = 40;
					recvPos=0;
					break;
				case 40:
					if  (recvPos>=recvBuf.length)
					{
						recvState = 0;
						return ;
					}
					recvBuf[recvPos++] = data[i];
					if  (CheckCRC)
						crc^=data[i];
					if  (recvPos>=recvDataLen)
					{
						if  (!CheckCRC || crc==0)
						{
							// Alive probes and 0x20 packets are consumed here and never reach the
							// handler.
							if  (recvBuf[3]==0x01)
							{
								HXPos.logcat("received blue conn alive test");
								HXPos.getObj().SendTestBlueToothAliveAck();
								recvState=0;
								return ;
							}
							if  (recvBuf[3]==0x20)
							{
								recvState=0;
								return ;
							}
							// Unlike 0x01 and 0x20, this does not return, so the packet is still
							// dispatched below.
							if  (recvBuf[3]==0x08)
							{
								HXPos.getObj().SendCmd((byte)0x68);
								recvState=0;
							}
							if  (recvBuf[3]==0x03 && recvBuf[4]==1)
							{
								HXPos.recvedSwipeCardAck = true;
							}
							int sno=Util.UnB(recvBuf[recvDataLen-3-2])*256*256*256
									+Util.UnB(recvBuf[recvDataLen-3-1])*256*256
									+Util.UnB(recvBuf[recvDataLen-3-0])*256
									+Util.UnB(recvBuf[recvDataLen-2]);
							HXPos.logcat("recv pak seq:"+sno);
							byte[] data1=new byte[recvDataLen-3-4];//sno
							System.arraycopy(recvBuf, 2, data1, 0, data1.length);
							HXPos.logcat("Recv Blue data("+data1.length+"):"+Util.B2Hex(data1));
							// arg1 and arg2 carry body bytes 0 and 1, which are left out of data1,
							// so data1[1] is body byte 3, the command byte that the handler
							// switches on.
							mHandler.obtainMessage(MESSAGE_READ, recvBuf[0],recvBuf[1],data1).sendToTarget();
							HXPos.logcat("dataReceived=true");
							dataReceived = true;
							
						}
						else
						{
							HXPos.logcat("Recv Blue Buf="+Util.BinToHex(recvBuf,0,recvDataLen-1));
							HXPos.logcat("blue recv data crc error1");
						}
						recvState = 0;
					}
			}
		}
	}
	/**
	 * This is the standard Serial Port Profile UUID, so the socket is a plain RFCOMM serial link.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private static int aliveAndSendThreard = 0;
	private void startAliveTest()
	{
		if  (aliveAndSendThreard ==0)
		{
			new Thread() {
				@Override
				public void run() {
					aliveAndSendThreard=1;
					System.out.println("blue tooth alive and send data thread run");
					// The thread pings every 3000 ms while the connection is up and stops as soon
					// as any of the three conditions fails.
					while(aliveAndSendThreard==1 && mainThreadRun==1 && 
						state ==60)
					{
						HXPos.getObj().SendTestBlueToothAlive();
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
					}
					System.out.println("blue tooth alive and send data thread quit");
					aliveAndSendThreard=0;
				}
			}.start();
		}
	}
	public boolean StartConnect3()
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if  (mWnd!=null)
			setWnd(mWnd);
		if (mAdapter == null) 
		{
			HXPos.logcat("bluetooth device don't exists");
			return false;
        }
		// 3 means close() asked the old loop to stop but it has not yet reached its exit, which
		// sets 2. 1 means a loop is still running.
		if  (mainThreadRun ==3)
		{
			HXPos.logcat("上个蓝牙连接线程还未退出");
			return false;
		}
		if  (mainThreadRun ==1)
		{
			HXPos.logcat("蓝牙连接线程已在运行");
			return false;
		}
		// Connection state machine: 0 enable adapter, 10 wait until on, 30 create socket,
		// 35 connect, 40/50 discover and pick a device, 60 read data
		new Thread() {
			@Override
			public void run() {
				state = 0;
				mmOutStream=null;
				long begin = System.currentTimeMillis(), now;
				byte[] buffer = new byte[1024];  // buffer store for the stream
				HXPos.logcat("bluetooth main thread running");
				mainThreadRun = 1;
				int reconnectCnt=0;
				boolean newSearchedPos = false;
				while  (mainThreadRun == 1)
				{
				switch  (state)
					{
					case 0:
						if  (!mAdapter.isEnabled())
						{
							HXPos.logcat("open blueTooth");
							mAdapter.enable();
							begin = System.currentTimeMillis();
						}
						mFindedPos.clear();
						if  (!newSearchedPos)
						{
							PosDevice = null;
						}
						state = 10;
						break;
					case 10:
						if  (mAdapter.getState() == BluetoothAdapter.STATE_ON)
						{
							HXPos.logcat("blue opened");
							if  (findBondedPos())
								state = 30;
							else
							{
								state = 40;
								PosDevice = null;
							}
						}
						else
						{
							now = System.currentTimeMillis();
							// begin is only reset when enable() is called, so if the adapter was
							// already on, the 15 s count runs from thread start.
							if  ((now-begin)>15000)
							{
								HXPos.logcat("wait blue open timeout");
								mainThreadRun = 0;
								return ;
							}
						}
						break;
					case 40:// Start Find POS
						if  (!mAdapter.isEnabled())
						{
							state = 0;
							break;
						}
						mAdapter.cancelDiscovery();
						
						mAdapter.startDiscovery();
						mFindedPos.clear();
						mHandler.obtainMessage(MESSAGE_OPEN_SCAN_DLG).sendToTarget();
						PosDevice = null;
						HXPos.logcat("finding pos...");
						state = 50;
						break;
					case 50:
						// PosDevice is set from the UI thread through SetPosDevice when the user
						// taps a device. State 40 nulls it first so that SetPosDevice will accept
						// the choice.
						if  (PosDevice!=null)
						{
							mAdapter.cancelDiscovery();
							newSearchedPos = true;
							HXPos.logcat("select devie");
							mFindedPos.clear();
							state = 30;
						}
						if  (BlueScanDlg.getObj().dialogCancelClosed)
						{
							mAdapter.cancelDiscovery();
							mFindedPos.clear();
							mainThreadRun = 0;
							aliveAndSendThreard=0;
							return ;
						}
						break;
					case 30:
						try {
							if  (mmSocket!=null)
								mmSocket.close();
							if  (PosDevice != null)
							{
								mmSocket=PosDevice.createRfcommSocketToServiceRecord( MY_UUID);
								state = 35;
							}
							else
							{
								state = 0;
							}
						} catch (IOException e) {
							System.out.println("create bluetooth socket failed,quit blue thread" + e.getMessage());
							mainThreadRun = 0;
							return ;
						}
						break;
					case 35:
						HXPos.logcat("start connecting bluetooth pos..");
						try {
							mmSocket.connect();
							try {
								mmInStream = mmSocket.getInputStream();
								mmOutStream = mmSocket.getOutputStream();
								state = 60;
								lastRecvAliveTick = System.currentTimeMillis();
								HXPos.logcat("connect ok");
								HXPos.getObj().setCommMode(1);
								mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
								HXPos.getObj().SendTestBlueToothAliveAck();
							} catch (IOException e) {
								HXPos.logcat("sockets not created "+e.getMessage());
								mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
								return ;
							}
						} catch (IOException e) {
							HXPos.logcat("connect bonded pos failed,err:"+e.getMessage());
							if  (!mAdapter.isEnabled())
							{
								HXPos.logcat("蓝牙关闭,退出");
								mainThreadRun = 2;
								mHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
								return ;
							}
							// reconnectCnt is never reset after a successful connect, so it counts
							// every failure over the thread's life. The eleventh failure sets 9
							// and ends the loop.
							if  (++reconnectCnt>10)
							{
								HXPos.logcat("重连" + reconnectCnt + "次失败，放弃退出线程 ");
								mainThreadRun=9;
							}
							// A device picked in the scan dialog is kept for retries. A bonded
							// match is dropped and found again in state 0/10.
							if  ((!newSearchedPos))
							{
								PosDevice=null;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							mFindedPos.clear();
							state = 0;
						}
						break;
					case 60:
						try {
							int bytes = mmInStream.read(buffer);
							if  (bytes > 0)
							{
								lastRecvAliveTick = System.currentTimeMillis();
								addRecvData(buffer,bytes);
							}
						} catch (Exception e) {
							HXPos.logcat("disconnected: "+e.getMessage());
							if  (!mAdapter.isEnabled())
							{
								HXPos.logcat("蓝牙关闭,退出");
								mainThreadRun = 2;
								mHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
								return ;
							}
							if  (++reconnectCnt>10)
							{
								HXPos.logcat("重连" + reconnectCnt + "次失败，放弃退出线程 ");
								mainThreadRun=9;
							}
							mHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							state = 30;
						}
					}
					// State 60 blocks in read(), so only the polling states sleep.
					if  (state != 60)
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mainThreadRun = 2;
				HXPos.logcat("blue main thread quit");
			}
		}.start();
		
		HXPos.logcat("蓝牙启动成功");
		
		return true;
	}
}
