/*
 * Tests TimeAxisView and TimePickerPopupWindow on their own, each hosted in a bare Activity. The
 * axis test records listener callbacks to check that repeated or zero times are ignored, and that
 * drags are clamped to the shown day, to the current time and to a minimum record time. A second
 * test reads the axis's timer field by reflection to show that removing the view cancels it. drag
 * is shared with PlaybackTabTest.
 */
package com.cd.view.activity.playback;

import static com.cd.view.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cd.view.TestSupport;
import com.cd.view.manager.device.Channel;
import com.cd.view.widget.TimeAxisView;
import com.cd.view.widget.TimePickerPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/** The public calls of the playback widgets: TimeAxisView and TimePickerPopupWindow. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackWidgetsTest {

    /**
     * Sends one DOWN, four evenly spaced MOVEs 20 ms apart ending at toX, and an UP at 100 ms, all
     * along the vertical middle. From 280 to 300, for example, the moves land at 285, 290, 295 and
     * 300.
     */
    static void drag(View v, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void theTimeAxisTakesTimesAndADragStaysInItsDayBeforeNowAndAfterTheMinimum() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimeAxisView axis = new TimeAxisView(activity);
        activity.setContentView(axis, new ViewGroup.LayoutParams(560, ViewGroup.LayoutParams.WRAP_CONTENT));
        axis.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width is fixed at 560 px and measured and laid out by hand, so the pixel-to-time
        // arithmetic below has a known width.
        axis.layout(0, 0, 560, axis.getMeasuredHeight());
        final List<Long> times = new ArrayList<>();
        final List<String> drags = new ArrayList<>();
        axis.setTimeAxisListener(new TimeAxisView.TimeAxisListener() {
            @Override
            public void onUpdateVideoTime(TimeAxisView view, long videoTime) {
                times.add(videoTime);
            }

            @Override
            public void onBeginDrag(TimeAxisView view) {
                drags.add("begin");
            }

            @Override
            public void onEndGrag(TimeAxisView view) {
                drags.add("end");
            }
        });
        long noon = day(-1, 12 * 3600);
        axis.setVideoTime(noon);
        axis.setVideoTime(noon);
        axis.setVideoTime(0);
        assertEquals(1, times.size());
        // Setting the same noon twice reports once, and 0 is ignored: the time stays at noon and
        // the listener gets no call.
        assertEquals(noon, axis.getVideoTime());
        axis.setTimeAxisScale(0);
        axis.draw(new Canvas(Bitmap.createBitmap(560, axis.getHeight(), Bitmap.Config.ARGB_8888)));

        drag(axis, 280, 300);   // 20 px of 480 for 24 h: an hour later
        assertEquals(noon + 3600000, axis.getVideoTime());
        // Each drag reports one begin and one end.
        assertEquals(List.of("begin", "end"), drags);
        drag(axis, 100, 550);
        // 450 px is 22.5 h at 20 px per hour, which from 13:00 would pass midnight. The time is
        // clamped to the day's last millisecond, day(0, 0) − 1.
        assertEquals(day(0, 0) - 1, axis.getVideoTime());
        axis.setMinRecordTime(day(-1, 6 * 3600));
        drag(axis, 550, 10);
        // A 540 px drag left is 27 h back, and it now stops at the minimum, 06:00 yesterday,
        // instead of midnight.
        assertEquals(day(-1, 6 * 3600), axis.getVideoTime());
        axis.setVideoTime(day(0, 0));
        drag(axis, 10, 550);
        // From today's midnight a 27 h drag right is clamped so it never passes the current time.
        assertTrue(axis.getVideoTime() <= System.currentTimeMillis());
    }

    @Test
    public void theAxisFollowsItsChannelWhileShownAndStopsWhenRemoved() throws Exception {
        Channel channel = TestSupport.addDevice("HB00000001", "admin", "123456").getChannel(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        TimeAxisView axis = new TimeAxisView(activity);
        parent.addView(axis);
        // Setting a channel starts a scheduled task, held in mVideoTimeFuture, that is still
        // running while the axis is attached.
        axis.setChannel(channel);
        Field timer = TimeAxisView.class.getDeclaredField("mVideoTimeFuture");
        timer.setAccessible(true);
        ScheduledFuture<?> future = (ScheduledFuture<?>) timer.get(axis);
        assertFalse(future.isCancelled());
        parent.removeView(axis);
        // Removing the axis from its parent cancels that task.
        assertTrue(future.isCancelled());
    }

    @Test
    public void theTimePickerWindowShowsA24HourPickerAndLeavesItsButtonsToTheCaller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimePickerPopupWindow window = new TimePickerPopupWindow(activity);
        assertTrue(window.mTimePicker.is24HourView());
        // The picker shows 24-hour time and blocks focus to its child views.
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, window.mTimePicker.getDescendantFocusability());
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        window.mOkBtn.performClick();
        window.mCancelBtn.performClick();
        // Neither button dismisses the window by default, so it stays shown after both clicks.
        assertTrue(window.isShowing());
        window.mCancelBtn.setOnClickListener(v -> window.dismiss());
        window.mCancelBtn.performClick();
        // A dismiss the caller sets on cancel is the only thing that closes it.
        assertTrue(!window.isShowing());
    }
}
