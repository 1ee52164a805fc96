package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.SortableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Generic picker: loads the rows of request "callno" (62 warehouses, 63 staff, 64 departments,
 * 98 auditors, 113 storage locations of "stockid", 76 goods categories, 77 partner categories),
 * lets the user search and page them, and returns the chosen row's columns as string extras with
 * the result code callno.
 */
public class EDchoiceActivility extends SearchListActivity {
	private int callNo;
	/** The page of the next request; page 1 is the first. */
	private int pageIndex = 1;
	private String keyword = "";
	private SortableListAdapter<Map<String, String>> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callNo = getIntent().getIntExtra("callno", 62);
		title = getIntent().getStringExtra("title") == null ? "" : getIntent().getStringExtra("title");
		actionVisible = false;
		titleClickable = false;
		// Categories come in one list, without paging or search.
		if (callNo == 76 || callNo == 77) {
			loadMoreEnabled = false;
			searchEnabled = false;
		}
		setSearchHint("请输入名称查询");
		adapter = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutId() {
				return R.layout.menu_item;
			}

			@Override
			public void bindViewHolder(ViewHolder holder, int position) {
				TextView nameView = holder.findView(R.id.comp);
				Map<String, String> item = getItem(position);
				if (item != null) {
					nameView.setText(displayName(item));
				}
			}
		};
	}

	/** The column that names a row: 职员信息 / 职员名称 for staff, 部门名称 for departments, else 名称. */
	private String displayName(Map<String, String> item) {
		String[] keys = {"名称", "职员信息", "职员名称", "部门名称"};
		if (callNo == 63) keys = new String[]{"职员信息", "职员名称", "名称"};
		else if (callNo == 76) keys = new String[]{"商品名称", "名称"};
		else if (callNo == 98) keys = new String[]{"职员名称", "职员信息", "名称"};
		else if (callNo == 64) keys = new String[]{"部门名称", "名称"};
		for (String key : keys) {
			if (item.get(key) != null) return item.get(key);
		}
		String[] columns = adapter.getColumns();
		return columns != null && columns.length > 1 ? item.get(columns[1]) : "";
	}

	/**
	 * Positional arguments of the picker requests, in the shape of the offline queries bs62, bs63,
	 * bs64 and bs113 (keyword at 1, user at 5, page at 7; for 113 page at 2, stock at 3, goods at 4,
	 * keyword at 5, stop flag at 6).
	 */
	private List<Object> buildRequest() {
		Intent intent = getIntent();
		int includeStop = intent.getIntExtra("includestop", 0);
		List<Object> params = new ArrayList<>();
		params.add(callNo);
		if (callNo == 76) {
			params.add(0);
			params.add(0);
			params.add(BaseApplication.getEffectiveUserId());
			params.add(0);
			return params;
		} else if (callNo == 77) {
			params.add(20);
			params.add(0);
			params.add(BaseApplication.getEffectiveUserId());
			return params;
		}
		if (callNo == 113) {
			params.add(20);
			params.add(pageIndex);
			params.add(intent.getIntExtra("stockid", 0));
			params.add(intent.getIntExtra("goodsid", 0));
			params.add(keyword);
			params.add(intent.getIntExtra("isStop", 1));
			return params;
		}
		params.add(keyword);
		if (callNo == 64) {
			params.add(includeStop);
			params.add(0);
		} else {
			params.add(0);
			params.add(callNo == 62 ? intent.getIntExtra("inorout", 0) : includeStop);
		}
		if (callNo == 62) params.add(includeStop);
		else if (callNo == 98) params.add(intent.getIntExtra("ordertypeid", 0));
		else params.add(intent.getBooleanExtra("haspermiss", false) ? 1 : 0);
		params.add(BaseApplication.getEffectiveUserId());
		params.add(20);
		params.add(pageIndex);
		return params;
	}

	private void requestPage() {
		httpTask.load(this, buildRequest());
	}

	@Override
	protected void loadData() {
		listView.setAdapter(adapter);
		requestPage();
	}

	/** The next page (SearchListActivity: pull-up / footer). */
	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		requestPage();
	}

	/** From the first page again (SearchListActivity: pull-down). */
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		adapter.clearItems();
		pageIndex = 1;
		requestPage();
	}

	@Override
	protected void onSearchClick() {
		super.onSearchClick();
		keyword = searchInput.getText().toString();
		onLoadMore();
	}

	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		Map<String, String> item = adapter.getItem(position);
		if (item != null) {
			Intent data = new Intent();
			for (Map.Entry<String, String> entry : item.entrySet()) {
				data.putExtra(entry.getKey(), entry.getValue());
			}
			setResult(callNo, data);
			finish();
		}
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		adapter.setColumns(columns);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean empty) {
		super.onListLoaded(items, columns, empty);
		if (!empty) {
			pageIndex++;
			adapter.addItems(items);
		}
	}
}
