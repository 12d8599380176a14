/*
 * Exercises the playback tab of the main screen against simulated devices that have recordings.
 * openTab stores the activity controller and the fragment in fields that every helper and test
 * reads, so it must be called first. It returns only once the week's record marks have loaded and
 * the latest dialog is hidden. The helpers drive the week view, the time axis and the search popup
 * with synthetic touches and clicks, and waitPlaying and pace judge playback by polling the
 * channel's recorded timestamp. The full-screen tests pass state to PlayBackLandscapeActivity
 * through intent extras and feed its result back to the main screen by hand.
 */
package com.cd.view.activity.playback;

import static com.cd.view.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.activity.video.VideoIntent;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.widget.TimeAxisView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The playback tab of the main screen, from the app's start, on HB00000001 (recordings). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTabTest {

    /**
     * Set by openTab. The full-screen tests pause and stop it while the landscape screen is in
     * front, then resume it.
     */
    ActivityController<MainActivity> controller;
    /**
     * The fragment found under the "playback" tag after the tab button is clicked.
     */
    MainPlaybackFragment tab;

    MainPlaybackFragment openTab() throws Exception {
        return openTab("HB00000001", "123456");
    }

    MainPlaybackFragment openTab(String sn, String password) throws Exception {
        // The broadcast reset and the device come before MainActivity is built, so the main screen
        // finds the device when it is created.
        TestSupport.freshBroadcasts();
        TestSupport.addDevice(sn, "admin", password);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tab_playback).performClick();
        // Idling commits the tab's fragment switch before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        tab = (MainPlaybackFragment) controller.get().getFragmentManager().findFragmentByTag("playback");
        // mIsHaveRecords stays empty until the week's record marks arrive. The wait also needs the
        // most recently shown dialog to be hidden before any test touches the tab.
        TestSupport.waitFor(() -> !tab.mIsHaveRecords.isEmpty() && !ShadowDialog.getLatestDialog().isShowing(), 5000);
        return tab;
    }

    View view(int id) {
        // Ids are looked up inside the fragment's own view, not the whole activity.
        return tab.mView.findViewById(id);
    }

    Channel channel() {
        // Playback in these tests acts on the first channel of the grid's current page.
        return tab.mVideoGridPagerView.getCurrentPageChannels().get(0);
    }

    /** The days of devices.json with recordings on channel 0: today, -1, -3, last month's 5, 12, 20. */
    static List<Boolean> expectedMarks(long[] week) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day(0, 0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        // From today's midnight this goes to the 1st and then back one month: in March, for
        // example, it lands on 1 February. Setting days 5, 12 and 20 then gives last month's
        // recorded dates, with the same midnight time as day()'s results, so contains() can match
        // them exactly.
        c.add(Calendar.MONTH, -1);
        List<Long> days = new ArrayList<>();
        for (int dom : new int[]{5, 12, 20}) {
            c.set(Calendar.DAY_OF_MONTH, dom);
            days.add(c.getTimeInMillis());
        }
        days.add(day(0, 0));
        days.add(day(-1, 0));
        days.add(day(-3, 0));
        List<Boolean> marks = new ArrayList<>();
        for (long d : week) {
            // Each of the week's 7 dates is true only if it equals one of the six recorded days.
            // The result has the same shape as mIsHaveRecords.
            marks.add(days.contains(d));
        }
        return marks;
    }

    /** Picks the day in the week view with a tap, and waits until the time axis is on it. */
    void pickDay(int dayOffset) throws Exception {
        final long date = day(dayOffset, 0);
        // Scrolling first puts the date in the visible week. The tap then lands in the middle of
        // its column: width / 7 × (DAY_OF_WEEK − 0.5). For a Tuesday (DAY_OF_WEEK 3) on a 700 px
        // view that is 100 × 2.5 = 250, with Sunday as the leftmost column.
        tab.mWeekView.scrollToDate(date);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        float x = tab.mWeekView.getWidth() / 7f * (c.get(Calendar.DAY_OF_WEEK) - 0.5f);
        touch(tab.mWeekView, MotionEvent.ACTION_DOWN, x);
        touch(tab.mWeekView, MotionEvent.ACTION_UP, x);
        // Done once the axis time lies in [date, date + 86 400 000 ms), the picked day.
        TestSupport.waitFor(() -> tab.mTimeAxisView.getVideoTime() >= date && tab.mTimeAxisView.getVideoTime() < date + 86400000L, 3000);
    }

    static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0));
    }

    void waitPlaying(long from, long to) throws Exception {
        // Playback must be running with its timestamp in [from, to) within 8 s; it fails on a
        // timeout, not on the first miss.
        TestSupport.waitFor(() -> channel().isVideoPlaybacking()
            && channel().getVideoTimestamp() >= from && channel().getVideoTimestamp() < to, 8000);
    }

    @Test
    public void theWeekMarksTheRecordedDaysAndTheMonthButtonsMoveIt() throws Exception {
        openTab();
        long[] week = tab.mWeekView.getCurrentWeekDates();
        assertEquals(expectedMarks(week), tab.mIsHaveRecords);
        // The tab opens on the current week, and from there the next-month button is disabled.
        assertFalse(tab.mNextMonthBtn.isEnabled());

        view(R.id.month_previous).performClick();
        Calendar back = Calendar.getInstance();
        back.setTimeInMillis(week[0]);
        back.add(Calendar.MONTH, -1);
        final long[] previous = tab.mWeekView.getCurrentWeekDates();
        // Stepping one month back must show a week containing the date one month before the old
        // week's first day. For example, a week starting 10 June must now span 10 May.
        assertTrue(previous[0] <= back.getTimeInMillis() && back.getTimeInMillis() <= previous[6]);
        // The month label follows the shown week's first day, in yyyy-MM form.
        assertEquals(new SimpleDateFormat("yyyy-MM").format(previous[0]), ((TextView) view(R.id.month_text)).getText());
        assertTrue(tab.mNextMonthBtn.isEnabled());
        // Marks for the new week load asynchronously, so they are polled.
        TestSupport.waitFor(() -> expectedMarks(previous).equals(tab.mIsHaveRecords), 5000);
    }

    @Test
    public void aDeviceLeftOnItsZeroChannelPlaysBackItsFirstChannel() throws Exception {
        openTab("HB00000002", "654321");   // live view opens such a device on its zero channel
        // In playback the grid holds the channel with index 0.
        assertEquals(0, channel().getIndex());
        long now = System.currentTimeMillis();
        view(R.id.time_back).performClick();
        // Going back starts playback five minutes before now. The window, now − 301 000 ms to now,
        // is the 300 000 ms offset plus one second of slack.
        waitPlaying(now - 301000, now);
    }

    @Test
    public void aDragOnTheAxisPlaysFromThereHalfASecondLaterAndPlayStops() throws Exception {
        openTab();
        pickDay(-1);
        TimeAxisView axis = tab.mTimeAxisView;
        // The axis is drawn once onto an offscreen bitmap before the drag, as PlaybackWidgetsTest
        // does before its drags.
        axis.draw(new Canvas(Bitmap.createBitmap(axis.getWidth(), axis.getHeight(), Bitmap.Config.ARGB_8888)));
        PlaybackWidgetsTest.drag(axis, axis.getWidth() - 1, 0);   // back past the day's start
        // Dragging the full width to x = 0 would move the time before midnight, so it is clamped
        // to the day's start, day(-1, 0).
        assertEquals(day(-1, 0), axis.getVideoTime());
        assertFalse(tab.mVideoGridPagerView.isPlaying());
        // Playback has not started yet. The label's text from index 11 on, after its date prefix,
        // shows the clamped time.
        assertEquals("00:00:00", ((TextView) view(R.id.video_playing_time)).getText().toString().substring(11));

        // Nothing recorded before 08:00: the stream starts there, and the axis follows.
        waitPlaying(day(-1, 8 * 3600), day(-1, 12 * 3600));
        assertTrue(view(R.id.btn_play_video).isSelected());
        TestSupport.waitFor(() -> axis.getVideoTime() >= day(-1, 8 * 3600), 3000);

        view(R.id.btn_play_video).performClick();
        // The button clears at once, while the channel only stops asynchronously, hence the poll.
        assertFalse(view(R.id.btn_play_video).isSelected());
        TestSupport.waitFor(() -> !channel().isVideoPlaybacking(), 3000);
        view(R.id.btn_play_video).performClick();
        waitPlaying(day(-1, 8 * 3600), day(-1, 12 * 3600));
    }

    @Test
    public void backToNowPlaysFiveMinutesAgoAndTheSpeedsChangeThePace() throws Exception {
        openTab();
        long now = System.currentTimeMillis();
        view(R.id.time_back).performClick();
        // The toast is the app's own string resource, so the check holds in any locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.playback_go_back_time), ShadowToast.getTextOfLatestToast());
        waitPlaying(now - 301000, now);
        assertTrue(view(R.id.btn_play_speed_normal).isSelected());
        // pace truncates, so normal speed gives about 1, or 0 if playback stalls.
        assertTrue(pace(channel()) < 2);

        view(R.id.btn_play_speed_four).performClick();
        assertTrue(view(R.id.btn_play_speed_four).isSelected());
        assertFalse(view(R.id.btn_play_speed_normal).isSelected());
        // After the speed change the test waits for the channel to be playing again before
        // measuring.
        TestSupport.waitFor(() -> channel().isVideoPlaybacking(), 5000);
        assertTrue(pace(channel()) >= 2);
    }

    /** Recorded milliseconds played per wall millisecond, over two seconds. */
    static long pace(Channel channel) throws Exception {
        long wall = System.currentTimeMillis();
        long ts = channel.getVideoTimestamp();
        Thread.sleep(2000);
        // Integer division of recorded milliseconds gained by wall milliseconds taken. For
        // example, 8 100 ms recorded over 2 025 ms of wall time gives 4 at four-times speed, while
        // 1.9 would truncate to 1.
        return (channel.getVideoTimestamp() - ts) / (System.currentTimeMillis() - wall);
    }

    /** Searches yesterday's recordings from 08:00 to 20:00 and waits for the rows. */
    ListView searchYesterday() throws Exception {
        // The picked day sets which day the popup searches.
        pickDay(-1);
        view(R.id.search_menu).performClick();
        final View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TimePicker begin = content.findViewById(R.id.begin_time_picker);
        TimePicker end = content.findViewById(R.id.end_time_picker);
        begin.setHour(8);
        begin.setMinute(0);
        end.setHour(20);
        end.setMinute(0);
        final ListView list = content.findViewById(R.id.recordfile_list_view);
        // The search button is clicked inside the poll, so a search that found no rows yet is
        // repeated until rows arrive or 5 s pass.
        TestSupport.waitFor(() -> {
            content.findViewById(R.id.search_btn).performClick();
            return list.getAdapter() != null && list.getAdapter().getCount() > 0;
        }, 5000);
        return list;
    }

    static String row(ListView list, int position, int id) {
        // Builds the row's view from the adapter, with no view to reuse, and reads one TextView
        // from it by id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void theSearchListsTheSegmentsInTheChosenHoursAndARowPlaysIt() throws Exception {
        openTab();
        ListView list = searchYesterday();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = window.getContentView();
        // Only the digits of the count label are compared, so its wording can change.
        assertEquals("2", ((TextView) content.findViewById(R.id.record_num)).getText().toString().replaceAll("\\D", ""));
        assertEquals("08:00:00-12:00:00", row(list, 0, R.id.record_title));
        assertEquals("18:30:00-19:15:00", row(list, 1, R.id.record_title));
        // The label is one-based: channel index 0 shows as CH01.
        assertEquals("CH01", row(list, 1, R.id.channel_index));

        list.getAdapter().getView(1, null, list).performClick();
        assertFalse(window.isShowing());
        // The row runs from 18:30 to 19:15, that is 66 600 s to 69 300 s after midnight. Tapping
        // it closes the popup and plays within that segment.
        waitPlaying(day(-1, 66600), day(-1, 69300));
    }

    @Test
    public void theChannelMenuSwitchesTheChannel() throws Exception {
        openTab();
        view(R.id.channel_menu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = menu.getContentView().findViewById(R.id.device_menu_list);
        assertEquals(5, list.getAdapter().getCount());   // the device, then its 4 channels
        // Row 0 is the device, so row 3 is the third channel, index 2.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertFalse(menu.isShowing());
        assertEquals(2, channel().getIndex());
        assertEquals(2, tab.mTimeAxisView.getChannel().getIndex());
        Account account = Account.getInstance();
        // The choice reaches the grid, the time axis and the account's saved config for the
        // device.
        assertEquals(2, account.getConfig().getCurrentChannel(account.findDeviceBySn("HB00000001")));

        ListView found = searchYesterday();   // channel 2 has no 18:30 recording
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("08:00:00-12:00:00", row(found, 0, R.id.record_title));
        // Index 2 is labelled CH03.
        assertEquals("CH03", row(found, 0, R.id.channel_index));

        // Today from 23:59 has not begun yet: the search finds nothing and the count says so.
        pickDay(0);
        // The latest popup is the same search window, so its pickers are reset to 23:59 for both
        // ends.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int id : new int[]{R.id.begin_time_picker, R.id.end_time_picker}) {
            ((TimePicker) content.findViewById(id)).setHour(23);
            ((TimePicker) content.findViewById(id)).setMinute(59);
        }
        content.findViewById(R.id.search_btn).performClick();
        // found is the list from the earlier search, now showing this search's empty result.
        assertEquals(0, found.getAdapter().getCount());
        assertEquals("0", ((TextView) content.findViewById(R.id.record_num)).getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void snapshotRecordAndMuteWhilePlaying() throws Exception {
        openTab();
        view(R.id.time_back).performClick();
        TestSupport.waitFor(() -> channel().isVideoPlaybacking(), 8000);
        Account account = Account.getInstance();

        view(R.id.capture_menu).performClick();
        // One snapshot adds exactly one file to the account's picture folder.
        assertEquals(1, account.getPictureDir().list().length);

        view(R.id.record_menu).performClick();
        assertTrue(view(R.id.record_menu).isSelected());
        assertEquals(View.VISIBLE, view(R.id.layout_record_time).getVisibility());
        // The player writes what it plays out; a file under 256 KB (or 3 s) is dropped as too short.
        final File dir = account.getRecordDir();
        // Waits up to 30 s for exactly one file over 300 KB, above the 256 KB floor, so stopping
        // keeps it.
        TestSupport.waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 300 * 1024, 30000);
        view(R.id.record_menu).performClick();
        TestSupport.waitFor(() -> !view(R.id.record_menu).isSelected(), 3000);
        // The recording survived the stop.
        assertEquals(1, account.getRecordDir().list().length);

        // At 2x the data comes in bursts far apart; a few seconds still hold what played.
        view(R.id.btn_play_speed_double).performClick();
        TestSupport.waitFor(() -> channel().isVideoPlaybacking(), 8000);
        view(R.id.record_menu).performClick();
        // The second recording's file appears within 3 s of starting.
        TestSupport.waitFor(() -> dir.listFiles().length == 2, 3000);
        for (File file : dir.listFiles()) {
            // Robolectric's MediaMetadataRetriever decodes nothing, so a 4000 ms duration is
            // registered for each file path. Any duration check then sees 4 s, over the 3 s floor.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        }
        long end = System.currentTimeMillis() + 4000;
        // Lets 4 s of wall time pass by polling, bounded at 5 s.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end, 5000);
        view(R.id.record_menu).performClick();
        TestSupport.waitFor(() -> !view(R.id.record_menu).isSelected(), 3000);
        assertEquals(2, dir.list().length);
        for (File file : dir.listFiles()) {
            // Both files are kept, and each holds more than 4 KB.
            assertTrue(file.length() > 4 * 1024);
        }

        view(R.id.mute_menu).performClick();
        assertFalse(tab.mVideoGridPagerView.getSound());
        assertFalse(TestSupport.decoder(channel()).isSoundOn());
        // Mute clears both the grid's sound flag and the decoder's sound, and the button stays
        // selected while muted.
        assertTrue(view(R.id.mute_menu).isSelected());
        view(R.id.mute_menu).performClick();
        assertTrue(tab.mVideoGridPagerView.getSound());
        // A second tap turns the sound back on in both places.
        assertTrue(TestSupport.decoder(channel()).isSoundOn());
    }

    @Test
    public void fullScreenTakesStateTimeAndSpeedAndTheTabRestoresWhatItHandsBack() throws Exception {
        openTab();
        view(R.id.time_back).performClick();
        view(R.id.btn_play_speed_double).performClick();
        TestSupport.waitFor(() -> channel().isVideoPlaybacking(), 8000);
        view(R.id.full_screen_btn).performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("isplay", false));
        assertEquals(2.0f, open.getFloatExtra("playback_speed", 0), 0);
        long time = open.getLongExtra("playback_time", 0);
        // The full-screen intent carries the playing state, the 2.0 speed, and a time within 1 s
        // of the axis.
        assertTrue(Math.abs(time - tab.mTimeAxisView.getVideoTime()) < 1000);
        // The main screen is paused and stopped while the landscape screen is in front.
        controller.pause().stop();

        ActivityController<PlayBackLandscapeActivity> landscape = Robolectric.buildActivity(PlayBackLandscapeActivity.class, open).setup();
        final PlayBackLandscapeActivity full = landscape.get();
        assertTrue(full.speedDoubleBtn.isSelected());
        TestSupport.waitFor(() -> full.mVideoGridPagerView.isPlaying() && full.mChannel.isVideoPlaybacking(), 8000);
        // Landscape resumes no earlier than 1 s before the time it was given.
        assertTrue(full.mChannel.getVideoTimestamp() >= time - 1000);
        full.onBackPressed();
        assertTrue(full.isFinishing());
        Intent result = shadowOf(full).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        assertTrue(result.getBooleanExtra("isplay", false));
        // The result intent names channel index 0, read through VideoIntent.
        assertEquals(0, VideoIntent.from(result).getCurrentChannel().getIndex());
        long back = result.getLongExtra("playback_time", 0);
        landscape.pause().stop().destroy();

        // Robolectric does not deliver the result by itself. receiveResult passes it to the main
        // screen before start/resume, the order Android uses for a returning activity.
        shadowOf(controller.get()).receiveResult(open, Activity.RESULT_OK, result);
        controller.start().resume();
        assertEquals(2.0f, tab.mVideoSpeed, 0);
        assertTrue(view(R.id.btn_play_speed_double).isSelected());
        assertTrue(view(R.id.btn_play_video).isSelected());
        // Playback resumes from the handed-back time, within −1 s to +60 s.
        waitPlaying(back - 1000, back + 60000);
    }

    @Test
    public void fullScreenSwitchesTheChannelPlaysAtTheSpeedPickedWhileStoppedAndHandsBothBack() throws Exception {
        openTab();
        view(R.id.time_back).performClick();
        TestSupport.waitFor(() -> channel().isVideoPlaybacking(), 8000);
        view(R.id.full_screen_btn).performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<PlayBackLandscapeActivity> landscape = Robolectric.buildActivity(PlayBackLandscapeActivity.class, open).setup();
        final PlayBackLandscapeActivity full = landscape.get();
        TestSupport.waitFor(() -> full.mChannel.isVideoPlaybacking(), 8000);
        full.findViewById(R.id.channel_menu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = menu.getContentView().findViewById(R.id.device_menu_list);
        // As on the tab, row 3 of the menu is channel index 2.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals(2, full.mChannel.getIndex());

        View play = full.findViewById(R.id.btn_play_video);
        if (full.mVideoGridPagerView.isPlaying()) {
            // Playback is stopped first, if running, so the speed below is picked while stopped.
            play.performClick();
        }
        TestSupport.waitFor(() -> !full.mChannel.isVideoPlaybacking(), 3000);
        full.speedFourBtn.performClick();
        play.performClick();
        TestSupport.waitFor(() -> full.mChannel.isVideoPlaybacking(), 8000);
        // The speed picked while stopped applies once play is pressed.
        assertTrue(pace(full.mChannel) >= 2);

        full.onBackPressed();
        Intent result = shadowOf(full).getResultIntent();
        landscape.pause().stop().destroy();
        shadowOf(controller.get()).receiveResult(open, Activity.RESULT_OK, result);
        controller.start().resume();
        assertEquals(2, channel().getIndex());
        assertTrue(view(R.id.btn_play_speed_four).isSelected());
        TestSupport.waitFor(() -> channel().isVideoPlaybacking(), 8000);
        // Both the channel and the four-times speed come back to the tab.
        assertTrue(pace(channel()) >= 2);
    }
}
