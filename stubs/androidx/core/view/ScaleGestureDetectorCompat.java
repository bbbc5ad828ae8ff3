// Shim for AndroidX core's ScaleGestureDetectorCompat, which the served zoomage 1.3.1 calls:
// hands on to the support library's class of the same name.
package androidx.core.view;

import android.view.ScaleGestureDetector;

public final class ScaleGestureDetectorCompat {
    private ScaleGestureDetectorCompat() {
    }

    public static void setQuickScaleEnabled(ScaleGestureDetector detector, boolean enabled) {
        android.support.v4.view.ScaleGestureDetectorCompat.setQuickScaleEnabled(detector, enabled);
    }
}
