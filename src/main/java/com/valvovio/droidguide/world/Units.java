/*
 * Turns sizes in dip or sp into whole screen pixels through TypedValue.applyDimension and the
 * context's display metrics, rounding to the nearest pixel.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent and scaled sizes to pixels of the current screen.
 */
public class Units {

  /** For example, 10 dip on a screen of density 1.5 gives 15 pixels. */
  public static int dip(Context context, float dip) {
    return toPixels(context, TypedValue.COMPLEX_UNIT_DIP, dip);
  }

  /** Like dip, but the user's font size setting scales the result too. */
  public static int sp(Context context, float sp) {
    // For example, 10 sp at density 2 with a font scale of 1.2 gives 24 pixels.
    return toPixels(context, TypedValue.COMPLEX_UNIT_SP, sp);
  }

  private static int toPixels(Context context, int unit, float value) {
    // Rounding means a size under half a pixel comes out as 0.
    return Math.round(TypedValue.applyDimension(unit, value,
        context.getResources().getDisplayMetrics()));
  }
}
