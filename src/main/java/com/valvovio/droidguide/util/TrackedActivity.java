/*
 * Base activity that reports its own creation and destruction to the instance
 * Analytics.getInstance returns. It also offers trackEvent shortcuts, where the shorter overloads
 * pass a null label and a value of 0.
 */
package com.valvovio.droidguide.util;

import android.app.Activity;
import android.os.Bundle;

import com.valvovio.droidguide.world.Analytics;

public abstract class TrackedActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The report comes after super.onCreate, once the activity is set up.
    Analytics.getInstance(this).onActivityCreate(this);
  }

  public void trackEvent(String category, String action, String label, int value) {
    Analytics.getInstance(this).trackEvent(category, action, label, value);
  }

  public void trackEvent(String category, String action, int value) {
    Analytics.getInstance(this).trackEvent(category, action, null, value);
  }

  public void trackEvent(String category, String action, String label) {
    Analytics.getInstance(this).trackEvent(category, action, label, 0);
  }

  public void trackEvent(String category, String action) {
    Analytics.getInstance(this).trackEvent(category, action, null, 0);
  }

  @Override
  protected void onDestroy() {
    // Analytics is told before super.onDestroy runs, while the activity is still whole.
    Analytics.getInstance(this).onActivityDestroy();
    super.onDestroy();
  }
}
