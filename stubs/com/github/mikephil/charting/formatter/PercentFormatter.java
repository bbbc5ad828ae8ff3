// Stand-in for MPAndroidChart's PercentFormatter (not served by any registry): the formatter the
// app hands its pie data. The stand-in chart draws no values, so it formats none.
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
