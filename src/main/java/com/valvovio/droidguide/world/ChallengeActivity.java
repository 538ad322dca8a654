/*
 * Shows one challenge, chosen by the integer "challenge" intent extra, with its title, an optional
 * cached picture and its HTML description in a web view. The challenge comes from the shared
 * ChallengeService. The activity is that service's listener only between resume and pause, so
 * imageLoaded can redraw the picture once it has been cached. loadImage runs on create, on resume
 * and on each matching callback. It either shows the cached bitmap in a 200 dip band or collapses
 * the band through layoutNoImage.
 */
package com.valvovio.droidguide.world;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.challenge.Challenge;
import com.valvovio.droidguide.challenge.ChallengeService;
import com.valvovio.droidguide.util.TrackedActivity;
import com.google.common.io.Closeables;

import java.io.FileInputStream;
import java.io.IOException;

public class ChallengeActivity extends TrackedActivity implements ChallengeService.Listener {
  private Challenge challenge;
  private ImageView image;
  private FrameLayout imageLayout;
  private ChallengeService challengeService;
  private LocationStore locationStore;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.challenge);
    image = (ImageView) findViewById(R.id.image);
    imageLayout = (FrameLayout) findViewById(R.id.imageLayout);
    locationStore = new LocationStore(this);
    challengeService = ChallengeService.get(this);
    // Registers for image callbacks so imageLoaded can redraw once the picture is cached; onPause
    // clears the listener and onResume sets it again.
    challengeService.setListener(this);
    // -1 is used when the extra is absent; a null result from getChallenge then ends the activity.
    int challengeId = getIntent().getIntExtra("challenge", -1);
    this.challenge = challengeService.getChallenge(challengeId);
    if (this.challenge == null) {
      Log.w("Valvovio", "Challenge missing: " + challengeId);
      // finish does not leave onCreate, so the else branch is what keeps the view setup off a null
      // challenge; onResume checks for null too.
      finish();
    } else {
      ((TextView) findViewById(R.id.title)).setText(this.challenge.getTitle());
      loadImage();
      InternalWebView webView = (InternalWebView) findViewById(R.id.content);
      // The description HTML goes into the body as is, and the page loads its stylesheet and two
      // scripts from the app's asset folder, which the base URL also points at.
      webView
          .loadDataWithBaseURL(
              "file:///android_asset/challenge.html",
              "<html><head>\n"
                  + "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n"
                  + "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n"
                  + "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n"
                  + "</head>" + "<body>" + this.challenge.getDescriptionHTML() + "</body></html>",
              "text/html", "UTF-8", "");
    }
  }

  /**
   * Reads the cached file afresh on each call and uses it only when the challenge has an image and
   * the path is a regular file; a missing file or a read error falls back to layoutNoImage.
   */
  private void loadImage() {
    if (challenge.hasImage() && challenge.getCachedImageFile(this).isFile()) {
      FileInputStream in = null;
      try {
        in = new FileInputStream(challenge.getCachedImageFile(this));
        this.image.setImageDrawable(new BitmapDrawable(in));
        // Full width at a fixed 200 dip, converted to pixels by Units.dip.
        this.imageLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, Units.dip(this, 200)));
      } catch (IOException e) {
        layoutNoImage();
      } finally {
        // Runs on success and failure alike; if the stream could not be opened, in is still null
        // here.
        Closeables.closeQuietly(in);
      }
    } else {
      layoutNoImage();
    }
  }

  /**
   * Drops the picture and lets the frame shrink to the height of its content.
   */
  private void layoutNoImage() {
    image.setImageDrawable(null);
    this.imageLayout.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops callbacks while the screen is hidden; onResume registers again.
    challengeService.clearListener();
  }

  @Override
  protected void onResume() {
    super.onResume();
    challengeService.setListener(this);
    // An image that was cached while the screen was paused shows now.
    if (challenge != null) {
      loadImage();
    }
  }

  @Override
  protected void onDestroy() {
    // Releases the store opened in onCreate before the superclass teardown.
    Closeables.closeQuietly(locationStore);
    super.onDestroy();
  }

  @Override
  public void challengesUpdate() {
    // Ignored.
  }

  @Override
  public void imageLoaded(Challenge challenge) {
    // Callbacks for other challenges are ignored; matching uses Challenge.equals.
    if (challenge.equals(this.challenge)) {
      loadImage();
    }
  }
}
