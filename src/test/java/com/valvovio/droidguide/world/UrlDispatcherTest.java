/*
 * Checks how UrlDispatcher turns guide links into started screens and their extras, and how it
 * turns tel: and mailto: links into intents for other apps.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvovio.droidguide.world.map.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlDispatcherTest {
  private Activity activity;

  /**
   * Routing looks places up in the guide database, so the bundled database must be unpacked before
   * any dispatch.
   */
  @Before
  public void installBundledGuide() throws Exception {
    activity = Robolectric.setupActivity(Activity.class);
    LocationStoreInstaller.unchunkBundledDatabase(activity);
  }

  @Test
  public void guideLinksOpenTheirScreens() {
    route("/poi/sugarloaf", PlaceActivity.class, "poi", "sugarloaf");
    // A compact location opens as a place, any other as a location's home screen.
    route("/loc/copacabana", PlaceActivity.class, "location", "copacabana");
    route("/loc/petropolis", LocationActivity.class, "location", "petropolis");
    route("/tour/tour_samba", TourActivity.class, "tour", "tour_samba");
    route("/intro/ipanema", LocationActivity.class, "location", "ipanema");
    // The screen depends on the link's kind and on the place: around and about links open a place
    // screen, and the last path segment becomes the location extra.
    route("/around/rio_de_janeiro/centro", PlaceActivity.class, "location", "centro");
    route("/about/rio_de_janeiro", PlaceActivity.class, "location", "rio_de_janeiro");
    route("/background/costa_verde", PlaceActivity.class, "location", "costa_verde");
    // A map link carries the location and the focused place, with mode set to poi.
    Intent map = route("/map/rio_de_janeiro/sugarloaf", MapActivity.class, "focus", "sugarloaf");
    assertEquals("rio_de_janeiro", map.getStringExtra("location"));
    assertEquals("poi", map.getStringExtra("mode"));
    route("/html/rio_history", WebViewActivity.class, "url", "/html/rio_history");
    // A value with a stray percent sign is left empty.
    route("/html/rio_history?off=10%", WebViewActivity.class, "url", "/html/rio_history?off=10%");
    // Text that is not a link yields no intent.
    assertNull(UrlDispatcher.interpret(activity, "nothing"));
  }

  @Test
  public void outsideLinksGoToOtherApps() {
    // interpret returns the dial intent without starting it, while mailto starts its chooser
    // itself.
    Intent dial = UrlDispatcher.interpret(activity, "tel:+552122222222");
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+552122222222", dial.getDataString());

    // The mail chooser is started at once.
    UrlDispatcher.interpret(activity, "mailto:info@example.com");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
  }

  /**
   * Dispatches one link and takes the next started intent off the shadow's queue, so each call
   * checks exactly the screen that this link started.
   */
  private Intent route(String url, Class<?> screen, String extra, String value) {
    UrlDispatcher.dispatch(activity, url);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The link is the assertion message, so a failure names the route that broke.
    assertEquals(url, screen.getName(), intent.getComponent().getClassName());
    assertEquals(url, value, intent.getStringExtra(extra));
    return intent;
  }
}
