/*
 * Shows one tour. It reads the tour's row from LocationStore using the "tour" extra of the current
 * intent, fills in the name, image and HTML description, and opens the tour's booking URL in an
 * external viewer when the book button is clicked. onCreate wires the views and then calls reload.
 * onNewIntent swaps in the new intent before reloading, so one instance can switch between tours.
 * locationStore is opened in onCreate and closed in onDestroy.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.TrackedActivity;
import com.google.common.io.Closeables;

import java.io.IOException;

public class TourActivity extends TrackedActivity {
  /**
   * HEADER and FOOTER wrap the stored description into a full page. Its stylesheet and scripts are
   * relative paths, resolved against the base URL that loadTour passes to the web view.
   */
  private static final String HEADER = "<html><head>\n" +
      "<link rel=\"stylesheet\" type=\"text/css\" href=\"base.css\">\n" +
      "<script type=\"text/javascript\" src=\"jquery.js\"></script> \n" +
      "<script type=\"text/javascript\" src=\"place.js\"></script> \n" +
      "</head><body>";
  private static final String FOOTER = "</body></html>";

  private InternalWebView tourContent;
  private FrameLayout tourImageLayout;
  private ImageView tourImage;
  private TextView tourName;
  private LocationStore locationStore;
  /**
   * tourUrl and tourId are rewritten by each reload and read later by the book button listener, so
   * a click always acts on the tour loaded last.
   */
  private String tourUrl;
  private String tourId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    locationStore = new LocationStore(this);
    setContentView(R.layout.tour);

    tourName = (TextView) findViewById(R.id.tourName);
    tourImage = (ImageView) findViewById(R.id.tourImage);
    tourImageLayout = (FrameLayout) findViewById(R.id.tourImageLayout);

    tourContent = (InternalWebView) findViewById(R.id.tourContent);

    findViewById(R.id.bookButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The event is tracked and the viewer launched only when the connectivity check passes;
        // otherwise the click does nothing here.
        if (Network.checkInternetConnectivity(TourActivity.this)) {
          trackEvent("Tour", "start_book", tourId, 0);
          Uri url = Uri.parse(tourUrl);
          startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
      }
    });

    reload();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent must run before reload because reload reads getIntent(); without it the previous
    // tour would be shown again.
    setIntent(intent);
    reload();
  }

  private void reload() {
    // The intent must carry a "tour" string extra; reload has no fallback when the extras or the
    // id are missing.
    tourId = getIntent().getExtras().getString("tour");
    Cursor tour = locationStore.getSingleTourCursor(tourId);
    // The cursor is closed in the finally block even if loadTour throws, so loadTour must read
    // every column it needs before returning.
    try {
      tourUrl = tour.getString(tour.getColumnIndexOrThrow("url"));
      loadTour(tour);
    } finally {
      tour.close();
    }
  }

  private void loadTour(Cursor tour) {
    // Show all the info.
    tourName.setText(tour.getString(tour.getColumnIndexOrThrow("name")));
    // When the image loads, the frame gets a fixed 200dp height; when loading throws, the image is
    // cleared and the frame shrinks to wrap its content, so no empty box is left.
    try {
      tourImage.setImageDrawable(locationStore.loadImage(tourId));
      tourImageLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, dp(200)));
    } catch (IOException e) {
      tourImage.setImageDrawable(null);
      tourImageLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }
    tourContent.loadDataWithBaseURL(
        "file:///android_asset/" + tourId + ".html",
        HEADER + tour.getString(tour.getColumnIndexOrThrow("description")) + FOOTER,
        "text/html",
        "UTF-8",
        "");
  }

  /**
   * Converts dp to pixels by multiplying by screen density and truncating; for example, 200 at
   * density 0.75 gives 150, and 200 at 1.5 gives 300.
   */
  private int dp(int dp) {
    float scale = getResources().getDisplayMetrics().density;
    return (int) (dp * scale);
  }

  @Override
  protected void onDestroy() {
    // Closing errors are swallowed so that teardown always reaches super.onDestroy.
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
    // MenuUtil gets the first chance at the item, and the superclass handles it only when MenuUtil
    // reports it unhandled.
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }
}
