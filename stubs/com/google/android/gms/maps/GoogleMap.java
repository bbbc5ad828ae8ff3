// Stand-in for Google Maps' GoogleMap (play-services-maps, served only for AndroidX): keeps the
// markers and circles added to it and draws them on a plain view (no tiles): a dot per marker and
// a ring per circle, placed around the camera's target with the degrees scaled by the zoom.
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
    final View view;
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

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

    // The stand-in draws no location layer.
    public void setMyLocationEnabled(boolean enabled) {
    }

    // Pixels per degree: the world's 360 degrees are 256 dp wide at zoom 0.
    private float scale() {
        return 256 * view.getResources().getDisplayMetrics().density * (float) Math.pow(2, zoom) / 360;
    }

    private float screenX(LatLng p) {
        return view.getWidth() / 2f + (float) (p.longitude - target.longitude) * scale();
    }

    private float screenY(LatLng p) {
        return view.getHeight() / 2f - (float) (p.latitude - target.latitude) * scale();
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
                // 111,320 m to a degree of latitude.
                c.draw(canvas, screenX(c.getCenter()), screenY(c.getCenter()), scale() / 111320f, paint);
            }
            for (Marker m : markers) {
                m.draw(canvas, screenX(m.getPosition()), screenY(m.getPosition()), paint);
            }
        }
    }
}
