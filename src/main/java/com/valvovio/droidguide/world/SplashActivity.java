package com.valvovio.droidguide.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.facebook.android.R;
import com.google.common.base.Strings;

import java.io.IOException;

/**
 * An activity that shows a fancy splash.
 */
public class SplashActivity extends Activity {
  /**
   * Minimum splash time in ms, counting unchunking time. For example, a 1200 ms unchunk is
   * followed by up to 1800 ms of waiting.
   */
  private final long DURATION = 3000;
  private AsyncTask<Void, Void, Exception> thread = null;
  /**
   * These flags are shared between the UI thread and the background task.
   */
  private volatile boolean abandoned = false;
  private volatile boolean touched = false;
  private volatile boolean finished = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // We need to initialize analytics to be able to track events.
    Analytics.getInstance(this);
    
    try {
      // Nothing to unchunk, so the splash is skipped.
      if (!LocationStoreInstaller.shouldUnchunkDatabase(this)) {
        startMainActivity();
        return;
      }
    } catch (LocationStoreInstaller.SdCardNotAvailable e) {
      Analytics.getInstance(this).trackEvent("App", "sdcard-not-available", e.getMessage());
      Toast toast = Toast.makeText(this, R.string.failed_to_access_the_sd_card, Toast.LENGTH_LONG);
      toast.show();
      finish();
      return;
    }
    setContentView(R.layout.splash);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The first resume starts the task. A later resume clears abandoned and continues directly if
    // unchunking finished while paused, because onPostExecute skipped the start then.
    if (thread == null) {
      startWaitingThread();
    } else {
      // The waiting task uses itself as the monitor, so the thread object has to be locked here.
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (thread) {
        abandoned = false;
        if (finished) {
          startMainActivity();
        }
      }
    }
  }

  private void startWaitingThread() {
    thread = new AsyncTask<Void, Void, Exception>() {

      @Override
      protected Exception doInBackground(Void... params) {
        IOException failure = null;
        long startTime = System.currentTimeMillis();
        try {
          LocationStoreInstaller.unchunkBundledDatabase(SplashActivity.this);
        } catch (IOException unchunkFailure) {
          failure = unchunkFailure;
          Log.w("Valvovio", "Error unchunking.", failure);
          return failure;
        }
        long timeDelta = System.currentTimeMillis() - startTime;
        long remainingTime = DURATION - timeDelta;
        // Locks the task object, the same monitor onPause and onTouchEvent notify, so their
        // notifyAll ends the wait early. finished is set under the lock so onResume sees it
        // consistently.
        synchronized (this) {
          finished = true;
          // No wait if paused, touched, or the minimum time is already used up.
          if (!abandoned && (remainingTime > 0 && !touched)) {
            try {
              this.wait(remainingTime);
            } catch (InterruptedException interrupted) {
            }
          }
        }
        return failure;
      }

      @Override
      protected void onPostExecute(Exception exception) {
        if (exception == null) {
          // While paused, onResume starts the main activity instead, and once it has, the splash
          // is finishing.
          if (!abandoned && !isFinishing()) {
            startMainActivity();
          }
        } else {
          handleException(exception);
        }
      }
    };
    thread.execute();
  }

  public void handleException(Exception e) {
    // Now, we looking for this:
    // java.io.IOException: Error copying bundle file.
    // [... snip multiple exceptions ...]
    // java.io.IOException: write failed: ENOSPC (No space left on device)
    String message = e.getMessage();
    // Only out-of-space failures get a dialog. Anything else is rethrown on the main thread.
    if (Strings.isNullOrEmpty(message) || !message.contains("No space left on device")) {
      throw new RuntimeException(e);
    }
    // There was not enough space to unchunk the database.
    AlertDialog alert = new AlertDialog.Builder(this)
      .setMessage(R.string.not_enough_free_space)
      .setCancelable(false)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int id) {
          finish();
        }
      }).create();
    alert.show();
  }

  @Override
  public void onPause() {
    super.onPause();
    //noinspection SynchronizationOnLocalVariableOrMethodParameter
    synchronized (thread) {
      // Wakes the waiting task so it finishes without the remaining delay.
      abandoned = true;
      thread.notifyAll();
    }
  }

  private void startMainActivity() {
    Intent intent = new Intent();
    if (!LocationStoreInstaller.isWorldGuide(this)) {
      intent.setClass(this, RootLocationActivity.class);
      // The guide extra is always present, with a null value.
      intent.putExtra("guide", (String) null);
    } else {
      intent.setClass(this, GuideListActivity.class);
    }
    startActivity(intent);
    finish();
  }

  @Override
  public boolean onTouchEvent(MotionEvent evt) {
    // Only a press cuts the wait short, but every touch event is consumed.
    if (evt.getAction() == MotionEvent.ACTION_DOWN) {
      // The waiting task uses itself as the monitor, so the thread object has to be locked here.
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (thread) {
        touched = true;
        thread.notifyAll();
      }
    }
    return true;
  }
}
