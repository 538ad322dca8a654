/*
 * Builds the map screen by opening the user database and location store and wiring the zoom
 * buttons, location updates and place taps to the MapContainer's shared MapBounds. The intent
 * extras then pick a mode. "poi" mode limits the view to the location's tile box and zoom range.
 * "loc" mode, which is forced for regions or when the focus lies outside that box, uses the root
 * location's surrounding box at a single zoom. After the map is centred on the focus or the
 * location, places are fetched in the background and handed to both marker layers, and the stores
 * are closed in onDestroy.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.facebook.android.R;
import com.valvovio.droidguide.LocationRequester;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.Icons;
import com.valvovio.droidguide.world.LocationStore;
import com.valvovio.droidguide.world.LocationStoreProvider;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.PlaceStore;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Displays the map.
 */
public class MapActivity extends TrackedActivity implements LocationStoreProvider {

  private LocationStore locationStore;
  private PlaceStore placeStore;
  private UserDatabase userDatabase;

  private MapBounds bounds;
  private View zoomIn;
  private View zoomOut;
  private Button gotoMyLocation;
  private TilesLayer mapView;
  private MyLocationLayer myLocationLayer;
  private PlacesLayer placesLayer;
  private DottedPlacesLayer dottedPlacesLayer;

  private LocationRequester locationRequester;
  /**
   * This holds the last fix from the requester and stays null until the first update, so going to
   * my location does nothing before then.
   */
  private Location myLocation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    userDatabase = new UserDatabase(this);
    locationStore = new LocationStore(this);
    placeStore = new PlaceStore(locationStore, userDatabase);
    setContentView(R.layout.map);

    MapContainer mapContainer = (MapContainer) findViewById(R.id.mapContainer);
    bounds = mapContainer.getBounds();
    mapView = (TilesLayer) findViewById(R.id.tilesLayer);
    myLocationLayer = (MyLocationLayer) findViewById(R.id.myLocationLayer);
    placesLayer = (PlacesLayer) findViewById(R.id.placesLayer);
    dottedPlacesLayer = (DottedPlacesLayer) findViewById(R.id.dottedPlacesLayer);
    zoomIn = findViewById(R.id.zoomIn);
    zoomOut = findViewById(R.id.zoomOut);
    gotoMyLocation = (Button) findViewById(R.id.myLocation);

    // Link components

    zoomIn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bounds.zoomIn();
      }
    });
    zoomOut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bounds.zoomOut();
      }
    });
    gotoMyLocation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        gotoMyLocation();
      }
    });
    placesLayer.setClickListener(new PlacesLayer.ClickListener() {
      @Override
      public void onClick(Place place) {
        UrlDispatcher.dispatch(MapActivity.this, place);
      }
    });
    locationRequester = new LocationRequester(this, new LocationRequester.Listener() {
      @Override
      public void locationUpdated(Location location) {
        myLocation = location;
        // The button is enabled only while the fix lies inside the map bounds, and the options
        // menu copies this state.
        gotoMyLocation.setEnabled(bounds.within(location));
        myLocationLayer.locationUpdated(location);
      }
    });
    bounds.addListener(new MapBounds.Listener() {
      @Override
      public void onBoundsUpdated(MapBounds bounds) {
        // This parameter shadows the bounds field, and the zoom button state is refreshed on every
        // bounds change.
        bounds.updateZoomButtons(zoomIn, zoomOut);
      }
    });

    // Load all parameters.

    String mode = getIntent().getExtras().getString("mode");
    // Unless the location is a region, a mode other than "poi" or "loc", including a missing one,
    // ends in the RuntimeException below.
    String locId = getIntent().getExtras().getString("location");

    TileLoader tileLoader = mapContainer.setTilesLayerLoader(locationStore);
    LocationSnippet loc = locationStore.getSlimLocation(locId);

    String focusId = getIntent().getExtras().getString("focus");
    Analytics.getInstance(this).trackMapView(loc.getId(), focusId);
    Place focus = focusId == null ? null : userDatabase.getSlimPoiOrUserPoi(focusId, locationStore);
    // A region always uses LOC mode, whatever mode the intent asked for.
    if (loc.isRegion()) {
      mode = "loc";
    }
    if ("poi".equals(mode)) {
      Rect tileBox = loc.getTileBox();
      int atZoom = loc.getMinZoom();
      // The bounds are set before within() is called, so the focus is tested against this
      // location's tile box.
      bounds.setLatLngBounds(tileBox, atZoom);

      bounds.requestMapZoom(atZoom);
      if (focus != null && !bounds.within(focus)) {
        // Cannot show the map in POI mode, so show in LOC mode.
        mode = "loc";
      }
    }
    // Switch, do not else if here, because we need the code in the above block
    // to run first if needed.
    if ("loc".equals(mode)) {
      LocationSnippet rootLoc = locationStore.getRootLocation();
      // LOC mode uses the root location's around tile box.
      Rect tileBox = rootLoc.getAroundTileBox();
      int atZoom = rootLoc.getAroundZoom();
      bounds.setLatLngBounds(tileBox, atZoom);
    }

    // Labels expand only in LOC mode, and only when there is no focus or the focus is not a Poi.
    placesLayer.setExpandLabels("loc".equals(mode) && (focus == null || !(focus instanceof Poi)));
    if (focus != null) {
      placesLayer.loadPlace(focus);
      placesLayer.setFocus(focus);
    }
    int minZoom;
    int maxZoom;
    if ("poi".equals(mode)) {
      minZoom = loc.getMinZoom();
      maxZoom = loc.getMaxZoom();
    } else if ("loc".equals(mode)) {
      // LOC mode always shows around_zoom.
      minZoom = locationStore.getRootLocation().getAroundZoom();
      maxZoom = minZoom;
    } else {
      throw new RuntimeException("Unknown mode: " + mode);
    }
    // Widen the zoom range by the tile loader's flexibility.
    minZoom -= tileLoader.getZoomOutFlexibility();
    maxZoom += tileLoader.getZoomInFlexibility();
    // For example, POI mode with zooms 12 to 15 and a loader allowing one level each way gives a
    // range of 11 to 16, while LOC mode at zoom 8 gives 7 to 9.
    bounds.setZoomRange(minZoom, maxZoom);

    // When a focus is given, it takes precedence over the location as the map centre.
    Place center;
    if (focus == null) {
      center = loc;
    } else {
      center = focus;
    }
    bounds.gotoLocation(center.getLatitude(), center.getLongitude());

    loadPlaces(mode, loc, focus);
  }

  /**
   * Loads the places in a background task after a short delay.
   */
  private void loadPlaces(final String mode, final LocationSnippet loc, Place focus) {
    // getPlaces runs off the UI thread, and its result is applied to both layers in onPostExecute
    // on the UI thread.
    new AsyncTask<Void, Void, Collection<? extends Place>>() {
      @Override
      protected Collection<? extends Place> doInBackground(Void... params) {
        // Give the map a head start before the places are loaded.
        try {
          // The delay is 1300 ms, and an interrupt only cuts the wait short.
          Thread.sleep(1300);
        } catch (InterruptedException e) {
          // Ignore
        }
        try {
          return getPlaces(mode, loc);
        } catch (IllegalStateException isex) {
          // An IllegalStateException during loading is treated as no result, so onPostExecute
          // leaves the layers unchanged.
          return null;
        }
      }

      @Override
      protected void onPostExecute(Collection<? extends Place> places) {
        if (places != null) {
          placesLayer.loadPlaces(places);
          placesLayer.requestLayout();
          dottedPlacesLayer.loadPlaces(places);
          dottedPlacesLayer.invalidate();
        }
      }

    }.execute();
  }

  /**
   * Collects places into a hash set, so duplicates collapse. When the "favorites" extra is true it
   * returns favourites whatever the mode. Otherwise POI mode returns the activity's POIs or all
   * POIs of the location, and LOC mode returns related locations. Favourites and activity POIs
   * also set the marker icon.
   */
  private Set<Place> getPlaces(String mode, LocationSnippet loc) {
    Set<Place> places = Sets.newHashSet();
    if (getIntent().getBooleanExtra("favorites", false)) {
      // A separate UserDatabase is opened for this query and is closed in finally even if reading
      // favourites throws.
      UserDatabase ud = new UserDatabase(this);
      try {
        places.addAll(ud.getFavorites(locationStore, loc));
      } finally {
        ud.close();
      }
      placesLayer.setIcon(R.drawable.favourites);
    } else if ("poi".equals(mode)) {
      ActivityData a = getActivity();

      if (a != null) {
        places.addAll(placeStore.getPoisForActivity(a));
        placesLayer.setIcon(Icons.iconForActivity(a.getName()));
      } else {
        places.addAll(placeStore.poisForLocation(loc));
      }
    } else if ("loc".equals(mode)) {
      places.addAll(locationStore.getRelatedLocations(loc, 50));
      // Remove self.
      if (loc.isRegion()) {
        places.remove(loc);
      } else if (loc.isCity() || loc.isCompact()) {
        // Remove the parent region of the city or compact.
        for (Place p: places) {
          // The loop stops right after the removal, so the iterator never continues over the
          // modified set, and only the first matching parent region is removed.
          if (p instanceof LocationSnippet) {
            LocationSnippet l = (LocationSnippet) p;
            if (l.isRegion() && p.getId().equals(loc.getParent())) {
              places.remove(p);
              break;
            }
          }
        }
      }
    } else {
      throw new RuntimeException("Unknown mode: " + mode);
    }
    return places;
  }

  private ActivityData getActivity() {
    String activityId = getIntent().getStringExtra("activity");
    // Returns null when there is no "activity" extra, and getPlaces then takes all POIs of the
    // location.
    return activityId == null ? null : locationStore.getActivity(activityId);
  }

  private void gotoMyLocation() {
    if (myLocation != null) {
      bounds.gotoLocation(myLocation);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // While paused, location updates stop and the tile cache is cleared; onResume restarts updates
    // and reloads the tiles.
    locationRequester.stop();
    mapView.clearCache();
  }

  @Override
  protected void onResume() {
    super.onResume();
    locationRequester.start();
    mapView.reloadTiles();
  }

  @Override
  protected void onStart() {
    super.onStart();
    mapView.invalidate();
  }

  @Override
  protected void onDestroy() {
    // The stores are closed before the activity's own teardown.
    locationStore.close();
    userDatabase.close();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);

    getMenuInflater().inflate(R.menu.map_extra_menu, menu);
    MenuItem myLocationMenu = menu.findItem(R.id.my_location_menu_item);
    // The menu item follows the button's enabled state, so it is usable only when the last fix lay
    // within the bounds.
    myLocationMenu.setEnabled(gotoMyLocation.isEnabled());

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.my_location_menu_item:
        gotoMyLocation();
        result = true;
        break;

      case R.id.toggle_markers_menu_item:
        // Markers switch between VISIBLE and INVISIBLE, and the title then names the action that
        // the next tap will perform.
        placesLayer.setVisibility((placesLayer.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
        item.setTitle((placesLayer.getVisibility() == View.VISIBLE) ? getString(R.string.hide_markers)
            : getString(R.string.show_markers));
        result = true;
        break;

      default:
        // Items not handled here go first to the shared menu handler and then to the default
        // Activity handling.
        result = MenuUtil.processMenu(this, item);
        if (!result) {
          result = super.onOptionsItemSelected(item);
        }
        break;
    }
    return result;
  }

  @Override
  public LocationStore getLocationStore() {
    return locationStore;
  }
}
