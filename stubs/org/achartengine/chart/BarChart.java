// Stands in for AChartEngine's org.achartengine.chart.BarChart (not on Maven Central): only its Type is used.
package org.achartengine.chart;

public class BarChart {
    public enum Type {
        STACKED
    }
}
