/*
 * Keeps one shared level popup. getInstance() swaps it out when the context changes, and each
 * setter updates the label and bar, then restarts the hide timer posted on the content view.
 * Nothing here shows the window; the caller does that, and it dismisses itself after HIDE_DELAY ms
 * without an update.
 */
package com.cd.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cd.view.R;

/**
 * The small window that shows the volume or brightness level while a swipe changes it. It hides
 * itself a moment after the last change. One window per context is kept.
 */
public class AdjustVolumeBrightnessPopupWindow extends PopupWindow {
    static final int MAX_PROGRESS = 100;
    static final int HIDE_DELAY = 1000;

    /**
     * The shared window; when it is asked for with a different context, it is dismissed and
     * replaced.
     */
    static AdjustVolumeBrightnessPopupWindow sInstance = null;

    final Context mContext;
    final TextView mLabel;
    final ProgressBar mProgressBar;
    final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public static AdjustVolumeBrightnessPopupWindow getInstance(Context context) {
        // Contexts are compared by identity, so only the very same object reuses the window.
        if (sInstance == null || sInstance.mContext != context) {
            if (sInstance != null) {
                sInstance.dismiss();
            }
            sInstance = new AdjustVolumeBrightnessPopupWindow(context);
        }
        return sInstance;
    }

    AdjustVolumeBrightnessPopupWindow(Context context) {
        // Inflated without a parent; the popup takes the size of its content.
        super(LayoutInflater.from(context).inflate(R.layout.widget_adjust_volume_brightness, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContext = context;
        View view = getContentView();
        mLabel = (TextView) view.findViewById(R.id.adjust_label);
        mProgressBar = (ProgressBar) view.findViewById(R.id.adjust_progress);
        mProgressBar.setMax(MAX_PROGRESS);
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public void setBrightnessProgress(int progress) {
        setProgress(R.string.widget_adjust_brightness, progress);
    }

    public void setVolumeProgress(int progress) {
        setProgress(R.string.widget_adjust_volume, progress);
    }

    void setProgress(int label, int progress) {
        mLabel.setText(label);
        // Clamped to 0..100, so 130 shows a full bar and -10 an empty one.
        mProgressBar.setProgress(Math.max(0, Math.min(MAX_PROGRESS, progress)));
        View view = getContentView();
        // The pending hide is removed first, so each change restarts the one-second countdown and
        // the window stays up while a swipe goes on.
        view.removeCallbacks(mHideRunnable);
        view.postDelayed(mHideRunnable, HIDE_DELAY);
    }
}
