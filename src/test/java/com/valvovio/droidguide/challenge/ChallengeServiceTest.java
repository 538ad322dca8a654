/*
 * Exercises the challenge list end to end: each test writes a challenges.json with dates relative
 * to the current time into a scratch data directory, serves it with StubServer on a free port, and
 * points the app at it through the droidguide.server system property. setUp clears
 * ChallengeService's static singleton and makes async tasks run inline, so a call to
 * maybeRefreshCache followed by idling the main looper leaves the fetched list in place. The tests
 * then check the home screen popover, evaluate's rules on dates, locations and presence, and the
 * once-a-day refresh of the cached file.
 */
package com.valvovio.droidguide.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;
import com.google.common.io.Files;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;
import com.valvovio.droidguide.world.ChallengeActivity;
import com.valvovio.droidguide.world.LocationStore;
import com.valvovio.droidguide.world.LocationStoreInstaller;
import com.valvovio.droidguide.world.RootLocationActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Challenges fetched from the stub server, which each test starts on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeServiceTest {
  /**
   * DAY is a long, so startDays * DAY in challenge and the offsets in the tests are computed in
   * long arithmetic.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private HttpServer server;
  /**
   * Scratch data root that the stub server serves; theListIsFetchedAtMostOnceADay rewrites
   * challenges.json in it between refreshes.
   */
  private File data;

  @Before
  public void setUp() throws Exception {
    // Nulls ChallengeService's static singleton field through reflection, so the get calls in each
    // test do not hand back an instance left by an earlier test.
    ReflectionHelpers.setStaticField(ChallengeService.class, "singleton", null);
    // Installs the bundled guide database, from which the home screen and LocationStore read
    // rio_de_janeiro and copacabana.
    LocationStoreInstaller.unchunkBundledDatabase(RuntimeEnvironment.getApplication());
    data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stub-data");
    new File(data, "challenges").mkdirs();
    // Copies the challenge image into the served data so the challenge screen has an image to
    // load.
    Files.copy(new File("stubs/server/data/challenges/sugarloaf.png"), new File(data, "challenges/sugarloaf.png"));
    // Two challenges, both started yesterday and ending in three days: the first applies to
    // rio_de_janeiro and stays visible ten days, the second is on-site at copacabana and stays
    // visible three days.
    Files.write(("[" + challenge("Photo challenge", "Sunset on Sugarloaf", "rio_de_janeiro", false, -1, 3, 10)
        + ", " + challenge("On site", "Walk the promenade", "copacabana", true, -1, 3, 3) + "]")
        .getBytes(StandardCharsets.UTF_8), new File(data, "challenges.json"));
    // Port 0 lets the operating system choose a free port, which is read back from the server's
    // address on the next line.
    server = new StubServer(new File("target/guides"), data).start(0);
    System.setProperty("droidguide.server", "http://127.0.0.1:" + server.getAddress().getPort());
    // Async tasks run on the calling thread, so a refresh completes its fetch inside the call and
    // only its main-thread results wait for the looper to be idled.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void tearDown() {
    // Stops with no grace delay and clears the property so no later code aims at the stopped
    // server.
    server.stop(0);
    System.clearProperty("droidguide.server");
  }

  /**
   * Builds one challenge as JSON text, with start, end and visible_until given as whole days from
   * now and formatted yyyy-MM-dd; for example startDays -1 and endDays 3 give yesterday and three
   * days ahead. Values go in unescaped, so they must not contain quotes.
   */
  private static String challenge(String category, String title, String location, boolean onSite, int startDays,
      int endDays, int visibleDays) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    long now = System.currentTimeMillis();
    return "{\"category\": \"" + category + "\", \"title\": \"" + title + "\", \"description\": \"<p>" + title
        + "</p>\", \"image\": \"http://www.travelguide.example/challenges/sugarloaf.png\", \"locations\": [\""
        + location + "\"], \"on_site\": " + onSite + ", \"start\": \"" + format.format(new Date(now + startDays * DAY))
        + "\", \"end\": \"" + format.format(new Date(now + endDays * DAY)) + "\", \"visible_until\": \""
        + format.format(new Date(now + visibleDays * DAY)) + "\"}";
  }

  @Test
  public void homeScreenShowsThePopoverAndItOpensTheChallenge() {
    // Builds the root screen through create, start and resume with the guide extra present but
    // null.
    RootLocationActivity home = Robolectric.buildActivity(RootLocationActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), RootLocationActivity.class).putExtra("guide", (String) null))
        .setup().get();
    // Idling delivers the challenge fetch's results to the screen, after which the popover is
    // expected to be visible.
    shadowOf(Looper.getMainLooper()).idle();

    View popover = home.findViewById(R.id.challenge_popover);
    assertEquals(View.VISIBLE, popover.getVisibility());
    assertEquals("Photo challenge", ((TextView) home.findViewById(R.id.challenge_category)).getText().toString());
    assertEquals("Sunset on Sugarloaf", ((TextView) home.findViewById(R.id.challenge_title)).getText().toString());
    // The first challenge ends three days from now, so the time-left text begins with 3.
    assertTrue(((TextView) home.findViewById(R.id.challenge_timeLeft)).getText().toString().startsWith("3 "));

    // The click starts ChallengeActivity; the shadow only records the intent, so the screen is
    // then built from it by hand.
    popover.performClick();
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(ChallengeActivity.class.getName(), opened.getComponent().getClassName());
    ChallengeActivity screen = Robolectric.buildActivity(ChallengeActivity.class, opened).setup().get();
    assertEquals("Sunset on Sugarloaf", ((TextView) screen.findViewById(R.id.title)).getText().toString());
    assertNotNull(((ImageView) screen.findViewById(R.id.image)).getDrawable());
  }

  @Test
  public void evaluateKeepsToDatesLocationsAndPresence() throws Exception {
    // No screen here: maybeRefreshCache plus idle loads the two challenges from setUp straight
    // into the service.
    ChallengeService service = ChallengeService.get(RuntimeEnvironment.getApplication());
    service.maybeRefreshCache();
    shadowOf(Looper.getMainLooper()).idle();
    LocationStore store = new LocationStore(RuntimeEnvironment.getApplication(), null);
    LocationSnippet rio = store.getLocation("rio_de_janeiro");
    LocationSnippet copacabana = store.getLocation("copacabana");
    // The Rio challenge is not on-site, so it applies with no position at all.
    assertEquals("Sunset on Sugarloaf", service.evaluate(rio, null).getTitle());
    // On site: not without a position, nor far away, but at the beach.
    assertNull(service.evaluate(copacabana, null));
    assertNull(service.evaluate(copacabana, at(-22.0, -43.0)));
    // At exactly the location's stored coordinates the on-site challenge matches.
    assertEquals("Walk the promenade", service.evaluate(copacabana, at(copacabana.getLatitude(),
        copacabana.getLongitude())).getTitle());
    store.close();

    long now = System.currentTimeMillis();
    // Parses a challenge directly with Gson using the same date format, so appliesTo and
    // getDaysLeft can be checked against chosen times; this one started ten days ago, ended two
    // days ago and stays visible five more days.
    Challenge ended = new GsonBuilder().setDateFormat("yyyy-MM-dd").create()
        .fromJson(challenge("c", "Ended", "rio_de_janeiro", false, -10, -2, 5), Challenge.class);
    // Past its end but before visible_until it still applies, and reports 0 days left rather than
    // a negative count.
    assertTrue(ended.appliesTo(rio, null, now));
    assertEquals(0, ended.getDaysLeft());
    // Six days ahead is past visible_until (five days), and eleven days back is before the start
    // (ten days ago), so both are refused.
    assertFalse(ended.appliesTo(rio, null, now + 6 * DAY));
    assertFalse(ended.appliesTo(rio, null, now - 11 * DAY));
  }

  @Test
  public void theListIsFetchedAtMostOnceADay() throws Exception {
    ChallengeService service = ChallengeService.get(RuntimeEnvironment.getApplication());
    service.maybeRefreshCache();
    shadowOf(Looper.getMainLooper()).idle();
    // Three challenges, the third at centro; once fetched it sits at index 2.
    String three = "[" + challenge("a", "A", "rio_de_janeiro", false, -1, 1, 1) + ", "
        + challenge("b", "B", "rio_de_janeiro", false, -1, 1, 1) + ", " + challenge("c", "C", "centro", false, -1, 1, 1) + "]";
    Files.write(three.getBytes(StandardCharsets.UTF_8), new File(data, "challenges.json"));
    service.maybeRefreshCache();
    shadowOf(Looper.getMainLooper()).idle();
    // The cached file was written moments ago, so this refresh leaves the new list unfetched and
    // index 2 is still absent.
    assertNull(service.getChallenge(2));

    File cached = new File(LocationStoreInstaller.getHomeDirectory(RuntimeEnvironment.getApplication()),
        "challenges.json");
    // Backdating the cached file's modification time by two days makes it older than a day, so the
    // next refresh fetches the three-challenge list.
    cached.setLastModified(System.currentTimeMillis() - 2 * DAY);
    service.maybeRefreshCache();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("C", service.getChallenge(2).getTitle());
  }

  /**
   * A GPS-provider Location carrying only latitude and longitude, for evaluate's presence check.
   */
  private static Location at(double lat, double lng) {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(lng);
    return location;
  }
}
