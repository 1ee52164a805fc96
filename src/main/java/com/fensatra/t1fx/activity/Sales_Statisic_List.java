/*
 * Activity that lists paged statistics in one of two modes chosen by the type extra. Type 15
 * queries by a type id plus optional text and document-type filters; any other type runs a second
 * query by typeId alone. loadStatistics builds the request and sets the help text, onLoadMore
 * repeats it for the next page, and the filter dialog resets totals, page and rows before
 * reloading. onListLoaded appends rows, advances page and, for type 15, keeps running totals that
 * are shown in the adapter footer.
 */
package com.fensatra.t1fx.activity;

import adapters.SalesStatisticAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;

public class Sales_Statisic_List extends StatisticListActivity {
    private int pageSize = 20;
    private int page = 1;
    private int typeId = 0;
    private String accountName = "";
    private String accountNo = "";
    private int orderTypeId = 0;
    private int type = 0;
    private String keyword;
    private BigDecimal totalReceivable = BigDecimal.ZERO;
    private BigDecimal totalPaid = BigDecimal.ZERO;
    private SalesStatisticAdapter adapter;
    private String[] columnNames;
    private int queryType = 0;

    private void loadStatistics() {
        List<Object> pars = new ArrayList<>();
        if (type == 15) {
            helpText = "取自系统经营历程";
            // On the first type-15 load typeId is 0, so orderTypeId becomes -1 and typeId is
            // parsed from keyword; for example, keyword "37" gives typeId 37. Later pages skip
            // this step because typeId is then non-zero.
            if (typeId == 0) {
                orderTypeId = -1;
                typeId = CommonUtil.toIntOrZero(keyword);
            }
            // Parameters are added only for a positive typeId; otherwise the load below is sent
            // with an empty list.
            if (typeId > 0) {
                pars.add(45);
                pars.add(pageSize);
                pars.add(page);
                pars.add(typeId);
                pars.add(accountName);
                pars.add(accountNo);
                pars.add(orderTypeId);
                pars.add(new Date());
                pars.add(BaseApplication.getEffectiveUserId());
                pars.add(queryType);
            }
        } else {
            helpText = "取自系统往来单位应收应付统计" +
                    "+往来单位回款统计 ，默认取当天到期的应收数据。触击行可以联查到其对应的明细列表";
            // Other types use code 46 with page, typeId, today's date and the effective user id.
            pars.add(46);
            pars.add(pageSize);
            pars.add(page);
            pars.add(typeId);
            pars.add(new Date());
            pars.add(BaseApplication.getEffectiveUserId());
        }
        httpTask.load(this, pars);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectLayoutVisible = false;
        actionVisible = true;
        filterVisible = true;

        // hasMore starts true and the totals start at zero before the first load.
        hasMore = true;
        type = getIntent().getIntExtra("type", 0);
        keyword = getIntent().getStringExtra("keyword");
        queryType = getIntent().getIntExtra("QueryType", 0);
        title = getIntent().getStringExtra("title");
        adapter = new SalesStatisticAdapter(this);
        totalPaid = totalReceivable = BigDecimal.ZERO;
        loadStatistics();
    }

    @Override
    protected void loadData() {
        // The adapter is bound to listView before it becomes the list's adapter.
        adapter.attachListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Requests the page that onListLoaded has already advanced.
        loadStatistics();
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        final EditText accountno, accountname;
        final Spinner spinner;
        final LinearLayout ordertype;
        View layout = View.inflate(this, R.layout.listfilter, null);
        TextView[] textViews = new TextView[]{(TextView) layout.findViewById(R.id.textView), (TextView) layout.findViewById(R.id.textView1)};
        accountno = (EditText) layout.findViewById(R.id.accountno);
        accountname = (EditText) layout.findViewById(R.id.accountname);
        ordertype = (LinearLayout) layout.findViewById(R.id.ordertype);
        spinner = (Spinner) layout.findViewById(R.id.spinner);
        // Only type 15 relabels the two text fields and shows the document-type spinner.
        if (type == 15) {
            textViews[0].setText("业务员");
            textViews[1].setText("单据编号");
            ordertype.setVisibility(View.VISIBLE);
            String[] stringArray = {"全部", "销售单", "销售退货单", "销售换货单", "零售单"};
            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, R.layout.filterlistitem, R.id.textView, stringArray);
            spinner.setAdapter(stringArrayAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // "全部" sets orderTypeId to -1. Any other entry takes its code from
                    // BillUtils.getOrderTypeCodes, and an entry missing from that map leaves
                    // orderTypeId unchanged. The value changes as soon as an item is selected,
                    // whether or not the dialog is later confirmed.
                    if (type == 15 && "全部".equals(stringArrayAdapter.getItem(position))) {
                        orderTypeId = -1;
                    } else {
                        Map<String, Integer> orderTypeCodes = BillUtils.getOrderTypeCodes();
                        if (orderTypeCodes.containsKey(stringArrayAdapter.getItem(position))) {
                            orderTypeId = orderTypeCodes.get(stringArrayAdapter.getItem(position));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(layout);
        dialog.setTitle("选择查询");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming restarts the query: totals go to zero, page to 1 and the rows are
                // cleared before the new text filters are read and loadStatistics runs. This order
                // keeps new results from being added to old totals or rows.
                totalPaid = totalReceivable = BigDecimal.ZERO;
                page = 1;
                adapter.clearItems();
                accountNo = accountno.getText().toString();
                accountName = accountname.getText().toString();
                loadStatistics();
            }
        });
        // Cancelling leaves the text filters, page and rows as they were.
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> data, String[] columnNames, boolean more) {
        super.onListLoaded(data, columnNames, more);
        if (!more) {
            page++;
            for (Map<String, String> map : data) {
                // Totals use the columnNames passed to this call, not the field. Only type 15 sums
                // columns 5 and 6, so for other types the footer stays at zero.
                if (type == 15) {
                    totalReceivable = totalReceivable.add(CommonUtil.toBigDecimal(map.get(columnNames[5])));
                    totalPaid = totalPaid.add(CommonUtil.toBigDecimal(map.get(columnNames[6])));
                }
            }
            adapter.addItems(data);
        }
        SparseArray<String> summaries = new SparseArray<String>();
        // The footer is rebuilt on each response: receivable at position 3 with
        // BillUtils.quantityScale, paid at position 4 with default formatting.
        summaries.put(3, CommonUtil.formatDecimal(totalReceivable, BillUtils.quantityScale));
        summaries.put(4, CommonUtil.formatDecimal(totalPaid));
        adapter.updateFooter(summaries, 5);
    }

    @Override
    public void onItemsLoaded(String[] columnNames) {
        super.onItemsLoaded(columnNames);
        // Keeps the column names and passes them to the adapter.
        this.columnNames = columnNames;
        adapter.setColumnNames(columnNames);
    }
}
