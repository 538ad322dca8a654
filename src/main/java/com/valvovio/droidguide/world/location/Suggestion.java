/*
 * A suggestion, read from the database or from JSON, that points through foreignKey at one target
 * whose kind is given by the type string. "poi" resolves to a POI; "daytrip", "loc" and "activity"
 * resolve to a location; "dish" resolves to an HTML page. Each target getter first checks the type
 * and throws IllegalStateException with the type as message, then loads the target from the store
 * under the instance lock and keeps it. getPlace dispatches over the same groups, and hasPlace
 * tells callers beforehand whether getPlace will succeed.
 */
package com.valvovio.droidguide.world.location;

import com.valvovio.droidguide.world.LocationStore;
import com.valvovio.mapper.Column;
import com.google.gson.annotations.SerializedName;

public class Suggestion {
  
  private static final String POI_TYPE = "poi";
  private static final String POIS_TYPE = "pois";
  private static final String DAYTRIP_TYPE = "daytrip";
  private static final String ACTIVITY_TYPE = "activity";
  private static final String LOC_TYPE = "loc";
  private static final String DISH_TYPE = "dish";

  @Column("_id")
  private String id;
  @Column("activity")
  private String activityName;
  /**
   * The column name serves the database mapping and "suggestionId" is the JSON key; type and score
   * likewise carry both.
   */
  @Column("foreign_key")
  @SerializedName("suggestionId")
  private String foreignKey;
  @Column("locid")
  private String locid;
  @Column("suggestion_type")
  @SerializedName("suggestionType")
  private String type;
  @Column("distance_factor")
  private String distanceFactor;
  
  @Column("score")
  @SerializedName("score")
  protected double score;

  /**
   * Targets loaded on first request by the matching getter; for a given type only the matching
   * field is ever filled.
   */
  private Poi poi;
  private LocationSnippet location;
  private LocationStore.HtmlPage htmlPage;

  public String getId() {
    return id;
  }
  
  public String getLocid() {
    return locid;
  }

  public String getType() {
    return type;
  }
  
  public boolean isPoiSuggestion() {
    return POI_TYPE.equals(getType());
  }
  
  public boolean isDaytripSuggestion() {
    return DAYTRIP_TYPE.equals(getType());
  }
  
  public boolean isActivitySuggestion() {
    return ACTIVITY_TYPE.equals(getType());
  }
  
  public boolean isPoiForActivitySuggestion() {
    return POIS_TYPE.equals(getType());
  }
  
  public boolean isLocationSuggestion() {
    return LOC_TYPE.equals(getType());
  }
  
  public boolean isDishSuggestion() {
    return DISH_TYPE.equals(getType());
  }
  
  public String getForeignKey() {
    return foreignKey;
  }

  public String getActivityName() {
    return activityName;
  }

  public String getDistanceFactor() {
    return distanceFactor;
  }

  public double getScore() {
    return score;
  }

  public Poi getPoi(LocationStore locationStore) {
    if (!isPoiSuggestion()) {
      throw new IllegalStateException(getType());
    }
    // The lock makes concurrent first calls share one store lookup; a null result is not
    // remembered, so the lookup is retried on the next call.
    synchronized (this) {
      if (poi == null) {
        poi = locationStore.getSlimPoi(getForeignKey());
      }
    }
    return poi;
  }
  
  public LocationSnippet getLocation(LocationStore locationStore) {
    if (!isDaytripSuggestion() && !isLocationSuggestion() && !isActivitySuggestion()) {
      throw new IllegalStateException(getType());
    }
    synchronized (this) {
      if (location == null) {
        location = locationStore.getSlimLocation(getForeignKey());
      }
    }
    return location;
  }
  
  public Place getPlace(LocationStore locationStore) {
    if (isPoiSuggestion()) {
      return getPoi(locationStore);
    } else if (isDaytripSuggestion() || isLocationSuggestion() || isActivitySuggestion()) {
      return getLocation(locationStore);
    } 
    // Reached for "pois", "dish" or any other type; check hasPlace first to avoid this exception.
    throw new RuntimeException();
  }

  public boolean hasPlace() {
    // Must list the same types as getPlace, or the two will disagree.
    return isPoiSuggestion() || isDaytripSuggestion() || isLocationSuggestion() || isActivitySuggestion();
  }
  
  public LocationStore.HtmlPage getHtmlPage(LocationStore locationStore) {
    if (!isDishSuggestion()) {
      throw new IllegalStateException(getType());
    }
    synchronized (this) {
      if (htmlPage == null) {
        htmlPage = locationStore.getHtmlPage(getForeignKey());
      }
    }
    return htmlPage;
  }
}
