// Stands in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (not on Maven Central): the style of one series.
// Settings that the stand-in does not draw are accepted and dropped.
package org.achartengine.renderer;

import java.text.NumberFormat;

public class SimpleSeriesRenderer {
    private int color = 0xFF0000FF;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private NumberFormat chartValuesFormat;
    private boolean highlighted;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setChartValuesTextSize(float textSize) {
        chartValuesTextSize = textSize;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setChartValuesFormat(NumberFormat format) {
        chartValuesFormat = format;
    }

    public NumberFormat getChartValuesFormat() {
        return chartValuesFormat;
    }

    /** A highlighted pie slice is drawn pulled out of the pie. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setShowLegendItem(boolean showLegend) { }
    public void setStroke(BasicStroke stroke) { }
}
