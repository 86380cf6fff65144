package com.lanratec.smartsports.app;

/**
 * Swiping moves between the screens: with direction 1 a swipe forward opens the fragment of the
 * given tag, with direction -1 a swipe back goes back.
 */
public abstract class SlideFragmentActivity extends SwipeActivity {
    private int mSlideDirection;
    private String mSlideToFragmentTag;

    public abstract void replaceFragment(String fragmentTag, boolean addToBackStack);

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
