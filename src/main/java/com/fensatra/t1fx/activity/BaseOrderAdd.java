/*
 * Hosts a tabbed screen for entering or editing one business document: tab 0 is an
 * OrderAddFragment holding the header, and each later tab is an OrderAddFragment2 holding a goods
 * list. The document lives in the shared Bundle orderdata, which the pages and the OrderSubmitter
 * read. Saving runs onRefresh, then fillSubmitData, updatePayAmount, and
 * OrderSubmitter.restoreState. The submitter reports back through onResult. That may fetch print
 * data and call printOrder. Printing that fails for Bluetooth reasons returns through
 * onActivityResult, which recovers the print code from the request code and prints again.
 */
package com.fensatra.t1fx.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fensatra.t1fx.R;

import app.callback.MessageListener;
import app.data.DataCallback;
import app.billing.OrderCacheDb;
import app.billing.OrderCalculator;
import app.billing.OrderDbHelper;
import app.order2.BillListFragment;
import app.order2.OrderAddFragment;
import app.order2.OrderAddFragment2;
import app.order2.OrderQueryListFragment;
import app.order2.SearchListFragment;
import app.order.OrderData;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.OrderSubmitter;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import app.util.PermissionLoader;
import app.util.PrefUtils;
import app.util.PrintThread;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Activity that owns the document Bundle and the page fragments, and receives the submit result
 * from OrderSubmitter.
 */
public class BaseOrderAdd extends TabPagerActivity implements OrderSubmitter.ResultCallback {
    /**
     * Page cache filled by createFragment and setPage. Key 0 is always the header fragment; keys 1
     * and up are cast to OrderAddFragment2 in every loop that starts at 1.
     */
    private SparseArray<Fragment> pages = new SparseArray<>();
    /**
     * The document being edited. It is replaced wholesale by restoreOrder, and fillSubmitData and
     * onResult write into it.
     */
    private Bundle orderdata;
    /**
     * Value of "ordertypeid" (default 1). It picks the tab titles, the permission set, the list
     * screen opened after saving, and which special cases apply.
     */
    private int ordertype;
    private PrintThread printManager = PrintThread.getInstance();
    /**
     * Permission flags loaded asynchronously in onCreate. Until the loader calls back it stays
     * null, and printOrder tests for that only on the unposted path.
     */
    protected Map<String, Boolean> orderConfig;
    /**
     * Bill number from the last onResult. printOrder sends it as "orderno" for print code 66, and
     * openOrderList passes it as the list filter.
     */
    private String filterText = "";
    private OrderSubmitter presenter;
    /**
     * True when the intent's "offline" flag is set. Only then is offlineHelper created, and
     * onResult uses it only under this flag.
     */
    private boolean offlineMode;
    private OrderDbHelper offlineHelper;
    /**
     * Lets updatePayAmount rewrite the payment field. The "systemconfig" permission can switch it
     * off for drafts.
     */
    private boolean autoRecalc = true;


    /**
     * Asks whether to reprice after basic info changed. On confirm, index -1 drops the rows from
     * every goods page, and any other index drops them from that page only. The offline argument
     * is not used here.
     */
    private void confirmReprice(final int index, final boolean offline) {
        DialogUtil.showConfirm(this, "基本信息改变，是否重新提价?", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 means all goods pages, so the loop starts at 1 to skip the header page.
                if (index == -1) {
                    for (int i = 1; i < pages.size(); i++) {
                        removeUnbilledItems(i);
                    }
                } else {
                    removeUnbilledItems(index);
                }
            }
        });
    }

    /**
     * Prints the current document. orderid here is a print code, 65 or 66, not a document id. The
     * Bluetooth request code adds 10 for posted documents (past) and subtracts 10 for unposted
     * ones: 65 posted gives 75, and 65 unposted gives 55. onActivityResult reverses this.
     */
    private void printOrder(final int orderid, final boolean past) {
        // Unposted printing needs the "打印未过账单据" permission, and posted printing needs "打印过账单据". A
        // denied posted print still leaves through openOrderList, because the document was already
        // saved.
        if (!past && (orderConfig == null || !CommonUtil.isTrue(orderConfig.get("打印未过账单据")))) {
            DialogUtil.showToast(this, "您未被授权执行打印功能！");
            return;
        } else if (past && !CommonUtil.isTrue(orderConfig.get("打印过账单据"))) {
            DialogUtil.showToast(this, "您未被授权执行打印过账功能！");
            openOrderList();
            return;
        }
        clearInputFocus();
        try {
            OrderCalculator.create(orderdata).check();
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.showToast(this, e.getMessage());
            if (past) openOrderList();
            return;
        }
        // Works on a copy, so the print-only keys added below never leak into orderdata.
        final Bundle bundle = new Bundle(orderdata);
        OrderAddFragment2 fragment = (OrderAddFragment2) pages.get(1);
        final boolean canSeeAmount = fragment.getCanSeeAmount();
        // Printer status messages share the same recovery as the print callback below: an
        // IOException opens BluetoothMain with the copied bundle as extras and the encoded request
        // code, and any other error only shows a toast.
        printManager.setStatusListener(new MessageListener() {

            @Override
            public void onMessage(String msg, Exception e) {
                BaseOrderAdd.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showLoadingDialog(true);
                    }

                });
                // An IOException is taken as a connection problem, so the user is sent to pick or
                // connect a device. The result comes back in onActivityResult.
                if (e instanceof IOException) {
                    Intent intent = new Intent(BaseOrderAdd.this,
                            BluetoothMain.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, past ? orderid + 10
                            : orderid - 10);
                } else {
                    DialogUtil.showToast(BaseOrderAdd.this, msg);
                    if (past) openOrderList();
                }
            }

        });
        // Code 66 is used for reprints after a submit, so the printed number is the bill number
        // onResult stored in filterText. Other codes print the formatted "alreadypay" as "累计应收".
        if (orderid == 66) {
            bundle.putString("orderno", filterText);
        } else {
            bundle.putString("累计应收", CommonUtil.formatDecimal((Object) bundle.getString("alreadypay")));
        }
        // Types 1 and 4 print member-card data when the header has a card. Code 65 uses the card's
        // own "储值余额", and any other code uses the document's "余额".
        if (ordertype == 1 || ordertype == 4) {
            Map<String, String> vipCard = ((OrderAddFragment) pages.get(0))
                    .getExtraFields();
            if (!vipCard.isEmpty()) {
                String endValue = orderid == 65 ? CommonUtil.formatDecimal(CommonUtil.toBigDecimal((Object) vipCard
                        .get("储值余额"))) : CommonUtil.formatDecimal(CommonUtil.toBigDecimal(bundle.get("余额")));
                bundle.putString("会员卡余额", endValue);
                bundle.putString("会员卡", vipCard.get("卡类型"));
                bundle.putString("会员卡名称", vipCard.get("会员卡名称"));
            }
        }
        bundle.putBoolean("isShownPrice", canSeeAmount);
        // Example: "启用打印次数限制" numeric value 3 and "打印次数" 1 give remaining 2, so "printLimit" is
        // true. With the limit flag off, "printLimit" is true whatever the count.
        int printed = CommonUtil.toIntOrZero(orderdata.get("打印次数"));
        int limit = CommonUtil.toIntOrZero(PermissionLoader.getNumericValues().get("启用打印次数限制"));
        int remaining = limit - printed;
        // Reprinting is allowed if the permission says so, or if the document has never been
        // printed (count 0).
        bundle.putBoolean("reprint", CommonUtil.isTrue(orderConfig.get("单据重复打印")) || printed == 0);
        bundle.putBoolean("printLimit", (!CommonUtil.isTrue(orderConfig.get("启用打印次数限制")) || remaining > 0));
        showLoading(!past);
        // Starts printing with the same +10/-10 request code. Its callback repeats the Bluetooth
        // fallback, but parks the bundle in BillUtils.cachedBundle instead of in the intent.
        printManager.printOrder(BaseOrderAdd.this, new OrderData(bundle),
                !past, past ? orderid + 10 : orderid - 10, 0,
                new MessageListener() {

            @Override
            public void onMessage(String msg, Exception e) {
                DialogUtil.showToast(BaseOrderAdd.this, msg);
                BaseOrderAdd.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showLoadingDialog(true);
                    }

                });
                if (e instanceof IOException) {
                    Intent intent = new Intent(BaseOrderAdd.this,
                            BluetoothMain.class);
                    // onCreate reads BillUtils.cachedBundle before the intent extras, and
                    // onDestroy clears it.
                    BillUtils.cachedBundle = bundle;
                    startActivityForResult(intent, past ? orderid + 10
                            : orderid - 10);
                } else {
                    if (past) openOrderList();
                }
            }

        });
    }

    /**
     * The submitter takes the prepared Bundle and later reports through onResult. Call
     * fillSubmitData first so every key it reads exists.
     */
    private void submitOrder() {
        presenter.restoreState(orderdata);
    }

    /**
     * Types 100 to 103 hide the settings button and never count as having valid items, so
     * repricing and stock clearing skip them.
     */
    private boolean isSpecialOrderType() {
        return ordertype == 101 || ordertype == 100 || ordertype == 103
                || ordertype == 102;
    }

    /**
     * Brings orderdata into the shape the submitter and OrderData expect. It collects every goods
     * page, the card info, an id and a date, and fills absent keys with defaults.
     */
    private void fillSubmitData() {
        // An id of 0 (or one that is absent or does not parse) is sent as -1, meaning none chosen.
        if (CommonUtil.toIntOrZero(orderdata.get("storeid")) == 0)
            orderdata.putInt("storeid", -1);
        if (CommonUtil.toIntOrZero(orderdata.get("outstockid")) == 0)
            orderdata.putInt("outstockid", -1);
        if (CommonUtil.toIntOrZero(orderdata.get("auditid")) == 0)
            orderdata.putInt("auditid", -1);
        // Order-code types carry the per-type "strictly" preference, default false, which is set
        // in onFilterClick.
        if (BillUtils.isOrderCode(ordertype)) {
            orderdata.putBoolean("strictly", PrefUtils.getBooleanWithDefault(
                    PrefUtils.getPreferencesById(this, ordertype), "strictly", false));
        }
        // Each goods page i becomes "list" + i, so page 1 becomes "list1" and page 2 becomes
        // "list2".
        for (int i = 1; i < pages.size(); i++) {
            ParcelableList goods = new ParcelableList<Map<String, String>>(
                    ((OrderAddFragment2) pages.get(i)).getGoodsList());
            orderdata.putParcelable("list" + i, goods);
        }
        // A new document has no second goods list and no edit/delete flags; OrderData's getters
        // throw on absent keys, so they get their empty values here.
        if (!orderdata.containsKey("list2"))
            orderdata.putParcelable("list2", new ParcelableList<Map<String, String>>(new ArrayList<Map<String, String>>()));
        for (String key : new String[]{"edit", "delete", "reGetNo"})
            if (!orderdata.containsKey(key)) orderdata.putBoolean(key, false);
        // Keys starting with p or c ("preferential", "cardpayvalue", "pointvalue", "pointmoney")
        // default to "0", so they parse as numbers. "orderno" and "memcardno" default to "".
        for (String key : new String[]{"orderno", "memcardno", "preferential", "cardpayvalue", "pointvalue", "pointmoney"})
            if (!orderdata.containsKey(key)) orderdata.putString(key, key.startsWith("p") || key.startsWith("c") ? "0" : "");
        ParcelableMap vipCardInfo = new ParcelableMap<String, String>(
                ((OrderAddFragment) pages.get(0)).getExtraFields());
        orderdata.putParcelable("vipCard", vipCardInfo);
        // Keeps an existing UUID, so resubmitting the same document sends the same id. A new one
        // is made only when empty.
        if (BillUtils.isEmptyValue((Object) orderdata.getString("UUID")))
            orderdata.putString("UUID", UUID.randomUUID().toString());
        // The header's date overrides any stored one. Only if the header returns null does the
        // next line fill in the current time.
        orderdata.putSerializable("orderdatetime", ((OrderAddFragment) pages.get(0)).getOrderDate());
        // A new document has no saved time yet: it is entered now.
        if (orderdata.getSerializable("orderdatetime") == null) orderdata.putSerializable("orderdatetime", new java.util.Date());
    }

    /**
     * Back press always asks first. On confirm, page 1's adapter is reset before closing.
     */
    private void confirmExit() {
        DialogUtil.showConfirm(this, "单据尚未提交，是否确认退出?", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((OrderAddFragment2) pages.get(1)).resetAdapter();
                finish();
            }

        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter while the back action holds focus only clears that focus and is consumed, so it
        // does not trigger the button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            View mView = getWindow().getCurrentFocus();
            if (mView != null && mView.getId() == R.id.action_back) {
                mView.clearFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
            Intent data) {
        // Result code 6 is the print result. Request codes 75 and 76 (posted prints) count as
        // reprint. There, a failure offers a dialog whose two buttons both open the list, and
        // success opens the list directly. Codes 55 and 56 only report a failure.
        if (resultCode == 6) {
            boolean connected = data != null
                    && data.getBooleanExtra("Ok", false);
            boolean reprint = requestCode - 65 < 10 ? false : true;
            if (reprint) {
                if (!connected)
                    DialogUtil.showConfirmDialog(this, "提交成功,但打印失败，请在单据详情里重试打印！",
                            new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    openOrderList();
                                }

                            }, new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    openOrderList();
                                }

                            }, false);
                else
                    openOrderList();
            } else if (!connected)
                DialogUtil.showToast(this, "打印失败,请检查蓝牙相关设置!");
        } else if (Math.abs(requestCode - 66) == 10
                || Math.abs(requestCode - 65) == 10) {
            // This branch handles the Bluetooth enable result for codes 55, 56, 75 and 76.
            // Example: 76 gives reprint, so printOrder(66, true). 55 gives printOrder(65, false).
            boolean reprint = requestCode - 65 >= 10 ? true : false;
            if (resultCode == Activity.RESULT_OK)
                printOrder(reprint ? requestCode - 10 : requestCode + 10,
                        reprint);
            else if (resultCode == Activity.RESULT_CANCELED) {
                // If enabling Bluetooth was refused for a posted document, the screen closes,
                // because the document is already saved. Unposted documents stay open with a
                // message.
                if (reprint) {
                    DialogUtil.showToast(this, "打开蓝牙失败,请在单据详情里重试打印！");
                    finish();
                } else DialogUtil.showToast(this, R.string.bluetoothopenmsg);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Sets up the tabs and the document, prepares the submitter and permissions, and offers crash
     * recovery. The fragments themselves come later, through createFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialPage = 0;
        actionVisible = true;
        ((ImageView) findView(R.id.filter))
                .setImageDrawable(getResources().getDrawable(
                        R.drawable.main_settings));
        actionIcon = R.drawable.editok;
        actionVisible2 = false;
        // Source order: the parked cachedBundle from a print round-trip, then the intent extras,
        // then an empty Bundle.
        orderdata = BillUtils.cachedBundle;
        orderdata = orderdata != null ? orderdata
                : getIntent().getExtras() == null ? new Bundle() : getIntent()
                .getExtras();
        ordertype = orderdata.getInt("ordertypeid", 1);
        // Type 14 uses exchange tabs, payment types use their own tab set, and everything else
        // uses the standard order tabs.
        if (ordertype == 14) {
            tabTitles = this.getResources().getStringArray(
                    R.array.orders_exchange);
        } else if (BillUtils.isPaymentType(ordertype)) {
            tabTitles = this.getResources().getStringArray(R.array.orders_ql_add);
        } else tabTitles = this.getResources().getStringArray(R.array.orders_add);
        // The title suffix depends on "edit": "编辑" for editing and "录入" for new entry.
        if (orderdata.getBoolean("edit", false)) {
            title = orderdata.getString("ordertypename") + "编辑";
        } else title = orderdata.getString("ordertypename") + "录入";
        if (pages == null) pages = new SparseArray<>(tabTitles.length);
        // The submitter reports back through this activity's onResult.
        presenter = new OrderSubmitter(this);
        presenter.setResultListener(this);
        // Offline documents get a local database helper, which onResult uses after an edit has
        // been saved to the server.
        offlineMode = orderdata.getBoolean("offline", false);
        if (offlineMode) offlineHelper = new OrderDbHelper(this, BaseApplication.getFileDir());
        // Two loaders run. "order_type_conf" fills orderConfig and hands the same map to the
        // submitter. "systemconfig" may turn off autoRecalc.
        if (orderConfig == null) {
            PermissionLoader permissionloader = new PermissionLoader(this,
                    "order_type_conf");
            permissionloader.setOrderType(ordertype);
            permissionloader.setCallback(new PermissionLoader.PermissionCallback() {

                @Override
                public void onLoaded(Map<String, Boolean> permissions) {
                    orderConfig = permissions;
                    presenter.setPermissions(permissions);
                }

            });
            // Documents opened with an "orders" key are existing ones. Only for those, and only
            // when new or still a draft, does the system setting decide autoRecalc.
            final boolean dateChangeable = orderdata.containsKey("orders");
            PermissionLoader permissionloader2 = new PermissionLoader(this,
                    "systemconfig");
            permissionloader2.setOrderType(this.ordertype);
            permissionloader2.setCallback(new PermissionLoader.PermissionCallback() {

                @Override
                public void onLoaded(Map<String, Boolean> permissions) {
                    if (dateChangeable
                            && (!orderdata.getBoolean("edit", false) || orderdata
                            .getString("单据状态", "").contains("草稿"))) {
                        autoRecalc = permissions.get("修改草稿，收（付）款金额自动重新计算");
                    }
                }

            });
        }
        // The cache table is keyed by this document. A non-null row value means unsaved data
        // survived a crash.
        final OrderCacheDb cacheDb = new OrderCacheDb(this, orderdata);
        final String flag = cacheDb.queryRowValue();
        // Recovery is offered only for new entries, not for opened documents. Declining resubmits
        // the row to the cache with the third argument true.
        if (flag != null && !orderdata.containsKey("orders")) {
            DialogUtil.showConfirmDialog(this, "是否恢复上次崩溃数据?", new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle temp = cacheDb.loadOrder(flag);
                    restoreOrder(temp);
                    // The "s_ID" key is removed from the loaded Bundle only after restoreOrder has
                    // stored it as orderdata.
                    temp.remove("s_ID");
                }
            }, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cacheDb.submitOrder("", flag, true, "", "");
                }
            }, true);
        }
        // Special types 100 to 103 get no settings button, and payment types register no barcode
        // scanner.
        filterVisible = !isSpecialOrderType();
        if (!BillUtils.isPaymentType(ordertype)) registerScannerReceiver();
    }

    @Override
    protected void onDestroy() {
        // Clears the parked print Bundle and the printer listener, so neither outlives this
        // screen. It also deletes the per-company, per-user, per-type cache file.
        super.onDestroy();
        BillUtils.cachedBundle = null;
        printManager.setStatusListener(null);
        File file = new File(getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName()
                + ordertype + "cacheData");
        if (file.exists() && file.delete()) ;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTabSelected(int tabIndex) {
        super.onTabSelected(tabIndex);
        clearInputFocus();
        if (!isPaused() && tabIndex == 0) updatePayAmount(false);
    }

    /**
     * Builds a snapshot from the header's saved state, the card fields (if any) as a HashMap, and
     * each goods page's typed list under "list" + i.
     */
    public Bundle getBundle() {
        Bundle orderdata = ((OrderAddFragment) pages.get(0)).getSavedState();
        if (!((OrderAddFragment) pages.get(0)).getExtraFields().isEmpty())
            orderdata.putSerializable("vipCard",
                    (HashMap) ((OrderAddFragment) pages.get(0))
                            .getExtraFields());
        for (int i = 1; i < pages.size(); i++) {
            orderdata.putSerializable("list" + i,
                    (ArrayList) ((OrderAddFragment2) pages
                            .get(i)).getGoodsListTyped());
        }
        return orderdata;
    }

    /**
     * Returns the cached fragment if there is one. Otherwise position 0 becomes the header bound
     * to orderdata, and any other position becomes a goods page whose stock number equals the
     * position.
     */
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        if (pages.get(position) != null) fragment = pages.get(position);
        else if (position == 0) {
            fragment = Fragment.instantiate(
                    this, OrderAddFragment.class.getName());
            ((OrderAddFragment) fragment).bindArguments(orderdata);
            pages.put(position, fragment);
        } else {
            fragment = fragment = OrderAddFragment2.newInstance(orderdata,
                    position);
            ((OrderAddFragment2) fragment).setStockNum(position);
            ((OrderAddFragment2) fragment).setDataBundle(orderdata);
            pages.put(position, fragment);
        }
        return fragment;
    }

    /**
     * A negative index applies the filter to every goods page; otherwise it applies only to the
     * page at that index.
     */
    public void applyToPages(int currentItem,
                             final Function1<Map<String, String>, Boolean> function) {
        if (currentItem < 0) {
            for (int i = 1; i < pages.size(); i++)
                ((OrderAddFragment2) pages.get(i)).applyFilter(function);
        } else ((OrderAddFragment2) pages.get(currentItem))
                .applyFilter(function);
    }

    /**
     * A scan goes to page 2 only when page 2 is showing. Otherwise it switches to page 1 and
     * searches there, provided page 1 exists.
     */
    @Override
    protected void onScanned(String result) {
        super.onScanned(result);
        if (viewPager.getCurrentItem() != 2 && pages.get(1) != null) {
            viewPager.setCurrentItem(1, true);
            ((OrderAddFragment2) pages.get(1)).searchGoods(result);
        } else if (viewPager.getCurrentItem() == 2 && pages.get(2) != null) {
            ((OrderAddFragment2) pages.get(2)).searchGoods(result);
        }
    }

    /**
     * Besides dropping focus, it makes every goods page recount its money, so totals match the
     * last typed value.
     */
    @Override
    public void clearInputFocus() {
        super.clearInputFocus();
        for (int i = 1; i < pages.size(); i++) {
            if (OrderAddFragment2.class.isInstance(pages.get(i))) {
                ((OrderAddFragment2) pages.get(i)).recountMoney(null);
            }
        }
    }

    /**
     * After a save, opens the matching list screen filtered to the document's date and clears the
     * back stack above it. When nothing was saved (orderid 0 or less), it only finishes.
     */
    public void openOrderList() {
        ((OrderAddFragment2) pages.get(1)).resetAdapter();
        if (orderdata.getInt("orderid", 0) <= 0) {
            finish();
            return;
        }
        Intent intent = new Intent(this, BaseFragmentActivity.class);
        Bundle data = new Bundle();
        data.putString("startdate", orderdata.getString("orderdate", ""));
        data.putString("enddate", orderdata.getString("orderdate", ""));
        data.putInt("ordertypeid", ordertype);
        data.putString("ordertypename", orderdata.getString("ordertypename"));
        data.putString("orderno", "");
        data.putInt("staffid", 0);
        data.putInt("partnerid", 0);
        data.putInt("stockid", 0);
        data.putString("notes", "");
        data.putString("filter", filterText);
        data.putString("additions", "");
        data.putBoolean("offline", presenter.isLocalSave());
        data.putString(
                "title",
                BillUtils.concatSerializables(new String[]{
                        orderdata.getString("ordertypename"), "列表"}));

        // Server saves of ordinary types list unaudited documents ("auditid" 0 or less gives state
        // 2); audited ones and order-code types use -1. Other cases set no state.
        if (presenter.isServerSave() && !BillUtils.isOrderCode(ordertype)
                && ordertype != 1002)
            data.putInt(
                    "billState",
                    orderdata.getInt("auditid", 0) <= 0 ? 2
                            : -1);
        else if (BillUtils.isOrderCode(ordertype)) data.putInt("billState", -1);
        // Type 1002 opens OrderQueryListFragment, order-code types open SearchListFragment titled
        // "订单管理", and everything else opens BillListFragment.
        if (ordertype == 1002) {
            data.putString("title", "盘点采集单列表");
            intent.putExtra("className",
                    OrderQueryListFragment.class.getCanonicalName());
        } else if (BillUtils.isOrderCode(ordertype)) {
            data.putInt("auditStatus", 0);
            data.putBoolean("isDD", true);
            data.putString("title", "订单管理");
            intent.putExtra("className",
                    SearchListFragment.class.getCanonicalName());
        } else {
            data.putInt("auditStatus", 0);
            data.putString(
                    "title",
                    BillUtils.concatSerializables(new String[]{
                            orderdata.getString("ordertypename"), "列表"}));
            intent.putExtra("className",
                    BillListFragment.class.getCanonicalName());
        }
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Only existing goods pages save their selected goods; the header or an empty slot is ignored.
     */
    public void refreshPage(int index) {
        if (pages.get(index) == null
                || !OrderAddFragment2.class.isInstance(pages.get(index))) return;
        ((OrderAddFragment2) pages.get(index)).saveSelectedGoods();
    }

    @Override
    public void onExtraButtonClick() {
        fillSubmitData();
        printOrder(65, false);
    }

    /**
     * Suggests the payment amount from goods totals. It runs only while autoRecalc is on, the
     * document has exactly one account, and "flagpay" is not false. permission true sums the raw
     * goods lists; false uses the pages' own totals.
     */
    public void updatePayAmount(boolean permission) {
        if(autoRecalc && new OrderData(orderdata).getAccountList2().size() == 1
                && orderdata.getBoolean("flagpay", true)) {
            OrderAddFragment2 fragment = ((OrderAddFragment2) pages.get(1));
            Map<String, BigDecimal> totals;
            if (permission) totals = CommonUtil.summarizeSales(fragment
                    .getGoodsList());
            else totals = fragment.getTotals();
            // Empty or missing page 1 totals leave the payment field untouched.
            if (BillUtils.isEmptyValue(totals)) return;
            // Example: page 1 totaldismoney 500, page 2 totaldismoney 100, preferential 20,
            // pointmoney 0 and cardpayvalue 30 give 350. A result of zero or less clears the
            // field.
            BigDecimal alreadyPaid = totals.get("totaldismoney");
            if (pages.get(2) != null) {
                fragment = ((OrderAddFragment2) pages.get(2));
                if (permission) totals = CommonUtil.summarizeSales(fragment
                        .getGoodsList());
                else totals = fragment.getTotals();
                if (!BillUtils.isEmptyValue(totals))
                    alreadyPaid = alreadyPaid.subtract(totals
                            .get("totaldismoney"));
            }
            alreadyPaid = alreadyPaid
                    .subtract(CommonUtil.toBigDecimal(orderdata.get("preferential")))
                    .subtract(CommonUtil.toBigDecimal(orderdata.get("pointmoney")))
                    .subtract(CommonUtil.toBigDecimal(orderdata.get("cardpayvalue")));
            if (alreadyPaid.compareTo(BigDecimal.ZERO) > 0)
                ((OrderAddFragment) pages.get(0)).setPaymentAmount(CommonUtil.formatDecimal(alreadyPaid));
            else ((OrderAddFragment) pages.get(0)).setPaymentAmount("");
        }
    }

    /**
     * True when the page is a goods page with at least one row whose ListID parses to 0 or more. A
     * missing ListID parses as 0, so it counts. Special types 100 to 103 always give false.
     */
    public boolean hasValidItems(int page) {
        if (!(pages.get(page) instanceof OrderAddFragment2)
                || ((OrderAddFragment2) pages.get(page)).getGoodsList()
                .isEmpty() || isSpecialOrderType()) return false;
        for (Map<String, String> map : ((OrderAddFragment2) pages.get(page))
                .getGoodsList())
            if (CommonUtil.toIntOrZero(map.get("ListID")) >= 0) return true;
        return false;
    }

    /**
     * -1 clears stock info on every goods page that has valid items; otherwise it clears only the
     * given page.
     */
    public void resetPageSelection(int currentItem) {
        if (currentItem == -1) {
            for (int i = 1; i < pages.size(); i++)
                if (hasValidItems(i)) ((OrderAddFragment2) pages.get(i))
                        .clearStockInfo();
        } else if (hasValidItems(currentItem)) ((OrderAddFragment2) pages
                .get(currentItem)).clearStockInfo();
    }

    /**
     * Passes the page a predicate matching rows with ListID 0 or more, no positive Bill_ID, and no
     * gift flag "赠品". The page's filterGoods decides what to do with matches.
     */
    public void removeUnbilledItems(int currentItem) {
        ((OrderAddFragment2) pages.get(currentItem))
                .filterGoods(new Function1<Map<String, String>, Boolean>() {

                    @Override
                    public Boolean invoke(Map<String, String> map) {
                        return CommonUtil.toIntOrZero(map.get("ListID")) >= 0
                                && CommonUtil.toIntOrZero(map.get("Bill_ID")) <= 0
                                && !CommonUtil.isTrue(map.get("赠品"));
                    }

                });
    }

    /**
     * Shows the per-type settings: index 0 is "insertEnd", index 1 is "mergeGoods" (default true),
     * and index 2 is "strictly". Order-code types get an extra entry, and type 1002 loses entry 1.
     */
    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        List<String> items = ArraysKt.toMutableList(getResources().getStringArray(
                R.array.order_config_set));
        if (BillUtils.isOrderCode(ordertype))
            items.add("过账时删除数量0商品");
        else if (ordertype == 1002) items.remove(1);
        final String[] fields = new String[]{"insertEnd", "mergeGoods",
                "strictly"};
        // Each checkbox state is read from the type's preferences under the field at the same
        // index.
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = PrefUtils.getBooleanWithDefault(
                    PrefUtils.getPreferencesById(this, ordertype), fields[i], i == 1);
        }
        String[] choices = new String[checked.length];
        items.toArray(choices);

        DialogUtil.showMultiChoiceDialog(this, "请选择", choices, checked,
                new DialogUtil.MultiChoiceCallback() {

                    @Override
                    public void onChoicesMade(boolean[] newSelected,
                                                 boolean cancelled) {
                        // On confirm, every goods page gets the new insert position. Type 1002
                        // does not get the adapter flag. Every choice is then stored per type.
                        if (!cancelled) {
                            for (int i = 1; i < pages.size(); i++) {
                                //新增行的位置
                                ((OrderAddFragment2) pages.get(i)).setInsertEnd(newSelected[0]);
                                if (ordertype != 1002) ((OrderAddFragment2) pages.get(i))
                                        .setAdapterFlag(newSelected[1]);
                            }
                            for (int i = 0; i < newSelected.length; i++)
                                PrefUtils.putValueById(BaseOrderAdd.this, ordertype,
                                        fields[i], newSelected[i]);
                        }
                    }

                }, true);
    }

    /**
     * Refresh is the save action. It runs only when the submitter is idle. Focus is cleared first,
     * so totals are recounted before the data is collected and the payment recomputed.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        if (presenter.isReady()) {
            clearInputFocus();
            fillSubmitData();
            updatePayAmount(true);
            submitOrder();
        } else DialogUtil.showToast(this, "单据正在提交处理中...");
    }

    /**
     * Empties the goods of every page from 1 up, leaving the header as it is.
     */
    public void refreshAllPages() {
        for (int i = 1; i < pages.size(); i++)
            ((OrderAddFragment2) pages.get(i)).removeAllGoods();
    }

    /**
     * Reads a saved Bundle. It returns null when the file gives nothing or belongs to another
     * order type.
     */
    public Bundle loadCachedOrder(File target) {
        Bundle cacheData = BillUtils.readBundleFile(target);
        if (cacheData == null) return null;
        if (cacheData.getInt("ordertypeid", 0) != ordertype) return null;
        else return cacheData;
    }

    public void setPage(int pageIndex, Fragment fragment) {
        pages.put(pageIndex, fragment);
    }

    public Fragment getFragment(int pageIndex) {
        return pages.get(pageIndex);
    }

    /** Shows the page of the given tab, e.g. a goods page after its goods were chosen. */
    public void switchPage(int pageIndex, boolean smoothScroll) {
        viewPager.setCurrentItem(pageIndex, smoothScroll);
    }

    /**
     * With -1, one confirmation covers all pages as soon as any page has valid items. Otherwise it
     * asks only when the given page has some.
     */
    public void confirmRepriceIfNeeded(int pageIndex, boolean fromOffline) {
        if (pageIndex == -1) {
            for (int i = 1; i < pages.size(); i++) {
                if (hasValidItems(i)) {
                    confirmReprice(-1, fromOffline);
                    return;
                }
            }
        } else if (hasValidItems(pageIndex)) confirmReprice(pageIndex, fromOffline);
    }

    /**
     * Loads a saved Bundle into the screen. ordertype is read from the old orderdata before it is
     * replaced. The card is looked up, the header rebound and the goods pages refreshed from the
     * same Bundle.
     */
    public void restoreOrder(Bundle temp) {
        ordertype = orderdata.getInt("ordertypeid", 1);
        orderdata = temp;
        if (orderdata.getBoolean("edit", false)) {
            title = orderdata.getString("ordertypename") + "编辑";
        } else title = orderdata.getString("ordertypename") + "录入";
        String memcardno = temp.getString("memcardno", "");
        if (!memcardno.isEmpty())
            ((OrderAddFragment) pages.get(0)).queryCardInfo(memcardno);
        ((OrderAddFragment) pages.get(0)).bindArguments(temp);
        // For a document that already has a server id, request 137 fetches its accounts into
        // "accountList". Errors are ignored.
        if (orderdata.getInt("orderid") > 0) {
            ApiFactory.getStrategy(this, ApiFactory.FORCE_NET).load(
                    new DataCallback() {

                        @Override
                        public void handleError(String msg, Exception e) {
                        }

                        @Override
                        public void onListLoaded(
                                List<Map<String, String>> result,
                                String[] header, boolean isDataEmpty) {
                            ParcelableList accounts = new ParcelableList<>(
                                    result);
                            orderdata.putParcelable("accountList", accounts);
                        }
                    }, 137, orderdata.getInt("orderid"));
        }
        for (int i = 1; i < pages.size(); i++) {
            ((OrderAddFragment2) pages.get(i)).refreshWithBundle(temp);
        }
    }

    /**
     * Runs action at once, unless page 1 has rows taken over from another document (positive
     * Bill_ID) and the type is 0 or 1. Then the user must confirm. The confirm strips "List_ID",
     * "Bill_ID" and "源单据编号" from all rows before running action. With no cancel listener,
     * cancelling skips action.
     */
    public void confirmBeforeChange(final Runnable action) {
        boolean needConfirm = hasMatchingItems(1,
                new Function1<Map<String, String>, Boolean>() {

                    @Override
                    public Boolean invoke(Map<String, String> m) {
                        return CommonUtil.toIntOrZero(m.get("ListID")) >= 0
                                && CommonUtil.toIntOrZero(m.get("Bill_ID")) > 0;
                    }

                });
        if (needConfirm && (ordertype == 0 || ordertype == 1)) {
            DialogUtil.showConfirmDialog(this, "往来单位将发生改变，是否清除调单信息并更改?", new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Function1<Map<String, String>, Boolean> filter = new Function1<Map<String, String>, Boolean>() {

                        @Override
                        public Boolean invoke(Map<String, String> map) {
                            return true;
                        }
                    };
                    ((OrderAddFragment2) pages.get(1)).removeFiltered(filter,
                            new String[]{"List_ID", "Bill_ID", "源单据编号"});
                    action.run();
                }

            }, null, false);
        } else action.run();
    }

    /**
     * False for a missing or non-goods page, or an empty list; otherwise true at the first row the
     * filter accepts.
     */
    public boolean hasMatchingItems(int page,
                                    Function1<Map<String, String>, Boolean> filter) {
        if (pages.get(page) == null) return false;
        else if (pages.get(page) instanceof OrderAddFragment2
                && !((OrderAddFragment2) pages.get(page)).getGoodsList()
                .isEmpty()) for (Map<String, String> map : ((OrderAddFragment2) pages
                .get(page)).getGoodsList())
            if (filter.invoke(map)) return true;
        return false;
    }

    /**
     * Submit callback. On failure it shows the message, and if the server returned an id it passes
     * that to the header's status. On success it records the id and number, then chooses what
     * happens next.
     */
    @Override
    public void onResult(boolean success, String message, int orderID,
                         String billno, boolean reprint, String billtime) {
        // Set even on failure, so a later reprint or list filter uses the latest bill number.
        filterText = billno;
        if (!success) {
            if (orderID > 0) {
                DialogUtil.showToast(this, message);
                ((OrderAddFragment) pages.get(0)).setOrderStatus(orderID);
            } else {
                DialogUtil.showToast(this, message);
            }
            return;
        }
        DialogUtil.showToast(this, message);
        // An offline document that was edited and then saved to the server (not locally) is marked
        // in the local database with its new id, number and time.
        boolean createNew = !presenter.isLocalSave();
        if (offlineMode
                && CommonUtil.isTrue(orderdata.getBoolean("edit"))
                && createNew) {
            offlineHelper.submitOrder(String.valueOf(orderID),
                    orderdata.getString("s_ID"), false, billno, billtime);
        }
        // From here on openOrderList shows the list instead of just finishing, and printOrder
        // checks the order under the number the submit returned.
        orderdata.putInt("orderid", orderID);
        orderdata.putString("orderno", billno);
        // Order-code types never print here. Permission "订单查询" opens the order list, and without
        // it the screen closes.
        if (BillUtils.isOrderCode(ordertype)) {
            new PermissionLoader(this, "ordergoods")
                    .setCallback(new PermissionLoader.PermissionCallback() {

                        @Override
                        public void onLoaded(Map<String, Boolean> permissions) {
                            if (permissions.get("订单查询")) {
                                openOrderList();
                            } else {
                                DialogUtil.showToast(BaseOrderAdd.this, "您尚未被授权执行该功能！");
                                finish();
                            }
                        }

                    });

        } else if (presenter.canPrint()) {
            // Printing after a save takes two requests. Request 57 loads the print header into
            // orderdata. Request 11 loads the partner's balances, using "settleid" or, if that is
            // 0 or less, "partnerid". Either failure sends the user to the list.
            ApiFactory.getStrategy(this, ApiFactory.FORCE_NET).load(
                    new DataCallback() {

                        @Override
                        public void handleError(String msg, Exception e) {
                            DialogUtil.showToast(BaseOrderAdd.this, "获取打印信息失败,请在单据详情里打印");
                            openOrderList();
                        }

                        @Override
                        public void onListLoaded(
                                List<Map<String, String>> result,
                                String[] header, boolean isDataEmpty) {
                            // An empty print header means nothing to print, so only the list is
                            // opened.
                            if (!isDataEmpty) {
                                Map<String, String> map = result.get(0);
                                for (Map.Entry<String, String> entry : map
                                        .entrySet()) {
                                    orderdata.putString(entry.getKey(),
                                            entry.getValue());
                                }
                                Bundle temp = ((OrderAddFragment) pages
                                        .get(0)).getSavedState();
                                int partnerid = CommonUtil.toIntOrZero(temp.get("settleid"));
                                if (partnerid <= 0)
                                    partnerid = CommonUtil.toIntOrZero(temp
                                            .get("partnerid"));
                                httpTask.load(new DataCallback() {

                                    @Override
                                    public void handleError(String msg, Exception e) {
                                        DialogUtil.showToast(BaseOrderAdd.this,
                                                "获取累计应收付信息失败,请在单据详情里打印");
                                        openOrderList();
                                    }

                                    @Override
                                    public void onListLoaded(
                                            List<Map<String, String>> result,
                                            String[] header, boolean isDataEmpty) {
                                        if (!isDataEmpty) {
                                            Bundle temp = ((OrderAddFragment) pages
                                                    .get(0)).getSavedState();
                                            Map<String, String> map = result.get(0);
                                            // The balances go into a fresh header snapshot, not
                                            // into orderdata. Example: 应收余额 800 and 应付余额 300 give
                                            // 累计应收 500 and 累计应付 -300.
                                            BigDecimal receivableBalance = CommonUtil.toBigDecimal((Object) map
                                                    .get("应收余额"))
                                                    .subtract(
                                                            CommonUtil.toBigDecimal((Object) map
                                                                    .get("应付余额")));
                                            temp.putString("累计应收",
                                                    CommonUtil.formatDecimal(receivableBalance));
                                            BigDecimal payableBalance = CommonUtil.toBigDecimal((Object) map
                                                    .get("应付余额"))
                                                    .subtract(
                                                            CommonUtil.toBigDecimal((Object) map
                                                                    .get("应收余额")));
                                            temp.putString("累计应付",
                                                    CommonUtil.formatDecimal(payableBalance));
                                            // The submit's reprint flag picks code 66 over 65;
                                            // both print as posted.
                                            printOrder(reprint ? 66 : 65, true);
                                        } else {
                                            // Without balance data, only types 7 and 102 still
                                            // print; every other type opens the list.
                                            if (ordertype != 7
                                                    && ordertype != 102)
                                                openOrderList();
                                            else printOrder(reprint ? 66 : 65,
                                                    true);
                                        }
                                    }

                                }, 11, partnerid,
                                                BaseApplication.getEffectiveUserId());
                            } else {
                                openOrderList();
                            }
                        }
                    },
                                             57,
                                             ordertype,
                                             1,
                                             orderID,
                                             BaseApplication.getEffectiveUserId());
        } else openOrderList();
    }
}
