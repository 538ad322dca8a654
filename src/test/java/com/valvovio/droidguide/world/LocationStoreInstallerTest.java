/*
 * Checks when the bundled guide database is unpacked into the guide directory and what the
 * launcher shows when unpacking cannot finish. The fields work out the guide directory, its
 * timestamp file and its database file once per test, so the assertions read the same paths the
 * installer writes. shouldUnchunkDatabase is the decision under test. It is true before the first
 * launch and false after it. It is true again once the stored timestamp no longer matches the
 * bundle's.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.facebook.android.R;
import com.valvovio.droidguide.Start;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationStoreInstallerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final File guideDir = LocationStoreInstaller.getGuideDir(context, null);
  private final File timestamp = new File(guideDir, LocationStore.TIMESTAMP_FILENAME);
  private final File database = LocationStoreInstaller.getDatabaseFile(guideDir);

  @Before
  public void pointAtThisMachine() {
    // The home screen asks for challenges and weather: a closed port of this machine answers.
    System.setProperty("droidguide.server", "http://127.0.0.1:9");
  }

  @After
  public void clearServer() {
    // Clearing the property keeps the loopback address from carrying into later tests that read
    // it.
    System.clearProperty("droidguide.server");
  }

  @Test
  public void unchunksOnFirstStartAndWhenTheBundleChanges() throws Exception {
    // A fresh Robolectric application has nothing unpacked yet, so the installer must ask to
    // unpack.
    assertTrue(LocationStoreInstaller.shouldUnchunkDatabase(context));
    // Launching from the launcher intent unpacks the database and lands on RootLocationActivity,
    // which writes the bundle's timestamp.
    assertEquals(RootLocationActivity.class, Start.launch(Start.launcherIntent()).getClass());
    assertFalse(LocationStoreInstaller.shouldUnchunkDatabase(context));
    // Keeps the timestamp the first launch wrote, so the second launch can be checked to restore
    // exactly this value.
    String bundled = Files.toString(timestamp, Charsets.UTF_8);

    // An app update brings a bundle with another timestamp: the old database is replaced.
    Files.write("1", timestamp, Charsets.UTF_8);
    // A database file with junk contents shows whether the relaunch overwrites the file rather
    // than keeping what is there.
    Files.write("not a database", database, Charsets.UTF_8);
    assertTrue(LocationStoreInstaller.shouldUnchunkDatabase(context));
    assertEquals(RootLocationActivity.class, Start.launch(Start.launcherIntent()).getClass());
    // After the relaunch the timestamp equals the bundle's again and the junk text is gone.
    assertEquals(bundled, Files.toString(timestamp, Charsets.UTF_8));
    assertNotEquals("not a database", Files.toString(database, Charsets.UTF_8));
  }

  @Test
  public void outOfSpaceShowsNotEnoughFreeSpace() throws Exception {
    // Every write to /dev/full fails with the device's "No space left on device".
    guideDir.mkdirs();
    // The link needs the guide directory to exist, hence mkdirs first, and the test needs a system
    // that has /dev/full and allows symbolic links.
    java.nio.file.Files.createSymbolicLink(database.toPath(), Paths.get("/dev/full"));

    Activity splash = Start.launch(Start.launcherIntent());
    // The failed unpack keeps the launch on SplashActivity instead of moving on to
    // RootLocationActivity.
    assertEquals(SplashActivity.class, splash.getClass());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(context.getString(R.string.not_enough_free_space),
        shadowOf(dialog).getMessage().toString());
    // The failed unpack leaves no timestamp behind, the same state as before a first start.
    assertFalse(timestamp.exists());
  }
}
