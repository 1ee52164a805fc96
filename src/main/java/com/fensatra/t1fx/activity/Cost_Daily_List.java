package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;

import app.report.SimpleTableAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Cost daily statistics for one date (Daily_Report's cost tab), the cost side of Income_List:
 * request 36 (the list code after the cost share chart 35, as 39 follows 38), 20 rows a page,
 * with the running total of column 3 in the footer.
 */
public class Cost_Daily_List extends StatisticListActivity {
    private SimpleTableAdapter reportAdapter;
    private int pageSize = 20, pageIndex = 1;
    private String date;
    private int queryType = 0;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    @Override
    protected void refreshWrappedAdapter() {
        super.refreshWrappedAdapter();
        totalAmount = BigDecimal.ZERO;
        pageIndex = 1;
        reportAdapter.clearItems();
        requestPage();
    }

    private void requestPage() {
        List<Object> params = new ArrayList<>();
        params.add(36);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(queryType);
        params.add(date);
        params.add(selectedIndex);
        params.add(BaseApplication.getEffectiveUserId());
        httpTask.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectLayoutVisible = true;
        hasMore = true;
        title = "费用日报统计";
        filterVisible = false;
        date = getIntent().getExtras().getString("date", BillUtils.dateFormat.format(new Date()));
        reportAdapter = new SimpleTableAdapter(this);
        reportAdapter.setGravity(Gravity.LEFT);
        requestPage();
    }

    @Override
    protected void loadData() {
        reportAdapter.attachListView(listView, true);
        listView.setAdapter(reportAdapter);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        requestPage();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean empty) {
        super.onListLoaded(items, columns, empty);
        if (!empty) {
            pageIndex++;
            for (Map<String, String> row : items) {
                totalAmount = totalAmount.add(CommonUtil.toBigDecimal(row.get(columns[3])));
                reportAdapter.addItem(row);
            }
        }
        SparseArray<String> summary = new SparseArray<>();
        summary.put(1, CommonUtil.formatDecimal(totalAmount));
        reportAdapter.updateFooter(summary, 2);
    }

    @Override
    public void onItemsLoaded(String[] items) {
        super.onItemsLoaded(items);
        reportAdapter.setColumnNames(items);
    }
}
