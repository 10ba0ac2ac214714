/*
 * Extends ViewPager with a swipe filter: both touch entry points ask shouldInterceptTouch first,
 * and only the events it approves reach the normal paging logic.
 */
package com.tordaro.pandemic;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OmniViewPager extends ViewPager {

    public float touchStartX;
    public SwipeDirection swipeDirection;

    public OmniViewPager(Context context) { super(context); swipeDirection = SwipeDirection.ALL; }
    /**
     * The XML constructor leaves swipeDirection null; a null value passes every check and returns
     * true, so it acts like ALL until setSwipeDirection is called.
     */
    public OmniViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * ALL always passes and NONE never does. LEFT and RIGHT store x on ACTION_DOWN and turn back
     * an ACTION_MOVE in that direction: with LEFT, a press at x=200 moved to 150 gives diff -50
     * and returns false. Other actions pass.
     */
    public final boolean shouldInterceptTouch(MotionEvent event) {
        if (this.swipeDirection == SwipeDirection.ALL) {
            return true;
        } else if (this.swipeDirection == SwipeDirection.NONE) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float diff = event.getX() - touchStartX;
                if ((diff > 0) && (this.swipeDirection == SwipeDirection.RIGHT)) {
                    return false;
                } else if ((diff < 0) && (this.swipeDirection == SwipeDirection.LEFT)) {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here and in onTouchEvent keeps the pager from starting a drag, while
        // child views still get their touches.
        if (shouldInterceptTouch(event)) return super.onInterceptTouchEvent(event);
        else return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shouldInterceptTouch(event)) return super.onTouchEvent(event);
        else return false;
    }

    public void setSwipeDirection(SwipeDirection direction) {
         swipeDirection = direction;
    }

    public enum SwipeDirection {
        ALL,
        LEFT,
        RIGHT,
        NONE
    }
}
