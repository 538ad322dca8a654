/*
 * Checks that PublishService sends the user's own places and check-ins to the server once each,
 * and only when it is allowed to. setUp starts a StubServer, points the server property at it,
 * makes async tasks run inline and writes a small photo file. tearDown closes the database, clears
 * the property and stops the server. Each test adds records to UserDatabase and runs publish(). It
 * then asks the stub server, through a GET on the same path, which posts arrived, checking their
 * count and JSON contents. The state shared between passes is the database's publishable queue,
 * which a successful pass empties.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.stub.StubServer;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Publishing through the stub server, which each test starts on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class PublishServiceTest {
  private HttpServer server;
  private String serverUrl;
  private Context context;
  private UserDatabase userDatabase;
  private File photo;

  @Before
  public void setUp() throws IOException {
    // The stub serves guides from target/guides and data from stubs/server/data, and start(0) lets
    // the system choose the port.
    server = new StubServer(new File("target/guides"), new File("stubs/server/data")).start(0);
    serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    // The property is set before any service is built, so every pass in the test posts to this
    // stub.
    System.setProperty("droidguide.server", serverUrl);
    // The publishing pass runs inside the start command, so each test sees it done.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    context = RuntimeEnvironment.getApplication();
    userDatabase = new UserDatabase(context);
    photo = new File(context.getFilesDir(), "photo.jpg");
    // A few fixed bytes serve as the photo, and the upload is later compared with them byte for
    // byte.
    Files.write(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9}, photo);
  }

  @After
  public void tearDown() {
    userDatabase.close();
    System.clearProperty("droidguide.server");
    server.stop(0);
  }

  @Test
  public void publishesPlaceAndCheckinWithPhotosOnce() throws IOException {
    acceptTerms();
    // The expiry lies 3600000 ms, one hour, ahead, so the token counts as current and goes out
    // with the check-in; the stored name becomes submitted_by.
    context.getSharedPreferences("facebook-session", 0).edit().putString("access_token", "token")
        .putLong("expires_in", System.currentTimeMillis() + 3600000).putString("name", "Ana").commit();
    String poiId = addPlace("Bar do Mané", Uri.fromFile(photo));
    String checkinId = userDatabase.addCheckin(null, new Poi(), "Great view", "rio_de_janeiro",
        Uri.fromFile(photo), true);

    publish();

    // posted returns each POST as a map of form fields, and the poi field holds the place as JSON
    // text.
    Map<String, Object> poi = json(posted("/save_user_poi", 1).get(0).get("poi"));
    assertEquals(poiId, poi.get("id"));
    assertEquals("Bar do Mané", poi.get("name"));
    assertEquals("Ana", poi.get("submitted_by"));
    // The place's picture_url is fetched back from the stub server and must equal the photo file's
    // bytes, which shows that the file itself was uploaded.
    assertArrayEquals(Files.toByteArray(photo), ByteStreams.toByteArray(new URL((String) poi.get("picture_url")).openStream()));
    Map<String, String> checkinPost = posted("/c/save", 1).get(0);
    assertEquals("token", checkinPost.get("access_token"));
    Map<String, Object> checkin = json(checkinPost.get("checkin"));
    assertEquals("Great view", checkin.get("message"));
    // The check-in's picture URL is built from the server address and the image guid the database
    // stored for that check-in.
    assertEquals(serverUrl + "/photos/" + userDatabase.getCheckin(checkinId).getImageGuid(), checkin.get("picture_url"));
    // Both queues are empty after a successful pass.
    assertNull(userDatabase.getNextPublishablePoi());
    assertNull(userDatabase.getOldestPublishableCheckin());

    // A second pass must send nothing more, so each path still lists exactly one post.
    publish();
    posted("/save_user_poi", 1);
    posted("/c/save", 1);
  }

  @Test
  public void sendsNoPlaceBeforeTheTermsAreAccepted() throws IOException {
    addPlace("Bar do Mané", null);
    publish();
    // Without accepted terms nothing reaches the server, and the place stays queued.
    posted("/save_user_poi", 0);
    assertNotNull(userDatabase.getNextPublishablePoi());
  }

  @Test
  public void stopsAtTheFirstFailure() throws IOException {
    acceptTerms();
    // Only file: photos can be uploaded: this place fails, and the one after it waits.
    String failing = addPlace("Bar do Mané", Uri.parse("content://media/external/images/1"));
    addPlace("Confeitaria Colombo", null);
    publish();
    posted("/save_user_poi", 0);
    // The failed place stays first in the queue, so a later pass meets it before the place behind
    // it.
    assertEquals(failing, userDatabase.getNextPublishablePoi().getId());
  }

  private void acceptTerms() {
    context.getSharedPreferences("user", 0).edit().putBoolean("userAgreedToTOS", true).commit();
  }

  private String addPlace(String name, Uri photoUri) {
    Location location = new Location("test");
    location.setLatitude(-22.9068);
    location.setLongitude(-43.1729);
    // addUserPoi returns the new place's id, which the tests match against what the server
    // receives.
    return userDatabase.addUserPoi(new LocationSnippet(), name, "Cold beer", "nightlife", location, photoUri);
  }

  /** Started as the screens start it. */
  private void publish() {
    // startCommand(0, 1) passes no flags and start id 1, and with the inline executor the whole
    // pass runs inside this call.
    Robolectric.buildService(PublishService.class, new Intent(context, PublishService.class)).create().startCommand(0, 1);
    // Idling the main looper runs any results the pass posted back to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the stub server lists for a path, checking how many arrived. */
  private List<Map<String, String>> posted(String path, int count) throws IOException {
    // A GET on a path returns the list of posts the stub recorded for it.
    List<Map<String, String>> posts = new Gson().fromJson(
        Resources.toString(new URL(serverUrl + path), Charsets.UTF_8),
        new TypeToken<List<Map<String, String>>>() {}.getType());
    assertEquals(count, posts.size());
    return posts;
  }

  private static Map<String, Object> json(String json) {
    // Gson maps the values to plain Java types, so string fields compare equal to Java strings.
    return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
  }
}
