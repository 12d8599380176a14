/*
 * Runs the playback engine of one channel against the simulated device the netsdk stub serves. It
 * covers the start sequence, the timer that pulls data, parking stopped playbacks in the shared
 * recycler, merging and per-day caching of record files, and record-day lookups. The static
 * recycler outlives each test, so setUp empties it by turning it off and on again. Callbacks
 * report from engine threads into the synchronized codes list and the size array, so every check
 * waits with TestSupport.waitFor or a sleep.
 */
package com.cd.view.manager.device;

import static com.cd.view.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import com.cd.view.TestSupport;
import com.cd.view.manager.account.Account;
import com.hanbang.netsdk.RecordFileParam;
import com.hanbang.playsdk.PlaySDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The playback engine: start sequence, data requests, parking, record files and record days. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {

    Device device;
    Channel channel;
    Playback playback;
    /**
     * Start results in the order they arrive; synchronized because the callback may run off the
     * test thread.
     */
    final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
    final int[] size = new int[2];
    final Channel.StartVideoCallback callback = new Channel.StartVideoCallback() {
        @Override
        public void onStartVideo(int error, int width, int height, Object tag) {
            codes.add(error);
            if (error == 0) {
                size[0] = width;
                size[1] = height;
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
        // Turned back on right away so this test can park playbacks again.
        Playback.smPlaybackRecycler.enable(false);   // drops what earlier tests parked
        Playback.smPlaybackRecycler.enable(true);
        device = TestSupport.addDevice("HB00000001", "admin", "123456");
        channel = device.getChannel(0);
        playback = channel.playback();
    }

    @After
    public void tearDown() {
        playback.onDestroy();
        Playback.smPlaybackRecycler.enable(true);
    }

    void play(long startTime) throws InterruptedException {
        channel.startVideo(null, startTime, 0, callback, null);
        // The start is asynchronous, so the engine's mState is polled for up to 8 s for 7, the
        // state each test waits on before checking playback.
        TestSupport.waitFor(() -> playback.mState == 7, 8000);
    }

    static RecordFileParam file(long start, long stop, long size) {
        return new RecordFileParam(start, stop, 1, size);
    }

    @Test
    public void startReportsRequestOpenThenPictureSizeAndPlaysFromTheStartTime() throws Exception {
        // day(-1, 9 * 3600) serves as 09:00 yesterday, as the record times in the tests below read
        // it.
        long start = day(-1, 9 * 3600);
        play(start);
        // The test checks the order: two codes reported ahead of success, and a final 0.
        assertEquals(Arrays.asList(-335, -336), codes.subList(0, 2));
        assertEquals(0, (int) codes.get(codes.size() - 1));
        // 1280x720 is the size of the stub's playback frames, passed on through the decoder to the
        // callback.
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(size[0], size[1]));
        // The timestamp must run more than a second past the start time, which shows frames are
        // being played from that time on.
        TestSupport.waitFor(() -> playback.getVideoTimestamp() > start + 1000, 5000);
        assertTrue(channel.isVideoPlaybacking());

        // Bad start times and offline devices are refused before anything starts.
        codes.clear();
        playback.performStartVideo(0);
        assertEquals(Arrays.asList(-307), codes);
    }

    @Test
    public void dataIsPulledByTheTimerForNetworkTypes1_16_4096Only() throws Exception {
        // 2 is not among 1, 16 and 4096, so the timer asks for no data and the engine still sits
        // in state 1 after the 1.5 s sleep. Switching to 16 lets the pending start go on to state
        // 7.
        device.mDeviceParam.networkType = 2;
        channel.startVideo(null, day(-1, 9 * 3600), 0, callback, null);
        TestSupport.waitFor(() -> codes.contains(-335), 3000);
        Thread.sleep(1500);
        assertEquals(1, playback.mState);
        device.mDeviceParam.networkType = 16;
        TestSupport.waitFor(() -> playback.mState == 7, 8000);

        // A pending request is sent once and cleared; another within 3 s waits.
        Playback.OnRequestDataTimer timer = playback.new OnRequestDataTimer();
        playback.mRequestData = Playback.REQUEST_SMALL_DATA;
        timer.run();
        assertEquals(Playback.REQUEST_NO_DATA, playback.mRequestData);
        playback.mRequestData = Playback.REQUEST_SMALL_DATA;
        timer.run();
        assertEquals(Playback.REQUEST_SMALL_DATA, playback.mRequestData);
    }

    @Test
    public void stopParksThePlaybackAndAStartNearItResumesUnlessTheRecyclerRefuses() throws Exception {
        play(day(-1, 9 * 3600));
        channel.stopVideo();
        // After the stop, the playback must park: state 3, the player paused, and one entry in the
        // recycler.
        TestSupport.waitFor(() -> playback.mState == 3, 3000);
        assertEquals(PlaySDK.PLAY_STATE_PAUSED, playback.mPlayer.getPlayState());
        assertEquals(1, Playback.smPlaybackRecycler.size());

        codes.clear();
        // A start 1 s past the parked position counts as near it, so the parked playback leaves
        // the recycler and resumes after the same first codes.
        play(playback.getVideoTimestamp() + 1000);
        assertEquals(Arrays.asList(-335, -336), codes.subList(0, 2));
        assertTrue(codes.contains(0));
        assertEquals(0, Playback.smPlaybackRecycler.size());

        // Full: four others parked, this one is stopped for good.
        List<Playback> others = new ArrayList<>();
        // MAX_PARKED playbacks of another channel fill the recycler, so adding this one is refused
        // and its stop must close the player.
        for (int i = 0; i < PlaybackRecycler.MAX_PARKED; i++) {
            others.add(new Playback(device.getChannel(1)));
            assertTrue(Playback.smPlaybackRecycler.add(others.get(i)));
        }
        assertFalse(Playback.smPlaybackRecycler.add(playback));
        channel.stopVideo();
        TestSupport.waitFor(() -> playback.mState == 0, 3000);
        assertFalse(playback.mPlayer.isOpened());
        // The fillers are removed so the speed check below, and later tests, find room again.
        for (Playback other : others) {
            Playback.smPlaybackRecycler.remove(other);
        }

        // Speed above 1x asks for I-frames only and changes the pace.
        channel.setVideoSpeed(4.0f);
        long start = day(-1, 9 * 3600);
        play(start);
        long wall = System.currentTimeMillis();
        long ts = playback.getVideoTimestamp();
        Thread.sleep(2000);
        long pace = (playback.getVideoTimestamp() - ts) / (System.currentTimeMillis() - wall);
        assertTrue("pace " + pace, pace >= 2);
    }

    @Test
    public void backgroundStopsThePlaybackAndParksNothingUntilForeground() throws Exception {
        play(System.currentTimeMillis() - 300000);   // yesterday evening just after midnight
        // Going to the background must stop the playback outright, to state 0 with the player
        // closed, and park nothing.
        Account.getInstance().onBackground();
        TestSupport.waitFor(() -> playback.mState == 0, 3000);
        assertFalse(playback.mPlayer.isOpened());
        // The recycler refuses while the app is in the background and takes the same playback
        // after onForeground.
        assertFalse(Playback.smPlaybackRecycler.add(playback));
        Account.getInstance().onForeground();
        assertTrue(Playback.smPlaybackRecycler.add(playback));
    }

    @Test
    public void recordFilesMergeAcrossShortGapsAndAreCachedPerDay() throws Exception {
        long t = day(-1, 0);
        // Trace: the first file ends at t+10 s and the next starts at t+15 s, so they join into t
        // to t+20 s with size 1+2=3. The third lies inside and adds no size. t+40 s follows a 20 s
        // gap, so it starts a new segment. The start-0 file and the null are skipped.
        List<RecordFileInfo> merged = playback.mergeFiles(Arrays.asList(
            file(t, t + 10000, 1), file(t + 15000, t + 20000, 2),   // 5 s gap: one segment
            file(t + 16000, t + 18000, 4),                          // inside: absorbed
            file(t + 40000, t + 50000, 8),                          // 20 s gap: a new one
            file(0, t + 60000, 16), null));                         // no start: skipped
        assertEquals(2, merged.size());
        assertEquals(Arrays.asList(t, t + 20000, 3L), Arrays.asList(merged.get(0).startTime, merged.get(0).stopTime, merged.get(0).fileSize));
        assertEquals(Arrays.asList(t + 40000, t + 50000), Arrays.asList(merged.get(1).startTime, merged.get(1).stopTime));
        // A null list gives null, not an empty list.
        assertNull(playback.mergeFiles(null));

        // Yesterday from the device: 08:00-08:40 and 08:40:05-12:00 merge, 18:30-19:15 and 20:30-
        // 23:59:59 stay apart.
        // A critical memory trim drops the known day; the next lookup fetches it again (its
        // answer is the list only when the fetch wins the race, so the index itself is checked).
        TestSupport.waitFor(() -> channel.findRecordFiles(day(-1, 3600), 0, false) != null, 5000);
        playback.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(playback.mRecordFileIndex.isEmpty());
        TestSupport.waitFor(() -> channel.findRecordFiles(day(-1, 3600), 0, false) != null, 5000);
        List<RecordFileInfo> day = channel.findRecordFiles(day(-1, 7200), 0, false);
        // 08:00 to 08:40 and 08:40:05 to 12:00 join across their 5 s gap into 08:00 to 12:00.
        // 66600 s and 69300 s are 18:30 and 19:15.
        assertEquals(3, day.size());
        assertEquals(Arrays.asList(day(-1, 8 * 3600), day(-1, 12 * 3600)), Arrays.asList(day.get(0).startTime, day.get(0).stopTime));
        assertEquals(Arrays.asList(day(-1, 66600), day(-1, 69300)), Arrays.asList(day.get(1).startTime, day.get(1).stopTime));
        // 00:00 hits the same cached day, and assertSame shows it is the same list object, not a
        // new fetch.
        assertSame(day, channel.findRecordFiles(day(-1, 0), 0, false));
        // Tomorrow has nothing recorded, so its lookup answers null.
        assertNull(channel.findRecordFiles(day(1, 0), 0, false));

        // A search window clamps the first and last segments and leaves the cached day alone.
        List<RecordFileInfo> found = channel.findRecordFiles(day(-1, 9 * 3600), day(-1, 67500), true);
        assertEquals(Arrays.asList(day(-1, 9 * 3600), day(-1, 67500)), Arrays.asList(found.get(0).startTime, found.get(1).stopTime));
        // The clamped segments are copies, so the cached first segment still starts at 08:00.
        assertEquals(day(-1, 8 * 3600), day.get(0).startTime);

        // A day cached empty (nothing recorded yet when first asked) is fetched again by a search.
        playback.mRecordFileIndex.get(playback.mKeyFormat.format(day(-1, 0))).list = new ArrayList<>();
        // The first search still answers from the empty cache; a search within 3 s must return the
        // two segments that lie between 08:00 and 20:00.
        assertTrue(channel.findRecordFiles(day(-1, 8 * 3600), day(-1, 20 * 3600), true).isEmpty());
        TestSupport.waitFor(() -> channel.findRecordFiles(day(-1, 8 * 3600), day(-1, 20 * 3600), true).size() == 2, 3000);

        // A day last asked for before its midnight may have grown since, so it is asked again.
        Playback.RecordFileItem item = playback.mRecordFileIndex.get(playback.mKeyFormat.format(day(-1, 0)));
        // Cuts the cached day to its first segment and dates its last query to 22:00 of that day,
        // before its midnight, so the next lookup must fetch it again and find all three.
        item.list = new ArrayList<>(item.list.subList(0, 1));
        item.lastQueryTime = day(-1, 22 * 3600);
        TestSupport.waitFor(() -> channel.findRecordFiles(day(-1, 0), 0, false).size() == 3, 3000);
    }

    /** The record marks of the days from begin to end, as the week views ask for them. */
    List<Boolean> recordDays(long begin, long end) throws InterruptedException {
        // Collects the answer from the callback thread; only the first answer is returned, and the
        // test waits up to 5 s for it.
        final List<List<Boolean>> answers = Collections.synchronizedList(new ArrayList<List<Boolean>>());
        channel.findRecordDate(begin, end, new Channel.FindRecordDateCallBack() {
            @Override
            public void OnFindRecordDateCallBack(int error, List<Boolean> isHaveRecordDates) {
                assertEquals(0, error);
                answers.add(isHaveRecordDates);
            }
        });
        TestSupport.waitFor(() -> !answers.isEmpty(), 5000);
        return answers.get(0);
    }

    @Test
    public void recordDaysOfAMonthComeFromTheDevice() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        // first is the 1st of last month at the current time of day, and the range ends on the
        // 28th of that month; entry i of the answer marks day i + 1.
        long first = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_MONTH, 28);
        List<Boolean> answer = recordDays(first, c.getTimeInMillis());
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < answer.size(); i++) {
            if (answer.get(i)) {
                marked.add(i + 1);
            }
        }
        // Days 5, 12 and 20, and the days of the last days' recordings that fall in that month.
        List<Integer> expected = new ArrayList<>(Arrays.asList(5, 12, 20));
        // Recordings three days ago, yesterday and today count only when they fall in last month
        // by the 28th. For example, if today is the 2nd of March, three days ago is the 27th of
        // February, which is added.
        for (int offset : new int[]{-3, -1, 0}) {
            Calendar d = Calendar.getInstance();
            d.setTimeInMillis(day(offset, 0));
            if (d.get(Calendar.MONTH) == c.get(Calendar.MONTH) && d.get(Calendar.DAY_OF_MONTH) <= 28) {
                expected.add(d.get(Calendar.DAY_OF_MONTH));
            }
        }
        Collections.sort(expected);
        assertEquals(expected, marked);

        // This month stays open: a day recorded after the first answer is found by the next one.
        assertEquals(Arrays.asList(true), recordDays(day(0, 0), day(0, 0)));
        // Clearing mRecordDateList makes the engine build today's answer again instead of reusing
        // the first one.
        playback.mRecordDateList.clear();
        assertEquals(Arrays.asList(true), recordDays(day(0, 0), day(0, 0)));
        // A lookup of today asks the device once, then not again for 120 s.
        playback.mRecordDateList.clear();
        // Called on the engine directly, with no callback: the first call fills mRecordDateList
        // within 3 s, and the second, made within 120 s of it, must leave the cleared list empty
        // after 500 ms.
        playback.findRecordDate(day(0, 0), day(0, 0));
        TestSupport.waitFor(() -> !playback.mRecordDateList.isEmpty(), 3000);
        playback.mRecordDateList.clear();
        playback.findRecordDate(day(0, 0), day(0, 0));
        Thread.sleep(500);
        assertTrue(playback.mRecordDateList.isEmpty());
    }
}
