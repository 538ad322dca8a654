/*
 * Registers one LocationListener with every enabled provider except the passive one, all delivered
 * on the main looper. Each fix is stored in location before it goes to the Listener. When nothing
 * has been seen yet, start() seeds location with the newest last-known fix among those providers.
 * The started flag makes repeated start() or stop() calls do nothing. Because the same listener
 * object is registered with every provider, one removeUpdates in stop() ends all of them.
 */
package com.valvovio.droidguide;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import javax.annotation.Nullable;

/**
 * Asks the location providers for the user's position between start() and stop(), and hands each
 * fix to the listener on the main thread. Both start() and stop() may be called again at any time.
 */
public class LocationRequester {

  public interface Listener {
    void locationUpdated(Location location);
  }

  /** Updates come at most this often, and only after this much movement. */
  private static final long MIN_TIME_MS = 5000;
  private static final float MIN_DISTANCE_M = 10;

  private final LocationManager locationManager;
  private final Listener listener;
  /**
   * Set by start() and cleared by stop(), so providers are registered once per start/stop cycle
   * and removeUpdates only runs after a registration.
   */
  private boolean started = false;
  @Nullable
  private Location location;

  private final LocationListener locationListener = new LocationListener() {
    public void onLocationChanged(Location fix) {
      // Stored before the callback, so getLocation() already returns this fix while the listener
      // runs.
      location = fix;
      listener.locationUpdated(fix);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
  };

  public LocationRequester(Context context, Listener listener) {
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.listener = listener;
  }

  /**
   * Listens to every enabled provider but the passive one, which would repeat the others' fixes.
   * The newest fix that a provider already knows is handed on at once, so the screen needn't wait
   * for the first update.
   */
  public void start() {
    if (started) {
      return;
    }
    started = true;
    Location lastKnown = null;
    // getProviders(true) returns only enabled providers; a provider turned on later is picked up
    // only after stop() and a new start().
    for (String provider : locationManager.getProviders(true)) {
      if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
        continue;
      }
      locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
          locationListener, Looper.getMainLooper());
      Location fix = locationManager.getLastKnownLocation(provider);
      // Fixes are compared by getTime(), so the latest timestamp wins: a fix from time 2000
      // replaces one from time 1000, whichever provider gave it.
      if (fix != null && (lastKnown == null || fix.getTime() > lastKnown.getTime())) {
        lastKnown = fix;
      }
    }
    // A fix already received in an earlier start/stop cycle is not replaced by an older cached
    // one.
    if (location == null && lastKnown != null) {
      locationListener.onLocationChanged(lastKnown);
    }
  }

  public void stop() {
    if (started) {
      started = false;
      // One call removes the shared listener from every provider it was registered with.
      locationManager.removeUpdates(locationListener);
    }
  }

  /** The last fix, or null before the first one. */
  @Nullable
  public Location getLocation() {
    return location;
  }
}
