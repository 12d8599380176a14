/*
 * Drives the channel-rename screen under Robolectric against simulated devices added through
 * TestSupport, and checks both the screen and what the device itself reports. The first test
 * reaches the screen the way a user does, by long-pressing a live cell on the main screen. It then
 * saves a new name and reads it back from the device and from the playback tab's channel menu. The
 * second test opens the screen directly and checks three refusals. nameOnDevice reads the name
 * over a separate BaseNetControl login, so the result comes from the device and not from the
 * screen under test.
 */
package com.cd.view.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.device.Device;
import com.cd.view.widget.VideoGridPagerView;
import com.hanbang.netsdk.BaseNetControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ModifyChannelNameTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each starts from TestSupport's fresh broadcast state, not from
        // one left by an earlier test's activities.
        TestSupport.freshBroadcasts();
    }

    static Activity open(String deviceSn, int position) {
        // The device serial goes under REQUEST_DEVICE_SN and the channel index under "position".
        // setup() runs the full create/start/resume lifecycle, so the returned activity has
        // already read these extras and may already be finishing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyChannelNameActivity.class)
                .putExtra(ModifyChannelNameActivity.REQUEST_DEVICE_SN, deviceSn).putExtra("position", position);
        return Robolectric.buildActivity(ModifyChannelNameActivity.class, intent).setup().get();
    }

    /** The name the simulated device keeps for the channel. */
    static String nameOnDevice(String sn, String password, int channel) {
        BaseNetControl net = new BaseNetControl();
        // A login result of 0 is taken as success; any other code fails the test here, before a
        // name is read.
        assertEquals(0, net.login(sn, "admin", password));
        String name = net.getChannelName(channel);
        // Logging out after each read means repeated calls, such as the polling in the cleanup
        // below, each use their own session.
        net.logout();
        return name;
    }

    @Test
    public void aLongPressOnALiveCellRenamesItsChannelOnTheDeviceAndInThePlaybackMenu() throws Exception {
        Device device = TestSupport.addDevice("HB00000001", "admin", "123456");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoGridPagerView pager = main.findViewById(R.id.video_grid_pager_view);
        // This cell shows channel 1, the channel whose name is later read back from the device.
        View cell = pager.getCurrentPageView().getVideoView(0, 1).findViewById(R.id.video_viewport);   // the second cell of 2x2
        TestSupport.touch(cell, MotionEvent.ACTION_DOWN, cell.getWidth() / 2f, cell.getHeight() / 2f, SystemClock.uptimeMillis());
        // Idling the main looper past the long-press timeout, with 200 ms to spare, lets the
        // pending long-press fire while the finger is still down; releasing sooner would be a
        // plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        TestSupport.touch(cell, MotionEvent.ACTION_UP, cell.getWidth() / 2f, cell.getHeight() / 2f, SystemClock.uptimeMillis());
        // The main screen builds this intent itself, so the rename screen receives exactly the
        // serial and position it chose.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ModifyChannelNameActivity.class.getName(), intent.getComponent().getClassName());

        Activity a = Robolectric.buildActivity(ModifyChannelNameActivity.class, intent).setup().get();
        EditText name = a.findViewById(R.id.device_name);
        assertEquals("Yard", name.getText().toString());
        // Save starts disabled because the text still equals the stored name.
        assertFalse(a.findViewById(R.id.save).isEnabled());
        name.setText("Yard camera #15");   // 15 characters, the most allowed
        a.findViewById(R.id.save).performClick();
        // The rename reaches the device asynchronously, so the test polls for up to 5 s for the
        // screen to close instead of asserting at once.
        TestSupport.waitFor(a::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        try {
            assertEquals("Yard camera #15", nameOnDevice("HB00000001", "123456", 1));
            main.findViewById(R.id.tab_playback).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.channel_menu).performClick();
            ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.device_menu_list);
            // The menu lists the device first and then its channels, so row 2 is channel 1.
            assertEquals("Yard camera #15", ((TextView) menu.getAdapter().getView(2, null, menu)).getText().toString());
        } finally {
            device.getChannel(1).setName("Yard", null, null);   // the simulated devices outlive the test
            // The restore is polled because the device may not report the new name as soon as
            // setName returns.
            TestSupport.waitFor(() -> "Yard".equals(nameOnDevice("HB00000001", "123456", 1)), 5000);
        }
    }

    @Test
    public void aLongNameADeviceErrorAndAnUnknownDeviceAreRefused() throws Exception {
        Device device = TestSupport.addDevice("HB00000002", "admin", "654321");
        Activity a = open("HB00000002", 2);
        EditText name = a.findViewById(R.id.device_name);
        // Clearing the field leaves an empty name, and save is disabled for that too.
        a.findViewById(R.id.delete_btn).performClick();
        assertEquals("", name.getText().toString());
        assertFalse(a.findViewById(R.id.save).isEnabled());

        // "Lobby camera #16" has 16 characters, one over the limit. The screen refuses it with a
        // toast, stays open and never contacts the device.
        name.setText("Lobby camera #16");
        a.findViewById(R.id.save).performClick();
        assertEquals("A channel name can have at most 15 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        device.onDestroy();   // the connection drops
        // "Hall" passes the length check, so this time the refusal comes from the failed device
        // call, and its toast arrives asynchronously.
        name.setText("Hall");
        a.findViewById(R.id.save).performClick();
        TestSupport.waitFor(() -> "The device is offline".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(a.isFinishing());
        // The device still has "Lobby" on channel 2, which shows the failed save wrote nothing.
        assertEquals("Lobby", nameOnDevice("HB00000002", "654321", 2));

        // An unknown serial leaves nothing to rename, and the screen finishes during setup.
        assertTrue(open("HB99999999", 0).isFinishing());
    }
}
