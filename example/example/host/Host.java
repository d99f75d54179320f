/* Host example: the payment host's part. It loads the yeepay driver as a host app does and drives the reader through it. */
package example.host;

import android.content.Context;

import com.syberex.sdk.Util;
import com.syberex.yeepay.HXMposDriver;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;

public class Host implements MposDeviceEventListener, MposCardListener {
    final HXMposDriver driver;
    public volatile MposCardInfo card;
    public volatile byte[] mac;
    public volatile boolean closed;

    /** On the main thread, as the host loads a driver. */
    public Host(Context ctx) {
        driver = new HXMposDriver(ctx);
        driver.init(ctx);
        driver.initDriver();
    }

    /** Bluetooth: the SDK scans and shows its dialog; the user picks the reader. */
    public void connectBluetooth(String sn) {
        driver.connectionDevice(sn, this);
    }

    /** Audio: the reader sits in the headphone jack; the connect blocks until it answers. */
    public void connectAudio() {
        new Thread(() -> driver.connectionDeviceByAudio(this), "host").start();
    }

    @Override
    public void success(MposDevice device) {
        new Thread(() -> use(device), "host").start(); // the driver's calls block until the reader answers
    }

    void use(MposDevice device) {
        System.out.println("reader " + device.getDeviceSn());
        device.getMposCardReader().readCard(100, 30, this);
        mac = device.calMac("0200 6222020000000001 000000000100".getBytes());
        System.out.println("MAC " + (mac == null ? null : Util.B2Hex(mac)));
        device.disconnect();
    }

    @Override
    public void fail(String msg) {
        System.out.println("connect failed: " + msg);
    }

    @Override
    public void closed() {
        System.out.println("reader closed");
        closed = true;
    }

    @Override
    public void notifyReadCard() {
        System.out.println("card read started");
    }

    @Override
    public void readCardSuccess(MposCardInfo c) {
        System.out.println("account " + c.getAccount() + ", IC " + c.isICCard() + ", expiry " + c.getIcCardExpDate()
                + "\ntrack 2 " + text(c.getTrack2Data()) + "\ntrack 3 " + text(c.getTrack3Data())
                + "\n55 " + (c.getIcTag55Data() == null ? null : Util.B2Hex(c.getIcTag55Data())) + ", 5F34 " + c.getIcCardSeqNumber());
        card = c;
    }

    static String text(byte[] b) {
        return b == null ? null : new String(b);
    }

    @Override
    public void failReadCard() {
        System.out.println("card read failed");
    }

    @Override
    public void cancelReadCard() {
        System.out.println("card read cancelled");
    }
}
