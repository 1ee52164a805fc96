/*
 * Shows a deal report in one of two modes chosen by the "salesRank" extra: a ranking over a date
 * range (call 118) or an order list filtered by account number and order type (call 48).
 * requestPage picks the mode and sends the page request. onListLoaded appends rows and updates the
 * quantity and amount totals shown in the footer, and onItemsLoaded hands the column names to the
 * adapter. In ranking mode the filter and action controls are hidden and the totals are read from
 * the first returned row instead of being summed.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.SalesOrderAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * 最多成交
 */
public class MostDeal extends StatisticListActivity {
	
	private SalesOrderAdapter adapter;
	private String[] columnNames;

	private int pageSize = 20;
	private int pageNo = 1;
	/**
	 * Parsed from the keyword extra on first use; while it is zero or negative requestPage sends
	 * nothing.
	 */
	private int categoryId = 0;
	private String accountNo = "";
	private int orderType = -1;
	private int queryType = 0;
	private String keyword = "";
	/**
	 * From the "salesRank" extra; decides the request call, where the totals come from and the
	 * footer width.
	 */
	private boolean salesRank = false; 
	
	private BigDecimal totalQuantity = BigDecimal.ZERO;
	private BigDecimal totalAmount = BigDecimal.ZERO;
	
	private void requestPage() {
		if(categoryId == 0) {
			categoryId = CommonUtil.toIntOrZero(keyword);
		}
		if(categoryId > 0) {
			List<Object> params = new ArrayList<Object>();
			if(salesRank) {
				params.add(118);
				params.add(pageSize);
				params.add(pageNo);
				params.add(categoryId);
				// Dates come from the "startDate" and "endDate" extras, defaulting to empty
				// strings.
				params.add(getIntent().getExtras().getString("startDate", ""));
				params.add(getIntent().getExtras().getString("endDate",""));
				params.add(BaseApplication.getEffectiveUserId());
				httpTask.load(this, params);				
			}else {
				params.add(48);
				params.add(pageSize);
				params.add(pageNo);
				params.add(categoryId);
				params.add(accountNo);
				params.add(orderType);
				params.add(queryType);
				params.add(new Date());
				params.add(BaseApplication.getEffectiveUserId());
				httpTask.load(this, params);				
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadMoreEnabled = false;
		hasMore = true;
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		adapter = new SalesOrderAdapter(this);
		// Category defaults to 18 when the extra is missing.
		adapter.setCategory(intent.getIntExtra("category", 18));
		keyword = intent.getStringExtra("keyword");
		queryType = intent.getIntExtra("QueryType", 0);
		salesRank = intent.getBooleanExtra("salesRank", false);
		if(salesRank ){
			// Ranking mode fixes orderType at 1 and hides the filter and action controls.
			orderType = 1;
			filterVisible = false;
			actionVisible = false;
		}
		adapter.setQueryType(queryType);
		helpText = "取自系统经营历程，触及行还可以联查到对应的销售单明细";
		totalQuantity = BigDecimal.ZERO;
		totalAmount = BigDecimal.ZERO;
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
		View view = View.inflate(this, R.layout.listfilter, null);
		final TextView[] tvs = new TextView[] {
				(TextView) view.findViewById(R.id.textView),
				(TextView) view.findViewById(R.id.textView3)
		};
		final EditText etAccountNo = (EditText) view.findViewById(R.id.accountno);
		LinearLayout ordertype=(LinearLayout) view.findViewById(R.id.ordertype);
		LinearLayout ordername =(LinearLayout) view.findViewById(R.id.ordername);
		ordername.setVisibility(View.GONE);
		ordertype.setVisibility(View.VISIBLE);
		final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		tvs[0].setText("单据编号");
		tvs[1].setText("单据类型");
		
		String[] labels = new String[] {"全部","销售单","销售退货单","销售换货单","零售单"};
		final ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView, labels);
		
		spinner.setAdapter(typeAdapter);
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// "全部" maps to -1; other labels are looked up in BillUtils.getOrderTypeCodes, and
				// a label absent from the map leaves orderType unchanged.
				if("全部".equals(typeAdapter.getItem(position))){
					orderType = -1;
				}else {
					Map<String, Integer> map = BillUtils.getOrderTypeCodes();
					if(map.containsKey(typeAdapter.getItem(position))){
						orderType = map.get(typeAdapter.getItem(position));
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Totals, page and rows are cleared before asking again, so the new results do not
				// add onto the old sums and list.
				accountNo = etAccountNo.getText().toString();
				totalQuantity = BigDecimal.ZERO;
				totalAmount = BigDecimal.ZERO;
				pageNo = 1;
				adapter.clearItems();
				requestPage();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	@Override
	public void onListLoaded(List<Map<String, String>> list,
			String[] fetchedKeywords, boolean hasMore) {
		super.onListLoaded(list, fetchedKeywords, hasMore);
		// Rows are appended and the page advanced only when hasMore is false.
		if(!hasMore) {
			pageNo ++;
			if(!salesRank) {
				for (Map<String,String> item : list) {
					// Order mode sums the fifth column into quantity and the sixth into amount,
					// e.g. rows with 2 and 3 units worth 40 and 60 give totals 5 and 100.
					totalQuantity = totalQuantity.add(CommonUtil.toBigDecimal((Object) item.get(fetchedKeywords[4])));
					totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(fetchedKeywords[5])));
				}
			}else {
				// Ranking mode replaces the totals with the first row's "合计数量" and "合计成交金额" fields
				// rather than adding, so the list must hold at least one row here.
				totalQuantity = CommonUtil.toBigDecimal((Object) list.get(0).get("合计数量"));
				totalAmount = CommonUtil.toBigDecimal((Object) list.get(0).get("合计成交金额"));
			}

			adapter.addItems((Collection) list);
		}
		
		// Quantity is formatted to BillUtils.quantityScale in slot 2 and amount in slot 3; order
		// mode adds a blank slot 4 for five columns, ranking mode uses four.
		SparseArray<String> footerList = new SparseArray<String>();
		footerList.put(2, CommonUtil.formatDecimal(totalQuantity,BillUtils.quantityScale));
		footerList.put(3, CommonUtil.formatDecimal(totalAmount));
		if(!salesRank) {
			footerList.put(4, "");
			adapter.updateFooter(footerList,5);			
		}else {
			adapter.updateFooter(footerList,4);
		}
	}
	
	@Override
	public void onItemsLoaded(String[] items) {
		super.onItemsLoaded(items);
		columnNames = items;
		adapter.setColumnNames(items);
	}
}
