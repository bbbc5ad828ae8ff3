// Stand-in for Google Maps' Marker (play-services-maps, served only for AndroidX): a marker that
// GoogleMap keeps and draws as a dot in its icon's colour; remove() takes it off the map. The
// stand-in shows no info window.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private final View view;

    // Made by GoogleMap, which keeps it in owner and draws it on view.
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.options = options;
        this.owner = owner;
        this.view = view;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    public void showInfoWindow() {
    }

    public void draw(Canvas canvas, float x, float y, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.icon != null ? options.icon.color : BitmapDescriptorFactory.defaultMarker(0f).color);
        canvas.drawCircle(x, y, 8 * view.getResources().getDisplayMetrics().density, paint);
    }
}
