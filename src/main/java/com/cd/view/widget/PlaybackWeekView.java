/*
 * Draws a seven-day strip whose state is mWeekDates (the day starts of the shown week) and
 * mSelectedDate. setWeek rebuilds the week from any time. scrollToDate clamps to the allowed range
 * and tells the listener when the week changes, and the first week is reported at the first layout
 * after a listener exists. Taps go through the gesture detector to setSelectedDate, and flings go
 * to scrollToDate. Record marks are flags by index that setWeek clears, so they must be supplied
 * again after each week change.
 */
package com.cd.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cd.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One week (Sunday to Saturday) of days to pick a playback day from, between the earliest day
 * (one year back) and today. A tap selects a day; a horizontal swipe shows the previous or next
 * week. Days with recordings carry a mark below their number.
 */
public class PlaybackWeekView extends View {
    static final int DAY_COUNT = 7;
    static final int DEFAULT_HEIGHT_DP = 64;
    static final int COLOR_BACKGROUND = 0xff2B2B2B;
    static final int COLOR_TEXT = 0xffffffff;
    static final int COLOR_TEXT_DISABLED = 0xff666666;
    static final int COLOR_SELECTED = 0xff3CB8FF;
    static final int COLOR_RECORD_MARK = 0xffFF9800;

    public interface OnDateChangeListener {
        /**
         * A day was picked.
         *
         * @param date start of the day
         */
        void onSelectedDateChanged(long date);

        /**
         * Another week is shown.
         *
         * @param date the starts of its seven days
         */
        void onWeekChanged(long[] date);
    }

    OnDateChangeListener mListener = null;
    /**
     * The selected time need not be a day start; drawing and tapping compare its day start.
     */
    long mSelectedDate = System.currentTimeMillis();
    final long[] mWeekDates = new long[DAY_COUNT];
    /**
     * Indexed like mWeekDates; missing or null entries draw no mark.
     */
    final List<Boolean> mRecordMarks = new ArrayList<Boolean>();
    final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String[] mWeekdayNames;
    GestureDetector mGestureDetector;
    /**
     * Set once the first week has been reported and never cleared.
     */
    boolean mWeekReported;

    public PlaybackWeekView(Context context) {
        super(context);
        initView(context);
    }

    public PlaybackWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    void initView(Context context) {
        mWeekdayNames = context.getResources().getStringArray(R.array.widget_weekday_names);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The light text needs a dark ground when the layout gives none.
        if (getBackground() == null) {
            setBackgroundColor(COLOR_BACKGROUND);
        }
        mGestureDetector = new GestureDetector(context, new GestureListener());
        // Fills mWeekDates before any drawing without notifying, because no listener can be set
        // yet.
        setWeek(System.currentTimeMillis());
    }

    static long getDayStart(long time) {
        // Uses the default time zone and locale, like every date calculation in this view.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static long getWeekStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayStart(time));
        // Example: where the locale's week starts on Monday, setting Sunday from a Wednesday gives
        // the Sunday four days later, which the check below turns back.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Setting the weekday can land in the following week; step back then.
        if (calendar.getTimeInMillis() > time) {
            calendar.add(Calendar.DATE, -7);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * The earliest day that can be shown: one year before today, at its start.
     */
    public long getMinTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayStart(System.currentTimeMillis()));
        // Calendar keeps the day of month where it can; from 29 February the result is 28
        // February.
        calendar.add(Calendar.YEAR, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * The latest time that can be shown: the end of today.
     */
    public long getMaxTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayStart(System.currentTimeMillis()));
        calendar.add(Calendar.DATE, 1);
        // The 1 ms subtraction makes the range inclusive: the end is 23:59:59.999 today.
        return calendar.getTimeInMillis() - 1;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        mListener = listener;
    }

    public long getSelectedDate() {
        return mSelectedDate;
    }

    /**
     * Selects the day of the given time; with notify the listener hears of it.
     */
    public void setSelectedDate(long date, boolean notify) {
        // The time is stored as given and is not checked against the range or the shown week.
        mSelectedDate = date;
        invalidate();
        if (notify && mListener != null) {
            mListener.onSelectedDateChanged(date);
        }
    }

    /**
     * Shows the week of the given time (kept between the earliest and the latest day); the
     * listener hears when the week shown changes.
     */
    public void scrollToDate(long date) {
        // Clamping first means a request for a week before the earliest day shows the earliest
        // day's week.
        date = Math.max(getMinTime(), Math.min(getMaxTime(), date));
        long weekStart = getWeekStart(date);
        // Comparing week starts makes a call within the shown week a no-op, with no listener call.
        if (weekStart != mWeekDates[0]) {
            setWeek(date);
            if (mListener != null) {
                // The listener gets a copy, so it cannot change the shown dates.
                mListener.onWeekChanged(getCurrentWeekDates());
            }
        }
    }

    void setWeek(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getWeekStart(date));
        for (int i = 0; i < DAY_COUNT; ++i) {
            mWeekDates[i] = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, 1);
        }
        // Marks belong to one week, so they are dropped with it.
        mRecordMarks.clear();
        invalidate();
    }

    /**
     * The starts of the seven days shown, Sunday first.
     */
    public long[] getCurrentWeekDates() {
        return mWeekDates.clone();
    }

    /**
     * Marks the days of the shown week that have recordings, one flag a day, Sunday first.
     */
    public void setRecordIdentification(List<Boolean> isHaveRecordDates) {
        mRecordMarks.clear();
        if (isHaveRecordDates != null) {
            mRecordMarks.addAll(isHaveRecordDates);
        }
        invalidate();
    }

    boolean isDayEnabled(int i) {
        // A day is enabled if it overlaps the range from getMinTime() to getMaxTime(). The day
        // before the earliest day ends exactly at getMinTime(), so it fails the first test, and
        // any day after today starts past getMaxTime().
        return mWeekDates[i] + 24 * 60 * 60 * 1000L > getMinTime() && mWeekDates[i] <= getMaxTime();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The week first shown is reported once the view is laid out, as a week change is.
        if (!mWeekReported && mListener != null) {
            mWeekReported = true;
            mListener.onWeekChanged(getCurrentWeekDates());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a set height it takes DEFAULT_HEIGHT_DP.
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        // Width follows the parent's spec. resolveSize uses 64 dp unless the spec is exact or
        // smaller; at density 2 that is 128 px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Seven equal columns. Rows are placed in multiples of textSize, a quarter of the height:
        // with height 128 the text is 32, the weekday baseline is at 32, the day number at 83.2
        // and the record mark centre at 112.
        float cellWidth = width / (float) DAY_COUNT;
        float textSize = height / 4f;
        mPaint.setTextSize(textSize);
        // Compared by day start, so any time within the selected day highlights it.
        long selectedDay = getDayStart(mSelectedDate);
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < DAY_COUNT; ++i) {
            float x = getPaddingLeft() + cellWidth * i + cellWidth / 2;
            calendar.setTimeInMillis(mWeekDates[i]);
            int textColor = isDayEnabled(i) ? COLOR_TEXT : COLOR_TEXT_DISABLED;
            mPaint.setColor(textColor);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the names array needs seven entries,
            // Sunday first.
            canvas.drawText(mWeekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1], x, getPaddingTop() + textSize, mPaint);
            float dayY = getPaddingTop() + textSize * 2.6f;
            if (mWeekDates[i] == selectedDay) {
                mPaint.setColor(COLOR_SELECTED);
                // The circle is centred a third of a text height above the number's baseline. Its
                // radius is 0.9 times the smaller of half a column and the text height.
                canvas.drawCircle(x, dayY - textSize / 3, Math.min(cellWidth / 2, textSize) * 0.9f, mPaint);
                // On the highlight, the number is drawn in the normal text colour even if the day
                // is disabled.
                mPaint.setColor(COLOR_TEXT);
            }
            canvas.drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), x, dayY, mPaint);
            if (i < mRecordMarks.size() && Boolean.TRUE.equals(mRecordMarks.get(i))) {
                mPaint.setColor(COLOR_RECORD_MARK);
                canvas.drawCircle(x, getPaddingTop() + textSize * 3.5f, textSize / 6, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Always true, so the rest of each gesture keeps coming to this view and the detector sees
        // whole gestures.
        return true;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            if (width > 0) {
                // Example: no padding and width 700 give 100 px columns, so x 250 is column 2,
                // Tuesday. The cast truncates toward zero.
                int i = (int) ((e.getX() - getPaddingLeft()) / (width / (float) DAY_COUNT));
                if (i >= 0 && i < DAY_COUNT && isDayEnabled(i)
                        && mWeekDates[i] != getDayStart(mSelectedDate)) {
                    setSelectedDate(mWeekDates[i], true);
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly vertical flings are not handled here.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mWeekDates[0]);
                // A swipe to the left shows the next week.
                calendar.add(Calendar.DATE, velocityX < 0 ? 7 : -7);
                // Seven days from the shown Sunday is the neighbouring week's Sunday.
                long date = calendar.getTimeInMillis();
                // The earliest week starts before the earliest day; its last day still counts.
                if (velocityX > 0 && date < getMinTime()) {
                    date = getMinTime();
                }
                // A next week that would start after today is refused, so the last week shown is
                // today's.
                if (date <= getMaxTime()) {
                    scrollToDate(date);
                }
                return true;
            }
            return false;
        }
    }
}
