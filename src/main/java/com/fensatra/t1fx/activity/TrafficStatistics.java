/*
 * Fills a fixed three-row table from the device's TrafficStats counters. onCreate only sets up the
 * screen and a DailyPayListAdapter; loadData attaches the adapter, sets the column names and adds
 * the rows, reading the counters afresh each time it runs. row turns one pair of received and sent
 * counts into a row map, and formatBytes renders each count.
 */
package com.fensatra.t1fx.activity;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.report.DailyPayListAdapter;

/**
 * 流量统计: data received and sent since the device started, for this app, the mobile network and
 * all networks (android.net.TrafficStats), in one 4-column table.
 */
public class TrafficStatistics extends StatisticListActivity {
    /**
     * These are the header names and, through row, the keys of each row map, so each cell lands
     * under the header with the same string.
     */
    private static final String[] COLUMNS = {"类别", "接收", "发送", "合计"};
    private DailyPayListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "流量统计";
        filterVisible = false;
        hasMore = false;
        selectLayoutVisible = false;
        helpText = "统计自手机开机以来本应用、移动网络和全部网络收发的数据量。";
        adapter = new DailyPayListAdapter(this);
        adapter.setCategory(30);
        adapter.setClickable(false);
        adapter.setShowAmount(true);
    }

    @Override
    protected void loadData() {
        adapter.attachListView(listView, false);
        listView.setAdapter(adapter);
        adapter.setColumnNames(COLUMNS);
        List<Map<String, String>> rows = new ArrayList<>();
        // The per-uid counters take this process's uid, so the first row covers only this app's
        // traffic.
        int uid = Process.myUid();
        rows.add(row("本应用", TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid)));
        rows.add(row("移动网络", TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes()));
        rows.add(row("全部网络", TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes()));
        adapter.addItems(rows);
    }

    private static Map<String, String> row(String name, long received, long sent) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put(COLUMNS[0], name);
        row.put(COLUMNS[1], formatBytes(received));
        row.put(COLUMNS[2], formatBytes(sent));
        // A negative counter means unsupported, so the total is forced to UNSUPPORTED instead of
        // summing; for example, -1 and 5000 would otherwise add up to 4999.
        row.put(COLUMNS[3], formatBytes(received < 0 || sent < 0 ? TrafficStats.UNSUPPORTED : received + sent));
        return row;
    }

    /** Bytes as KB or MB; TrafficStats.UNSUPPORTED (-1) shows as "不支持". */
    private static String formatBytes(long bytes) {
        if (bytes < 0) {
            return "不支持";
        }
        // Under 1048576 bytes the value shows in kilobytes with one decimal, so 1536 gives 1.5KB;
        // from there up it shows megabytes with two decimals, so 3145728 gives 3.00MB.
        if (bytes < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.CHINA, "%.2fMB", bytes / (1024f * 1024f));
    }
}
