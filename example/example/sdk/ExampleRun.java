/* Runs the SDK example under Robolectric against the reader stand-in: mvn -B -ntp -o test -Dtest=ExampleRun */
package example.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syberex.sdk.HXPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.reader.BluetoothReader;
import standin.reader.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void bluetooth() throws Exception {
        ReaderStandIn reader = new ReaderStandIn();
        reader.card = new ReaderStandIn.Card("6222020000000001", "2812", false);
        BluetoothReader bt = new BluetoothReader(reader);
        ReaderActivity app = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        assertTrue(bt.discover(app));
        for (long t = System.currentTimeMillis() + 10000; !app.swiped && System.currentTimeMillis() < t; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the user picks the reader
        }
        HXPos.getObj().close();
        assertTrue(app.swiped);
    }
}
