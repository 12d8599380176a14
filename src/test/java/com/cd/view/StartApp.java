/*
 * Launches the app once under Robolectric and saves a picture of the main screen it reaches.
 * Robolectric records the intent LoadingActivity starts instead of opening it, so that intent is
 * replayed into a new MainActivity. A loop then lets posted work run before the decor view is
 * drawn into a bitmap.
 */
package com.cd.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cd.view.activity.MainActivity;
import com.cd.view.activity.login.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way Android does, with Robolectric as the host: the application object is
 * created, the launcher LoadingActivity opens MainActivity, the main looper runs for a few
 * seconds, and a screenshot of the screen reached is written to target/start.png.
 * Run with `mvn -Pstart test`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Thirty rounds of 100 ms real sleep plus 100 ms of looper time give background threads
        // about three seconds to post their results to the main thread.
        for (int i = 0; i < 30; ++i) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View decor = main.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + main.getClass().getSimpleName() + ", screenshot " + file.getAbsolutePath());
    }
}
