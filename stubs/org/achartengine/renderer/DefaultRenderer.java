// Stands in for AChartEngine's org.achartengine.renderer.DefaultRenderer (not on Maven Central): chart-wide style settings and the series renderers.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private int backgroundColor;
    private boolean applyBackgroundColor;
    private int axesColor;
    private float labelsTextSize = 10;
    private boolean showAxes = true, showLabels = true, showTickMarks = true, showLegend = true;
    private boolean showGridX, showGridY, fitLegend;
    private boolean zoomEnabled = true, zoomButtonsVisible, externalZoomEnabled, inScroll;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setLabelsTextSize(float textSize) {
        labelsTextSize = textSize;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setShowTickMarks(boolean showTickMarks) {
        this.showTickMarks = showTickMarks;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowGrid(boolean showGrid) {
        setShowGridX(showGrid);
        setShowGridY(showGrid);
    }

    public void setShowGridX(boolean showGrid) {
        showGridX = showGrid;
    }

    public void setShowGridY(boolean showGrid) {
        showGridY = showGrid;
    }

    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        externalZoomEnabled = enabled;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    // Added for order2a's charts.
    public void removeAllRenderers() {
        renderers.clear();
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    private float chartTitleTextSize = 15, legendTextSize = 12;
    private int[] margins = new int[]{20, 30, 10, 20};

    public void setChartTitleTextSize(float textSize) {
        chartTitleTextSize = textSize;
    }

    public void setLegendTextSize(float textSize) {
        legendTextSize = textSize;
    }

    /** Margins top, left, bottom, right in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    // Added for order2b's pie chart (PieChartFragment).
    private int labelsColor = 0xFF888888;

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public boolean isShowLabels() {
        return showLabels;
    }
}
