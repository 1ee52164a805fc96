/*
 * Lists documents of one type, given by the "type" extra, for audit, with keyword search, sorting
 * and paging. setupListeners sends a positional request built from orderType, keyword and pageNo.
 * onListLoaded either appends a new page or, after a load-more, prepends rows while uniqueOnly is
 * set. Tapping a row checks a permission fetched from the network before AuditDetail is opened for
 * a result. A RESULT_OK from that screen reloads the list, and the back key then passes RESULT_OK
 * to the caller. Whether amounts show as numbers or as "***" depends on permissions loaded in
 * loadData.
 */
package com.fensatra.t1fx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;

public class CommonAuditList extends SearchListActivity {

	private int orderType = 0; // 单据类型
	private String keyword = "";
	private int pageNo = 1;
	private int pageSize = 20;
	private SortableListAdapter<Map<String, String>> adapter;
	private DateFilterPopup orderFilter;
	private String[] columnNames;
	/**
	 * Set once a detail screen returns RESULT_OK. It stays set, so onBackPressed reports the
	 * change to the activity that opened this list.
	 */
	private boolean dataChanged = false;
	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		setupListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			dataChanged = true;
			// After a document is changed in AuditDetail, the list restarts from page 1 with no
			// keyword, so the stale rows and the old search are both dropped.
			adapter.clearItems();
			pageNo = 1;
			keyword = "";
			setupListeners();
		}
	}

	@Override
	public void onBackPressed()
	{
		if(dataChanged) setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.date:
			if (adapter.getColumns() != null)
			{
				// Columns 5 and 7 are the same columns the default row layout shows as date and
				// name. Each tap sets the key and flips the sort direction.
				adapter.setSortKey(adapter.getColumns()[5]);
				adapter.toggleSortOrder();
				orderFilter.dismiss();// 点击事件，取消下拉框
			}
			break;
		case R.id.name:
			if (adapter.getColumns() != null)
			{
				adapter.setSortKey(adapter.getColumns()[7]);
				adapter.toggleSortOrder();
				orderFilter.dismiss();// 点击事件，取消下拉框
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderType = getIntent().getIntExtra("type", 0);
		title = getIntent().getStringExtra("title");
		titleClickable = true;
		pullRefreshEnabled = true;
		loadMoreEnabled = true;
		actionVisible = false;
		orderFilter = DateFilterPopup.newInstance();
        // The checks run in order. A title with "进货" or "销售" picks its hint before orderType is
        // looked at. Types 7, 8, 102 and 105 get a popup with no title text, and every other type
        // is labelled by trading party.
        if(title.contains("进货")){
            setSearchHint("输入供应商/制单人查询");
            orderFilter.setTitleText("按供应商");
        }else if (title.contains("销售")) {
            setSearchHint("输入客户/制单人查询");
            orderFilter.setTitleText("按客户");
        }else if (orderType==7 || orderType==102||orderType==105||orderType==8) {
            setSearchHint("输入制单人查询");
            orderFilter.setTitleText((String)null);
        }
		else{
            orderFilter.setTitleText("按往来单位");
            setSearchHint("输入往来单位/制单人查询");
        }
		setupListeners();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The popup layout is inflated again and the listener bound again on every resume, not
		// just once in onCreate.
		orderFilter.inflateLayout(this, R.layout.purchase_pop);
		orderFilter.setClickListener(this);
	}

	@Override
	public void onListItemClick(final int position) {
		super.onListItemClick(position);
		PermissionLoader loader = new PermissionLoader(this, "order_type_conf");
		// The permission is read with FORCE_NET and scoped by orderType. Only a granted "查看" right
		// together with a loaded row opens the detail screen; otherwise a not-authorized toast is
		// shown.
		loader.setLoader(ApiFactory.getStrategy(this, ApiFactory.FORCE_NET));
	// 根据当前界面记录提交的单据类型（orderType），传递给权限对应的表，查询相应权限
    	 loader.setOrderType(orderType);
		loader.setCallback(new PermissionLoader.PermissionCallback() {
			@Override
			public void onLoaded(Map<String, Boolean> mapList) {
				Map<String, String> item = adapter.getItem(position);
		    	 boolean check  = mapList.get("查看");
				if(check&&item != null){
					Intent intent = new Intent(CommonAuditList.this, AuditDetail.class);
					Bundle bundle = new Bundle();
					// The detail screen gets the column-name array under "keyword" and each
					// column's value under its own name, so it can rebuild the row without a fresh
					// query.
					bundle.putStringArray("keyword", columnNames);
					for (String k : columnNames) {
						String v = item.get(k);
						bundle.putString(k, v);
					}
					bundle.putInt("type", orderType);
					bundle.putBoolean("iswaring",false);
					intent.putExtras(bundle);
					// Request code 0. Its RESULT_OK is handled in onActivityResult.
					startActivityForResult(intent, 0);
				}else{
					DialogUtil.showToast(CommonAuditList.this, "您尚未被授权执行该功能！");
				}
			}
		});
	}
	
	@Override
	public void onTitleClick() {
		super.onTitleClick();
		orderFilter.bindTitle(titleView);
	}
	
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		// 重新请求首页数据，请求后恢复原页码
   	 	int pageNo = CommonAuditList.this.pageNo;
		CommonAuditList.this.pageNo = 1;
		adapter.setUniqueOnly(true);
		setupListeners();
		CommonAuditList.this.pageNo = pageNo;
	}
	
	public void setupListeners() {
		List<Object> list = new ArrayList<Object>();
		// The parameters are positional: a fixed 74, the document type, a fixed 4, the search
		// keyword, the user id, a fixed 0, then the page number and the page size.
		list.add(74);
        list.add(orderType); //单据类型
        list.add(4);
        list.add(keyword);
        list.add(BaseApplication.getEffectiveUserId());
		list.add(0);
		list.add(pageNo);
		list.add(pageSize);
		httpTask.load(this, list);
	}

	@Override
	public void loadData() {
		adapter = new SortableListAdapter<Map<String, String>>(this) {

			@Override
			public int getLayoutId() {
				return R.layout.business_item;
			}

			@Override
			public void bindViewHolder(ViewHolder viewHolder, final int position) {
				final Map<String, String> item = getItem(position);
				if(item != null){
					TextView date = (TextView) viewHolder.findView(R.id.date);
					TextView purch_name = (TextView) viewHolder.findView(R.id.purch_name);
					TextView money = (TextView) viewHolder.findView(R.id.money);
					TextView auditStatus = (TextView) viewHolder.findView(R.id.auditStatus);
					TextView out_money = (TextView) viewHolder.findView(R.id.out_money);
					TextView num = (TextView) viewHolder.findView(R.id.no);
					auditStatus.setText(item.get("单据状态"));
					// Each document type puts different columns into the shared row layout. Types
					// 61 and 14 show amount columns 15 and 16, each labelled with its own column
					// name.
					if(orderType==61|| orderType==14){
						purch_name.setText(item.get(getColumns()[7]));
						date.setText(item.get(getColumns()[5]));
						num.setText(item.get(getColumns()[6]));
						// Amounts are printed only when the adapter is editable, that is when the
						// amount-view permission was granted. Otherwise "***" is shown.
						if (isEditable())out_money.setText(BillUtils.buildRequestUrl(getColumns()[15],":",CommonUtil.formatDecimal((Object) item.get(getColumns()[15]))));
						else out_money.setText(BillUtils.buildRequestUrl(getColumns()[15],":***"));
						if (isEditable())money.setText(BillUtils.buildRequestUrl(getColumns()[16],":",CommonUtil.formatDecimal((Object) item.get(getColumns()[16]))));
						else money.setText(BillUtils.buildRequestUrl(getColumns()[16],":***"));
					}
					else if(orderType==7 ||orderType==8)
					{
						purch_name.setText(item.get(getColumns()[6]));
						// Transfer types 7 and 8 reuse the money and date fields for the in and
						// out warehouses, columns 10 and 11. The transfer amount comes from column
						// 12.
						money.setText(BillUtils.buildRequestUrl("入库仓库:",item.get(getColumns()[10])));
						date.setText(BillUtils.buildRequestUrl("出库仓库:", item.get(getColumns()[11])));
						num.setText(item.get(getColumns()[5]));
						if(isEditable())
							out_money.setText(BillUtils.buildRequestUrl("调拨金额:",CommonUtil.formatDecimal((Object) item.get(getColumns()[12]))));
						else
							out_money.setText("调拨金额:***");
						purch_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//将图标去掉
					}
					else if(orderType==102){
						if(isEditable())out_money.setText(BillUtils.buildRequestUrl("费用金额:",CommonUtil.formatDecimal((Object) item.get(getColumns()[12]))));
						else out_money.setText("费用金额:***");
						purch_name.setText(BillUtils.buildRequestUrl("单据日期:",item.get(getColumns()[5])));
						money.setText(item.get(getColumns()[6]));
						// For type 102 the date and number fields are hidden, and the document
						// date moves into the name field.
						date.setVisibility(View.GONE);
						num.setVisibility(View.GONE);
						purch_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//将图标去掉
					}
					else if(orderType==103){
						purch_name.setText(item.get(getColumns()[7]));
						if(isEditable())out_money.setText(BillUtils.buildRequestUrl("费用金额:",CommonUtil.formatDecimal((Object) item.get(getColumns()[12]))));
						else out_money.setText("费用金额:***");
						money.setText(BillUtils.buildRequestUrl("单据日期:",item.get(getColumns()[5])));
						num.setText(item.get(getColumns()[6]));
						date.setVisibility(View.GONE);
					}
                    else if(orderType==105){
                        // For type 105 the transfer amount from column 12 goes into the name field
                        // and the document date into the money field.
                        if(isEditable())purch_name.setText(BillUtils.buildRequestUrl("转款金额:",CommonUtil.formatDecimal((Object) item.get(getColumns()[12]))));
                        else purch_name.setText("转款金额:***");

                        money.setText(BillUtils.buildRequestUrl("单据日期:",item.get(getColumns()[5])));

                        out_money.setText(item.get(getColumns()[6]));

                        date.setVisibility(View.GONE);
                        num.setVisibility(View.GONE);
                    }
                     else{purch_name.setText(item.get(getColumns()[7]));
                        date.setText(item.get(getColumns()[5]));
                        num.setText(item.get(getColumns()[6]));
                        if (isEditable())out_money.setText(BillUtils.buildRequestUrl("金额:",CommonUtil.formatDecimal((Object) item.get(getColumns()[12]))));
                        else out_money.setText("金额:***");
                        money.setVisibility(View.GONE);}
				}
				}            
		};
		adapter.setIdKey("单据ID");
		new PermissionLoader(this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
			@Override
			public void onLoaded(Map<String, Boolean> mapList) {
				// Amount visibility needs "查看金额权限". For types 0, 3, 5, 61 and 17 it also needs
				// "查看成本权限", so either right missing masks every amount.
				boolean priceViewable = mapList.get("查看金额权限");
				if((orderType ==0||orderType ==3||orderType ==5||orderType == 61||
						orderType ==17))
					 priceViewable = priceViewable && mapList.get("查看成本权限");
				adapter.setEditable(priceViewable);
			}
		});
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onSearchClick() {
		super.onSearchClick();
		adapter.clearItems();
		// A new search clears the rows and starts again at page 1 with the typed keyword.
		keyword = searchInput.getText().toString();
        pageNo = 1;
    	setupListeners();
	}
	
	@Override
	public void onListLoaded(List<Map<String, String>> data,
			String[] columnNames, boolean isCache) {
		super.onListLoaded(data, columnNames, isCache);
		if(!isCache){
			// A normal page is appended and moves the counter on. A load-more reply, flagged by
			// uniqueOnly, is prepended instead. The flag is cleared after every delivery, cached
			// ones included.
			if(!adapter.isUniqueOnly()){
				pageNo++;
				adapter.addItems(data);
			}
			else adapter.prependItems(data);
		}
		adapter.setUniqueOnly(false);
	}

	@Override
	public void onItemsLoaded(String[] items) {
		adapter.setColumns(items);
		this.columnNames = items;
	}
}
