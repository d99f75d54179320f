package com.syberex.sdk.listener;

/**
 * A PBOC parameter update ended with the given result.
 */
public interface OnUpdatePBOCParaListener {
	void onFinish(int result);
}
