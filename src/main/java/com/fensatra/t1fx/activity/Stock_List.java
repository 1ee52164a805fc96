/*
 * Shows a paged stock-amount summary and keeps a running total of the 金额 column over all loaded
 * pages in a list footer. Each successful reply advances pageNo, adds that page's amounts to
 * totalAmount and appends its rows. refreshWrappedAdapter clears the rows, title2, the page and
 * the total, then requests page 1 again.
 */
package com.fensatra.t1fx.activity;

import app.report.StockListAdapter;

import android.os.Bundle;
import android.util.SparseArray;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.CommonUtil;

public class Stock_List extends StatisticListActivity {
	private StockListAdapter adapter;
	private int pageSize  = 20;
	private int pageNo = 1;
	private String date;
	
	private BigDecimal totalAmount = BigDecimal.ZERO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutVisible = false;
		title = "库存金额汇总";
		filterVisible = false;
		hasMore = true;
		adapter = new StockListAdapter(this);
		helpText = getString(R.string.stockhelp);
		date = dateExtra();
		requestList();
	}
	
	/**
	 * All four resets must happen before requestList, because requestList reads title2 and pageNo
	 * when it builds the request.
	 */
	@Override
	protected void refreshWrappedAdapter() {
		super.refreshWrappedAdapter();
		adapter.clearItems();
		title2 = "";
		pageNo = 1;
		totalAmount = BigDecimal.ZERO;
		requestList();
	}
	
	@Override
	protected void loadData() {
		adapter.attachListView(listView, true);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		requestList();
	}
	
	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] cols, boolean failed) {
		super.onListLoaded(list, cols, failed);
		if (!failed) {
			pageNo++;
			for (Map<String, String> map : list) {
				totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) map.get("金额")));
			}
			adapter.addItems(list);
		}
		
		// The footer is rebuilt after every reply, failed ones included, so it keeps showing the
		// total of the pages loaded so far. For example, pages totalling 100 and 50 show 150.
		SparseArray<String> footer = new SparseArray<String>();
		footer.put(0, "");
		footer.put(1, CommonUtil.formatDecimal(totalAmount));
		adapter.updateFooter(footer, 2);
	}
	
	private void requestList() {
		List<Object> param = new ArrayList<Object>();
		param.add(18);
		param.add(pageSize);
		param.add(pageNo);
		param.add(title2);
		param.add(BaseApplication.getEffectiveUserId());
		param.add(date);
		httpTask.load(this, param);
	}
	
	@Override
	public void onItemsLoaded(String[] cols) {
		super.onItemsLoaded(cols);
		adapter.setColumnNames(cols);
	}
}
