// Stand-in for Google Maps' GoogleMap (play-services-maps, served only for AndroidX): keeps the
// markers and circles added to it and draws them on a plain view (no tiles), in Web Mercator
// around the camera's target at the camera's zoom.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    private static final double EARTH_RADIUS = 6378137.0;

    final View view;
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, view);
        circles.add(circle);
        view.postInvalidate();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.postInvalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // Width of the whole world in pixels at the current zoom (256 dp at zoom 0).
    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private float screenX(LatLng p) {
        return (float) (view.getWidth() / 2.0 + (mercatorX(p.longitude) - mercatorX(target.longitude)) * worldSize());
    }

    private float screenY(LatLng p) {
        return (float) (view.getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(target.latitude)) * worldSize());
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xffe8e4d8);
            for (Circle c : circles) {
                LatLng center = c.getCenter();
                double metersToPixels = worldSize() / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(center.latitude)));
                c.draw(canvas, screenX(center), screenY(center), (float) metersToPixels, paint);
            }
            for (Marker m : markers) {
                m.draw(canvas, screenX(m.getPosition()), screenY(m.getPosition()), paint);
            }
        }
    }
}
