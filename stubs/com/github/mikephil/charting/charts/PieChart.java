// Stand-in for MPAndroidChart's PieChart (not served by any registry): a view that draws its data
// set's entries as slices in the set's colours, clockwise from the top, each with its label and
// value (its share in percent when setUsePercentValues(true), else the raw value; formatted by
// the data's formatter when it has one), the hole, the description text in the lower right
// corner, and the legend at the bottom left.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.DecimalFormat;
import java.util.List;

public class PieChart extends View {
    private PieData data;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    // No centre text is ever given, so there is none to draw.
    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    // Both radii are in percent of the pie's radius.
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public Legend getLegend() {
        return legend;
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getValues();
        paint.setTextAlign(Paint.Align.LEFT);

        // legend: a colour square and the label of each labelled entry, one under another
        paint.setTextSize(12 * dp);
        float line = paint.getFontSpacing();
        float legendHeight = 0;
        for (PieEntry e : entries) {
            if (e.getLabel() != null) {
                legendHeight += line + legend.getYEntrySpace() * dp;
            }
        }
        float legendTop = getHeight() - legend.getYOffset() * dp - legendHeight;
        float y = legendTop;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            if (e.getLabel() == null) {
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            canvas.drawRect(4 * dp, y + (line - 8 * dp) / 2, 12 * dp, y + (line + 8 * dp) / 2, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(e.getLabel(), 16 * dp, y - paint.ascent(), paint);
            y += line + legend.getYEntrySpace() * dp;
        }

        // description in the lower right corner
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description.getText(), getWidth() - 4 * dp, getHeight() - 4 * dp - paint.descent(), paint);

        // the pie, in the area above the legend unless the legend is drawn inside it
        float bottom = legend.isDrawInsideEnabled() ? getHeight() : legendTop;
        float radius = Math.min(getWidth(), bottom) / 2f - 8 * dp;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = bottom / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = 0;
        for (PieEntry e : entries) {
            total += e.getValue();
        }
        if (total <= 0) {
            return;
        }
        float angle = 270f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        float hole = 0;
        if (drawHole) {
            paint.setColor(0x64ffffff);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            hole = radius * holeRadius / 100f;
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, hole, paint);
        }

        // label and value in the middle of each slice
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(data.getValueTextSize() * dp);
        paint.setColor(set.getValueTextColor());
        float textRadius = (radius + hole) / 2f;
        line = paint.getFontSpacing();
        angle = 270f;
        for (PieEntry e : entries) {
            float sweep = e.getValue() / total * 360f;
            if (sweep > 0) {
                double mid = Math.toRadians(angle + sweep / 2);
                float tx = cx + (float) (textRadius * Math.cos(mid));
                float ty = cy + (float) (textRadius * Math.sin(mid));
                float value = usePercentValues ? e.getValue() / total * 100f : e.getValue();
                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(value)
                        : new DecimalFormat("###,###,##0.#").format(value);
                if (e.getLabel() != null) {
                    canvas.drawText(e.getLabel(), tx, ty - paint.descent(), paint);
                    canvas.drawText(text, tx, ty - paint.ascent(), paint);
                } else {
                    canvas.drawText(text, tx, ty - (paint.ascent() + paint.descent()) / 2, paint);
                }
            }
            angle += sweep;
        }
    }
}
