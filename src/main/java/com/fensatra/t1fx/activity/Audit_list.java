/*
 * Shows the approval categories as a grid with a pending count on each, and opens a category's
 * list when one is tapped. The categories come from the audit_list string array with every count
 * reset to "0". logPageView then sends a request, and onListLoaded fills in each category's count
 * by name from the returned rows. Refresh, and a RESULT_OK return from the opened list, repeat the
 * reset and the request.
 */
package com.fensatra.t1fx.activity;

import app.report.AuditListAdapter2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 审核列表。
 */
public class Audit_list extends BaseScanActivity {
    private GridView gridView;
    private AuditListAdapter2 adapter;
    /**
     * Type code of the last tapped category, passed to CommonAuditList as "type".
     */
    private int auditType;

    /**
     * 加载审核项。
     */
    private void loadAuditItems() {
        String[] items = getResources().getStringArray(R.array.audit_list);
        // Counts are set to "0" first so a category the server reply leaves out still shows a
        // number.
        adapter.setItems(items);

        // 默认值为 0。
        for (String item : items)
            adapter.putValue(item, "0");

        adapter.notifyDataSetChanged();
    }

    private void logPageView() {
        // The request list is positional and carries the current effective user ID among fixed
        // values.
        List<Object> params = new ArrayList<Object>();
        params.add(74);
        params.add(-1);
        params.add(4);
        params.add("");
        params.add(BaseApplication.getEffectiveUserId());
        params.add(1);
        params.add(0);
        params.add(20);
        httpTask.load(this, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or failed returns leave the counts as they are.
        if (resultCode == RESULT_OK) {
            loadAuditItems();
            logPageView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // With the standard orientation constants, portrait (1) gives 1*2+1 = 3 columns and
        // landscape (2) gives 2*2+1 = 5.
        int cols = getResources().getConfiguration().orientation * 2 + 1;
        gridView.setNumColumns(cols);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle("审核");
        setActionVisible(true);
        setActionIcon(R.drawable.refresh);

        gridView = (GridView) findView(R.id.gridView);
        adapter = new AuditListAdapter2(this);
        adapter.setShowNumber(true);
        loadAuditItems();

        // Same column rule as onConfigurationChanged, applied once at start.
        int cols = getResources().getConfiguration().orientation * 2 + 1;
        gridView.setNumColumns(cols);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped label is looked up in the order type code map and converted with
                // toIntOrZero.
                auditType = CommonUtil.toIntOrZero(BillUtils.getOrderTypeCodes().get(
                        adapter.getItemText(position)));
                Intent intent = new Intent(Audit_list.this,
                        CommonAuditList.class);
                intent.putExtra("title", adapter.getItemText(position));
                intent.putExtra("type", auditType);
                // Started with request code 0; onActivityResult reloads the counts when it returns
                // RESULT_OK.
                startActivityForResult(intent, 0);
            }
        });

        logPageView();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_audit_list);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        loadAuditItems();
        logPageView();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> resultList,
                             String[] columns, boolean error) {
        super.onListLoaded(resultList, columns, error);

        if (!error) {
            // columns[1] holds the category name and columns[2] its count, read by position rather
            // than by name.
            for (Map<String, String> map : resultList) {
                // 特殊处理转款单。
                if (map.get(columns[1]).contains("转款单"))
                    adapter.putValue("内部转款单", map.get(columns[2]));
                else
                    adapter.putValue(map.get(columns[1]), map.get(columns[2]));
            }
            adapter.notifyDataSetChanged();
        }
    }
}
