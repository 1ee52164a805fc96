/*
 * Shows one day's top-ranked amounts as a bar chart drawn with AChartEngine, with optional
 * selector buttons that switch the ranking. The number set by setChartType chooses the request
 * parameters in loadData, the row columns read in fillSeries and the toast text in drawChart. The
 * flow runs from onCreateView or a date or selector change into loadData, then the DataLoader
 * callback, then drawChart, which calls fillSeries and adds the chart view as the last child of
 * the layout. The renderer, dataset, rows and min/max fields are shared state, and each reload
 * clears them first. setChartType and setControlsVisible must run before onCreateView, because
 * both are read there.
 */
package app.order2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * One row becomes one bar. Each bar is its own single-point series with its own renderer, so each
 * bar can be recoloured alone when it is clicked.
 */
public class BarGraphFragment extends android.support.v4.app.Fragment{
	private DataLoader dataLoader;
	private XYMultipleSeriesRenderer chart;
	private XYMultipleSeriesDataset dataSet;
	private boolean controlsVisible=false;
	/**
	 * Only 6, 7, 8 and 9 are handled. Any other value sends an empty parameter list and draws no
	 * points.
	 */
	private int chartType=0;
	private int topCount=10;
	/**
	 * Both bounds start at zero and are only widened, so the y range always includes zero. Rows of
	 * 5 and 8 give 0..8; rows of -3 and 5 give -3..5.
	 */
	private BigDecimal maxValue=BigDecimal.ZERO;
	private BigDecimal minValue=BigDecimal.ZERO;     
	private DecimalFormat decimalFormat=new DecimalFormat("0.00");
	private String datestr=BillUtils.dateFormat.format(BaseApplication.getCustomDate());
	private	int[] colors;
	private List<Map<String,String>> rows;
	private TextView tips;
	private LinearLayout layout;
	private int selected=0;
	/**
	 * Index of the clicked selector child, starting at 0. For type 8 it picks the tip text and is
	 * sent to the loader as a parameter.
	 */
	private int control_selected;
	/**
	 * Set from the permission callback. When false, bar values are not drawn and click toasts show
	 * "***" in place of the amount.
	 */
	private boolean showAmount;
public List<Map<String,String>> getRows(){
	return rows;
}
@Override
public void onHiddenChanged(boolean isVisibleToUser) {
	super.onHiddenChanged(isVisibleToUser);
	if (isVisibleToUser == false && BillUtils.isEmptyValue(rows)) {
		loadData();
	}
}
public void setDate(String date){
	datestr=date;
	// dataLoader is null until onCreateView has run. Before that the date is only stored, and
	// onCreateView's own loadData then uses it.
	if (dataLoader!=null&&isVisible()) {
		maxValue = BigDecimal.ZERO;
		minValue = BigDecimal.ZERO;
		// The chart view is added as the layout's last child. More than one child means a chart is
		// on screen, so it and its data are removed before the reload.
		if (layout.getChildCount()>1) {
			rows.clear();
			chart.clearXTextLabels();
			chart.clearYTextLabels();
			chart.removeAllRenderers();
			dataSet.clear();
			layout.removeViewAt(layout.getChildCount()-1);
		}
		loadData();
	}
}
public String getDateStr(){
	return datestr;
}
public void setChartType(int type) {
	chartType = type;
}
public int getSelectedIndex(){
	return control_selected;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	View fragment = inflater.inflate(R.layout.bargraph, container, false);

	colors = getActivity().getResources().getIntArray(R.array.barcolor);
	layout = (LinearLayout) fragment.findViewById(R.id.layout);
	rows = new ArrayList<Map<String, String>>();

	// Selector buttons. While controlsVisible is false this row keeps its layout visibility and
	// gets no listeners.
	final LinearLayout control = (LinearLayout) fragment
			.findViewById(R.id.control);
	tips = (TextView) fragment.findViewById(R.id.tips);

	dataLoader = ApiFactory.getStrategy(getActivity(), ApiFactory.ACTIVITY_NET);
	if (controlsVisible) {
		control.setVisibility(View.VISIBLE);
		for (int i = 0; i < control.getChildCount(); i++) {
			control.setVisibility(View.VISIBLE);
			control.getChildAt(i)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							for (int i = 0; i < control.getChildCount(); i++) {
								View view = control.getChildAt(i);
								// The clicked child gets one fixed background and all others
								// another. Its index is recorded so loadData can use it.
								if (view != v) {
									view.setBackgroundColor(-10310401);
								} else {
									control_selected = i;
									v.setBackgroundColor(-789517);
								}
							}
							// Compares view ids, so clicking the current selector again does not
							// reload. Because selected starts at 0, the first click on any child
							// with an id reloads.
							if (selected != v.getId()) {
								selected = v.getId();
								maxValue = BigDecimal.ZERO;
								minValue = BigDecimal.ZERO;
								chart.clearXTextLabels();
								chart.removeAllRenderers();
								dataSet.clear();
								rows.clear();
								// Index 1 is taken to be the chart view, added after the layout's
								// first child.
								if (layout.getChildAt(1)!=null) {
									layout.removeViewAt(1);
								}
								loadData();

							}
						}
					});
		}
	}

	chart = new XYMultipleSeriesRenderer();//创建图表渲染器
	dataSet = new XYMultipleSeriesDataset();
	PermissionLoader loader = new PermissionLoader(getActivity(), "ordergoods");
	loader.setCallback(new PermissionLoader.PermissionCallback() {
		
		@Override
		public void onLoaded(Map<String, Boolean> permissions) {
			// Both permission values are unboxed, so each key must be present in the map. Type 9
			// needs both permissions to show amounts.
			showAmount = permissions.get("查看金额权限");
			if (chartType==9) {
				showAmount = showAmount & permissions.get("查看成本权限");
			}
		}
	});

	loadData();
	return fragment;
}
private void loadData(){
	DataCallback callback = new DataCallback() {
		
		@Override
		public void onListLoaded(List<Map<String, String>> rows, String[] keys,
				boolean empty) {
			// Results are dropped when getActivity() returns null.
			if (BarGraphFragment.this.getActivity()!=null) {
				BarGraphFragment.this.rows = rows;
				if (empty) {
					DialogUtil.showToast(BarGraphFragment.this.getActivity(), "没有可绘制数据");

				}
				else if (rows.size()>300) {
					DialogUtil.showToast(BarGraphFragment.this.getActivity(), "数据量过大，无法绘制图形");
				} else {
					drawChart(rows,keys);
				}
			}

		}
		
		@Override
		public void handleError(String message, Exception e) {
			DialogUtil.showToast(BarGraphFragment.this.getActivity(), message);
		}
	};
	// Parameter order for every type: a type-specific integer, topCount, the date string, then the
	// effective user id. Type 8 adds the selector index just before the user id.
	List<Object> params = new ArrayList<Object>();
	switch (chartType) {
		case 6: {
			tips.setText("当日应收金额排行前十的客户，-查询请选择列表查询方式");
			params.add(23);
			params.add(topCount);
			params.add(datestr);
			params.add(BaseApplication.getEffectiveUserId());
			break;
		}
		case 7: {
			tips.setText("当日应付金额排行前十的供应商，-查询请选择列表查询方式");
			params.add(26);
			params.add(topCount);
			params.add(datestr);
			params.add(BaseApplication.getEffectiveUserId());
			break;
		}
		case 8: {
			if (control_selected < 2) {
				tips.setText("当日销售金额排行前十的商品，-查询请选择列表查询方式");
			}else if (control_selected==2) {
				tips.setText("当日销售金额排行前十的客户，-查询请选择列表查询方式");
			}else {
				tips.setText("当日销售金额排行前十的业务员，-查询请选择列表查询方式");
			}
			params.add(29);
			params.add(topCount);
			params.add(datestr);
			params.add(control_selected);
			params.add(BaseApplication.getEffectiveUserId());
			break;
		}

		case 9: {
			tips.setText("当日采购金额排行前十的供应商，-查询请选择列表查询方式");
			params.add(32);
			params.add(topCount);
			params.add(datestr);
			params.add(BaseApplication.getEffectiveUserId());
			break;
		}

		default:
			break;
	}
	dataLoader.load(callback, params);
}
/**
 * The column used for each type: 6 and 7 read the label from key 0 and the value from key 1; 8
 * uses keys 1 and 2; 9 uses keys 2 and 3.
 */
private void fillSeries(List<Map<String,String>> rows,String[] columnKeys){
		String titles="";

		// The x position is 1-based and equals the bar's series index plus one. drawChart's click
		// handler relies on this match.
		int count = 1;
		for (Map<String, String> map : rows) {
			XYSeries szr = new XYSeries(
					"");
			switch (chartType) {
			case 6: {
				// Labels longer than four characters are cut. "ABCDEFG" becomes "ABCD...", while
				// "ABCD" stays as it is.
				titles= map.get(columnKeys[0]).length()>4?map.get(columnKeys[0]).substring(0,4)+"...":map.get(columnKeys[0]);
				maxValue = maxValue.doubleValue() < CommonUtil.toBigDecimal(
						map.get(columnKeys[1])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[1])) : maxValue;
				minValue = minValue.doubleValue() > CommonUtil.toBigDecimal(
						map.get(columnKeys[1])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[1])) : minValue;
				// The value is rounded HALF_UP to the money scale before it is plotted, but max
				// and min are taken from the unrounded value.
				szr.add(
						count,
						(CommonUtil.toBigDecimal(map.get(columnKeys[1])).setScale(
								BillUtils.moneyScale, RoundingMode.HALF_UP))
								.doubleValue());// Xvalue,Yvalue
				chart.addXTextLabel(count, titles);
				break;
			}
			case 7: {
				titles= map.get(columnKeys[0]).length()>4?map.get(columnKeys[0]).substring(0,4)+"...":map.get(columnKeys[0]);
				maxValue = maxValue.doubleValue() < CommonUtil.toBigDecimal(
						map.get(columnKeys[1])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[1])) : maxValue;
				minValue = minValue.doubleValue() > CommonUtil.toBigDecimal(
						map.get(columnKeys[1])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[1])) : minValue;
				szr.add(
						count,
						(CommonUtil.toBigDecimal(map.get(columnKeys[1])).setScale(
								BillUtils.moneyScale, RoundingMode.HALF_UP))
								.doubleValue());// Xvalue,Yvalue
				chart.addXTextLabel(count, titles);
				break;
			}
			case 8: {
				titles= map.get(columnKeys[1]).length()>4?map.get(columnKeys[1]).substring(0,4)+"...":map.get(columnKeys[1]);
				maxValue = maxValue.doubleValue() < CommonUtil.toBigDecimal(
						map.get(columnKeys[2])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[2])) : maxValue;
				minValue = minValue.doubleValue() > CommonUtil.toBigDecimal(
						map.get(columnKeys[2])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[2])) : minValue;
				szr.add(
						count,
						(CommonUtil.toBigDecimal(map.get(columnKeys[2])).setScale(
								BillUtils.moneyScale, RoundingMode.HALF_UP))
								.doubleValue());// Xvalue,Yvalue
				chart.addXTextLabel(count, titles);
				break;
			}
			case 9: {
				titles= map.get(columnKeys[2]).length()>4?map.get(columnKeys[2]).substring(0,4)+"...":map.get(columnKeys[2]);
				maxValue = maxValue.doubleValue() < CommonUtil.toBigDecimal(
						map.get(columnKeys[3])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[3])) : maxValue;
				minValue = minValue.doubleValue() > CommonUtil.toBigDecimal(
						map.get(columnKeys[3])).doubleValue() ? CommonUtil
						.toBigDecimal(map.get(columnKeys[3])) : minValue;
				szr.add(
						count,
						(CommonUtil.toBigDecimal(map.get(columnKeys[3])).setScale(
								BillUtils.moneyScale, RoundingMode.HALF_UP))
								.doubleValue());// Xvalue,Yvalue
				chart.addXTextLabel(count, titles);
				break;
			}
			default:
				break;
			}
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setDisplayBoundingPoints(false);
			if (showAmount) {
				// A zero-height bar shows no value label. Without showAmount, values are never
				// displayed.
				r.setDisplayChartValues(szr.getY(0)==0?false:true);
			}
			r.setChartValuesTextSize(15 * getResources().getDisplayMetrics().density);// density屏幕密度
			r.setChartValuesFormat(decimalFormat);
			// count starts at 1, so the first bar takes colors[1]. The click handler's reset uses
			// the same offset.
			r.setColor(colors[count%colors.length]);// 自动循环设置颜色
			r.setFillPoints(true);
			dataSet.addSeries(szr);
			chart.addSeriesRenderer(r);
			count++;
		}
		// The x range runs from 0 to n+1, leaving one empty slot on each side of n bars.
		chart.setRange(new double[]{
				0,
				dataSet.getSeriesCount() + 1,
				minValue.doubleValue(),
				maxValue.doubleValue()});

		// Integer arithmetic. For a 1080 px wide screen and 10 bars: 1080*4/10 = 432, and 432/10 =
		// 43 px per bar.
		int maxWidth = getResources().getDisplayMetrics().widthPixels * 4 / 10
				/ dataSet.getSeriesCount();
		chart.setBarWidth(maxWidth);
		chart.setLabelsTextSize(15 * getResources().getDisplayMetrics().density);
		chart.setAxisTitleTextSize(15 * getResources().getDisplayMetrics().density);
		chart.setXLabels(1);
		chart.setYLabels(1);
		chart.setLegendTextSize(24 * getResources().getDisplayMetrics().density);
		chart.setMargins(new int[]{
				(int) (12 * getResources().getDisplayMetrics().density),
				(int) (8 * getResources().getDisplayMetrics().density),
				(int) (24 * getResources().getDisplayMetrics().density), 5});
	}
private void drawChart(final List<Map<String,String>> rows,final String[] columnKeys){
	fillSeries(rows,columnKeys);
	CommonUtil.styleChartTheme(chart);
	final GraphicalView chartView = ChartFactory.getBarChartView(getActivity(), dataSet, // dataSet是数据集
			chart, BarChart.Type.STACKED);
	layout.addView(chartView);
	chartView.repaint();
	chartView.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SeriesSelection clickPoint=chartView.getCurrentSeriesAndPoint(); 
			if (clickPoint != null) { 
				for (int i = 1; i <= chart.getSeriesRendererCount(); i++) { 
					// The clicked point's x value is the 1-based bar number, so it matches
					// renderer i-1 and row i-1.
					if ((int) clickPoint.getXValue() == i) {
						// The clicked bar is drawn in a fixed colour. Every other bar returns to
						// its colour from fillSeries.
						chart.getSeriesRendererAt(i-1).setColor(-16777216);
						//打印被点击的bar 
						switch (chartType) {
						case 6:
							DialogUtil.showToast(getActivity(),BarGraphFragment.this.rows.get(i-1).get(columnKeys[0])+":"+
									(showAmount?CommonUtil.formatDecimal(dataSet.getSeriesAt(i-1).getY(0)):"***"));
							break;
						case 7:
							DialogUtil.showToast(getActivity(),BarGraphFragment.this.rows.get(i-1).get(columnKeys[0])+":"+
									(showAmount?CommonUtil.formatDecimal(dataSet.getSeriesAt(i-1).getY(0)):"***"));
							break;
						case 8:
							DialogUtil.showToast(getActivity(),BarGraphFragment.this.rows.get(i-1).get(columnKeys[1])+":"+
									(showAmount?CommonUtil.formatDecimal(dataSet.getSeriesAt(i-1).getY(0)):"***"));
							break;
						case 9:
							DialogUtil.showToast(getActivity(),BarGraphFragment.this.rows.get(i-1).get(columnKeys[2])+":"+
									(showAmount?CommonUtil.formatDecimal(dataSet.getSeriesAt(i-1).getY(0)):"***"));
							break;

						default:
							break;
						}
					}else {
						chart.getSeriesRendererAt(i-1).setColor(colors[i%colors.length]);
					}
				}
				chartView.repaint();//刷新
			}
			else {
				for (int i = 0; i < chart.getSeriesRendererCount(); i++) { 
					chart.getSeriesRendererAt(i).setColor(colors[(i + 1)%colors.length]);
				}
				chartView.repaint();//刷新
					
			} 
		
		}
	});
}
public void setControlsVisible(boolean controlsVisible) {
	this.controlsVisible = controlsVisible;
}
}
