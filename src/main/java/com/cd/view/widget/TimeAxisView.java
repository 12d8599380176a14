/*
 * Draws one day of a 24-hour ruler for a bound Channel: hour marks, a coloured bar for each record
 * file, and a thumb at the current play time. The play time is held in mPlayTime and changes in
 * two ways. A pool timer copies the channel's playback timestamp while a channel is bound and the
 * view is shown, and horizontal drags change it through the gesture detector's onScroll. Both go
 * through setVideoTime, which redraws and informs the listener. onDraw computes mMarkScale, which
 * onScroll needs, so dragging works only after a draw.
 */
package com.cd.view.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cd.view.R;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.RecordFileInfo;
import com.cd.view.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 24小时时间轴
 */
public class TimeAxisView extends View {
    /**
     * 日志标志
     */
    static final String TAG = TimeAxisView.class.getSimpleName();
    /**
     * 时间轴背景色
     */
    static final int TIME_AXIS_COLOR_BACKGROUND = 0xff666666;
    /**
     * 时间轴前景色
     */
    static final int TIME_AXIS_COLOR_FOREGROUND = 0xff3CB8FF;
    /**
     * 时间轴标识线颜色
     */
    static final int TIME_AXIS_COLOR_MARK = 0xff666666;
    /**
     * 时间轴文本颜色
     */
    static final int TIME_AXIS_COLOR_TEXT = 0xff929292;
    /**
     * 时间轴高度
     */
    static final float TIME_AXIS_HEIGHT = 6f;
    /**
     * 一个小时的毫秒时间长度
     */
    static final long TIME_AXIS_MARK_DURATION = 60 * 60 * 1000;
    /**
     * 时间轴刻度线数量(一天24小时)
     */
    static final int TIME_AXIS_MARK_COUNT = 24 + 1;
    /**
     * 时间轴左边距
     */
    static final float TIME_AXIS_MARK_LEFT_PADDING = 40;
    /**
     * 时间轴右边距
     */
    static final float TIME_AXIS_MARK_RIGHT_PADDING = 40;
    /**
     * 大刻度线之间的刻度间隔数量
     */
    static final int TIME_AXIS_PRIMARY_MARK_SPACE = 4;
    /**
     * 时间轴刻度线大刻度线高度
     */
    static final float TIME_AXIS_PRIMARY_MARK_HEIGHT = 12f;
    /**
     * 刻度线宽度
     */
    static final float TIME_AXIS_MARK_WIDTH = 3f;
    /**
     * 时间轴刻度线间隔
     */
    static final float TIME_AXIS_MARK_SPACE = 6f;
    /**
     * 时间轴刻度线小刻度线高度
     */
    static final float TIME_AXIS_SECONDARY_MARK_HEIGHT = TIME_AXIS_HEIGHT;
    /**
     * 时间轴文本大小
     */
    static final int TIME_AXIS_TEXT_SIZE = R.dimen.text_size_12;
    /**
     * 默认初始预览时间为<br/>
     * 当前时间 + INIT_TIME_OFFSET
     */
    static final long INIT_TIME_OFFSET = -5 * 60 * 1000L;
    /**
     * 默认同步时间轴间隔时间(毫秒)
     */
    static final int VIDEO_TIME_PERIOD = 500;
    /**
     * 绑定的通道
     */
    WeakReference<Channel> mRefChannel = new WeakReference<Channel>(null);
    /**
     * 时间轴回调监听器
     */
    TimeAxisListener mTimeAxisListener = null;
    /**
     * 视频播放时间轴同步定时器
     */
    ScheduledFuture<?> mVideoTimeFuture = null;
    /**
     * 当前播放时间
     */
    final Calendar mPlayTime = Calendar.getInstance();
    /**
     * 是否正在触摸
     */
    boolean mIsTouching = false;
    /**
     * 游标图标
     */
    Drawable mThumb;
    /**
     * 绘画
     */
    final Paint mPaint = new Paint();
    /**
     * Holds the sample label's bounds; only its height is used, for the text row.
     */
    final Rect mTextBounds = new Rect();
    /**
     * Reused by every onDraw for the clip, which is then shrunk by the padding.
     */
    final Rect mClipBounds = new Rect();
    /**
     * Shared drawing rectangle, reset before each shape: the axis bar, the marks, the record bars
     * and the thumb.
     */
    final RectF mRect = new RectF();

    /**
     * 时间标尺刻度, 1像素宽度所代表的毫秒
     */
    float mMarkScale = 0f;
    /**
     * 最早可拖到的时间, 0表示不限
     */
    long mMinRecordTime = 0L;
    /**
     * 手势监听
     */
    protected GestureDetector mGestureDetector;

    /**
     * 创建一个新的实例 TimeAxisView.
     *
     * @param context
     */
    public TimeAxisView(Context context) {
        super(context);
        // All three constructors run the same setup.
        this.initView(context);
    }

    /**
     * 创建一个新的实例 TimeAxisView.
     *
     * @param context
     * @param attrs
     */
    public TimeAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    /**
     * 创建一个新的实例 TimeAxisView.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    /**
     * 初始化控件
     *
     * @param context
     */
    void initView(Context context) {
        // Initial play position is five minutes before now, so the cursor starts just behind the
        // present.
        mPlayTime.setTimeInMillis(System.currentTimeMillis() + INIT_TIME_OFFSET);
        // The thumb's intrinsic size sets the height in onMeasure and its placement in onDraw, so
        // it is loaded before any measuring.
        mThumb = context.getResources().getDrawable(R.drawable.play_position);

        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // Marks, labels and bars share this one paint, and only its colour changes between shapes.
        mPaint.setTextSize(getContext().getResources().getDimension(R.dimen.text_size_12));
        // The sample label's height sets the text row in onMeasure and the label baseline in
        // onDraw.
        this.measureMarkTextBounds("88:88");
        // Scrolls go to the listener below, which turns them into time changes.
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    void measureMarkTextBounds(String measuredText) {
        // Null input keeps the previous bounds.
        if (measuredText != null) {
            mPaint.getTextBounds(measuredText, 0, measuredText.length() - 1, mTextBounds);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the bounds are measured again, with the paint's current text size; the dimension
        // read in initView is not loaded again.
        this.measureMarkTextBounds("88:88");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is half the thumb above the axis centre, half the axis, the tall mark, the gap
        // and the text row, plus 1 px for the int truncation. A 40 px thumb with 16 px text gives
        // 20 + 3 + 12 + 6 + 16 + 1 = 58 px plus padding.
        int requiredHeight = (int) (getPaddingTop()
                + (mThumb.getIntrinsicHeight() / 2)
                + TIME_AXIS_HEIGHT / 2
                + TIME_AXIS_PRIMARY_MARK_HEIGHT
                + TIME_AXIS_MARK_SPACE
                + mTextBounds.height()
                + getPaddingBottom() + 1);
        // EXACTLY keeps the parent's size. AT_MOST caps the required height at the limit, but
        // never below the suggested minimum. UNSPECIFIED takes the required height.
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                // Example: a 50 px limit with 58 px required gives 50, and a suggested minimum of
                // 60 would raise it to 60.
                int mostHeight = MeasureSpec.getSize(heightMeasureSpec);
                mostHeight = Math.min(mostHeight, requiredHeight);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(mostHeight,
                        getSuggestedMinimumHeight()), MeasureSpec.AT_MOST);
                break;
            case MeasureSpec.UNSPECIFIED:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(requiredHeight,
                        getSuggestedMinimumHeight()), MeasureSpec.UNSPECIFIED);
                break;
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A false result means the clip is empty, so there is nothing to draw.
        if (!canvas.getClipBounds(mClipBounds))
            return;
        // Padding is taken from the clip, so everything below is placed inside the padded area.
        mClipBounds.left += getPaddingLeft();
        mClipBounds.top += getPaddingTop();
        mClipBounds.right -= getPaddingRight();
        mClipBounds.bottom -= getPaddingBottom();
        if (mClipBounds.isEmpty())
            return;
        // 去除时间标尺两端空白
        float availableAxis = mClipBounds.width() - TIME_AXIS_MARK_LEFT_PADDING - TIME_AXIS_MARK_RIGHT_PADDING;
        // If the axis is too narrow for its 80 px of end padding, nothing is drawn and mMarkScale
        // keeps its last value. It stays 0 before the first draw, so scrolling moves nothing until
        // then.
        if (availableAxis <= 0f)
            return;
        // 时间轴均匀分割<br/>
        // 因此, 1小时表示的毫秒数很固定<br/>
        // 而1小时时间轴实际所占像素长度为markScale
        float markScale = availableAxis / (TIME_AXIS_MARK_COUNT - 1);
        // mMarkScale is milliseconds per pixel. 960 px of axis gives 40 px per hour, so 3600000 /
        // 40 = 90000 ms per pixel. The record bars, the cursor and onScroll all depend on it.
        mMarkScale = TIME_AXIS_MARK_DURATION / markScale;

        // 绘制时间轴背景
        mRect.set(mClipBounds);
        // The axis bar is vertically centred on the middle of the thumb.
        mRect.top += (mThumb.getIntrinsicHeight() / 2) - (TIME_AXIS_HEIGHT / 2);
        // Example: a 40 px thumb puts the 6 px bar from 17 to 23 px below the clip top.
        mRect.bottom = mRect.top + TIME_AXIS_HEIGHT;
        mPaint.setColor(TIME_AXIS_COLOR_BACKGROUND);
        // The grey bar runs the whole padded width, including both 40 px end margins.
        canvas.drawRect(mRect, mPaint);
        // 绘制时间轴刻度<br/>
        // 每小时一条刻度线, 每4小时一条大刻度线并带时间文本
        float markLeft = mRect.left + TIME_AXIS_MARK_LEFT_PADDING;
        // Marks hang from the bar's bottom edge.
        float markTop = mRect.bottom;
        // There are 25 marks for hours 0 to 24. Every fourth is tall and labelled, giving 00:00,
        // 04:00 … 24:00.
        for (int i = 0; i < TIME_AXIS_MARK_COUNT; i++) {
            // Each mark is 3 px wide and centred on its hour's x position.
            mRect.left = markLeft - TIME_AXIS_MARK_WIDTH / 2;
            mRect.right = mRect.left + TIME_AXIS_MARK_WIDTH;
            mRect.top = markTop;
            // Labels change the paint colour, so the mark colour is set again on every pass.
            mPaint.setColor(TIME_AXIS_COLOR_MARK);
            if (i % TIME_AXIS_PRIMARY_MARK_SPACE == 0) {
                // 大刻度线
                mRect.bottom = mRect.top + TIME_AXIS_PRIMARY_MARK_HEIGHT;
            } else {
                // 小刻度线
                mRect.bottom = mRect.top + TIME_AXIS_SECONDARY_MARK_HEIGHT;
            }
            canvas.drawRect(mRect, mPaint);
            if (i % TIME_AXIS_PRIMARY_MARK_SPACE == 0) {
                // 绘制时间文本
                String text = String.format(Locale.US, "%02d:00", i);
                mPaint.setColor(TIME_AXIS_COLOR_TEXT);
                // The label is centred on its mark, with its baseline one text height below the
                // gap under the tall mark.
                canvas.drawText(text, markLeft - mPaint.measureText(text) / 2,
                        markTop + TIME_AXIS_PRIMARY_MARK_HEIGHT + TIME_AXIS_MARK_SPACE + mTextBounds.height(), mPaint);
            }
            // Marks are markScale pixels apart: with 960 px of axis, hour 4 is 160 px to the right
            // of hour 0.
            markLeft += markScale;
        }
        // 绘制每日录像文件
        long currentTime = mPlayTime.getTimeInMillis();
        // The day is taken from the play time in the default time zone. Record bars and the cursor
        // are placed relative to its start.
        Calendar calendary = Calendar.getInstance();
        calendary.setTimeInMillis(currentTime);
        // 时、分、秒、毫秒都重设为0
        calendary.set(Calendar.HOUR_OF_DAY, 0);
        calendary.set(Calendar.MINUTE, 0);
        calendary.set(Calendar.SECOND, 0);
        calendary.set(Calendar.MILLISECOND, 0);
        long dayBeginTime = calendary.getTimeInMillis();
        calendary.add(Calendar.DATE, 1);
        // Adding a calendar day instead of 24 hours puts the end at the next midnight.
        long dayEndTime = calendary.getTimeInMillis();
        // 那么今天的录像时间区间为 [dayBeginTime,dayEndTime)
        Channel channel = mRefChannel.get();
        // The channel is read once per draw through the weak reference, and a collected channel
        // draws like no channel.
        if (channel != null) {
            // 获取今天的录像文件
            List<RecordFileInfo> files = channel.findRecordFiles(currentTime, 0L, false);
            // With no channel or a null list, only the axis and the cursor are drawn.
            if (files != null) {
                // The bars use the same vertical band as the grey bar and are drawn over it.
                mPaint.setColor(TIME_AXIS_COLOR_FOREGROUND);
                mRect.set(mClipBounds);
                mRect.top += (mThumb.getIntrinsicHeight() / 2) - (TIME_AXIS_HEIGHT / 2);
                mRect.bottom = mRect.top + TIME_AXIS_HEIGHT;
                // Example: at 90000 ms per pixel, a file from 01:30 to 03:00 starts 5400000 ms
                // into the day, so its bar runs from 60 px to 120 px past the left end margin.
                for (RecordFileInfo file : files) {
                    // Each file is clipped to the day. A file wholly before or after the day ends
                    // with right < left, so isEmpty skips it.
                    long startTime = Math.max(file.startTime, dayBeginTime);
                    mRect.left = mClipBounds.left + TIME_AXIS_MARK_LEFT_PADDING
                            + (startTime - dayBeginTime) / mMarkScale;
                    long endTime = Math.min(file.stopTime, dayEndTime);
                    mRect.right = mRect.left + (endTime - startTime) / mMarkScale;
                    // The bar never runs past the last mark.
                    mRect.right = Math.min(mRect.right, mClipBounds.right - TIME_AXIS_MARK_RIGHT_PADDING);
                    if (!mRect.isEmpty()) {
                        canvas.drawRect(mRect, mPaint);
                    }
                }
            }
        }
        // 绘制时间轴游标
        mRect.set(mClipBounds);
        // The thumb takes its full intrinsic height from the clip top, which is why the axis bar
        // is placed at half that height.
        mRect.bottom = mRect.top + mThumb.getIntrinsicHeight();
        // The thumb is centred on the play time's x position.
        mRect.left = mClipBounds.left + TIME_AXIS_MARK_LEFT_PADDING - mThumb.getIntrinsicWidth() / 2
                + (currentTime - dayBeginTime) / mMarkScale;
        // Example: play time 12:00 at 90000 ms per pixel is 480 px along the axis, so a 20 px wide
        // thumb's left edge is 40 + 480 - 10 = 510 px from the clip's left.
        mRect.right = mRect.left + mThumb.getIntrinsicWidth();
        mThumb.setBounds((int) mRect.left, (int) mRect.top,
                (int) mRect.right, (int) mRect.bottom);
        // The thumb is drawn last, over the bars.
        mThumb.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detaching view still has its parent and so counts as shown: the timer is cancelled
        // here, so it does not outlive the view. Attaching again shows the view and restarts it.
        if (mVideoTimeFuture != null) {
            mVideoTimeFuture.cancel(false);
            mVideoTimeFuture = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also runs when an ancestor's visibility changes, and isShown in onSetVideoTimeTimer
        // checks the whole chain of parents.
        this.onSetVideoTimeTimer();
    }

    /**
     * 创建/销毁同步视频时间的定时器
     */
    void onSetVideoTimeTimer() {
        // At most one timer exists, and only while a channel is bound and the view is shown.
        // Repeated calls are no-ops.
        if (mRefChannel.get() != null && isShown()) {
            // 注册定时器
            if (mVideoTimeFuture == null) {
                // Fixed delay with no initial wait: the first sync runs at once, then 500 ms after
                // each run ends.
                mVideoTimeFuture = Account.getTimerPool().scheduleWithFixedDelay(new VideoTimeTimer(), 0,
                        VIDEO_TIME_PERIOD, TimeUnit.MILLISECONDS);
                Log.i(TAG, "创建定时器" + mVideoTimeFuture);
            }
        } else {
            if (mVideoTimeFuture != null) {
                // 取消定时器
                Log.i(TAG, "取消定时器" + mVideoTimeFuture);
                // cancel(false) does not interrupt a running tick. A runnable already posted may
                // still run once, which is why onUpdateVideoTime re-checks the channel.
                mVideoTimeFuture.cancel(false);
                mVideoTimeFuture = null;
            }
        }
    }

    /**
     * 定时同步视频时间
     */
    class VideoTimeTimer implements Runnable {
        @Override
        public void run() {
            // The tick runs on a pool thread. View calls and mPlayTime are only touched after
            // posting to the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    VideoTimeTimer.this.onUpdateVideoTime();
                }
            });
        }

        void onUpdateVideoTime() {
            // The weak reference may have been cleared since the tick was posted; the tick then
            // does nothing.
            Channel channel = mRefChannel.get();
            // Syncing is skipped while touching, so playback time doesn't overwrite a drag in
            // progress.
            if (channel != null && !mIsTouching) {
                if (channel.isVideoPlaybacking()) {
                    // setVideoTime ignores non-positive and unchanged timestamps, so a stalled
                    // stream causes no redraw and no listener call.
                    setVideoTime(channel.getVideoTimestamp());
                } else {
                    // When not playing, a redraw still refreshes the record bars for the channel.
                    invalidate();
                }
            }
        }
    }

    /**
     * Callbacks from touches and timer ticks arrive on the UI thread: onUpdateVideoTime for each
     * accepted time change, and onBeginDrag and onEndGrag for each touch down and each up or
     * cancel.
     */
    public interface TimeAxisListener {
        /**
         * 时间轴拖动时间改变
         *
         * @param view       控件自身
         * @param videoTime
         */
        void onUpdateVideoTime(TimeAxisView view, long videoTime);

        /**
         * 用户开始拖动事件
         *
         * @param view
         */
        void onBeginDrag(TimeAxisView view);

        /**
         * 用户结束拖动事件
         *
         * @param view
         */
        void onEndGrag(TimeAxisView view);
    }

    /**
     * 设置时间轴监听事件器
     *
     * @param listener
     */
    public void setTimeAxisListener(TimeAxisListener listener) {
        this.mTimeAxisListener = listener;
        // A long-clickable view makes View.onTouchEvent return true for ACTION_DOWN. Without it, a
        // non-clickable view gets no MOVE events and dragging never scrolls.
        if (this.mTimeAxisListener != null && !isLongClickable()) {
            setLongClickable(true);
        }
    }

    /**
     * 设置视频通道
     *
     * @param channel
     */
    public void setChannel(Channel channel) {
        // The channel is compared by identity. Rebinding the same one does nothing.
        if (mRefChannel.get() != channel) {
            // Passing null unbinds the channel: the next draw shows no bars and
            // onSetVideoTimeTimer cancels the timer.
            mRefChannel = new WeakReference<Channel>(channel);
            invalidate();
            onSetVideoTimeTimer();
        }
    }

    /**
     * 获得视频通道
     *
     * @return 通道
     */
    public Channel getChannel() {
        // Null when no channel is bound or the channel has been collected.
        return mRefChannel.get();
    }

    /**
     * 设置当前视频时间
     *
     * @param videoTime
     */
    public void setVideoTime(long videoTime) {
        // Non-positive times are ignored. The listener fires for timer syncs as well as drags, but
        // not when the time is unchanged.
        if (videoTime > 0 && mPlayTime.getTimeInMillis() != videoTime) {
            // The new time can belong to another day, and onDraw then shows that day, since it
            // takes the day from the play time.
            mPlayTime.setTimeInMillis(videoTime);
            this.invalidate();
            if (this.mTimeAxisListener != null) {
                // The listener is called on the thread that called this method.
                mTimeAxisListener.onUpdateVideoTime(this, videoTime);
            }
        }
    }

    /**
     * 获得当前视频时间
     *
     * @return 当前时间
     */
    public long getVideoTime() {
        // Until the first sync or drag, this is five minutes before construction time.
        return mPlayTime.getTimeInMillis();
    }

    /**
     * 设置时间轴刻度类型. 只有0(整天), 即时间轴一直绘制的刻度, 所以无需改变
     *
     * @param scale
     */
    public void setTimeAxisScale(int scale) {
    }

    /**
     * 设置最早可拖到的时间
     *
     * @param minRecordTime
     */
    public void setMinRecordTime(long minRecordTime) {
        // Only drags in onScroll respect this limit; times passed to setVideoTime are not checked
        // against it.
        mMinRecordTime = minRecordTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first so onScroll runs during moves.
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While true, timer ticks leave the play time alone.
                mIsTouching = true;
                if (this.mTimeAxisListener != null) {
                    // Called on every down, even for a tap that never scrolls.
                    mTimeAxisListener.onBeginDrag(this);
                }
                break;
            }
            // Cancel is handled like up, so mIsTouching is always reset and syncing resumes.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mIsTouching = false;
                if (this.mTimeAxisListener != null) {
                    mTimeAxisListener.onEndGrag(this);
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 手势监听
     */
    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Each scroll step is added to the current play time, so the steps add up over the
            // drag.
            long currentTime = mPlayTime.getTimeInMillis();
            // Moving right makes distanceX negative, which moves time forward. 20 px right at
            // 90000 ms per pixel is +1800000 ms, or 30 minutes.
            long deltaTime = (long) (-distanceX * mMarkScale);

            long needTime = currentTime + deltaTime;
            Calendar calendary = Calendar.getInstance();
            calendary.setTimeInMillis(currentTime);
            // 时、分、秒、毫秒都重设为0
            calendary.set(Calendar.HOUR_OF_DAY, 0);
            calendary.set(Calendar.MINUTE, 0);
            calendary.set(Calendar.SECOND, 0);
            calendary.set(Calendar.MILLISECOND, 0);

            // Same day bounds as onDraw, but here the end is inclusive.
            long dayBeginTime = calendary.getTimeInMillis();
            calendary.add(Calendar.DATE, 1);
            // 当天区间为 [dayBeginTime, dayEndTime), 所以减1ms
            long dayEndTime = calendary.getTimeInMillis() - 1;
            // A drag cannot leave the displayed day.
            needTime = Math.min(Math.max(needTime, dayBeginTime), dayEndTime);
            // The cursor cannot move past the present.
            needTime = Math.min(needTime, System.currentTimeMillis());
            // Nor before the earliest time set.
            needTime = Math.max(needTime, mMinRecordTime);
            // Example: at 23:50 on a past day, a 30-minute drag forward stops at 23:59:59.999; on
            // today it stops at the present if that is earlier. An unchanged result fires no
            // listener.
            setVideoTime(needTime);
            Log.i(TAG, "onScroll distanceX=" + distanceX
                    + ", deltaTime=" + (deltaTime) / 1000f + "s");
            // The return value marks the scroll as handled, but onTouchEvent does not use the
            // detector's result.
            return true;
        }
    }
}
