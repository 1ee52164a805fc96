/*
 * Lists goods page by page with category filtering, keyword search, barcode scanning and an
 * optional pick-one mode. setupListeners sends the current page, category and keyword to httpTask,
 * with this activity as the callback. onListLoaded then appends the rows, advances page and
 * rebuilds the search suggestions. The listSorted flag set before a request tells onListLoaded
 * whether the load was a refresh, which only stamps the refresh time and leaves page unchanged.
 * After a network failure in offline mode the user can switch to offline data; that choice is
 * passed on to GoodsDescription.
 */
package com.fensatra.t1fx.activity;

import app.report.GoodsListAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.fensatra.t1fx.R;

import app.util.ApiFactory;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.data.DataCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsManage extends SearchListActivity implements View.OnClickListener {
	protected DateFilterPopup actionMenu;
	protected GoodsListAdapter adapter;
	/**
	 * page is the next page to request and starts at 1; it only advances after a final,
	 * non-refresh load.
	 */
	protected int page = 1, pageSize = 20;
	/**
	 * nameKey is the row field used both for search suggestions and for matching a picked
	 * suggestion.
	 */
	protected String keyword = "", nameKey = "商品名称";
	protected int categoryId = 0;
	/**
	 * When true, tapping a row returns it to the caller instead of opening its details.
	 */
	private boolean selectMode = false;
	/**
	 * 0 for network data and 1 after the user accepts offline data; sent to GoodsDescription as
	 * "isOff".
	 */
	private int offlineMode;

	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		adapter.setListSorted(false);
		setupListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, and the scanned code is read from the "result"
		// extra and searched like typed text.
		if (resultCode == RESULT_OK) {
			onScanned(data.getExtras().getString("result"));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.qrscan:
			actionMenu.dismiss();
			startActivityForResult(new Intent(this, CaptureActivity.class), 0);
			break;
		case R.id.newgoods:
			actionMenu.dismiss();
			adapter.reloadImages();
			break;
		// Both picture-mode cases end by closing the popup.
		case R.id.modeswitch:
			adapter.togglePictureMode();
			actionMenu.dismiss();
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawerEnabled = true;
		titleClickable = true;
		title = "商品列表";
		httpTask = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);
		adapter = new GoodsListAdapter(this);
		// A "filter" extra pre-fills the search; null becomes an empty keyword so the request
		// never carries null.
		keyword = getIntent().getStringExtra("filter");
		searchInput.setText(keyword);
		selectMode = getIntent().getBooleanExtra("isgoodselect", false);
		loadMoreEnabled = true;
		if (keyword == null) keyword = "";
		adapter.setMultiSelectMode(false);
		actionIcon = R.drawable.main_new;
		actionVisible = true;
		// Display options are stored per account, in preferences named by the account's set name
		// plus the user name.
		SharedPreferences pref = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE);
		boolean showstock = pref.getBoolean("showstock", true);
		boolean isshowvail = pref.getBoolean("isshowvail", false);
		boolean goodspicmode = pref.getBoolean("goodspicmode", true);
		adapter.setShowOptions(goodspicmode, isshowvail, showstock);

		((LinearLayout)findView(R.id.SearchLayout)).setBackgroundColor(0xFFFFFFFF);
		((LinearLayout)findView(R.id.containlayout)).setBackgroundColor(0xFFFFFFFF);
		adapter.setListSorted(false);

		actionMenu = DateFilterPopup.newInstance();
		actionMenu.setClickListener(this);
		View actionView = View.inflate(this, R.layout.goodsmangeractionview, null);
		actionMenu.setContent(actionView);
		setSearchHint("输入商品名称/条码/编码查询");
		registerScannerReceiver();
	}

	@Override
	protected void onMenuItemSelected(int position) {
		super.onMenuItemSelected(position);
		adapter.clearProducts();
		page = 1;
		// The category id comes from the item's first column; the "全部" entry added in
		// onDrawerOpened has id 0, which is used as no category. Keyword and page are reset so the
		// new category starts clean.
		categoryId = CommonUtil.toIntOrZero(menuAdapter.getItem(position).get(menuAdapter.getColumns()[0]));
		keyword = "";
		adapter.setListSorted(false);		
		setupListeners();
	}

	@Override
	protected void onDrawerOpened() {
		super.onDrawerOpened();
		// Categories load only while the menu is empty, so they are fetched once. The blank id-0
		// entry is always added first, and the real rows are added only when the result is final.
		if (menuAdapter.getCount() == 0) {
			DataCallback callback = new DataCallback() {

				@Override
				public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean hasMore) {
					menuAdapter.setColumns(columns);
					Map<String, String> blank = new HashMap<String, String>();
					blank.put(columns[0], Integer.toString(0));
					blank.put(columns[1], "全部");
					menuAdapter.addItem(blank);
					if (!hasMore) {
						menuAdapter.addItems(data);
					}
				}

				@Override
				public void handleError(String message, Exception e) {
					if (e != null) e.printStackTrace();
					DialogUtil.showToast(GoodsManage.this, message);
				}

			};
			httpTask.load(callback, 76, 0, 0, BaseApplication.getEffectiveUserId(), 0);
		}
	}

	@Override
	public void onListItemClick(int position) {
		super.onListItemClick(position);
		// In pick mode the name and "s_ID" go back with result code 12 and the screen closes.
		if (selectMode) {
			Map<String, String> item = adapter.getProduct(position);
			Intent i = new Intent();
			i.putExtra("goodsname", item.get("商品名称"));
			i.putExtra("goodsno", item.get("s_ID"));
			setResult(12, i);
			finish();
			return;
		}

		Intent intent = new Intent(this, GoodsDescription.class);
		// Every field of the row is copied into the intent, plus the offline flag and the row id
		// as an int "goodsid".
		for (Map.Entry<String, String> entry : adapter.getProduct(position).entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		intent.putExtra("isOff", offlineMode);
		intent.putExtra("goodsid", (int)adapter.getItemId(position));
		startActivity(intent);
	}

	@Override
	protected void onScanned(String result) {
		// Puts the scanned code in the box and runs a normal search, which resets paging.
		searchInput.setText(result);
		onSearchClick();
		super.onScanned(result);
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		actionMenu.showAsDropdown(titleView);		
	}

	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		int tmpPage = page;
		adapter.setListSorted(true);
		page = 1;
		setupListeners();
		page = tmpPage;
	}

	/**
	 * Builds the list request from the current state in this order: 12, pageSize, page,
	 * categoryId, keyword, user id. Results come back to this activity's onListLoaded or
	 * handleError.
	 */
	protected void setupListeners() {
		List<Object>args = new ArrayList<Object>();
		args.add(12);
		args.add(pageSize);
		args.add(page);
		args.add(categoryId);
		args.add(keyword);
		args.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, args);
	}

	@Override
	public void loadData() {
		listView.setPadding(0, 0, 0, 0);
		listView.setDivider(new ColorDrawable(0x88CCCCCC));
		listView.setDividerHeight(1);
		listView.setAdapter(adapter);
		adapter.setListView(listView);
		if (keyword != null) searchInput.setText(keyword);
		// Picking a suggestion hides the keyboard and narrows the list to the first row whose name
		// matches; rows without a name are skipped.
		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager inputMethod = (InputMethodManager) searchInput.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				List<Map<String, String>> goodslist = adapter.getProducts();
				for (int i = 0; i <goodslist.size(); i++) {
					if (goodslist.get(i).get(nameKey) != null) {
						if (goodslist.get(i).get(nameKey).equals(parent.getAdapter().getItem(position))) {
							Map<String,String> selected_goods = goodslist.get(i);
							adapter.getProducts().clear();
							adapter.getProducts().add(selected_goods);
							adapter.notifyDataSetChanged();
							break ;	
						}
					} 					
				}
			}
		});
		setupListeners();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// The add action first checks the user's permission and opens the add screen only when the
		// final result's "权限" value is true.
		httpTask.load(new DataCallback() {

			@Override
			public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean hasMore) {
				if (!hasMore && CommonUtil.isTrue(data.get(0).get("权限"))) {
					Intent intent = new Intent(GoodsManage.this, GoodsAddActivity.class);
					startActivityForResult(intent, 1);
				}
				else DialogUtil.showToast(GoodsManage.this, R.string.author_forbidden);
			}

			@Override
			public void handleError(String message, Exception e) {
				DialogUtil.showToast(GoodsManage.this, message);
			}
		}, 83, BaseApplication.getEffectiveUserId(), "商品信息", 2);
	}

	@Override
	protected void onSearchClick() {
		super.onSearchClick();
		// A new search restarts at page 1 with an empty list and reads the keyword from the box.
		page = 1;
		adapter.clearProducts();
		adapter.setListSorted(false);
		keyword = searchInput.getText().toString();
		setupListeners();
	}

	@Override
	public void handleError(String message, Exception e) {
		super.handleError(message, e);
		// Only IO failures while offline mode is enabled offer offline data. Accepting switches
		// httpTask to strategy 2, marks offlineMode and repeats the same request.
		if (BaseApplication.isOfflineMode() && (e instanceof IOException)) {
			DialogInterface.OnClickListener offlineListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					httpTask = ApiFactory.getStrategy(GoodsManage.this, 2);
					offlineMode = 1;
					setupListeners();
				}
			};
			DialogUtil.showConfirm(this, "网络连接出现故障,是否使用离线数据", offlineListener);
		}
	}

	@Override
	public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean hasMore) {
		super.onListLoaded(data, columns, hasMore);
		// Rows are appended only from a final result; a refresh keeps page, while a normal load
		// moves it forward.
		if (!hasMore) {
			if (adapter.isListSorted()) {
				listView.setRefreshTime(new Date());
			} else {
				page ++;
			}
			for (Map<String, String> item : data) {
				adapter.addProduct(item);
			}
		}
		// The flag is cleared after every load, so only the load that set it counts as a refresh.
		adapter.setListSorted(false);
		@SuppressWarnings("unchecked")
		List<String>usernames = new ArrayList<String>();
		// Suggestions are rebuilt from every product now loaded, and the local adapter shadows the
		// list adapter field.
		for (Map <String, String> tempgoods :adapter.getProducts()) {
			String goodsname = tempgoods.get(nameKey);
			usernames.add(goodsname);
		} 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, android.R.id.text1, usernames);
		searchInput.setAdapter(adapter);
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		super.onItemsLoaded(columns);
		// Column names are passed to the list adapter so it can read the row fields.
		adapter.setItemFields(columns);
	}
}
