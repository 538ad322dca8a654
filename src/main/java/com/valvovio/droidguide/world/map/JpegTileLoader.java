/*
 * Supplies map tiles by reading each tile's JPEG bytes from the location store by level, x and y,
 * decoding them and drawing the bitmap at the canvas origin. Every tile gets the same fixed square
 * extent, and the map may zoom one level past the available tiles in each direction.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valvovio.droidguide.world.LocationStore;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads JPEG tiles from the location store.
 */
public class JpegTileLoader extends TileLoader {
  JpegTileLoader(LocationStore locationStore) {
    super(locationStore);
  }

  @Override
  public int getZoomInFlexibility() {
    return 1;
  }

  @Override
  public int getZoomOutFlexibility() {
    return 1;
  }

  @Override
  protected int drawTileOnCanvas(Tile tile, double zoom, Canvas canvas, int phase)
      throws IOException {
    Bitmap bitmap;
    InputStream in = null;
    try {
      in = locationStore.loadTile(tile.level, tile.x, tile.y);
      bitmap = BitmapFactory.decodeStream(in);
    } finally {
      // The stream is closed even when loading or decoding throws, while an IOException from
      // loadTile still reaches the caller.
      Closeables.closeQuietly(in);
    }
    canvas.drawBitmap(bitmap, 0, 0, null);
    // The phase argument is not used; -1 is returned for any phase.
    return -1;
  }

  @Override
  protected RectF getRectForCoordinatesInTile(Tile tile) {
    // Fixed TILE_SIZE by TILE_SIZE rectangle for every tile.
    return new RectF(0, 0, TILE_SIZE, TILE_SIZE);
  }
}
