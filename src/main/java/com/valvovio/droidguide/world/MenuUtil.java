/*
 * Inflates the shared menu resource and handles its four items. Screens call addDefaultMenuItems
 * from onCreateOptionsMenu and try processMenu first in onOptionsItemSelected. The home and about
 * items both work from the guide id that LocationStore.getGuideFromActivity reads from the current
 * activity.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.android.R;
import com.valvovio.droidguide.Feedback;

/**
 * The options menu that every screen shares: home, search, send feedback and about.
 */
public class MenuUtil {

  public static void addDefaultMenuItems(Activity activity, Menu menu) {
    activity.getMenuInflater().inflate(R.menu.menu, menu);
  }

  /**
   * Returns false for items that are not the shared menu's, so the caller can handle them.
   */
  public static boolean processMenu(Activity activity, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.home_menu_item:
        // Back to the guide's home screen, dropping the screens opened above it; a home screen
        // that is still open is shown again as it was.
        Intent home = new Intent(activity, RootLocationActivity.class);
        home.putExtra("guide", LocationStore.getGuideFromActivity(activity));
        // CLEAR_TOP closes the screens above an open RootLocationActivity, and SINGLE_TOP hands
        // this intent to that activity instead of creating a new one.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(home);
        return true;
      case R.id.search_menu_item:
        activity.onSearchRequested();
        return true;
      case R.id.send_feedback_item:
        // The screen's simple class name goes into the mail text, for example
        // "Screen:ActivityTextActivity".
        Feedback.giveFeedback(activity, "Screen:" + activity.getClass().getSimpleName());
        return true;
      case R.id.about_item:
        // The guide's own page about its root location. A guide that is only offered for download
        // has no pages yet, so its screen shows the bundled guide's.
        String guide = LocationStore.getGuideFromActivity(activity);
        if (guide != null && !LocationStoreInstaller.isInstalled(activity, guide)) {
          guide = LocationStore.WORLD_GUIDE_ID;
        }
        // The store is opened only to read the root location's id, and it is closed in the finally
        // block even when interpret or startActivity throws.
        LocationStore locationStore = new LocationStore(activity, guide);
        try {
          activity.startActivity(UrlDispatcher.interpret(guide, activity,
              "/about/" + locationStore.getRootLocation().getId()));
        } finally {
          locationStore.close();
        }
        return true;
      default:
        return false;
    }
  }
}
