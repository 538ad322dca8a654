/*
 * Opens place screens the way a place list does and checks their description links, map button and
 * booking button. Setup unpacks the bundled guide and builds a plain host activity to play the
 * list, plus a LocationStore on the bundled data. open() looks a place up by id, dispatches it
 * from the host, and launches whatever activity that dispatch started. The launch and text helpers
 * come from LocationActivityTest, so these tests build screens from intents and read TextViews the
 * same way.
 */
package com.valvovio.droidguide.world;

import static com.valvovio.droidguide.world.LocationActivityTest.launch;
import static com.valvovio.droidguide.world.LocationActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.facebook.android.R;
import com.valvovio.droidguide.world.map.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A place's screen as the place lists open it: UrlDispatcher.dispatch(Activity, Place). */
@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private Activity list;
  private LocationStore store;

  @Before
  public void installBundledGuide() throws Exception {
    LocationStoreInstaller.unchunkBundledDatabase(context);
    // A plain activity records the intents started from it, which is all open() needs from a list.
    list = Robolectric.setupActivity(Activity.class);
    store = new LocationStore(context, null);
  }

  private PlaceActivity open(String poiId) {
    // dispatch starts the place screen from list, and the started intent is then read back from
    // the list's shadow.
    UrlDispatcher.dispatch(list, store.getPoi(poiId));
    return launch(PlaceActivity.class, shadowOf(list).getNextStartedActivity());
  }

  @Test
  public void aLinkInTheDescriptionOpensThatPlace() {
    PlaceActivity sugarloaf = open("sugarloaf");
    assertEquals("Sugarloaf Mountain", text(sugarloaf, R.id.name));
    // Sugarloaf has no booking, so its book button stays hidden; the hotel in the next test shows
    // the opposite case.
    assertEquals(View.GONE, sugarloaf.findViewById(R.id.bookButton).getVisibility());
    WebView content = (WebView) sugarloaf.findViewById(R.id.placeContent);
    // The description is loaded as HTML with a base URL, and its links are root-relative, such as
    // /poi/bar_urca.
    assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("href=\"/poi/bar_urca\""));

    // The web view resolves the link against the page's file:///android_asset/ base.
    assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "file:///poi/bar_urca"));
    // The screen the link started is launched from its intent, so the chain from one place to the
    // next is followed to the end.
    PlaceActivity bar = launch(PlaceActivity.class, shadowOf(sugarloaf).getNextStartedActivity());
    assertEquals("Bar Urca", text(bar, R.id.name));

    bar.findViewById(R.id.map).performClick();
    Intent map = shadowOf(bar).getNextStartedActivity();
    assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
    // The map is asked to focus on the place and to show the city that holds it.
    assertEquals("bar_urca", map.getStringExtra("focus"));
    assertEquals("rio_de_janeiro", map.getStringExtra("location"));
  }

  @Test
  public void bookingNeedsANetwork() {
    PlaceActivity hotel = open("copacabana_palace");
    View book = hotel.findViewById(R.id.bookButton);
    assertEquals(View.VISIBLE, book.getVisibility());

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The current network is saved so it can be put back for the second click.
    android.net.NetworkInfo network = cm.getActiveNetworkInfo();
    // With no active network the click must start nothing and only show a toast.
    shadowOf(cm).setActiveNetworkInfo(null);
    book.performClick();
    assertNull(shadowOf(hotel).getNextStartedActivity());
    assertEquals(context.getString(R.string.requires_internet_connection), ShadowToast.getTextOfLatestToast());

    shadowOf(cm).setActiveNetworkInfo(network);
    book.performClick();
    Intent browser = shadowOf(hotel).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // With the network back, the click opens the place's booking page as an ACTION_VIEW intent.
    assertEquals("http://www.booking.com/hotel/br/copacabana-palace.html", browser.getDataString());
  }
}
