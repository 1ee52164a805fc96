// Stands in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (not on Maven Central): the style of one series.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    private boolean showLegendItem = true;

    public void setShowLegendItem(boolean showLegend) {
        showLegendItem = showLegend;
    }

    public boolean isShowLegendItem() {
        return showLegendItem;
    }

    // Added for order2a's charts (BarGraphFragment, LineGraphFragment).
    private int color = 0xFF0000FF;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private java.text.NumberFormat chartValuesFormat;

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

    public void setChartValuesFormat(java.text.NumberFormat format) {
        chartValuesFormat = format;
    }

    public java.text.NumberFormat getChartValuesFormat() {
        return chartValuesFormat;
    }

    // Added for order2b's pie chart (PieChartFragment).
    private BasicStroke stroke;
    private boolean highlighted;

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /** A highlighted pie slice is drawn pulled out of the pie. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
