/*
 * Holds a multi-day forecast, keyed by date string, together with the time it was fetched. parse
 * turns a JSON array of string-to-string maps into DayForecast entries. getForecastForDay formats
 * a Calendar into the same yyyy-MM-dd key to look up one day. Each DayForecast classifies its
 * weather code against two fixed sets.
 */
package com.valvovio.droidguide.world;

import android.util.Log;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Simple Weather class, has info such as day, weather code, min/max temp, and precipitaiton
 * Various utility methods to deal with weather codes.
 */
public class Weather {
  // codes that indicate rainy weather
  private static final Set<Integer> RAINY_WEATHER_CODES = Sets.newHashSet(395, 392, 389, 386, 377, 374, 371, 368, 365, 362, 359,
      356, 353, 350, 338, 335, 332, 329, 326, 323, 320, 317, 314, 311, 308, 305, 302, 299, 296, 293, 284, 281, 266, 263, 260, 230,
      227, 185, 182, 179, 176);

  // codes that indicate sunshine
  private static final Set<Integer> SUNNY_WEATHER_CODES = Sets.newHashSet(116, 119, 133);
  /**
   * Time the forecast was fetched, not the forecast date; WeatherService measures expiry from it.
   */
  public final long timestamp;
  /**
   * A TreeMap keeps getForecasts in key order, and for yyyy-MM-dd strings the lexicographic order
   * matches calendar order.
   */
  private final TreeMap<String, DayForecast> forecasts = new TreeMap<>();
  /**
   * The lookup key is formatted in this formatter's default time zone, not in the Calendar's own
   * zone, so the zones must agree for the lookup to hit the intended day.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  protected Weather(long timestamp) {
    this.timestamp = timestamp;
  }

  public DayForecast getForecastForDay(Calendar cal) {
    String key = dateFormat.format(cal.getTime());
    // Returns null when the parsed data has no entry for that date.
    return forecasts.get(key);
  }

  public Collection<DayForecast> getForecasts() {
    return forecasts.values();
  }

  public static class DayForecast {
    final String forDate;
    final int weatherCode;
    final int minTemp;
    final int maxTemp;
    final float precipitation;

    public DayForecast(String forDate, int weatherCode, int minTemp, int maxTemp,
                       float precipitation) {
      this.forDate = forDate;
      this.weatherCode = weatherCode;
      this.minTemp = minTemp;
      this.maxTemp = maxTemp;
      this.precipitation = precipitation;
    }

    /**
     * A code in neither set is neither sunny nor rainy. The two sets share no code, so at most one
     * of isSunny and isRainy is true.
     */
    public boolean isSunny() { return SUNNY_WEATHER_CODES.contains(weatherCode); }

    public boolean isRainy() {
      return RAINY_WEATHER_CODES.contains(weatherCode);
    }
  }

  public static Weather parse(String serializedForecast, long timestamp) throws IOException, ParseException {
    Gson gson = new GsonBuilder().create();
    TypeToken<List<Map<String, String>>> typeToken = new TypeToken<List<Map<String, String>>>() {
    };

    List<Map<String, String>> forecasts;
    try {
      forecasts = gson.fromJson(serializedForecast, typeToken.getType());
      // Gson returns null for empty input, so an empty payload yields a null Weather rather than
      // an empty one; callers must handle both null and the logged parse failure.
      if (forecasts == null)
        return null;
    } catch (JsonParseException e) {
      Log.w("GuideApp", "Could not parse the weather data file.", e);
      return null;
    }

    // The timestamp is when the forecast was fetched, so a cached forecast parsed again at startup
    // keeps its age.
    Weather ret = new Weather(timestamp);
    for (Map<String, String> forecast : forecasts) {
      String forDate = forecast.get("date");
      // Every field is required. A missing key makes parseInt or parseFloat throw
      // NumberFormatException, which escapes parse, so one bad entry fails the whole forecast.
      int weatherCode = Integer.parseInt(forecast.get("weatherCode"));
      int minTemp = Integer.parseInt(forecast.get("minTemp"));
      int maxTemp = Integer.parseInt(forecast.get("maxTemp"));
      float precipitation = Float.parseFloat(forecast.get("precipitation"));

      DayForecast dayWeather = new DayForecast(forDate, weatherCode, minTemp, maxTemp,
          precipitation);
      // Entries with duplicate dates overwrite each other, and the last one in the array wins.
      ret.forecasts.put(forDate, dayWeather);
    }
    return ret;
  }
}
