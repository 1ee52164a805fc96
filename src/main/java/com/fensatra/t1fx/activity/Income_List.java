/*
 * Shows an income daily report as a paged table with a running total in the footer. loadData2
 * sends a positional request for one page; onItemsLoaded sets the table's column names, and
 * onListLoaded appends rows, advances the page and adds column 3 of each row to totalAmount.
 * refreshWrappedAdapter starts again from page 1 with a zero total, and onLoadMore asks for the
 * next page.
 */
package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;

import com.fensatra.t1fx.R;

import app.report.SimpleTableAdapter;
import app.util.CommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Income_List extends StatisticListActivity {
    private String[] columns;
    private SimpleTableAdapter reportAdapter;
    private int pageSize = 20, pageIndex = 1;
    private String date;
    private int queryType = 0;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    /** The request: 39 here, 36 in Cost_Daily_List, the cost side. */
    protected int listCode = 39;

    @Override
    protected void refreshWrappedAdapter() {
        super.refreshWrappedAdapter();
        // The total, the page index and the rows are reset together; leaving any one of them would
        // mix old and new results.
        totalAmount = BigDecimal.ZERO;
        pageIndex = 1;
        reportAdapter.clearItems();
        loadData2();
    }

    private void loadData2() {
        List<Object> params = new ArrayList<>();
        // Argument order is fixed: code, page size, page, query type, date, selected index, user
        // id.
        params.add(listCode);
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
        title = "收入日报统计";
        filterVisible = false;
        date = dateExtra();
        // The adapter is created before the first request in this method, so onListLoaded always
        // has a table to fill.
        reportAdapter = new SimpleTableAdapter(Income_List.this);
        reportAdapter.setGravity(Gravity.LEFT);
        helpText = getString(R.string.income_daily);
        loadData2();
    }

    @Override
    protected void loadData() {
        reportAdapter.attachListView(listView, true);
        listView.setAdapter(reportAdapter);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadData2();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean isError) {
        super.onListLoaded(items, columns, isError);
        if (!isError) {
            // The page advances only on success, so the next load-more asks for a failed page
            // again.
            pageIndex++;
            for (Map<String, String> row : items) {
                // Amounts come from the fourth column; for example, pages with 100 and 50 followed
                // by a page with 30 put 180 in the footer.
                totalAmount = totalAmount.add(CommonUtil.toBigDecimal(row.get(columns[3])));
                reportAdapter.addItem(row);
            }
        }
        // The footer is rewritten even after an error and then shows the total so far.
        SparseArray<String> summary = new SparseArray<>();
        summary.put(1, CommonUtil.formatDecimal(totalAmount));
        reportAdapter.updateFooter(summary, 2);
    }

    @Override
    public void onItemsLoaded(String[] items) {
        super.onItemsLoaded(items);
        columns = items;
        reportAdapter.setColumnNames(columns);
    }
}
