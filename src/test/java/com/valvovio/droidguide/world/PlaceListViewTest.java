/*
 * Fills a PlaceListView with the bundled restaurants or with the locations around the root city,
 * then clicks its sort buttons and reads the rows back. Each button switches the view between a
 * flat ListView (score, name, price and distance order) and an ExpandableListView grouped by type
 * or by area. The helpers assert which of the two lists is visible before reading it. Rows and
 * group titles are read by asking the adapters for fresh views, so the checks do not depend on
 * what has been laid out on screen.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sort buttons of a place list and which of them it offers. */
@RunWith(RobolectricTestRunner.class)
public class PlaceListViewTest {
  private PlaceListView view;
  private LocationStore store;
  private LocationSnippet rio;

  @Before
  public void setUp() throws Exception {
    Activity activity = Robolectric.setupActivity(Activity.class);
    LocationStoreInstaller.unchunkBundledDatabase(activity);
    store = new LocationStore(activity, null);
    // getRootLocation gives the city that both lists are shown for, and the distances below are
    // measured from its centre.
    rio = store.getRootLocation();
    view = new PlaceListView(activity);
    // Attaching the view as content puts its toolbar buttons and lists inside a running activity.
    activity.setContentView(view);
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void restaurantsSortByEachButton() {
    List<Poi> restaurants = store.getPoisForActivity("5");
    view.showPois(rio, restaurants, store);
    // A list of places offers no location sort; the list of locations in the next test does.
    assertEquals(View.GONE, view.findViewById(R.id.location_sort).getVisibility());
    // Score first, highest first.
    assertEquals(Arrays.asList("Confeitaria Colombo", "Aprazível", "Churrascaria Palace", "Bar Urca",
        "Cervantes"), names());
    sort(R.id.alpha_sort);
    assertEquals(Arrays.asList("Aprazível", "Bar Urca", "Cervantes", "Churrascaria Palace",
        "Confeitaria Colombo"), names());
    // Equal prices in name order; the price joins the byline.
    sort(R.id.price_sort);
    assertEquals(Arrays.asList("Bar Urca", "Cervantes", "Confeitaria Colombo", "Aprazível",
        "Churrascaria Palace"), names());
    // Bar Urca is first in price order, and its byline shows its type with the price sign in
    // parentheses.
    assertEquals("Bar ($)", row(0, R.id.byline));
    // No position yet: distances from the city centre, nearest first.
    sort(R.id.distance_sort);
    // Sorting by distance with no known position shows this message above the list.
    assertEquals("Distance is from the city center.", ((TextView) view.findViewById(R.id.message)).getText());
    assertEquals(Arrays.asList("Confeitaria Colombo", "Aprazível", "Bar Urca", "Cervantes",
        "Churrascaria Palace"), names());
    // The third nearest, Bar Urca, is labelled 4 km from the centre.
    assertEquals("4 km", row(2, R.id.distance));
    sort(R.id.type_sort);
    // Type sort switches to the grouped list, with one group per type and titles in alphabetical
    // order.
    assertEquals(Arrays.asList("Bar", "Café", "Restaurant", "Snack bar", "Steakhouse"), groups());
    // Group titles are 12 sp at any density.
    ExpandableListView list = (ExpandableListView) view.findViewById(R.id.expandableList);
    // Units.sp converts 12 sp to pixels for this context, and the delta of 0 demands an exact
    // match.
    assertEquals(Units.sp(view.getContext(), 12),
        ((TextView) list.getExpandableListAdapter().getGroupView(0, true, null, list)).getTextSize(), 0);

    // A removed place takes its emptied group with it; removing it again changes nothing.
    for (Poi poi : restaurants) {
      if (poi.getName().equals("Bar Urca")) {
        // Bar Urca is the only place in the Bar group, so removing it empties that group.
        view.removePlace(poi);
        view.removePlace(poi);
      }
    }
    assertEquals(Arrays.asList("Café", "Restaurant", "Snack bar", "Steakhouse"), groups());
  }

  @Test
  public void locationsAroundTheCityGroupByArea() {
    List<LocationSnippet> around = store.getRelatedLocations(rio, 50);
    view.showRelatedLocations(rio, around, store);
    // Locations have neither types nor prices.
    assertEquals(View.GONE, view.findViewById(R.id.type_sort).getVisibility());
    assertEquals(View.GONE, view.findViewById(R.id.price_sort).getVisibility());
    // Location sort groups the related locations under their area, here two areas.
    sort(R.id.location_sort);
    assertEquals(Arrays.asList("Costa Verde", "Rio de Janeiro"), groups());
  }

  /** Clicks a sort button: the toolbar checks it alone. */
  private void sort(int button) {
    view.findViewById(button).performClick();
    ViewGroup toolbar = (ViewGroup) view.findViewById(R.id.sortToolbar);
    // Every toolbar child is a Checkable, and only the one whose id matches the clicked button may
    // be checked.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      assertEquals(child.getId() == button, ((Checkable) child).isChecked());
    }
  }

  private List<String> names() {
    ListView list = (ListView) view.findViewById(R.id.simpleList);
    // names() fails if the flat list is hidden, which catches a sort that left the grouped list
    // showing.
    assertEquals(View.VISIBLE, list.getVisibility());
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      names.add(row(i, R.id.name));
    }
    return names;
  }

  private String row(int position, int id) {
    ListView list = (ListView) view.findViewById(R.id.simpleList);
    // A fresh row view is made for each read by passing a null convertView, so no recycled view
    // can carry stale text.
    View row = list.getAdapter().getView(position, null, list);
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private List<String> groups() {
    ExpandableListView list = (ExpandableListView) view.findViewById(R.id.expandableList);
    assertEquals(View.VISIBLE, list.getVisibility());
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    List<String> groups = new ArrayList<String>();
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      // Group views are TextViews themselves, so their text is the group title.
      groups.add(((TextView) adapter.getGroupView(i, true, null, list)).getText().toString());
    }
    return groups;
  }
}
