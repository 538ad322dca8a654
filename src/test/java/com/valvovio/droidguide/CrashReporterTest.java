/*
 * Checks that once Analytics starts a session, an uncaught exception offers a share intent
 * carrying a crash report and is then passed on to the handler that was installed before. The test
 * installs a recording default handler, clears the Analytics singleton so a fresh instance
 * installs the reporter over it, fires a crash by hand and inspects the started activity. The
 * finally block puts the original handler back for later tests.
 */
package com.valvovio.droidguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvovio.droidguide.world.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
  @Test
  public void aCrashOffersItsReportThenReachesThePreviousHandler() throws Exception {
    final List<Throwable> handedOn = new ArrayList<Throwable>();
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    // Installed before Analytics starts, so the reporter finds it as the previous handler to hand
    // crashes on to.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread thread, Throwable e) {
        handedOn.add(e);
      }
    });
    try {
      // Analytics installs the reporter when it starts a session; earlier tests may have left one.
      Field singleton = Analytics.class.getDeclaredField("singleton");
      singleton.setAccessible(true);
      // Nulling the static field makes getInstance build a new Analytics for this activity.
      singleton.set(null, null);
      Activity screen =
          Robolectric.buildActivity(Activity.class, new Intent().putExtra("location", "ipanema")).get();
      Analytics.getInstance(screen).onActivityCreate(screen);

      RuntimeException crash = new RuntimeException("boom");
      // Calls the handler directly instead of crashing a thread, so the test stays on one thread
      // and sees the result at once.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

      Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      // The started intent is a chooser wrapping the SEND intent in EXTRA_INTENT.
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      String report = send.getStringExtra(Intent.EXTRA_TEXT);
      // The report must hold both the exception message and the activity's "location" extra.
      assertTrue(report, report.contains("boom") && report.contains("ipanema"));
      // Exactly one hand-on, of the same exception object.
      assertEquals(Arrays.asList(crash), handedOn);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }
}
