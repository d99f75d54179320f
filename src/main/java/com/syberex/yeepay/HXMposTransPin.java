/*
 * Performs the same PIN re-encryption as HXMposDevice.transPin, but relies on HXMposDevice's
 * shared reply flag and receivedDesPin, so the device's HXEvent listener must be registered with
 * HXPos.
 */
package com.syberex.yeepay;

import com.syberex.sdk.HXPos;
import com.yeepay.mpos.support.MposTransPin;

public class HXMposTransPin implements MposTransPin {
    private static HXMposTransPin _self = null;
    public static HXMposTransPin getObj()
    {
        if (_self == null)
            _self = new HXMposTransPin();

        return _self;
    }


    /***
     * 易宝的转加密PIN，在设备上完成。
     */
    @Override
    public byte[] transPin(byte[] pinBlock, byte[] cardNo) {
        byte[] buf = new byte[8 * 2];

        System.arraycopy(pinBlock, 0, buf, 0, 8);
        System.arraycopy(cardNo, 0, buf, 8, 8);

        HXPos.getObj().SendYeePayTranDesPin(0, 0, null, buf);
        if (HXMposDevice.waitRecv(6000) == HXMposDevice.RECV_OK) {
            return HXMposDevice.receivedDesPin;
        }
        return null;
    }

}
