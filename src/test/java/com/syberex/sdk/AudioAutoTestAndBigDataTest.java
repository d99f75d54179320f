/*
 * Robolectric tests drive HXPos in audio mode against a reader attached through AudioReader,
 * covering the parameter auto-test dialogs and PBOC parameter upload as big data. The listeners
 * collect received frames, dialog texts, progress and finish flags. waitFor polls them while
 * idling the main looper. Each test calls plugIn first, which waits for the connect callback and
 * then sets fast link parameters. close stops any auto-test and restores the defaults and the test
 * lists that some tests replace.
 */
package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.PosEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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

/** Issue 8 jobs 3 and 7 over the audio link: the auto-test of parameter sets, big data and PBOC parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedTrack.class)
public class AudioAutoTestAndBigDataTest {
    /**
     * The original arrays are kept so close can put them back after tests assign shorter lists to
     * these static fields.
     */
    static final int[] QDM = fskPara.qdmTestList, PBIT = fskPara.pbitTestList, DQDM = fskPara.DqdmTestList, DBIT = fskPara.dbitTestList;
    /**
     * Copy-on-write lists and the volatile flag let the polling test thread read values that the
     * listener callbacks set.
     */
    final List<byte[]> got = new CopyOnWriteArrayList<>();
    final List<String> shown = new CopyOnWriteArrayList<>(), progress = new CopyOnWriteArrayList<>();
    final List<Integer> finish = new CopyOnWriteArrayList<>(), pboc = new CopyOnWriteArrayList<>();
    volatile boolean connected;
    final PosEvent app = new PosEvent() {
        public void onRecvData(int cmd, byte[] data) { got.add(data); }
        public void OnLogInfo(String str) { }
        public void OnPosConnect(boolean c) { connected = c; }
    };
    final BigDataListener big = new BigDataListener() {
        public void OnProgress(int current, int whole) { progress.add(current + "/" + whole); }
        public void OnFinish(int flag) { finish.add(flag); }
    };
    final Context ctx = RuntimeEnvironment.getApplication();
    final ReaderStandIn reader = new ReaderStandIn();
    HXPos pos;
    AudioReader audio;

    /** Idles the main looper until done, noting each text the auto-test dialog shows. */
    void waitFor(int sec, BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper so posted dialog updates run, then sleeps 20 ms. The
        // deadline is checked only between passes.
        for (long end = System.currentTimeMillis() + sec * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // A text is added only when it differs from the last one, so shown holds the sequence
            // of distinct messages. Without a dialog an empty string is recorded.
            String m = pos == null || pos.mpDialog == null ? "" : String.valueOf(shadowOf(pos.mpDialog).getMessage());
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(m)) shown.add(m);
        }
        // The condition is checked once more, because the loop also ends when the deadline passes.
        assertTrue("timed out; dialog showed " + shown, done.getAsBoolean());
    }

    /** The app joins in audio mode and plugs the reader in; then the fastest set both ends take. */
    void plugIn() throws InterruptedException {
        audio = AudioReader.plugIn(reader);
        pos = HXPos.init2(app, ctx, HXPos.MODE_VOC);
        // A headset-plug broadcast with state 1 and a microphone is what lets the connect callback
        // arrive.
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        waitFor(10, () -> connected);
        fskPara.PhoneSendBit0Cnt = 6;
        fskPara.QdmLen = 300;
        fskPara.DevSendBit0Cnt = 8;
        fskPara.posQDMLen = 800; // the reader's preamble: room for the phone's late return to listening
    }

    static String saved() throws Exception {
        return new String(Files.readAllBytes(new File(fskPara.getCfgFile()).toPath()));
    }

    @After
    public void close() {
        // Setting the quit flag ends any auto-test still running, so it cannot change the shared
        // fskPara statics under the next test.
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
        new File(fskPara.getCfgDir()).mkdirs(); // saveCfgFile writes there
        pos.showAutoTestHintDlg();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success needs both the success text and testFlag cleared. The 120 s limit leaves room
        // for every set in both phases.
        waitFor(120, () -> shown.contains("适配成功") && !HXPos.testFlag);
        pos.mpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Exit keeps the set found
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.containsAll(List.of("测试数据发送，方案1/8成功", "测试数据接收，方案0/10成功", "测试数据收发稳定性")));
        assertEquals(" P:24 D:12 PQD:1600 DQD:800", fskPara.getStrCommPara()); // the first set of each phase
        // saveCfgFile wrote the same first sets as nine "-" fields, with volume 1.0 last.
        assertEquals("24-12-1600-50-800-50-5-1-1.0", saved());

        assertEquals(0, pos.SendReadNo()); // the test is over: replies reach the app again
        waitFor(10, () -> !got.isEmpty());
        // The reply is parsed and its serial number must match the one the reader holds.
        assertEquals(reader.serialNo, new String(HXPos.Parse(got.get(0)).userPDNo));
    }

    @Test
    public void autoTestCancelledOrExitedRestoresTheSet() throws Exception {
        plugIn();
        pos.showAutoTestHintDlg();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the hint. The next assertion shows no new dialog was
        // created.
        hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hint.isShowing());
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog()); // no test started

        pos.showAutoTestHintDlg();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(10, () -> shown.contains("测试数据发送，方案1/8"));
        // 12 comes from loadDefault, replacing the 8 that plugIn had set.
        assertEquals(12, fskPara.DevSendBit0Cnt); // the test starts from the defaults
        // The positive button on the progress dialog exits the running test.
        pos.mpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, fskPara.DevSendBit0Cnt); // what was there before, at once
        assertEquals(800, fskPara.posQDMLen);
        assertFalse(pos.mpDialog.isShowing());
        waitFor(20, () -> shown.contains("刷卡器无法在该手机使用"));
        // These are exactly the values plugIn set, so the exit restored the whole set, not only
        // the two fields checked above.
        assertEquals(" P:6 D:8 PQD:300 DQD:800", fskPara.getStrCommPara());
        assertFalse(HXPos.testFlag);
        // The track is read by reflection because mDevTrk is not public.
        AudioTrack track = ReflectionHelpers.getField(pos, "mDevTrk");
        waitFor(20, () -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED); // the frames of the sets left, played at once, end
        Thread.sleep(1000);
        // Sending test frames and seeing DataReceived proves the restored set still works over the
        // link.
        pos.SendTestData(20, 'T', true); // the restored set carries test frames again
        pos.ResetRecvStatus();
        waitFor(5, pos::DataReceived);

        // boxing is set to a known value before the second run, so any change made while trying
        // sets would show.
        fskPara.boxing = 0;
        pos.StartAutoTest2(); // Exit while it tries a set: boxing too stays as it was
        waitFor(10, () -> shown.stream().anyMatch(s -> s.startsWith("发送数据P")));
        pos.mpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        assertEquals(0, fskPara.boxing);
    }

    @Test
    public void autoTest2SkipsAFailingSetAndKeepsTheOneThatWorked() throws Exception {
        plugIn();
        new File(fskPara.getCfgDir()).mkdirs(); // saveCfgFile writes there
        fskPara.qdmTestList = new int[]{1600}; // the waits grow with the tone: room for a busy machine
        fskPara.pbitTestList = new int[]{12};
        fskPara.DqdmTestList = new int[]{800};
        // With one set for each of the other lists, only the two DBIT values are tried, and the
        // first one must fail.
        fskPara.dbitTestList = new int[]{6, 8}; // the phone can't take the reader's cell of 6
        pos.StartAutoTest2();
        waitFor(90, () -> shown.stream().anyMatch(s -> s.startsWith("通信成功")));
        // The failed set shows the timeout text before the next set succeeds.
        assertTrue(shown.contains("接收超时失败"));
        assertEquals(" P:12 D:8 PQD:1600 DQD:800", fskPara.getStrCommPara());
        // The saved file holds the working set: P 12, D 8.
        assertEquals("12-8-1600-50-800-50-5-1-1.0", saved());
        assertFalse(HXPos.testFlag);
    }

    List<byte[]> blocks() {
        // Bytes 1 and 2 equal to 0x31 and 0x32 mark the block frames among everything the reader
        // heard.
        return reader.heard.stream().filter(b -> b[1] == 0x31 && b[2] == 0x32).toList();
    }

    @Test
    public void pbocParametersAsBigDataWithAMissedBlockSentAgain() throws Exception {
        plugIn();
        byte[] cert = new byte[200], bank = "9F0607A0000003330101".getBytes();
        // Values wrap to a byte: index 40 gives 280, stored as 0x18.
        for (int i = 0; i < cert.length; i++) cert[i] = (byte) (i * 7);
        // The reader misses block 0 once, so the test expects the phone to send that same block
        // twice.
        reader.dropBlock = 0;
        pos.UpdatePBOCClear();
        pos.UpdatePBOCAddPara(cert);
        pos.UploadPBOCPara(big);
        waitFor(30, () -> !finish.isEmpty());
        // The test expects flag 201 when the reader's column XOR matches the phone's.
        assertEquals(List.of(201), finish); // the reader's column XOR matches the phone's
        assertEquals(List.of("0/1"), progress);
        assertEquals(2, blocks().size());
        assertArrayEquals(blocks().get(0), blocks().get(1));
        assertArrayEquals(cert, Arrays.copyOfRange(blocks().get(1), 9, 209)); // after [00 31 32][no][len][cert's len]
        pos.UpdatePBOCPara((byte) 31, pboc::add);
        waitFor(10, () -> !pboc.isEmpty());
        assertEquals(List.of(200), pboc);

        pos.UpdatePBOCClear();
        pos.UpdatePBOCAddBankPara(bank);
        pos.UploadPBOCPara(big);
        waitFor(30, () -> finish.size() == 2);
        assertEquals(201, (int) finish.get(1));
        // Bank parameters sit one byte later than the certificate did, at offset 10, because the
        // type byte 2 fills offset 9.
        assertArrayEquals(bank, Arrays.copyOfRange(blocks().get(2), 10, 10 + bank.length)); // type 2 before it
        assertEquals(2, blocks().get(2)[9]);
        pos.UpdatePBOCPara((byte) 2, pboc::add);
        waitFor(10, () -> pboc.size() == 2);
        assertEquals(202, (int) pboc.get(1));
    }

    @Test
    public void nothingToUpdateBigBufStopAndAStatusNeverAnswered() throws Exception {
        plugIn();
        pos.UpdatePBOCClear();
        pos.UpdatePBOCPara((byte) 31, pboc::add);
        waitFor(2, () -> !pboc.isEmpty());
        // With nothing added, the update result is 32.
        assertEquals(List.of(32), pboc);

        // The sequence is snapshotted so the wait below can count two packets: the offer and block
        // 0.
        int seq = HXPos.sendPakSeq;
        pos.UpdatePBOCAddPara(new byte[400]);
        pos.UploadPBOCPara(big); // two blocks
        waitFor(20, () -> HXPos.sendPakSeq == seq + 2); // the offer went, block 0 is going
        pos.BigBufStop();
        waitFor(5, () -> !progress.isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No further packet went out after BigBufStop, so block 1 was never sent.
        assertEquals(seq + 2, HXPos.sendPakSeq); // block 1 never went out
        assertEquals(1, blocks().size());
        assertEquals(List.of("0/2"), progress);
        assertTrue(finish.isEmpty());
        // The status stays SENDING after the stop, and no finish flag was reported.
        assertEquals(HXPos.BIG_DATA_SENDING, pos.BigBufGetSendStatus());
        pos.UpdatePBOCPara((byte) 31, pboc::add); // the stop ended that transfer, not the commit after it
        waitFor(10, () -> pboc.size() == 2);
        assertEquals(200, (int) pboc.get(1));

        pos.UpdatePBOCClear();
        pos.UpdatePBOCAddPara(new byte[100]);
        pos.UploadPBOCPara(big);
        waitFor(20, () -> blocks().size() == 2);
        // Once the block is out, the reader stops answering, so the phone must time out waiting
        // for its status.
        audio.silent = true; // the block went; the reader never tells its status
        waitFor(30, () -> !finish.isEmpty());
        // The test expects flag 5 and the SENDFAIL status when the status never arrives.
        assertEquals(List.of(5), finish);
        assertEquals(HXPos.BIG_DATA_SENDFAIL, pos.BigBufGetSendStatus());
    }
}
