/*
 * Holds the map's center and fractional zoom, converts latitude and longitude to Mercator
 * tile-level pixels and then to viewport pixels, and animates pans and zooms toward target values.
 * setLatLngBounds must run before the first onSizeChanged, because restrictZoomForViewport needs
 * the tile bounds to derive a minimum zoom. Zoom and location changes clamp the target center into
 * those bounds, then boundsUpdated rebuilds the tile-to-viewport matrix and notifies listeners. A
 * Handler task, started and stopped by the owning view, either advances an active fling through a
 * Scroller or moves mapZoom and the center toward their targets in equal steps.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Scroller;

import com.valvovio.droidguide.world.location.Place;
import com.google.common.base.Preconditions;

import java.util.concurrent.CopyOnWriteArraySet;

public class MapBounds {
  protected static final float MIN_MAP_SPEED = 1;

  public interface Listener {
    void onBoundsUpdated(MapBounds bounds);
  }

  /**
   * One degree of longitude in radians; pixelsPerLng multiplies the world width by it and divides
   * by 2π.
   */
  private static final double RADIANS_PER_LNG = Math.toRadians(1);
  /**
   * Equatorial circumference, so pixelsForMeters gives the scale at the equator with no correction
   * for latitude.
   */
  private static final double CIRCUMFERENCE_METERS = 40075000;
  private static final int TILE_SIZE = 256;
  /**
   * Zoom change for one button press: two presses move one whole tile level.
   */
  private static final float ZOOM_STEP = .5f;
  /**
   * Number of animation ticks an animated zoom is spread over; at 50 ms per tick that is about
   * half a second.
   */
  private static final float ZOOM_STEPS = 10;

  /**
   * -1 marks that no zoom has been applied yet; setMapZoom refuses to animate while it holds.
   */
  private double mapZoom = -1;
  /**
   * The zoom last asked for, before clamping, so setZoomRange can reapply it and getInstanceState
   * can save it.
   */
  private double requestedMapZoom = -1;
  private double centerLat;
  private double centerLng;

  // Target zoom and center. Will approach the actual values over time.
  protected double targetCenterLat;
  protected double targetCenterLng;
  private double targetMapZoom;
  // Bounding box of valid coordinates.
  private RectF latLngBounds = new RectF();
  private int minZoomLevel;
  private int maxZoomLevel;

  /**
   * Maps tile-level pixel coordinates to viewport pixels; rebuilt by boundsUpdated after each
   * change of center, zoom or size.
   */
  private final Matrix fromTilesLevelToViewportTransform = new Matrix();
  private int width;
  private int height;

  private final CopyOnWriteArraySet<MapBounds.Listener> listeners = new CopyOnWriteArraySet<MapBounds.Listener>();
  private Handler handler = new Handler();
  private boolean animationTaskRunning = false;
  /**
   * Per-tick center increments used by advanceZoom while a zoom animates.
   */
  protected double centerLatStep, centerLngStep;
  /**
   * Size of the per-tick zoom change; the animation task supplies the direction.
   */
  private float absZoomStep;
  /**
   * Non-null only while a fling runs; the animation task nulls it when the fling ends.
   */
  private Scroller scroller;
  private Context context;
  // The tiles which cover the allowed portion of the map.
  private Rect tilesBounds;
  /**
   * The tile level at which the indices in tilesBounds are counted.
   */
  private int tilesBoundsLevel;

  public MapBounds(Context context) {
    this.context = context;
  }

  /**
   * Floor of the fractional zoom: 3.7 gives tile level 3.
   */
  public int getTilesLevel() {
    return (int) Math.floor(mapZoom);
  }

  public boolean canZoomIn() {
    return targetMapZoom < maxZoomLevel;
  }

  public boolean canZoomOut() {
    return targetMapZoom > minZoomLevel;
  }

  public double getZoom() {
    return mapZoom;
  }

  /**
   * The world is 256 * 2^zoom pixels wide; at zoom 0, 1000 m gives 1000 * 256 / 40075000 ≈ 0.0064
   * px.
   */
  public double pixelsForMeters(float meters) {
    double tileLevelMeters = TILE_SIZE * Math.pow(2, mapZoom);
    return meters * tileLevelMeters / CIRCUMFERENCE_METERS;
  }

  public double pixelsPerLng() {
    return pixelsPerLng(mapZoom);
  }

  /**
   * World width spread over 360 degrees: at zoom 0 that is 256 / 360 ≈ 0.711 px per degree.
   */
  public double pixelsPerLng(double zoom) {
    double totalPixels = TILE_SIZE * Math.pow(2, zoom);
    return totalPixels * RADIANS_PER_LNG / Math.PI / 2;
  }

  public double pixelsPerLat(double atLat) {
    return pixelsPerLat(atLat, mapZoom);
  }

  /**
   * Differentiates the Mercator y formula numerically over 0.001° and multiplies by 1000 to get
   * pixels per degree of latitude. The value grows toward the poles; at the equator it equals
   * pixelsPerLng for the same zoom.
   */
  public double pixelsPerLat(double atLat, double zoom) {
    double totalPixels = TILE_SIZE * Math.pow(2, zoom);
    double atLatRadians = Math.toRadians(atLat);
    double plusOneRadians = Math.toRadians(atLat + .001);
    double delta =
        (1000 * totalPixels)
            * (Math.log(Math.tan(plusOneRadians) + 1 / Math.cos(plusOneRadians)) / Math.PI
                  - Math.log(Math.tan(atLatRadians) + 1 / Math.cos(atLatRadians)) / Math.PI) / 2;
    return delta;
  }

  private void boundsUpdated() {
    // Order matters: the point at the map center is moved to the origin first, so the in-level
    // scale zooms around it, and only then moved to the middle of the viewport.
    fromTilesLevelToViewportTransform.reset();
    fromTilesLevelToViewportTransform.postTranslate(-lngToTileLevelX(centerLng), -latToTileLevelY(centerLat));
    float zoomFactor = getTileCoordinatesFactor();
    fromTilesLevelToViewportTransform.postScale(zoomFactor, zoomFactor);
    fromTilesLevelToViewportTransform.postTranslate(width / 2f, height / 2f);
    // Listeners run after the matrix is rebuilt, so they read the new transform.
    for (Listener listener : listeners) {
      listener.onBoundsUpdated(this);
    }
  }

  private float getTileCoordinatesFactor() {
    // Scale inside one tile level, in [1, 2), by the same power of two as pixelsPerLng: zoom 3.5
    // gives about 1.41.
    return (float) Math.pow(2, mapZoom - getTilesLevel());
  }

  /**
   * dst needs room for two floats. The tile-level coordinates are truncated to ints before
   * scaling, so results step in units of one tile-level pixel (up to two viewport pixels).
   */
  public void toViewport(double lat, double lng, float[] dst) {
    dst[0] = lngToTileLevelX(lng);
    dst[1] = latToTileLevelY(lat);
    fromTilesLevelToViewportTransform.mapPoints(dst);
  }

  public void toViewport(Location location, float[] dst) {
    dst[0] = lngToTileLevelX(location.getLongitude());
    dst[1] = latToTileLevelY(location.getLatitude());
    fromTilesLevelToViewportTransform.mapPoints(dst);
  }

  public int latToTileLevelY(double lat) {
    // Level-0 pixel y scaled by 2^tilesLevel and truncated toward zero.
    return (int) (latToYAtZoomLevel1(lat) * Math.pow(2, getTilesLevel()));
  }

  private static double latToYAtZoomLevel1(double lat) {
    // Mercator y on a 256-pixel world: the equator maps to 128, and northern latitudes to smaller
    // values.
    return TILE_SIZE * (1 - Math.log(Math.tan(lat * Math.PI / 180) + 1 / Math.cos(lat * Math.PI / 180)) / Math.PI) / 2;
  }

  public int lngToTileLevelX(double lng) {
    return (int) (lngToXAtZoomLevel1(lng) * Math.pow(2, getTilesLevel()));
  }

  private static double lngToXAtZoomLevel1(double lng) {
    // Linear in longitude: -180 maps to 0, 0 to 128 and 180 to 256.
    return TILE_SIZE * (lng + 180) / 360;
  }

  /**
   * Inverse Mercator for a tile row index, giving the latitude of that row's northern edge. At
   * level 1, y = 0 gives about 85.05° and y = 1 gives 0°.
   */
  public double tileYToLat(int y, int tilesLevel) {
    double n = (y * 1.0) / Math.pow(2, tilesLevel);
    double expMercatorY = Math.pow(Math.E, (1 - 2 * n) * Math.PI);
    return 360 * (Math.atan(expMercatorY) - Math.PI / 4) / Math.PI;
  }

  /**
   * Longitude of the western edge of tile column x: at level 1, x = 1 gives 0°.
   */
  public double tileXToLng(int x, int tilesLevel) {
    double n = (x * 1.0) / Math.pow(2, tilesLevel);
    return 360 * n - 180;
  }

  /**
   * Reapplies the requested zoom without animation so the current zoom is clamped into the new
   * range; before any request, -1 clamps up to minZoom.
   */
  public void setZoomRange(int minZoom, int maxZoom) {
    this.minZoomLevel = minZoom;
    this.maxZoomLevel = maxZoom;
    setMapZoom(requestedMapZoom, false);
  }

  /**
   * Throws via Preconditions if setLatLngBounds has not run. It only ever raises the minimum,
   * never lowers it.
   */
  private void restrictZoomForViewport() {
    Preconditions.checkNotNull(tilesBounds, "setLatLngBounds not yet called");
    final int minZoom = findMinimumZoom(tilesBounds, tilesBoundsLevel);
    if (minZoom > minZoomLevel) {
      setZoomRange(minZoom, maxZoomLevel);
    }
  }

  /**
   * Starts one level below the maximum, computes the bounded area's pixel size there and halves it
   * per level down. It returns one level above the first level at which the viewport is taller or
   * wider than the area. Example: 4×2 tiles at level 10, max 12: level 11 gives 2048×1024 px, and
   * a 1080×1920 viewport exceeds 1024, so 12 is returned.
   */
  private int findMinimumZoom(Rect tiles, int tilesLevel) {
    int minZoom = maxZoomLevel - 1;
    int mapHeightAtMinZoom = (tiles.bottom - tiles.top + 1) * TILE_SIZE * (1 << (minZoom - tilesLevel));
    int mapWidthAtMinZoom = (tiles.right - tiles.left + 1) * TILE_SIZE * (1 << (minZoom - tilesLevel));
    while (minZoom >= minZoomLevel) {
      if (height > mapHeightAtMinZoom) {
        return minZoom + 1;
      }
      if (width > mapWidthAtMinZoom) {
        return minZoom + 1;
      }
      mapHeightAtMinZoom /= 2;
      mapWidthAtMinZoom /= 2;
      minZoom--;
    }
    return minZoomLevel;
  }

  /**
   * Tile indices are inclusive, so right + 1 and bottom + 1 give the far edges. The RectF keeps
   * the southern latitude in top and the northern one in bottom, so top < bottom as RectF.contains
   * expects.
   */
  public void setLatLngBounds(Rect tiles, int tilesLevel) {
    this.tilesBounds = tiles;
    this.tilesBoundsLevel = tilesLevel;
    float minLng = (float) tileXToLng(tiles.left, tilesLevel);
    float maxLng = (float) tileXToLng(tiles.right + 1, tilesLevel);
    float maxLat = (float) tileYToLat(tiles.bottom + 1, tilesLevel);
    float minLat = (float) tileYToLat(tiles.top, tilesLevel);
    latLngBounds = new RectF(minLng, maxLat, maxLng, minLat);
  }

  /**
   * Reports the target center, not the center currently shown during an animation.
   */
  public Location getLocation() {
    Location location = new Location((String) null);
    location.setLatitude(targetCenterLat);
    location.setLongitude(targetCenterLng);
    return location;
  }

  public void gotoLocation(double newLat, double newLng) {
    this.targetCenterLat = newLat;
    this.targetCenterLng = newLng;
    // Clamps with the current zoom, then sets the shown center to the clamped target, which stops
    // any center animation in progress.
    fitOffsetInMap(mapZoom);
    centerLat = this.targetCenterLat;
    centerLng = this.targetCenterLng;
    boundsUpdated();
  }

  public void gotoLocation(Location location) {
    gotoLocation(location.getLatitude(), location.getLongitude());
  }

  /** Accepts a fractional mapZoom level. */
  private void fitOffsetInMap(double zoom) {
    // Want to keep image between bounds (restricting the map allowance a little extra).
    double spaceAbove = height * .55;
    // latLngBounds.top is the southern edge. With height 1000, 550 px of map must remain south of
    // the center and 450 px north of it, each converted to degrees with the scale at that edge.
    double latDiff = spaceAbove / pixelsPerLat(latLngBounds.top, zoom);
    double spaceBelow = height * .45;
    double latDiffBottom = spaceBelow / pixelsPerLat(latLngBounds.bottom, zoom);
    if (targetCenterLat < latLngBounds.top + latDiff) {
      targetCenterLat = latLngBounds.top + latDiff;
    } else if (targetCenterLat > latLngBounds.bottom - latDiffBottom) {
      targetCenterLat = latLngBounds.bottom - latDiffBottom;
    }
    // 45% of the width on each side lets at most 5% of the width show past each bound, since half
    // the viewport is 50%.
    double spaceLeft = width * .45;
    double lngDiff = spaceLeft / pixelsPerLng(zoom);
    if (targetCenterLng < latLngBounds.left + lngDiff) {
      targetCenterLng = latLngBounds.left + lngDiff;
    } else if (targetCenterLng > latLngBounds.right - lngDiff) {
      targetCenterLng = latLngBounds.right - lngDiff;
    }
  }

  public void zoomIn() {
    // Steps from the target, not the shown zoom, so taps made during an animation add up.
    requestMapZoom(targetMapZoom + ZOOM_STEP, true);
  }

  public void zoomOut() {
    requestMapZoom(targetMapZoom - ZOOM_STEP, true);
  }

  public void updateZoomButtons(View zoomInButton, View zoomOutButton) {
    zoomInButton.setEnabled(canZoomIn());
    zoomOutButton.setEnabled(canZoomOut());
  }

  public void requestMapZoom(double newZoom) {
    requestMapZoom(newZoom, false);
  }

  private void requestMapZoom(double newZoom, boolean animated) {
    // Stored before clamping, so a later wider zoom range can restore it.
    requestedMapZoom = newZoom;
    setMapZoom(newZoom, animated);
  }

  private void setMapZoom(double newZoom, boolean animated) {
    // The first zoom ever applied has no start value to animate from, so it jumps.
    if (mapZoom == -1) {
      animated = false;
    }
    if (newZoom < minZoomLevel) {
      newZoom = minZoomLevel;
    } else if (newZoom > maxZoomLevel) {
      newZoom = maxZoomLevel;
    }
    // Compared with the shown zoom, so a request equal to the current zoom leaves any different
    // target untouched.
    if (newZoom != mapZoom) {
      targetMapZoom = newZoom;
      if (!animated) {
        mapZoom = targetMapZoom;
      } else {
        // One tenth of the distance per tick: 3.0 to 3.5 gives 0.05.
        absZoomStep = Math.abs((float) (targetMapZoom - mapZoom) / ZOOM_STEPS);
      }
      // Clamped at the target zoom, and before the center steps are taken, so the animation ends
      // on the clamped center.
      fitOffsetInMap(targetMapZoom);
      if (animated) {
        centerLatStep = (this.targetCenterLat - centerLat) / ZOOM_STEPS;
        centerLngStep = (this.targetCenterLng - centerLng) / ZOOM_STEPS;
      }
      boundsUpdated();
    }
  }

  /** Increases the zoom, but centers on double-tapped point. */
  public void zoomInAt(float epx, float epy) {
    // At the maximum target zoom a double tap changes nothing, not even the center.
    if (targetMapZoom == maxZoomLevel) {
      return;
    }
    // Scale the offset down so the point moves toward the center.
    float zoomDiff = (float) Math.pow(2, ZOOM_STEP + getTileCoordinatesFactor());

    // Move centerLat and centerLng towards point.
    // Using pixels relative to map center.
    double epxFromMapCenter = width / 2.0 - epx;
    double epyFromMapCenter = height / 2.0 - epy;
    // Pixel offset to degrees, divided by zoomDiff. At zoom 3.0 the in-level factor is 1, so
    // zoomDiff is 2^1.5 ≈ 2.83, and a tap 283 px right of center moves the target about 100 px
    // worth east.
    double lngDiff = -epxFromMapCenter / pixelsPerLng() / zoomDiff;
    // A tap below the center makes epyFromMapCenter negative, moving the target south.
    double latDiff = epyFromMapCenter / pixelsPerLat(getCenterLat()) / zoomDiff;
    targetCenterLat = getCenterLat() + latDiff;
    // Smooth out future changes in lat/lng to this point.
    centerLatStep = latDiff / ZOOM_STEPS;
    targetCenterLng = getCenterLng() + lngDiff;
    // Smooth out future changes in lat/lng to this point.
    centerLngStep = lngDiff / ZOOM_STEPS;

    // When zoomIn animates, setMapZoom recomputes both center steps from the clamped target.
    zoomIn();
  }

  public void scale(float delta) {
    // Unanimated and leaves requestedMapZoom as it was, so saved state keeps the last requested
    // zoom.
    setMapZoom(mapZoom + delta, false);
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  void startAnimationTask() {
    // The flag stops a second attach from posting a second chain of ticks.
    if (!animationTaskRunning) {
      animationTaskRunning = true;
      // The first tick runs after 1 s and later ones every 50 ms. Stopping removes the pending
      // tick.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // A fling takes priority; a pending zoom animation waits until the Scroller finishes.
          if (scroller != null) {
            advanceScroll();
          } else if (targetMapZoom != mapZoom) {
            advanceZoom();
          }
          if (animationTaskRunning) {
            handler.postDelayed(this, 50);
          }
        }

        private void advanceScroll() {
          // Pans by the change in Scroller position since the last tick; the Scroller works in
          // scaled tile-level pixels, which match viewport pixels.
          int oldX = scroller.getCurrX();
          int oldY = scroller.getCurrY();
          boolean more = scroller.computeScrollOffset();
          if (more) {
            panByPixels(scroller.getCurrX() - oldX, scroller.getCurrY() - oldY);
          } else {
            scroller = null;
          }
        }

        private void advanceZoom() {
          float sign = Math.signum((float) (targetMapZoom - mapZoom));
          if (sign != 0) {
            mapZoom += absZoomStep * sign;
            // On overshoot, zoom and center snap exactly to their targets. Otherwise each center
            // coordinate moves by its step, and min keeps it from passing its target: target 10,
            // center 9.95, step 0.1 gives 10.
            if (sign * mapZoom > sign * targetMapZoom) {
              mapZoom = targetMapZoom;
              centerLat = targetCenterLat;
              centerLng = targetCenterLng;
            } else {
              sign = Math.signum((float) (targetCenterLat - centerLat));
              if (sign != 0) {
                centerLat = sign * Math.min(targetCenterLat * sign, (centerLat + centerLatStep) * sign);
              }
              sign = Math.signum((float) (targetCenterLng - centerLng));
              if (sign != 0) {
                centerLng = sign * Math.min(targetCenterLng * sign, (centerLng + centerLngStep) * sign);
              }
            }
            boundsUpdated();
          }
        }
      }, 1000);
    }
  }

  void stopAnimationTask() {
    animationTaskRunning = false;
    // The null token removes every pending callback on this Handler, including the queued tick.
    handler.removeCallbacksAndMessages(null);
  }

  public double getCenterLat() {
    return centerLat;
  }

  public double getCenterLng() {
    return centerLng;
  }

  public Matrix getFromTilesLevelToViewportTransform() {
    return fromTilesLevelToViewportTransform;
  }

  public boolean isAnimating() {
    return targetMapZoom != mapZoom || scroller != null;
  }

  void onSizeChanged(int w, int h) {
    width = w;
    height = h;
    // Needs setLatLngBounds to have run first.
    restrictZoomForViewport();
  }

  public void panByPixels(float viewportDistX, float viewportDistY) {
    // Positive viewportDistX moves the center west and positive viewportDistY moves it north, so
    // the map follows the finger.
    double lng = viewportDistX / pixelsPerLng();
    double lat = -viewportDistY / pixelsPerLat(getCenterLat());
    gotoLocation(getCenterLat() - lat, getCenterLng() - lng);
  }

  public void animateFling(float velocityX, float velocityY) {
    // Ends any zoom animation at once so the Scroller's pixel scale stays fixed for the fling.
    mapZoom = targetMapZoom;

    scroller = new Scroller(context);
    float zoomFactor = getTileCoordinatesFactor();
    // The limits are unbounded; each tick's gotoLocation does the clamping.
    scroller.fling((int) (lngToTileLevelX(getCenterLng()) * zoomFactor),
        (int) (latToTileLevelY(getCenterLat()) * zoomFactor),
        (int) velocityX, (int) velocityY,
        Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    scroller.computeScrollOffset();
  }

  public void stopFling() {
    scroller = null;
  }

  public boolean within(Location location) {
    // RectF.contains is half-open and needs a non-empty rectangle, so points on the eastern or
    // northern bound and any point in an empty rectangle count as outside; coordinates are
    // compared as floats.
    return location != null && latLngBounds.contains((float) location.getLongitude(), (float) location.getLatitude());
  }

  public boolean within(Place place) {
    return place != null && latLngBounds.contains((float) place.getLongitude(), (float) place.getLatitude());
  }

  public Bundle getInstanceState() {
    Bundle result = new Bundle();
    // Saves the requested zoom but the shown center.
    result.putDouble("zoom", requestedMapZoom);
    result.putDouble("centerLat", centerLat);
    result.putDouble("centerLng", centerLng);
    return result;
  }

  public void restoreInstanceState(Bundle boundsState) {
    // The zoom is restored first and without animation, so gotoLocation clamps the center at the
    // restored zoom.
    requestMapZoom(boundsState.getDouble("zoom"));
    gotoLocation(boundsState.getDouble("centerLat"), boundsState.getDouble("centerLng"));
  }
}
