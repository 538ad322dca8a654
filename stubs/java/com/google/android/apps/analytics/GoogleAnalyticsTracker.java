// Stand-in for Google Analytics' tracker, an analytics service that can't be had here: it keeps the
// members that the app calls and logs what it is given instead of sending it.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
  private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

  public static GoogleAnalyticsTracker getInstance() {
    return INSTANCE;
  }

  public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    Log.d("Valvovio", "analytics: session " + accountId);
  }

  public void stopSession() {
    Log.d("Valvovio", "analytics: session stopped");
  }

  public void setUseServerTime(boolean useServerTime) {
  }

  public void setAnonymizeIp(boolean anonymizeIp) {
  }

  public boolean setCustomVar(int index, String name, String value, int scope) {
    Log.d("Valvovio", "analytics: var " + index + " " + name + "=" + value + " (scope " + scope + ")");
    return true;
  }

  public boolean setCustomVar(int index, String name, String value) {
    return setCustomVar(index, name, value, 3);
  }

  public void trackPageView(String pageUrl) {
    Log.d("Valvovio", "analytics: page " + pageUrl);
  }

  public void trackEvent(String category, String action, String label, int value) {
    Log.d("Valvovio", "analytics: event " + category + "/" + action + "/" + label + "/" + value);
  }
}
