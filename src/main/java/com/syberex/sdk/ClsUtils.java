/*
 * Invokes the pairing methods of a BluetoothDevice by name through reflection on the given class,
 * returning each method's boolean result. Lookup or invocation failures propagate to the caller,
 * and a non-Boolean result fails the cast.
 */
package com.syberex.sdk;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls the pairing methods of BluetoothDevice through reflection.
 */
public class ClsUtils {
	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
		Method setPin = btClass.getMethod("setPin", byte[].class);
		// The PIN is passed as its US-ASCII bytes, so "1234" becomes 0x31 0x32 0x33 0x34.
		return (Boolean) setPin.invoke(btDevice, pin.getBytes("US-ASCII"));
	}

	public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method cancel = btClass.getMethod("cancelPairingUserInput");
		return (Boolean) cancel.invoke(device);
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBond = btClass.getMethod("createBond");
		return (Boolean) createBond.invoke(btDevice);
	}

	public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBond = btClass.getMethod("removeBond");
		return (Boolean) removeBond.invoke(btDevice);
	}
}
