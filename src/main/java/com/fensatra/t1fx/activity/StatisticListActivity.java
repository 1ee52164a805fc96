/*
 * Base screen for statistics: an XListView from basic_statistic, an optional row of period buttons
 * above it, and a help dialog. onCreate sets base-class toolbar flags. onPostCreate finds the
 * list, wires pull-down to onLoadMore, sets up the period buttons and calls loadData. The base
 * class's load callbacks stop the list's indicators. When table is set, onListLoaded appends each
 * non-refresh page, advances tablePage and adds the page's values into running column totals shown
 * in the table footer. showTableFilter resets page, totals and rows, then reloads through
 * onLoadMore.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.ScrollTableAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import views.XListView;

/**
 * Statistics ListView screen with an optional period selector.
 */
public abstract class StatisticListActivity extends BaseScanActivity {
    protected XListView listView;
    /**
     * hasMore turns on the footer load and its "more" text in onPostCreate and
     * showBlockingLoading. selectLayoutVisible is read once in onPostCreate.
     */
    protected boolean hasMore,selectLayoutVisible=true;
    /**
     * Enables the pull-down gesture, which here loads the next page (see onPostCreate).
     */
    protected boolean loadMoreEnabled=false;
    /**
     * Index of the tapped child of select_layout. It starts at 0, while selectedId starts at
     * R.id.today.
     */
    protected int selectedIndex=0;

    /**
     * View id of the highlighted period button. Its background is cleared when another button is
     * tapped.
     */
    private int selectedId=0;
    protected String title2="", helpText = "";
    /**
     * A paged table that names only its request, columns and title (Daily_Pay_In_ItemDetail,
     * RankingNewMember, RankingMostArrears): its rows go into table, tablePage is the page to ask
     * for next (onLoadMore), and the columns in sumColumns are totalled over every page into footer
     * cell column - footerShift, of footerCount (0: no footer).
     */
    protected ScrollTableAdapter table;
    /**
     * Example: with sumColumns {3, 5} and footerShift 2, the totals land in footer cells 1 and 3.
     */
    protected int tablePage = 1, footerShift, footerCount;
    protected int[] sumColumns = {};
    /** The text of the table's one-field filter (showTableFilter). */
    protected String filterText = "";
    /**
     * Running totals keyed by column index. They grow with each non-refresh page and are cleared
     * only by showTableFilter.
     */
    private SparseArray<BigDecimal> totals = new SparseArray<BigDecimal>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These base-class toolbar flags are set after super.onCreate. helpText is what onRefresh
        // shows in its dialog.
        titleClickable=false;
        actionVisible=true;
        filterVisible=true;
        actionIcon=R.drawable.helpicon;
    }



    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_DPAD_UP){
            if(listView!=null&&listView.getFirstVisiblePosition()>0)
                listView.smoothScrollToPosition(listView.getFirstVisiblePosition()-1);
        }
        else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
            if(listView!=null&&listView.getLastVisiblePosition()<listView.getCount())
                listView.smoothScrollToPosition(listView.getLastVisiblePosition()+1);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        listView=(XListView)findView(R.id.listView);
        // Both flags are read here, so subclasses must set them in onCreate.
        listView.setPullRefreshEnable(loadMoreEnabled);
        listView.setPullLoadEnable(hasMore);
        // Pull-down goes to onLoadMore. The footer load callback is left empty.
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                StatisticListActivity.this.onLoadMore();
            }

            @Override
            public void onLoadMore() {

            }
        });

        LinearLayout select_layout= (LinearLayout)findView(R.id.select_layout);
        if(!selectLayoutVisible)
            select_layout.setVisibility(View.GONE);
        else{
            selectedId=R.id.today;
            for(int i=0;i<select_layout.getChildCount();i++){
                final int index=i;
                View view=select_layout.getChildAt(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped button is always highlighted. Only a different button
                        // unhighlights the old one, records the new id and index, and resets the
                        // table footer. No reload is started here.
                        view.setBackgroundColor(0xFFF3F3F3);//色值
                        if(view.getId()!=selectedId){
                            findView(selectedId).setBackgroundColor(Color.TRANSPARENT);
                            selectedId=view.getId();
                            selectedIndex=index;
                            refreshWrappedAdapter();
                        }
                    }

                });
            }
        }

        this.loadData();
    }

    @SuppressWarnings("unchecked")
    protected void refreshWrappedAdapter(){
        // Once headers or footers are added, the list hands back a HeaderViewListAdapter around
        // the real one.
        if(listView!=null&&listView.getAdapter() instanceof HeaderViewListAdapter){
            HeaderViewListAdapter wrapperAdapter=(HeaderViewListAdapter)listView.getAdapter();
            try {
                // the wrapped adapter is only reachable through the private field
                Field adapterField=wrapperAdapter.getClass().getDeclaredField("mAdapter");
                if(adapterField!=null){
                    adapterField.setAccessible(true);
                    Object adapter=adapterField.get(wrapperAdapter);
                    // A ScrollTableAdapter gets an empty footer with a count of 1, which drops
                    // totals shown for the previous period.
                    if(adapter instanceof ScrollTableAdapter){
                        ((ScrollTableAdapter)adapter).updateFooter(new SparseArray<String>(),1);
                    }
                }
            } catch (Exception e) {
                // Any reflection failure is only printed, and the footer stays as it was.
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void setLayout() {
        setContentView(R.layout.basic_statistic);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Subclasses issue their request here, typically for tablePage and filterText. Pull-down and a
     * confirmed filter both call it.
     */
    protected void onLoadMore(){
    }

    /** The table's filter of one field: confirmed, it asks for page 1 again, with no rows and totals. */
    protected void showTableFilter(String caption, String hint) {
        View view = View.inflate(this, R.layout.listfilter, null);
        ((TextView) view.findViewById(R.id.textView)).setText(caption);
        final EditText input = (EditText) view.findViewById(R.id.accountno);
        input.setHint(hint);
        input.setText(filterText);
        view.findViewById(R.id.ordername).setVisibility(View.GONE);
        // Cancel just dismisses. Only the positive button changes state.
        new AlertDialog.Builder(this).setView(view).setTitle("选择查询").setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reset has to come before onLoadMore so that the request asks for
                        // page 1 and the totals restart from zero rather than adding onto the old
                        // filter's.
                        filterText = input.getText().toString();
                        tablePage = 1;
                        totals.clear();
                        // table must be set when this dialog is used.
                        table.clearItems();
                        onLoadMore();
                    }
                }).show();
    }

    @Override
    protected void onRefresh() {
        // After the base handling, a dialog shows helpText.
        super.onRefresh();
        View view=View.inflate(this, R.layout.helpinfolayout, null);
        TextView textView = (TextView) view.findViewById(R.id.textView2);
        textView.setText(this.helpText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.show();
    }

    @Override
    public void showBlockingLoading() {
        super.showBlockingLoading();
        if(listView!=null){
            // hasMore is reapplied on every blocking load, so a subclass can change it between
            // requests.
            listView.setPullLoadEnable(hasMore);
            if (hasMore) {
                listView.setFootText("\u67e5\u770b\u66f4\u591a");
            }
        }
    }

    @Override
    public void showError(String errorInfo) {
        super.showError(errorInfo);
        if(listView!=null){
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    @Override
    public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean refresh) {
        super.onListLoaded(list, columns, refresh);
        if(listView!=null){
            listView.stopRefresh();
            listView.stopLoadMore();
        }
        if (table != null) {
            if (!refresh) {
                // Only non-refresh results advance the page, add rows and grow totals. A refresh
                // result just redraws the footer from the existing totals.
                tablePage++;
                for (Map<String, String> row : list) {
                    for (int c : sumColumns) {
                        // Each summed cell is converted with CommonUtil.toBigDecimal and added to
                        // that column's total, starting from zero. For example, 12.50 and 7.50
                        // over two pages give 20.00.
                        totals.put(c, totals.get(c, BigDecimal.ZERO).add(CommonUtil.toBigDecimal(row.get(columns[c]))));
                    }
                }
                table.addItems(list);
            }
            SparseArray<String> footers = new SparseArray<String>();
            for (int c : sumColumns) {
                // Each total is formatted and placed at its column index minus footerShift.
                footers.put(c - footerShift, CommonUtil.formatDecimal(totals.get(c, BigDecimal.ZERO)));
            }
            table.updateFooter(footers, footerCount);
        }
    }
    @Override
    public void onItemsLoaded(String[] items) {
        super.onItemsLoaded(items);
        if(listView!=null){
            listView.stopRefresh();
            listView.stopLoadMore();
        }
        if (table != null) {
            // Column names go to the table as well as the base class.
            table.setColumnNames(items);
        }
    }

    /** Shows the list's adapter; this one shows a paged table (see table). */
    protected void loadData() {
        // This default needs table to be set. A subclass with no table must override it.
        table.attachListView(listView, footerCount > 0);
        listView.setAdapter(table);
    }

    @Override
    public void showToast(String message){
        // A list of at most one entry is treated as empty, and the message is toasted.
        if(listView!=null&&listView.getCount()<=1){
            listView.setFootText("\u672a\u80fd\u67e5\u8be2\u5230\u9700\u6c42\u6570\u636e");
            DialogUtil.showToast(this, message);
        }
        if(listView!=null){
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setFootText("\u4e0b\u9762\u5df2\u7ecf\u6ca1\u6709\u4e86");
        }
    }

    /** The "date" extra, or today formatted by BillUtils.dateFormat when the intent has none. */
    protected String dateExtra() {
        String date = getIntent().getStringExtra("date");
        // The caller's date is used as given. Only a missing extra falls back to today.
        return date != null ? date : BillUtils.dateFormat.format(new Date());
    }
}
