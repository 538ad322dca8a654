/*
 * Static helpers that ask ConnectivityManager whether any network or Wi-Fi is connected, plus one
 * that also shows a toast when offline. serverUrl rewrites a URL's scheme, host and port to the
 * value of a system property, leaving the path and query as they are.
 */
package com.valvovio.droidguide.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.facebook.android.R;
import com.google.common.base.Strings;

/**
 * Network state, and the server setting that every address of the app's servers goes through.
 */
public class Network {

  /**
   * The system property that points the app's server addresses at another server, for example
   * "http://127.0.0.1:8089".
   */
  public static final String SERVER_PROPERTY = "droidguide.server";

  public static boolean hasInternetConnectivity(Context context) {
    NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
    // With no active network, getActiveNetworkInfo gives null, which counts as offline.
    return info != null && info.isConnected();
  }

  /**
   * getNetworkInfo can return null on devices without Wi-Fi.
   */
  public static boolean hasWifiConnectivity(Context context) {
    NetworkInfo wifi = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return wifi != null && wifi.isConnected();
  }

  /**
   * Like hasInternetConnectivity, but also tells the user when there is no connection.
   */
  public static boolean checkInternetConnectivity(Context context) {
    boolean connected = hasInternetConnectivity(context);
    if (!connected) {
      Toast.makeText(context, R.string.requires_internet_connection, Toast.LENGTH_LONG).show();
    }
    return connected;
  }

  /**
   * Returns url with its scheme, host and port replaced by the server setting, path and query
   * kept; for example "http://example.com/c/save" gives "http://127.0.0.1:8089/c/save". Without
   * the setting the url stays as it is.
   */
  public static String serverUrl(String url) {
    String server = System.getProperty(SERVER_PROPERTY);
    // Without "://" there is no host to replace, so the url comes back unchanged.
    int hostStart = url.indexOf("://");
    if (Strings.isNullOrEmpty(server) || hostStart == -1) {
      return url;
    }
    int pathStart = url.indexOf('/', hostStart + 3);
    // Trailing slashes are stripped from the setting so joining it to the path gives one slash. A
    // url with no slash after the host becomes just the setting.
    return server.replaceAll("/+$", "") + (pathStart == -1 ? "" : url.substring(pathStart));
  }

  private static ConnectivityManager getConnectivityManager(Context context) {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
