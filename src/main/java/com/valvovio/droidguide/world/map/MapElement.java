/*
 * Builds an Android Path from integer data-space points while counting them and tracking the start
 * point, the last point and a bounding box. The constructor starts the path, lineTo adds points,
 * and closePath must run after the last point to set the polygon flag and the length estimate. The
 * getters return the internal Path and Rect, not copies.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

public class MapElement {
  private String label;
  private Path path;
  private Rect boundingBox;
  private MapFeature mapFeature;

  // data space estimation (not map or screen)
  private short pathLengthApproximation;
  private boolean pointsDeterminePolygon;
  private Point startPoint;
  private Point lastPoint;
  private short nrPoints;

  public MapElement(MapFeature mapFeature, String label, Point startPoint) {

    this.mapFeature = mapFeature;
    this.label = label;
    this.path = new Path();
    this.path.moveTo(startPoint.x, startPoint.y);
    ++this.nrPoints;
    // Copied, so the caller's Point can be reused and lineTo can change lastPoint without touching
    // startPoint.
    this.startPoint = new Point(startPoint);
    this.lastPoint = new Point(startPoint);
    this.boundingBox = new Rect(startPoint.x, startPoint.y, startPoint.x, startPoint.y);
  }

  public void lineTo(int x, int y) {
    this.path.lineTo(x, y);
    ++this.nrPoints;
    this.lastPoint.x = x;
    this.lastPoint.y = y;
    // The box starts as a single point, so each coordinate can only fall below the minimum or
    // above the maximum, never both.
    if (x < boundingBox.left) {
      boundingBox.left = x;
    } else if (x > this.boundingBox.right) {
      this.boundingBox.right = x;
    }
    if (y < this.boundingBox.top) {
      this.boundingBox.top = y;
    } else if (y > this.boundingBox.bottom) {
      this.boundingBox.bottom = y;
    }
  }

  public void closePath() {
    // Polygon only when at least three points are present and the last equals the first; a closed
    // square with 5 points qualifies.
    this.pointsDeterminePolygon = this.nrPoints >= 3 && this.startPoint.equals(this.lastPoint);
    // The bounding-box diagonal stands in for path length: a 30×40 box gives 50. The short cast
    // drops the fraction, and diagonals past 32767 wrap.
    double diagonalLength = Math.sqrt(Math.pow((double) this.boundingBox.right - (double) this.boundingBox.left, 2.0)
        + Math.pow((double) this.boundingBox.bottom - (double) this.boundingBox.top, 2.0));
    this.pathLengthApproximation = (short) diagonalLength;
  }

  public String getLabel() {
    return this.label;
  }

  public Path getPath() {
    return this.path;
  }

  public short getPathLength() {
    return this.pathLengthApproximation;
  }

  public MapFeature getMapFeature() {
    return this.mapFeature;
  }

  public boolean isPolygon() {
    return this.pointsDeterminePolygon;
  }

  public boolean shouldStroke() {
    // Open lines are always stroked; polygons only when the feature asks for it.
    return this.mapFeature.alwaysStroke || !this.pointsDeterminePolygon;
  }

  public Rect getBoundingRect() {
    return this.boundingBox;
  }

}
