/*
 * Sends one unit request when created, lists the rows of the reply and returns the tapped row to
 * the caller. onCreate turns the intent extras into a positional parameter list, and loadData
 * creates the adapter and sets it on the list. onListLoaded appends each non-empty reply, and
 * onListItemClick copies the row into a result intent and closes the screen. The adapter only
 * exists after loadData, so onListLoaded and onListItemClick depend on loadData having run first.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * 单位选择: the units of one goods (request 65) for an order line. The caller (OrderAddFragment2,
 * GoodsEditFragment) passes goodsid, ordertypeid, partnerid, storeid, batchno, outtime,
 * costprice, outorin and ss_ID; the picked unit row goes back with resultCode 65, every field of
 * the row as a string extra (the callers read 单位名称, 条码, DWID and 换算率).
 */
public class UnitChoose extends SearchListActivity {
    private SortableListAdapter<Map<String, String>> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchEnabled = false;
        actionVisible = false;
        filterVisible = false;
        // The units come in one reply and only onCreate sends request 65, so paging and pull
        // refresh are turned off.
        loadMoreEnabled = false;
        pullRefreshEnabled = false;
        title = "单位选择";
        Bundle extras = getIntent().getExtras();
        // Without extras an empty Bundle is read, so every parameter falls back to its default:
        // ids 0, order type 1, outorin 1 and empty batch and time strings.
        if (extras == null) {
            extras = new Bundle();
        }
        // Positional, in the order the callers fill the extras, then the user.
        List<Object> params = new ArrayList<Object>();
        params.add(65);
        params.add(extras.getInt("goodsid", 0));
        params.add(extras.getInt("ordertypeid", 1));
        params.add(extras.getInt("partnerid", 0));
        params.add(extras.getInt("storeid", 0));
        params.add(BillUtils.toStringOrEmpty(extras.getString("batchno")));
        params.add(BillUtils.toStringOrEmpty(extras.getString("outtime")));
        // A costprice stored as any type other than double reads as the default 0.
        params.add(extras.getDouble("costprice", 0));
        params.add(extras.getInt("outorin", 1));
        params.add(extras.getInt("ss_ID", 0));
        params.add(BaseApplication.getEffectiveUserId());
        httpTask.load(this, params);
    }

    @Override
    protected void loadData() {
        adapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutId() {
                return android.R.layout.simple_list_item_2;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map<String, String> item = getItem(position);
                if (item != null) {
                    TextView name = holder.findView(android.R.id.text1);
                    TextView detail = holder.findView(android.R.id.text2);
                    name.setText(item.get("单位名称"));
                    // The second line joins the conversion ratio, formatted with
                    // BillUtils.ratioScale, and the barcode into one text.
                    detail.setText(BillUtils.buildRequestUrl("换算率：",
                            CommonUtil.formatDecimal(item.get("换算率"), BillUtils.ratioScale),
                            "  条码：", item.get("条码")));
                }
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
        super.onListLoaded(list, columns, empty);
        // An empty reply adds nothing and leaves the list as it was.
        if (!empty) {
            adapter.addItems(list);
        }
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        Map<String, String> item = adapter.getItem(position);
        if (item != null) {
            Intent intent = new Intent();
            // Every column becomes a string extra under its own name, so callers can read fields
            // that the row does not display.
            for (Map.Entry<String, String> entry : item.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            // The result code is 65 rather than RESULT_OK; leaving without tapping a row finishes
            // with no data.
            setResult(65, intent);
            finish();
        }
    }
}
