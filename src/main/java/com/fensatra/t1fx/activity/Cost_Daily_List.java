package com.fensatra.t1fx.activity;

import android.os.Bundle;

/**
 * Cost daily statistics for one date (Daily_Report's cost tab): Income_List for the costs, with
 * request 36 (the list code after the cost share chart 35, as 39 follows 38).
 */
public class Cost_Daily_List extends Income_List {
    {
        listCode = 36;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "费用日报统计";
        helpText = "";
    }
}
