/*
 * A CompoundButton that rebuilds its own background whenever its position in the row changes. The
 * constructor sets the middle art, and setFirst and setLast replace it. Each background is a state
 * list of three drawables for one position.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.facebook.android.R;

/**
 * One segment of a SortToolbar. The toolbar checks one button at a time and says which visible
 * button is first and last; the segment art follows (first, middle or last; checked, pressed or
 * unchecked).
 */
public class SortButton extends CompoundButton {
  private boolean first;
  private boolean last;

  public SortButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateBackground();
  }

  public void setFirst(boolean first) {
    this.first = first;
    updateBackground();
  }

  public void setLast(boolean last) {
    this.last = last;
    updateBackground();
  }

  private void updateBackground() {
    int checked, pressed, unchecked;
    // When a lone visible button is both first and last, first wins and it gets the first-segment
    // art.
    if (first) {
      checked = R.drawable.btn_sort_first_checked;
      pressed = R.drawable.btn_sort_first_pressed;
      unchecked = R.drawable.btn_sort_first_unchecked;
    } else if (last) {
      checked = R.drawable.btn_sort_last_checked;
      pressed = R.drawable.btn_sort_last_pressed;
      unchecked = R.drawable.btn_sort_last_unchecked;
    } else {
      checked = R.drawable.btn_sort_middle_checked;
      pressed = R.drawable.btn_sort_middle_pressed;
      unchecked = R.drawable.btn_sort_middle_unchecked;
    }
    StateListDrawable background = new StateListDrawable();
    // StateListDrawable uses the first entry whose states all match, so checked goes before
    // pressed: a checked button keeps its checked art while pressed.
    background.addState(new int[] { android.R.attr.state_checked },
        getResources().getDrawable(checked));
    background.addState(new int[] { android.R.attr.state_pressed },
        getResources().getDrawable(pressed));
    // An empty state set matches any state, so this fallback must come last or it would hide the
    // two entries above.
    background.addState(new int[0], getResources().getDrawable(unchecked));
    setBackgroundDrawable(background);
  }
}
