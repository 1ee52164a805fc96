package com.fensatra.t1fx.activity;

import android.os.Bundle;

import java.util.Date;

import app.report.OrderReportAdapter;
import app.util.CommonUtil;

/**
 * 往来单位应收应付统计 of the partner behind a "欠款最多" ranking row (RankingAdapter, type 16,
 * keyword = the partner's id, QueryType 2 for this month), or of every partner (报表中心: no
 * keyword). Rows are partner name, receivable and payable, with the partner id in column 3; the
 * receivable and payable are totalled in footer cells 0 and 1. A tapped row opens its receivable
 * documents (Daily_Pay_In_ItemDetail, type 16), which OrderReportAdapter starts with the same
 * QueryType.
 */
public class RankingMostArrears extends StatisticListActivity {
	private int partnerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutVisible = false;
		filterVisible = false;
		hasMore = true;
		title = getIntent().getStringExtra("title");
		partnerId = CommonUtil.toIntOrZero(getIntent().getStringExtra("keyword"));
		helpText = "取自系统往来单位应收应付统计，列出所选往来单位的应收金额和应付金额。触击行可以联查到其对应的应收明细";
		OrderReportAdapter adapter = new OrderReportAdapter(this);
		adapter.setCategory(getIntent().getIntExtra("type", 16));
		adapter.setQueryType(getIntent().getIntExtra("QueryType", 0));
		table = adapter;
		sumColumns = new int[] {1, 2};
		footerShift = 1;
		footerCount = 2;
		onLoadMore();
	}

	/**
	 * Request 46, the receivable/payable statistics that Sales_Statisic_List also sends (there for
	 * every partner, id 0): page size, page number, partner id, the current date, then the user.
	 */
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		httpTask.load(this, 46, 20, tablePage, partnerId, new Date(), BaseApplication.getEffectiveUserId());
	}
}
