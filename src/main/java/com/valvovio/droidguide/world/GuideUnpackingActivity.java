/*
 * Shows a cancelable progress dialog while the download service unpacks a guide, then moves on.
 * onCreate registers this screen as the service's listener. The first guidesUpdated call dismisses
 * the dialog and opens the guide's root location when the service reports it installed, or returns
 * to the guide list otherwise. Cancelling the dialog also goes to the guide list, and each exit
 * clears the activities above its target and finishes this screen.
 */
package com.valvovio.droidguide.world;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedActivity;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class GuideUnpackingActivity extends TrackedActivity implements
    GuideDownloadService.Listener {
  private String guideId;
  private GuideDownloadService guideDownloadService;
  private ProgressDialog loadingDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    guideId = getIntent().getExtras().getString("guide");
    // Throws IllegalArgumentException when the "guide" extra is null or empty.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guideId));

    guideDownloadService = GuideDownloadService.get(this);
    guideDownloadService.setListener(this);
    // The service must have a manifest for this id, since its name is read straight away.
    final GuideManifest guideManifest = guideDownloadService.getGuide(guideId);
    String guideTitle = guideManifest.getName();
    loadingDialog = ProgressDialog.show(this, getString(R.string.please_wait),
        getString(R.string.unpacking_guide, guideTitle), true);
    loadingDialog.setCancelable(true);
    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        Intent intent = new Intent(GuideUnpackingActivity.this, GuideListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("guide", guideId);
        startActivity(intent);
        finish();
      }
    });

    loadingDialog.show();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // A finished screen takes no more updates; the screen it went on to sets its own listener.
    if (isFinishing()) {
      guideDownloadService.clearListener();
    }
  }

  @Override
  public void guidesUpdated() {
    try {
      // dismiss can throw IllegalArgumentException when the dialog's window is already gone; the
      // error is ignored so the navigation below still runs.
      loadingDialog.dismiss();
    } catch (IllegalArgumentException e) {
    }

    if (guideDownloadService.isInstalled(guideId)) {
      Intent intent = new Intent(GuideUnpackingActivity.this, RootLocationActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("guide", guideId);
      startActivity(intent);
      finish();
    } else {
      // There was a problem.
      Intent intent = new Intent(GuideUnpackingActivity.this, GuideListActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("guide", guideId);
      startActivity(intent);
      finish();
    }
  }
}
