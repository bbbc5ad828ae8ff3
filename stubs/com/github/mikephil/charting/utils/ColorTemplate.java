// Stand-in for MPAndroidChart's ColorTemplate (not served by any registry): colour sets for data
// sets. MATERIAL_COLORS starts red, green: the guest chart's unverified and verified slices.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] JOYFUL_COLORS = {
            0xffe91e63, 0xffff9800, 0xffffeb3b, 0xff4caf50, 0xff03a9f4, 0xff9c27b0
    };
    public static final int[] MATERIAL_COLORS = {
            0xffe53935, 0xff43a047, 0xff1e88e5, 0xfffdd835
    };
}
