/*
 * Loads rows for the chosen chartType and shows them either as an achartengine line chart or as a
 * table. loadData stores the headers and rows. Up to 300 rows are drawn by clearing the shared
 * renderer, dataset and series, re-adding the base series in configureRenderer and plotting each
 * row through drawChart and addPoint. Larger results go to showList. switchView flips between the
 * two views with a scale animation, and updateToggleIcon keeps the host's action icon in step.
 * Tapping near a point highlights it and toasts its value, masked unless the permission callback
 * allows amounts.
 */
package app.order2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseScanActivity;

import app.report.SimpleReportAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.data.DataCallback;
import app.data.DataLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineGraphFragment extends android.support.v4.app.Fragment {
    private XYMultipleSeriesRenderer chartRenderer;
    private XYSeries series;
    private XYMultipleSeriesDataset dataSet;
    /**
     * Picks the request in loadData. 1 sends the date and user id, 2 sends only the user id, and
     * any other value sends an empty parameter list.
     */
    private int chartType = 0;
    /**
     * Bounds of the plotted values, reset by drawChart and widened by addPoint.
     */
    private BigDecimal maxValue = BigDecimal.ZERO;
    private BigDecimal minValue = BigDecimal.ZERO;
    private String date = BillUtils.dateFormat.format(BaseApplication.getCustomDate());
    private LinearLayout chartContainer;
    private List<Map<String, String>> rows;
    private String[] headers;
    private SimpleReportAdapter listAdapter;
    /**
     * True while the table is shown and false while the chart is shown. It picks the action icon
     * and the direction switchView takes.
     */
    private boolean isLineChart = false;
    private DataLoader loader;
    private boolean canViewAmount;

    private void showList() {
        // When a chart is replaced by the table, its renderers and dataset are emptied so the next
        // drawing starts without old series.
        if (chartContainer.getChildCount() > 0 && chartContainer.getChildAt(0) instanceof GraphicalView) {
            chartRenderer.removeAllRenderers();
            dataSet.clear();
        }
        chartContainer.removeAllViews();
        ListView listView = new ListView(getActivity());
        chartContainer.addView(listView);
        listAdapter.attachListView(listView, false);
        listAdapter.setColumnNames(headers);
        listAdapter.setItems(rows);
        listView.setAdapter(listAdapter);
        isLineChart = true;
        updateToggleIcon();
    }

    private void updateToggleIcon() {
        if (isLineChart) {
            ((BaseScanActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_line);
        } else {
            ((BaseScanActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_list);
        }
    }

    private DecimalFormat formatter = new DecimalFormat("0.00");

    /**
     * Adds the base series and its renderer as the first pair. loadData clears the dataset and
     * renderer beforehand so this pair is not added twice.
     */
    private void configureRenderer() {

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        // 设置颜色
        renderer.setColor(Color.RED);
        // 设置样式
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setPointStrokeWidth(8 * getResources().getDisplayMetrics().density);
        renderer.setLineWidth(1.5f * getResources().getDisplayMetrics().density);
        renderer.setFillPoints(true);
        renderer.setDisplayBoundingPoints(false);
        renderer.setFillPoints(true);

        dataSet.addSeries(series);
        CommonUtil.styleChartAlternate(chartRenderer);
        chartRenderer.addSeriesRenderer(renderer);
        chartRenderer.setXLabels(1);
        // Taps within 20 dp of a point still select it.
        chartRenderer.setSelectableBuffer((int) (20 * getResources().getDisplayMetrics().density));
    }

    private void drawChart() {
        maxValue = BigDecimal.ZERO;
        minValue = BigDecimal.ZERO;
        // Because min and max restart at zero, the y range always contains 0.
        for (Map<String, String> row : rows) {
            addPoint(row);
        }

        // The x range is fixed at 0 to 13 and the y range is padded by 100 on both sides. minValue
        // and maxValue are reset to zero before the points are added, so the range always includes 0; for
        // example, values from 200 to 5000 give a y range of -100 to 5100.
        chartRenderer.setRange(new double[] {0, 13, minValue.doubleValue() - 100, maxValue.doubleValue() + 100});

        chartRenderer.setLabelsTextSize(15 * getResources().getDisplayMetrics().density);
        chartRenderer.setAxisTitleTextSize(15 * getResources().getDisplayMetrics().density);

        chartRenderer.setMargins(new int[]{(int) (12 * getResources().getDisplayMetrics().density),
                (int) (12 * getResources().getDisplayMetrics().density),
                5, 5});
        chartRenderer.setPointSize(6f * getResources().getDisplayMetrics().density);
        final GraphicalView view = ChartFactory.getLineChartView(getActivity(), dataSet, chartRenderer);

        chartContainer.addView(view);
        view.repaint();

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Every series renderer goes back to red, then only the selected series turns
                // black, so one point is highlighted at a time. addPoint gives each point its own
                // one-point series, so the series index names a single point. The toast shows the
                // x value as an integer with a suffix and the formatted y value, or "***" without
                // permission.
                SeriesSelection api = view.getCurrentSeriesAndPoint();
                for (int i=1;i<=chartRenderer.getSeriesRendererCount();i++) {
                    chartRenderer.getSeriesRendererAt(i - 1).setColor(Color.RED);
                }
                if (api != null) {
                    chartRenderer.getSeriesRendererAt(api.getSeriesIndex()).setColor(Color.BLACK);
                    DialogUtil.showToast(getActivity(), (int) api.getXValue() + "月：" + (canViewAmount ? CommonUtil.formatDecimal(api.getValue()) : "***"));
                }
                view.repaint();
            }
        });
    }

    private void loadData() {
        DataCallback callback = new DataCallback() {

            @Override
            public void handleError(String reason, Exception e) {

                DialogUtil.showToast(getActivity(), reason);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> list, String[] cols, boolean noData) {
                // Responses that arrive after the fragment is detached are dropped.
                if (getActivity() == null) {
                    return;
                }
                // Headers and rows are kept even for an empty result, so a later switchView works
                // on the latest response.
                headers = cols;
                rows = list;
                if (noData) {
                    DialogUtil.showToast(getActivity(), "没有获取到有效的数据");
                } else if (list.size() > 300){
                    DialogUtil.showToast(getActivity(), "数据量过大，无法绘制图形，将以列表形式显示");
                    showList();
                } else {
                    // Everything from the previous chart is removed before configureRenderer
                    // re-adds the base series and drawChart plots the new rows. This includes
                    // per-point series, renderers and text labels.
                    chartContainer.removeAllViews();
                    chartRenderer.removeAllRenderers();
                    chartRenderer.clearXTextLabels();
                    dataSet.clear();
                    series.clear();
                    configureRenderer();
                    drawChart();
                }
            }
        };
        List<Object> params = new ArrayList<>();
        switch(chartType) {
            case 1:
                params.add(53);
                params.add(date);
                params.add(BaseApplication.getEffectiveUserId());
                break;
            case 2:
                params.add(51);
                params.add(BaseApplication.getEffectiveUserId());
                break;
            default:
                break;
        }
        loader.load(callback, params);
    }

    public void switchView() {

        // With one reversed repeat, the container shrinks horizontally from 1 to 0 and grows back,
        // 600 ms in all. The content is swapped in onAnimationRepeat, when the container is fully
        // collapsed, so the change is never seen half-drawn.
        ObjectAnimator animator = ObjectAnimator.ofFloat(chartContainer, "scaleX", 1, 0);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                // While the chart shows, isLineChart is false and the table replaces it. Otherwise
                // the chart is redrawn from the stored rows and the flag is cleared.
                if (!isLineChart) {
                    showList();
                } else {
                    chartContainer.removeAllViews();
                    series.clear();
                    configureRenderer();
                    drawChart();
                    isLineChart = false;
                    updateToggleIcon();
                }
            }
        });
        animator.start();

    }

    public void setDate(String date) {
        this.date = date;
        // Reloads at once, so onCreateView must already have created the loader.
        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateToggleIcon();
        }
    }

    /**
     * Returns this so the type can be set when the fragment is created, before loadData reads it.
     */
    public android.support.v4.app.Fragment setChartType(int val) {
        this.chartType = val;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.linegraph, container, false);
        rows = new ArrayList<>();
        chartContainer = (LinearLayout) inflate.findViewById(R.id.layout);
        listAdapter = new SimpleReportAdapter(getActivity());
        // Created before configureRenderer, which uses all three.
        dataSet = new XYMultipleSeriesDataset();
        series = new XYSeries("");
        chartRenderer = new XYMultipleSeriesRenderer();
        configureRenderer();
        PermissionLoader permissionLoader = new PermissionLoader(getActivity(), "ordergoods");
        permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                // Until this callback runs, canViewAmount keeps its default false and tapped
                // values are masked.
                canViewAmount = map.get("查看金额权限");
            }
        });

        loader = ApiFactory.getStrategy(getActivity(), 1);
        updateToggleIcon();
        loadData();
        return inflate;
    }

    public String getDate() {
        return date;
    }

    public void addPoint(Map<String, String> row) {
        // Column 0 gives the x position, its BigDecimal truncated by intValue. Column 2 gives the
        // y value, rounded half-up to BillUtils.moneyScale places. A row with "3" and "-20" plots
        // at x 3, lowers minValue to -20 if it was higher, and puts the text label "3" at x 3.0.
        BigDecimal label = CommonUtil.toBigDecimal((Object) row.get(headers[0]));
        maxValue = CommonUtil.toBigDecimal((Object) row.get(headers[2])).compareTo(maxValue) > 0 ? CommonUtil.toBigDecimal((Object) row.get(headers[2])) : maxValue;
        minValue = CommonUtil.toBigDecimal((Object) row.get(headers[2])).compareTo(minValue) < 0 ? CommonUtil.toBigDecimal((Object) row.get(headers[2])) : minValue;
        series.add(label.intValue(), CommonUtil.toBigDecimal((Object) row.get(headers[2])).setScale(BillUtils.moneyScale, RoundingMode.HALF_UP).doubleValue());
        // Each point is also added as its own one-point series with its own renderer, which lets
        // the click handler colour single points.
        XYSeries s = new XYSeries("");
        s.add(label.intValue(), CommonUtil.toBigDecimal((Object) row.get(headers[2])).setScale(BillUtils.moneyScale, RoundingMode.HALF_UP).doubleValue());
        dataSet.addSeries(s);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        // 设置颜色
        renderer.setColor(Color.RED);
        // 设置样式
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setDisplayBoundingPoints(false);
        renderer.setDisplayChartValues(false);
        renderer.setChartValuesTextSize(14f * getResources().getDisplayMetrics().density);
        renderer.setChartValuesSpacing(5f * getResources().getDisplayMetrics().density);
        renderer.setPointStrokeWidth(800f * getResources().getDisplayMetrics().density);
        renderer.setLineWidth(4 * getResources().getDisplayMetrics().density);
        renderer.setChartValuesFormat(formatter);
        renderer.setFillPoints(true);
        chartRenderer.addSeriesRenderer(renderer);
        chartRenderer.addXTextLabel(label.setScale(BillUtils.moneyScale, RoundingMode.HALF_UP).doubleValue(), row.get(headers[0]));
    }
}
