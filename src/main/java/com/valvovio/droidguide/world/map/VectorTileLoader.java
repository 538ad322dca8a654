/*
 * Reads binary vector tiles from the LocationStore, keeps the parsed TileData of recent tiles in a
 * small LRU cache, and draws a tile onto a canvas in the phases the TileLoader base class asks
 * for. drawTileOnCanvas fetches the data through getTileData, so later phases of the same tile
 * reuse one parse. drawElements paints fills or strokes and drawLabels paints texts, all sized in
 * data units scaled by unitsPerPixel. clearCache drops every parsed tile, so the next draw reads
 * the tile from the store again.
 */
package com.valvovio.droidguide.world.map;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valvovio.droidguide.world.LocationStore;
import com.google.common.io.Closeables;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads vector tiles ("vector" guides, tile ids ending in .dtl) and draws their map elements.
 * <p/>
 * A .dtl tile is a DataInputStream of: the number of elements (int), then for each element its
 * MapFeature name (UTF), its label (UTF), its number of points (int) and the points as x, y
 * pairs (ints). Points are in the same coordinates as the text tiles': pixels at the tile's level
 * + 4, so one tile is 4096 units wide.
 * <p/>
 * A tile is drawn in two phases: first the land and the areas, then the ways and the labels. A
 * bitmap at any other phase holds a copy scaled from another level, and is drawn over in one go.
 */
public class VectorTileLoader extends TileLoader {

  private static final int TEXT_COLOR = 0xFF303030;
  // Data units per bitmap pixel when a tile is drawn at its own level.
  private static final float UNITS_PER_PIXEL = 16;
  private static final int CACHED_TILES = 24;
  /**
   * Taken once from the system resources when the class loads, so every stroke and text size uses
   * the device's base density.
   */
  private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

  // Each tile is drawn in more than one phase, so its data is kept until it falls out or the map
  // clears its cache.
  private final Map<Tile, TileData> tileDataCache = Collections.synchronizedMap(
      new LinkedHashMap<Tile, TileData>(CACHED_TILES, .75f, true) {
        // The map is in access order (the true flag), so each get moves a tile to the end, and
        // this drops the least recently used tile once a 25th is added.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Tile, TileData> eldest) {
          return size() > CACHED_TILES;
        }
      });

  VectorTileLoader(LocationStore locationStore) {
    super(locationStore);
  }

  /**
   * Vectors scale well, so the map zooms two levels in past the data, and one out.
   */
  @Override
  public int getZoomInFlexibility() {
    return 2;
  }

  @Override
  public int getZoomOutFlexibility() {
    return 1;
  }

  protected TileData loadTile(Tile tile) throws IOException {
    TileData tileData = new TileData(tile);
    DataInputStream in = null;
    try {
      in = new DataInputStream(locationStore.loadTile(tile.level, tile.getX(), tile.getY()));
      // The element count comes first; a stream that ends early throws EOFException out of
      // loadTile, and the finally block still closes the stream.
      int elements = in.readInt();
      for (int e = 0; e < elements; e++) {
        // valueOf throws IllegalArgumentException for a name MapFeature lacks, which also aborts
        // the whole tile.
        MapFeature mapFeature = MapFeature.valueOf(in.readUTF());
        String label = in.readUTF();
        int points = in.readInt();
        // The first pair starts the element and the loop from 1 adds the rest, so a count of 3
        // reads three pairs in all.
        MapElement mapElement = new MapElement(mapFeature, label, new Point(in.readInt(), in.readInt()));
        for (int i = 1; i < points; i++) {
          mapElement.lineTo(in.readInt(), in.readInt());
        }
        // Every path is closed so areas fill as shapes; whether an element is stroked instead is
        // decided later by shouldStroke.
        mapElement.closePath();
        tileData.addMapElement(mapElement);
      }
    } finally {
      Closeables.closeQuietly(in);
    }
    return tileData;
  }

  private TileData getTileData(Tile tile) throws IOException {
    // A hit also marks the tile as recently used, because the map is in access order.
    TileData tileData = tileDataCache.get(tile);
    if (tileData == null) {
      tileData = loadTile(tile);
      tileDataCache.put(tile, tileData);
    }
    return tileData;
  }

  @Override
  protected int drawTileOnCanvas(Tile tile, double zoom, Canvas canvas, int phase)
      throws IOException {
    TileData tileData = getTileData(tile);
    // Data units per bitmap pixel: a tile one level coarser than the bitmap has half as many.
    float unitsPerPixel = (float) (UNITS_PER_PIXEL * tile.getFactorForZoom(zoom));
    // Phase 0 paints the ground colour and the area fills, then returns 1 so the strokes and
    // labels follow in a later call; phase 1 goes straight to them; any other phase repaints
    // everything at once over the scaled copy already in the bitmap.
    if (phase != 1) {
      canvas.drawColor(MapFeature.LAND.color);
      drawElements(tileData, canvas, unitsPerPixel, false);
      if (phase == 0) {
        return 1;
      }
    }
    drawElements(tileData, canvas, unitsPerPixel, true);
    drawLabels(tileData, canvas, unitsPerPixel);
    // -1 is returned once the strokes and labels, the last part of the tile, are drawn.
    return -1;
  }

  private void drawElements(TileData tileData, Canvas canvas, float unitsPerPixel, boolean strokes) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // One paint per pass: FILL for areas, STROKE for ways; round caps and joins keep thick lines
    // from showing square ends.
    paint.setStyle(strokes ? Paint.Style.STROKE : Paint.Style.FILL);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    for (MapElement element : tileData.getMapElements()) {
      MapFeature feature = element.getMapFeature();
      // Points carry only labels, and an element under a pixel does not show.
      if (element.shouldStroke() != strokes || feature.width == 0
          || element.getPathLength() < unitsPerPixel) {
        continue;
      }
      paint.setColor(feature.color);
      // Paths are in data units, so a width in dips becomes units through density and units per
      // pixel: a 3 dip road at density 1.5 and 16 units per pixel is 72 units, 4.5 pixels on the
      // bitmap.
      paint.setStrokeWidth(feature.width * DENSITY * unitsPerPixel);
      canvas.drawPath(element.getPath(), paint);
    }
  }

  private void drawLabels(TileData tileData, Canvas canvas, float unitsPerPixel) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(TEXT_COLOR);
    paint.setTextAlign(Paint.Align.CENTER);
    for (MapElement element : tileData.getMapElements()) {
      MapFeature feature = element.getMapFeature();
      String label = element.getLabel();
      // Only kinds with a text size and a non-empty label are drawn; only PLACE has a text size.
      if (feature.textSize == 0 || label.length() == 0) {
        continue;
      }
      paint.setTextSize(feature.textSize * DENSITY * unitsPerPixel);
      Rect box = element.getBoundingRect();
      // The label is centred horizontally on its element's bounding box, and its baseline sits at
      // the box's vertical centre, so the text stands just above that point.
      canvas.drawText(label, box.exactCenterX(), box.exactCenterY(), paint);
    }
  }

  @Override
  protected RectF getRectForCoordinatesInTile(Tile tile) {
    // One tile is 4096 units wide and high in the data's coordinates; tile (3, 5) covers (12288,
    // 20480) to (16384, 24576).
    float size = TILE_SIZE * UNITS_PER_PIXEL;
    return new RectF(tile.x * size, tile.y * size, (tile.x + 1) * size, (tile.y + 1) * size);
  }

  @Override
  public void clearCache() {
    tileDataCache.clear();
  }
}
