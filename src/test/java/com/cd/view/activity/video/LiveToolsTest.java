/*
 * Drives the tools of the live-view tab on one simulated four-channel device and checks each
 * result both in the app and, through the peer connection, on the device. setUp adds the device
 * and logs the peer in before the main screen starts, so the screen opens on that device; tearDown
 * stops the screens before logging the peer out. Tests click bar and tab buttons, drag sliders and
 * buttons with synthetic touches, and poll with TestSupport.waitFor for work that finishes later,
 * such as the video restarting, device replies and file writes.
 */
package com.cd.view.activity.video;

import static com.cd.view.activity.video.LiveSteps.pager;
import static com.cd.view.activity.video.LiveSteps.pickGrid;
import static com.cd.view.activity.video.LiveSteps.text;
import static com.cd.view.activity.video.LiveSteps.waitPlaying;
import static com.cd.view.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.account.Config;
import com.cd.view.manager.device.Device;
import com.cd.view.widget.VideoGridPagerView;
import com.hanbang.netsdk.BaseNetControl;
import com.hanbang.netsdk.VideoParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** The tools of the live-view tab, on HB00000001 (4 channels, 4 alarm inputs). */
@RunWith(RobolectricTestRunner.class)
public class LiveToolsTest {

    /**
     * The serial that both the app and the peer connect to.
     */
    static final String SN = "HB00000001";

    MainActivity main;
    VideoGridPagerView pager;
    Device device;
    BaseNetControl peer;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
        device = TestSupport.addDevice(SN, "admin", "123456");
        peer = LiveSteps.peer(SN, "123456");
        main = LiveSteps.start().get();
        pager = pager(main);
    }

    @After
    public void tearDown() {
        LiveSteps.tearDown();
        peer.logout();
    }

    void singleView() throws InterruptedException {
        // Tools that act on one channel are tried at 1x1, so they act on channel 0, and the
        // picture must be playing before a tool is touched.
        pickGrid(main, R.id.screen1);
        waitPlaying(pager);
    }

    void click(int id) {
        // Idles after the click so its posted work is done before the next assertion.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down at fraction `from` of the view's width, moved to `to` and lifted. */
    static void drag(View view, float from, float to) {
        // Events are 20 ms apart and run through the midpoint: a drag from 0.5 to 0.9 passes 0.7;
        // with from equal to to, the finger presses and lifts on one spot.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, from * view.getWidth(), y, t);
        touch(view, MotionEvent.ACTION_MOVE, (from + to) / 2 * view.getWidth(), y, t + 20);
        touch(view, MotionEvent.ACTION_MOVE, to * view.getWidth(), y, t + 40);
        touch(view, MotionEvent.ACTION_UP, to * view.getWidth(), y, t + 60);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void definitionIsSavedAndApplied() throws Exception {
        singleView();
        // Shared between the receiver and the polling check, hence an AtomicInteger.
        final AtomicInteger width = new AtomicInteger();
        BroadcastReceiver started = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                width.set(intent.getIntExtra("extra_video_width", 0));
            }
        };
        // Registered before the definition changes, so the restart's broadcast cannot be missed.
        LocalBroadcastManager.getInstance(main).registerReceiver(started, new IntentFilter("action.ydt.video_started"));
        click(R.id.tab_definition);
        assertEquals(View.VISIBLE, main.findViewById(R.id.difinition_layout).getVisibility());
        // The second of four stops: "smooth", video type 30 (704 x 576).
        drag(main.findViewById(R.id.slide_select), 0.375f, 0.375f);
        // The choice is saved in the account config right away, before the video has restarted.
        assertEquals(30, Account.getInstance().getConfig().getVideoType(40));
        assertEquals("Smooth", text(main, R.id.definition_text));
        // The restarted video announces width 704, the width of the chosen 704 x 576 stop.
        TestSupport.waitFor(() -> width.get() == 704, 10000);
        waitPlaying(pager);
    }

    @Test
    public void imageAdjustIsSavedPerChannelAndSentToTheDevice() throws Exception {
        singleView();
        click(R.id.tab_adjust);
        SeekBar brightness = main.findViewById(R.id.seekBar_Brightness);
        // Brightness starts at 60; a drag from the middle to 0.9 of the bar must raise it.
        assertEquals(60, brightness.getProgress());
        drag(brightness, 0.5f, 0.9f);
        // The exact value depends on where the touch lands on the bar, so it is read back rather
        // than assumed.
        int value = brightness.getProgress();
        assertTrue(value > 60);
        Config config = Account.getInstance().getConfig();
        // Saved under the device serial and channel 0.
        assertEquals(value, config.getVideoBrightValue(SN, 0, 60));
        // The device gets the value later, so the peer is polled until channel 0 reports it.
        TestSupport.waitFor(() -> peer.getVideoParam(0).brightValue == value, 5000);
        VideoParam sent = peer.getVideoParam(0);
        // Only brightness moved; contrast and saturation go along unchanged at 60 in the same
        // parameter set.
        assertEquals(60, sent.contrastValue);
        assertEquals(60, sent.saturationValue);

        // The next channel keeps its own values; back on the first, its saved ones return.
        LiveSteps.swipe(pager, -0.6f);
        // The adjust panel stays open across the page turn and shows the next channel's own value,
        // 60.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adjust_layout).getVisibility());
        assertEquals(60, brightness.getProgress());
        LiveSteps.swipe(pager, 0.6f);
        assertEquals(value, brightness.getProgress());
    }

    @Test
    public void ptzButtonSendsItsActionWhileHeld() throws Exception {
        singleView();
        click(R.id.tab_ptz);
        View left = main.findViewById(R.id.menu_ptz_left);
        long t = SystemClock.uptimeMillis();
        touch(left, MotionEvent.ACTION_DOWN, 1, 1, t);
        // Pressing and holding the button makes the device report action 3 on channel 0.
        TestSupport.waitFor(() -> peer.getLastPtzAction(0) == 3, 5000);
        // The timer sends it again while the button is held.
        peer.ptzControl(0, 99);
        TestSupport.waitFor(() -> peer.getLastPtzAction(0) == 3, 5000);
        // Lifting the finger a second after the press ends the hold, and the device then reports
        // action 0.
        touch(left, MotionEvent.ACTION_UP, 1, 1, t + 1000);
        TestSupport.waitFor(() -> peer.getLastPtzAction(0) == 0, 5000);
    }

    @Test
    public void snapshotWritesAJpegOfEachChannelOfThePage() throws Exception {
        // At the default 2x2 grid the page holds all four channels, so one capture writes four
        // files.
        waitPlaying(pager);
        click(R.id.capture);
        File[] files = Account.getInstance().getPictureDir().listFiles();
        assertEquals(4, files.length);
        for (File file : files) {
            // Each name matches DVR-A_chNN_...jpg with NN from 01 to 04, one per channel.
            assertTrue(file.getName(), file.getName().matches("DVR-A_ch0[1-4]_.*\\.jpg"));
            assertTrue(file.length() > 0);
        }
    }

    /** Records the page for a moment; the files read as `durationMs` long. */
    File[] record(String durationMs) throws Exception {
        waitPlaying(pager);
        // The first click starts recording; the button shows selected and each channel's file
        // already exists.
        click(R.id.record);
        assertTrue(pager.isRecording());
        assertTrue(main.findViewById(R.id.record).isSelected());
        File[] files = Account.getInstance().getRecordDir().listFiles();
        assertEquals(4, files.length);
        for (File file : files) {
            // Robolectric's retriever returns a duration only when one is registered, so each file
            // is given durationMs for any duration read on its path.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        }
        // Waits until every file is over 8 * 1024 = 8192 bytes, so the recording holds data before
        // it stops.
        TestSupport.waitFor(() -> Arrays.stream(files).allMatch(file -> file.length() > 8 * 1024), 5000);
        click(R.id.record);
        // Stopping completes later; the button deselects once it has, which waitFor polls for.
        TestSupport.waitFor(() -> !main.findViewById(R.id.record).isSelected(), 5000);
        // The directory is listed again because files can be removed when the recording stops.
        return Account.getInstance().getRecordDir().listFiles();
    }

    @Test
    public void recordWritesAnMp4OfEachChannelAndReportsIt() throws Exception {
        // A 5000 ms recording is kept: all four files stay, ending in .mp4.
        File[] files = record("5000");
        assertEquals(4, files.length);
        assertTrue(files[0].getName().endsWith(".mp4"));
        assertEquals("Recording saved", LiveSteps.toast());
    }

    @Test
    public void tooShortRecordingsAreDroppedAndReportedAsFailed() throws Exception {
        // A 1000 ms recording is dropped: no file is left in the directory.
        assertEquals(0, record("1000").length);
        assertEquals("The recording could not be saved", LiveSteps.toast());
    }

    @Test
    public void talkbackOpensAndClosesTheDevicesTalkSession() throws Exception {
        waitPlaying(pager);
        click(R.id.intercom);
        // The talk session opens later, so the button selection is polled before the device is
        // asked.
        TestSupport.waitFor(() -> main.findViewById(R.id.intercom).isSelected(), 5000);
        assertTrue(peer.isTalking());
        // Closing is checked without waiting: once the click and the idle return, the device no
        // longer reports talking.
        click(R.id.intercom);
        assertFalse(peer.isTalking());
        assertFalse(main.findViewById(R.id.intercom).isSelected());
    }

    @Test
    public void muteIsSavedAndApplied() throws Exception {
        singleView();
        // Sound starts enabled, shown by the mute button being selected.
        assertTrue(main.findViewById(R.id.mute_layout).isSelected());
        click(R.id.mute_layout);
        assertFalse(Account.getInstance().getConfig().getEnableSound());
        assertFalse(pager.getSound());
        // Muting reaches the config, the pager and channel 0's decoder alike.
        assertFalse(TestSupport.decoder(pager.getCurrentPageChannels().get(0)).isSoundOn());
        assertFalse(main.findViewById(R.id.mute_layout).isSelected());
    }

    @Test
    public void alarmOutputPanelShowsAndSwitchesTheDevicesOutputs() throws Exception {
        waitPlaying(pager);
        // Input 1's state is read from the device first, so the click can be shown to change it.
        int before = peer.getAlarmInStatus(Collections.singletonList(1)).get(0).alarmType;
        click(R.id.tab_alarm_set);
        final RecyclerView list = main.findViewById(R.id.id_recyclerview_horizontal);
        // The list is filled once the device's four entries arrive; until then its adapter is null
        // or the row count differs.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4, 5000);
        // Tapping row 1 switches that entry; the device must then report a state different from
        // before.
        list.getChildAt(1).performClick();
        TestSupport.waitFor(() -> peer.getAlarmInStatus(Collections.singletonList(1)).get(0).alarmType != before, 5000);
    }

    @Test
    public void alarmOutputErrorsCloseTheWaitAndKeepTheStates() throws Exception {
        waitPlaying(pager);
        click(R.id.tab_alarm_set);
        final RecyclerView list = main.findViewById(R.id.id_recyclerview_horizontal);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4, 5000);
        // The fragment is found by its tag, video, so its state list can be read directly.
        MainVideoFragment fragment = (MainVideoFragment) main.getFragmentManager().findFragmentByTag("video");
        int before = fragment.mAlarmInInformations.get(1).alarmType;
        // With the device destroyed the switch fails; the wait dialog must close and the entry
        // keep its old state.
        device.onDestroy();   // the connection drops
        list.getChildAt(1).performClick();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals(before, fragment.mAlarmInInformations.get(1).alarmType);

        click(R.id.tab_alarm_set);   // closes the panel
        // Reopening the panel with the connection gone must also close its wait dialog instead of
        // leaving it up.
        click(R.id.tab_alarm_set);
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
    }

    @Test
    public void networkSpeedLabelShowsTheTraffic() throws Exception {
        // The speed label shows even before any video plays.
        assertEquals(View.VISIBLE, main.findViewById(R.id.speed_layout).getVisibility());
        waitPlaying(pager);
        // Live traffic moves the label off 0.0 KB/s.
        TestSupport.waitFor(() -> !text(main, R.id.speed_text).equals("0.0 KB/s"), 5000);
        Intent stats = new Intent("action.ydt.network_stats");
        // 3.0 * (1 << 20) = 3145728.0, shown as 3.0 MB/s, so the label divides the sent value by
        // 1024 twice.
        stats.putExtra("extra_rx_speed", 3.0 * (1 << 20));
        stats.putExtra("extra_tx_speed", 0.0);
        // sendBroadcastSync delivers to the receivers before it returns, so the label is checked
        // right away.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(stats);
        assertEquals("3.0 MB/s", text(main, R.id.speed_text));
    }
}
