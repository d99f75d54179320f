/* SDK example: an app's Activity that drives the card reader through HXPos over Bluetooth. */
package example.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.syberex.sdk.HXPos;
import com.syberex.sdk.listener.PosEvent;

public class ReaderActivity extends Activity implements PosEvent {
    public volatile boolean swiped;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        startBluetooth();
    }

    /** Bluetooth run: the SDK scans and shows its dialog; the user picks the reader. */
    void startBluetooth() {
        HXPos.init(this, HXPos.MODE_BLUE);
        HXPos.getObj().Start(HXPos.MODE_BLUE);
    }

    @Override
    public void OnPosConnect(boolean connected) {
        System.out.println("reader connected: " + connected);
        if (connected)
            HXPos.getObj().SendReadNo();
    }

    @Override
    public void onRecvData(int cmd, byte[] data) {
        HXPos.PosData d = HXPos.Parse(data);
        System.out.println(d.showRes());
        if (d.cmdType == 0x0E)
            HXPos.getObj().SendSwipeCard2((byte) 30, HXPos.makeKeyIndex(0, 0, 0), null, true, true, false, "100".getBytes(), HXPos.DES_TRACK_NONE, null);
        else if (d.cmdType == 0x03 && d.result == 0)
            swiped = true;
    }

    @Override
    public void OnLogInfo(String str) {
    }
}
