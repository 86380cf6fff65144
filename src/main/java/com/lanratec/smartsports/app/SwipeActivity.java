package com.lanratec.smartsports.app;

import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;

/**
 * An activity that notices a horizontal swipe across its screen. A drag that starts on a view
 * which scrolls sideways itself (a pager, a seek bar) is left to that view.
 */
public abstract class SwipeActivity extends AppCompatActivity {
    /** How far a swipe goes, in dp, and how much more sideways than up or down. */
    private static final int SWIPE_DISTANCE_DP = 80;

    private float mDownX;
    private float mDownY;
    private boolean mTracking;

    /**
     * @param direction 1 when the finger moved to the left (forward), -1 when to the right (back).
     */
    protected abstract void onSwipe(int direction);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mTracking = !scrollsSideways(getWindow().getDecorView(), (int) mDownX, (int) mDownY);
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getRawX() - mDownX;
                float dy = ev.getRawY() - mDownY;
                float distance = SWIPE_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (mTracking && Math.abs(dx) > distance && Math.abs(dx) > 2 * Math.abs(dy)) {
                    mTracking = false;
                    // A swipe clicks nothing: the views get a cancel instead of the up.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    boolean handled = super.dispatchTouchEvent(ev);
                    onSwipe(dx < 0 ? 1 : -1);
                    return handled;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private static boolean scrollsSideways(View view, int x, int y) {
        Rect rect = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) {
            return false;
        }
        if (view instanceof AbsSeekBar || view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (scrollsSideways(group.getChildAt(i), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
