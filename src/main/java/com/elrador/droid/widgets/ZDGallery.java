package com.elrador.droid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery with a slide show. While the slide show is on, the gallery moves to the next photo every
 * SLIDE_SHOW_DELAY ms and starts over at the first after the last.
 */
@SuppressWarnings("deprecation")
public class ZDGallery extends Gallery {

    /**
     * Time each photo is shown during a slide show, in ms.
     */
    private static final int SLIDE_SHOW_DELAY = 4000;

    private boolean mSlideShowOn = false;

    private final Runnable mSlideShowAdvance = new Runnable() {
        public void run() {
            if (mSlideShowOn) {
                showNextPhoto();
                postDelayed(this, SLIDE_SHOW_DELAY);
            }
        }
    };

    public ZDGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getSlideShowState() {
        return mSlideShowOn;
    }

    /**
     * Starts the slide show when it is off, stops it when it is on. The first photo change comes
     * one delay after the start.
     */
    public void toggleSlideShowState() {
        mSlideShowOn = !mSlideShowOn;
        removeCallbacks(mSlideShowAdvance);
        if (mSlideShowOn) {
            postDelayed(mSlideShowAdvance, SLIDE_SHOW_DELAY);
        }
    }

    /**
     * Selects the next photo, or the first one after the last.
     */
    private void showNextPhoto() {
        int count = getCount();
        if (count <= 1) {
            return;
        }
        setSelection((getSelectedItemPosition() + 1) % count);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The slide show ends with the screen.
        mSlideShowOn = false;
        removeCallbacks(mSlideShowAdvance);
        super.onDetachedFromWindow();
    }
}
