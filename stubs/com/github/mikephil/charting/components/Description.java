// Stand-in for MPAndroidChart's Description (not served by any registry): the text a chart shows
// in its lower right corner.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
