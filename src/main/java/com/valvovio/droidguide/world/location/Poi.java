/*
 * Place implementation for a point of interest read from database columns; several values are
 * derived on first use and then kept on the instance. The subtype falls back to the capitalized
 * POI type. The icon is resolved once, trying in turn the explicit icon name, the stored
 * least-popular activity name, a per-POI store query and a default drawable. When the column is
 * empty, the activity id comes from the store's most popular activity for this POI. The integer
 * has_image and is_generated_content columns read as true when non-zero, and the parent is the
 * locid.
 */
package com.valvovio.droidguide.world.location;

import android.util.Log;

import com.facebook.android.R;
import com.valvovio.droidguide.world.Icons;
import com.valvovio.droidguide.world.LocationStore;
import com.valvovio.mapper.Column;
import com.google.common.base.Strings;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.text.WordUtils;

public class Poi extends Place {
  
  /**
   * Marks the icon as not yet resolved.
   */
  private static final int ICON_NOT_LOADED = -1; 
  
  @Column("_id") String id;
  @Column("name") String name;
  @Column("lat") double lat;
  @Column("lng") double lng;
  @Column("locid") private String locid;
  @Column("score") private double score;
  @Column("description") private String description;
  @Column("url") private String externalUrl;
  @Column("has_image") private int hasImage;
  @Column("is_generated_content") private int isGeneratedContent;
  @Column("poitype") private String poitype;
  @Column("subtype") private String subtype;
  @Column("time_indication") private String timeIndication;
  @Column("opening_hours") private String openingHours;
  @Column("activity_id") private String activityId;
  @Column("icon") private String iconName;
  @Column("least_popular_activity_name") private String leastPopularActivityName;
  @Column("booking_url") private String bookingUrl;
  @Column("price") private String price;
  @Column("snippet") private String snippet;

  private boolean naked = false;
  private int icon = ICON_NOT_LOADED; 
  /**
   * Stays 0 until setDistance or setDistanceTo is called.
   */
  private int distance = 0;

  @Override
  public void setDistance(int distance) {
    this.distance = distance;
  }
  
  @Override
  public String getSubtype() {
    if (subtype == null) {
      // Falls back to the POI type with its first letter capitalized.
      String poiType = getPoiType();
      if (poiType != null) {
        // Passing (char) 0 as the only delimiter treats the whole string as one word, so only its
        // first character is uppercased; for example, "museum of art" becomes "Museum of art".
        // Because getPoiType never returns null, subtype is always set after the first call.
        subtype = WordUtils.capitalize(poiType, (char) 0);
      }
    }
    return subtype;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getDistance() {
    return distance;
  }

  @Override
  public double getScore() {
    return score;
  }

  public void setScore(double score) {
    this.score = score;
  }

  @Override
  public String getImageId() {
    return id;
  }
  
  @Override
  public String getSecondaryImageId() {
    // Locale.US keeps the lowercase id independent of the device locale, where rules such as the
    // Turkish dotless i would change it.
    return getSubtype().toLowerCase(Locale.US);
  }

  @Override
  public boolean hasImage() {
    return hasImage != 0;
  }

  @Override 
  public String getDescriptionHTML() {
    return description;
  }

  @Override
  public String getUrl() {
    return "/poi/" + id;
  }

  @Override
  public double getLatitude() {
    return lat;
  }

  @Override
  public double getLongitude() {
    return lng;
  }

  @Override
  public String getExternalUrl() {
    return externalUrl;
  }
  
  public String getIcon() {
    return iconName;
  }

  @Override
  public synchronized int getIcon(LocationStore locationStore) {
    // The sentinel check inside a synchronized method makes the resolution, including the possibly
    // slow store query, run at most once per instance; later calls return the stored resource id.
    if (icon == ICON_NOT_LOADED) {
      if (!Strings.isNullOrEmpty(iconName)) {
        icon = Icons.iconForActivity(iconName);
      } else if (!Strings.isNullOrEmpty(leastPopularActivityName)) {
        icon = Icons.iconForActivity(leastPopularActivityName);
      } else {
        Log.w("Valvovio", "Warning: Lazily loading least popular activity. If you do this for a lot " +
        		"of pois it gets very slow.");
        // This fallback queries the store once per POI, hence the warning; filling the icon or
        // least_popular_activity_name column avoids it.
        ActivityData leastPopularActivityForPoi = locationStore.getLeastPopularActivityForPoi(id);
        if (leastPopularActivityForPoi != null) {
          icon = Icons.iconForActivity(leastPopularActivityForPoi.getName());
        }
      }
      // Reached when every source failed, for example when the store returned null; this
      // guarantees the method never returns the sentinel.
      if (icon == ICON_NOT_LOADED) {
        icon = R.drawable.activities;
      }
    }
    return icon;
  }

  @Override
  public boolean isContentGenerated() {
    return isGeneratedContent != 0;
  }

  public boolean isNaked() {
    return naked;
  }

  public void setNaked(boolean naked) {
    this.naked = naked;
  }

  @Override
  public String getByline() {
    return getSubtype();
  }
  
  public String getLocid() {
    return locid;
  }
  
  @Override
  public String getParent() {
    return getLocid();
  }

  @Override
  public String getSnippet() {
    return snippet;
  }

  public String getTimeIndication() {
    return timeIndication;
  }

  public String getOpeningHours() {
    return openingHours;
  }

  public String getPoiType() {
    // A null type gives the label "Added by me", which also feeds the subtype fallback.
    return poitype == null ? "Added by me" : poitype;
  }

  public String getBookingUrl() {
    return bookingUrl;
  }

  @Override
  public String getPrice() {
    return price;
  }

  @Nullable
  public String getActivityId(LocationStore locationStore) {
    // A null result from the store leaves activityId null, so the next call queries again; unlike
    // the icon, no sentinel records a failed lookup.
    if (activityId == null) {
      ActivityData activity = locationStore.getMostPopularActivityForPoi(getId());
      if (activity != null) {
        activityId = activity.getActivityId();
      }
    }
    return activityId;
  }
}
