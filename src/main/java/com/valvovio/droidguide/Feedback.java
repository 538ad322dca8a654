/*
 * Builds an ACTION_SEND intent of type message/rfc822 and lets the user pick a mail app through a
 * chooser titled with the send-feedback label. The subject is taken from Analytics' package short
 * name and version.
 */
package com.valvovio.droidguide;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.R;
import com.valvovio.droidguide.world.Analytics;

/**
 * Lets the user write to us from their mail app.
 */
public class Feedback {

  /**
   * The subject names the app and its version; the text starts with room for the user's words and
   * ends with additionalInfo (for example "Rating:3").
   */
  public static void giveFeedback(Activity activity, String additionalInfo) {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("message/rfc822");
    send.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + Analytics.getPackageShortName() + " ("
        + Analytics.getPackageVersion(activity) + ")");
    // The two leading newlines leave blank lines above additionalInfo, where the user's own words
    // go.
    send.putExtra(Intent.EXTRA_TEXT, "\n\n" + additionalInfo);
    activity.startActivity(
        Intent.createChooser(send, activity.getString(R.string.send_feedback_label)));
  }
}
