/*
 * Place implementation for a location read from database columns, including the zoom range and
 * tile extents of its own map and of its surrounding map. The type checks compare the loctype
 * string against four fixed values. getDistanceTo keeps the result for the last coordinate pair,
 * so sorting or filtering many calls against one position computes each distance once, and
 * isAtLocation and the inherited distance helpers go through that cache. Cities link to "/loc/"
 * and every other type links to "/background/".
 */
package com.valvovio.droidguide.world.location;

import android.graphics.Rect;
import android.location.Location;

import com.facebook.android.R;
import com.valvovio.droidguide.world.LocationStore;
import com.valvovio.mapper.Column;

public class LocationSnippet extends Place {
  private static final String CITY_TYPE = "city";
  private static final String COMPACT_TYPE = "compact";
  private static final String REGION_TYPE = "region";
  private static final String CITY_STATE_TYPE = "city_state";
  /**
   * Radius used by isAtLocation, in meters because Location.distanceBetween reports meters; this
   * equals 15 km.
   */
  private static final float LOCATION_RADIUS = 15000;

  @Column("_id")
  private String id;
  @Column("name")
  private String name;
  @Column("score")
  private double score;
  @Column("description")
  private String description;
  @Column("parent")
  private String parent;
  @Column("lat")
  private double lat;
  @Column("lng")
  private double lng;
  @Column("loctype")
  private String locType;
  @Column("has_image")
  private boolean hasImage;

  @Column("min_zoom")
  private int minZoom;
  @Column("max_zoom")
  private int maxZoom;
  @Column("around_zoom")
  private int aroundZoom;

  @Column("map_width")
  private int mapWidth;
  @Column("map_height")
  private int mapHeight;
  @Column("min_tilex")
  private int minTileX;
  @Column("min_tiley")
  private int minTileY;

  @Column("around_map_width")
  private int aroundMapWidth;
  @Column("around_map_height")
  private int aroundMapHeight;
  @Column("around_min_tilex")
  private int aroundMinTileX;
  @Column("around_min_tiley")
  private int aroundMinTileY;

  @Column("snippet")
  private String snippet;
  @Column("intro")
  private String intro;

  /**
   * Set only through setDistance, independently of the cached value below.
   */
  private int distance;

  /**
   * NaN is never equal to any value, itself included, so the first getDistanceTo call always
   * misses the cache and computes.
   */
  private double cachedDistanceCalculationLng = Double.NaN;
  private double cachedDistanceCalculationLat = Double.NaN;
  private float cachedDistanceCalculationDistance = 0F;

  @Override
  public double getLatitude() {
    return lat;
  }

  @Override
  public double getLongitude() {
    return lng;
  }

  @Override
  public String getSubtype() {
    return "";
  }

  @Override
  public void setDistance(int distance) {
    this.distance = distance;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getDistance() {
    return distance;
  }

  @Override
  public double getScore() {
    return score;
  }

  @Override
  public String getImageId() {
    return id;
  }

  @Override
  public String getSecondaryImageId() {
    // The secondary image id is the location id with "_2" appended; for example, "abc" gives
    // "abc_2".
    return id + "_2";
  }

  @Override
  public String getDescriptionHTML() {
    return description;
  }

  @Override
  public float getDistanceTo(double lat, double lng) {
    // Reuses the last result when asked again for the same coordinates.
    if (lat != cachedDistanceCalculationLat || lng != cachedDistanceCalculationLng) {
      cachedDistanceCalculationDistance = super.getDistanceTo(lat, lng);
      cachedDistanceCalculationLat = lat;
      cachedDistanceCalculationLng = lng;
    }
    return cachedDistanceCalculationDistance;
  }

  public boolean isRegion() {
    return REGION_TYPE.equals(locType);
  }

  public boolean isCompact() {
    return COMPACT_TYPE.equals(locType);
  }

  public boolean isCity() {
    return CITY_TYPE.equals(locType);
  }

  public boolean isCityState() {
    return CITY_STATE_TYPE.equals(locType);
  }

  @Override
  public String getUrl() {
    // For example, a city with id "x1" gives "/loc/x1". A region, compact or city-state location
    // gives "/background/x1", and so does any other or null loctype.
    return isCity() ? "/loc/" + id : "/background/" + id;
  }

  public boolean hasMap() {
    // A max zoom of 0 or less marks a location that has no map.
    return maxZoom > 0;
  }

  @Override
  public String getExternalUrl() {
    return null;
  }

  @Override
  public int getIcon(LocationStore locationStore) {
    return R.drawable.around;
  }

  @Override
  public boolean isContentGenerated() {
    return false;
  }

  @Override
  public String getByline() {
    return snippet;
  }

  @Override
  public String getParent() {
    return parent;
  }

  public int getMaxZoom() {
    return maxZoom;
  }

  public int getMinZoom() {
    return minZoom;
  }

  public int getAroundZoom() {
    return aroundZoom;
  }

  public Rect getTileBox() {
    // The Rect is inclusive: right and bottom are the last tile indices. For example, a map 4
    // tiles wide starting at tile x 10 gives left 10 and right 13.
    return new Rect(minTileX, minTileY, minTileX + mapWidth - 1, minTileY + mapHeight - 1);
  }

  public Rect getAroundTileBox() {
    // Same inclusive box for the surrounding map, built from the around_* columns.
    return new Rect(aroundMinTileX, aroundMinTileY, aroundMinTileX + aroundMapWidth - 1,
        aroundMinTileY + aroundMapHeight - 1);
  }

  public boolean isAtLocation(Location location) {
    // This goes through Place.getDistanceTo(Location) into the cached overload, so checking the
    // same fix repeatedly is cheap; a distance exactly equal to the radius counts as being at the
    // location.
    return getDistanceTo(location) <= LOCATION_RADIUS;
  }

  public boolean isRoot() {
    // Only null marks a root here; an empty parent string is not a root, although
    // getParentLocation treats it as having no parent.
    return parent == null;
  }

  @Override
  public String getSnippet() {
    return snippet;
  }
  
  public String getIntro() {
    return intro;
  }

  @Override
  public String getPrice() {
    return null;
  }

  @Override
  public boolean hasImage() {
    return hasImage;
  }
}
