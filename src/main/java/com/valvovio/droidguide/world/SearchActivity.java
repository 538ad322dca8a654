/*
 * Runs the intent's search query through LocationStore once in onCreate and shows the results in a
 * list whose rows are a text view with the result's icon on the left. The result list is kept in a
 * field so that a tap can map its position back to the result's url for UrlDispatcher. The store
 * lives as long as the activity and is closed in onDestroy.
 */
package com.valvovio.droidguide.world;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedListActivity;
import com.google.common.io.Closeables;

import java.util.List;

/**
 * The guide's searchable activity: lists the places, tours and locations whose text holds the
 * query, best match first, and opens the one tapped.
 */
public class SearchActivity extends TrackedListActivity {
  private LocationStore locationStore;
  /**
   * The same list the adapter shows, so positions in onListItemClick index it directly.
   */
  private List<LocationStore.SearchResult> results;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search);
    locationStore = new LocationStore(this);

    // A query that finds nothing leaves the list empty, and ListActivity shows the empty text.
    results = locationStore.search(getIntent().getStringExtra(SearchManager.QUERY), -1);
    setListAdapter(new ArrayAdapter<LocationStore.SearchResult>(this, R.layout.search_result_item, results) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row layout, which must be a bare TextView for this
        // cast; the text it sets is then replaced by the name.
        TextView row = (TextView) super.getView(position, convertView, parent);
        LocationStore.SearchResult result = getItem(position);
        // Icon on the left and nothing elsewhere, set on every bind so a recycled row never keeps
        // another result's icon.
        row.setCompoundDrawablesWithIntrinsicBounds(result.icon, 0, 0, 0);
        row.setText(result.name);
        return row;
      }
    });
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    UrlDispatcher.dispatch(this, results.get(position).url);
  }

  @Override
  protected void onDestroy() {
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
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }
}
