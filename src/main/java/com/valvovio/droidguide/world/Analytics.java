/*
 * Wraps a GoogleAnalyticsTracker in a lazily made, reference-counted singleton. The first
 * getInstance installs a CrashReporter as the default uncaught-exception handler, starts a tracker
 * session, sets session-scope variables for the app's short name and version, and logs the page
 * "/". onActivityCreate counts up and logs a page view built from the activity's intent;
 * onActivityDestroy counts down and, at zero, stops the session and clears the singleton, so the
 * next getInstance starts everything again. Every page view also tags the last opened guide id as
 * a page-scope variable.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.valvovio.droidguide.CrashReporter;
import com.valvovio.droidguide.rio_de_janeiro.R;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Coordinates logging to Google Analytics.
 */
public class Analytics {
  /**
   * Null until initialize runs, and set back to null when refCount returns to zero.
   */
  private static Analytics singleton;

  /**
   * Each variable has a slot of its own. Slots 2 and 3 hold the page variables that screens set
   * through getTracker().
   */
  private static final int VERSION_INDEX_SLOT = 4;
  private static final int GUIDE_INDEX_SLOT = 5;
  private static final int PRODUCT_INDEX_SLOT = 1;
  /**
   * Scope == 2 == session (user visit).
   */
  private static final int SESSION_CUSTOM_VAR_SCOPE = 2;
  private static final int PAGE_CUSTOM_VAR_SCOPE = 3;

  public static final String APP_CATEGORY = "App";
  public static final String GUIDE_CATEGORY = "Guide";

  public static final String CHECKIN_CATEGORY = "Checkin";
  public static final String TOUR_CATEGORY = "Tour";
  public static final String DOWNLOAD_CATEGORY = "Download";
  public static final String CHALLENGE_CATEGORY = "Challenge";
  public static final String PLACE_CATEGORY = "Place";
  public static final String PLACE_LIST_CATEGORY = "PlaceList";
  public static final String HOTEL_CATEGORY = "Hotel";
  public static final String BOOKMARK_CATEGORY = "Bookmark";
  public static final String SUGGESTIONS_CATEGORY = "Suggestions";

  private static final String GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-X";

  private final GoogleAnalyticsTracker tracker;
  /**
   * Number of onActivityCreate calls not yet matched by onActivityDestroy; changed only inside
   * synchronized methods.
   */
  private int refCount = 0;

  public static Analytics getInstance(Context context) {
    initialize(context);
    return singleton;
  }

  public Analytics(GoogleAnalyticsTracker tracker) {
    this.tracker = tracker;
    // Each new instance logs the root page once, so every new session starts with "/".
    trackPageView("/");
  }

  public synchronized void onActivityCreate(Activity activity) {
    CrashReporter.setLastIntent(activity.getIntent());
    refCount++;
    trackPageView(toAnalyticsUrl(activity));
  }

  /**
   * Converts an Activity to an analytics url.
   */
  private String toAnalyticsUrl(Activity activity) {
    // Builds "/location/ClassName?key=value&..." from the intent. For example, a PlaceActivity
    // with extras location="rio" and poi="p1" gives "/rio/Place?poi=p1"; with no extras it is just
    // "/Place". Parameter order follows the Bundle's key order.
    StringBuilder result = new StringBuilder();
    Intent intent = activity.getIntent();
    String location = intent.getStringExtra("location");
    if (location != null) {
      result.append("/").append(location);
    }
    // The "Activity" suffix is removed only at the end of the simple class name.
    String className = activity.getClass().getSimpleName().replaceAll("Activity$", "");
    result.append("/").append(className);
    if (intent.getExtras() != null && intent.getExtras().size() > 0) {
      List<String> parameters = Lists.newArrayListWithExpectedSize(intent.getExtras().size());
      for (String key : intent.getExtras().keySet()) {
        // Avoid redundancy with location and guide.
        // Also avoid HTML - it's HUGE!
        if (!key.equals("location") && !key.equals("guide") && !key.equals("html")) {
          parameters.add(key + "=" + intent.getExtras().get(key));
        }
      }
      if (parameters.size() > 0) {
        result.append("?").append(Joiner.on('&').join(parameters.toArray()));
      }
    }
    return result.toString();
  }

  public synchronized void onActivityDestroy() {
    refCount--;
    // At zero the tracker session stops and the singleton is dropped; a later getInstance builds a
    // new one with a new session and crash handler.
    if (refCount == 0) {
      tracker.stopSession();
      Analytics.singleton = null;
    }
  }

  private static synchronized void initialize(Context context) {
    if (Analytics.singleton == null) {
      // The app id and version go both into the crash report subject and into the session
      // variables below.
      String appId = getPackageShortName();
      String version = getPackageVersion(context);

      String subject = "Error: " + appId + " (" + version + ")";
      CrashReporter crashReporter = new CrashReporter(context, subject);
      Thread.setDefaultUncaughtExceptionHandler(crashReporter);

      GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

      tracker.startNewSession(GOOGLE_ANALYTICS_ID, 100, context);

      tracker.setUseServerTime(true);
      tracker.setAnonymizeIp(true);

      // Session-level custom variables for the application id and version.
      tracker.setCustomVar(PRODUCT_INDEX_SLOT, APP_CATEGORY, appId, SESSION_CUSTOM_VAR_SCOPE);
      tracker.setCustomVar(VERSION_INDEX_SLOT, "Version", version, SESSION_CUSTOM_VAR_SCOPE);

      Analytics.singleton = new Analytics(tracker);
    }
  }

  public static String getPackageName() {
    // Package of the generated R class, used both as the app's package name and for the version
    // lookup.
    return R.class.getPackage().getName();
  }

  public static String getPackageShortName() {
    // Drops the "com.valvovio.droidguide." prefix and its dot. For example,
    // com.valvovio.droidguide.rio_de_janeiro gives "rio_de_janeiro".
    return getPackageName().substring(
        "com.valvovio.droidguide".length() + 1);
  }

  public static String getPackageVersion(Context context) {
    String version;
    try {
      String packageName = R.class.getPackage().getName();
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      version = info.versionName;
    } catch (Exception e) {
      Log.w("Valvovio", "Could not determine version number.", e);
      version = "UNKNOWN";
    }
    return version;
  }

  public GoogleAnalyticsTracker getTracker() {
    return tracker;
  }

  public void trackPageView(String pageView) {
    // The guide variable is set before each page view; if no guide has been opened yet, the view
    // is sent without it.
    if (LocationStore.getLastOpenedGuideId() != null) {
      tracker.setCustomVar(GUIDE_INDEX_SLOT, GUIDE_CATEGORY, LocationStore.getLastOpenedGuideId(), PAGE_CUSTOM_VAR_SCOPE);
    }
    tracker.trackPageView(pageView);
  }

  public void trackEvent(String category, String action, String label, int value) {
    tracker.trackEvent(category, action, label, value);
  }

  public void trackEvent(String category, String action, String label) {
    // Same as the four-argument form with a value of 0.
    tracker.trackEvent(category, action, label, 0);
  }

  public void trackMapView(String locationId, String poiId) {
    // Gives "/map/loc" or "/map/loc/poi", so map views of a single place are kept apart from those
    // of a whole location.
    if (poiId != null) {
      trackPageView("/map/" + locationId + "/" + poiId);
    } else {
      trackPageView("/map/" + locationId);
    }
  }
}
