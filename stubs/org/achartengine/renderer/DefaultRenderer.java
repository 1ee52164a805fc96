// Stands in for AChartEngine's org.achartengine.renderer.DefaultRenderer (not on Maven Central): chart-wide style settings and the series renderers.
// Settings that the stand-in does not draw are accepted and dropped.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private float labelsTextSize = 10;
    private boolean showLabels = true;
    private int[] margins = new int[]{20, 30, 10, 20};
    private int labelsColor = 0xFF888888;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void removeAllRenderers() {
        renderers.clear();
    }

    public void setLabelsTextSize(float textSize) {
        labelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    /** Margins top, left, bottom, right in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    /**
     * These setters ignore their arguments, unlike AChartEngine, where background, axes, tick
     * marks, legend, grid and zoom follow them.
     */
    public void setBackgroundColor(int color) { }
    public void setApplyBackgroundColor(boolean apply) { }
    public void setAxesColor(int color) { }
    public void setShowAxes(boolean showAxes) { }
    public void setShowTickMarks(boolean showTickMarks) { }
    public void setShowLegend(boolean showLegend) { }
    public void setShowGrid(boolean showGrid) { }
    public void setShowGridX(boolean showGrid) { }
    public void setShowGridY(boolean showGrid) { }
    public void setFitLegend(boolean fit) { }
    public void setLegendTextSize(float textSize) { }
    public void setZoomEnabled(boolean enabled) { }
    public void setZoomButtonsVisible(boolean visible) { }
    public void setExternalZoomEnabled(boolean enabled) { }
    public void setInScroll(boolean inScroll) { }
}
