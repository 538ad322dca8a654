/*
 * Merges places from the location store with the user's own saved places, looked up either by
 * activity or by location. Both lookups collect results into one hash set, so duplicates are
 * settled by Poi equality. Each user Poi is given a fixed score before it joins the set.
 */
package com.valvovio.droidguide.world;

import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Provides places from the location store together with the user's own places.
 */
public class PlaceStore {

  private LocationStore locationStore;
  private UserDatabase userDatabase;
  /**
   * Score written onto every user Poi, replacing whatever score the user database returned.
   */
  private static final double USER_POI_SCORE = 13;

  public PlaceStore(LocationStore locationStore, UserDatabase userDatabase) {
    this.locationStore = locationStore;
    this.userDatabase = userDatabase;
  }

  public boolean hasPoisForActivity(String activityId) {
    // Short-circuits, so the user database is queried only when the location store has no places
    // for the id.
    return locationStore.hasPoisForActivity(activityId) || userDatabase.hasPoisForActivity(activityId);
  }
  
  public Set<Poi> getPoisForActivity(ActivityData activity) {
    Set<Poi> pois = Sets.newHashSet();
    pois.addAll(locationStore.getPoisForActivity(activity.getId()));
    // The store is queried by activity.getId() and the user database by activity.getActivityId(),
    // and the user database is also handed the location store.
    List<Poi> userPois = userDatabase.getPoisForActivity(activity.getActivityId(), locationStore);
    updateUserPois(userPois);
    // Added after the store's places: when a duplicate is found, the hash set keeps the element
    // already present, so the store's Poi stays and the scored user copy is dropped.
    pois.addAll(userPois);
    return pois;
  }

  public Collection<Poi> poisForLocation(LocationSnippet loc) {
    Set<Poi> pois = Sets.newHashSet();
    pois.addAll(locationStore.poisForLocation(loc));
    List<Poi> userPois = userDatabase.getPoisForLocation(loc, 0, null, 0f);
    updateUserPois(userPois);
    pois.addAll(userPois);
    return pois;
  }
  
  /**
   * Changes the given Pois in place, and the caller then adds those same objects to its result
   * set.
   */
  private void updateUserPois(Collection<Poi> pois) {
    for(Poi poi:pois) {
      poi.setScore(USER_POI_SCORE);    
    }
  }
  
}
