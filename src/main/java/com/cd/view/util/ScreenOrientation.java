/*
 * Wraps an OrientationEventListener whose degree readings pass to onOrientationChanged. That
 * method maps each reading to one of four orientations, keeps the last one in mScreenOrientation
 * and calls the listener only when the orientation changes after the first reading. enable() and
 * disable() start and stop the sensor callbacks.
 */
package com.cd.view.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Follows the device's rotation from its sensor and reports each change of orientation as an
 * ActivityInfo.SCREEN_ORIENTATION_* value. The first reading after enable() only sets the
 * starting orientation, so a screen is not left the moment it starts listening.
 */
public class ScreenOrientation {
    static final String TAG = ScreenOrientation.class.getSimpleName();

    public interface OnScreenOrientationListener {
        void onScreenOrientation(int screenOrientation);
    }

    final OrientationEventListener mOrientationEventListener;
    OnScreenOrientationListener mListener = null;
    /**
     * UNSPECIFIED marks "no reading yet", which is how the first reading is told apart.
     */
    int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public ScreenOrientation(Context context) {
        mOrientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                ScreenOrientation.this.onOrientationChanged(orientation);
            }
        };
    }

    public void setScreenOrientationListener(OnScreenOrientationListener listener) {
        mListener = listener;
    }

    public void enable() {
        // The reset comes before enabling, so every enable() begins with a silent first reading
        // again.
        mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        mOrientationEventListener.enable();
    }

    public void disable() {
        // The listener and the last orientation are kept; only the sensor callbacks stop.
        mOrientationEventListener.disable();
    }

    void onOrientationChanged(int degrees) {
        // Lying flat gives no orientation.
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        int screenOrientation;
        // Each orientation owns a 90-degree band centred on 0, 90, 180 or 270. Example: 100
        // degrees gives reverse landscape and 300 gives landscape.
        if (degrees >= 315 || degrees < 45) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (degrees < 135) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (degrees < 225) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        // Only a change of band counts, so jitter inside one band never reaches the listener.
        if (screenOrientation != mScreenOrientation) {
            boolean first = mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            mScreenOrientation = screenOrientation;
            // The orientation is recorded even with no listener set, so a listener set later hears
            // only later changes.
            if (!first && mListener != null) {
                Log.i(TAG, "screen orientation " + screenOrientation);
                mListener.onScreenOrientation(screenOrientation);
            }
        }
    }
}
