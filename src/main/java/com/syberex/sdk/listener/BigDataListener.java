/*
 * Callbacks that report a long operation's progress as current-of-whole counts, then its finish
 * with an integer flag.
 */
package com.syberex.sdk.listener;

public interface BigDataListener {
	void OnProgress(int current,int whole);
	void OnFinish(int flag);

}
