package com.valvovio.droidguide.world.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.valvovio.droidguide.world.LocationStore;

import java.io.IOException;

/**
 * Class that loads the tile at given coordinates.
 */
public abstract class TileLoader {

  protected static final int TILE_SIZE = 256;
  protected final LocationStore locationStore;
  

  TileLoader(LocationStore locationStore) {
    this.locationStore = locationStore;
  }
  
  /**
   * Checks whether data to draw the tile is available, either on the tile's
   * own level or wrapped from a nearby level.
   */
  public boolean isTileCovered(Tile tile) {
    if (!locationStore.isTileInAssets(tile)) {
      // Try up to getZoomInFlexibility() coarser levels. At i levels up, the ancestor covers this
      // tile as one cell of a 2^i by 2^i grid. For example, i = 2 maps (level 10, x 13, y 6) to
      // (level 8, x 3, y 1).
      for (int i = 1; i <= getZoomInFlexibility(); i++) {
        int factor = 1 << i;
        Tile ancestor = new Tile(tile.level - i, tile.x / factor, tile.y / factor);
        if (locationStore.isTileInAssets(ancestor)) {
          return true;
        }
      }
      // Otherwise, one finer child among the four is enough to count the tile as covered.
      for (int j = 0; j < 2; j++) {
        for (int i = 0; i < 2; i++) {
          Tile child = new Tile(tile.level + 1, 2 * tile.x + i, 2 * tile.y + j);
          if (locationStore.isTileInAssets(child)) {
            return true;
          }
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Draws the whole tile in target coordinates, at the native zoom level, or if data not available at
   * current zoom level, at a lower zoom level, or if still not available, the higher zoom levels.
   *
   * The transformation matrix is set on canvas to line up tile coordinates
   * and target coordinates.
   */
  public int loadTile(PhasedBitmap cachedBitmap, Tile tile, double zoom) throws IOException {
    Log.d("Valvovio", "Rendering tile " + tile + " for zoom level: " + zoom);
    Canvas canvas = new Canvas(cachedBitmap.getBitmap());
    // Stays -1, meaning final, when no level has data for the tile.
    int phase = -1;
    if (!locationStore.isTileInAssets(tile)) {
      for (int i = 1; i <= getZoomInFlexibility(); i++) {
        int factor = 1 << i;
        Tile ancestor = new Tile(tile.level - i, tile.x / factor, tile.y / factor);
        if (locationStore.isTileInAssets(ancestor)) {
          RectF to = new RectF(0, 0, TILE_SIZE * factor, TILE_SIZE * factor);
          Matrix matrix = getTransformToRect(ancestor, to);
          // The ancestor is drawn at factor * 256 px, then shifted so only this tile's cell lands
          // on the bitmap. For example, with factor 2, ancestor.x 6 and tile.x 13:
          // (12 - 13) * 256 = -256, so its right half shows.
          int x = (factor * ancestor.x - tile.x) * TILE_SIZE;
          int y = (factor * ancestor.y - tile.y) * TILE_SIZE;
          matrix.postTranslate(x, y);
          canvas.setMatrix(matrix);
          return drawTileOnCanvas(ancestor, zoom, canvas, cachedBitmap.getPhase());
        }
      }
      for (int j = 0; j < 2; j++) {
        for (int i = 0; i < 2; i++) {
          Tile child = new Tile(tile.level + 1, 2 * tile.x + i, 2 * tile.y + j);
          if (locationStore.isTileInAssets(child)) {
            // Only the first child found is drawn, into its 128 px quarter. i and j select left or
            // right and top or bottom.
            int xOffset = i * TILE_SIZE / 2;
            int yOffset = j * TILE_SIZE / 2;
            RectF to = new RectF(xOffset, yOffset, xOffset + TILE_SIZE / 2, yOffset + TILE_SIZE
                / 2);
            Matrix matrix = getTransformToRect(child, to);
            canvas.setMatrix(matrix);
            // The clip is given in the child's coordinates and mapped by the matrix, so drawing
            // stays inside the quarter.
            canvas.clipRect(getRectForCoordinatesInTile(child), Region.Op.REPLACE);
            return drawTileOnCanvas(child, zoom, canvas, cachedBitmap.getPhase());
          }
        }
      }
    } else {
      RectF to = new RectF(0, 0, TILE_SIZE, TILE_SIZE);
      Matrix matrix = getTransformToRect(tile, to);
      canvas.setMatrix(matrix);
      phase = drawTileOnCanvas(tile, zoom, canvas, cachedBitmap.getPhase());
    }
    return phase;
  }

  /**
   * FILL scales x and y independently, so the tile's coordinate rect exactly fills the target
   * rect.
   */
  private Matrix getTransformToRect(Tile tile, RectF to) {
    Matrix matrix = new Matrix();
    RectF from = getRectForCoordinatesInTile(tile);
    matrix.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
    return matrix;
  }

  /**
   * Draws tile on canvas and returns the next phase, or {@code -1} for final
   * state.
   * 
   * @see com.valvovio.droidguide.world.map.PhasedBitmap#getPhase()
   */
  protected abstract int drawTileOnCanvas(Tile tile, double zoom,
      Canvas canvas, int phase) throws IOException;

  protected abstract RectF getRectForCoordinatesInTile(Tile coords);

  public abstract int getZoomInFlexibility();

  public abstract int getZoomOutFlexibility();
  
  /**
   * Does nothing by default. TilesLayer.clearCache calls it after dropping its own bitmaps.
   */
  public void clearCache() {
  }
  

}
