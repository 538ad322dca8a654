/*
 * Hosts the map layers and owns one MapBounds, turning scroll, fling, down and double-tap gestures
 * into pans, flings and zooms on it. Attaching and detaching the view start and stop the bounds'
 * animation task, and size changes reach the bounds before the center is clamped again. Saved
 * state wraps the FrameLayout state and the bounds' state in one Bundle. setTilesLayerLoader picks
 * a tile loader from the store's tile format and hands it to the child with id tilesLayer.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.facebook.android.R;
import com.valvovio.droidguide.world.LocationStore;

public class MapContainer extends FrameLayout {
  /**
   * Field initializers run after the FrameLayout constructor, so getContext() already returns this
   * view's context.
   */
  private final MapBounds bounds = new MapBounds(getContext());
  private final GestureDetector gestureDetector = createGestureDetector();

  public MapContainer(Context context) {
    super(context);
  }

  public MapContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MapContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private GestureDetector createGestureDetector() {
    GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        bounds.stopFling();
        // GestureDetector reports distance as old minus new position, so negating it makes the map
        // follow the finger.
        bounds.panByPixels(-distanceX, -distanceY);
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        bounds.animateFling(velocityX, velocityY);
        return true;
      }

      @Override
      public boolean onDown(MotionEvent e) {
        bounds.stopFling();
        // Returning false lets dispatchTouchEvent pass the down event on to the children.
        return false;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        bounds.zoomInAt(e.getX(), e.getY());
        return true;
      }
    };
    return new GestureDetector(getContext(), listener);
  }

  public MapBounds getBounds() {
    return bounds;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    bounds.startAnimationTask();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    bounds.stopAnimationTask();
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Bundle result = new Bundle();
    result.putParcelable("super", super.onSaveInstanceState());
    result.putBundle("bounds", bounds.getInstanceState());
    return result;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (state != null && state instanceof Bundle) {
      Bundle stateBundle = (Bundle) state;
      super.onRestoreInstanceState(stateBundle.getParcelable("super"));
      bounds.restoreInstanceState(stateBundle.getBundle("bounds"));
    } else {
      super.onRestoreInstanceState(state);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // When the detector consumes a move, children receive it as a cancel so their own gestures
    // stop; other consumed events are not forwarded. Always returning true keeps the rest of the
    // gesture coming to this view.
    if (gestureDetector.onTouchEvent(event)) {
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        event.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(event);
      }
    } else {
      super.dispatchTouchEvent(event);
    }
    return true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    bounds.onSizeChanged(w, h);
    // Clamps the current center again using the new viewport size.
    bounds.gotoLocation(bounds.getCenterLat(), bounds.getCenterLng());
  }

  public TileLoader setTilesLayerLoader(LocationStore locationStore) {
    TileLoader tileLoader = getTileLoaderForLocation(locationStore);
    // Expects a TilesLayer child with this id; the cast fails for any other view type.
    TilesLayer mapView = (TilesLayer) findViewById(R.id.tilesLayer);
    mapView.setTileLoader(tileLoader);
    return tileLoader;
  }

  /**
   * A null or unrecognized format falls back to JPEG tiles.
   */
  private static TileLoader getTileLoaderForLocation(LocationStore locationStore) {
    String tilesFormat = locationStore.getTilesFormat();
    if (tilesFormat != null) {
      if ("vector".equals(tilesFormat)) {
        return new VectorTileLoader(locationStore);
      }
      if ("vector_txt".equals(tilesFormat)) {
        return new TextVectorTileLoader(locationStore);
      }
    }
    return new JpegTileLoader(locationStore);
  }
}
