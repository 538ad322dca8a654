package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.valvovio.droidguide.util.HttpGetInputSupplier;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Provides weather.
 *
 * Weather is fetched through our servers.
 */
public class WeatherService {
  /**
   * The request rounds coordinates to 2 decimals, while cache keys truncate them to 3.
   */
  private static final String WEATHER_BY_LAT_LNG_JSON_URL = "http://www.guideapp.example/remote_data_service/weather_by_lat_lng?lat=%.2f&lng=%.2f";

  // weather data expires after this many milliseconds (12 hours).
  private static final long WEATHER_DATA_EXPIRE_INTERVAL = 12 * 60 * 60 * 1000;

  /**
   * The key is the coordinate times 1000, truncated toward zero. For example, 51.50789,-0.12766
   * gives "51507,-127", and ±0.0005 both give 0.
   */
  private static final int LAT_LNG_PRECISION = 1000;

  private final Context context;
  // key is a combined lat,lng ints, value = Weather
  private final Map<String, Weather> weatherByLatLng = Collections.synchronizedMap(new HashMap<String, Weather>(40, 0.75f));

  private static WeatherService singleton;

  /**
   * Holds only the application context, since the singleton outlives any activity.
   */
  private WeatherService(Context applicationContext) {
    this.context = applicationContext;
    readCache();
  }

  /**
   * Synchronized so that concurrent first calls still create a single instance.
   */
  public static synchronized WeatherService get(Context context) {
    if (singleton == null)
      singleton = new WeatherService(context.getApplicationContext());
    return singleton;
  }

  protected SharedPreferences getSharedWeatherData() {
    return context.getSharedPreferences("weatherByLatLng", Context.MODE_PRIVATE);
  }

  /**
   * When each stored forecast was fetched, under the same key.
   */
  private SharedPreferences getSharedWeatherTimes() {
    return context.getSharedPreferences("weatherTimeByLatLng", Context.MODE_PRIVATE);
  }

  private void readCache() {
    SharedPreferences.Editor editor = getSharedWeatherData().edit();
    // Every stored entry is raw forecast JSON keyed like weatherByLatLng. Entries that fail to
    // parse, or hold no forecast, are deleted from the preferences.
    Map<String, ?> prefs = getSharedWeatherData().getAll();
    for (Map.Entry<String, ?> entry : prefs.entrySet()) {
      String serializedWeather = entry.getValue().toString();
      Weather weather;
      try {
        weather = Preconditions.checkNotNull(Weather.parse(serializedWeather,
            getSharedWeatherTimes().getLong(entry.getKey(), 0)));
      } catch (Exception e) {
        editor.remove(entry.getKey());
        Log.w("GuideApp", "Error reading weather cache: " + serializedWeather, e);
        continue;
      }
      weatherByLatLng.put(entry.getKey(), weather);
    }
    editor.commit();
  }

  public void maybeRefreshForecastForLocation(double lat, double lng) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // Refreshes only when a network is connected. Each call starts its own task, and repeated
    // requests for the same key are not merged.
    if (networkInfo != null && networkInfo.isConnected()) {
      new RefreshCacheTask(lat, lng).execute();
    }
  }

  private boolean isWeatherExpired(Weather weather) {
    long timestampDelta = System.currentTimeMillis() - weather.timestamp;
    // A negative age, as after the clock moves backwards, also counts as expired.
    return (timestampDelta < 0 || timestampDelta > WEATHER_DATA_EXPIRE_INTERVAL);
  }

  /**
   * Gets weather for a given location.
   * Might return null, if there is either no weather data for the given lat/lng or it is expired.
   */
  @Nullable
  public Weather getWeather(double lat, double lng) {
    // On a miss or an expired entry, null is returned at once. The refreshed data only shows up on
    // a later call.
    Weather weather = weatherByLatLng.get(serializeLatLng(lat, lng));
    if (weather == null || isWeatherExpired(weather)) {
      maybeRefreshForecastForLocation(lat, lng);
      weather = null;
    }
    return weather;
  }

  public Weather getWeather(LocationSnippet location) {
    return getWeather(location.getLatitude(), location.getLongitude());
  }

  public Weather getWeather(Location location) {
    return getWeather(location.getLatitude(), location.getLongitude());
  }

  private String serializeLatLng(double lat, double lng) {
    return (int) (lat * LAT_LNG_PRECISION) + "," + (int) (lng * LAT_LNG_PRECISION);
  }


  private class RefreshCacheTask extends AsyncTask<Void, Void, Void> {
    final double lat;
    final double lng;

    public RefreshCacheTask(double lat, double lng) {
      this.lat = lat;
      this.lng = lng;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      // Locale.US keeps "." as the decimal separator in the query string.
      String url = String.format(Locale.US, WEATHER_BY_LAT_LNG_JSON_URL, lat, lng);
      String serializedForecast;
      try {
        serializedForecast = download(url);
      } catch (IOException e) {
        Log.w("GuideApp", "Error fetching weather data: " + url, e);
        return null;
      }
      Weather weather;
      try {
        weather = Preconditions.checkNotNull(Weather.parse(serializedForecast, System.currentTimeMillis()));
      } catch (Exception e) {
        Log.w("GuideApp", "Error parsing weather data: " + url, e);
        return null;
      }
      String key = serializeLatLng(lat, lng);
      weatherByLatLng.put(key, weather);
      // The raw JSON is stored, not the parsed object, so that readCache can parse it again on the
      // next start; the time it was fetched is stored beside it.
      getSharedWeatherData().edit().putString(key, serializedForecast).commit();
      getSharedWeatherTimes().edit().putLong(key, weather.timestamp).commit();

      return null;
    }

    private String download(String url) throws IOException {
      return CharStreams.toString(CharStreams.newReaderSupplier(new HttpGetInputSupplier(url), Charsets.UTF_8));
    }
  }
}
