/*
 * Draws each loaded place as a small anti-aliased dot over the map and redraws whenever the shared
 * map bounds change or a new collection is loaded. When attached to a window it takes its
 * MapBounds from its parent MapContainer and listens to them until it is detached. Each place's
 * latitude and longitude are projected to view pixels through those bounds before its dot is
 * drawn.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.location.Place;

import java.util.Collection;

/**
 * An overlay that displays all loaded places as dots.
 */
public class DottedPlacesLayer extends View implements MapBounds.Listener {
  private MapBounds bounds;
  private Collection<? extends Place> places;

  public DottedPlacesLayer(Context context) {
    super(context);
  }

  public DottedPlacesLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DottedPlacesLayer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onBoundsUpdated(MapBounds mapBounds) {
    invalidate();
  }

  public void loadPlaces(Collection<? extends Place> places) {
    this.places = places;
    invalidate();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The cast requires the direct parent to be a MapContainer; the listener added here is removed
    // in onDetachedFromWindow, so each attach adds it again.
    this.bounds = ((MapContainer) getParent()).getBounds();
    bounds.addListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    bounds.removeListener(this);
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Nothing is drawn until loadPlaces has been called with a non-null collection.
    if (places == null) {
      return;
    }

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    // The dot radius is two density-independent pixels, converted to pixels for this context.
    float radius = Units.dip(getContext(), 2);
    float[] transformedCoordinates = new float[2];
    for (Place p : places) {
      bounds.toViewport(p.getLatitude(), p.getLongitude(), transformedCoordinates);
      // Both colours share the same RGB value and differ only in the alpha byte, so
      // content-generated places are drawn partly translucent.
      paint.setColor(p.isContentGenerated() ? 0xa0c8d0d7 : 0xffc8d0d7);
      canvas.drawCircle(transformedCoordinates[0], transformedCoordinates[1], radius, paint);
    }
  }
}
