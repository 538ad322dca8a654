/*
 * Shows the points of interest within NEARBY_KM of the user's position for one location, gathered
 * from three queries: the store's poisForLocation, the store's getNakedPoisForLocation and the
 * UserDatabase's own places. onCreate builds the LocationStore and the list, then hands both
 * intent extras to show. show opens the UserDatabase and fills the list. onDestroy closes the two
 * stores it opened. The protected fields and show let a subclass reuse the list and store with
 * another snippet or position.
 */
package com.valvovio.droidguide.world;

import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.android.R;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;

import java.util.List;

/**
 * The places of a location that lie near the user's position, the guide's and the user's own,
 * nearest first. LocationActivity's nearby button opens it with the position as "gpslocation".
 */
public class NearbyPoisActivity extends TrackedActivity {
  /** How far from the user a place may be, in km. */
  private static final float NEARBY_KM = 2;
  /**
   * The cap applies to each of the three queries in show, not to the total, so the list can
   * receive up to 300 places.
   */
  private static final int MAX_PLACES = 100;

  protected LocationStore locationStore;
  private UserDatabase userDatabase;
  protected PlaceListView list;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.nearby_places);

    locationStore = new LocationStore(this);
    list = (PlaceListView) findViewById(R.id.placeList);
    list.setListener(new PlaceListView.Listener() {
      @Override
      public void onClick(Place place) {
        // Handing the place to UrlDispatcher is the only action; the context menu below stays
        // empty.
        UrlDispatcher.dispatch(NearbyPoisActivity.this, place);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, Place place) {
      }
    });

    // The "location" extra picks the snippet from the store, and "gpslocation" is the position
    // every query measures its distance from.
    show(locationStore.getSlimLocation(getIntent().getStringExtra("location")),
        (Location) getIntent().getParcelableExtra("gpslocation"));
  }

  protected void show(LocationSnippet location, Location gpsLocation) {
    userDatabase = new UserDatabase(this);
    // The three results are appended one after another with no step that removes duplicates, then
    // passed with the store to the list.
    List<Poi> pois = Lists.newArrayList(locationStore.poisForLocation(location, MAX_PLACES, gpsLocation, NEARBY_KM));
    pois.addAll(locationStore.getNakedPoisForLocation(location, MAX_PLACES, gpsLocation, NEARBY_KM));
    pois.addAll(userDatabase.getPoisForLocation(location, MAX_PLACES, gpsLocation, NEARBY_KM));
    list.showPoisNearUsersLocation(gpsLocation, pois, locationStore);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list gets the activity's pause and resume so it can follow the lifecycle.
    list.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    list.onResume();
  }

  @Override
  protected void onDestroy() {
    // closeQuietly ignores null and swallows the IOException, so destroying still succeeds when
    // show never ran and userDatabase is unset.
    Closeables.closeQuietly(locationStore);
    Closeables.closeQuietly(userDatabase);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }
}
