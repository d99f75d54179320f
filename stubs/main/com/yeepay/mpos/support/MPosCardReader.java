/* Stand-in for the payment host's plug-in interface (com.yeepay.mpos.support), which the host program hands in; not served, so only what the driver uses is written here. */
package com.yeepay.mpos.support;

public interface MPosCardReader {
    void setReadCardMsg(String msg);

    void setInputPinMsg(String msg);

    void destroy();

    void cancel();

    void emvSecondIssuance(String issuerData, byte[] data1, byte[] data2, byte[] data3);

    void readCard(long amount, int timeoutSec, MposCardListener listener);
}
