/*
 * Search form for the sales detail report. The user fills its fields through picker activities
 * (results matched by result code in onActivityResult), through the date picker or the title date
 * popup, or by scanning a barcode that looks up goods through goodsLoader. Search packs the dates,
 * staff, warehouse, contact, order number, goods id and tray id into extras and starts
 * SalesDetailList, which reads them under the same keys. The tray picker is given the current
 * warehouse and goods ids, and picking a new warehouse clears the tray. Reset restores the
 * placeholders and today's date.
 */
package com.fensatra.t1fx.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.data.DataCallback;
import app.data.DataLoader;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;

// 销售明细查询Activity
public class SalesDetailSearch extends BaseScanActivity implements View.OnClickListener {
    private TextView handInText;
    private TextView stockText;
    private TextView orgText;
    private TextView goodsText;
    private TextView trayText;
    private TextView startTimeText;
    private TextView endTimeText;
    private EditText orderNoEdit;
    private Button searchButton;
    private Button resetButton;
    private SimpleDateFormat dateFormat;
    private DateFilterPopup datePopup;
    /**
     * Ids of the picked items; 0 means nothing is picked.
     */
    private int trayId;
    private int staffId;
    private int stockId;
    private int goodsId;

    /**
     * 绑定所有控件的点击事件
     */
    private void bindClickListeners() {
        searchButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        orgText.setOnClickListener(this);
        handInText.setOnClickListener(this);
        stockText.setOnClickListener(this);
        trayText.setOnClickListener(this);
        goodsText.setOnClickListener(this);
    }

    /**
     * 初始化所有UI控件
     */
    private void initViews() {
        // Both dates start as today, in BillUtils.dateFormat.
        startTimeText = (TextView) findView(R.id.starttime);
        startTimeText.setText(dateFormat.format(new Date()));
        endTimeText = (TextView) findView(R.id.endtime);
        endTimeText.setText(dateFormat.format(new Date()));
        handInText = (TextView) findView(R.id.handin);
        trayText = (TextView) findView(R.id.tray_name);
        stockText = (TextView) findView(R.id.stock_text);
        searchButton = (Button) findView(R.id.search);
        resetButton = (Button) findView(R.id.reset);
        goodsText = (TextView) findView(R.id.goodsname);
        orderNoEdit = (EditText) findView(R.id.orderno);
        orgText = (TextView) findView(R.id.org);


        datePopup = DateFilterPopup.newInstance();
        // A range picked in the popup only fills the two date fields; nothing is searched until
        // Search is pressed.
        datePopup.setClickListener(datePopup.createDateClickListener((start, end, range) -> {
            startTimeText.setText(start);
            endTimeText.setText(end);
            return null;
        }));
        datePopup.inflateLayout(this, R.layout.popdate);

        dateFormat = BillUtils.dateFormat;
        // In production builds the tray row is hidden, so trayId stays 0 unless it is reset.
        if (BaseApplication.isProduction()) {
            trayText.setVisibility(View.GONE);
            findView(R.id.tray_text).setVisibility(View.GONE);
        }
    }

    // 接收选择结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a picker without a selection gives no data or extras, and the form is
        // then left as it was.
        if (data == null) {
            return;
        }
        Bundle bd = data.getExtras();
        if (bd == null) {
            return;
        }
        if (resultCode == 1) { // 客户选择
            orgText.setText(bd.getString("名称"));
        }
        if (resultCode == 12) { // 商品选择
            goodsText.setText(bd.getString("goodsname"));
            goodsId = CommonUtil.toIntOrZero(bd.getString("goodsno"));
        } else if (resultCode == 62) { // 仓库选择
            stockText.setText(bd.getString("名称"));
            stockId = CommonUtil.toIntOrZero(bd.getString("仓库ID"));
            // The tray picker is filtered by stockid, so a tray from the previous warehouse is
            // cleared.
            trayText.setText("");
            trayId = 0;
        } else if (resultCode == 63) { // 职员选择
            handInText.setText(bd.getString("职员信息"));
            staffId = CommonUtil.toIntOrZero(bd.getString("职员ID"));
        } else if (resultCode == 113) { // 货位选择
            trayText.setText(bd.getString("名称"));
            trayId = CommonUtil.toIntOrZero(bd.getString("编号"));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.search:
                // Placeholder text is stripped so unpicked filters go out empty. Goods and tray
                // ids are sent as ints, because SalesDetailList reads them with getInt.
                intent = new Intent(this, SalesDetailList.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "销售明细列表");
                bundle.putString("starttime", startTimeText.getText().toString());
                bundle.putString("endtime", endTimeText.getText().toString());
                bundle.putString("handin", handInText.getText().toString().replace("请选择", ""));
                bundle.putString("stock", stockText.getText().toString().replace("请选择", ""));
                bundle.putString("orderno", orderNoEdit.getText().toString());
                bundle.putInt("goodsID", goodsId);
                bundle.putInt("trayID", trayId);
                bundle.putString("contact", orgText.getText().toString().replace("请选择", ""));
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.reset:
                handInText.setText("请选择");
                stockText.setText("请选择");
                orgText.setText("请选择");
                orderNoEdit.setText("");
                stockId = 0;
                // Goods and tray fields reset to empty text, not to the "请选择" placeholder.
                goodsText.setText("");
                goodsId = 0;
                trayText.setText("");
                trayId = 0;
                startTimeText.setText(dateFormat.format(new Date()));
                endTimeText.setText(dateFormat.format(new Date()));
                break;
            case R.id.tray_name:
                // 货位
                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 113);
                intent.putExtra("title", "货位选择列表");
                // Passes the current warehouse and goods so the tray list can be narrowed to them.
                intent.putExtra("stockid", stockId);
                intent.putExtra("isStop", 0);
                intent.putExtra("goodsid", goodsId);
                startActivityForResult(intent, 0);
                break;
            case R.id.starttime:
                showDatePicker(startTimeText);
                break;
            case R.id.endtime:
                showDatePicker(endTimeText);
                break;
            case R.id.handin:
                // 经手人
                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 63);
                intent.putExtra("title", "职员选择列表");
                startActivityForResult(intent, 0);
                break;
            case R.id.stock_text:
                // 仓库
                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                startActivityForResult(intent, 0);
                break;
            case R.id.org:
                // 往来单位
                intent = new Intent(this, Customer_Manage.class);
                intent.putExtra("Custchoice", true);
                intent.putExtra("title", "往来单位列表");
                intent.putExtra("custtype", 0);
                startActivityForResult(intent, 0);
                break;
            case R.id.goodsname:
                intent = new Intent(this, GoodsManage.class);
                intent.putExtra("isgoodselect", true);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "销售明细查询";
        titleClickable = true;
        filterVisible = false;
        actionVisible = false;
        // Must be set before initViews, which formats today's date with it.
        dateFormat = BillUtils.dateFormat;
        initViews();
        bindClickListeners();
        registerScannerReceiver();
        // Used by onScanned to look up goods from a scanned code.
        goodsLoader = ApiFactory.getStrategy(this, 1);
    }

    private DataLoader goodsLoader;

    @Override
    protected void onScanned(String scanCode) {
        DataCallback listener = new DataCallback() {
            @Override
            public void handleError(String msg, Exception e) {
                DialogUtil.showToast(SalesDetailSearch.this, msg);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> items, String[] keys, boolean fromCache) {
                // Uses only a fresh result and takes its first row for the goods name and the s_ID
                // id.
                if (!fromCache) {
                    Map<String, String> item = items.get(0);
                    goodsText.setText(item.get("商品名称"));
                    goodsId = CommonUtil.toIntOrZero(item.get("s_ID"));
                }
            }
        };
        goodsLoader.load(listener, BillUtils.buildLegacyList(scanCode));
        super.onScanned(scanCode);
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        datePopup.showAsDropdown(titleView);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.salesdetailsearchlayout);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Opens a date dialog at today and keeps start no later than end. A start after the current
     * end is replaced by the end text. An end before the start is replaced by the start text: for
     * example, picking the 5th as end while start is the 10th leaves end at the 10th.
     */
    public void showDatePicker(final TextView target) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                Date newDate = calendar.getTime();
                if (target == startTimeText) {
                    try {
                        // If the end text can't be parsed, the start field is left unchanged.
                        Date endDate = dateFormat.parse(endTimeText.getText().toString());
                        if (newDate.after(endDate)) {
                            startTimeText.setText(endTimeText.getText().toString());
                        } else {
                            target.setText(dateFormat.format(newDate));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
                    // The end date is written before the comparison, so if the start text can't be
                    // parsed the new end date stays as written.
                    target.setText(dateFormat.format(newDate));
                    Date startDate = dateFormat.parse(startTimeText.getText().toString());
                    if (newDate.before(startDate)) {
                        target.setText(startTimeText.getText().toString());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        };
        new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
