/*
 * Column-mapped summary of a location that carries country-level facts such as time zone,
 * currency, capital and continent. A row counts as a country when its id equals its country column
 * and as a capital when its id equals its capital column. The top-cities value is exposed only for
 * countries.
 */
package com.valvovio.droidguide.world.location;

import com.valvovio.mapper.Column;

import java.util.Currency;
import java.util.TimeZone;

import javax.annotation.Nullable;

public class LocationStub {
  @Column("_id")
  private String id;
  @Column("name")
  private String name;
  @Column("lat")
  private double latitude;
  @Column("lng")
  private double longitude;
  @Column("timezone")
  private TimeZone timeZone;
  @Column("currency")
  private Currency currency;
  @Column("capital")
  private String capital;
  @Column("country")
  private String country;
  @Column("continent")
  private String continent;
  @Column("topcities")
  private String topCities;
  @Column("price_level")
  private String priceLevel;
  @Column("description")
  private String description;
 
  public TimeZone getTimeZone() {
    return timeZone;
  }

  public Currency getCurrency() {
    return currency;
  }

  public String getCapital() {
    return capital;
  }

  public String getCountry() {
    return country;
  }
  
  public String getImagePath() {
    return id;
  }
  
  public String getDescriptionHTML() {
    return description;
  }
  
  public String getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public boolean isCapital() {
    // Needs a non-null id; a null capital simply gives false.
    return id.equals(capital);
  }

  public double getLatitude() {
    return latitude;
  }
  
  public double getLongitude() {
    return longitude;
  }
  
  public String getContinent() {
    return continent;
  }
  
  public String getPriceLevel() {
    return priceLevel;
  }
  
  @Nullable
  public String getTopCities() {
    // Rows that are not countries return null even when the topcities column holds a value.
    return isCountry() ? topCities : null;
  }

  public boolean isCountry() {
    return id.equals(country);
  }
}
