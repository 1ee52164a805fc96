/*
 * Shows one goods item's prices as a list for the user to pick from, then returns the picked price
 * to the caller. onCreate reads the ids from the intent and asks PermissionLoader for the
 * "ordergoods" privileges; only when they arrive does setupListeners send the list request. Its
 * callback turns the first returned row into one display line per column from index 2 on, masks
 * any value the privileges do not allow, and stores the raw or zeroed value in resultBundle. A
 * click maps the list position back to its column and finishes with that value.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodsPriceChoose extends SearchListActivity {
    /**
     * Column names from the last load; list position p shows columns[p + 2], and onListItemClick
     * relies on that mapping.
     */
    private String[] columns;
    private ArrayAdapter<String> adapter;
    private DataLoader dataPresenter;
    /**
     * Maps column name to the price handed back on a click; a masked column holds "0", so picking
     * it returns zero.
     */
    private Bundle resultBundle;
    private int sId, dwId;
    /**
     * Maps privilege name to flag; it is null until PermissionLoader answers, and the callback
     * builds nothing while it is null or empty.
     */
    private Map<String, Boolean> privileges;

    private void setupListeners() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> results, String[] cols, boolean isLast) {
                // Returns without adding anything when the flag argument is set or no privileges
                // are known.
                if (isLast || privileges == null || privileges.size() <= 0)
                    return;
                columns = cols;
                // Only the first row is read, so the result must hold at least one row.
                Map<String, String> row = results.get(0);
                resultBundle = new Bundle();
                // Columns 0 and 1 are skipped and each later column adds exactly one list line,
                // which keeps the pos + 2 mapping in onListItemClick true.
                for (int i = 2; i < columns.length; i++) {
                    String value;
                    // Columns 2 to 11 are checked against numbered preset-price privileges: column
                    // i uses the prefix joined with i - 1, so column 2 uses number 1 and column 11
                    // uses number 10.
                    if (i < 12) {
                        if (CommonUtil.isTrue(privileges.get(BillUtils.concatSerializables("商品预设售价", i - 1)))) {
                            value = BillUtils.buildRequestUrl(columns[i], "：", CommonUtil.formatDecimal(row.get(columns[i]), BillUtils.amountScale));
                            resultBundle.putString(columns[i], row.get(columns[i]));
                        } else {
                            value = BillUtils.buildRequestUrl(columns[i], "：***");
                            resultBundle.putString(columns[i], "0");
                        }
                    } else {
                        // From column 12 on, a name containing 进价 needs both the recent-cost
                        // privilege and the cost-viewing privilege; this test comes before the
                        // index 17 case, so it wins if both fit.
                        if (columns[i].contains("进价")) {
                            if (CommonUtil.isTrue(privileges.get("商品最近进价")) && CommonUtil.isTrue(privileges.get("查看成本权限"))) {
                                value = BillUtils.buildRequestUrl(columns[i], "：", CommonUtil.formatDecimal(row.get(columns[i]), BillUtils.amountScale));
                                resultBundle.putString(columns[i], row.get(columns[i]));
                            } else {
                                value = BillUtils.buildRequestUrl(columns[i], "：***");
                                resultBundle.putString(columns[i], "0");
                            }
                        } else if (i == 17) {
                            if ("客户最低售价".equals(columns[i]) && CommonUtil.isTrue(privileges.get("客户最低售价"))) {
                                value = BillUtils.buildRequestUrl(columns[i], "：", CommonUtil.formatDecimal(row.get(columns[i]), BillUtils.amountScale));
                                resultBundle.putString(columns[i], row.get(columns[i]));
                            } else {
                                value = BillUtils.buildRequestUrl(columns[i], "：***");
                                resultBundle.putString(columns[i], "0");
                            }
                        } else {
                            // Every remaining column uses a privilege keyed by 商品 plus the column
                            // name.
                            String key = "商品" + columns[i];
                            if (CommonUtil.isTrue(privileges.get(key))) {
                                value = BillUtils.buildRequestUrl(columns[i], "：", CommonUtil.formatDecimal(row.get(columns[i]), BillUtils.amountScale));
                                resultBundle.putString(columns[i], row.get(columns[i]));
                            } else {
                                value = BillUtils.buildRequestUrl(columns[i], "：***");
                                resultBundle.putString(columns[i], "0");
                            }
                        }
                    }
                    // A line that still comes out empty is masked as well, and its stored value is
                    // zeroed.
                    if (BillUtils.isEmptyValue(value)) {
                        value = BillUtils.buildRequestUrl(columns[i], "：***");
                        resultBundle.putString(columns[i], "0");
                    }
                    adapter.add(value);
                }
            }

            @Override
            public void handleError(String actionUrl, Exception e) {
                if (e != null)
                    e.printStackTrace();
                // The toast shows the action URL that was passed in, not the exception text.
                DialogUtil.showToast(GoodsPriceChoose.this, actionUrl);
            }
        };
        // The request arguments are positional: the fixed code 66, sId, dwId, the effective user
        // id, then the partnerid extra, which is 0 when absent.
        List<Object> params = new ArrayList<>();
        params.add(66);
        params.add(sId);
        params.add(dwId);
        params.add(BaseApplication.getEffectiveUserId());
        params.add(getIntent().getIntExtra("partnerid", 0));
        dataPresenter.load(callback, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is a fixed list with no paging: search, actions, filter, load-more and
        // pull-to-refresh are all switched off.
        searchEnabled = false;
        actionVisible = false;
        filterVisible = false;
        loadMoreEnabled = false;
        pullRefreshEnabled = false;
        title = "商品单价选择";
        // The intent must carry extras; s_ID and DWID fall back to 0 when they are missing.
        Bundle b = getIntent().getExtras();
        sId = b.getInt("s_ID");
        dwId = b.getInt("DWID");
        dataPresenter = ApiFactory.getStrategy(this, 1);
        new PermissionLoader(this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> result) {
                privileges = result;
                // The list request starts only once the privileges have arrived, so the early
                // return above does not drop the rows.
                setupListeners();
            }
        });
    }

    @Override
    protected void onListItemClick(int pos) {
        super.onListItemClick(pos);
        Intent intent = new Intent();
        // Position pos maps to columns[pos + 2] because the first two columns were never added;
        // the value goes back under "price" with result code 66.
        intent.putExtra("price", resultBundle.getString(columns[pos + 2]));
        setResult(66, intent);
        finish();
    }

    @Override
    protected void loadData() {
        // The adapter must exist before the list callback fires, because onListLoaded adds lines
        // to it directly.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
    }
}
