/*
 * Identifies a map tile by zoom level and x/y index; equality and hash make it usable as a key,
 * and it builds storage ids.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Rect;

public class Tile {
  int level;
  int x;
  int y;

  public Tile(int level, int x, int y) {
    this.level = level;
    this.x = x;
    this.y = y;
  }

  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o != null && o instanceof Tile) {
      Tile t = (Tile)o;
      if (this.level == t.level && this.x == t.x && this.y == t.y)  {
        result = true;
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Example: level 2, x 3 and y 5 give (2*37+3)*37+5 = 2854.
    return ((level * 37 + x) * 37 + y);
  }

  public double getFactorForZoom(double zoom) {
    // Level 10 at zoom 8 gives 4.
    return Math.pow(2.0, level - zoom);
  }

  public int getLevel() {
    return level;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  @Override
  public String toString() {
    return "Tile(" + level + ", " + x + ", " + y + ")";
  }

  public boolean isInRectOnLevel(int level, Rect box) {
    // The box edges count as inside on all four sides.
    return level == this.level && x >= box.left && x <= box.right && y >= box.top && y <= box.bottom;
  }

  public String getDbId(String extension) {
    // Level 3, x 4 and y 5 with extension "ext" give "3_4_5.ext".
    return level + "_" + x + "_" + y + "." + extension;
  }

}
