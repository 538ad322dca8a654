/*
 * Keeps the user's own data in a local SQLite file, user.db: favourite places, guide view counts,
 * disliked suggestions, checkins, and POIs the user created or annotated. SQLiteOpenHelper drives
 * schema setup, and onCreate replays every step of onUpgrade from version 0, so fresh and upgraded
 * installs reach the same version 8 schema. Each public method gets the database through
 * getReadableDatabase or getWritableDatabase and runs one query or write. Methods that walk a
 * cursor themselves close it in a finally block, while single-row and list reads hand their cursor
 * to a CursorMapper that fills Checkin, Poi or UserPoi objects by @Column names. Favourites
 * resolve back to guide content through a LocationStore, and checkins and POIs carry sync flags
 * that publishing code reads through the publishable methods and sets through the mark methods.
 */
package com.valvovio.droidguide.world;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import android.util.Base64;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.mapper.Column;
import com.valvovio.mapper.CursorMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements Closeable, and close comes from SQLiteOpenHelper, so an instance can be used in
 * try-with-resources.
 */
public class UserDatabase extends SQLiteOpenHelper implements Closeable {
  /**
   * Raise this together with a new v == N step in onUpgrade; the helper compares it with the
   * stored version to decide whether onUpgrade runs at all.
   */
  private static final int CURRENT_VERSION = 8;
  private static final String FAVORITES_TABLE = "favorites";
  private static final String CHECKIN_TABLE = "Checkin";
  private static final String POI_TABLE = "Poi";
  private static final String DISLIKED_SUGGESTIONS_TABLE = "DislikedSuggestions";
  /**
   * Only read by the version 7 migration, which copies its rows into Checkin; no step drops the
   * table.
   */
  private static final String OBSOLETE_CHECKIN_MEDIA_TABLE = "Checkin_Media";

  private static final CursorMapper<Poi> poiMapper = CursorMapper.create(Poi.class);
  private static final CursorMapper<UserPoi> userPoiMapper = CursorMapper.create(UserPoi.class);
  /**
   * Unlike the two mappers above this is an instance field, so each UserDatabase builds its own.
   */
  private final CursorMapper<Checkin> checkinMapper = CursorMapper.create(Checkin.class);

  private static final String DATABASE_NAME = "user.db";

  /**
   * The null factory selects the default cursor factory; the file is opened on the first
   * getReadableDatabase or getWritableDatabase call, not here.
   */
  public UserDatabase(Context context) {
    super(context, DATABASE_NAME, null, CURRENT_VERSION);
  }

  // This is only called for fresh database, otherwise onUpgrade
  // gets called.
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Starting from 0 runs steps 1 through CURRENT_VERSION in order, so a new install builds its
    // schema by the same path as an old one being upgraded.
    onUpgrade(db, 0, CURRENT_VERSION);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each pass applies exactly one version's change, so upgrading a version 3 database to 8 runs
    // steps 4, 5, 6, 7 and 8 in that order. CREATE TABLE and ADD COLUMN fail if repeated, so each
    // step must run once and in order.
    for (int v = oldVersion + 1; v <= newVersion; ++v) {
      if (v == 1) {
        // A favourite row points at either a guide POI through poi_id or a location through
        // location_id; name and coordinates are copied at save time.
        db.execSQL("CREATE TABLE " + FAVORITES_TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, poi_id VARCHAR(40),"
            + " location_id VARCHAR(40),"
            + " name VARCHAR(100) NOT NULL, lat FLOAT NOT NULL, lng FLOAT NOT NULL, "
            + "created_at DATETIME NOT NULL" + " )");
      }
      if (v == 2) {
        // The guide id itself is stored as _id with no primary key, so onGuideOpened keeps one row
        // per guide by trying an update before inserting.
        db.execSQL("CREATE TABLE ViewedGuide (_id VARCHAR(40),"
            + " last_viewed_at DATETIME NOT NULL )");
      }
      if (v == 3) {
        // Existing rows get 0, so the first onGuideOpened after the upgrade records a count of 1.
        db.execSQL("ALTER TABLE ViewedGuide ADD COLUMN viewed_count INTEGER DEFAULT 0");
      }
      if (v == 4) {
        db.execSQL("CREATE TABLE "
            + DISLIKED_SUGGESTIONS_TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, poi_id VARCHAR(40),"
            + " location_id VARCHAR(40),"
            + " activity_id VARCHAR(100),"
            + " created_at DATETIME NOT NULL)");
      }
      if (v == 5) {
        // The Checkin _id is TEXT and holds the Base64 id from uuidAsString; the BOOLEAN sync
        // flags hold 0 or 1.
        db.execSQL("CREATE TABLE Checkin (_id TEXT PRIMARY KEY, facebook_synced BOOLEAN, valvovio_synced BOOLEAN, date_created INTEGER, "
            + "message TEXT, poi_id VARCHAR(40), loc_id VARCHAR(40), guide_id VARCHAR(40), lat REAL, lng REAL, poi_name TEXT, location_name TEXT, intro TEXT)");
        // The media table can list several images per checkin; step 7 folds them into one image
        // per Checkin row.
        db.execSQL("CREATE TABLE Checkin_Media (guid TEXT, checkin_id INTEGER, image_path TEXT)");
      }
      if (v == 6) {
        // This table holds both user-created places and user annotations of guide places: poiid is
        // null for the former and holds the annotated guide POI id for the latter.
        db.execSQL("CREATE TABLE Poi (_id TEXT PRIMARY KEY, poiid VARCHAR(40), locid VARCHAR(40), regionid VARCHAR(40), name VARCHAR(100), description TEXT, activity_id VARCHAR(40), icon VARCHAR(100), lat FLOAT, lng FLOAT, image_path TEXT, image_guid TEXT, valvovio_synced BOOLEAN)");
      }
      if (v == 7) {
        // Both columns must exist before moveDataFromMediaTableToCheckinTable writes into them.
        db.execSQL("ALTER TABLE Checkin ADD COLUMN image_path TEXT");
        db.execSQL("ALTER TABLE Checkin ADD COLUMN image_guid TEXT");
        moveDataFromMediaTableToCheckinTable(db);
      }
      if (v == 8) {
        // Gives dislikeHtmlSuggestion its own column in the same table; existing rows get null.
        db.execSQL("ALTER TABLE DislikedSuggestions ADD COLUMN html_id VARCHAR(40)");
      }
    }
  }

  /**
   * Picks one image per checkin from the media table and writes it into the new image_path and
   * image_guid columns of Checkin. Rows are visited by image_path ascending. The first row with a
   * non-empty guid wins and locks that checkin; until then, the first row without a guid is kept.
   * Example: (c1, a.jpg, null) then (c1, b.jpg, g7) gives c1 -> b.jpg with guid g7, while (c1,
   * a.jpg, null) then (c1, b.jpg, null) gives a.jpg with a null guid.
   */
  private void moveDataFromMediaTableToCheckinTable(SQLiteDatabase db) {
    // Both maps are keyed by checkin id: paths hold an entry for every checkin that got an image,
    // and guids only for those whose chosen image was already uploaded.
    HashMap<String, String> checkinMediaPaths = new HashMap<String, String>();
    HashMap<String, String> checkinMediaGuids = new HashMap<String, String>();
    Cursor cur = db.query(
        OBSOLETE_CHECKIN_MEDIA_TABLE, new String[] { "checkin_id", "image_path", "guid" },
        null, null, null, null, "image_path ASC");
    try {
      for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
        String checkinId = cur.getString(0); // checkinid is string
        String image = cur.getString(1);
        String guid = cur.getString(2);
        // A guid row was already chosen for this checkin, so no later row can replace it.
        if (checkinMediaGuids.containsKey(checkinId)) {
          Log.d("Valvovio", "Skipping " + checkinId + " " + image + " " + guid);
        } else  if (!Strings.isNullOrEmpty(guid)) {
          // Overwrite checkin with the one already published.
          Log.d("Valvovio", "Found guid " + checkinId + " " + image + " " + guid );
          checkinMediaGuids.put(checkinId, guid);
          checkinMediaPaths.put(checkinId, image);
        } else if (checkinMediaPaths.containsKey(checkinId)) {
          Log.d("Valvovio", "Skipping " + checkinId + " " + image + " " + guid);
        } else {
          // Replace the checkin with a new image will have to it be published
          // again.
          Log.d("Valvovio", "Found image " + checkinId + " " + image + " " + guid );
          checkinMediaPaths.put(checkinId, image);
        }
      }
    } finally {
      cur.close();
    }
    // Iterates paths rather than guids because every checkin with a guid also has a path; a
    // checkin without a guid writes null into image_guid.
    for (Map.Entry<String, String> image : checkinMediaPaths.entrySet()) {
      String checkinId = image.getKey();
      String imagePath = image.getValue();
      String guid = checkinMediaGuids.get(checkinId);
      ContentValues values = new ContentValues();
      values.put("image_path", imagePath);
      values.put("image_guid", guid);
      // Matches on the Checkin _id; a media row whose checkin no longer exists updates 0 rows and
      // is only logged.
      int count = db.update(
          CHECKIN_TABLE, values, "_id = ?", new String[] { checkinId });
      Log.d("Valvovio", "Updated checkin image " + checkinId + " " + count);
    }
  }

  /**
   * Returns early when any row already matches the id, so saving the same place twice does not add
   * a second row.
   */
  public void addFavorite(Place placeOrLocation) {
    if (isFavorite(placeOrLocation)) {
      return;
    }
    ContentValues c = new ContentValues();
    c.put("created_at", formatDate(new Date()));
    c.put("name", placeOrLocation.getName());
    c.put("lat", placeOrLocation.getLatitude());
    c.put("lng", placeOrLocation.getLongitude());
    // Which id column is filled depends on the runtime type; getFavorites later resolves poi_id
    // through getSlimPoiOrUserPoi and location_id through the LocationStore.
    if (placeOrLocation instanceof Poi) {
      c.put("poi_id", placeOrLocation.getId());
    }
    if (placeOrLocation instanceof LocationSnippet) {
      c.put("location_id", placeOrLocation.getId());
    }
    SQLiteDatabase db = getWritableDatabase();
    db.insert(FAVORITES_TABLE, null, c);
  }

  /**
   * Dates are stored as text in this zero-padded pattern in the device's default time zone, so
   * string order matches time order; the created_at > ? comparison in getDislikedSuggestions
   * relies on that.
   */
  private static String formatDate(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return format.format(date);
  }

  /**
   * Text that does not match the pattern gives the current time instead of a ParseException, so
   * unreadable stored dates count as just now.
   */
  private static Date parseDate(String d) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = null;
    try {
      date = format.parse(d);
    } catch (ParseException e) {
      date = new Date();
    }
    return date;
  }

  /**
   * Tests both id columns with the same value, so an id saved as either kind of favourite matches;
   * only whether a row exists matters, so just _id is fetched.
   */
  public boolean isFavorite(Place placeOrLocation) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cur = db.query(FAVORITES_TABLE, new String[] { "_id" },
        "poi_id = ? OR location_id = ?", new String[] { placeOrLocation.getId(),
            placeOrLocation.getId() }, null, null, null);
    try {
      return cur.moveToFirst();
    } finally {
      cur.close();
    }

  }

  /**
   * Collects favourites that belong under inLocation. A POI favourite counts when its parent is
   * inLocation, or, for a region, any location id known to the store. A location favourite counts
   * only under a region or the root, and only if the store knows it. For a plain location L, only
   * POI favourites whose parent is L come back, and no location favourites. Ids that resolve to
   * nothing are dropped.
   */
  public List<Place> getFavorites(LocationStore locationStore, LocationSnippet inLocation) {
    Set<String> poiParentLocationIds = Sets.newHashSet();
    Set<String> locationIds = Sets.newHashSet();
    poiParentLocationIds.add(inLocation.getId());

    // Root and region both accept every known location as a location favourite, but only a region
    // widens POI parents to all of them; under the root a POI favourite counts only if its parent
    // is the root id itself.
    if (inLocation.isRegion() || inLocation.isRoot()) {
      locationIds.addAll(locationStore.getLocationIds());
      if (inLocation.isRegion()) {
        poiParentLocationIds.addAll(locationIds);
      }
    }

    List<Place> result = Lists.newArrayList();
    SQLiteDatabase db = getReadableDatabase();
    Cursor cur = db.query(FAVORITES_TABLE,
        new String[] { "poi_id", "location_id" }, null, null, null, null,
        null);
    try {
      // Each row is checked for both ids, so a row holding both could add two entries.
      for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
        if (!cur.isNull(0)) {
          String poiId = cur.getString(0);
          // Looks in the guide data first and falls back to the user's Poi table, so favourites of
          // user-made places resolve too.
          Poi poi = getSlimPoiOrUserPoi(poiId, locationStore);
          if (poi != null) {
            if (poiParentLocationIds.contains(poi.getParent())) {
              result.add(poi);
            }
          }
        }

        if (!cur.isNull(1)) {
          String locationId = cur.getString(1);
          LocationSnippet location = locationStore.getSlimLocation(locationId);
          if (location != null) {
            if (locationIds.contains(location.getId())) {
              result.add(location);
            }
          }

        }
      }
    } finally {
      cur.close();
    }
    return result;
  }

  /**
   * Applies the same filtering as getFavorites but returns true at the first qualifying row
   * instead of building a list; false when no row qualifies, including when the table is empty.
   */
  public boolean hasFavorites(LocationStore locationStore, LocationSnippet inLocation) {
    Set<String> poiParentLocationIds = Sets.newHashSet();
    Set<String> locationIds = Sets.newHashSet();
    poiParentLocationIds.add(inLocation.getId());

    if (inLocation.isRegion() || inLocation.isRoot()) {
      locationIds.addAll(locationStore.getLocationIds());
      if (inLocation.isRegion()) {
        poiParentLocationIds.addAll(locationIds);
      }
    }

    SQLiteDatabase db = getReadableDatabase();
    Cursor cur = db.query(FAVORITES_TABLE,
        new String[] { "poi_id", "location_id" }, null, null, null, null,
        null);
    try {
      for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
        if (!cur.isNull(0)) {
          String poiId = cur.getString(0);
          Poi poi = getSlimPoiOrUserPoi(poiId, locationStore);
          if (poi != null) {
            if (poiParentLocationIds.contains(poi.getParent())) {
              return true;
            }
          }
        }

        if (!cur.isNull(1)) {
          String locationId = cur.getString(1);
          LocationSnippet location = locationStore.getSlimLocation(locationId);
          if (location != null) {
            if (locationIds.contains(location.getId())) {
              return true;
            }
          }

        }
      }
    } finally {
      cur.close();
    }
    return false;
  }


  /**
   * Deletes by either id column, the same way isFavorite finds rows, so all matching rows go in
   * one call.
   */
  public void removeFavorite(Place placeOrLocation) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(FAVORITES_TABLE, "poi_id = ? OR location_id = ?",
        new String[] { placeOrLocation.getId(), placeOrLocation.getId() });
  }

  /**
   * Writes the UUID's two 64-bit halves into 16 bytes, most significant half first, each in
   * little-endian byte order.
   */
  public static byte[] asByteArray(UUID uuid) {
    byte[] bytes = new byte[16];
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    return bb.array();
  }

  /**
   * Base64 of 16 bytes is 24 characters with padding; without padding it is 22 URL-safe characters
   * on one line, used as the text _id of Checkin and Poi rows.
   */
  public static String uuidAsString() {
    return Base64.encodeToString(asByteArray(UUID.randomUUID()),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  public static class Checkin {
    @Column("_id")
    private String id;

    @Column("message")
    private String message;

    @Column("valvovio_synced")
    private boolean valvovioSynced;

    @Column("facebook_synced")
    private boolean facebookSynced;

    /**
     * addCheckin stores this column as epoch milliseconds from Date.getTime.
     */
    @Column("date_created")
    private Date dateCreated;

    @Column("poi_id")
    private String poiId;

    @Column("poi_name")
    private String poiName;

    @Column("loc_id")
    private String locId;

    @Column("location_name")
    private String locationName;

    @Column("guide_id")
    private String guideId;

    @Column("lat")
    private float lat;

    @Column("lng")
    private float lng;

    @Column("intro")
    private String intro;

    @Column("image_path")
    private String imagePath;

    @Column("image_guid")
    private String imageGuid;

    public String getId() {
      return id;
    }

    public String getMessage() {
      return message;
    }

    public Date getDateCreated() {
      return dateCreated;
    }

    public String getFormattedDateCreated() {
      SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d, yyyy HH:mm z");
      return formatter.format(getDateCreated());
    }

    public String getPoiId() {
      return poiId;
    }

    public String getPoiName() {
      return poiName;
    }

    public String getLocId() {
      return locId;
    }

    public String getLocationName() {
      return locationName;
    }

    public String getGuideId() {
      return guideId;
    }

    public float getLat() {
      return lat;
    }

    public float getLng() {
      return lng;
    }

    public boolean isFacebookSynced() {
      return facebookSynced;
    }

    public boolean isValvovioSynced() {
      return valvovioSynced;
    }

    public String getImagePath() {
      return imagePath;
    }

    public String getImageGuid() {
      return imageGuid;
    }

    /**
     * Joins the POI and location names. For example, poiName Harbour and locationName Old Town
     * give "Harbour, Old Town", and an empty location name leaves just the POI name.
     */
    public String getCaption() {
      StringBuilder b = new StringBuilder();
      b.append(poiName);
      if (!Strings.isNullOrEmpty(locationName)) {
        b.append(", ").append(locationName);
      }
      return b.toString();
    }

    public String getIntro() {
      return intro;
    }

    /**
     * The path carries the POI id and then the checkin id, so both parts come from this row.
     */
    public String getUrl() {
      return "http://checkin.guide.example/checkin/" + poiId + "/" + getId();
    }

    @Override
    public int hashCode() {
      // Uses only the id, consistent with equals, so two Checkin objects read from the same row
      // are interchangeable in sets and maps.
      return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj != null && obj instanceof Checkin ? getId().equals(((Checkin) obj).getId())
          : false;
    }
  }

  /**
   * Stores a new checkin that still needs publishing and returns its generated id. Names, the
   * intro snippet and coordinates are copied from the POI and its parent location into the row. An
   * insert failure returns -1, which checkArgument turns into an IllegalArgumentException.
   */
  @Nonnull
  public String addCheckin(LocationStore locationStore, Poi poi, String message,
      String aTripoGuideId, Uri imageUri, boolean facebookPublishingEnabled) {
    ContentValues values = new ContentValues();
    String id = uuidAsString();
    values.put("_id", id); // Just something unique.
    values.put("message", message);
    values.put("date_created", new Date().getTime());
    // With Facebook publishing disabled, facebook_synced starts as already set, so
    // getOldestPublishableCheckin waits only for valvovio_synced.
    values.put("facebook_synced", !facebookPublishingEnabled);
    // Every new checkin starts with this flag at 0, so getOldestPublishableCheckin picks it up.
    values.put("valvovio_synced", 0);
    // Without a parent location, loc_id stays null, so getCheckedInPoiIdsForLocationId and the
    // location form of getCheckins do not return this row.
    LocationSnippet parentLocation = poi.getParentLocation(locationStore);
    if (parentLocation != null) {
      values.put("loc_id", parentLocation.getId());
      values.put("location_name", parentLocation.getName());
    }
    values.put("poi_id", poi.getId());
    values.put("poi_name", poi.getName());
    values.put("intro", poi.getSnippet());
    values.put("lat", poi.getLatitude());
    values.put("lng", poi.getLongitude());
    values.put("guide_id", aTripoGuideId);
    // Only image_path is set here; image_guid stays null until updateCheckinImageGuid records the
    // upload.
    values.put("image_path", imageUri == null ? null : imageUri.toString());
    Preconditions.checkArgument(getWritableDatabase().insert(CHECKIN_TABLE, null, values) != -1);
    return id;
  }

  /**
   * True only when exactly one row changed; an unknown id gives false.
   */
  public boolean updateCheckinImageGuid(String checkinId, String imageGuid) {
    ContentValues values = new ContentValues();
    values.put("image_guid", imageGuid);
    return 1 == getWritableDatabase().update(
        CHECKIN_TABLE, values, "_id = ?", new String[] { checkinId });
  }

  public boolean updatePoiImageGuid(String poiId, String imageGuid) {
    ContentValues values = new ContentValues();
    values.put("image_guid", imageGuid);
    return 1 == getWritableDatabase().update(
        POI_TABLE, values, "_id = ?", new String[] { poiId });
  }

  /**
   * Shared by the two public mark methods; the flag is set to 1 and the result is true when at
   * least one row matched the id.
   */
  private boolean markCheckinPublished(String checkinId, String column) {
    ContentValues values = new ContentValues();
    values.put(column, 1);
    return getWritableDatabase().update(
        CHECKIN_TABLE, values, "_id = ?", new String[] { checkinId }) > 0;
  }

  public boolean markCheckinFacebookPublished(String checkinId) {
    return markCheckinPublished(checkinId, "facebook_synced");
  }

  public boolean markCheckinValvovioPublished(String checkinId) {
    return markCheckinPublished(checkinId, "valvovio_synced");
  }

  /**
   * Removes the POI from getNextPublishablePoi until createPoiValues resets the flag on its next
   * edit.
   */
  public boolean markPoiPublished(String poiId) {
    ContentValues values = new ContentValues();
    values.put("valvovio_synced", 1);
    return getWritableDatabase().update(
        POI_TABLE, values, "_id = ?", new String[] { poiId }) > 0;
  }

  @Nullable
  public Checkin getCheckin(String checkinId) {
    SQLiteDatabase db = getReadableDatabase();
    // Selects all columns so every @Column field of Checkin can be filled.
    Cursor cursor = db.query(CHECKIN_TABLE, null, "_id=?",
        new String[] { checkinId }, null, null, null);
    return checkinMapper.mapSingle(cursor);
  }

  public List<Checkin> getCheckins(@Nonnull Poi poi) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(CHECKIN_TABLE, null, "poi_id=?",
        new String[] { poi.getId() }, null, null, null);
    return checkinMapper.map(cursor);
  }

  /**
   * Returns the distinct POI ids checked in under the location, skipping null or empty ids; a POI
   * checked in several times appears once.
   */
  public Set<String> getCheckedInPoiIdsForLocationId(@Nonnull String locationId) {
    SQLiteDatabase db = getReadableDatabase();
    Set<String> poiIds = Sets.newHashSet();
    Cursor cursor = db.query(CHECKIN_TABLE, new String[] { "poi_id" },
        "loc_id=?", new String[] { locationId }, null, null, null);
    try {
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        String poiId  = cursor.getString(0);
        if (!Strings.isNullOrEmpty(poiId)) {
          poiIds.add(poiId);
        }
      }
    } finally {
      cursor.close();
    }
    return poiIds;
  }

  public List<Checkin> getCheckins(@Nonnull LocationSnippet locationSnippet) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor;
    // A region is matched against guide_id, the id passed to addCheckin, and any other location
    // against loc_id; both lists come newest first.
    if (locationSnippet.isRegion()) {
      cursor = db.query(CHECKIN_TABLE, null, "guide_id=?",
          new String[] { locationSnippet.getId() }, null, null, "date_created DESC");
    } else {
      cursor = db.query(CHECKIN_TABLE, null, "loc_id=?",
          new String[] { locationSnippet.getId() }, null, null, "date_created DESC");
    }
    return checkinMapper.map(cursor);
  }

  /**
   * Takes one unsynced POI with LIMIT 1 and no ordering; after markPoiPublished, the next call
   * returns another.
   */
  public UserPoi getNextPublishablePoi() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(POI_TABLE, null, "valvovio_synced = 0",
        null, null, null, null, "1");
    return userPoiMapper.mapSingle(cursor);
  }


  /**
   * Returns the earliest checkin with either flag still 0, so publishing goes in creation order,
   * one checkin per call; callers mark it and call again.
   */
  public Checkin getOldestPublishableCheckin() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(CHECKIN_TABLE, null,
        "facebook_synced = 0 OR valvovio_synced = 0",
        null, null, null, "date_created ASC", "1");
    return checkinMapper.mapSingle(cursor);
  }

  public void removeCheckin(String id) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(CHECKIN_TABLE, "_id = ?", new String[] { id });
  }

  /**
   * Maps each guide id to its last_viewed_at; unreadable times become the current time through
   * parseDate.
   */
  public Map<String, Date> getGuidesLastViewedTimes() {
    SQLiteDatabase db = getReadableDatabase();
    Map<String, Date> result = Maps.newHashMap();

    Cursor cur = db.query("ViewedGuide", null, null, null, null, null, null);
    try {
      int idIndex = cur.getColumnIndex("_id");
      int lastViewedAtIndex = cur.getColumnIndex("last_viewed_at");

      for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
        String guideId = cur.getString(idIndex);
        Date lastViewedAt = parseDate(cur.getString(lastViewedAtIndex));
        result.put(guideId, lastViewedAt);
      }
    } finally {
      cur.close();
    }

    return result;
  }

  /**
   * Returns 0 for a guide that has never been opened.
   */
  public int getGuideViewedCount(String id) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cur = db.query("ViewedGuide", null,
        "_id = ?", new String[] { id },
        null, null, null);
    try {
      if (!cur.moveToFirst()) {
        return 0;
      }
      int index = cur.getColumnIndexOrThrow("viewed_count");
      return cur.getInt(index);
    } finally {
      cur.close();
    }
  }

  /**
   * Reads the count and adds one. When no row exists yet, the update changes 0 rows and the same
   * values are inserted with the id, so the first open stores viewed_count 1.
   */
  public void onGuideOpened(String id) {
    SQLiteDatabase db = getWritableDatabase();

    ContentValues v = new ContentValues();
    v.put("last_viewed_at", formatDate(new Date()));
    v.put("viewed_count", getGuideViewedCount(id) + 1);

    int rows = db.update("ViewedGuide", v, "_id = ?", new String[] { id });
    if (rows == 0) {
      v.put("_id", id);
      db.insert("ViewedGuide", null, v);
    }
  }

  /**
   * Returns every id disliked within the last two hours, pooled from all four id columns into one
   * set, so callers can test any kind of id against it.
   */
  public Set<String> getDislikedSuggestions() {
    // Dislikes expire after two hours.
    Date twoHoursAgo = new Date(System.currentTimeMillis() - 7200000L);
    SQLiteDatabase db = getReadableDatabase();
    Set<String> result = Sets.newHashSet();
    Cursor cur = db
        .query(DISLIKED_SUGGESTIONS_TABLE, new String[] { "poi_id", "location_id", "activity_id", "html_id" },
            "created_at > ?", new String[] { formatDate(twoHoursAgo) }, null, null,
            null);
    try {
      for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
        String poiId = cur.getString(0);
        if (!Strings.isNullOrEmpty(poiId)) {
          result.add(poiId);
        }
        String locationId = cur.getString(1);
        if (!Strings.isNullOrEmpty(locationId)) {
          result.add(locationId);
        }
        String activityId = cur.getString(2);
        if (!Strings.isNullOrEmpty(activityId)) {
          result.add(activityId);
        }
        String htmlId = cur.getString(3);
        if (!Strings.isNullOrEmpty(htmlId)) {
          result.add(htmlId);
        }
      }
    } finally {
      cur.close();
    }
    return result;
  }

  /**
   * Refreshes created_at when the id is already disliked; otherwise it inserts a row with only
   * that column and created_at. Each id therefore has one row, and a repeated dislike restarts its
   * two hours.
   */
  private void dislikeSuggestion(String field, String value) {
    ContentValues v = new ContentValues();
    v.put("created_at", formatDate(new Date()));
    String where = field + "=?";
    String[] args = { value };
    int rows = getWritableDatabase().update(DISLIKED_SUGGESTIONS_TABLE, v,
        where, args);
    if (rows == 0) {
      v.put(field, value);
      getWritableDatabase().insert(DISLIKED_SUGGESTIONS_TABLE,
          null, v);
    }
  }
  /**
   * Reads one row for the id and treats it as disliked only while its created_at is less than two
   * hours old.
   */
  private boolean isSuggestionDisliked(String field, String value) {
    // TODO: DRY with getDislikedSuggestions.
    String where = field + "=?";
    String[] args = { value };
    Cursor cur = getReadableDatabase()
        .query(DISLIKED_SUGGESTIONS_TABLE,
            new String[] { "created_at" }, where, args, null, null, null, "1");
    try {
      if (!cur.moveToFirst()) {
        return false;
      }
      Date dislikedDate = parseDate(cur.getString(0));
      long dislikedTime = dislikedDate.getTime();
      long now = new Date().getTime();
      // Dislikes expire after two hours.
      if (now - dislikedTime >= 7200000L) {
        return false;
      }
      Log.i("Valvovio", "Suggestion disliked: " + field + " " + value);
      return true;
    } finally {
      cur.close();
    }
  }

  public void dislikePoiSuggestion(String poiId) {
    dislikeSuggestion("poi_id", poiId);
  }
  public boolean isPoiSuggestionDisliked(String poiId) {
    return isSuggestionDisliked("poi_id", poiId);
  }

  public void dislikeLocationSuggestion(String locationId) {
    dislikeSuggestion("location_id", locationId);
  }
  public boolean isLocationSuggestionDisliked(String locationId) {
    return isSuggestionDisliked("location_id", locationId);
  }

  public void dislikeActivitySuggestion(String activityId) {
    dislikeSuggestion("activity_id", activityId);
  }
  public boolean isActivitySuggestionDisliked(String activityId) {
    return isSuggestionDisliked("activity_id", activityId);
  }

  public void dislikeHtmlSuggestion(String htmlId) {
    dislikeSuggestion("html_id", htmlId);
  }
  public boolean isHtmlSuggestionDisliked(String htmlId) {
    return isSuggestionDisliked("html_id", htmlId);
  }

  /**
   * A Poi table row plus the columns for the user's image, upload state and activity; poiId holds
   * the annotated guide POI, and is null for user-created places.
   */
  public static class UserPoi extends Poi {
    @Column("image_path")
    private String imagePath;

    @Column("image_guid")
    private String imageGuid;

    @Column("valvovio_synced")
    private boolean valvovioSynced;

    @Column("activity_id")
    private String activityId;

    @Column("poiid")
    private String poiId;

    public String getImagePath() {
      return imagePath;
    }

    public String getImageGuid() {
      return imageGuid;
    }

    public boolean isValvovioSynced() {
      return valvovioSynced;
    }

    public String getActivityId() {
      return activityId;
    }

    public String getPoiId() {
      return poiId;
    }

    @Nullable
    public Uri getImageUri() {
      // Null for a null or empty path; otherwise the stored string is parsed back into a Uri.
      return Strings.isNullOrEmpty(imagePath) ? null : Uri.parse(imagePath);
    }

    @Nullable
    public File getImageFile() {
      // Returns a File only for file: URIs, built from the URI's path; any other scheme is logged
      // and gives null.
      File imageFile = null;
      Uri imageUri = getImageUri();
      if (imageUri != null) {
        if (!"file".equals(imageUri.getScheme())) {
          Log.w("Valvovio", "Skipping unsupported media uri: " + imageUri);
        } else {
          String imagePath = imageUri.getPath();
          imageFile = new File(imagePath);
        }
      }
      return imageFile;
    }
  }

  @Nonnull
  public String addUserPoi(LocationSnippet locationSnippet, String name,
      String description, String activityId, Location location, Uri imageUri) {
    // The activity id fills both activity_id and icon. poiid stays null, which marks this as the
    // user's own POI rather than an annotation.
    return addPoi(null, locationSnippet, name, description, activityId, activityId, location,
        imageUri);
  }

  @Nonnull
  public String annotatePoi(Poi inheritsFrom, LocationSnippet locationSnippet,
      String name, String description, String activityId, Location location,
      Uri imageUri) {
    // Links the row through poiid to the guide POI's id, which getPoiAnnotation later searches by.
    return addPoi(inheritsFrom.getId(), locationSnippet, name, description, activityId,
        activityId, location, imageUri);
  }

  @Nonnull
  private String addPoi(@Nullable String inheritsFrom, LocationSnippet locationSnippet,
      String name, String description, String activityId, String icon, Location location,
      Uri imageUri) {
    // The generated id becomes the row's _id; an insert failure returns -1 and raises
    // IllegalArgumentException.
    String uniqueId = uuidAsString();
    ContentValues values = createPoiValues(inheritsFrom, locationSnippet, name,
        description, activityId, icon, location, imageUri);
    values.put("_id", uniqueId); // Just something unique of the right length.
    Preconditions.checkArgument(getWritableDatabase().insert(POI_TABLE, null, values) != -1);
    return uniqueId;
  }

  /**
   * Every write resets valvovio_synced to 0 and clears image_guid, so an edited POI is published
   * again together with its image.
   */
  protected ContentValues createPoiValues(@Nullable String inheritsFrom,
      LocationSnippet locationSnippet, String name, String description,
      String activityId, String icon, Location location, Uri imageUri) {
    ContentValues values = new ContentValues();
    values.put("poiid", inheritsFrom);
    values.put("locid", locationSnippet.getId());
    // regionid takes the location's parent, stored alongside locid.
    values.put("regionid", locationSnippet.getParent());
    values.put("name", name);
    values.put("description", description);
    values.put("activity_id", activityId);
    values.put("icon", icon);
    values.put("lat", location.getLatitude());
    values.put("lng", location.getLongitude());
    values.put("image_path", imageUri == null ? null : imageUri.toString());
    values.put("valvovio_synced", 0);
    values.put("image_guid", (String) null);
    return values;
  }

  @Nonnull
  public void updatePoi(String uniqueId, String inheritsFrom, LocationSnippet locationSnippet,
      String name, String description, String activityId, String icon, Location location,
      Uri imageUri) {
    // Rewrites every column except _id; checkArgument requires exactly one row to match uniqueId,
    // so an unknown id throws IllegalArgumentException.
    ContentValues values = createPoiValues(inheritsFrom, locationSnippet, name,
        description, activityId, icon, location, imageUri);
    Preconditions.checkArgument(getWritableDatabase().update(
        POI_TABLE, values, "_id = ?", new String[] { uniqueId }) == 1);
  }

  @Nullable
  public UserPoi getUserPoi(String poiId) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(POI_TABLE, null, "_id=?",
        new String[] { poiId }, null, null, null);
    return userPoiMapper.mapSingle(cursor);
  }

  @Nullable
  public UserPoi getPoiAnnotation(String poiId, LocationStore locationStore) {
    SQLiteDatabase db = getReadableDatabase();
    // Searches by poiid, the guide POI the annotation points at, not by the row's own _id.
    Cursor cursor = db.query(POI_TABLE, null, "poiid=?",
        new String[] { poiId }, null, null, null);
    return userPoiMapper.mapSingle(cursor);
  }

  /**
   * Returns the user's own POIs (poiid null) in a non-region location, optionally limited to those
   * near a point. LocationStore.getNearToQuery appends its condition to the where clause, and
   * getLimit builds the row limit. When a point is given, each POI gets its straight-line distance
   * in whole metres, for example 152.8 m stored as 152.
   */
  public List<Poi> getPoisForLocation(LocationSnippet locationSnippet, int maxCount, @Nullable Location location,
      float maxDistanceKm) {
    // A region throws IllegalArgumentException, since user POIs are filed under a location id.
    Preconditions.checkArgument(!locationSnippet.isRegion());
    List<Poi> pois = Lists.newArrayList();
    String where = "poiid is null and locid=?";
    if (location != null) {
      where += LocationStore.getNearToQuery(location, maxDistanceKm);
    }
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(POI_TABLE, null, where,
        new String[] { locationSnippet.getId() }, null, null, null, LocationStore.getLimit(maxCount));
    List<Poi> userPois = poiMapper.map(cursor);
    for (Poi poi : userPois) {
      if (location != null) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
            poi.getLatitude(), poi.getLongitude(), distance);
        poi.setDistance((int) distance[0]);
      }
      pois.add(poi);
    }
    return pois;
  }

  public boolean hasPoisForActivity(String activityId) {
    // A limit of 1 is enough because only existence matters.
    Cursor cur = getPoisForActivityCursor(activityId, 1);
    try {
      return cur.moveToFirst();
    } finally {
      cur.close();
    }
  }

  public List<Poi> getPoisForActivity(String activityId, LocationStore locationStore) {
    Cursor cur = getPoisForActivityCursor(activityId, -1);
    return poiMapper.map(cur);
  }

  private Cursor getPoisForActivityCursor(String activityId, int limit) {
    SQLiteDatabase db = getReadableDatabase();
    // Annotations of guide places (rows with a poiid) are not the user's own places.
    return db.query(POI_TABLE, null, "poiid is null and activity_id = ?",
        new String[] { activityId }, null, null, null, LocationStore.getLimit(limit));
  }

  @Nullable
  public Poi getSlimPoiOrUserPoi(String poiId, LocationStore locationStore) {
    // Tries guide data first, then the user's Poi table by _id; null when neither has the id.
    Poi slimPoi = locationStore.getSlimPoi(poiId);
    return slimPoi != null ? slimPoi : getUserPoi(poiId);
  }
}
