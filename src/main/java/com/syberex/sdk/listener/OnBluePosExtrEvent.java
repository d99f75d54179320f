/*
 * Callbacks that report a found device by name and address, or a failed connection.
 */
package com.syberex.sdk.listener;

public interface OnBluePosExtrEvent 
{
	void onBluePosFinded(String name,String address);
	void onBluePosConnectFailed();
}
