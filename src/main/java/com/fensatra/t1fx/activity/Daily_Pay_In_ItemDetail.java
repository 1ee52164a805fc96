package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.ItemListAdapter2;
import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * Receivable / payable documents of one trading partner, behind a row of: the receivables daily
 * list (DailyPayListAdapter, type 6, with the date), the payables daily list (type 7, with the
 * date), the receivable ledger (SummaryListAdapter, type 13) and the partner's arrears statistics
 * (OrderReportAdapter, type 16, with QueryType). "keyword" is the partner. ItemListAdapter2 shows
 * the seven columns of these types: document no, name, two texts and three amounts, totalled in
 * the footer.
 */
public class Daily_Pay_In_ItemDetail extends StatisticListActivity {
	private ItemListAdapter2 adapter;
	private int pageSize = 20;
	private int page = 1;
	private int type = 0;
	private int queryType = 0;
	private String keyword = "";
	private String orderNo = "";
	private String date;
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalDone = BigDecimal.ZERO;
	private BigDecimal totalRest = BigDecimal.ZERO;

	/**
	 * The detail code follows the list the row came from: receivables 25 (after the daily list 24,
	 * also for the arrears statistics of type 16, the same 客户应收明细), payables 28 (after 27),
	 * the ledger 55 (after the ledger list 54). Values are positional: code, page size, page,
	 * partner, document-no filter, date, QueryType, user.
	 */
	private void requestPage() {
		int code;
		switch (type) {
			case 7:
				code = 28;
				break;
			case 13:
				code = 55;
				break;
			default:
				code = 25;
				break;
		}
		List<Object> values = new ArrayList<Object>();
		values.add(code);
		values.add(pageSize);
		values.add(page);
		values.add(keyword);
		values.add(orderNo);
		values.add(date);
		values.add(queryType);
		values.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, values);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		selectLayoutVisible = false;
		hasMore = true;
		title = intent.getStringExtra("title");
		type = intent.getIntExtra("type", 6);
		keyword = BillUtils.toStringOrEmpty(intent.getStringExtra("keyword"));
		queryType = intent.getIntExtra("QueryType", 0);
		// Only the daily lists pass a date; the others default to today.
		date = intent.getStringExtra("date");
		if (BillUtils.isEmptyValue(date)) {
			date = BillUtils.dateFormat.format(new Date());
		}
		helpText = type == 7 ? "取自系统应付明细，列出所选供应商的单据及其应付、已付和未付金额"
				: "取自系统应收明细，列出所选客户的单据及其应收、已收和未收金额";
		adapter = new ItemListAdapter2(this);
		adapter.setCategory(type);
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
	protected void onFilterClick() {
		super.onFilterClick();
		View rootView = View.inflate(this, R.layout.listfilter, null);
		TextView caption = (TextView) rootView.findViewById(R.id.textView);
		final EditText input = (EditText) rootView.findViewById(R.id.accountno);
		caption.setText("单据编号");
		input.setHint("输入单据编号查询");
		input.setText(orderNo);
		((LinearLayout) rootView.findViewById(R.id.ordername)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(rootView);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new filter starts again at page 1 with no rows and zero totals.
				orderNo = input.getText().toString();
				page = 1;
				totalAmount = BigDecimal.ZERO;
				totalDone = BigDecimal.ZERO;
				totalRest = BigDecimal.ZERO;
				adapter.clearItems();
				requestPage();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean empty) {
		super.onListLoaded(items, columns, empty);
		// Rows need the seven columns the adapter binds.
		if (!empty && columns.length > 6) {
			page++;
			// Columns 4, 5 and 6 are the amount, the settled and the rest; totals cover every page.
			for (Map<String, String> item : items) {
				totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(columns[4])));
				totalDone = totalDone.add(CommonUtil.toBigDecimal((Object) item.get(columns[5])));
				totalRest = totalRest.add(CommonUtil.toBigDecimal((Object) item.get(columns[6])));
				adapter.addItem(item);
			}
		}
		// Footer cell i sits under column i + 2, so the amounts go under cells 2, 3 and 4.
		SparseArray<String> footers = new SparseArray<String>();
		footers.put(2, CommonUtil.formatDecimal(totalAmount));
		footers.put(3, CommonUtil.formatDecimal(totalDone));
		footers.put(4, CommonUtil.formatDecimal(totalRest));
		adapter.updateFooter(footers, 5);
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		adapter.setColumnNames(columns);
	}
}
