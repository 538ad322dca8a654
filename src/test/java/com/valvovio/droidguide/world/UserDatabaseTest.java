/*
 * Tests UserDatabase's own rules against the bundled guide's places: the upgrade of a version 6
 * database, the ids and annotations of user places, and the flags that keep check-ins and places
 * queued for publishing. Each test opens its own UserDatabase in the db field, which tearDown
 * closes together with the location store. The upgrade test builds the old schema by hand before
 * the class opens it, so that the upgrade path runs and not a fresh create.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valvovio.droidguide.world.UserDatabase.Checkin;
import com.valvovio.droidguide.world.UserDatabase.UserPoi;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user database's rules: the upgrade of an older install, the ids, the synced flags. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private LocationStore store;
  /**
   * Each test must set this field, since tearDown closes it.
   */
  private UserDatabase db;

  @Before
  public void setUp() throws Exception {
    LocationStoreInstaller.unchunkBundledDatabase(context);
    store = new LocationStore(context, null);
  }

  @After
  public void tearDown() {
    db.close();
    store.close();
  }

  @Test
  public void upgradeFromVersion6MovesCheckinPhotosAndAddsHtmlDislikes() {
    // user.db as version 6 of the app left it, check-in photos in their own table.
    SQLiteDatabase old = context.openOrCreateDatabase("user.db", 0, null);
    // onUpgrade from 0 to 6 builds the tables as they were at version 6 in the raw database.
    new UserDatabase(context).onUpgrade(old, 0, 6);
    // Recording version 6 makes the next UserDatabase run its upgrade from 6 onward.
    old.setVersion(6);
    for (String id : new String[] {"a", "b", "c"}) {
      ContentValues checkin = new ContentValues();
      checkin.put("_id", id);
      old.insert("Checkin", null, checkin);
    }
    // Traced by the rule below: "a" keeps p2 because only p2 has a guid; "b" keeps p1 with g1,
    // first by path of two published photos; "c" keeps p3 with no guid, since p3 sorts before p4.
    String[][] media = {{"a", "p1", null}, {"a", "p2", "g"}, {"b", "p1", "g1"}, {"b", "p2", "g2"}, {"c", "p4", null},
        {"c", "p3", null}};
    for (String[] row : media) {
      ContentValues values = new ContentValues();
      values.put("checkin_id", row[0]);
      values.put("image_path", row[1]);
      values.put("guid", row[2]);
      old.insert("Checkin_Media", null, values);
    }
    // Closed so that the helper opens the file itself.
    old.close();

    db = new UserDatabase(context);
    // A published photo wins; otherwise the first by path, left to publish.
    assertPhoto("p2", "g", db.getCheckin("a"));
    assertPhoto("p1", "g1", db.getCheckin("b"));
    assertPhoto("p3", null, db.getCheckin("c"));
    // The disliked-HTML table only exists if the upgrade added it.
    db.dislikeHtmlSuggestion("html_1");
    assertTrue(db.getDislikedSuggestions().contains("html_1"));
  }

  private static void assertPhoto(String path, String guid, Checkin checkin) {
    assertEquals(path, checkin.getImagePath());
    assertEquals(guid, checkin.getImageGuid());
  }

  @Test
  public void idsAreUrlSafeAndAnnotationsStayApartFromOwnPlaces() {
    db = new UserDatabase(context);
    String id = UserDatabase.uuidAsString();
    // 22 characters of letters, digits, _ and -, and two calls give different ids.
    assertTrue(id, id.matches("[A-Za-z0-9_-]{22}"));
    assertNotEquals(id, UserDatabase.uuidAsString());

    LocationSnippet rio = store.getSlimLocation("rio_de_janeiro");
    Poi beach = store.getSlimPoi("copacabana_beach");
    String own = db.addUserPoi(rio, "Bar do Zé", "Cold beer", "eatingout", rio.getLocation(), null);
    // The annotation is kept under the guide place's id and not as a place of the user's own.
    db.annotatePoi(beach, rio, beach.getName(), "Go early", "beaches", beach.getLocation(), null);

    assertEquals("Bar do Zé", db.getSlimPoiOrUserPoi(own, store).getName());
    // A guide place's id finds the guide's place, and its annotation through that id.
    assertEquals(beach.getName(), db.getSlimPoiOrUserPoi(beach.getId(), store).getName());
    UserPoi note = db.getPoiAnnotation(beach.getId(), store);
    assertEquals("copacabana_beach", note.getPoiId());
    assertEquals("Go early", note.getDescriptionHTML());
    // Only the user's own place counts for the location, not the annotation.
    assertEquals(1, db.getPoisForLocation(rio, 0, null, 0f).size());
    assertEquals("eatingout", db.getUserPoi(own).getActivityId(store));
  }

  @Test
  public void syncedFlagsKeepWorkUntilBothServersHaveIt() {
    db = new UserDatabase(context);
    Poi beach = store.getSlimPoi("copacabana_beach");
    // false turns off Facebook publishing, so only the guide's server flag stays unset.
    String checkinId = db.addCheckin(store, beach, "Sunny", "rio_de_janeiro", Uri.parse("file:///sdcard/a.jpg"), false);
    Checkin checkin = db.getOldestPublishableCheckin();
    assertEquals(checkinId, checkin.getId());
    // Without Facebook publishing only the guide's server is left.
    assertTrue(checkin.isFacebookSynced());
    assertFalse(checkin.isValvovioSynced());
    assertEquals("Rio de Janeiro", checkin.getLocationName());
    db.markCheckinValvovioPublished(checkinId);
    // With both flags set, nothing is left to publish.
    assertNull(db.getOldestPublishableCheckin());

    LocationSnippet rio = store.getSlimLocation("rio_de_janeiro");
    String poiId = db.addUserPoi(rio, "Bar do Zé", "Cold beer", "eatingout", rio.getLocation(),
        Uri.parse("file:///sdcard/b.jpg"));
    assertEquals(poiId, db.getNextPublishablePoi().getId());
    // The guid update reports success for a place that exists.
    assertTrue(db.updatePoiImageGuid(poiId, "guid"));
    db.markPoiPublished(poiId);
    assertNull(db.getNextPublishablePoi());
    // An edit sends the place again, with its photo.
    db.updatePoi(poiId, null, rio, "Bar do Zé", "Colder beer", "eatingout", "eatingout",
        rio.getLocation(), Uri.parse("file:///sdcard/b.jpg"));
    UserPoi edited = db.getNextPublishablePoi();
    assertEquals(poiId, edited.getId());
    // The edit clears the photo's guid, so the photo is uploaded again.
    assertNull(edited.getImageGuid());
  }
}
