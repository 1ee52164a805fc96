// Stands in for AChartEngine's org.achartengine.chart.PointStyle (not on Maven Central).
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
