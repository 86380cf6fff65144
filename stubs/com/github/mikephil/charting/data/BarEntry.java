/*
 * Stand-in for the MPAndroidChart 2.x API, which no registry serves: only the members that the
 * history pages call. See README.md.
 */
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float mVal;
    private final int mXIndex;

    public BarEntry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
