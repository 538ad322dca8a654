/*
 * Abstract base for places shown in the guide; subclasses supply ids, names, coordinates and
 * display data. Distances to a coordinate pair, a Place or a Location all pass through
 * getDistanceTo(double, double), so a subclass override of that method affects every variant.
 * setDistanceTo computes a distance and stores it through the subclass's setDistance. Equality and
 * hashing use the runtime class and the id. The parent location is looked up once through a
 * LocationStore and kept.
 */
package com.valvovio.droidguide.world.location;

import android.location.Location;

import com.valvovio.droidguide.world.LocationStore;
import com.google.common.base.Strings;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class Place {

  public static final Comparator<Place> CASE_INSENSITIVE_ORDER = new Comparator<Place>() {
    @Override
    public int compare(Place p1, Place p2) {
      // Orders places by name, ignoring case; both names must be non-null.
      return String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
    }
  };

  public abstract int getIcon(LocationStore locationStore);

  @Nonnull
  public abstract String getId();

  public abstract boolean isContentGenerated();

  public abstract int getDistance();

  public abstract String getName();
  
  public abstract String getByline();

  public abstract String getUrl();

  @Nullable
  public abstract String getParent();

  public abstract String getImageId();

  public abstract boolean hasImage();
  
  public abstract String getSecondaryImageId();

  public abstract String getDescriptionHTML();

  public abstract double getScore();

  public abstract void setDistance(int distance);

  public abstract String getExternalUrl();

  public abstract String getSubtype();
  
  public abstract String getSnippet();

  private boolean parentLocationSet;

  public abstract double getLongitude();

  public abstract double getLatitude();

  public abstract String getPrice();
  
  public float getDistanceTo(double lat, double lng) {
    float distance[] = new float[1];
    // distanceBetween writes the distance in meters into the first slot of the array.
    Location.distanceBetween(lat, lng, getLatitude(), getLongitude(), distance);
    return distance[0];
  }
  
  public float getDistanceTo(Place place) {
    return getDistanceTo(place.getLatitude(), place.getLongitude());
  }
  
  public float getDistanceTo(Location loc) {
    return getDistanceTo(loc.getLatitude(), loc.getLongitude());
  }
  
  public void setDistanceTo(double lat, double lng) {
    float distance = getDistanceTo(lat, lng);
    // The cast truncates toward zero, so 1234.9 m is stored as 1234.
    setDistance((int) distance);
  }

  public void setDistanceTo(Place place) {
    setDistanceTo(place.getLatitude(), place.getLongitude());
  }

  public void setDistanceTo(Location location) {
    setDistanceTo(location.getLatitude(), location.getLongitude());
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if ((obj == null) || !getClass().equals(obj.getClass())) {
      return false;
    } else {
      return getId().equals(((Place) obj).getId());
    }
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  private LocationSnippet parentLocation = null;

  /** @return parent location or null if parent is not available */
  @Nullable
  public synchronized LocationSnippet getParentLocation(LocationStore locationStore) {
    // The flag, not a null check, marks the lookup as done, so the store is not asked again when
    // the parent is missing or empty or the store returned null; synchronized makes concurrent
    // first callers share one lookup.
    if (!parentLocationSet) {
      if (!Strings.isNullOrEmpty(getParent())) {
        parentLocation = locationStore.getSlimLocation(getParent());
      }
      parentLocationSet = true;
    }
    return parentLocation;
  }

  public Location getLocation() {
    // The provider name is null because this Location only carries coordinates for distance
    // calculations.
    Location location = new Location((String) null);
    location.setLatitude(getLatitude());
    location.setLongitude(getLongitude());
    return location;
  }
  
}
