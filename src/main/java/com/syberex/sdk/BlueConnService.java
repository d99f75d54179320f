/*
 * Starts the Bluetooth link through the existing HXPos singleton each time the service is started.
 * START_NOT_STICKY means the system does not restart it after killing it, and binding returns
 * null.
 */
package com.syberex.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the Bluetooth link from a service (HXPos.Start(MODE_BLUE_RUN_IN_SERVICE)).
 */
public class BlueConnService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HXPos.getObj().Start(HXPos.MODE_BLUE);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
