/*
 * Shows one activity of a location. It reads the "location" and "activity" extras and looks the
 * activity up in a LocationStore that is opened in onCreate and closed in onDestroy. It then fills
 * the header and builds up to three tabs (description, places, tours), each hosting a child screen
 * started with the same guide, location and activity extras. A map button is shown only when the
 * activity has places, and it opens the map with those ids. The options menu is handled by
 * MenuUtil.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedTabActivity;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.map.MapActivity;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

public class ActivityActivity extends TrackedTabActivity {
  /**
   * Kept as fields so the map button's click listener can read the ids after onCreate returns.
   */
  private String activityId;
  private LocationStore locationStore;
  private String locationId;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Every lookup below needs this store, so it must be created first; this screen owns it and
    // closes it in onDestroy.
    locationStore = new LocationStore(this);

    setContentView(R.layout.activity);

    locationId = getIntent().getStringExtra("location");
    activityId = getIntent().getStringExtra("activity");
    final ActivityData activity = locationStore.getActivity(activityId);

    TextView name = (TextView) findViewById(R.id.header);
    name.setText(activity.getName());
    // The activity's icon goes to the left of the header; the zeros mean no drawable on the top,
    // right or bottom.
    name.setCompoundDrawablesWithIntrinsicBounds(activity.getIcon(), 0, 0, 0);

    // Make the map button visible if there
    // are any places for this activity
    boolean atLeastOnePoi = locationStore.hasPoisForActivity(activity.getId());
    View mapButton = findViewById(R.id.map);
    if (atLeastOnePoi) {
      mapButton.setVisibility(View.VISIBLE);
      // The listener reads locationId and activityId when it is clicked, so the map gets the same
      // ids this screen was started with.
      mapButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent =
              new Intent(ActivityActivity.this, MapActivity.class)
                  .putExtra("guide", LocationStore.getGuideFromActivity(ActivityActivity.this))
                  .putExtra("location", locationId)
                  .putExtra("activity", activityId)
                  .putExtra("mode", "poi");
          startActivity(intent);
        }
      });

    } else {
      // GONE rather than INVISIBLE, so the hidden button takes no layout space.
      mapButton.setVisibility(View.GONE);
    }

    // The tabs must be added before the widget is inspected, because its child count is the number
    // of tabs createTabs added.
    createTabs(activity, locationId);
    TabWidget tabWidget = getTabHost().getTabWidget();
    // With a single tab, hide the tab bar.
    if (tabWidget.getChildCount() == 1) {
      tabWidget.setVisibility(View.GONE);
    }
    // Every tab view gets the bg_tab background, replacing the default tab look.
    for (int i = 0; i < tabWidget.getChildCount(); i++) {
      View tab = tabWidget.getChildTabViewAt(i);
      tab.setBackgroundResource(R.drawable.bg_tab);
    }
    getTabHost().setCurrentTab(0);
  }

  /**
   * Tabs are added in a fixed order (description, places, tours), and each is added only when its
   * data exists, so tab 0 is the first one available. For example, an activity with no description
   * but with places gets places as tab 0; if it has no tours either, that single tab leaves the
   * bar hidden.
   */
  private void createTabs(ActivityData activity, String locationId) {
    String text = activity.getDescription();
    // A null or empty description adds no text tab.
    if (!Strings.isNullOrEmpty(text)) {
      Intent intent =
          new Intent(this, ActivityTextActivity.class)
              .putExtra("guide", LocationStore.getGuideFromActivity(this))
              .putExtra("location", locationId)
              .putExtra("activity", activity.getId());
      
      TabHost.TabSpec spec = getTabHost().newTabSpec("text")
          .setIndicator(getResources().getString(R.string.description), getResources().getDrawable(R.drawable.bg))
          .setContent(intent);
      getTabHost().addTab(spec);
    }

    // This is the same check that shows the map button, so the places tab and the map button
    // always appear together.
    if (locationStore.hasPoisForActivity(activity.getId())) {
      Intent intent =
        new Intent(this, ActivityPlaceListActivity.class)
          .putExtra("guide", LocationStore.getGuideFromActivity(this))
          .putExtra("location", locationId)
          .putExtra("activity", activity.getId());
      
      TabHost.TabSpec spec = getTabHost().newTabSpec("places")
          .setIndicator(getString(R.string.places), getResources().getDrawable(activity.getIcon()))
          .setContent(intent);
      getTabHost().addTab(spec);
    }
    
    if (locationStore.hasToursForActivity(activity.getId())) {
      // Unlike the other tabs, the tour list also gets "brief" set to true.
      Intent intent =
          new Intent(this, TourListActivity.class)
              .putExtra("guide", LocationStore.getGuideFromActivity(this))
              .putExtra("location", locationId)
              .putExtra("activity", activity.getId())
              .putExtra("brief", true);
      
      // The indicator label is the literal "Tours" rather than a string resource.
      TabHost.TabSpec spec = getTabHost().newTabSpec("tours")
          .setIndicator("Tours", getResources().getDrawable(R.drawable.ic_tour))
          .setContent(intent);
      getTabHost().addTab(spec);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // MenuUtil gets the first chance to handle the item; if it returns false, the default handling
    // runs.
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    // Closes the store opened in onCreate; closeQuietly swallows any IOException from closing.
    Closeables.closeQuietly(locationStore);
    super.onDestroy();
  }
}
