/*
 * Shows a paged list of records in a SearchListActivity, requested through httpTask with the
 * leading code 4, the page size, the page number, an empty string, the device's current Date and
 * the effective user ID. Column names come from onItemsLoaded, and rows are bound by column
 * position. The quantity is masked unless the "ordergoods" permission set grants "查看金额权限". Tapping
 * a row opens OutTimeWarnDetail with every column in a Bundle. The page counter only moves forward
 * when an appended load arrives.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.PermissionLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OutTimeRec extends SearchListActivity {

    private SortableListAdapter<Map<String, String>> listAdapter;

    /**
     * Next page to request. It starts at 1 and is raised only when onListLoaded appends rows, not
     * when it prepends them.
     */
    private int page = 1;
    private int pageSize = 20;

    private void setupListeners() {
        // The argument order is fixed for httpTask. The page number is copied in as a boxed value
        // here, so changing page after this call does not alter the request.
        List<Object> args = new ArrayList<>();
        args.add(4);
        args.add(pageSize);
        args.add(page);
        args.add("");
        // The date argument here is the device's current time, not
        // BaseApplication.getCustomDate().
        args.add(new Date());
        args.add(BaseApplication.getEffectiveUserId());
        httpTask.load(this, args);
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        // Requests the current page, whose result is appended.
        setupListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("title");
        searchEnabled = false;
        actionVisible = false;
        setupListeners();
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        Intent intent = new Intent(this, OutTimeWarnDetail.class);
        Map<String, String> map = listAdapter.getItem(position);
        if (map != null) {
            Bundle bundle = new Bundle();
            for (String col : listAdapter.getColumns()) {
                bundle.putString(col, map.get(col));
            }
            // "type" carries the ordered column names so the detail screen can look up each value
            // stored under its column name.
            bundle.putStringArray("type", listAdapter.getColumns());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void showToast(String msg) {
        // Adds no behaviour of its own and simply passes the message on to the base class.
        super.showToast(msg);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Page 1 is re-requested with unique-only set so the response is prepended. The saved page
        // is restored immediately, since the request list already holds the value 1.
        int page = this.page;
        this.page = 1;
        listAdapter.setUniqueOnly(true);
        setupListeners();
        this.page = page;
    }

    @Override
    public void loadData() {
        listAdapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map<String, String> map = getItem(position);

                if (map != null) {

                    TextView productNameView = (TextView) holder.findView(R.id.product_name);
                    TextView unitView = (TextView) holder.findView(R.id.unit);
                    TextView specView = (TextView) holder.findView(R.id.spec);
                    TextView typeView = (TextView) holder.findView(R.id.type);
                    TextView numberView = (TextView) holder.findView(R.id.number);

                    TextView priceView = (TextView) holder.findView(R.id.price);
                    TextView totalMoneyView = (TextView) holder.findView(R.id.total_money);


                    // Column positions 0, 5, 6 and 10 feed the name, type, unit and quantity
                    // views, so the server's column order must match these positions.
                    productNameView.setText(map.get(getColumns()[0]));
                    typeView.setText(map.get(getColumns()[5]));


                    unitView.setText(map.get(getColumns()[6]));
                    // Without the amount permission the quantity column shows its name followed by
                    // ":***" instead of the formatted value.
                    if (isEditable()) {
                        numberView.setText(BillUtils.buildRequestUrl(new String[]{
                                getColumns()[10], ":", CommonUtil.formatDecimal(map.get(getColumns()[10]))}));
                    } else {
                        numberView.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[10], ":***"}));
                    }
                    //不显示的参数
                    priceView.setVisibility(View.GONE);
                    totalMoneyView.setVisibility(View.GONE);
                    specView.setVisibility(View.GONE);
                }
            }
        };
        listView.setAdapter(listAdapter);

        /*
        * 查看金额的权限
        * */
        PermissionLoader loader = new PermissionLoader(this, "ordergoods");
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {

                // Loaded asynchronously after the adapter is attached. Rows bound before the
                // callback use the adapter's earlier flag.
                boolean editable = permissions.get("查看金额权限");

                listAdapter.setEditable(editable);
            }
        });
    }

    @Override
    public void onListLoaded(List<Map<String, String>> list, String[] cols, boolean refreshAll) {
        super.onListLoaded(list, cols, refreshAll);
        // On a full refresh nothing is added here. A normal load appends rows and raises page, and
        // a unique-only load prepends rows.
        if (!refreshAll) {
            if (!listAdapter.isUniqueOnly()) {
                page++;
                listAdapter.addItems(list);
            } else {
                listAdapter.prependItems(list);
            }
        }
        // Cleared after every load, so only the request started by onLoadMore is handled as
        // unique-only.
        listAdapter.setUniqueOnly(false);
    }

    @Override
    public void onItemsLoaded(String[] items) {
        // Supplies the column names that the row binder and the click handler index into.
        listAdapter.setColumns(items);
    }
}
