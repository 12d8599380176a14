/*
 * Checks the live-view tab from the main screen: which page and grid it opens on, how grid-menu
 * picks, swipes and double taps move it, how the device, grid and channel are saved in the account
 * config and restored on the next start, and what it offers with no device. Each test adds the
 * devices it needs before starting MainActivity, so they are there when the screen starts, and
 * LiveSteps.tearDown stops every screen started. The page label reads current/total while a grid
 * page is shown, and Total 8 channels on the zero-channel page.
 */
package com.cd.view.activity.video;

import static com.cd.view.activity.video.LiveSteps.pager;
import static com.cd.view.activity.video.LiveSteps.pickGrid;
import static com.cd.view.activity.video.LiveSteps.text;
import static com.cd.view.activity.video.LiveSteps.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.activity.device.AddDeviceActivity;
import com.cd.view.manager.account.Config;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Device;
import com.cd.view.widget.VideoGridPagerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The live-view tab (MainVideoFragment on VideoGridPagerView), from the app's main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainVideoFragmentTest {

    static final String SN1 = "HB00000001";
    static final String SN2 = "HB00000002";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
    }

    @After
    public void tearDown() {
        LiveSteps.tearDown();
    }

    @Test
    public void liveVideoPlaysOnTheZeroChannelPageAndInEachGrid() throws Exception {
        // HB00000002 has eight channels and a zero channel.
        Device nvr = TestSupport.addDevice(SN2, "admin", "654321");
        MainActivity main = LiveSteps.start().get();
        VideoGridPagerView pager = pager(main);
        Config config = Account.getInstance().getConfig();
        // A device with a zero channel opens on its zero-channel page.
        assertEquals(8, pager.getCurrentPage());
        assertEquals(nvr.getZeroChannel(), pager.getCurrentPageChannels().get(0));
        assertEquals("Total 8 channels", text(main, R.id.chanelcount));
        waitPlaying(pager);
        // Each grid writes its own value for the device into the config; these assertions pin the
        // value each one stores.
        assertEquals(3, config.getDeviceGridSize(SN2));

        pickGrid(main, R.id.screen4);
        // Eight channels at 2x2 make two pages, and the pick opens the first of them.
        assertEquals(4, pager.getCurrentPageChannels().size());
        assertEquals("1/2", text(main, R.id.chanelcount));
        waitPlaying(pager);
        assertEquals(2, config.getDeviceGridSize(SN2));

        pickGrid(main, R.id.screen9);
        assertEquals(9, pager.getGridRowCount() * pager.getGridColumnCount());
        // At 3x3 all eight channels fit on one page, leaving one cell empty.
        assertEquals(8, pager.getCurrentPageChannels().size());
        waitPlaying(pager);
        assertEquals(9, config.getDeviceGridSize(SN2));

        pickGrid(main, R.id.screen1);
        assertEquals(1, pager.getCurrentPageChannels().size());
        // At 1x1 every channel has its own page, so there are eight.
        assertEquals("1/8", text(main, R.id.chanelcount));
        waitPlaying(pager);
        assertEquals(1, config.getDeviceGridSize(SN2));

        pickGrid(main, R.id.screen_more);
        // The more button brings back the zero channel.
        assertTrue(pager.getCurrentPageChannels().get(0).isZeroChannel());
        waitPlaying(pager);
    }

    @Test
    public void swipingTurnsThePageAndTheLabelFollows() throws Exception {
        TestSupport.addDevice(SN2, "admin", "654321");
        MainActivity main = LiveSteps.start().get();
        VideoGridPagerView pager = pager(main);
        pickGrid(main, R.id.screen4);
        LiveSteps.swipe(pager, -0.6f);
        // Swiping past the middle turns to page 1, whose first channel has index 4: page p at 2x2
        // starts at channel 4p.
        assertEquals(1, pager.getCurrentPage());
        assertEquals("2/2", text(main, R.id.chanelcount));
        assertEquals(4, pager.getCurrentPageChannels().get(0).getIndex());
        waitPlaying(pager);
        LiveSteps.swipe(pager, 0.6f);
        assertEquals("1/2", text(main, R.id.chanelcount));
    }

    @Test
    public void doubleTapSwitchesBetweenTheGridAndOneChannel() throws Exception {
        TestSupport.addDevice(SN1, "admin", "123456");
        MainActivity main = LiveSteps.start().get();
        VideoGridPagerView pager = pager(main);
        // A device without a zero channel opens at 2 x 2; its grid menu also offers 3 x 3.
        assertEquals(2, pager.getGridRowCount());
        pickGrid(main, R.id.screen9);
        assertEquals(3, pager.getGridRowCount());
        assertEquals(9, Account.getInstance().getConfig().getDeviceGridSize(SN1));
        waitPlaying(pager);
        // Double-tapping cell 2 shows channel index 2 alone, on page 2 at 1x1, labelled 3/4.
        LiveSteps.doubleTap(pager, 2);
        assertTrue(pager.isSingleGrid());
        assertEquals(2, pager.getCurrentPage());
        assertEquals("3/4", text(main, R.id.chanelcount));
        waitPlaying(pager);
        // Double-tapping again returns to the 3x3 grid, whose only page is page 0.
        LiveSteps.doubleTap(pager, 0);
        assertEquals(3, pager.getGridRowCount());
        assertEquals(0, pager.getCurrentPage());
    }

    @Test
    public void gridDeviceAndChannelAreSavedAndRestored() throws Exception {
        TestSupport.addDevice(SN1, "admin", "123456");
        TestSupport.addDevice(SN2, "admin", "654321");
        ActivityController<MainActivity> first = LiveSteps.start();
        VideoGridPagerView pager = pager(first.get());
        assertEquals(SN1, pager.getCurrentDevice().getDeviceSn());
        // Opens the device list directly; item 1 in that list is HB00000002.
        first.get().showDeviceList(SN1);
        pickDevice(1);
        pickGrid(first.get(), R.id.screen1);
        LiveSteps.swipe(pager, -0.6f);
        // Two swipes at 1x1 move from channel index 0 to 2.
        LiveSteps.swipe(pager, -0.6f);
        assertEquals(2, pager.getCurrentPage());
        // The first screen is destroyed here so the restore is seen on a fresh screen, and it is
        // dropped from STARTED so tearDown does not destroy it again.
        first.pause().stop().destroy();
        LiveSteps.STARTED.clear();

        MainActivity second = LiveSteps.start().get();
        pager = pager(second);
        assertEquals(SN2, pager.getCurrentDevice().getDeviceSn());
        assertTrue(pager.isSingleGrid());
        // The new screen reopens at 1x1 on channel index 2, labelled 3/8.
        assertEquals(2, pager.getCurrentPageChannels().get(0).getIndex());
        assertEquals("3/8", text(second, R.id.chanelcount));
        waitPlaying(pager);
    }

    @Test
    public void noDeviceViewOffersTheAddScreen() {
        MainActivity main = LiveSteps.start().get();
        View noDevice = main.findViewById(R.id.no_device);
        // With no device the no-device view shows and the bottom bar is gone.
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bottom).getVisibility());
        noDevice.findViewById(R.id.no_device_action).performClick();
        // Robolectric records the started intent instead of opening the screen, so it is read from
        // the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
        // With no channel to show, the full-screen view closes at once.
        assertTrue(LiveSteps.start(VideoLandscapeActivity.class, null).get().isFinishing());
    }

    static void pickDevice(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item with a null view and position and id both set to which, then idles so
        // the switch is applied.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceListButtonSwitchesTheDevice() throws Exception {
        TestSupport.addDevice(SN1, "admin", "123456");
        TestSupport.addDevice(SN2, "admin", "654321");
        MainActivity main = LiveSteps.start().get();
        VideoGridPagerView pager = pager(main);
        main.findViewById(R.id.device_list_btn).performClick();
        pickDevice(1);
        assertEquals(SN2, pager.getCurrentDevice().getDeviceSn());
        assertEquals(SN2, text(main, R.id.device_name));
        assertEquals(SN2, Account.getInstance().getConfig().getCurrentDevice());
        waitPlaying(pager);

        // A device left at 3x3 (picked twice) comes back at 3x3.
        pickGrid(main, R.id.screen9);
        pickGrid(main, R.id.screen9);
        // Item 0 is HB00000001 and item 1 is HB00000002, so this goes to HB00000001 and back,
        // reloading HB00000002's saved grid.
        main.showDeviceList(SN2);
        pickDevice(0);
        main.showDeviceList(SN1);
        pickDevice(1);
        assertEquals(3, pager.getGridRowCount());
        // The label starts at page 1 of whatever count 3x3 gives.
        assertEquals("1/" + pager.getPageCount(), text(main, R.id.chanelcount));
    }

    @Test
    public void playbackButtonSwitchesToThePlaybackTab() throws Exception {
        TestSupport.addDevice(SN1, "admin", "123456");
        MainActivity main = LiveSteps.start().get();
        // The playback button on the live tab selects the playback tab and hides the fragment
        // tagged video.
        main.findViewById(R.id.playback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.tab_playback).isSelected());
        assertTrue(main.getFragmentManager().findFragmentByTag("video").isHidden());
    }
}
