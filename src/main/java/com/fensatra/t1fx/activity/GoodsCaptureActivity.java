/*
 * Runs a scan screen that looks up each scanned code and gathers the goods found for the screen
 * that started it. onCreate reads the bill context from the intent and preferences, then builds a
 * ResultCollector whose onGoodsLoaded callback filters each result: it drops repeated serials,
 * adds tray data, and in inspection mode matches items against the bill through addUniqueGoods.
 * Goods picked on another screen return through onActivityResult with result code 9 and follow the
 * same path, while codes 113 and 62 set the tray and the stock. onCaptureFinished publishes the
 * gathered goods through the static BillUtils.cachedBundle.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import app.util.PrefUtils;
import app.util.ResultCollector;

public class GoodsCaptureActivity extends CaptureActivity implements View.OnClickListener
{
    /**
     * Set from the "inspecation" extra; it forces a default quantity of "1" and outOrIn 3, and
     * makes results be checked against goodsList instead of taken as they are.
     */
    private boolean inspection;
    /**
     * Starts from the "single_scan" app preference and is flipped by the single-scan box; when
     * true, showCameraError closes the screen instead of resuming the preview.
     */
    private boolean singleScan = true;
    private boolean stockSelectable = false;
    private boolean needTray = false;
    /**
     * Set from sellStatus in onGoodsLoaded and lowered by one for each code-9 result; the scan
     * only ends or resumes once it is 0 or less.
     */
    private int pendingCount;
    private int outOrIn;
    private int orderTypeId;
    private int trayId;
    private TextView stockNameView;
    private TextView trayNameView;
    private CheckBox serialScanBox;
    private CheckBox singleScanBox;
    /**
     * Bill lines read from BillUtils.cachedBundle under "goodsList"; in inspection mode scanned
     * items must match one of these, and if it is null or empty nothing scanned is kept.
     */
    private ParcelableList goodsList;
    /**
     * Goods name mapped to a comma-joined list of serials already taken, passed in as a
     * ParcelableMap; it stays null when the extra is of any other type.
     */
    private Map<String, String> serialMap;
    private ResultCollector scanProcessor;

    /**
     * Grows with every accepted item and is handed back by onCaptureFinished.
     */
    protected List<Map<String, String>> scannedGoods = new ArrayList<>();
    protected int partnerId;
    protected int storeId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE);
        String defaultNum = sharedPref.getString("defaultnum", null);

        singleScan = PrefUtils.getAppPreferences(this).getBoolean("single_scan", false);
        partnerId = getIntent().getIntExtra("partnerid", 0);
        storeId = getIntent().getIntExtra("storeid", 0);
        inspection = getIntent().getBooleanExtra("inspecation", false);
        orderTypeId = getIntent().getIntExtra("ordertypeid", 1);
        // The stored default quantity is formatted to BillUtils.quantityScale; it becomes "" when
        // nothing is stored or when orderTypeId is 1002.
        defaultNum = !TextUtils.isEmpty(defaultNum) && orderTypeId != 1002 ? CommonUtil.formatDecimal(defaultNum, BillUtils.quantityScale) : "";
        outOrIn = orderTypeId == 1002 ? 3 : getIntent().getIntExtra("outorin", 1);

        if (inspection)
        {
            defaultNum = "1";
            outOrIn = 3;
        }

        serialScanBox = (CheckBox) findView(R.id.serialScan);
        singleScanBox = (CheckBox) findView(R.id.single);
        Parcelable map = getIntent().getParcelableExtra("serialMap");

        if (map instanceof ParcelableMap)
        {
            serialMap = ((ParcelableMap) map).getMap();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serialScanBox.setChecked(preferences.getBoolean("preferences_serial", false));
        serialScanBox.setOnClickListener(this);
        stockNameView = (TextView) findView(R.id.stockname);
        stockNameView.setOnClickListener(this);

        trayNameView = (TextView) findView(R.id.tray_name);
        trayId = getIntent().getIntExtra("trayID", 0);
        needTray = getIntent().getBooleanExtra("needTray", false);
        trayNameView.setOnClickListener(this);

        // Stock choice is passed to search only when not inspecting, for order types 1, 3, 7, 14
        // and 1002, and when the "stocknum" extra is not 2.
        stockSelectable = !inspection && (orderTypeId == 1 || orderTypeId == 14 || orderTypeId == 3 || orderTypeId == 7 || orderTypeId == 1002)
                && getIntent().getIntExtra("stocknum", 1) != 2;

        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            stockNameView.setText(bundle.getString("stockName", "请选择"));
            trayNameView.setText(bundle.getString("trayName", "请选择"));
        }

        // Read before the collector is built, because inspection checks in onGoodsLoaded and
        // onActivityResult compare against this list.
        if (BillUtils.cachedBundle != null)
            goodsList = BillUtils.cachedBundle.getParcelable("goodsList");

        scanProcessor = new ResultCollector(this, orderTypeId)
        {
            @Override
            public void onGoodsLoaded(List<Map<String, String>> goodsList, int sellStatus)
            {
                boolean added = false;

                if (!BillUtils.isEmptyValue(goodsList))
                {
                    // Removes duplicate serials. The serial is matched against each entry of the
                    // comma-joined list stored per goods name. A repeat is alerted and dropped,
                    // otherwise it is appended as ",serial". Names not yet in the map are added,
                    // except during inspection.
                    if (serialScanBox.isChecked() && !singleScan && serialMap != null)
                    {
                        // Worked case: with Pen mapped to "S1,S2", a scan of Pen S2 is alerted and
                        // removed, while Pen S3 turns the entry into "S1,S2,S3". If the serial box
                        // is checked but single scan is on, or no map was passed, the goods pass
                        // through unchanged and get no tray data.
                        for (ListIterator<Map<String, String>> iterator = goodsList.listIterator(); iterator.hasNext(); )
                        {
                            Map<String, String> goods = iterator.next();
                            boolean needAdd = true;

                            for (Map.Entry<String, String> entry : serialMap.entrySet())
                            {
                                if (entry.getKey().equals(goods.get("名称")))
                                {
                                    needAdd = false;

                                    if (Arrays.asList(BillUtils.toStringOrEmpty(entry.getValue()).split(",")).contains(goods.get("序列号")))
                                    {
                                        DialogUtil.showAlert(GoodsCaptureActivity.this, BillUtils.concatSerializables("商品\"", entry.getKey(), "\"已包含序列号", goods.get("序列号")), null);
                                        iterator.remove();
                                    }
                                    else
                                        serialMap.put(entry.getKey(), BillUtils.concatSerializables(entry.getValue() + ",", goods.get("序列号")));

                                    break;
                                }
                            }

                            if (needAdd && !inspection)
                                serialMap.put(goods.get("名称"), goods.get("序列号"));
                        }
                    }
                    else if (!serialScanBox.isChecked())
                    {
                        for (Map<String, String> goods : goodsList)
                        {
                            // Copies the on-screen tray name, with the "请选择" placeholder removed,
                            // and trayId onto every item, so an item scanned before a tray is
                            // chosen gets an empty name and ID "0".
                            goods.put("货位名称", trayNameView.getText().toString().replace("请选择", ""));
                            goods.put("货位ID", String.valueOf(trayId));
                        }
                    }

                    if (inspection)
                    {
                        if (GoodsCaptureActivity.this.goodsList != null && !BillUtils.isEmptyValue(GoodsCaptureActivity.this.goodsList.getItems()))
                        {
                            List<Map<String, String>> goodsList2 = GoodsCaptureActivity.this.goodsList.getItems();
                            // Here added means a mismatch dialog is open; that dialog resumes the
                            // remaining items and ends the round on its own.
                            added = GoodsCaptureActivity.this.addUniqueGoods(goodsList.listIterator(), goodsList2);
                        }
                    }
                    else
                        scannedGoods.addAll(goodsList);
                }

                pendingCount = sellStatus;

                // Skipping this while a dialog is pending keeps showCameraError from running twice
                // for one scan.
                if (sellStatus <= 0 && !added)
                    GoodsCaptureActivity.this.showCameraError();
            }
        };

        scanProcessor.setDefaultQuantity(defaultNum);

        // 部分单据类型及生产版本隐藏序列号扫描
        if (BillUtils.isOrderCode(orderTypeId) || orderTypeId == 4 || orderTypeId == 0 || getIntent().getIntExtra("stocknum", 1) == 2 || orderTypeId == 1002 || BaseApplication.isProduction())
        {
            serialScanBox.setChecked(false);
            serialScanBox.setVisibility(View.GONE);

            // 重设单次扫码复选框的对齐方式
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            singleScanBox.setLayoutParams(params);

            // 生产版本清空货位控件
            if (BaseApplication.isProduction())
            {
                trayNameView.setText("");
                trayNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        if (inspection)
        {
            // Inspection lookups are made over the network through the FORCE_NET strategy; in
            // every other mode the filter row is hidden.
            scanProcessor.setSearcher(ApiFactory.getStrategy(this, ApiFactory.FORCE_NET));
        }
        else
            findViewById(R.id.filterLayout).setVisibility(View.GONE);

        singleScanBox.setChecked(singleScan);
        singleScanBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the field instead of reading the box; this stays in step only because the
                // box was first checked from this same field.
                singleScan = !singleScan;
                PrefUtils.putAppValue(GoodsCaptureActivity.this, "single_scan", singleScan);
            }
        });
    }

    /**
     * Builds a positional argument list for ResultCollector.search: the scanned text, the partner
     * and store, the user, outOrIn, 1 or 0 for the serial box, the tray ID (0 when none is chosen)
     * and the order type.
     */
    @Override
    protected void onScanResult(String content)
    {
        List<Object> arrayList = new ArrayList<>();

        arrayList.add(80);
        arrayList.add(content);
        arrayList.add(partnerId);
        arrayList.add(storeId);
        arrayList.add(1);
        arrayList.add(1);
        arrayList.add(BaseApplication.getEffectiveUserId());
        arrayList.add(outOrIn);
        arrayList.add(serialScanBox.isChecked() ? 1 : 0);
        arrayList.add(trayId);
        arrayList.add(orderTypeId);

        scanProcessor.search(arrayList, stockSelectable);
    }

    @Override
    protected void onCaptureFinished()
    {
        // When nothing was gathered, no result is set and the cached bundle is left unchanged.
        if (scannedGoods.size() > 0)
        {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selectgoods", new ParcelableList<>(scannedGoods));

            // The goods travel through this static field as well as the result intent, so a later
            // reader of cachedBundle sees them.
            BillUtils.cachedBundle = bundle;
            intent.putExtra("ok", true);
            setResult(9, intent);
        }

        super.onCaptureFinished();
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;

        // Both pickers use request code 0, so onActivityResult tells their replies apart by result
        // code (113 for tray, 62 for stock).
        switch (view.getId())
        {
            case R.id.tray_name:

                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 113);
                intent.putExtra("title", "货位选择列表");
                intent.putExtra("stockid", storeId);
                intent.putExtra("isStop", 1);
                intent.putExtra("goodsid", 0);
                startActivityForResult(intent, 0);
                break;

            case R.id.stockname:

                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                startActivityForResult(intent, 0);
                break;

            case R.id.serialScan:

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // The CheckBox has already toggled by the time the click listener runs, so
                // isChecked holds the new state to save.
                editor.putBoolean("preferences_serial", serialScanBox.isChecked());
                editor.apply();
                break;

            default:

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results without extras, including a cancelled picker, are ignored and do not change
        // pendingCount.
        if (intent == null || intent.getExtras() == null)
            return;

        if (resultCode == 9) // 添加选中的商品
        {
            ParcelableList goodsList = (ParcelableList) intent.getParcelableExtra("selectgoods");
            boolean added = false;

            if (!(goodsList == null || BillUtils.isEmptyValue(goodsList.getItems())))
            {
                if (inspection)
                {
                    if (this.goodsList != null && !BillUtils.isEmptyValue(this.goodsList.getItems()))
                    {
                        List<Map<String, String>> goodsList2 = this.goodsList.getItems();

                        added = this.addUniqueGoods(goodsList.getItems().listIterator(), goodsList2);
                    }
                }
                else
                    scannedGoods.addAll(goodsList.getItems());
            }

            // With pendingCount 2, the first code-9 result leaves 1 and does nothing more; the
            // second brings it to 0 and ends or resumes the scan, unless a dialog is open.
            pendingCount--;

            if (pendingCount <= 0 && !added)
                this.showCameraError();
        }
        else if (resultCode == 113) // 货位回调
        {
            Bundle bundle = intent.getExtras();
            trayNameView.setText(bundle.getString("名称"));
            // The picker returns the tray's "编号" as text; anything that is not a number becomes 0.
            trayId = CommonUtil.toIntOrZero(bundle.getString("编号"));
        }
        else if (resultCode == 62) // 仓库回调
        {
            Bundle bundle = intent.getExtras();
            stockNameView.setText(bundle.getString("名称"));
            storeId = CommonUtil.toIntOrZero(bundle.getString("仓库ID"));
            needTray = CommonUtil.isTrue(bundle.getString("货位管理"));

            // The tray belongs to the old stock, so choosing a stock resets it to the placeholder
            // and ID 0.
            trayNameView.setText("请选择");
            trayId = 0;
        }
    }

    /**
     * Ends a scan round. In single-scan mode the gathered goods are published and the screen
     * closes; otherwise the camera preview restarts after 2000 ms.
     */
    private void showCameraError()
    {
        if (!isFinishing() && singleScan)
        {
            onCaptureFinished();
            finish();
        }
        else
            restartPreview(2000L);
    }

    /**
     * Walks the scanned items one at a time by recursion and returns true if a mismatch dialog was
     * shown. An item matches a bill line with the same 商品ID and 单位ID, unless that line is under
     * serial management and the item's non-empty serial is not in the line's serial text. For
     * scans [X, Y, Z] where Y is missing: X is added, a dialog for Y opens and true is returned;
     * dismissing it adds Z, returns false and so calls showCameraError.
     */
    private boolean addUniqueGoods(Iterator<Map<String, String>> iterator, List<Map<String, String>> goodsList)
    {
        boolean hasPrompt = false;

        if (iterator.hasNext())
        {
            Map<String, String> goods = iterator.next();
            boolean contains = false;

            for (int i = 0; i < goodsList.size(); i++)
            {
                Map<String, String> goods2 = goodsList.get(i);

                if (goods2.get("商品ID").equals(goods.get("商品ID")) && goods2.get("单位ID").equals(goods.get("单位ID")))
                {
                    if (BillUtils.hasSerialManage(goods2, 1) && !BillUtils.isEmptyValue(goods.get("序列号")) && !BillUtils.toStringOrEmpty(goods2.get("序列号")).contains(goods.get("序列号")))
                        break;

                    contains = true;
                    break;
                }
            }

            if (!contains)
            {
                String errorMsg;

                if (serialScanBox.isChecked())
                    errorMsg = BillUtils.concatSerializables("单据未包含", "序列号\"", goods.get("序列号"), "\"的商品'", goods.get("名称"), '\'');
                else
                    errorMsg = BillUtils.concatSerializables("单据未包含商品'", goods.get("名称"), "'单位(", goods.get("单位"), ')');

                playPromptSound();

                // Processing pauses here; the items left in the iterator are only checked after
                // the user dismisses the dialog.
                DialogUtil.showConfirmDialog(this, errorMsg, null, null, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (!GoodsCaptureActivity.this.addUniqueGoods(iterator, goodsList))
                            GoodsCaptureActivity.this.showCameraError();
                    }
                }, false);

                hasPrompt = true;
            }
            else
            {
                scannedGoods.add(goods);
                hasPrompt = addUniqueGoods(iterator, goodsList);
            }
        }

        return hasPrompt;
    }
}
