/*
 * Started service that, on its first start, runs one background pass to push pending user POIs and
 * then checkins to the backend, and stops itself when that pass ends. The pass reads from
 * UserDatabase one item at a time: POIs while the user has accepted the terms and there is
 * connectivity, then, if the connector is valid, checkins oldest first. Before posting, an item
 * that has a local image path but no image guid has its photo uploaded and the new guid stored. A
 * successful post marks the item published, which is how the next read moves on. Any failure or
 * exception ends that loop for the pass.
 */
package com.valvovio.droidguide.world;

import static com.valvovio.droidguide.util.Network.hasInternetConnectivity;
import static com.valvovio.droidguide.util.Network.serverUrl;
import static com.valvovio.droidguide.world.PhotoUploadService.getRemoteFileUrl;
import static com.google.common.base.Strings.isNullOrEmpty;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.valvovio.droidguide.util.FacebookConnector;
import com.valvovio.droidguide.world.UserDatabase.Checkin;
import com.valvovio.droidguide.world.UserDatabase.UserPoi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * This reads user POIs and checkins from the database, and publishes them to the backend. It performs one
 * publishing pass and then stops itself. 
 */
public class PublishService extends Service {
  private static final String VALVOVIO_SAVE_POI_URL = "https://muggle.example/save_user_poi";

  private static final String VALVOVIO_SAVE_CHECKIN_URL = "https://checkins.example/c/save";

  /**
   * Shared static formatter, used here only from the single background task; the pattern has no
   * separators between the date and time fields and ends with the zone offset.
   */
  private static final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
  
  /**
   * Set once and never cleared, so later starts of this service instance do not launch a second
   * pass.
   */
  private Publisher task;
  
  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is only started.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // Locks the check-then-create so concurrent starts cannot create two tasks.
    synchronized(this) {
      if (task == null) {
        task = new Publisher(); 
        task.execute();
      }
      // If the process is killed, the system does not recreate the service until it is started
      // again.
      return START_NOT_STICKY;
    }
  }

  private class Publisher extends AsyncTask<Void, Void, Void> {
    private UserDatabase userDatabase;
    private FacebookConnector facebookConnector;
    
    @Override
    protected Void doInBackground(Void... voids) {
      // Both objects are created on the background thread, so database setup stays off the main
      // thread.
      facebookConnector = new FacebookConnector(getApplicationContext());
      userDatabase = new UserDatabase(getApplicationContext());
      try {
        readAndPublish();
      } finally {
        // The database is closed even if an exception escapes readAndPublish.
        userDatabase.close();
      }
      return null;
    }

    private void readAndPublish() {
      // Terms and connectivity are checked again before each POI. The loop ends when no
      // publishable POI is left, or on the first failure, so a POI that cannot be posted is not
      // retried in this pass.
      while (userAcceptedTOS() && hasInternetConnectivity(getApplicationContext())) {
        UserPoi poi = userDatabase.getNextPublishablePoi();
        if (poi == null) {
          break;
        }
    
        try {
          if (!publishPoi(poi)) {
            Log.e("Valvovio", "Cannot publish user poi and I have no idea why: " + poi.getId());
            break;
          }
        } catch (Exception e) {
          Log.e("Valvovio", "Cannot publish user poi: " + poi.getId(), e);
          break;
        }
      }
      // Checkins are handled only when the connector is valid. The same stop-on-first-failure rule
      // applies, with connectivity checked before each checkin.
      if(facebookConnector.isValid()) {
        while (hasInternetConnectivity(getApplicationContext())) {
          Checkin checkin = userDatabase.getOldestPublishableCheckin();
          if (checkin == null) {
            break;
          }
      
          try {
            if (!publishCheckin(checkin)) {
              Log.e("Valvovio", "Cannot publish checkin (and I've no idea why): " + checkin.getId());
              break;
            }
          } catch (Exception e) {
            Log.e("Valvovio", "Cannot publish checkin: " + checkin.getId(), e);
            break;
          }
        }
      }
    }
    
    private boolean userAcceptedTOS() {
      SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
      // Defaults to false, so a missing preference counts as not accepted.
      return prefs.getBoolean("userAgreedToTOS", false);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Runs on the main thread after the pass and ends the service.
      stopSelf();
    }

    protected boolean publishPoi(UserPoi poi) throws IOException {
      String imagePath = poi.getImagePath();
      
      String imageGuid = poi.getImageGuid();
      // The upload happens only when there is no guid yet but a local path exists. Saving the guid
      // before the post means a later retry reuses it instead of uploading again. If the guid
      // cannot be saved, publishing stops with false. An empty guid from the upload skips the save
      // and the post goes ahead.
      if(isNullOrEmpty(imageGuid) && !isNullOrEmpty(imagePath)) {
        imageGuid = uploadPhoto(imagePath);
        if(!isNullOrEmpty(imageGuid)) {
          if (!userDatabase.updatePoiImageGuid(poi.getId(), imageGuid)) {
            return false;
          }
        }
      }

      // Get photo URL
      String photoUrl = getRemoteFileUrl(imageGuid);

      // Post to Valvovio
      boolean successValvovio = false;
      // Already synced POIs count as success. publishPoiToValvovio marks the POI published itself.
      if (poi.isValvovioSynced() || publishPoiToValvovio(poi, photoUrl)) {
        successValvovio = true;
      }
      return successValvovio;
    }
    
    protected boolean publishCheckin(Checkin checkin) throws IOException {
      if (!hasInternetConnectivity(getApplicationContext())) {
        // Without connectivity it returns false before uploading or posting anything.
        return false;
      }
      
      String imagePath = checkin.getImagePath();
      
      String imageGuid = checkin.getImageGuid();
      if(isNullOrEmpty(imageGuid) && !isNullOrEmpty(imagePath)) {
        imageGuid = uploadPhoto(imagePath);
        if(!isNullOrEmpty(imageGuid)) {
          if (!userDatabase.updateCheckinImageGuid(checkin.getId(), imageGuid)) {
            return false;
          }
        }
      }

      // Get photo URL
      String photoUrl = getRemoteFileUrl(imageGuid);

      // Post to Valvovio
      boolean successValvovio = false;
      // The Valvovio flag lets a retry skip the half that already succeeded.
      if (checkin.isValvovioSynced() || publishCheckinToValvovio(checkin, photoUrl)) {
        successValvovio = true;
      }

      // Post to Facebook, only once Valvovio has it
      boolean successFacebook = false;
      // Facebook is attempted only after Valvovio has the checkin. A checkin synced to Valvovio but
      // not Facebook returns false, which ends the checkin loop for this pass.
      if (successValvovio && (checkin.isFacebookSynced() || publishCheckinToFacebook(checkin, photoUrl))) {
        successFacebook = true;
      }

      // True only when both the backend and the connector have the checkin.
      return successFacebook && successValvovio;
    }

    private String uploadPhoto(String imageUri) throws FileNotFoundException {
      Uri image = Uri.parse(imageUri);
      // Only file: URIs are handled. Any other scheme throws a RuntimeException, which the catch
      // in readAndPublish logs before ending that loop.
      if (!"file".equals(image.getScheme())) {
        throw new RuntimeException("Unhandled scheme: " + image.getScheme());
      }
      String imageFilePath = image.getPath();
      PhotoUploadService uploadService = PhotoUploadService.getInstance();
      return uploadService.uploadPhoto(imageFilePath);
    }

    private boolean publishCheckinToFacebook(Checkin checkin, @Nullable String photoUrl) {
      // Only post if the Facebook connection is valid, else report failure.
      if (facebookConnector.isValid()) {
        try {
          Log.i("Valvovio", "Posting checkin " + checkin.getId() + " to Facebook.");
          facebookConnector.post(checkin, photoUrl);
        } catch (FileNotFoundException e) {
          return false;
        } catch (MalformedURLException e) {
          return false;
        } catch (IOException e) {
          return false;
        }
        // Success here depends on the database recording that the checkin was published, not only
        // on the post.
        return userDatabase.markCheckinFacebookPublished(checkin.getId());
      }
      return false;
    }

    /**
     * Unlike the checkin post, network errors and non-200 replies are thrown as IOException; the
     * caller logs them and ends the POI loop.
     */
    private boolean publishPoiToValvovio(UserPoi poi, @Nullable String photoUrl) throws IOException {
      HttpPost request = new HttpPost(serverUrl(VALVOVIO_SAVE_POI_URL));

      List<NameValuePair> pairs = new ArrayList<NameValuePair>();
      String json = getPoiJson(poi, photoUrl);
      // The whole POI travels as one JSON string in the form field "poi", form-encoded as UTF-8.
      pairs.add(new BasicNameValuePair("poi", json));
      try {
        request.setEntity(new UrlEncodedFormEntity(pairs,HTTP.UTF_8));
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is always supported, so this is wrapped as unchecked rather than declared.
        throw new RuntimeException(e);
      }

      HttpClient httpclient = new DefaultHttpClient();

      Log.i("Valvovio", "Sending user poi to " + VALVOVIO_SAVE_POI_URL + ": " + json);
      HttpResponse response = httpclient.execute(request);
      StatusLine status = response.getStatusLine();
      // One client a post: its connection goes once the status is read.
      httpclient.getConnectionManager().shutdown();
      // Only status 200 counts as success; any other code, including other 2xx codes, becomes an
      // error.
      if (status.getStatusCode() == HttpStatus.SC_OK) {
        return userDatabase.markPoiPublished(poi.getId());
      } else {
        throw new IOException("Error publishing POI " + poi.getId() + ": " + status.getReasonPhrase());
      }
    }
    
    /**
     * Network failures and non-200 replies return false instead of throwing, so a failed checkin
     * ends the loop without an exception.
     */
    private boolean publishCheckinToValvovio(Checkin checkin, @Nullable String photoUrl) {
      // Post to Valvovio.
      HttpPost request = new HttpPost(serverUrl(VALVOVIO_SAVE_CHECKIN_URL));

      List<NameValuePair> pairs = new ArrayList<NameValuePair>();
      String accessToken = facebookConnector.getAccessToken();
      // The connector's access token is sent with the checkin, next to the JSON field.
      pairs.add(new BasicNameValuePair("access_token", accessToken));
      String json = getCheckinJson(checkin, photoUrl);
      pairs.add(new BasicNameValuePair("checkin", json));
      try {
        request.setEntity(new UrlEncodedFormEntity(pairs,HTTP.UTF_8));
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
      
      HttpClient httpclient = new DefaultHttpClient();
      HttpResponse response;
      try {
        Log.i("Valvovio", "Sending checkin to " + VALVOVIO_SAVE_CHECKIN_URL + ": " + json);
        response = httpclient.execute(request);
      } catch (ClientProtocolException e) {
        Log.d("Valvovio", "Sync fail because of protocol exception", e);
        return false;
      } catch (IOException e) {
        Log.d("Valvovio", "Sync fail because of IO exception", e);
        return false;
      }
      StatusLine status = response.getStatusLine();
      httpclient.getConnectionManager().shutdown();
      if (status.getStatusCode() == HttpStatus.SC_OK) {
        // The result comes from marking the checkin synced to the backend, the flag that lets a
        // retry skip this step.
        return userDatabase.markCheckinValvovioPublished(checkin.getId());
      } else {
        return false;
      }
    }

    private String getPoiJson(UserPoi poi, String photoUrl) {
      // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are put
      // here. A Gson built with default settings leaves out null values, so a null photoUrl drops
      // "picture_url" from the output.
      Map<Object, Object> map = new LinkedHashMap<Object, Object>();
      map.put("id", poi.getId());
      map.put("description", poi.getDescriptionHTML());
      map.put("poi_id", poi.getPoiId());
      map.put("loc_id", poi.getLocid());
      map.put("lat", poi.getLatitude());
      map.put("lng", poi.getLongitude());
      map.put("name", poi.getName());
      map.put("picture_url", photoUrl);
      map.put("activity_id", poi.getActivityId());
      if (facebookConnector.isValid()) {
        // The submitter name is added only while the connector is valid; otherwise the key is
        // absent.
        map.put("submitted_by", facebookConnector.getUserName());
      }
      Gson gson = new GsonBuilder().create();
      return gson.toJson(map);
    }
    
    private String getCheckinJson(Checkin checkin, String photoUrl) {
      Map<Object, Object> map = new LinkedHashMap<Object, Object>();
      map.put("id", checkin.getId());
      // Uses the shared static formatter, so the creation time is sent in that compact pattern
      // with its zone offset.
      map.put("created", iso8601DateFormat.format(checkin.getDateCreated()));
      map.put("message", checkin.getMessage());
      map.put("poi_id", checkin.getPoiId());
      map.put("loc_id", checkin.getLocId());
      map.put("guide_id", checkin.getGuideId());
      map.put("lat", checkin.getLat());
      map.put("lng", checkin.getLng());
      map.put("poi_name", checkin.getPoiName());
      map.put("location_name", checkin.getLocationName());
      map.put("picture_url", photoUrl);
      Gson gson = new GsonBuilder().create();
      return gson.toJson(map);
    }
  }
}
