/*
 * Shows the current city's check-ins and saved places as two groups of one expandable list, with a
 * footer bar for logging in to and out of Facebook. onCreate resolves the city from the "location"
 * extra and wires the click, long-press and map handlers. It then calls populateGroups, which
 * builds a CombinedAdapter from two list adapters. Their backing lists, checkins and favorites,
 * are also fields that the handlers read and change. onStop installs an empty adapter, so the
 * populateGroups call in onResume reloads both lists from the database, and the group positions
 * saved there let the handlers tell which group a row belongs to.
 */
package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.R;
import com.valvovio.droidguide.util.BaseExpandableListAdapter;
import com.valvovio.droidguide.util.FacebookConnector;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.UserDatabase.Checkin;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.map.MapActivity;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesActivity extends TrackedActivity {
    private String checkinsGroupTitle;
    private String favoritesGroupTitle;
    private UserDatabase userDatabase;
    private LocationStore locationStore;
    private LocationSnippet location;
    protected FacebookConnector facebookConnector;
    /**
     * Loaded and sorted newest first by createCheckinsAdapter; the check-ins adapter reads this
     * list live, so entries removed here vanish on the next notifyDataSetChanged.
     */
    private List<UserDatabase.Checkin> checkins;
    protected List<Place> favorites;
    protected ExpandableListView list;
    /**
     * Positions returned by addGroupAdapter in populateGroups; the child-click and context-menu
     * handlers compare against them, so they must be set before either handler can fire.
     */
    private int checkinsGroupPosition;
    private int favoritesGroupPosition;
    /**
     * Footer inflated once in onCreate; updateLoginBar rewrites its buttons and text in place
     * whenever the session state changes.
     */
    private View loginBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        checkinsGroupTitle = getString(R.string.checkins);
        favoritesGroupTitle = getString(R.string.favorites);
        setContentView(R.layout.favorites_activity);

        userDatabase = new UserDatabase(this);
        locationStore = new LocationStore(this);
        facebookConnector = new FacebookConnector(getApplicationContext());

        final TextView header = (TextView) findViewById(R.id.header);
        final Button mapButton = (Button) findViewById(R.id.map);
        list = (ExpandableListView) findViewById(R.id.list);

        String locId = getIntent().getStringExtra("location");
        // The slim location feeds the header, the context-menu labels and both database queries in
        // the adapter builders.
        location = locationStore.getSlimLocation(locId);

        header.setText(getString(R.string.my_city, location.getName()));
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                // Placeholder rows of an empty group return a null child, so clicks on them are
                // left unconsumed.
                if (adapter.getChild(groupPosition, childPosition) == null) {
                    return false;
                }
                if (groupPosition == checkinsGroupPosition) {
                    // Indexing the field list directly matches the row because the check-ins
                    // adapter reads the same list in the same order.
                    Checkin checkin = checkins.get(childPosition);
                    startActivity(new Intent(FavoritesActivity.this, CheckinActivity.class).putExtra("guide", locationStore.getGuide()).putExtra("checkin", checkin.getId()));
                } else if (groupPosition == favoritesGroupPosition) {
                    Place place = (Place) adapter.getChild(groupPosition, childPosition);
                    UrlDispatcher.dispatch(FavoritesActivity.this, place);
                }
                return true;
            }
        });
        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                // Only child rows get a menu; group headers and any other row return early.
                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                	return;
                }
                int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
                ExpandableListAdapter adapter = list.getExpandableListAdapter();
				Object item = adapter.getChild(groupPosition, childPosition);
                // A placeholder row carries no item, so it gets no menu either.
                if (item == null) {
                	return;
                }
                if (groupPosition == checkinsGroupPosition) {
					createItemContextMenu(menu, (Checkin) item);
				} else if (groupPosition == favoritesGroupPosition) {
					createItemContextMenu(menu, (Place) item);
				}
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FavoritesActivity.this, MapActivity.class);
                intent.putExtra("guide", LocationStore.getGuideFromActivity(FavoritesActivity.this));
                intent.putExtra("location", location.getId());
                intent.putExtra("mode", "poi");
                intent.putExtra("favorites", true);
                startActivity(intent);
            }
        });

        // Inflated without a parent and added as a footer before populateGroups sets the adapter.
        loginBar = getLayoutInflater().inflate(R.layout.login_bar, null);
        list.addFooterView(loginBar);

        updateLoginBar();

        populateGroups();
        // Read after populateGroups, which has loaded both lists. An empty group's placeholder row
        // is not counted.
        Analytics.getInstance(this).getTracker().setCustomVar(2, "CheckinCount", String.valueOf(checkins.size()));
        Analytics.getInstance(this).getTracker().setCustomVar(3, "BookmarkCount", String.valueOf(favorites.size()));
        super.onCreate(savedInstanceState);
        // Starts PublishService on each creation; it is started again after a successful login.
        publishCheckinsInBackground();
    }

    /**
     * Builds the menu for a long-pressed check-in; its single item deletes the check-in from the
     * database and from the in-memory list, then lets the adapter swap in the placeholder if that
     * was the last one.
     */
    public void createItemContextMenu(ContextMenu menu, final Checkin checkin) {
        menu.setHeaderTitle(getString(R.string.checkin_menu_header, checkin.getPoiName()));

        String removeFavoriteMenuLabel = getString(R.string.remove_favorite, location.getName());
        MenuItem menuItem = menu.add(Menu.NONE, 0, Menu.NONE, removeFavoriteMenuLabel);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
				trackEvent("Checkin", "remove", checkin.getPoiId());
                userDatabase.removeCheckin(checkin.getId());
                // This removal must come before checkGroupEmpty, so the count it reads is already
                // zero when the last row goes.
                checkins.remove(checkin);
                ((CombinedAdapter) list.getExpandableListAdapter()).checkGroupEmpty(checkinsGroupPosition);
                ((CombinedAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
                return true;
            }
        });
    }
	
	/**
	 * Same flow as the check-in menu, but for a saved place in the favorites group.
	 */
	public void createItemContextMenu(ContextMenu menu, final Place place) {
		menu.setHeaderTitle(place.getName());
		String removeFavoriteMenuLabel = getString(R.string.remove_favorite, location.getName());
		MenuItem menuItem = menu.add(Menu.NONE, 0, Menu.NONE, removeFavoriteMenuLabel);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				trackEvent("Bookmark", "remove", place.getId());
				userDatabase.removeFavorite(place);
				// List.remove relies on Place equality to find this entry in favorites.
				favorites.remove(place);
				((CombinedAdapter)list.getExpandableListAdapter()).checkGroupEmpty(favoritesGroupPosition);
				((CombinedAdapter)list.getExpandableListAdapter()).notifyDataSetChanged();
				return true;
			}
		});
	}

    /**
     * Redraws the footer from the connector's session. When logged in, it shows the user name (or
     * a generic label while the name is unknown) and a logout button; when logged out, it shows
     * the login button. Listeners are reattached on every call.
     */
    private void updateLoginBar() {
        final Button loginButton = (Button) loginBar.findViewById(R.id.login);
        final Button logoutButton = (Button) loginBar.findViewById(R.id.logout);
        final TextView loginTextView = (TextView) loginBar.findViewById(R.id.login_text);

        if (facebookConnector.isValid()) {
            loginButton.setVisibility(View.GONE);
            String userName = facebookConnector.getUserName();
            // The name may not be fetched yet; maybeRetrieveUserName calls back into this method
            // once it is.
            if (Strings.isNullOrEmpty(userName)) {
                loginTextView.setText(R.string.logged_in);
            } else {
                loginTextView.setText(getString(R.string.logged_in_as, userName));
            }
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    facebookConnector.logout();
                    // Redraw at once so the bar switches to the logged-out state.
                    updateLoginBar();
                }
            });
        } else {
            loginButton.setVisibility(View.VISIBLE);
            // After a logout the button is still disabled from the login.
            loginButton.setEnabled(true);
            loginTextView.setText(R.string.login_facebook);
            logoutButton.setVisibility(View.GONE);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login sits behind a consent dialog: only OK starts it, while the neutral
                    // button opens the terms page in a browser.
                    new AlertDialog.Builder(FavoritesActivity.this)
                            .setMessage(R.string.by_using_facebook_connect)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    maybeConnectToFacebook(loginButton);
                                }
                            })
                            .setNeutralButton(R.string.view_terms_of_service, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://travelguide.example/tandc.html"));
                                    startActivity(browserIntent);
                                }
                            })
                            .setCancelable(true)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Starts the connector's login with a listener whose callbacks arrive later; onActivityResult
     * forwards results to authorizeCallback so the login can finish.
     */
    private void maybeConnectToFacebook(final Button loginButton) {
        // Disabled while the login runs. A cancel or an error re-enables it; on success
        // updateLoginBar hides it.
        loginButton.setEnabled(false);
        facebookConnector.login(this, new Facebook.DialogListener() {
            public void onFacebookError(FacebookError e) {
                Log.d("TravelGuide", "Cannot login to Facebook", e);
                String errorText = getResources().getString(R.string.cannot_login_to_facebook, e.getMessage());
                Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
                loginButton.setEnabled(true);
            }

            public void onError(DialogError e) {
                Log.d("TravelGuide", "Failed to login to Facebook", e);
                String errorText = getResources().getString(R.string.failed_login_to_facebook, e.getMessage());
                Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
                loginButton.setEnabled(true);
            }

            public void onComplete(Bundle values) {
                // On success the session is saved, the bar redrawn, the name fetched if missing,
                // and PublishService started again now that a session exists.
                facebookConnector.saveSession();
                updateLoginBar();
                maybeRetrieveUserName();
                publishCheckinsInBackground();
            }

            public void onCancel() {
                loginButton.setEnabled(true);
            }
        });
    }

    /**
     * Fetches the user name only when logged in and no name is stored yet; the callback redraws
     * the login bar. Called on resume and after login.
     */
    protected void maybeRetrieveUserName() {
        if (facebookConnector.isValid() && Strings.isNullOrEmpty(facebookConnector.getUserName())) {
            facebookConnector.retrieveUserName(this, new Runnable() {
                @Override
                public void run() {
                    updateLoginBar();
                }
            });
        }
    }

    protected void publishCheckinsInBackground() {
        Intent intent = new Intent(this, PublishService.class);
        this.startService(intent);
    }

    /**
     * Rebuilds only when the list has no adapter or an empty one. After onStop installs an empty
     * CombinedAdapter, the next resume reloads both lists; a resume without a stop keeps the
     * current adapter.
     */
    private void populateGroups() {
        if (this.list.getAdapter() == null || this.list.getAdapter().isEmpty()) {
            CombinedAdapter combinedAdapter = new CombinedAdapter();
            // A fresh adapter numbers groups in order of adding: check-ins get 0 and favorites get
            // 1.
            checkinsGroupPosition = combinedAdapter.addGroupAdapter(checkinsGroupTitle, createCheckinsAdapter(), getString(R.string.no_checkins_here));
            favoritesGroupPosition = combinedAdapter.addGroupAdapter(favoritesGroupTitle, createFavoritesAdapter(), getString(R.string.no_favorites_here));
            this.list.setAdapter(combinedAdapter);
            // Each group is expanded on load so children show without a tap.
            for (int i = 0; i < combinedAdapter.getGroupCount(); ++i) {
                this.list.expandGroup(i);
            }
        }
    }

    private ListAdapter createCheckinsAdapter() {
        checkins = userDatabase.getCheckins(location);
        // Negating compareTo sorts newest first: given an earlier and a later check-in, the later
        // one ends up at index 0.
        Collections.sort(checkins, new Comparator<Checkin>() {
            public int compare(Checkin lhs, Checkin rhs) {
                return -lhs.getDateCreated().compareTo(rhs.getDateCreated());
            }
        });
        final LayoutInflater inflater = getLayoutInflater();

        return new BaseAdapter() {
            public int getCount() {
                return checkins.size();
            }

            public Object getItem(int position) {
                return checkins.get(position);
            }

            public long getItemId(int position) {
                // The check-in's hashCode, which CombinedAdapter passes on as the child id.
                return checkins.get(position).hashCode();
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled row is reused, and only its two text fields are rewritten for the new
                // position.
                if (view == null) {
                    view = inflater.inflate(R.layout.checkin_item, parent, false);
                }
                final Checkin checkin = checkins.get(position);
                ((TextView) view.findViewById(R.id.name)).setText(checkin.getPoiName());
                ((TextView) view.findViewById(R.id.byline)).setText(checkin.getFormattedDateCreated());
                return view;
            }
        };
    }

    private ListAdapter createFavoritesAdapter() {
        // Stored favorites for this city are loaded into the field, then sorted by the
        // alphabetical place comparator.
        favorites = userDatabase.getFavorites(locationStore, location);
        Collections.sort(favorites, PlaceListView.Sort.ALPHA.comparator());
        return new PlaceListView.PlaceAdapter(favorites, getLayoutInflater()) {
            // Routes the byline through the activity so the parent location name is appended.
            protected String getByline(Place place) {
                return FavoritesActivity.this.getByline(place);
            }
        };
    }

    /**
     * Appends the parent location's name in parentheses for places that are not locations
     * themselves. For example, byline "Museum" with parent "Old Town" gives "Museum (Old Town)"; a
     * null byline with that parent gives "(Old Town)" after trim, and with no parent it gives "".
     */
    protected String getByline(Place place) {
        String byline = place.getByline();
        if (byline == null) {
            byline = "";
        }
        if (!(place instanceof LocationSnippet)) {
            LocationSnippet parentLocation = place.getParentLocation(locationStore);
            if (parentLocation != null) {
                return (byline + " (" + parentLocation.getName() + ")").trim();
            }
        }
        return byline.trim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the connector so a login started by maybeConnectToFacebook can
        // complete.
        facebookConnector.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An empty adapter makes populateGroups reload both lists on the next resume, picking up
        // database changes made while stopped.
        list.setAdapter(new CombinedAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved session is restored before maybeRetrieveUserName checks whether it is valid.
        facebookConnector.restoreSession();
        maybeRetrieveUserName();
        populateGroups();
    }

    @Override
    protected void onDestroy() {
        // Both stores are opened in onCreate and closed here, with any close exception swallowed.
        Closeables.closeQuietly(locationStore);
        Closeables.closeQuietly(userDatabase);
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuUtil.addDefaultMenuItems(this, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Converts density-independent units to pixels for the views the adapters build in code.
     */
    protected int dip(int dip) {
        return Units.dip(this, dip);
    }

    protected int sp(int sp) {
        return Units.sp(this, sp);
    }

    /**
     * Marker type: getChildType gives every adapter of this class view type 0.
     */
    protected abstract class NothingHereAdapter extends BaseAdapter {
    }
    
    /**
     * Presents several flat ListAdapters as groups of one expandable list; groups,
     * nothingHereMessages and adapters are parallel lists indexed by group position.
     */
    private class CombinedAdapter extends BaseExpandableListAdapter {
		private final List<String> groups = Lists.newArrayList();
		private final List<String> nothingHereMessages = Lists.newArrayList();
        private final List<ListAdapter> adapters = Lists.newArrayList();

        public int addGroupAdapter(String group, ListAdapter adapter, String nothingHereMessage) {
            // Each group adapter must use a single view type, since getChildType maps a whole
            // group to one type.
            Preconditions.checkArgument(1 == adapter.getViewTypeCount());
            groups.add(group);
			nothingHereMessages.add(nothingHereMessage);
            adapters.add(adapter);
            // indexOf returns the first group with this title, so a repeated title would report
            // the earlier position.
            int groupPosition = groups.indexOf(group);
            // An adapter that starts empty is swapped for the placeholder at once.
            checkGroupEmpty(groupPosition);
            return groupPosition;
        }

        // Swaps an empty group's adapter for one showing a single placeholder message.
        public void checkGroupEmpty(int groupPosition) {
            // Once swapped, the placeholder reports one row, so later calls leave it alone, and
            // the group never returns to its real adapter within this instance.
            if (getChildrenCount(groupPosition) == 0) {
                String nothingHereMessage = nothingHereMessages.get(groupPosition);
                adapters.set(groupPosition, createNothingHereAdapter(nothingHereMessage));
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return adapters.get(groupPosition).getCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Titles are read straight from groups in getGroupView, so no group object is exposed.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return adapters.get(groupPosition).getItem(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids come from the title's hash.
            return groups.get(groupPosition).hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return adapters.get(groupPosition).getItemId(childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final TextView view;
            if (convertView != null) {
                view = (TextView) convertView;
            } else {
                view = new TextView(getApplicationContext());
                view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                view.setPadding(dip(10), dip(11), dip(10), dip(8));
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(12));
                view.setBackgroundColor(Color.parseColor("#CBCBCB"));
                view.setTextColor(Color.BLACK);
            }
            view.setText(groups.get(groupPosition));
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The child's type is computed first and passed with the recycled view to
            // getViewIfTypeIs, and the returned view is tagged with that type by setViewType.
            final int type = getChildType(groupPosition, childPosition);
            final View view = getViewIfTypeIs(convertView, type);
            
            final ListAdapter adapter = adapters.get(groupPosition);
            final View childView = adapter.getView(childPosition, view, parent);
            setViewType(childView, type);
            return childView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        // Placeholder rows share type 0; each real group gets its own type.
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // With two groups, a real favorites group at position 1 gets type 2, and any
            // placeholder gets 0.
            return adapters.get(groupPosition) instanceof NothingHereAdapter ? 0 : groupPosition + 1;
        }

        @Override
        public int getChildTypeCount() {
            // One type per group, plus the shared placeholder type.
            return getGroupCount() + 1;
        }
    }

	/**
	 * Builds the one-row placeholder for an empty group. Its null item is how the click and menu
	 * handlers recognise it.
	 */
	protected ListAdapter createNothingHereAdapter(final String nothingHereMessage) {
		return new NothingHereAdapter() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final TextView view;
				if (convertView != null) {
					view = (TextView) convertView;
				} else {
					view = new TextView(getApplicationContext());
					view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					view.setPadding(dip(8), dip(8), dip(8), dip(10));
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(10));
					view.setBackgroundColor(Color.WHITE);
					view.setTextColor(Color.BLACK);
				}
				view.setText(nothingHereMessage);
				return view;
			}
		};
	}
}
