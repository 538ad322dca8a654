/*
 * Displays one saved check-in, looked up in UserDatabase by the "checkin" string extra. The screen
 * shows the place name and date, an optional message, an optional photo, a button to the
 * check-in's place and a menu item that deletes it. The photo is decoded only for file: URIs,
 * bounded by the shorter screen side, and kept in the image field.
 * onRetainNonConfigurationInstance hands that bitmap to the next instance after a configuration
 * change, so it is not decoded again. UserDatabase and LocationStore are opened in onCreate and
 * closed in onDestroy.
 */
package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.ImageUtils;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.Poi;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileNotFoundException;

public class CheckinActivity extends TrackedActivity {
    private LocationStore locationStore;
    /**
     * Holds the photo view; showImage empties it before adding a new one.
     */
    ViewGroup imagesView;
    /**
     * Opened in onCreate, used by the delete dialog, closed in onDestroy.
     */
    protected UserDatabase userDatabase;

    /**
     * Loaded once in onCreate; the delete confirmation removes it by its id.
     */
    private UserDatabase.Checkin checkin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userDatabase = new UserDatabase(this);
        locationStore = new LocationStore(this);
        setContentView(R.layout.checkin);

        String checkinId = getIntent().getStringExtra("checkin");
        // A missing extra throws NullPointerException here, before any database lookup.
        Preconditions.checkNotNull(checkinId);

        checkin = userDatabase.getCheckin(checkinId);
        // The place may be null, in which case the view-place button is hidden instead of wired.
        final Poi poi = userDatabase.getSlimPoiOrUserPoi(checkin.getPoiId(), locationStore);
        imagesView = (ViewGroup) findViewById(R.id.images);

        Button viewPoiButton = (Button) findViewById(R.id.viewPoi);
        if (poi == null) {
            viewPoiButton.setVisibility(View.GONE);
        } else {
            viewPoiButton.setText(getString(R.string.view_place, poi.getName()));
            viewPoiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // poi is final so this anonymous listener can capture it.
                    UrlDispatcher.dispatch(CheckinActivity.this, poi.getUrl());
                }
            });
        }

        // After a configuration change the previous instance's bitmap is reused, so getImage
        // returns it without decoding.
        if (getLastNonConfigurationInstance() != null) {
            image = (Bitmap) getLastNonConfigurationInstance();
        }
        showCheckin(checkin);
    }

    /**
     * Set by getImage on the first successful decode; it stays null when decoding ran out of
     * memory.
     */
    private Bitmap image = null; // Only created if we have a file: uri.

    @Override
    public Object onRetainNonConfigurationInstance() {
        return image;
    }

    private void showCheckin(UserDatabase.Checkin checkin) {
        StringBuilder checkinInfo = new StringBuilder();
        // Two lines: the place name, a newline, then the formatted creation date.
        checkinInfo.append(checkin.getPoiName()).append("\n");
        checkinInfo.append(checkin.getFormattedDateCreated());
        ((TextView) findViewById(R.id.date)).setText(checkinInfo);
        TextView messageView = (TextView) findViewById(R.id.message_readonly);
        String message = checkin.getMessage();

        // A null or empty message hides the view instead of leaving a blank line.
        if (Strings.isNullOrEmpty(message))
            messageView.setVisibility(View.GONE);
        else
            messageView.setText(message);
        String imageUri = checkin.getImagePath();
        // With no image path, nothing is added to imagesView.
        if (!Strings.isNullOrEmpty(imageUri))
            showImage(Uri.parse(imageUri));
    }

    private void showImage(Uri imageUri) {
        // Only file: URIs are shown; any other scheme, such as content:, is logged and skipped.
        if ("file".equals(imageUri.getScheme())) {
            imagesView.removeAllViews();
            String imagePath = imageUri.getPath();
            File imageFile = new File(imagePath);
            Bitmap bitmap;
            try {
                // A missing file leaves imagesView empty, since it was cleared above.
                bitmap = getImage(imageFile);
            } catch (FileNotFoundException e) {
                return;
            }
            // The bitmap is null here when getImage hit OutOfMemoryError, and it is passed on as
            // is.
            ImageView imageView = ImageUtils
                    .createImageView(this, imageUri, bitmap);
            imagesView.addView(imageView);

        } else {
            Log.w("Valvovio", "Skipping unsupported media uri: " + imageUri);
        }
    }

    private Bitmap getImage(File imageFile) throws FileNotFoundException {
        if (this.image != null) {
            return this.image;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            // The shorter display side bounds the decode, e.g. a 480x800 display gives 480.
            @SuppressWarnings("deprecation")
            int maxWidthHeight = Math.min(display.getWidth(), display.getHeight());
            try {
                this.image = ImageUtils.loadImage(imageFile, this, maxWidthHeight);
                return this.image;
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Default items are added before the check-in menu is inflated.
        MenuUtil.addDefaultMenuItems(this, menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.checkin_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.delete_menu_item:
                // Nothing is deleted until the user confirms in askDeleteCheckin.
                askDeleteCheckin();
                result = true;
                break;
            default:
                // Other items go to MenuUtil first and reach the superclass only if it did not
                // handle them.
                result = MenuUtil.processMenu(this, item);
                if (!result) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }
        return result;
    }

    private void askDeleteCheckin() {
        new AlertDialog.Builder(this).setMessage(R.string.are_you_sure_you_want_to_delete_checkin)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removes the check-in by id and closes the screen; onDestroy then closes
                        // the database.
                        userDatabase.removeCheckin(checkin.getId());
                        finish();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Don't delete.
                    }
                }).create().show();
    }

    @Override
    public void onDestroy() {
        // Both closes are quiet, so an error in the first does not stop the second.
        super.onDestroy();
        Closeables.closeQuietly(userDatabase);
        Closeables.closeQuietly(locationStore);
    }
}
