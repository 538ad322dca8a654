/*
 * Drives LocationRequester against Robolectric's shadow LocationManager. Stopping before starting,
 * and starting or stopping twice, must be harmless. A simulated fix must reach the listener once
 * and become getLocation, and after stop no fix may arrive.
 */
package com.valvovio.droidguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationRequesterTest {
  @Test
  public void aFixReachesTheListenerBetweenStartAndStop() {
    Context context = RuntimeEnvironment.getApplication();
    ShadowLocationManager shadowManager =
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    final List<Location> fixes = new ArrayList<Location>();
    LocationRequester requester = new LocationRequester(context, new LocationRequester.Listener() {
      public void locationUpdated(Location location) {
        fixes.add(location);
      }
    });
    // Stop before any start must not throw.
    requester.stop();
    requester.start();
    // A second start must not register a second listener; the single fix below would otherwise
    // arrive twice.
    requester.start();
    assertNull(requester.getLocation());

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(-22.95);
    fix.setLongitude(-43.21);
    fix.setTime(System.currentTimeMillis());
    shadowManager.simulateLocation(fix);
    // Fixes reach the listener through the main looper, so it is run until idle before the checks.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(1, fixes.size());
    assertEquals(-22.95, fixes.get(0).getLatitude(), 1e-9);
    // getLocation returns the very object that went to the listener.
    assertSame(fixes.get(0), requester.getLocation());

    requester.stop();
    requester.stop();
    shadowManager.simulateLocation(fix);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Still one fix: the same simulated location after stop reached nobody.
    assertEquals(1, fixes.size());
  }
}
