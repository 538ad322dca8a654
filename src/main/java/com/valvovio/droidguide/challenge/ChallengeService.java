/*
 * Keeps the challenge list as a process-wide singleton, read into an immutable list from
 * challenges.json in the home directory. When that file is missing or older than a day and the
 * device is online, maybeRefreshCache starts a background task. The task downloads into a .tmp
 * file, moves it over the cache and parses it again, then tells the listener. It then downloads
 * each image not yet cached and reports each one. Listener callbacks arrive on the UI thread
 * through onProgressUpdate, and a no-op listener stands in when none is set, so the service never
 * checks for null.
 */
package com.valvovio.droidguide.challenge;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valvovio.droidguide.util.HttpGetInputSupplier;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.LocationStoreInstaller;
import com.valvovio.droidguide.world.location.LocationSnippet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * This class fetches the current challenges once a day, keeps them in challenges.json and caches
 * their images, and tells which challenge a location screen shows.
 */
public class ChallengeService {
  public static interface Listener {
    void challengesUpdate();

    void imageLoaded(Challenge challenge);
  }

  private static final String CHALLENGES_JSON_URL = "http://www.travelguide.example/challenges/";

  private static final long REFRESH_INTERVAL = 24 /* hr */* 60 /* min */* 60 /* sec */* 1000 /* ms */;

  private static final Listener NULL_LISTENER = new Listener() {
    public void challengesUpdate() {
    }

    public void imageLoaded(Challenge challenge) {
    }
  };

  /**
   * Created lazily inside the synchronized get(), so only one instance is ever built.
   */
  private static ChallengeService singleton;

  private final Context context;
  /**
   * Never null: clearListener puts the no-op listener back instead of null.
   */
  private final AtomicReference<Listener> listener = new AtomicReference<Listener>(NULL_LISTENER);
  /**
   * Replaced as a whole, never changed in place; volatile so a list parsed on the background
   * thread is seen by evaluate and getChallenge on other threads.
   */
  private volatile List<Challenge> challenges = ImmutableList.of();

  private ChallengeService(Context context) {
    this.context = context;
    // Loads whatever an earlier run cached, so challenges can show before any refresh has
    // finished.
    maybeParseChallengesFile();
  }

  public static synchronized ChallengeService get(Context context) {
    if (singleton == null) {
      // The application context is stored, so the long-lived singleton never holds on to an
      // activity.
      singleton = new ChallengeService(context.getApplicationContext());
    }
    return singleton;
  }

  public void setListener(Listener listener) {
    this.listener.set(listener);
  }

  public void clearListener() {
    this.listener.set(NULL_LISTENER);
  }

  public void maybeRefreshCache() {
    File file = getChallengesCacheFile();
    // The file's modification time stands for the last fetch: a file written 25 hours ago triggers
    // a refresh, one written 23 hours ago does not.
    if ((!file.exists() || System.currentTimeMillis() - file.lastModified() > REFRESH_INTERVAL)
        && Network.hasInternetConnectivity(context)) {
      new RefreshCacheTask().execute();
    }
  }

  /** The first challenge that the location's screen shows now, or null. */
  @Nullable
  public Challenge evaluate(LocationSnippet location, @Nullable Location gps) {
    long now = System.currentTimeMillis();
    // Order in the JSON list decides: the first matching challenge wins, even if later ones also
    // match.
    for (Challenge challenge : challenges) {
      if (challenge.appliesTo(location, gps, now)) {
        return challenge;
      }
    }
    return null;
  }

  @Nullable
  public Challenge getChallenge(int index) {
    // An index outside the list gives null, for example one kept from a list that has since
    // shrunk.
    return index >= 0 && index < challenges.size() ? challenges.get(index) : null;
  }

  /**
   * A parse error keeps the challenges loaded before.
   */
  private void maybeParseChallengesFile() {
    File file = getChallengesCacheFile();
    if (file.exists()) {
      Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
      try {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
        List<Challenge> challenges = gson.fromJson(reader, new TypeToken<List<Challenge>>() {
        }.getType());
        reader.close();
        // Indexes follow list order, so getChallenge(i) returns the challenge whose getIndex() is
        // i.
        for (int i = 0; i < challenges.size(); i++) {
          challenges.get(i).setIndex(i);
        }
        // Copying and assigning in one step means readers see either the whole old list or the
        // whole new one.
        this.challenges = ImmutableList.copyOf(challenges);
      } catch (Exception e) {
        Log.w("Valvovio", "Could not parse challenges.json file.", e);
      }
    }
  }

  private File getChallengesCacheFile() {
    return new File(LocationStoreInstaller.getHomeDirectory(context), "challenges.json");
  }

  private class RefreshCacheTask extends AsyncTask<Void, Challenge, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      // Writing to a separate file first keeps a broken download from replacing the cached list,
      // since the move only happens after the copy succeeds.
      File tmp = new File(getChallengesCacheFile().getPath() + ".tmp");
      try {
        ByteStreams.copy(new HttpGetInputSupplier(CHALLENGES_JSON_URL), Files.newOutputStreamSupplier(tmp));
        Files.move(tmp, getChallengesCacheFile());
      } catch (IOException e) {
        Log.w("Valvovio", "Error fetching challenges json: " + CHALLENGES_JSON_URL, e);
        return null;
      }
      // If the new file fails to parse, the previous list stays, but the listener is still told
      // below.
      maybeParseChallengesFile();
      // Null tells the UI thread that the list changed; each loaded image follows on its own.
      publishProgress((Challenge) null);
      for (Challenge challenge : challenges) {
        // Images already in the cache are skipped, so each URL is fetched once until the cache is
        // cleared.
        if (challenge.hasImage() && !challenge.getCachedImageFile(context).isFile()) {
          try {
            ByteStreams.copy(new HttpGetInputSupplier(challenge.getImageUrl()),
                Files.newOutputStreamSupplier(challenge.getCachedImageFile(context)));
            publishProgress(challenge);
          } catch (IOException e) {
            Log.w("Valvovio", "Error fetching challenge image: " + challenge.getImageUrl(), e);
            // A failed download can leave a partial file; deleting it lets the next refresh try
            // again, as isFile() would otherwise skip it.
            challenge.getCachedImageFile(context).delete();
          }
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Challenge... loaded) {
      // Null is the marker published right after the list was parsed again; anything else is a
      // challenge whose image just arrived.
      if (loaded[0] == null) {
        listener.get().challengesUpdate();
      } else {
        listener.get().imageLoaded(loaded[0]);
      }
    }
  }
}
