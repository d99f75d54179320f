package com.syberex.sdk.listener;

/**
 * The microphone could not be started.
 */
public interface OnStartRecordFail {
	void onStartRecordFail();
}
