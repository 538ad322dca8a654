/*
 * Holds one guide's download manifest, parsed with Gson from a string, a stream or a file. The
 * parsers return null instead of throwing when the input cannot be read, and the file parser also
 * returns null for a missing file. The fields also carry mapper Column names, which Gson ignores.
 * Gson therefore reads each field under its own name unless a SerializedName annotation gives
 * another key.
 */
package com.valvovio.droidguide.world;

import android.util.Log;

import com.valvovio.mapper.Column;
import com.google.common.collect.Ordering;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class GuideManifest {

  /**
   * Sorts manifests by name, ignoring case; both names must be non-null.
   */
  public static final Ordering<GuideManifest> BY_NAME = new Ordering<GuideManifest>() {
    @Override
    public int compare(GuideManifest guide1, GuideManifest guide2) {
      return guide1.getName().compareToIgnoreCase(guide2.getName());
    }
  };

  private static final Gson gson = new Gson();

  @Nullable
  public static GuideManifest fromJson(String manifestJsonString) {
    // Gson can return null, for example for an empty string, hence the Nullable mark.
    return gson.fromJson(manifestJsonString, GuideManifest.class);
  }

  @Nullable
  public static GuideManifest fromJson(InputStream manifestJsonInputStream) {
    // The stream is closed whether reading succeeds or fails, so callers must not reuse it.
    try {
      String manifestJsonString = CharStreams.toString(new InputStreamReader(manifestJsonInputStream,
          "UTF-8"));
      return GuideManifest.fromJson(manifestJsonString);
    } catch (IOException e) {
      Log.w("Valvovio", "Could not open guide manifest from InputStream.", e);
      return null;
    } finally {
      Closeables.closeQuietly(manifestJsonInputStream);
    }
  }

  @Nullable
  public static GuideManifest fromJson(File file) {
    // A missing file gives null without logging.
    if (!file.exists()) { return null; }
    String manifestJsonString;
    try {
      manifestJsonString = CharStreams.toString(Files.newReaderSupplier(file, Charset
          .forName("UTF-8")));
    } catch (IOException e) {
      Log.w("Valvovio", "Could not open guide manifest from file " + file, e);
      return null;
    }
    return GuideManifest.fromJson(manifestJsonString);
  }

  @Column("id")
  private String id;

  @Column("name")
  private String name;

  @Column("vectorbundledsizebytes")
  private int vectorSizeBytes;

  @Column("vectorbundledurl")
  private String vectorUrl;
  
  @Column("vectorbundledtimestamp")
  private long timestamp;
  
  @SerializedName("tiles_format")
  private String tilesFormat;
  
  @SerializedName("suggestions_version")
  private int suggestionsVersion;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getSizeBytes() {
    return vectorSizeBytes;
  }

  public float getSizeMegabytes() {
    // Bytes to megabytes of 1024 × 1024, e.g. 1572864 bytes gives 1.5.
    return getSizeBytes() / (1024f * 1024);
  }

  public String getUrl() {
    return vectorUrl;
  }
  
  public long getTimestamp() {
    return timestamp;
  }
  
  public String getTilesFormat() {
    return tilesFormat;
  }
  
  public int getSuggestionsVersion() {
    return suggestionsVersion;
  }

}
