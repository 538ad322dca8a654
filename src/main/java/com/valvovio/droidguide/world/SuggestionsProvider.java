/*
 * Builds candidate lists from the local stores, sends them with the user's context to a suggestion
 * engine loaded in a hidden WebView, and passes its results to a SuggestionsClient on the
 * handler's thread. Status moves from NotLoaded to Loaded when the page finishes, to Ready once
 * init has sent the candidates, to Busy during suggestTo and back to Ready when the engine calls
 * onFinishPush. Calls must come in order: construct on a thread with a Looper, call init off that
 * thread, then call suggestTo on the handler's thread after init's posted runnable runs. For a
 * region the candidates are articles, other locations and their activities; otherwise they are the
 * location's POIs and stored activity and daytrip suggestions.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvovio.droidguide.util.CloseableIterator;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Suggestion;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Runs the suggestion engine in a hidden WebView. Data goes in as javascript: URLs, and results
 * come back through the "Valvovio" interface's push and onFinishPush.
 */
public class SuggestionsProvider {
  /**
   * When true, every step is logged, including the full JavaScript calls and each pushed
   * suggestion.
   */
  private static final boolean DEBUG_ENABLED = true;

  /**
   * Limits activity candidates per location; see the counting in
   * addLocationsAndActivitiesToCandidates.
   */
  private static final int MAX_ACTIVITIES_PER_LOCATION = 3;

  private final Context context;
  private final LocationStore locationStore;
  private final UserDatabase userDatabase;
  private final LocationSnippet location;

  protected final WebView webView;
  /**
   * Released once by onPageFinished; init waits on it before sending candidates.
   */
  protected final CountDownLatch loadedSignal;

  /**
   * Volatile because it is written on the main thread, the JavaScript bridge thread and read by
   * init on a background thread.
   */
  protected volatile Status status;
  private final Handler handler;

  /**
   * Set in suggestTo; push and onFinishPush deliver to it, so results only go to the client of the
   * latest request.
   */
  protected SuggestionsClient client;

  public SuggestionsProvider(Context context, LocationStore locationStore, UserDatabase userDatabase
      , LocationSnippet location) {
    this.loadedSignal = new CountDownLatch(1);
    this.context = context;
    this.locationStore = locationStore;
    this.userDatabase = userDatabase;
    this.location = location;
    // Bound to the Looper of the constructing thread; every result and init's WebView calls are
    // posted here.
    handler = new Handler();

    status = Status.NotLoaded;
    // Uses the application context so the hidden WebView does not hold on to the activity's
    // context.
    webView = new WebView(context.getApplicationContext());
    webView.getSettings().setJavaScriptEnabled(true);
    // Registered before the page loads so the engine can call push and onFinishPush.
    webView.addJavascriptInterface(javascriptInterface, "Valvovio");

    webView.setWebViewClient(new WebViewClient() {

      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (DEBUG_ENABLED) {
          Log.d("Valvovio", "Error received: " + errorCode + ", " + description);
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (DEBUG_ENABLED) {
          Log.d("Valvovio", "Page started: " + url);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (DEBUG_ENABLED) {
          Log.d("Valvovio", "Page finished: " + url);
        }
        status = Status.Loaded;
        // Lets the thread blocked in init continue.
        loadedSignal.countDown();
      }
    });

    // Let long-running suggestion scripts continue instead of being interrupted.
    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public boolean onJsTimeout() {
       return false;
      }
    });

    webView.loadUrl("file:///android_asset/suggestions/engine.html");
  }

  // Pushing is done in the JS thread. It must be kicked off by the main thread (handler),
  // so javascript interface push will handle the push on the main thread.
  private final Object javascriptInterface = new Object() {
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void push(final String jsonSuggestion) {
      if (DEBUG_ENABLED) {
        Log.d("Valvovio", jsonSuggestion);
      }
      handler.post(new Runnable() {
        @Override
        public void run() {
          DisplayedSuggestion suggestion = new Gson().fromJson(
            jsonSuggestion, DisplayedSuggestion.class);
          client.provideSuggestion(suggestion);
        }
      });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onFinishPush() {
      if (DEBUG_ENABLED) {
        Log.d("Valvovio", "No more suggestions");
      }
      handler.post(new Runnable() {
        @Override
        public void run() {
          client.onFinishSuggesting();
        }
      });
      // Set on the bridge thread at once, while the client's onFinishSuggesting is still queued.
      status = Status.Ready;
    }
  };

  public interface SuggestionsClient {
    void provideSuggestion(DisplayedSuggestion suggestion);
    void onFinishSuggesting();
  }

  /**
   * Blocks until the page has loaded, so it must not run on the handler's thread. If interrupted
   * it returns without running the runnable.
   */
  public void init(final Runnable runnable) {
    // Wait until the suggester is loaded.
    try {
      loadedSignal.await();
    } catch (InterruptedException e) {
      return;
    }

    // Candidates are sent only from the Loaded state; otherwise they are skipped but the runnable
    // is still posted.
    if (status == Status.Loaded) {
      // Set up ground truth.
      if (DEBUG_ENABLED) {
        Log.d("Valvovio", "Initializing the suggester");
      }
      final ArrayList<HashMap<String, Object>> candidates = getSuggestionsCandidates();
      Gson gson = new Gson();
      final StringBuilder call = new StringBuilder();
      call.append("javascript:setCandidates(");
      // Gson writes the JSON straight into the builder, giving e.g.
      // javascript:setCandidates([{...},{...}]).
      gson.toJson(candidates, call);
      call.append(")");
      if (DEBUG_ENABLED) {
        Log.d("Valvovio", call.toString());
      }
      // Posted before the runnable on the same handler, so status is Ready before the runnable
      // calls suggestTo.
      handler.post(new Runnable() {
        @Override
        public void run() {
          webView.loadUrl(call.toString());
          status = Status.Ready;
        }
      });
    }
    if (DEBUG_ENABLED) {
      Log.d("Valvovio", "Suggester init done");
    }
    handler.post(runnable);
  }

  public void suggestTo(SuggestionsClient client, Location gpsLocation) {
    if (DEBUG_ENABLED) {
      Log.d("Valvovio", "Asking for suggestions");
    }
    // Throws IllegalArgumentException if called before init's setup has run or while a previous
    // request is still Busy.
    Preconditions.checkArgument(status == Status.Ready);

    this.client = client;
    // Prepare the prompt for the suggestions.
    HashMap<String, Object> environment = Maps.newHashMap();

    Date time = new Date();
    // 24-hour time in a fixed locale, e.g. 21:05, so the engine always gets the same format.
    String timeStr = DateFormatUtils.format(time, "HH:mm", Locale.US);
    environment.put("time", timeStr);

    // Without a fix the engine receives only the time, and no weather lookup is made.
    if (gpsLocation != null) {
      environment.put("lat", gpsLocation.getLatitude());
      environment.put("lng", gpsLocation.getLongitude());

      environment.put("weather", getWeather(time, gpsLocation));
    }

    HashMap<String, Object> userInfo = Maps.newHashMap();
    // Both ID sets become JSON objects whose keys are the IDs.
    userInfo.put("notNowIds", setToDict(userDatabase.getDislikedSuggestions()));
    userInfo.put("checkedInIds", setToDict(userDatabase.getCheckedInPoiIdsForLocationId(
        location.getId())));

    Gson gson = new Gson();
    final StringBuilder call = new StringBuilder();
    call.append("javascript:");
    // Regions and single locations use different engine functions with the same two arguments.
    if (location.isRegion()) {
      call.append("calculateCountrySuggestions(");
    } else {
      call.append("calculateLocationSuggestions(");
    }
    gson.toJson(environment, call);
    call.append(",");
    gson.toJson(userInfo, call);
    call.append(")");
    if (DEBUG_ENABLED) {
      Log.d("Valvovio", call.toString());
    }
    // Busy before the engine starts, so an engine that finishes at once leaves Ready behind; it
    // stays Busy until onFinishPush sets Ready.
    status = Status.Busy;
    webView.loadUrl(call.toString());
  }

  /**
   * Turns a set into a map of each item to 1, e.g. {a, b} becomes {"a":1,"b":1}; an empty set
   * gives {}.
   */
  private Object setToDict(Set<String> set) {
    HashMap<String, Integer> result = Maps.newHashMap();
    for (String setItem : set) {
      result.put(setItem, 1);
    }
    return result;
  }

  private ArrayList<HashMap<String, Object>> getSuggestionsCandidates() {
    ArrayList<HashMap<String, Object>> candidates = Lists.newArrayList();
    if (location.isRegion()) {
      addArticlesToCandidates(candidates);
      addLocationsAndActivitiesToCandidates(candidates);
    } else {
      addPoisToCandidates(candidates);
      addStoredSuggestionsToCandidates(candidates);
    }
    return candidates;
  }

  private void addArticlesToCandidates(ArrayList<HashMap<String, Object>> candidates) {
    List<LocationStore.HtmlPage> articles = locationStore.getArticles(location.getId());
    for (LocationStore.HtmlPage article : articles) {
      HashMap<String, Object> vals = Maps.newHashMap();
      vals.put("type", "article");
      vals.put("_id", article.getId());
      vals.put("name", article.getName());
      vals.put("imageid", article.getImageId());
      vals.put("article_type", article.getType());
      vals.put("score", article.getScore());
      candidates.add(vals);
    }
  }

  private void addLocationsAndActivitiesToCandidates(
      ArrayList<HashMap<String, Object>> candidates) {
    Map<String, LocationSnippet> locationsMap = Maps.newHashMap();
    // The map lets activities be matched to the listed locations by id; activities of the current
    // location or of unknown ids find nothing and are skipped.
    for (LocationSnippet loc : locationStore.getLocationsExcept(location)) {
      locationsMap.put(loc.getId(), loc);

      HashMap<String, Object> vals = Maps.newHashMap();
      vals.put("type", "loc");
      vals.put("_id", loc.getId());
      vals.put("name", loc.getName());
      vals.put("lat", loc.getLatitude());
      vals.put("lng", loc.getLongitude());
      vals.put("score", loc.getScore());
      vals.put("has_image", loc.hasImage());
      candidates.add(vals);
    }

    // Iterate all activities checking for possible activity suggestions.
    IdentityHashMap<LocationSnippet, Integer> activitiesCountPerLocation =
      Maps.newIdentityHashMap();
    for (ActivityData activityData : locationStore.getActivities()) {
      LocationSnippet locationSnippet = locationsMap.get(activityData.getLocId());
      if (locationSnippet != null) {
        // The counter starts at 1 and is stored plus one: the first accepted activity stores 2,
        // the second must be outdoors and stores 3, and from then on 3 is not below the limit, so
        // each location gets at most two activity candidates. Basic activities are never added.
        int activitiesCountSofar = 1;
        if (activitiesCountPerLocation.containsKey(locationSnippet)) {
          activitiesCountSofar = activitiesCountPerLocation.get(locationSnippet);
        }
        if (activitiesCountSofar < MAX_ACTIVITIES_PER_LOCATION
            && !activityData.isBasicActivity()
            && !(activitiesCountSofar == 2 && !activityData.isOutdoorsActivity())) {
          HashMap<String, Object> vals = Maps.newHashMap();
          vals.put("type", "loc_act");
          vals.put("name", locationSnippet.getName());
          vals.put("locid", locationSnippet.getId());
          vals.put("activity", activityData.getName());
          vals.put("act_id", activityData.getActivityId());
          vals.put("score", activityData.getScore());
          vals.put("lat", locationSnippet.getLatitude());
          vals.put("lng", locationSnippet.getLongitude());
          vals.put("has_text", activityData.hasDescription());
          candidates.add(vals);

          activitiesCountPerLocation.put(locationSnippet, activitiesCountSofar + 1);
        }
      }
    }
  }

  private void addPoisToCandidates(ArrayList<HashMap<String, Object>> candidates) {
    // Closed in the finally block even if reading a POI throws.
    CloseableIterator<Poi> poisForLocation = locationStore.poisForLocationIterator(location.getId());
    try {
      while (poisForLocation.hasNext()) {
        Poi poi = poisForLocation.next();
        HashMap<String, Object> vals = Maps.newHashMap();
        vals.put("type", "poi");
        vals.put("_id", poi.getId());
        vals.put("name", poi.getName());
        vals.put("icon", poi.getIcon());
        vals.put("poitype", poi.getPoiType());
        vals.put("opening_hours", poi.getOpeningHours());
        vals.put("price", poi.getPrice());
        vals.put("subtype", poi.getSubtype());
        vals.put("score", poi.getScore());
        vals.put("is_generated_content", poi.isContentGenerated());
        vals.put("has_image", poi.hasImage());
        vals.put("lat", poi.getLatitude());
        vals.put("lng", poi.getLongitude());
        candidates.add(vals);
      }
    } finally {
      Closeables.closeQuietly(poisForLocation);
    }
  }

  private void addStoredSuggestionsToCandidates(ArrayList<HashMap<String, Object>> candidates) {
    CloseableIterator<Suggestion> suggestions = locationStore.getSuggestionsForLocation(
      location.getId());
    try {
      while (suggestions.hasNext()) {
        Suggestion suggestion = suggestions.next();
        // Only activity and daytrip suggestions become candidates; other stored kinds are skipped.
        if (suggestion.isPoiForActivitySuggestion()) {
          HashMap<String, Object> vals = Maps.newHashMap();
          vals.put("type", "activity");
          vals.put("score", suggestion.getScore());
          vals.put("activity", suggestion.getActivityName());
          candidates.add(vals);
        } else if (suggestion.isDaytripSuggestion()) {
          HashMap<String, Object> vals = Maps.newHashMap();
          vals.put("type", "daytrip");
          vals.put("score", suggestion.getScore());
          vals.put("destination", suggestion.getForeignKey());
          candidates.add(vals);
        }
      }
    } finally {
      Closeables.closeQuietly(suggestions);
    }
  }

  // Calculates the derivative of the weather.
  private int getWeather(Date date, Location gpsLocation) {
    // Returns 1 when the first day is rainy and the next sunny, -1 for the reverse, and 0
    // otherwise, including when weather or either forecast is missing.
    WeatherService weatherService = WeatherService.get(context);
    Weather weather = weatherService.getWeather(gpsLocation);
    if (weather != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      // Late in the evening, ask for the forecast of the next day.
      if (date.getHours() > 21) {
        cal.add(Calendar.DAY_OF_YEAR, 1);
      }
      Weather.DayForecast weatherToday = weather.getForecastForDay(cal);
      cal.add(Calendar.DAY_OF_YEAR, 1);
      Weather.DayForecast weatherTomorrow = weather.getForecastForDay(cal);
      if (weatherToday != null && weatherTomorrow != null) {
        if (weatherToday.isRainy() && weatherTomorrow.isSunny()) {
          return 1;
        }
        if (weatherToday.isSunny() && weatherTomorrow.isRainy()) {
          return -1;
        }
      }
    }
    return 0;
  }

  /**
   * Progress of the engine as described above; only Ready allows a new suggestTo.
   */
  enum Status {
    NotLoaded, Loaded, Ready, Busy;
  }
}
