/*
 * Shows a top-ten sales list for one date, built from the extras that Daily_Report's sales tab
 * sends: "type" sets the adapter category, "date" sets the day (today if absent), and "GetType"
 * sets the query type, which also picks the help text. reloadData sends positional query
 * parameters to httpTask. onItemsLoaded hands the column names to the adapter, and onListLoaded
 * adds rows while summing an amount column and a cost column into the footer. The filter dialog
 * and refreshWrappedAdapter both clear the rows and totals before reloading, so sums do not carry
 * over from one query to the next.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.ListItemAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Daily_Sales_List extends StatisticListActivity {
	/**
	 * Sent as the second request parameter.
	 */
	private int pageSize = 10;
	private String keyword = "";
	private int queryType = 0;
	/**
	 * Running totals over the rows added so far; reset wherever the rows are cleared.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalCost = BigDecimal.ZERO;
	private String date;
	private ListItemAdapter adapter;
	private String[] columns;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "销售前十";
		hasMore = false;
		adapter = new ListItemAdapter(this);
		int type = getIntent().getIntExtra("type", 0);
		adapter.setCategory(type);
		// Falls back to today's date, formatted with BillUtils.dateFormat, when the extra is
		// missing.
		date = getIntent().getExtras().getString("date", BillUtils.dateFormat.format(new Date()));
		adapter.setDate(date);
		queryType = getIntent().getIntExtra("GetType", 0);
		adapter.setType(3);
		adapter.setGetType(queryType);
		// queryType 0 and 1 share the product help text. Other values leave helpText as the base
		// class set it.
		switch (queryType) {
		case 0:
			helpText = getString(R.string.product_detal);
			break;
		case 1:
			helpText = getString(R.string.product_detal);
			break;
		case 2:
			helpText = getString(R.string.customer_daily);
			break;
		case 3:
			helpText = getString(R.string.sales_dayly);
			break;
		default:
			break;
		}
		reloadData();
	}

	@Override
	protected void refreshWrappedAdapter() {
		super.refreshWrappedAdapter();
		// Resets keyword, totals and rows so that the reload starts from an unfiltered, empty
		// list.
		keyword = "";
		totalAmount = BigDecimal.ZERO;
		totalCost = BigDecimal.ZERO;
		adapter.clearItems();
		reloadData();
	}

	@Override
	public void showToast(String text) {
		// A message is shown only when the list is empty, and the footer is then redrawn with the
		// current totals. While rows are present, the message is dropped.
		if (adapter.getCount() <= 0) {
			DialogUtil.showToast(this, text);
			SparseArray<String> footers = new SparseArray<String>();
			footers.put(0, "");
			footers.put(1, CommonUtil.formatDecimal(totalCost, BillUtils.quantityScale));
			footers.put(2, CommonUtil.formatDecimal(totalAmount));
			adapter.updateFooter(footers, 3);
		}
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

	private void reloadData() {
		// selectedIndex goes both to the adapter and into the request, so both use the same query
		// type.
		adapter.setQueryType(selectedIndex);
		// The request reads these parameters by position: a fixed 30, the page size, keyword,
		// date, selectedIndex, queryType and user id. Reordering them changes the query.
		List<Object> values = new ArrayList<Object>();
		values.add(30);
		values.add(pageSize);
		values.add(keyword);// 查询关键字
		values.add(date); // 当前日期
		values.add(selectedIndex); // 查询类型
		values.add(queryType); // 查询类型
		values.add(BaseApplication.getEffectiveUserId());// uid
		httpTask.load(this, values);
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		View rootView = View.inflate(this, R.layout.listfilter, null);
		TextView t = (TextView) rootView.findViewById(R.id.textView);
		TextView m = (TextView) rootView.findViewById(R.id.textView1);
		t.setText(BillUtils.buildRequestUrl(new String[] { "名称或编码" }));
		final EditText input = (EditText) rootView.findViewById(R.id.accountno);
		final EditText edtCust = (EditText) rootView
				.findViewById(R.id.accountname);
		edtCust.setVisibility(View.GONE);
		m.setVisibility(View.GONE);
		input.setHint("输入名称或编码查询");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(rootView);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rows and totals are cleared before the keyword reload, so the footer sums only
				// the filtered rows.
				adapter.clearItems();
				keyword = input.getText().toString();
				totalAmount = BigDecimal.ZERO;
				totalCost = BigDecimal.ZERO;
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
		// A forced load only redraws the footer. Other loads add each row and sum columns[2] into
		// the amount and columns[5] into the cost; for example, two rows with 100 and 50 in
		// columns[2] show 150.
		if (!forceQuery) {
			for (Map<String, String> item : items) {
				totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(columns[2])));
				totalCost = totalCost.add(CommonUtil.toBigDecimal((Object) item.get(columns[5])));
				adapter.addItem(item);
			}
		}
		SparseArray<String> footers = new SparseArray<String>();
		footers.put(0, "");
		// Footer slot 1 holds the cost at BillUtils.quantityScale and slot 2 the amount; slot 0 is
		// left blank.
		footers.put(1, CommonUtil.formatDecimal(totalCost, BillUtils.quantityScale));
		footers.put(2, CommonUtil.formatDecimal(totalAmount));
		adapter.updateFooter(footers, 3);
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		// Column names arrive here before rows are added, and the adapter needs them to lay out
		// the rows.
		this.columns = columns;
		adapter.setColumnNames(columns);
	}
}
