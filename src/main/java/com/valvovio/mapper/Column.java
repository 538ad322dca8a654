/*
 * Annotation that names, on a field, the cursor column CursorMapper copies into it; runtime
 * retention is what lets the mapper find it by reflection.
 */
package com.valvovio.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that CursorMapper fills from the cursor column of this name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
  /**
   * Passed to Cursor.getColumnIndex, so it must match the column name exactly as the query returns
   * it.
   */
  String value();
}
