/*
 * Checks the paging rules of VideoGridPagerView: how many pages each grid size gives, which
 * channels each page holds, where the zero channel shows, how a double tap on the zero channel
 * opens one channel, and how a recording reports its files when the decoders end them late. Every
 * test uses HB00000002, eight channels and a zero channel, added in setUp before any screen
 * starts.
 */
package com.cd.view.activity.video;

import static com.cd.view.activity.video.LiveSteps.pager;
import static com.cd.view.activity.video.LiveSteps.pickGrid;
import static com.cd.view.activity.video.LiveSteps.text;
import static com.cd.view.activity.video.LiveSteps.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.widget.VideoGridPagerView;
import com.hanbang.playsdk.PlaySDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The paging and grid rules of VideoGridPagerView that the live-view screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoGridPagerViewTest {

    Device nvr;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
        nvr = TestSupport.addDevice("HB00000002", "admin", "654321");
    }

    @After
    public void tearDown() {
        LiveSteps.tearDown();
    }

    @Test
    public void pagesFollowTheGridAndTheZeroChannelOnlyIn1x1() {
        MainActivity main = LiveSteps.start().get();
        // A pager built apart from the screen's own, so grid sizes can be set directly.
        VideoGridPagerView pager = new VideoGridPagerView(main);
        pager.setDevice(nvr);
        // A 0 x 0 size gives the single-channel grid: eight channel pages plus the zero channel's
        // page 8.
        pager.setGridSize(0, 0);
        assertTrue(pager.isSingleGrid());
        assertEquals(9, pager.getPageCount());
        assertEquals(Collections.singletonList(nvr.getZeroChannel()), pager.getChannelsInPage(8));
        // At one channel per page, channel 5 is on page 5.
        assertEquals(5, pager.getPageOfChannel(nvr.getChannel(5)));

        pager.setGridSize(2, 2);
        // At 2x2, eight channels over four cells make 8 / 4 = 2 pages, page 1 holding channels 4
        // to 7.
        assertEquals(2, pager.getPageCount());
        assertEquals(nvr.getChannels().subList(4, 8), pager.getChannelsInPage(1));
        // Looked up by serial and index: channel 6 at four per page is on page 6 / 4 = 1.
        assertEquals(1, pager.getPageOfChannel("HB00000002", 6));
        // Outside the single-channel grid the zero channel has no page, reported as -1.
        assertEquals(-1, pager.getPageOfChannel(nvr.getZeroChannel()));
        // A page past the last gives an empty list.
        assertTrue(pager.getChannelsInPage(2).isEmpty());

        pager.setGridSize(3, 3);
        // At 3x3, nine cells take all eight channels on one page.
        assertEquals(1, pager.getPageCount());
        assertEquals(8, pager.getChannelsInPage(0).size());

        pager.setDevice(null);
        // With no device there is still one page, and it holds nothing.
        assertEquals(1, pager.getPageCount());
        assertTrue(pager.getChannelsInPage(0).isEmpty());
    }

    @Test
    public void doubleTapOnTheZeroChannelOpensTheTappedChannelAndReturns() throws Exception {
        MainActivity main = LiveSteps.start().get();
        VideoGridPagerView pager = pager(main);
        waitPlaying(pager);
        // The zero channel shows the 8 channels in a 3 x 3 picture: its centre is channel 5.
        LiveSteps.doubleTap(pager, 0);
        Channel tapped = pager.getCurrentPageChannels().get(0);
        // The tapped channel has index 4, the fifth, labelled 5/8.
        assertEquals(4, tapped.getIndex());
        assertEquals("5/8", text(main, R.id.chanelcount));
        waitPlaying(pager);
        // A second double tap returns to the zero channel and its total label.
        LiveSteps.doubleTap(pager, 0);
        assertEquals(nvr.getZeroChannel(), pager.getCurrentPageChannels().get(0));
        assertEquals("Total 8 channels", text(main, R.id.chanelcount));
    }

    @Test
    public void aRecordingReportsEveryFileWhenTheFilesEndOneByOne() throws Exception {
        MainActivity main = LiveSteps.start().get();
        VideoGridPagerView pager = pager(main);
        pickGrid(main, R.id.screen4);
        waitPlaying(pager);
        List<File> reported = new ArrayList<>();
        // startRecord returns true once recording has begun; the listener collects the files it
        // reports.
        assertTrue(pager.startRecord(Account.getInstance().getRecordDir(), reported::addAll));
        // The decoders end their files after stopRecord returns, one at a time.
        Field listener = PlaySDK.class.getDeclaredField("mRecordListener");
        Field path = PlaySDK.class.getDeclaredField("mRecordPath");
        listener.setAccessible(true);
        path.setAccessible(true);
        List<Runnable> ends = new ArrayList<>();
        for (Channel channel : pager.getCurrentPageChannels()) {
            PlaySDK player = TestSupport.decoder(channel);
            // Reading the listener and path and clearing the listener happen under the player's
            // lock, as one step.
            synchronized (player) {
                PlaySDK.OnRecordFileListener l = (PlaySDK.OnRecordFileListener) listener.get(player);
                String file = (String) path.get(player);
                ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
                ends.add(() -> l.onRecordFileEnd(player, file));
                // With the listener cleared the decoder cannot report the end itself; only the
                // held-back run does.
                listener.set(player, null);
            }
        }
        File[] files = Account.getInstance().getRecordDir().listFiles();
        // Every file must hold data before stopping, the same 8 * 1024 byte mark as the tools
        // test.
        TestSupport.waitFor(() -> Arrays.stream(files).allMatch(file -> file.length() > 8 * 1024), 5000);
        pager.stopRecord();
        // The ends come only after stopRecord has returned, one at a time with an idle after each.
        for (Runnable end : ends) {
            end.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // All four files must be reported even though they ended one by one after the stop.
        assertEquals(4, reported.size());
    }
}
