package com.valvovio.droidguide.world.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.valvovio.droidguide.world.LocationStore;
import com.valvovio.droidguide.world.LocationStoreInstaller;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tile formats other than the bundled guide's, in test guides written here: "vector" (.dtl) and
 * "vector_txt" (.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class VectorTileLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private LocationStore store;

  @After
  public void closeStore() {
    store.close();
  }

  @Test
  public void binaryTilesParseAndABadTileFailsAlone() throws Exception {
    store = guide("vector",
        "12_1_1.dtl", dtl(new Object[] { "WATER", "", new int[] { 4096, 4096, 8000, 4096, 8000, 8000, 4096, 4096 } },
            new Object[] { "PLACE", "Lagoa", new int[] { 6000, 6000 } }),
        "12_2_1.dtl", dtl(new Object[] { "LAVA", "", new int[] { 9000, 5000 } }),
        "12_3_1.dtl", new byte[] { 0, 0, 0, 1, 0 });
    VectorTileLoader loader = new VectorTileLoader(store);

    TileData tile = loader.loadTile(new Tile(12, 1, 1));
    assertEquals(2, tile.getMapElements().size());
    MapElement water = tile.getMapElements().get(0);
    assertEquals(MapFeature.WATER, water.getMapFeature());
    assertTrue(water.isPolygon());
    assertFalse(water.shouldStroke());
    assertEquals(4096, water.getBoundingRect().left);
    assertEquals(8000, water.getBoundingRect().bottom);
    assertEquals("Lagoa", tile.getMapElements().get(1).getLabel());

    assertFails(loader, new Tile(12, 2, 1), IllegalArgumentException.class);
    assertFails(loader, new Tile(12, 3, 1), EOFException.class);
    // The good tile still draws: land and areas first, then ways and labels.
    PhasedBitmap bitmap = bitmap();
    bitmap.setPhase(loader.loadTile(bitmap, new Tile(12, 1, 1), 12));
    assertEquals(1, bitmap.getPhase());
    assertEquals(-1, loader.loadTile(bitmap, new Tile(12, 1, 1), 12));
  }

  @Test
  public void textTilesParseAndABadLineFailsItsTileOnly() throws Exception {
    store = guide("vector_txt",
        "12_1_1.txt", "PARK|||4096:4096,5000:4096,5000:5000,4096:4096\nROAD|Rua|x|4200:4200,4900:4900\n".getBytes(Charsets.UTF_8),
        "12_2_1.txt", "ROAD|||8200:4200,8300:4300\nROAD|||8200:4200,8300:x\n".getBytes(Charsets.UTF_8));
    TextVectorTileLoader loader = new TextVectorTileLoader(store);

    TileData tile = loader.loadTile(new Tile(12, 1, 1));
    assertEquals(2, tile.getMapElements().size());
    assertTrue(tile.getMapElements().get(0).isPolygon());
    MapElement road = tile.getMapElements().get(1);
    assertEquals("Rua", road.getLabel());
    assertTrue(road.shouldStroke());
    assertEquals(989, road.getPathLength());
    assertFails(loader, new Tile(12, 2, 1), NumberFormatException.class);
    assertEquals(1, loader.loadTile(bitmap(), new Tile(12, 1, 1), 12));
  }

  @Test
  public void aMissingTileIsDrawnFromACoarserOne() throws Exception {
    store = guide("vector",
        "12_1_1.dtl", dtl(new Object[] { "BEACH", "", new int[] { 4096, 4096, 8000, 8000 } }),
        "12_8_8.dtl", dtl());
    VectorTileLoader loader = new VectorTileLoader(store);

    // Level 13 is never stored: its tiles come from level 12, and level 14 from two levels up.
    Tile child = new Tile(13, 3, 2);
    assertTrue(loader.isTileCovered(child));
    assertEquals(1, loader.loadTile(bitmap(), child, 13));
    assertTrue(loader.isTileCovered(new Tile(14, 7, 4)));
    assertEquals(1, loader.loadTile(bitmap(), new Tile(14, 7, 4), 14));
    // Beyond the zoom-in flexibility, or with no tile around, nothing is drawn.
    assertFalse(loader.isTileCovered(new Tile(15, 15, 8)));
    assertEquals(-1, loader.loadTile(bitmap(), new Tile(15, 15, 8), 15));
    assertFalse(loader.isTileCovered(new Tile(13, 10, 10)));
    // A coarser level shows the first finer tile found in its quarter.
    assertTrue(loader.isTileCovered(new Tile(11, 4, 4)));
    assertEquals(1, loader.loadTile(bitmap(), new Tile(11, 4, 4), 11));
  }

  @Test
  public void jpegTilesDraw() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
    store = guide("jpeg", "12_1_1.jpg", jpeg.toByteArray());
    JpegTileLoader loader = new JpegTileLoader(store);
    assertEquals(-1, loader.loadTile(bitmap(), new Tile(13, 2, 3), 13));
    assertTrue(loader.isTileCovered(new Tile(11, 0, 0)));
    assertFalse(loader.isTileCovered(new Tile(14, 4, 4)));
  }

  private static void assertFails(VectorTileLoader loader, Tile tile, Class<?> failure) throws IOException {
    try {
      loader.loadTile(bitmap(), tile, tile.level);
      fail(tile + " loaded");
    } catch (Exception e) {
      assertEquals(failure, e.getClass());
    }
  }

  private static PhasedBitmap bitmap() {
    return new PhasedBitmap(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
  }

  /** The .dtl form: element count, then each element's feature, label, point count and points. */
  private static byte[] dtl(Object[]... elements) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(elements.length);
    for (Object[] element : elements) {
      out.writeUTF((String) element[0]);
      out.writeUTF((String) element[1]);
      int[] points = (int[]) element[2];
      out.writeInt(points.length / 2);
      for (int coordinate : points) {
        out.writeInt(coordinate);
      }
    }
    return bytes.toByteArray();
  }

  /** Installs a downloaded guide whose tiles database holds the given ids and blobs. */
  private LocationStore guide(String tilesFormat, Object... tiles) throws IOException {
    String id = "test_" + tilesFormat;
    File dir = LocationStoreInstaller.getGuideDir(context, id);
    dir.mkdirs();
    Files.write("{\"id\": \"" + id + "\", \"name\": \"Test\", \"tiles_format\": \"" + tilesFormat + "\"}",
        new File(dir, "manifest.json"), Charsets.UTF_8);
    Files.touch(LocationStoreInstaller.getImagesDatabaseFile(dir));
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(LocationStoreInstaller.getTilesDatabaseFile(dir), null);
    db.execSQL("CREATE TABLE data (_id TEXT PRIMARY KEY, data BLOB)");
    for (int i = 0; i < tiles.length; i += 2) {
      ContentValues row = new ContentValues();
      row.put("_id", (String) tiles[i]);
      row.put("data", (byte[]) tiles[i + 1]);
      db.insert("data", null, row);
    }
    db.close();
    return new LocationStore(context, id);
  }
}
