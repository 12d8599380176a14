/*
 * Draws a track with four stop dots and a larger thumb, all placed by getStopPosition(). Touches
 * map to the nearest stop through getNearestIndex(): while the finger is down the thumb previews
 * that stop in mTouchIndex, and on release the stop becomes mSelectedIndex, with the listener told
 * only on a change. Orientation and sizes are derived from the current width and height on every
 * call.
 */
package com.cd.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with four stops for the video definition (index 0 to 3). It lies along its longer
 * side: left to right, or bottom to top when it is taller than wide. Touching or dragging moves
 * the thumb to the nearest stop; on release a changed index is reported.
 */
public class DefinitionView extends View {
    static final int STOP_COUNT = 4;
    static final int DEFAULT_LENGTH_DP = 200;
    static final int DEFAULT_THICKNESS_DP = 32;
    static final int COLOR_TRACK = 0xff666666;
    static final int COLOR_STOP = 0xff929292;
    static final int COLOR_THUMB = 0xff3CB8FF;

    public interface onSelectedListener {
        void onSelected(int index);
    }

    onSelectedListener mListener = null;
    /**
     * mSelectedIndex is the confirmed stop; mTouchIndex is the stop under the finger during a
     * touch, -1 otherwise, and is drawn in place of the selection.
     */
    int mSelectedIndex = 0;
    int mTouchIndex = -1;
    final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DefinitionView(Context context) {
        super(context);
    }

    public DefinitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setonSelectedListener(onSelectedListener listener) {
        mListener = listener;
    }

    public void setSelectedIndex(int index) {
        // Clamped, so 7 selects stop 3. Setting the index from code never calls the listener.
        mSelectedIndex = Math.max(0, Math.min(STOP_COUNT - 1, index));
        invalidate();
    }

    boolean isVertical() {
        return getHeight() > getWidth();
    }

    float getRadius() {
        // A quarter of the thickness: the radius of an unselected dot, with the thumb drawn at
        // twice this.
        return Math.min(getWidth(), getHeight()) / 4f;
    }

    /**
     * Centre of a stop along the slider.
     */
    float getStopPosition(int index) {
        // Stops keep a margin of the thumb radius at each end, so the thumb fits inside the view.
        // Example: 400 x 80 gives radius 40, length 320 and stops at 40, 146.7, 253.3 and 360;
        // when vertical, index 0 is at the bottom.
        float radius = getRadius() * 2;
        if (isVertical()) {
            float length = getHeight() - 2 * radius;
            return getHeight() - radius - length * index / (STOP_COUNT - 1);
        }
        float length = getWidth() - 2 * radius;
        return radius + length * index / (STOP_COUNT - 1);
    }

    int getNearestIndex(MotionEvent event) {
        float position = isVertical() ? event.getY() : event.getX();
        int nearest = 0;
        for (int i = 1; i < STOP_COUNT; ++i) {
            // The strict comparison keeps the lower index on a tie.
            if (Math.abs(getStopPosition(i) - position) < Math.abs(getStopPosition(nearest) - position)) {
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a set size it takes DEFAULT_LENGTH_DP x DEFAULT_THICKNESS_DP.
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps an exact size from the parent and caps the default at an at-most
        // limit.
        setMeasuredDimension(resolveSize((int) (DEFAULT_LENGTH_DP * density), widthMeasureSpec),
                resolveSize((int) (DEFAULT_THICKNESS_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The size is 0 before layout, and then nothing is drawn.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float radius = getRadius();
        float centre = (isVertical() ? getWidth() : getHeight()) / 2f;
        float first = getStopPosition(0);
        float last = getStopPosition(STOP_COUNT - 1);
        mPaint.setColor(COLOR_TRACK);
        // The track is half a dot radius thick.
        mPaint.setStrokeWidth(radius / 2);
        if (isVertical()) {
            canvas.drawLine(centre, first, centre, last, mPaint);
        } else {
            canvas.drawLine(first, centre, last, centre, mPaint);
        }
        int shown = mTouchIndex >= 0 ? mTouchIndex : mSelectedIndex;
        for (int i = 0; i < STOP_COUNT; ++i) {
            float position = getStopPosition(i);
            mPaint.setColor(i == shown ? COLOR_THUMB : COLOR_STOP);
            float r = i == shown ? radius * 2 : radius;
            if (isVertical()) {
                canvas.drawCircle(centre, position, r, mPaint);
            } else {
                canvas.drawCircle(position, centre, r, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the rest of the gesture coming after ACTION_DOWN.
        super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mTouchIndex = getNearestIndex(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int index = getNearestIndex(event);
                mTouchIndex = -1;
                // Releasing on the current stop only redraws to drop the preview.
                if (index != mSelectedIndex) {
                    setSelectedIndex(index);
                    if (mListener != null) {
                        mListener.onSelected(index);
                    }
                } else {
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the preview and keeps the selection.
                mTouchIndex = -1;
                invalidate();
                break;
        }
        return true;
    }
}
