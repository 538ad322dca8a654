/*
 * Maps activity and section names to drawable resource ids by reflection, with a fixed fallback
 * drawable for each when no match is found.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.util.Log;

import com.facebook.android.R;

import java.lang.reflect.Field;

public class Icons {

  public static int iconSize(Context context) {
    // The intrinsic width of the sights drawable serves as the icon size.
    return context.getResources().getDrawable(R.drawable.sights).getIntrinsicWidth();
  }

  public static int iconForActivity(String name) {
    int resId;
    try {
      Class<?> drawables = com.valvovio.droidguide.rio_de_janeiro.R.drawable.class;
      // Non-word characters are dropped and the rest is lowercased, e.g. "Night Life" becomes
      // "ic_act_nightlife".
      String iconResource = "ic_act_" + name.replaceAll("\\W", "").toLowerCase();
      Field field = drawables.getField(iconResource);
      resId = (Integer) field.get(null);
    } catch (Exception e) {
      Log.w("Valvovio", "No icon for activity: " + name, e);
      resId = R.drawable.activities;
    }
    return resId;
  }

  public static int iconForSection(String name) {
    int resId;
    try {
      Class<?> drawables = com.valvovio.droidguide.rio_de_janeiro.R.drawable.class;
      String iconResource = "ic_section_" + name.replaceAll("\\W", "").toLowerCase();
      Field field = drawables.getField(iconResource);
      resId = (Integer) field.get(null);
    } catch (Exception e) {
      Log.w("Valvovio", "No icon for section: " + name);
      resId = R.drawable.bg;
    }
    return resId;
  }
}
