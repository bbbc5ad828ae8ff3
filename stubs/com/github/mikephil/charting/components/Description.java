// Stand-in for MPAndroidChart's Description (not served by any registry): the text a chart would
// show in its corner. The stand-in chart draws no text, so it is not kept.
package com.github.mikephil.charting.components;

public class Description {
    public void setText(String text) {
    }
}
