/*
 * Turns URL strings into Intents. http, https and market URLs open an external viewer, and tel
 * URLs open the dialer. mailto URLs launch an email chooser directly, and anything else is parsed
 * as an in-app path whose second segment picks the screen. dispatch(Activity, String) starts
 * whatever interpret returns, and dispatch(Activity, Place) builds an intent from a Place object
 * instead. Every internal intent carries a "guide" extra, taken from the activity unless the
 * caller supplies one.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.map.MapActivity;

import javax.annotation.Nullable;

/**
 * Handles dispatching a URL within the app or else to the browser.
 */
public class UrlDispatcher {

  private static final String INTERNAL_URL_PREFIX = "file://";

  public static void dispatch(Activity activity, String url) {
    Intent intent = interpret(activity, url);
    // A null intent means the URL was already handled (mailto) or has no route, so nothing is
    // started.
    if (intent != null) {
      try {
        activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // Only this startActivity call is guarded; the mailto chooser started inside interpret is
        // not covered by this catch.
        Log.w("GuideApp", "Could not handle intent. Probably there is no market on this phone.", e);
      }
    }
  }

  /**
   * Converts a URL into the appropriate Intent.
   * @param activity the current activity.
   * @param url the URL to handle.
   * @return the created intent
   */
  @Nullable
  public static Intent interpret(Activity activity, String url) {
    // Passing a null guide makes the three-argument overload read the guide from the activity.
    return interpret(null, activity, url);
  }

  @Nullable
  public static Intent interpret(String guide, Activity activity, String url) {
    Intent ret = new Intent();
    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("market:")) {
      // Launch external app for http, https and market urls.
      ret.setAction(Intent.ACTION_VIEW);
      // With this flag, the external app's screen is cleared from the task when the task is reset,
      // so relaunching from the home screen returns to this app rather than the browser or store.
      ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      ret.setData(Uri.parse(url));
    } else if (url.startsWith("tel:")) {
      // Span phone application
      ret.setAction(Intent.ACTION_DIAL);
      ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      ret.setData(Uri.parse(url));
    } else if (url.startsWith("mailto:")) {
      // Span email.
      Uri email = Uri.parse(url);
      String address = email.getEncodedSchemeSpecificPart();
      final Intent send = new Intent(Intent.ACTION_SEND);
      send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      send.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
      send.setType("message/rfc822");
      // The chooser is started right here, so there is nothing left for the caller to start.
      activity.startActivity(Intent.createChooser(send, "Send email:"));
      return null;
    } else {
      // Handle url internally.
      if (guide == null) guide = LocationStore.getGuideFromActivity(activity);
      // Set only on the internal branch; intents for external apps carry no guide.
      ret.putExtra("guide", guide);
      if (url.startsWith(INTERNAL_URL_PREFIX)) url = url.substring(INTERNAL_URL_PREFIX.length());
      // getBit(1) selects the route, and getBit(2) or getBit(3) supply ids; a missing route
      // segment yields null and nothing is launched.
      GuideUrl guideUrl = new GuideUrl(url);
      if (guideUrl.getBit(1) == null) {
        return null;
      } else if (guideUrl.getBit(1).equals("loc")) {
        // A LocationStore for this guide is opened only to check whether the location is compact.
        // Compact locations go to PlaceActivity; all others, including unknown ids, go to
        // LocationActivity. The store is closed in finally even if the lookup throws.
        LocationStore locationStore = new LocationStore(activity, guide);
        try {
          String locationId = guideUrl.getBit(2);
          LocationSnippet location = locationStore.getSlimLocation(locationId);
          if (location != null && location.isCompact()) {
            ret.setClass(activity, PlaceActivity.class);
            ret.putExtra("location", locationId);
          } else {
            ret.setClass(activity, LocationActivity.class);
            ret.putExtra("location", locationId);
          }
        } finally {
          locationStore.close();
        }
      } else if (guideUrl.getBit(1).equals("poi")) {
        ret.setClass(activity, PlaceActivity.class);
        ret.putExtra("poi", guideUrl.getBit(2));
      } else if (guideUrl.getBit(1).equals("tour")) {
        ret.setClass(activity, TourActivity.class);
        ret.putExtra("tour", guideUrl.getBit(2));
      } else if (guideUrl.getBit(1).equals("intro")) {
        ret.setClass(activity, LocationActivity.class);
        ret.putExtra("location", guideUrl.getBit(2));
      } else if (guideUrl.getBit(1).equals("around")) {
        ret.setClass(activity, PlaceActivity.class);
        // Unlike the other routes, "around" takes its location id from the third segment, not the
        // second.
        ret.putExtra("location", guideUrl.getBit(3));
      } else if (guideUrl.getBit(1).equals("about")) {
        ret.setClass(activity, PlaceActivity.class);
        ret.putExtra("location", guideUrl.getBit(2));
      } else if (guideUrl.getBit(1).equals("background")) {
        ret.setClass(activity, PlaceActivity.class);
        ret.putExtra("location", guideUrl.getBit(2));
      } else if (guideUrl.getBit(1).equals("map")) {
        // The map opens in "poi" mode, centered on the location in the second segment, with the
        // third segment as the focus.
        ret.setClass(activity, MapActivity.class);
        ret.putExtra("mode", "poi");
        ret.putExtra("location", guideUrl.getBit(2));
        ret.putExtra("focus", guideUrl.getBit(3));
      } else {
        ret.setClass(activity, WebViewActivity.class);
        ret.putExtra("url", url);
      }
    }
    return ret;
  }

  /**
   * Launches a new activity for the place.
   * @param activity the current activity.
   * @param place the place to launch.
   */
  public static void dispatch(Activity activity, Place place) {
    Intent intent = new Intent();
    intent.putExtra("guide", LocationStore.getGuideFromActivity(activity));

    // A Poi always opens PlaceActivity by its id. A LocationSnippet opens LocationActivity only
    // when it is a city, and PlaceActivity otherwise.
    if (place instanceof Poi) {
      Poi poi = (Poi) place;
      intent.setClass(activity, PlaceActivity.class);
      intent.putExtra("poi", poi.getId());
    } else if (place instanceof LocationSnippet) {
      LocationSnippet location = (LocationSnippet) place;
      if (location.isCity()) {
        intent.setClass(activity, LocationActivity.class);
      } else {
        intent.setClass(activity, PlaceActivity.class);
      }
      intent.putExtra("location", location.getId());
    }

    activity.startActivity(intent);
  }

}
