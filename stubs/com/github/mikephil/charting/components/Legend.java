/*
 * Stand-in for the MPAndroidChart 2.x API, which no registry serves: only the members that the
 * history pages call. See README.md.
 */
package com.github.mikephil.charting.components;

public class Legend {
    /** The stand-in draws no legend. */
    public void setEnabled(boolean enabled) {
    }
}
