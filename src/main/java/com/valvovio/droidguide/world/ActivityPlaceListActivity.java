/*
 * Lists the places of one activity at one location in a PlaceListView, ending with an "add a
 * place" footer that opens AddPlaceActivity for the location. Places come from a PlaceStore built
 * over the LocationStore and a new UserDatabase. Tapping a place hands it to UrlDispatcher.
 * onDestroy closes the LocationStore.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.google.common.io.Closeables;

public class ActivityPlaceListActivity extends TrackedActivity {
  private ActivityData activity;
  private LocationStore locationStore;
  private PlaceStore placeStore;
  private LocationSnippet location;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    locationStore = new LocationStore(this);
    // The PlaceStore reads through the same LocationStore, so it depends on that store staying
    // open.
    placeStore = new PlaceStore(locationStore, new UserDatabase(this));
    setContentView(R.layout.activity_place_list);

    final PlaceListView list = (PlaceListView) findViewById(R.id.list);
    // The listener is set before the list is filled. The empty context-menu callback means a long
    // press adds no items.
    list.setListener(new PlaceListView.Listener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, Place poi) {
      }

      @Override
      public void onClick(Place poi) {
        UrlDispatcher.dispatch(ActivityPlaceListActivity.this, poi);
      }
    });

    // Both ids are read from the intent's extras bundle; the location is loaded in its short form.
    String locationId = getIntent().getExtras().getString("location");
    location = locationStore.getSlimLocation(locationId);
    String activityId = getIntent().getExtras().getString("activity");
    activity = locationStore.getActivity(activityId);

    // The list ends with "Add a place", which opens the place editor for this location.
    View addPoiItem = getLayoutInflater().inflate(R.layout.add_poi_item, null);
    // The click reads the location field, which is already set when the user can tap.
    addPoiItem.findViewById(R.id.add_poi_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ActivityPlaceListActivity.this, AddPlaceActivity.class);
        intent.putExtra("guide", LocationStore.getGuideFromActivity(ActivityPlaceListActivity.this));
        intent.putExtra("location", location.getId());
        startActivity(intent);
      }
    });
    // The footer is attached before showPois fills the list.
    list.addFooterView(addPoiItem);
    // The location store is passed as well.
    list.showPois(location, placeStore.getPoisForActivity(activity), locationStore);
  }

  @Override
  protected void onDestroy() {
    // Only the LocationStore is closed here.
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
