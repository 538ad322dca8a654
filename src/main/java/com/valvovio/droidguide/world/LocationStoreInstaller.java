/*
 * Static helpers that decide where guides live on external storage and put them there. Every path
 * hangs off getHomeDirectory, which throws SdCardNotAvailable when the storage can't be used. The
 * bundled guide's files sit in the GUIDE_ROOT folder there, and each downloaded guide in a folder
 * named by its id under "guides". shouldUnchunkDatabase compares a stored timestamp with the
 * bundled one; unchunkBundledDatabase concatenates the chunk assets and writes that timestamp
 * last. unpack swaps in a freshly extracted folder only when all four files are present, and
 * isInstalled needs the same four, which is how downloadedGuides picks guides.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

/**
 * Puts guides where LocationStore opens them. The bundled guide is rebuilt from the asset chunks
 * under "guide" into the home directory on the first start and whenever the bundle's timestamp
 * changes; downloaded guides are zip archives of the manifest and the three databases, each
 * unpacked into its own folder.
 */
public class LocationStoreInstaller {
  private static final String MANIFEST_FILENAME = "manifest.json";
  private static final String DATABASE_FILENAME = "guide.db";
  private static final String IMAGES_DATABASE_FILENAME = "images.db";
  private static final String TILES_DATABASE_FILENAME = "tiles.db";
  private static final String CHUNK_PREFIX = "chunk";

  /** The asset folder of each bundled database's chunks, by the database's file name. */
  private static final Map<String, String> BUNDLED_CHUNKS = ImmutableMap.of(
      DATABASE_FILENAME, LocationStore.GUIDE_ROOT,
      IMAGES_DATABASE_FILENAME, LocationStore.IMAGE_ROOT,
      TILES_DATABASE_FILENAME, LocationStore.TILE_ROOT);

  /**
   * The external storage that holds the guides can't be used (unmounted or shared).
   */
  public static class SdCardNotAvailable extends RuntimeException {
    public SdCardNotAvailable(String message) {
      super(message);
    }
  }

  /**
   * Only the multi-guide build, whose package's short name is the world guide's id, lists guides.
   */
  public static boolean isWorldGuide(Context context) {
    return LocationStore.WORLD_GUIDE_ID.equals(Analytics.getPackageShortName());
  }

  /**
   * The app's folder on the SD card, created on first use.
   */
  public static File getHomeDirectory(Context context) throws SdCardNotAvailable {
    // getExternalFilesDir gives null when external storage is unavailable; the storage state goes
    // into the message.
    File home = context.getExternalFilesDir(null);
    if (home == null) {
      throw new SdCardNotAvailable("External storage is " + Environment.getExternalStorageState());
    }
    // isDirectory is checked first, so an existing folder is not mistaken for a failed mkdirs.
    if (!home.isDirectory() && !home.mkdirs()) {
      throw new SdCardNotAvailable("Can't create " + home);
    }
    return home;
  }

  /**
   * A null id or the world guide's id is the bundled guide.
   */
  public static File getGuideDir(Context context, @Nullable String guideId) {
    // Both cases mean the bundled guide, which sits directly under the home directory rather than
    // under "guides".
    if (guideId == null || LocationStore.WORLD_GUIDE_ID.equals(guideId)) {
      return new File(getHomeDirectory(context), LocationStore.GUIDE_ROOT);
    }
    return new File(new File(getHomeDirectory(context), "guides"), guideId);
  }

  public static File getDatabaseFile(File guideDir) {
    return new File(guideDir, DATABASE_FILENAME);
  }

  public static File getImagesDatabaseFile(File guideDir) {
    return new File(guideDir, IMAGES_DATABASE_FILENAME);
  }

  public static File getTilesDatabaseFile(File guideDir) {
    return new File(guideDir, TILES_DATABASE_FILENAME);
  }

  /**
   * The bundled guide's manifest comes from the assets, a downloaded guide's from its folder.
   */
  @Nullable
  public static GuideManifest getGuideManifest(Context context, @Nullable String guideId) {
    if (guideId != null && !LocationStore.WORLD_GUIDE_ID.equals(guideId)) {
      return loadManifest(context, guideId);
    }
    try {
      return GuideManifest.fromJson(
          context.getAssets().open(LocationStore.GUIDE_ROOT + "/" + MANIFEST_FILENAME));
    } catch (IOException e) {
      Log.w("Valvovio", "No bundled guide manifest.", e);
      // Null lets callers go on without a bundled manifest instead of failing.
      return null;
    }
  }

  /**
   * The manifest of an unpacked guide, or null when it isn't there.
   */
  @Nullable
  public static GuideManifest loadManifest(Context context, String guideId) {
    return GuideManifest.fromJson(new File(getGuideDir(context, guideId), MANIFEST_FILENAME));
  }

  public static boolean isInstalled(Context context, String guideId) {
    File guideDir = getGuideDir(context, guideId);
    // All four files must exist; a folder holding only some of them counts as not installed.
    return new File(guideDir, MANIFEST_FILENAME).exists() && getDatabaseFile(guideDir).exists()
        && getImagesDatabaseFile(guideDir).exists() && getTilesDatabaseFile(guideDir).exists();
  }

  public static List<GuideManifest> downloadedGuides(Context context) {
    List<GuideManifest> guides = Lists.newArrayList();
    // listFiles gives null when the "guides" folder doesn't exist yet, which leaves the list
    // empty.
    File[] guideDirs = new File(getHomeDirectory(context), "guides").listFiles();
    if (guideDirs != null) {
      for (File guideDir : guideDirs) {
        // The folder name serves as the guide id, so isInstalled and loadManifest look at this
        // same folder.
        if (isInstalled(context, guideDir.getName())) {
          guides.add(loadManifest(context, guideDir.getName()));
        }
      }
    }
    return guides;
  }

  public static void deleteGuide(Context context, String guideId) throws IOException {
    deleteRecursively(getGuideDir(context, guideId));
  }

  /**
   * Where a guide's archive is downloaded; apart from the guide's folder, which an unpack empties
   * first.
   */
  public static File getGuideDownloadFile(Context context, String guideId) {
    File downloads = new File(getHomeDirectory(context), "downloads");
    // The result of mkdirs is ignored; a folder that already exists is fine.
    downloads.mkdirs();
    return new File(downloads, guideId + ".zip");
  }

  /**
   * Unpacks the downloaded archive into a fresh folder that replaces the guide's folder only once
   * the manifest and the three databases are all there.
   */
  public static void unpack(Context context, String guideId) throws IOException {
    File guideDir = getGuideDir(context, guideId);
    // A sibling of the guide's folder, so the old guide stays usable until the final rename.
    File unpackDir = new File(guideDir.getPath() + ".tmp");
    // Clears anything left by an earlier unpack that stopped part way.
    deleteRecursively(unpackDir);
    if (!unpackDir.mkdirs()) {
      throw new IOException("Can't create " + unpackDir);
    }
    List<String> names = Arrays.asList(MANIFEST_FILENAME, DATABASE_FILENAME,
        IMAGES_DATABASE_FILENAME, TILES_DATABASE_FILENAME);
    ZipInputStream zip = new ZipInputStream(
        new FileInputStream(getGuideDownloadFile(context, guideId)));
    try {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        // Only the four known files are taken; any other entry is skipped.
        if (names.contains(entry.getName())) {
          // copy reads only the current entry, because ZipInputStream signals end of stream at the
          // end of each entry's data.
          copy(zip, new File(unpackDir, entry.getName()));
        }
      }
    } finally {
      Closeables.closeQuietly(zip);
    }
    // Checked after the whole archive is read, so the order of entries in the zip doesn't matter.
    for (String name : names) {
      if (!new File(unpackDir, name).exists()) {
        throw new IOException("The guide archive of " + guideId + " has no " + name);
      }
    }
    // The old folder is removed only once the new one is complete; if the rename then fails, the
    // guide is not installed and its new files stay in the .tmp folder.
    deleteRecursively(guideDir);
    if (!unpackDir.renameTo(guideDir)) {
      throw new IOException("Can't move " + unpackDir + " to " + guideDir);
    }
  }

  /**
   * Free bytes on the SD card, where guides are downloaded and unpacked.
   */
  public static long getAvailableStorageSizeBytes() {
    return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
  }

  /**
   * True on the first start and whenever the bundle's timestamp differs from the one written
   * after the last complete unchunk.
   */
  public static boolean shouldUnchunkDatabase(Context context) throws SdCardNotAvailable {
    File timestampFile = new File(getGuideDir(context, null), LocationStore.TIMESTAMP_FILENAME);
    try {
      // The stored value is the trimmed bundled timestamp, so an unchanged bundle compares equal.
      return !timestampFile.exists()
          || !Files.toString(timestampFile, Charsets.UTF_8).equals(getBundledTimestamp(context));
    } catch (IOException e) {
      Log.w("Valvovio", "Can't read the unchunked guide's timestamp.", e);
      // An unreadable timestamp, including a missing bundled one, leads to another unchunk.
      return true;
    }
  }

  /**
   * Joins each bundled database's chunks, in name order, into its file. The timestamp is written
   * last, so an unchunk that fails part way is done again on the next start. A failure keeps the
   * device's message (e.g. "No space left on device") in its own.
   */
  public static void unchunkBundledDatabase(Context context) throws IOException {
    File guideDir = getGuideDir(context, null);
    File timestampFile = new File(guideDir, LocationStore.TIMESTAMP_FILENAME);
    // Removed before any database is touched, so an old matching timestamp can't outlive a run
    // that fails part way.
    timestampFile.delete();
    if (!guideDir.isDirectory() && !guideDir.mkdirs()) {
      throw new IOException("Can't create " + guideDir);
    }
    AssetManager assets = context.getAssets();
    for (Map.Entry<String, String> database : BUNDLED_CHUNKS.entrySet()) {
      String[] files = assets.list(database.getValue());
      // Chunks are joined in string order, so "chunk10" comes before "chunk2"; chunk names must
      // sort in the order their bytes belong.
      Arrays.sort(files);
      File databaseFile = new File(guideDir, database.getKey());
      // FileOutputStream truncates an existing file, so each database is rebuilt from its first
      // chunk.
      OutputStream out = new FileOutputStream(databaseFile);
      try {
        for (String file : files) {
          // Other files in the asset folder, such as the manifest or timestamp, are left out of
          // the database.
          if (file.startsWith(CHUNK_PREFIX)) {
            InputStream in = assets.open(database.getValue() + "/" + file);
            try {
              ByteStreams.copy(in, out);
            } finally {
              Closeables.closeQuietly(in);
            }
          }
        }
        // Closed inside the try, so a failure while closing is caught and reported like a failed
        // copy.
        out.close();
      } catch (IOException e) {
        Closeables.closeQuietly(out);
        throw new IOException("Error copying bundle file " + databaseFile + ": " + e.getMessage(), e);
      }
    }
    // The trimmed bundled timestamp is written, which is exactly what shouldUnchunkDatabase
    // compares against.
    Files.write(getBundledTimestamp(context), timestampFile, Charsets.UTF_8);
    Log.d("Valvovio", "Unchunked the bundled guide into " + guideDir);
  }

  private static String getBundledTimestamp(Context context) throws IOException {
    InputStream in = context.getAssets().open(
        LocationStore.GUIDE_ROOT + "/" + LocationStore.TIMESTAMP_FILENAME);
    try {
      // trim drops surrounding whitespace such as a final newline in the asset, so comparisons
      // ignore it.
      return CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8)).trim();
    } finally {
      Closeables.closeQuietly(in);
    }
  }

  private static void copy(InputStream in, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      ByteStreams.copy(in, out);
    } finally {
      out.close();
    }
  }

  private static void deleteRecursively(File file) throws IOException {
    // listFiles gives null for a plain file or a missing path, so the recursion stops there.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    // A path that doesn't exist is not an error; only a failed delete of an existing file throws.
    if (file.exists() && !file.delete()) {
      throw new IOException("Can't delete " + file);
    }
  }
}
