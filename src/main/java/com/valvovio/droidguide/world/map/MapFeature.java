/*
 * Lists the feature kinds that a vector tile names by their constant names, each with the colour,
 * line width, stroke rule and label size that VectorTileLoader reads when it draws. A width of 0
 * keeps a kind out of the shape passes, and a text size of 0 keeps it out of the label pass. Every
 * shape kind has a text size of 0, so only PLACE is drawn as text.
 */
package com.valvovio.droidguide.world.map;

/**
 * The kinds of map elements in a vector tile, and how each is drawn. A text tile line starts with
 * the constant's name. Colours are ARGB; widths and text sizes are in dips.
 */
public enum MapFeature {
  // Areas are filled; drawn as a line only when a tile gives them as an open path. Land is also the
  // colour of a tile's ground, and an island on the water.
  LAND(0xFFF2EFE9, 1f, false, 0),
  WATER(0xFFA5BFDD, 1f, false, 0),
  PARK(0xFFC8DFB0, 1f, false, 0),
  BEACH(0xFFF5E6B0, 1f, false, 0),
  // Ways are always stroked, even when they run round in a closed loop.
  RAILWAY(0xFF909090, 1.5f, true, 0),
  ROAD(0xFFFFFFFF, 3f, true, 0),
  MAIN_ROAD(0xFFF0B050, 4f, true, 0),
  // A name at one point, such as a district or a hill; text only. Only names show a label.
  PLACE(0, 0f, false, 13);

  public final int color;
  public final float width;
  /**
   * Package-private, so only the map code in this package reads the stroke rule.
   */
  final boolean alwaysStroke;
  public final float textSize;

  private MapFeature(int color, float width, boolean alwaysStroke, float textSize) {
    this.color = color;
    this.width = width;
    this.alwaysStroke = alwaysStroke;
    this.textSize = textSize;
  }
}
