/*
 * Walks through the guide's activity and tour screens and the nearby button as a user would: each
 * step clicks a row, tab or button, takes the intent the previous activity recorded through its
 * shadow, checks its target class and builds that activity from it. setUp installs the bundled
 * database that every list reads. The helpers chain together, click finding a row by the text that
 * names reads, so a change in list contents shows up as a wrong order, a missing row or a failed
 * class check in launch.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/** Activities, tours and nearby places, each screen opened as the screen before it opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityScreensTest {
  /**
   * The Robolectric application for the running test, used to build intents and reach system
   * services.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // Lays out the bundled database that all the lists below are read from.
    LocationStoreInstaller.unchunkBundledDatabase(context);
    // The home screen asks for challenges: a closed port of this machine answers.
    System.setProperty("droidguide.server", "http://127.0.0.1:9");
  }

  @After
  public void tearDown() {
    // Clears the property so it does not carry over into other tests in the same JVM.
    System.clearProperty("droidguide.server");
  }

  @Test
  public void seeAndDoOpensAnActivityWithItsTabsAndAPlace() {
    // home(null) opens the root location, whose See and do item leads to the activity list for Rio
    // de Janeiro.
    ActivityListActivity seeAndDo = launch(ActivityListActivity.class, clickHomeItem(home(null), "See and do"));
    assertEquals("See and do in Rio de Janeiro",
        ((TextView) seeAndDo.findViewById(R.id.activitiesListHeader)).getText().toString());
    ListView activities = seeAndDo.getListView();
    // names reads every adapter row, so this pins both the set of activities and their order.
    assertEquals(Arrays.asList("Sightseeing", "Beaches", "Hiking", "Shopping", "Tours"), names(activities));

    ActivityActivity sightseeing = launch(ActivityActivity.class, click(seeAndDo, activities, "Sightseeing"));
    assertEquals("Sightseeing", ((TextView) sightseeing.findViewById(R.id.header)).getText().toString());
    // Robolectric's TabHost keeps the tabs' specs; each tab is started as the tab host starts it.
    ShadowTabHost tabs = shadowOf(sightseeing.getTabHost());
    assertEquals("Description", shadowOf(tabs.getSpecByTag("text")).getIndicatorLabel());
    // A tab's content is an intent; launching it builds the tab's activity the same way a clicked
    // row does.
    ActivityTextActivity text = launch(ActivityTextActivity.class, tab(tabs, "text"));
    // The text is checked on the HTML last passed to loadDataWithBaseURL, since the shadow web
    // view renders nothing.
    assertTrue(shadowOf((WebView) text.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
        .contains("the whole city lies at your feet"));

    ActivityPlaceListActivity places = launch(ActivityPlaceListActivity.class, tab(tabs, "places"));
    ListView placeList = (ListView) places.findViewById(R.id.simpleList);
    // Only the first row is pinned; the Sugarloaf row is then found by its text wherever it sits.
    assertEquals("Christ the Redeemer", names(placeList).get(0));
    Intent place = click(places, placeList, "Sugarloaf Mountain");
    // The place is passed by its id in the poi extra, not by its shown name.
    assertEquals("sugarloaf", place.getStringExtra("poi"));
    launch(PlaceActivity.class, place);

    TourListActivity tours = launch(TourListActivity.class, tab(tabs, "tours"));
    assertEquals(Arrays.asList("Corcovado train and Christ the Redeemer", "Favela walking tour"),
        names(tours.getListView()));
    // Inside the tab the list hides its own header; opened from the list directly, as the next
    // test does, the header is shown.
    assertEquals(View.GONE, tours.findViewById(R.id.tourListHeader).getVisibility());
  }

  @Test
  public void toursSortByPriceAndOpenTheirBookingPage() {
    ActivityListActivity seeAndDo = launch(ActivityListActivity.class, clickHomeItem(home(null), "See and do"));
    TourListActivity tours = launch(TourListActivity.class, click(seeAndDo, seeAndDo.getListView(), "Tours"));
    assertEquals("Tours in Rio de Janeiro", ((TextView) tours.findViewById(R.id.tourListHeader)).getText().toString());
    assertEquals(Arrays.asList("Corcovado train and Christ the Redeemer", "Favela walking tour", "Samba night in Lapa",
        "Pedra da Gávea hike"), names(tours.getListView()));
    // Sorting by price swaps the first two tours while the last two keep their places.
    tours.findViewById(R.id.price_sort).performClick();
    assertEquals(Arrays.asList("Favela walking tour", "Corcovado train and Christ the Redeemer", "Samba night in Lapa",
        "Pedra da Gávea hike"), names(tours.getListView()));

    TourActivity tour = launch(TourActivity.class, click(tours, tours.getListView(), "Samba night in Lapa"));
    assertEquals("Samba night in Lapa", ((TextView) tour.findViewById(R.id.tourName)).getText().toString());
    tour.findViewById(R.id.bookButton).performClick();
    // Booking hands off through an ACTION_VIEW intent carrying the tour's booking URL.
    Intent booking = next(tour);
    assertEquals(Intent.ACTION_VIEW, booking.getAction());
    assertEquals("http://www.viator.com/Rio-de-Janeiro/d712", booking.getDataString());
  }

  @Test
  public void theNearbyButtonListsWhatIsAroundTheUser() {
    // At the Copacabana Palace: the guide's places and one known by name only, nearest first.
    LocationActivity rio = home(null);
    NearbyPoisActivity nearby = launch(NearbyPoisActivity.class, pressNearby(rio, -22.9672, -43.1787));
    ListView list = (ListView) nearby.findViewById(R.id.simpleList);
    List<String> names = names(list);
    // The hotel at the simulated position comes first.
    assertEquals("Copacabana Palace", names.get(0));
    assertTrue(names.contains("Cervantes") && names.contains("Praia Vermelha"));
    // Sugarloaf Mountain, one of the guide's places, is not listed from this position.
    assertTrue(!names.contains("Sugarloaf Mountain"));
    Intent place = click(nearby, list, "Cervantes");
    // The place known only by name still opens with a poi id of its own.
    assertEquals("cervantes", place.getStringExtra("poi"));

    // A region lists the guide's other locations.
    NearbyLocationsActivity around = launch(NearbyLocationsActivity.class,
        pressNearby(home("costa_verde"), -23.1420, -44.1680));
    list = (ListView) around.findViewById(R.id.simpleList);
    assertEquals("Ilha Grande", names(list).get(0));
    // Picking another of the guide's locations opens it as a LocationActivity, not as a place
    // screen.
    assertEquals(LocationActivity.class.getName(), click(around, list, "Petrópolis").getComponent().getClassName());
  }

  private static Intent tab(ShadowTabHost tabs, String tag) {
    // The shadow of a tab spec keeps the intent that was given as the tab's content.
    return shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
  }

  private LocationActivity home(String location) {
    // The guide extra is present but null; a location, when given, opens that location instead of
    // the root.
    Intent intent = new Intent(context, LocationActivity.class).putExtra("guide", (String) null);
    if (location != null) {
      intent.putExtra("location", location);
    }
    return Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
  }

  private Intent pressNearby(LocationActivity home, double lat, double lng) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    fix.setTime(System.currentTimeMillis());
    // Feeds the location to the shadow LocationManager, and idling lets the home screen's listener
    // receive it before the button is checked.
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    View button = home.findViewById(R.id.checkin_button);
    // The assertion fails early if the location never reached the screen, instead of clicking a
    // hidden button.
    assertEquals(View.VISIBLE, button.getVisibility());
    button.performClick();
    return next(home);
  }

  private Intent clickHomeItem(LocationActivity home, String name) {
    // The home screen's items sit in the standard android list id.
    return click(home, (ListView) home.findViewById(android.R.id.list), name);
  }

  /** Taps a row as the user does, the adapter giving the row's id. */
  private static Intent click(Activity activity, ListView list, String name) {
    // The position is the index in names' adapter order, so the click lands on the row showing
    // that text.
    shadowOf(list).performItemClick(names(list).indexOf(name));
    return next(activity);
  }

  private static List<String> names(ListView list) {
    List<String> names = new ArrayList<String>();
    // Each row is built fresh from the adapter with no recycled view, so every row is read, not
    // only those laid out on screen.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      // A row may be a bare TextView or a layout whose name view holds the text.
      TextView name = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.name);
      // The "add a place" footer has no name.
      names.add(name == null ? null : name.getText().toString());
    }
    return names;
  }

  private static Intent next(Activity activity) {
    // Takes and removes the next intent the activity started, so each call sees only what happened
    // since the previous one.
    return shadowOf(activity).getNextStartedActivity();
  }

  private static <T extends Activity> T launch(Class<T> type, Intent intent) {
    // Fails when the intent targets another class, then builds the activity through create, start
    // and resume.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}
