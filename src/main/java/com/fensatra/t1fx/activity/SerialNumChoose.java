/*
 * Lets the user review and pick serial numbers for one product line and returns the picked ones to
 * the caller. onCreate reads the stock, product, order-line and order-type ids and the behaviour
 * flags from the intent. loadData seeds the list from the serialNum and pickedSerial extras and
 * adds the bottom button bar. When isPick is set, it also requests page pageNo of 20 serials from
 * the server. Each row is a map whose picked entry holds "true" or "false". Row clicks, scans, the
 * input dialog, and the select-all and invert buttons change it. onRefresh returns the picked
 * serials and closes the screen.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.callback.MessageListener;
import app.order2.SerialInputDialog;
import app.report.SortableListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * <b>序列号选择界面</b> 根据传入参数设置序列号
 */
public class SerialNumChoose extends SearchListActivity {
	/**
	 * The next page to request. It advances only after a successful load in onListLoaded, so a
	 * failed page is asked for again.
	 */
	private int pageNo;
	// 需要传入的条件
	private int stockId;
	private int ssId;
	private int prodId;
	private SortableListAdapter<Map<String, String>> serialAdapter;
	private int prodOrder;
	private View bottomView;

	public SerialNumChoose() {
		pageNo = 1;
		stockId = 0;
		ssId = 0;
		prodId = 0;
		prodOrder = 0;
		orderTypeId = 0;
	}

	/**
	 * Sends command 110 with a page size of 20. It does nothing unless the isPick extra enabled
	 * loading, in which case only the serials passed in are listed.
	 */
	private void setupListeners() {
		if (loadMoreEnabled) {
			httpTask.load(this, 110, stockId, ssId, prodId, 20, pageNo, BaseApplication.getEffectiveUserId(), prodOrder, orderTypeId);
		}
	}

	/**
	 * Set from the ordertypeid extra in onCreate, defaulting to 1 there, and also passed to
	 * SerialInputDialog.
	 */
	private int orderTypeId;

	/**
	 * Looks the serial up through the adapter, whose id key is set to SerialNO in loadData. A
	 * serial already listed only gets a duplicate toast and is marked picked again. A new serial
	 * is added as picked only when canAdd is true; otherwise nothing changes.
	 */
	private void addSerial(String serialNO, boolean canAdd) {
		Map<String, String> serial = new HashMap<>(2);
		serial.put("SerialNO", serialNO);
		serial.put("picked", "true");
		int index = serialAdapter.indexOfItem(serial);
		if (index < 0 && canAdd) {
			serialAdapter.addItem(serial);
		} else if (index >= 0) {
			DialogUtil.showToast(this, "序列号存在重复");
			serialAdapter.getItem(index).put("picked", "true");
			serialAdapter.notifyDataSetChanged();
		}
	}

	@Override
    protected void onRefresh2() {
		super.onRefresh2();
		// Fetches the next page, which onListLoaded merges into the list.
		setupListeners();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.actionbtn:
			// 新增
			SerialInputDialog inputDialog = SerialInputDialog.newInstance(orderTypeId);
			inputDialog.setMessageListener(new MessageListener() {
				@Override
				public void onMessage(String s, Exception e) {
					DialogUtil.showToast(SerialNumChoose.this, s);
				}
			});
			inputDialog.setResultListener(new SerialInputDialog.Companion.ResultListener() {
				@Override
				public void onResult(List<String> list) {
					if (list == null) {
						// 出错时重新打开输入框
						onClick(v);
					} else {
						// Serials typed in the dialog are always added with canAdd true and are
						// not trimmed, unlike scanned codes.
						for (String sn : list) {
							addSerial(sn, true);
						}
					}
				}

			});
			inputDialog.show(getSupportFragmentManager(), "serial");
			break;
		case R.id.button:
			// Marks every listed serial as picked.
			for (Map<String, String> map : serialAdapter.getItems()) {
				map.put("picked", "true");
			}
			serialAdapter.notifyDataSetChanged();
			break;
		case R.id.delbtn:
			// Inverts each row's picked state.
			for (Map<String, String> map : serialAdapter.getItems()) {
				map.put("picked", Boolean.toString(!CommonUtil.isTrue(map.get("picked"))));
			}
			serialAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pullRefreshEnabled = false;
		searchEnabled = false;
		// isPick turns on paging from the server. forbidden hides the toolbar action, the bottom
		// bar and the check boxes.
		loadMoreEnabled = getIntent().getBooleanExtra("isPick", false);
		actionVisible = !getIntent().getBooleanExtra("forbidden", false);
		actionIcon = R.drawable.editok;
		stockId = getIntent().getIntExtra("stockID", 0);
		prodId = getIntent().getIntExtra("prod_ID", 0);
		ssId = getIntent().getIntExtra("ss_ID", 0);
		// Negative ss_ID and Prod_Order values are clamped to 0 before they are sent.
		ssId = ssId < 0 ? 0 : ssId;
		prodOrder = getIntent().getIntExtra("Prod_Order", 0);
		orderTypeId = getIntent().getIntExtra("ordertypeid", 1);
		prodOrder = prodOrder < 0 ? 0 : prodOrder;
		title = "序列号选择";
		// When the force extra is set, httpTask is switched to the FORCE_NET strategy for this
		// screen's requests.
		if (getIntent().getBooleanExtra("force", false)) {
			httpTask = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);
		}
		initList();
		registerScannerReceiver();
	}

	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		Map<String, String> item = serialAdapter.getItem(position);
		if (item != null) {
			// Flips picked, stored as the string form of the boolean.
			item.put("picked", String.valueOf(!CommonUtil.isTrue(item.get("picked"))));
			serialAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onScanned(String code) {
		super.onScanned(code);
		// A scanned serial that is not yet listed is added only when the caller passed canAdd.
		boolean canAdd = getIntent().getBooleanExtra("canAdd", false);
		addSerial(code.trim(), canAdd);
	}

	@Override
	protected void loadData() {
		serialAdapter = new SortableListAdapter<Map<String, String>>(this) {

			@Override
			public int getLayoutId() {
				return R.layout.adapter_multi_choose;
			}

			@Override
			public void bindViewHolder(ViewHolder viewHolder, final int position) {
				final Map<String, String> map = getItem(position);
				if (map != null) {
					TextView serial = (TextView) viewHolder.findView(R.id.text);
					serial.setText(map.get("SerialNO"));
					CheckBox checkBox = (CheckBox) viewHolder.findView(R.id.checked);
					if (actionVisible) {
						checkBox.setChecked(CommonUtil.isTrue(map.get("picked")));
						checkBox.setEnabled(actionVisible);
						serial.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// 序列号文字也能点击选中
								onListItemClick(position);
							}
						});
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// 复选框事件通知触发列表点击事件
								onListItemClick(position);
							}
						});
					} else {
						checkBox.setVisibility(View.GONE);
					}
				}
			}
		};
		// A semi-transparent grey divider one density-independent pixel high.
		listView.setDivider(new ColorDrawable(0x88CCCCCC));
		listView.setDividerHeight((int) getResources().getDisplayMetrics().density);
		listView.setAdapter(serialAdapter);
		serialAdapter.setIdKey("SerialNO");
		String old = getIntent().getStringExtra("serialNum");
		// pickedSerial defaults to serialNum, so when it is absent every passed serial starts
		// picked. Example: serialNum A,B with pickedSerial B,C gives A unpicked and B picked, and
		// the second loop then appends C as picked.
		String checked = getIntent().getExtras().getString("pickedSerial", old);
		String[] olds = new String[0];
		// 先显示默认序列号
		if (!BillUtils.isEmptyValue((Object) old)) {
			olds = old.split(",");
			for (String s : olds) {
				Map<String, String> sn = new HashMap<>(4);
				sn.put("SerialNO", s);
				sn.put("picked", String.valueOf(Arrays.asList(checked.split(",")).contains(s)));
				serialAdapter.addItem(sn);
			}
		}
		// 再根据已选号码补齐实现自动选中已有序列号码
		if (!BillUtils.isEmptyValue((Object) checked)) {
			String[] initPicked = checked.split(",");
			HashSet<String> set = new HashSet<>(Arrays.asList(olds));
			for (String s : initPicked) {
				if (!set.contains(s)) {
					Map<String, String> sn = new HashMap<>(4);
					sn.put("SerialNO", s);
					sn.put("picked", "true");
					serialAdapter.addItem(sn);
				}
			}
		}
		// The bar is inserted as the first child of containlayout, and its add button stays hidden
		// unless canAdd is set.
		if (actionVisible) {
			bottomView = View.inflate(this, R.layout.bottomlayout, null);
			TextView save = (TextView) bottomView.findViewById(R.id.actionbtn);
			TextView all = (TextView) bottomView.findViewById(R.id.button);
			TextView back = (TextView) bottomView.findViewById(R.id.delbtn);
			save.setOnClickListener(this);
			save.setText("新增");
			all.setOnClickListener(this);
			all.setVisibility(View.VISIBLE);
			all.setText("全选");
			back.setOnClickListener(this);
			back.setVisibility(View.VISIBLE);
			back.setText("反选");
			((ViewGroup) findView(R.id.containlayout)).addView(bottomView, 0);
			if (!getIntent().getBooleanExtra("canAdd", false)) {
				save.setVisibility(View.GONE);
			}
		} else {
			updateTitle("序列号列表");
		}
		// Server rows arrive in onListLoaded after the seeded ones.
		setupListeners();
	}

	@Override
    protected void onRefresh() {
		// Picked serials are joined in list order and the trailing comma is removed. For example,
		// A and C picked give A,C, and nothing picked gives an empty string.
		StringBuilder serials = new StringBuilder();
		for (Map<String, String> map : serialAdapter.getItems()) {
			if (CommonUtil.isTrue(map.get("picked"))) {
				serials.append(map.get("SerialNO")).append(',');
			}
		}
		Intent i = new Intent();
		if (serials.length() > 0) {
			serials.deleteCharAt(serials.length() - 1);
		}
		i.putExtra("result", serials.toString());
		// The caller receives result code 110 with the joined serials under the result extra.
		setResult(110, i);
		finish();
	}

	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] items, boolean error) {
		super.onListLoaded(list, items, error);
		if (!error) {
			for (Map<String, String> sn : list) {
				// Server rows already present, such as ones seeded from the intent, are skipped so
				// their picked state is kept.
				if (serialAdapter.indexOfItem(sn) < 0) {
					serialAdapter.addItem(sn);
				}
			}
			pageNo++;
		}
	}
}
