/*
 * Lists the HTML sections for one location, taken from the "location" extra or else the guide's
 * root, plus the phrasebooks when that location is the root. Each row is an AtAGlanceMenuItem,
 * which the inner adapter draws as a TextView with an icon and an arrow. Tapping a row loads that
 * page's contents from LocationStore and opens WebViewActivity with the contents wrapped in a full
 * HTML page. The LocationStore is opened in onCreate and closed in onDestroy.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedListActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class AtAGlanceActivity extends TrackedListActivity {
  private LocationStore locationStore;
  private LocationSnippet location;
  private String guide;

  /**
   * Filled once in onCreate; the adapter and the click listener both index this list by position,
   * so the rows follow its order.
   */
  private List<AtAGlanceMenuItem> menuItems = new ArrayList<AtAGlanceMenuItem>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    locationStore = new LocationStore(this);
    setContentView(R.layout.at_a_glance);

    String locationId = getIntent().getStringExtra("location");
    // Without a "location" extra the root location is used; either lookup returning null throws
    // and stops the activity.
    if (locationId != null) {
      location = locationStore.getSlimLocation(locationId);
      Preconditions.checkNotNull(location, "Missing location: " + locationId);
    } else {
      location = locationStore.getRootLocation();
      Preconditions.checkNotNull(location, "Guide doesn't have root location.");
    }
    // May be null; it is only passed on to WebViewActivity.
    guide = getIntent().getStringExtra("guide");

    setContentView(R.layout.at_a_glance);
    ListView menuListView = (ListView) findViewById(android.R.id.list);

    ((TextView) findViewById(R.id.atAGlanceHeader)).setText(location.getName() + " at a glance");

    for (LocationStore.HtmlPage section : locationStore.getAvailableHtmlPages("section", location.getId())) {
      String name = section.getName();
      menuItems.add(new AtAGlanceMenuItem(name, Icons.iconForSection(name), section.getId()));
    }

    // Phrasebooks are listed only at the root and are fetched with a null location id.
    if (location.isRoot()) {
      for (LocationStore.HtmlPage phrasebook : locationStore.getAvailableHtmlPages("phrasebook", null)) {
        menuItems.add(new AtAGlanceMenuItem(phrasebook.getName(), R.drawable.language, phrasebook.getId()));
      }
    }

    menuListView.setAdapter(new AtAGlanceListAdapter());
    menuListView.setFocusable(true);
    menuListView.setClickable(true);
    menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes menuItems directly because the adapter shows that list in the same
        // order.
        AtAGlanceMenuItem item = menuItems.get(i);
        item.onClick(adapterView);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes getIntent return the newest intent; the list built in onCreate is not rebuilt here.
    setIntent(intent);
  }

  @Override
  protected void onDestroy() {
    // The null check covers an onCreate that stopped before the store was created.
    if (locationStore != null) {
      locationStore.close();
    }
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

  private class AtAGlanceListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return menuItems.size();
    }

    @Override
    public Object getItem(int i) {
      return menuItems.get(i);
    }

    @Override
    public long getItemId(int i) {
      // Uses the item's hashCode; AtAGlanceMenuItem does not override it, so the id is
      // identity-based.
      return getItem(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      TextView v;
      // Styling is applied only to new views; recycled ones keep it, while icon and text are set
      // for every row.
      if (view == null) {
        v = new TextView(AtAGlanceActivity.this);
        v.setTextSize(20);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setPadding(10, 10, 10, 10);
        v.setCompoundDrawablePadding(10);
      } else {
        v = (TextView) view;
      }
      AtAGlanceMenuItem item = menuItems.get(i);
      v.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, R.drawable.link_arrow, 0);
      v.setText(item.caption);
      return v;
    }
  }

  private class AtAGlanceMenuItem {
    private final String caption;
    private final int icon;
    private final String id;

    public AtAGlanceMenuItem(String caption, int icon, String id) {
      this.caption = caption;
      this.icon = icon;
      this.id = id;
    }

    public void onClick(AdapterView<?> adapterView) {
      // Only the page id is kept in the item; the page itself is fetched on each click.
      LocationStore.HtmlPage page = locationStore.getHtmlPage(id);

      Intent intent = new Intent(AtAGlanceActivity.this, WebViewActivity.class);
      intent.putExtra("guide", guide);
      intent.putExtra("url", "file:///android_asset/html/" + id);
      // The "html" extra carries the whole page: a head linking base.css, jquery.js and place.js
      // from the app's assets, and the page contents inside the body.
      intent.putExtra("html",
          "<html><head>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n</head><body>"
          + page.getContents() + "</body></html>");
      intent.putExtra("caption", caption);
      intent.putExtra("icon", icon);

      startActivity(intent);
    }
  }
}
