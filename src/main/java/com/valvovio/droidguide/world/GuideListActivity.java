/*
 * Shows the travel guides as an expandable list with three possible groups: recently opened,
 * downloaded and available to download. A search box narrows the list as the user types. onResume
 * rebuilds the data through updateList, which runs updateDownloadedGuides, then
 * updateAvailableGuides, then filterGuides, and the download service calls guidesUpdated to repeat
 * that after an index refresh. filterGuides fills the shared guideGroups list, which GuideGroup
 * and GuideAdapter read to draw headers, rows and the placeholder row of an empty group.
 * matchedGuides and matchedCityByGuide are set during filtering and read later when rows are
 * drawn, so they describe the most recent query.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.BaseExpandableListAdapter;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationStub;
import com.valvovio.droidguide.world.location.WorldguideNGram;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringEscapeUtils;

public class GuideListActivity extends TrackedActivity implements GuideDownloadService.Listener {
  /**
   * At most two recent guides are listed, that group needs at least five downloaded guides in the
   * list, and the n-gram city search runs only when the name search finds ten guides or fewer.
   */
  private static final int MAX_LAST_OPENED_GUIDES = 2;
  private static final int MIN_DOWNLOADED_TO_SHOW_LAST_OPENED_GUIDES = 5;
  private static final int MAX_RESULTS_FOR_MATCHING_NGRAMS = 10;
  protected static final Date AT_THE_DAWN_OF_TIME = new Date(Long.MIN_VALUE);
  /**
   * Every guide the location store knows about, loaded once in onCreate; availableGuides and the
   * by-id map hold these same objects, which the identity-keyed collections below rely on.
   */
  private List<LocationStub> allAvailableGuides;
  private Map<String, LocationStub> allAvailableGuidesById;
  private List<GuideManifest> downloadedGuides = Collections.emptyList();
  private Set<String> downloadedGuidesIds = Sets.newHashSet();
  private List<GuideManifest> lastOpenedGuides = Collections.emptyList();
  private List<LocationStub> availableGuides = Collections.emptyList();
  protected GuideAdapter guideAdapter = new GuideAdapter();
  protected final List<GuideGroup> guideGroups = Lists.newArrayList();
  private EditText searchText;
  private ExpandableListView guidesListView;
  private LocationStore locationStore;
  private UserDatabase userDatabase;

  /**
   * Identity-keyed, so lookups work only with the exact LocationStub instances from
   * allAvailableGuides, not with equal copies.
   */
  private IdentityHashMap<LocationStub, String> matchedCityByGuide = Maps.newIdentityHashMap();
  private Set<LocationStub> matchedGuides = Sets.newIdentityHashSet();
  protected boolean listIsFiltered;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both stores are opened here and closed in onDestroy; the guide list and the id index are
    // built once, before the adapter is attached.
    locationStore = LocationStore.openWorld(this);
    userDatabase = new UserDatabase(this);
    allAvailableGuides = Collections.unmodifiableList(locationStore.getAllPossibleGuides());
    Map<String, LocationStub> guidesById = Maps.newHashMapWithExpectedSize(allAvailableGuides.size());
    for (LocationStub locationStub : allAvailableGuides) {
      // If two stubs share an id, the later one replaces the earlier in the index.
      guidesById.put(locationStub.getId(), locationStub);
    }
    allAvailableGuidesById = Collections.unmodifiableMap(guidesById);
    setContentView(R.layout.guides_list);
    guidesListView = (ExpandableListView) findViewById(R.id.guides_list);
    guidesListView.setAdapter(guideAdapter);
    guidesListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition,
                                  long id) {
        GuideGroup guideGroup = (GuideGroup) guideAdapter.getGroup(groupPosition);
        if (guideGroup != null) {
          guideGroup.open(childPosition);
        }
        // The click is always reported as handled, including a click on the placeholder row of an
        // empty group.
        return true;
      }
    });
    guidesListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) contextMenuInfo;
        // Only child rows get a context menu; group headers produce none.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
          int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
          int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
          GuideGroup guideGroup = (GuideGroup) guideAdapter.getGroup(groupPosition);
          // Guides that are not downloaded cannot be deleted, so rows in the AVAILABLE group get
          // no menu.
          if (!GuideGroupType.AVAILABLE.equals(guideGroup.getType())) {
            // The placeholder child of an empty group has no guide.
            final LocationStub guide = (LocationStub) guideAdapter.getChild(groupPosition, childPosition);
            if (guide != null) {
              menu.setHeaderTitle(guide.getName());
              MenuItem item = menu.add(ContextMenu.NONE, ContextMenu.NONE, ContextMenu.NONE,
                  R.string.delete_guide_button);
              item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(final MenuItem menuItem) {
                  trackEvent("Guide", "remove", guide.getId());
                  GuideDownloadActivity.askDeleteGuide(GuideListActivity.this, guide.getId(), guide.getName());
                  return true;
                }
              });
            }
          }
        }
      }
    });
    searchText = (EditText) findViewById(R.id.searchText);
    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Every editor action, such as the keyboard's search or done key, is consumed and does
        // nothing, because the list already filters on each text change.
        return true;
      }
    });
    final Drawable erase = getResources().getDrawable(R.drawable.erase);
    // A drawable needs explicit bounds before setCompoundDrawables will draw it.
    erase.setBounds(0, 0, erase.getIntrinsicWidth(), erase.getIntrinsicHeight());
    searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // The erase icon is shown only while the box holds text, and the touch listener uses its
        // presence to tell whether a tap can clear the box.
        Drawable rightDrawable = Strings.isNullOrEmpty(searchText.getText().toString()) ? null : erase;
        searchText.setCompoundDrawables(null, null, rightDrawable, null);
      }

      @Override
      public void afterTextChanged(final Editable s) {
        // Filtering runs after each edit, so the list follows every keystroke.
        filterGuides();
      }
    });
    // erase functionality for EditText
    searchText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View v, final MotionEvent event) {
        // Index 2 of the compound drawables is the right-hand one, the erase icon.
        if (searchText.getCompoundDrawables()[2] != null) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap counts as a hit on the icon when it lands in the strip the icon fills at the
            // right edge; for a 300-pixel-wide box with 10 pixels of right padding and a 24-pixel
            // icon, any release past x = 266 clears the text.
            if (event.getX() > searchText.getWidth() - searchText.getPaddingRight() - erase.getIntrinsicWidth()) {
              searchText.setText("");
              searchText.setCompoundDrawables(null, null, null, null);
            }
          }
        }
        // Returning false lets the EditText still handle the touch, for example to place the
        // cursor.
        return false;
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateList();
    // Groups are rebuilt by updateList, so every group is expanded again each time the screen
    // comes back.
    for (int i = 0; i < guideAdapter.getGroupCount(); ++i) {
      guidesListView.expandGroup(i);
    }
    CurrencyService.get(this).maybeRefreshCache();
    // The listener set here is cleared in onPause, so guidesUpdated is called only while the
    // screen is in the foreground.
    GuideDownloadService.get(this).setListener(this);
    GuideDownloadService.get(this).maybeRefreshIndexInBackground();
  }

  @Override
  public void onPause() {
    super.onPause();
    GuideDownloadService.get(this).clearListener();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Closeables.closeQuietly(locationStore);
    Closeables.closeQuietly(userDatabase);
  }

  protected void openGuide(String guideId) {
    Intent intent = new Intent(this, RootLocationActivity.class);
    intent.putExtra("guide", guideId);
    startActivity(intent);
  }

  protected void viewGuideInfo(String guideId) {
    Intent intent = new Intent(this, GuideDownloadActivity.class);
    intent.putExtra("guide", guideId);
    startActivity(intent);
  }

  /**
   * Called by the download service when its guide data changes; it rebuilds the groups from fresh
   * downloaded and available data.
   */
  public void guidesUpdated() {
    updateList();
  }

  private void updateList() {
    updateDownloadedGuides();
    updateAvailableGuides();
    filterGuides();
  }

  /**
   * Rebuilds the downloaded-id set, then lists the downloaded guides that have a last-viewed time,
   * newest first.
   */
  private void updateDownloadedGuides() {
    downloadedGuides = LocationStoreInstaller.downloadedGuides(this);
    downloadedGuidesIds.clear();
    // With nothing downloaded, the id set is left empty and lastOpenedGuides keeps its earlier
    // value.
    if (!downloadedGuides.isEmpty()) {
      for (GuideManifest guideManifest : downloadedGuides) {
        downloadedGuidesIds.add(guideManifest.getId());
      }
      lastOpenedGuides = Lists.newArrayList();
      final Map<String, Date> guidesLastViewedTimes = userDatabase.getGuidesLastViewedTimes();
      for (GuideManifest guideManifest : downloadedGuides) {
        Date date = guidesLastViewedTimes.get(guideManifest.getId());
        if (date != null) {
          lastOpenedGuides.add(guideManifest);
        }
      }
      Ordering<GuideManifest> byLastViewed = new Ordering<GuideManifest>() {
        @Override
        public int compare(GuideManifest guide1, GuideManifest guide2) {
          Date date1 = guidesLastViewedTimes.get(guide1.getId());
          Date date2 = guidesLastViewedTimes.get(guide2.getId());
          // Dates are compared in reverse, so the most recently viewed guide comes first; both
          // dates exist because only guides with a recorded time were added.
          return date2.compareTo(date1);
        }
      };
      Collections.sort(lastOpenedGuides, byLastViewed);
    }
  }

  /**
   * Keeps only guides the download service can provide, logging each one it drops, so the order of
   * allAvailableGuides is kept.
   */
  private void updateAvailableGuides() {
    final GuideDownloadService service = GuideDownloadService.get(this);
    Predicate<LocationStub> predicate = new Predicate<LocationStub>() {
      @Override
      public boolean apply(LocationStub guideInList) {
        if (!service.hasGuide(guideInList.getId())) {
          Log.w("Valvovio", "Guide for location not available for download: " + guideInList.getId());
          return false;
        }
        return true;
      }
    };
    availableGuides = Lists.newArrayList(Iterables.filter(allAvailableGuides, predicate));
  }

  /**
   * Filters by the query, sorts, then splits the result into downloaded and not-downloaded guides,
   * so a downloaded guide shows only if it passed the availability filter and the search.
   */
  protected void filterGuides() {
    final String query = getFilterText();
    List<LocationStub> filteredAvailableGuides;
    try {
      filteredAvailableGuides = filterAvailableGuides(query);
    } catch (final IllegalStateException e) {
      Log.w("Valvovio", e);
      return;
    } catch (final PatternSyntaxException e) {
      Log.w("Valvovio", e);
      return;
    }
    sortGuides(filteredAvailableGuides);
    final List<LocationStub> filteredDownloadedGuides = Lists.newArrayList();
    for (LocationStub guide : filteredAvailableGuides) {
      if (downloadedGuidesIds.contains(guide.getId())) {
        filteredDownloadedGuides.add(guide);
      }
    }
    // What remains are the guides the user could still download.
    filteredAvailableGuides.removeAll(filteredDownloadedGuides);
    guideGroups.clear();
    // The recent group shows only with an empty search box, at least five downloaded guides in the
    // list and at least one recorded view.
    if (!listIsFiltered && filteredDownloadedGuides.size() >= MIN_DOWNLOADED_TO_SHOW_LAST_OPENED_GUIDES && !lastOpenedGuides.isEmpty()) {
      List<LocationStub> filteredLastOpenedGuides = filterLastOpenedGuides();
      guideGroups.add(new GuideGroup(GuideGroupType.LAST_OPENED, filteredLastOpenedGuides));
    }
    // DOWNLOADED and AVAILABLE groups are always added, even when empty, so the adapter can show
    // their placeholder text.
    guideGroups.add(new GuideGroup(GuideGroupType.DOWNLOADED, filteredDownloadedGuides));
    guideGroups.add(new GuideGroup(GuideGroupType.AVAILABLE, filteredAvailableGuides));
    guideAdapter.notifyDataSetChanged();
  }

  /**
   * Walks the newest-first list and returns up to two guides, skipping ids that have no stub among
   * all known guides.
   */
  private List<LocationStub> filterLastOpenedGuides() {
    List<LocationStub> filteredLastOpenedGuides = Lists.newArrayList();
    for (GuideManifest guideManifest : lastOpenedGuides) {
      LocationStub guideInList = allAvailableGuidesById.get(guideManifest.getId());
      if (guideInList == null) {
        continue;
      }
      filteredLastOpenedGuides.add(guideInList);
      if (filteredLastOpenedGuides.size() == MAX_LAST_OPENED_GUIDES) {
        break;
      }
    }
    return filteredLastOpenedGuides;
  }

  /**
   * Returns a new mutable list each time, because the caller sorts it and removes downloaded
   * guides from it.
   */
  private List<LocationStub> filterAvailableGuides(String query) throws PatternSyntaxException {
    final Pattern pattern;
    List<LocationStub> filteredAvailableGuides;
    // The match records are cleared first, so bold names and highlighted cities never carry over
    // from an earlier query.
    matchedGuides.clear();
    matchedCityByGuide.clear();
    pattern = getPatternForFilterText(query);
    // listIsFiltered stays set until the next filtering and also decides which group message and
    // recent-group rule apply.
    listIsFiltered = pattern != null;
    if (!listIsFiltered) {
      filteredAvailableGuides = new ArrayList<LocationStub>(availableGuides);
    } else {
      Predicate<LocationStub> predicate = new Predicate<LocationStub>() {
        @Override
        public boolean apply(LocationStub guideInList) {
          // find() with the leading \b matches the query at the start of any word in the name,
          // ignoring case; "par" matches "Paris" and "Upper Paraná" but not "Spark".
          return pattern == null || pattern.matcher(guideInList.getName()).find();
        }
      };
      filteredAvailableGuides = Lists.newArrayList(Iterables.filter(availableGuides, predicate));
      // With a narrow enough result, the name matches are remembered for bold display and first
      // place in the sort, and the store's n-gram search is added to find guides through one of
      // their cities.
      if (filteredAvailableGuides.size() <= MAX_RESULTS_FOR_MATCHING_NGRAMS) {
        matchedGuides.addAll(filteredAvailableGuides);
        List<WorldguideNGram> worldguideNGramMatches = locationStore.getNGramWorldGuideMatches(query);
        for (WorldguideNGram match : worldguideNGramMatches) {
          LocationStub locationStub = allAvailableGuidesById.get(match.getGuideId());
          if (locationStub == null) {
            Log.w("Valvovio", "Missing guide for ngram: " + match.getGuideId());
            continue;
          }
          // The matched city is recorded even for guides already found by name; only the most
          // recent match is kept for each guide.
          matchedCityByGuide.put(locationStub, match.getLocationName());
          // Guides found only through a city are added at the end but are not put in
          // matchedGuides, so they sort among the unmatched ones.
          if (!filteredAvailableGuides.contains(locationStub)) {
            filteredAvailableGuides.add(locationStub);
          }
        }
      }
    }
    return filteredAvailableGuides;
  }

  private String getFilterText() {
    // The text is trimmed, so input made only of spaces counts as no filter.
    String filterText = searchText.getText().toString().trim();
    if (Strings.isNullOrEmpty(filterText)) {
      filterText = null;
    }
    return filterText;
  }

  private Pattern getPatternForFilterText(String filterText) throws PatternSyntaxException {
    // The text is compiled as a regular expression, not escaped, so characters such as "." or "*"
    // keep their regex meaning.
    return !Strings.isNullOrEmpty(filterText) ? Pattern.compile("\\b" + filterText, Pattern.CASE_INSENSITIVE) : null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.guide_list_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.refresh_guide_list_menu_item:
        // Unlike the maybeRefreshIndexInBackground call in onResume, this menu item always asks
        // for a new index.
        GuideDownloadService.get(this).refreshIndexInBackground();
        break;
      default:
        // Other items go to the shared menu handling first, then to the default handling.
        result = MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public boolean onSearchRequested() {
    // The search key focuses the in-screen box and raises the soft keyboard, and returning true
    // reports the request as handled.
    searchText.requestFocus();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(searchText, 0);
    return true;
  }

  /**
   * Sorts in place with name-matched guides first, then by name ignoring case; with Rome matched
   * and Athens not, the order is Rome, Athens, even though A comes before R.
   */
  private void sortGuides(List<LocationStub> filteredGuides) {
    Comparator<LocationStub> comparator = new Comparator<LocationStub>() {
      public int compare(LocationStub guide1, LocationStub guide2) {
        final boolean guide1Matched = matchedGuides.contains(guide1);
        final boolean guide2Matched = matchedGuides.contains(guide2);
        if (guide1Matched && !guide2Matched) {
          return -1;
        } else if (!guide1Matched && guide2Matched) {
          return 1;
        } else {
          return String.CASE_INSENSITIVE_ORDER.compare(guide1.getName(), guide2.getName());
        }
      }
    };
    Collections.sort(filteredGuides, comparator);
  }

  protected void loadListItemView(View guideNode, LocationStub guideInList) {
    final TextView name = (TextView) guideNode.findViewById(R.id.name);
    name.setText(getGuideNameHtml(guideInList));
    final TextView subtext = (TextView) guideNode.findViewById(R.id.subtext);
    subtext.setText(getGuideTopCitiesHtml(guideInList));
    final ImageView image = (ImageView) guideNode.findViewById(R.id.image);
    final BitmapDrawable guideImage;
    // The image is cleared first, so a reused row never keeps the previous guide's picture while
    // this one loads or if loading fails.
    image.setImageDrawable(null);
    try {
      guideImage = locationStore.loadImage(guideInList.getImagePath());
    } catch (IOException e) {
      Log.w("Valvovio", "Could not open guide image for guide: " + guideInList.getId(), e);
      return;
    } catch (IllegalStateException e) {
      return;
    }
    image.setImageDrawable(guideImage);
  }

  private Spanned getGuideNameHtml(LocationStub guideInList) {
    String name = guideInList.getName();
    // Only name-matched guides are bold; the name is escaped before being wrapped, so characters
    // such as "&" or "<" display as written.
    if (matchedGuides.contains(guideInList)) {
      name = "<b>" + StringEscapeUtils.escapeHtml4(name) + "</b>";
    }
    return Html.fromHtml(name);
  }

  /**
   * Returns null when the guide has no top-cities text, which leaves the subtext empty.
   */
  private Spanned getGuideTopCitiesHtml(LocationStub guideInList) {
    final Spanned html;
    String topCities = guideInList.getTopCities();
    if (Strings.isNullOrEmpty(topCities)) {
      html = null;
    } else {
      topCities = StringEscapeUtils.escapeHtml4(topCities);
      String matchedCityName = matchedCityByGuide.get(guideInList);
      if (matchedCityName != null) {
        matchedCityName = StringEscapeUtils.escapeHtml4(matchedCityName);
        // The list is split on ", " after escaping, so the escaped city name is removed and then
        // put first in bold; "Rome, Milan, Florence" with Milan matched becomes "<b>Milan</b>,
        // Rome, Florence", and a city missing from the list is just added at the front.
        List<String> topCitiesList = Lists.newArrayList(Arrays.asList(topCities.split(", ")));
        topCitiesList.remove(matchedCityName);
        topCitiesList.add(0, "<b>" + matchedCityName + "</b>");
        topCities = Joiner.on(", ").join(topCitiesList);
      }
      // The joined cities are placed into the and_more string resource before the HTML is parsed.
      html = Html.fromHtml(getString(R.string.and_more, topCities));
    }
    return html;
  }

  private int dip(int dip) {
    return Units.dip(this, dip);
  }

  private int sp(int sp) {
    return Units.sp(this, sp);
  }

  protected enum GuideGroupType {
    LAST_OPENED, DOWNLOADED, AVAILABLE
  }

  /**
   * One header and its rows; the list it holds is the one filterGuides built for it.
   */
  protected class GuideGroup {
    private GuideGroupType type;
    private List<LocationStub> list;

    public GuideGroup(GuideGroupType type, List<LocationStub> list) {
      this.type = type;
      this.list = list;
    }

    public List<LocationStub> getGuides() {
      return list;
    }

    /**
     * The placeholder row of an empty group opens nothing; available guides open their info page,
     * and downloaded or recent guides open the guide itself.
     */
    public void open(int childPosition) {
      if (!getGuides().isEmpty()) {
        final LocationStub guide = getGuides().get(childPosition);
        if (GuideGroupType.AVAILABLE.equals(getType())) {
          viewGuideInfo(guide.getId());
        } else {
          openGuide(guide.getId());
        }
      }
    }

    private GuideGroupType getType() {
      return type;
    }

    /**
     * Expanded headers show only the title, and collapsed ones add the number of guides, so a
     * collapsed group still tells how many rows it hides.
     */
    public CharSequence getText(boolean isExpanded) {
      final String text;
      if (isExpanded) {
        if (GuideGroupType.DOWNLOADED.equals(getType())) {
          text = getString(R.string.your_guides);
        } else if (GuideGroupType.AVAILABLE.equals(getType())) {
          text = getString(R.string.available_guides);
        } else if (GuideGroupType.LAST_OPENED.equals(getType())) {
          text = getString(R.string.last_opened_guides);
        } else {
          throw new RuntimeException();
        }
      } else {
        if (GuideGroupType.DOWNLOADED.equals(getType())) {
          text = getString(R.string.your_guides_with_count, getGuides().size());
        } else if (GuideGroupType.AVAILABLE.equals(getType())) {
          text = getString(R.string.available_guides_with_count, getGuides().size());
        } else if (GuideGroupType.LAST_OPENED.equals(getType())) {
          text = getString(R.string.last_opened_guides_with_count, getGuides().size());
        } else {
          throw new RuntimeException();
        }
      }
      return text;
    }

    /**
     * Text for the placeholder row: any group in a filtered list shows the no-match message with
     * the escaped query, and when the list is not filtered only DOWNLOADED and AVAILABLE have a
     * message, while any other type throws.
     */
    public CharSequence getNothingHereText() {
      final CharSequence nothingHereText;
      if (listIsFiltered) {
        String query = getFilterText();
        query = StringEscapeUtils.escapeHtml4(query);
        nothingHereText = Html.fromHtml(getString(R.string.your_search_did_not_match_any_guides_html, query));
      } else if (GuideGroupType.DOWNLOADED.equals(getType())) {
        nothingHereText = getString(R.string.download_a_guide_to_start_exploring);
      } else if (GuideGroupType.AVAILABLE.equals(getType())) {
        nothingHereText = getString(R.string.wow_you_downloaded_all_the_available_guides);
      } else {
        throw new RuntimeException();
      }
      return nothingHereText;
    }
  }

  /**
   * Shows guideGroups as list data, with one placeholder row standing in for the empty rows of a
   * group.
   */
  private class GuideAdapter extends BaseExpandableListAdapter {
    /**
     * The two row kinds need different views, so getChildTypeCount reports two kinds and a view
     * built for one is not used for the other.
     */
    private static final int NOTHING_HERE_ITEM_TYPE = 0;
    private static final int GUIDE_ITEM_TYPE = 1;

    public int getGroupCount() {
      return guideGroups.size();
    }

    public int getChildrenCount(int groupPosition) {
      // An empty group still reports one child, the placeholder row.
      return Math.max(1, guideGroups.get(groupPosition).getGuides().size());
    }

    public int getChildType(int groupPosition, int childPosition) {
      final GuideGroup guideGroup = guideGroups.get(groupPosition);
      final int type;
      if (guideGroup.getGuides().isEmpty()) {
        if (childPosition == 0) {
          type = NOTHING_HERE_ITEM_TYPE;
        } else {
          // Only position 0 exists in an empty group; any other position means the list and
          // guideGroups disagree.
          throw new IllegalStateException("Requesting illegal child of empty group: " + groupPosition + " " + childPosition);
        }
      } else {
        type = GUIDE_ITEM_TYPE;
      }
      return type;
    }

    @Override
    public int getChildTypeCount() {
      return 2;
    }

    @Override
    public Object getGroup(int groupPosition) {
      return guideGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      if (getChildType(groupPosition, childPosition) == NOTHING_HERE_ITEM_TYPE) {
        return null;
      } else {
        GuideGroup guideGroup = guideGroups.get(groupPosition);
        return guideGroup.getGuides().get(childPosition);
      }
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      if (getChildType(groupPosition, childPosition) == NOTHING_HERE_ITEM_TYPE) {
        // The placeholder id moves the group index into the upper 32 bits, so group 2 gives
        // 8589934592, while guide rows use the hash of the guide id.
        return ((long) groupPosition) << 32;
      } else {
        GuideGroup guideGroup = guideGroups.get(groupPosition);
        final LocationStub guide = guideGroup.getGuides().get(childPosition);
        return guide.getId().hashCode();
      }
    }

    @Override
    public boolean hasStableIds() {
      // Stable ids let the list keep expansion and selection across notifyDataSetChanged, based on
      // the ids from getGroupId and getChildId.
      return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      TextView groupView = (TextView) convertView;
      if (groupView == null) {
        groupView = new TextView(GuideListActivity.this);
        groupView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        groupView.setGravity(Gravity.CENTER);
        // Padding and text size are set only when a header view is first built; reused headers
        // just get new text.
        groupView.setPadding(dip(10), dip(11), dip(10), dip(8));
        // sp() already converts to pixels, so the size is given in pixels.
        groupView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(12));
        groupView.setBackgroundColor(Color.parseColor("#CBCBCB"));
        groupView.setTextColor(Color.BLACK);
      }
      GuideGroup guideGroup = guideGroups.get(groupPosition);
      groupView.setText(guideGroup.getText(isExpanded));
      return groupView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      final int type = getChildType(groupPosition, childPosition);
      // The view passed on may be null, in which case each builder below creates a fresh view of
      // the right kind.
      final View guideNode = getViewIfTypeIs(convertView, type);
      final View v;
      if (type == NOTHING_HERE_ITEM_TYPE) {
        v = getNothingHereView(groupPosition, childPosition, guideNode, parent);
      } else {
        v = getGuideView(groupPosition, childPosition, guideNode, parent);
      }
      setViewType(v, type);
      return v;
    }

    private View getNothingHereView(int groupPosition, int childPosition, View v, ViewGroup parent) {
      TextView nothingHereView = (TextView) v;
      if (nothingHereView == null) {
        nothingHereView = new TextView(GuideListActivity.this.getApplicationContext());
        nothingHereView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nothingHereView.setGravity(Gravity.CENTER);
        nothingHereView.setPadding(dip(8), dip(8), dip(8), dip(10));
        nothingHereView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(10));
        nothingHereView.setBackgroundColor(Color.WHITE);
        nothingHereView.setTextColor(Color.BLACK);
      }
      GuideGroup guideGroup = guideGroups.get(groupPosition);
      nothingHereView.setText(guideGroup.getNothingHereText());
      return nothingHereView;
    }

    private View getGuideView(int groupPosition, int childPosition, View guideNode, ViewGroup parent) {
      GuideGroup guideGroup = guideGroups.get(groupPosition);
      // The guide is looked up before the view, so an empty group reaching this path would fail
      // here rather than show a blank row.
      LocationStub guideInList = guideGroup.getGuides().get(childPosition);
      View v;
      if (guideNode == null) {
        final LayoutInflater inflater = getLayoutInflater();
        v = inflater.inflate(R.layout.guide_item, parent, false);
      } else {
        v = guideNode;
      }
      // On a failed image load the image view is left empty.
      loadListItemView(v, guideInList);
      return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Every row, including placeholders, can be clicked, and the click listener in onCreate
      // ignores placeholders.
      return true;
    }
  }
}
