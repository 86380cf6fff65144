/*
 * Stand-in for the MPAndroidChart 2.x API, which no registry serves: only the members that the
 * history pages call. See README.md.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {
    private final List<String> mXVals;
    private final List<BarDataSet> mDataSets;
    private float mValueTextSize = 10f;
    private boolean mDrawValues = true;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
