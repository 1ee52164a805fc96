// Stands in for AChartEngine's org.achartengine.renderer.BasicStroke (not on Maven Central): the
// line style of a series outline.
package org.achartengine.renderer;

public class BasicStroke {
    /** A plain, unbroken line. */
    public static final BasicStroke SOLID = new BasicStroke(null);

    private final float[] intervals;

    public BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }

    /** Dash intervals, or null for a solid line. */
    public float[] getIntervals() {
        return intervals;
    }
}
