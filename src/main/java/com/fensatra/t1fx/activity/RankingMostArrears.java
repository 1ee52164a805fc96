package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.OrderReportAdapter;
import app.util.CommonUtil;

/**
 * 往来单位应收应付统计 of the partner behind a "欠款最多" ranking row (RankingAdapter, type 16,
 * keyword = the partner's id, QueryType 2 for this month). Rows are partner name, receivable and
 * payable, with the partner id in column 3; a tapped row opens its receivable documents
 * (Daily_Pay_In_ItemDetail, type 16), which OrderReportAdapter starts with the same QueryType.
 */
public class RankingMostArrears extends StatisticListActivity {
	private int pageSize = 20;
	private int pageNo = 1;
	private int reportType = 16;
	private int partnerId = 0;
	private int queryCode = 0;
	private OrderReportAdapter adapter;

	private BigDecimal totalReceivable = BigDecimal.ZERO;
	private BigDecimal totalPayable = BigDecimal.ZERO;

	/**
	 * Request 46, the receivable/payable statistics that Sales_Statisic_List also sends (there for
	 * every partner, id 0): page size, page number, partner id, the current date, then the user.
	 */
	private void requestPage() {
		List<Object> params = new ArrayList<Object>();
		params.add(46);
		params.add(pageSize);
		params.add(pageNo);
		params.add(partnerId);
		params.add(new Date());
		params.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		selectLayoutVisible = false;
		filterVisible = false;
		hasMore = true;
		reportType = intent.getIntExtra("type", 16);
		partnerId = CommonUtil.toIntOrZero(intent.getStringExtra("keyword"));
		queryCode = intent.getIntExtra("QueryType", 0);
		helpText = "取自系统往来单位应收应付统计，列出所选往来单位的应收金额和应付金额。触击行可以联查到其对应的应收明细";
		adapter = new OrderReportAdapter(this);
		adapter.setCategory(reportType);
		// Passed on with the row's detail screen.
		adapter.setQueryType(queryCode);
		requestPage();
	}

	@Override
	protected void loadData() {
		adapter.attachListView(listView, true);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		requestPage();
	}

	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
		super.onListLoaded(list, columns, empty);
		if (!empty) {
			pageNo++;
			// Column 1 is the receivable and column 2 the payable; totals cover every page loaded.
			for (Map<String, String> item : list) {
				totalReceivable = totalReceivable.add(CommonUtil.toBigDecimal((Object) item.get(columns[1])));
				totalPayable = totalPayable.add(CommonUtil.toBigDecimal((Object) item.get(columns[2])));
			}
			adapter.addItems((Collection) list);
		}
		// Footer cells 0 and 1 sit under the two amount columns.
		SparseArray<String> footers = new SparseArray<String>();
		footers.put(0, CommonUtil.formatDecimal(totalReceivable));
		footers.put(1, CommonUtil.formatDecimal(totalPayable));
		adapter.updateFooter(footers, 2);
	}

	@Override
	public void onItemsLoaded(String[] items) {
		super.onItemsLoaded(items);
		adapter.setColumnNames(items);
	}
}
