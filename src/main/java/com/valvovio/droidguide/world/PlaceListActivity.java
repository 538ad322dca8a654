/*
 * Lists the locations related to one location within a distance read from settings, under a header
 * that differs for regions. A map button opens that location in "loc" mode. Tapping an entry hands
 * the place to UrlDispatcher. The context-menu callback adds nothing. Pause and resume are
 * forwarded to the list view, and onDestroy closes the two stores opened in onCreate.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.map.MapActivity;
import com.google.common.io.Closeables;

import java.util.List;

public class PlaceListActivity extends TrackedActivity {

  private LocationStore locationStore;
  private UserDatabase userDatabase;
  private LocationSnippet location;
  /**
   * It is assigned in onCreate before the pause and resume forwarding can use it.
   */
  protected PlaceListView list;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.place_list_activity);

    userDatabase = new UserDatabase(this);
    locationStore = new LocationStore(this);
    TextView header = (TextView) findViewById(R.id.header);
    Button mapButton = (Button) findViewById(R.id.map);
    list = (PlaceListView) findViewById(R.id.placeList);
    list.setListener(new PlaceListView.Listener() {
      @Override
      public void onClick(Place place) {
        UrlDispatcher.dispatch(PlaceListActivity.this, place);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, Place place) {
      }
    });

    // The result of getSlimLocation is used without a null check by the header, the map button and
    // the related-locations query.
    String locId = getIntent().getStringExtra("location");
    location = locationStore.getSlimLocation(locId);
    mapButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(PlaceListActivity.this, MapActivity.class);
        intent.putExtra("guide", LocationStore.getGuideFromActivity(PlaceListActivity.this));
        intent.putExtra("location", location.getId());
        intent.putExtra("mode", "loc");
        startActivity(intent);
      }
    });
    if (location.isRegion()) {
      header.setText("Destinations in " + location.getName());
    } else {
      header.setText("Around " + location.getName());
    }
    header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.around, 0, 0, 0);

    // The "distance" setting defaults to 50 when unset; it bounds which locations count as
    // related.
    float distance = locationStore.getSettings().getFloat("distance", 50);
    List<LocationSnippet> relatedLocations = locationStore.getRelatedLocations(location, distance);
    list.showRelatedLocations(location, relatedLocations, locationStore);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Forwarded so the list view can stop and restart its own work along with the activity.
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
    // The default menu gets the item first; otherwise the superclass decides.
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }
}
