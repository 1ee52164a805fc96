/*
 * Shows a paged, searchable list of current stock per goods item. The query uses the goods text,
 * stock name, tray name and unit type that NowStockSearch passes in through the launching intent's
 * extras. Every reload goes through setupListeners, which packs the shared state (search text,
 * page, filter bits, group fullId, dwType) into one parameter list for httpTask. The rows come
 * back in onListLoaded and are appended, or prepended when a load-more pass set the adapter's
 * unique-only flag. The title dropdown picks the unit type, the drawer picks a group and the
 * settings action edits which filters are on; each of these clears the adapter and reloads from
 * page 1.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.billing.DataResult;
import app.data.DataCallback;
import app.data.DataLoader;
import app.report.SortableListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NowStockList extends SearchListActivity {

	private SortableListAdapter<Map<String, String>> listAdapter;
	/**
	 * pageIndex is the next page to request; it advances only when a normal, not unique-only, page
	 * arrives in onListLoaded.
	 */
	private int pageSize = 20, pageIndex = 1;
	// 选中分组
	private String fullId = "";
	private DateFilterPopup stockPresenter;
	/**
	 * Unit type sent to the server and to the detail screen: 0, 1 or 2 as chosen from the title
	 * dropdown.
	 */
	private int dwType = 0;
	private boolean showStock, showAvailable;
	private int stockId, trayId;
	private String stockName, trayName;
	/**
	 * One flag per entry of R.array.filters, in the same order; the dialog in onRefresh edits this
	 * array directly.
	 */
	private boolean[] filterFlags;
	private String[] filterNames;
	private TextView totalCountView;

	public NowStockList() {
		super();
		stockPresenter = DateFilterPopup.newInstance();
	}

	/**
	 * Builds the query in a fixed positional order (leading 91, search text, stock name, user,
	 * page size, page index, filter bits, group fullId, tray name, dwType) and starts the load;
	 * callers set pageIndex and clear the adapter first when they want a fresh list.
	 */
	private void setupListeners() {
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(91);
		parameters.add(searchInput.getText().toString());
		parameters.add(stockName);
		parameters.add(BaseApplication.getEffectiveUserId());
		parameters.add(pageSize);
		parameters.add(pageIndex);
		StringBuilder sb = new StringBuilder();
		// Filter flags go out as a digit string in index order, so flags [true,false,true] become
		// "101".
		for (boolean b : filterFlags)
			sb.append(b ? 1 : 0);
		parameters.add(sb.toString());
		parameters.add(fullId);
		parameters.add(trayName);
		parameters.add(dwType);
		// No request is started while the loading indicator is showing, so a trigger during a load
		// is dropped rather than queued.
		if (!isLoadingShowing())
			httpTask.load(this, parameters);
	}

	/**
	 * Restores filterFlags from the preference keyed by this class name; a stored 0 turns every
	 * filter on, which is one reason the dialog refuses to save an all-off set.
	 */
	private void loadFilters() {
		long flags = PrefUtils.getLong(PrefUtils.getAppPreferences(this), getClass().getName());
		if (flags == 0)
			for (int i = 0; i < filterFlags.length; i++)
				filterFlags[i] = true;
		else
			for (int i = 0; i < filterFlags.length; i++) {
				// Bit i of the stored value maps to filter i: a stored 5 (binary 101) gives
				// [true,false,true] for three filters.
				filterFlags[i] = Math.abs((flags >>> i) % 2) == 1;
			}
	}

	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		setupListeners();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The three popup entries are relabelled in onCreate as base unit, auxiliary unit 1 and
		// auxiliary unit 2; each closes the popup and reloads from page 1 in that unit.
		switch (v.getId()) {
		case R.id.today:
			stockPresenter.dismiss();
			listAdapter.clearItems();
			pageIndex = 1;
			// 基本单位
			dwType = 0;
			setupListeners();
			break;
		case R.id.week:
			stockPresenter.dismiss();
			listAdapter.clearItems();
			pageIndex = 1;
			// 辅助单位1
			dwType = 1;
			setupListeners();
			break;
		case R.id.month:
			stockPresenter.dismiss();
			listAdapter.clearItems();
			pageIndex = 1;
			// 辅助单位2
			dwType = 2;
			setupListeners();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		searchEnabled = true;
		actionIcon = R.drawable.ic_settings_white_48dp;
		actionVisible = true;
		pullRefreshEnabled = true;
		loadMoreEnabled = true;
		titleClickable = true;
		drawerEnabled = true;
		setSearchHint("输入查询关键字");
		// Extras come from NowStockSearch; stockName stays null when there are no extras, while
		// trayName defaults to an empty string.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			searchInput.setText(bundle.getString("goodsname"));
			stockName = bundle.getString("stockname");
			stockId = bundle.getInt("stockid", 0);
			trayName = bundle.getString("trayName", "");
			trayId = bundle.getInt("trayID", 0);
		}
		totalCountView = (TextView) findView(R.id.totalcount);
		totalCountView.setVisibility(View.VISIBLE);
		SharedPreferences preferences = PrefUtils.getAppPreferences(this);
		showStock = preferences.getBoolean("showstock", true);
		showAvailable = preferences.getBoolean("isshowvail", false);
		filterNames = getResources().getStringArray(R.array.filters);
		// filterFlags must be sized from the filter names before loadFilters runs, and both must
		// come before the first setupListeners call, which iterates the flags.
		filterFlags = new boolean[filterNames.length];
		loadFilters();
		setupListeners();
		View view = getLayoutInflater().inflate(R.layout.popdate, null);
		((TextView) view.findViewById(R.id.today)).setText("基本单位");
		((TextView) view.findViewById(R.id.week)).setText("辅助单位1");
		((TextView) view.findViewById(R.id.month)).setText("辅助单位2");
		stockPresenter.setClickListener(this);
		stockPresenter.setContent(view);
		registerScannerReceiver();
	}

	@Override
	protected void onMenuItemSelected(int position) {
		super.onMenuItemSelected(position);
		// Picking a drawer group narrows the list to that group's s_fullid; the first entry
		// carries an empty fullId, which clears the group filter.
		Map<String, String> item = menuAdapter.getItem(position);
		if (item != null) {
			fullId = item.get("s_fullid");
			pageIndex = 1;
			listAdapter.clearItems();
			setupListeners();
		}
	}

	@Override
	protected void onDrawerOpened() {
		super.onDrawerOpened();
		// The group menu is fetched over the network only when the drawer opens with an empty
		// menu; later openings reuse the loaded items.
		if (menuAdapter.getCount() == 0) {
			DataLoader<DataResult> loader = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);
			DataCallback callback = new DataCallback() {
				@Override
				public void handleError(String errorMsg, Exception e) {
					DialogUtil.showToast(NowStockList.this, errorMsg);
				}

				@Override
				public void onListLoaded(List<Map<String, String>> maps, String[] columns, boolean isSql) {
					menuAdapter.setColumns(columns);
					// A "全部" entry is always placed first, with 0 under columns[0], its label
					// under columns[4] and an empty s_fullid, so the columns must hold at least
					// five names; loaded rows follow it only when isSql is false.
					Map<String, String> fistMenu = new HashMap<String, String>();
					fistMenu.put(columns[0], Integer.toString(0));
					fistMenu.put(columns[4], "全部");
					fistMenu.put("s_fullid", "");
					menuAdapter.addItem(fistMenu);
					if (!isSql) {
						menuAdapter.addItems(maps);
					}
				}
			};
			menuAdapter.setSelectionMode(60);
			List<Object> arguments = new ArrayList<Object>();
			arguments.add(60);
			arguments.add("");
			arguments.add(0);
			arguments.add(stockId);
			arguments.add(0);
			arguments.add(0);
			arguments.add(2);
			arguments.add(0);
			arguments.add(1);
			arguments.add(1);
			arguments.add(BaseApplication.getEffectiveUserId());
			arguments.add(pageSize);
			arguments.add(0);
			arguments.add(1);
			arguments.add(0);
			loader.load(callback, arguments);
		}
	}

	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		// Opens the detail screen for the tapped item, passing its 商品ID along with the current
		// unit type, stock id and tray id.
		Map<String, String> map = listAdapter.getItem(position);
		if (map != null) {
			Intent intent = new Intent(this, StockListDetal.class);
			intent.putExtra("goodsid", map.get("商品ID"));
			intent.putExtra("dwType", dwType);
			intent.putExtra("stockID", stockId);
			intent.putExtra("trayID", trayId);
			startActivity(intent);
		}
	}

	@Override
	protected void onScanned(String code) {
		super.onScanned(code);
		// A scanned code replaces the search text and restarts the list from page 1.
		searchInput.setText(code);
		listAdapter.clearItems();
		pageIndex = 1;
		setupListeners();
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		stockPresenter.showAsDropdown(titleView);
	}

	@Override
	public void showToast(String message) {
		super.showToast(message);
		// Clearing the unique-only flag after a failed load keeps the next successful result from
		// being prepended as if it came from a load-more pass.
		listAdapter.setUniqueOnly(false);
	}

	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		// Requests page 1 with the adapter in unique-only mode, then restores pageIndex so the
		// next normal page continues where paging left off; onListLoaded prepends these rows
		// instead of appending them.
		int oldIndex = pageIndex;
		listAdapter.setUniqueOnly(true);
		pageIndex = 1;
		setupListeners();
		pageIndex = oldIndex;
	}

	@Override
	protected void loadData() {
		listAdapter = new SortableListAdapter<Map<String, String>>(this) {

			@Override
			public int getLayoutId() {
				return R.layout.nowstocklistitem;
			}

			@Override
			public void bindViewHolder(ViewHolder holder, int position) {
				Map<String, String> map = getItem(position);
				if (map != null) {
					TextView goodsNameText = (TextView) holder.findView(R.id.goodsname);
					TextView goodsNoText = (TextView) holder.findView(R.id.goodsno);
					TextView goodsModelText = (TextView) holder.findView(R.id.model);
					TextView goodsGuigeText = (TextView) holder.findView(R.id.spec);
					TextView availableText = (TextView) holder.findView(R.id.available);
					TextView stockNumText = (TextView) holder.findView(R.id.stocknum);
					String goodsName = map.get(getColumns()[2]);
					// 商品状态 1, 2 and 3 append a bracketed suffix, so name "X" with status 2 shows
					// as "X(停购)"; a missing or non-numeric status reads as 0 and leaves the name
					// unchanged.
					switch (CommonUtil.toIntOrZero(map.get("商品状态"))) {
					// 停用商品
					case 1:
						goodsName = BillUtils.concatSerializables(goodsName, '(', "停用", ')');
						break;
					// 停购
					case 2:
						goodsName = BillUtils.concatSerializables(goodsName, '(', "停购", ')');
						break;
					// 停销商品
					case 3:
						goodsName = BillUtils.concatSerializables(goodsName, '(', "停销", ')');
						break;
					}
					goodsNameText.setText(goodsName);
					// 商品型号
					goodsModelText.setText(BillUtils.buildRequestUrl(getColumns()[3], ":", map.get(getColumns()[3])));
					// Each field shows its loaded column name, a colon and the row value, picked
					// by column position; quantities in columns 5 and 6 are formatted to
					// BillUtils.quantityScale and followed by the values of columns 7 and 8, or
					// shown as *** when the matching preference is off.
					goodsGuigeText.setText(BillUtils.buildRequestUrl(getColumns()[4], ":", map.get(getColumns()[4])));
					goodsNoText.setText(BillUtils.buildRequestUrl(getColumns()[1], ":", map.get(getColumns()[1])));
					// 可用量，
					if (!showAvailable)
						availableText.setText(BillUtils.buildRequestUrl(getColumns()[5], ":***"));
					else
						availableText.setText(BillUtils.buildRequestUrl(getColumns()[5], ":\n",
								CommonUtil.formatDecimal(map.get(getColumns()[5]), BillUtils.quantityScale),
								map.get(getColumns()[7])));
					// 现存量
					if (showStock)
						stockNumText.setText(BillUtils.buildRequestUrl(getColumns()[6], ":\n",
								CommonUtil.formatDecimal(map.get(getColumns()[6]), BillUtils.quantityScale),
								map.get(getColumns()[8])));
					else
						stockNumText.setText(BillUtils.buildRequestUrl(getColumns()[6], ":***"));
				}
			}

		};
		// Rows are keyed by their 商品ID column.
		listAdapter.setIdKey("商品ID");
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Ticking a box writes into filterFlags at once, so cancel reloads the saved flags to undo
		// those edits.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("过滤选项");
		builder.setMultiChoiceItems(filterNames, filterFlags, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				filterFlags[which] = isChecked;
			}
		});
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saving with every filter off is refused: a toast is shown, the saved flags are
				// restored and the dialog is shown again.
				boolean flag = false;
				for (boolean b : filterFlags)
					flag |= b;
				if (!flag) {
					DialogUtil.showToast(NowStockList.this, "至少选择过滤一项");
					loadFilters();
					builder.show();
				} else {
					// Packs the flags into a bitmask with filter i at bit i, so [true,false,true]
					// stores 5, then reloads from page 1 with the new filters.
					long value = 0;
					for (int i = 0; i < filterFlags.length; i++)
						value |= (filterFlags[i] ? 1L : 0L) << i;
					PrefUtils.putAppValue(NowStockList.this, NowStockList.this.getClass().getName(), value);
					listAdapter.clearItems();
					pageIndex = 1;
					setupListeners();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadFilters();
			}
		});
		builder.show();
	}

	@Override
	protected void onSearchClick() {
		super.onSearchClick();
		listAdapter.clearItems();
		pageIndex = 1;
		// Totals show placeholders until the new result arrives in onListLoaded.
		totalCountView.setText("可用量合计:\r现存量合计:");
		setupListeners();
	}

	@Override
	public void showError(String message) {
		super.showError(message);
		// Same unique-only reset as in showToast, for the error path.
		listAdapter.setUniqueOnly(false);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> mapList, String[] columns, boolean isSql) {
		super.onListLoaded(mapList, columns, isSql);
		// Rows are used only when isSql is false; a normal page is appended and advances
		// pageIndex, while a unique-only pass from onLoadMore is prepended and leaves the page
		// unchanged.
		if (!isSql) {
			if (!listAdapter.isUniqueOnly()) {
				pageIndex++;
				listAdapter.addItems(mapList);
			} else
				listAdapter.prependItems(mapList);
		}
		listAdapter.setUniqueOnly(false);
		// Totals come from the 现存量合计 and 可用量合计 columns of the first row and are masked as *** when
		// the matching preference is off; an empty list shows zero totals.
		Map<String, String> item = listAdapter.getItem(0);
		if (item != null)
			totalCountView.setText(String.format("现存量合计:%s\n可用量合计:%s", showStock ? CommonUtil.formatDecimal(
					CommonUtil.toBigDecimal((Object) item.get("现存量合计")), BillUtils.quantityScale) : "***", showAvailable ? CommonUtil
					.formatDecimal(CommonUtil.toBigDecimal((Object) item.get("可用量合计")), BillUtils.quantityScale) : "***"));
		else
			totalCountView.setText("现存量合计:0.00\n可用量合计:0.00");
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		// bindViewHolder reads fields by column position, so these names must be set before rows
		// are bound.
		listAdapter.setColumns(columns);
	}

}
