/*
 * Stand-in for the MPAndroidChart 2.x API, which no registry serves: only the members that the
 * history pages call. See README.md.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> mEntries;
    private float mBarSpace = 0.15f;

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries;
    }

    public List<BarEntry> getYVals() {
        return mEntries;
    }

    /** The gap between bars, as a percentage of a bar's slot. */
    public void setBarSpacePercent(float percent) {
        mBarSpace = percent / 100f;
    }

    public float getBarSpace() {
        return mBarSpace;
    }
}
