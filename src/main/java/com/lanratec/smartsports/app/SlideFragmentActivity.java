package com.lanratec.smartsports.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Swiping moves between the screens: with direction 1 a swipe forward opens the fragment of the
 * given tag, with direction -1 a swipe back goes back.
 */
public abstract class SlideFragmentActivity extends SwipeActivity {
    private int mSlideDirection;
    private String mSlideToFragmentTag;

    public abstract void replaceFragment(String fragmentTag, boolean addToBackStack);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen's direction goes with its view, so a screen that sets none does not swipe.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                mSlideDirection = 0;
            }
        }, false);
    }

    public void setSlideDirection(int direction) {
        mSlideDirection = direction;
    }

    public void setSlideToFragmentTag(String fragmentTag) {
        mSlideToFragmentTag = fragmentTag;
    }

    @Override
    protected void onSwipe(int direction) {
        if (direction != mSlideDirection) {
            return;
        }
        if (direction == 1 && mSlideToFragmentTag != null) {
            replaceFragment(mSlideToFragmentTag, true);
        } else if (direction == -1) {
            onBackPressed();
        }
    }
}
