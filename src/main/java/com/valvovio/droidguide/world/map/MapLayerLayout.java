/*
 * Positions child views at map coordinates: each child's layout params carry a latitude, a
 * longitude and a fractional anchor. On every layout pass the shared MapBounds converts the point
 * to view pixels, and the child is placed so that its anchor falls on that pixel. The bounds come
 * from the parent MapContainer when the view is attached. This layout listens to them, so a bounds
 * change or a size change requests a new layout. Children are measured with this view's own
 * measure specs.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view group where each child's position is determined by float (latitude, longintude) point. The children can specify where the anchor point is so they can be correctly
 * centered on the lat lon point.
 * 
 */
public class MapLayerLayout extends ViewGroup implements MapBounds.Listener {
  /**
   * anchorX and anchorY are fractions of the child's measured size; the default (0, 0) puts the
   * child's top-left corner on the point.
   */
  public static class LayoutParams extends ViewGroup.LayoutParams {
    public double latitude;
    public double longitude;
    public float anchorX = 0;
    public float anchorY = 0;

    /**
     * Filled by onLayout with the point's last viewport pixel; the getters truncate it to int.
     */
    public float[] cachedPosition = new float[2];

    public LayoutParams(int width, int height, double latitude, double longitude) {
      super(width, height);
      this.latitude = latitude;
      this.longitude = longitude;
    }

    public LayoutParams(int width, int height, double latitude, double longitude, float anchorX, float anchorY) {
      super(width, height);
      this.latitude = latitude;
      this.longitude = longitude;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
    }

    public int getCachedPositionX() {
      return (int) cachedPosition[0];
    }

    public int getCachedPositionY() {
      return (int) cachedPosition[1];
    }

  }

  protected MapBounds bounds;

  public MapLayerLayout(Context context) {
    super(context);
  }

  public MapLayerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MapLayerLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void onBoundsUpdated(MapBounds bounds) {
    requestLayout();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    requestLayout();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

        // Needs bounds, so children can be laid out only after onAttachedToWindow has run.
        // Example: anchorX 0.5 on a 40-pixel-wide child whose point lands at viewport x 100 gives
        // an offset of 20 and a left edge of 80.
        bounds.toViewport(layoutParams.latitude, layoutParams.longitude, layoutParams.cachedPosition);
        int anchorOffsetX = (int) (layoutParams.anchorX * child.getMeasuredWidth());
        int anchorOffsetY = (int) (layoutParams.anchorY * child.getMeasuredHeight());
        int x = layoutParams.getCachedPositionX() - anchorOffsetX;
        int y = layoutParams.getCachedPositionY() - anchorOffsetY;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The parent must be a MapContainer; its bounds are shared with sibling layers, and the
    // listener is removed again on detach.
    bounds = ((MapContainer) getParent()).getBounds();
    bounds.addListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    bounds.removeListener(this);
    super.onDetachedFromWindow();
  }
}
