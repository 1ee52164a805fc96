/*
 * Shows a paged cash list whose rows carry five numeric columns, with running totals of those
 * columns kept in the list footer. onCreate, refreshes, filter confirmations and load-more
 * requests all go through requestData, which sends the current page number, filter text and date.
 * Rows delivered to onListLoaded are appended to resultAdapter, advance pageNo and add to the
 * subtotal fields. Any path that starts again from the first page must clear the adapter and zero
 * the subtotals before it calls requestData.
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.report.SalesOrderAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

public class Cash_List extends StatisticListActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the intent carries no "Callno" extra, the default of 16 is used, the same value the
		// field starts with.
		callNo = getIntent().getIntExtra("Callno", 16);
		date = dateExtra();
		hasMore = true;
		title = getString(R.string.cash_list_title);
		resultAdapter=new SalesOrderAdapter(this);
		resultAdapter.setCategory(1);
		helpText = getString(R.string.cashhelp);
		requestData();
	}
	
	@Override
	protected void refreshWrappedAdapter() {
		
		super.refreshWrappedAdapter();
		resultAdapter.clearItems();
		// A refresh drops the filter text, goes back to page 1 and zeroes every subtotal first.
		// Without that, rows reloaded from page 1 would be added onto totals that already count
		// them.
		title2 = "";
		pageNo = 1;
		subtotal2 = BigDecimal.ZERO;
		subtotal3 = BigDecimal.ZERO;
		subtotal4 = BigDecimal.ZERO;
		subtotal5 = BigDecimal.ZERO;
		subtotal6 = BigDecimal.ZERO;
		requestData();
	}
	
	@Override
	public void showToast(String string) {
		super.showToast(string);
		// The extra toast appears only while the list is empty, so a message is not raised over
		// rows the user can already see.
		if(resultAdapter.getCount()<=0)DialogUtil.showToast(this, string);
	}

	private String[] columnNames;
	private String date;
	private SalesOrderAdapter resultAdapter;
	private int pageSize = 20;
	/**
	 * A 1-based page counter. It rises by one after each page that is not from cache, so the next
	 * requestData asks for the following page.
	 */
	private int pageNo  = 1;
	private int callNo = 16;
	/**
	 * Running sums of result columns 2 to 6 over every row loaded since the last reset. They are
	 * shown in footer slots 0 to 4.
	 */
	private BigDecimal subtotal2=BigDecimal.ZERO;
	private BigDecimal subtotal3=BigDecimal.ZERO;
	private BigDecimal subtotal4=BigDecimal.ZERO;
	private BigDecimal subtotal5=BigDecimal.ZERO;
	private BigDecimal subtotal6=BigDecimal.ZERO;
	@Override
	protected void loadData(){
		resultAdapter.attachListView(listView, true);
		listView.setAdapter(resultAdapter);
	}

	@Override
	protected void onLoadMore()
	{
		super.onLoadMore();
		requestData();
	}
	
	@Override
	protected void onFilterClick()
	{
		super.onFilterClick();
		View layout = View.inflate(this, R.layout.listfilter, null);
		TextView title=(TextView) layout.findViewById(R.id.textView);
		final EditText vcname=(EditText) layout.findViewById(R.id.accountno);
		title.setText("账户名或编码");
		vcname.setHint("输入编码或名称查询");
		((LinearLayout) layout.findViewById(R.id.ordername)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Starting a filtered search follows the same reset as a refresh. The only
				// difference is that title2 takes the typed account name or code, so later pages
				// keep that filter.
				resultAdapter.clearItems();
				pageNo = 1;
				subtotal2=BigDecimal.ZERO;
				subtotal3=BigDecimal.ZERO;
				subtotal4=BigDecimal.ZERO;
				subtotal5=BigDecimal.ZERO;
				subtotal6=BigDecimal.ZERO;
				title2 = vcname.getText().toString();
				requestData();
			}
	 	});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	private void requestData(){
		// The parameters are positional, so their order is part of the request. title2 and
		// selectedIndex are inherited and are read at call time.
		List<Object> list = new ArrayList<Object>();
		list.add(callNo);
		list.add(pageSize);
		list.add(pageNo);
		list.add(title2);
		list.add(date);
		list.add(selectedIndex);
		list.add(BaseApplication.getEffectiveUserId());
		httpTask.load(Cash_List.this, list);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> data,
			String[] columnNames, boolean isCache) {
		super.onListLoaded(data, columnNames, isCache);
		// Cached rows are not added and do not advance pageNo or the totals. The footer is still
		// rebuilt below from the totals gathered so far.
		if(!isCache){
			pageNo++;
			// 累加各金额列的合计，用于表尾显示
			for(Map<String, String> item : data){
                // Example: two rows whose column 2 holds 10 and 5.5 give subtotal2 = 15.5, which
                // is shown in footer slot 0.
                subtotal2=subtotal2.add(CommonUtil.toBigDecimal((Object) item.get(columnNames[2])));
                subtotal3=subtotal3.add(CommonUtil.toBigDecimal((Object) item.get(columnNames[3])));
                subtotal4=subtotal4.add(CommonUtil.toBigDecimal((Object) item.get(columnNames[4])));
				subtotal5=subtotal5.add(CommonUtil.toBigDecimal((Object) item.get(columnNames[5])));
				subtotal6=subtotal6.add(CommonUtil.toBigDecimal((Object) item.get(columnNames[6])));
				resultAdapter.addItem(item);
			}
		}
        SparseArray<String> footer = new SparseArray<String>();
        footer.put(0, CommonUtil.formatDecimal(subtotal2));
        footer.put(1, CommonUtil.formatDecimal(subtotal3));
        footer.put(2, CommonUtil.formatDecimal(subtotal4));
		footer.put(3, CommonUtil.formatDecimal(subtotal5));
		footer.put(4, CommonUtil.formatDecimal(subtotal6));
        // The count of 5 matches the five slots, 0 to 4, filled above.
        resultAdapter.updateFooter(footer, 5);
	}
	@Override
	public void onItemsLoaded(String[] items) {
		super.onItemsLoaded(items);
		// The column names are kept because onListLoaded reads the amount columns by index 2 to 6
		// from the names passed to it.
		this.columnNames = items;
		resultAdapter.setColumnNames(this.columnNames);
	}
}
