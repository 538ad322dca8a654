/*
 * Covers the home screen's list items, the app-rating prompt and search by opening screens as a
 * user does: clickItem taps a row by its shown text and returns the intent the shadow recorded,
 * and launch checks that intent's target class before building the activity. Setup installs the
 * bundled guide and points network requests at a closed local port, so no server answers the home
 * screen. The rating test depends on a shared-preference open counter and on the shadow network
 * state; the search test finds the searchable activity through the manifest rather than by name.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's items and its "rate this app" dialog, as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void installBundledGuide() throws Exception {
    LocationStoreInstaller.unchunkBundledDatabase(context);
    // The home screen asks for challenges and weather: a closed port of this machine answers.
    System.setProperty("droidguide.server", "http://127.0.0.1:9");
  }

  @After
  public void clearServer() {
    System.clearProperty("droidguide.server");
  }

  @Test
  public void atAGlanceOpensASection() {
    // setupActivity builds the root screen with an empty intent, through create, start and resume.
    Activity home = Robolectric.setupActivity(RootLocationActivity.class);
    AtAGlanceActivity glance = launch(AtAGlanceActivity.class, clickItem(home, "Rio de Janeiro at a glance"));
    assertEquals("Rio de Janeiro at a glance", text(glance, R.id.atAGlanceHeader));
    // Only membership is checked; the order of the at-a-glance items is not pinned.
    assertTrue(texts(glance.getListView()).contains("Portuguese phrasebook"));

    WebViewActivity page = launch(WebViewActivity.class, clickItem(glance, "History"));
    assertEquals("History", text(page, R.id.webviewHeader));
    // The HTML passed to loadDataWithBaseURL is read from the shadow, since nothing is rendered;
    // the message shows it on failure.
    String html = shadowOf((InternalWebView) page.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("River of January"));

    // A city below the root has at-a-glance pages of its own.
    Activity petropolis = Robolectric.buildActivity(LocationActivity.class,
        new Intent().putExtra("location", "petropolis")).setup().get();
    glance = launch(AtAGlanceActivity.class, clickItem(petropolis, "Petrópolis at a glance"));
    // Petrópolis has only its Intro page.
    assertEquals("[Intro]", texts(glance.getListView()).toString());
  }

  @Test
  public void aroundTheCityListsPlacesThatOpenTheirScreens() {
    Activity home = Robolectric.setupActivity(RootLocationActivity.class);
    PlaceListActivity around = launch(PlaceListActivity.class, clickItem(home, "Around Rio de Janeiro"));
    assertEquals("Around Rio de Janeiro", text(around, R.id.header));
    ListView list = (ListView) around.findViewById(R.id.simpleList);
    List<String> names = texts(list);
    assertEquals("Copacabana", names.get(0));
    // The list holds what lies around the root, not the root itself.
    assertFalse(names.contains("Rio de Janeiro"));

    // A city opens as a location's home screen, a neighbourhood as a place.
    assertEquals("PETRÓPOLIS", text(launch(LocationActivity.class, clickItem(around, "Petrópolis")), R.id.name));
    PlaceActivity copacabana = launch(PlaceActivity.class, clickItem(around, "Copacabana"));
    assertEquals("Copacabana", text(copacabana, R.id.name));
  }

  @Test
  public void aRegionListsItsDestinationsAndPhrasebooks() {
    Activity region = Robolectric.buildActivity(LocationActivity.class,
        new Intent().putExtra("location", "costa_verde")).setup().get();
    WebViewActivity phrasebook = launch(WebViewActivity.class, clickItem(region, "Portuguese phrasebook"));
    assertEquals("Portuguese phrasebook", text(phrasebook, R.id.webviewHeader));
    PlaceListActivity destinations = launch(PlaceListActivity.class, clickItem(region, "Destinations"));
    assertEquals("Destinations in Costa Verde", text(destinations, R.id.header));
    assertTrue(texts((ListView) destinations.findViewById(R.id.simpleList)).contains("Ilha Grande"));
  }

  @Test
  public void aTopRatingGoesToTheStoreOnceThereIsANetwork() {
    // The 40th open asks for a rating, but without a network the prompt waits for the next open.
    SharedPreferences prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
    // Starting from 39 stored opens, the next start is the one that should ask.
    prefs.edit().putLong("openCount", 39).commit();
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The current network is kept so it can be restored for the second start.
    android.net.NetworkInfo network = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(null);
    Robolectric.setupActivity(RootLocationActivity.class);
    // With no network no dialog appears; only the postponed flag is stored.
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(prefs.getBoolean("appRatingPostponed", false));

    shadowOf(cm).setActiveNetworkInfo(network);
    // The second start, now online, shows the postponed prompt.
    Activity home = Robolectric.setupActivity(RootLocationActivity.class);
    RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
    // The listener is called directly with five stars and fromUser true, as a tap on the bar
    // would.
    bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5, true);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent store = shadowOf(home).getNextStartedActivity();
    // A top rating opens this package's store page, and the postponed flag is removed rather than
    // set to false.
    assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
    assertFalse(prefs.contains("appRatingPostponed"));
  }

  @Test
  public void searchListsTheGuidesMatchesBestFirstAndOpensThem() throws Exception {
    SearchingScreen screen = Robolectric.setupActivity(SearchingScreen.class);
    RoboMenu menu = new RoboMenu(screen);
    MenuUtil.addDefaultMenuItems(screen, menu);
    // The default menu's search item calls onSearchRequested, which SearchingScreen records.
    assertTrue(MenuUtil.processMenu(screen, menu.findItem(R.id.search_menu_item)));
    assertTrue(screen.searchRequested);

    // The system's search dialog sends the query to the searchable activity that the manifest names.
    PackageManager pm = context.getPackageManager();
    Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(context.getPackageName());
    // The activity answering ACTION_SEARCH in this package must be the app's default searchable
    // and name R.xml.searchable as its configuration.
    ComponentName searchable = new ComponentName(context, pm.resolveActivity(search, 0).activityInfo.name);
    assertEquals(searchable.getClassName(), pm.getApplicationInfo(context.getPackageName(),
        PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
    assertEquals(R.xml.searchable,
        pm.getActivityInfo(searchable, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
    search.setComponent(searchable);
    // Each query gets its own copy of the search intent.
    SearchActivity samba = launch(SearchActivity.class, new Intent(search).putExtra(SearchManager.QUERY, "samba"));
    List<String> names = texts(samba.getListView());
    // The tour ranks first for samba; a place matching it is also listed.
    assertEquals("Samba night in Lapa", names.get(0));
    assertTrue(names.toString(), names.contains("Rio Scenarium"));
    assertEquals("Rio Scenarium", text(launch(PlaceActivity.class, clickItem(samba, "Rio Scenarium")), R.id.name));

    SearchActivity nothing = launch(SearchActivity.class, new Intent(search).putExtra(SearchManager.QUERY, "zzzz"));
    // No matches leave the list empty and show the empty view.
    assertEquals(0, nothing.getListView().getCount());
    assertEquals(View.VISIBLE, nothing.findViewById(android.R.id.empty).getVisibility());
  }

  /** A screen that records the search its menu asks for, which the system's dialog would take. */
  public static class SearchingScreen extends Activity {
    /**
     * Set when the menu asks for search; read by the search test.
     */
    boolean searchRequested;

    @Override
    public boolean onSearchRequested() {
      searchRequested = true;
      return true;
    }
  }

  /**
   * Fails when the intent targets a different class, then builds the activity through create,
   * start and resume.
   */
  static <T extends Activity> T launch(Class<T> type, Intent intent) {
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Clicks the row that shows the text in the screen's list and returns the intent it starts. */
  static Intent clickItem(Activity activity, String text) {
    // Home-style screens use the standard list id, the other lists simpleList.
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    if (list == null) {
      list = (ListView) activity.findViewById(R.id.simpleList);
    }
    // The position is the row's index in adapter order; the assertion lists all rows when the text
    // is missing.
    int position = texts(list).indexOf(text);
    assertTrue(text + " in " + texts(list), position >= 0);
    list.performItemClick(null, position, 0);
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Each row's name, or its own text; null for a row that shows neither. */
  static List<String> texts(AdapterView<?> list) {
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      // A row without a name view is read itself, and a row that is not text gives null.
      View name = row.findViewById(R.id.name) != null ? row.findViewById(R.id.name) : row;
      texts.add(name instanceof TextView ? ((TextView) name).getText().toString() : null);
    }
    return texts;
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
