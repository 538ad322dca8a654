/*
 * Holds the elements one loader read from one tile, appended in file order and handed out as the
 * same list, so drawing in list order draws in the tile's order.
 */
package com.valvovio.droidguide.world.map;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The map elements of one vector tile, in the order the tile gives them, which is drawing order.
 */
public class TileData {
  private final List<MapElement> mapElements = Lists.newArrayList();

  /** The loaders make one for each tile that they read; the tile's elements are all it keeps. */
  public TileData(Tile tile) {
  }

  public void addMapElement(MapElement mapElement) {
    mapElements.add(mapElement);
  }

  public List<MapElement> getMapElements() {
    // The live list, not a copy; changes made through it change the tile's data.
    return mapElements;
  }
}
