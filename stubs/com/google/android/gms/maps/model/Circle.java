// Stand-in for Google Maps' Circle (play-services-maps, served only for AndroidX): a circle that
// GoogleMap keeps and draws as a ring in its stroke colour; remove() takes it off the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> owner;
    private final View view;

    // Made by GoogleMap, which keeps it in owner and draws it on view.
    public Circle(CircleOptions options, List<Circle> owner, View view) {
        this.options = options;
        this.owner = owner;
        this.view = view;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    // metersToPixels: the map's scale.
    public void draw(Canvas canvas, float cx, float cy, float metersToPixels, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.strokeWidth);
        paint.setColor(options.strokeColor);
        canvas.drawCircle(cx, cy, (float) (options.radius * metersToPixels), paint);
    }
}
