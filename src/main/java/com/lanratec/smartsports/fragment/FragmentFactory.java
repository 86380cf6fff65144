/*
 * Turns a screen tag string into a new fragment instance; the public constants are the tags it
 * recognizes.
 */
package com.lanratec.smartsports.fragment;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.lanratec.smartsports.fragment.history.AllHistoryFragment;
import com.lanratec.smartsports.fragment.history.MonthHistoryFragment;
import com.lanratec.smartsports.fragment.history.TodayHistoryFragment;

public class FragmentFactory {
    public static final String TAG = FragmentFactory.class.getSimpleName();
    public static final String FRAGMENT_CONNECT = "connect";
    public static final String FRAGMENT_SPORT = "sport";
    public static final String FRAGMENT_PERSONAL = "personal";
    public static final String FRAGMENT_HISTORY = "history";
    public static final String FRAGMENT_CARDMUSIC = "cardmusic";
    public static final String FRAGMENT_UNIT = "unit";

    //History Fragment Tag
    public static final String FRAGMENT_HISTORY_TODAY = "history_today";
    public static final String FRAGMENT_HISTORY_MONTH = "history_month";
    public static final String FRAGMENT_HISTORY_ALL = "history_all";

    /**
     * Each call builds a fresh instance, for example history_today gives a TodayHistoryFragment.
     * Comparisons call tag.equals, so a null tag throws NullPointerException. A tag matching none
     * of the constants returns null, and callers must handle that null.
     */
    public static Fragment createFragment(String tag) {
        Log.d(TAG, "createFragment:" + tag);
        Fragment f = null;
        if (tag.equals(FRAGMENT_SPORT)) {
            f = new SportsFragment();
        } else if (tag.equals(FRAGMENT_CONNECT)) {
            f = new ConnectFragment();
        } else if (tag.equals(FRAGMENT_PERSONAL)) {
            f = new PersonalFragment();
        } else if (tag.equals(FRAGMENT_HISTORY)) {
            f = new HistoryFragment();
        } else if (tag.equals(FRAGMENT_CARDMUSIC)) {
            f = new CardMusicFragment();
        } else if (tag.equals(FRAGMENT_HISTORY_TODAY)){
            f = new TodayHistoryFragment();
        } else if(tag.equals(FRAGMENT_HISTORY_MONTH)){
            f = new MonthHistoryFragment();
        } else if(tag.equals(FRAGMENT_HISTORY_ALL)){
            f = new AllHistoryFragment();
        } else if(tag.equals(FRAGMENT_UNIT)){
            f = new UnitSelectFragment();
        }
        return f;
    }
}
