/*
 * Runs a five-page wizard that creates a new place, annotates a catalogue POI, or edits a
 * user-made POI or annotation within one location. onCreate resolves the location and POI ids from
 * the intent extras, seeds the form fields from saved state or from the POI, and builds listeners
 * that the pager adapter attaches to each page's views as the page is inflated. Those listeners
 * write the name, description, activity, map position and photo back into activity fields, so the
 * pages share state only through the activity. Saving checks the name and description, writes to
 * UserDatabase, starts PublishService, and then opens PlaceActivity and finishes, after an
 * agreement dialog if the user has not yet accepted it.
 */
package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.R;
import com.valvovio.droidguide.LocationRequester;
import com.valvovio.droidguide.util.ImageUtils;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.util.Wizard;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.map.MapBounds;
import com.valvovio.droidguide.world.map.MapContainer;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Implements ImageUtils.AddPictureActivity so that a finished photo capture can hand its file back
 * through addPicture.
 */
public class AddPlaceActivity extends TrackedActivity implements ImageUtils.AddPictureActivity {
  /**
   * Id of the catch-all activity entry that onCreate appends to the end of the activities list; it
   * is also the fallback when a stored activity id is not in that list.
   */
  private static final String ACTIVITY_OTHER = "other";

  /**
   * Current wizard values, updated live by the text watchers and the activity and map listeners;
   * these are what onSaveInstanceState persists and what save writes.
   */
  protected String placeName;
  protected Location gpsLocation;
  protected String placeDescription;
  protected String activityId;
  protected List<Pair<String, String>> activities;
  /**
   * Null means the place has no picture.
   */
  protected File imageFile;
  /**
   * Non-null only while the map page is instantiated, because destroyItem clears it when that page
   * is torn down.
   */
  protected MapBounds bounds;
  /**
   * Cached thumbnail of imageFile, handed across configuration changes through
   * onRetainNonConfigurationInstance so it need not be decoded again.
   */
  private Bitmap photo = null;
  /**
   * Non-null only between starting a capture and receiving its result; it is serialized into the
   * saved state so that a result arriving after the activity is recreated can still be processed.
   */
  protected ImageUtils.PhotoCaptureHelper photoCaptureHelper;

  private Wizard wizard;

  protected TextView header;
  protected TextView label;
  protected Button nextButton;
  protected Button previousButton;

  protected View.OnClickListener cancelListener;
  protected View.OnClickListener saveListener;
  protected View.OnClickListener previousListener;
  protected View.OnClickListener nextListener;

  protected View.OnClickListener zoomInListener;
  protected View.OnClickListener zoomOutListener;
  protected View.OnClickListener resetLocationListener;

  protected TextWatcher nameWatcher;
  protected TextWatcher descriptionWatcher;
  protected AdapterView.OnItemClickListener activityListener;
  protected View.OnFocusChangeListener focusListener;

  protected MapBounds.Listener mapListener;
  /**
   * Latest fix from locationRequester, received only while the activity is resumed; it stays null
   * until the first fix arrives.
   */
  protected Location currentGpsLocation;
  protected LocationRequester locationRequester;
  private WizardAdapter wizardAdapter;

  /**
   * These views belong to the map and photo pages; pictureButton and imagesView are cleared in
   * destroyItem.
   */
  protected View zoomInButton;
  protected View zoomOutButton;
  protected View pictureButton;
  protected ViewGroup imagesView;
  ArrayAdapter<String> activitiesAdapter;

  private LocationSnippet location;

  /**
   * Set when the "poi" extra names a POI found in locationStore.
   */
  @Nullable
  private Poi annotatedPoi;

  /**
   * Either the user's own POI, or the user's existing annotation on annotatedPoi; the four null
   * and non-null combinations of the two fields pick create, annotate, modify, or
   * modify-annotation in saveToDb.
   */
  @Nullable
  private UserDatabase.UserPoi userGeneratedPoi;

  private LocationStore locationStore;
  protected UserDatabase userDatabase;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    userDatabase = new UserDatabase(this);
    locationStore = new LocationStore(this);
    setContentView(R.layout.add_place);
    header = (TextView) findViewById(R.id.header);
    label = (TextView) findViewById(R.id.label);

    wizard = (Wizard) findViewById(R.id.pager);
    previousButton = (Button) findViewById(R.id.cancel);
    nextButton = (Button) findViewById(R.id.save);

    // The "location" extra is required; if the id is unknown, checkNotNull fails with the id as
    // its message.
    String locationId = getIntent().getExtras().getString("location");
    location = locationStore.getSlimLocation(locationId);
    Preconditions.checkNotNull(location, locationId);
    String poiId = getIntent().getExtras().getString("poi");
    if (poiId == null) {
      annotatedPoi = null;
      userGeneratedPoi = null;
    } else {
      // A catalogue POI is looked up first. If there is none, the id must name a user POI or
      // creation fails; if one is found, any earlier annotation by the user is loaded, and that
      // may be null.
      annotatedPoi = locationStore.getSlimPoi(poiId);
      if (annotatedPoi == null) {
        userGeneratedPoi = userDatabase.getUserPoi(poiId);
        Preconditions.checkNotNull(userGeneratedPoi, poiId);
      } else {
        userGeneratedPoi = userDatabase.getPoiAnnotation(poiId, locationStore);
      }
    }
    if (annotatedPoi != null || userGeneratedPoi != null) {
      header.setText(R.string.edit_poi);
    }

    // The requester only refreshes currentGpsLocation; onResume and onPause start and stop it.
    locationRequester = new LocationRequester(this, new LocationRequester.Listener() {
      @Override
      public void locationUpdated(Location location) {
        currentGpsLocation = location;
      }
    });

    // This must follow the POI lookup, because the default field values depend on annotatedPoi and
    // userGeneratedPoi.
    initializeFields(savedInstanceState);

    wizardAdapter = new WizardAdapter();
    wizard.setAdapter(wizardAdapter);
    // The pages read these listener fields when they are instantiated, so each one must be
    // assigned before any page is inflated.
    cancelListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    };
    saveListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        save();
      }
    };
    previousListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Moves the pager one page back, with a smooth scroll.
        wizard.setCurrentItem(wizard.getCurrentItem() - 1, true);
      }
    };
    nextListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        wizard.setCurrentItem(wizard.getCurrentItem() + 1, true);
      }
    };
    nameWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void afterTextChanged(Editable editable) {
        placeName = editable.toString();
      }
    };
    descriptionWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void afterTextChanged(Editable editable) {
        placeDescription = editable.toString();
      }
    };
    activityListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes activities directly, which works because activityNames below is
        // built in the same order as that list.
        activityId = activities.get(position).first;
      }
    };
    mapListener = new MapBounds.Listener() {
      @Override
      public void onBoundsUpdated(MapBounds bounds) {
        // Panning the map is how the user places the point; the map centre becomes the location
        // that gets saved.
        gpsLocation = bounds.getLocation();
        bounds.updateZoomButtons(zoomInButton, zoomOutButton);
      }
    };
    focusListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View inView, boolean focused) {
        // Shows the soft keyboard when a text field gains focus and hides it when the field loses
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused) {
          imm.showSoftInput(inView, 0);
        } else {
          imm.hideSoftInputFromWindow(inView.getWindowToken(), 0);
        }
      }
    };
    zoomInListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        bounds.zoomIn();
      }
    };
    zoomOutListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        bounds.zoomOut();
      }
    };
    resetLocationListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Builds the list of places the map can jump to. For example, with a catalogue POI whose
        // annotation was moved 10 m and no usable GPS fix, two entries result and a chooser dialog
        // appears. If the annotation was moved only 3 m, only the original entry remains and the
        // map jumps straight there. If the list is empty, nothing happens.
        final List<String> locationsNames = new ArrayList<String>();
        final List<Location> locations = new ArrayList<Location>();
        if (annotatedPoi != null) {
          locationsNames.add(getResources().getString(R.string.original_location));
          locations.add(annotatedPoi.getLocation());
        }
        if (userGeneratedPoi != null &&
            (annotatedPoi == null || annotatedPoi.getLocation().distanceTo(userGeneratedPoi.getLocation()) > 4.0f)) {
          locationsNames.add(getResources().getString(R.string.previously_entered_location));
          locations.add(userGeneratedPoi.getLocation());
        }
        // The current fix is offered only when it lies inside the map bounds that are currently
        // set.
        if (currentGpsLocation != null && bounds.within(currentGpsLocation)) {
          locationsNames.add(getResources().getString(R.string.current_location));
          locations.add(currentGpsLocation);
        }
        if (!locationsNames.isEmpty()) {
          if (locationsNames.size() == 1) {
            bounds.gotoLocation(locations.get(0));
          } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddPlaceActivity.this);
            builder.setTitle(R.string.go_to);
            builder.setItems(locationsNames.toArray(new String[locationsNames.size()]), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int item) {
                bounds.gotoLocation(locations.get(item));
              }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
          }
        }
      }
    };
    // The activities are sorted by display name, and the "other" entry is appended afterwards, so
    // it is always last; the activity page's fallback depends on that.
    activities = locationStore.getActivitiesNamesForLocation(location.getId());
    Collections.sort(activities, new Comparator<Pair<String, String>>() {
      @Override
      public int compare(Pair<String, String> o1, Pair<String, String> o2) {
        // String.compareTo is case-sensitive, so names starting with upper-case letters sort
        // before lower-case ones.
        return o1.second.compareTo(o2.second);
      }
    });
    activities.add(new Pair<String, String>(ACTIVITY_OTHER, getString(R.string.other_activity)));
    List<String> activityNames = new ArrayList<String>(activities.size());
    for (Pair<String, String> pair : activities) {
      activityNames.add(pair.second);
    }
    // The single-choice row layout lets the activity ListView show which entry is checked.
    activitiesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, activityNames);
    activitiesAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  }

  private void initializeFields(Bundle savedInstanceState) {
    // Restored state takes priority over the POI data, so edits made before a rotation or process
    // restart are kept.
    if (savedInstanceState != null) {
      // restoring saved state.
      placeName = savedInstanceState.getString("place_name");
      placeDescription = savedInstanceState.getString("place_description");
      activityId = savedInstanceState.getString("place_activity");
      imageFile = (File) savedInstanceState.getSerializable("place_image");
      photoCaptureHelper = (ImageUtils.PhotoCaptureHelper) savedInstanceState
          .getSerializable("photo_capture_helper");
      gpsLocation = savedInstanceState.getParcelable("place_location");
      if (getLastNonConfigurationInstance() != null) {
        // The retained thumbnail avoids decoding the image again; if there is none, showPicture
        // reloads it.
        photo = (Bitmap) getLastNonConfigurationInstance();
      }
    } else {
      if (userGeneratedPoi != null) {
        // modifying an existing POI.
        placeName = userGeneratedPoi.getName();
        // Descriptions are stored HTML-escaped by save, so they are unescaped here for editing.
        placeDescription = StringEscapeUtils.unescapeHtml4(userGeneratedPoi
            .getDescriptionHTML());
        gpsLocation = userGeneratedPoi.getLocation();
        activityId = userGeneratedPoi.getActivityId(locationStore);
        imageFile = userGeneratedPoi.getImageFile();
      } else {
        if (annotatedPoi != null) {
          // making a comment/picture on top of existing POI.
          placeName = annotatedPoi.getName();
          gpsLocation = annotatedPoi.getLocation();
          activityId = annotatedPoi.getActivityId(locationStore);
        } else {
          // creating new POI.
          placeName = "";
          // An optional "gpslocation" extra gives the starting map position for a new place.
          gpsLocation = getIntent().getExtras().getParcelable("gpslocation");
          if (gpsLocation == null) {
            // Without a fix the new place starts at the location itself.
            gpsLocation = location.getLocation();
          }
          activityId = ACTIVITY_OTHER;
        }
        placeDescription = "";
        imageFile = null;
      }
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return photo;
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("place_name", placeName);
    state.putString("place_description", placeDescription);
    state.putString("place_activity", activityId);
    state.putSerializable("place_image", imageFile);
    state.putSerializable("photo_capture_helper", photoCaptureHelper);
    state.putParcelable("place_location", gpsLocation);
  }

  @Override
  protected void onPause() {
    super.onPause();
    locationRequester.stop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    locationRequester.start();
  }

  /**
   * Returns the index of the id in activities, or -1 for a null or unknown id. For example, with
   * ids [a, b, other], "b" gives 1 and "x" gives -1.
   */
  private int getActivityPos(String id) {
    if (id != null) {
      int pos = 0;
      for (Pair<String, String> activity : activities) {
        if (!id.equals(activity.first)) {
          pos++;
        } else {
          return pos;
        }
      }
    }
    return -1;
  }

  /**
   * Tries to save and show a POI. Returns if such a POI could be shown.
   */
  protected boolean save() {
    // The name is always required, and a description is required only when no catalogue POI is
    // being annotated. On failure the wizard jumps to the page to be fixed, and nothing is
    // written.
    boolean result = false;
    String name = placeName.trim();
    if (Strings.isNullOrEmpty(name)) {
      Toast.makeText(this, R.string.missing_name, Toast.LENGTH_SHORT).show();
      wizard.setCurrentItem(wizardAdapter.getItemForPage(R.layout.add_place_name));
    } else {
      // The description is trimmed before escaping, so a description of only whitespace counts as
      // empty.
      String htmlDescription = StringEscapeUtils.escapeHtml4(placeDescription.trim());
      if (annotatedPoi == null && Strings.isNullOrEmpty(htmlDescription)) {
        wizard.setCurrentItem(wizardAdapter.getItemForPage(R.layout.add_place_name));
        wizard.setCurrentItem(wizardAdapter.getItemForPage(R.layout.add_place_description));
        Toast.makeText(this, R.string.missing_description, Toast.LENGTH_SHORT).show();
      } else {
        // The data is written before any dialog appears, so the agreement popup only delays
        // opening the place; save returns true even while that dialog is still pending.
        final String poiId = saveToDb(name, htmlDescription);
        Runnable finishRunnable = new Runnable() {
          @Override
          public void run() {
            showPoi(poiId);
            finish();
          }
        };
        // When the popup is shown, one of its buttons or its cancel handler runs finishRunnable
        // instead.
        if (!maybeShowPopup(finishRunnable)) {
          finishRunnable.run();
        }
        result = true;
      }
    }
    return result;
  }

  private String saveToDb(String name, String htmlDescription) {
    Uri imageUri = imageFile == null ? null : Uri.fromFile(imageFile);
    String poiId;
    if (annotatedPoi == null) {
      if (userGeneratedPoi == null) {
        // creating a POI
        poiId = userDatabase.addUserPoi(location, name, htmlDescription, activityId, gpsLocation, imageUri);
      } else {
        // modifying a POI
        poiId = userGeneratedPoi.getId();
        // When a user POI is edited, a null is passed in place of the catalogue POI id.
        userDatabase.updatePoi(poiId, null, location, name, htmlDescription, activityId, activityId, gpsLocation,
            imageUri);
      }
    } else {
      if (userGeneratedPoi == null) {
        // annotating a POI.
        userDatabase.annotatePoi(annotatedPoi, location, name, htmlDescription, activityId, gpsLocation, imageUri);
      } else {
        // modifying an annotation.
        userDatabase.updatePoi(userGeneratedPoi.getId(), annotatedPoi.getId(), location, name, htmlDescription,
            activityId, activityId, gpsLocation, imageUri);
      }
      // For annotations, the id returned is the catalogue POI's id, so PlaceActivity opens the
      // catalogue POI.
      poiId = annotatedPoi.getId();
    }
    Intent service = new Intent(this, PublishService.class);
    // PublishService is started after every save, whichever branch wrote the data.
    startService(service);
    return poiId;
  }

  /**
   * Opens PlaceActivity with the current guide, the POI id and the location id.
   */
  private void showPoi(final String poiId) {
    Intent intent = new Intent(this, PlaceActivity.class);
    intent.putExtra("guide", LocationStore.getGuideFromActivity(this));
    intent.putExtra("poi", poiId);
    intent.putExtra("location", location.getId());
    startActivity(intent);
  }

  @Override
  protected void onDestroy() {
    // closeQuietly swallows any IOException thrown while closing the store.
    Closeables.closeQuietly(locationStore);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }

  protected SharedPreferences getSharedUserPreferences() {
    return getSharedPreferences("user", MODE_PRIVATE);
  }

  /**
   * Shows the agreement dialog only while the "userAgreedToTOS" preference is false, and returns
   * whether the dialog was shown. Each exit from the dialog (OK, viewing the terms, or cancelling)
   * runs finishRunnable, but only OK records the agreement, so the other exits leave the dialog to
   * appear again on the next save.
   */
  protected boolean maybeShowPopup(final Runnable finishRunnable) {
    boolean shown = false;
    if (!getSharedUserPreferences().getBoolean("userAgreedToTOS", false)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      AlertDialog alert = builder.setMessage(R.string.please_accept_tos)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              getSharedUserPreferences().edit().putBoolean("userAgreedToTOS", true).commit();
              finishRunnable.run();
            }
          })
          .setNeutralButton(R.string.view_terms_of_service, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                  .parse("http://valvovio.com/tandc.html"));
              startActivity(browserIntent);
              finishRunnable.run();
            }
          })
          .setCancelable(true)
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              finishRunnable.run();
            }
          })
          .create();
      alert.show();
      shown = true;
    }
    return shown;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result is forwarded only while a capture started by the photo page is pending.
    if (photoCaptureHelper != null) {
      photoCaptureHelper.addPicture(requestCode, resultCode, data, this);
    }
  }

  @Override
  public void addPicture(File imageFile) {
    // Assign the image variable to this file
    photo = null;
    this.imageFile = imageFile;
    // Clearing the helper stops later activity results from being treated as photos.
    photoCaptureHelper = null; // ready for the next change
    trackEvent("Place", "AddPicture", getAnnotatedPoiId());
    // If the photo page is not instantiated, it shows the picture when it is next inflated,
    // because imageFile is now set.
    if (imagesView != null) {
      showPicture();
    }
  }

  private String getAnnotatedPoiId() {
    return annotatedPoi == null ? null : annotatedPoi.getId();
  }

  protected void showPicture() {
    // If loading fails, the error is logged, photo stays null, and showImage is still called with
    // the file.
    if (photo == null) {
      try {
        photo = ImageUtils.loadThumbnailImage(imageFile, this);
      } catch (FileNotFoundException e) {
        Log.w("Valvovio", imageFile.toString(), e);
      }
    }
    ImageUtils.showImage(imageFile, photo, new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        // Deleting the picture clears both the file and its thumbnail, so the place is saved
        // without an image.
        trackEvent("Checkin", "DeletePicture", getAnnotatedPoiId());
        imageFile = null;
        photo = null;
        return true;
      }
    }, this, imagesView, pictureButton);
  }

  /**
   * Supplies the five wizard pages; layouts and pageTitles are parallel arrays whose order sets
   * the page order and the button labels.
   */
  private class WizardAdapter extends PagerAdapter {

    public final int[] layouts =
        new int[] { R.layout.add_place_name, R.layout.add_place_description, R.layout.add_place_activity, R.layout.add_place_photo, R.layout.add_place_map };

    private int[] pageTitles = new int[] { R.string.name, R.string.description, R.string.activity, R.string.photo, R.string.location };

    @Override
    public int getCount() {
      return layouts.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Each page is inflated fresh, wired to the shared listeners, and seeded from the current
      // activity fields, so a page that is recreated after being destroyed shows the latest
      // values.
      View child = getLayoutInflater().inflate(layouts[position], null);
      switch (layouts[position]) {
      case R.layout.add_place_name:
        EditText nameView = (EditText) child.findViewById(R.id.name);
        nameView.setText(placeName);
        nameView.addTextChangedListener(nameWatcher);
        nameView.setOnFocusChangeListener(focusListener);
        break;
      case R.layout.add_place_description:
        EditText descriptionView = (EditText) child.findViewById(R.id.description);
        descriptionView.setText(placeDescription);
        descriptionView.addTextChangedListener(descriptionWatcher);
        descriptionView.setOnFocusChangeListener(focusListener);
        break;
      case R.layout.add_place_activity:
        ListView activityView = (ListView) child.findViewById(R.id.activity);
        activityView.setOnItemClickListener(activityListener);
        activityView.setAdapter(activitiesAdapter);
        int activityPos = getActivityPos(activityId);
        if (activityPos == -1) {
          // fallback to "other".
          activityId = ACTIVITY_OTHER;
          // This is the last index, which holds the "other" entry appended in onCreate.
          activityPos = activities.size() - 1;
        }
        activityView.setItemChecked(activityPos, true);
        activityView.setSelection(activityPos);
        break;
      case R.layout.add_place_photo:
        pictureButton = (Button) child.findViewById(R.id.pictureButton);
        imagesView = (ViewGroup) child.findViewById(R.id.images);
        pictureButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            photoCaptureHelper = new ImageUtils.PhotoCaptureHelper("Valvovio Places");
            photoCaptureHelper.takePhoto(AddPlaceActivity.this);
          }
        });
        if (imageFile != null) {
          showPicture();
        }
        break;
      case R.layout.add_place_map:
        MapContainer mapContainer = (MapContainer) child.findViewById(R.id.mapContainer);
        // The map area starts as the location's tile box, with a zoom range of 14 to 18 and an
        // initial zoom of 16.
        mapContainer.setTilesLayerLoader(locationStore);
        bounds = mapContainer.getBounds();
        Rect tilesRect = location.getTileBox();
        int tilesRectLevel = location.getMinZoom();
        bounds.setLatLngBounds(tilesRect, tilesRectLevel);
        // Add some padding: one can always zoom in and out from 2 levels more/less.
        bounds.setZoomRange(14, 18);
        bounds.requestMapZoom(16);
        // Make sure GPS coordinate belongs to bounds, in case the POI does not belong to this location (other guide).
        if (!bounds.within(gpsLocation)) {
          // If the point lies outside the location, the map switches to the area around the root
          // location at level 10, with a zoom range of 10 to 14.
          LocationSnippet root = locationStore.getRootLocation();
          tilesRect = root.getAroundTileBox();
          tilesRectLevel = 10;
          bounds.setLatLngBounds(tilesRect, tilesRectLevel);
          // Add some padding.
          bounds.setZoomRange(tilesRectLevel, tilesRectLevel + 4);
        }
        bounds.gotoLocation(gpsLocation);
        // The listener is added after gotoLocation, so the initial move is not reported to it.
        bounds.addListener(mapListener);
        zoomInButton = child.findViewById(R.id.zoomIn);
        zoomOutButton = child.findViewById(R.id.zoomOut);
        zoomInButton.setOnClickListener(zoomInListener);
        zoomOutButton.setOnClickListener(zoomOutListener);
        child.findViewById(R.id.myLocation).setOnClickListener(resetLocationListener);
        break;
      default:
        // Only the five layouts above are valid.
        throw new RuntimeException();
      }
      container.addView(child);
      return child;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Clearing bounds, pictureButton and imagesView stops later calls from touching views that
      // are no longer attached.
      container.removeView((View) object);
      switch (layouts[position]) {
      case R.layout.add_place_map:
        bounds = null;
        break;
      case R.layout.add_place_photo:
        pictureButton = null;
        imagesView = null;
        break;
      default:
        break;
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    /**
     * The pager calls this for the visible page; it updates the page label and both buttons.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      updatePrevNextButtons(position);
      label.setText(getResources().getString(pageTitles[position]));
    }

    /**
     * On the first page the left button cancels, and on the last page the right button saves.
     * Otherwise each button moves one page and carries the neighbouring page's title; at position
     * 2, for example, it shows the description title on the left and the photo title on the right.
     */
    private void updatePrevNextButtons(int position) {
      if (position == 0) {
        previousButton.setOnClickListener(cancelListener);
        previousButton.setText(android.R.string.cancel);
        previousButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      } else {
        previousButton.setOnClickListener(previousListener);
        previousButton.setText(pageTitles[position - 1]);
        previousButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);
      }
      if (position == getCount() - 1) {
        nextButton.setOnClickListener(saveListener);
        nextButton.setText(R.string.save);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      } else {
        nextButton.setOnClickListener(nextListener);
        nextButton.setText(pageTitles[position + 1]);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right, 0);
      }
    }

    /**
     * Returns the page index for a layout id, and throws when the layout is not a wizard page.
     */
    public int getItemForPage(int pageLayout) {
      for (int i = 0; i < layouts.length; ++i) {
        if (layouts[i] == pageLayout) {
          return i;
        }
      }
      throw new RuntimeException();
    }

  }
}
