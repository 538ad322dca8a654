/*
 * Loads a map tile from the location store as UTF-8 text, with one map element per line, and turns
 * each line into a closed path. Lines are split on '|'. The first field names a MapFeature
 * constant, the second is the label and the fourth holds comma-separated x:y integer points; the
 * third field is not read.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Point;
import android.graphics.RectF;

import com.valvovio.droidguide.world.LocationStore;
import com.google.common.io.Closeables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextVectorTileLoader extends VectorTileLoader {

  TextVectorTileLoader(LocationStore locationStore) {
    super(locationStore);
  }

  @Override
  protected TileData loadTile(Tile tile) throws IOException {
    TileData tileData = new TileData(tile);

    BufferedReader reader = null;
    String line;
    try {
      reader = new BufferedReader(new InputStreamReader(locationStore.loadTile(tile.level, tile.getX(), tile.getY()),
              "UTF-8"));

      while ((line = reader.readLine()) != null) {
        tileData.addMapElement(parseMapElement(line));
      }
    } finally {
      Closeables.closeQuietly(reader);
    }

    return tileData;
  }

  public MapElement parseMapElement(String line) {
    String[] parts = line.trim().split("\\|");
    MapFeature mapFeature = MapFeature.valueOf(parts[0]);
    String label = parts[1];
    String[] points = parts[3].split(",");
    Point startPoint = parsePoint(points[0]);
    MapElement mapElement = new MapElement(mapFeature, label, startPoint);
    for (int i = 1; i < points.length; i++) {
      Point point = parsePoint(points[i]);
      mapElement.lineTo(point.x, point.y);
    }
    // The points "0:0,10:0,10:10" give a start at (0, 0), lines to (10, 0) and (10, 10), and a
    // closing line back to the start.
    mapElement.closePath();
    return mapElement;
  }

  private Point parsePoint(String point) {
    String[] coords = point.split(":");
    int x = Integer.valueOf(coords[0]);
    int y = Integer.valueOf(coords[1]);
    return new Point(x, y);
  }

  @Override
  protected RectF getRectForCoordinatesInTile(Tile tile) {
    int tileCoordinatesLevel = tile.level + 4;
    double tileXYLevel = tile.level - 8;
    // The difference is 12 whatever the level, so factor is 4096, and tile x 3 spans 12288 to
    // 16384.
    double zoomDifference = tileCoordinatesLevel - tileXYLevel;
    float factor = (float) Math.pow(2, zoomDifference);
    return new RectF(tile.x * factor, tile.y * factor, (tile.x + 1) * factor, (tile.y + 1) * factor);
  }

}
