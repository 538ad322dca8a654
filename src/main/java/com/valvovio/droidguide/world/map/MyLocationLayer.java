/*
 * Draws the user's position as a translucent circle whose radius follows the fix accuracy, plus a
 * heading ray taken from the orientation sensor. The view stays GONE until locationUpdated
 * delivers the first fix, which makes it visible and starts sensor updates; later fixes only
 * replace the location and redraw. Map bounds from the parent MapContainer convert the fix to view
 * pixels on every draw, and a bounds change just invalidates. Sensor updates stop on detach and
 * resume on reattach if a fix exists.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.valvovio.droidguide.LocationRequester;
import com.valvovio.droidguide.world.Units;

/** Shows a circle for where the user is. */
public class MyLocationLayer extends View implements LocationRequester.Listener, MapBounds.Listener {
  private MapBounds bounds;
  private Location gpsLocation;
  private final Paint fillPaint = new Paint();
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  protected final WindowManager windowManager;
  protected final Display display;
  private final SensorManager sensorManager;
  private final SensorEventListener sensorListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      // Adds the display rotation to the sensor's first value so the ray follows the screen;
      // ROTATION_0 leaves the value unchanged. The sum can pass 360: 300 plus 90 gives 390, which
      // canvas.rotate draws the same as 30.
      int orientation = display.getOrientation();
      angle = event.values[0];
      switch (orientation) {
        case Surface.ROTATION_90:
          angle += 90;
          break;
        case Surface.ROTATION_180:
          angle += 180;
          break;
        case Surface.ROTATION_270:
          angle += 270;
          break;
      }
      invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  };


  /**
   * Float.MIN_VALUE means no sensor reading has arrived yet, and onDraw skips the ray while it
   * holds.
   */
  protected float angle = Float.MIN_VALUE;
  private final static int FILL_COLOR = 0x22aa11aa;
  private final static int STROKE_COLOR = 0xddaa11aa;

  public MyLocationLayer(Context context) {
    this(context, null);
  }

  public MyLocationLayer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MyLocationLayer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    fillPaint.setColor(FILL_COLOR);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(STROKE_COLOR);
    strokePaint.setStrokeWidth(Units.dip(context, 1.3f));
    rayPaint.setStrokeWidth(Units.dip(context, 2));
    rayPaint.setColor(STROKE_COLOR);
    // Hidden until the first location fix arrives.
    setVisibility(View.GONE);
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    display = windowManager.getDefaultDisplay();
  }

  public void locationUpdated(Location location) {
    // Only the first fix registers the sensor listener, so later fixes do not register it again.
    if (gpsLocation == null) {
      setVisibility(View.VISIBLE);
      Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      sensorManager.registerListener(sensorListener, orientationSensor,
          SensorManager.SENSOR_DELAY_UI);
    }
    gpsLocation = location;
    invalidate();
  }

  @Override
  public void onBoundsUpdated(MapBounds bounds) {
    invalidate();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    bounds = ((MapContainer) getParent()).getBounds();
    bounds.addListener(this);
    onBoundsUpdated(bounds);
    // After a reattach, the heading of a fix that came before the detach is followed again.
    if (gpsLocation != null) {
      Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      sensorManager.registerListener(sensorListener, orientationSensor,
          SensorManager.SENSOR_DELAY_UI);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops the sensor updates started by the first location fix or a reattach.
    sensorManager.unregisterListener(sensorListener);
    bounds.removeListener(this);
  }

  private int getLocationAccuracyInPixels(float accuracyMeters) {
    float accuracyPixels = (float) bounds.pixelsForMeters(accuracyMeters);
    // Clamps the radius to 10 through 240 pixels, so an accuracy of 3 pixels draws at 10 and one
    // of 500 pixels draws at 240.
    return accuracyPixels < 10 ? 10 : accuracyPixels > 240 ? 240 : (int) accuracyPixels;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (gpsLocation != null) {
      final float[] pos = new float[2];
      bounds.toViewport(gpsLocation, pos);
      // After the translate, the circle and the ray are drawn around the origin, and the rotate
      // turns only the ray by the heading in degrees.
      canvas.translate(pos[0], pos[1]);
      int radius = getLocationAccuracyInPixels(gpsLocation.getAccuracy());
      canvas.drawCircle(0, 0, radius, fillPaint);
      canvas.drawCircle(0, 0, radius, strokePaint);
      if (angle != Float.MIN_VALUE) {
        canvas.rotate(angle);
        // A thin closed wedge runs from just below the centre up to the circle's edge at -radius
        // on the y axis, so before rotation it points up the screen.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(2, 2);
        path.lineTo(0, -radius);
        path.lineTo(-2, 2);
        path.lineTo(0, 0);
        canvas.drawPath(path, rayPaint);
      }
    }
  }
}
