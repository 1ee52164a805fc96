package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 负库存报警: goods whose stock has gone below zero, the alarm of the activity map's key
 * "负库存报警" (Warnning, ReportItem; extra "title"). Rows are laid out like the stock-limit alarms
 * (Stock_up / Stock_down); a tapped row shows all its fields in GoodDetail, as ShelfLife does.
 */
public class NegativeStore extends SearchListActivity {

	/**
	 * The views of R.layout.product_detail in column order, as Stock_down binds them: 0 unit, 1
	 * goods name, 2 type, 3 spec, 4 price, 5 quantity, 6 amount, 7 name, 8 goods no. A view whose
	 * column the reply lacks is hidden.
	 */
	private static final int[] FIELD_VIEWS = {R.id.unit, R.id.product_name, R.id.type, R.id.spec,
			R.id.price, R.id.number, R.id.total_money, R.id.name, R.id.goodsno};

	private SortableListAdapter<Map<String, String>> stockAdapter;
	private int pageNo = 1;
	private int pageSize = 20;

	/**
	 * Request 9, the alarm after 7 (保质期) and 8 (过生日会员) in the alarm block 1-8, with the
	 * same values: page size, page, an empty keyword, the user.
	 */
	private void requestPage() {
		List<Object> params = new ArrayList<Object>();
		params.add(9);
		params.add(pageSize);
		params.add(pageNo);
		params.add("");
		params.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, params);
	}

	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		requestPage();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		if (BillUtils.isEmptyValue(title)) {
			title = "负库存报警";
		}
		titleClickable = false;
		actionVisible = false;
		searchEnabled = false;
		stockAdapter = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutId() {
				return R.layout.product_detail;
			}

			@Override
			public void bindViewHolder(ViewHolder holder, int position) {
				Map<String, String> row = getItem(position);
				if (row == null) {
					return;
				}
				String[] columns = getColumns();
				holder.findView(R.id.goodsbasic).setVisibility(View.VISIBLE);
				for (int i = 0; i < FIELD_VIEWS.length; i++) {
					TextView field = (TextView) holder.findView(FIELD_VIEWS[i]);
					if (columns == null || i >= columns.length) {
						field.setVisibility(View.GONE);
						continue;
					}
					String value = row.get(columns[i]);
					// The quantity keeps the quantity scale, the amount the money (金额) one.
					if (i == 5) {
						value = CommonUtil.formatDecimal(value, BillUtils.quantityScale);
					} else if (i == 6) {
						value = CommonUtil.formatDecimal(value, BillUtils.amountScale);
					}
					field.setVisibility(View.VISIBLE);
					field.setText(BillUtils.buildRequestUrl(new String[]{columns[i], ":", value}));
				}
			}
		};
		requestPage();
	}

	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		Map<String, String> row = stockAdapter.getItem(position);
		if (row != null) {
			// Every column goes to GoodDetail as a string extra, with the column names under "type".
			Intent intent = new Intent(this, GoodDetail.class);
			Bundle bundle = new Bundle();
			for (String column : stockAdapter.getColumns()) {
				bundle.putString(column, row.get(column));
			}
			bundle.putStringArray("type", stockAdapter.getColumns());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		// Asks page 1 again and puts new rows in front, keeping the page counter.
		int current = pageNo;
		pageNo = 1;
		stockAdapter.setUniqueOnly(true);
		requestPage();
		pageNo = current;
	}

	@Override
	public void loadData() {
		listView.setAdapter(stockAdapter);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
		super.onListLoaded(list, columns, empty);
		if (!empty) {
			if (!stockAdapter.isUniqueOnly()) {
				pageNo++;
				stockAdapter.addItems(list);
			} else {
				stockAdapter.prependItems(list);
			}
		}
		stockAdapter.setUniqueOnly(false);
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		// Columns must be set before rows bind.
		stockAdapter.setColumns(columns);
	}
}
