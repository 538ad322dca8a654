/*
 * Holds one challenge, with its fields filled from JSON by ChallengeService's Gson and its dates
 * parsed in the yyyy-MM-dd format set there. After parsing, the service sets index to the
 * challenge's position in the list. appliesTo combines the visibility window, the location list
 * and the on-site rule. equals and hashCode use only index and title.
 */
package com.valvovio.droidguide.challenge;

import android.content.Context;
import android.location.Location;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;
import com.valvovio.droidguide.world.location.LocationSnippet;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One challenge of the list that ChallengeService fetches. It runs from start to end, and its popover
 * is shown until visible_until (the end when not given), so a challenge that has ended can still be
 * shown without days left.
 */
public class Challenge {
  /**
   * Milliseconds in one day, used to turn the remaining time into days.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  /**
   * transient keeps Gson from reading or writing it; it only ever holds the list position set
   * after parsing.
   */
  private transient int index;
  private String category;
  private String title;
  @SerializedName("description")
  private String descriptionHTML;
  @SerializedName("image")
  private String imageUrl;
  /** Ids of the locations whose screens show the challenge; none means every location. */
  private List<String> locations;
  /** Shown only while the user is at the location. */
  @SerializedName("on_site")
  private boolean onSite;
  private Date start;
  private Date end;
  @SerializedName("visible_until")
  private Date visibleUntil;

  void setIndex(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public String getCategory() {
    return category;
  }

  public String getTitle() {
    return title;
  }

  public String getDescriptionHTML() {
    return descriptionHTML;
  }

  /** Whole days until the end, rounded up; 0 or less once it has ended. */
  public long getDaysLeft() {
    long left = end.getTime() - System.currentTimeMillis();
    // Rounds up by adding DAY - 1 before the integer division: 1 ms left gives 1, exactly one day
    // gives 1, and one day plus 1 ms gives 2.
    return left > 0 ? (left + DAY - 1) / DAY : 0;
  }

  public boolean hasImage() {
    return !Strings.isNullOrEmpty(imageUrl);
  }

  String getImageUrl() {
    return imageUrl;
  }

  public File getCachedImageFile(Context context) {
    // The name comes from the URL's hash, so the same URL maps to the same cache file on every
    // run. Callers check hasImage() first, as imageUrl.hashCode() needs a URL.
    return new File(context.getCacheDir(), "challenge-" + Integer.toHexString(imageUrl.hashCode()));
  }

  boolean appliesTo(LocationSnippet location, @Nullable Location gps, long now) {
    // Both ends of the window count: a challenge whose start or visible-until equals now still
    // applies.
    Date until = visibleUntil != null ? visibleUntil : end;
    if (now < start.getTime() || now > until.getTime()) {
      return false;
    }
    if (locations != null && !locations.isEmpty() && !locations.contains(location.getId())) {
      return false;
    }
    // An on-site challenge needs a GPS fix that the location's isAtLocation accepts; with no fix
    // it never applies.
    return !onSite || (gps != null && location.isAtLocation(gps));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Challenge)) {
      return false;
    }
    Challenge other = (Challenge) o;
    // Two challenges at the same list position with the same title are equal even if their other
    // fields differ.
    return index == other.index && Objects.equal(title, other.title);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(index, title);
  }
}
