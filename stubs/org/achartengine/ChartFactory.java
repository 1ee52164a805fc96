// Stands in for AChartEngine's org.achartengine.ChartFactory (not on Maven Central): builds the chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    /**
     * Unlike AChartEngine, this throws no IllegalArgumentException when the dataset and renderer
     * are null or differ in series count.
     */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, dataset, renderer, type);
    }

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, null);
    }

    // Added for order2b's pie chart (PieChartFragment).
    public static GraphicalView getPieChartView(Context context, org.achartengine.model.CategorySeries dataset,
                                                org.achartengine.renderer.DefaultRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
