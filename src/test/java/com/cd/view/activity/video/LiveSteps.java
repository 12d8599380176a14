/*
 * Collects the steps the live-view tests repeat on a Robolectric host: starting a screen, waiting
 * until a page plays, picking a grid from the popup menu, fake swipes and double taps, reading the
 * latest toast, and opening a second device connection. Every screen started here is added to
 * STARTED, and tearDown walks that list after each test so the screens a test started stop their
 * video before the next one runs. A test that destroys a screen itself must clear STARTED before
 * starting another. The main looper is idled after each step that posts work, so callers can
 * assert on its effects at once.
 */
package com.cd.view.activity.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.device.Channel;
import com.cd.view.widget.GridVideoView;
import com.cd.view.widget.VideoGridPagerView;
import com.hanbang.netsdk.BaseNetControl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Steps the live-view tests share: start, wait for playing, the grid menu, touches. */
final class LiveSteps {

    private LiveSteps() {
    }

    /**
     * Every controller that start has built since the last tearDown, in start order; it is static
     * and shared by all tests in the run, so it must be emptied after each test.
     */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();

    /** After each test: the screens it started stop their video. */
    static void tearDown() {
        for (ActivityController<?> controller : STARTED) {
            // A test may already have destroyed its own screen; those are skipped so each
            // controller goes through destroy only once.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        STARTED.clear();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        // Idling runs the work the screen posted while starting, so the caller sees it settled.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ActivityController<MainActivity> start() {
        return start(MainActivity.class, null);
    }

    static VideoGridPagerView pager(Activity activity) {
        return activity.findViewById(R.id.video_grid_pager_view);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until every channel of the current page shows its picture and its cover is gone. */
    static void waitPlaying(final VideoGridPagerView pager) throws InterruptedException {
        TestSupport.waitFor(() -> {
            List<Channel> channels = pager.getCurrentPageChannels();
            GridVideoView page = pager.getCurrentPageView();
            // An empty page, or one whose view is not built yet, counts as not playing, so the
            // wait keeps polling instead of passing on nothing.
            if (channels.isEmpty() || page == null) {
                return false;
            }
            for (int i = 0; i < channels.size(); ++i) {
                // Channel i of the page sits at row i / columns and column i % columns; with 3
                // columns, channel 5 is at row 1, column 2.
                View cell = page.getVideoView(i / page.getColumnCount(), i % page.getColumnCount());
                // Both must hold for every channel: its state has the bit masked by 4 set, and the
                // cell's video_cover is no longer visible.
                if ((channels.get(i).getVideoState() & 4) == 0 || cell.findViewById(R.id.video_cover).getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return true;
        }, 10000);
    }

    /** Opens the grid menu with the given bar button and picks a grid there. */
    static void pickGrid(Activity activity, int gridId) {
        // The bar button with id screen opens the grid popup; it must be clicked first so
        // getLatestPopupWindow returns that menu.
        activity.findViewById(R.id.screen).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(gridId).performClick();
        // The pick posts its layout work to the main looper; idling applies it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the pager one page on (dx < 0) or back (dx > 0). */
    static void swipe(final VideoGridPagerView pager, float fraction) throws InterruptedException {
        // The ViewPager is taken as the pager's first child.
        ViewPager viewPager = (ViewPager) pager.getChildAt(0);
        viewPager.beginFakeDrag();
        // The drag is a fraction of the pager's width: -0.6 on a 1000-pixel-wide pager drags 600
        // pixels towards the next page.
        viewPager.fakeDragBy(fraction * viewPager.getWidth());
        viewPager.endFakeDrag();
        // The page turns once the pager has scrolled there; the host draws no frames, so the
        // scroll steps that drawing would run are run here.
        TestSupport.waitFor(() -> {
            viewPager.computeScroll();
            // Done once the channels shown match the ones the pager assigns to its current page
            // index, meaning the page view has caught up with the turn.
            return pager.getCurrentPageChannels().equals(pager.getChannelsInPage(pager.getCurrentPage()));
        }, 5000);
    }

    /** Two taps 100 ms apart at the centre of the cell's picture. */
    static void doubleTap(VideoGridPagerView pager, int cell) {
        GridVideoView page = pager.getCurrentPageView();
        // Same row and column rule as waitPlaying; the touches go to the video_viewport inside the
        // cell.
        View surface = page.getVideoView(cell / page.getColumnCount(), cell % page.getColumnCount()).findViewById(R.id.video_viewport);
        float x = surface.getWidth() / 2f;
        float y = surface.getHeight() / 2f;
        // Each tap lasts 20 ms and the second press starts 100 ms after the first release, all
        // timed from uptimeMillis.
        long t = SystemClock.uptimeMillis();
        TestSupport.touch(surface, MotionEvent.ACTION_DOWN, x, y, t);
        TestSupport.touch(surface, MotionEvent.ACTION_UP, x, y, t + 20);
        TestSupport.touch(surface, MotionEvent.ACTION_DOWN, x, y, t + 120);
        TestSupport.touch(surface, MotionEvent.ACTION_UP, x, y, t + 140);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last toast the app showed (RealViewToast). */
    static String toast() {
        // The toast is read through its toast_text view inside the toast's own view, not through a
        // plain toast message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** A second connection to a simulated device, to read what the app sent it. */
    static BaseNetControl peer(String sn, String password) {
        // Logs in as admin apart from the app's own connection, so a test can ask the device what
        // the app changed.
        BaseNetControl net = new BaseNetControl();
        net.login(sn, "admin", password);
        return net;
    }
}
