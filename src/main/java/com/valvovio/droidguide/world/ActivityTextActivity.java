/*
 * Opens a LocationStore for the screen's lifetime and looks up the activity named by the
 * "activity" extra. Its description is rendered in an InternalWebView, wrapped in
 * WebViewActivity's HEADER and FOOTER. The store is closed in onDestroy, and the options menu is
 * the shared one from MenuUtil.
 */
package com.valvovio.droidguide.world;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.android.R;
import com.google.common.io.Closeables;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.ActivityData;

/**
 * The description tab of ActivityActivity: the activity's HTML text.
 */
public class ActivityTextActivity extends TrackedActivity {
  private LocationStore locationStore;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_text);
    locationStore = new LocationStore(this);
    // The "activity" extra has to name an activity of this guide; the result is used directly
    // below.
    ActivityData activity = locationStore.getActivity(getIntent().getStringExtra("activity"));
    InternalWebView content = (InternalWebView) findViewById(R.id.content);
    // As on a place's screen, the base URL sits in android_asset, so the description's links
    // reach UrlDispatcher and the styles load.
    content.loadDataWithBaseURL("file:///android_asset/" + activity.getId() + ".html",
        WebViewActivity.HEADER + activity.getDescription() + WebViewActivity.FOOTER,
        "text/html", "UTF-8", "");
  }

  @Override
  protected void onDestroy() {
    // closeQuietly swallows a close failure, so onDestroy always reaches super.
    Closeables.closeQuietly(locationStore);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items the shared menu does not handle fall through to the platform's default handling.
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }
}
