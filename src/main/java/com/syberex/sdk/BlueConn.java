/*
 * Manages a Bluetooth RFCOMM link to a POS device through one shared instance: it finds the device
 * by discovery, by bonded-device name or by MAC address, connects on a background thread, and
 * parses the incoming byte stream into frames. Each connect method stops any earlier connection
 * thread by closing its socket and joining it, then starts a thread that moves the shared state
 * field through enable, discover, choose, socket, connect and read steps. State 60 means
 * connected, and write and Connected depend on it. Discovery results arrive through a static
 * broadcast receiver that fills mFindedPos and either calls evt_onPodFind or feeds the scan
 * dialog, depending on whether ScanPos or StartConnect3 set the mode. Frames that pass the XOR
 * check go to mHandler, which routes them by command byte to the trade, PBOC or HXPos objects or
 * to mFskEvent, and hookScanService must run before scanning while close undoes it and ends the
 * threads.
 */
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

import com.syberex.sdk.listener.OnBluePosExtrEvent;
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
	/**
	 * Caller's listener: it gets each newly found device's name and address in user-choose mode,
	 * and connect failures from mHandler.
	 */
	public OnBluePosExtrEvent evt_onPodFind = null;
	
	public static final String DEVICE_NAME = "device_name";
	
	/**
	 * Codes for messages on mHandler; the connection threads post READ, CONNECTED, CONNECT_FAILED
	 * and DISCONNECTED.
	 */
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

	private BluetoothAdapter mAdapter; 
	
	/**
	 * Set to STATE_NONE by the constructor; the connection threads track their progress in state
	 * instead.
	 */
	public  int mState;
	
	public  static final int STATE_NONE = 0;       
	public  static final int STATE_LISTEN = 1;     
	public  static final int STATE_CONNECTING = 2; 
	public  static final int STATE_CONNECTED = 3;
	
	public  static final int BTPOS_NOT_SUPPORT_BLUETOOTH = 0;
	public  static final int BTPOS_BLUETOOTH_CONNECTED = 1;
	public  static final int BTPOS_BLUETOOTH_SEARCHING = 2;
	public  static final int BTPOS_BLUETOOTH_CONNECTING = 4;
	public  static final int BTPOS_BLUETOOTH_OPENNING = 5;
	
	/**
	 * True only while state is 60, the value the connection threads set once the socket and its
	 * streams are open; it goes back to 0 on a read failure, on close and at each thread start.
	 */
	public boolean Connected() {
		if (state == 60) {
		    return true;
		} 

		return false;		
	}
	
	
	/**
	 * Singleton made by getObj; the static receivers and setWnd act on this instance.
	 */
	private static BlueConn _self = null;
	public Context mWnd = null;

	
	/**
	 * Event sink copied from HXPos.mFskEvent by setWnd, so setWnd must have run before mHandler
	 * gets a READ or CONNECTED message.
	 */
	public static PosEvent  mFskEvent; 	
	 
	public static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Matched against the upper-cased bonded device name in findBondedPos, so it has to be upper
	 * case itself; a device named rgb12-01 becomes RGB12-01 and matches.
	 */
	public static String  BLUEPOSNAME ="RGB12";
	
	public static final String strPsw = "1234";
	
	/**
	 * Device the next socket is made for; static, so it is shared by all instances and kept
	 * between connections.
	 */
	static BluetoothDevice PosDevice = null;
	
	/**
	 * Keeps the receivers from being registered twice; cleared by unHookReceiver.
	 */
	static private boolean ScanPosReceiverHooked = false;
	
	/**
	 * Registers the discovery receiver for found and finished events and the pairing receiver on
	 * ctx, once; it must run before ScanPos or StartConnect3 so found devices reach mFindedPos. A
	 * null ctx leaves the flag unset, so a later call can still register.
	 */
	public void hookScanService(Context ctx) {
		if (ScanPosReceiverHooked) {
			return;
		}
		if (ctx != null) {			
			try {
				HXPos.logcat("hook scan receiver");
				IntentFilter filter = new IntentFilter(
						BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				ctx.registerReceiver(mScanReceiver, filter);
				ctx.registerReceiver(mPairReceiver, new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST"));

			} catch (Exception e) {
				HXPos.logcat(e.getMessage());
			}
			ScanPosReceiverHooked = true;
		}
	}
	
	
	/**
	 * Writes through _self, so getObj must have created the singleton first; it also refreshes
	 * mFskEvent from HXPos so handler callbacks use the current sink.
	 */
	public void setWnd(Context ctx) {
		_self.mWnd = ctx;
		mFskEvent = HXPos.mFskEvent;	
	}
	
	/**
	 * Lazily creates the shared instance on the first call.
	 */
	public static  BlueConn getObj() {
		if (_self == null) {
			_self = new BlueConn();
		} 
		
		return _self;
	}
	
	/**
	 * Empty string when no device has been picked yet.
	 */
	public String getConnectePosName() {
		if (PosDevice != null) {
			return PosDevice.getName();
		}
		
		return "";
	}
	
	/**
	 * Sets PosDevice on a match; returns false with no adapter, no bonded devices or no match,
	 * leaving PosDevice as it was.
	 */
	public boolean findBondedPos() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null) {
			return false;
		}
		
        Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();            
        
        // Pick the first bonded device whose name contains BLUEPOSNAME
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                        	String dname = device.getName();
                        	if (dname != null) {
                        		if (dname.toUpperCase().indexOf(BLUEPOSNAME) >= 0) {
                        			PosDevice = device;
                        			return true;
                        		}
                        	}
            }
        } 
        
		return false;
	}
	
	/**
	 * The default adapter is null on hardware without Bluetooth, which the connect methods check
	 * after fetching it again.
	 */
	public  BlueConn() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
	}	

	/**
	 * 1 while a connection loop runs; any other value ends that loop at its next pass: close sets
	 * 3, a switched-off adapter 2, giving up after a retry 9, and the other stops 0.
	 */
	public int mainThreadRun = 0;
	
	/**
	 * Connection step shared by the threads and the public methods: 0 enable, 10 wait for the
	 * adapter to turn on, 40 start discovery, 50 wait for the user's pick, 30 make the socket, 35
	 * connect, 60 connected and reading.
	 */
	int state = 0;
	
	InputStream mmInStream=null;
	OutputStream mmOutStream=null;
	BluetoothSocket mmSocket=null;
	
	
	int state1 = 0;
	boolean FindAndBondPosThreadRunFlag = false;
	/**
	 * Takes a device from the last scan by name only when none is set; an unknown name leaves
	 * PosDevice null.
	 */
	public void SetPosDevice(String name) {
		if (PosDevice == null) {
			PosDevice = mFindedPos.get(name);
		}
	}
	
	/**
	 * Devices found in the current scan, keyed by name, so a later device with the same name but
	 * another address replaces the earlier entry; cleared at each new discovery and after a pick.
	 */
	Map<String, BluetoothDevice> mFindedPos = new HashMap<String, BluetoothDevice>(); 
	

	
	private static final int MODE_USER_CHOOSE = 0;
	private static final int MODE_SDK_CHOOSE = 1;
	/**
	 * ScanPos sets MODE_USER_CHOOSE and StartConnect3 sets MODE_SDK_CHOOSE; this decides where
	 * mScanReceiver sends each found device.
	 */
	private int selectPosMode;


	
	/**
	 * Compares by MAC address, since one device can be reported more than once in one discovery.
	 */
	private boolean isMacAddrDup(BluetoothDevice ndevice) {
		for(BluetoothDevice value :mFindedPos.values()) {
			if (ndevice.getAddress().equals(value.getAddress())) {
				return true;
			}			
		}
		
		return false;
	}
	
	private static BroadcastReceiver mPairReceiver = new BluetoothConnectActivityReceiver();

	/**
	 * Static, so it reaches the connection through getObj. Devices with no name are dropped
	 * because the map and the dialog key on the name.
	 */
	private static BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					String pname = device.getName();
					HXPos.logcat("find:" + pname + "addr:" + device.getAddress());
					if (pname == null) {
						return;
					}
					if(BlueConn.getObj().isMacAddrDup(device)) {
						return; //避免重复发现
					}
					
					BlueConn.getObj().mFindedPos.put(pname,device);
					
					if (BlueConn.getObj().selectPosMode==MODE_USER_CHOOSE) {
						if (BlueConn.getObj().evt_onPodFind != null) {
							BlueConn.getObj().evt_onPodFind.onBluePosFinded(pname, device.getAddress());
						}
						
					} else {
						// The first device of a scan opens the dialog before it is listed; later
						// ones are only added.
						if (BlueScanDlg.getObj().getDeviceCnt() == 0) {
							BlueScanDlg.getObj().showScanDlg(BlueConn.getObj().mWnd);
							BlueScanDlg.getObj().AddDevice(pname);
						} else {
							BlueScanDlg.getObj().AddDevice(pname);
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// When discovery ends the dialog closes; in SDK-choose mode the connection thread
				// stays in step 50 until the dialog reports a pick or a cancel.
				HXPos.logcat("BlueTooth Find Finisned");
				BlueConn.getObj().mAdapter.cancelDiscovery();
				BlueScanDlg.getObj().CloseDlg();
			}
		}
	};
	
	/**
	 * Created without a Looper, so it binds to the thread that builds the BlueConn and runs these
	 * callbacks there rather than on the reader thread. For READ, arg2 is recvBuf[1] and res is
	 * the payload starting at recvBuf[2], so res[1] is frame byte 3, the command byte tested in
	 * addRecvData.
	 */
	private Handler mHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg)
	    {
			switch (msg.what) {
            case MESSAGE_READ:
            	byte[] res = (byte[]) msg.obj;

				// A frame whose byte 1 is 0x49 goes straight to mFskEvent; otherwise the command
				// byte picks the receiver, and unknown commands also go to mFskEvent.
				if (msg.arg2==0x49) {
					mFskEvent.onRecvData(0, res);

				} else if (res[1] == 0x01) {
					//蓝牙连接测试数据包
		         HXPos.getObj().SendTestBlueToothAlive();
		    
             } else if (res[1] == 0x28) {
         		TPos.getObj().onRecv8583Req(res);
             } else if (res[1] == 0x1c) {
  				PBOC.getObj().OnRecvGenAc1ResultData(res);
             } else if (res[1] == 0x25) {
          		TPos.getObj().onRecvTradeReqData(res);
             } else {
				mFskEvent.onRecvData(0, res);
             }


                break;
			case MESSAGE_DISCONNECTED:
				// Passed on to HXPos as an unplugged event rather than handled here.
				HXPos.getObj().mHnd.sendEmptyMessage(HXPos.MSG_POS_UNPLUGGED);
				break;
				
			case MESSAGE_CONNECTED:
				mFskEvent.OnPosConnect(true);
                
				break;
			case MESSAGE_CONNECT_FAILED:
				if (BlueConn.getObj().evt_onPodFind != null) {
					BlueConn.getObj().evt_onPodFind.onBluePosConnectFailed();
				}
				break;
			case MESSAGE_OPEN_SCAN_DLG:
				BlueScanDlg.getObj().showScanDlg(mWnd);
				break;
			}
		}		
	};
	
	/**
	 * Closing the socket makes a read blocked in the connection thread throw, so that thread
	 * leaves its loop and posts MESSAGE_DISCONNECTED. mainThreadRun moves from 1 to 3 only when a
	 * loop is running, and resetting aliveAndSendThreard and state ends the keep-alive loop and
	 * makes Connected and write treat the link as down.
	 */
	public void close() {
		BlueConn.getObj().unHookReceiver();
		if (mmInStream!=null) {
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
		
		if (mainThreadRun == 1) {
		  mainThreadRun = 3;				
		}
		
		aliveAndSendThreard = 0;
		state = 0;
	}
	

 
	/**
	 * Set by the reader thread after each posted frame; volatile so other threads see it without
	 * locking.
	 */
	public volatile boolean dataReceived = false;
	
	ArrayList<byte[]> mSendList = new ArrayList<byte[]>();
	
	
	
	/**
	 * Sends only while connected; a write failure is logged and not reported to the caller.
	 */
	public void write(byte[] out) {
		if (state == 60 && mmOutStream != null) {
			try {

				mmOutStream.write(out);					

		if (out.length > 1) {
			if (out[7] == 0x0b) {
			}
		}

			} catch (IOException e) {
				HXPos.logcat("blue send failed,reason:" + e.getMessage());
			}
		}
		else {
			HXPos.logcat("bluetooth not connected.send fail");
		}
	}	
	
	/**
	 * Unregisters through mWnd, so mWnd should be the context the receivers were registered on;
	 * any exception is ignored and the flag is cleared either way.
	 */
	public void unHookReceiver() {
		if (ScanPosReceiverHooked) {
			HXPos.logcat("unhook scan receiver");
			try {
				mWnd.unregisterReceiver(mScanReceiver);
				mWnd.unregisterReceiver(mPairReceiver);
				
			} catch (Exception e) {
				
			}
			ScanPosReceiverHooked = false;
		}
	}	
	
	private static final int MAX_RECV_LEN = 1024;
	
	/**
	 * Body of the current or last frame, without the two header bytes and the two length bytes.
	 */
	private byte[] recvBuf = new byte[MAX_RECV_LEN];

	/**
	 * Copies the payload of the newest frame, frameLen minus 7 bytes from offset 2, the same slice
	 * addRecvData posts; for frameLen 16 that is 9 bytes, recvBuf[2] to recvBuf[10].
	 */
	public byte[] getRecvData() {
		if (recvDataLen == 0) {
			HXPos.logcat("getRecvData recvDataLen=0 null");
			return null;
		}
		
		HXPos.logcat("len" + recvDataLen);
		byte[] res = new byte[recvDataLen - 3-4];

		System.arraycopy(recvBuf, 2, res, 0,
				res.length);


		return res;
	}

	/**
	 * Body length from the frame's length bytes, set as soon as they are parsed; 0 until the first
	 * header.
	 */
	private int recvDataLen = 0;

	/**
	 * Parser step: 0 wait for 0x1f, 10 expect 0x53, 20 low length byte, 30 high length byte, 40
	 * body.
	 */
	private int recvState = 0;

	private int len1,len2;

	/**
	 * XOR of every byte from the 0x1f header to the last body byte; a good frame brings it to 0.
	 */
	private int crc;

	private int recvPos;
	
	private final boolean CheckCRC = true;
	
	private long lastRecvAliveTick;	
	
	private void procPBOCData(byte[] res, int startpos) {
		if (res[1] == 0x19) {
			PBOC.getObj().AddICData(res);
		} else if (res[1] == 0x1b) {
			PBOC.getObj().AddInternalAuthData(res);						
		}	
	}
	
	/**
	 * Big-endian 32-bit number in the four bytes just before the last body byte; bytes 00 00 01 02
	 * give 258.
	 */
	public int getRecvSeqNo() {
		return Util.UnB(recvBuf[recvDataLen-5])*256*256*256
				+ Util.UnB(recvBuf[recvDataLen-4])*256*256
				+ Util.UnB(recvBuf[recvDataLen-3])*256
				+ Util.UnB(recvBuf[recvDataLen-2]);
	}
	
	/**
	 * Feeds bytes one at a time into the frame parser, so a frame may span several reads and one
	 * read may hold several frames; a wrong second header byte or a bad length restarts the search
	 * for 0x1f.
	 */
	private void addRecvData(byte[] buf, int buflen) {
		for (int i = 0; i < buflen; i++) {

			switch (recvState) {
			case 0:
				crc = 0;
				if (buf[i] == 0x1f) {
					recvState = 10;
					crc = crc ^ buf[i];
				}
				
				break;
			case 10:
				if (buf[i] == (byte) 0x53) {
					crc = crc ^ buf[i];
					recvState = 20;
				} else {
					recvState = 0;
				}
				break;
			case 20:
				len1 = Util.UnB(buf[i]);
				crc = crc ^ buf[i];
				recvState = 30;
				break;
			case 30:
				len2 = Util.UnB(buf[i]);
				crc = crc ^ buf[i];
				// Length is little-endian: bytes 0x10 0x00 give 16. Under 7 is rejected because
				// the body needs 2 leading bytes, the 4-byte sequence number and one final byte,
				// and 1024 or more would not fit recvBuf.
				int frameLen = len1 + len2 * 256;
				if (frameLen >= MAX_RECV_LEN || frameLen < 3 + 4) {
					HXPos.logcat("blue recv data lenth error");
					recvState = 0;
				} else {
					recvDataLen = frameLen;
					recvState = 40;
					recvPos = 0;
				}

				break;
			case 40:
				if (recvPos < MAX_RECV_LEN) {
					recvBuf[recvPos++] = buf[i];
					crc = crc ^ buf[i];
				} else {
					recvState = 0;
					return;
				}

				// Whole body received; the XOR check covers the header, the length bytes and the
				// body.
				if (recvPos >= recvDataLen) {

					if (CheckCRC) {
						if (crc == 0) {
							// recvBuf[3] is the command byte. An alive test is answered here and
							// does not reach mHandler, and 0x20 frames are dropped.
							if (recvBuf[3] == 1) {
							
								HXPos.logcat("received blue conn alive test");
								     
								HXPos.getObj().SendTestBlueToothAliveAck();
								
								recvState = 0;
								
								return;
							
							} else if (recvBuf[3]==0x20) {
								recvState = 0;
								return;
							

							} else if (recvBuf[3] == 0x08) {
								HXPos.getObj().SendCmd((byte)0x68);
								recvState = 0;
							} 
							
							if (recvBuf[3]==0x03 && recvBuf[4]==0x01) {
								HXPos.recvedSwipeCardAck = true;
							}
							
							
							int sno = Util.UnB(recvBuf[recvDataLen-5])*256*256*256
									+ Util.UnB(recvBuf[recvDataLen-4])*256*256
									+ Util.UnB(recvBuf[recvDataLen-3])*256
									+ Util.UnB(recvBuf[recvDataLen-2]);
							
							
							byte[] data = new byte[recvDataLen - 3-4];

							System.arraycopy(recvBuf, 2, data, 0,
									data.length);
							HXPos.logcat(
										"Recv Blue data Len(" + data.length + "):" +
										Util.B2Hex(data));
							//将接收到的数据放到消息队列中，由Handler处理
							mHandler.obtainMessage(MESSAGE_READ, recvBuf[0], recvBuf[1], data).sendToTarget();
                            						
							dataReceived = true;
							recvState = 0;
						} else {
							
							//dump 出 错误数据包
							HXPos.logcat("Recv Blue Buf=" + Util.BinToHex(recvBuf, 0, recvDataLen - 1));
							
							HXPos.logcat("blue recv data crc error1");
							recvState = 0;

						}
					}
				}
				break;
			}
		}		
	}

	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord by both connect threads.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Static run flag of the keep-alive thread: 1 while it runs; close and a user cancel set it to
	 * 0 to end it.
	 */
	private static int aliveAndSendThreard = 0;

	/**
	 * Starts at most one thread, which sends an alive test every 3 seconds while the link is
	 * connected and the connection loop runs.
	 */
	private void startAliveTest() {
		if (aliveAndSendThreard != 0) return;
		
		new Thread() {
			public void run() {
				aliveAndSendThreard = 1;
				System.out.println("blue tooth alive and send data thread run");
				while(aliveAndSendThreard == 1 && mainThreadRun == 1 && state == 60) {
                    	HXPos.getObj().SendTestBlueToothAlive();	
 
                	try {
                    Thread.sleep(3000);
                	} catch (InterruptedException er) {
                	}
				} 
				
				System.out.println("blue tooth alive and send data thread quit");

				aliveAndSendThreard = 0;
			}
		}.start();	
	}
	
	

	/**
	 * Discovers devices, lets the user pick one in the scan dialog, then connects. True means only
	 * that the thread started; the outcome comes later as MESSAGE_CONNECTED or
	 * MESSAGE_CONNECT_FAILED.
	 */
	public boolean StartConnect3() {
		selectPosMode = MODE_SDK_CHOOSE;
		BlueScanDlg.getObj().ClearList();
		
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mWnd != null) {
			setWnd(mWnd);
		}
		
		if (mAdapter == null) {
			HXPos.logcat("bluetooth device don't exists");
			return false;
		}
		
		//清除上一次的蓝牙连接
		//如果socket还处于连接中, 则直接关闭并退出线程
		try {
			mainThreadRun = 0;
			if (mmSocket!=null)  {
				mmSocket.close();
			}	
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		// Waits for the old thread to end before the new one resets state and the streams, so the
		// old loop does not run alongside the new one.
		if (thread_blue != null) {
			try {
				thread_blue.join();
			} catch (InterruptedException e) {
				HXPos.logcat("等待蓝牙连接线程退出错误");
				e.printStackTrace();
			}
		}		
		

		thread_blue = new Thread() {
			@Override
			public void run() {
				state = 0;
				mmOutStream=null;
				int reconnectCnt = 0;
				long begin = System.currentTimeMillis();
                byte[] buffer = new byte[MAX_RECV_LEN];
                int bytes;
												
				HXPos.logcat("bluetooth main thread running");
				mainThreadRun = 1;
				while (mainThreadRun == 1) {
					switch (state) {
					case 0:
						if (mAdapter.isEnabled() == false) {	
							HXPos.logcat("open blueTooth");
							mAdapter.enable();
							begin = System.currentTimeMillis();
						} 
						mFindedPos.clear();
						state = 10;
						
						break;
					case 10:
						if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {	
							HXPos.logcat("blue opened");
							state = 40;
							PosDevice = null;
						} else {	
							long now  = System.currentTimeMillis();
							// The adapter gets 15 seconds to turn on; past that the thread ends
							// without posting any message.
							if ((now - begin) > 15000) {
								HXPos.logcat("wait blue open timeout");
								mainThreadRun = 0;
								return;
							}
						}						
						break;
					case 30:
						try {
							if (mmSocket!=null)  {
								mmSocket.close();
							}							
							// With no device picked the thread goes back to step 0 and starts a
							// new scan.
							if (PosDevice != null) {
								HXPos.logcat("蓝牙设备MAC地址:"+PosDevice.getAddress());
								mmSocket = PosDevice.createRfcommSocketToServiceRecord(MY_UUID);
								state = 35;
							} else {
								state = 0;
							}
						} catch (IOException e) {								
							System.out.println("create bluetooth socket failed,quit blue thread" + e.getMessage());
							mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
							mainThreadRun = 0;
							return;
						}
						
						break;
					case 35:
						   HXPos.logcat("start connecting bluetooth pos..");
					try {
						
						   mmSocket.connect();
							
							mmInStream = mmSocket.getInputStream();
							mmOutStream = mmSocket.getOutputStream();
							
							state = 60;
							lastRecvAliveTick = System.currentTimeMillis();
							HXPos.logcat("蓝牙连接成功");
							HXPos.getObj().setCommMode(HXPos.COMM_BLUE);
							mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();							
							        
							HXPos.getObj().SendTestBlueToothAliveAck();
														
						} catch (IOException e) {
							//如果该蓝牙号码之前已被绑定过，则删除绑定设备并重新连接
							HXPos.logcat("已绑定POS连接失败，解绑后重新连接");
							try {
								// A failed connect removes the bond, so the next attempt pairs
								// again.
								ClsUtils.removeBond(PosDevice.getClass(),PosDevice);								
							} catch (Exception e1) {
								e1.printStackTrace();
							}
														
							//如果手机蓝牙服务被强制关闭
							if (!mAdapter.isEnabled()) {
								HXPos.logcat("蓝牙关闭,退出");
								mainThreadRun = 2;
								mHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
								return;
							}
							
							// The first failure rescans and tries again; the second sets
							// mainThreadRun to 9, so after the pause and the reset to step 0 the
							// loop ends and the thread quits.
							reconnectCnt++;
							
							if (reconnectCnt > 1) {
								HXPos.logcat("重连"+reconnectCnt+"次失败，放弃退出线程 ");
								mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
								mainThreadRun = 9;
							}							
						
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							mFindedPos.clear();							
							state = 0;
							break;
						}
						
						break;							

					case 40:
                      if (!mAdapter.isEnabled()) {
                    	  state = 0;
                    	  break;
                      }
							
							mAdapter.cancelDiscovery();
							mAdapter.startDiscovery();
							mFindedPos.clear();							
							PosDevice = null;
							HXPos.logcat("finding pos...");
							BlueScanDlg.getObj().dialogCancelClosed = false;
							BlueScanDlg.getObj().userChoosed = false;
						    state = 50;
						    break;
					case 50:
						// userChoosed is set by the scan dialog. Step 30 needs PosDevice set by
						// then, for example through SetPosDevice; otherwise it returns to step 0.
						if (BlueScanDlg.getObj().userChoosed) {
							mAdapter.cancelDiscovery();
							{
								HXPos.logcat("select device");
								mFindedPos.clear();
								state = 30;
							}
						} 
						
						// A cancel closes the scan and ends both this thread and the keep-alive
						// loop.
						if (BlueScanDlg.getObj().dialogCancelClosed) {
							HXPos.logcat("用户取消连接,退出线程");
							mAdapter.cancelDiscovery();
							mFindedPos.clear();
							mainThreadRun = 0;
							aliveAndSendThreard = 0;
							return;
						}
						break;
					case 60:
						try {
							// Blocking read, so this step skips the 10 ms pause below.
							bytes = mmInStream.read(buffer);
							if (bytes > 0) {
								lastRecvAliveTick = System.currentTimeMillis();
							    addRecvData(buffer, bytes);
							} 
						
						} catch (Exception  e) {							
								HXPos.logcat("disconnected: " + e.getMessage());
								HXPos.logcat("蓝牙连接异常,退出");
								state = 0;
								mainThreadRun = 0;
								mHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();								
								return;
						}
						break;
					}
					
					// Steps other than 60 poll, so the pause keeps the loop from spinning.
					if (state != 60) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				mainThreadRun = 0;
				HXPos.logcat("blue main thread quit");
			}
		};		
		
		thread_blue.start();		
		
		HXPos.logcat("蓝牙启动成功");
		
		return true;		
	}
	
	public void CancelScan() {
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
		}
	}
	
	/**
	 * Connects to a device found by ScanPos, looked up by name in mFindedPos; false when the name
	 * is not there.
	 */
	public boolean StartConnectWithBlueName(String posName) {
		BluetoothDevice pos = mFindedPos.get(posName);
		if (pos != null) {
			mAdapter.cancelDiscovery();
			return StartConnectWithBlueMacAddr(pos.getAddress());
		}
		
		return false;
	}
	
	private  String bluePosMacAddr;
	private Thread thread_blue = null; 
	
	/**
	 * Single-attempt connect to a known MAC address: no discovery and no retry, and a failure
	 * posts MESSAGE_CONNECT_FAILED. As with StartConnect3, true means only that the thread
	 * started.
	 */
	public boolean StartConnectWithBlueMacAddr(String macaddr){	
	
		
		bluePosMacAddr = macaddr;
		
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mWnd != null) {
			setWnd(mWnd);
		}
		

		if (mAdapter == null) {
			HXPos.logcat("bluetooth device don't exists");
			return false;
		}
		
		//清除上一次的蓝牙连接
		//如果socket还处于连接中, 则直接关闭并退出线程
		try {
			mainThreadRun = 0;
			if (mmSocket!=null)  {
				mmSocket.close();
			}	
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		if (thread_blue != null) {
			try {
				thread_blue.join();
			} catch (InterruptedException e) {
				HXPos.logcat("等待蓝牙连接线程退出错误");
				e.printStackTrace();
			}
		}
		
        thread_blue = new Thread() {
        
			@Override
			public void run() {
				state = 0;
				mmOutStream=null;
				
				
				long begin = System.currentTimeMillis();
                byte[] buffer = new byte[MAX_RECV_LEN];
                int bytes;
								
				mainThreadRun = 1;
				while (mainThreadRun == 1) {
					
					switch (state) {
					case 0:
						try {
							if (mmSocket!=null)  {
								mmSocket.close();
							}	
							// getRemoteDevice works from the address alone, so the device does not
							// have to be found in a scan first.
							PosDevice = mAdapter.getRemoteDevice(bluePosMacAddr);						
							if (PosDevice != null) {
								HXPos.logcat("蓝牙设备MAC地址:"+PosDevice.getAddress());
								mmSocket = PosDevice.createRfcommSocketToServiceRecord(MY_UUID);
								state = 35;
							} else {
								state = 0;
							}
						} catch (IOException e) {								
							System.out.println("create bluetooth socket failed,quit blue thread" + e.getMessage());
							mainThreadRun = 0;
							return;
						}
						
						break;		
					case 35:
					    HXPos.logcat("开始连接蓝牙设备...");
					try {
						
						   mmSocket.connect();
							
							mmInStream = mmSocket.getInputStream();
							mmOutStream = mmSocket.getOutputStream();
							lastRecvAliveTick = System.currentTimeMillis();
							
							HXPos.logcat("connect ok");
							HXPos.getObj().setCommMode(HXPos.COMM_BLUE);
							state = 60;
							mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();							
							        
							HXPos.getObj().SendTestBlueToothAliveAck();
														
						} catch (IOException e) {
							HXPos.logcat("连接蓝牙设备失败: " + e.getMessage());
							
							mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
							
							mainThreadRun = 0;
							return;
					}
						
						break;							

					case 60:
						try {
							bytes = mmInStream.read(buffer);
							if (bytes > 0) {
								lastRecvAliveTick = System.currentTimeMillis();
							    addRecvData(buffer, bytes);
							}
						
						} catch (Exception  e) {							
							HXPos.logcat("disconnected: " + e.getMessage());
							HXPos.logcat("蓝牙连接异常,线程退出");
							
							// Unlike StartConnect3, this path closes the socket itself before
							// reporting the disconnect.
							try {
								if (mmSocket != null) {
									mmSocket.close();
								}								
							} catch (IOException er) {
								er.printStackTrace();
							}	
							state = 0;
							mainThreadRun = 0;
							mHandler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();	
							return;
						}
					}
					if (state != 60) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				mainThreadRun = 0;
				try {
					if (mmSocket != null) {
						mmSocket.close();
					}	
				} catch (IOException er) {
					er.printStackTrace();
				}	
				
				HXPos.logcat("blue main thread quit");
				// Cleared on a normal loop exit, so the next connect call skips the join.
				thread_blue = null;				
			}
		};
		
		thread_blue.start();		
		
		HXPos.logcat("蓝牙启动成功");
		
		return true;		
	}
	
	
	/**
	 * 1 while the scan thread below runs, so a second ScanPos call returns false instead of
	 * starting another.
	 */
	private int ScanPosThreadRun = 0;
	
    /**
     * Only turns Bluetooth on and starts discovery in user-choose mode; the thread ends once
     * discovery starts, found devices reach evt_onPodFind through mScanReceiver, and the caller
     * then connects with StartConnectWithBlueName.
     */
    public boolean ScanPos() {
    	selectPosMode = MODE_USER_CHOOSE;
    	BlueScanDlg.getObj().ClearList();
    	
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mWnd != null) {
			setWnd(mWnd);
		}
		
		if (mAdapter == null) {
			HXPos.logcat("该手机不支持蓝牙");
			return false;
		}
		
		if (ScanPosThreadRun == 1) {
			HXPos.logcat("查找蓝牙设备线程已在运行");
			return false;
		}
		
		new Thread() {
    		
			@Override
			public
			void run() {
				int state = 0; // its own: the link's state stays as it is

				long begin  = System.currentTimeMillis();

               
				HXPos.logcat("查找蓝牙POS线程启动");
				
				ScanPosThreadRun = 1;

				while (ScanPosThreadRun == 1) {
					
					switch (state) {
					case 0:
						if (mAdapter.isEnabled() == false) {
							HXPos.logcat("打开蓝牙");							
							mAdapter.enable();
							begin  = System.currentTimeMillis();
						}
						
						mFindedPos.clear();
						state = 10;
						break;
					case 10:
						if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {					
							state = 40;
							PosDevice = null;
						} else {
							long now  = System.currentTimeMillis();							
							// A 5-second limit, shorter than the 15 seconds in StartConnect3; on
							// timeout the thread ends without posting a message.
							if ((now - begin) > 5000) {
								HXPos.logcat("打开蓝牙失败");
				        	    ScanPosThreadRun = 0;
				        	    return;
							}
						}
						break;
					case 40:
						mAdapter.cancelDiscovery();
						
						// A refused discovery start is reported as MESSAGE_CONNECT_FAILED, so the
						// listener's onBluePosConnectFailed also covers a failed scan.
						if (!mAdapter.startDiscovery()) {						
							HXPos.logcat("startDiscovery失败");
				        	mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget(); 
				        	ScanPosThreadRun = 0;
							return;
						} else {
							mFindedPos.clear();
							PosDevice = null;
							HXPos.logcat("开始查找蓝牙设备");
							//当开始扫描蓝牙设备，则线程结束
							//查找过程另通信息处理
				        	ScanPosThreadRun = 0;
				        	return;
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		
		return true;
	}
}
