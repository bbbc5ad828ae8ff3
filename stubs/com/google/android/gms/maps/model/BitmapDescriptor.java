// Stand-in for Google Maps' BitmapDescriptor (play-services-maps, served only for AndroidX):
// a marker's image, which the stand-in map draws as a dot of one colour.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int color;

    BitmapDescriptor(int color) {
        this.color = color;
    }
}
