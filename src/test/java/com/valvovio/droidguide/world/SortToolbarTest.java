package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SortToolbarTest {
  @Test
  public void theToolbarChecksOneButtonOfThree() {
    Context context = RuntimeEnvironment.getApplication();
    SortToolbar toolbar = new SortToolbar(context);
    SortButton[] buttons = new SortButton[3];
    for (int i = 0; i < 3; i++) {
      buttons[i] = new SortButton(context, null);
      buttons[i].setId(i + 1);
      toolbar.addView(buttons[i]);
    }
    final int[] sorted = new int[1];
    toolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
      public void onSortSelected(int resId) {
        sorted[0] = resId;
      }
    });
    assertTrue(toolbar.setSelectedButton(1));
    buttons[2].performClick();
    assertFalse(buttons[0].isChecked());
    assertFalse(buttons[1].isChecked());
    assertTrue(buttons[2].isChecked());
    assertEquals(3, sorted[0]);
  }
}
