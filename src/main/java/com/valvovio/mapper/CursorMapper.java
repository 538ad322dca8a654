/*
 * Builds, once per class, a list of the class's @Column fields and its no-argument constructor.
 * For each cursor it resolves those fields to column indexes, then fills one new object per row.
 * map, mapInto, mapSingle and iterator differ only in where rows go and when the cursor is closed:
 * the first three read everything and close in a finally block, while the iterator reads lazily.
 * setField chooses the conversion for each value as it is read, so an unsupported field type fails
 * at the first non-null value rather than when the mapper is created.
 */
package com.valvovio.mapper;

import android.database.Cursor;

import com.valvovio.droidguide.util.CloseableIterator;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Turns cursor rows into objects of one class, filling its @Column fields (inherited ones too) by
 * the field's Java type. Columns that a query doesn't return leave their fields alone, and so do
 * NULLs and the empty strings that a CSV row is padded with. Every method closes the cursor it is
 * given; an iterator closes it when it runs out or on close().
 */
public class CursorMapper<T> {
  private final Constructor<T> constructor;
  private final List<Field> fields = Lists.newArrayList();

  /**
   * The reflection setup runs on each create call, so a caller that maps the same class often can
   * keep and reuse the mapper.
   */
  private CursorMapper(Class<T> type) {
    try {
      constructor = type.getDeclaredConstructor();
      // setAccessible lets a private constructor serve as well.
      constructor.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(type + " has no constructor without arguments.", e);
    }
    // Walks from the class up to Object, so subclass fields come first and a superclass's @Column
    // fields are found too.
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.isAnnotationPresent(Column.class)) {
          field.setAccessible(true);
          fields.add(field);
        }
      }
    }
  }

  public static <T> CursorMapper<T> create(Class<T> type) {
    return new CursorMapper<T>(type);
  }

  public List<T> map(Cursor cursor) {
    List<T> result = Lists.newArrayList();
    mapInto(cursor, result);
    return result;
  }

  /**
   * The first row, or null when there is none.
   */
  @Nullable
  public T mapSingle(Cursor cursor) {
    try {
      // An empty cursor gives null; otherwise only the first row is read and the rest are ignored.
      return cursor.moveToFirst() ? mapRow(cursor, columnIndexes(cursor)) : null;
    } finally {
      cursor.close();
    }
  }

  /**
   * Adds to whatever the collection already holds; a Set merges rows by the set's own equality.
   */
  public void mapInto(Cursor cursor, Collection<? super T> result) {
    try {
      int[] columns = columnIndexes(cursor);
      for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
        result.add(mapRow(cursor, columns));
      }
    } finally {
      cursor.close();
    }
  }

  public CloseableIterator<T> iterator(final Cursor cursor) {
    // Column indexes are resolved before the first move, once for the whole iteration.
    final int[] columns = columnIndexes(cursor);
    return new CloseableIterator<T>() {
      // Positions the cursor at once, so hasNext is correct before next is ever called.
      private boolean more = cursor.moveToFirst();

      public boolean hasNext() {
        return more;
      }

      public T next() {
        if (!more) {
          throw new NoSuchElementException();
        }
        T row = mapRow(cursor, columns);
        more = cursor.moveToNext();
        if (!more) {
          // Callers that read to the end don't close, so the cursor goes as soon as it runs out.
          cursor.close();
        }
        return row;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }

      public void close() {
        // Marking the iterator done makes later next calls throw instead of reading a closed
        // cursor.
        more = false;
        cursor.close();
      }
    };
  }

  /**
   * The cursor's index of each field's column, -1 where the query doesn't return it.
   */
  private int[] columnIndexes(Cursor cursor) {
    int[] columns = new int[fields.size()];
    for (int i = 0; i < columns.length; i++) {
      // A column the query lacks gives -1 here, and mapRow then leaves that field as the
      // constructor set it.
      columns[i] = cursor.getColumnIndex(fields.get(i).getAnnotation(Column.class).value());
    }
    return columns;
  }

  private T mapRow(Cursor cursor, int[] columns) {
    try {
      T row = constructor.newInstance();
      for (int i = 0; i < columns.length; i++) {
        int column = columns[i];
        // SQL NULL also leaves the field as the constructor set it, for example null for Integer
        // and 0 for int.
        if (column >= 0 && !cursor.isNull(column)) {
          setField(row, fields.get(i), cursor, column);
        }
      }
      return row;
    } catch (ReflectiveOperationException e) {
      // Constructor or field access failures come out unchecked, wrapping the reflection cause.
      throw new IllegalStateException(e);
    }
  }

  private static void setField(Object row, Field field, Cursor cursor, int column)
      throws IllegalAccessException {
    Class<?> type = field.getType();
    // String fields take the value as it is, empty strings included; only fields of other types
    // skip the empty string below.
    if (type == String.class) {
      field.set(row, cursor.getString(column));
      return;
    }
    // A padded CSV cell thus leaves a number, date or other field at its default rather than being
    // converted.
    if (cursor.getType(column) == Cursor.FIELD_TYPE_STRING && cursor.getString(column).isEmpty()) {
      return;
    }
    if (type == int.class || type == Integer.class) {
      field.set(row, cursor.getInt(column));
    } else if (type == long.class || type == Long.class) {
      field.set(row, cursor.getLong(column));
    } else if (type == float.class || type == Float.class) {
      field.set(row, cursor.getFloat(column));
    } else if (type == double.class || type == Double.class) {
      field.set(row, cursor.getDouble(column));
    } else if (type == boolean.class || type == Boolean.class) {
      // Any non-zero integer is true, so 1 and -1 both map to true.
      field.set(row, cursor.getInt(column) != 0);
    } else if (type == Date.class) {
      // The column is read as milliseconds since the epoch.
      field.set(row, new Date(cursor.getLong(column)));
    } else if (type == TimeZone.class) {
      // TimeZone.getTimeZone falls back to GMT for an id it doesn't know, so a bad id gives GMT
      // rather than an error.
      field.set(row, TimeZone.getTimeZone(cursor.getString(column)));
    } else if (type == Currency.class) {
      // Currency.getInstance throws IllegalArgumentException for an unknown code, which escapes
      // mapRow unwrapped.
      field.set(row, Currency.getInstance(cursor.getString(column)));
    } else {
      // Thrown for the first row that has a non-null value for this field.
      throw new IllegalArgumentException("No conversion for column field " + field);
    }
  }
}
