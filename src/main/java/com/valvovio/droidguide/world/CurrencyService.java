/*
 * Keeps a process-wide map from currency code to exchange rate. The map is read from a JSON file
 * in the app's home directory and refreshed over HTTP at most once per REFRESH_INTERVAL. get
 * builds the single instance on the application context, and the constructor parses any existing
 * cache at once. maybeRefreshCache starts a background download when the file is missing or stale
 * and a network is connected. That task writes a temporary file, renames it over the cache, then
 * reparses on the main thread.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.valvovio.droidguide.util.HttpGetInputSupplier;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This class periodically fetches the latest currency exchange rates.
 */
public class CurrencyService {
  private static final String CURRENCY_JSON_URL = "http://www.travelguide.example/remote_data_service/latest_currency_values/";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
   */
  private static final long REFRESH_INTERVAL = 24 /* hr */* 60 /* min */* 60 /* sec */* 1000 /* ms */;

  /**
   * Created and read only inside the static synchronized get.
   */
  private static CurrencyService singleton;

  private final Context context;

  /**
   * Empty at first so lookups return null until a file is parsed; it is only ever replaced as a
   * whole.
   */
  private Map<String, Double> currencyValues = Collections.emptyMap();

  private CurrencyService(Context context) {
    this.context = context;
    maybeParseCurrencyFile();
  }

  public static synchronized CurrencyService get(Context context) {
    if (singleton == null) {
      // The application context is kept, so the singleton holds no activity.
      singleton = new CurrencyService(context.getApplicationContext());
    }
    return singleton;
  }

  public void maybeRefreshCache() {
    File file = getCurrencyCacheFile();
    // E.g. a file last modified 25 hours ago is past the interval and triggers a refresh, while
    // one modified 23 hours ago does not.
    if (!file.exists() || System.currentTimeMillis() - file.lastModified() > REFRESH_INTERVAL) {
      ConnectivityManager connManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
      // With no connected network no task starts, and the next call checks again.
      if (networkInfo != null && networkInfo.isConnected()) {
        new RefreshCacheTask().execute();
      }
    }
  }

  private void maybeParseCurrencyFile() {
    File file = getCurrencyCacheFile();
    if (file.exists()) {
      Gson gson = new GsonBuilder().create();
      TypeToken<Map<String, Double>> typeToken = new TypeToken<Map<String, Double>>() {
      };
      Map<String, Double> currencyValues = null;
      Reader reader = null;
      try {
        reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
        // Any exception, malformed JSON included, is logged and leaves the current map in place.
        currencyValues = gson.fromJson(reader, typeToken.getType());
      } catch (Exception e) {
        Log.w("Valvovio", "Could not parse challenges.json file.", e);
      } finally {
        Closeables.closeQuietly(reader);
      }
      // A null result, as Gson gives for empty input, keeps the previous map.
      if (currencyValues != null) {
        this.currencyValues = currencyValues;
      }
    }
  }

  private File getCurrencyCacheFile() {
    return new File(LocationStoreInstaller.getHomeDirectory(context), "currencies.json");
  }

  @Nullable
  public Double getCurrencyRate(String code) {
    // Null for an unknown code or before any data has been loaded.
    return currencyValues.get(code);
  }

  private class RefreshCacheTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPostExecute(Void result) {
      // Runs on the main thread after the download, so the map is swapped there; after a failed
      // download it reparses the old file.
      maybeParseCurrencyFile();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Downloaded beside the cache, which is replaced only by a whole answer.
      File tmpFile = new File(getCurrencyCacheFile().getPath() + ".tmp");
      try {
        ByteStreams.copy(new HttpGetInputSupplier(CURRENCY_JSON_URL), Files
            .newOutputStreamSupplier(tmpFile));
        tmpFile.renameTo(getCurrencyCacheFile());
      } catch (IOException e) {
        Log.w("Valvovio", "Error fetching challenges json: " + CURRENCY_JSON_URL, e);
      }
      return null;
    }
  }
}
