/*
 * Shows the batches of one goods item in one store, page by page, lets the user tick batches, and
 * returns the ticked ones with result code 9. Loading starts in setupListeners, and its replies
 * arrive through onItemsLoaded and onListLoaded. Each row map carries its own ischoose flag, which
 * the row views toggle and returnSelection reads. Picking an entry in the drawer resets paging and
 * reloads with that filter id. For order type 1002, a button lets the user create a batch locally,
 * and an empty selection falls back to returning the goods item itself.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.data.DataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableList;
import app.util.ParcelableMap;

/**
 * 批次选择界面页面
 */
public class BatchinfoChoose extends SearchListActivity {
	private int goodsId;
	private int storeId;
	/**
	 * pageIndex is the 1-based page the next request asks for; onListLoaded advances it after each
	 * reply that is not finished.
	 */
	private int pageSize = 20;
	private int pageIndex = 1;
	private boolean showAddButton = false;
	private Map<String, String> itemInfo;
	private SortableListAdapter<Map<String, String>> adapter;
	/**
	 * Filter id sent with every request; it starts from the launch extra and is replaced by the
	 * drawer choice.
	 */
	private int ssId = 0;
	private int orderTypeId = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchEnabled = false;
		filterVisible = false;
		loadMoreEnabled = true;
		pullRefreshEnabled = false;
		actionVisible = true;
		drawerEnabled = true;
		actionIcon = R.drawable.editok;
		Intent intent = getIntent();
		goodsId = intent.getIntExtra("goodsid", 0);
		storeId = intent.getIntExtra("storeid", 0);
		ssId = intent.getIntExtra("ss_ID", 0);
		orderTypeId = intent.getIntExtra("ordertypeid", 1);
		// Order type 1002 enables the add-batch button and, in returnSelection, the fallback of
		// returning the item itself.
		showAddButton = orderTypeId == 1002;
		Parcelable item = intent.getParcelableExtra("item");
		if (item instanceof ParcelableMap) {
			itemInfo = ((ParcelableMap) item).getMap();
			title = itemInfo.get("名称") + "批次选择";
			findView(R.id.title).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BatchinfoChoose.this,
							GoodsDescription.class);
					intent.putExtra("goodsid", goodsId);
					startActivity(intent);
				}
			});
		} else {
			title = "批次选择";
		}
		setupListeners();
	}

	private void setupListeners() {
		// The arguments are positional: 90, goods, store, date, user, page size, current page, the
		// item's unit ID (0 without an item), filter id and order type. This activity is passed as
		// the callback, so rows arrive in onListLoaded.
		List<Object> params = new ArrayList<Object>();
		params.add((Integer) 90);
		params.add(goodsId);
		params.add(storeId);
		params.add(BaseApplication.getCustomDate());
		params.add(BaseApplication.getEffectiveUserId());
		params.add(pageSize);
		params.add(pageIndex);
		params.add(itemInfo == null ? 0 : CommonUtil.toIntOrZero(itemInfo.get("单位ID")));
		params.add(ssId);
		params.add(orderTypeId);
		httpTask.load(this,params);
	}

	@Override
	protected void onMenuItemSelected(int position) {
		super.onMenuItemSelected(position);
		Map<String, String> item = menuAdapter.getItem(position);
		if (item != null) {
			// The list restarts at page 1 so that the filtered rows do not append to the old ones.
			adapter.clearItems();
			pageIndex = 1;
			ssId = CommonUtil.toIntOrZero(item.get("编号"));
			setupListeners();
		}
	}

	@Override
	protected void onDrawerOpened() {
		super.onDrawerOpened();
		// The drawer list is fetched only while it is empty, so reopening the drawer does not
		// reload it.
		if (menuAdapter.getCount() == 0) {
			menuAdapter.setSelectionMode(64);
			httpTask.load(new DataCallback() {

				@Override
				public void handleError(String msg, Exception e) {
					DialogUtil.showToast(BatchinfoChoose.this, msg);
				}

				@Override
				public void onListLoaded(List<Map<String, String>> items,
									  String[] columns, boolean finished) {
					menuAdapter.setColumns(columns);
					// A synthetic row with 0 in the first column and the label in the third goes
					// first. When the reply reports finished, it is the only row.
					Map<String, String> item = new HashMap<String, String>();
					item.put(columns[0], Integer.toString(0));
					item.put(columns[2], "全部");
					menuAdapter.addItem(item);
					if (!finished) {
						menuAdapter.addItems(items);
					}
				}
			},113,20,0,storeId,goodsId,"",1);
		}
	}

	@Override
	public void loadData() {
		adapter = new SortableListAdapter<Map<String, String>>(this) {

			@Override
			public int getLayoutId() {
				return R.layout.batchinfoitem;
			}

			@Override
			public void bindViewHolder(ViewHolder holder, final int position) {
				final Map<String, String> item = getItem(position);
				if (item != null) {
					TextView batchinfoid = (TextView) holder.findView(R.id.batchinfoid);
					TextView outtime = (TextView) holder.findView(R.id.outtime);
					TextView shelflifetime = (TextView) holder
							.findView(R.id.shelflifetime);
					TextView shelflife = (TextView) holder.findView(R.id.shelflife);
					CheckBox checkBox = (CheckBox) holder.findView(R.id.checkBox);
					TextView available = (TextView) holder.findView(R.id.available);
					TextView stock_number = (TextView) holder.findView(R.id.stock_number);
					RelativeLayout layout = (RelativeLayout) holder.findView(R.id.layout);
					TextView tray_name = (TextView) holder.findView(R.id.tray_name);
					batchinfoid.setText(BillUtils.concatSerializables("批号:",
							item.get("批号")));
					outtime.setText(BillUtils.concatSerializables("出厂日期:",
							item.get("出厂日期")));
					shelflifetime.setText(BillUtils.concatSerializables("保质期截止日期:",
							item.get("保质期截止日期")));
					shelflife.setText(BillUtils.concatSerializables("有效天数:",
							item.get("有效天数")));
					tray_name.setText(BillUtils.concatSerializables("货位名称:", item.get("货位名称")));
					// Both quantities show *** unless isShowVail or isShowStock, respectively,
					// returns true.
					if (isShowVail()) {
						available.setText(BillUtils.concatSerializables("可用数量:",
								CommonUtil.formatDecimal(item.get("可用数量"), BillUtils.quantityScale)));
					}else {
						available.setText(BillUtils.concatSerializables("可用数量:***"));
					}
					if (isShowStock()) {
						stock_number.setText(BillUtils.concatSerializables("实际数量:",
								CommonUtil.formatDecimal(item.get("实际数量"), BillUtils.quantityScale)));
					}else {
						stock_number.setText(BillUtils.concatSerializables("实际数量:***"));
					}
					// Selection is a string flag in the row map, so it survives view recycling and
					// is exactly what returnSelection reads. Both the box and the whole row toggle
					// it, then tell the activity and redraw.
					checkBox.setChecked(CommonUtil.isTrue(item.get("ischoose")));
					checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							item.put("ischoose", Boolean.toString(!CommonUtil
									.isTrue(item.get("ischoose"))));
							BatchinfoChoose.this.onListItemClick(position);
							notifyDataSetChanged();
						}
					});
					layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							item.put("ischoose", Boolean.toString(!CommonUtil
									.isTrue(item.get("ischoose"))));
							BatchinfoChoose.this.onListItemClick(position);
							notifyDataSetChanged();
						}
					});
				}
			}
		};
		listView.setAdapter(adapter);
		if (showAddButton) {
			TextView addButton = (TextView) findView(R.id.totalcount);
			addButton.setText("新增批次");
			addButton.setTextColor(Color.WHITE);
			addButton.setGravity(Gravity.CENTER);
			// 45 dp is converted to pixels, so a density of 2.0 gives 90 px.
			addButton.setHeight((int) (45 * getResources().getDisplayMetrics().density));
			addButton.setBackgroundResource(R.drawable.loginbtn);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The shelf-life text is the item's 保质期 followed by its unit, with 天 as the
					// fallback unit: 12 with no unit becomes 12天.
					String qualityName = itemInfo.get("保质期单位");
					if (BillUtils.isEmptyValue(qualityName)) {
						qualityName = "天";
					}
					DialogUtil.showBatchDialog(BatchinfoChoose.this, "", "",
							"", "", itemInfo.get("保质期") + qualityName, itemInfo,
							new DialogUtil.MapCallback() {

								@Override
								public void onResult(Map<String, String> map) {
									if (map != null) {
										// The quantity is set to 1 unless hasSerialManageOnly
										// holds for this map under order type 1002. The new flag
										// marks the batch as created on this page before it joins
										// the list.
										if (!BillUtils.hasSerialManageOnly(map,1002)) {
											map.put("数量", "1");
											
										}
										map.put("new", "1");
										adapter.addItem(map);
									}
								}
							});
				}
			});
		}
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// The action button returns the current selection and closes the page.
		returnSelection();
		finish();
	}

	@Override
	public void onBackPressed() {
		// Leaving by back still reports result 9, and for order type 1002 it carries an empty
		// selectgoods list. These extras are kept in BillUtils.cachedBundle, which returnSelection
		// clears instead.
		Intent intent = new Intent();
		if(getIntent().getIntExtra("ordertypeid", 1) == 1002)
		{
			List<Map<String, String>> selectedItems = new ArrayList<Map<String,String>>();
			intent.putExtra("selectgoods", new ParcelableList(selectedItems));
		}
		intent.putExtra("id", 9);
		setResult(9, intent);
		BillUtils.cachedBundle = intent.getExtras();
		super.onBackPressed();
	}

	private void returnSelection() {
		List<Map<String, String>> selectedItems = new ArrayList<Map<String, String>>();
		List<Map<String, String>> allItems = adapter.getItems();
		for (Map<String, String> item : allItems) {
			if (CommonUtil.isTrue(item.get("ischoose"))) {
				// Each ticked row starts from a copy of the item info and is overlaid with the
				// row, so batch values win on shared keys, and then ListID is dropped. Example:
				// item {名称: A, 单位ID: 3} plus row {批号: B1, ListID: 7, ischoose: true} gives {名称: A,
				// 单位ID: 3, 批号: B1, ischoose: true}.
				Map<String, String> selectedItem = new HashMap<String, String>(
						itemInfo);
				selectedItem.putAll(item);
				selectedItem.remove("ListID");
				selectedItems.add(selectedItem);
			}
		}
		if (selectedItems.isEmpty()) {
			if(getIntent().getIntExtra("ordertypeid", 1) == 1002)
			{
				selectedItems.add(itemInfo);
			}
		}
		Intent intent = new Intent();
		// With nothing to return, the selectgoods extra is left out altogether.
		if (selectedItems.size() > 0) {
			intent.putExtra("selectgoods", new ParcelableList(selectedItems));
		}
		intent.putExtra("id", 9);
		BillUtils.cachedBundle = null;
		setResult(9, intent);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> items, String[] columns,
			boolean finished) {
		super.onListLoaded(items, columns, finished);
		// A finished reply adds no rows and leaves pageIndex unchanged; otherwise every new row
		// starts unticked.
		if (!finished) {
			pageIndex++;
			for (Map<String, String> item : items) {
				item.put("ischoose", "false");
				adapter.addItem(item);
			}
		}
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		// Keeps the adapter's column list in step with the latest reply.
		adapter.setColumns(columns);
	}

	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		// Requests the page at the current pageIndex, whose rows onListLoaded appends to those
		// already listed.
		setupListeners();
	}
}
