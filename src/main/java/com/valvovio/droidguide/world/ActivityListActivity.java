/*
 * Lists one location's activities for the group named by the "activityGroup" extra:
 * "eatdrinksleep" or, for any other value, see/do. It can also add a synthetic tours row. Rows go
 * into a MatrixCursor with _id, icon and name columns; the adapter binds the name and draws the
 * icon by hand. A click routes either to the tour list or to ActivityActivity, based on the row's
 * _id. The LocationStore opened in onCreate is closed in onDestroy.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedListActivity;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.google.common.io.Closeables;

import java.util.Collection;
import java.util.List;

public class ActivityListActivity extends TrackedListActivity {

  /**
   * Only the name column is bound automatically; the icon is applied in bindView.
   */
  private static final String[] FROM_COLUMNS = new String[] { "name" };

  private static final int[] TO_IDS = { R.id.name };

  private LocationSnippet location;

  private LocationStore locationStore;

  /**
   * Held as a field because onListItemClick reads the clicked row back from it by position.
   */
  private MatrixCursor cursor;
  /**
   * Id of the location's activity that is flagged as the tours activity, or null if there is none;
   * clicks on it go to the tour list.
   */
  private String toursActivityId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activities_list);

    locationStore = new LocationStore(this);

    TextView header = (TextView) findViewById(R.id.activitiesListHeader);

    String locId = getIntent().getStringExtra("location");
    location = locationStore.getSlimLocation(locId);
    Collection<String> activityNames;
    // This extra is required: if it is missing, equals is called on null and throws.
    if (getIntent().getStringExtra("activityGroup").equals("eatdrinksleep")) {
      activityNames = locationStore.getEatDrinkSleepActivities(locId);
    } else {
      activityNames = locationStore.getSeeDoActivities(locId);
    }

    boolean toursOption = getIntent().getBooleanExtra("tours", false);
    // -1 marks a missing extra; the screen refuses to start without a title.
    int title = getIntent().getIntExtra("title", -1);
    if (title == -1) {
      throw new RuntimeException("Title is missing");
    }
    // The title is a string resource used as a format, with the location name as its argument.
    header.setText(getString(title, location.getName()));

    List<ActivityData> activities = locationStore.getActivitiesForLocation(location.getId());

    // A cursor adapter needs a column named "_id"; here it holds the activity id, or null for the
    // synthetic tours row.
    cursor = new MatrixCursor(new String[] { "_id", "icon", "name" });

    // First determine which of the activities is
    // actually the tours activity
    this.toursActivityId = null;
    // This scan runs first because its result decides whether a synthetic tours row is added at
    // all. It stops at the first flagged activity.
    for (ActivityData activity : activities) {
      if (activity.isToursActivity()) {
        this.toursActivityId = activity.getId();

        // If any activity is a tours activity then we don't add
        // a tours option.
        toursOption = false;
        break;
      }
    }

    boolean toursShown = false;
    // Only activities whose name is in the group's collection are added, in the order the store
    // returned them.
    for (ActivityData activity : activities) {
      if (activityNames.contains(activity.getName())) {

        // Add the activity
        cursor.addRow(new Object[] { activity.getId(), activity.getIcon(), activity.getName() });

        // If there was a tours option on this summary page and this
        // is the fourth item to add we show the tours item at this
        // point
        if (toursOption && cursor.getCount() == 4) {
          // For example, with the option on and six matching activities, the tours row becomes the
          // fifth row. Because count then becomes 5, the check cannot fire again. toursShown is
          // set even when showTours adds nothing, which skips the trailing call.
          showTours();
          toursShown = true;
        }
      }
    }

    // If we wanted to show a tours option but didn't display it earlier
    // at the fourth item, we show it now.
    if (toursOption && !toursShown) {
      // This covers groups with fewer than four matches; for example, with two activities, tours
      // is appended as the third row.
      showTours();
    }

    SimpleCursorAdapter adapter =
        new SimpleCursorAdapter(this, R.layout.activity_item, cursor, FROM_COLUMNS, TO_IDS) {
          @Override
          public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // The icon column holds a drawable resource id, looked up by column name on every
            // bind.
            int icon = cursor.getInt(cursor.getColumnIndexOrThrow("icon"));
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            ((TextView) view).setCompoundDrawablePadding(10);
          }
        };
    setListAdapter(adapter);
  }

  private void showTours() {
    // The synthetic row is added only if the location has tours; its null _id is what identifies
    // it on click.
    if (locationStore.hasTours(location)) {
      cursor.addRow(new Object[] { null, R.drawable.ic_tour, getString(R.string.tours) });
    }
  }

  @Override
  protected void onDestroy() {
    Closeables.closeQuietly(locationStore);
    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // The list position is used directly as the cursor row index.
    cursor.moveToPosition(position);
    String activityId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

    // Both the synthetic row and the location's own tours activity open the tour list for the
    // location.
    if (activityId == null || activityId.equals(this.toursActivityId)) {
      Intent intent = new Intent(this, TourListActivity.class);
      intent.putExtra("guide", LocationStore.getGuideFromActivity(this));
      intent.putExtra("location", location.getId());
      startActivity(intent);
    } else {
      // Here the guide comes from locationStore.getGuide(), not from this activity's intent.
      startActivity(
          new Intent(this, ActivityActivity.class)
              .putExtra("guide", locationStore.getGuide())
              .putExtra("activity", activityId)
              .putExtra("location", location.getId())
      );
    }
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
}
