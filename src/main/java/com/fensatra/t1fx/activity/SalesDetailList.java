/*
 * Shows a paged sales detail report with running totals in a footer row. onCreate reads the
 * filters from the launching intent's extras and calls requestData, which passes them to httpTask
 * as a parameter list. onListLoaded appends each fresh page to the adapter, advances pageIndex and
 * adds each row's quantity, gift quantity, amount, cost and gross profit to totals that
 * refreshSummary writes into the footer. The date popup and the filter dialog both reset the
 * totals, clear the items and return to page 1 before requesting again. Column visibility is
 * stored as a bit mask in app preferences, keyed by the class name.
 */
package com.fensatra.t1fx.activity;

import app.report.DetailReportAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PrefUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

// 销售明细列表Activity
public class SalesDetailList extends StatisticListActivity {
    private DetailReportAdapter listAdapter;// 主列表适配器
    private SimpleDateFormat dateFormat;
    private DateFilterPopup datePopup;
    private TextView contactText;
    private TextView goodsText;
    private TextView staffText;
    private TextView stockText;
    private String contact = "";
    /**
     * Number of rows per request; pageIndex starts at 1 and is advanced only when a non-cached
     * page arrives.
     */
    private int pageSize = 20;// 每页大小
    private String endTime = "";
    private int goodsId;
    /**
     * The running totals cover every page loaded so far. They must be zeroed whenever the list is
     * cleared, or the footer would add the new query's rows to the old query's sums.
     */
    private BigDecimal giftQuantity = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal quantity = BigDecimal.ZERO;
    private BigDecimal grossProfit = BigDecimal.ZERO;// 毛利
    private BigDecimal costTotal = BigDecimal.ZERO;
    private String handIn = "";
    private String orderNo = "";
    private int pageIndex = 1;
    private String startTime = "";
    private String stock = "";
    /**
     * Goods picked in the filter dialog are held here until the dialog is confirmed, then copied
     * into goodsId.
     */
    int selectedGoodsId = 0;
    int selectedTrayId = 0;
    private int trayId;
    /**
     * One flag per column title; index i matches bit i of the stored preference mask.
     */
    private boolean[] columnVisible = new boolean[DetailReportAdapter.COLUMN_TITLES.length];// 列可见性

    /**
     * Footer cells are keyed by column index. Only columns 6 and 7 (quantities, at
     * BillUtils.quantityScale) and 11 to 13 (amount, cost, gross profit) carry totals; all other
     * cells are blank.
     */
    private void refreshSummary() {
        SparseArray<String> sa = new SparseArray<>();
        sa.put(0, "");
        sa.put(1, "");
        sa.put(2, "");
        sa.put(3, "");
        sa.put(4, "");
        sa.put(5, "");
        sa.put(6, CommonUtil.formatDecimal(quantity, BillUtils.quantityScale));
        sa.put(7, CommonUtil.formatDecimal(giftQuantity, BillUtils.quantityScale));
        sa.put(8, "");
        sa.put(9, "");
        sa.put(10, "");
        sa.put(11, CommonUtil.formatDecimal(amount));
        sa.put(12, CommonUtil.formatDecimal(costTotal));
        sa.put(13, CommonUtil.formatDecimal(grossProfit));
        listAdapter.updateFooter(sa, 13);
    }

    // 列可见性按位保存，0 表示全部显示
    private void loadColumnSettings() {
        // A stored mask of 0 shows every column. Otherwise bit i sets column i, so a mask of 5
        // (binary 101) shows columns 0 and 2. Math.abs covers a negative mask: at i = 0, a
        // negative value gives a remainder of -1, which abs turns into 1.
        long bits = PrefUtils.getLong(PrefUtils.getAppPreferences(this), getClass().getName());
        if (bits == 0) {
            for (int i = 0; i < DetailReportAdapter.COLUMN_TITLES.length; i++)
                columnVisible[i] = true;
        } else {
            for (int i = 0; i < DetailReportAdapter.COLUMN_TITLES.length; i++) {
                columnVisible[i] = Math.abs((bits >>> i) % 2) == 1;
            }
        }
    }

    private void requestData() {
        // Values are added in a fixed order after the leading 93. pageSize and pageIndex pick the
        // page, and the current pageIndex has already been advanced by the previous response.
        List<Object> paras = new ArrayList<>();
        paras.add(93);
        paras.add(orderNo);
        paras.add(goodsId);
        paras.add(contact);
        paras.add(stock);
        paras.add(handIn);
        paras.add(startTime);
        paras.add(endTime);
        paras.add(BaseApplication.getEffectiveUserId());
        paras.add(pageSize);
        paras.add(pageIndex);
        paras.add(trayId);
        httpTask.load(this, paras);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bd;
        // Each picker answers with its own result code. Only the goods pick stores an id; the
        // other filters are read back from the text views when the dialog is confirmed.
        if (resultCode == 1) { // 客户选择
            bd = data.getExtras();
            contactText.setText(bd.getString("名称"));
        } else if (resultCode == 12) { // 商品选择
            bd = data.getExtras();
            goodsText.setText(bd.getString("goodsname"));
            selectedGoodsId = CommonUtil.toIntOrZero(bd.getString("goodsno"));
        } else if (resultCode == 62) { // 仓库选择
            bd = data.getExtras();
            stockText.setText(bd.getString("名称"));
        } else if (resultCode == 63) { // 经手人选择
            bd = data.getExtras();
            staffText.setText(bd.getString("职员信息"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectLayoutVisible = false;
        actionVisible = true;
        filterVisible = true;
        hasMore = true;
        title = "销售明细列表";
        titleClickable = true;
        actionIcon = R.drawable.ic_settings_white_48dp;
        listAdapter = new DetailReportAdapter(this);

        // Without extras, the string filters keep their empty defaults and goodsId and trayId stay
        // 0.
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            orderNo = bd.getString("orderno");
            goodsId = bd.getInt("goodsID");
            startTime = bd.getString("starttime");
            endTime = bd.getString("endtime");
            handIn = bd.getString("handin");
            contact = bd.getString("contact");
            stock = bd.getString("stock");
            trayId = bd.getInt("trayID");
        }
        dateFormat = BillUtils.dateFormat;
        quantity = BigDecimal.ZERO;
        giftQuantity = BigDecimal.ZERO;
        amount = BigDecimal.ZERO;
        costTotal = BigDecimal.ZERO;
        grossProfit = BigDecimal.ZERO;
        // Column flags are applied before the first request, so the first page already hides the
        // unwanted columns.
        loadColumnSettings();
        listAdapter.setVisibleColumns(columnVisible);
        datePopup = DateFilterPopup.newInstance();
        // A new date range restarts the query: totals are zeroed, items cleared and page 1
        // requested. The null return only satisfies the callback's return type.
        datePopup.setClickListener(datePopup.createDateClickListener((start, end, range) -> {
            startTime = start;
            endTime = end;
            quantity = BigDecimal.ZERO;
            giftQuantity = BigDecimal.ZERO;
            amount = BigDecimal.ZERO;
            costTotal = BigDecimal.ZERO;
            grossProfit = BigDecimal.ZERO;
            listAdapter.clearItems();
            pageIndex = 1;
            requestData();
            return null;
        }));
        datePopup.inflateLayout(this, R.layout.popdate);
        requestData();
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        datePopup.showAsDropdown(titleView);
    }

    @Override
    protected void loadData() {
        listAdapter.attachListView(listView, true);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onLoadMore() {
        // Loads the next page using pageIndex as advanced by the last non-cached response.
        super.onLoadMore();
        requestData();
    }

    @Override
    protected void onFilterClick() {
        // Each time the dialog opens, a fresh view is inflated and the text fields are rebound, so
        // picker results land in the dialog now showing. Clearing selectedGoodsId drops a goods
        // pick from an earlier dialog that was never confirmed.
        View v = View.inflate(this, R.layout.filterlayout, null);
        selectedGoodsId = 0;
        staffText = (TextView) v.findViewById(R.id.org);
        stockText = (TextView) v.findViewById(R.id.stock_text);
        goodsText = (TextView) v.findViewById(R.id.goodsname);
        contactText = (TextView) v.findViewById(R.id.contact);
        staffText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SalesDetailList.this, EDchoiceActivility.class);
                // Call number 63 matches the result code 63 handled in onActivityResult for staff.
                intent.putExtra("callno", 63);
                intent.putExtra("screen", true);
                intent.putExtra("title", "职员选择列表");
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        stockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SalesDetailList.this, EDchoiceActivility.class);
                intent.putExtra("screen", true);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        goodsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SalesDetailList.this, GoodsManage.class);
                intent.putExtra("screen", true);
                intent.putExtra("isgoodselect", true);
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SalesDetailList.this, Customer_Manage.class);
                intent.putExtra("Custchoice", true);
                intent.putExtra("title", "往来单位列表");
                intent.putExtra("custtype", 3);
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        EditText orderNoEdit = (EditText) v.findViewById(R.id.orderno);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming restarts from page 1 with zeroed totals. The placeholder "请选择" is
                // stripped, so an unpicked field is sent as an empty string.
                pageIndex = 1;
                quantity = BigDecimal.ZERO;
                giftQuantity = BigDecimal.ZERO;
                amount = BigDecimal.ZERO;
                costTotal = BigDecimal.ZERO;
                grossProfit = BigDecimal.ZERO;
                orderNo = orderNoEdit.getText().toString();
                goodsId = selectedGoodsId;
                trayId = selectedTrayId;
                stock = stockText.getText().toString().replace("请选择", "");
                handIn = staffText.getText().toString().replace("请选择", "");
                contact = contactText.getText().toString().replace("请选择", "");
                selectedGoodsId = 0;
                listAdapter.clearItems();
                requestData();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onRefresh() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择显示列");
        // Checkbox taps write straight into columnVisible. They become permanent only if the
        // positive button saves them.
        builder.setMultiChoiceItems(DetailReportAdapter.COLUMN_TITLES, columnVisible, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                columnVisible[i] = b;
            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int selectedCount = 0;
                for (boolean value : columnVisible) {
                    if (value) {
                        selectedCount++;
                    }
                }
                // At least two columns must stay visible. With fewer, a toast is shown and the
                // dialog is built again, while the dismiss listener restores the saved flags.
                if (selectedCount < 2) {
                    DialogUtil.showToast(SalesDetailList.this, "请至少勾选2项");
                    builder.show();
                } else {
                    // Packs flag j into bit j; for example, flags true, false, true give 1 | 4 =
                    // 5.
                    long value = 0;
                    for (int j = 0; j < DetailReportAdapter.COLUMN_TITLES.length; j++) {
                        value |= (columnVisible[j] ? 1L : 0L) << j;
                    }
                    // Saved under the class name, the same key that loadColumnSettings reads.
                    PrefUtils.putAppValue(SalesDetailList.this, SalesDetailList.this.getClass().getName(), value);
                    listAdapter.setVisibleColumns(columnVisible);
                    refreshSummary();
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs after every close, including after a confirm. It reloads the saved mask, so
                // toggles that were never saved are discarded.
                loadColumnSettings();
            }
        });
        builder.show();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> items, String[] keys, boolean fromCache) {
        super.onListLoaded(items, keys, fromCache);
        // Cached results do not advance the page or change the totals or items. The footer is
        // still redrawn.
        if (!fromCache) {
            pageIndex++;
            for (Map<String, String> item : items) {
                // Each row's values are added to the sums; for example, two rows with 数量 2 and 3
                // raise quantity by 5.
                quantity = quantity.add(CommonUtil.toBigDecimal((Object) item.get("数量")));
                giftQuantity = giftQuantity.add(CommonUtil.toBigDecimal((Object) item.get("赠送数量")));
                amount = amount.add(CommonUtil.toBigDecimal((Object) item.get("金额")));
                costTotal = costTotal.add(CommonUtil.toBigDecimal((Object) item.get("销售成本")));
                grossProfit = grossProfit.add(CommonUtil.toBigDecimal((Object) item.get("毛利")));
            }
            listAdapter.addItems((Collection) items);
        }
        refreshSummary();
    }

    @Override
    public void onItemsLoaded(String[] items) {
        // Column headers come from the loaded key names.
        listAdapter.setColumnNames(items);
    }
}
