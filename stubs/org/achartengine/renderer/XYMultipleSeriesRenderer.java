// Stands in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (not on Maven Central): axis, label, pan and zoom settings of an XY chart.
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private boolean panXEnabled = true, panYEnabled = true, zoomXEnabled = true, zoomYEnabled = true;
    private int marginsColor;
    private int xLabels = 5, yLabels = 5;
    private float xLabelsAngle, yLabelsAngle;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;
    private int xLabelsColor;
    private int[] yLabelsColor = new int[1];

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
        zoomYEnabled = enabledY;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setXLabelsAngle(float angle) {
        xLabelsAngle = angle;
    }

    public void setYLabelsAngle(float angle) {
        yLabelsAngle = angle;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /** Colour of the labels of the Y axis with the given index. */
    public void setYLabelsColor(int scale, int color) {
        if (scale >= yLabelsColor.length) {
            int[] grown = new int[scale + 1];
            System.arraycopy(yLabelsColor, 0, grown, 0, yLabelsColor.length);
            yLabelsColor = grown;
        }
        yLabelsColor[scale] = color;
    }

    // Added for order2a's charts.
    private final java.util.Map<Double, String> xTextLabels = new java.util.TreeMap<>();
    private final java.util.Map<Double, String> yTextLabels = new java.util.TreeMap<>();
    private double[] range = new double[]{0, 10, 0, 10};
    private double barWidth = -1;
    private float axisTitleTextSize = 12, pointSize = 3;

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public java.util.Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
    }

    public void clearYTextLabels() {
        yTextLabels.clear();
    }

    /** minX, maxX, minY, maxY. */
    public void setRange(double[] range) {
        this.range = range;
    }

    public double[] getRange() {
        return range;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public double getBarWidth() {
        return barWidth;
    }

    public void setAxisTitleTextSize(float textSize) {
        axisTitleTextSize = textSize;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    /** How far (px) from a point or bar a tap may land and still select it. */
    private int selectableBuffer = 15;

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public int getSelectableBuffer() {
        return selectableBuffer;
    }
}
