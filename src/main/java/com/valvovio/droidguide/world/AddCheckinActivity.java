/*
 * Lets the user write a check-in for one place named by the "poi" intent extra, with an optional
 * photo and a Facebook sync checkbox. The place, its parent location and that location's parent
 * are resolved once in onCreate. Post saves the check-in to UserDatabase, starts PublishService to
 * sync it, and may show a one-time prompt to connect Facebook before the activity closes. Photo
 * state survives recreation in two ways: the File and capture helper go into the saved-instance
 * Bundle, while the decoded thumbnail Bitmap is kept through onRetainNonConfigurationInstance.
 * Both stores are opened in onCreate and closed in onDestroy, and the sync choice and prompt flag
 * live in the "checkin" shared preferences.
 */
package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.R;
import com.valvovio.droidguide.util.FacebookConnector;
import com.valvovio.droidguide.util.ImageUtils;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;

public class AddCheckinActivity extends TrackedActivity implements ImageUtils.AddPictureActivity {
  EditText messageView;
  CheckBox facebookSync;
  Button pictureButton;
  Button deleteButton;
  Button postButton;

  ViewGroup imagesBar;

  /**
   * The chosen photo file, or null when there is none; set by addPicture, cleared by the picture's
   * delete menu item, and turned into a Uri by createCheckin.
   */
  protected File imageFile;
  /**
   * Non-null only while a capture is in progress: created when the picture button is tapped and
   * set back to null by addPicture, so onActivityResult forwards results to it only in that
   * window.
   */
  protected ImageUtils.PhotoCaptureHelper photoCaptureHelper;
  protected FacebookConnector facebookConnector;
  private LocationStore locationStore;
  protected UserDatabase userDatabase;

  private String guideId;
  private Poi poi;
  private LocationSnippet location;
  private LocationSnippet region;
  /**
   * Thumbnail decoded from imageFile, cached so it need not be loaded again; cleared whenever the
   * file changes or the picture is deleted.
   */
  private Bitmap photo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    userDatabase = new UserDatabase(this);
    locationStore = new LocationStore(this);

    facebookConnector = new FacebookConnector(getApplicationContext());

    setContentView(R.layout.add_checkin);

    // The guide id is stored with the check-in by createCheckin.
    guideId = LocationStore.getGuideFromActivity(this);

    String poiId = getIntent().getStringExtra("poi");
    // The "poi" extra is required; without it this throws and the activity cannot start.
    Preconditions.checkNotNull(poiId);
    poi = userDatabase.getSlimPoiOrUserPoi(poiId, locationStore);
    Preconditions.checkNotNull(poi, poiId);
    // The place's parent location is used without a null check, and region is derived from it, so
    // a place must have a parent location.
    location = poi.getParentLocation(locationStore);
    region = location.getParentLocation(locationStore);

    messageView = (EditText) findViewById(R.id.message);
    imagesBar = (ViewGroup) findViewById(R.id.imagesBar);
    facebookSync = (CheckBox) findViewById(R.id.facebookSync);
    pictureButton = (Button) findViewById(R.id.pictureButton);

    pictureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A new helper is made for each tap, so every capture carries its own state until its
        // result arrives.
        photoCaptureHelper = new ImageUtils.PhotoCaptureHelper("Valvovio");
        photoCaptureHelper.takePhoto(AddCheckinActivity.this);
      }
    });

    deleteButton = (Button) findViewById(R.id.cancel);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Asks before discarding; nothing has been saved yet, so "yes" only closes the activity
        // and "no" leaves the draft as it is.
        new AlertDialog.Builder(AddCheckinActivity.this)
          .setMessage(R.string.are_you_sure_you_want_to_delete_checkin)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).create().show();
      }
    });
    postButton = (Button) findViewById(R.id.post);
    postButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The event is tracked before saving, so it is counted even when the save fails.
        trackEvent(Analytics.CHECKIN_CATEGORY, "Save", poi.getId());

        // save locally
        if (createCheckin()) {
          // sync in background
          Intent service = new Intent(AddCheckinActivity.this, PublishService.class);
          startService(service);

          // show user something
          String msg = getString(R.string.posted_checkin, poi.getParentLocation(
            locationStore).getName());
          Toast.makeText(AddCheckinActivity.this, msg,
            Toast.LENGTH_LONG).show();
          // When the Facebook prompt is shown the activity stays open; its buttons and login
          // callbacks call finish instead.
          if (!maybeShowPopup()) {
            finish();
          }
        } else {
          // On failure the activity stays open, so the user keeps the typed message and can post
          // again.
          Toast.makeText(AddCheckinActivity.this, R.string.failed_to_save_checkin, Toast.LENGTH_LONG)
            .show();
        }
      }
    });

    String hint = getResources().getString(R.string.write_something_nice_hint, poi.getName());
    messageView.setHint(hint);

    messageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // All three items share id 0; each gets its own click listener, so the ids are never
        // needed to tell them apart.
        MenuItem poiMenuItem = menu.add(0, 0, 0, R.string.paste_place_name);
        poiMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            String name = poi.getName();
            pasteText(name);
            return true;
          }
        });

        MenuItem locationMenuItem = menu.add(0, 0, 0, R.string.paste_location_name);
        locationMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            String name = location.getName();
            pasteText(name);
            return true;
          }
        });

        // A city with no parent, such as the guide's root, has no region to paste.
        if (region == null) {
          return;
        }
        MenuItem regionMenuItem = menu.add(0, 0, 0, R.string.paste_region_name);
        regionMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            String name = region.getName();
            pasteText(name);
            return true;
          }
        });
      }

      // Replaces the current selection with the text, or inserts it at the cursor when nothing is
      // selected. The selection can run backwards, so min and max put the ends in order: start 7
      // and end 3 replace the range 3 to 7.
      private void pasteText(String text) {
        int selectionStart = messageView.getSelectionStart();
        int selectionEnd = messageView.getSelectionEnd();
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);

        messageView.getText().replace(start, end, text);
      }
    }
    );

    // Takes back the thumbnail the previous instance returned from
    // onRetainNonConfigurationInstance.
    if (getLastNonConfigurationInstance() != null) {
      this.photo = (Bitmap) getLastNonConfigurationInstance();
    }

    // The box is checked on the first check-in; after that it shows the choice made at the last
    // post, which shouldSyncToFacebook stores.
    facebookSync.setChecked(getSharedCheckinPreferences().getBoolean("shouldSyncToFacebook", true));
  }

  /**
   * Shows the "connect to Facebook" dialog and returns true only when the connector is not valid
   * and the "popupDisplayed" flag was never set. On false the caller finishes the activity itself.
   * On true the dialog's buttons, cancel listener and login callbacks decide when to finish.
   */
  protected boolean maybeShowPopup() {
    if (!facebookConnector.isValid() && !getSharedCheckinPreferences().getBoolean("popupDisplayed", false)) {

      String negativeButton = getResources().getString(R.string.connect_later,
                                                    poi.getParentLocation(locationStore)
                                                        .getName());
      new AlertDialog.Builder(this)
        .setMessage(R.string.first_checkin_message)
        .setPositiveButton(R.string.connect_now, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface di, int which) {

            // The progress dialog is made non-cancelable, so back cannot hide it while the login
            // listener is still pending.
            final ProgressDialog dialog = ProgressDialog
              .show(AddCheckinActivity.this, "", "Authenticating. Please wait...", true);

            dialog.setCancelable(false);
            dialog.show();

            Facebook.DialogListener listener = new Facebook.DialogListener() {
              @Override
              public void onFacebookError(FacebookError e) {
                Log.d("Valvovio", "Cannot login to Facebook", e);
                String msg = getString(R.string.cannot_login_to_facebook, e.getMessage());
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                try {
                  dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                  // thrown if the dialog goes away before we call dismiss
                }
              }

              @Override
              public void onError(DialogError e) {
                Log.d("Valvovio", "Failed to login to Facebook", e);
                String msg = getString(R.string.failed_login_to_facebook, e.getMessage());
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                try {
                  dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                  // thrown if the dialog goes away before we call dismiss
                }
              }

              @Override
              public void onComplete(Bundle values) {
                // The session is saved before PublishService is started again, now with Facebook
                // connected.
                facebookConnector.saveSession();

                // trigger up sync to FB
                Intent service = new Intent(AddCheckinActivity.this, PublishService.class);
                startService(service);

                try {
                  dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                  // thrown if the dialog goes away before we call dismiss
                }
                finish();
              }

              @Override
              public void onCancel() {
                try {
                  dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                  // thrown if the dialog goes away before we call dismiss
                }
                finish();
              }
            };

            facebookConnector.login(AddCheckinActivity.this, listener);
          }
        }).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int which) {
          finish();
        }
      })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        })
        .create()
        .show();

      // The flag is written as soon as the dialog is shown, whatever button is chosen, so the
      // prompt is not offered again.
      getSharedCheckinPreferences().edit().putBoolean("popupDisplayed", true).commit();
      return true;
    }

    return false;
  }


  @Override
  public Object onRetainNonConfigurationInstance() {
    // Only the Bitmap is retained here; the File and the capture helper go through the Bundle in
    // onSaveInstanceState.
    return photo;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The "picture_uri" key holds a File, not a Uri; onRestoreInstanceState reads it back as one.
    outState.putSerializable("picture_uri", imageFile);
    outState.putSerializable("photo_capture_helper", photoCaptureHelper);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    Serializable f = savedInstanceState.getSerializable("picture_uri");
    if (f != null) {
      // Re-running addPicture rebuilds the picture's preview in the images bar for the restored
      // file.
      addPicture((File) f);
    }
    photoCaptureHelper = (ImageUtils.PhotoCaptureHelper) savedInstanceState.getSerializable("photo_capture_helper");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result reaches the photo helper only while a capture is in progress; every result is also
    // passed to the Facebook connector for the login started in maybeShowPopup.
    if (photoCaptureHelper != null) {
      photoCaptureHelper.addPicture(requestCode, resultCode, data, this);
    }
    facebookConnector.authorizeCallback(requestCode, resultCode, data);
  }

  @Override
  public void addPicture(File file) {
    // The cached thumbnail is valid only for the same file; a different file drops it, so it is
    // loaded again below.
    if (!file.equals(imageFile)) {
      photo = null;
    }
    imageFile = file;
    photoCaptureHelper = null;

    trackEvent(Analytics.CHECKIN_CATEGORY, "AddPicture", poi.getId());

    final ViewGroup imagesView = (ViewGroup) imagesBar.findViewById(R.id.images);
    if (photo == null) {
      try {
        // If the file cannot be read, photo stays null and showImage receives null.
        photo = ImageUtils.loadThumbnailImage(imageFile, this);
      } catch (FileNotFoundException ignored) {
      }
    }

    // The delete item clears both file and thumbnail, so a later post goes out without a picture.
    ImageUtils.showImage(imageFile, photo, new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        trackEvent(Analytics.CHECKIN_CATEGORY, "DeletePicture", poi.getId());
        imageFile = null;
        photo = null;
        return true;
      }
    }, this, imagesView, pictureButton);
  }

  private String getMessage() {
    // Trimmed, so a message of only spaces counts as empty in createCheckin.
    return messageView.getText().toString().trim();
  }

  /**
   * @return true if the checkin was saved successfully
   */
  private boolean createCheckin() {
    String msg = getMessage();
    // An empty message is stored as ""; only non-empty messages are tracked as "add_message".
    if (Strings.isNullOrEmpty(msg)) {
      msg = "";
    } else {
      trackEvent(Analytics.CHECKIN_CATEGORY, "add_message", poi.getId());
    }

    Uri uri;
    if (imageFile == null) {
      uri = null;
    } else {
      uri = Uri.fromFile(imageFile);
    }
    // Success is judged by reading the check-in back through the id addCheckin returns; a null
    // result counts as a failed save.
    String checkinId = userDatabase.addCheckin(locationStore, poi, msg, guideId, uri, shouldSyncToFacebook());
    UserDatabase.Checkin checkin = userDatabase.getCheckin(checkinId);

    return checkin != null;
  }

  /**
   * Besides reading the box, this stores its state on every post, giving the default for the next
   * check-in.
   */
  private boolean shouldSyncToFacebook() {
    boolean result = facebookSync.isChecked();
    getSharedCheckinPreferences().edit().putBoolean("shouldSyncToFacebook", result).commit();
    return result;
  }

  /**
   * ****************** Options Menu ********************
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // closeQuietly swallows any exception from closing, so closing locationStore still runs if
    // userDatabase fails to close.
    Closeables.closeQuietly(userDatabase);
    Closeables.closeQuietly(locationStore);
  }

  protected SharedPreferences getSharedCheckinPreferences() {
    return getSharedPreferences("checkin", MODE_PRIVATE);
  }
}
