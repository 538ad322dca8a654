/*
 * Lets a view use the store its hosting context already opened, instead of opening a store of its
 * own.
 */
package com.valvovio.droidguide.world;

/**
 * A context that holds an open LocationStore, for views that need the guide's data (for example
 * the map layers inside MapActivity).
 */
public interface LocationStoreProvider {
  LocationStore getLocationStore();
}
