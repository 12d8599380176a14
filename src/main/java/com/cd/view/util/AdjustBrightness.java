/*
 * Reads and writes brightness on a 0 to 255 scale. It first looks for an Activity behind the
 * context to reach its window, and then falls back to, or also writes, the system setting.
 */
package com.cd.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen brightness, 0 to 255. A value set here applies to the window of the activity behind the
 * context, and to the system setting where the app may write it.
 */
public class AdjustBrightness {
    static final String TAG = AdjustBrightness.class.getSimpleName();
    static final int DEFAULT_BRIGHTNESS = 128;

    /**
     * Unwraps ContextWrapper layers until an Activity turns up; an application context yields
     * null, and then only the system setting is used.
     */
    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The window's brightness when one is set, otherwise the system setting.
     */
    public static int getSystemBrightness(Context context) {
        Activity activity = findActivity(context);
        if (activity != null) {
            float windowBrightness = activity.getWindow().getAttributes().screenBrightness;
            // A negative window value means the window sets no brightness of its own. Example: 0.5
            // gives round(127.5) = 128.
            if (windowBrightness >= 0f) {
                return Math.round(windowBrightness * 255f);
            }
        }
        // DEFAULT_BRIGHTNESS is returned when the setting cannot be found.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, DEFAULT_BRIGHTNESS);
    }

    public static void setSystemBrightness(Context context, int brightness) {
        // Out-of-range values are clamped: 300 becomes 255 and -5 becomes 0.
        brightness = Math.max(0, Math.min(255, brightness));
        Activity activity = findActivity(context);
        if (activity != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The window takes a value from 0 to 1, so 128 becomes about 0.502.
            lp.screenBrightness = brightness / 255f;
            window.setAttributes(lp);
        }
        // Writing the system setting needs the user's write-settings grant; without it only the
        // window changes.
        if (Settings.System.canWrite(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        } else {
            Log.i(TAG, "no permission to write the system brightness, the window's is set");
        }
    }
}
