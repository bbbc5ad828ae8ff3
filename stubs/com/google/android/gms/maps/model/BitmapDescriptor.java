// Stand-in for Google Maps' BitmapDescriptor (play-services-maps, served only for AndroidX):
// a marker's image, drawn on the map stand-in's view with its bottom centre on the point.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptor {
    private final float hue;
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(float hue, Bitmap bitmap, int resourceId) {
        this.hue = hue;
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    // Draws at (x, y) and returns the drawn height, so that an info window can sit above it.
    float draw(Canvas canvas, float x, float y, Resources res, Paint paint) {
        if (bitmap == null && resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(res, resourceId);
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), null);
            return bitmap.getHeight();
        }
        float r = 8 * res.getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        canvas.drawCircle(x, y - r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 4);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, y - r, r, paint);
        return 2 * r;
    }
}
