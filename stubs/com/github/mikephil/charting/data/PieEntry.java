// Stand-in for MPAndroidChart's PieEntry (not served by any registry): one slice's value (its
// attached data and label are not drawn by the stand-in chart, so they are not kept).
package com.github.mikephil.charting.data;

public class PieEntry {
    private final float value;

    public PieEntry(float value, Object data) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setLabel(String label) {
    }
}
