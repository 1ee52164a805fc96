// Stands in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (not on Maven Central): range, labels and tap settings of an XY chart.
// Settings that the stand-in does not draw are accepted and dropped.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private double[] range = new double[]{0, 10, 0, 10};
    private double barWidth = -1;
    private float pointSize = 3;
    /** How far (px) from a point or bar a tap may land and still select it. */
    private int selectableBuffer = 15;

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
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

    public void setPointSize(float size) {
        pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public int getSelectableBuffer() {
        return selectableBuffer;
    }

    public void clearYTextLabels() { }
    public void setPanEnabled(boolean enabledX, boolean enabledY) { }
    public void setZoomEnabled(boolean enabledX, boolean enabledY) { }
    public void setMarginsColor(int color) { }
    public void setXLabels(int xLabels) { }
    public void setYLabels(int yLabels) { }
    public void setXLabelsAngle(float angle) { }
    public void setYLabelsAngle(float angle) { }
    public void setXLabelsAlign(Paint.Align align) { }
    public void setYLabelsAlign(Paint.Align align) { }
    public void setXLabelsColor(int color) { }
    public void setYLabelsColor(int scale, int color) { }
    public void setAxisTitleTextSize(float textSize) { }
}
