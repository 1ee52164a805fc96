package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.OrderReportAdapter;

/**
 * 新增会员列表: the members added in the period of a "新增会员" row of the customer ranking
 * (RankingFragment2: type 17, QueryType 2 for this month, none for today). OrderReportAdapter's
 * category 17 shows five text columns; rows open nothing.
 */
public class RankingNewMember extends StatisticListActivity {
	private int pageSize = 20;
	private int pageNo = 1;
	private int reportType = 17;
	private int queryCode = 0;
	private String keyword = "";
	private OrderReportAdapter adapter;

	/**
	 * Request 47 (type 17 of the ranking block 45-50, where type 15 asks 45 and 18-20 ask 48-50):
	 * page size, page number, QueryType, the name or phone filter, the current date, then the
	 * user.
	 */
	private void requestPage() {
		List<Object> params = new ArrayList<Object>();
		params.add(47);
		params.add(pageSize);
		params.add(pageNo);
		params.add(queryCode);
		params.add(keyword);
		params.add(new Date());
		params.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		selectLayoutVisible = false;
		hasMore = true;
		reportType = intent.getIntExtra("type", 17);
		queryCode = intent.getIntExtra("QueryType", 0);
		helpText = queryCode == 2 ? "取自系统会员卡资料，列出本月新增的会员" : "取自系统会员卡资料，列出今日新增的会员";
		adapter = new OrderReportAdapter(this);
		adapter.setCategory(reportType);
		adapter.setQueryType(queryCode);
		requestPage();
	}

	@Override
	protected void loadData() {
		// No footer: the columns hold no amounts to total.
		adapter.attachListView(listView, false);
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
		TextView caption = (TextView) view.findViewById(R.id.textView);
		final EditText input = (EditText) view.findViewById(R.id.accountno);
		caption.setText("会员名称或电话");
		input.setHint("输入名称或电话查询");
		input.setText(keyword);
		((LinearLayout) view.findViewById(R.id.ordername)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new filter starts again at page 1 with no rows.
				keyword = input.getText().toString();
				pageNo = 1;
				adapter.clearItems();
				requestPage();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
		super.onListLoaded(list, columns, empty);
		if (!empty) {
			pageNo++;
			adapter.addItems((Collection) list);
		}
	}

	@Override
	public void onItemsLoaded(String[] items) {
		super.onItemsLoaded(items);
		adapter.setColumnNames(items);
	}
}
