package com.syberex.sdk.listener;

/**
 * Reading the serial number failed; the text says why.
 */
public interface OnReadNoFail {
	void onFail(String errinfo);
}
