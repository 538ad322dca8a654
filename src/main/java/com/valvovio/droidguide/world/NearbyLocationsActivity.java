/*
 * Overrides NearbyPoisActivity's show. It fills the inherited list with every location of the
 * guide except the current one, passing the user's position, the current location and the store to
 * showNearbyLocations.
 */
package com.valvovio.droidguide.world;

import android.location.Location;

import com.valvovio.droidguide.world.location.LocationSnippet;

/**
 * The guide's other locations, nearest to the user's position first. A region's nearby button
 * opens it with the position as "gpslocation".
 */
public class NearbyLocationsActivity extends NearbyPoisActivity {
  @Override
  protected void show(LocationSnippet location, Location gpsLocation) {
    list.showNearbyLocations(gpsLocation, location, locationStore.getLocationsExcept(location), locationStore);
  }
}
