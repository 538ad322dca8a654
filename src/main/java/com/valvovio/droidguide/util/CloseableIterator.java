package com.valvovio.droidguide.util;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Iterator that also supports closing of resources used.
 */
public interface CloseableIterator<E> extends Closeable, Iterator<E> {
}
