package com.valvovio.droidguide.world;

import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.android.R;
import com.google.common.io.Closeables;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;

/**
 * The guide's other locations, nearest to the user's position first. A region's nearby button
 * opens it with the position as "gpslocation".
 */
public class NearbyLocationsActivity extends TrackedActivity {
  private LocationStore locationStore;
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
        UrlDispatcher.dispatch(NearbyLocationsActivity.this, place);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, Place place) {
      }
    });

    LocationSnippet location = locationStore.getSlimLocation(getIntent().getStringExtra("location"));
    Location gpsLocation = getIntent().getParcelableExtra("gpslocation");
    list.showNearbyLocations(gpsLocation, location, locationStore.getLocationsExcept(location), locationStore);
  }

  @Override
  protected void onPause() {
    super.onPause();
    list.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    list.onResume();
  }

  @Override
  protected void onDestroy() {
    Closeables.closeQuietly(locationStore);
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
