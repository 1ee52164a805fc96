// Stands in for AChartEngine's org.achartengine.GraphicalView (not on Maven Central): draws an XY
// bar or line chart from a dataset and its renderer, and reports the point last tapped.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Draws only axes, x text labels, bars or lines with points, chart values, and pie slices with
 * their labels; no legend, grid, y labels or titles, unlike AChartEngine, which draws a legend and
 * titles from the renderer's settings.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /** null for a line chart. */
    private final BarChart.Type barType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1, touchY = -1;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type barType) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.barType = barType;
        setClickable(true);
    }

    // Added for order2b's pie chart (PieChartFragment): a pie of a CategorySeries, slice i styled
    // by the renderer's series renderer i.
    private org.achartengine.model.CategorySeries pieData;
    private org.achartengine.renderer.DefaultRenderer pieRenderer;

    GraphicalView(Context context, org.achartengine.model.CategorySeries data,
                  org.achartengine.renderer.DefaultRenderer renderer) {
        this(context, null, null, null);
        this.pieData = data;
        this.pieRenderer = renderer;
    }

    private float pieRadius() {
        return Math.min(getWidth(), getHeight()) * 0.35f;
    }

    private double pieTotal() {
        double total = 0;
        for (int i = 0; i < pieData.getItemCount(); i++) total += Math.abs(pieData.getValue(i));
        return total;
    }

    /** The slice under the last touch (series 0, point = slice index), or null. */
    private SeriesSelection pieSelection() {
        double total = pieTotal();
        float dx = touchX - getWidth() / 2f, dy = touchY - getHeight() / 2f;
        if (total <= 0 || Math.hypot(dx, dy) > pieRadius() * 1.1f) return null;
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        double start = 0;
        for (int i = 0; i < pieData.getItemCount(); i++) {
            double sweep = Math.abs(pieData.getValue(i)) / total * 360;
            if (angle >= start && angle < start + sweep) return new SeriesSelection(0, i, i, pieData.getValue(i));
            start += sweep;
        }
        return null;
    }

    private void drawPie(Canvas canvas) {
        double total = pieTotal();
        if (total <= 0) return;
        float radius = pieRadius(), cx = getWidth() / 2f, cy = getHeight() / 2f;
        android.graphics.RectF oval = new android.graphics.RectF();
        float start = 0;
        for (int i = 0; i < pieData.getItemCount(); i++) {
            float sweep = (float) (Math.abs(pieData.getValue(i)) / total * 360);
            SimpleSeriesRenderer style = i < pieRenderer.getSeriesRendererCount()
                    ? pieRenderer.getSeriesRendererAt(i) : new SimpleSeriesRenderer();
            double mid = Math.toRadians(start + sweep / 2);
            // A highlighted slice is moved out by a tenth of the radius.
            float shift = style.isHighlighted() ? radius / 10 : 0;
            float x = cx + (float) Math.cos(mid) * shift, y = cy + (float) Math.sin(mid) * shift;
            oval.set(x - radius, y - radius, x + radius, y + radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            if (pieRenderer.isShowLabels()) {
                paint.setColor(pieRenderer.getLabelsColor());
                paint.setTextSize(pieRenderer.getLabelsTextSize());
                paint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(pieData.getCategory(i), x + (float) Math.cos(mid) * radius * 1.1f,
                        y + (float) Math.sin(mid) * radius * 1.1f, paint);
            }
            start += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** Redraws the chart after its dataset or renderer changed. */
    public void repaint() {
        postInvalidate();
    }

    private int[] margins() {
        int[] m = renderer.getMargins();
        return m != null && m.length == 4 ? m : new int[]{20, 30, 10, 20};
    }

    private float toScreenX(double x) {
        int[] m = margins();
        double[] r = renderer.getRange();
        return (float) (m[1] + (x - r[0]) / Math.max(r[1] - r[0], 1e-9) * (getWidth() - m[1] - m[3]));
    }

    private float toScreenY(double y) {
        int[] m = margins();
        double[] r = renderer.getRange();
        return (float) (getHeight() - m[2] - (y - r[2]) / Math.max(r[3] - r[2], 1e-9) * (getHeight() - m[0] - m[2]));
    }

    private float barHalfWidth() {
        double w = renderer.getBarWidth();
        return (float) (w > 0 ? w / 2 : 10);
    }

    /** The point under the last touch, or null when the touch hit no bar or point. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (touchX < 0) return null;
        if (pieData != null) return pieSelection();
        float tolerance = Math.max(renderer.getPointSize() * 3, renderer.getSelectableBuffer());
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = toScreenX(series.getX(i));
                float y = toScreenY(series.getY(i));
                boolean hit;
                if (barType != null) {
                    float base = toScreenY(0);
                    hit = Math.abs(touchX - x) <= barHalfWidth()
                            && touchY >= Math.min(y, base) - tolerance && touchY <= Math.max(y, base) + tolerance;
                } else {
                    hit = Math.abs(touchX - x) <= tolerance && Math.abs(touchY - y) <= tolerance;
                }
                if (hit) return new SeriesSelection(s, i, series.getX(i), series.getY(i));
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pieData != null) {
            drawPie(canvas);
            return;
        }
        int[] m = margins();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawLine(m[1], getHeight() - m[2], getWidth() - m[3], getHeight() - m[2], paint);
        canvas.drawLine(m[1], m[0], m[1], getHeight() - m[2], paint);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), toScreenX(label.getKey()), getHeight() - m[2] + paint.getTextSize(), paint);
        }
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer style = s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
            paint.setColor(style.getColor());
            float prevX = 0, prevY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = toScreenX(series.getX(i));
                float y = toScreenY(series.getY(i));
                if (barType != null) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x - barHalfWidth(), Math.min(y, toScreenY(0)), x + barHalfWidth(), Math.max(y, toScreenY(0)), paint);
                } else {
                    if (style instanceof XYSeriesRenderer) paint.setStrokeWidth(((XYSeriesRenderer) style).getLineWidth());
                    if (i > 0) canvas.drawLine(prevX, prevY, x, y, paint);
                    canvas.drawCircle(x, y, renderer.getPointSize(), paint);
                }
                if (style.isDisplayChartValues()) {
                    double value = series.getY(i);
                    String text = style.getChartValuesFormat() != null ? style.getChartValuesFormat().format(value) : String.valueOf(value);
                    paint.setTextSize(style.getChartValuesTextSize());
                    canvas.drawText(text, x, y - 4, paint);
                }
                prevX = x;
                prevY = y;
            }
        }
    }
}
