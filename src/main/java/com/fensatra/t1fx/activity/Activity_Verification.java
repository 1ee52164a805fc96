/*
 * Drives the goods-inspection screen for an order. It loads the order's lines, counts inspected
 * quantities from barcode scans and imported documents, and posts the result to the server.
 * orderBundle holds the shared state: onCreate takes it from BillUtils.cachedBundle or the intent
 * extras, onListLoaded merges header data into it, submitGoods writes the lines and header fields
 * into it and posts it, and onJsonLoaded reacts to the reply. Scans go through orderLoader, which
 * merges matching rows into goodsAdapter and passes the rest to confirmNextGoods. Submission runs
 * onRefresh → showSubmitChoice → (checkGoodsQuantity) → submitGoods → onJsonLoaded, and for mode 2
 * continues through OrderSubmitter to onResult and navigateAfterSubmit. initViews must run before
 * initOrderData, because the latter uses goodsAdapter and trayNameView.
 */
package com.fensatra.t1fx.activity;

import app.billing.BillingUtilsKt;
import app.billing.DataResult;
import app.callback.MessageListener;
import app.data.DataCallback;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import app.order.OrderData;
import app.order2.BulkInspectionFragment;
import app.order2.InspectionListFragment;
import app.report.VerificationAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.ResultCollector;
import app.util.OrderSubmitter;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import app.util.PermissionLoader;
import app.util.PrefUtils;
import app.util.PrintThread;

import com.fensatra.t1fx.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品验货
 */
public class Activity_Verification extends BaseScanActivity
        implements View.OnClickListener, OrderSubmitter.ResultCallback {

    /**
     * Popup holding the header form (date, document number, staff, note), built by initHeaderView
     * and toggled by the arrDown view.
     */
    private PopupWindow headerPopup;
    // 验货提交模式
    private int inspectionMode = 0;
    // 仓库名称
    private TextView stockNameView;
    // 仓库ID
    private int stockId;
    // 货位名称/货位ID
    private TextView trayNameView;
    /**
     * Zero means no tray is chosen. It is reset to 0 whenever result 62 picks a new stock, set by
     * result 113, and sent with every scan search.
     */
    private int trayId;
    // 单据日期
    private TextView docDateView;
    // 其他配置
    private boolean serialEnabled = false;
    /**
     * Taken from the order's 货位管理2 value after the header loads, or from 货位管理 when a stock is
     * picked, and passed to GoodsCaptureActivity.
     */
    private boolean needTray = false;
    // 明细列表适配器
    private VerificationAdapter goodsAdapter;
    // 单据编号/来往单位ID/订单ID
    private EditText docNoEdit;
    /**
     * partnerId comes from 往来单位ID after each header load and is sent with scans. orderId comes
     * from 单据ID and keys requests 57, 137 and 125.
     */
    private int partnerId, orderId;
    /**
     * The one bundle carrying header values, permission flags and, at submit time, the lines. Many
     * methods write into it, submitGoods posts it whole, and buildPrintBundle copies it.
     */
    private Bundle orderBundle;
    // 单据数量/验货数量
    private TextView totalCountView, inspectedCountView;
    // 打印管理
    private PrintThread printManager = PrintThread.getInstance();
    // 商品信息获取辅助
    private ResultCollector orderLoader;
    // 当前验货的订单类型
    private int orderTypeId;
    // 备注可编辑文本
    private EditText noteEdit;
    // 单据提交辅助
    private OrderSubmitter editCheckHelper;

    // 职员
    private TextView staffNameView;
    /**
     * Set from Emp_ID at start or from result 63. It is sent as fl_staffid and passed on to the
     * bulk list after submission.
     */
    private int staffId;
    // 下拉菜单
    private DateFilterPopup menuPopup;
    // 验货数量超过/小于单据数量时的策略
    private int overLimitPolicy = -1, underLimitPolicy = -1;
    //已导入的单据ID
    private List<Integer> pickedIds = new ArrayList<>();
    /**
     * Number of import loads from result 123 still outstanding. Both success and error decrement
     * it, but only a success that brings it to zero can reveal the non-order goods.
     */
    private int pendingCount;

    /**
     * Runs only when the order carries a positive 会员卡ID. It sends request 300 with the card value
     * and the current user and order type. Errors are ignored.
     */
    private void queryMemberCard() {
        if (CommonUtil.toIntOrZero(orderBundle.getString("会员卡ID")) > 0) {
            List<Object> args = new ArrayList<>();
            args.add(300);
            args.add(orderBundle.getString("会员卡"));
            args.add("");
            args.add("");
            args.add(BaseApplication.getCustomDate());
            args.add(BaseApplication.getEffectiveUserId());
            args.add(orderTypeId);
            httpTask.load(new DataCallback() {
                @Override
                public void handleError(String msg, Exception e) {
                }

                @Override
                public void onListLoaded(List<Map<String, String>> result, String[] cols, boolean fromCache) {
                    // Cached replies are skipped, so only a network reply fills memcardno (from
                    // the first row's 卡号) and stores the whole first row as vipCard.
                    if (!fromCache) {
                        Map<String, String> info = result.get(0);
                        orderBundle.putString("memcardno", info.get("卡号"));
                        orderBundle.putParcelable("vipCard", new ParcelableMap<>(info));
                    }
                }
            }, args, false);
        }
    }

    /**
     * Rows that imports brought in which do not belong to this order. A non-empty set triggers the
     * warning in onRefresh, and toggleNonOrderGoods reinserts these rows at the top of the list.
     * As a HashSet it holds equal maps only once.
     */
    private final Set<Map<String, String>> formerGoods = new HashSet<>();

    /**
     * 拼装打印信息
     */
    private Bundle buildPrintBundle() {
        // Works on a copy of orderBundle, so the print-only keys added here never reach the bundle
        // that submitGoods posts.
        Bundle printBndl = new Bundle(orderBundle);
        printBndl.putParcelable("list1", new ParcelableList<>(goodsAdapter.getItems()));
        printBndl.putString("ordertypename", title);
        printBndl.putBoolean("isYh", true);
        printBndl.putBoolean("compose", composed);
        // The flag is 1 for a single order. It becomes 3 in composed mode, where the header fields
        // typed in the popup are also printed; printOrder picks the same value.
        int flag = 1;
        if (composed) {
            printBndl.putString("orderdate", docDateView.getText().toString());
            printBndl.putString("orderno", docNoEdit.getText().toString());
            printBndl.putString("additional", noteEdit.getText().toString());
            printBndl.putString("staff", staffNameView.getText().toString());
            flag = 3;
        }
        printBndl.putInt("printFlag", flag);
        return printBndl;
    }


    /**
     * In normal mode the user picks a submit type whose index becomes inspectionMode. In composed
     * mode the mode is fixed at 3.
     */
    private void showSubmitChoice() {
        if (!composed) {
            DialogUtil.showSingleChoiceDialog(
                    this, "选择类型", getResources().getStringArray(R.array.yh_submit), true,
                    new DialogUtil.IndexCallback() {
                        @Override
                        public void onItemChosen(String selected, int arg1) {
                            // A negative index means nothing was chosen, and then nothing is
                            // submitted.
                            if (arg1 >= 0) {
                                inspectionMode = arg1;
                                // Copies each row map, so the ListID sign changes in
                                // checkGoodsQuantity and the 数量 overwrite in submitGoods act on
                                // the copies, not on the rows the adapter shows.
                                List<Map<String, String>> data = new ArrayList<>(goodsAdapter.getItemCount());
                                for (Map<String, String> map : goodsAdapter.getItems()) {
                                    data.add(new HashMap<>(map));
                                }
                                // The emptiness check is needed because checkGoodsQuantity calls
                                // next() before testing hasNext(). An empty list goes straight to
                                // submitGoods.
                                if (inspectionMode == 2 && !data.isEmpty()) {            //过账
                                    checkGoodsQuantity(data.iterator(), data);
                                } else
                                    submitGoods(data);
                            }
                        }
                    });

        } else {
            // Composed submissions pass the adapter's own rows, not copies.
            inspectionMode = 3;
            submitGoods(goodsAdapter.getItems());
        }
    }

    /**
     * 非本单商品处理
     */
    @SuppressWarnings("all")
    private void toggleNonOrderGoods(boolean show) {
        // composed is assigned only in initOrderData and is false exactly when menuPopup was built
        // there, so menuPopup exists whenever this branch runs.
        if (!composed) {
            TextView menuItem = (TextView) menuPopup.getContentView().findViewById(R.id.newgoods);
            menuItem.setText(show ? "隐藏非本单商品" : "显示非本单商品");
            nonOrderGoodsShown = show;
            // Showing first removes any copies already in the list and then inserts all of
            // formerGoods at position 0, so repeated calls never duplicate rows.
            if (show) {
                goodsAdapter.getItems().removeAll(new ArrayList<>(formerGoods));
                goodsAdapter.getItems().addAll(0, formerGoods);
            } else {
                Iterator<Map<String, String>> inIter = goodsAdapter.getItems().iterator();
                while (inIter.hasNext()) {
                    Map<String, String> map = inIter.next();
                    // Hiding drops every row whose ListID parses to 0. The rows stay in
                    // formerGoods, so a later show restores them.
                    if (CommonUtil.toIntOrZero(map.get("ListID")) == 0) {
                        inIter.remove();
                    }
                }
            }

            // Totals are recomputed because rows were added or removed.
            refreshTotals();
            goodsAdapter.notifyDataSetChanged();
        }
    }

    //初始化数据
    private void initOrderData() {
        // Lines handed over under "orders" become the adapter's list directly.
        ParcelableList<Map<String, String>> parcelableList = orderBundle.getParcelable("orders");
        if (parcelableList != null && parcelableList.getItems() != null) {
            List<Map<String, String>> list = parcelableList.getItems();
            goodsAdapter.setItems(list);
            refreshTotals();
            goodsAdapter.notifyDataSetChanged();
        }
        orderId = CommonUtil.toIntOrZero(orderBundle.getString("单据ID"));
        trayNameView.setText("货位:");
        // Handles scan results. Rows for which addPick returns true were merged into the list and
        // are dropped. Each remaining row gets its own prompt through confirmNextGoods, which then
        // refreshes the totals.
        orderLoader = new ResultCollector(this, orderTypeId) {
            @Override
            public void onGoodsLoaded(List<Map<String, String>> data, int matchCount) {
                if (!BillUtils.isEmptyValue(data)) {
                    Iterator<Map<String, String>> iter = data.iterator();
                    while (iter.hasNext()) {
                        Map<String, String> map = iter.next();
                        if (goodsAdapter.addPick(map)) {
                            iter.remove();
                        }
                    }
                    confirmNextGoods(data.iterator());
                }
            }
        };
        // Each scan counts one unit unless the search supplies another quantity.
        orderLoader.setDefaultQuantity("1");

        // A positive AutoID opens the screen on one specific document. That id counts as already
        // imported, so composed becomes true and the import button is hidden.
        int id = CommonUtil.toIntOrZero(orderBundle.get("AutoID"));
        if (id > 0) {
            pickedIds.add(id);
            findView(R.id.importComp).setVisibility(View.GONE);
        } else {
            // Without AutoID, a dropdown menu is built. The mode switch is hidden, newgoods
            // becomes the non-order-goods toggle (labelled to hide, matching nonOrderGoodsShown =
            // true), and qrscan becomes the help entry.
            View contentView = View.inflate(this, R.layout.goodsmangeractionview, null);
            contentView.findViewById(R.id.modeswitch).setVisibility(View.GONE);
            TextView menuItem = (TextView) contentView.findViewById(R.id.newgoods);
            menuItem.setText("隐藏非本单商品");
            menuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_new_order, 0, 0, 0);
            menuItem = (TextView) contentView.findViewById(R.id.qrscan);
            menuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_msg, 0, 0, 0);
            menuItem.setText("帮助信息");
            menuPopup = DateFilterPopup.newInstance();
            menuPopup.setClickListener(this);
            menuPopup.setContent(contentView);
        }
        // This is the only place composed is assigned, so later imports or clearNum do not change
        // the mode.
        composed = !pickedIds.isEmpty();
    }

    private void navigateAfterSubmit() {
        DialogUtil.showToast(this, "提交成功");
        // Mode 3 targets the bulk inspection list, using the document date as its end date and the
        // original order's id and number.
        if (inspectionMode == 3) {
            Intent intent = new Intent(this, BaseFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("startdate", "");
            bundle.putString("enddate", docDateView.getText().toString());
            bundle.putString("ordertypename", "销售单");
            bundle.putInt("ordertypeid", 1);
            bundle.putInt("staffid", staffId);
            bundle.putInt("org_doc_id", CommonUtil.toIntOrZero(orderBundle.get("orderid")));
            bundle.putString("org_doc_no", orderBundle.getString("orderno", ""));
            bundle.putString("orderno", docNoEdit.getText().toString());
            intent.putExtra("className", BulkInspectionFragment.class.getCanonicalName());
            bundle.putString("title", "分量销售单验货列表");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // When not composed, the list is started directly. When composed, the intent goes back
            // to the caller as RESULT_OK. Both paths then finish this screen.
            if (!composed)
                startActivity(intent);
            else
                setResult(RESULT_OK, intent);
            finish();
        } else {
            // Other modes open the inspection list for this order type, filtered by 单据编号. This
            // screen is not finished, and CLEAR_TOP brings an existing list instance forward.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Activity_Verification.this, BaseFragmentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("startdate", "");
                    bundle.putString("enddate", BillUtils.dateFormat.format(new Date()));
                    bundle.putString("ordertypename", orderBundle.getString("ordertypename"));
                    bundle.putInt("ordertypeid", orderTypeId);
                    bundle.putString("BillSN", "");
                    bundle.putInt("EmpID", 0);
                    bundle.putInt("UnitID", 0);
                    bundle.putInt("StorID", 0);
                    bundle.putInt("BillState", 0);
                    bundle.putInt("isAidit", 0);
                    bundle.putString("filter", orderBundle.getString("单据编号", ""));
                    bundle.putString("notes", "");
                    bundle.putString("additions", "");
                    bundle.putString("title", BillUtils.concatSerializables(orderBundle.getString("ordertypename"), "验货列表"));
                    bundle.putBoolean("inspector", true);
                    bundle.putInt("inspectorState", 0);
                    intent.putExtra("className", InspectionListFragment.class.getCanonicalName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            };
            // With imported documents, request 125 first sends the platform id, orderId and the
            // comma-joined pickedIds. The list opens whether that call succeeds or fails.
            if (pickedIds.isEmpty())
                runnable.run();
            else
                httpTask.load(
                        new DataCallback() {
                            @Override
                            public void handleError(String msg, Exception e) {
                                DialogUtil.showToast(Activity_Verification.this, msg);
                                runnable.run();
                            }

                            @Override
                            public void onListLoaded(List<Map<String, String>> result, String[] cols, boolean fromCache) {
                                runnable.run();
                            }
                        }, 125, BaseApplication.getPlatformId(), orderId,
                        BillingUtilsKt.joinWithComma(pickedIds, new StringBuilder()));
        }
    }

    // 初始化头部视图
    private void initHeaderView() {
        // The document date defaults to today when BillDate is empty. It is set before fetchDocNo
        // runs, because fetchDocNo sends the date shown in docDateView.
        View contentView = View.inflate(this, R.layout.flyhd_master, null);
        docDateView = (TextView) contentView.findViewById(R.id.docdate);
        String docDate = orderBundle.getString("BillDate", "");
        docDateView.setText(docDate);
        if (docDate.isEmpty())
            docDateView.setText(BillUtils.dateFormat.format(new Date()));
        docDateView.setOnClickListener(this); //设置单据日期
        docNoEdit = (EditText) contentView.findViewById(R.id.docno);
        String docNo = orderBundle.getString("BillSN", "");
        docNoEdit.setText(docNo);
        if (docNo.isEmpty())
            fetchDocNo();

        staffNameView = (TextView) contentView.findViewById(R.id.staffnaeme);
        String staffName = orderBundle.getString("Emp_Name", "");
        staffNameView.setText(staffName);
        // With no staff name, a placeholder is shown while staffId stays at whatever Emp_ID parses
        // to, 0 if absent.
        if (staffName.isEmpty())
            staffNameView.setText("请选择");
        staffId = CommonUtil.toIntOrZero(orderBundle.get("Emp_ID"));
        staffNameView.setOnClickListener(this);
        docDateView.setOnClickListener(this);

        noteEdit = (EditText) contentView.findViewById(R.id.note);
        noteEdit.setText(orderBundle.getString("Remark"));
        // filterVisible is true only when AutoID is 0, which is the same condition under which
        // initOrderData builds the menu that onFilterClick shows.
        filterVisible = CommonUtil.toIntOrZero(orderBundle.get("AutoID")) == 0;
        // Measuring with unspecified specs gives the content's natural height, which becomes the
        // popup height. The width is the full screen width.
        contentView.measure(0, 0);
        headerPopup = new PopupWindow(contentView, getResources().getDisplayMetrics().widthPixels,
                contentView.getMeasuredHeight());
        headerPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // A focusable popup lets the EditTexts inside it take keyboard input.
        headerPopup.setFocusable(true);
        headerPopup.setAnimationStyle(R.style.top_popView_animation);
        headerPopup.setOutsideTouchable(false);
        headerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                View arrDown = findView(R.id.arrDown);
                float rotation = arrDown.getRotation();
                // rotation + 180 - rotation % 180 moves to the next multiple of 180. For example,
                // 180 → 360, and an arrow caught mid-turn at 90 → 180. Opening and closing
                // therefore each flip it by exactly half a turn.
                arrDown.animate()
                        .rotation(rotation + 180 - rotation % 180)
                        .setDuration(300)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            }
        });
    }

    private void initViews() {
        findView(R.id.scan).setOnClickListener(this);
        findView(R.id.print).setOnClickListener(this);
        totalCountView = (TextView) findView(R.id.totalnum);
        inspectedCountView = (TextView) findView(R.id.yanhuonum);
        trayNameView = (TextView) findView(R.id.tray_name);
        stockNameView = (TextView) findView(R.id.stockname);
        trayNameView.setOnClickListener(this);
        findView(R.id.clearNum).setOnClickListener(this);
        stockNameView.setOnClickListener(this);
        ((ImageView) findView(R.id.filter)).setImageDrawable(getResources().getDrawable(R.drawable.main_settings));
        findView(R.id.importComp).setOnClickListener(this);
        RecyclerView listView = (RecyclerView) findView(R.id.listView);
        goodsAdapter = new VerificationAdapter(this);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        goodsAdapter.setLayoutManager(llm);
        listView.setLayoutManager(llm);
        listView.setAdapter(goodsAdapter);
        SharedPreferences prefEdit = PrefUtils.getAppPreferences(this);
        // If a limit checkbox is off, its policy stays -1, which matches none of the 0/1 tests in
        // submitGoods, so that direction is not limited. Stored negative values are clamped to 0,
        // which forbids the difference.
        if (PrefUtils.getBoolean(PrefUtils.getAppPreferences(this), "check_box_more_ctrl")) {
            overLimitPolicy = PrefUtils.getInt(prefEdit, "check_box_more_ctrl_value", 0);
            overLimitPolicy = overLimitPolicy < 0 ? 0 : overLimitPolicy;
        }
        if (PrefUtils.getBoolean(PrefUtils.getAppPreferences(this), "check_box_less_ctrl")) {
            underLimitPolicy = PrefUtils.getInt(prefEdit, "check_box_less_ctrl_value", 0);
            underLimitPolicy = underLimitPolicy < 0 ? 0 : underLimitPolicy;
        }
        inspectedCountView.setFocusable(false);
        findView(R.id.arrDown).setOnClickListener(this);
        initHeaderView();
        // On the listed device model or display build, and only outside production, the stock and
        // tray selectors are made visible.
        final boolean inTest = ("U+2000".equals(Build.MODEL)
                || Build.DISPLAY.contains("SQ27_")) && !BaseApplication.isProduction();
        if (inTest) {
            stockNameView.setVisibility(View.VISIBLE);
            trayNameView.setVisibility(View.VISIBLE);
        }
        // Editing the document number and date is enabled only when the loaded ordergoods
        // permissions grant it.
        new PermissionLoader(this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> perm) {
                docNoEdit.setEnabled(CommonUtil.isTrue(perm.get("允许修改单据编号")));
                docDateView.setEnabled(CommonUtil.isTrue(perm.get("允许修改单据日期")));
            }
        });
    }

    /**
     * Request 124 sends the date currently shown. The first column of the first row of a
     * non-cached reply becomes the document number, and errors leave the field unchanged.
     */
    private void fetchDocNo() {
        httpTask.load(new DataCallback() {
            @Override
            public void handleError(String msg, Exception e) {
            }

            @Override
            public void onListLoaded(List<Map<String, String>> data, String[] cols, boolean fromCache) {
                if (!fromCache)
                    docNoEdit.setText(data.get(0).get(cols[0]));
            }
        }, 124, docDateView.getText().toString());
    }

    private void printOrder() {
        Bundle printBndl = buildPrintBundle();
        // The address under default_print decides between direct Bluetooth printing and sending
        // the user to pick a printer.
        String printAddr = PrefUtils.getAppPreferences(this).getString("default_print", "");
        // Without a default printer, the user is sent to BluetoothMain. The print bundle travels
        // through cachedBundle, and its result 6 with "Ok" for request 123 calls printOrder again.
        if (TextUtils.isEmpty(printAddr)) {
            DialogUtil.showToast(this, "验货单仅支持蓝牙打印,请选择蓝牙打印机进行打印!");
            Intent intent = new Intent(this, BluetoothMain.class);
            BillUtils.cachedBundle = printBndl;
            printBndl.putInt("defaultTab", 0);
            startActivityForResult(intent, 123);
        } else {
            // The flag is 3 for composed documents and 1 otherwise, the same values
            // buildPrintBundle stores as printFlag.
            int printFlag = composed ? 3 : 1;
            printManager.print(this, orderTypeId, 1, printFlag);
            // If 累计应收 was not already fetched, it is derived from the order's 此前应收/付 value.
            if (!printBndl.containsKey("累计应收"))
                printBndl.putString("累计应收", CommonUtil.formatDecimal(printBndl.getString("此前应收/付")));
            // Printing is queued as message 101 to the print handler with the bundle as data. The
            // blocking loader started here is dismissed by the status listener set in onClick.
            if (printManager.isBluetoothOn()) {
                Message message = printManager.getHandler().obtainMessage();
                message.what = 101;
                message.setData(printBndl);
                showBlockingLoading();
                message.sendToTarget();
            }
        }
    }

    // 单据中没有找到本条数据
    private void confirmNextGoods(Iterator<Map<String, String>> goodsIter) {
        // Shows one dialog per unmatched row and moves on only when it is dismissed, so prompts
        // never stack. Two unmatched rows give two dialogs in turn, then a single refresh. An
        // empty iterator refreshes at once.
        if (goodsIter.hasNext()) {
            final Map<String, String> map = goodsIter.next();
            playPromptSound();
            DialogUtil.showConfirmDialog(this, BillUtils.concatSerializables("单据未包含商品'",
                    map.get("名称"), "'单位(", map.get("单位"), ')'), null, null,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            confirmNextGoods(goodsIter);
                        }
                    }, false);
        } else {
            refreshTotals();
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 如果前台编辑商品数量为0,要从单据中剔除属于过账行为,把ListID置为负数标记
     */
    private void checkGoodsQuantity(final Iterator<Map<String, String>> goodsIter, final List<Map<String, String>> total) {
        // Precondition: the iterator has at least one element. The chain calls itself for each row
        // and calls submitGoods with the full list after the last one.
        final Map<String, String> map = goodsIter.next();
        BigDecimal number = CommonUtil.toBigDecimal(map.get("验货数量"));
        final int id = CommonUtil.toIntOrZero(map.get("ListID"));
        // A row that belongs to the order (ListID > 0) with zero inspected quantity asks whether
        // to drop it. Confirming turns ListID 12 into -12, and the walk continues on dismissal
        // whatever the answer.
        if (id > 0 && number.doubleValue() == 0) {
            DialogUtil.showConfirmDialog(this,
                    BillUtils.concatSerializables(new String[]{"商品'", map.get("名称"), "'验货数量为零或空,是否从列表中删除以进行过账"}),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ListID设置为负数
                            map.put("ListID", String.valueOf(CommonUtil.toIntOrZero(map.get("ListID")) * -1));
                        }
                    }, null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (goodsIter.hasNext())
                                checkGoodsQuantity(goodsIter, total);
                            else
                                submitGoods(total);
                        }
                    }, true);
        } else if (id < 0 && number.doubleValue() > 0) {
            map.put("ListID", String.valueOf(Math.abs(id)));
            if (goodsIter.hasNext())
                checkGoodsQuantity(goodsIter, total);
            else
                submitGoods(total);
        } else {
            if (goodsIter.hasNext())
                checkGoodsQuantity(goodsIter, total);
            else
                submitGoods(total);
        }
    }

    // 检查验货数量后提交单据
    private void submitGoods(List<Map<String, String>> data) {
        // 同时拥有草稿单据修改与修改数量权限时,才可改写单据数量
        boolean enableEdit = CommonUtil.isTrue(orderPermissions.get("草稿单据修改"))
                && CommonUtil.isTrue(orderPermissions.get("允许修改数量"));
        // Quantity checks run only for modes 0 and 2. Mode 1 and composed mode 3 submit without
        // them.
        if (inspectionMode != 1 && inspectionMode < 3) {
            for (ListIterator<Map<String, String>> goodsIter = data.listIterator(); goodsIter.hasNext(); ) {
                Map<String, String> goodsMap = goodsIter.next();
                // compareTo sets the sign. For example, 验货数量 12 against 数量 10 gives 1, an
                // over-count.
                int comparison = CommonUtil.toBigDecimal(goodsMap.get("验货数量")).compareTo(
                        CommonUtil.toBigDecimal(goodsMap.get("数量")));
                int listID = CommonUtil.toIntOrZero(goodsMap.get("ListID"));
                // Only in mode 2, and only when the matching policy is 1, is a mismatch accepted
                // by rewriting the line. For example, 数量 10 with 验货数量 12 and overLimitPolicy 1
                // makes 数量 12.
                boolean allow = inspectionMode == 2
                        && (comparison > 0 && overLimitPolicy == 1 || comparison < 0 && underLimitPolicy == 1);
                // In mode 2 a row outside the order (ListID 0) aborts the whole submission before
                // any further row is checked.
                if (CommonUtil.toIntOrZero(goodsMap.get("ListID")) == 0 && inspectionMode == 2) {
                    DialogUtil.showAlert(this, "存在非单据列表商品", null);
                    return;
                }
                // ListID为负数的行不做数量检查
                if (listID >= 0) {
                    if (allow) {
                        // Rewriting needs both permissions combined in enableEdit. The line is
                        // recalculated from the new quantity, and the selected serials become the
                        // line's serials.
                        if (enableEdit) {
                            goodsMap.put("数量", goodsMap.get("验货数量"));
                            BillUtils.recalcLine(goodsMap, this);
                            goodsMap.put("序列号", goodsMap.get("已选序列号"));
                        } else {
                            DialogUtil.showAlert(this, "你没有权限修改单据数量", null);
                            return;
                        }
                    } else if (comparison > 0) {
                        // Policy 0 forbids the mismatch and aborts. Policy -1 (limit disabled) or
                        // any other value lets the row through unchanged.
                        if (overLimitPolicy == 0) {
                            DialogUtil.showAlert(this, "当前设置不允许验货数量大于本单数量", null);
                            return;
                        }
                    } else if (comparison < 0) {
                        if (underLimitPolicy == 0) {
                            DialogUtil.showAlert(this, "当前设置不允许验货数量小于本单数量", null);
                            return;
                        }
                    } else if (listID == 0 && inspectionMode == 2) {
                        DialogUtil.showAlert(this, "存在非单据列表商品", null);
                        return;
                    }
                }
            }
        }
        // Maps the mode to the submitted inspecation value: 0 → 1, 1 → 2, and both 2 and 3 → 1.
        orderBundle.putInt("inspecation", inspectionMode + 1 > 2 ? 1 : inspectionMode + 1);
        orderBundle.putInt("orderid", orderId);
        ParcelableList<Map<String, String>> goodsList = new ParcelableList<>(data);
        orderBundle.putParcelable("list1", goodsList);
        // The UUID is created only once per bundle, so resubmissions after an error reuse the same
        // value.
        if (orderBundle.getString("UUID", "").isEmpty())
            orderBundle.putString("UUID", UUID.randomUUID().toString());
        orderBundle.putBoolean("yh", true);
        orderBundle.putBoolean("delete", false);
        // component marks composed (mode 3) submissions.
        orderBundle.putBoolean("component", inspectionMode == 3);
        // The blocking loader stays up until onJsonLoaded handles the reply.
        showBlockingLoading();
        // The endpoint is built from the base URL, the uid and platform code joined by X, and the
        // account set name.
        String url = String.format("%s/Bill2.api?UID=%sX%s/%s",
                BaseApplication.getBaseUrl(), BaseApplication.getUid(), BaseApplication.getPtCode(),
                BaseApplication.getZtName());
        // Header values are read from the popup fields at submit time, so edits made up to this
        // point are included.
        orderBundle.putString("fl_BillSn", docNoEdit.getText().toString());
        orderBundle.putString("fl_notes", noteEdit.getText().toString());
        orderBundle.putInt("fl_staffid", staffId);
        orderBundle.putString("fl_order_date", docDateView.getText().toString());
        // orderdatetime is stamped only on the first submission and kept on retries.
        if (!orderBundle.containsKey("orderdatetime"))
            orderBundle.putSerializable("orderdatetime", new Date());
        // The reply arrives in onJsonLoaded.
        httpTask.post(this, url, orderBundle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An Enter key while the action_back view has focus only clears that focus and is
        // consumed, so the view is not activated.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            View view = getWindow().getCurrentFocus();
            if (view != null && view.getId() == R.id.action_back) {
                view.clearFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 65 comes from the print status listener after a Bluetooth IOException. Result 6
        // with Ok retries the whole print click.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 65) {
            if (resultCode == 6 && data.getBooleanExtra("Ok", false)) {
                onClick(findView(R.id.print));
            } else if (resultCode == 0) {
                DialogUtil.showToast(this, R.string.bluetoothopenmsg);
            }
        }
        // Without extras nothing below runs, including the printer-picker handling for request 123
        // at the end.
        if (data == null || data.getExtras() == null)
            return;
        final Bundle bundle = data.getExtras();
        // Child screens are all started with request 0, so the switch is on the result code: 9
        // goods, 62 stock, 63 staff, 110 serials, 113 tray, 123 imported documents.
        switch (resultCode) {
            case 9: {
                // The scan screen's data is read from BillUtils.cachedBundle when that is set,
                // otherwise from the returned extras.
                ParcelableList<Map<String, String>> selectGoods =
                        (BillUtils.cachedBundle != null ? BillUtils.cachedBundle : bundle).getParcelable("selectgoods");
                if (selectGoods != null && selectGoods.getItems() != null) {
                    Iterator<Map<String, String>> selectIter = selectGoods.getItems().iterator();
                    while (selectIter.hasNext()) {
                        Map<String, String> map = selectIter.next();
                        if (goodsAdapter.addPick(map)) {
                            selectIter.remove();
                        }
                    }
                    confirmNextGoods(selectGoods.getItems().iterator());
                }
                break;
            }
            case 62:
                String stockName = bundle.getString("名称", "");
                needTray = CommonUtil.isTrue(bundle.getString("货位管理"));
                stockNameView.setText(BillUtils.concatSerializables("仓库:", stockName));
                stockId = CommonUtil.toIntOrZero(bundle.getString("仓库ID"));
                // Pads 请选择 to the length of the stock text. "仓库:A1" has 5 characters, so the
                // format becomes %-5s and the text is 请选择 plus two spaces.
                String convertedString = BillUtils.concatSerializables("%-", stockNameView.length(), "s");
                trayNameView.setText(String.format(Locale.CHINA, convertedString, "请选择"));
                // A new stock invalidates the previously chosen tray.
                trayId = 0;
                break;
            case 63:
                staffNameView.setText(bundle.getString("职员信息", ""));
                staffId = CommonUtil.toIntOrZero(bundle.getString("职员ID"));
                break;
            case 110:
                String serials = data.getExtras().getString("result", "");
                int count = BillUtils.countItems(serials);
                // The row is looked up at the index given by requestCode.
                Map<String, String> goodsMap = goodsAdapter.getItems().get(requestCode);
                if (goodsMap != null) {
                    // 如果为启动序列号管理的,重设验货数量
                    if (BillUtils.hasSerialManageOnly(goodsMap, 1)) {
                        goodsMap.put("验货数量", String.valueOf(count));
                    } else {
                        // Other rows add the difference between the new serial count and the
                        // serials already selected. For example, 5 inspected, 2 selected and 3
                        // returned gives 5 + (3 - 2) = 6.
                        BigDecimal add = CommonUtil.toBigDecimal(goodsMap.get("验货数量"))
                                .add(BigDecimal.valueOf(
                                        count - BillUtils.countItems(goodsMap.get("已选序列号"))));
                        goodsMap.put("验货数量", String.valueOf(add));
                    }
                    // New serials are appended after a comma, or stored alone when none were
                    // selected.
                    if (BillUtils.isEmptyValue(goodsMap.get("已选序列号"))) {
                        goodsMap.put("已选序列号", serials);
                    } else {
                        goodsMap.put("已选序列号", BillUtils.concatSerializables(
                                goodsMap.get("已选序列号"), ",", serials));
                    }
                    refreshTotals();
                    goodsAdapter.notifyDataSetChanged();
                }
                break;
            case 113:
                trayId = CommonUtil.toIntOrZero(bundle.getString("编号"));
                String trayName = bundle.getString("名称", "");
                trayNameView.setText(BillUtils.concatSerializables("货位:", trayName));
                break;
            case 123:
                // 导入原单,记录已导入的单据ID
                int[] pickOrderIds = bundle.getIntArray("pick");
                if (pickOrderIds != null && pickOrderIds.length > 0) {
                    // Every id is recorded in pickedIds and loaded with request 122 before any
                    // reply arrives.
                    pendingCount = pickOrderIds.length;
                    // The size before importing lets the completion check tell whether new
                    // non-order rows appeared.
                    final int oldSize = formerGoods.size();
                    for (int id : pickOrderIds) {
                        pickedIds.add(id);
                        httpTask.load(new DataCallback() {
                                             @Override
                                             public void handleError(String msg, Exception e) {
                                                 pendingCount--;
                                                 DialogUtil.showToast(Activity_Verification.this, msg);
                                             }

                                             @Override
                                             public void onListLoaded(List<Map<String, String>> result, String[] cols, boolean fromCache) {
                                                 pendingCount--;
                                                 refreshTotals();
                                                 goodsAdapter.notifyDataSetChanged();
                                                 // Non-order goods are revealed once, after the last
                                                 // successful load, and only if formerGoods grew.
                                                 if (pendingCount == 0 && oldSize != formerGoods.size())
                                                     toggleNonOrderGoods(true);
                                             }
                                         },
                                new Function1<DataResult, DataResult>() {
                                    @Override
                                    public DataResult invoke(DataResult dataResult) {
                                        // The transform runs mergeProductRows on the adapter's
                                        // list and adds the rows it returns to formerGoods,
                                        // holding the set's lock meanwhile.
                                        synchronized (formerGoods) {
                                            formerGoods.addAll(
                                                    BillingUtilsKt.mergeProductRows(goodsAdapter.getItems(), dataResult,
                                                            new Function2<Map<String, String>, Map<String, String>, Boolean>() {
                                                                @Override
                                                                public Boolean invoke(Map<String, String> goodsMap, Map<String, String> map) {
                                                                    // An existing row matches an imported one when the
                                                                    // imported Former_GUIdentity contains the row's
                                                                    // GUIdentity and both product ID and unit ID are
                                                                    // equal.
                                                                    return BillUtils.toStringOrEmpty(map.get("Former_GUIdentity"))
                                                                            .contains(BillUtils.toStringOrEmpty(goodsMap.get("GUIdentity")))
                                                                            && BillUtils.toStringOrEmpty(goodsMap.get("商品ID")).equals(map.get("Prod_ID"))
                                                                            && BillUtils.toStringOrEmpty(goodsMap.get("单位ID")).equals(map.get("Prod_ProdDw"));
                                                                }
                                                            }, true));
                                            return dataResult;
                                        }
                                    }
                                }, 122, id);
                    }
                }
                break;
            default:
                break;
        }
        // Request 123 from printOrder returns from the printer picker. Result 6 with Ok prints
        // again using the bundle left in cachedBundle.
        if (requestCode == 123) {
            if (resultCode == 6 && data.getBooleanExtra("Ok", false)) {
                printOrder();
            } else if (resultCode == 0) {
                DialogUtil.showToast(this, R.string.bluetoothopenmsg);
            }
        }
    }


    @Override
    public void onBackPressed() { //返回键
        // Leaving always asks first, because unsaved counts are lost on exit.
        DialogUtil.showConfirm(this, "单据尚未提交，是否确认退出?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        //清除输入框的焦点
        clearInputFocus();
        // Besides view clicks, this is called directly: the print retry calls it with the print
        // view, and the import branch calls it with the clearNum view.
        switch (view.getId()) {
            case R.id.stockname: // 选择仓库列表
                // The chosen stock comes back under result code 62 in onActivityResult.
                Intent intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                startActivityForResult(intent, 0);
                break;
            case R.id.tray_name: // 选择货位列表
                // The tray list is limited to the current stockId, and the choice returns as
                // result 113.
                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 113);
                intent.putExtra("title", "货位选择列表");
                intent.putExtra("stockid", stockId);
                intent.putExtra("isStop", 1);
                intent.putExtra("goodsid", 0);
                startActivityForResult(intent, 0);
                break;
            case R.id.scan: // 启动条码扫描
                goodsAdapter.clearEditFocus();
                // Maps product name to selected serials for serial-managed rows. Two rows with the
                // same name keep only the later one's serials.
                Map<String, String> serialMap = new HashMap<>();
                for (Map<String, String> goodsMap : goodsAdapter.getItems()) {
                    if (BillUtils.hasSerialManage(goodsMap, 1)) {
                        serialMap.put(goodsMap.get("名称"), goodsMap.get("已选序列号"));
                    }
                }
                intent = new Intent(this, GoodsCaptureActivity.class);
                intent.putExtra("storeid", stockId);
                intent.putExtra("partnerid", partnerId);
                intent.putExtra("issingle", false);
                intent.putExtra("outorin", 1);
                intent.putExtra("isgoodsadd", true);
                intent.putExtra("inspecation", true);
                intent.putExtra("trayName", trayNameView.getText().toString());
                intent.putExtra("trayID", trayId);
                intent.putExtra("needTray", needTray);
                intent.putExtra("stockName", stockNameView.getText().toString());
                intent.putExtra("serialMap", new ParcelableMap(serialMap));
                Bundle bundle = new Bundle();
                bundle.putParcelable("goodsList", new ParcelableList<>(goodsAdapter.getItems()));
                // The goods list travels through BillUtils.cachedBundle instead of the intent.
                BillUtils.cachedBundle = bundle;
                startActivityForResult(intent, 0);
                break;
            case R.id.arrDown:
                // Closing goes through dismiss(), whose listener turns the arrow back. Opening
                // turns it here.
                if (headerPopup.isShowing()) {
                    headerPopup.dismiss();
                } else {
                    float rotation = view.getRotation();
                    view.animate()
                            .rotation(rotation + 180 - rotation % 180)
                            .setDuration(300)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                    headerPopup.showAsDropDown(view);
                }
                break;
            case R.id.print: //打印
                // The listener dismisses the loader on the UI thread. On an IOException it opens
                // the Bluetooth screen as request 65, whose result repeats this click.
                printManager.setStatusListener(new MessageListener() {
                    @Override
                    public void onMessage(String msg, Exception e) {
                        DialogUtil.showToast(Activity_Verification.this, msg);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        if (e instanceof IOException) {  // 蓝牙打印机没有打开,提示需要打开
                            Bundle printBndl = buildPrintBundle();
                            Intent intent = new Intent(Activity_Verification.this, BluetoothMain.class);
                            intent.putExtras(printBndl);
                            startActivityForResult(intent, 65);
                        }
                    }
                });
                // String.valueOf turns a missing status into "null", which lacks 草稿, so such an
                // order counts as finished.
                boolean finished = !String.valueOf(orderBundle.getString("单据状态")).contains("草稿");
                if (finished && !composed) {
                    // For finished non-composed orders, request 11 fetches the partner's balances.
                    // 累计应收 is 应收余额 minus 应付余额, e.g. 500 - 120 = 380. A cached reply is treated as
                    // a failure and nothing prints.
                    httpTask.load(new DataCallback() {
                        @Override
                        public void handleError(String msg, Exception e) {
                            DialogUtil.showToast(Activity_Verification.this, "获取累计应收付信息失败!");
                        }

                        @Override
                        public void onListLoaded(List<Map<String, String>> result, String[] cols, boolean fromCache) {
                            if (!fromCache) {
                                Map<String, String> map = result.get(0);
                                BigDecimal balance = CommonUtil.toBigDecimal(map.get("应收余额")).subtract(CommonUtil.toBigDecimal(map.get("应付余额")));
                                orderBundle.putString("累计应收", CommonUtil.formatDecimal(balance));
                                printOrder();
                            } else {
                                DialogUtil.showToast(Activity_Verification.this, "获取累计应收付信息失败!");
                            }
                        }
                    }, 11, CommonUtil.toIntOrZero(orderBundle.getString("往来单位ID")), BaseApplication.getEffectiveUserId());
                    break;
                }
                // Drafts and composed documents print with the stored 此前应收/付 value instead.
                orderBundle.putString("累计应收", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(orderBundle.get("此前应收/付"))));
                printOrder();
                break;
            case R.id.importComp: // 获取原单信息
                intent = new Intent(this, BaseFragmentActivity.class);
                bundle = new Bundle();
                bundle.putString("startdate", "");
                // The cast holds because pickedIds is always the ArrayList it was initialised
                // with. The chooser receives the ids already imported.
                bundle.putIntegerArrayList("picked", (ArrayList<Integer>) pickedIds);
                bundle.putBoolean("select", true);
                bundle.putString("enddate", BillUtils.dateFormat.format(BaseApplication.getCustomDate()));
                bundle.putString("ordertypename", "销售单");
                bundle.putInt("ordertypeid", 1);
                bundle.putInt("staffid", 0);
                bundle.putInt("org_doc_id", CommonUtil.toIntOrZero(orderBundle.get("orderid")));
                bundle.putString("org_doc_no", orderBundle.getString("orderno", ""));
                // With nothing imported yet, the current counts are cleared first, so the import
                // starts from zero.
                if (pickedIds.isEmpty()) {
                    // 当没有已导入的单据时,清空现有输入
                    onClick(findView(R.id.clearNum));
                }
                bundle.putString("className", BulkInspectionFragment.class.getCanonicalName());
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.clearNum: // 点击主界面消除数量
                // Clears every counted quantity and selected serial and forgets imports. The rows
                // in formerGoods are kept, so the menu can show them again.
                for (Map<String, String> goodsMap : goodsAdapter.getItems()) {
                    goodsMap.put("验货数量", "");
                    goodsMap.put("已选序列号", "");
                }
                goodsAdapter.notifyDataSetChanged();
                pickedIds.clear();
                // Hides rows outside the order. In composed mode toggleNonOrderGoods does nothing,
                // so such rows stay.
                toggleNonOrderGoods(false);
                // The screen's own AutoID document is re-added, keeping pickedIds consistent with
                // composed mode.
                int id = CommonUtil.toIntOrZero(orderBundle.get("AutoID"));
                if (id > 0)
                    pickedIds.add(id);
                refreshTotals();
                break;
            case R.id.docdate:
                // A new date also fetches a new document number for that date.
                DialogUtil.showDatePickerDialog(this, docDateView.getText().toString(),
                        new DialogUtil.DateCallback() {
                            @Override
                            public void onDatePicked(Calendar time) {
                                docDateView.setText(BillUtils.dateFormat.format(time.getTime()));
                                fetchDocNo();
                            }
                        });
                break;
            case R.id.staffnaeme: // 选择职员信息列表
                // The chosen staff member returns as result 63.
                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 63);
                intent.putExtra("title", "职员选择列表");
                intent.putExtra("includestop", 0);
                startActivityForResult(intent, 0);
                break;
            case R.id.newgoods: // "非本单商品"
                // Flips between showing and hiding the rows outside the order and closes the menu.
                toggleNonOrderGoods(!nonOrderGoodsShown);
                menuPopup.dismiss();
                break;
            case R.id.qrscan: // 帮助信息
                // The help dialog reuses the menu's qrscan entry and shows the yhd_help text.
                View contentView = View.inflate(this, R.layout.helpinfolayout, null);
                TextView helpTextView = (TextView) contentView.findViewById(R.id.textView2);
                helpTextView.setTextSize(16);    //动态改变字体的大小
                ((TextView) contentView.findViewById(R.id.textView)).setText("帮助说明");        //设置标题
                helpTextView.setText(R.string.yhd_help);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(contentView);
                builder.show();
                menuPopup.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Starts true so it matches the menu label set in initOrderData.
     */
    private boolean nonOrderGoodsShown = true;
    /**
     * Filled asynchronously by the order_type_conf loader in onCreate and read in submitGoods to
     * decide whether line quantities may be rewritten.
     */
    private Map<String, Boolean> orderPermissions;   // 操作列表权限
    /**
     * True when the screen opened on an AutoID document. It selects mode 3, the print flag and the
     * navigation target.
     */
    private boolean composed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionIcon = R.drawable.editok;

        // A bundle left in BillUtils.cachedBundle takes precedence over the intent extras.
        orderBundle = BillUtils.cachedBundle == null ? getIntent().getExtras() : BillUtils.cachedBundle;
        title = orderBundle.getString("ordertypename", "") + "验货";
        // Order type defaults to 1 when absent, and drives scans, permissions and the submit flow.
        orderTypeId = orderBundle.getInt("ordertypeid", 1);
        initViews();
        initOrderData();
        httpTask = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);
        // Prices are shown if the amount permission is granted. For order type 5 the cost
        // permission is also required.
        new PermissionLoader(this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permMap) {
                boolean enable = permMap.get("查看金额权限");
                if (orderTypeId == 5) {
                    if (!enable || !permMap.get("查看成本权限"))
                        enable = false;
                }
                orderBundle.putBoolean("isShownPrice", enable);
            }
        });
        // Hardware scans arrive through onScanned.
        registerScannerReceiver();
        PermissionLoader loader = new PermissionLoader(this, "order_type_conf");
        loader.setOrderType(orderTypeId);
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> perm) {
                orderPermissions = perm;
            }
        });
        // OrderSubmitter reports back through onResult, which finishes the mode-2 posting flow.
        editCheckHelper = new OrderSubmitter(this);
        editCheckHelper.setResultListener(this);
        // Request 57 loads the order header, which this activity receives in onListLoaded.
        httpTask.load(this, 57, orderTypeId, 0, orderId, BaseApplication.getEffectiveUserId());
    }

    @Override
    protected void onDestroy() {
        // The print manager is one shared instance, so this activity's listener is removed before
        // the activity goes away.
        printManager.setStatusListener(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取序列号配置信息
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Re-read on every resume so a changed serial setting applies to the next scan.
        serialEnabled = preferences.getBoolean("preferences_serial", false);
    }

    @Override
    protected void onScanned(String data) {
        // Builds request 80 with a fixed argument order: code, partner, stock, user, serial flag
        // (1 or 0), tray and order type. Results go to orderLoader.onGoodsLoaded.
        super.onScanned(data);
        goodsAdapter.clearEditFocus();
        List<Object> args = new ArrayList<>();
        args.add(80);
        args.add(data);
        args.add(partnerId);
        args.add(stockId);
        args.add(1);
        args.add(1);
        // 操作员
        args.add(BaseApplication.getEffectiveUserId());
        args.add(3);
        args.add(serialEnabled ? 1 : 0);
        args.add(trayId);
        args.add(orderTypeId);
        orderLoader.search(args, false);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_verification);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setupToolbar(toolbar);
    }

    /**
     * 计算明细的商品总数与验货总数
     */
    public int refreshTotals() {
        // Sums order quantities and inspected quantities over all rows and shows both with the
        // quantity scale.
        Map<String, BigDecimal> totals = CommonUtil.summarizeSales(goodsAdapter.getItems());
        totalCountView.setText(String.format("商品总数:%s",
                CommonUtil.formatDecimal(totals.get("number"), BillUtils.quantityScale)));
        inspectedCountView.setText(String.format("验货总数:%s",
                CommonUtil.formatDecimal(totals.get("yanhuonum"), BillUtils.quantityScale)));
        // The sign tells which total is larger: ordered 10 against inspected 8 returns 1, and
        // equal totals return 0.
        return totals.get("number").compareTo(totals.get("yanhuonum"));
    }

    @Override
    protected void onFilterClick() {
        // The menu exists only for screens without AutoID.
        menuPopup.showAsDropdown(findView(R.id.filter));
    }

    @Override
    protected void onRefresh() { //提交任务
        super.onRefresh();
        clearInputFocus();
        // When imports added rows outside the order, the user must confirm, because those rows are
        // not submitted.
        if (formerGoods.isEmpty())
            showSubmitChoice();
        else {
            DialogUtil.showConfirm(this,
                    "导入单据存在非本单商品,提交时不会提交这些非本单商品的信息,是否继续?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSubmitChoice();
                        }
                    });
        }
    }

    @Override
    public void showError(String msg) {
        DialogUtil.showAlert(this, msg, null);
    }

    @Override
    public void onListLoaded(List<Map<String, String>> data, String[] cols, boolean fromCache) {
        super.onListLoaded(data, cols, fromCache);
        if (!fromCache) {
            Bundle bundle = new Bundle();
            bundle.putInt("ordertypeid", orderTypeId);
            for (Map.Entry<String, String> entry : data.get(0).entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
                orderBundle.putString(entry.getKey(), entry.getValue());
            }
            OrderData order = OrderData.create(bundle);
            stockNameView.setText(order.getOutstock2());
            bundle = order.getBundle();
            orderBundle.putAll(bundle);
            httpTask.load(new DataCallback() {
                             @Override
                             public void handleError(String msg, Exception e) {
                                 DialogUtil.showToast(Activity_Verification.this, msg);
                             }

                             @Override
                             public void onListLoaded(List<Map<String, String>> result, String[] cols, boolean fromCache) {
                                 for (Map<String, String> map : result) {
                                     // Account rows are given ListID 1 and copies of their id,
                                     // name and amount under the keys the bill uses.
                                     map.put("ListID", "1");
                                     map.put("账户ID", map.get("Act_ID"));
                                     map.put("账户名称", map.get("Act_Name"));
                                     map.put("支付金额", map.get("PayMoney"));
                                 }
                                 orderBundle.putParcelable("accountList", new ParcelableList<>(result));
                             }
                         },
                    137, orderId);
            queryMemberCard();
        }
        // These run even for cached replies, refreshing partner, stock and tray needs from
        // whatever orderBundle now holds.
        partnerId = CommonUtil.toIntOrZero(orderBundle.getString("往来单位ID"));
        String strName = orderBundle.getString("库房1");
        stockId = CommonUtil.toIntOrZero(orderBundle.getString("库存2ID"));
        stockNameView.setText(BillUtils.concatSerializables("仓库:", strName));
        needTray = CommonUtil.isTrue(orderBundle.getString("货位管理2"));
    }

    @Override
    public void onJsonLoaded(JSONObject json) {
        super.onJsonLoaded(json);
        try {
            // A positive BillID means the server accepted the submission. A missing BillID counts
            // as failure.
            int code = json.has("BillID") ? json.getInt("BillID") : 0;
            if (code > 0) {
                if (inspectionMode != 2) {
                    DialogUtil.showToast(this, "提交成功");
                    navigateAfterSubmit();
                } else {
                    // Mode 2 continues by posting the document. OrderSubmitter runs with direct
                    // submit and mode 4, using the server's Result as s_checkEdit, and reports to
                    // onResult.
                    showLoading(false);
                    DialogUtil.showToast(this, "提交成功,开始执行单据过账");
                    editCheckHelper.setDirectSubmit(true);
                    editCheckHelper.setSubmitMode(4);
                    orderBundle.putLong("s_checkEdit", CommonUtil.toIntOrZero(json.getString("Result")));
                    orderBundle.putBoolean("submit", true);
                    // the document itself is posted (not an edit sent as a new one); a member card
                    // and its number are the ones it has
                    orderBundle.putBoolean("edit", false);
                    orderBundle.putBoolean("reGetNo", false);
                    // Writing memcardno back with an empty default guarantees the key exists
                    // before OrderSubmitter reads it.
                    orderBundle.putString("memcardno", orderBundle.getString("memcardno", ""));
                    // Drops the yh flag that submitGoods set.
                    orderBundle.remove("yh");
                    editCheckHelper.restoreState(orderBundle);
                }
            } else {
                dismissLoading();                    //返回提交失败,关闭等待弹框
                int errCode = 0;
                // The error comes from Result, or from 错误 when there is no Result. With neither,
                // getString throws and the catch below reports a parse failure.
                Object extra = json.has("Result") ? json.get("Result") : json.getString("错误");
                String msg;
                if (extra instanceof JSONObject) {
                    msg = ((JSONObject) extra).getString("Msg");
                    errCode = ((JSONObject) extra).getInt("Result");
                } else {
                    msg = extra.toString();
                }
                final int errorCode = errCode;
                // Confirming resubmits fresh copies of the adapter rows straight to submitGoods,
                // without repeating the zero-quantity walk.
                DialogUtil.showConfirm(this, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 错误码为-10163且为下推模式时,带上confim标记重新提交
                        if (errorCode == -10163 && inspectionMode == 3)
                            orderBundle.putInt("confim", 1);
                        List<Map<String, String>> data = new ArrayList<>(goodsAdapter.getItemCount());
                        for (Map<String, String> map : goodsAdapter.getItems()) {
                            data.add(new HashMap<>(map));
                        }
                        submitGoods(data);
                    }
                });
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            // Closes the blocking loader that submitGoods opened, so the screen stays usable after
            // a bad reply.
            dismissLoading();
            DialogUtil.showToast(this, "JSON数据解析失败");
        }
    }

    @Override
    public void onResult(boolean isSaveSuccess, String msg, int checkType, String MsgTitle, boolean parkingBill, String urlToken) {
        // OrderSubmitter's outcome: success leaves the screen as any other submission does, and
        // failure shows the message.
        if (isSaveSuccess) {
            navigateAfterSubmit();
        } else {
            showLoadingDialog(true);
            DialogUtil.showAlert(this, msg, null);
        }
    }
}
