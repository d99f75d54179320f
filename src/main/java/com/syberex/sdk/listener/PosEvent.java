/*
 * Callbacks for a device link: data received per command code, log text, and connection state
 * changes.
 */
package com.syberex.sdk.listener;

public interface PosEvent {	
	void onRecvData(int cmd,byte[] data);
	
	void OnLogInfo(String str);
	
	void OnPosConnect(boolean connected);
}
