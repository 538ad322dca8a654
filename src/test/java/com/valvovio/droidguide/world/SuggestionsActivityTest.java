/*
 * Runs the suggestions screen from a city or region home screen and checks what it suggests and
 * how its buttons act. Setup unpacks the bundled guide, resets WeatherService's singleton and
 * points the server property at a closed local port. One test replaces that port with a local
 * weather server, which stopServer shuts down. openSuggestions finds the Suggestions row on a home
 * screen, builds the activity it starts and drives its engine web view to the end with
 * SuggestionsEngineHost, so activity.suggestions is complete before any check. Favorites, dislikes
 * and check-ins go into UserDatabase, and a later suggestions run reads them back.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsActivityTest {
  private Application app;
  private HttpServer weatherServer;

  @Before
  public void installGuide() throws Exception {
    app = RuntimeEnvironment.getApplication();
    LocationStoreInstaller.unchunkBundledDatabase(app);
    // Another test's home screen may have left its weather in the service.
    ReflectionHelpers.setStaticField(WeatherService.class, "singleton", null);
    // The home screen asks for challenges and weather: a closed port of this machine answers.
    System.setProperty("droidguide.server", "http://127.0.0.1:9");
  }

  @After
  public void stopServer() {
    System.clearProperty("droidguide.server");
    // weatherServer is only created by the rain-and-sun test, so it may be null here.
    if (weatherServer != null) {
      weatherServer.stop(0);
    }
  }

  @Test
  public void suggestionsOpenTheirPlacesTakeFavoritesAndForgetDislikes() throws Exception {
    SuggestionsActivity activity = openSuggestions(startHome(null));
    assertFalse(activity.suggestions.isEmpty());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.suggestionsPager).getVisibility());
    DisplayedSuggestion first = activity.suggestions.get(0);

    // The place name bar opens the shown suggestion; a place suggestion passes its key as poi, any
    // other as location.
    activity.findViewById(R.id.placeNameBar).performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(first.getForeignKey(),
        opened.getStringExtra(first.isPoiSuggestion() ? "poi" : "location"));

    activity.findViewById(R.id.addFavoriteButton).performClick();
    UserDatabase userDatabase = new UserDatabase(app);
    // The favorite is checked through a fresh UserDatabase, so it must have been stored and not
    // just shown.
    assertTrue(userDatabase.isFavorite(first.getPlace(new LocationStore(app, null))));

    activity.findViewById(R.id.dislikeButton).performClick();
    // Disliking the first card moves the pager on to the second, index 1.
    assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(
        R.id.suggestionsPager)).getCurrentItem());
    // A new home screen and suggestions run must leave the disliked place out entirely.
    assertFalse(foreignKeys(openSuggestions(startHome(null))).contains(first.getForeignKey()));
  }

  @Test
  public void checkedInPlacesAreLeftOutAndOutdoorPlacesWaitForTomorrowsSun() throws Exception {
    // The weather server has to be running before the home screen starts, because the home screen
    // asks for the weather.
    serveRainTodaySunTomorrow();
    LocationActivity home = startHome(null);
    waitForWeather();
    LocationStore store = new LocationStore(app, null);
    // A check-in at Copacabana beach must keep that beach out of the suggestions.
    new UserDatabase(app).addCheckin(store, store.getSlimPoi("copacabana_beach"), "Hot", null, null,
        false);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(-22.9068);
    here.setLongitude(-43.1729);
    here.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .simulateLocation(here);

    SuggestionsActivity activity = openSuggestions(home);
    assertFalse(foreignKeys(activity).contains("copacabana_beach"));
    assertTrue(foreignKeys(activity).contains("ipanema_beach"));
    List<String> waitingForSun = new ArrayList<String>();
    for (DisplayedSuggestion suggestion : activity.suggestions) {
      // Each suggestion's view is built directly; its smart bar icon shows the good-weather
      // drawable for places held back until the sun returns.
      View view = suggestion.createView(store, activity.getLayoutInflater(), null);
      ImageView icon = (ImageView) view.findViewById(R.id.smartBarIcon);
      if (icon.getVisibility() == View.VISIBLE
          && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_sug_weathergood) {
        waitingForSun.add(suggestion.getForeignKey());
      }
    }
    // The beaches wait for the sun, while the theatre does not.
    assertTrue(waitingForSun.containsAll(Arrays.asList("ipanema_beach", "arpoador")));
    assertFalse(waitingForSun.contains("theatro_municipal"));

    // The forecast is kept with the time it was fetched: fresh after a restart, old 13 hours on.
    ReflectionHelpers.setStaticField(WeatherService.class, "singleton", null);
    // A new service instance still has the forecast, read back from what was kept.
    assertNotNull(WeatherService.get(app).getWeather(store.getSlimLocation("rio_de_janeiro")));
    SharedPreferences fetched = app.getSharedPreferences("weatherTimeByLatLng", Context.MODE_PRIVATE);
    for (String key : fetched.getAll().keySet()) {
      // Moving every fetch time back by 13 hours, 46,800,000 ms, makes the kept forecast too old
      // to use.
      fetched.edit().putLong(key, System.currentTimeMillis() - 13 * 60 * 60 * 1000L).commit();
    }
    ReflectionHelpers.setStaticField(WeatherService.class, "singleton", null);
    // The next new service ignores the aged forecast and returns null.
    assertNull(WeatherService.get(app).getWeather(store.getSlimLocation("rio_de_janeiro")));
  }

  @Test
  public void aRegionSuggestsItsDestinationsActivitiesAndDishes() throws Exception {
    // costa_verde is a region, and the home screen starts on it through the location extra.
    SuggestionsActivity activity = openSuggestions(startHome("costa_verde"));
    List<String> keys = foreignKeys(activity);
    assertTrue(keys.contains("azul_marinho"));
    assertTrue(keys.contains("ilha_grande"));
    boolean activitySuggested = false;
    for (DisplayedSuggestion suggestion : activity.suggestions) {
      // The |= keeps the flag true once any activity suggestion has been seen.
      activitySuggested |= suggestion.isActivitySuggestion();
    }
    assertTrue(activitySuggested);
  }

  private LocationActivity startHome(String locationId) {
    Intent intent = new Intent(app, LocationActivity.class);
    // Without this extra the home screen picks its own location.
    if (locationId != null) {
      intent.putExtra("location", locationId);
    }
    return Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
  }

  /** Taps "Suggestions" on a home screen and runs the screen that it starts to its end. */
  private SuggestionsActivity openSuggestions(LocationActivity home) throws Exception {
    ListView list = (ListView) home.findViewById(android.R.id.list);
    for (int i = 0; i < list.getCount(); i++) {
      // Rows are built fresh from the adapter, and each one is a plain TextView.
      TextView row = (TextView) list.getAdapter().getView(i, null, list);
      if ("Suggestions".equals(row.getText().toString())) {
        // The click goes through the list, so its item listener is what starts the suggestions
        // screen.
        list.performItemClick(row, i, i);
      }
    }
    Intent started = shadowOf(home).getNextStartedActivity();
    // Fails with a message when no row read Suggestions or the click started nothing.
    assertNotNull("no suggestions item", started);
    SuggestionsActivity activity =
        Robolectric.buildActivity(SuggestionsActivity.class, started).setup().get();
    // provider is private, so reflection reads it to reach its web view.
    Field provider = SuggestionsActivity.class.getDeclaredField("provider");
    provider.setAccessible(true);
    // SuggestionsEngineHost runs the engine in that web view until it finishes, which fills
    // activity.suggestions.
    new SuggestionsEngineHost(((SuggestionsProvider) provider.get(activity)).webView)
        .runUntilFinished();
    return activity;
  }

  private static List<String> foreignKeys(SuggestionsActivity activity) {
    List<String> keys = new ArrayList<String>();
    for (DisplayedSuggestion suggestion : activity.suggestions) {
      keys.add(suggestion.getForeignKey());
    }
    return keys;
  }

  /** A weather server: rain on the day that the suggestions count as today, sun the day after. */
  private void serveRainTodaySunTomorrow() throws IOException {
    final Calendar day = Calendar.getInstance();
    // From 22:00 on, the suggestions count tomorrow as today, so the rainy day moves one day
    // ahead: at 22:00 on a Monday, rain is dated Tuesday and sun Wednesday.
    if (day.get(Calendar.HOUR_OF_DAY) > 21) {
      day.add(Calendar.DAY_OF_YEAR, 1);
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    String today = format.format(day.getTime());
    day.add(Calendar.DAY_OF_YEAR, 1);
    // Two days of forecast in the JSON form the service reads: a yyyy-MM-dd date, a weather code,
    // temperatures and precipitation.
    final String json = "[{\"date\":\"" + today + "\",\"weatherCode\":296,\"minTemp\":20,"
        + "\"maxTemp\":24,\"precipitation\":12.5},{\"date\":\"" + format.format(day.getTime())
        + "\",\"weatherCode\":116,\"minTemp\":22,\"maxTemp\":31,\"precipitation\":0}]";
    // Port 0 binds a free loopback port, and a backlog of 0 leaves the queue length to the system.
    weatherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    weatherServer.createContext("/remote_data_service/weather_by_lat_lng", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // Every request gets the same body, whatever position it asks about, and the length sent
        // is the byte count of the UTF-8 body.
        byte[] body = json.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    weatherServer.start();
    // This replaces the closed port set in installGuide, and stopServer clears the property after
    // the test.
    System.setProperty("droidguide.server",
        "http://127.0.0.1:" + weatherServer.getAddress().getPort());
  }

  /** The home screen of a city asks for its weather; waits until the answer is kept. */
  private void waitForWeather() throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    // The loop ends as soon as the shared weather preferences hold any entry.
    while (WeatherService.get(app).getSharedWeatherData().getAll().isEmpty()) {
      // Gives up after 20 seconds, so an unanswered request fails the test instead of hanging it.
      assertTrue("no weather", System.currentTimeMillis() < deadline);
      // Idling lets main-thread callbacks of the fetch run, and the sleep leaves time for its
      // background work.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
