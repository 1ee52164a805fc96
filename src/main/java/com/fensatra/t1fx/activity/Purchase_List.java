/*
 * Lists documents page by page, filtered by a search keyword, with sorting by name or date from a
 * title popup, and a permission-checked detail screen for each row. setupListeners sends callNo,
 * page size, page number, the current date, keyword and user id. onItemsLoaded delivers the column
 * names, which serve as both the adapter's columns and the keys for the detail extras.
 * onListLoaded adds the rows and moves pageNo forward. Whether counts are shown is decided by a
 * separate permission load in loadData.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;

public class Purchase_List extends SearchListActivity implements View.OnClickListener {

    private int pageSize = 20;
    /**
     * Starts at 1, goes up after each appended page and goes back to 1 on a new search.
     */
    private int pageNo = 1;
    private String keyword = "";
    // View related fields
    private SortableListAdapter<Map<String, String>> adapter;
    // Data related fields
    private int reportType;
    /**
     * Sent as the first request value. The value 5, which is also the default, titles the popup
     * "按供应商"; any other value titles it "按客户".
     */
    private int callNo;
    /**
     * Set in onItemsLoaded. onListItemClick copies every column named here into the detail extras.
     */
    private String[] keys;
    private DateFilterPopup popupManager;

    @Override
    protected void onRefresh2() {
        // Re-requests with the current pageNo and keyword unchanged, so it fetches the next page
        // rather than starting over.
        super.onRefresh2();

        setupListeners();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.name:
                // Sorting waits until column names have arrived. Each tap sets the key to column 0
                // and flips the sort order, so tapping twice reverses it.
                if (adapter.getColumns() != null) {
                    adapter.setSortKey(adapter.getColumns()[0]); //名称
                    adapter.toggleSortOrder();
                    popupManager.dismiss();
                }
                break;
            case R.id.date:
                if (adapter.getColumns() != null) {
                    // Sorting by date uses column 5.
                    adapter.setSortKey(adapter.getColumns()[5]);//时间
                    adapter.toggleSortOrder();
                    popupManager.dismiss();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchEnabled = true;
        actionVisible = false;
        titleClickable = true;
        filterVisible = false;
        pullRefreshEnabled = false;
        loadMoreEnabled = true;
        setSearchHint("输入往来单位/制单人查询");

        title = getIntent().getStringExtra("title");
        reportType = getIntent().getIntExtra("type", 0);
        callNo = getIntent().getIntExtra("callno", 5);

        popupManager = DateFilterPopup.newInstance();
        popupManager.setTitleText(callNo == 5?"按供应商":"按客户");

        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The popup layout is inflated and its listener set on every resume, so the rows in
        // purchase_pop always reach onClick.
        popupManager.inflateLayout(this, R.layout.purchase_pop);
        popupManager.setClickListener(this);
    }

    @Override
    public void onListItemClick(final int position) {
        super.onListItemClick(position);
        // Show the detailed view of this entry

        // 权限
        PermissionLoader loader = new PermissionLoader(this, "order_type_conf");
        loader.setOrderType(reportType);
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> enabledMap) {
                if (enabledMap.get("查看")) {
                    Map<String, String> item = adapter.getItem(position);
                    if (item != null) {
                        Intent detailIntent = new Intent(Purchase_List.this, AuditDetail.class);
                        Bundle args = new Bundle();
                        // Columns are given as an array while values are provided as a map
                        args.putStringArray("keyword", keys);
                        for (String x : keys)
                            args.putString(x, item.get(x));
                        args.putInt("type", reportType);
                        args.putBoolean("iswaring", true);
                        detailIntent.putExtras(args);
                        startActivity(detailIntent);
                    }
                } else {
                    DialogUtil.showToast(Purchase_List.this, "你没有权限执行该动作");
                }
            }
        });
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();

        popupManager.bindTitle(titleView);
    }

    public void setupListeners() {
        List<Object> params = new ArrayList<Object>();
        params.add(callNo);
        params.add(pageSize);
        params.add(pageNo);
        // The date value is taken fresh for each request, so every page uses the time it was asked
        // for.
        params.add(new Date());
        params.add(keyword);
        params.add(BaseApplication.getEffectiveUserId());

        httpTask.load(this, params);
    }

    @Override
    public void loadData() {
        // Rows show column 0 as the name, column 1 as the count, column 5 as the unit and column 6
        // as the type. Price, spec and total are always hidden.
        adapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindViewHolder(SortableListAdapter<Map<String, String>>.ViewHolder holder, int position) {
                Map<String, String> stringStringMap = getItem(position);
                if (stringStringMap != null) {
                    final TextView name, unit, spec, type, count, price, money;
                    name = holder.findView(R.id.product_name);
                    unit = holder.findView(R.id.unit);
                    spec = holder.findView(R.id.spec);
                    type = holder.findView(R.id.type);
                    count = holder.findView(R.id.number);
                    price = holder.findView(R.id.price);
                    money = holder.findView(R.id.total_money);
                    name.setText(stringStringMap.get(getColumns()[0]));
                    // The adapter's editable flag is used here as a view permission: without it
                    // the count label stays but the value is masked.
                    if (isEditable()) {
                        count.setText(BillUtils.concatSerializables(getColumns()[1], ":", CommonUtil.formatDecimal(stringStringMap.get(getColumns()[1]))));
                    } else {
                        count.setText(BillUtils.concatSerializables(getColumns()[1], ":***"));
                    }
                    unit.setText(stringStringMap.get(getColumns()[5]));
                    type.setText(stringStringMap.get(getColumns()[6]));
                    // 金额类相关字段禁用
                    price.setVisibility(View.GONE);
                    spec.setVisibility(View.GONE);
                    money.setVisibility(View.GONE);
                }
            }
        };
        PermissionLoader loader = new PermissionLoader(this, "ordergoods");
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> enabledMap) {
                // For reportType 5 both the amount and the cost permission are needed. For
                // example, amount granted and cost denied shows counts for type 3 but masks them
                // for type 5.
                boolean show = enabledMap.get("查看金额权限");
                if (reportType == 5 && show) {
                    show = enabledMap.get("查看成本权限");
                }

                adapter.setEditable(show);
            }
        });
        adapter.setIdKey("单据ID");
        listView.setAdapter(adapter);
    }

    @Override
    public void onSearchClick() {
        super.onSearchClick();

        // A new search clears the rows and restarts from page 1 before sending the new keyword.
        adapter.clearItems();
        pageNo = 1;
        keyword = searchInput.getText().toString();

        setupListeners();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> items, String columns[], boolean reachedEnd) {
        super.onListLoaded(items, columns, reachedEnd);

        if(!reachedEnd){
            // In normal mode rows are appended and the page number advances. In unique-only mode
            // they are prepended and pageNo stays the same, so the next load asks for the same
            // page.
            if(!adapter.isUniqueOnly()){
                pageNo ++;
                adapter.addItems(items);
            }else{
                adapter.prependItems(items);
            }
        }
    }

    @Override
    public void onItemsLoaded(String[] columns) {
        adapter.setColumns(columns);
        keys = columns;
    }
}
