package com.cd.view.activity.playback;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.device.Channel;
import com.cd.view.widget.TimeAxisView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackExploreTest {
    static void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void shot(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/pb-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void explore() throws Exception {
        TestSupport.addDevice("HB00000001", "admin", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_playback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainPlaybackFragment f = (MainPlaybackFragment) main.getFragmentManager().findFragmentByTag("playback");
        System.out.println("XX fragment visible " + f.isVisible() + " channel " + f.mChannel + " marks " + f.mIsHaveRecords
            + " dialog " + ShadowDialog.getLatestDialog());
        run(1500);
        System.out.println("XX after 1.5s marks " + f.mIsHaveRecords + " dialog showing " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            + " week " + Arrays.toString(f.mWeekView.getCurrentWeekDates()));
        shot(main.getWindow().getDecorView(), "tab");
        TimeAxisView axis = f.mTimeAxisView;
        System.out.println("XX axis channel " + axis.getChannel() + " time " + new java.util.Date(axis.getVideoTime()) + " w " + axis.getWidth() + " recs " + (axis.getChannel() == null ? null : axis.getChannel().findRecordFiles(axis.getVideoTime(), 0, false)));
        // drag left by 100 px
        long t0 = axis.getVideoTime();
        long now = SystemClock.uptimeMillis();
        int y = axis.getHeight() / 2;
        axis.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, y, 0));
        axis.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 520, y, 0));
        axis.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 560, y, 0));
        axis.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 560, y, 0));
        System.out.println("XX drag " + (axis.getVideoTime() - t0) / 1000 + " s, playing " + f.mVideoGridPagerView.isPlaying());
        run(300);
        System.out.println("XX 300ms playing " + f.mVideoGridPagerView.isPlaying());
        run(400);
        System.out.println("XX 700ms playing " + f.mVideoGridPagerView.isPlaying() + " state " + f.mChannel.getVideoState());
        run(3000);
        System.out.println("XX 3.7s state " + f.mChannel.getVideoState() + " ts " + new java.util.Date(f.mChannel.getVideoTimestamp()) + " axis " + new java.util.Date(axis.getVideoTime()));
        shot(main.getWindow().getDecorView(), "playing");
    }
}
