// Stands in for AChartEngine's org.achartengine.model.CategorySeries (not on Maven Central): the
// category/value pairs of a pie chart (its title is not kept).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
    }

    public synchronized void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public synchronized String getCategory(int index) {
        return categories.get(index);
    }

    public synchronized double getValue(int index) {
        return values.get(index);
    }

    public synchronized int getItemCount() {
        return categories.size();
    }

    public synchronized void clear() {
        categories.clear();
        values.clear();
    }
}
