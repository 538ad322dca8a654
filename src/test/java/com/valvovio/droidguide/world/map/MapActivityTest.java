package com.valvovio.droidguide.world.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.world.LocationStoreInstaller;
import com.valvovio.droidguide.world.PlaceActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The map screen, opened with the extras that its callers send, on the bundled Rio guide. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
  private final Application context = RuntimeEnvironment.getApplication();

  @Before
  public void installBundledGuide() throws Exception {
    LocationStoreInstaller.unchunkBundledDatabase(context);
  }

  @Test
  public void homeScreenMapDrawsTilesZoomsAndHidesMarkers() throws Exception {
    // The home screen's map button: the root city in "poi" mode, no guide extra for the bundled guide.
    MapActivity map = open(new Intent().putExtra("location", "rio_de_janeiro").putExtra("mode", "poi"));
    final TilesLayer tiles = (TilesLayer) map.findViewById(R.id.tilesLayer);
    assertTrue(tiles.tileLoader instanceof TextVectorTileLoader);
    Callable<Tile> drawn = new Callable<Tile>() {
      @Override
      public Tile call() {
        return drawnTile(tiles);
      }
    };
    assertEquals(12, waitFor(drawn).level);
    // Taken off the window and put back, the layer draws its tiles again.
    MapContainer container = (MapContainer) tiles.getParent();
    int index = container.indexOfChild(tiles);
    container.removeView(tiles);
    tiles.clearCache();
    tiles.reloadTiles();
    container.addView(tiles, index);
    assertEquals(12, waitFor(drawn).level);

    // Stopped and started again before its next tick, the animation keeps its pace: one step of a
    // zoom in its first second.
    MapBounds bounds = container.getBounds();
    bounds.stopAnimationTask();
    bounds.startAnimationTask();
    double zoom = bounds.getZoom();
    View zoomIn = map.findViewById(R.id.zoomIn);
    zoomIn.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(zoom + .05, bounds.getZoom(), .001);

    // Zoomed in to the end, the tiles at 16 are drawn from the stored ones at 14.
    for (int i = 0; i < 10 && zoomIn.isEnabled(); i++) {
      zoomIn.performClick();
    }
    assertTrue(map.findViewById(R.id.zoomOut).isEnabled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(16, waitFor(new Callable<Tile>() {
      @Override
      public Tile call() {
        Tile tile = drawnTile(tiles);
        return tile != null && tile.level == 16 ? tile : null;
      }
    }).level);

    // The places come after a moment; a first tap on a marker shows its name, a second opens it.
    final PlacesLayer places = (PlacesLayer) map.findViewById(R.id.placesLayer);
    TextView marker = waitFor(new Callable<TextView>() {
      @Override
      public TextView call() {
        View first = places.getChildAt(0);
        return first != null && first.isShown() ? (TextView) first : null;
      }
    });
    assertEquals("", marker.getText().toString());
    marker.performClick();
    assertFalse(marker.getText().toString().isEmpty());
    assertNull(shadowOf(map).getNextStartedActivity());
    marker.performClick();
    assertEquals(PlaceActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

    Menu menu = new RoboMenu(context);
    map.onCreateOptionsMenu(menu);
    assertFalse(menu.findItem(R.id.my_location_menu_item).isEnabled());
    RoboMenuItem toggle = new RoboMenuItem(R.id.toggle_markers_menu_item);
    map.onOptionsItemSelected(toggle);
    assertEquals(View.INVISIBLE, map.findViewById(R.id.placesLayer).getVisibility());
    assertEquals(context.getString(R.string.show_markers), toggle.getTitle());
  }

  @Test
  public void placeMapShowsItsMarkerMyLocationAndOpensThePlace() throws Exception {
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // A place's map button: focused on the place, in its location.
    MapActivity map = open(new Intent().putExtra("focus", "copacabana_palace").putExtra("mode", "poi")
        .putExtra("location", "rio_de_janeiro"));
    final PlacesLayer places = (PlacesLayer) map.findViewById(R.id.placesLayer);
    // The focused place's marker shows its name.
    TextView marker = waitFor(new Callable<TextView>() {
      @Override
      public TextView call() {
        for (int i = 0; i < places.getChildCount(); i++) {
          TextView view = (TextView) places.getChildAt(i);
          if (view.isShown() && view.getText().toString().equals("Copacabana Palace")) {
            return view;
          }
        }
        return null;
      }
    });

    // A fix inside the map enables my location, which centres the map on it.
    View myLocation = map.findViewById(R.id.myLocation);
    assertFalse(myLocation.isEnabled());
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(-22.95);
    fix.setLongitude(-43.19);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(myLocation.isEnabled());
    myLocation.performClick();
    MapBounds bounds = ((MapContainer) map.findViewById(R.id.mapContainer)).getBounds();
    assertEquals(-22.95, bounds.getCenterLat(), .001);

    // The focused marker opens its place at the first tap.
    marker.performClick();
    Intent place = shadowOf(map).getNextStartedActivity();
    assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
    assertEquals("copacabana_palace", place.getStringExtra("poi"));
  }

  private MapActivity open(Intent extras) {
    return Robolectric.buildActivity(MapActivity.class, extras.setClass(context, MapActivity.class))
        .setup().get();
  }

  /** A tile that the worker has drawn to the end, or null. */
  private static Tile drawnTile(TilesLayer tiles) {
    for (Map.Entry<Tile, PhasedBitmap> entry : tiles.bufferMapDecodeCache.entrySet()) {
      if (entry.getValue().getPhase() == -1) {
        return entry.getKey();
      }
    }
    return null;
  }

  /** Runs the main looper until the background work gives an answer. */
  private static <T> T waitFor(Callable<T> answer) throws Exception {
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      T result = answer.call();
      if (result != null) {
        return result;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Timed out");
  }
}
