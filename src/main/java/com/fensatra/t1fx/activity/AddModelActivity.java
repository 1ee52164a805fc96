/*
 * Builds a grouped, checkable list of report entries and returns the user's picks to the caller.
 * loadItems turns five string arrays into one flat list, where each header item is followed by its
 * children, and checks any entries passed in under the "picked" extra. initRecyclerView hands that
 * list to a GroupedListAdapter shown as a grid. When the action button triggers onRefresh, the
 * checked titles are grouped by type and returned under "picked" with result code 1, and the
 * screen closes.
 */
package com.fensatra.t1fx.activity;

import app.report.GroupedListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import app.model.ReportItem;
import views.ItemPaddingDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddModelActivity extends BaseScanActivity {
	private List<ReportItem> items;

	private GroupedListAdapter adapter;
	private int resultCode = 1;

	private void setupRightButton() {
		setActionVisible(true);
		actionIcon = R.drawable.editok;
		updateActionButton();
	}

	private void loadItems() {
		items = new ArrayList<>();

		// Keys "0" to "4" become each group's type and its index into ReportItem.typeNames. The
		// LinkedHashMap keeps the groups in insertion order, so the headers appear in that order.
		Map<String, List<String>> itemMap = new LinkedHashMap<>();

		List<String> boolList = Arrays.asList(getResources().getStringArray(BaseApplication.isProduction() ? R.array.saas_warn_item : R.array.warn_item));
		List<String> auditList = Arrays.asList(getResources().getStringArray(BaseApplication.isProduction() ? R.array.saas_audit_list : R.array.audit_list));

		itemMap.put("0", Arrays.asList(getResources().getStringArray(BaseApplication.isProduction() ? R.array.saas_all_orders : R.array.all_orders)));
		itemMap.put("1", Arrays.asList(getResources().getStringArray(BaseApplication.isProduction() ? R.array.saas_orders_serach : R.array.orders_serach)));
		itemMap.put("2", Arrays.asList(getResources().getStringArray(R.array.report_order)));
		itemMap.put("3", boolList);
		itemMap.put("4", auditList);

		for (Map.Entry<String, List<String>> entry : itemMap.entrySet()) {
			String[] groupTitles = ReportItem.typeNames;
			int type = CommonUtil.toIntOrZero(entry.getKey());
			// Headers take -1 for both the list and type arguments. Each header's count is its
			// group's size, so a group of six titles gives a count of 6.
			ReportItem header = new ReportItem(-1, -1, groupTitles[type]);
			items.add(header);

			List<String> list = entry.getValue();
			header.setCount(list.size());
			for (String title : list) {
				items.add(new ReportItem(list, type, title).setParent(header));
			}
		}

		// Earlier picks are matched with List.indexOf, which relies on ReportItem.equals. A picked
		// item with no equal entry is ignored.
		ParcelableList parceList = getIntent().getParcelableExtra("picked");
		if (!BillUtils.isEmptyValue(parceList)) {
			for (ReportItem item : (List<ReportItem>) parceList.getItems()) {
				int index = items.indexOf(item);
				if (index >= 0) {
					items.get(index).setChecked(true);
				}
			}
		}
	}

	private void initRecyclerView() {
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
		HashMap<String,Integer> paddingMap=new HashMap<>();
		paddingMap.put("bottom",-1);
		paddingMap.put("left",-1);
		paddingMap.put("right",-1);
		paddingMap.put("top",-1);
		recyclerView.addItemDecoration(new ItemPaddingDecoration(paddingMap));

		// 配置GridLayoutManager
		int screenWidthPixels=getResources().getDisplayMetrics().widthPixels;
		// The column count comes from the pixel width: 720 gives three columns, while 1080 or more
		// gives four.
		if(screenWidthPixels<1080){
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
		}else{
			recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
		}
		recyclerView.setHasFixedSize(true);

		// 创建适配器并设置到RecyclerView中
		adapter = new GroupedListAdapter(this);
		adapter.setRows(items);
		recyclerView.setAdapter(adapter);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateTitle("模块选择");
		setupRightButton();
		// loadItems must run before initRecyclerView, because initRecyclerView passes items to the
		// adapter.
		loadItems();
		initRecyclerView();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_test);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onRefresh() {
		// The LinkedHashMap keeps types in the order their first checked item appears in items.
		// Header items are skipped even when checked.
		Map<Integer, List<String>> checkedItems = new LinkedHashMap<>();
		for (ReportItem item : items) {
			if (item.isChecked() && !item.isHeader()) {
				int type = item.getType();
				List<String> list = checkedItems.get(type);

				if (list == null) {
					list = new ArrayList<>();
					checkedItems.put(type, list);
				}

				list.add(item.getTitle());
			}
		}

		Intent intent = new Intent();
		ParcelableMap parcelableMap = new ParcelableMap(checkedItems);
		intent.putExtra("picked", parcelableMap);
		setResult(resultCode, intent);
		finish();
	}

	@Override
	public void onItemsLoaded(String[] labels) {
		// This uses the adapter created by initRecyclerView during onCreate.
		adapter.setLabels(labels);
	}
}
