/*
 * Lists tours in a cursor-backed ListView, sorted by score or price, for either an activity (when
 * the "activity" extra is present) or a location. onCreate reads the extras, wires the sort
 * toolbar and builds the first list. Each sort change runs refreshList again, which closes the old
 * cursor and installs a new cursor and adapter. Tapping a row opens TourActivity with that row's
 * _id.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedListActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.IOException;

/**
 * Shows tours for a location.
 */
public class TourListActivity extends TrackedListActivity {

  /**
   * FROM_COLUMNS and TO_VIEW_IDS pair up by index: _id goes to the image view, so
   * ImageCursorAdapter.setViewImage receives the tour id as its image key; name and price_text go
   * to their text views.
   */
  private static final String[] FROM_COLUMNS = new String[]{
      "_id",
      "name",
      "price_text"
  };

  private static final int[] TO_VIEW_IDS = new int[]{
      R.id.image,
      R.id.name,
      R.id.price
  };

  private LocationStore locationStore;
  private LocationSnippet location;
  private String activityId;
  private boolean brief;
  private Cursor cursor;
  /**
   * createCursor dereferences sort, so it must hold a value whenever refreshList runs with a
   * non-null location.
   */
  private Sort sort;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tour_list);
    locationStore = new LocationStore(this);
    String locId = getIntent().getStringExtra("location");
    location = locationStore.getSlimLocation(locId);
    activityId = getIntent().getStringExtra("activity");
    brief = getIntent().getBooleanExtra("brief", false);
    // In brief mode the header is hidden; it is still filled in below.
    findViewById(R.id.tourListHeader).setVisibility(brief ? View.GONE : View.VISIBLE);

    SortToolbar sortToolbar = (SortToolbar) findViewById(R.id.sortToolbar);
    sortToolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
      @Override
      public void onSortSelected(int viewId) {
        // Maps the clicked button id back to a Sort by scanning all values. An id that matches no
        // constant leaves the sort unchanged and triggers no refresh.
        for (Sort s : Sort.values()) {
          if (s.getViewId() == viewId) {
            setSort(s);
            break;
          }
        }
      }
    });
    sortToolbar.setSelectedButton(Sort.SCORE.getViewId());

    TextView header = (TextView) findViewById(R.id.tourListHeader);
    header.setText(getString(R.string.tour_list_header, location.getName()));
    refreshList();
  }

  private void setSort(Sort sort) {
    this.sort = sort;

    refreshList();
  }

  @Override
  protected void onDestroy() {
    Closeables.closeQuietly(locationStore);
    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // A list position equals the cursor row because the adapter is built on this same cursor.
    cursor.moveToPosition(position);
    String tourId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
    // The guide is passed along so that TourActivity reads from the same guide's data.
    startActivity(new Intent(this, TourActivity.class).putExtra("tour", tourId).putExtra("guide", LocationStore.getGuideFromActivity(this)));
  }

  private void refreshList() {
    // The previous cursor is closed and released from activity management before it is replaced,
    // so each refresh leaves only one open cursor.
    if (cursor != null) {
      cursor.close();
      stopManagingCursor(cursor);
    }
    // With no location, no cursor or adapter is set and the list keeps whatever it showed before.
    if (location != null) {
      cursor = createCursor();
      startManagingCursor(cursor);

      // The sort toolbar appears only when there are at least three tours; with two tours, for
      // example, it is hidden because sorting adds little.
      boolean sortToolbarVisible = (cursor.getCount() >= 3);
      findViewById(R.id.sortToolbar).setVisibility(sortToolbarVisible ? View.VISIBLE : View.GONE);

      ImageCursorAdapter adapter = new ImageCursorAdapter(
          this,
          R.layout.tour_item,
          cursor,
          FROM_COLUMNS,
          TO_VIEW_IDS);
      setListAdapter(adapter);
    }
  }

  private Cursor createCursor() {
    // activityId takes precedence: when it is present, the location is not used to pick tours.
    return activityId != null ? locationStore.getToursForActivityCursor(activityId, sort.getOrderBy(), null) :
        locationStore.getToursCursor(location, sort.getOrderBy(), null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * Loads images for each tour.
   */
  class ImageCursorAdapter extends SimpleCursorAdapter {

    public ImageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);
    }

    /**
     * The value is the row's _id. A null or empty value, or a load failure (which is logged),
     * leaves the drawable null, so a recycled row never keeps a previous tour's image.
     */
    @Override
    public void setViewImage(ImageView view, String value) {
      Drawable image = null;
      if (!Strings.isNullOrEmpty(value)) {
        try {
          image = locationStore.loadImage(value);
        } catch (IOException e) {
          Log.w("GuideApp", "Could not open tour image", e);
        }
      }
      view.setImageDrawable(image);
    }
  }

  /**
   * enum to define the sorting options.
   */
  enum Sort {
    SCORE {
      @Override
      String getOrderBy() {
        return "score DESC";
      }

      @Override
      int getViewId() {
        return R.id.score_sort;
      }
    }, PRICE {
      @Override
      String getOrderBy() {
        return "price ASC";
      }

      @Override
      int getViewId() {
        return R.id.price_sort;
      }
    };

    abstract String getOrderBy();

    abstract int getViewId();
  }
}
