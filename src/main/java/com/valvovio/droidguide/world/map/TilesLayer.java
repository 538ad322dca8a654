package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * <p/>
 * View that loads and draws tiles. Tiles are drawn into cached bitmaps by a
 * worker thread, and the cached bitmaps are drawn on screen.
 * <p/>
 * All tiles within this layer, i.e. accessed from within this class, are entire
 * tiles (so, for instance, they frame 256 * 256 pixel squares on the map).
 *
 */
public class TilesLayer extends View implements MapBounds.Listener {

  private static final String LOG_TAG = "Valvovio";

  private MapBounds bounds;

  private boolean tilesAreLoaded = false;

  /**
   * This cache contains original map tiles.
   * It's a concurrent map since it is accessed from various threads:
   * the UI thread and the tile drawing thread.
   */
  protected final ConcurrentHashMap<Tile, PhasedBitmap> bufferMapDecodeCache =
      new ConcurrentHashMap<Tile, PhasedBitmap>(16, 0.75f, 1);

  private int cachedTilesLevel = -1;
  private Rect cachedTilesBox = null;

  protected TileDrawingTask tileDrawingTask = null;
  protected TileLoader tileLoader = null;
  protected final PriorityBlockingQueue<TileDrawingInfo> tilesToDraw = new PriorityBlockingQueue<TileDrawingInfo>();
  protected final Handler handler = new Handler();

  private static final int TILE_SIZE = 256;
  //We need extra tiles when the viewport is at the center of tile (i.e., at 128,128)
  private static final float EXTRA_TILES_TO_CACHE = 1.5f;
  private int cachedTilesWidth = 3;
  private int cachedTilesHeight = 3;

  static int viewCount = 0;

  public TilesLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.d(LOG_TAG, "Creating View:" + viewCount + ":" + this);
    this.setFocusable(true);
    viewCount++;

    tileDrawingTask = new TileDrawingTask();
    tileDrawingTask.start();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // For example, a width of 1080 gives 4.22 + 1.5 = 5.72, which rounds up to 6 tiles.
    cachedTilesWidth = (int) Math.ceil(w * 1.f / TILE_SIZE + EXTRA_TILES_TO_CACHE);
    cachedTilesHeight = (int) Math.ceil(h * 1.f / TILE_SIZE + EXTRA_TILES_TO_CACHE);

    invalidate();

    if (tilesAreLoaded) {
      // Need to load tiles as we have more of them.
      reloadTiles();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    // Consider forcing a caller to do this?
    Preconditions.checkNotNull(tileLoader);

    super.onAttachedToWindow();
    // The parent must be a MapContainer, otherwise the cast throws.
    bounds = ((MapContainer) getParent()).getBounds();
    bounds.addListener(this);
    // A detach ended the worker; a new one loads the tiles after a reattach.
    if (tileDrawingTask.cancelled) {
      tileDrawingTask = new TileDrawingTask();
      tileDrawingTask.start();
    }

    // This layer rather than its bounds are responsible
    // for tiles bitmaps, data, etc.
    onBoundsUpdated(bounds);
  }

  @Override
  protected void onDetachedFromWindow() {
    tileDrawingTask.cancelled = true;
    bounds.removeListener(this);
    super.onDetachedFromWindow();
  }

  /**
   * Worker thread responsible for loading tiles.
   */
  private class TileDrawingTask extends Thread {
    public volatile boolean cancelled = false;
    private final int STEPS = 3; // draw every N tiles if more tiles.

    @Override
    public void run() {
      int counter = 0;
      //noinspection InfiniteLoopStatement
      for (; ; ) {
        TileDrawingInfo drawingInfo;
        // Loop until we get some tiles to process.
        for (; ; ) {
          try {
            // The timeout lets the worker wake every 2 s to see cancelled even when the queue is
            // empty.
            drawingInfo = tilesToDraw.poll(2L, TimeUnit.SECONDS);
            break;
          } catch (InterruptedException e) {
            continue;
          }
        }
        // The entry just polled is discarded, so the thread ends within about 2 s of detach.
        if (cancelled) {
          break;
        }
        if (drawingInfo == null) {
          continue;
        }
        PhasedBitmap bufferMapDecode = bufferMapDecodeCache.get(drawingInfo.tile);
        if (bufferMapDecode == null) {
          Bitmap bm = createBitmap();
          // Allocation failed. The tile is not requeued here and waits for the next scheduling
          // pass.
          if (bm == null) {
            continue;
          }
          bufferMapDecode = new PhasedBitmap(bm);
          bufferMapDecodeCache.put(drawingInfo.tile, bufferMapDecode);
        }
        int newPhase;
        try {
          // Held while drawing, so the UI thread recycles the bitmap only between draws. A tile
          // that left the box meanwhile is neither drawn nor queued again.
          synchronized (bufferMapDecode) {
            if (bufferMapDecode.getBitmap().isRecycled()) {
              continue;
            }
            newPhase = tileLoader.loadTile(bufferMapDecode, drawingInfo.tile, drawingInfo.zoom);
            bufferMapDecode.setPhase(newPhase);
          }
        } catch (IOException e) {
          continue;
        } catch (RuntimeException e) {
          Log.w(LOG_TAG, e);
          continue;
        }
        // A non-final tile goes back into the queue with its new phase, behind all lower phases.
        if (newPhase != -1) {
          tilesToDraw.add(new TileDrawingInfo(drawingInfo.tile, drawingInfo.zoom, drawingInfo.dist,
              bufferMapDecode.getPhase()));
        }
        counter++;
        // Redraw after every third tile or when the queue runs dry. The handler runs invalidate on
        // the thread that built the view.
        if ((counter % STEPS == 0) || tilesToDraw.isEmpty()) {
          counter = 0;
          handler.post(new Runnable() {
            @Override
            public void run() {
              invalidate();
            }
          });
        }
      }
    }
  }

  @Override
  public void onBoundsUpdated(MapBounds bounds) {
    scheduleTileLoading();
    invalidate();
  }

  public void clearCache() {
    tilesToDraw.clear();
    // Each entry leaves the map before its bitmap is recycled.
    Iterator<Map.Entry<Tile, PhasedBitmap>> it = bufferMapDecodeCache.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Tile, PhasedBitmap> tileEntry = it.next();
      it.remove();
      tileEntry.getValue().recycle();
    }
    if (tileLoader != null) {
      tileLoader.clearCache();
    }
  }

  private Rect getVisibleTilesBox() {
    //bounds can be null, but since we do this in onDraw(..)
    //we're safe about bounds nullability.
    int centerTileLevelX = bounds.lngToTileLevelX(bounds.getCenterLng());
    int centerTileX = centerTileLevelX / TILE_SIZE;
    int centerTileLevelY = bounds.latToTileLevelY(bounds.getCenterLat());
    int centerTileY = centerTileLevelY / TILE_SIZE;

    Rect box = new Rect();
    // With an even width the box reaches one tile further right. For example, width 4 around
    // centre 10 gives 8..11.
    box.left = centerTileX - cachedTilesWidth / 2;
    box.top = centerTileY - cachedTilesHeight / 2;
    //[top;bottom] is a closed interval in Rect.
    box.right = box.left + cachedTilesWidth - 1;
    box.bottom = box.top + cachedTilesHeight - 1;

    return box;
  }

  synchronized void scheduleTileLoading() {
    final int level = bounds.getTilesLevel();
    Rect cachedTilesBoundingBox = getVisibleTilesBox();
    if (cachedTilesLevel != level || !cachedTilesBoundingBox.equals(cachedTilesBox)) {
      // Requests for the old box are dropped before requeueing.
      tilesToDraw.clear();
      // Zoom in by one level. Each tile is seeded from the matching quarter of its cached parent,
      // so something shows before the worker redraws it.
      if (level == cachedTilesLevel + 1) {
        visitTilesBox(level, cachedTilesBoundingBox, new TileVisitor() {
          @Override
          public void visitTile(@Nonnull Tile tile, double dist) {
            if (tileLoader.isTileCovered(tile)) {
              Tile parentTile = new Tile(cachedTilesLevel, tile.x / 2, tile.y / 2);
              PhasedBitmap buffer = bufferMapDecodeCache.get(parentTile);

              if (buffer != null) {
                Bitmap bitmap = createBitmap();
                if (bitmap != null) {
                  Canvas canvas = new Canvas(bitmap);
                  canvas.scale(2f, 2f);
                  // The canvas is scaled by 2, so an odd coordinate shifts the parent by -128,
                  // which becomes -256 after scaling. This puts the wanted quarter at the origin.
                  canvas.drawBitmap(buffer.getBitmap(), (tile.x % 2) * -TILE_SIZE / 2,
                      (tile.y % 2) * -TILE_SIZE / 2, null);
                  PhasedBitmap cb = new PhasedBitmap(bitmap);
                  bufferMapDecodeCache.put(tile, cb);
                  cb.setPhase(2); // scaled, use as-is.
                }
                //if it's the bottom right quarter (the last one visited), erase the parent
                if ((tile.x % 2 == 1) && (tile.y % 2 == 1)) {
                  bufferMapDecodeCache.remove(parentTile);
                  buffer.recycle();
                }
              }
              tilesToDraw.add(new TileDrawingInfo(tile, level, dist));
            }
          }
        });
      } else if (level == cachedTilesLevel - 1) {
        visitTilesBox(level, cachedTilesBoundingBox, new TileVisitor() {
          @Override
          public void visitTile(@Nonnull Tile tile, double dist) {
            if (tileLoader.isTileCovered(tile)) {
              PhasedBitmap cb = bufferMapDecodeCache.get(tile);
              if (cb == null) {
                Bitmap bitmap = createBitmap();
                if (bitmap != null) {
                  // Distinguish between no data and no-op.
                  bitmap.eraseColor(0xFFC0C0C0);
                  cb = new PhasedBitmap(bitmap);
                  bufferMapDecodeCache.put(tile, cb);
                }
              }
              if (cb != null) {
                boolean wipeLargerTile = false;
                for (int i = 0; i < 2; i++) {
                  for (int j = 0; j < 2; j++) {
                    Tile largerTile = new Tile(cachedTilesLevel, tile.x * 2 + i, tile.y * 2 + j);
                    PhasedBitmap childTile = bufferMapDecodeCache.get(largerTile);
                    if (childTile != null) {
                      wipeLargerTile = true;
                      Canvas canvas = new Canvas(cb.getBitmap());
                      int x = i * TILE_SIZE;
                      int y = j * TILE_SIZE;
                      // With scale 0.5, drawing at i * 256 lands at i * 128 on the bitmap.
                      canvas.scale(.5f, .5f);
                      canvas.drawBitmap(childTile.getBitmap(), x, y, null);
                      bufferMapDecodeCache.remove(largerTile);
                      childTile.recycle();
                    }
                  }
                }
                // Only a tile that received child pixels is marked as scaled. A fresh grey bitmap
                // keeps its starting phase.
                if (wipeLargerTile) {
                  cb.setPhase(2);
                }
              }
              tilesToDraw.add(new TileDrawingInfo(tile, level, dist));
            }
          }
        });
      } else {
        // Any other level change, or a pan: requeue every tile that is not final, resuming from
        // its current phase.
        visitTilesBox(level, cachedTilesBoundingBox, new TileVisitor() {
          @Override
          public void visitTile(@Nonnull Tile tile, double dist) {
            if (tileLoader.isTileCovered(tile)) {
              PhasedBitmap cb = bufferMapDecodeCache.get(tile);
              int phase;
              if (cb == null) {
                phase = 0;
              } else {
                phase = cb.getPhase();
              }
              if (phase != -1) {
                tilesToDraw.add(new TileDrawingInfo(tile, level, dist, phase));
              }
            }
          }
        });
      }
      // Drop cached tiles that are outside the visible box.
      Iterator<Map.Entry<Tile, PhasedBitmap>> it = bufferMapDecodeCache.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Tile, PhasedBitmap> tileEntry = it.next();
        if (!tileEntry.getKey().isInRectOnLevel(level, cachedTilesBoundingBox)) {
          it.remove();
          tileEntry.getValue().recycle();
        }
      }
      // Recorded only after requeueing. The next call compares against this.
      this.cachedTilesLevel = level;
      this.cachedTilesBox = new Rect(cachedTilesBoundingBox);
    }
  }

  protected Bitmap createBitmap() {
    Bitmap bitmap = null;
    try {
      // Each tile takes 256 * 256 * 4 bytes, which is 256 KiB.
      bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError e) {
      Log.w(LOG_TAG, "Ran out of memory allocating new bitmap. Cached bitmaps are "
          + bufferMapDecodeCache, e);
    }
    return bitmap;
  }

  public static class TileDrawingInfo implements Comparable<TileDrawingInfo> {
    @Nonnull
    final Tile tile;
    final double zoom;
    final double dist;
    final int phase;

    public TileDrawingInfo(Tile tile, double zoom, double dist, int phase) {
      this.tile = Preconditions.checkNotNull(tile);
      this.zoom = zoom;
      this.dist = dist;
      this.phase = phase;
    }

    public TileDrawingInfo(Tile tile, double zoom, double dist) {
      this(tile, zoom, dist, 0);
    }

    /**
     * The queue polls the smallest entry first. Every tile at a lower phase is drawn before any
     * tile at a higher phase, and within a phase tiles go from the box centre outward.
     */
    @Override
    public int compareTo(TileDrawingInfo another) {
      if (phase > another.phase) {
        return 1;
      } else if (phase < another.phase) {
        return -1;
      } else if (dist == another.dist) {
        return 0;
      } else if (dist > another.dist) {
        return 1;
      }
      return -1;
    }

  }

  private static void visitTilesBox(int level, Rect cachedTilesBox, TileVisitor tileVisitor) {
    // The centre may fall between tiles. For example, columns 3..6 give 4.5.
    double centerX = (cachedTilesBox.left + cachedTilesBox.right) / 2.0;
    double centerY = (cachedTilesBox.top + cachedTilesBox.bottom) / 2.0;
    for (int y = cachedTilesBox.top; y <= cachedTilesBox.bottom; ++y) {
      for (int x = cachedTilesBox.left; x <= cachedTilesBox.right; ++x) {
        Tile tile = new Tile(level, x, y);
        double dx = x - centerX;
        double dy = y - centerY;
        final double dist = Math.sqrt(dx * dx + dy * dy);
        tileVisitor.visitTile(tile, dist);
      }
    }
  }

  private interface TileVisitor {
    void visitTile(@Nonnull Tile tile, double dist);
  }

  /**
   * Draws the currently cached tiles, and placeholders for tiles that are not
   * cached yet. Schedules tile loading on the first draw after a reload.
   */
  @Override
  protected void onDraw(final Canvas canvas) {
    final Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL_AND_STROKE);

    // bounds is set by onAttachedToWindow before any draw.
    if (!tilesAreLoaded) {
      tilesAreLoaded = true;
      scheduleTileLoading();
    }

    // The matrix is saved and restored so the tile transform does not leak into later drawing.
    Matrix currentTransform = canvas.getMatrix();

    canvas.concat(bounds.getFromTilesLevelToViewportTransform());

    final Rect cachedTilesBoundingBox = getVisibleTilesBox();
    visitTilesBox(bounds.getTilesLevel(), cachedTilesBoundingBox, new TileVisitor() {
      @Override
      public void visitTile(@Nonnull Tile tile, double dist) {
        PhasedBitmap buffer = bufferMapDecodeCache.get(tile);
        // A recycled bitmap is treated like a missing one.
        if (buffer == null || buffer.getBitmap() == null || buffer.getBitmap().isRecycled()) {
          if (tileLoader.isTileCovered(tile)) {
            paint.setColor(0xFFC0C0C0); // data
          } else {
            paint.setColor(0xFF808080); // no data
          }
          canvas.drawRect(tile.x * TILE_SIZE, tile.y * TILE_SIZE, tile.x * TILE_SIZE + TILE_SIZE,
              tile.y * TILE_SIZE + TILE_SIZE, paint);
        } else {
          canvas.drawBitmap(buffer.getBitmap(), tile.x * TILE_SIZE,
              tile.y * TILE_SIZE, null);
        }
      }
    });

    canvas.setMatrix(currentTransform);
  }

  public void reloadTiles() {
    // We will try to load next tiles in onDraw.
    tilesAreLoaded = false;

    // Forget the cached box so that all tiles get scheduled again.
    cachedTilesLevel = -1;
    // A null box never equals the visible box, forcing a full reschedule.
    cachedTilesBox = null;
    invalidate();
  }

  /**
   * Must only be called from the UI thread, ops are executed in onDraw, from
   * the UI thread. Otherwise, results are undefined.
   */
  public void setTileLoader(TileLoader loader) {
    this.tileLoader = loader;
  }
}
