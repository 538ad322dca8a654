/*
 * Column-mapped row linking an n-gram to a location name and a guide id, exposing all three values
 * through getters only.
 */
package com.valvovio.droidguide.world.location;

import com.valvovio.mapper.Column;

public class WorldguideNGram {
  @Column("ngram")
  private String ngram;

  @Column("location_name")
  private String locationName;

  @Column("guideid")
  private String guideId;

  public String getNgram() {
    return ngram;
  }

  public String getLocationName() {
    return locationName;
  }

  public String getGuideId() {
    return guideId;
  }
}
