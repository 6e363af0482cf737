package ru.ralrovik.app.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager, который не листается пальцем: touches go to the pages themselves (the WebView
 * scrolls), and the code pages it with setCurrentItem.
 */
public class ViewPagerWithoutSwipe extends ViewPager {

    public ViewPagerWithoutSwipe(Context context) {
        super(context);
    }

    public ViewPagerWithoutSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Never takes a gesture away from the page under the finger.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Does not page on a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
