// Stands in for AChartEngine's org.achartengine.renderer.BasicStroke (not on Maven Central): the
// line style of a series outline; the stand-in draws no outline.
package org.achartengine.renderer;

public class BasicStroke {
    /** A plain, unbroken line. */
    public static final BasicStroke SOLID = new BasicStroke();
}
