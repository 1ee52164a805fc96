/*
 * Lists payables for one date, page by page. Each reloadData sends listCode, page size, page
 * number, keyword, date and user id. Each non-forced onListLoaded moves page forward and adds the
 * rows, summing three columns into the footer totals. onLoadMore simply requests the next page,
 * while the filter dialog resets keyword, page, totals and rows before reloading. Subclasses
 * change the request code, the adapter category and the filter caption through the protected
 * fields.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.DailyPayListAdapter;
import app.util.CommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Daily_pay_List extends StatisticListActivity {
	private int pageSize = 20;
	private String keyword = "";
	/**
	 * Next page to request. It starts at 1 and goes up by one after each non-forced load, so after
	 * two loads onLoadMore asks for page 3.
	 */
	private int page = 1;
	private String date;
	private DailyPayListAdapter adapter;
	/**
	 * Running totals of the amount, paid and unpaid columns over all loaded pages.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalPaid = BigDecimal.ZERO;
	private BigDecimal totalUnpaid = BigDecimal.ZERO;
	/**
	 * What Daily_Income, the receivables side, changes: the request, the adapter's layout and the
	 * filter caption.
	 */
	protected int listCode = 27, category = 7;
	protected String partnerCaption = "供应商名或编码";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "应付日报列表";
		selectLayoutVisible = false;
		hasMore = true;
		adapter = new DailyPayListAdapter(this);
		date = dateExtra();
		adapter.setDate(date);
		adapter.setCategory(category);
		helpText = getString(R.string.daily_pay);
		totalAmount = BigDecimal.ZERO;
		totalPaid = BigDecimal.ZERO;
		totalUnpaid = BigDecimal.ZERO;
		reloadData();
	}

	@Override
	protected void loadData() {
		adapter.attachListView(listView, true);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		reloadData();
	}

	/**
	 * The request reads these parameters by position, with listCode first, so subclasses only
	 * change that value.
	 */
	private void reloadData() {
		List<Object> values = new ArrayList<Object>();
		values.add(listCode);
		values.add(pageSize);
		values.add(page); // 页面的页数
		values.add(keyword);// 查询关键字
		values.add(date); // 当前日期
		values.add(BaseApplication.getEffectiveUserId());// uid
		httpTask.load(this, values);
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		View rootView = View.inflate(this, R.layout.listfilter, null);
		TextView t = (TextView) rootView.findViewById(R.id.textView);
		final EditText input = (EditText) rootView.findViewById(R.id.accountno);
		t.setText(partnerCaption);
		input.setHint("输入编码或名称查询");
		((LinearLayout) rootView.findViewById(R.id.ordername)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(rootView);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				keyword = input.getText().toString();
				// Going back to page 1, together with cleared rows and totals, makes the keyword
				// query start fresh.
				page = 1;
				totalAmount = BigDecimal.ZERO;
				totalPaid = BigDecimal.ZERO;
				totalUnpaid = BigDecimal.ZERO;
				adapter.clearItems();
				reloadData();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onListLoaded(List<Map<String, String>> items, String[] columns,
			boolean forceQuery) {
		super.onListLoaded(items, columns, forceQuery);
		// A non-forced load advances page even when items is empty. Each row adds columns[1], [2]
		// and [3] to amount, paid and unpaid; for example, a row of 500, 200 and 300 adds to each
		// total respectively.
		if (!forceQuery) {
			page++;
			for (Map<String, String> item : items) {
				totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(columns[1])));
				totalPaid = totalPaid.add(CommonUtil.toBigDecimal((Object) item.get(columns[2])));
				totalUnpaid = totalUnpaid.add(CommonUtil.toBigDecimal((Object) item.get(columns[3])));
				adapter.addItem(item);
			}
		}
		// Footer slots 0 to 2 show the amount, paid and unpaid totals; a forced load only redraws
		// them.
		SparseArray<String> footers = new SparseArray<String>();
		footers.put(0, CommonUtil.formatDecimal(totalAmount));
		footers.put(1, CommonUtil.formatDecimal(totalPaid));
		footers.put(2, CommonUtil.formatDecimal(totalUnpaid));
		adapter.updateFooter(footers, 3);
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		adapter.setColumnNames(columns);
	}

}
