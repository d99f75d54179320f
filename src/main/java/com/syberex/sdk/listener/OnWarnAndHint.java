package com.syberex.sdk.listener;

/**
 * The audio packet has been played, or a log line for the app.
 */
public interface OnWarnAndHint {
	void onSendFinish();
	void onLog(String log);
}
