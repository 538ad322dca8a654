// Part of the Facebook SDK stand-in (see Facebook.java).
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
  private Util() {
  }

  /** Parses a Graph answer; an answer that carries an error becomes a FacebookError. */
  public static JSONObject parseJson(String response) throws JSONException, FacebookError {
    JSONObject json = new JSONObject(response);
    if (json.has("error")) {
      throw new FacebookError(json.getString("error"));
    }
    return json;
  }
}
