/*
 * Shows a paged list of report rows for one item, requested with the goodsid, stockID, trayID and
 * dwType extras from the launching intent. onCreate sets up the adapter and a drop-down popup on
 * the title, then issues the first request. Each successful reply advances pageNo and appends its
 * rows, and onLoadMore asks for the next page. Picking a popup entry clears the rows, goes back to
 * page 1 and requests again with dateType set to 0, 1 or 2.
 */
package com.fensatra.t1fx.activity;

import app.report.StockReportAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.DateFilterPopup;

public class StockListDetal extends StatisticListActivity implements View.OnClickListener {
	private String goodsId;
	private StockReportAdapter adapter;
	private int pageSize = 20;
	private int stockId;
	private DateFilterPopup popupHelper = DateFilterPopup.newInstance();
	private int trayId;
	private int pageNo = 1;
	private int dateType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "库存列表";
		goodsId = getIntent().getStringExtra("goodsid");
		stockId = getIntent().getIntExtra("stockID", 0);
		trayId = getIntent().getIntExtra("trayID", 0);
		dateType = getIntent().getIntExtra("dwType", 0);
		actionVisible = false;
		titleClickable = true;
		filterVisible = false;
		hasMore = true;
		selectLayoutVisible = false;
		
		adapter = new StockReportAdapter(this);
		adapter.setGravity(4);
		adapter.setColumnCount(4);
		
		// The popdate layout is reused here: its today, week and month views get new labels, and
		// onClick maps them to dateType 0, 1 and 2.
		View popView = getLayoutInflater().inflate(R.layout.popdate, null);
		((TextView) popView.findViewById(R.id.today)).setText("基本单位");
		((TextView) popView.findViewById(R.id.week)).setText("辅助单位1");
		((TextView) popView.findViewById(R.id.month)).setText("辅助单位2");
		popupHelper.setClickListener(this);
		popupHelper.setContent(popView);
		requestList();
	}
	
	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		popupHelper.showAsDropdown(titleView);
	}
	
	@Override
	protected void loadData() {
		adapter.attachListView(listView, false);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		requestList();
	}
	
	/**
	 * pageNo only advances on success, so after a failed page the next load-more asks for the same
	 * page again.
	 */
	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] cols, boolean failed) {
		super.onListLoaded(list, cols, failed);
		if (!failed) {
			pageNo++;
			adapter.addItems(list);
		}
	}
	
	/**
	 * The order of entries sets the request's parameter layout. pageNo must already hold the page
	 * wanted, because onListLoaded advances it only after the reply arrives.
	 */
	private void requestList() {
		List<Object> param = new ArrayList<Object>();
		param.add(92);
		param.add(goodsId);
		param.add(BaseApplication.getEffectiveUserId());
		param.add(pageSize);
		param.add(pageNo);
		param.add(stockId);
		param.add(trayId);
		param.add(dateType);
		httpTask.load(this, param);
	}
	
	@Override
	public void onItemsLoaded(String[] cols) {
		super.onItemsLoaded(cols);
		adapter.setColumnNames(cols);
	}
	
	@Override
	public void onClick(View v) {
		// Each entry repeats the same steps: close the popup, drop the rows, reset to page 1 and
		// request again. For example, tapping the month view requests page 1 with dateType 2.
		switch (v.getId()) {
		case R.id.today:
			popupHelper.dismiss();
			adapter.clearItems();
			pageNo = 1;
			dateType = 0;
			requestList();
			break;
		case R.id.week:
			popupHelper.dismiss();
			adapter.clearItems();
			pageNo = 1;
			dateType = 1;
			requestList();
			break;
		case R.id.month:
			popupHelper.dismiss();
			adapter.clearItems();
			pageNo = 1;
			dateType = 2;
			requestList();
			break;
		}
	}
}
