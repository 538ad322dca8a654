/*
 * Follows the app from its launcher intent to the first screen that stays up under Robolectric,
 * then reports and draws it. launch opens each started activity in turn through open, driving the
 * main looper and watching the AsyncTask pool until nothing has changed for QUIET_MS. visibleTexts
 * and writePng lay out the same decor view at the screen's size before reading or drawing it. The
 * helpers are public and static, so other tests can reuse launch and visibleTexts.
 */
package com.valvovio.droidguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvovio.droidguide.world.RootLocationActivity;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): under Robolectric, launches the app with the launcher intent, lets its work
 * finish, follows the activities that it starts to the screen that stays, prints that screen
 * (activity, visible texts) and draws it into target/start.png. Run as a test, it also checks that
 * the start reaches the guide's home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /**
   * How long nothing may change, with the main thread and background tasks idle, before launch
   * takes the current screen as the one that stays.
   */
  private static final long QUIET_MS = 500;
  /**
   * Upper bound on the whole launch; when it passes, launch returns whatever activity is current.
   */
  private static final long TIMEOUT_MS = 60000;

  @Test
  public void start() throws Exception {
    Activity screen = launch(launcherIntent());
    List<String> texts = visibleTexts(screen);
    System.out.println("Screen: " + screen.getClass().getName());
    for (String text : texts) {
      System.out.println("  " + text);
    }
    File png = new File("target/start.png");
    writePng(screen, png);
    System.out.println("Picture: " + png.getAbsolutePath());

    assertEquals(RootLocationActivity.class, screen.getClass());
    assertTrue(texts.toString(), texts.contains("RIO DE JANEIRO"));
    assertTrue(texts.toString(), texts.size() > 2);
  }

  public static Intent launcherIntent() {
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull("No launcher activity", intent);
    return intent;
  }

  /**
   * Opens the intent's activity and each one that it starts in turn, until one stays: it is not
   * finishing, and the main thread and the background tasks have been idle for a while.
   */
  public static Activity launch(Intent intent) throws Exception {
    ActivityController<? extends Activity> controller = open(intent);
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < deadline) {
      // Runs all posted main-thread work, which can start new activities or tasks.
      shadowOf(Looper.getMainLooper()).idle();
      // Each activity the app started is taken in turn; an intent without a component is ignored.
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        ActivityController<? extends Activity> previous = controller;
        controller = open(next);
        // The previous screen is paused and stopped after the next one opens, the order on a
        // device; it is destroyed only when it called finish.
        previous.pause().stop();
        if (previous.get().isFinishing()) {
          previous.destroy();
        }
        quietSince = System.currentTimeMillis();
      } else if (controller.get().isFinishing() || !backgroundIdle()) {
        quietSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
        return controller.get();
      }
      // The short sleep gives background threads time to progress between polls.
      Thread.sleep(20);
    }
    return controller.get();
  }

  private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    controller.create();
    // An activity that finishes in onCreate goes no further, as on a device.
    if (!controller.get().isFinishing()) {
      // The rest of the lifecycle runs up to visible, so the views are attached and can be laid
      // out.
      controller.start().postCreate(null).resume().visible();
    }
    return controller;
  }

  private static boolean backgroundIdle() {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    // Idle means no running worker and nothing queued; the cast relies on
    // AsyncTask.THREAD_POOL_EXECUTOR being a ThreadPoolExecutor.
    return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
  }

  /** The texts of the shown text views, from the top, laid out at the screen's size. */
  public static List<String> visibleTexts(Activity activity) {
    View root = layout(activity);
    List<String> texts = Lists.newArrayList();
    addTexts(root, texts);
    return texts;
  }

  private static View layout(Activity activity) {
    View root = activity.getWindow().getDecorView();
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // Exact specs force the decor view to the full screen size, so the layout matches a device
    // with these metrics.
    root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    return root;
  }

  private static void addTexts(View view, List<String> texts) {
    // A hidden or gone view hides its whole subtree, so its children are not visited.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Depth-first in child order, so texts come out from the top for stacked layouts; empty texts
    // are skipped.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        addTexts(group.getChildAt(i), texts);
      }
    }
  }

  private static void writePng(Activity activity, File file) throws Exception {
    View root = layout(activity);
    // The bitmap takes the laid-out size, which is the screen size set by layout.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Creates target when it is missing, so the first run doesn't fail on a missing directory.
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } finally {
      out.close();
    }
  }
}
