/*
 * Shows a paged, filterable list of detail rows for a goods id or keyword passed in by the calling
 * screen, with a footer of running totals. onCreate copies the intent extras into fields and calls
 * loadData3, which builds a positional parameter list for httpTask according to type (8, 9 or 12).
 * Results come back through onItemsLoaded, which stores the column names, and onListLoaded, which
 * appends rows, advances page and adds two columns into totalAmount and totalValue. onFilterClick
 * opens a dialog whose confirm button clears rows and totals and reloads from page one with the
 * new query fields.
 */
package com.fensatra.t1fx.activity;

import app.report.ItemListAdapter2;
import app.util.BillUtils;
import app.util.CommonUtil;

import android.content.DialogInterface;
import android.os.Bundle;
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
import java.util.List;
import java.util.Map;

public class List_Item_Detail extends StatisticListActivity {
    private ItemListAdapter2 adapter;
    /**
     * Page number sent with the next request. It starts at 1, goes up once per appended batch in
     * onListLoaded, and returns to 1 when a filter is confirmed.
     */
    private int page = 1;
    private String queryValue = "";
    private int pageSize = 20;
    /**
     * Order-type code sent to the server. -1 is chosen for the "全部" spinner entry; other entries
     * take their code from BillUtils.getOrderTypeCodes.
     */
    private int filterType = -1;
    private String queryNo = "";
    private int getType = 0;
    private int queryType = 0;
    private int goodsId = 0;
    private int type = 0;
    private String date;
    /**
     * Running sums over every row appended since the last filter reset. They feed footer positions
     * 3 and 5.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalValue = BigDecimal.ZERO;
    private String keyword;
    private String[] columnNames;

    /**
     * Builds the request for the current page from the fields and hands it to httpTask. Entries
     * are positional, so their order per case must not change. For an unlisted type the list stays
     * empty and is still passed to load.
     */
    private void loadData3() {
        // Read again on every call, so later pages use the same getType that the filter dialog
        // branches on.
        getType = this.getIntent().getIntExtra("Gettype", 0);
        List<Object> m = new ArrayList<Object>();
        switch (type) {
            case 12:
                helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据";
                // For type 12 the incoming keyword is sent as the bill number, and the goods id
                // comes from its own extra.
                queryNo = keyword;
                goodsId = this.getIntent().getIntExtra("goodsid", 0);
                m.add(31);
                m.add(pageSize);
                m.add(page);
                m.add(goodsId);
                m.add(queryNo);
                m.add(date);
                m.add(getType);
                m.add(queryType);
                m.add(filterType);
                m.add(queryValue);
                m.add(BaseApplication.getEffectiveUserId());
                m.add("");
                break;
            // Uses a different leading code and order from cases 8 and 12: queryValue and
            // filterType come before date, and there is no getType or trailing empty string.
            // queryNo is whatever the filter dialog last set, initially "".
            case 9:
                helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据。";
                goodsId = this.getIntent().getIntExtra("goodsid", 0);
                m.add(34);
                m.add(pageSize);
                m.add(page);
                m.add(goodsId);
                m.add(queryNo);
                m.add(queryValue);
                m.add(filterType);
                m.add(date);
                m.add(queryType);
                m.add(BaseApplication.getEffectiveUserId());
                break;
            case 8:
                helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据。";
                // For type 8 the keyword itself carries the goods id. It is converted with
                // CommonUtil.toIntOrZero instead of read from an int extra.
                goodsId = CommonUtil.toIntOrZero(keyword);
                m.add(31);
                m.add(pageSize);
                m.add(page);
                m.add(goodsId);
                m.add(queryNo);
                m.add(date);
                m.add(getType);
                m.add(queryType);
                m.add(filterType);
                m.add(queryValue);
                m.add(BaseApplication.getEffectiveUserId());
                m.add("");
                break;
            default:
                break;
        }

        httpTask.load(this, m);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All parameters come from the intent before the adapter is built, because loadData3 reads
        // type, keyword, queryType and date at once.
        this.selectLayoutVisible = false;
        this.hasMore = true;
        this.title = this.getIntent().getStringExtra("title");
        this.type = this.getIntent().getIntExtra("type", 0);
        this.keyword = this.getIntent().getStringExtra("keyword");
        this.queryType = this.getIntent().getIntExtra("QueryType", 0);
        this.date = dateExtra();
        adapter = new ItemListAdapter2(this);
        // The adapter is given the same type that selects the request layout in loadData3.
        adapter.setCategory(this.type);
        loadData3();
    }

    @Override
    protected void loadData() {
        // Only binds the adapter to the list. Rows arrive later through onListLoaded.
        adapter.attachListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Requests the page held in page, which onListLoaded already advanced after the previous
        // batch.
        loadData3();
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        // Remembers the value in effect so that Cancel or dismissing the dialog can restore it.
        // The 0 set next is only a working value until a spinner selection replaces it. If no
        // selection callback runs before confirming, 0 is what loadData3 sends.
        final int confirmedFilterType = filterType;
        filterType = 0;
        View v = View.inflate(this, R.layout.listfilter, null);
        // The four hint labels are relabelled per type. Index 2 is never changed here.
        final TextView[] tvHints = {(TextView) v.findViewById(R.id.textView),
                (TextView) v.findViewById(R.id.textView1),
                (TextView) v.findViewById(R.id.textView2),
                (TextView) v.findViewById(R.id.textView3)};
        final EditText accountno = (EditText) v.findViewById(R.id.accountno);
        final EditText accountname = (EditText) v.findViewById(R.id.accountname);
        final LinearLayout orderNameLayout = (LinearLayout) v.findViewById(R.id.ordername);
        final LinearLayout orderlayout = (LinearLayout) v.findViewById(R.id.ordertype);
        final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
        switch (type) {
            case 12:
                tvHints[0].setText("单据编号");
                orderNameLayout.setVisibility(View.GONE);
                orderlayout.setVisibility(View.VISIBLE);

                final String[] orderTypeValues12 = new String[]{"全部", "销售单", "销售退货单",
                        "销售换货单", "零售单"};

                final ArrayAdapter<String> spinnerAdapter12 = new ArrayAdapter<String>(
                        this, R.layout.filterlistitem, R.id.textView,
                        orderTypeValues12);

                spinner.setAdapter(spinnerAdapter12);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // A name missing from getOrderTypeCodes leaves filterType at its previous
                        // value, not -1.
                        if ("全部".equals(spinnerAdapter12.getItem(position))) {
                            filterType = -1;
                        } else {
                            Map<String, Integer> map = BillUtils.getOrderTypeCodes();
                            if (map.containsKey(spinnerAdapter12.getItem(position))) {
                                filterType = map.get(spinnerAdapter12.getItem(position));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

                break;

            case 9:
                orderlayout.setVisibility(View.VISIBLE);
                final String[] orderTypeValues9 = new String[]{"全部", "进货单", "进货退货单",
                        "进货换货单"};
                final ArrayAdapter<String> spinnerAdapter9 = new ArrayAdapter<String>(
                        this, R.layout.filterlistitem, R.id.textView,
                        orderTypeValues9);

                tvHints[0].setText("商品名称");
                tvHints[1].setText("单据编号");
                tvHints[3].setText("单据类型");

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        if ("全部".equals(spinnerAdapter9.getItem(position))) {
                            filterType = -1;
                        } else {
                            Map<String, Integer> map = BillUtils.getOrderTypeCodes();
                            if (map.containsKey(spinnerAdapter9.getItem(position))) {
                                filterType = map.get(spinnerAdapter9.getItem(position));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

                spinner.setAdapter(spinnerAdapter9);

                break;
            case 8:
                orderlayout.setVisibility(View.VISIBLE);
                final String[] orderTypeValues = new String[]{"全部", "销售单", "销售退货单",
                        "销售换货单", "零售单"};

                final ArrayAdapter<String> spinnerAdapter8 = new ArrayAdapter<String>(
                        this, R.layout.filterlistitem, R.id.textView,
                        orderTypeValues);

                // With getType below 2 only the number field is shown (the name row is hidden).
                // Otherwise both name and number fields are used, matching the branches in the
                // confirm handler.
                if (getType < 2) {
                    tvHints[0].setText("单据编号");
                    tvHints[3].setText("单据类型");
                    orderNameLayout.setVisibility(View.GONE);
                } else {
                    tvHints[0].setText("商品名称");
                    tvHints[1].setText("单据编号");
                    tvHints[3].setText("单据类型");
                }

                spinner.setAdapter(spinnerAdapter8);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        if ("全部".equals(spinnerAdapter8.getItem(position))) {
                            filterType = -1;
                        } else {
                            Map<String, Integer> map = BillUtils.getOrderTypeCodes();
                            if (map.containsKey(spinnerAdapter8.getItem(position))) {
                                filterType = map.get(spinnerAdapter8.getItem(position));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });


                break;
            default:
                break;
        }
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setView(v);
        b.setTitle("选择查询");
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                filterType = confirmedFilterType;
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                filterType = confirmedFilterType;
            }
        });
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new filter restarts the list. Rows, both totals and page are reset before
                // loadData3 so the first response is not added to old sums.
                adapter.clearItems();
                totalAmount = BigDecimal.ZERO;
                totalValue = BigDecimal.ZERO;
                page = 1;

                // Maps dialog fields to query fields per type. For example, type 8 with getType 1
                // puts the number field into queryValue and leaves queryNo unchanged, while
                // getType 2 puts the name field into queryValue and the number into queryNo.
                if (type == 9) {
                    queryValue = accountname.getText().toString();
                    queryNo = accountno.getText().toString();
                } else if (type == 8) {
                    if (getType < 2) {
                        queryValue = accountno.getText().toString();
                    } else {
                        queryValue = accountname.getText().toString();
                        queryNo = accountno.getText().toString();
                    }
                } else {
                    queryValue = accountno.getText().toString();
                }

                loadData3();
            }
        });
        b.show();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> list,
                             String[] columseNames, boolean clear) {
        super.onListLoaded(list, columseNames, clear);
        // Rows are appended and totals updated only when clear is false. The footer below is
        // rebuilt in both cases.
        if (!clear) {
            this.page++;

            for (Map<String, String> data : list) {
                // Relies on columnNames already set by onItemsLoaded. Types 8 and 12 read columns
                // 8 and 15, and type 9 reads columns 7 and 12. For example, two type-9 rows with 3
                // and 2 in column 7 raise totalAmount by 5.
                if (type == 12 || type == 8) {
                    totalAmount = totalAmount.add(CommonUtil.toBigDecimal(
                            (Object) data.get(columnNames[8])));
                    totalValue = totalValue.add(CommonUtil.toBigDecimal(
                            (Object) data.get(columnNames[15])));
                } else if (type == 9) {
                    totalAmount = totalAmount.add(CommonUtil.toBigDecimal(
                            (Object) data.get(columnNames[7])));
                    totalValue = totalValue.add(CommonUtil.toBigDecimal(
                            (Object) data.get(columnNames[12])));
                }
                adapter.addItem(data);
            }
        }
        // The footer map is keyed by position: 0 is blank, 3 is the quantity total formatted with
        // BillUtils.quantityScale, and 5 is the value total with the default format. It is passed
        // to updateFooter together with 6.
        SparseArray<String> map = new SparseArray<String>();
        map.put(0, "");
        map.put(3, CommonUtil.formatDecimal(totalAmount, BillUtils.quantityScale));
        map.put(5, CommonUtil.formatDecimal(totalValue));
        adapter.updateFooter(map, 6);
    }

    @Override
    public void onItemsLoaded(String[] names) {
        super.onItemsLoaded(names);
        // Stored here because onListLoaded looks up row values by index into these names.
        columnNames = names;
        adapter.setColumnNames(names);
    }
}
