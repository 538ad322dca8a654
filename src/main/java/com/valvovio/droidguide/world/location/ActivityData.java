/*
 * Row model for an activity attached to a location, filled from database columns through the
 * @Column mappings. Besides plain getters, it builds an activity id from the name when the stored
 * id is blank, maps the name to an icon, and classifies the activity by exact name membership in
 * two fixed lists.
 */
package com.valvovio.droidguide.world.location;

import com.valvovio.droidguide.world.Icons;
import com.valvovio.mapper.Column;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

public class ActivityData {
  private static final String ACTIVITY_ID_TOURS = "tours";
  /**
   * Membership is an exact, case-sensitive match on the name, so "hotels" or "Hotels " does not
   * count as basic.
   */
  private static final List<String> BASIC_ACTIVITIES = Arrays.asList(
      "Sightseeing", "Coffee and cake", "Nightlife", "Eating out", "Hotels");
  private static final List<String> OUTDOORS_ACTIVITIES = Arrays.asList(
      "Hiking", "Riding", "Picknick and barbecue", "Camping", "Cycling", "Rafting", "Kayaking", "Climbing", "Wildlife", "Winter sport", "Beaches", "Diving", "Fishing", "Golf", "Hunting", "Exploring nature", "Sailing", "Surfing", "Watersports");

  @Column("_id")
  private String id;
  @Column("activity_id")
  private String activityId;
  @Column("locid")
  private String locId;
  @Column("name")
  private String name;
  @Column("description")
  private String description;
  @Column("has_description")
  private boolean hasDescription;
  @Column("snippet")
  private String snippet;
  @Column("score")
  private double score;

  public String getId() {
    return id;
  }

  public String getActivityId() {
    // When the activity_id column is null or empty, the id is made by removing every non-word
    // character from the name and lowercasing the rest, and it is stored so later calls reuse it.
    // For example, "Coffee and cake" gives "coffeeandcake". This path needs a non-null name.
    if (Strings.isNullOrEmpty(activityId)) {
      activityId = name.replaceAll("\\W", "").toLowerCase();
    }
    return activityId;
  }
  
  public String getLocId() {
    return locId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean hasDescription() {
    return hasDescription;
  }

  public int getIcon() {
    return Icons.iconForActivity(getName());
  }

  public String getImageId() {
    return name;
  }

  public String getSnippet() {
    return snippet;
  }

  public boolean isToursActivity() {
    // This compares the possibly derived id, so a row named "Tours" with no stored id also counts
    // as a tours activity.
    return ACTIVITY_ID_TOURS.equals(getActivityId());
  }

  public double getScore() {
    return score;
  }

  public boolean isBasicActivity() {
    return BASIC_ACTIVITIES.contains(getName());
  }

  public boolean isOutdoorsActivity() {
    return OUTDOORS_ACTIVITIES.contains(getName());
  }
}
