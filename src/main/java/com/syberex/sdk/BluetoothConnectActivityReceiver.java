package com.syberex.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")){
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			try {
				if(btDevice.getName()!=null && btDevice.getName().equals(BlueConn.BLUEPOSNAME)){								
					ClsUtils.setPin(btDevice.getClass(), btDevice, "1234"); // set the pairing PIN
					Thread.sleep(500);
					ClsUtils.cancelPairingUserInput(btDevice.getClass(), btDevice);
					ClsUtils.createBond(btDevice.getClass(),btDevice);
					HXPos.logcat("Bond bluetooth device "+btDevice.getName()+" ok "+btDevice.getBondState());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
