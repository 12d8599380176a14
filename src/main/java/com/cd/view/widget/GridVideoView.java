/*
 * Lays out SingleVideoView children in a grid of equal cells separated by the margins. setGridSize
 * adds or removes children so their count is always rows times columns. getVideoView maps row i,
 * column j to child index i * columns + j. onMeasure and onLayout both take the cell size from the
 * full size minus the margins, so a margin or size change needs only a new layout pass.
 */
package com.cd.view.widget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * One page of the video pager: rows x columns of SingleVideoView, with a margin between the
 * cells (xMargin between columns, yMargin between rows).
 */
public class GridVideoView extends ViewGroup {
    int mRowCount = 0;
    int mColumnCount = 0;
    int mXMargin = 0;
    int mYMargin = 0;

    public GridVideoView(Context context) {
        super(context);
    }

    public void setVideoViewMargin(int xMarginPixels, int yMarginPixels) {
        // Only a real change requests a new layout.
        if (mXMargin != xMarginPixels || mYMargin != yMarginPixels) {
            mXMargin = xMarginPixels;
            mYMargin = yMarginPixels;
            requestLayout();
        }
    }

    /**
     * Keeps rowCount x columnCount cells, reusing the cells it has.
     */
    public void setGridSize(int rowCount, int columnCount) {
        // Negative counts are stored as 0, and a zero in either count means no cells.
        mRowCount = Math.max(rowCount, 0);
        mColumnCount = Math.max(columnCount, 0);
        int count = mRowCount * mColumnCount;
        // Cells are reused by child index, so after a change in column count an existing cell can
        // end up in another row and column.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            addView(new SingleVideoView(getContext()));
        }
        requestLayout();
    }

    public int getRowCount() {
        return mRowCount;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * The cell in row i, column j, or null outside the grid.
     */
    public SingleVideoView getVideoView(int i, int j) {
        if (i < 0 || i >= mRowCount || j < 0 || j >= mColumnCount) {
            return null;
        }
        // Row-major order: in a 2 x 3 grid, cell (1, 2) is child 5.
        return (SingleVideoView) getChildAt(i * mColumnCount + j);
    }

    int getCellWidth(int width) {
        // Callers must ensure mColumnCount > 0. Example: width 1000, 3 columns, margin 10 gives
        // (1000 - 20) / 3 = 326, which leaves 2 px unused at the right.
        return Math.max(0, (width - (mColumnCount - 1) * mXMargin) / mColumnCount);
    }

    int getCellHeight(int height) {
        // Same sum as the width, with rows and yMargin; callers must ensure mRowCount > 0.
        return Math.max(0, (height - (mRowCount - 1) * mYMargin) / mRowCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // With no cells the children are not measured, and the cell getters are never divided by
        // zero.
        if (mRowCount > 0 && mColumnCount > 0) {
            int cellWidth = MeasureSpec.makeMeasureSpec(getCellWidth(width), MeasureSpec.EXACTLY);
            int cellHeight = MeasureSpec.makeMeasureSpec(getCellHeight(height), MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).measure(cellWidth, cellHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mRowCount <= 0 || mColumnCount <= 0) {
            return;
        }
        int cellWidth = getCellWidth(r - l);
        int cellHeight = getCellHeight(b - t);
        for (int i = 0; i < mRowCount; ++i) {
            for (int j = 0; j < mColumnCount; ++j) {
                SingleVideoView view = getVideoView(i, j);
                // Cells are placed from the view's top-left. With cell width 326 and margin 10,
                // column 2 starts at x 672.
                int left = j * (cellWidth + mXMargin);
                int top = i * (cellHeight + mYMargin);
                view.layout(left, top, left + cellWidth, top + cellHeight);
            }
        }
    }
}
