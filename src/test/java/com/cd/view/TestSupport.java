/*
 * Static helpers that the Robolectric tests share. The account and device helpers go through
 * Account.getInstance(), a process-wide singleton, so state lasts across calls within a test.
 * waitFor is how tests let background work finish, and addDevice relies on it. decoder and
 * freshBroadcasts reach private fields by reflection, so they break if those field names change.
 */
package com.cd.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.hanbang.playsdk.PlaySDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: adding a simulated device through the account, and waiting for
 * work on the app's thread pools while the main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Adds a device as the add-device screen does, and waits until it is online. */
    public static Device addDevice(String sn, String user, String password) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Account.getInstance().addDeviceBySn(sn, user, password, new Account.AddDeviceCallback() {
            @Override
            public void onAddDevice(int error, String owner, Object tag) {
                // If this assertion fails, countDown is skipped, so the await below returns false
                // after five seconds and the test fails there.
                assertEquals(0, error);
                done.countDown();
            }
        }, null);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        final Device device = Account.getInstance().findDeviceBySn(sn);
        waitFor(() -> device.getConnectionState() == 1, 5000);
        return device;
    }

    /**
     * Drops the process-wide LocalBroadcastManager, so that receivers which screens of earlier
     * tests (never destroyed) left registered hear nothing of this test. Call it in @Before.
     */
    public static void freshBroadcasts() throws ReflectiveOperationException {
        // Clearing the static singleton field makes the next getInstance call build a new manager
        // with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper in real time until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is checked only before each wait, so a condition can turn true up to one 20
        // ms round after timeoutMs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the app's thread pools time to run. idleFor then runs what they
            // posted to the main looper, along with delayed messages due within 20 ms of looper
            // time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Dispatches one touch event to the view, as if the event started at time. */
    public static void touch(View view, int action, float x, float y, long time) {
        // Down time and event time are both set to time, with metaState 0. The event is recycled
        // after dispatch, so a view must not keep it.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The decoder behind the channel's current video, live or playback. */
    public static PlaySDK decoder(Channel channel) throws ReflectiveOperationException {
        Field current = Channel.class.getDeclaredField("mCurrentVideo");
        current.setAccessible(true);
        // This is null when the channel has no current video, and the lookup on the next line then
        // throws a NullPointerException.
        Object video = current.get(channel);
        // mPlayer is declared on the superclass of the video's runtime class, and getDeclaredField
        // never searches superclasses, so the lookup goes one level up by hand.
        Field player = video.getClass().getSuperclass().getDeclaredField("mPlayer");
        player.setAccessible(true);
        return (PlaySDK) player.get(video);
    }

    /** The start of the day dayOffset days from today, plus the given seconds. */
    public static long day(int dayOffset, int seconds) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Midnight is set before adding days; for example, day(-1, 3600) is one hour after
        // yesterday's local midnight.
        c.add(Calendar.DATE, dayOffset);
        // The 1000L makes the multiplication long, so a large seconds value cannot overflow int.
        return c.getTimeInMillis() + seconds * 1000L;
    }
}
