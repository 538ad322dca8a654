package com.valvovio.droidguide.world.map;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;

public class PhasedBitmap {
  private final Bitmap bitmap;

  private int phase;

  /**
   * The bitmap must be non-null. The phase starts at 0.
   */
  PhasedBitmap(Bitmap bitmap) {
    Preconditions.checkNotNull(bitmap);
    this.bitmap = bitmap;
    phase = 0;
  }

  /**
   * Waits for a draw into the bitmap, which holds this object's lock, to end.
   */
  public synchronized void recycle() {
    bitmap.recycle();
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public int getPhase() {
    return phase;
  }

  public void setPhase(int nextPhase) {
    this.phase = nextPhase;
  }
}
