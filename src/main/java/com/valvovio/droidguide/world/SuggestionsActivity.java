/*
 * Shows the suggestions for one location as swipeable pages, filled in asynchronously by a
 * SuggestionsProvider. onCreate wires up the stores, buttons, click handlers and pager adapter,
 * then loadSuggestions shows a cancelable progress dialog, starts location updates and, on a
 * background thread, waits for the provider to load before asking it for suggestions with whatever
 * user location has arrived by then. The provider calls back through provideSuggestion for each
 * result and onFinishSuggesting at the end. The suggestions list is shared by the adapter, the
 * click and dislike handlers and updateButtons, and the pager always shows one extra end page
 * after the last suggestion.
 */
package com.valvovio.droidguide.world;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.R;
import com.valvovio.droidguide.LocationRequester;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Suggestion;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public class SuggestionsActivity extends TrackedActivity implements SuggestionsProvider.SuggestionsClient {

  /**
   * Only appended to, on the main thread, so list index equals pager position; cleared when
   * loading starts again.
   */
  protected final List<DisplayedSuggestion> suggestions = Lists.newArrayList();

  protected String locationId;
  protected LocationSnippet location;
  // Location of the user, which is used to generate suggestions.
  private Location usersLocation = null;

  private FavoritesUtil favoritesUtil;

  private Button favoritesButton;
  private Button dislikeButton;

  private UserDatabase userDatabase;
  private LocationStore locationStore;
  private String guide;

  private View.OnClickListener suggestionClickListener;

  private ViewPager viewPager;

  private LocationRequester locationRequester;
  private SuggestionsProvider provider;
  private ProgressDialog loadingDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    userDatabase = new UserDatabase(this);
    guide = LocationStore.getGuideFromActivity(this);
    locationStore = new LocationStore(this, guide);

    setContentView(R.layout.suggestions);

    // Throws if the intent has no extras or no "location" string, so the activity cannot start
    // without one.
    locationId = Preconditions.checkNotNull(getIntent().getExtras().getString("location"));
    location = locationStore.getSlimLocation(locationId);

    favoritesUtil = new FavoritesUtil(this, userDatabase, location);

    // Creating the provider starts loading its hidden WebView right away, so it can load while the
    // rest of the screen is set up.
    provider = new SuggestionsProvider(this, locationStore, userDatabase, location);

    // Initialize location.
    locationRequester = new LocationRequester(this, new LocationRequester.Listener() {
      @Override
      public void locationUpdated(Location location) {
        // Keeps only the latest fix; it is read once, when the provider is asked for suggestions,
        // so later fixes do not change the results.
        usersLocation = location;
      }
    });

    favoritesButton = (Button) findViewById(R.id.viewFavoritesButton);
    favoritesUtil.setViewFavoritesButtonHandler(favoritesButton, location);

    viewPager = (ViewPager) findViewById(R.id.suggestionsPager);
    // Hidden until the first suggestion arrives; updateButtons also uses this visibility to decide
    // whether the favorites button may show.
    viewPager.setVisibility(View.GONE);

    // Opens the current suggestion according to its kind: a POI opens PlaceActivity with a "poi"
    // extra, a daytrip, location or activity opens a place or location screen, and a dish opens a
    // generated HTML page.
    suggestionClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        trackEvent("Suggestions", "click", viewPager.getCurrentItem());
        DisplayedSuggestion suggestion = getCurrentSuggestion();
        if (suggestion.isPoiSuggestion()) {
          Intent intent = new Intent(SuggestionsActivity.this, PlaceActivity.class);
          intent.putExtra("guide", guide);
          intent.putExtra("poi", suggestion.getForeignKey());
          startActivity(intent);
        } else if (suggestion.isDaytripSuggestion() || suggestion.isLocationSuggestion()
            || suggestion.isActivitySuggestion()) {
          // Launch LocationActivity or PlaceActivity, according to whether
          // the suggested location is compact.
          LocationSnippet suggestionLocation = suggestion.getLocation(locationStore);
          // Compact locations are shown as a single place; others get the full LocationActivity.
          if (suggestionLocation.isCompact()) {
            Intent intent = new Intent(SuggestionsActivity.this, PlaceActivity.class);
            intent.putExtra("guide", guide);
            intent.putExtra("location", suggestion.getForeignKey());
            startActivity(intent);
          } else {
            Intent intent = new Intent(SuggestionsActivity.this, LocationActivity.class);
            intent.putExtra("guide", guide);
            intent.putExtra("location", suggestion.getForeignKey());
            startActivity(intent);
          }
        } else if (suggestion.isDishSuggestion()) {
          LocationStore.HtmlPage htmlPage = suggestion.getHtmlPage(locationStore);
          Intent intent = new Intent(SuggestionsActivity.this, WebViewActivity.class);
          intent.putExtra("guide", guide);
          // The page id is appended to the phrasebook asset path and passed as "url", while the
          // actual content goes in the "html" extra below.
          intent.putExtra("url", "file:///android_asset/phrasebook/" + htmlPage.getId());
          // Wraps the stored page body with the shared stylesheet and scripts from the app assets.
          intent.putExtra("html", "<html><head>\n"
            + "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n"
            + "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n"
            + "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n"
            + "</head><body>"
            + htmlPage.getContents()
            + "</body></html>");
          intent.putExtra("caption", htmlPage.getName());
          intent.putExtra("icon", R.drawable.eat);
          startActivity(intent);
        } else {
          // Any suggestion kind not handled above ends in an exception.
          throw new RuntimeException();
        }
      }
    };

    CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
    // Each page change refreshes the buttons so favorites and dislike match the page now shown.
    indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        trackEvent("Suggestions", "scroll", position);
        updateButtons();
      }
    });

    // Prepare the swipe view.
    viewPager.setAdapter(new PagerAdapter() {
      // Remembers the instantiated end page so getItemPosition can tell the pager to move it as
      // suggestions arrive.
      Object endView = null;

      @Override
      public int getCount() {
        // For example 3 suggestions give 4 pages: positions 0 to 2 are suggestions and position 3
        // is the end page.
        return suggestions.size() + 1; // One for the last view.
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position < suggestions.size()) {
          DisplayedSuggestion suggestion = suggestions.get(position);
          view = suggestion.createView(locationStore, getLayoutInflater(), suggestionClickListener);
        } else {
          // The last view.
          view = getLayoutInflater().inflate(R.layout.suggestions_end, null);
          ImageView image = (ImageView) view.findViewById(R.id.image);
          try {
            image.setImageDrawable(locationStore.loadImage(location.getImageId()));
          } catch (IOException e) {
            Log.w("Valvovio", "Failed to get image for location: " + location.getId());
          }
          endView = view;
        }
        container.addView(view);
        return view;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clears the reference once the end page is destroyed, so a stale view is never reported
        // as the end page.
        if(object == endView) {
          endView = null;
        }
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }

      @Override
      public int getItemPosition(Object object) {
        // After each added suggestion the end page reports its new index, e.g. it moves from 2 to
        // 3 when the third suggestion arrives, so the pager creates a suggestion page in its old
        // slot.
        if (object == endView) {
          return suggestions.size();
        }
        // Suggestion pages keep their position because new suggestions are only appended after
        // them.
        return POSITION_UNCHANGED;
      }
    });

    // Set up page indicators.
    indicator.setViewPager(viewPager);

    favoritesUtil.setButtonHandlers(locationId);

    dislikeButton = (Button) findViewById(R.id.dislikeButton);
    // Records a dislike for the current suggestion by kind, then moves one page on; the suggestion
    // itself stays in the list for this session.
    dislikeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        trackEvent("Suggestions", "dislike", viewPager.getCurrentItem());
        Suggestion suggestion = getCurrentSuggestion();
        if (suggestion.isPoiSuggestion()) {
          userDatabase.dislikePoiSuggestion(suggestion.getForeignKey());
        } else if (suggestion.isDaytripSuggestion() || suggestion.isLocationSuggestion()
          || suggestion.isActivitySuggestion()) {
          userDatabase.dislikeLocationSuggestion(suggestion.getForeignKey());
        } else if (suggestion.isDishSuggestion()) {
          // Dish suggestions are stored as HTML dislikes; any other kind records nothing but still
          // shows the toast.
          userDatabase.dislikeHtmlSuggestion(suggestion.getForeignKey());
        }
        Toast.makeText(SuggestionsActivity.this, R.string.suggestion_removed, Toast.LENGTH_SHORT)
            .show();
        // Show next suggestion.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
      }
    });

    loadSuggestions();
  }

  /**
   * Resets the screen and starts a new round of suggestions; canceling the dialog closes the
   * activity.
   */
  private void loadSuggestions() {
    // Show a progress dialog with a cancel button
    loadingDialog = ProgressDialog.show(this, "",
        getString(R.string.loading_please_wait), true, true,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        });
    // Started before the background thread so a fix can arrive while the provider finishes
    // loading; stopped in onFinishSuggesting.
    locationRequester.start();
    suggestions.clear();
    // With the list now empty, the adapter has only the end page, and updateButtons hides the
    // dislike button.
    viewPager.getAdapter().notifyDataSetChanged();
    updateButtons();

    // provider.init blocks on a latch until the WebView finishes loading, so it runs here to keep
    // that wait off the main thread.
    Thread suggesterThread = new Thread() {
      @Override
      public void run() {
        Runnable askForSuggestionsRunnable = new Runnable() {
          @Override
          public void run() {
            // Runs on the provider's handler thread after init, reading usersLocation at that
            // moment, which may still be null.
            provider.suggestTo(SuggestionsActivity.this, usersLocation);
          }
        };
        provider.init(askForSuggestionsRunnable);
      }
    };
    suggesterThread.start();
  }

  @Nullable
  protected DisplayedSuggestion getCurrentSuggestion() {
    try {
      // On the end page the index equals the list size, so this returns null there.
      return suggestions.get(viewPager.getCurrentItem());
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  protected void updateButtons() {
    // False on the end page, e.g. with 3 suggestions and current item 3.
    boolean isSuggestionShowing = viewPager.getCurrentItem() < suggestions.size();
    // Favorites buttons only apply when the shown suggestion has a place.
    if (isSuggestionShowing && getCurrentSuggestion().hasPlace()) {
      favoritesUtil.setPlace(getCurrentSuggestion().getPlace(locationStore));
      favoritesUtil.updateButtons();
    } else {
      favoritesUtil.hideButtons();
    }

    dislikeButton.setVisibility(isSuggestionShowing ? View.VISIBLE : View.GONE);
    // The favorites button only shows on the end page, after the pager is visible, and only if the
    // user has favorites for this location.
    boolean isFavoritesButtonVisible = !isSuggestionShowing
        && viewPager.getVisibility() == View.VISIBLE
        && userDatabase.hasFavorites(locationStore, location);
    favoritesButton.setVisibility(isFavoritesButtonVisible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void provideSuggestion(DisplayedSuggestion suggestion) {
    // Called on the main thread through the provider's handler.
    suggestions.add(suggestion);
    viewPager.getAdapter().notifyDataSetChanged();
    viewPager.setVisibility(View.VISIBLE);
    updateButtons();

    // Get rid of loading dialog once user sees something.
    try {
      // Runs for every suggestion, so only the first call matters.
      loadingDialog.dismiss();
    } catch (IllegalArgumentException e) {
      // Ignore.
    }
  }

  @Override
  public void onFinishSuggesting() {
    // Stops location updates whether or not any suggestion came back.
    locationRequester.stop();
    // With no suggestions the dialog is still up, so it is closed here before the toast and
    // finish.
    if (suggestions.isEmpty()) {
      // Ensure that in case of error the user sees some feedback.
      try {
        loadingDialog.dismiss();
      } catch (IllegalArgumentException e) {
        // Ignore.
      }
      Toast.makeText(this, R.string.no_suggestions, Toast.LENGTH_LONG).show();
      finish();
    }
  }
}
