/*
 * Shows a paged shelf-life warning list. setupListeners sends command 7 with the page size, the
 * page number, an empty string and the user id. onItemsLoaded supplies the column names and
 * onListLoaded appends each page. onRefresh2 asks for the next page, while onLoadMore refetches
 * page 1 in unique-only mode so that new rows are prepended instead. Tapping a row opens
 * GoodDetail with every column value.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.SortableListAdapter;
import app.util.BillUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保质期预警列表
 * 
 */
public class ShelfLife extends SearchListActivity {

	private SortableListAdapter<Map<String, String>> detailAdapter;
	/**
	 * The next page to request, counted from 1.
	 */
	private int pageNo;
	private int pageSize;

	public ShelfLife() {
		pageSize = 20;
		pageNo = 1;
	}

	/**
	 * The parameter list captures pageNo when it is built, which lets onLoadMore restore the
	 * counter right after this call.
	 */
	private void setupListeners() {
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(7);
		paramList.add(pageSize);
		paramList.add(pageNo);
		paramList.add("");
		paramList.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, paramList);
	}
	@Override
    protected void onRefresh2() {
		super.onRefresh2();
		setupListeners();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		titleClickable = false;
		actionVisible = false;
		searchEnabled = false;
		detailAdapter = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutId() {
				return R.layout.product_detail;
			}

			@Override
			public void bindViewHolder(ViewHolder viewHolder, int position) {
				Map<String, String> map = getItem(position);
				if (map != null) {
					TextView prodName = (TextView) viewHolder.findView(R.id.product_name);
					TextView unitPrice = (TextView) viewHolder.findView(R.id.unit);
					TextView spec = (TextView) viewHolder.findView(R.id.spec);
					TextView type = (TextView) viewHolder.findView(R.id.type);
					TextView number = (TextView) viewHolder.findView(R.id.number);
					TextView price = (TextView) viewHolder.findView(R.id.price);
					TextView totalMoney = (TextView) viewHolder.findView(R.id.total_money);
					LinearLayout goodInfo = (LinearLayout) viewHolder.findView(R.id.goodsinfo);
                    // Column 1 goes to the name field, column 0 to the unit field and column 5 to
                    // the number field, each as column name, colon and value; the other fields are
                    // hidden.
                    prodName.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[1], ":", map.get(getColumns()[1])}));
                    unitPrice.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[0], ":", map.get(getColumns()[0])}));
                    // 显示字段不需要
                    type.setVisibility(View.GONE);
                    number.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[5], ":", map.get(getColumns()[5])}));
                    price.setVisibility(View.GONE);
					totalMoney.setVisibility(View.GONE);
					spec.setVisibility(View.GONE);
					goodInfo.setVisibility(View.GONE);
				}
			}

		};
		setupListeners();
	}

	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		Map<String, String> order = detailAdapter.getItem(position);
		if (order != null) {
			Intent intent = new Intent(this, GoodDetail.class);
			Bundle bundle = new Bundle();
			// Each column value is passed under its column name, and the type extra carries the
			// column array in order.
			for (String s : detailAdapter.getColumns()) {
				bundle.putString(s, order.get(s));
			}
			bundle.putStringArray("type", detailAdapter.getColumns());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
    protected void onLoadMore() {
		super.onLoadMore();
		int tmp = pageNo;
		// Page 1 is fetched with unique-only set, then pageNo goes back to its old value so normal
		// paging continues where it stopped.
		pageNo = 1;
		detailAdapter.setUniqueOnly(true);
		setupListeners();
		pageNo = tmp;
	}

	@Override
	public void loadData() {
		listView.setAdapter(detailAdapter);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] items, boolean error) {
		super.onListLoaded(list, items, error);
		if (!error) {
			// Only normal page loads advance pageNo. A unique-only reload prepends its rows and
			// leaves paging untouched.
			if (!detailAdapter.isUniqueOnly()) {
				pageNo++;
				detailAdapter.addItems(list);
			} else {
				detailAdapter.prependItems(list);
			}
		}
		// Reset after every response, failed or not, so the next load is a normal page.
		detailAdapter.setUniqueOnly(false);
	}

	@Override
    public void onItemsLoaded(final String[] items) {
		// The columns are replaced on each call; the base onItemsLoaded is not called here.
		detailAdapter.setColumns(items);
	}

}
