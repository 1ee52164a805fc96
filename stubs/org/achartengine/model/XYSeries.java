// Stands in for AChartEngine's org.achartengine.model.XYSeries (not on Maven Central): one series of points (its title is not kept).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized void clear() {
        points.clear();
    }
}
