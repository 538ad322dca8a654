/*
 * Shows a set of places either as one flat list or as expandable groups, with a sort toolbar
 * choosing between them. A caller loads data through one of the show methods, which copies the
 * places, builds the per-subtype and per-parent groups, hides toolbar buttons that cannot apply
 * and selects a starting sort. Each sort change goes through refresh, which swaps which list is
 * visible, rebuilds the flat adapter and reorders the shared places list. A location requester
 * runs only while sorting by distance without a fixed location, and each update recomputes
 * distances and reorders. The host forwards onPause and onResume.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.LocationRequester;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hold a view listing places and allowing them to be sorted.
 */
public class PlaceListView extends LinearLayout {

    /**
     * Callbacks for user actions on places.
     */
    public interface Listener {
        /** User clicked on a place. Just passes on the Place object. */
        void onClick(Place place);
        /** Context menu on a place! */
        void onCreateContextMenu(ContextMenu menu, Place place);
    }
    
    
    
    /**
     * Parameter for sort by.
     */
    public enum Sort {
        /**
         * Orders places by name ignoring case; the price sort also uses it to break ties.
         */
        ALPHA(R.id.alpha_sort) {
            @Override
            public Comparator<Place> comparator() {
                return new Comparator<Place>() {
                    @Override public int compare(Place p1, Place p2) {
                        return p1.getName().compareToIgnoreCase(p2.getName());
                    }
                };
            }
        },
        /**
         * The arguments are swapped so higher scores come first: with scores 4.5 and 3.0,
         * compare(the 3.0 place, the 4.5 place) returns Double.compare(4.5, 3.0) = 1, which puts
         * the 4.5 place ahead.
         */
        SCORE(R.id.score_sort) {
            @Override
            public Comparator<Place> comparator() {
                return new Comparator<Place>() {
                    @Override public int compare(Place p1, Place p2) {
                        return Double.compare(p2.getScore(), p1.getScore());
                    }
                };
            }
        },
        /**
         * Ascending by the distance last stored on each place by setDistanceTo, so the values must
         * be refreshed before sorting, as maybeReorderPlaces does.
         */
        DISTANCE(R.id.distance_sort) {
            @Override
            public Comparator<Place> comparator() {
                return new Comparator<Place>() {
                    @Override public int compare(Place p1, Place p2) {
                        return Double.compare(p1.getDistance(), p2.getDistance());
                    }
                };
            }
        },
        /**
         * TYPE and LOCATION keep the default null comparator; refresh shows these two as
         * expandable groups and never sorts the flat list with them.
         */
        TYPE(R.id.type_sort),
        /**
         * A null price counts as the empty string, so places without a price sort before priced
         * ones. Prices are compared as plain strings, for example "$" before "$$". Equal prices
         * fall back to name order.
         */
        PRICE(R.id.price_sort) {
            @Override
            public Comparator<Place> comparator() {
                final Comparator<Place> alphaComparator = ALPHA.comparator();
                return new Comparator<Place>() {
                    @Override public int compare(Place p1, Place p2) {
                        String p1Price = p1.getPrice();
                        if (p1Price == null) {
                            p1Price = "";
                        }
                        String p2Price = p2.getPrice();
                        if (p2Price == null) {
                            p2Price = "";
                        }
                        int c = p1Price.compareTo(p2Price);
                        if (c == 0) {
                            return alphaComparator.compare(p1, p2);
                        }
                        return c;
                    }
                };
            }
        },
        LOCATION(R.id.location_sort);
        
        /**
         * Each constant carries the toolbar button id that selects it; the toolbar listener and
         * setInitialSort match on this id.
         */
        private Sort(int viewId) {
            this.viewId = viewId;
        }
        private int viewId;
        
        /**
         * Default for constants that do not override it; a null result must never reach
         * maybeReorderPlaces.
         */
        public Comparator<Place> comparator() {
            return null;
        }
    }
    
    
    /**
     * Rebuilt on every refresh for the flat sorts and left unchanged while an expandable sort is
     * shown; it stays null until the first flat sort.
     */
    private BaseAdapter listAdapter;
    private ListView listView;
    
    /**
     * One list owned by this view and shared by reference with the flat adapters, so sorting it in
     * place reorders the rows once the adapter is notified.
     */
    private final List<Place> places = new ArrayList<Place>();
    private LocationStore locationStore;
    /**
     * Both bucket lists are handed to their adapters at construction, so setExpandable refills
     * them in place rather than replacing them.
     */
    private final List<PlacesBucket> typeBuckets = new ArrayList<PlacesBucket>();
    private final List<PlacesBucket> locationBuckets = new ArrayList<PlacesBucket>();
    private ExpandableAdapter typeListAdapter = new ExpandableAdapter(typeBuckets);
    private ExpandableAdapter locationListAdapter = new ExpandableAdapter(locationBuckets);
    private ExpandableListView expandableListView;

    
    /**
     * Null until the first setSort; maybeReorderPlaces does nothing while it is null.
     */
    private Sort sort = null;

    /**
     * A do-nothing default, so clicks and context menus before setListener have no effect.
     */
    private Listener listener = new Listener() {
        @Override
        public void onClick(Place place) {
        }
        @Override
        public void onCreateContextMenu(ContextMenu menu, Place place) {
        }
    };
    private LocationRequester locationRequester;
    /**
     * Reference location of the current list; it is null only in the near-user mode, where
     * locationIsFixed keeps it from being dereferenced.
     */
    private LocationSnippet loc;
    /**
     * Point that distances are measured from when the user's position is unknown or too far away.
     */
    private LocationSnippet distanceFromLoc;
    /**
     * Latest user position, either handed in by a show method or delivered by the location
     * requester.
     */
    private Location gpsLocation;

    /**
     * Compared against loc.getDistanceTo, in the same units; beyond this the user is treated as
     * away from the city.
     */
    private static final int MAX_DISTANCE_FROM_CITY = 50000;
    /**
     * Lists with fewer places than this have every group expanded when grouped: 7 places open all
     * groups, 8 leave them collapsed.
     */
    private static final int MIN_PLACE_COUNT_FOR_COLLAPSE = 8; 
    
    /**
     * Set by the two near-user show methods; once true, the requester is never started and
     * distances always come from gpsLocation.
     */
    private boolean locationIsFixed = false;
    
    /**
     * Set by setExpandable when places span more than one parent, so each byline names the parent.
     */
    private boolean includeLocationInByline = false;
    
    /**
     * True only when more than half of the places have a price; it also controls whether the price
     * sort button stays.
     */
    private boolean showPrices = false;

    private final LayoutInflater inflater;

    private SortToolbar sortToolbar;

    private TextView messageHeader;

    public PlaceListView(Context context) {
        this(context, null);
    }
    
    /**
     * The layout must be inflated before initListViews and the findViewById calls below, since
     * they look up views inside it.
     */
    public PlaceListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
        inflater.inflate(R.layout.place_list_view, this);
        
        // Location updates are stored always but act only under the distance sort: they refresh
        // the message and reorder places.
        locationRequester = new LocationRequester(getContext(), 
            new LocationRequester.Listener() {
                @Override
                public void locationUpdated(Location location) {
                    gpsLocation = location;
                    if (Sort.DISTANCE.equals(sort)) {
                        updateMessage();
                        maybeReorderPlaces();
                    }
                }
            }
        );
        initListViews();
        messageHeader = (TextView) findViewById(R.id.message);
        messageHeader.setVisibility(GONE);
        sortToolbar = (SortToolbar) findViewById(R.id.sortToolbar);
        // Maps a pressed button back to its Sort by viewId; an id that matches no constant is
        // ignored.
        sortToolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int viewId) {
                for (Sort s : Sort.values()) {
                    if (s.viewId == viewId) {
                        setSort(s);
                        return;
                    }
                }       
            }
        });
    }
    
    /**
     * A null message hides the header instead of showing empty text.
     */
    private void setMessage(@Nullable String message) {
        if (message == null) {
            messageHeader.setVisibility(GONE);
        } else {
            messageHeader.setVisibility(VISIBLE);
            messageHeader.setText(message);
        }
    }
    
    private void initListViews() {
        listView = (ListView) findViewById(R.id.simpleList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes straight into places, which is the same list the flat
                // adapter shows.
                listener.onClick(places.get(position));
            }
        });
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = info.position;
                Place place = places.get(position);
                listener.onCreateContextMenu(menu, place);
            }
        });
        // The grouped list asks whichever adapter is current for the child, so the same handlers
        // serve both the type and the location grouping.
        expandableListView = (ExpandableListView) findViewById(R.id.expandableList);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                Place place = (Place) adapter.getChild(groupPosition, childPosition);
                listener.onClick(place);
                return true;
            }
        });
        expandableListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                ExpandableListView.ExpandableListContextMenuInfo info = 
                    (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                // Only child rows give a place; long-pressing a group header opens no menu.
                if (ExpandableListView.PACKED_POSITION_TYPE_CHILD == type) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
                    ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                    Place place = (Place) adapter.getChild(groupPosition, childPosition);
                    listener.onCreateContextMenu(menu, place);
                }
            }
        });
    }
    
    /**
     * The same footer view is added to both lists, so it appears whichever list is visible.
     */
    public void addFooterView(View footer) {
        listView.addFooterView(footer);
        expandableListView.addFooterView(footer);
    }

    /* Shows the given places, with distances measured from loc */
    public void showPois(LocationSnippet loc, Collection<? extends Place> places, LocationStore locationStore) {
        // Here distances are measured from loc itself, which createMessage reports as the city
        // center.
        this.loc = loc;
        this.distanceFromLoc = this.loc;
        setPlaces(places, locationStore);
        setExpandable();
        // Starts on the score sort; if its button cannot be selected, the sort stays as it was.
        setInitialSort(Sort.SCORE);
    }

    /* Shows the given places sorted by distance from the user's location */
    public void showPoisNearUsersLocation(Location gpsLocation, Collection<? extends Place> places, LocationStore locationStore) {
        // Near-user mode: loc is cleared and locationIsFixed is set, so distances always come from
        // the given position and no requester is started.
        this.loc = null;
        this.distanceFromLoc = null;
        this.locationIsFixed = true;
        this.gpsLocation = gpsLocation;
        setPlaces(places, locationStore);
        this.setInitialSort(Sort.DISTANCE);
        // Every sort button except distance is hidden, leaving the distance order as the only
        // choice.
        for (Sort s : Sort.values()) {
            if (!s.equals(Sort.DISTANCE)) {
                sortToolbar.hideButton(s.viewId);
            }
        }
    }
    
    /* Shows the given locations except loc itself */
    public void showRelatedLocations(LocationSnippet loc, List<LocationSnippet> locations, LocationStore locationStore) {
        this.loc = loc;
        this.distanceFromLoc = null;
        // Picks the highest-scored location as the distance origin before loc is removed, so it
        // may be loc itself; a strict comparison keeps the first of equal scores. With scores 3, 7
        // and 5, the one scoring 7 wins.
        for (LocationSnippet l : locations) {
            if (this.distanceFromLoc == null || l.getScore() > distanceFromLoc.getScore()) {
                this.distanceFromLoc = l;
            }
        }
        // Removes every entry with loc's id from the caller's list itself, not from a copy.
        for (Iterator<LocationSnippet> iter = locations.iterator(); iter.hasNext(); ) {
            if (iter.next().getId().equals(loc.getId())) {
                iter.remove();
            }
        }
        // Places are set only after the removal, so loc never appears as a row.
        setPlaces(locations, locationStore);
        setExpandable();
        setInitialSort(Sort.SCORE);
    }

    /* Shows the given locations except loc itself, sorted by distance from the user's location */
    public void showNearbyLocations(Location gpsLocation, LocationSnippet loc, List<LocationSnippet> locations, LocationStore locationStore) {
        // Same origin choice and self-removal as showRelatedLocations, but with a fixed user
        // position, a starting distance sort and only the distance button left.
        this.loc = loc;
        this.distanceFromLoc = null;
        this.locationIsFixed = true;
        this.gpsLocation = gpsLocation;
        for (LocationSnippet l : locations) {
            if (this.distanceFromLoc == null || l.getScore() > distanceFromLoc.getScore()) {
                this.distanceFromLoc = l;
            }
        }
        for (Iterator<LocationSnippet> iter = locations.iterator(); iter.hasNext(); ) {
            if (iter.next().getId().equals(loc.getId())) {
                iter.remove();
            }
        }
        setPlaces(locations, locationStore);
        setExpandable();
        setInitialSort(Sort.DISTANCE);
        
        for (Sort s : Sort.values()) {
            if (!s.equals(Sort.DISTANCE)) {
                sortToolbar.hideButton(s.viewId);
            }
        }
    }

    
    /**
     * Stops location updates while paused; onResume decides again whether to start them.
     */
    public void onPause() {
        locationRequester.stop();
    }
    
    /**
     * Re-evaluates the requester for the current sort and rebuilds the visible list, picking up
     * changes made while paused.
     */
    public void onResume() {
        maybeRequestLocation();
        refresh();
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    /**
     * Copies the given places into the owned list, so later changes to the caller's collection do
     * not reach the view.
     */
    private void setPlaces(Collection<? extends Place> places, LocationStore locationStore) {
        this.locationStore = locationStore;
        this.places.clear();
        this.places.addAll(places);
        updateSortToolbarVisibility();
    }

    /**
     * Builds both groupings from the current places and hides the buttons of groupings that have
     * one group or none. It must run after setPlaces, because it reads places and locationStore.
     */
    private void setExpandable() {
        // Per-Type buckets.
        Map<String, PlacesBucket> buckets = new HashMap<String, PlacesBucket>();
        for (Place place : places) {
            String subtype = place.getSubtype();
            // Places with the same subtype share one bucket, named after the subtype.
            if (!buckets.containsKey(subtype)) {
                buckets.put(subtype, new PlacesBucket(subtype));
            }
            buckets.get(subtype).add(place);
        }
        
        typeBuckets.clear();
        typeBuckets.addAll(buckets.values());
        // Places within a group are ordered by name, and the groups themselves by their name
        // ignoring case.
        for (PlacesBucket bucket : typeBuckets) {
            Collections.sort(bucket, Place.CASE_INSENSITIVE_ORDER);
        }
        Collections.sort(typeBuckets);
        // With a single subtype, grouping by type would show one header, so that button is hidden.
        if (typeBuckets.size() <= 1) {
            sortToolbar.hideButton(Sort.TYPE.viewId);
        }
        
        typeListAdapter.notifyDataSetChanged();
        
        // Per-location buckets.
        buckets = new HashMap<String, PlacesBucket>();
        // Second grouping, by parent id; places without a parent share one bucket with an empty
        // name, which sorts first.
        for (Place place : places) {
            // Bucket by parent id.
            String parentId = place.getParent();
            if (!buckets.containsKey(parentId)) {
                // The parent's name is looked up only once, when its bucket is created.
                String name = "";
                if (parentId != null) {
                    // Look up parent name.
                    name = place.getParentLocation(locationStore).getName();
                }
                buckets.put(parentId, new PlacesBucket(name));
            }
            buckets.get(parentId).add(place);
        }
        
        locationBuckets.clear();
        locationBuckets.addAll(buckets.values());
        for (PlacesBucket bucket : locationBuckets) {
            Collections.sort(bucket, Place.CASE_INSENSITIVE_ORDER);
        }
        Collections.sort(locationBuckets);

        if (locationBuckets.size() <= 1) {
            sortToolbar.hideButton(Sort.LOCATION.viewId);
        }
        locationListAdapter.notifyDataSetChanged();
        includeLocationInByline = locationBuckets.size() > 1;
    
        int hasPriceCount = 0;
        for (Place place : places) {
            String price = place.getPrice();
            if (!Strings.isNullOrEmpty(price)) {
                hasPriceCount++;
            }
        }
        // Require majority having prices for showing prices.
        showPrices = hasPriceCount * 2 > places.size();
        // With 5 places of which 3 have a price, 6 > 5 and prices show; with 4 places and 2
        // prices, 4 > 4 fails and the price button is hidden.
        if (!showPrices) {
            sortToolbar.hideButton(Sort.PRICE.viewId);
        }
    }

    /**
     * Removes the place from the flat list and from both groupings, then hides the toolbar if one
     * place or none is left.
     */
    public void removePlace(Place place) {
        places.remove(place);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        
        // Both adapters are updated even though only one may be showing, so switching sort later
        // shows the same data.
        removePlaceFromAdapter(typeListAdapter, place);
        removePlaceFromAdapter(locationListAdapter, place);
        updateSortToolbarVisibility();
    }
    
    private void removePlaceFromAdapter(ExpandableAdapter adapter, Place place) {
        // The group count is taken before removal so a dropped, now-empty group can be told apart
        // from a group that only shrank.
        int groupCount = adapter.getGroupCount();
        int groupPos = adapter.removePlace(place);
        // Only a group that is shown and still there is expanded again.
        if (adapter.equals(expandableListView.getExpandableListAdapter()) && groupPos != -1
                && adapter.getGroupCount() == groupCount) {
            expandableListView.expandGroup(groupPos);
        }
    }

    /** Set the sort to the first given one whose toolbar button can be selected. */
    private void setInitialSort(@Nonnull Sort... sorts) {
        // Tries the sorts in the order given; setSelectedButton returning false, for a hidden
        // button, moves on to the next.
        for (Sort sort : sorts) {
            if (sortToolbar.setSelectedButton(sort.viewId)) {
                setSort(sort);
                return;
            }
        }
    }
    
    /**
     * Analytics is recorded on every call where loc is set, but the list is rebuilt only when the
     * sort really changes.
     */
    protected void setSort(@Nonnull Sort sort) {
        Preconditions.checkNotNull(sort);
        if (loc != null) {
            Analytics.getInstance(getContext()).trackEvent(
                "PlaceList", "sort", sort.toString());
        }
        // Refresh comes before the location check so the new list is shown at once, with the
        // message matching the current location state.
        if (!sort.equals(this.sort)) {
        	this.sort = sort;
        	refresh();
        	maybeRequestLocation();
        }
    }
    
    /**
     * The requester runs only for the distance sort while the location is not fixed; every other
     * case stops it.
     */
    private void maybeRequestLocation() {
        if (Sort.DISTANCE.equals(sort) && !locationIsFixed) {
            locationRequester.start();
        } else {
            locationRequester.stop();
        }
    }

    /**
     * Attaching to a window restarts updates if the current sort needs them, matching the stop in
     * onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        maybeRequestLocation();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        locationRequester.stop();
    }

    /**
     * With a fixed location this is always false and loc is never read. Otherwise it is true when
     * no position is known yet or the position is more than 50000 from loc, for example 60000.
     */
    private boolean isUserLocationUnknownOrFarFromCity() {
        return !locationIsFixed && 
                (gpsLocation == null || loc.getDistanceTo(gpsLocation) > MAX_DISTANCE_FROM_CITY);
    }

    /**
     * Returns null, hiding the header, for every sort except distance.
     */
    @Nullable
    private String createMessage() {
        if (Sort.DISTANCE.equals(sort)) {
            if (isUserLocationUnknownOrFarFromCity()) {
                // When the origin is loc itself, as after showPois, it is described as the city
                // center; otherwise the chosen location is named.
                if (loc.equals(distanceFromLoc)) {
                    return "Distance is from the city center.";
                } else {
                    return "Distance is from " + distanceFromLoc.getName();
                }
            } else {
                return "Distance is from your current location.";
            }
        }
	    return null;
    }
    
    protected void updateMessage() {
        setMessage(createMessage());
    }

    /**
     * Grouped sorts swap in the matching expandable adapter and hide the flat list; flat sorts
     * build a fresh adapter over the shared places list and hide the grouped one.
     */
    private void refresh() {
        updateMessage();
        if (Sort.TYPE.equals(sort) || Sort.LOCATION.equals(sort)) {
            final ExpandableListAdapter adapter = 
                    Sort.TYPE.equals(sort) ? typeListAdapter : locationListAdapter;
            expandableListView.setAdapter(adapter);
            // Small lists open every group so all places are visible without tapping headers.
            if (places.size() < MIN_PLACE_COUNT_FOR_COLLAPSE) {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    expandableListView.expandGroup(i);
                }
            }
            listView.setVisibility(GONE);
            expandableListView.setVisibility(VISIBLE);
        } else {
            if(Sort.DISTANCE.equals(sort)) {
                // Only the distance sort uses the adapter that also fills in each row's distance.
                listAdapter = new DistancePoiAdapter(places);
            } else {
                listAdapter = new PoiAdapter(places);
            }
            // listAdapter is already the new adapter here, so the notify inside maybeReorderPlaces
            // reaches it before it is attached.
            maybeReorderPlaces();
            listView.setAdapter(listAdapter);
            listView.setVisibility(VISIBLE);
            expandableListView.setVisibility(GONE);
        }
    }

    /**
     * Called after every change to the places list.
     */
    private void updateSortToolbarVisibility() {
        // Hide sort toolbar if there's only one thing to show.
        sortToolbar.setVisibility((places.size() > 1) ? VISIBLE : GONE);
    }
    
    /** Updates each place's distance and re-sorts the places if they are no longer in order. */
    protected void maybeReorderPlaces() {
        // Exits early when there is nothing to sort or no sort has been chosen yet.
        if (places.isEmpty() || sort == null) {
            return;
        }

        // Distances are refreshed on every place before the order check, because the distance
        // comparator reads the stored values.
        if (isUserLocationUnknownOrFarFromCity()) {
            for (Place place : places) {
                place.setDistanceTo(distanceFromLoc);
            }
        } else {
            for (Place place : places) {
                place.setDistanceTo(gpsLocation);
            }
        }

        // Only flat sorts reach here, through refresh or a location update under the distance
        // sort, and each of them has a comparator.
        Comparator<Place> comparator = sort.comparator();
        // Sorting and notifying are skipped when the list is already ordered, which equal
        // neighbours count as, so unchanged updates do not redraw the list.
        if (!Ordering.from(comparator).isOrdered(places)) {
            Collections.sort(places, comparator);
            listAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Zero shows as "-"; values over 1000 are whole kilometres by integer division, so 1500 gives
     * "1 km", while exactly 1000 gives "1000 m".
     */
    private String toDistanceString(int distance) {
        return distance == 0 ? "-" : distance > 1000 ? (distance / 1000 + " km")
                : (distance + " m");    
    }

    private int dip(int dip) {
        return Units.dip(getContext(), dip);
    }

    /**
     * When the parent name is appended, the method returns straight away, so such a byline never
     * shows a price as well.
     */
    protected String getByline(Place place) {
        StringBuilder s = new StringBuilder(place.getByline());
        // Location entries skip the parent suffix and fall through to the price check.
        if (includeLocationInByline && !(place instanceof LocationSnippet)) {
            LocationSnippet l = place.getParentLocation(locationStore);
            if (l != null) {
                s.append(" (").append(l.getName()).append(")");
                return s.toString();
            }
        }
        // A price of "?" is treated the same as no price.
        String price = place.getPrice();
        if (showPrices && (!Strings.isNullOrEmpty(price)) && !"?".equals(price)) {
            s.append(" (").append(price).append(")");
        }
        return s.toString();
    }

    private int sp(int sp) {
        return Units.sp(getContext(), sp);
    }
    
    /**
     * A list of places with a display name; groups sort by that name ignoring case.
     */
    private static class PlacesBucket extends ArrayList<Place> implements Comparable<PlacesBucket> {
        private static final long serialVersionUID = 2181918025378436727L;

        String name;

        public PlacesBucket(String name) {
            this.name = name;
        }

        @Override
        public int compareTo(PlacesBucket another) {
            return String.CASE_INSENSITIVE_ORDER.compare(name, another.name);
        }
    }

    /**
     * Serves one of the bucket lists to the expandable list; it holds the list by reference and is
     * notified after setExpandable refills it.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {

        final List<PlacesBucket> buckets;


        public ExpandableAdapter(List<PlacesBucket> buckets) {
            this.buckets = buckets;
        }

        /**
         * Removes the first match and returns the index that group had, counted before any
         * removal, or -1 when no bucket holds the place. A group left empty is removed too.
         */
        public int removePlace(Place place) {
            int i = 0;
            for (Iterator<PlacesBucket> bucketIter = buckets.iterator(); bucketIter.hasNext(); i++) {
                PlacesBucket bucket = bucketIter.next();
                if (bucket.remove(place)) {
                    if (bucket.isEmpty()) {
                        bucketIter.remove();
                    }
                    notifyDataSetChanged();
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getGroupCount() {
            return buckets.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return buckets.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return buckets.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return buckets.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids come from the bucket's own hashCode, and child ids from the hash of the
            // place id.
            return buckets.get(groupPosition).hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return buckets.get(groupPosition).get(childPosition).getId().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        // Header for group
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Headers are built in code on first use; a reused header only gets its text replaced.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(PlaceListView.this.getContext());
                view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                view.setGravity(Gravity.RIGHT);
                view.setPadding(dip(10), dip(12), dip(10), dip(8));
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(12));
                view.setBackgroundColor(Color.parseColor("#CBCBCB"));
                view.setTextColor(Color.BLACK);
            }
            view.setText(buckets.get(groupPosition).name);
            return view;
        }

        // View for child
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.place_list_item, parent, false);
            }
            // Rows use the same layout and byline rules as the flat list.
            Place place = buckets.get(groupPosition).get(childPosition);
            ((TextView) view.findViewById(R.id.name)).setText(place.getName());
            ((TextView) view.findViewById(R.id.byline)).setText(getByline(place));
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


    /**
     * Connects the base adapter to this view's byline, which adds the parent name or price.
     */
    private class PoiAdapter extends PlaceAdapter {
        public PoiAdapter(List<Place> places) {
            super(places, PlaceListView.this.inflater);
        }
        
        @Override
        protected String getByline(Place place) {
            return PlaceListView.this.getByline(place);
        }
    }
    
    
    /**
     * Adds a distance readout to each row under the distance sort.
     */
    private class DistancePoiAdapter extends PoiAdapter {
        public DistancePoiAdapter(List<Place> places) {
            super(places);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (convertView == null) {
                // Newly inflated rows need the distance view shown.
                view.findViewById(R.id.distance).setVisibility(VISIBLE);
            }
            // Shows the distance last stored by maybeReorderPlaces, formatted by toDistanceString.
            Place place = places.get(position);
            ((TextView) view.findViewById(R.id.distance)).setText(toDistanceString(place.getDistance()));
            return view;
        }
    }
    
    
    /**
     * Static and public so other screens can reuse it; subclasses supply only the byline text.
     */
    public static abstract class PlaceAdapter extends BaseAdapter {
        /**
         * The list is held by reference, so its owner can reorder it and then notify the adapter.
         */
        protected final List<Place> places;
        protected final LayoutInflater inflater;
        
        public PlaceAdapter(List<Place> places, LayoutInflater inflater) {
            this.places = places;
            this.inflater = inflater;
        }
        @Override
        public int getCount() {
            return places.size();
        }
        @Override
        public Object getItem(int i) {
            return places.get(i);
        }
        @Override
        public long getItemId(int i) {
            // Row ids are the hash of each place's id.
            return places.get(i).getId().hashCode();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.place_list_item, parent, false);
            }
            Place place = places.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(place.getName());
            ((TextView) view.findViewById(R.id.byline)).setText(getByline(place));
            return view;
        }
        
        protected abstract String getByline(Place place);
    }
}
