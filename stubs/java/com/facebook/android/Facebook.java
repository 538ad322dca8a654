// Stand-in for the Facebook SDK, a sign-in service that can't be had here. It keeps the members that the
// app calls: authorize() signs in locally (a session with a token that stays valid for 60 days), the Graph
// request "/me" answers with an id and a name, and a "me/feed" post is taken without a network (it is only
// logged).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {
  private static final long SESSION_MS = 60L * 24 * 60 * 60 * 1000;

  public interface DialogListener {
    void onComplete(Bundle values);

    void onFacebookError(FacebookError e);

    void onError(DialogError e);

    void onCancel();
  }

  private final String appId;
  private String accessToken = null;
  private long accessExpires = 0;

  public Facebook(String appId) {
    this.appId = appId;
  }

  public void authorize(Activity activity, String[] permissions, DialogListener listener) {
    accessToken = appId + "-" + UUID.randomUUID();
    accessExpires = System.currentTimeMillis() + SESSION_MS;
    Bundle values = new Bundle();
    values.putString("access_token", accessToken);
    values.putString("expires_in", String.valueOf(SESSION_MS / 1000));
    listener.onComplete(values);
  }

  public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    // The local sign-in finishes inside authorize().
  }

  public boolean isSessionValid() {
    return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String token) {
    accessToken = token;
  }

  public long getAccessExpires() {
    return accessExpires;
  }

  public void setAccessExpires(long time) {
    accessExpires = time;
  }

  public String logout(Context context) throws MalformedURLException, IOException {
    accessToken = null;
    accessExpires = 0;
    return "true";
  }

  public String request(String graphPath, Bundle params, String httpMethod) throws FileNotFoundException,
      MalformedURLException, IOException {
    try {
      JSONObject answer = new JSONObject();
      if (!isSessionValid()) {
        return answer.put("error", "An active access token must be used.").toString();
      }
      String userId = String.valueOf(Math.abs(accessToken.hashCode()));
      if ("/me".equals(graphPath) || "me".equals(graphPath)) {
        return answer.put("id", userId).put("name", "Rio Traveller").toString();
      }
      if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
        Log.d("Valvovio", "facebook: posted " + params);
        return answer.put("id", userId + "_" + UUID.randomUUID()).toString();
      }
      throw new FileNotFoundException(graphPath);
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }
}
