/*
 * Drives the options menu and the rating prompt of the guide screens, then checks the intents they
 * start. Before each test the bundled database is unpacked so the screens can load places, and the
 * server property points at a closed local port that is cleared afterwards. Each test builds a
 * real activity through Robolectric and feeds it a menu item or a dialog click. It then reads the
 * next started intent from the activity's shadow to see where the app went.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import com.facebook.android.R;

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

@RunWith(RobolectricTestRunner.class)
public class MenuUtilTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void installGuide() throws Exception {
    // Unpacking directly, without the launcher, gives every test the bundled places such as
    // christ_the_redeemer and rio_de_janeiro.
    LocationStoreInstaller.unchunkBundledDatabase(app);
    // The home screen asks for challenges and weather: a closed port of this machine answers.
    System.setProperty("droidguide.server", "http://127.0.0.1:9");
  }

  @After
  public void clearServer() {
    System.clearProperty("droidguide.server");
  }

  @Test
  public void homeFromAPlaceScreenOpensTheGuideHome() {
    // The cast to String picks one putExtra overload, since a bare null would be ambiguous between
    // them.
    PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, new Intent()
        .putExtra("guide", (String) null).putExtra("poi", "christ_the_redeemer")).setup().get();
    RoboMenu menu = new RoboMenu(place);
    // RoboMenu stands in for the menu the framework would build, so onCreateOptionsMenu is called
    // by hand before items can be looked up.
    place.onCreateOptionsMenu(menu);
    assertTrue(place.onOptionsItemSelected(menu.findItem(R.id.home_menu_item)));
    Intent home = shadowOf(place).getNextStartedActivity();
    assertEquals(RootLocationActivity.class.getName(), home.getComponent().getClassName());
    // FLAG_ACTIVITY_CLEAR_TOP is tested as a single bit, because other flags may be set alongside
    // it.
    assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void aLowRatingOnTheHomeScreenOffersFeedbackByMail() {
    // The 40th opening of the home screen asks for a rating.
    app.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putLong("openCount", 39).commit();
    RootLocationActivity home = Robolectric.buildActivity(RootLocationActivity.class,
        new Intent().putExtra("guide", (String) null)).setup().get();
    // The rating dialog is the latest dialog shown while the home screen was set up, and its
    // RatingBar is found by id.
    RatingBar stars = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
    // Calling the listener directly with fromUser true stands for a user choosing 3 stars, which
    // leads to the feedback alert below.
    stars.getOnRatingBarChangeListener().onRatingChanged(stars, 3, true);
    // The positive button of that alert agrees to send feedback.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work that the click posted before the started intent is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so it is
    // unwrapped before it is checked.
    Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Rating:3"));
  }

  @Test
  public void aboutOnAGuideNotYetDownloadedShowsTheBundledGuide() {
    // MenuUtil works on whatever activity it is given, so a plain Activity with a guide extra
    // stands in for a guide screen.
    Activity screen = Robolectric.buildActivity(Activity.class, new Intent().putExtra("guide", "paraty"))
        .setup().get();
    RoboMenu menu = new RoboMenu(screen);
    // Filling the RoboMenu first is what makes about_item exist to be found.
    MenuUtil.addDefaultMenuItems(screen, menu);
    assertTrue(MenuUtil.processMenu(screen, menu.findItem(R.id.about_item)));
    Intent about = shadowOf(screen).getNextStartedActivity();
    assertEquals(PlaceActivity.class.getName(), about.getComponent().getClassName());
    // paraty has not been downloaded, so About falls back to the bundled world guide and its
    // rio_de_janeiro location.
    assertEquals(LocationStore.WORLD_GUIDE_ID, about.getStringExtra("guide"));
    assertEquals("rio_de_janeiro", about.getStringExtra("location"));
  }
}
