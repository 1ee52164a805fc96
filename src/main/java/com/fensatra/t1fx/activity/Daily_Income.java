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
import app.util.BillUtils;
import app.util.CommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receivables daily list for one date (Daily_Report's receivables tab), the customer side of
 * Daily_pay_List: request 24 (the list code after the receivables top-ten 23, as 27 follows 26),
 * 20 rows a page, with totals of every page loaded so far in the footer.
 */
public class Daily_Income extends StatisticListActivity {
	private int pageSize = 20;
	private String keyword = "";
	private int page = 1;
	private String date;
	private DailyPayListAdapter adapter;
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalReceived = BigDecimal.ZERO;
	private BigDecimal totalUnreceived = BigDecimal.ZERO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "应收日报列表";
		selectLayoutVisible = false;
		hasMore = true;
		adapter = new DailyPayListAdapter(this);
		date = getIntent().getExtras().getString("date", BillUtils.dateFormat.format(new Date()));
		adapter.setDate(date);
		// Category 6 is the receivable layout of the adapter (7 is payable).
		adapter.setCategory(6);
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

	/** Request values are positional: request 24, page size, page, keyword, date and uid. */
	private void reloadData() {
		List<Object> values = new ArrayList<Object>();
		values.add(24);
		values.add(pageSize);
		values.add(page);
		values.add(keyword);
		values.add(date);
		values.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, values);
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		View rootView = View.inflate(this, R.layout.listfilter, null);
		TextView t = (TextView) rootView.findViewById(R.id.textView);
		final EditText input = (EditText) rootView.findViewById(R.id.accountno);
		t.setText("客户名或编码");
		input.setHint("输入编码或名称查询");
		((LinearLayout) rootView.findViewById(R.id.ordername)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(rootView);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new filter restarts at page 1 with empty rows and zero totals.
				keyword = input.getText().toString();
				page = 1;
				totalAmount = BigDecimal.ZERO;
				totalReceived = BigDecimal.ZERO;
				totalUnreceived = BigDecimal.ZERO;
				adapter.clearItems();
				reloadData();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean empty) {
		super.onListLoaded(items, columns, empty);
		if (!empty) {
			page++;
			// Columns 1, 2 and 3 are summed as amount, received and unreceived.
			for (Map<String, String> item : items) {
				totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(columns[1])));
				totalReceived = totalReceived.add(CommonUtil.toBigDecimal((Object) item.get(columns[2])));
				totalUnreceived = totalUnreceived.add(CommonUtil.toBigDecimal((Object) item.get(columns[3])));
				adapter.addItem(item);
			}
		}
		SparseArray<String> footers = new SparseArray<String>();
		footers.put(0, CommonUtil.formatDecimal(totalAmount));
		footers.put(1, CommonUtil.formatDecimal(totalReceived));
		footers.put(2, CommonUtil.formatDecimal(totalUnreceived));
		adapter.updateFooter(footers, 3);
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		adapter.setColumnNames(columns);
	}
}
