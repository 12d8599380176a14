/*
 * Drives the full-screen live view under Robolectric. Each test registers one device, starts the
 * main activity, picks a one-channel grid and swipes to the next channel, then waits until it
 * plays. openFullScreen takes the intent the tab started and launches VideoLandscapeActivity with
 * it. The tests check that the result carries the channel and grid back to the tab, that turning
 * the phone opens and closes the screen, that lock blocks Back, that the adjust and PTZ panels
 * reach the device, and how alarm-output failures end. The accelerometer must be registered before
 * any activity starts.
 */
package com.cd.view.activity.video;

import static com.cd.view.activity.video.LiveSteps.pager;
import static com.cd.view.activity.video.LiveSteps.pickGrid;
import static com.cd.view.activity.video.LiveSteps.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Device;
import com.cd.view.widget.VideoGridPagerView;
import com.hanbang.netsdk.BaseNetControl;
import com.hanbang.netsdk.VideoParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


/** Full-screen live view: VideoLandscapeActivity, opened from the live-view tab through VideoIntent. */
@RunWith(RobolectricTestRunner.class)
public class VideoLandscapeActivityTest {

    /**
     * main is the activity holding the live-view tab, and tab is its pager, kept so its state can
     * be checked after the landscape screen returns.
     */
    ActivityController<MainActivity> main;
    VideoGridPagerView tab;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
        // Registered before the activities start; tilt() looks up this default accelerometer and
        // sends its events to the sensor's listeners.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TestSupport.addDevice("HB00000002", "admin", "654321");
        main = LiveSteps.start();
        tab = pager(main.get());
        pickGrid(main.get(), R.id.screen1);
        // In the one-channel grid, this swipe moves one page on, to the channel with index 1,
        // which the landscape tests then expect to see.
        LiveSteps.swipe(tab, -0.6f);
        waitPlaying(tab);
    }

    @After
    public void tearDown() {
        LiveSteps.tearDown();
    }

    /** The full-screen button: the tab pauses and the landscape screen starts with its intent. */
    ActivityController<VideoLandscapeActivity> openFullScreen() {
        main.get().findViewById(R.id.full_screen).performClick();
        // peek leaves the started intent queued, so the first test can later take it with
        // getNextStartedActivityForResult and feed the result back.
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(VideoLandscapeActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not pause the caller when it starts another activity, so the controller
        // does it here to follow the real lifecycle.
        main.pause().stop();
        return LiveSteps.start(VideoLandscapeActivity.class, intent);
    }

    @Test
    public void fullScreenShowsTheChannelAndBackReturnsChannelAndGridToTheTab() throws Exception {
        ActivityController<VideoLandscapeActivity> landscape = openFullScreen();
        VideoGridPagerView pager = pager(landscape.get());
        assertTrue(pager.isSingleGrid());
        // Index 1 is the channel the setUp swipe reached, carried by the intent into a
        // single-channel grid.
        assertEquals(1, pager.getCurrentPageChannels().get(0).getIndex());
        waitPlaying(pager);

        // The grid chosen here, together with the current channel, is what the result intent must
        // carry back to the tab.
        pickGrid(landscape.get(), R.id.screen4);
        assertEquals(2, pager.getGridRowCount());
        waitPlaying(pager);
        landscape.get().findViewById(R.id.back).performClick();
        ShadowActivity shadow = shadowOf(landscape.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(landscape.get().isFinishing());
        landscape.pause().stop().destroy();

        // Replays the landscape result into the main activity as the answer to the request peeked
        // when full screen opened, then brings main back to the foreground.
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadow.getResultIntent());
        main.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab takes the 2-row grid from the result and opens on the page whose first slot is
        // channel 0.
        assertEquals(2, tab.getGridRowCount());
        assertEquals(0, tab.getCurrentPageChannels().get(0).getIndex());
        assertEquals("1/2", LiveSteps.text(main.get(), R.id.chanelcount));
        waitPlaying(tab);
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Gravity along the phone's x (landscape) or y (portrait) axis, as ScreenOrientation reads it. */
    static void tilt(float x, float y) {
        // The event is stamped with the current elapsed time, and the looper is idled so that work
        // the listeners post to the main thread has run before the caller asserts.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
            .setValues(new float[]{x, y, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        shadowOf(sensors()).sendSensorEventToListeners(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void turningThePhoneOpensFullScreenAndTurningBackReturns() throws Exception {
        // Portrait first and then landscape, so the listener sees a turn from one orientation to
        // the other rather than a lone landscape reading.
        tilt(0, 9.8f);
        tilt(9.8f, 0);
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(VideoLandscapeActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        VideoLandscapeActivity landscape = LiveSteps.start(VideoLandscapeActivity.class, intent).get();
        // The same two steps run the other way inside the landscape screen; after them it must be
        // finishing, with channel index 1 in its result.
        tilt(9.8f, 0);
        tilt(0, 9.8f);
        assertTrue(landscape.isFinishing());
        assertEquals(1, VideoIntent.from(shadowOf(landscape).getResultIntent()).getCurrentChannel().getIndex());
    }

    @Test
    public void lockKeepsTheScreenAndSnapshotWritesThePicture() throws Exception {
        VideoLandscapeActivity landscape = openFullScreen().get();
        waitPlaying(pager(landscape));
        // With the lock on, Back must not finish the screen; the second click on the same button
        // unlocks it, and Back then does.
        landscape.findViewById(R.id.lock_screen).performClick();
        landscape.onBackPressed();
        assertFalse(landscape.isFinishing());
        landscape.findViewById(R.id.capture).performClick();
        // One capture must give exactly one file, so the picture directory has to start empty in
        // each test.
        assertEquals(1, Account.getInstance().getPictureDir().listFiles().length);
        landscape.findViewById(R.id.lock_screen).performClick();
        landscape.onBackPressed();
        assertTrue(landscape.isFinishing());
    }

    /** Presses a PTZ button until the device gets its action, then releases it until the device gets 0. */
    static void press(Activity activity, int id, int action, BaseNetControl peer) throws InterruptedException {
        // Both touches use the same start time t, and the release is stamped 500 ms later, so they
        // read as one press. Each wait gives the command up to 5 s to reach the device, which
        // records the last action for channel 1.
        long t = SystemClock.uptimeMillis();
        TestSupport.touch(activity.findViewById(id), MotionEvent.ACTION_DOWN, 1, 1, t);
        TestSupport.waitFor(() -> peer.getLastPtzAction(1) == action, 5000);
        TestSupport.touch(activity.findViewById(id), MotionEvent.ACTION_UP, 1, 1, t + 500);
        TestSupport.waitFor(() -> peer.getLastPtzAction(1) == 0, 5000);
    }

    @Test
    public void adjustSendsTheStoredValuesAndPtzDirectionsWorkAfterAZoomAndResume() throws Exception {
        // A second connection to the same simulated device, where image params and the last PTZ
        // action are kept, so it reads what the app sent.
        BaseNetControl peer = LiveSteps.peer("HB00000002", "654321");
        ActivityController<VideoLandscapeActivity> controller = openFullScreen();
        VideoLandscapeActivity landscape = controller.get();
        waitPlaying(pager(landscape));
        landscape.findViewById(R.id.tab_adjust).performClick();
        SeekBar brightness = landscape.findViewById(R.id.seekBar_Brightness);
        // Drags the bar from half to 0.9 of its width; the device must end up with exactly the
        // bar's new progress.
        LiveToolsTest.drag(brightness, 0.5f, 0.9f);
        int value = brightness.getProgress();
        TestSupport.waitFor(() -> peer.getVideoParam(1).brightValue == value, 5000);
        VideoParam sent = peer.getVideoParam(1);
        // Contrast and saturation are not touched, so the 60s are the stored values sent along
        // with the new brightness.
        assertEquals(60, sent.contrastValue);
        assertEquals(60, sent.saturationValue);

        landscape.findViewById(R.id.tab_ptz).performClick();
        press(landscape, R.id.menu_ptz_zoom_in, 10, peer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the zoom's timer closes
        press(landscape, R.id.menu_ptz_left, 3, peer);
        // Leaving stops the PTZ timer and the talk, and the talk button shows it; coming back to
        // the open panel starts the timer again.
        landscape.findViewById(R.id.intercom).performClick();
        TestSupport.waitFor(() -> landscape.findViewById(R.id.intercom).isSelected(), 5000);
        controller.pause();
        assertNull(landscape.mPtzActionFuture);
        assertFalse(landscape.findViewById(R.id.intercom).isSelected());
        controller.resume();
        assertNotNull(landscape.mPtzActionFuture);
        // Logs the second connection out so that it leaves no session open on the shared device.
        peer.logout();
    }

    @Test
    public void alarmOutputErrorsCloseTheWaitAndKeepTheStates() throws Exception {
        VideoLandscapeActivity landscape = openFullScreen().get();
        waitPlaying(pager(landscape));
        landscape.findViewById(R.id.alarm_set_image).performClick();
        RecyclerView list = landscape.findViewById(R.id.id_recyclerview_horizontal);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1, 5000);
        // The state of the alarm input shown in the second list item, which the failed click must
        // leave unchanged.
        int before = landscape.mAlarmInInformations.get(1).alarmType;
        Device device = Account.getInstance().findDeviceBySn("HB00000002");
        device.onDestroy();   // the connection drops
        // The set request from this click goes out over the dropped connection; the wait dialog
        // must still close.
        list.getChildAt(1).performClick();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals(before, landscape.mAlarmInInformations.get(1).alarmType);

        // Reopening the panel has to read the states over the same dropped connection; the toast
        // carries the message expected for that failure.
        landscape.findViewById(R.id.alarm_set_image).performClick();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals("The device did not answer, please try again", ShadowToast.getTextOfLatestToast());
    }
}
