/*
 * Turns touches on the video surface into picture-level gestures. onTouchEvent feeds a
 * ScaleGestureDetector (only when pinch is on) and a GestureDetector, whose inner listeners change
 * mCurrentRect and call the OnGestureChangeListener. resetDisplayRect() recomputes the unzoomed
 * rectangle whenever the view size, video size or scale type changes. clampCurrentRect() keeps
 * every pinch or drag between 1x and MAX_SCALE with no gap inside the original rectangle.
 * SimpleOnGestureChangeListener lets a caller override only the callbacks it needs.
 */
package com.cd.view.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.hanbang.playsdk.PlaySurfaceView;

/**
 * The surface the player draws on, with the touch gestures of the video picture.
 * <p>
 * It keeps the rectangle that the picture fills in view coordinates ("current"). At rest that is
 * the original display rectangle (the whole view for FIT_XY, the picture's aspect centred for
 * FIT_CENTER); pinch zoom and drag change it. Each enabled gesture is reported to the listener
 * with a copy of the current rectangle. Bits of the enable flag:
 * 0x01 pinch zoom, 0x02 scroll reported, 0x04 drag of a zoomed picture, 0x10 single tap,
 * 0x20 double tap (also ends a zoom when 0x01 is on), 0x40 long press, 0x80 down.
 */
public class GesturePlaySurfaceView extends PlaySurfaceView {
    static final int GESTURE_SCALE = 0x01;
    static final int GESTURE_SCROLL = 0x02;
    static final int GESTURE_DRAG = 0x04;
    static final int GESTURE_SINGLE_TAP = 0x10;
    static final int GESTURE_DOUBLE_TAP = 0x20;
    static final int GESTURE_LONG_PRESS = 0x40;
    static final int GESTURE_DOWN = 0x80;
    /**
     * The most a picture can be zoomed.
     */
    static final float MAX_SCALE = 4f;

    public enum GestureScaleType {
        FIT_CENTER, FIT_XY
    }

    public interface OnGestureChangeListener {
        void onImageDown(GesturePlaySurfaceView view, RectF current, MotionEvent e);

        void onImageSingleTapConfirmed(GesturePlaySurfaceView view, RectF current, MotionEvent e);

        void onImageDoubleTap(GesturePlaySurfaceView view, RectF current, MotionEvent e);

        void onImageLongPress(GesturePlaySurfaceView view, RectF current, MotionEvent e);

        void onImageScroll(GesturePlaySurfaceView view, RectF current, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }

    public static class SimpleOnGestureChangeListener implements OnGestureChangeListener {
        @Override
        public void onImageDown(GesturePlaySurfaceView view, RectF current, MotionEvent e) {
        }

        @Override
        public void onImageSingleTapConfirmed(GesturePlaySurfaceView view, RectF current, MotionEvent e) {
        }

        @Override
        public void onImageDoubleTap(GesturePlaySurfaceView view, RectF current, MotionEvent e) {
        }

        @Override
        public void onImageLongPress(GesturePlaySurfaceView view, RectF current, MotionEvent e) {
        }

        @Override
        public void onImageScroll(GesturePlaySurfaceView view, RectF current, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        }
    }

    /**
     * Either scale type gives an empty rectangle until both the video and the view have a non-zero
     * size.
     */
    GestureScaleType mScaleType = GestureScaleType.FIT_XY;
    int mVideoWidth = 0;
    int mVideoHeight = 0;
    /**
     * 0 turns all gesture handling off and leaves touches to PlaySurfaceView.
     */
    int mEnableGestureFlag = 0;
    OnGestureChangeListener mListener = null;
    /**
     * mOriginalRect changes only in resetDisplayRect(), which also resets mCurrentRect to it;
     * pinch, drag and double tap then move mCurrentRect.
     */
    final RectF mOriginalRect = new RectF();
    final RectF mCurrentRect = new RectF();
    /**
     * A copy of the last down event, owned here and recycled when replaced; it stands in when
     * onScroll gets no first event.
     */
    MotionEvent mDownEvent = null;
    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleGestureDetector;

    public GesturePlaySurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public GesturePlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    void initView(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setGestureScaleType(GestureScaleType scaleType) {
        if (mScaleType != scaleType) {
            mScaleType = scaleType;
            // Changing the type also drops any zoom.
            resetDisplayRect();
        }
    }

    public void setEnableGestureFlag(int flag) {
        // Takes effect on the next touch event; the current zoom is kept.
        mEnableGestureFlag = flag;
    }

    public void setOnGestureChangeListener(OnGestureChangeListener listener) {
        mListener = listener;
    }

    /**
     * The picture size; 0 x 0 when no picture is shown, which leaves the rectangles empty.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Resets only on a real change, so repeated calls with the same size keep the zoom.
        if (mVideoWidth != videoWidth || mVideoHeight != videoHeight) {
            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
            resetDisplayRect();
        }
    }

    /**
     * The rectangle the picture fills when not zoomed (a copy).
     */
    public RectF getOriginalDisplayRect() {
        return new RectF(mOriginalRect);
    }

    /**
     * True when the two rectangles differ on each edge by at most 1% of the second one's size
     * (and at least 1 px).
     */
    public static boolean approximatesRectF(RectF r1, RectF r2) {
        if (r1 == null || r2 == null) {
            return false;
        }
        // Example: an r2 1000 px wide allows 10 px on the left and right edges, and an r2 50 px
        // tall still allows 1 px on top and bottom.
        float dx = Math.max(1f, Math.abs(r2.width()) * 0.01f);
        float dy = Math.max(1f, Math.abs(r2.height()) * 0.01f);
        return Math.abs(r1.left - r2.left) <= dx && Math.abs(r1.right - r2.right) <= dx
                && Math.abs(r1.top - r2.top) <= dy && Math.abs(r1.bottom - r2.bottom) <= dy;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize drops the zoom, because the old rectangle is in the old view coordinates.
        resetDisplayRect();
    }

    void resetDisplayRect() {
        int width = getWidth();
        int height = getHeight();
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || width <= 0 || height <= 0) {
            mOriginalRect.setEmpty();
        } else if (mScaleType == GestureScaleType.FIT_CENTER) {
            // FIT_CENTER example: a 1080 x 1920 view and a 1920 x 1080 video give scale 0.5625, a
            // 1080 x 607.5 picture and the rectangle (0, 656.25, 1080, 1263.75).
            float scale = Math.min((float) width / mVideoWidth, (float) height / mVideoHeight);
            float w = mVideoWidth * scale;
            float h = mVideoHeight * scale;
            mOriginalRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        } else {
            mOriginalRect.set(0, 0, width, height);
        }
        // Every reset also ends any zoom.
        mCurrentRect.set(mOriginalRect);
    }

    boolean isEnabled(int gesture) {
        return (mEnableGestureFlag & gesture) != 0;
    }

    boolean isZoomed() {
        // Near-equal counts as not zoomed, so float drift after pinching back does not keep the
        // parent locked out; an empty rectangle is never zoomed.
        return !mCurrentRect.isEmpty() && !approximatesRectF(mCurrentRect, mOriginalRect);
    }

    /**
     * Keeps the zoomed picture between 1x and MAX_SCALE and covering the original rectangle.
     */
    void clampCurrentRect() {
        if (mOriginalRect.isEmpty()) {
            mCurrentRect.setEmpty();
            return;
        }
        // The scale comes from the widths only; pinching scales both axes by the same factor, so
        // the height follows.
        float scale = mCurrentRect.width() / mOriginalRect.width();
        if (scale <= 1f) {
            // Zooming out past the original snaps back to it exactly.
            mCurrentRect.set(mOriginalRect);
            return;
        }
        if (scale > MAX_SCALE) {
            // Above MAX_SCALE, the rectangle is rebuilt at MAX_SCALE around its own centre.
            float cx = mCurrentRect.centerX();
            float cy = mCurrentRect.centerY();
            float w = mOriginalRect.width() * MAX_SCALE / 2;
            float h = mOriginalRect.height() * MAX_SCALE / 2;
            mCurrentRect.set(cx - w, cy - h, cx + w, cy + h);
        }
        float dx = 0f;
        // An edge that has moved inside the original is pulled back out. Example: with the
        // original at 0..1000, a current rectangle at 100..2100 shifts by -100 to 0..2000. With
        // the scale above 1, only one side per axis can leave a gap.
        if (mCurrentRect.left > mOriginalRect.left) {
            dx = mOriginalRect.left - mCurrentRect.left;
        } else if (mCurrentRect.right < mOriginalRect.right) {
            dx = mOriginalRect.right - mCurrentRect.right;
        }
        float dy = 0f;
        if (mCurrentRect.top > mOriginalRect.top) {
            dy = mOriginalRect.top - mCurrentRect.top;
        } else if (mCurrentRect.bottom < mOriginalRect.bottom) {
            dy = mOriginalRect.bottom - mCurrentRect.bottom;
        }
        mCurrentRect.offset(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEnableGestureFlag == 0) {
            return super.onTouchEvent(event);
        }
        // The scale detector sees each event first, so isInProgress() is up to date when onScroll
        // checks it.
        if (isEnabled(GESTURE_SCALE)) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        // Always consumes, so the view keeps receiving the rest of each gesture.
        return true;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (mDownEvent != null) {
                // The old copy is recycled before a new one is taken, so only one copy is held.
                mDownEvent.recycle();
            }
            mDownEvent = MotionEvent.obtain(e);
            // A zoomed picture keeps the drag, so the pager around it does not turn the page.
            ViewParent parent = getParent();
            if (parent != null) {
                // When not zoomed, false is passed, so the parent may take the drag again.
                parent.requestDisallowInterceptTouchEvent(isZoomed());
            }
            if (isEnabled(GESTURE_DOWN) && mListener != null) {
                mListener.onImageDown(GesturePlaySurfaceView.this, new RectF(mCurrentRect), e);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isEnabled(GESTURE_SINGLE_TAP) && mListener != null) {
                mListener.onImageSingleTapConfirmed(GesturePlaySurfaceView.this, new RectF(mCurrentRect), e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isEnabled(GESTURE_DOUBLE_TAP)) {
                // The listener sees the rectangle as it was when tapped, before a zoom ends.
                RectF current = new RectF(mCurrentRect);
                // The reset happens only when pinch zoom is on; with 0x01 off, a double tap only
                // reports.
                if (isEnabled(GESTURE_SCALE) && isZoomed()) {
                    mCurrentRect.set(mOriginalRect);
                }
                if (mListener != null) {
                    mListener.onImageDoubleTap(GesturePlaySurfaceView.this, current, e);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isEnabled(GESTURE_LONG_PRESS) && mListener != null) {
                mListener.onImageLongPress(GesturePlaySurfaceView.this, new RectF(mCurrentRect), e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 can be null; the stored down event then stands in, and with neither the scroll is
            // ignored.
            MotionEvent down = e1 != null ? e1 : mDownEvent;
            if (down == null) {
                return false;
            }
            // Drag moves the picture only while zoomed and not during a pinch. The distances are
            // the previous position minus the current one, hence the negation, and the clamp keeps
            // the original rectangle covered.
            if (isEnabled(GESTURE_DRAG) && isZoomed() && !mScaleGestureDetector.isInProgress()) {
                mCurrentRect.offset(-distanceX, -distanceY);
                clampCurrentRect();
            }
            if (isEnabled(GESTURE_SCROLL) && mListener != null) {
                // The listener gets the rectangle as it is after the drag.
                mListener.onImageScroll(GesturePlaySurfaceView.this, new RectF(mCurrentRect), down, e2, distanceX, distanceY);
            }
            return true;
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // With no picture or no layout, there is nothing to scale.
            if (mCurrentRect.isEmpty()) {
                return false;
            }
            float factor = detector.getScaleFactor();
            float fx = detector.getFocusX();
            float fy = detector.getFocusY();
            // Each edge is scaled about the focus point, so the spot under the fingers stays put.
            // Example: with focus x at 500 and factor 1.1, left 0 becomes -50 and right 1000
            // becomes 1050.
            mCurrentRect.set(fx + (mCurrentRect.left - fx) * factor, fy + (mCurrentRect.top - fy) * factor,
                    fx + (mCurrentRect.right - fx) * factor, fy + (mCurrentRect.bottom - fy) * factor);
            clampCurrentRect();
            ViewParent parent = getParent();
            if (parent != null) {
                // During a pinch, the parent must not take over the touch stream.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
    }
}
