/*
 * Stand-in for the MPAndroidChart 2.x API, which no registry serves: only the members that the
 * history pages call. See README.md.
 */
package com.github.mikephil.charting.components;

public class AxisBase {
    boolean mDrawAxisLine = true;
    boolean mDrawGridLines = true;

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }
}
