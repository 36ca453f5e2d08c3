/*
 * Stand-in for the Google Maps API of Play services: no build of it for the support library is
 * served, and a real map needs the Play services host. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: a surface in Web Mercator with a 256-pixel world at zoom 0 around the camera's
 * centre. A tap becomes the LatLng under it; markers and circles are drawn on the surface.
 */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final double EARTH_RADIUS_METERS = 6378137;

    private final Surface surface;
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private OnMapClickListener onMapClickListener;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();

    GoogleMap(Context context) {
        surface = new Surface(context);
    }

    View getView() {
        return surface;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Moves the camera at once; the duration is not animated. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        target = update.target;
        zoom = update.zoom;
        surface.invalidate();
        // onFinish runs before animateCamera returns here, while the Maps API calls it only when
        // the animation completes.
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void clear() {
        markers.clear();
        circles.clear();
        surface.invalidate();
    }

    /**
     * Returns nothing here, whereas the Maps API's addMarker returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        surface.invalidate();
    }

    /**
     * Returns nothing here, whereas the Maps API's addCircle returns the added Circle.
     */
    public void addCircle(CircleOptions options) {
        circles.add(options);
        surface.invalidate();
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude + 180) / 360 * worldSize();
    }

    private double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private float screenX(LatLng latLng) {
        return (float) (worldX(latLng) - worldX(target) + surface.getWidth() / 2.0);
    }

    private float screenY(LatLng latLng) {
        return (float) (worldY(latLng) - worldY(target) + surface.getHeight() / 2.0);
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(target) + x - surface.getWidth() / 2.0;
        double wy = worldY(target) + y - surface.getHeight() / 2.0;
        double longitude = wx / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(latitude, longitude);
    }

    private class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Here any ACTION_UP counts as a tap, even one that ends a drag, and the surface never
            // pans or zooms. The Maps API's map handles these gestures and reports only real taps
            // as clicks.
            if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null) {
                onMapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(232, 228, 216));
            for (CircleOptions circle : circles) {
                double metersPerPixel = 2 * Math.PI * EARTH_RADIUS_METERS
                        * Math.cos(Math.toRadians(circle.getCenter().latitude)) / worldSize();
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(screenX(circle.getCenter()), screenY(circle.getCenter()),
                        (float) (circle.getRadius() / metersPerPixel), paint);
            }
            float density = getResources().getDisplayMetrics().density;
            for (MarkerOptions marker : markers) {
                paint.setColor(Color.rgb(229, 57, 53));
                canvas.drawCircle(screenX(marker.getPosition()), screenY(marker.getPosition()), 8 * density, paint);
                if (marker.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(14 * density);
                    canvas.drawText(marker.getTitle(), screenX(marker.getPosition()) + 10 * density,
                            screenY(marker.getPosition()), paint);
                }
            }
        }
    }
}
