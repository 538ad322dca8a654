package com.valvovio.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvovio.droidguide.util.CloseableIterator;

import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorMapperTest {
  static class Base {
    @Column("_id") String id;
  }

  static class Row extends Base {
    @Column("count") private int count;
    @Column("count") private Long countAgain;
    @Column("score") private double score;
    @Column("ratio") private float ratio;
    @Column("synced") private boolean synced;
    @Column("created") private Date created;
    @Column("timezone") private TimeZone timeZone;
    @Column("currency") private Currency currency;
    @Column("name") private String name = "unset";
    @Column("not_queried") private String notQueried = "kept";
  }

  private final CursorMapper<Row> mapper = CursorMapper.create(Row.class);
  private SQLiteDatabase db;

  @Before
  public void createTable() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE t (_id TEXT, count INTEGER, score REAL, ratio REAL, synced INTEGER,"
        + " created INTEGER, timezone TEXT, currency TEXT, name TEXT)");
    db.execSQL("INSERT INTO t VALUES ('a', 7, 2.5, 0.5, 1, 1000, 'America/Sao_Paulo', 'BRL', 'Rio')");
    db.execSQL("INSERT INTO t VALUES ('b', NULL, NULL, NULL, 0, NULL, NULL, NULL, NULL)");
  }

  private Cursor query() {
    return db.rawQuery("SELECT * FROM t ORDER BY _id", null);
  }

  @Test
  public void convertsByFieldTypeAndKeepsNullsAndMissingColumns() {
    List<Row> rows = mapper.map(query());
    Row full = rows.get(0);
    assertEquals("a", full.id);
    assertEquals(7, full.count);
    assertEquals(Long.valueOf(7), full.countAgain);
    assertEquals(2.5, full.score, 0);
    assertEquals(0.5f, full.ratio, 0);
    assertTrue(full.synced);
    assertEquals(new Date(1000), full.created);
    assertEquals("America/Sao_Paulo", full.timeZone.getID());
    assertEquals(Currency.getInstance("BRL"), full.currency);
    assertEquals("Rio", full.name);
    assertEquals("kept", full.notQueried);

    Row empty = rows.get(1);
    assertEquals(0, empty.count);
    assertNull(empty.countAgain);
    assertFalse(empty.synced);
    assertNull(empty.created);
    assertNull(empty.timeZone);
    assertNull(empty.currency);
    assertEquals("unset", empty.name);

    // A CSV row padded with empty strings, as the guide index is read, leaves the numbers alone.
    MatrixCursor csv = new MatrixCursor(new String[] { "_id", "count" });
    csv.addRow(new Object[] { "c", "" });
    assertEquals(0, mapper.mapSingle(csv).count);
  }

  @Test
  public void closesCursorsAndEndsIterators() throws Exception {
    Cursor cursor = query();
    mapper.map(cursor);
    assertTrue(cursor.isClosed());

    cursor = db.rawQuery("SELECT * FROM t WHERE _id = 'none'", null);
    assertNull(mapper.mapSingle(cursor));
    assertTrue(cursor.isClosed());

    cursor = query();
    CloseableIterator<Row> rows = mapper.iterator(cursor);
    assertEquals("a", rows.next().id);
    assertEquals("b", rows.next().id);
    assertFalse(rows.hasNext());
    assertTrue(cursor.isClosed());
    try {
      rows.next();
      fail();
    } catch (NoSuchElementException expected) {
    }

    cursor = query();
    mapper.iterator(cursor).close();
    assertTrue(cursor.isClosed());
  }
}
