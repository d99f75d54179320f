/* Stand-in for the payment host's plug-in interface (com.yeepay.mpos.support), which the host program hands in; not served, so only what the driver uses is written here. */
package com.yeepay.mpos.support;

public interface MposDeviceEventListener {
    void success(MposDevice device);

    void fail(String msg);

    void closed();
}
