/*
 * Drives the guide list, the guide details screen and the download, install, open and delete flow
 * against a StubServer serving the built archives in target/guides and the stub data. setUp points
 * the app at the server, runs async work inline, installs the bundled database, registers roomy
 * external storage and clears the singleton services; the same reset runs in tearDown and between
 * the two halves of the index test so each part reads its own files. Helpers read the expandable
 * list's rows, click a child by group and child index, confirm the latest dialog and idle the main
 * looper so results posted by the inline tasks are delivered.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.stub.StubServer;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** The world screens of the guide list, against the stub server that each test starts. */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {
  private HttpServer server;
  private Context context;

  @Before
  public void setUp() throws Exception {
    // The stub server takes port 0 so the OS chooses a free port, read back on the next line.
    server = new StubServer(new File("target/guides"), new File("stubs/server/data")).start(0);
    System.setProperty("droidguide.server", "http://127.0.0.1:" + server.getAddress().getPort());
    // Each task runs inside its execute(); its results wait on the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    context = RuntimeEnvironment.getApplication();
    // The app's first start has rebuilt the bundled guide, whose LocationStub rows list the guides.
    LocationStoreInstaller.unchunkBundledDatabase(context);
    // Registers 100000 total, free and available blocks for external storage so no download is
    // refused for space; refusesADownloadWithoutSpace registers less.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    // Clears services from earlier tests in the process before this test's files are used.
    resetSingletons();
  }

  @After
  public void tearDown() throws Exception {
    System.clearProperty("droidguide.server");
    server.stop(0);
    resetSingletons();
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void downloadsOpensAndDeletesAGuideFromTheList() {
    GuideListActivity list = Robolectric.buildActivity(GuideListActivity.class,
        new Intent(context, GuideListActivity.class)).setup().get();
    idle();
    // Group titles alternate with their children: the installed group is empty and shows a
    // placeholder row, and the available group lists both guides by name.
    assertEquals(Arrays.asList("Your guides", "", "Available guides", "Paraty", "Rio de Janeiro"), rows(list));
    // Group titles are 12 sp and an empty group's text 10 sp, at any density.
    ExpandableListView guides = (ExpandableListView) list.findViewById(R.id.guides_list);
    ExpandableListAdapter adapter = guides.getExpandableListAdapter();
    // Units.sp converts to pixels under the xhdpi qualifier set on this test, and the sizes are
    // compared in pixels with zero tolerance.
    assertEquals(Units.sp(context, 12), ((TextView) adapter.getGroupView(0, true, null, guides)).getTextSize(), 0);
    assertEquals(Units.sp(context, 10), ((TextView) adapter.getChildView(0, 0, true, null, guides)).getTextSize(), 0);
    // Each search sets the text and idles so the filtered rows are shown.
    search(list, "para");
    assertEquals(Arrays.asList("Your guides", "", "Available guides", "Paraty"), rows(list));
    search(list, "trindade");
    // trindade keeps Paraty even though the name does not contain it, so the filter matches more
    // than the shown name.
    assertEquals(Arrays.asList("Your guides", "", "Available guides", "Paraty"), rows(list));

    // After filtering, child 0 of group 1 is Paraty, the first available guide.
    click(list, 1, 0);
    Intent started = shadowOf(list).getNextStartedActivity();
    assertEquals("paraty", started.getStringExtra("guide"));
    ActivityController<GuideDownloadActivity> guideScreen =
        Robolectric.buildActivity(GuideDownloadActivity.class, started).setup();
    GuideDownloadActivity guide = guideScreen.get();
    List<String> texts = texts(guide.findViewById(android.R.id.content));
    // The message lists all collected texts if the check fails.
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Paraty", "Capital", "Brasília", "1 R$ = 0.18 $")));
    // The local time's clock ticks only while the screen shows.
    guideScreen.pause();
    // With the screen paused nothing is left scheduled on the main looper, so the next task time
    // is zero.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    guideScreen.resume();

    guide.findViewById(R.id.download).performClick();
    // Off Wi-Fi the user confirms first.
    confirm();
    idle();
    assertTrue(GuideDownloadService.get(context).isInstalled("paraty"));
    // Of all posted notifications, the last one with auto-cancel set is taken as the
    // finished-download notice.
    Notification done = null;
    for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications()) {
      done = (n.flags & Notification.FLAG_AUTO_CANCEL) != 0 ? n : done;
    }
    assertEquals(R.drawable.stat_logo, done.getSmallIcon().getResId());
    assertEquals("Paraty guide downloaded", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // Tapping the notice opens the root location screen.
    assertEquals(RootLocationActivity.class.getName(),
        shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

    assertEquals(View.VISIBLE, guide.findViewById(R.id.open).getVisibility());
    guide.findViewById(R.id.open).performClick();
    started = shadowOf(guide).getNextStartedActivity();
    Activity home = Robolectric.buildActivity(RootLocationActivity.class, started).setup().get();
    // Compared in lowercase so the guide's name matches in any letter case.
    assertTrue(texts(home.findViewById(android.R.id.content)).toString().toLowerCase().contains("paraty"));
    // Analytics keeps the app, its version and the open guide in slots of their own.
    Map<String, String> slots = analyticsSlots();
    // Three distinct values are needed: two names sharing a slot would shrink the set, and a
    // missing name gives null, which counts only once.
    assertEquals(slots.toString(), 3,
        new HashSet<String>(Arrays.asList(slots.get("App"), slots.get("Version"), slots.get("Guide"))).size());
    // Downloading the guide that is open again (as its update does) shows the unpacking screen,
    // which then goes on to the guide.
    GuideDownloadService.get(context).download("paraty");
    // The unpacking screen is started from the application context, so its intent is read from the
    // application's shadow.
    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(GuideUnpackingActivity.class.getName(), started.getComponent().getClassName());
    ActivityController<GuideUnpackingActivity> unpackingScreen =
        Robolectric.buildActivity(GuideUnpackingActivity.class, started).setup();
    Activity unpacking = unpackingScreen.get();
    assertEquals(RootLocationActivity.class.getName(),
        shadowOf(unpacking).getNextStartedActivity().getComponent().getClassName());
    // Once it has gone on, it takes no more updates.
    unpackingScreen.pause();
    GuideDownloadService.get(context).deleteGuide("lisbon");
    idle();
    // No further start is recorded once the paused unpacking screen has gone on.
    assertNull(shadowOf(unpacking).getNextStartedActivity());

    list = Robolectric.buildActivity(GuideListActivity.class, new Intent(context, GuideListActivity.class)).setup().get();
    // Paraty has moved from the available group into the installed one.
    assertEquals(Arrays.asList("Your guides", "Paraty", "Available guides", "Rio de Janeiro"), rows(list));

    // Tapping an installed guide opens it at the root location screen rather than the details
    // screen.
    click(list, 0, 0);
    assertEquals(RootLocationActivity.class.getName(),
        shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    guide = Robolectric.buildActivity(GuideDownloadActivity.class,
        new Intent(context, GuideDownloadActivity.class).putExtra("guide", "paraty")).setup().get();
    // Deleting also waits for the user to confirm.
    guide.findViewById(R.id.delete).performClick();
    confirm();
    idle();
    assertFalse(GuideDownloadService.get(context).isInstalled("paraty"));
    // Once deleted, the details screen offers the download button again.
    assertEquals(View.VISIBLE, guide.findViewById(R.id.download).getVisibility());
  }

  @Test
  public void readsTheIndexByItsHeaderAndFallsBackToTheBundledOne() throws Exception {
    // Columns in any order, unknown ones ignored, fields trimmed, missing trailing fields empty.
    index("name, id ,unused,vectorbundledurl,vectorbundledsizebytes,vectorbundledtimestamp\n"
        + " Lisbon , lisbon ,x,http://guides.example/guides/lisbon.zip,1234\n");
    // The written index is read in place of the bundled one.
    GuideManifest lisbon = GuideDownloadService.get(context).getGuide("lisbon");
    assertEquals("Lisbon", lisbon.getName());
    assertEquals(1234, lisbon.getSizeBytes());
    // The absent timestamp field reads as 0.
    assertEquals(0, lisbon.getTimestamp());
    // paraty is known only from the bundled index, so with this index it is not found.
    assertFalse(GuideDownloadService.get(context).hasGuide("paraty"));

    // A row with more fields than the header makes the cached index invalid: the bundled one is used.
    resetSingletons();
    index("id,name\nlisbon,Lisbon,extra\n");
    assertFalse(GuideDownloadService.get(context).hasGuide("lisbon"));
    // With the bundled index in use, paraty's size equals the archive built in target/guides.
    assertEquals(new File("target/guides/paraty.zip").length(),
        GuideDownloadService.get(context).getGuide("paraty").getSizeBytes());
  }

  @Test
  public void resumesAStoppedDownloadWithRange() throws IOException {
    // A stopped download leaves the first part of the archive; only its rest may be appended.
    byte[] archive = Files.toByteArray(new File("target/guides/paraty.zip"));
    // Half of the archive is written where the download is stored, as a stopped download would
    // leave it.
    File partial = LocationStoreInstaller.getGuideDownloadFile(context, "paraty");
    Files.write(Arrays.copyOf(archive, archive.length / 2), partial);
    GuideDownloadService.get(context).download("paraty");
    idle();
    // The guide installs and its manifest loads only if the rest appended to the partial file
    // completes a valid archive.
    assertTrue(GuideDownloadService.get(context).isInstalled("paraty"));
    assertEquals("Paraty", LocationStoreInstaller.loadManifest(context, "paraty").getName());
    // The partial download file is gone once the guide is installed.
    assertFalse(partial.exists());
  }

  @Test
  public void refusesADownloadWithoutSpace() {
    // 2.7 times the archive is needed; one 4 KiB block is free.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 1, 1);
    GuideDownloadActivity guide = Robolectric.buildActivity(GuideDownloadActivity.class,
        new Intent(context, GuideDownloadActivity.class).putExtra("guide", "paraty")).setup().get();
    guide.findViewById(R.id.download).performClick();
    confirm();
    // The dialog reports the shortfall in megabytes to one decimal place.
    assertEquals("0.1 MB more free space is needed to download this guide.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // A refused download leaves nothing queued and no manifest behind.
    assertFalse(GuideDownloadService.get(context).isBeingDownloadedOrWillBe("paraty"));
    assertNull(LocationStoreInstaller.loadManifest(context, "paraty"));
  }

  /** The services are one per process; each test starts with new ones for its own files. */
  private static void resetSingletons() throws Exception {
    // Each class must declare a static field named singleton, or getDeclaredField throws and setUp
    // fails.
    for (Class<?> service : Arrays.asList(GuideDownloadService.class, CurrencyService.class, Analytics.class)) {
      java.lang.reflect.Field singleton = service.getDeclaredField("singleton");
      singleton.setAccessible(true);
      singleton.set(null, null);
    }
  }

  /** Each custom variable's name with the slot that the analytics log gave it last. */
  private static Map<String, String> analyticsSlots() {
    Map<String, String> slots = new HashMap<String, String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Valvovio")) {
      // lookingAt requires the pattern at the start of the message; a later entry for the same
      // name overwrites its slot.
      Matcher var = Pattern.compile("analytics: var (\\d+) (\\w+)=").matcher(item.msg);
      if (var.lookingAt()) {
        slots.put(var.group(2), var.group(1));
      }
    }
    return slots;
  }

  private void index(String csv) throws IOException {
    // Writes the index into the app's home directory, where the service reads its cached copy.
    Files.write(csv, new File(LocationStoreInstaller.getHomeDirectory(context), "index.csv"), Charsets.UTF_8);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void confirm() {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  private static void search(GuideListActivity list, String query) {
    ((EditText) list.findViewById(R.id.searchText)).setText(query);
    idle();
  }

  /** Each group's title, then its guides' names ("" for the placeholder of an empty group). */
  private static List<String> rows(GuideListActivity list) {
    ExpandableListView view = (ExpandableListView) list.findViewById(R.id.guides_list);
    ExpandableListAdapter adapter = view.getExpandableListAdapter();
    List<String> rows = new java.util.ArrayList<String>();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      rows.add(((TextView) adapter.getGroupView(g, true, null, view)).getText().toString());
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        View child = adapter.getChildView(g, c, false, null, view);
        // A null child is an empty group's placeholder and is recorded as an empty string.
        rows.add(adapter.getChild(g, c) == null ? ""
            : ((TextView) child.findViewById(R.id.name)).getText().toString());
      }
    }
    return rows;
  }

  private static void click(GuideListActivity list, int group, int child) {
    ExpandableListView view = (ExpandableListView) list.findViewById(R.id.guides_list);
    // Turns the group and child indices into the flat position the list view clicks, where group
    // rows and expanded children each take a position.
    int position = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    view.performItemClick(null, position, 0);
  }

  /**
   * Collects text depth first, in layout order, from every TextView under the view.
   */
  private static List<String> texts(View view) {
    List<String> texts = new java.util.ArrayList<String>();
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }
}
