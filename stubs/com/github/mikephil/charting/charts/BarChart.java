/*
 * Stand-in for the MPAndroidChart 2.x API, which no registry serves: a bar chart that draws one
 * bar per entry against the x labels it was given, with only the members that the history pages
 * call. See README.md.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Draws the chart itself on a Canvas: the tallest bar fills the plot and every other bar is scaled
 * to it, with up to four grid lines, the x labels and the description text, but with no legend,
 * touch handling or animation.
 */
public class BarChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private String mDescription = "";
    private int mMaxVisibleValueCount = 100;
    private boolean mDrawGridBackground = true;
    private boolean mDrawBarShadow;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /** Values are written on the bars only while there are no more entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleValueCount = count;
    }

    /**
     * Ignored in this stub, unlike MPAndroidChart, where it lets a pinch zoom both axes at once.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    /**
     * Only redraws at once in this stub, whereas MPAndroidChart animates the bars over the given
     * milliseconds.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float text = 12 * density;
        mPaint.setTextSize(text);
        mPaint.setColor(Color.DKGRAY);
        if (mData == null || mData.getDataSets().isEmpty()) {
            canvas.drawText("No chart data", text, getHeight() / 2f, mPaint);
            return;
        }
        List<String> labels = mData.getXVals();
        // Only the first data set is drawn here, whereas MPAndroidChart draws every set in the
        // data.
        BarDataSet set = mData.getDataSets().get(0);
        float max = 0;
        for (BarEntry entry : set.getYVals()) {
            max = Math.max(max, entry.getVal());
        }
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float left = 2 * text, right = getWidth() - text;
        float top = bottom ? text : 2 * text;
        float base = getHeight() - (bottom ? 2 * text : text);
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, base, mPaint);
        }
        mPaint.setColor(Color.LTGRAY);
        for (int i = 1; mAxisLeft.isDrawGridLinesEnabled() && i <= 4; i++) {
            float y = base - (base - top) * i / 4;
            canvas.drawLine(left, y, right, y, mPaint);
        }
        mPaint.setColor(Color.DKGRAY);
        if (mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, base, right, base, mPaint);
        }
        if (mAxisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, top, left, base, mPaint);
        }
        canvas.drawText(String.valueOf((int) max), 0, top + text, mPaint);
        float slot = (right - left) / Math.max(1, labels.size());
        float gap = slot * set.getBarSpace() / 2;
        boolean values = mData.isDrawValuesEnabled() && set.getYVals().size() <= mMaxVisibleValueCount;
        mPaint.setTextSize(mData.getValueTextSize() * density);
        for (BarEntry entry : set.getYVals()) {
            float x = left + entry.getXIndex() * slot;
            float height = max == 0 ? 0 : (base - top) * entry.getVal() / max;
            if (mDrawBarShadow) {
                mPaint.setColor(Color.rgb(215, 215, 215));
                canvas.drawRect(x + gap, top, x + slot - gap, base, mPaint);
            }
            mPaint.setColor(Color.rgb(21, 101, 192));
            canvas.drawRect(x + gap, base - height, x + slot - gap, base, mPaint);
            if (values) {
                canvas.drawText(String.valueOf((int) entry.getVal()), x + gap, base - height - 2, mPaint);
            }
        }
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(text);
        for (int i = 0; i < labels.size(); i += mXAxis.getLabelsToSkip() + 1) {
            canvas.drawText(labels.get(i), left + i * slot, bottom ? base + text : top - text / 2, mPaint);
        }
        canvas.drawText(mDescription, right - mPaint.measureText(mDescription), getHeight() - 2, mPaint);
    }
}
