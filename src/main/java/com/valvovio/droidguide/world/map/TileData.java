package com.valvovio.droidguide.world.map;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The map elements of one vector tile, in the order the tile gives them, which is drawing order.
 */
public class TileData {
  private final Tile tile;
  private final List<MapElement> mapElements = Lists.newArrayList();

  public TileData(Tile tile) {
    this.tile = tile;
  }

  public void addMapElement(MapElement mapElement) {
    mapElements.add(mapElement);
  }

  public Tile getTile() {
    return tile;
  }

  public List<MapElement> getMapElements() {
    return mapElements;
  }
}
