// Stand-in for Google Maps' Marker (play-services-maps, served only for AndroidX): a marker that
// GoogleMap keeps and draws; remove() takes it off the map, showInfoWindow() shows its title and
// snippet above it (one info window at a time).
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private final View view;
    private boolean infoWindowShown;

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
        for (Marker m : owner) {
            m.infoWindowShown = false;
        }
        infoWindowShown = true;
        view.postInvalidate();
    }

    public void draw(Canvas canvas, float x, float y, Paint paint) {
        BitmapDescriptor icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(0f);
        float top = y - icon.draw(canvas, x, y, view.getResources(), paint);
        if (!infoWindowShown || (options.title == null && options.snippet == null)) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        float pad = 6 * density;
        paint.setTextSize(14 * density);
        String title = options.title != null ? options.title : "";
        String snippet = options.snippet != null ? options.snippet : "";
        float lineHeight = paint.getFontSpacing();
        float w = Math.max(paint.measureText(title), paint.measureText(snippet)) + 2 * pad;
        float h = (snippet.isEmpty() ? 1 : 2) * lineHeight + 2 * pad;
        float left = x - w / 2, bottom = top - pad;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, bottom - h, left + w, bottom, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(title, left + pad, bottom - h + pad - paint.ascent(), paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(snippet, left + pad, bottom - h + pad + lineHeight - paint.ascent(), paint);
    }
}
