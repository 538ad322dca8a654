/*
 * Turns off all of the pager's own touch handling. Returning false from onInterceptTouchEvent
 * leaves every touch to the page's children, and returning false from onTouchEvent means the pager
 * never consumes a drag. The current step therefore changes only through setCurrentItem.
 */
package com.valvovio.droidguide.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose steps change only through setCurrentItem (the previous and next buttons), so
 * that a swipe can't skip a step and the pages' own views (a map, for example) get every drag.
 */
public class Wizard extends ViewPager {

  public Wizard(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }
}
