package com.fensatra.t1fx.activity;

import android.os.Bundle;

import java.util.Date;

import app.report.OrderReportAdapter;

/**
 * 新增会员列表: the members added in the period of a "新增会员" row of the customer ranking
 * (RankingFragment2: type 17, QueryType 2 for this month, none for today). OrderReportAdapter's
 * category 17 shows five text columns; rows open nothing, and there is no footer: the columns
 * hold no amounts to total.
 */
public class RankingNewMember extends StatisticListActivity {
	private int queryCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutVisible = false;
		hasMore = true;
		title = getIntent().getStringExtra("title");
		queryCode = getIntent().getIntExtra("QueryType", 0);
		helpText = queryCode == 2 ? "取自系统会员卡资料，列出本月新增的会员" : "取自系统会员卡资料，列出今日新增的会员";
		OrderReportAdapter adapter = new OrderReportAdapter(this);
		adapter.setCategory(getIntent().getIntExtra("type", 17));
		adapter.setQueryType(queryCode);
		table = adapter;
		onLoadMore();
	}

	/**
	 * Request 47 (type 17 of the ranking block 45-50, where type 15 asks 45 and 18-20 ask 48-50):
	 * page size, page number, QueryType, the name or phone filter, the current date, then the
	 * user.
	 */
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		httpTask.load(this, 47, 20, tablePage, queryCode, filterText, new Date(), BaseApplication.getEffectiveUserId());
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		showTableFilter("会员名称或电话", "输入名称或电话查询");
	}
}
