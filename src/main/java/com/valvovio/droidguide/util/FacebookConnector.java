/*
 * Wraps a Facebook SDK session and keeps it across runs in private SharedPreferences. The
 * constructor restores a saved token, expiry, user id and name; login and authorizeCallback obtain
 * a new token, and saveSession writes everything back. retrieveUserName fetches the profile in the
 * background and then saves it. logout clears the profile fields and erases the stored preferences
 * only if the SDK logout succeeds. post sends a checkin to the user's feed and turns any error
 * reply into an IOException.
 */
package com.valvovio.droidguide.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.valvovio.droidguide.world.UserDatabase;
import com.google.common.base.Strings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnector {
  private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
  private static final String KEY = "facebook-session";
  private static final String TOKEN = "access_token";
  private static final String EXPIRES = "expires_in";
  private static final String UID = "uid";
  private static final String NAME = "name";

  /**
   * The permissions requested in the authorization dialog that login starts.
   */
  private static final String[] permissions = new String[] { "publish_stream", "offline_access", "email",
      "user_checkins", "friends_checkins", "user_likes", "friends_likes" };

  private final Context context;
  private final Facebook session;
  /**
   * The profile id and name are set by restoreSession or retrieveUserName and are stored only by
   * saveSession; either may be null.
   */
  private String uid = null;
  private String name = null;

  public FacebookConnector(Context context) {
    this.context = context;
    this.session = new Facebook(APP_ID);
    // Restoring here lets isValid report an earlier saved token as soon as the object exists.
    restoreSession();
  }

  public void login(Activity activity, Facebook.DialogListener dialogListener) {
    session.authorize(activity, permissions, dialogListener);
  }

  public boolean isValid() {
    return session.isSessionValid();
  }

  public String getAccessToken() {
    return session.getAccessToken();
  }

  public boolean logout() {
    Exception exception = null;
    // The cached profile is dropped before the network logout, so it stays cleared even when
    // logout fails and false is returned.
    uid = null;
    name = null;
    try {
      session.logout(context);
    } catch (MalformedURLException e) {
      exception = e;
    } catch (IOException e) {
      exception = e;
    }
    // The stored preferences are erased only after a successful logout; on failure the saved token
    // remains for the next restoreSession.
    if (exception != null) {
      Log.w("Valvovio", "Facebook logout error", exception);
      return false;
    } else {
      forgetSession();
      return true;
    }
  }

  private SharedPreferences getSharedPreferences() {
    return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
  }

  public boolean saveSession() {
    // An invalid session writes nothing and still returns true, leaving any earlier stored values
    // as they were.
    if (!isValid()) {
      return true;
    }
    SharedPreferences.Editor editor = getSharedPreferences().edit();
    editor.putString(TOKEN, session.getAccessToken());
    editor.putLong(EXPIRES, session.getAccessExpires());
    editor.putString(UID, uid);
    editor.putString(NAME, name);
    return editor.commit();
  }

  public boolean restoreSession() {
    SharedPreferences savedSession = getSharedPreferences();
    // Missing keys give a null token and a zero expiry, and the session's own validity check then
    // decides the result.
    session.setAccessToken(savedSession.getString(TOKEN, null));
    session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
    uid = savedSession.getString(UID, null);
    name = savedSession.getString(NAME, null);
    return session.isSessionValid();
  }

  public void forgetSession() {
    SharedPreferences.Editor editor = getSharedPreferences().edit();
    // Removes every key in this preference file, the token and the profile alike.
    editor.clear();
    editor.commit();
  }

  public void post(UserDatabase.Checkin checkin, String imageUrl) throws FileNotFoundException, MalformedURLException,
      IOException {
    Bundle params = new Bundle();
    params.putString("message", checkin.getMessage());
    params.putString("name", checkin.getCaption());
    params.putString("link", checkin.getUrl());
    params.putString("description", checkin.getIntro());
    // The picture parameter is left out for a null or empty imageUrl.
    if (!Strings.isNullOrEmpty(imageUrl)) {
      params.putString("picture", imageUrl);
    }
    String response = session.request("me/feed", params, "POST");
    Log.d("Valvovio", response);
    try {
      // An answer that carries an error is a refused post.
      Util.parseJson(response);
    } catch (JSONException e) {
      // Both kinds of parse failure reach the caller as an IOException that carries the original
      // message.
      throw new IOException(e.getMessage());
    } catch (FacebookError e) {
      throw new IOException(e.getMessage());
    }
  }

  @Nullable
  public String getUserId() {
    return uid;
  }

  @Nullable
  public String getUserName() {
    return name;
  }

  public void retrieveUserName(final Activity activity, final Runnable runnable) {
    AsyncFacebookRunner runner = new AsyncFacebookRunner(session);
    // The request runs off the calling thread. Only a reply that parses reaches
    // onComplete(JSONObject), which stores the id and name, saves them and posts runnable to the
    // UI thread. Every failure callback only logs, so runnable never runs in those cases.
    runner.request("/me", new AsyncFacebookRunner.RequestListener() {
      public void onComplete(JSONObject obj, Object state) {
        // optString returns an empty string, not null, when a field is missing.
        uid = obj.optString("id");
        name = obj.optString("name");
        saveSession();
        activity.runOnUiThread(runnable);
      }

      @Override
      public void onComplete(String response, Object state) {
        try {
          JSONObject json = Util.parseJson(response);
          onComplete(json, state);
        } catch (JSONException e) {
          Log.e("Valvovio", "JSON Error: " + e.getMessage());
        } catch (FacebookError e) {
          Log.e("Valvovio", "Facebook Error: " + e.getMessage());
        }
      }

      @Override
      public void onIOException(IOException e, Object state) {
        Log.e("Valvovio", "Facebook IOException: " + e.getMessage());
      }

      @Override
      public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Log.e("Valvovio", "Facebook FileNotFoundException: " + e.getMessage());
      }

      @Override
      public void onMalformedURLException(MalformedURLException e, Object state) {
        Log.e("Valvovio", "Facebook MalformedURLException: " + e.getMessage());
      }

      @Override
      public void onFacebookError(FacebookError e, Object state) {
        Log.e("Valvovio", "Facebook FacebookError: " + e.getMessage());
      }
    }, null);
  }

  /**
   * Hands an activity result to the session so the authorization started by login can finish.
   */
  public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    session.authorizeCallback(requestCode, resultCode, data);
  }
}
