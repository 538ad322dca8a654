/*
 * Keeps an in-memory map of published guide manifests, parsed from a CSV index, and runs
 * background tasks that download and unpack guide archives one at a time while posting progress
 * and result notifications. At construction the index comes from the cached file, or from the
 * bundled asset if that fails. LoadIndexTask refreshes it from the network: it downloads to a
 * temporary file, checks it by parsing, renames it over the cache and reloads. Each requested
 * guide gets its own DownloadGuideTask, registered in a concurrent map keyed by guide id, and a
 * lock with a condition lets only one task hold the download slot while the others wait. Listener
 * callbacks are posted to the thread that registered them, and fire after index reloads, deletes,
 * download errors and task completion.
 */
package com.valvovio.droidguide.world;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.R;
import com.valvovio.droidguide.util.HttpGetInputSupplier;
import com.valvovio.droidguide.util.Network;
import com.valvovio.mapper.CursorMapper;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.io.LineReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * The public interface to the world of downloadable guides. It allows to:
 * <ul>
 * <li>Get info about what there is to download: {@link #getGuide(String)}.</li>
 * <li>Download guides: {@link #download(String)}.</li>
 * <li>Get notified when guide index updates: {@link #setListener(Listener)}.</li>
 * </ul>
 * 
 */
public class GuideDownloadService {
  /**
   * Called after the index is reloaded, a guide is deleted, a download fails or a download task
   * ends; setListener wraps it so it runs through the registering thread's handler.
   */
  public static interface Listener {
    void guidesUpdated();
  }

  private static final String TAG = "GuideApp";

  /**
   * The %s is filled with the package version in the constructor, using Locale.US so the
   * formatting does not depend on the device locale.
   */
  private static final String PUBLISHED_INDEX_URL = "https://guides.example/guides/android/%s/guides.csv";

  private static final Charset UTF_8 = Charset.forName("UTF-8");
  /**
   * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000; maybeRefreshIndexInBackground skips the
   * network while the cached index file is at most this old.
   */
  private static final long REFRESH_INTERVAL = 60 * 60 * 1000L;
  /**
   * Placeholder, so listener.get() never returns null and callers invoke guidesUpdated without a
   * check; clearListener restores it.
   */
  private static final Listener NULL_LISTENER = new Listener() {
    @Override
    public void guidesUpdated() {
      // Do nothing.
    }
  };
  /**
   * Created lazily by get under the class lock and never reset in this class.
   */
  private static GuideDownloadService singleton;

  private final Context context;
  private final String indexUrl;
  /**
   * index.csv in the installer's home directory; a refresh replaces it through an index.csv.tmp
   * sibling.
   */
  private final File guidesIndexFile;
  protected final NotificationManager notificationService;
  /**
   * Swapped atomically by setListener and clearListener while background tasks read it.
   */
  private AtomicReference<Listener> listener = new AtomicReference<Listener>(NULL_LISTENER);

  /**
   * One task per guide id from queueing until releaseLock removes it; presence of a key is what
   * download and isBeingDownloadedOrWillBe treat as queued or running.
   */
  private final ConcurrentMap<String, DownloadGuideTask> downloads = Maps.newConcurrentMap();
  /**
   * Published manifests keyed by id, replaced wholesale by setGuidesList; every read and write in
   * this class synchronizes on the map itself.
   */
  @GuardedBy("this")
  private final Map<String, GuideManifest> availableGuides = Maps.newHashMap();
  
  /**
   * currentDownload is the one task allowed to transfer and unpack; waitUntilCanDownload waits on
   * isDownloading until it is null, and releaseLock clears it and signals one waiter.
   */
  private final ReentrantLock isDownloadingLock = new ReentrantLock();
  private final Condition isDownloading = isDownloadingLock.newCondition();
  private DownloadGuideTask currentDownload;

  /**
   * downloadingIndex marks an index refresh in progress and is only touched while holding
   * isDownloadingIndexLock; callers that find it set either wait (refreshIndex) or return
   * (maybeRefreshIndexInBackground).
   */
  private final ReentrantLock isDownloadingIndexLock = new ReentrantLock();
  private final Condition isDownloadingIndex = isDownloadingIndexLock.newCondition();
  private boolean downloadingIndex = false;

  /**
   * Built once here; maybeShowGuideUnpackingActivity sends it with a fill-in intent carrying the
   * guide id.
   */
  private final PendingIntent guideUnpackingIntent;
  
  /**
   * Permanent (only until service destroyed - which is never) relationship between available guide ids and last notification
   * associated with that id.
   */
  protected final Map<String, Integer> notificationIdByGuideId = Maps.newConcurrentMap();

  /**
   * Turns the cursor produced by parseCsv into GuideManifest objects; shared by every index load.
   */
  private static final CursorMapper<GuideManifest> guideMapper = CursorMapper.create(GuideManifest.class);

  private GuideDownloadService(Context context) {
    // The application context is kept rather than the caller's, since the singleton outlives any
    // single activity.
    this.context = context.getApplicationContext();
    this.indexUrl = String.format(Locale.US, PUBLISHED_INDEX_URL, Analytics.getPackageVersion(context));
    Log.d(TAG, "Getting guides list from: " + indexUrl);

    File libraryDir = LocationStoreInstaller.getHomeDirectory(context);
    guidesIndexFile = new File(libraryDir, "index.csv");
    notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    try {
      // An IOException from the cache (missing, unreadable, or empty so that parseCsv yields null)
      // falls back to the asset; a failure there throws RuntimeException out of the constructor.
      loadCachedGuidesIndex();
    } catch (IOException e) {
      loadBundledGuidesIndex();
    }

    Intent intent = new Intent(context, GuideUnpackingActivity.class);
    guideUnpackingIntent = PendingIntent.getActivity(context, generateRequestId(), intent, 0);
  }

  /**
   * Returns a singleton of this service for a context.
   */
  public static synchronized GuideDownloadService get(Context context) {
    // Only the first caller's context is used; later calls return the same instance whatever
    // context they pass.
    if (singleton == null) {
      singleton = new GuideDownloadService(context);
    }
    return singleton;
  }

  /**
   * If another thread is already refreshing, this waits for it and returns without refreshing
   * again; an interrupt during the wait restores the thread's interrupt flag and returns.
   * Otherwise it marks the refresh, downloads and reloads the index, then notifies the listener.
   */
  protected void refreshIndex() throws IOException {
    // make sure only one process downloads the index
    isDownloadingIndexLock.lock();
    try {
      if (downloadingIndex) {
        try {
          isDownloadingIndex.await();
          return;
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
      downloadingIndex = true;
    } finally {
      isDownloadingIndexLock.unlock();
    }

    try {
      downloadGuidesIndex();
      loadCachedGuidesIndex();
      listener.get().guidesUpdated();
    } finally {
      // Runs even when the download throws, so a failed refresh never leaves downloadingIndex
      // true, which would make maybeRefreshIndexInBackground skip every later request.
      isDownloadingIndexLock.lock();
      try {
        downloadingIndex = false;
        isDownloadingIndex.signal();
      } finally {
        isDownloadingIndexLock.unlock();
      }
    }
  }

  /**
   * Parses the downloaded temporary file before touching the cache, so a malformed download throws
   * IOException and the old index.csv stays in place; the parsed list is discarded because
   * refreshIndex reloads from the renamed file.
   */
  private void downloadGuidesIndex() throws IOException {
    File tmpFile = new File(guidesIndexFile.getAbsolutePath() + ".tmp");
    ByteStreams.copy(new HttpGetInputSupplier(indexUrl), Files.newOutputStreamSupplier(tmpFile));
    loadGuidesIndexFromFile(tmpFile);
    boolean result;
    try {
      // The old cache is deleted before the rename, and the outcomes of delete and renameTo are
      // only logged.
      result = guidesIndexFile.delete();
      Log.d(TAG, "Delete guides index file: " + result);
    } finally {
      result = tmpFile.renameTo(guidesIndexFile);
      Log.d(TAG, "Rename temp guides index file: " + result);
    }
  }

  public void maybeRefreshIndexInBackground() {
    maybeRefreshIndexInBackground(false);
  }
  
  public void refreshIndexInBackground() {
    maybeRefreshIndexInBackground(true);
  }

  /**
   * Returns without work when this build is not the world guide, when a refresh is running, or,
   * unless forced, when the cache is fresh. Example: a file modified 30 minutes ago gives
   * 1,800,000 <= 3,600,000 and is skipped; one modified 61 minutes ago triggers a refresh.
   */
  private void maybeRefreshIndexInBackground(boolean force) {
    if (!LocationStoreInstaller.isWorldGuide(context)) {
      // Only the world guide refreshes the index.
      return;
    }

    isDownloadingIndexLock.lock();
    try {
      if (downloadingIndex) {
        return;
      }
      // Unless forced, only download the index if it doesn't exist yet or if it's older than
      // REFRESH_INTERVAL.
      if (!force && guidesIndexFile.exists() && System.currentTimeMillis() - guidesIndexFile.lastModified() <= REFRESH_INTERVAL) {
        return;
      }
    } finally {
      // The lock is released before the task starts, so two callers can both start a
      // LoadIndexTask; refreshIndex then makes the second wait for the first and return.
      isDownloadingIndexLock.unlock();
    }

    // Without connectivity nothing is scheduled and the index in memory stays in use.
    if (Network.hasInternetConnectivity(context)) {
      new LoadIndexTask().execute();
    }
  }

  private void loadCachedGuidesIndex() throws IOException {
    List<GuideManifest> guides = loadGuidesIndexFromFile(guidesIndexFile);
    setGuidesList(guides);
  }

  private void loadBundledGuidesIndex() {
    Log.d(TAG, "Loading the bundled guides index");
    try {
      // No charset is passed, so the asset is decoded with the platform default, unlike cached
      // files, which are read as UTF-8.
      Reader reader = new InputStreamReader(context.getAssets().open("guides.csv"));
      List<GuideManifest> guides = loadGuidesIndexFromReadable(reader);
      setGuidesList(guides);
    } catch (IOException e) {
      // Wrapped as unchecked, so a missing or unparsable asset makes service construction fail.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * An empty list leaves the current map untouched, so an index with a header but no rows never
   * wipes the known guides; with duplicate ids the last row wins.
   */
  private void setGuidesList(List<GuideManifest> guides) {
    if (!guides.isEmpty()) {
      synchronized (availableGuides) {
        availableGuides.clear();
        for (GuideManifest m : guides) {
          availableGuides.put(m.getId(), m);
        }
      }
    }
  }

  private static List<GuideManifest> loadGuidesIndexFromFile(File file) throws IOException {
    return loadGuidesIndexFromReadable(Files.newReader(file, UTF_8));
  }

  /**
   * Closes the reader in every case, including when parsing or mapping throws; input with no lines
   * at all is reported as an IOException.
   */
  private static List<GuideManifest> loadGuidesIndexFromReadable(Reader reader) throws IOException {
    try {
      Cursor cursor = parseCsv(reader);
      if (cursor == null) {
        throw new IOException("Invalid CSV file");
      }
      return guideMapper.map(cursor);
    } finally {
      Closeables.closeQuietly(reader);
    }
  }

  /** Finds a single guide archive by its id. */
  @Nullable
  public GuideManifest getGuide(String guideId) {
    synchronized (availableGuides) {
      return availableGuides.get(guideId);
    }
  }

  public boolean hasGuide(String guideId) {
    synchronized (availableGuides) {
      return availableGuides.containsKey(guideId);
    }
  }

  /**
   * Each line is split on every comma with whitespace trimmed; no quoting is recognised. The first
   * line supplies column names and later lines become rows. Short rows are padded with empty
   * strings, so header "id,name,url" and line "a, B" give the row [a, B, ""]. A row with more
   * fields than columns makes addRow throw, reported as IOException. Returns null when there are
   * no lines.
   */
  @Nullable
  private static Cursor parseCsv(Readable reader) throws IOException {
    Splitter splitter = Splitter.on(',').trimResults();
    MatrixCursor result = null;
    LineReader lineReader = new LineReader(reader);
    String line;

    while ((line = lineReader.readLine()) != null) {
      List<String> fields = Lists.newArrayList(splitter.split(line));
      if (result == null) {
        // The first line holds the column names.
        ArrayList<String> columns = Lists.newArrayList(fields);
        // 350 is only the cursor's initial row capacity; it grows if the index has more rows.
        result = new MatrixCursor(columns.toArray(new String[columns.size()]), 350);
      } else {
        // If some column values are omitted, then assume they are empty.
        while (fields.size() < result.getColumnNames().length) {
          fields.add("");
        }
        try {
          result.addRow(fields);
        } catch (IllegalArgumentException e) {
          throw new IOException(e.getMessage());
        }
      }
    }
    return result;
  }

  /**
   * Must be called on a thread with a Looper, since new Handler() binds to the calling thread;
   * background tasks call the wrapper, which posts the real callback there. Each call replaces the
   * previous wrapper.
   */
  public void setListener(@Nonnull final Listener listener) {
    final Handler handler = new Handler();
    this.listener.set(new Listener() {
      @Override
      public void guidesUpdated() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.guidesUpdated();
          }
        });
      }
    });
  }

  public void clearListener() {
    listener.set(NULL_LISTENER);
  }

  /**
   * The entry is removed before cancelling, so download can queue a fresh task at once; the old
   * task's releaseLock uses remove(key, value) and leaves that new entry alone. cancel(true) may
   * interrupt the worker, and the copy loop also checks isCancelled after each read.
   */
  public void cancelDownload(String guideId) {
    DownloadGuideTask task = downloads.get(guideId);
    if (task != null) {
      downloads.remove(guideId);
      task.cancel(true);
    }
  }

  /**
   * Downloads the specified guide, unless it's already queued or downloading.
   */
  public void download(String guideId) {
    // A repeated call for a queued or running id does nothing.
    if (!downloads.containsKey(guideId)) {
      Log.i(TAG, "Queueing guide download: " + guideId);
      Analytics.getInstance(context).trackEvent("Download", "start", guideId);

      // The task constructor throws NullPointerException through checkNotNull when the id is not
      // in the current index, before anything is stored in downloads.
      DownloadGuideTask task = new DownloadGuideTask(guideId);
      downloads.put(guideId, task);
      task.execute();
    }
  }

  @Nullable
  private DownloadStatus getDownloadStatus(String guideId) {
    DownloadGuideTask task = downloads.get(guideId);
    return task == null ? null : task.status;
  }

  public boolean isBeingDownloadedOrWillBe(String guideId) {
    return downloads.containsKey(guideId);
  }

  public boolean isInstalled(String guideId) {
    return LocationStoreInstaller.isInstalled(context, guideId);
  }

  /**
   * Example: an installed manifest with timestamp 100 and a published one with 120 gives true;
   * equal timestamps give false.
   */
  public boolean isUpdatable(String guideId) {
    // Guides that are currently downloading/updating are not updatable.
    if (getDownloadStatus(guideId) != null) {
      return false;
    }

    // Guides that don't have a manifest in the device are not updatable.
    GuideManifest manifest = LocationStoreInstaller.loadManifest(context, guideId);
    if (manifest == null) {
      return false;
    }

    // Guides that are not published are not updatable.
    GuideManifest published = getGuide(guideId);
    if (published == null) {
      return false;
    }
    
    return published.getTimestamp() > manifest.getTimestamp();
  }

  public void deleteGuide(String guideId) {
    // The guide's result notification is cleared first; a delete failure is only logged and the
    // listener is still told.
    hideNotificationsForGuide(guideId);
    try {
      LocationStoreInstaller.deleteGuide(context, guideId);
    } catch (IOException e) {
      Log.w(TAG, "Could not delete potentially unpacked guide. The file system will probably be in a mess by now.", e);
    }
    listener.get().guidesUpdated();
  }

  /**
   * Written by the worker thread and read by main-thread callbacks and getDownloadStatus; atomics
   * make each field's update visible without locking. Example: 3,145,728 downloaded bytes /
   * 1,048,576 = 3.0 MB.
   */
  private static class DownloadStatus {
    private AtomicReference<String> description = new AtomicReference<String>("");
    private AtomicLong downloadedBytes = new AtomicLong();
    private AtomicLong sizeBytes = new AtomicLong();
    private AtomicReference<Exception> error = new AtomicReference<Exception>();
    private AtomicBoolean isDownloaded = new AtomicBoolean(false);

    public String getDescription() {
      return description.get();
    }

    public float getDownloadedMegabytes() {
      return downloadedBytes.get() / 1048576.0f;
    }

    public float getSizeMegabytes() {
      return sizeBytes.get() / 1048576.0f;
    }
  }

  /**
   * Runs refreshIndex off the main thread; an IOException is logged and returned as the task
   * result, leaving the index in memory unchanged.
   */
  private class LoadIndexTask extends AsyncTask<Void, Void, Exception> {
    @Override
    protected Exception doInBackground(Void... params) {
      try {
        GuideDownloadService.this.refreshIndex();
        return null;
      } catch (IOException ex) {
        Log.w(TAG, "Could not load index.", ex);
        return ex;
      }
    }
  }

  /**
   * Downloads (if needed) and unpacks a guide.
   */
  private class DownloadGuideTask extends AsyncTask<Void, DownloadStatus, DownloadStatus> {
    /**
     * Captured at task creation, so later index refreshes do not change the URL or size this task
     * uses.
     */
    private final GuideManifest guide;
    
    /**
     * Downloading one guide can generate many notifications. But all those notifications have the
     * same id, so as to be replaceable/cancelable.
     */
    private final int notificationId;
    public DownloadStatus status = new DownloadStatus();
    private static final int BUF_SIZE = 4096;
    /**
     * 1 << 16 = 65,536 bytes; progress is published once more than that has been read since the
     * last publish, which takes 17 reads of 4,096 bytes.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1 << 16;
    private Notification downloadingNotification;

    public DownloadGuideTask(String guideId) {
      this.notificationId = nextNotificationId();
      this.guide = getGuide(guideId);
      Preconditions.checkNotNull(guide);
    }

    /**
     * Runs on the main thread and replaces the ongoing notification under this task's
     * notificationId; it does nothing while downloadingNotification is still null.
     */
    @Override
    protected void onProgressUpdate(DownloadStatus... progress) {
      DownloadStatus status = progress[0];
      if (downloadingNotification != null) {
        Intent intent = new Intent(context, GuideDownloadActivity.class)
            .putExtra("guide", guide.getId())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        downloadingNotification = setLatestEventInfo(downloadingNotification, guide.getName(), status.getDescription(),
                                                   PendingIntent.getActivity(context, generateRequestId(), intent, 0));
        notificationService.notify(notificationId, downloadingNotification);
      }
    }

    /**
     * The download slot is released before the notification is built, so the next queued task can
     * start. Success depends only on isDownloaded, which is set at the end of unpackGuide, so any
     * download or unpack failure takes the error branch. The result notification gets a fresh id
     * recorded per guide so that hideNotificationsForGuide can cancel it later.
     */
    @Override
    protected void onPostExecute(DownloadStatus status) {
      releaseLock();

      Notification notification = new Notification();
      notification.icon = R.drawable.stat_logo;
      notification.when = System.currentTimeMillis();
      notification.flags = Notification.FLAG_AUTO_CANCEL;
      if (status.isDownloaded.get()) {
        Analytics.getInstance(context).trackEvent("Download", "success", guide.getId());
        // If there was no error, then tap on the guide download notification should open the
        // downloaded guide.
        final Intent intent = new Intent(context, RootLocationActivity.class);
        intent.putExtra("guide", guide.getId());
        intent.putExtra("location", guide.getId());
        notification = setLatestEventInfo(notification, context.getString(R.string.guide_downloaded_notification, guide.getName()),
                                        context.getString(R.string.select_to_view),
                                        PendingIntent.getActivity(context, generateRequestId(), intent, PendingIntent.FLAG_ONE_SHOT));
      } else {
        Analytics.getInstance(context).trackEvent("Download", "error", guide.getId());
        // Issue the guide download activity.
        Intent intent = new Intent(context, GuideDownloadActivity.class)
            .putExtra("guide", guide.getId())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notification = setLatestEventInfo(notification, context.getString(R.string.guide_downloaded_error_notification, guide.getName()),
                                        context.getString(R.string.error_while_downloading),
                                        PendingIntent.getActivity(context, generateRequestId(), intent, PendingIntent.FLAG_ONE_SHOT));
      }
      int guideNotificationId = nextNotificationId();
      notificationIdByGuideId.put(guide.getId(), guideNotificationId);
      notificationService.notify(guideNotificationId, notification);
    }

    /**
     * On cancellation AsyncTask calls this instead of onPostExecute, so the map entry, slot and
     * listener are still released but no result notification is shown.
     */
    @Override
    protected void onCancelled() {
      releaseLock();
    }

    /**
     * currentDownload is cleared only when this task holds it, so a task cancelled while still
     * waiting never frees another task's slot.
     */
    private void releaseLock() {
      // A download of the same guide that was started after this one was cancelled keeps its entry.
      downloads.remove(guide.getId(), this);
      isDownloadingLock.lock();
      try {
        if (currentDownload == this) {
          currentDownload = null;
          isDownloading.signal();
        }
      } finally {
        isDownloadingLock.unlock();
      }
      listener.get().guidesUpdated();
    }

    /**
     * Order: clear the guide's old result notification, wait for the slot, download, and unpack
     * only after a complete download, then delete the archive. The finally block removes the
     * ongoing notification whatever the outcome.
     */
    @Override
    protected DownloadStatus doInBackground(Void... ignore) {
      hideNotificationsForGuide(guide.getId());
      downloadingNotification = new Notification();
      downloadingNotification.icon = R.drawable.stat_download;
      downloadingNotification.when = System.currentTimeMillis();
      downloadingNotification.flags = Notification.FLAG_ONGOING_EVENT;
      try {
        try {
          // An interrupt while waiting ends the task without downloading; status keeps
          // isDownloaded false.
          waitUntilCanDownload();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return status;
        }

        if (downloadGuide()) {
          unpackGuide();

          // Don't keep the downloaded guide archive on disk.
          LocationStoreInstaller.getGuideDownloadFile(context, guide.getId()).delete();
        }
        return status;
      } finally {
        // Don't let it sitting on the notification bar any more.
        notificationService.cancel(notificationId);
      }
    }

    /**
     * Publishes a waiting message first so a queued guide shows a notification, and loops on await
     * because a wake-up does not guarantee the slot is free before it is claimed.
     */
    private void waitUntilCanDownload() throws InterruptedException {
      status.description.set(context.getString(R.string.download_waiting));
      publishProgress(status);
      isDownloadingLock.lock();
      try {
        while (currentDownload != null) {
          isDownloading.await();
        }
        currentDownload = this;
      } finally {
        isDownloadingLock.unlock();
      }
    }

    /**
     * Downloads a guide archive to a temporary file. If already exists, it will be resumed. If it
     * is already downloaded, it will be a no-op.
     *
     * @return true if the download succeeded.
     */
    private boolean downloadGuide() {
      Log.i(TAG, "Downloading guide: " + guide.getId());
      status.description.set(context.getString(R.string.downloading));
      publishProgress(status);

      InputStream in = null;
      OutputStream out = null;
      try {
        File destFile = LocationStoreInstaller.getGuideDownloadFile(context, guide.getId());
        URL url = new URL(Network.serverUrl(guide.getUrl()));
        Log.i(TAG, "Downloading " + url + " to " + destFile);
        URLConnection conn = url.openConnection();
        boolean append = false;
        long downloadedBytes = 0;
        if (destFile.exists()) {
          downloadedBytes = destFile.length();
          if (downloadedBytes == guide.getSizeBytes()) {
            // Good guess, the whole archive is already downloaded.
            Log.i(TAG, "Guide archive already downloaded");
            return true;
          } else if (downloadedBytes > guide.getSizeBytes()) {
            // Bad guess, can't resume a bigger corrupted download.
            Log.i(TAG, "Supersized guide archive found: " + destFile);
          } else {
            Log.i(TAG, "Resuming guide download from: " + downloadedBytes);
            conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            append = true;
          }
        }
        // Checked only when resuming; getResponseCode makes the connection send the request and
        // read the status.
        if (append && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
          // The server ignored the range and sends the whole archive, which replaces the part.
          append = false;
          downloadedBytes = 0;
        }
        out = new FileOutputStream(destFile, append);
        // Total size is the manifest size when the server sends no length, otherwise the sent
        // length plus bytes already on disk. Example: resuming at 4,000,000 with Content-Length
        // 6,000,000 gives 10,000,000.
        if (conn.getContentLength() == -1) {
          status.sizeBytes.set(guide.getSizeBytes());
        } else {
          status.sizeBytes.set(conn.getContentLength() + downloadedBytes);
        }
        in = conn.getInputStream();
        long readLastStoredBytes = 0;
        byte[] buffer = new byte[BUF_SIZE];
        long readBytes = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
          // The InterruptedIOException is caught below and returns false without recording an
          // error, leaving the partial file for a later resume.
          if (isCancelled()) {
            throw new InterruptedIOException();
          }
          out.write(buffer, 0, read);
          readBytes += read;
          // Bytes already on disk are counted, so a resumed download's progress starts from its
          // earlier total.
          status.downloadedBytes.set(readBytes + downloadedBytes);
          if (readBytes - readLastStoredBytes > PROGRESS_UPDATE_INTERVAL) {
            status.description.set(context.getString(R.string.progress_megabytes, status.getDownloadedMegabytes(), status.getSizeMegabytes()));
            publishProgress(status);
            readLastStoredBytes = readBytes;
          }
        }
        return true;
      } catch (InterruptedIOException e) {
        return false;
      } catch (Exception e) {
        Log.w(TAG, "Error downloading guide: " + guide.getUrl(), e);
        status.error.set(e);
        listener.get().guidesUpdated();
        return false;
      } finally {
        // Both streams are closed quietly on every path, including the early return for a complete
        // file, when both are still null.
        Closeables.closeQuietly(in);
        Closeables.closeQuietly(out);
      }
    }

    /**
     * Any installed copy is deleted and the listener told before unpacking starts, so the old
     * version is gone during the unpack; isDownloaded becomes true only if unpack returns without
     * throwing.
     */
    private void unpackGuide() {
      Log.i(TAG, "Unpacking guide: " + guide.getId());
      try {
        status.description.set(context.getString(R.string.unpacking));
        publishProgress(status);
        maybeShowGuideUnpackingActivity();
        LocationStoreInstaller.deleteGuide(context, guide.getId());
        listener.get().guidesUpdated();
        LocationStoreInstaller.unpack(context, guide.getId());
        status.isDownloaded.set(true);
      } catch (Exception e) {
        // If unpacking fails then there is not much point in trying again or resuming or anything like that.
        // Just delete everything so if the user retries, then we start over from scratch.
        Log.w(TAG, "Error unpacking guide: " + guide.getUrl(), e);
        try {
          LocationStoreInstaller.deleteGuide(context, guide.getId());
        } catch (IOException ioException) {
          Log.w(TAG, "Could not delete potentially unpacked guide. The file system will probably be in a mess by now.", ioException);
        }
        status.error.set(e);
      }
    }

    /**
     * Check if the last opened guide is the one being unpacked. If so, present the guide unpacking
     * activity.
     */
    protected void maybeShowGuideUnpackingActivity() {
      if (!Objects.equal(guide.getId(), LocationStore.getLastOpenedGuideId())) {
        Log.d(TAG, "User is busy with guide " + LocationStore.getLastOpenedGuideId() + ", not " + guide.getId());
        return;
      }
      Log.d(TAG, "User is using guide " + guide.getId() + ". Preparing to unpack.");

      Intent fillInIntent = new Intent().putExtra("guide", guide.getId());
      try {
        guideUnpackingIntent.send(context, 0, fillInIntent);
      } catch (PendingIntent.CanceledException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * What Notification.setLatestEventInfo did: the notification's icon, time and flags with this
   * title, text and intent.
   */
  private Notification setLatestEventInfo(Notification notification, CharSequence title,
      CharSequence text, PendingIntent intent) {
    // Callers replace their reference with the returned object, since build() creates a new
    // Notification.
    return Notification.Builder.recoverBuilder(context, notification).setContentTitle(title)
        .setContentText(text).setContentIntent(intent).build();
  }

  /**
   * Example: a guide of 100,000,000 bytes gives an estimate of 270,000,000; with 200,000,000
   * available this returns 70,000,000, and with 300,000,000 available it returns 0. Throws
   * NullPointerException when the id is not in the index.
   */
  public long extraSpaceNeededFor(String guideId) {
    GuideManifest guide = getGuide(guideId);
    long requiredEstimation = (long) (guide.getSizeBytes() * 2.7f);
    long available = LocationStoreInstaller.getAvailableStorageSizeBytes();
    return (requiredEstimation <= available) ? 0 : requiredEstimation - available;
  }

  /**
   * Hide all notifications associated with a guide.
   */
  public void hideNotificationsForGuide(String guideId) {
    // remove drops the mapping, so a second call for the same guide does nothing.
    Integer guideNotificationId = notificationIdByGuideId.remove(guideId);
    if (guideNotificationId != null) {
      notificationService.cancel(guideNotificationId);
    }
  }

  /**
   * Milliseconds cast to int keep only the low 32 bits, so the value can be negative; calls within
   * the same millisecond return the same code.
   */
  public static int generateRequestId() {
    return (int) System.currentTimeMillis();
  }

  /**
   * Starts at 1 and increases for as long as the class stays loaded, shared by ongoing and result
   * notifications so the ids handed out differ.
   */
  public static int nextNotificationId() {
    return nextNotificationId.incrementAndGet();
  }

  private static final AtomicInteger nextNotificationId = new AtomicInteger();
}
