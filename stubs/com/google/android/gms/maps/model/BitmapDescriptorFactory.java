// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps, served only for
// AndroidX): a marker's image as a dot's colour: the hue's for a default marker, blue for a
// member's bitmap or a resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapDescriptorFactory {
    public static final float HUE_MAGENTA = 300f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0xff1e88e5);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(0xff1e88e5);
    }
}
