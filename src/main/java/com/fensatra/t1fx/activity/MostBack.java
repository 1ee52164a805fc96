/*
 * Shows a payment-collection report from an HTTP call whose number comes from the "callno" extra,
 * filtered by account name and order type and totalled in a footer. requestPage builds the request
 * from fields set in onCreate and the filter dialog. onListLoaded appends rows, advances pageNo
 * and adds column values into running totals, and onItemsLoaded passes the column names to the
 * adapter. Confirming the filter dialog clears totals, page and rows before asking again, so
 * totals cover only rows loaded since then.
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

import app.report.OrderReportAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * 最多回款
 */
public class MostBack extends StatisticListActivity {
	private int pageSize = 20;
	private int pageNo = 1;
	/**
	 * Value of the "type" extra; 19 switches the help text and the footer columns, and 20 shows
	 * the order type row in the filter.
	 */
	private int reportType = 0;
	private int queryType = 0;
	/**
	 * Read from the "QueryType" extra, given to the adapter and sent as the seventh request
	 * argument.
	 */
	private int queryCode = 0;
	private String accountName = "";
	private int orderType = -1;
	private String keyword = "";
	/**
	 * Default 50, replaced by the "callno" extra, and sent first in every request.
	 */
	private int callNo = 50;
	private OrderReportAdapter adapter;
	private String[] columnNames;

	private BigDecimal totalQuantity = BigDecimal.ZERO;
	private BigDecimal totalAmount = BigDecimal.ZERO;

	private void requestPage() {
		if (queryType == 0) {
			// On first use queryType is parsed from the keyword extra; if it stays zero or
			// negative no request is sent and the next call parses again.
			queryType = CommonUtil.toIntOrZero(keyword);
			queryCode = getIntent().getIntExtra("QueryType", 0);
		}
		if (queryType > 0) {
			List<Object> params = new ArrayList<Object>();
			params.add(callNo);
			params.add(pageSize);
			params.add(pageNo);
			params.add(queryType);
			params.add(accountName);
			params.add(orderType);
			params.add(queryCode);
			params.add(new Date());
			params.add(BaseApplication.getEffectiveUserId());
			httpTask.load(this, params);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		loadMoreEnabled = false;
		filterVisible = true;
		titleClickable = false;
		hasMore = true;
		reportType = intent.getIntExtra("type", 0);
		keyword = intent.getStringExtra("keyword");
		callNo = intent.getIntExtra("callno", 50);
		queryCode = getIntent().getIntExtra("QueryType", 0);
		adapter = new OrderReportAdapter(this);
		adapter.setCategory(reportType);
		adapter.setQueryType(queryCode);
		if(reportType == 19 ){
			helpText = "取自系统订单查询报表，触及行可以联查到其对应的销售订单明细";
		}else{
			helpText =  "取自系统经手人回款，默认取当月回款最多的业务员单据。";
		}	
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
				(TextView) view.findViewById(R.id.textView1),
				(TextView) view.findViewById(R.id.textView3) };
		final EditText etAccountName = (EditText) view.findViewById(R.id.accountname);
		
		final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		tvs[0].setText("单据编号");
		tvs[1].setText("单据类型");
		
		LinearLayout orderno = (LinearLayout) view.findViewById(R.id.orderno);
		orderno.setVisibility(View.GONE);
		// The order type row is shown only for report type 20, while the document-number row is
		// hidden for every type.
		if(reportType==20){
		LinearLayout ordertype = (LinearLayout) view.findViewById(R.id.ordertype);
		ordertype.setVisibility(View.VISIBLE);
		}
		String[] labels = new String[] {"全部","销售单","销售退货单","销售换货单","零售单"};
		final ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView,labels);

		spinner.setAdapter(typeAdapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// "全部" maps to -1; any other label is looked up in BillUtils.getOrderTypeCodes,
				// and a label missing from that map leaves orderType as it was.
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
				// Totals, page and rows are cleared before the new request; without this the new
				// results would be added to the old sums and list.
				accountName = etAccountName.getText().toString();
				totalQuantity = BigDecimal.ZERO;
				pageNo = 1;
				totalAmount = BigDecimal.ZERO;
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
		// Example for type 19: two rows whose fourth column holds 10 and 5 and fifth column 2 and
		// 3 raise totalAmount by 15 and totalQuantity by 5. Other types add only the third column
		// into totalQuantity.
		if (!hasMore) {
			pageNo++;
			for (Map<String, String> item : list) {
				if(reportType == 19){
						totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(fetchedKeywords[3])));
						totalQuantity = totalQuantity.add(CommonUtil.toBigDecimal((Object) item.get(fetchedKeywords[4])));
				}else{
						totalQuantity = totalQuantity.add(CommonUtil.toBigDecimal((Object) item.get(fetchedKeywords[2])));
				}
			}
			adapter.addItems((Collection) list);
		}

		// Rebuilt on every call from the running totals: slots 0 and 1 blank, slot 2 the amount
		// for type 19 (formatted to BillUtils.quantityScale) or blank, slot 3 the quantity, over
		// four columns.
		SparseArray<String> footerList = new SparseArray<String>();
		footerList.put(0, "");
		footerList.put(1, "");
		if(reportType == 19){
			footerList.put(2, CommonUtil.formatDecimal(totalAmount,BillUtils.quantityScale));
		}else{
			footerList.put(2, "");
		}
		footerList.put(3, CommonUtil.formatDecimal(totalQuantity));
	
		adapter.updateFooter(footerList, 4);
	}

	@Override
	public void onItemsLoaded(String[] items) {
		super.onItemsLoaded(items);
		columnNames = items;
		adapter.setColumnNames(items);
	}
}
