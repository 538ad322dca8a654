/*
 * Shows one place, either a point of interest (when the intent has a "poi" extra) or a location
 * (otherwise), with its name, icon, image and HTML description, plus buttons for the map,
 * check-in, hotel booking, favorites and writing content. onCreate opens a LocationStore and a
 * UserDatabase and puts the place and its parent location into the shared place and location
 * fields. The click handlers and menu actions read those fields later. onDestroy closes both
 * stores.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.ImageUtils;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.map.MapActivity;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class PlaceActivity extends TrackedActivity {

  private LocationStore locationStore;
  private UserDatabase userDatabase;
  /**
   * Holds either a Poi or a LocationSnippet; the map handler throws for any other type.
   */
  protected Place place;
  /**
   * For a POI this is its parent location and is checked non-null; for a location it is whatever
   * the store returns as that location's parent.
   */
  protected LocationSnippet location;
  FavoritesUtil favoritesUtil;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    userDatabase = new UserDatabase(this);
    locationStore = new LocationStore(this);
    setContentView(R.layout.place);
    TextView placeName = (TextView) findViewById(R.id.name);
    ImageView placeImage = (ImageView) findViewById(R.id.placeImage);
    FrameLayout placeImageLayout = (FrameLayout) findViewById(R.id.placeImageLayout);
    InternalWebView placeContent = (InternalWebView) findViewById(R.id.placeContent);
    // When both extras are present, the "poi" id wins and the location id is ignored.
    String poiId = getIntent().getExtras().getString("poi");
    String locId = getIntent().getExtras().getString("location");

    // A POI opens the map in "poi" mode focused on itself inside its parent location; a location
    // opens in "loc" mode on itself.
    findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(PlaceActivity.this, MapActivity.class);
        intent.putExtra("guide", LocationStore.getGuideFromActivity(PlaceActivity.this));
        if (place instanceof Poi) {
          intent.putExtra("focus", place.getId());
          intent.putExtra("mode", "poi");
          intent.putExtra("location", location.getId());
        } else if (place instanceof LocationSnippet) {
          intent.putExtra("mode", "loc");
          intent.putExtra("location", place.getId());
        } else {
          throw new RuntimeException("Unknown place type: " + place.getClass());
        }
        startActivity(intent);
      }
    });

    findViewById(R.id.writeContentButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editPlace();
      }
    });

    final View bookButton = findViewById(R.id.bookButton);
    // Holds the user's own data for the POI: a user-created POI, or the user's annotation of a
    // stored POI. It stays null for locations and feeds the image and description choices below.
    UserDatabase.UserPoi userPoi = null;
    if (poiId != null) {
      // The guide's store is tried first; only if it has no such POI is the id looked up as a POI
      // the user created.
      place = locationStore.getPoi(poiId);
      if (place == null) {
        userPoi = userDatabase.getUserPoi(poiId);
        place = userPoi;
      } else {
        userPoi = userDatabase.getPoiAnnotation(poiId, locationStore);
      }
      // Throws NullPointerException with the id as message when neither the store nor the user
      // database knows the POI.
      Preconditions.checkNotNull(place, poiId);
      final Poi poi = (Poi) place;
      location = poi.getParentLocation(locationStore);
      Preconditions.checkNotNull(location, "No parent for poi: %s", poiId);
      // Booking is offered only for hotels with a non-empty booking URL; every other place hides
      // the button.
      if (poi.getPoiType().equals("hotel") && !Strings.isNullOrEmpty(poi.getBookingUrl())) {
        bookButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Without connectivity the tap does nothing.
            if (Network.checkInternetConnectivity(PlaceActivity.this)) {
              String bookingProvider = "UNKNOWN";
              try {
                bookingProvider = new URL(poi.getBookingUrl()).getHost();
              } catch (MalformedURLException e) {
                // ignore
              }
              Analytics.getInstance(PlaceActivity.this).getTracker()
                  .setCustomVar(2, "HotelBookingProvider", bookingProvider);
              trackEvent("Hotel", "start_book", poi.getId());
              UrlDispatcher.dispatch(PlaceActivity.this, poi.getBookingUrl());
            }
          }
        });
      } else {
        bookButton.setVisibility(View.GONE);
      }
    } else {
      place = locationStore.getLocation(locId);
      Preconditions.checkNotNull(place, "No such location: %s", locId);
      location = place.getParentLocation(locationStore);
      bookButton.setVisibility(View.GONE);
    }

    Button checkinButton = (Button) findViewById(R.id.checkinButton);
    checkinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(PlaceActivity.this, AddCheckinActivity.class);
        intent.putExtra("guide", LocationStore.getGuideFromActivity(PlaceActivity.this));
        intent.putExtra("poi", place.getId());
        startActivity(intent);
      }
    });
    // Check-in is only for POIs.
    if (place instanceof LocationSnippet) {
      checkinButton.setVisibility(View.GONE);
    }

    favoritesUtil = new FavoritesUtil(this, userDatabase, location);
    // A root location gets no favorites buttons; onResume repeats this test so it never refreshes
    // buttons that were hidden.
    if (place instanceof LocationSnippet && ((LocationSnippet) place).isRoot()) {
      favoritesUtil.hideButtons();
    } else {
      favoritesUtil.setPlace(place);
      favoritesUtil.setButtonHandlers(location.getId());
    }
    placeName.setText(place.getName());
    placeName.setCompoundDrawablesWithIntrinsicBounds(place.getIcon(locationStore), 0, 0, 0);

    // Image priority: the user's photo thumbnail, then the store image for the place's image id;
    // an IOException from either source falls through to the next.
    boolean imageSet = false;
    if (userPoi != null) {
      File imageFile = userPoi.getImageFile();
      if (imageFile != null) {
        try {
          placeImage.setImageBitmap(ImageUtils.loadThumbnailImage(imageFile, this));
          imageSet = true;
        } catch (IOException e) {
          // nothing
        }
      }
    }
    if (!imageSet) {
      try {
        placeImage.setImageDrawable(locationStore.loadImage(place.getImageId()));
        imageSet = true;
      } catch (IOException e) {
        // nothing
      }
    }
    // With an image the frame is fixed at 200dp high; without one the image is cleared and the
    // frame wraps its content.
    if (imageSet) {
      placeImageLayout.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, dp(200)));
    } else {
      placeImage.setImageDrawable(null);
      placeImageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    StringBuilder placeDescription = getDescription(userPoi);
    // The base URL is built from the place id, so relative links in the description resolve
    // against the app's assets; base.css, jquery.js and place.js are loaded around the
    // description.
    placeContent.loadDataWithBaseURL("file:///android_asset/" + place.getId() + ".html",
        "<html><head>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n"
            + "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n"
            + "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n"
            + "</head><body>" + placeDescription + "</body></html>", "text/html", "UTF-8", "");

    // Shown when there is no description at all, or when a description exists but the user wrote
    // none and it is generated or a bare POI. In every case the area appears only if the store
    // allows adding POIs.
    boolean writeContentVisible;
    if (placeDescription.length() == 0) {
      ((TextView) findViewById(R.id.generatedContentMessage)).setText(R.string.noContent);
      writeContentVisible = true;
    } else if (userPoi != null || !isPlaceIncomplete()) {
      // description is not empty and either complete or already written by the user
      writeContentVisible = false;
    } else {
      writeContentVisible = true;
    }
    writeContentVisible = writeContentVisible & locationStore.canAddPois();

    View contributeView = findViewById(R.id.generatedContentArea);
    contributeView.setVisibility(writeContentVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * True when the content was generated or the place is a POI flagged as naked.
   */
  private boolean isPlaceIncomplete() {
    return place.isContentGenerated() || (place instanceof Poi) && ((Poi) place).isNaked();
  }

  /**
   * Builds the user's own description as a foldable section, then the place's own description. An
   * empty result makes onCreate show the no-content message.
   */
  private StringBuilder getDescription(Poi userPoi) {
    StringBuilder placeDescription = new StringBuilder();
    if (userPoi != null) {
      String description = userPoi.getDescriptionHTML();
      // Whitespace-only user text is treated as absent.
      if (!Strings.isNullOrEmpty(Strings.nullToEmpty(description).trim())) {
        placeDescription.append("<h2 class=\"heading-open subheader\">");
        placeDescription.append(getResources().getString(R.string.your_description));
        placeDescription.append("</h2>");
        placeDescription.append("<div class=\"bodyfold\"><p>");
        // Each newline becomes a blank-line break, e.g. "a\nb" becomes "a<BR>\n<BR>\nb".
        placeDescription.append(description.replaceAll("\n", "<BR>\n<BR>\n"));
        placeDescription.append("</p></div>");
      }
    }
    // This is a reference comparison. When the place itself is the user-created POI, its text was
    // already added above and is not appended twice.
    if (place != userPoi && place.getDescriptionHTML() != null) {
      placeDescription.append(place.getDescriptionHTML());
    }
    return placeDescription;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (place instanceof LocationSnippet && ((LocationSnippet) place).isRoot()) {
      // hidden
    } else {
      favoritesUtil.updateButtons();
    }
  }

  /**
   * Converts density-independent pixels to pixels and truncates the result, e.g. 200 at density
   * 1.5 gives 300.
   */
  private int dp(int dp) {
    final float scale = getResources().getDisplayMetrics().density;
    return (int) (dp * scale);
  }

  @Override
  protected void onDestroy() {
    // Both stores are opened in onCreate and owned by this activity, so they are closed here
    // before the superclass teardown.
    Closeables.closeQuietly(locationStore);
    Closeables.closeQuietly(userDatabase);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    if (place instanceof Poi) {
      // Editing is offered only for POIs.
      menu.add(R.string.edit).setIcon(android.R.drawable.ic_menu_edit);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    // The edit item is matched by its title text because it is added without an item id.
    if (item.getTitle().equals(getString(R.string.edit))) {
      editPlace();
    } else if (MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item)) {
    } else {
      handled = false;
    }
    return handled;
  }

  /**
   * Opens the place editor with the parent location's id and the place's id, and records a
   * write_content event. The writeContentButton also calls this, so for a location place the "poi"
   * extra carries the location's id.
   */
  protected void editPlace() {
    trackEvent("Place", "write_content", place.getId());
    Intent intent = new Intent(this, AddPlaceActivity.class);
    intent.putExtra("guide", LocationStore.getGuideFromActivity(this));
    intent.putExtra("location", location.getId());
    intent.putExtra("poi", place.getId());
    startActivity(intent);
  }
}
