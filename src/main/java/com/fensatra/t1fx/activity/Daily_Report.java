/*
 * Runs a daily report screen. A side list of tab titles comes from a string array, a frame shows
 * one report fragment per tab, and the toolbar title shows the current tab and its date. Access to
 * each tab depends on a permission map that loads asynchronously in onCreate and is kept in the
 * saved-instance bundle; once the map arrives, the first permitted tab opens. selectTab creates or
 * reuses the tab's fragment by tag, sets detailType and updates the title. onTitleClick pushes a
 * picked date into the current fragment, and onRefresh turns detailType plus the fragment's rows
 * into an Intent for a detail list activity.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.order2.BarGraphFragment;
import app.order2.IndexStatsFragment;
import app.order2.LedgerFragment;
import app.order2.LineGraphFragment;
import app.order2.PieChartFragment;
import app.order2.SummaryFragment;
import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Daily_Report extends BaseScanActivity {

	/**
	 * Report code that setDetailType chooses from the tab position; onRefresh switches on it, and
	 * bar or pie fragments receive it as their chart type. Tabs 0, 7 and beyond leave the previous
	 * value in place.
	 */
	private int detailType;
	/**
	 * Drawable base names by tab position. The adapter appends "_selected" for the highlighted
	 * row, and positions past the end of this array get no icon update.
	 */
	private final String[] iconNames = { "daily_money", "daily_in", "daily_pay",
			"daily_sales", "daily_purchase", "daily_cost", "daily_income",
			"daily_vanes", "daily_self" };
	/**
	 * The fragment selectTab last showed. onTitleClick and onRefresh dispatch on its runtime type.
	 */
	private Fragment currentFragment;
	/**
	 * Tab access flags keyed by permissionKeys. The field is null until the PermissionLoader
	 * callback runs or a saved bundle restores it, and while it is null every tab click is
	 * refused.
	 */
	private Map<String, Boolean> permissions;
	private SortableListAdapter<String> tabAdapter;
	/**
	 * Tab title, used both as the fragment tag and as the prefix of the toolbar title.
	 */
	private String currentTitle = "";
	/**
	 * Permission key for each tab, matched by index to R.array.dayly_reports. The click handler
	 * indexes this array by tab position, so the tab list must not be longer than it.
	 */
	private final static String[] permissionKeys = { "rbzj", "rbys",
			"rbyf", "rbxx", "rbcg", "rbfy", "rbsr", "rbzb", "brsx" };

	/**
	 * Maps a tab position to detailType and shows the toolbar action only for positions 1 to 6.
	 * For example, position 1 gives 6 (Daily_Income in onRefresh), 5 gives 5 (Cost_Daily_List) and
	 * 6 gives 3 (Income_List). Other positions hide the action and keep the old detailType.
	 */
	private void setDetailType(int position) {
		switch (position) {
		case 1:
			detailType = 6;
			actionVisible = true;
			break;
		case 2:
			detailType = 7;
			actionVisible = true;
			break;
		case 3:
			detailType = 8;
			actionVisible = true;
			break;
		case 4:
			detailType = 9;
			actionVisible = true;
			break;
		case 5:
			detailType = 5;
			actionVisible = true;
			break;
		case 6:
			detailType = 3;
			actionVisible = true;
			break;
		default:
			actionVisible = false;
			break;
		}
		// Called after the switch so that the base class sees the updated actionVisible.
		updateActionButton();

	}

	/**
	 * Makes index the current tab. It highlights the row, hides every fragment in the manager,
	 * then shows the fragment tagged with the tab title or creates and adds one. Finally it passes
	 * detailType to that fragment and writes the title with the fragment's date in parentheses.
	 */
	private void selectTab(int index) {
		tabAdapter.setSelectedPosition(index);
		currentTitle = tabAdapter.getItem(index);
		refreshTitle();
		tabAdapter.notifyDataSetChanged();
		setDetailType(index);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Hiding everything first means only the fragment shown or added below is visible after
		// the commit.
		if (!BillUtils.isEmptyValue(getSupportFragmentManager().getFragments())) {
			for (Fragment lt : getSupportFragmentManager().getFragments()) {
				ft.hide(lt);
			}
		}
		currentTitle = tabAdapter.getItem(index);
		// Fragments are cached by title tag, so going back to a tab reuses its instance, including
		// the date picked there.
		currentFragment = getSupportFragmentManager().findFragmentByTag(currentTitle);
		if (currentFragment == null) {
			// The index picks the class: 0 is summary, 1 to 4 bar graph, 5 and 6 pie chart, 7
			// index stats, 8 and above ledger. For example, tab 3 gets a BarGraphFragment.
			if (index == 0) {
				currentFragment = new SummaryFragment();
			} else if (index < 5) {
				currentFragment = Fragment.instantiate(this,
						BarGraphFragment.class.getName());
			} else if (index < 7) {
				currentFragment = new PieChartFragment();
			} else if (index == 7) {
				currentFragment = new IndexStatsFragment();
			} else {
				currentFragment = new LedgerFragment();
				Bundle args = new Bundle();
				currentFragment.setArguments(args);
			}
			ft.add(R.id.frame, currentFragment, currentTitle);
		} else {
			ft.show(currentFragment);
		}
		// commit() is asynchronous, so the setters below can run before a newly added fragment is
		// attached.
		ft.commit();
		// Only tab 3 turns on the bar graph's extra controls; onRefresh later reads
		// getSelectedIndex from it for the sales list.
		if (index == 3) {
			((BarGraphFragment) currentFragment).setControlsVisible(true);
		}
		if (currentFragment instanceof BarGraphFragment) {
			((BarGraphFragment) currentFragment).setChartType(detailType);
		} else if (currentFragment instanceof PieChartFragment) {
			((PieChartFragment) currentFragment).setType(detailType);
		}
		// Each fragment type exposes its date through a different getter. Any other type falls
		// back to BaseApplication.getCustomDate() formatted with BillUtils.dateFormat.
		String date;
		if (currentFragment instanceof SummaryFragment) {
			date = ((SummaryFragment) currentFragment).getDate();
		} else if (currentFragment instanceof BarGraphFragment) {
			date = ((BarGraphFragment) currentFragment).getDateStr();
		} else if (currentFragment instanceof PieChartFragment) {
			date = ((PieChartFragment) currentFragment).getDateRange();
		} else if (currentFragment instanceof IndexStatsFragment) {
			date = ((IndexStatsFragment) currentFragment).getDateRange();
		} else if (currentFragment instanceof LineGraphFragment) {
			date = ((LineGraphFragment) currentFragment).getDate();
		} else if (currentFragment instanceof LedgerFragment) {
			date = ((LedgerFragment) currentFragment).getStartDate();
		} else {
			date = BillUtils.dateFormat.format(BaseApplication
					.getCustomDate());
		}
		// The title is the tab title followed by the fragment's date in parentheses.
		setToolbarTitle(BillUtils.buildRequestUrl(new String[] { currentTitle, "(", date, ")" }));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action stays hidden until a tab with a detail list is selected through
		// setDetailType.
		actionVisible = false;
		titleClickable = true;
		// Title shown before any tab has been selected.
		currentTitle = "资金日报";
		actionIcon = R.drawable.stock_capital_occupy_list;
		ListView listView = (ListView) findView(R.id.listView);
		tabAdapter = new SortableListAdapter<String>(this) {
			@Override
			public int getLayoutId() {
				return R.layout.daily_item;
			}

			@Override
			public void bindViewHolder(SortableListAdapter<String>.ViewHolder holder, int position) {
				ImageView imageView = (ImageView) holder.findView(R.id.imageView);
				LinearLayout mLinearLayout = (LinearLayout) holder.findView(R.id.layout);
				TextView comp = (TextView) holder.findView(R.id.comp);
				// The selected row gets a light grey background, black text and the "_selected"
				// icon; other rows get blue, white text and the plain icon. getIdentifier returns
				// 0 when no drawable has that name, and then the image is left unchanged.
				if (position == getSelectedPosition()) {
					mLinearLayout.setBackgroundColor(0xffeeeeee);
					comp.setTextColor(0xff000000);
					if (position < iconNames.length) {
						int resId = Daily_Report.this.getResources().getIdentifier(
								iconNames[position] + "_selected", "drawable",
								Daily_Report.this.getPackageName());
						if (resId > 0) {
							imageView.setImageResource(resId);
						}
					}
				} else {
					mLinearLayout.setBackgroundColor(0xff1ea1fd);
					comp.setTextColor(0xffffffff);
					if (position < iconNames.length) {
						int resId = Daily_Report.this.getResources().getIdentifier(
								iconNames[position], "drawable",
								Daily_Report.this.getPackageName());
						if (resId > 0) {
							imageView.setImageResource(resId);
						}
					}
				}
				comp.setText(getItem(position));
			}
		};
		String[] atabs = getResources().getStringArray(R.array.dayly_reports);
		tabAdapter.setItems(Arrays.asList(atabs));
		// Load the permissions, then open the first tab the user may see
		if (permissions == null) {
			PermissionLoader permissionLoader = new PermissionLoader(this, "model");
			permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
				@Override
				public void onLoaded(Map<String, Boolean> data) {
					// Opens the lowest tab index whose flag is set. If no flag is set, no tab is
					// opened and the initial title stays.
					permissions = data;
					for (int i = 0; i < permissionKeys.length; i++) {
						if (permissions.get(permissionKeys[i])) {
							// selectTab repeats this highlighting, so these two lines only refresh
							// the row before the fragment switch.
							tabAdapter.setSelectedPosition(i);
							tabAdapter.notifyDataSetChanged();
							selectTab(i);
							break;
						}
					}
				}
			});
		}
		listView.setAdapter(tabAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// A click is accepted only when permissions are loaded and the tab's flag equals
				// TRUE. A missing key counts as no permission and shows a toast instead.
				if (permissions != null && Boolean.TRUE.equals(permissions.get(permissionKeys[index]))) {
					currentTitle = tabAdapter.getItem(index);
					selectTab(index);
				} else {
					DialogUtil.showToast(Daily_Report.this, "你没有权限执行该动作");
				}
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back the map stored under "permiss" in onSaveInstanceState. A missing or non-Map
		// value leaves permissions unchanged.
		if (savedInstanceState != null) {
			Serializable seriableMap = savedInstanceState
					.getSerializable("permiss");
			if (seriableMap instanceof Map) {
				permissions = (Map<String, Boolean>) seriableMap;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the map under the same key that onRestoreInstanceState reads.
		outState.putSerializable("permiss", (HashMap<String, Boolean>) permissions);
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		// Seeds the date picker with the current fragment's date, using the same getter dispatch
		// as selectTab.
		String date;
		if (currentFragment instanceof SummaryFragment) {
			date = ((SummaryFragment) currentFragment).getDate();
		} else if (currentFragment instanceof BarGraphFragment) {
			date = ((BarGraphFragment) currentFragment).getDateStr();
		} else if (currentFragment instanceof PieChartFragment) {
			date = ((PieChartFragment) currentFragment).getDateRange();
		} else if (currentFragment instanceof IndexStatsFragment) {
			date = ((IndexStatsFragment) currentFragment).getDateRange();
		} else if (currentFragment instanceof LineGraphFragment) {
			date = ((LineGraphFragment) currentFragment).getDate();
		} else if (currentFragment instanceof LedgerFragment) {
			date = ((LedgerFragment) currentFragment).getStartDate();
		} else {
			date = BillUtils.dateFormat.format(BaseApplication.getCustomDate());
		}
		// Captured for the callback so that re-picking the same date does nothing.
		final String currentDate = date;
		DialogUtil.showDatePickerDialog(this, date, new DialogUtil.DateCallback() {

			@Override
			public void onDatePicked(Calendar calendar) {
				String selectedDate = BillUtils.dateFormat.format(calendar
						.getTime());
				Calendar maxDate = Calendar.getInstance(Locale.CHINA);
				maxDate.setTime(BaseApplication.getCustomDate());
				// The pick is allowed when it is not after BaseApplication.getCustomDate(). Year
				// is compared first, then day of year. For example, with a custom date on day 100
				// of year Y, day 100 of Y passes, day 101 of Y fails, and any day of Y-1 passes.
				if (calendar.get(Calendar.YEAR) < maxDate
						.get(Calendar.YEAR)
						|| (calendar.get(Calendar.YEAR) == maxDate.get(Calendar.YEAR) && calendar
								.get(Calendar.DAY_OF_YEAR) <= maxDate
								.get(Calendar.DAY_OF_YEAR))) {
					// Only a changed date is passed on, through each fragment type's own setter,
					// and then it is written into the title.
					if (!currentDate.equals(selectedDate)) {
						if (currentFragment instanceof SummaryFragment) {
							((SummaryFragment) currentFragment)
									.setDate(selectedDate);
						} else if (currentFragment instanceof BarGraphFragment) {
							((BarGraphFragment) currentFragment)
									.setDate(selectedDate);
						} else if (currentFragment instanceof PieChartFragment) {
							((PieChartFragment) currentFragment)
									.setDateRange(selectedDate);
						} else if (currentFragment instanceof IndexStatsFragment) {
							((IndexStatsFragment) currentFragment)
									.setDateRange(selectedDate);
						} else if (currentFragment instanceof LineGraphFragment) {
							((LineGraphFragment) currentFragment)
									.setDate(selectedDate);
						} else if (currentFragment instanceof LedgerFragment) {
							((LedgerFragment) currentFragment).setStartDate(selectedDate);
						}
						setToolbarTitle(BillUtils.buildRequestUrl(new String[] { currentTitle, "(",
								selectedDate, ")" }));
					}
				} else {
					DialogUtil.showToast(Daily_Report.this, "超过允许最大时间");
				}
			}
		});
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_daily_report);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		Intent intent;
		// Opens the detail list for detailType with the fragment's date and keys taken from its
		// rows. The casts rely on setDetailType: codes 5 and 3 arise only on tabs 5 and 6, which
		// hold PieChartFragments, and codes 6 to 9 arise only on tabs 1 to 4, which hold
		// BarGraphFragments.
		switch (detailType) {
		case 5:
			intent = new Intent(this, Cost_Daily_List.class);
			List<Map<String, String>> costitems = ((PieChartFragment) currentFragment)
					.getRows();
			// Nothing is started while the fragment has no rows.
			if (costitems != null) {
				// Each row's "s_ID" value is turned into an int by CommonUtil.toIntOrZero and sent
				// as "sids", in row order.
				int[] ids = new int[costitems.size()];
				for (int i = 0; i < costitems.size(); i++) {
					ids[i] = CommonUtil.toIntOrZero(costitems.get(i).get(
							"s_ID"));
				}
				intent.putExtra("date",
						((PieChartFragment) currentFragment).getDateRange());
				intent.putExtra("sids", ids);
				startActivity(intent);
			}
			break;
		case 3:
			intent = new Intent(this, Income_List.class);
			List<Map<String, String>> items = ((PieChartFragment) currentFragment)
					.getRows();
			if (items != null) {
				int[] ids = new int[items.size()];
				for (int i = 0; i < items.size(); i++) {
					ids[i] = CommonUtil.toIntOrZero(items.get(i).get("s_ID"));
				}
				intent.putExtra("date",
						((PieChartFragment) currentFragment).getDateRange());
				intent.putExtra("sids", ids);
				startActivity(intent);
			}
			break;
		case 6:
			intent = new Intent(this, Daily_Income.class);
			List<Map<String, String>> customItems = ((BarGraphFragment) currentFragment)
					.getRows();
			if (customItems != null) {
				// The customer names from the "客户名称" column of each bar row go to the next
				// activity as "custs".
				String[] custs = new String[customItems.size()];
				for (int i = 0; i < customItems.size(); i++) {
					custs[i] = customItems.get(i).get("客户名称");
				}
				intent.putExtra("date",
						((BarGraphFragment) currentFragment).getDateStr());
				intent.putExtra("custs", custs);
				startActivity(intent);
			}
			break;
		case 7:
			intent = new Intent(this, Daily_pay_List.class);
			List<Map<String, String>> custItems = ((BarGraphFragment) currentFragment)
					.getRows();
			if (custItems != null) {
				String[] custs = new String[custItems.size()];
				for (int i = 0; i < custItems.size(); i++) {
					custs[i] = custItems.get(i).get("客户名称");
				}
				intent.putExtra("date",
						((BarGraphFragment) currentFragment).getDateStr());
				intent.putExtra("custs", custs);
				startActivity(intent);
			}
			break;
		case 8:
			// The sales list is opened without rows. It receives detailType as "type" and the bar
			// graph's selected index as "GetType", which Daily_Sales_List uses as its queryType.
			intent = new Intent(this, Daily_Sales_List.class);
			intent.putExtra("type", detailType);
			intent.putExtra("GetType",
					((BarGraphFragment) currentFragment).getSelectedIndex());
			intent.putExtra("date",
					((BarGraphFragment) currentFragment).getDateStr());
			startActivity(intent);
			break;
		case 9:

			intent = new Intent(this, Purchase_Daily.class);
			// Purchase rows are reduced to their "s_ID" values, the same way as the pie-chart
			// cases.
			List<Map<String, String>> purchase = ((BarGraphFragment) currentFragment).getRows();
			if (purchase != null) {
				int[] ids = new int[purchase.size()];
				for (int i = 0; i < purchase.size(); i++) {
					Map<String, String> item = purchase.get(i);
					ids[i] = CommonUtil.toIntOrZero(item.get("s_ID"));
				}
				intent.putExtra("date", ((BarGraphFragment) currentFragment).getDateStr());
				intent.putExtra("sids", ids);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
