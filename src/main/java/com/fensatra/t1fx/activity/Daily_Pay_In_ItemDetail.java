package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import app.report.ItemListAdapter2;
import app.util.BillUtils;

/**
 * Receivable / payable documents of one trading partner, behind a row of: the receivables daily
 * list (DailyPayListAdapter, type 6, with the date), the payables daily list (type 7, with the
 * date), the receivable ledger (SummaryListAdapter, type 13) and the partner's arrears statistics
 * (OrderReportAdapter, type 16, with QueryType). "keyword" is the partner. ItemListAdapter2 shows
 * the seven columns of these types: document no, name, two texts and three amounts, totalled in
 * footer cells 2 to 4 (footer cell i sits under column i + 2); the filter is the document no.
 */
public class Daily_Pay_In_ItemDetail extends StatisticListActivity {
	private int code;
	private int queryType;
	private String keyword;
	private String date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		selectLayoutVisible = false;
		hasMore = true;
		title = intent.getStringExtra("title");
		int type = intent.getIntExtra("type", 6);
		keyword = BillUtils.toStringOrEmpty(intent.getStringExtra("keyword"));
		queryType = intent.getIntExtra("QueryType", 0);
		// Only the daily lists pass a date; the others default to today.
		date = intent.getStringExtra("date");
		if (BillUtils.isEmptyValue(date)) {
			date = BillUtils.dateFormat.format(new Date());
		}
		// The detail code follows the list the row came from: receivables 25 (after the daily list
		// 24, also for the arrears statistics of type 16, the same 客户应收明细), payables 28 (after
		// 27), the ledger 55 (after the ledger list 54).
		code = type == 7 ? 28 : type == 13 ? 55 : 25;
		helpText = type == 7 ? "取自系统应付明细，列出所选供应商的单据及其应付、已付和未付金额"
				: "取自系统应收明细，列出所选客户的单据及其应收、已收和未收金额";
		table = new ItemListAdapter2(this);
		table.setCategory(type);
		sumColumns = new int[] {4, 5, 6};
		footerShift = 2;
		footerCount = 5;
		onLoadMore();
	}

	/** Values are positional: code, page size, page, partner, document-no filter, date, QueryType, user. */
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		httpTask.load(this, code, 20, tablePage, keyword, filterText, date, queryType, BaseApplication.getEffectiveUserId());
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		showTableFilter("单据编号", "输入单据编号查询");
	}
}
