/*
 * Sends a local photo file to the photos server in one HTTP POST and turns the server's answer
 * into the photo's id; getRemoteFileUrl builds the public address for such an id. The class holds
 * no state, so the single shared instance only gives callers one object to reach it through.
 * Failures split in two: a path that is not a file throws before any network use, while a refused
 * or failed upload returns null.
 */
package com.valvovio.droidguide.world;

import static com.valvovio.droidguide.util.Network.serverUrl;
import static com.google.common.base.Strings.isNullOrEmpty;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Uploads the user's photos to our servers, which keep each one at a public address that the
 * published places and checkins link to. A photo is posted as it is to the photos address, which
 * answers with the id of the stored photo; the photo is then served at that address plus the id.
 */
public class PhotoUploadService {
  private static final String PHOTOS_URL = "http://photos.travelguide.example/photos/";

  private static final PhotoUploadService singleton = new PhotoUploadService();

  public static PhotoUploadService getInstance() {
    return singleton;
  }

  /**
   * The public address of an uploaded photo, or null when there is no id.
   */
  @Nullable
  public static String getRemoteFileUrl(@Nullable String id) {
    // An empty id counts as none, so an id that was never filled in yields null rather than the
    // bare photos address.
    return isNullOrEmpty(id) ? null : serverUrl(PHOTOS_URL + id);
  }

  /**
   * Returns the id of the uploaded photo, or null when the server did not take it.
   */
  @Nullable
  public String uploadPhoto(String absPath) throws FileNotFoundException {
    File photo = new File(absPath);
    // A directory fails here as well as a missing path.
    if (!photo.isFile()) {
      throw new FileNotFoundException(absPath);
    }
    HttpPost request = new HttpPost(serverUrl(PHOTOS_URL));
    // The body is the raw file, labelled image/jpeg whatever the file holds.
    request.setEntity(new FileEntity(photo, ContentType.create("image/jpeg")));
    try {
      Log.i("Valvovio", "Uploading photo " + absPath);
      // A fresh client runs the request on the calling thread, so this call blocks until the
      // server answers or the connection fails.
      HttpResponse response = new DefaultHttpClient().execute(request);
      StatusLine status = response.getStatusLine();
      // Only 200 counts as success; any other status, other 2xx codes included, gives null.
      if (status.getStatusCode() != HttpStatus.SC_OK) {
        Log.w("Valvovio", "Cannot upload photo " + absPath + ": " + status.getReasonPhrase());
        return null;
      }
      // The body is the id; trimming drops surrounding whitespace such as a final newline, which
      // would otherwise end up in the address built by getRemoteFileUrl.
      return EntityUtils.toString(response.getEntity(), HTTP.UTF_8).trim();
    } catch (IOException e) {
      Log.w("Valvovio", "Cannot upload photo " + absPath, e);
      return null;
    }
  }
}
