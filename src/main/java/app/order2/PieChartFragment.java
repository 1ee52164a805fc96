/*
 * Loads one of several category breakdowns through a DataLoader and draws each row as a pie slice
 * with a colored legend entry. Above 300 rows it shows a table instead. onCreateView builds the
 * shared renderer, the CategorySeries and the loader, asks for permissions and starts the first
 * load. setDateRange clears the slices, renderers, legend and palette position before loading
 * again. animateChart flips the container and swaps chart and list at the midpoint. setType must
 * be called before the view is created, since type picks the request arguments, the columns read
 * and which permissions gate amounts.
 */
package app.order2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseScanActivity;

import app.report.SimpleTableAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.data.DataCallback;
import app.data.DataLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import views.Circle;

public class PieChartFragment extends android.support.v4.app.Fragment {

	private DataLoader loader;
	
	/**
	 * Defaults to the application's custom date, formatted; only types 3 and 5 send it with the
	 * request.
	 */
	private String dateRange = BillUtils.dateFormat.format(BaseApplication.getCustomDate());

	private Random random = new Random();

	private SimpleTableAdapter listAdapter;

	private org.achartengine.renderer.XYMultipleSeriesRenderer series;

	private org.achartengine.model.CategorySeries data;

	private LinearLayout chartContainer, tipsContainer;
	private TextView tipsText;
	private ScrollView scrollView;	

	private org.achartengine.GraphicalView chartView;

	/**
	 * Next position in pieColors; once it reaches the palette length, further slices get random
	 * colors, and only setDateRange resets it.
	 */
	private int colorIndex = 0;

	/**
	 * Static, so every instance shares the array last read from resources in onCreateView.
	 */
	private static int[] pieColors;

	/**
	 * Last loaded result; type 4 reads the label from headers[1] and the value from headers[2],
	 * other types from headers[2] and headers[3].
	 */
	private List<Map<String, String>> rows;
	private String[] headers;

	private int type = 0;
	private boolean listMode = false;
	/**
	 * Set while a request is in flight so onHiddenChanged does not start a second one; both
	 * callbacks clear it.
	 */
	private boolean loading = false;

	/**
	 * Sum of absolute slice values; for example rows of -20 and 5 give 25, and the chart is built
	 * only when it is above zero.
	 */
	private BigDecimal total = BigDecimal.ZERO;

	/**
	 * Sets one drawable while in list mode and the other while the chart shows.
	 */
	private void updateChartIcon() {
		if (listMode) 
			((BaseScanActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_pie);
		else 
			((BaseScanActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_list);
	}

	/**
	 * Hides the legend scroll view, drops the container's first child and binds a fresh ListView
	 * to the adapter with the current headers and rows.
	 */
	private void showListView() {
		scrollView.setVisibility(View.GONE);
		
		if (chartContainer.getChildCount() > 0) {
			chartContainer.removeViewAt(0);
		}

		ListView listview = new ListView(getActivity());
		// Only type 4 builds its adapter with the view; a long list of another type needs one too.
		if (listAdapter == null) {
			listAdapter = new SimpleTableAdapter(getActivity());
		}
		chartContainer.addView(listview);
		listAdapter.attachListView(listview, false);
		
		listAdapter.setColumnNames(headers);
		listAdapter.setItems(rows);
		listview.setAdapter(listAdapter);

		listMode = true;

		updateChartIcon();
	}

	private void loadData() {
		DataCallback rowsCallback = new DataCallback() {

			@Override
			public void onListLoaded(List<Map<String, String>> rows,
					String[] headers, boolean noData) {

				loading = false;
				PieChartFragment.this.rows = rows;
				PieChartFragment.this.headers = headers;
				
				if (!noData) {
					// Above 300 rows neither slices nor legend entries are built; the rows go
					// straight to the list.
					if (rows.size() > 300) {
						DialogUtil.showToast(getActivity(), "数据量过大，无法绘制图形，将以列表形式显示");
						showListView();
					} else {

						for (Map<String, String> ss : rows) {

							int color;

							// Palette colors first, then random opaque colors with each channel
							// from 0 to 249.
							if (colorIndex < pieColors.length)
								color = pieColors[colorIndex++];
							else
								color = Color.argb(255, random.nextInt(250),
										random.nextInt(250), random.nextInt(250));

							org.achartengine.renderer.SimpleSeriesRenderer r = new org.achartengine.renderer.SimpleSeriesRenderer();
							r.setStroke(org.achartengine.renderer.BasicStroke.SOLID);
							r.setColor(color);
							r.setDisplayChartValues(true);

							// One renderer per row, added in row order, so renderer i, slice i and
							// row i match; the click handler relies on this to highlight and look
							// up values by point index.
							series.addSeriesRenderer(r);

							String text;

							// Type 4 shows the value only when both showAmount and showCost hold;
							// other types test showAmount, which onLoaded already combined with
							// showCost for every type except 3.
							if (type == 4) {
								
								// abs lets negative values still form a slice: -20 adds 20 to the
								// total and a slice of 20.
								total = total.add(CommonUtil.toBigDecimal((Object) ss.get(headers[2])).abs());
								
								data.add(ss.get(headers[1]), CommonUtil
										.toBigDecimal((Object) ss.get(headers[2])).abs().doubleValue());

								
								text = ss.get(headers[1])
										+ ":"
										+ (showAmount && showCost ? CommonUtil
												.formatDecimal((Object) ss.get(headers[2]))
												: "***");

							} else {
								
								total = total.add(CommonUtil.toBigDecimal((Object) ss.get(headers[3])).abs());
								
								data.add(ss.get(headers[2]), CommonUtil
										.toBigDecimal((Object) ss.get(headers[3])).abs().doubleValue());

								text = ss.get(headers[2])
										+ ":"
										+ (showAmount ? CommonUtil
												.formatDecimal((Object) ss.get(headers[3]))
												: "***");
							}

							SpannableStringBuilder ssb = new SpannableStringBuilder(text);

							// Colors from the colon to the end, so for "A:12.00" only ":12.00"
							// takes the slice color.
							ssb.setSpan(new ForegroundColorSpan(color), text
									.indexOf(":"), text.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							View layoutview = View.inflate(getActivity(),
									R.layout.tipslayout, null);

							((Circle) layoutview.findViewById(R.id.view))
									.setColor(color);
							((TextView) layoutview.findViewById(R.id.textView)).setText(ssb);

							tipsContainer.addView(layoutview);
						}

						// With an all-zero total only the legend is shown and no chart is added.
						if (total.doubleValue() > 0) {
							chartView = org.achartengine.ChartFactory.getPieChartView(getActivity(), data,
									series);

							chartContainer.addView(chartView);

							chartView.repaint();

							chartView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									org.achartengine.model.SeriesSelection sp = chartView.getCurrentSeriesAndPoint();

									if (sp != null) {

										// Highlights only the renderer whose index equals the
										// touched point and clears all others.
										for (int i = 0; i < data.getItemCount(); i++)
											series.getSeriesRendererAt(i).setHighlighted(i == sp.getPointIndex());

										chartView.repaint();

										if (type == 4)
											DialogUtil
													.showToast(
															getActivity(),
															data.getCategory(sp.getPointIndex())
																	+ ":"
																	+ (showAmount && showCost ? CommonUtil
																			.formatDecimal((Object) PieChartFragment.this.rows
																					.get(sp.getPointIndex())
																					.get(headers[2]))
																			: "***"));
										else
											DialogUtil
													.showToast(
															getActivity(),
															data.getCategory(sp.getPointIndex())
																	+ ":"
																	+ (showAmount ? CommonUtil
																			.formatDecimal((Object) PieChartFragment.this.rows
																					.get(sp.getPointIndex())
																					.get(headers[3]))
																			: "***"));
									}
								}
							});
						}
					}
				} else {
					DialogUtil.showToast(getActivity(), "没有获取到有效的数据");
				}
			}

			@Override
			public void handleError(String errorMsg, Exception ex) {
				// Clearing the flag lets a later onHiddenChanged retry the load.
				loading = false;
				DialogUtil.showToast(getActivity(), errorMsg);
			}
		};

		List<Object> args = new ArrayList<Object>();

		// Types 3 and 5 send a call number, the date range and the user id and set the heading;
		// type 4 sends no date, and its heading is hidden in onCreateView.
		switch (type) {
		case 3: // 当前收入的占比分析
			
			tipsText.setText("当前收入的占比分析");
			
			args.add(38);
			args.add(dateRange);
			args.add(BaseApplication.getEffectiveUserId());
			break;
		case 4:
			
			args.add(52);
			args.add(BaseApplication.getEffectiveUserId());
			break;
			
		case 5: // 当前费用的占比分析
			
			tipsText.setText("当前费用的占比分析");
			
			args.add(35);
			args.add(dateRange);
			args.add(BaseApplication.getEffectiveUserId());
			break;
		}

		loading = true;
		loader.load(rowsCallback, args);
	}

	public List<Map<String, String>> getRows() {
		return rows;
	}

	/**
	 * The range is always stored, but a reload happens only after onCreateView has made the loader
	 * and while the fragment is added.
	 */
	public void setDateRange(String dateRange) {
		this.dateRange = dateRange;

		if (loader != null) {
			if (isAdded()) {
				total = BigDecimal.ZERO;

				tipsContainer.removeAllViews();
				// Slices, their renderers and the palette position are reset even when no chart
				// was built (all zero or a list), so the next load does not append to them.
				data.clear();// remove data

				series.removeAllRenderers();

				colorIndex = 0;
				if (chartView != null) {
					chartView.repaint();

					chartContainer.removeView(chartView);
				}

				// Leaving list mode restores the legend scroll view and the action icon, so the
				// new load starts from chart mode.
				if (listMode) {
					chartContainer.removeAllViews();
					scrollView.setVisibility(View.VISIBLE);
					listMode = false;
					updateChartIcon();
				}

				loadData();
			}
		}
	}

	/**
	 * The argument is true when the fragment becomes hidden, so both steps run when it is shown
	 * again: a load starts if no rows are held and none is in flight, and the icon is refreshed.
	 */
	@Override
	public void onHiddenChanged(boolean isVisibleToUser) {

		super.onHiddenChanged(isVisibleToUser);

		if (!isVisibleToUser && BillUtils.isEmptyValue(rows) && !loading) {
			loadData();
		}

		if (!isVisibleToUser) {
			updateChartIcon();
		}
	}

	/**
	 * False until the permission callback runs, so rows drawn earlier show masked values.
	 */
	private boolean showCost, showAmount;

	/**
	 * Scales the container's parent on X from 1 to 0 and back, 300 ms each way; the swap happens
	 * at the repeat, when the view is edge-on.
	 */
	public void animateChart() {

		ObjectAnimator anim = ObjectAnimator.ofFloat(
				(View) chartContainer.getParent(), "scaleX", 1, 0);
		anim.setDuration(300);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setRepeatCount(1);
		anim.setRepeatMode(ValueAnimator.REVERSE);		

		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

				// Chart to list always switches; list to chart only when rows exist and number at
				// most 300, otherwise the list stays after the animation.
				if (!listMode) {
					showListView();
				} else {
					if (BillUtils.isEmptyValue(rows) == false) {
						// Rows are drawn as a chart again only when there are at most 300 of
						// them, as a load draws them.
						if (rows.size() <= 300) {
							
							scrollView.setVisibility(View.VISIBLE);
							
							if (chartContainer.getChildCount() > 0){
								chartContainer.removeAllViews();
							}
								
							// Reuses the slices and renderers filled by the last load, so nothing
							// is requested again.
							chartView = org.achartengine.ChartFactory.getPieChartView(getActivity(),
									data, series);

							chartContainer.addView(chartView);

							chartView.repaint();

							listMode = false;

							chartView
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											org.achartengine.model.SeriesSelection sp = chartView.getCurrentSeriesAndPoint();

											if (sp != null) {

												for (int i = 0; i < data.getItemCount(); i++)
													series.getSeriesRendererAt(i)
															.setHighlighted(i == sp.getPointIndex());

												chartView.repaint();

												if (type == 4)
													DialogUtil
															.showToast(
																	getActivity(),
																	data.getCategory(sp.getPointIndex())
																			+ ":"
																			+ (showAmount && showCost ? CommonUtil
																					.formatDecimal((Object) rows
																							.get(sp.getPointIndex())
																							.get(headers[2]))
																					: "***"));
												else
													DialogUtil
															.showToast(
																	getActivity(),
																	data.getCategory(sp.getPointIndex())
																			+ ":"
																			+ (showAmount ? CommonUtil
																					.formatDecimal((Object) rows
																							.get(sp.getPointIndex())
																							.get(headers[3]))
																					: "***"));
											}
										}
									});							
							
							updateChartIcon();
							
						}
					}
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		anim.start();
	}

	/**
	 * Returns the fragment for chaining; it must run before onCreateView to take effect.
	 */
	public android.support.v4.app.Fragment setType(int type) {
		this.type = type;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.piegraph, container, false);
		pieColors = getResources().getIntArray(R.array.pieColor);

		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		
		// Starts as an empty list, so onHiddenChanged sees no rows until a load returns.
		rows = new ArrayList<Map<String, String>>();

		tipsText = (TextView) rootView.findViewById(R.id.tipsinfo);

		if (type == 4) {

			listAdapter = new SimpleTableAdapter(getActivity());

			listAdapter.setCategory(4);

			tipsText.setVisibility(View.GONE);
		}

		chartContainer = (LinearLayout) rootView.findViewById(R.id.layout);
		tipsContainer = (LinearLayout) rootView.findViewById(R.id.tips);

		series = new org.achartengine.renderer.XYMultipleSeriesRenderer();
		data = new org.achartengine.model.CategorySeries("");

		CommonUtil.styleChartDefault(series);

		series.setShowLabels(true);
		// -0x1000000 is 0xFF000000, opaque black as an ARGB int.
		series.setLabelsColor(-0x1000000);

		loader = ApiFactory.getStrategy(getActivity(), 1);

		// Sixteen density-independent pixels in pixels, e.g. 32 at density 2.
		if (getActivity() != null)
			series.setLabelsTextSize(16 * getResources().getDisplayMetrics().density);

		new PermissionLoader(getActivity(), "ordergoods")
				.setCallback(new PermissionLoader.PermissionCallback() {

					@Override
					public void onLoaded(Map<String, Boolean> perms) {
						showAmount = perms.get("查看金额权限");
						showCost = perms.get("查看成本权限");
						
						// Example: amount allowed, cost denied, type 5 gives showAmount false;
						// type 3 keeps it true.
						if (PieChartFragment.this.type != 3)
							showAmount &= showCost;
					}
	
				});

		updateChartIcon();

		loadData();

		return rootView;
	}

	public String getDateRange() {
		return dateRange;
	}
}
