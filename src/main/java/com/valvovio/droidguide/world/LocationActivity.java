/*
 * Builds the home screen of one place or region from a downloaded guide. onCreate opens a
 * LocationStore, takes the location from the "location" intent extra or else the guide's root, and
 * fills a list of HomeMenuItem entries whose click listeners each start another screen with the
 * guide and location id as extras. Location fixes from LocationRequester and updates from
 * ChallengeService both lead to evaluateChallenges, which slides a challenge popover in or out.
 * locationUpdated also reveals the nearby button once a fix falls inside the location's map
 * bounds. onResume and onPause start and stop these sources only when the store opened, and every
 * successful onCreate counts an app open in shared preferences to decide when to ask for a rating.
 */
package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.Feedback;
import com.valvovio.droidguide.LocationRequester;
import com.valvovio.droidguide.challenge.Challenge;
import com.valvovio.droidguide.challenge.ChallengeService;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.map.MapBounds;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Home screen of a location. */
public class LocationActivity extends TrackedActivity implements LocationRequester.Listener,
    ChallengeService.Listener {
  /**
   * Passed to hasSuggestionsForLocation as the minimum the location needs before the Suggestions
   * entry is added.
   */
  private static final int MIN_SUGGESTIONS_COUNT = 4;

  /**
   * Home list entries in display order; the adapter and the item click listener both index into it
   * by list position, so the order in which onCreate appends entries is the order shown.
   */
  private List<HomeMenuItem> menuItems = new ArrayList<HomeMenuItem>();

  /** Guide of the place we are at. */
  private String guide;

  /** Place we are at or region we are in. */
  protected LocationSnippet location;

  /**
   * Only made visible by locationUpdated, once a fix lies inside the location's bounds; nothing
   * here hides it again.
   */
  private Button nearbyButton;
  /**
   * Created in onCreate with this activity as its listener, started in onResume and stopped in
   * onPause; its latest fix feeds challenge evaluation and the nearby screen.
   */
  private LocationRequester locationRequester;
  private ChallengeService challengeService;

  /**
   * Its visibility records whether a challenge is on screen; evaluateChallenges reads it to choose
   * between the slide-in and slide-out animations.
   */
  private View challengePopover;
  /**
   * Last result of ChallengeService.evaluate; null means no challenge, and popover clicks then do
   * nothing.
   */
  private Challenge currentChallenge;
  /**
   * Stays null when opening the store failed in onCreate; reallyShowingLocation uses that to skip
   * lifecycle work.
   */
  private LocationStore locationStore;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.location);

    // Read before the store is opened so the re-download dialog below can still name the guide.
    guide = LocationStore.getGuideFromActivity(this);

    TextView name = (TextView) findViewById(R.id.name);
    ImageView image = (ImageView) findViewById(R.id.image);
    FrameLayout imageLayout = (FrameLayout) findViewById(R.id.imageLayout);
    ListView listView = (ListView) findViewById(android.R.id.list);
    challengePopover = findViewById(R.id.challenge_popover);

    // If opening throws a RuntimeException, a world guide offers a re-download in a dialog that
    // can't be cancelled, and any other guide rethrows.
    try {
      locationStore = new LocationStore(this);
    } catch (RuntimeException e) {
      if (!LocationStoreInstaller.isWorldGuide(this)) {
        // Only world guides can be re-downloaded.
        throw e;
      }
      new AlertDialog.Builder(this).setMessage(R.string.guide_corrupt_download_again)
          .setCancelable(false).setPositiveButton(android.R.string.yes,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Both buttons finish the activity, since without a store there is nothing to
                  // show.
                  GuideDownloadService.get(LocationActivity.this).download(guide);
                  finish();
                }
              }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).create().show();
      // Returning here leaves locationStore, locationRequester and challengeService unassigned,
      // which the guarded lifecycle methods rely on.
      return;
    }
    // With an id the matching location is loaded, without one the root; in both cases checkNotNull
    // throws NullPointerException with the given message when none is found.
    String locationId = getIntent().getStringExtra("location");
    if (locationId != null) {
      location = locationStore.getSlimLocation(locationId);
      Preconditions.checkNotNull(location, "Missing location: " + locationId);
    } else {
      // Show home screen
      location = locationStore.getRootLocation();
      Preconditions.checkNotNull(location, "Guide doesn't have root location.");
    }

    // Check for guide updates.
    if (location.isRoot() && LocationStoreInstaller.isWorldGuide(this)) {
      // The update prompt appears only on the root screen of a world guide, only when the guide is
      // updatable and only while wifi is connected; otherwise nothing is asked.
      GuideDownloadService.get(this).maybeRefreshIndexInBackground();
      if (GuideDownloadService.get(this).isUpdatable(guide)) {
        final ConnectivityManager connManager =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null on devices without wifi, hence the null check.
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
          new AlertDialog.Builder(this).setMessage(R.string.guide_update_available_do_you_want_to_download)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  GuideDownloadService.get(LocationActivity.this).download(guide);
                }
              }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          }).create().show();
        }
      }
    }
    // When the image can't be loaded, the drawable is cleared and the image frame is set to wrap
    // its content height.
    try {
      image.setImageDrawable(locationStore.loadImage(location.getImageId()));
    } catch (IOException e) {
      image.setImageDrawable(null);
      imageLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    name.setText(location.getName().toUpperCase());
    // Regions open the map in "loc" mode and keep the button; other locations use "poi" mode and
    // hide the button when they have no map.
    if (location.isRegion()) {
      findViewById(R.id.map).setOnClickListener(gotoMap("loc"));
    } else {
      findViewById(R.id.map).setOnClickListener(gotoMap("poi"));
      if (!location.hasMap()) {
        findViewById(R.id.map).setVisibility(View.GONE);
      }
    }

    // Suggestions
    if (locationStore.getSuggestionsVersion() > 0
        && locationStore.hasSuggestionsForLocation(location.getId(), MIN_SUGGESTIONS_COUNT)) {
      // Added only when the guide has a positive suggestions version and the location passes the
      // MIN_SUGGESTIONS_COUNT check, and it always comes first in the list.
      menuItems.add(new HomeMenuItem("Suggestions", showSuggestions(), R.drawable.star));
    }
    // At a glance or in depth:
    HomeMenuItem inDepthMenuItem;
    // Exactly one of these entries is added: guides with "section" pages get an at-a-glance entry,
    // the rest an in-depth entry opening PlaceActivity for this location.
    if (locationStore.hasHtmlPagesOfType("section")) {
      inDepthMenuItem =
          new HomeMenuItem(location.getName() + " at a glance", openAtAGlance(), R.drawable.bg);
    } else {
      inDepthMenuItem =
          new HomeMenuItem(location.getName() + " in depth", gotoLocation(location.getId()),
              R.drawable.bg);
    }
    menuItems.add(inDepthMenuItem);

    // Destinations:
    if (location.isRegion()) {
      // Regions list their destinations; non-regions get activity entries instead.
      menuItems.add(new HomeMenuItem("Destinations", showPlaces(), R.drawable.around));
    }

    // Activities:
    if (!location.isRegion()) {
      // See-and-do is shown when there are see/do activities or tours, and passes withTours true;
      // eat-drink-sleep below passes false.
      if (!locationStore.getSeeDoActivities(location.getId()).isEmpty()
          || locationStore.hasTours(location)) {
        View.OnClickListener listener =
            showActivities(R.string.see_and_do_in, "seedo", true);
        menuItems.add(new HomeMenuItem(getString(R.string.see_and_do), listener, R.drawable.sights));
      }
      if (!locationStore.getEatDrinkSleepActivities(location.getId()).isEmpty()) {
        View.OnClickListener listener =
            showActivities(R.string.eat_drink_and_sleep_in,
                "eatdrinksleep", false);
        menuItems.add(new HomeMenuItem(getString(R.string.eat_drink_and_sleep), listener,
            R.drawable.eat));
      }
    }

    // Phrasebooks:
    if (location.isRegion() || location.isCityState()) {
      // Phrasebooks only for regions and city-states, one entry per returned page, none when the
      // list is empty.
      List<LocationStore.HtmlPage> phrasebooks =
          locationStore.getAvailableHtmlPages("phrasebook", null);
      for (LocationStore.HtmlPage phrasebook : phrasebooks) {
        menuItems.add(new HomeMenuItem(phrasebook.getName(), showPhrasebook(phrasebook.getId()),
            R.drawable.language));
      }
    }

    // Favorites:
    menuItems.add(new HomeMenuItem(getString(R.string.my_city, location.getName()), showFavorites(),
        R.drawable.mylocation));

    // "Around ..." for all POIs not associated with a region.
    if (!location.isRegion() && location.getParent() == null && !location.isCityState()) {
      // Only for top-level locations (no parent) that are neither regions nor city-states; it
      // reuses showPlaces, like Destinations.
      menuItems.add(new HomeMenuItem("Around " + location.getName(), showPlaces(), R.drawable.around));
    }

    listView.setAdapter(new HomeScreenListAdapter());
    // Forwards the tap to the entry's own listener, passing the ListView as the view; the
    // listeners here ignore that argument.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        menuItems.get(position).listener.onClick(parent);
      }
    });

    // Opens ChallengeActivity for the challenge shown, identified by its index, along with the
    // guide and location.
    challengePopover.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (currentChallenge != null) {
          startActivity(new Intent(LocationActivity.this, ChallengeActivity.class).putExtra("guide",
              LocationStore.getGuideFromActivity(LocationActivity.this)).putExtra("challenge",
              currentChallenge.getIndex()).putExtra("location", location.getId()));
        }
      }
    });
    // challengesUpdate and locationUpdated both end in evaluateChallenges; the listener is set
    // here and again in every onResume.
    challengeService = ChallengeService.get(this);
    locationRequester = new LocationRequester(this, this);
    challengeService.setListener(this);
    challengeService.maybeRefreshCache();

    // Weather is requested only for cities and compact locations.
    if (location.isCity() || location.isCompact()) {
      // Show weather.
      WeatherService.get(this).getWeather(location);
    }

    nearbyButton = (Button) findViewById(R.id.checkin_button);
    // Regions open NearbyLocationsActivity, other locations NearbyPoisActivity; both get the
    // requester's latest fix as "gpslocation".
    nearbyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        if (location.isRegion()) {
          intent.setClass(LocationActivity.this, NearbyLocationsActivity.class);
        } else {
          intent.setClass(LocationActivity.this, NearbyPoisActivity.class);
        }
        intent.putExtra("guide", LocationStore.getGuideFromActivity(LocationActivity.this));
        intent.putExtra("location", location.getId());
        intent.putExtra("gpslocation", locationRequester.getLocation());
        startActivity(intent);
      }
    });

    // Runs after the screen is built, on every onCreate that opened the store.
    maybeAskUserToRateTheApp();
  }

  /**
   * Stops at once when a stored rating is 5 or more, so the counter no longer grows. Otherwise it
   * increments openCount and asks at open 40 and at each multiple of 1000, or on any open after a
   * postponed ask. Example: open 40 while offline sets the postponed flag, so open 41 asks if
   * online and then removes the flag.
   */
  private void maybeAskUserToRateTheApp() {
    SharedPreferences prefs = getRatingPreferences();
    boolean alreadyRatedThisApp = prefs.getInt("appRating", 0) >= 5;
    if (alreadyRatedThisApp) {
      return;
    }

    // Saved before deciding, so every open is counted whether or not the dialog appears.
    long openCount = prefs.getLong("openCount", 0) + 1;
    prefs.edit().putLong("openCount", openCount).commit();

    // Example: counts 40, 1000 and 2000 match; 41 or 1040 match only when a previous ask was
    // postponed.
    boolean mightBeAGoodTimeToAskTheUser = openCount == 40 || (openCount % 1000) == 0;

    boolean ratingPostponed = prefs.getBoolean("appRatingPostponed", false);
    boolean askUserToRate = mightBeAGoodTimeToAskTheUser || ratingPostponed;
    if (!askUserToRate) {
      return;
    }

    // Offline asks are deferred by the flag rather than skipped; the flag is cleared only after
    // the dialog is shown.
    boolean noInternetConnectivity = !Network.hasInternetConnectivity(this);
    if (noInternetConnectivity) {
      // We'll try again in the future.
      prefs.edit().putBoolean("appRatingPostponed", true).commit();
    } else {
      askUserToRateTheApp();
      prefs.edit().remove("appRatingPostponed").commit();
    }
  }

  /**
   * Only changes made by the user act: each tracks the rating, stores it as appRating and then
   * shows a follow-up prompt. Cancelling just dismisses, storing nothing, so the next ask waits
   * for the next count threshold.
   */
  private void askUserToRateTheApp() {
    final Dialog dialog = new Dialog(this);
    dialog.setTitle(R.string.please_rate_our_app);
    dialog.setContentView(R.layout.rate_app);
    RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
      public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
          // The float is truncated, so 4.5 stars counts as 4 and leads to the feedback prompt, not
          // the rating prompt.
          int appRating = (int) rating;
          trackEvent("App", "rate", location.getId(), appRating);
          getRatingPreferences().edit().putInt("appRating", appRating).commit();
          if (appRating >= 5) {
            askUserToRateTheAppInGooglePlay();
          } else {
            askUserForFeedback(appRating);
          }
          dialog.dismiss();
        }
      }
    });

    dialog.setCancelable(true);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * The rating travels with the feedback as extra text, for example "Rating:3".
   */
  private void askUserForFeedback(final int appRating) {
    new AlertDialog.Builder(LocationActivity.this)
        .setTitle(R.string.thanks_for_rating)
        .setMessage(R.string.would_you_like_to_give_us_feedback)
        .setPositiveButton(android.R.string.yes,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                String additionalInfo = "Rating:" + appRating;
                Feedback.giveFeedback(LocationActivity.this, additionalInfo);
              }
            }).setNegativeButton(R.string.later_button,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            }).setCancelable(true).create().show();
  }

  /**
   * Choosing OK tracks a "rate_good" event and opens a market: URI built from
   * Analytics.getPackageName through ACTION_VIEW.
   */
  private void askUserToRateTheAppInGooglePlay() {
    new AlertDialog.Builder(LocationActivity.this)
        .setTitle(R.string.thanks_for_rating)
        .setMessage(R.string.please_rate_us_in_google_play)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            trackEvent("App", "rate_good", location.getId());
            // Launch the Market using the package name.
            final String urlString = "market://details?id=" + Analytics.getPackageName();
            final Uri uriUrl = Uri.parse(urlString);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(intent);
          }
        }).setNegativeButton(R.string.later_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        }).setCancelable(true).create().show();
  }

  /**
   * Asks challengeService for the challenge matching this location and the latest fix, then syncs
   * the popover. The days-left label is shown only for a positive count. The slide-in runs only
   * when the popover is not yet visible, so repeated evaluations don't replay it; with no
   * challenge, a visible popover slides out.
   */
  private void evaluateChallenges() {
    currentChallenge = challengeService.evaluate(location, locationRequester.getLocation());
    if (currentChallenge != null) {
      ((TextView) findViewById(R.id.challenge_category)).setText(currentChallenge.getCategory());
      ((TextView) findViewById(R.id.challenge_title)).setText(currentChallenge.getTitle());

      long daysLeft = currentChallenge.getDaysLeft();
      if (daysLeft > 0) {
        ((TextView) findViewById(R.id.challenge_timeLeft)).setText(getString(R.string.days_left, daysLeft));
        findViewById(R.id.challenge_timeLeft).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.challenge_timeLeft).setVisibility(View.GONE);
      }

      // Tracks the display once per appearance, not on every re-evaluation.
      if (challengePopover.getVisibility() != View.VISIBLE) {
        // Animate the new challenge popover into existence.
        trackEvent("Challenge", "display_popover", currentChallenge.getTitle(), 0);
        challengePopover.setVisibility(View.VISIBLE);
        Animation animation =
            AnimationUtils.loadAnimation(LocationActivity.this, R.anim.slide_in_right);
        challengePopover.setVisibility(View.VISIBLE);
        challengePopover.startAnimation(animation);
      }
    } else {
      if (challengePopover.getVisibility() == View.VISIBLE) {
        // Animate the current challenge popover out of existence.
        Animation animation =
            AnimationUtils.loadAnimation(LocationActivity.this, R.anim.slide_out_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationStart(Animation animation) {
          }

          // GONE is set only when the slide-out ends, so the popover stays visible while it
          // animates away.
          public void onAnimationEnd(Animation animation) {
            challengePopover.setVisibility(View.GONE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        challengePopover.startAnimation(animation);
      }
    }
  }

  /**
   * Returns a listener that opens MapActivity in the given mode for the current location.
   */
  private View.OnClickListener gotoMap(final String mode) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LocationActivity.this, MapActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("location", location.getId());
        intent.putExtra("mode", mode);
        startActivity(intent);
      }
    };
  }

  /**
   * Captures the id at creation, while the other builders read the location field when clicked.
   */
  private View.OnClickListener gotoLocation(final String locationId) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LocationActivity.this, PlaceActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("location", locationId);
        startActivity(intent);
      }
    };
  }

  /**
   * Shared by the Destinations and "Around" entries.
   */
  private View.OnClickListener showPlaces() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LocationActivity.this, PlaceListActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("location", location.getId());
        startActivity(intent);
      }
    };
  }

  /**
   * Opens FavoritesActivity with "favorites" set to true.
   */
  private View.OnClickListener showFavorites() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LocationActivity.this, FavoritesActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("location", location.getId());
        intent.putExtra("favorites", true);
        startActivity(intent);
      }
    };
  }

  private View.OnClickListener showSuggestions() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LocationActivity.this, SuggestionsActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("location", location.getId());
        startActivity(intent);
      }
    };
  }

  /**
   * title is a string resource id passed as an int extra; activityGroup and tours tell
   * ActivityListActivity which activities to list.
   */
  private View.OnClickListener showActivities(final int title, final String activityGroup, final boolean withTours) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LocationActivity.this, ActivityListActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("location", location.getId());
        intent.putExtra("activityGroup", activityGroup);
        intent.putExtra("tours", withTours);
        intent.putExtra("title", title);
        startActivity(intent);
      }
    };
  }

  private View.OnClickListener openAtAGlance() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LocationActivity.this, AtAGlanceActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("location", location.getId());
        startActivity(intent);
      }
    };
  }

  /**
   * Looks the page up by id at click time and wraps its contents in an HTML page that loads the
   * asset stylesheet and scripts; "url" gives the page's asset address.
   */
  private View.OnClickListener showPhrasebook(final String phrasebookId) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LocationStore.HtmlPage phrasebook = locationStore.getHtmlPage(phrasebookId);
        Intent intent = new Intent(LocationActivity.this, WebViewActivity.class);
        intent.putExtra("guide", guide);
        intent.putExtra("url", "file:///android_asset/phrasebook/" + phrasebook.getId());
        intent.putExtra("html",
            "<html><head>\n"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n"
                + "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n"
                + "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n"
                + "</head><body>"
                + phrasebook.getContents()
                + "</body></html>");
        intent.putExtra("caption", phrasebook.getName());
        intent.putExtra("icon", R.drawable.language);
        startActivity(intent);
      }
    };
  }

  /**
   * ChallengeService callback; re-evaluates so new challenge data reaches the popover.
   */
  public void challengesUpdate() {
    evaluateChallenges();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // MenuUtil handles the shared items first; anything it doesn't consume falls back to the
    // default handling.
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * Re-evaluates challenges on every fix. While the nearby button is hidden, the fix is tested
   * against bounds: regions use the around tile box and around zoom, other locations the tile box
   * and min zoom. Once visible, the bounds are not checked again.
   */
  public void locationUpdated(Location locationObj) {
    evaluateChallenges();
    if (nearbyButton.getVisibility() != View.VISIBLE) {
      MapBounds mapBounds = new MapBounds(this);
      if (location.isRegion()) {
        mapBounds.setLatLngBounds(location.getAroundTileBox(), location.getAroundZoom());
      } else {
        mapBounds.setLatLngBounds(location.getTileBox(), location.getMinZoom());
      }
      if (mapBounds.within(locationObj)) {
        nearbyButton.setVisibility(View.VISIBLE);
      }
    }
  }

  public void imageLoaded(Challenge result) {
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Location and challenge updates stop while the screen is paused. onResume restarts both and
    // evaluates challenges at once.
    if (reallyShowingLocation()) {
      // If onCreate returned early, these fields were never assigned; the guard keeps these calls
      // off null fields.
      locationRequester.stop();
      challengeService.clearListener();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (reallyShowingLocation()) {
      locationRequester.start();
      challengeService.setListener(this);
      evaluateChallenges();
      // PublishService is started on each resume of a shown location.
      Intent intent = new Intent(this, PublishService.class);
      startService(intent);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (reallyShowingLocation()) {
      // Closeables.closeQuietly logs and swallows an IOException from close.
      Closeables.closeQuietly(locationStore);
    }
  }

  /**
   * True only when onCreate opened the store, i.e. it went past the corrupt-guide branch.
   */
  private boolean reallyShowingLocation() {
    return locationStore != null;
  }

  /**
   * Preferences where the app rating state is stored.
   */
  protected SharedPreferences getRatingPreferences() {
    // Holds appRating, openCount and appRatingPostponed in the private "location" file.
    return getSharedPreferences("location", MODE_PRIVATE);
  }

  /**
   * Reads menuItems directly, so the list shows whatever onCreate appended, in that order.
   */
  private class HomeScreenListAdapter extends BaseAdapter {
    public int getCount() {
      return menuItems.size();
    }

    public Object getItem(int position) {
      return menuItems.get(position);
    }

    public long getItemId(int position) {
      // HomeMenuItem doesn't override hashCode, so the id comes from the entry object's identity.
      return getItem(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // Only TextViews are created here, so a recycled view can be cast; styling is set once at
      // creation, while the icons and text are rebound for every position.
      TextView view = (TextView) convertView;
      if (view == null) {
        view = new TextView(LocationActivity.this);
        view.setTextSize(20);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(10, 10, 10, 10);
        view.setCompoundDrawablePadding(10);
      }
      HomeMenuItem item = menuItems.get(position);
      view.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, R.drawable.link_arrow, 0);
      view.setText(item.name);

      return view;
    }
  }

  /**
   * A home list entry: its label, the action run when tapped, and the drawable id shown on its
   * left.
   */
  private static class HomeMenuItem {
    private String name;
    private View.OnClickListener listener;
    private int icon;

    public HomeMenuItem(String name, View.OnClickListener listener, int icon) {
      this.name = name;
      this.listener = listener;
      this.icon = icon;
    }
  }
}
