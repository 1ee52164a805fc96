/*
 * Shows a top-ten purchase report. loadReport sends report code 33 with page size, supplier
 * keyword, date, selected query index and user id, and each result batch is appended to a
 * GoodsPurchaseAdapter. Two running totals are summed across every loaded batch and written to the
 * adapter footer each time. A refresh or a new filter clears the items, zeroes both totals and
 * then reloads, so the footer only ever covers the rows on screen.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.report.GoodsPurchaseAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Purchase_Daily extends StatisticListActivity {

    private int pageSize = 10;
    private String reportDate;
    private String keyword = "";
    private GoodsPurchaseAdapter adapter;

    private String[] summaryKeys;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalPaid = BigDecimal.ZERO;

    /**
     * The request values go to httpTask.load as one ordered list, so their order has to stay as it
     * is.
     */
    private void loadReport() {
        List<Object> params = new ArrayList<>();
        params.add(33);
        params.add(pageSize);
        params.add(keyword);
        params.add(reportDate);
        params.add(selectedIndex);
        params.add(BaseApplication.getEffectiveUserId());

        httpTask.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectLayoutVisible = true;
        filterVisible = true;
        actionVisible = true;
        hasMore = false;
        title = "采购前十";

        adapter = new GoodsPurchaseAdapter(this);
        // The report date is fixed once at creation and given to both the adapter and every later
        // request.
        reportDate = dateExtra();
        adapter.setDate(reportDate);
        adapter.setGravity(3);
        adapter.setCategory(9);
        adapter.setCategory(9);
        helpText = getString(R.string.purchase_daily);

        loadReport();
    }

    @Override
    protected void refreshWrappedAdapter() {
        super.refreshWrappedAdapter();

        adapter.clearItems();

        // Totals must be zeroed together with clearItems, or the footer would keep adding sums
        // from rows no longer shown.
        totalAmount = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        // Changing the query type also drops any supplier keyword entered through the filter
        // dialog.
        keyword = "";
        adapter.setQueryType(selectedIndex);

        loadReport();
    }

    @Override
    public void showToast(String message) {
        super.showToast(message);
        DialogUtil.showToast(this, message);
    }

    @Override
    protected void loadData() {
        adapter.attachListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        View layout = View.inflate(this, R.layout.listfilter, null);
        TextView textView = (TextView) layout.findViewById(R.id.textView);
        final EditText accountInput = (EditText) layout.findViewById(R.id.accountno);
        textView.setText(BillUtils.concatSerializables("供应商名或编码"));
        accountInput.setHint("输入名称或编码查询");
        LinearLayout ordername = (LinearLayout) layout.findViewById(R.id.ordername);
        ordername.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adapter.clearItems();
                totalAmount = BigDecimal.ZERO;
                totalPaid = BigDecimal.ZERO;
                // The keyword is taken only when OK is pressed. Cancel leaves the list, the totals
                // and the previous keyword unchanged.
                keyword = accountInput.getText().toString();
                loadReport();
            }
        });
        builder.setTitle("选择查询");
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean reachedEnd) {
        super.onListLoaded(items, columns, reachedEnd);

        // On the final, empty response no rows or sums are added, but the footer below is still
        // rebuilt from the current totals.
        if (!reachedEnd) {
            for (Map<String, String> map : items) {
                // Column 3 feeds the amount total and column 4 the paid total. For example,
                // batches with amounts 10 and 5.5 give a footer amount of 15.5.
                totalAmount = totalAmount.add(CommonUtil.toBigDecimal(map.get(columns[3])));
                totalPaid = totalPaid.add(CommonUtil.toBigDecimal(map.get(columns[4])));
            }

            adapter.addItems(items);
        }

        SparseArray<String> summaryItem = new SparseArray<>();
        summaryItem.put(0, "");
        // The amount total is formatted with BillUtils.quantityScale, while the paid total uses
        // formatDecimal's default formatting.
        summaryItem.put(1, CommonUtil.formatDecimal(totalAmount, BillUtils.quantityScale));
        summaryItem.put(2, CommonUtil.formatDecimal(totalPaid));
        adapter.updateFooter(summaryItem, 3);
    }

    @Override
    public void onItemsLoaded(String[] columns) {
        super.onItemsLoaded(columns);
        summaryKeys = columns;
        // Column names arrive separately from the rows, and the adapter needs them to label its
        // columns.
        adapter.setColumnNames(columns);
    }
}
