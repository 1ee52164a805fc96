// Stands in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (not on Maven Central): the style of one XY series.
// Settings that the stand-in does not draw are accepted and dropped.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private float lineWidth = 1;

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStyle(PointStyle style) { }
    public void setFillPoints(boolean fill) { }
    public void setDisplayBoundingPoints(boolean display) { }
    public void setPointStrokeWidth(float width) { }
    public void setChartValuesSpacing(float spacing) { }
}
