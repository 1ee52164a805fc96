/*
 * Lets the user pick batches of one product in one warehouse, filtered by a date range, and hands
 * the checked rows back to the caller. The product id, warehouse id and strict mode come from the
 * launching intent, and requestPage fetches pages through httpTask. onListLoaded appends the rows,
 * each starting unchecked through a "clk" flag. Each row can be ticked, given a quantity and moved
 * to another warehouse, and pickers for these report back through onActivityResult using the row
 * position as the request code. onRefresh commits pending edits and returns the checked rows as
 * result 100.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.ParcelableList;

import views.XListView;

public class GoodsBatchfilter extends BaseScanActivity{
    private XListView listView;
    private SortableListAdapter<Map<String,String>> adapter;
    private DateFilterPopup datePicker;
    /**
     * Date range sent with each page request; both start as today's date formatted by
     * BillUtils.dateFormat, and the date popup replaces them together.
     */
    private String startDate, endDate;
    /**
     * Next page number to request; starts at 1, advances after each page is appended in
     * onListLoaded and is reset to 1 when the date range changes.
     */
    private int pageIndex = 1;
    int goodsId,stockId;
    /**
     * Set from the isStrict extra; when true, quantities come from serial numbers picked in
     * SerialNumChoose instead of being typed.
     */
    boolean strictMode;
    private void initViews() {
        listView = (XListView) findView(R.id.listView);
        startDate = BillUtils.dateFormat.format(new Date());
        endDate = BillUtils.dateFormat.format(new Date());

        datePicker = DateFilterPopup.newInstance();

        // The popup's content is inflated here with its custom button made visible, then handed to
        // the popup at the end of this method.
        View view = getLayoutInflater().inflate(R.layout.popdate, null);
        View superButton = view.findViewById(R.id.custom);
        superButton.setVisibility(View.VISIBLE);
        // A new range discards the loaded rows and restarts paging at page 1, so rows from the old
        // range never mix with the new ones. The listener only runs on user interaction, after
        // initData has created the adapter.
        datePicker.setClickListener(datePicker.createDateClickListener(new Function3<String, String, Integer, Unit>() {
            @Override
            public Unit invoke(String dateStart, String dateEnd, Integer days) {
                startDate = dateStart;
                endDate = dateEnd;
                adapter.clearItems();
                pageIndex = 1;
                requestPage();
                return null;
            }
        }));
        datePicker.setContent(view);
    }

    private void requestPage() {
        // Sends the current page, product, warehouse, date range and effective user id; returned
        // rows are appended by onListLoaded, which advances pageIndex.
        httpTask.load(this, 100, 20, pageIndex,goodsId,stockId,startDate,endDate, BaseApplication.getEffectiveUserId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Making the title clickable is what lets onTitleClick open the date popup.
        titleClickable = true;
        title = "商品批次选择";
        actionIcon = R.drawable.editok;
        // initViews must run before initData because initData attaches the adapter to listView,
        // and the first request comes last since it needs goodsId and stockId read from the
        // intent.
        initViews();
        initData();
        requestPage();
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        datePicker.showAsDropdown(titleView);
    }

    private void initData() {
        // Missing extras fall back to id 0 and non-strict mode.
        goodsId = getIntent().getIntExtra("goodsid", 0);
        stockId = getIntent().getIntExtra("stockid", 0);
        strictMode=getIntent().getBooleanExtra("isStrict", false);
        adapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.adapter_goodbatch;
            }

            @Override
            public void bindViewHolder(ViewHolder h, final int position) {
                final Map<String, String> item = getItem(position);
                // Rows without data are left unbound rather than failing on the lookups below.
                if (item == null) {
                    return;
                }
                TextView goodname = (TextView) h.findView(R.id.goodname);
                TextView batch = (TextView) h.findView(R.id.batch);
                TextView salenum = (TextView) h.findView(R.id.salenum);
                TextView stocktext = (TextView) h.findView(R.id.stocktext);
                final TextView unit = (TextView) h.findView(R.id.unit);
                final TextView backnum = (TextView) h.findView(R.id.backnum);
                final ImageView checkBox = (ImageView) h.findView(R.id.checkBox);
                final ImageView stockicon = (ImageView) h.findView(R.id.stockch);
                RelativeLayout container = (RelativeLayout) h.findView(R.id.container);
                goodname.setText(String.format("商品名称:%s", item.get("商品名称")));
                batch.setText(String.format("批号:%s", item.get("批号")));
                salenum.setText(String.format("销量:%s", CommonUtil.formatDecimal(item.get("销量"), BillUtils.quantityScale)));
                stocktext.setText(String.format("仓库:%s", item.get("仓库名称")));
                unit.setText(item.get("单位名称"));
                // A zero quantity leaves the field empty rather than showing 0, so only rows with
                // a set quantity display a number.
                BigDecimal q = CommonUtil.toBigDecimal(item.get("数量"));
                backnum.setText(q.doubleValue()==0? "" : CommonUtil.formatDecimal(q));
                if (strictMode) {
                    // In strict mode the field cannot take focus; tapping it opens SerialNumChoose
                    // seeded with the row's current serial numbers, and the row position is the
                    // request code so onActivityResult updates the same row.
                    backnum.setFocusable(false);
                    backnum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, SerialNumChoose.class);
                            intent.putExtra("serialNum", item.get("序列号"));
                            intent.putExtra("stockID",stockId);
                            intent.putExtra("canAdd", true);
                            intent.putExtra("isPick", false);
                            intent.putExtra("prod_ID",goodsId);
                            intent.putExtra("ss_ID", 0);
                            intent.putExtra("force", true);
                            intent.putExtra("Prod_Order", 0);
                            intent.putExtra("ordertypeid", 4);
                            startActivityForResult(intent, position);
                        }
                    });
                }else {
                    // Here the quantity is committed when the field loses focus: non-empty text is
                    // formatted to BillUtils.quantityScale, stored under 数量 and written back.
                    // Empty text leaves the stored quantity unchanged, and the position check
                    // skips rows that no longer exist since binding.
                    backnum.setFocusable(true);
                    backnum.setClickable(false);
                    backnum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus && position < getCount()) {
                                if (((EditText) v).getText().length() > 0) {
                                    item.put("数量", CommonUtil.formatDecimal((((EditText) v).getText().toString()), BillUtils.quantityScale));
                                    ((EditText) v).setText(item.get("数量"));
                                }
                            }
                        }
                    });
                }

                // Opens the warehouse picker for this row; its reply is handled under result code
                // 62 in onActivityResult.
                stockicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GoodsBatchfilter.this, EDchoiceActivility.class);
                        intent.putExtra("callno", 62);
                        intent.putExtra("title", "仓库选择列表");
                        intent.putExtra("includestop", 0);
                        startActivityForResult(intent, position);
                    }
                });

                // The clk flag is stored as the string true or false; tapping the row flips it and
                // redraws the list, which the checkbox image then reflects.
                checkBox.setImageResource(CommonUtil.isTrue(item.get("clk")) ? R.drawable.goods_cb_checked : R.drawable.goods_cb_default);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.put("clk", String.valueOf(!CommonUtil.isTrue(item.get("clk"))));
                        notifyDataSetChanged();
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        // Calling requestPage here asks for the page at the current pageIndex.
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                requestPage();
            }

            @Override
            public void onLoadMore() {

            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the row position passed when the picker was started, so the reply
        // updates that row; a missing row or an empty reply changes nothing.
        Map<String, String> stockitem = adapter.getItem(requestCode);
        if (data!=null && data.getExtras() != null && stockitem != null) {
            Bundle datas = data.getExtras();
            // Result 62 carries the chosen warehouse name and id; result 110 carries the serial
            // number string, and its item count from BillUtils.countItems becomes the row
            // quantity.
            if (resultCode == 62) {
                stockitem.put("仓库名称", datas.getString("名称"));
                stockitem.put("仓库ID", datas.getString("仓库ID"));
            }else if (resultCode==110){
                String ser = datas.getString("result");
                stockitem.put("序列号", ser);
                stockitem.put("数量", String.valueOf(BillUtils.countItems(ser)));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_goodsbatchfilter);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setupToolbar(toolbar);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // clear focus on the visible rows so pending quantity edits are committed
        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
            View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
            if (view != null) {
                View v = view.findFocus();
                if (v != null) {
                    v.clearFocus();
                }
            }
        }
        // Only checked rows are returned; if none are checked no result is set and the activity
        // just closes, leaving the caller Android's default cancelled result.
        List<Map<String, String>> selectedBatches = new ArrayList<>();
        for (Map<String, String> item : adapter.getItems()) {
            if (CommonUtil.isTrue(item.get("clk"))) {
                selectedBatches.add(item);
            }
        }
        if (!selectedBatches.isEmpty()) {
            Intent data = new Intent();
            // The selected maps are wrapped so they can travel in the Intent under batchlist.
            ParcelableList parcelableList = new ParcelableList(selectedBatches);
            data.putExtra("batchlist", parcelableList);
            setResult(100, data);
        }
        onBackPressed();
    }

    @Override
    public void showError(String msg) {
        super.showError(msg);
        // Stopping both indicators keeps the list from spinning on after a failed request.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void showToast(String msg) {
        // With rows already shown, the message means paging has reached the end, so only the
        // footer changes; with no rows, the message is shown and the footer says nothing was
        // found. Both paths stop the list's refresh and load-more indicators.
        if(adapter.getCount() != 0){
            listView.setFootText("下面已经没有了");
        }else{
            super.showToast(msg);
            listView.setFootText("没有找到可用的数据");
        }
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onListLoaded(List<Map<String, String>> allItems, String[] msgs, boolean valid) {
        super.onListLoaded(allItems, msgs, valid);
        // Rows are appended and pageIndex advanced only when valid is false; each new row starts
        // unchecked so the clk flag is present on every loaded row.
        if(!valid){
            pageIndex++;
            for (Map<String, String> item : allItems) {
                item.put("clk", "false");
                adapter.addItem(item);
            }
        }
    }

    @Override
    public void onItemsLoaded(String[] msgs) {
        super.onItemsLoaded(msgs);
        // Ends the list's loading indicators once a response has been handled.
        listView.stopRefresh();
        listView.stopLoadMore();
    }
}
