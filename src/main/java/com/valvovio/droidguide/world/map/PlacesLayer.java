/*
 * Shows place markers on the map and hides those that would overlap. loadPlaces wraps each place
 * in a Marker and flags the set for sorting, and a zoom change that has settled flags it too.
 * After each layout pass, sortVisibleMarkers starts a VisibleMarkerSortingTask. That task works
 * out each marker's pixel rectangle off the UI thread and picks markers that do not overlap. Back
 * on the UI thread, the result sets visibility, creates marker views lazily and stacks them. One
 * marker at a time can hold focus, which expands its label and keeps it topmost.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.world.Icons;
import com.valvovio.droidguide.world.LocationStoreProvider;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.location.Place;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacesLayer extends MapLayerLayout {
  /**
   * The anchor is the bottom centre, so the callout arrow drawn at the bottom middle of each view
   * points at the place.
   */
  static final float ANCHOR_X = 0.5f;
  static final float ANCHOR_Y = 1.0f;

  private static final float TEXT_SIZE = 22f;

  private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
  private Marker focusMarker;
  private int markerPadding;
  private int markerMargin;
  private int markerHeight;
  private int markerWidth;
  private VisibleMarkerSortingTask visibleMarkersSorter;
  private ClickListener clickListener;
  private boolean markersNeedSorting = false;
  private boolean expandLabels;
  private double previousZoom;
  private final static Paint textPaint = new Paint();

  private int iconId = 0;
  /**
   * The number of markers that may still be shown although they overlap others: 0 until
   * setExpandLabels is called, then 3 for collapsed labels and 0 for expanded ones.
   */
  private int maxExtraOverlappingMarkersCount = 0;

  public interface ClickListener {
    void onClick(Place place);
  }

  public PlacesLayer(Context context) {
    super(context);
    initialize();
  }

  public PlacesLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public PlacesLayer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  public void setExpandLabels(boolean expandLabels) {
    this.expandLabels = expandLabels;
    maxExtraOverlappingMarkersCount = expandLabels ? 0 : 3;
  }

  private void initialize() {
    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, getContext().getResources().getDisplayMetrics());
    textPaint.setTextSize(textSize);
    markerPadding = Units.dip(getContext(), 2f);
    markerMargin = Units.dip(getContext(), 10);
    markerWidth = markerPadding + Icons.iconSize(getContext());
    // The marker size used for overlap tests comes from the icon size and the flyout background
    // height plus padding, not from measured views, so it is known before any view exists.
    markerHeight = markerPadding + getResources().getDrawable(R.drawable.bg_flyout).getIntrinsicHeight();

    // A tap on this layer outside any marker drops the current focus.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        clearFocusMarker();
      }
    });
  }

  protected void setFocus(Marker marker) {
    clearFocusMarker(); // in case there is another one

    focusMarker = marker;
    focusMarker.expand();
  }

  protected void clearFocusMarker() {
    if (this.focusMarker != null) {
      this.focusMarker.collapse();
      this.focusMarker = null;
    }
  }

  public void setFocus(Place focus) {
    for (Marker marker : markers) {
      // Compares by identity, so the Place must be the same object that was loaded.
      if (marker.place == focus) {
        setFocus(marker);
        break;
      }
    }
  }

  public void sortVisibleMarkers() {
    // Runs only when something changed; the flag is cleared first so that layout passes with no
    // change start no new task.
    if (!markers.isEmpty() && markersNeedSorting) {
      markersNeedSorting = false;

      // the task sets up visibility, so we must cancel the prev task if still alive
      if (visibleMarkersSorter != null) {
        visibleMarkersSorter.cancel(false);
      }
      // With shrink false, every loaded marker is a candidate, not only those currently shown.
      visibleMarkersSorter = new VisibleMarkerSortingTask(false);
      visibleMarkersSorter.execute(markers);
    }
  }

  @Override
  public void onBoundsUpdated(MapBounds bounds) {
    super.onBoundsUpdated(bounds);
    // While the map animates, only a relayout is requested. Sorting is flagged once the bounds
    // settle at a zoom that differs from the last settled one, so panning alone keeps the current
    // selection.
    if (!bounds.isAnimating()) {
      markersNeedSorting = markersNeedSorting || previousZoom != bounds.getZoom();
      previousZoom = bounds.getZoom();
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Sorting follows layout so that relayout sees the current bounds and this view's width.
    sortVisibleMarkers();
  }

  public void loadPlaces(Collection<? extends Place> places) {
    List<Marker> moreMarkers = new ArrayList<Marker>(places.size());
    for (Place place : places) {
      // Keep focused item
      if (focusMarker != null && place.equals(focusMarker.place)) {
        // Skipping the focused place avoids a second marker for it; this check uses equals, unlike
        // setFocus(Place).
        continue;
      }

      Marker marker = createMarker(place);
      moreMarkers.add(marker);
    }
    markers.addAll(moreMarkers);
    markersNeedSorting = true;
  }

  public void loadPlace(Place place) {
    Marker marker = createMarker(place);
    // Unlike loadPlaces, this does not flag sorting, so the new marker stays hidden until another
    // change triggers a sort.
    markers.add(marker);
  }

  private Marker createMarker(Place place) {
    Marker marker = new PlacesLayer.Marker(place);
    if (expandLabels) {
      marker.expand();
    }
    return marker;
  }

  /**
   * Takes the marker list as its only argument and returns the set to show, or null when
   * cancelled.
   */
  class VisibleMarkerSortingTask extends AsyncTask<List<Marker>, Void, Set<Marker>> {
    private final boolean shrink;

    public VisibleMarkerSortingTask(boolean shrink) {
      this.shrink = shrink;
    }

    @Override
    protected Set<Marker> doInBackground(List<Marker>... markerLists) {
      Set<Marker> visibleMarkers;
      try {
        List<Marker> allMarkers = markerLists[0];
        // With shrink set, markers not currently shown are removed from a copy of the list, which
        // leaves the shared list intact.
        if (shrink) {
          allMarkers = new ArrayList<Marker>(allMarkers);
          for (Iterator<Marker> iterator = allMarkers.iterator(); iterator.hasNext(); ) {
            Marker marker = iterator.next();
            if (!marker.isVisible()) {
              iterator.remove();
            }
          }
        }
        visibleMarkers = new HashSet<Marker>();
        // The focused marker is added first, so every other marker yields to it.
        if (PlacesLayer.this.focusMarker != null) {
          visibleMarkers.add(PlacesLayer.this.focusMarker);
        }
        int extra = maxExtraOverlappingMarkersCount;
        // A greedy pass in list order shows a marker with a non-empty rect if it overlaps no
        // chosen marker or if overlap credits remain. Example with extra 0: A is shown, B
        // overlapping A is hidden, and C clear of A is shown. With extra 3, B would be shown and
        // extra would drop to 2.
        for (Marker marker : allMarkers) {
          // Checked for each marker so that a replaced task stops early; returning null makes
          // onPostExecute change nothing.
          if (isCancelled()) {
            return null;
          }
          marker.relayout();
          // An empty rect means relayout had no bounds to place the marker, so it stays hidden.
          if (!marker.getRect().isEmpty()) {
            boolean intersects = false;
            for (Marker visibleMarker : visibleMarkers) {
              if (!visibleMarker.getRect().isEmpty() && Rect.intersects(marker.getRect(), visibleMarker.getRect())) {
                intersects = true;
                break;
              }
            }
            boolean visible = false;
            if (!intersects) {
              visible = true;
            } else if (extra > 0) {
              extra--;
              visible = true;
            }
            if (visible) {
              visibleMarkers.add(marker);
            }
          }
        }
      } catch (IllegalStateException e) {
        Log.w("Valvovio", e);
        visibleMarkers = Collections.emptySet();
      }
      return visibleMarkers;
    }

    @Override
    protected void onPostExecute(Set<Marker> visibleMarkers) {
      // This implies that it wasn't cancelled (which sets result to null)
      if (visibleMarkers != null) {
        // Runs on the UI thread, so views can be created and shown here.
        for (Marker marker : markers) {
          marker.setVisible(visibleMarkers.contains(marker));
        }
        // brings labels to front in inverse order: LIFO
        for (Marker marker : Lists.reverse(markers)) {
          if (marker.isVisible()) {
            // Iterating in reverse raises the first-listed markers last, so markers picked earlier
            // in the greedy pass end up on top.
            marker.view.bringToFront();
          }
        }
        // but focused is always topmost
        if (focusMarker != null && focusMarker.view != null) {
          focusMarker.view.bringToFront();
        }
      }
    }
  }

  public class MarkerView extends TextView {
    private Place place;
    private Drawable calloutDrawable;

    public MarkerView(Context context, Place place) {
      super(context);
      this.place = place;
      this.calloutDrawable = getResources().getDrawable(R.drawable.bottom_arrow);

      setPadding(markerPadding, markerPadding, markerPadding, markerPadding);
      setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
      setGravity(Gravity.CENTER_VERTICAL);
      setTextColor(Color.WHITE);
      setCompoundDrawablesWithIntrinsicBounds(getIcon(), 0, 0, 0);
      setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_flyout));
    }

    private int getIcon() {
      int icon = 0;
      try {
        // A non-zero iconId from setIcon overrides each place's own icon, and otherwise the
        // context must supply the location store. An IllegalStateException leaves 0, which sets no
        // drawable.
        icon = iconId != 0 ? iconId : place.getIcon(((LocationStoreProvider) getContext()).getLocationStore());
      } catch (IllegalStateException e) {
      }
      return icon;
    }

    public void expand() {
      if (getBackground() == getResources().getDrawable(R.drawable.bg_flyout)) {
        setBackgroundDrawable(getBackground().mutate());
      }
      // Expanding shows the place name beside the icon and raises the view above its siblings.
      bringToFront();
      setText(place.getName());
      requestLayout();
    }

    public void collapse() {
      // Collapsing clears the label so only the icon remains.
      setText("");
      setCompoundDrawablePadding(0);
      setCompoundDrawablesWithIntrinsicBounds(getIcon(), 0, 0, 0);
      requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      int w = calloutDrawable.getIntrinsicWidth();
      // Centres the arrow horizontally, 2 dip above the bottom edge; a 100-pixel-wide view with a
      // 20-pixel arrow gives x 40.
      int x = (getWidth() / 2) - (w / 2);
      int y = getHeight() - calloutDrawable.getIntrinsicHeight() - Units.dip(getContext(), 2);
      calloutDrawable.setBounds(x, y, x + w, y + calloutDrawable.getIntrinsicHeight());
      calloutDrawable.draw(canvas);
    }
  }

  class Marker {
    private MarkerView view;
    private boolean visible = false;
    /**
     * The overlap rectangle in viewport pixels, rewritten by relayout on the sorting thread and
     * empty until bounds exist.
     */
    private final Rect rect = new Rect();
    private final float[] position = new float[2];
    /**
     * Remembers expansion so that a view created later by setVisible starts out expanded.
     */
    private boolean expanded = false;
    private Place place;

    public Marker(Place place) {
      this.place = place;
    }

    public boolean isVisible() {
      return visible;
    }

    public Rect getRect() {
      return rect;
    }

    /**
     * The box starts at the point, is shifted by the anchor so the point lands at its bottom
     * centre, then grows by markerMargin on every side. Example: point (100, 200), width 40,
     * height 30 and margin 10 turn (100,200,140,230) into (80,170,120,200), then into
     * (70,160,130,210).
     */
    public void relayout() {
      if (bounds != null) {
        bounds.toViewport(place.getLatitude(), place.getLongitude(), position);

        final int x = (int) position[0];
        final int y = (int) position[1];

        int width = markerWidth;
        // Expanded labels widen the box by the text width, capped at this layer's width once that
        // width is known.
        if (expandLabels) {
          width += textPaint.measureText(place.getName());
          int viewWidth = PlacesLayer.this.getWidth();
          if (width > viewWidth && viewWidth > 0) {
            width = viewWidth;
          }
        }
        rect.set(x, y, x + width, y + markerHeight);
        rect.offset((int) (-1 * ANCHOR_X * width), (int) (-1 * ANCHOR_Y * markerHeight));
        rect.inset(-markerMargin, -markerMargin);
      }
    }

    public void setVisible(boolean visible) {
      this.visible = visible;
      // The view is created the first time the marker becomes visible and reused afterwards; a
      // hidden marker keeps its view as INVISIBLE.
      if (view == null && visible) {
        view = new MarkerView(getContext(), place);
        view.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // The first tap on a collapsed marker focuses it. A tap on the focused marker, or any
            // tap while labels are expanded, reports the place to the ClickListener.
            if (expandLabels || focusMarker == Marker.this) {
              clickListener.onClick(place);
            } else {
              setFocus(Marker.this);
            }
          }
        });
        if (expanded) {
          view.expand();
        }
        addView(view, new MapLayerLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, place
                .getLatitude(), place.getLongitude(), ANCHOR_X, ANCHOR_Y));
      }
      if (view != null) {
        view.setVisibility(visible ? VISIBLE : INVISIBLE);
      }
    }

    public void expand() {
      expanded = true;
      if (view != null) {
        view.expand();
      }
    }

    public void collapse() {
      // While all labels are expanded, collapse does nothing, so labels stay open when focus
      // moves.
      if (!expandLabels) {
        expanded = false;
        if (view != null) {
          view.collapse();
        }
      }
    }
  }

  public void setClickListener(ClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setIcon(int iconId) {
    this.iconId = iconId;
  }
}
