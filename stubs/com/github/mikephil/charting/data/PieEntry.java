// Stand-in for MPAndroidChart's PieEntry (not served by any registry): one slice's value and
// label (the attached data is not kept: nothing reads it).
package com.github.mikephil.charting.data;

public class PieEntry {
    private final float value;
    private String label;

    public PieEntry(float value, Object data) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
