package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.util.BillUtils;

/**
 * Shows one goods row of an alarm list (ShelfLife): the "type" string array lists the column
 * names, and each name is also the extra key of its value. One "name:value" line per column.
 */
public class GoodDetail extends BaseScanActivity {

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_good_detail);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = false;
        filterVisible = false;
        title = "商品详情";
        Bundle extras = getIntent().getExtras();
        String[] names = extras == null ? null : extras.getStringArray("type");
        if (names == null) {
            return;
        }
        LinearLayout content = (LinearLayout) findView(R.id.detail_layout);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        for (String name : names) {
            TextView line = new TextView(this);
            line.setPadding(padding, padding / 2, padding, padding / 2);
            line.setText(BillUtils.concatSerializables(name, ":", BillUtils.toStringOrEmpty(extras.getString(name))));
            content.addView(line);
        }
    }
}
