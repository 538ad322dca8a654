/*
 * Drives the user's own content through the real screens: favorites, check-ins with a photo, the
 * My Rio list, Facebook login, and adding or annotating places. Each screen is built from the
 * intent that the previous screen started, read off Robolectric's started-activity queue, so a
 * wrong route fails at launch. setUp unpacks the bundled guide database and opens the location
 * store and user database that the assertions read back, and tearDown closes them. The helpers
 * click dialogs and list rows and drain the main looper after each click, so work that a click
 * posts is done before the next assertion.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.facebook.android.R;
import com.valvovio.droidguide.util.Wizard;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Favorites, "My Rio", check-ins and the place editor, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class UserContentTest {
  /**
   * The application context is shared by the screens and the databases, so data that a screen
   * writes is visible to the store and userDatabase fields.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private LocationStore store;
  private UserDatabase userDatabase;

  @Before
  public void setUp() throws Exception {
    // The location store reads the unpacked database, so this must run first.
    LocationStoreInstaller.unchunkBundledDatabase(context);
    store = new LocationStore(context, null);
    userDatabase = new UserDatabase(context);
    // The home screen asks for challenges and weather: a closed port of this machine answers.
    System.setProperty("droidguide.server", "http://127.0.0.1:9");
  }

  @After
  public void tearDown() {
    // Cleared so that later tests go back to the default server.
    System.clearProperty("droidguide.server");
    userDatabase.close();
    store.close();
  }

  /**
   * Steps depend on each other: Bar Urca is added and then removed, so only Sugarloaf Mountain is
   * left as a favorite when My Rio is opened.
   */
  @Test
  public void favoritesAndACheckinShowInMyRio() throws Exception {
    PlaceActivity sugarloaf = openPlace("sugarloaf");
    sugarloaf.findViewById(R.id.addFavoriteButton).performClick();
    assertEquals("Sugarloaf Mountain was added to My Rio de Janeiro", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, sugarloaf.findViewById(R.id.removeFavoriteButton).getVisibility());
    PlaceActivity bar = openPlace("bar_urca");
    bar.findViewById(R.id.addFavoriteButton).performClick();
    bar.findViewById(R.id.removeFavoriteButton).performClick();
    assertEquals(View.VISIBLE, bar.findViewById(R.id.addFavoriteButton).getVisibility());

    // The check-in button starts AddCheckinActivity with Sugarloaf's data, and that intent is
    // launched as it stands.
    sugarloaf.findViewById(R.id.checkinButton).performClick();
    AddCheckinActivity checkin = launch(AddCheckinActivity.class, next(sugarloaf));
    ((EditText) checkin.findViewById(R.id.message)).setText("What a view");
    // The message's paste menu offers the region only where there is one: Rio is the guide's root.
    assertFalse(paste(checkin, R.string.paste_region_name));
    AddCheckinActivity lopesMendes = launch(AddCheckinActivity.class,
        new Intent(context, AddCheckinActivity.class).putExtra("poi", "lopes_mendes"));
    // Lopes Mendes has a region, so pasting fills the empty message with "Costa Verde".
    assertTrue(paste(lopesMendes, R.string.paste_region_name));
    assertEquals("Costa Verde", ((EditText) lopesMendes.findViewById(R.id.message)).getText().toString());
    // An app of this era hands the camera a file: address, which Android has the media store scan.
    Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    checkin.findViewById(R.id.pictureButton).performClick();
    Intent camera = next(checkin);
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The JPEG is written to the path that the camera intent asked for before the result is
    // delivered, because the screen reads the file itself.
    FileOutputStream out = new FileOutputStream(photo.getPath());
    Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
    // The result carries no data intent, so the screen has only the output address it chose.
    shadowOf(checkin).receiveResult(camera, Activity.RESULT_OK, null);
    assertEquals(1, ((ViewGroup) checkin.findViewById(R.id.images)).getChildCount());
    // One photo is allowed, so the picture button hides once the image is shown.
    assertEquals(View.GONE, checkin.findViewById(R.id.pictureButton).getVisibility());
    checkin.findViewById(R.id.post).performClick();
    // Posting hands the upload to PublishService instead of sending from the screen.
    assertEquals(PublishService.class.getName(), shadowOf(checkin).getNextStartedService().getComponent().getClassName());
    // The first check-in offers Facebook; "later" leaves the screen.
    clickDialog(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(checkin.isFinishing());

    FavoritesActivity myRio = launch(FavoritesActivity.class, clickHomeItem("My Rio de Janeiro"));
    assertEquals("My Rio de Janeiro", ((TextView) myRio.findViewById(R.id.header)).getText().toString());
    ExpandableListView list = (ExpandableListView) myRio.findViewById(R.id.list);
    // Both groups list only Sugarloaf Mountain: it was the only place left as a favorite and the
    // only place checked in.
    assertEquals("[Sugarloaf Mountain]", names(list, 0).toString());
    assertEquals("[Sugarloaf Mountain]", names(list, 1).toString());
    myRio.findViewById(R.id.map).performClick();
    // The map button asks the map to show favorites.
    assertTrue(next(myRio).getBooleanExtra("favorites", false));

    // Flat position 1 of the list opens the check-in that was posted above.
    list.performItemClick(null, 1, 0);
    CheckinActivity shown = launch(CheckinActivity.class, next(myRio));
    assertTrue(((TextView) shown.findViewById(R.id.date)).getText().toString().startsWith("Sugarloaf Mountain\n"));
    assertEquals("What a view", ((TextView) shown.findViewById(R.id.message_readonly)).getText().toString());
    assertEquals(1, ((ViewGroup) shown.findViewById(R.id.images)).getChildCount());
    shadowOf(shown).clickMenuItem(R.id.delete_menu_item);
    // Deleting asks first, and the positive button confirms.
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    assertTrue(shown.isFinishing());
    // The check-in is removed from the database, not only from the screen.
    assertTrue(userDatabase.getCheckins(store.getSlimLocation("rio_de_janeiro")).isEmpty());
  }

  @Test
  public void theLoginBarLogsInAndOut() throws Exception {
    FavoritesActivity myRio = launch(FavoritesActivity.class, clickHomeItem("My Rio de Janeiro"));
    TextView text = (TextView) myRio.findViewById(R.id.login_text);
    assertEquals(context.getString(R.string.login_facebook), text.getText().toString());
    myRio.findViewById(R.id.login).performClick();
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    // The user's name arrives from a background request.
    for (long end = System.currentTimeMillis() + 20000;
        System.currentTimeMillis() < end && !text.getText().toString().contains(" as ");) {
      Thread.sleep(20);
      idle();
    }
    assertEquals("Logged in as Rio Traveller", text.getText().toString());
    assertEquals(View.GONE, myRio.findViewById(R.id.login).getVisibility());

    myRio.findViewById(R.id.logout).performClick();
    assertEquals(View.VISIBLE, myRio.findViewById(R.id.login).getVisibility());
    // After logout the login button comes back and can be pressed again.
    assertTrue(myRio.findViewById(R.id.login).isEnabled());
  }

  @Test
  public void aNewPlaceNeedsANameAndThenShowsInItsActivity() {
    // The activity extra is passed as the string "5", and the test expects "Eating out" among the
    // editor's activities.
    Intent places = new Intent(context, ActivityPlaceListActivity.class).putExtra("location", "rio_de_janeiro")
        .putExtra("activity", "5");
    ActivityPlaceListActivity list = Robolectric.buildActivity(ActivityPlaceListActivity.class, places).setup().get();
    list.findViewById(R.id.add_poi_button).performClick();
    AddPlaceActivity editor = launch(AddPlaceActivity.class, next(list));

    // With no name, the editor refuses to save, shows missing_name and goes back to the first
    // step.
    toLastStepAndSave(editor);
    assertEquals(context.getString(R.string.missing_name), ShadowToast.getTextOfLatestToast());
    assertEquals(0, ((Wizard) editor.findViewById(R.id.pager)).getCurrentItem());

    ((EditText) editor.findViewById(R.id.name)).setText("Boteco do Zé");
    // Each save press moves one step forward, and idle lets the pager settle before the next field
    // is filled.
    editor.findViewById(R.id.save).performClick();
    idle();
    ((EditText) editor.findViewById(R.id.description)).setText("Cold beer & chips");
    editor.findViewById(R.id.save).performClick();
    idle();
    ListView activities = (ListView) editor.findViewById(R.id.activity);
    activities.performItemClick(null, position(activities, "Eating out"), 0);
    toLastStepAndSave(editor);
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    Intent place = next(editor);
    assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
    // The description is stored as HTML, so "&" comes back as "&amp;".
    assertEquals("Cold beer &amp; chips", userDatabase.getUserPoi(place.getStringExtra("poi")).getDescriptionHTML());

    // A new list screen is built so that it reads the database after the place was saved.
    list = Robolectric.buildActivity(ActivityPlaceListActivity.class, places).setup().get();
    assertTrue(position((ListView) list.findViewById(R.id.simpleList), "Boteco do Zé") >= 0);
  }

  @Test
  public void aGuidePlaceIsAnnotatedFromItsScreen() {
    // commit writes the preference at once, so it is in place before the place screen is opened.
    context.getSharedPreferences("user", 0).edit().putBoolean("userAgreedToTOS", true).commit();
    PlaceActivity bar = openPlace("bar_urca");
    // The menu item carries only a title and no id.
    RoboMenuItem edit = new RoboMenuItem();
    edit.setTitle(context.getString(R.string.edit));
    bar.onOptionsItemSelected(edit);
    AddPlaceActivity editor = launch(AddPlaceActivity.class, next(bar));
    assertEquals(context.getString(R.string.edit_poi), ((TextView) editor.findViewById(R.id.header)).getText());
    assertEquals("Bar Urca", ((EditText) editor.findViewById(R.id.name)).getText().toString());

    toLastStepAndSave(editor);
    // Saving an annotation returns to the guide's own place id, not to a new user place id.
    assertEquals("bar_urca", next(editor).getStringExtra("poi"));
    assertEquals("Bar Urca", userDatabase.getPoiAnnotation("bar_urca", store).getName());
    // The note belongs to the guide's place, which its activity lists once.
    ActivityPlaceListActivity eatingOut = Robolectric.buildActivity(ActivityPlaceListActivity.class,
        new Intent().putExtra("location", "rio_de_janeiro").putExtra("activity", "5")).setup().get();
    List<String> names = LocationActivityTest.texts((ListView) eatingOut.findViewById(R.id.simpleList));
    // Counting the name catches the annotated place being listed a second time as a user place.
    assertEquals(names.toString(), 1, Collections.frequency(names, "Bar Urca"));
  }

  /**
   * A minimal media-store provider: call answers with a file: URI for the path it is given, under
   * EXTRA_STREAM, and the other methods return null or 0.
   */
  public static class MediaScanner extends ContentProvider {
    @Override
    public Bundle call(String method, String path, Bundle extras) {
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
      return out;
    }

    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String s, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Dispatches the guide's place from a blank activity and launches the screen that this started.
   */
  private PlaceActivity openPlace(String id) {
    Activity caller = Robolectric.setupActivity(Activity.class);
    UrlDispatcher.dispatch(caller, store.getPoi(id));
    return launch(PlaceActivity.class, next(caller));
  }

  /** Picks the item with this title from the message field's long-press menu, if it is there. */
  private static boolean paste(AddCheckinActivity checkin, int title) {
    // Built by hand because Robolectric shows no long-press menu; the items are found by title
    // since only the title string is known here.
    ContextMenuBuilder menu = new ContextMenuBuilder(checkin);
    checkin.findViewById(R.id.message).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (checkin.getString(title).equals(menu.getItem(i).getTitle().toString())) {
        // Returns whether the item's action was handled.
        return menu.performItemAction(menu.getItem(i), 0);
      }
    }
    return false;
  }

  /**
   * Opens the home screen from the app's own launch intent and clicks the row with this name; a
   * missing name gives position -1.
   */
  private Intent clickHomeItem(String name) {
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    RootLocationActivity home = Robolectric.buildActivity(RootLocationActivity.class, launcher).setup().get();
    ListView list = (ListView) home.findViewById(android.R.id.list);
    list.performItemClick(null, position(list, name), 0);
    return next(home);
  }

  private static void toLastStepAndSave(AddPlaceActivity editor) {
    // Five save presses take the editor through to its last step and save there.
    for (int i = 0; i < 5; i++) {
      editor.findViewById(R.id.save).performClick();
      idle();
    }
  }

  /**
   * Returns -1 when no row has this text.
   */
  private static int position(AdapterView<?> list, String text) {
    return LocationActivityTest.texts(list).indexOf(text);
  }

  private static List<String> names(ExpandableListView list, int group) {
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < adapter.getChildrenCount(group); i++) {
      // Each child row is inflated fresh, with no view to reuse, and its name field is read.
      View row = adapter.getChildView(group, i, false, null, list);
      names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
    }
    return names;
  }

  private static void clickDialog(int button) {
    // Takes the most recent alert dialog and fails if none was shown.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    dialog.getButton(button).performClick();
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent next(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Checks the intent's target class first, so a wrong route fails with both class names and not
   * with a cast error.
   */
  private static <T extends Activity> T launch(Class<T> type, Intent intent) {
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}
