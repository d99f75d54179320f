/* Runs the host example under Robolectric against the reader stand-in: mvn -B -ntp -o test -Dtest=HostRun */
package example.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.syberex.sdk.HXPos;
import com.syberex.sdk.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.reader.AudioReader;
import standin.reader.BluetoothReader;
import standin.reader.PlayedTrack;
import standin.reader.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedTrack.class)
public class HostRun {
    final ReaderStandIn reader = new ReaderStandIn();
    final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();

    Host host() {
        reader.card = new ReaderStandIn.Card("6222020000000001", "2812", false);
        reader.keys.put(1, Util.HexToBin("0102030405060708")); // the MAC key it holds from an earlier sign-in
        return new Host(ctx);
    }

    /** The host's part runs until it disconnects; the driver's answers arrive on the main looper, which runs here. */
    static void run(Host host) throws InterruptedException {
        for (long t = System.currentTimeMillis() + 30000; !host.closed && System.currentTimeMillis() < t; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing())
                shadowOf(d).clickOnItem(0); // the user picks the reader
        }
        assertTrue(host.closed);
        assertNotNull(host.card);
        assertNotNull(host.mac);
    }

    @After
    public void close() {
        HXPos.getObj().close();
    }

    @Test
    public void bluetooth() throws Exception {
        BluetoothReader bt = new BluetoothReader(reader, "Dual-SPP", "00:15:83:0C:BF:EB");
        Host host = host();
        host.connectBluetooth(reader.serialNo);
        assertTrue(bt.discover(ctx));
        run(host);
    }

    @Test
    public void audio() throws Exception {
        AudioReader.plugIn(reader); // the reader sits in the headphone jack
        Host host = host();
        host.connectAudio();
        run(host);
    }
}
