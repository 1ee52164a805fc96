/*
 * Activity that shows the line items of one sales document, named by the keyword extra, in a paged
 * list with a footer of running totals. onCreate fills the header from intent extras, picks mode
 * and status from the category and calls loadOrders; each scroll to the list's end calls it again.
 * onItemsLoaded stores the column names, which onListLoaded then uses to sum the amount and count
 * columns and to show the customer name. onRefresh shows a help dialog rather than reloading.
 */
package com.fensatra.t1fx.activity;

import adapters.SalesOrderDetailAdapter;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import views.XListView;

public class Sales_Order_Detail extends BaseScanActivity {
    private int category;
    private String[] columnNames;
    private XListView listView;
    private SalesOrderDetailAdapter adapter;
    private int pageSize = 20;
    private int page = 1;
    private String keyword = "";
    private int status = -1;
    private int mode = 0;
    private int queryType = 0;

    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalCount = BigDecimal.ZERO;

    private void loadOrders() {
        List<Object> params = new ArrayList<>();
        // Category 21 selects request code 119 and any other category selects 31. The remaining
        // values must keep this order, with page, the current date, mode, queryType, status, the
        // effective user id and keyword in their fixed positions.
        if (category == 21) {
            params.add(119);
        } else {
            params.add(31);
        }
        params.add(pageSize);
        params.add(page);
        params.add(0);
        params.add("");
        params.add(new Date());
        params.add(mode);
        params.add(queryType);
        params.add(status);

        params.add("");
        params.add(BaseApplication.getEffectiveUserId());
        params.add(keyword);
        httpTask.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterVisible = false;
        titleClickable = false;
        actionVisible = true;
        actionIcon = R.drawable.helpicon;
        title = getIntent().getStringExtra("title");
        keyword = getIntent().getStringExtra("keyword");
        category = getIntent().getIntExtra("category", 0);
        listView = (XListView) findView(R.id.listView);
        listView.setFooterDividersEnabled(true);
        listView.setPullRefreshEnable(false);
        TextView[] headers = new TextView[]{(TextView) findView(R.id.orderno), (TextView) findView(R.id.ordertype),
                (TextView) findView(R.id.orderdate), (TextView) findView(R.id.custname)};
        headers[0].setText(String.format("单据编号:%s", keyword));
        headers[1].setText(String.format("单据类型:%s", getIntent().getStringExtra("ordertype")));
        headers[2].setText(String.format("单据日期:%s", getIntent().getStringExtra("orderdate")));
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onLoadMore() {
                loadOrders();
            }

            @Override
            public void onRefresh() {

            }
        });
        adapter = new SalesOrderDetailAdapter(this);
        // Category 19 sets mode 4 and leaves status at 6; other categories keep mode 0 and status
        // -1.
        queryType = getIntent().getIntExtra("QueryType", 0);
        if (getIntent().getIntExtra("category", 0) == 19) {
            mode = 4;
            status = 0;

            status = 6;
        }
        adapter.attachListView(listView, true);
        listView.setAdapter(adapter);
        loadOrders();
    }

    @Override
    public void showToast(String msg) {
        // The toast appears only while the list is empty; the loading indicators are stopped
        // either way.
        if (listView.getCount() < 1) {
            DialogUtil.showToast(this, msg);
        }
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.sales_order_detail);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        // After the base refresh, shows a help text dialog.
        View view = View.inflate(this, R.layout.helpinfolayout, null);
        ((TextView) view.findViewById(R.id.textView2)).setText("取自销售单统计联查销售单据明细");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.show();
    }

    @Override
    public void showError(String msg) {
        super.showError(msg);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> data, String[] columnNames, boolean more) {
        super.onListLoaded(data, columnNames, more);
        // When more is false, the page advances and each row's values in columns 8 and 15 are
        // added to the totals. For example, amounts 12.5 and 7.5 raise totalAmount by 20.0.
        if (!more) {
            page++;
            for (Map<String, String> map : data) {
                totalAmount = totalAmount.add(CommonUtil.toBigDecimal(map.get(this.columnNames[8])));
                totalCount = totalCount.add(CommonUtil.toBigDecimal(map.get(this.columnNames[15])));
            }
            ((TextView) findView(R.id.custname)).setText(String.format("客户名称:%s", data.get(0).get(this.columnNames[3])));
            adapter.addItems(data);

        }
        // The footer is rebuilt on every response from the running totals, which carry across
        // pages and are not reset in this class. The amount goes at position 2 with
        // BillUtils.quantityScale and the count at position 4 with default formatting.
        SparseArray<String> summaries = new SparseArray<String>();
        summaries.put(2, CommonUtil.formatDecimal(totalAmount, BillUtils.quantityScale));
        summaries.put(4, CommonUtil.formatDecimal(totalCount));
        adapter.updateFooter(summaries, 5);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onItemsLoaded(String[] columnNames) {
        super.onItemsLoaded(columnNames);
        // onListLoaded indexes this field, so the column names must arrive before the first rows.
        this.columnNames = columnNames;
        adapter.setColumnNames(columnNames);
    }
}
