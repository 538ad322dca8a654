/*
 * Serves read-only queries over an unpacked guide: one main SQLite database of locations, POIs,
 * activities, tours, HTML pages, suggestions and full-text content, plus an image database and a
 * tile database that hold blobs keyed by id. The constructor resolves the manifest and guide
 * directory, checks that a non-world guide's files exist, and records the id in a static
 * last-opened field. Each database is opened lazily on first use through one read-only open helper
 * and held until close. Cursor mappers turn query results into model objects, and column lists
 * without the long description fields are read once from the schema and cached. Several feature
 * checks compare the manifest timestamp with fixed cutoffs to choose between query shapes.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.Log;
import android.util.Pair;

import com.facebook.android.R;
import com.valvovio.droidguide.util.CloseableIterator;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.LocationStub;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Suggestion;
import com.valvovio.droidguide.world.location.WorldguideNGram;
import com.valvovio.droidguide.world.map.Tile;
import com.valvovio.mapper.Column;
import com.valvovio.mapper.CursorMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

/**
 * Holds up to three database handles that are opened on demand; close releases whichever were
 * opened. Only isTileInAssets is synchronized: the lazy database getters and the cached column
 * lists are not.
 */
public class LocationStore implements Closeable {
  /**
   * The guide-id to use if you want to access the shared WorldGuide and you are on a guide-activity.
   */
  public static final String WORLD_GUIDE_ID = "world";
  public static final String EAT_DRINK_SLEEP_ACTIVITY_GROUP = "eatdrinksleep";
  public static final String SEE_DO_ACTIVITY_GROUP = "seedo";

  public static final String ALLTEXT_TABLE = "AllText";
  public static final String HTML_TABLE = "Html";
  public static final String LOCATION_TABLE = "Location";
  public static final String POI_TABLE = "Poi";
  public static final String NAKED_POI_TABLE = "NakedPoi";
  public static final String HTML_TITLE_FIELD = "name";

  public static final String WORLDGUIDE_LOCATION_NGRAM_TABLE = "WorldguideLocationNGram";
  public static final String GUIDE_ROOT = "guide";
  public static final String IMAGE_ROOT = GUIDE_ROOT + "/images";
  public static final String TILE_ROOT = GUIDE_ROOT + "/tiles";

  public static final String TIMESTAMP_FILENAME = "timestamp";
  public static final String HTML_SECTION = "section";
  public static final String HTML_PHRASEBOOK = "phrasebook";

  public static final int COMPATIBLE_GUIDE_FORMAT = 1;

  /**
   * Caps the locations kept by getRelatedLocations, is the initial list capacity when search runs
   * with no limit, and sizes the tile cache up front.
   */
  private static final int MAX_VISIBLE = 100;

  private static final String DESCRIPTION_COLNAME = "description";
  private static final String INTRO_COLNAME = "intro";
  /**
   * Columns left out of the slim POI and location queries; the column lists built from them keep
   * every other column of the table.
   */
  private static final String[] POI_COLUMNS_DESCRIPTION = { DESCRIPTION_COLNAME, INTRO_COLNAME };
  private static final String[] LOCATION_COLUMNS_DESCRIPTION = { DESCRIPTION_COLNAME };

  /**
   * Activity names classed as eat, drink or sleep; getSeeDoActivities treats every other name of a
   * location as see/do, so a name missing from this set lands in see/do.
   */
  public static final Set<String> ALL_EAT_DRINK_SLEEP_ACTIVITIES = Collections.unmodifiableSet(
      Sets.newHashSet(
          "Coffee and cake",
          "Culinary activities",
          "Eating out",
          "Icecream",
          "Nightlife",
          "Camping",
          "Hotels"));

  /**
   * The id of the last opened guide.
   */
  private static String lastOpenedGuideId;

  /**
   * Null and WORLD_GUIDE_ID both skip the file checks in the constructor.
   */
  @Nullable
  private final String guideId;
  private final GuideManifest manifest;
  /**
   * Fixed once from the manifest's tile format; it is appended to tile ids both in the asset
   * lookup and in loadTile, so both read the same naming.
   */
  private final String tilesExtension;
  private final File guideDir;
  private final GuideSettings settings;
  /**
   * Null until the matching getter first opens it; close skips handles that were never opened.
   */
  private SQLiteDatabase database;
  private SQLiteDatabase imageDatabase;
  private SQLiteDatabase tileDatabase;
  private String[] locationColumnsWithoutDescription;
  private String[] poiColumnsWithoutDescription;

  private final CursorMapper<ActivityData> activityMapper = CursorMapper.create(ActivityData.class);
  private final CursorMapper<LocationSnippet> locationMapper = CursorMapper.create(LocationSnippet.class);
  private final CursorMapper<LocationStub> guideStubMapper = CursorMapper.create(LocationStub.class);
  private final CursorMapper<HtmlPage> htmlPageMapper = CursorMapper.create(HtmlPage.class);
  private final CursorMapper<Poi> poiMapper = CursorMapper.create(Poi.class);
  private final CursorMapper<Suggestion> suggestionMapper = CursorMapper.create(Suggestion.class);
  private final CursorMapper<WorldguideNGram> wgNGramMapper = CursorMapper.create(WorldguideNGram.class);

  /**
   * Caches both hits and misses per tile with no eviction, so it grows with every distinct tile
   * asked about; reads and writes happen inside the synchronized isTileInAssets.
   */
  private final HashMap<Tile, Boolean> tilesInAssets = Maps.newHashMapWithExpectedSize(MAX_VISIBLE);

  /**
   * The manifest must be found, or checkNotNull throws with the guide id as message; the tile
   * extension is computed after it because it reads the manifest. lastOpenedGuideId is set only
   * after the file checks pass, so a failed open leaves the previous value in place.
   */
  public LocationStore(Context context, @Nullable String guideId) {
    this.guideId = guideId;
    this.manifest = LocationStoreInstaller.getGuideManifest(context, guideId);
    Preconditions.checkNotNull(manifest, guideId);
    this.tilesExtension = getTilesExtension();
    this.guideDir = LocationStoreInstaller.getGuideDir(context, guideId);

    // Only a real guide needs its unpacked directory and both bundled databases; the world guide
    // and a null id go straight on.
    if (guideId != null && !WORLD_GUIDE_ID.equals(guideId)) {
      if (!guideDir.exists()) {
        throw new IllegalStateException("The guide has not been unpacked.");
      }
      if (!getImageDatabaseFile().exists()) {
        throw new IllegalStateException("There is no bundled image database.");
      }
      if (!getTileDatabaseFile().exists()) {
        throw new IllegalStateException("There is no bundled tile database.");
      }
    }
    // Static, so it is shared by every instance in the process; openLastGuide and
    // isLastOpenedGuide read it.
    lastOpenedGuideId = guideId;
    Log.d("Valvovio", "Opened guide: " + lastOpenedGuideId);

    settings = new GuideSettings(context);
  }

  /**
   * Takes the guide id from the activity intent's "guide" extra, which is null when the extra is
   * absent.
   */
  public LocationStore(Activity activity) {
    this(activity, getGuideFromActivity(activity));
  }

  /**
   * Maps the manifest tile format to a file extension: "vector" gives "dtl", "vector_txt" gives
   * "txt", and any other value, including null, gives "jpg".
   */
  private String getTilesExtension() {
    String tilesFormat = getTilesFormat();
    if (tilesFormat != null) {
      if ("vector".equals(tilesFormat)) {
        return "dtl";
      }
      if ("vector_txt".equals(tilesFormat)) {
        return "txt";
      }
    }
    return "jpg";
  }

  public String getTilesFormat() {
    return manifest.getTilesFormat();
  }

  public int getSuggestionsVersion() {
    return manifest.getSuggestionsVersion();
  }

  /**
   * The image database is opened on the first image call and kept for later calls.
   */
  private SQLiteDatabase getImageDatabase() {
    if (imageDatabase == null) {
      imageDatabase = openDatabaseReadonly(getImageDatabaseFile());
    }
    return imageDatabase;
  }

  private File getImageDatabaseFile() {
    return LocationStoreInstaller.getImagesDatabaseFile(guideDir);
  }

  private File getTileDatabaseFile() {
    return LocationStoreInstaller.getTilesDatabaseFile(guideDir);
  }

  private SQLiteDatabase getTileDatabase() {
    if (tileDatabase == null) {
      tileDatabase = openDatabaseReadonly(getTileDatabaseFile());
    }
    return tileDatabase;
  }

  @Nullable
  public String getId() {
    return guideId;
  }

  @Nullable
  public static String getLastOpenedGuideId() {
    return lastOpenedGuideId;
  }

  /**
   * Objects.equal makes two null ids count as equal, so a store opened with a null id matches when
   * nothing else was opened since.
   */
  public boolean isLastOpenedGuide() {
    return Objects.equal(guideId, lastOpenedGuideId);
  }

  /**
   * @return the guide id, may be WORLD_GUIDE_ID ("world")
   */
  public String getGuide() {
    return guideId;
  }

  @Nullable
  public static String getGuideFromActivity(Activity activity) {
    return activity.getIntent().getStringExtra("guide");
  }

  public GuideSettings getSettings() {
    return settings;
  }

  // Keeps track of guide activity local settings.
  public static class GuideSettings {

    /**
     * The file name carries no guide id, so every guide reads and writes the same set of keys.
     */
    private final static String GUIDE_SETTINGS = "guide_settings";
    private final SharedPreferences settings;

    GuideSettings(Context context) {
      this.settings = context.getSharedPreferences(GUIDE_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Every value is stored as a string; commit writes synchronously and its boolean result is not
     * checked.
     */
    public void put(String key, String value) {
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(key, value);
      editor.commit();
    }

    public void put(String key, int i) {
      put(key, String.valueOf(i));
    }

    /**
     * Stored through String.valueOf, so 1.5f is kept as "1.5" and getFloat parses it back.
     */
    public void put(String key, float f) {
      put(key, String.valueOf(f));
    }

    public String getString(String key, String defValue) {
      return settings.getString(key, defValue);
    }

    /**
     * A missing key reads as "", which fails to parse and returns the default; a non-numeric value
     * stored through the string put also returns the default.
     */
    public float getFloat(String key, float defValue) {
      String asStr = settings.getString(key, "");
      try {
        defValue = Float.parseFloat(asStr);
      } catch (NumberFormatException e) {
      }
      return defValue;
    }

    /**
     * "42" gives 42, while "4.2", "" or any other non-integer text gives defValue.
     */
    public int getInt(String key, int defValue) {
      String asStr = settings.getString(key, "");
      try {
        defValue = Integer.parseInt(asStr);
      } catch (NumberFormatException e) {
      }
      return defValue;
    }

    /**
     * Returns a boxed Long; a value written by the int put parses here as well.
     */
    public Long getLong(String key, long defValue) {
      String asStr = settings.getString(key, "");
      try {
        return Long.parseLong(asStr);
      } catch (NumberFormatException e) {
        return defValue;
      }
    }
  }

  /**
   * @see #openLastGuide(Context)
   */
  public static LocationStore openWorld(Context context) {
    return new LocationStore(context, WORLD_GUIDE_ID);
  }

  /**
   * Opens the last opened guide (or the world guide).
   */
  public static LocationStore openLastGuide(Context context) {
    // Before any guide is opened in this process the id is null, which the constructor accepts
    // without checking files.
    return new LocationStore(context, lastOpenedGuideId);
  }

  /**
   * Fetches every column, description included; getSlimLocation is the same lookup without the
   * description.
   */
  @Nullable
  public LocationSnippet getLocation(String locationId) {
    Cursor cursor = getDatabase().query(
        LOCATION_TABLE,
        null,
        "_id=?",
        new String[] { locationId },
        null,
        null,
        null);

    return locationMapper.mapSingle(cursor);
  }

  @Nullable
  public LocationSnippet getSlimLocation(String locationId) {
    Cursor cursor = getDatabase().query(
        LOCATION_TABLE,
        getLocationColumnsWithoutDescription(),
        "_id=?",
        new String[] { locationId },
        null,
        null,
        null);

    return locationMapper.mapSingle(cursor);
  }

  /**
   * For a point location, every location is loaded into a priority queue ranked by LocationSorter,
   * and up to MAX_VISIBLE are polled, best first. For a region, all locations are returned in the
   * query's score order. The given location is not left out in either case.
   */
  public List<LocationSnippet> getRelatedLocations(LocationSnippet location, float distance) {
    Cursor cursor = getDatabase().query(LOCATION_TABLE, getLocationColumnsWithoutDescription(), null, null, null, null, "score DESC");
    List<LocationSnippet> nearbyLocations;
    if (!location.isRegion()) {
      // Rank all locations by score discounted by distance, then keep the best ones.
      PriorityQueue<LocationSnippet> locs = new PriorityQueue<LocationSnippet>(1000,
          new LocationSorter(location.getLatitude(),
              location.getLongitude(),
              distance));
      // The queue's 1000 is only its initial capacity; it grows to hold every row.
      locationMapper.mapInto(cursor, locs);

      nearbyLocations = new ArrayList<LocationSnippet>();
      // poll returns null once the queue is empty, so a guide with fewer than 100 locations
      // returns them all.
      for (int i = 0; i < MAX_VISIBLE; i++) {
        LocationSnippet nextLoc = locs.poll();
        if (nextLoc == null) {
          break;
        }
        nearbyLocations.add(nextLoc);
      }
    } else {
      nearbyLocations = locationMapper.map(cursor);
    }
    return nearbyLocations;
  }

  /**
   * Uses a fixed column list and leaves out only the row whose id matches the given location.
   */
  public List<LocationSnippet> getLocationsExcept(LocationSnippet location) {
    Cursor cursor = getDatabase().query(
        LOCATION_TABLE,
        new String[]{"_id", "name", "lat", "lng", "score", "has_image", "loctype", "snippet"},
        "_id != ?",
        new String[]{location.getId()},
        null, null, null);
    return locationMapper.map(cursor);
  }

  /**
   * On an empty table moveToFirst leaves the cursor after the last row, so the loop never runs and
   * an empty set is returned.
   */
  public Set<String> getLocationIds() {
    Set<String> locationIds = Sets.newHashSet();
    Cursor cursor = getDatabase().query(LOCATION_TABLE, new String[] { "_id" }, null, null, null, null, null);
    try {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        locationIds.add(cursor.getString(0));
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return locationIds;
  }

  public List<Poi> poisForLocation(LocationSnippet location) {
    Cursor cursor = poisForLocationCursor(location.getId());
    return poiMapper.map(cursor);
  }

  public CloseableIterator<Poi> poisForLocationIterator(String locationId) {
    Cursor cursor = poisForLocationCursor(locationId);
    return poiMapper.iterator(cursor);
  }

  /**
   * With the icon column present, a plain Poi query is enough. Otherwise the join adds one
   * activity name per POI as least_popular_activity_name, with GROUP BY keeping one row per POI.
   * The inner join drops POIs that have no Activity_Feature row.
   */
  private Cursor poisForLocationCursor(String locationId) {
    Cursor cursor;
    if (hasPoiIconColumn()) {
      cursor = getDatabase().query(POI_TABLE, getPoiColumnsWithoutDescription(),
          "locid=?", new String[] { locationId }, null, null, "score DESC");
    } else {
      // Columns come prefixed as "Poi.x as x", which keeps _id, name and score unambiguous across
      // the joined tables while the cursor still sees plain names.
      final String sql = "SELECT Activity.name as least_popular_activity_name, " + Joiner.on(',').join(getPoiColumnsWithoutDescription())
          + " FROM Poi JOIN Activity_Feature ON Activity_Feature.poi_id = Poi._id JOIN Activity ON Activity_Feature.activity_id = Activity._id"
          + " WHERE Poi.locid = ? GROUP BY Poi._id ORDER BY Poi.score DESC, Activity.score ASC";
      cursor = getDatabase().rawQuery(sql, new String[] { locationId });
    }
    return cursor;
  }

  /**
   * True for manifests whose timestamp is above this fixed cutoff; canAddPois uses the same
   * cutoff.
   */
  private boolean hasPoiIconColumn() {
    return manifest.getTimestamp() > 1326750000;
  }

  public boolean canAddPois() {
    return manifest.getTimestamp() > 1326750000;
  }

  /**
   * A region is matched on regionid and any other location on locid. A non-null nearTo narrows the
   * rows to a lat/lng box, and a maxPois of zero or less means no limit.
   */
  public List<Poi> poisForLocation(LocationSnippet location, int maxPois, @Nullable Location nearTo, float distance) {
    String query;
    if (location.isRegion()) {
      query = "regionid=?";
    } else {
      query = "locid=?";
    }
    if (nearTo != null) {
      query += getNearToQuery(nearTo, distance);
    }
    Cursor cursor = getDatabase().query(POI_TABLE, getPoiColumnsWithoutDescription(),
        query, new String[] { location.getId() }, null, null, "score desc", getLimit(maxPois));
    List<Poi> pois = poiMapper.map(cursor);
    for (Poi poi : pois) {
      if (nearTo != null) {
        float[] result = new float[1];
        Location.distanceBetween(nearTo.getLatitude(), nearTo.getLongitude(), poi.getLatitude(), poi.getLongitude(), result);
        // distanceBetween writes metres into result[0], which is truncated to int, so 152.9 m is
        // stored as 152.
        poi.setDistance((int) result[0]);
      }
    }
    return pois;
  }

  /**
   * Regions are rejected with IllegalArgumentException. Guides without naked POIs get an empty
   * list, and found rows are marked naked so callers can tell them from rows of the Poi table.
   */
  public List<Poi> getNakedPoisForLocation(LocationSnippet location, int maxPois, @Nullable Location nearTo, float distance) {
    Preconditions.checkArgument(!location.isRegion());
    List<Poi> pois;
    if (!hasNakedPois()) {
      pois = new ArrayList<Poi>();
    } else {
      String query = "locid=?";
      if (nearTo != null) {
        query += getNearToQuery(nearTo, distance);
      }
      pois = poiMapper.map(getDatabase().query(NAKED_POI_TABLE, null,
          query, new String[] { location.getId() }, null, null, "score desc", getLimit(maxPois)));
      for (Poi poi : pois) {
        poi.setNaked(true);
        if (nearTo != null) {
          float[] result = new float[1];
          Location.distanceBetween(nearTo.getLatitude(), nearTo.getLongitude(), poi.getLatitude(), poi.getLongitude(), result);
          poi.setDistance((int) result[0]);
        }
      }
    }
    return pois;
  }

  /**
   * Builds a bounding box, not a circle, around nearTo, with distance in kilometres. At latitude
   * 60 and distance 10: kmPerLng = 111 * cos(60°) = 55.5, dlng ≈ 0.1802 and dlat = 10/110.5 ≈
   * 0.0905, giving lat between 59.9095 and 60.0905. Locale.US keeps the decimal point a dot. The
   * text starts with " and " so it can be appended to an existing where clause.
   */
  public static String getNearToQuery(Location nearTo, float distance) {
    double kmPerLat = 110.5;
    double kmPerLng = 111.0 * Math.cos(Math.PI * nearTo.getLatitude() / 180.0);
    double dlng = distance / kmPerLng;
    double dlat = distance / kmPerLat;
    String query = String.format(Locale.US, " and lat>%f and lat<%f and lng>%s and lng<%f",
        nearTo.getLatitude() - dlat, nearTo.getLatitude() + dlat,
        nearTo.getLongitude() - dlng, nearTo.getLongitude() + dlng);
    return query;
  }

  /**
   * Returns null for zero or negative values, which SQLiteDatabase.query treats as no LIMIT;
   * getLimit(1) gives "1".
   */
  public static String getLimit(int limit) {
    if (limit <= 0) {
      return null;
    } else {
      return String.valueOf(limit);
    }
  }

  /**
   * Asks for at most one row from each table and stops at the first non-empty result.
   */
  public boolean hasAnyNearbyPoi(LocationSnippet location, Location nearTo, float distance) {
    return !poisForLocation(location, 1, nearTo, distance).isEmpty() ||
        (hasNakedPois() && !getNakedPoisForLocation(location, 1, nearTo, distance).isEmpty());
  }

  /**
   * This cutoff is lower than the one in hasPoiIconColumn (1324495000 against 1326750000), so any
   * guide that passes the icon check also has naked POIs.
   */
  private boolean hasNakedPois() {
    return manifest.getTimestamp() > 1324495000;
  }

  @Nullable
  public Poi getPoi(String poiId) {
    return getPoi(poiId, false);
  }

  /**
   * Looks in Poi first and, when nothing is found and the guide has naked POIs, falls back to
   * NakedPoi. Returns null when neither table has the id.
   */
  @Nullable
  private Poi getPoi(String poiId, boolean slim) {
    Cursor cursor = getDatabase().query(POI_TABLE, slim ? getPoiColumnsWithoutDescription() : null, "_id=?", new String[] { poiId }, null, null, null);
    Poi poi = poiMapper.mapSingle(cursor);
    if (poi == null) {
      if (!hasNakedPois()) {
        poi = null;
      } else {
        // The naked lookup fetches all columns even when slim is true.
        cursor = getDatabase().query(NAKED_POI_TABLE, null, "_id=?", new String[] { poiId }, null, null, null);
        poi = poiMapper.mapSingle(cursor);
        if (poi != null) {
          poi.setNaked(true);
        }
      }
    }
    return poi;
  }

  @Nullable
  public Poi getSlimPoi(String poiId) {
    return getPoi(poiId, true);
  }

  public LocationStub getGuideStub(String locationId) {
    return guideStubMapper.mapSingle(getDatabase().query("LocationStub",
        null, "_id=?", new String[] { locationId }, null, null, null));
  }

  public List<LocationStub> getAllPossibleGuides() {
    return guideStubMapper.map(getDatabase().query("LocationStub", null, null, null, null, null, null));
  }

  /**
   * Only tiles at level 14 or below, except level 13, are looked up; any other level returns false
   * with no query. For example, a level-12 tile is looked up in the tile database once by
   * tile.getDbId(tilesExtension), and later calls read the cached answer.
   */
  public synchronized boolean isTileInAssets(Tile tile) {
    boolean result = false;
    if (tile.getLevel() <= 14 && tile.getLevel() != 13) {
      if (!tilesInAssets.containsKey(tile)) {
        String tileId = tile.getDbId(tilesExtension);
        Cursor cursor = getTileDatabase().query("data",
            new String[] { "1" },
            "_id = ?",
            new String[] { tileId },
            null,
            null,
            null);

        try {
          // moveToFirst is true only when a row with that id exists; the answer is stored before
          // the cursor is closed.
          tilesInAssets.put(tile, cursor.moveToFirst());
        } finally {
          cursor.close();
        }
      }
      result = tilesInAssets.get(tile);
    }
    return result;
  }

  private Set<String> getActivityNames(String location) {
    Set<String> activities = new HashSet<String>();
    for (ActivityData activity : getActivitiesForLocation(location)) {
      activities.add(activity.getName());
    }
    return activities;
  }

  /**
   * The names of the location's activities, deduplicated, minus the fixed eat/drink/sleep set.
   */
  public Collection<String> getSeeDoActivities(String location) {
    Set<String> seeDoActivities = new HashSet<String>(getActivityNames(location));
    seeDoActivities.removeAll(ALL_EAT_DRINK_SLEEP_ACTIVITIES);
    return seeDoActivities;
  }

  /**
   * The complement of getSeeDoActivities: only names that are also in
   * ALL_EAT_DRINK_SLEEP_ACTIVITIES.
   */
  public Collection<String> getEatDrinkSleepActivities(String locationId) {
    Set<String> eatDrinkSleepActivities = new HashSet<String>(getActivityNames(locationId));
    eatDrinkSleepActivities.retainAll(ALL_EAT_DRINK_SLEEP_ACTIVITIES);
    return eatDrinkSleepActivities;
  }

  /**
   * One search hit; score is a character position computed in search, and smaller values sort
   * first.
   */
  public static class SearchResult implements Comparable<SearchResult> {
    public final int score;
    public final String url, name;
    public final int icon;

    SearchResult(int score, String url, String name, int icon) {
      this.score = score;
      this.url = url;
      this.name = name;
      this.icon = icon;
    }

    /**
     * Ascending by score, so Collections.sort puts the lowest token position first.
     */
    @Override
    public int compareTo(SearchResult another) {
      return score - another.score;
    }
  }

  /**
   * The raw query goes to the full-text MATCH as is, so SQLite full-text syntax applies. Its
   * whitespace tokens, lowercased, are used only for scoring.
   */
  public List<SearchResult> search(String q, int count) {
    Log.d("Valvovio", "Searching for: " + q);

    StringTokenizer tokenizer = new StringTokenizer(q);
    List<String> tokens = new ArrayList<String>();
    while (tokenizer.hasMoreTokens()) {
      tokens.add(tokenizer.nextToken().toLowerCase());
    }

    // Only url and content are read; names and icons are looked up again per hit from the POI,
    // tour or location tables.
    Cursor cursor = getDatabase().query(ALLTEXT_TABLE,
        new String[] { "url", "content" },
        "content MATCH ?",
        new String[] { q },
        null, null, null);

    // A count of -1 means no limit: the decrement below starts from -2 and never reaches zero. A
    // count of 0 also never reaches zero, and any other negative count makes the ArrayList
    // constructor throw.
    int initialCapacity;
    if (count == -1) {
      initialCapacity = MAX_VISIBLE;
    } else {
      initialCapacity = count;
    }
    List<SearchResult> res = new ArrayList<SearchResult>(initialCapacity);
    // The cursor is advanced before the row is used, so the continue for a missing POI still moves
    // on; skipped POIs do not count toward count.
    for (boolean next = cursor.moveToFirst(); next;) {
      String url = cursor.getString(0);
      String content = cursor.getString(1);
      next = cursor.moveToNext();
      // Score is the largest first index of any token in content, and -1 for a missing token is
      // ignored. For content "old town square" with tokens town and square, the indexes are 4 and
      // 9, so the score is 9. Content is not lowercased, so a token only matches text in the same
      // case.
      int score = 0;
      for (String token : tokens) {
        int tokenPosition = content.indexOf(token);
        if (tokenPosition > score) {
          score = tokenPosition;
        }
      }
      // The second slash-separated segment picks the page type and the last segment is the id;
      // "poi" and "tour" have their own branches and any other type is read as a location id.
      String[] bits = url.split("/");
      String page = bits[1];
      String id = bits[bits.length - 1];
      String name;
      int icon;
      if (page.equals("poi")) {
        Poi poi = getSlimPoi(id);
        if (poi == null) {
          Log.w("Valvovio", "No poi for id: " + id);
          continue;
        }
        name = poi.getName();
        icon = poi.getIcon(this);
      } else if (page.equals("tour")) {
        name = getTourName(id);
        icon = R.drawable.ic_tour;
      } else {
        LocationSnippet location = getSlimLocation(id);
        name = location.getName();
        icon = location.getIcon(this);
      }
      res.add(new SearchResult(score, url, name, icon));
      if (--count == 0) {
        break;
      }
    }

    cursor.close();

    // Sorted by ascending score, so hits whose tokens appear earliest in their content come first.
    Collections.sort(res);

    return res;
  }

  public LocationSnippet getRootLocation() {
    return locationMapper.mapSingle(getDatabase().query(LOCATION_TABLE,
        getLocationColumnsWithoutDescription(), "parent is null", new String[0], null, null, null));
  }

  /**
   * On success the cursor is left on the first row and the caller must close it; when no row
   * exists it is closed here before the exception.
   */
  public Cursor getSingleTourCursor(String tourId) {
    Cursor tour = getDatabase().query("tour", null, "_id = ?", new String[] { tourId }, null, null, null);
    if (!tour.moveToFirst()) {
      tour.close();
      throw new IllegalArgumentException("No such tour: " + tourId);
    }
    return tour;
  }

  /**
   * Relies on the cursor already sitting on the first row.
   */
  public String getTourName(String id) {
    Cursor cursor = getSingleTourCursor(id);
    try {
      return cursor.getString(cursor.getColumnIndexOrThrow("name"));
    } finally {
      cursor.close();
    }
  }

  /**
   * A limit of "1" makes this an existence check that reads at most one row.
   */
  public boolean hasTours(LocationSnippet location) {
    Cursor cursor = getToursCursor(location, null, "1");
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  /**
   * SQLite table names ignore case, so "Tour" here and "tour" in getSingleTourCursor name the same
   * table.
   */
  public Cursor getToursCursor(LocationSnippet location, @Nullable String orderBy, @Nullable String limit) {
    return getDatabase().query("Tour",
        new String[] { "_id", "name", "price_text" },
        "locid = ?",
        new String[] { location.getId() },
        null, null,
        orderBy,
        limit);
  }

  public boolean hasToursForActivity(String activityId) {
    Cursor cursor = getToursForActivityCursor(activityId, null, "1");
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  /**
   * order and limit are pasted into the SQL text as they are and only activityId is bound, so both
   * must be valid SQL fragments.
   */
  public Cursor getToursForActivityCursor(String activityId, @Nullable String order, @Nullable String limit) {
    String orderBy = order == null ? "" : " ORDER BY " + order;
    String limitClause = limit == null ? "" : " LIMIT " + limit;
    return getDatabase().rawQuery("SELECT _id, locid, name, Tour.score as score, price, price_text, url, type FROM Tour JOIN Activity_Feature" +
        " ON Activity_Feature.tour_id = Tour._id WHERE Activity_Feature.activity_id = ?" + orderBy + limitClause,
        new String[] { activityId });
  }

  public ActivityData getActivity(String activityId) {
    return activityMapper.mapSingle(getDatabase().query("activity", null, "_id = ?", new String[] { activityId }, null, null, null));
  }

  /**
   * Limited to one row, so when names repeat within a location only one match is mapped.
   */
  public ActivityData getActivityByName(String locId, String activityName) {
    Cursor cursor = getDatabase().query("activity", null, "locid = ? AND name = ?", new String[] { locId, activityName }, null, null, null, "1");
    return activityMapper.mapSingle(cursor);
  }

  /**
   * The description itself is not fetched; has_description is computed instead and is 1 only when
   * the description has more than 100 characters.
   */
  public List<ActivityData> getActivities() {
    Cursor cursor = getDatabase().query("Activity",
        new String[] { "_id", "activity_id", "locid", "name", "score", "(description is not null and length(description) > 100) as has_description" },
        null, null, null, null, "score DESC");
    return activityMapper.map(cursor);
  }

  public List<ActivityData> getActivitiesForLocation(String locationId) {
    Cursor cursor = getDatabase().query("Activity", new String[] { "*" }, "locid = ?", new String[] { locationId }, null, null, "score DESC");
    return activityMapper.map(cursor);
  }

  public List<Pair<String, String>> getActivitiesNamesForLocation(String location) {
    List<ActivityData> activities = getActivitiesForLocation(location);
    List<Pair<String, String>> names = new ArrayList<Pair<String, String>>();
    for (ActivityData activity : activities) {
      names.add(new Pair<String, String>(activity.getActivityId(), activity.getName()));
    }
    return names;
  }

  /**
   * Ordered by score DESC with LIMIT 1, so this returns the linked activity with the highest
   * score.
   */
  public ActivityData getLeastPopularActivityForPoi(String poiId) {
    Cursor cursor = getDatabase().rawQuery("SELECT * FROM Activity JOIN Activity_Feature ON Activity_Feature.activity_id = Activity._id" +
        " WHERE Activity_Feature.poi_id = ? ORDER BY Activity.score DESC LIMIT 1", new String[] { poiId });
    return activityMapper.mapSingle(cursor);
  }

  /**
   * Ordered by score ASC with LIMIT 1, so this returns the linked activity with the lowest score.
   */
  public ActivityData getMostPopularActivityForPoi(String poiId) {
    Cursor cursor = getDatabase().rawQuery("SELECT * FROM Activity JOIN Activity_Feature ON Activity_Feature.activity_id = Activity._id" +
        " WHERE Activity_Feature.poi_id = ? ORDER BY Activity.score ASC LIMIT 1", new String[] { poiId });
    return activityMapper.mapSingle(cursor);
  }

  /**
   * count(_id) always yields one row, so moveToFirst succeeds, and a location with no activities
   * gives 0.
   */
  public int activityCount(LocationSnippet location) {
    Cursor cursor = getDatabase().query("Activity", new String[] { "count(_id)" }, "locid = ?", new String[] { location.getId() }, null, null, null);
    try {
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      cursor.close();
    }
  }

  /**
   * The main database is opened on the first query and reused by every later query on this
   * instance.
   */
  private SQLiteDatabase getDatabase() {
    if (database == null) {
      database = openDatabaseReadonly(LocationStoreInstaller.getDatabaseFile(guideDir));
    }
    return database;
  }

  /**
   * Opens the database read-only; if that fails with a read-only write error, the database is
   * opened read-write once and closed before retrying.
   */
  private SQLiteDatabase openDatabaseReadonly(File file) {
    String filePath = file.getAbsolutePath();
    SQLiteDatabase database;
    try {
      database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
    } catch (SQLiteException e) {
      // Any other SQLite error, or one with no message, is rethrown unchanged.
      String message = e.getMessage();
      if (message == null) {
        throw e;
      }
      if (!message.contains("attempt to write a readonly database")) {
        throw e;
      }
      // Opens read-write once. The handle is closed at once, and the read-only open is then
      // tried again.
      database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);
      database.close();
      // An exception from the read-write open or from this second read-only open is not caught and
      // reaches the caller.
      database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
    }
    return database;
  }

  public boolean hasHtmlPagesOfType(String type) {
    Cursor cursor = getDatabase().query(HTML_TABLE, new String[] { "_id" }, "type=?", new String[] { type }, null, null, null);
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  /**
   * Without locId, every page of the type is returned in no set order; with locId, only that
   * location's pages are returned, sorted by ordinal.
   */
  public List<HtmlPage> getAvailableHtmlPages(String type, @Nullable String locId) {
    Cursor cursor;
    if (locId == null) {
      cursor = getDatabase().query(HTML_TABLE, new String[] { "_id", "name", "type" }, "type=?", new String[] { type }, null, null, null);
    } else {
      cursor = getDatabase().query(HTML_TABLE, new String[] { "_id", "name", "type" }, "type=? and locid = ?", new String[] { type, locId }, null, null,
          "ordinal ASC");
    }
    return htmlPageMapper.map(cursor);
  }

  public HtmlPage getHtmlPage(String htmlPageId) {
    Cursor cursor = getDatabase().query(HTML_TABLE, null, "_id = ?", new String[] { htmlPageId }, null, null, null);
    return htmlPageMapper.mapSingle(cursor);
  }

  /**
   * Manifests older than the fixed cutoff return an empty list before the null check, so a null
   * locId throws only for newer guides. Only pages with a positive score are returned.
   */
  public List<HtmlPage> getArticles(String locId) {
    if (manifest.getTimestamp() < 1331479435) {
      return Lists.newArrayList();
    }
    Preconditions.checkNotNull(locId);
    Cursor cursor = getDatabase().query(HTML_TABLE, new String[] { "_id", "name", "type", "score", "imageid" },
        "score > 0.0 and locid = ?", new String[] { locId }, null, null, null);
    return htmlPageMapper.map(cursor);
  }

  @Override
  public void close() {
    if (database != null) {
      database.close();
    }
    if (tileDatabase != null) {
      tileDatabase.close();
    }

    if (imageDatabase != null) {
      imageDatabase.close();
    }
  }

  public static class HtmlPage {
    @Column("_id")
    private String id;
    @Column("name")
    private String name;
    @Column("contents")
    private String contents;
    @Column("type")
    private String type;
    @Column("imageid")
    private String imageId;
    @Column("score")
    private float score;
    @Column("snippet")
    private String snippet;

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getContents() {
      return contents;
    }

    public String getType() {
      return type;
    }

    public String getImageId() {
      return imageId;
    }

    public float getScore() {
      return score;
    }

    public String getSnippet() {
      return snippet;
    }
  }

  /**
   * The whole image blob is held in memory; closeQuietly accepts a null stream, which is what
   * remains when loadBlob throws.
   */
  public BitmapDrawable loadImage(String imageId) throws IOException {
    InputStream in = null;
    try {
      in = loadBlob(getImageDatabase(), imageId);
      return new BitmapDrawable(in);
    } finally {
      Closeables.closeQuietly(in);
    }
  }

  public boolean imageExists(String imageId) {
    Cursor cursor = getImageDatabase().query("data", new String[] { "_id" }, "_id = ?", new String[] { imageId }, null, null, null);
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  /**
   * The blob is copied into a byte array before the cursor closes, so the returned stream still
   * works afterwards. A missing id throws FileNotFoundException.
   */
  private InputStream loadBlob(SQLiteDatabase database, String id) throws FileNotFoundException {
    Cursor cursor = database.query("data", new String[] { "data" }, "_id = ?", new String[] { id }, null, null, null);
    try {
      if (!cursor.moveToFirst()) {
        throw new FileNotFoundException("No such file in database: " + id);
      }
      return new ByteArrayInputStream(cursor.getBlob(0));
    } finally {
      cursor.close();
    }
  }

  /**
   * Tile ids take the form zoom_x_y.extension, so zoom 12, x 2200 and y 1200 with jpg tiles read
   * the row "12_2200_1200.jpg".
   */
  public InputStream loadTile(int zoomLevel, int x, int y) throws IOException {
    return loadBlob(getTileDatabase(), zoomLevel + "_" + x + "_" + y + "." + tilesExtension);
  }

  /**
   * Read once per instance and reused; later schema changes to the open database would not show
   * up.
   */
  private String[] getPoiColumnsWithoutDescription() {
    if (poiColumnsWithoutDescription == null) {
      Set<String> toDrop = new HashSet<String>(Arrays.asList(POI_COLUMNS_DESCRIPTION));
      Cursor tableInfo = getDatabase().rawQuery("PRAGMA table_info(Poi)", null);
      try {
        List<String> cols = new ArrayList<String>(20);
        if (tableInfo.moveToFirst()) {
          do {
            String column = tableInfo.getString(1);
            if (!toDrop.contains(column)) {
              // The "Poi." prefix keeps joined queries unambiguous, while the alias keeps the
              // cursor column name unprefixed for the mapper.
              cols.add("Poi." + column + " as " + column);
            }
          } while (tableInfo.moveToNext());
        }
        poiColumnsWithoutDescription = cols.toArray(new String[cols.size()]);
      } finally {
        tableInfo.close();
      }
    }
    return poiColumnsWithoutDescription;
  }

  private String[] getLocationColumnsWithoutDescription() {
    if (locationColumnsWithoutDescription == null) {
      Set<String> toDrop = new HashSet<String>(Arrays.asList(LOCATION_COLUMNS_DESCRIPTION));
      Cursor tableInfo = getDatabase().rawQuery("PRAGMA table_info(Location)", null);
      try {
        List<String> cols = new ArrayList<String>(20);
        if (tableInfo.moveToFirst()) {
          do {
            String column = tableInfo.getString(1);
            if (!toDrop.contains(column)) {
              cols.add("Location." + column + " as " + column);
            }
          } while (tableInfo.moveToNext());
        }
        locationColumnsWithoutDescription = cols.toArray(new String[cols.size()]);
      } finally {
        tableInfo.close();
      }
    }
    return locationColumnsWithoutDescription;
  }

  public boolean hasPoisForActivity(String activityId) {
    Cursor cursor = getPoisForActivityCursor(activityId, "1");
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  public List<Poi> getPoisForActivity(String activityId) {
    return poiMapper.map(getPoisForActivityCursor(activityId, null));
  }

  /**
   * With limit "1", hasPoisForActivity reads at most one row; null leaves the query unlimited.
   */
  private Cursor getPoisForActivityCursor(String activityId, @Nullable String limit) {
    String limitClause = limit == null ? "" : " LIMIT " + limit;
    return getDatabase().rawQuery("SELECT " + Joiner.on(',').join(getPoiColumnsWithoutDescription()) + " FROM Poi"
        + " JOIN Activity_Feature ON Activity_Feature.poi_id = Poi._id"
        + " WHERE Activity_Feature.activity_id = ?"
        + "ORDER BY Score DESC"
        + limitClause, new String[] { activityId });
  }

  /**
   * The returned iterator holds an open cursor; the caller must close it.
   */
  public CloseableIterator<Suggestion> getSuggestionsForLocation(String locationId) {
    return suggestionMapper.iterator(getDatabase().query("Suggestion", null,
        "locid = ?", new String[] { locationId }, null, null, "score DESC"));
  }

  /**
   * Tries to read count suggestions and returns false at the first NoSuchElementException. A count
   * of 0 or less returns true without reading, and the iterator is closed on every path.
   */
  public boolean hasSuggestionsForLocation(String locationId, int count) {
    CloseableIterator<Suggestion> suggestions = getSuggestionsForLocation(locationId);
    try {
      for (int i = 0; i < count; i++) {
        suggestions.next();
      }
      return true;
    } catch (NoSuchElementException e) {
      return false;
    } finally {
      Closeables.closeQuietly(suggestions);
    }
  }

  /**
   * Matches ngram by exact equality, not by prefix.
   */
  public List<WorldguideNGram> getNGramWorldGuideMatches(String filterText) {
    Cursor cursor = getDatabase().query(WORLDGUIDE_LOCATION_NGRAM_TABLE, null,
        "ngram = ?", new String[] { filterText }, null, null, null);
    return wgNGramMapper.map(cursor);
  }

  /**
   * Orders locations by their score, discounted by their distance from a given point;
   * the best location comes first.
   */
  private static class LocationSorter implements Comparator<LocationSnippet> {
    private final double lat;
    private final double lng;
    private final double travelDistance;

    public LocationSorter(double lat, double lng, float distance) {
      this.lat = lat;
      this.lng = lng;
      this.travelDistance = distance;
    }

    @Override
    public int compare(LocationSnippet loc1, LocationSnippet loc2) {
      // Negated so that the higher discounted score sorts first, which puts the best location at
      // the head of the PriorityQueue.
      return -Double.compare(scoreLocation(loc1), scoreLocation(loc2));
    }

    private double scoreLocation(LocationSnippet loc) {
      // exponent = 0.7^(travelDistance/10), so a larger travel distance weakens the distance
      // penalty. With travelDistance 10, the exponent is 0.7, and a score of 50 at distance 100
      // gives 50 / 100^0.7 ≈ 50 / 25.12 ≈ 1.99. With travelDistance 0, the exponent is 1 and the
      // score is simply divided by the distance. A distance of 0 and a positive score give
      // positive infinity, which sorts first.
      double exponent = Math.pow(0.7, travelDistance / 10.0);
      return loc.getScore() / Math.pow(loc.getDistanceTo(lat, lng), exponent);
    }
  }

}
