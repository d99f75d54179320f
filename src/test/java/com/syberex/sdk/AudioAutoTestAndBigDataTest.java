package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import com.syberex.sdk.listener.PosEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.reader.AudioReader;
import standin.reader.PlayedTrack;
import standin.reader.ReaderStandIn;

/** Issue 8 job 3 over the audio link: the auto-test of parameter sets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedTrack.class)
public class AudioAutoTestAndBigDataTest {
    static final int[] QDM = fskPara.qdmTestList, PBIT = fskPara.pbitTestList, DQDM = fskPara.DqdmTestList, DBIT = fskPara.dbitTestList;
    final List<byte[]> got = new CopyOnWriteArrayList<>();
    final List<String> shown = new CopyOnWriteArrayList<>();
    volatile boolean connected;
    final PosEvent app = new PosEvent() {
        public void onRecvData(int cmd, byte[] data) { got.add(data); }
        public void OnLogInfo(String str) { }
        public void OnPosConnect(boolean c) { connected = c; }
    };
    final Context ctx = RuntimeEnvironment.getApplication();
    final ReaderStandIn reader = new ReaderStandIn();
    HXPos pos;

    /** Idles the main looper until done, noting each text the auto-test dialog shows. */
    void waitFor(int sec, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + sec * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String m = pos == null || pos.mpDialog == null ? "" : String.valueOf(shadowOf(pos.mpDialog).getMessage());
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(m)) shown.add(m);
        }
        assertTrue("timed out; dialog showed " + shown, done.getAsBoolean());
    }

    /** The app joins in audio mode and plugs the reader in; then the fastest set both ends take. */
    void plugIn() throws InterruptedException {
        RecordPCM.setFfpSeverIP("127.0.0.1:1"); // a refused decode's recording goes nowhere
        AudioReader.plugIn(reader);
        pos = HXPos.init2(app, ctx, HXPos.MODE_VOC);
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        waitFor(10, () -> connected);
        fskPara.PhoneSendBit0Cnt = 6;
        fskPara.QdmLen = 300;
        fskPara.DevSendBit0Cnt = 8;
        fskPara.posQDMLen = 50;
    }

    static String saved() throws Exception {
        return new String(Files.readAllBytes(new File(fskPara.getCfgFile()).toPath()));
    }

    @After
    public void close() {
        HXPos.quitAutoTest = true;
        if (pos != null) pos.close2();
        fskPara.loadDefault();
        fskPara.qdmTestList = QDM;
        fskPara.pbitTestList = PBIT;
        fskPara.DqdmTestList = DQDM;
        fskPara.dbitTestList = DBIT;
    }

    @Test
    public void autoTestFromHintDialogKeepsAndSavesTheSet() throws Exception {
        plugIn();
        assertTrue(new File(fskPara.getCfgDir()).mkdirs());
        pos.showAutoTestHintDlg();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(120, () -> shown.contains("适配成功"));
        assertTrue(shown.containsAll(List.of("测试数据发送，方案1/8成功", "测试数据接收，方案0/10成功", "测试数据收发稳定性")));
        assertEquals(" P:24 D:12 PQD:1600 DQD:800", fskPara.getStrCommPara()); // the first set of each phase
        assertEquals("24-12-1600-50-800-50-5-1-1.0", saved());

        assertEquals(0, pos.SendReadNo()); // the test is over: replies reach the app again
        waitFor(10, () -> !got.isEmpty());
        assertEquals(reader.serialNo, new String(HXPos.Parse(got.get(0)).userPDNo));
    }

    @Test
    public void autoTestCancelledOrExitedRestoresTheSet() throws Exception {
        plugIn();
        pos.showAutoTestHintDlg();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hint.isShowing());
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog()); // no test started

        pos.showAutoTestHintDlg();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(10, () -> shown.contains("测试数据发送，方案1/8"));
        assertEquals(12, fskPara.DevSendBit0Cnt); // the test starts from the defaults
        pos.mpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, fskPara.DevSendBit0Cnt); // what was there before, at once
        assertEquals(50, fskPara.posQDMLen);
        assertFalse(pos.mpDialog.isShowing());
        waitFor(20, () -> shown.contains("刷卡器无法在该手机使用"));
        assertEquals(" P:6 D:8 PQD:300 DQD:50", fskPara.getStrCommPara());
        assertFalse(HXPos.testFlag);
        AudioTrack track = ReflectionHelpers.getField(pos, "mDevTrk");
        waitFor(20, () -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED); // the frames of the sets left, played at once, end
        Thread.sleep(1000);
        pos.SendTestData(20, 'T', true); // the restored set carries test frames again
        pos.ResetRecvStatus();
        waitFor(5, pos::DataReceived);
    }

    @Test
    public void autoTest2SkipsAFailingSetAndKeepsTheOneThatWorked() throws Exception {
        plugIn();
        assertTrue(new File(fskPara.getCfgDir()).mkdirs());
        fskPara.qdmTestList = new int[]{300};
        fskPara.pbitTestList = new int[]{6};
        fskPara.DqdmTestList = new int[]{50};
        fskPara.dbitTestList = new int[]{6, 8}; // the phone can't take the reader's cell of 6
        pos.StartAutoTest2();
        waitFor(90, () -> shown.stream().anyMatch(s -> s.startsWith("通信成功")));
        assertTrue(shown.contains("接收超时失败"));
        assertEquals(" P:6 D:8 PQD:300 DQD:50", fskPara.getStrCommPara());
        assertEquals("6-8-300-50-50-50-5-1-1.0", saved());
        assertFalse(HXPos.testFlag);
    }
}
