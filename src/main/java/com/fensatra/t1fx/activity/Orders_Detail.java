/*
 * Shows one bill in a tab pager built from the launching intent's extras, and routes the toolbar
 * buttons to print, copy, edit and delete. The extras Bundle held in orderArgs is the shared
 * state. onCreate derives billState into it, createFragment hands it to each tab, and loadAccounts
 * merges fetched data and account lists into it and sets dataLoaded. The print, copy and edit
 * paths refuse to run until dataLoaded is set. Those paths load permission flags through
 * PermissionLoader before acting. Deletion uses the flags cached in onCreate, posts a
 * delete-flagged bill, and its JSON reply is handled in onJsonLoaded. Printing goes through the
 * shared PrintThread, opens the Bluetooth screen on I/O errors, and reprints when that screen
 * returns OK.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fensatra.t1fx.R;

import app.data.DataCallback;
import app.callback.MessageListener;
import app.order.OrderData;
import app.order2.OrderDetailFragment;
import app.order2.OrderGoodsFragment;
import app.order2.VendorDetailFragment;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableList;
import app.util.PermissionLoader;
import app.util.PrintThread;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Orders_Detail extends TabPagerActivity {

    /**
     * Extras of the bill, written in place throughout: billState, auditstat, orderTypeId, DraftID,
     * the accumulated receivable and payable, and the account lists are all put into this same
     * instance.
     */
    private Bundle orderArgs;
    /**
     * Read from the "type" extra; it picks the tab titles and billState, the list split for type
     * 14, the extra cost check for type 5, and the collection-record rules for 1002.
     */
    private int orderType;
    /**
     * Taken from 单据ID and used as the key when loadAccounts requests the account list.
     */
    private int orderId;
    /**
     * Assigned only when tab 0 is created; printing, copying and cancelBill read its items, so
     * they rely on that tab already existing.
     */
    private OrderGoodsFragment goodsListFragment;
    /**
     * Filled by the callback registered in onCreate; onDelClick treats a null value as no
     * permission.
     */
    private Map<String, Boolean> orderTypePermissions;
    /**
     * Set only inside the loadAccounts list callback; until then print, copy and edit show a
     * "reopen" toast and stop.
     */
    private boolean dataLoaded;
    /**
     * Sent to the printer as isShownPrice; set from 查看金额权限, and for type 5 also requires 查看成本权限.
     */
    private boolean showAmount;
    /**
     * Shared printer singleton; its status listener is replaced on every print and cleared in
     * onDestroy so it stops pointing at this activity.
     */
    private PrintThread requestService = PrintThread.getInstance();

    /**
     * 打印单据
     */
    private void updateCursorWidth() {
        // Prints the bill with its goods rows, but only once loadAccounts has delivered its data.
        if (!dataLoaded) {
            DialogUtil.showToast(this, "请退出重进获取单据信息");
            return;
        }
        // Print-only keys go into a copy so orderArgs is not changed; the same copy is cached for
        // a reprint after reconnecting.
        final Bundle bundle = new Bundle(orderArgs);
        final OrderData orderData = OrderData.create(bundle);

        // Any status message is toasted and ends the loading state; an IOException is treated as a
        // lost printer connection and opens BluetoothMain, whose OK result triggers
        // onActivityResult to print again.
        requestService.setStatusListener(new MessageListener() {
            @Override
            public void onMessage(String message, Exception e) {
                DialogUtil.showToast(Orders_Detail.this, message);
                // dismissLoading is posted through runOnUiThread so it runs on the main thread
                // whichever thread calls onMessage.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
                if (e instanceof IOException) { //重新连接
                    Intent intent = new Intent(Orders_Detail.this, BluetoothMain.class);
                    BillUtils.cachedBundle = bundle;
                    startActivityForResult(intent, 0);
                }
            }
        });

        // The printer reads the type under "ordertypeid", copied here from "type" with 0 as the
        // fallback.
        bundle.putInt("ordertypeid", bundle.getInt("type", 0));
        bundle.putBoolean("isShownPrice", showAmount);
        // Type 14 is printed as two lists split at the first row whose 显示类型 is 入库商品. For rows
        // [out, out, in, in] index stops at 2, giving list1 = the first two and list2 = the last
        // two. With no such row index equals size, so list1 holds every row and list2 is empty.
        if (orderType == 14) {
            //以第一个入库商品为界拆分商品列表
            List<Map<String, String>> list = new ArrayList<>();
            int index = 0;
            for (Map<String, String> item : goodsListFragment.getItems()) {
                if ("入库商品".equals(item.get("显示类型"))) {
                    break;
                }
                ++index;
            }
            // subList returns a view, so its rows are copied into a new ArrayList before being
            // handed to OrderData.
            list.addAll(goodsListFragment.getItems().subList(0, index));
            orderData.setList1(list);

            List<Map<String, String>> list1 = new ArrayList<>();
            list1.addAll(goodsListFragment.getItems().subList(index, goodsListFragment.getItems().size()));
            orderData.setList2(list1);
        } else {
            orderData.setList1(goodsListFragment.getItems());
        }
        // Same handling as the status listener, except that no Bluetooth screen is started once
        // the activity is finishing.
        requestService.printOrder(this, orderData, bundle.getBoolean("offline", false), 1, 0, new MessageListener() {
            @Override
            public void onMessage(String message, Exception e) {
                DialogUtil.showToast(Orders_Detail.this, message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
                if (e instanceof IOException && !isFinishing()) {
                    Intent intent = new Intent(Orders_Detail.this, BluetoothMain.class);
                    BillUtils.cachedBundle = bundle;
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    /**
     * Builds and posts a delete request for this bill. It sets store id -1, negates s_ID, attaches
     * the receive/pay account, sets the delete flag and adds the current goods rows.
     */
    private void cancelBill() {
        OrderData orderData = OrderData.create(orderArgs);

        orderData.setStoreid(-1);
        // s_ID is sent negated, for example "125" becomes -125.
        orderData.getBundle().putInt("s_ID", -CommonUtil.toIntOrZero(orderArgs.getString("s_ID")));

        // A one-row account list that carries only the bill's 收/付款账户ID under 账户ID.
        ArrayList<Map<String, String>> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("账户ID", orderArgs.getString("收/付款账户ID"));
        list.add(map);

        // The numeric type code is looked up from the bill type name through
        // BillUtils.getOrderTypeCodes.
        orderData.setOrdertypeid(CommonUtil.toIntOrZero(BillUtils.getOrderTypeCodes().get(orderArgs.getString("单据类型"))));
        orderData.setAccountList(list);
        orderData.setDelete(true);
        orderData.setList1(goodsListFragment.getItems());
        // A new random UUID is generated on every call.
        orderData.setUUID(UUID.randomUUID().toString());

        // The URL is the base URL followed by Bill2.api?UID=<uid>X<ptCode>/<ztName>.
        String url = String.format("%s/Bill2.api?UID=%sX%s/%s", BaseApplication.getBaseUrl(), BaseApplication.getUid(), BaseApplication.getPtCode(), BaseApplication.getZtName());
        // This activity is passed as the receiver; onJsonLoaded treats a Result containing 成功 as a
        // successful delete and closes the screen.
        httpTask.post(this, url, orderData.getBundle());
    }

    /**
     * 复制或修改订单
     *
     * @param edit true为修改, false为复制
     */
    private void copyOrEditOrder(final boolean edit) {
        // Copy and edit both need the data merged by loadAccounts.
        if (!dataLoaded) {
            DialogUtil.showToast(this, "请退出重进获取单据信息");
            return;
        }
        showLoading(false);

        // The BaseOrderAdd bundle is built on the io scheduler and consumed on the main thread;
        // the map step works on a new Bundle built from orderArgs, so the detail view's own extras
        // are left as they are.
        io.reactivex.Observable.just(orderArgs)
                .map(new io.reactivex.functions.Function<Bundle, Bundle>() {
                    @Override
                    public Bundle apply(Bundle bundle) {
                        Bundle newBundle = new Bundle(bundle);
                        // For payment types, rows marked 核销明细 are kept out of the copied goods
                        // list.
                        boolean paymentType = BillUtils.isPaymentType(orderType);

                        //复制商品
                        List<Map<String, String>> list = goodsListFragment.getItems();
                        List<Map<String, String>> newList = new ArrayList<>(list.size());

                        // A copy drops the ids, statuses, UUID and points fields so the new form
                        // starts as a new bill; 审核人ID is set to -1 rather than removed.
                        if (!edit) {
                            //删除独立订单表头字段
                            newBundle.remove("单据ID");
                            newBundle.remove("s_ID");
                            newBundle.remove("单据状态");
                            newBundle.remove("审核状态");
                            newBundle.putInt("审核人ID", -1);
                            newBundle.remove("UUID");

                            newBundle.remove("可用积分");
                            newBundle.remove("平台编号");
                            newBundle.remove("s_checkEdit");

                        } else {
                            // Editing keeps the header ids and also passes 单据ID as "orderid".
                            newBundle.putInt("orderid", CommonUtil.toIntOrZero(newBundle.get("单据ID")));
                        }
                        //统计本次核销总金额
                        BigDecimal totalVer = BigDecimal.ZERO;
                        for (Map<String, String> item : list) {
                            // Each row is copied into a new HashMap so removing keys does not
                            // alter the goods fragment's rows.
                            Map<String, String> newItem = new HashMap<>(item);
                            if (!edit) {
                                newItem.remove("ListID");
                                newItem.remove("g_ID");
                                //存在序列号时去除序列号并重算该行
                                if (!BillUtils.isEmptyValue((Object) newItem.get("序列号"))) {
                                    if (CommonUtil.toIntOrZero((Object) newItem.get("序列号管理ID")) == 2) {
                                        newItem.put("数量", "0");
                                    }
                                    newItem.remove("序列号");
                                    BillUtils.recalcLine(newItem, null);
                                }
                                newItem.remove("List_ID");
                                newItem.remove("Bill_ID");
                            }
                            // containsValue checks every column, so any row with the value 核销明细 in
                            // any field counts as a write-off row here.
                            if (paymentType && newItem.containsValue("核销明细")) {
                                if (edit) {
                                    totalVer = totalVer.add(CommonUtil.toBigDecimal((Object) newItem.get("本次结算金额")));
                                }
                            } else {
                                newList.add(newItem);
                            }
                        }

                        newBundle.putBoolean("edit", edit);
                        // toPlainString keeps the total in plain digits with no exponent form.
                        newBundle.putString("totalVer", totalVer.toPlainString());
                        // Storage-location flags for the in and out sides come from 货位管理1 and
                        // 货位管理2.
                        newBundle.putBoolean("in_hw", CommonUtil.isTrue(newBundle.getString("货位管理1")));
                        newBundle.putBoolean("out_hw", CommonUtil.isTrue(newBundle.getString("货位管理2")));
                        newBundle.putParcelable("orders", new ParcelableList<>(newList));
                        return newBundle;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Bundle>() {
                    @Override
                    public void accept(final Bundle bundle) {
                        showLoadingDialog(false);

                        final Intent intent = new Intent();
                        intent.setClass(Orders_Detail.this, BaseOrderAdd.class);

                        // The result reaches BaseOrderAdd through the static cachedBundle, not as
                        // intent extras; onDestroy clears it.
                        BillUtils.cachedBundle = bundle;
                        // When the goods include write-offs, editing only shows the forbidden_edit
                        // message with no listener, so nothing opens; copying asks for
                        // confirmation first.
                        if (goodsListFragment.isWriteOff()) {
                            DialogUtil.showConfirm(Orders_Detail.this,
                                    edit ? getString(R.string.forbidden_edit) : getString(R.string.confirm_copy),
                                    edit ? null : new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            startActivity(intent);
                                        }
                                    }
                            );
                        } else {
                            startActivity(intent);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // Any exception from the map step ends the loading state and is shown as a
                        // toast.
                        showLoadingDialog(false);
                        DialogUtil.showToast(Orders_Detail.this, e.getMessage());
                    }
                })
        ;
    }

    /**
     * 判断单据是否可以编辑(流程控制)
     */
    private boolean checkEditPermission(Map<String, Boolean> permissionMap) {
        // Stays false unless a branch grants it. When 审核状态 or 单据状态 is null, the method returns
        // false without a toast.
        boolean allow = false;
        if (orderType == 1002) { //采集记录
            // A collection record can be edited only while 采集记录状态 contains 未引用; a missing status
            // defaults to "" and fails.
            allow = orderArgs.getString("采集记录状态", "").contains("未引用");
            if (!allow) {
                DialogUtil.showToast(this, "此单据状态已被引用不允许编辑");
            }
        } else if (orderArgs.getString("审核状态") != null && orderArgs.getString("单据状态") != null) {
            String checkSts = String.valueOf(orderArgs.getString("审核状态"));
            String billSts = String.valueOf(orderArgs.getString("单据状态"));

            // Audited, finished, in-audit or rejected bills are refused no matter what permissions
            // the user has.
            if (checkSts.contains("已审") || checkSts.contains("完成") ||
                    checkSts.contains("审核中") || checkSts.contains("不通过")) {
                //已审核、审核中或不通过的单据不允许编辑
                DialogUtil.showToast(this, "此单据状态不允许编辑");
            } else {
                // Either route is enough: a draft with 草稿单据修改, or a posted but unaudited bill with
                // 审核中心单据修改.
                boolean ret1 = false;
                if (billSts.contains("草稿") && permissionMap.get("草稿单据修改")) {
                    ret1 = true;
                }
                boolean ret2 = false;
                if (billSts.contains("已过账") && checkSts.contains("未审核") && permissionMap.get("审核中心单据修改")) {
                    ret2 = true;
                }
                if (ret1 || ret2) {
                    allow = true;
                } else {
                    DialogUtil.showToast(this, "无权限执行该动作");
                }
            }
        }
        return allow;
    }

    /**
     * 蓝牙连接页面返回后重新打印
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is accepted; an OK result from the Bluetooth screen reprints using the
        // current orderArgs.
        if (resultCode == RESULT_OK) {
            updateCursorWidth();
        } else if (resultCode == RESULT_CANCELED) {
            DialogUtil.showToast(this, R.string.bluetoothopenmsg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action button shows only when the "complete" extra is explicitly false; if the extra
        // is absent it defaults to true and the button stays hidden.
        actionVisible = !getIntent().getBooleanExtra("complete", true);
        actionIcon = R.drawable.order_editbtn;
        title = getIntent().getStringExtra("title");
        showExtraButtons = true;
        // The main action is copy; onActionClick runs copyOrEditOrder(false).
        actionText = "复制";

        orderArgs = getIntent().getExtras();
        orderType = orderArgs.getInt("type");

        orderId = CommonUtil.toIntOrZero(orderArgs.get("单据ID"));

        // Offline bills and collection records share one tab set; otherwise payment types and
        // other bills get their own titles.
        if (orderArgs.getBoolean("offline", false) || orderType == 1002) { //如果是离线单据或者采集记录
            tabTitles = getResources().getStringArray(R.array.purchasecs_tabs);
        } else {
            if (BillUtils.isPaymentType(orderType)) {
                tabTitles = getResources().getStringArray(R.array.ql_tabs);
            } else {
                tabTitles = getResources().getStringArray(R.array.orders_tabs);
            }
        }

        // Types 5 and 6 set "billState" to 2 and skip the status mapping. Type 1002 gets -1.
        // Otherwise draft maps to 0, posted to 1 and anything else to 3.
        if (orderType == 5 || orderType == 6) {
            orderArgs.putInt("billState", 2);
        } else if (orderType == 1002) { //针对采集记录
            orderArgs.putInt("billState", -1);
        } else {
            switch (orderArgs.getString("单据状态", "")) {
                case "草稿": {
                    orderArgs.putInt("billState", 0);
                    break;
                }
                case "已过账": {
                    orderArgs.putInt("billState", 1);
                    break;
                }
                default: {
                    orderArgs.putInt("billState", 3);
                }
            }
        }

        // Amount visibility for printing is resolved from the ordergoods permission set.
        PermissionLoader loader = new PermissionLoader(this, "ordergoods");
        loader.setCallback(new PermissionLoader.PermissionCallback() {
                               @Override
                               public void onLoaded(Map<String, Boolean> permissionMap) {
                                   showAmount = permissionMap.get("查看金额权限");
                                   if (orderType == 5) {
                                       showAmount = showAmount && permissionMap.get("查看成本权限");
                                   }
                               }
                           }
        );

        // Offline bills use strategy 2; all others are forced to the network.
        if (orderArgs.getBoolean("offline", false)) {
            httpTask = ApiFactory.getStrategy(this, 2);
        } else {
            httpTask = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);
        }

        // Collection records get no copy button.
        actionVisible2 = orderType != 1002; //采集记录不允许复制

        // These per-type flags are cached for onDelClick, which reads them without reloading.
        PermissionLoader permissionLoader = new PermissionLoader(this, "order_type_conf");
        permissionLoader.setOrderType(orderType);
        permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissionMap) {
                orderTypePermissions = permissionMap;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static cached bundle and detaches the status listener so the singleton no
        // longer refers to this activity.
        BillUtils.cachedBundle = null;
        requestService.setStatusListener(null);
    }

    @Override
    public void onTabSelected(int position) {
        super.onTabSelected(position);
        // The goods tab is refreshed each time it is selected again.
        if (position == 0 && goodsListFragment != null) {
            goodsListFragment.refresh();
        }
    }

    @Override
    public android.support.v4.app.Fragment createFragment(int position) {
        android.support.v4.app.Fragment fragment;
        if (position == 0) {
            goodsListFragment = OrderGoodsFragment.newInstance(orderArgs);
            fragment = goodsListFragment;
        } else if (position == 1) {
            fragment = OrderDetailFragment.newInstance(orderArgs);
            // The detail tab also receives orderArgs directly through setArguments.
            fragment.setArguments(orderArgs);
        } else {
            // The vendor tab reads the audit status, the type id and the draft id, which are
            // written into orderArgs just before it is created.
            orderArgs.putString("auditstat", orderArgs.getString("审核状态"));
            orderArgs.putInt("orderTypeId", orderType);

            orderArgs.putInt("DraftID", CommonUtil.toIntOrZero(orderArgs.getString("单据ID")));
            fragment = VendorDetailFragment.newInstance(orderArgs);
        }
        return fragment;
    }

    @Override
    public void onExtraButtonClick() {
        super.onExtraButtonClick();

        //检验权限
        PermissionLoader permissionLoader = new PermissionLoader(this, "order_type_conf");
        permissionLoader.setOrderType(orderType);
        permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissionMap) {
                if (!dataLoaded) {
                    DialogUtil.showToast(Orders_Detail.this, "请退出重进获取单据信息");
                    return;

                }
                String checkSts = String.valueOf(orderArgs.getString("审核状态"));
                String billSts = String.valueOf(orderArgs.getString("单据状态"));

                boolean hasPermission = false;
                // Posted and finished bills, and referenced collection records, need 打印过账单据; every
                // other bill needs 打印未过账单据.
                if (checkSts.contains("完成") && billSts.contains("已过账")) {
                    hasPermission = permissionMap.get("打印过账单据");
                } else if (orderArgs.getString("采集记录状态", "").equals("已引用")) {
                    hasPermission = permissionMap.get("打印过账单据");
                } else {
                    hasPermission = permissionMap.get("打印未过账单据");
                }

                if (hasPermission) {
                    // 类型0/1的非草稿单据需重新获取累计应收付
                    if ((orderType == 1 || orderType == 0) && !billSts.contains("草稿")) {
                        int veriType = CommonUtil.toIntOrZero(orderArgs.get("结算单位ID"));
                        veriType = veriType > 0 ? veriType : CommonUtil.toIntOrZero(orderArgs.get("往来单位ID"));
                        httpTask.load(new DataCallback() {

                            @Override
                            public void handleError(String message, Exception e) {
                                DialogUtil.showToast(Orders_Detail.this, "获取累计应收付信息失败!");
                            }

                            @Override
                            public void onListLoaded(List<Map<String, String>> list, String[] columnNames, boolean hasnext) {
                                // Only the first row is read. 累计应收 = 应收余额 − 应付余额 and 累计应付 is the
                                // reverse, so 500 and 120 give 380 and -380. Printing starts only
                                // after both are stored.
                                if (!hasnext) {
                                    Map<String, String> map = list.get(0);
                                    orderArgs.putString("累计应收", CommonUtil.formatDecimal(
                                            CommonUtil.toBigDecimal((Object) map.get("应收余额"))
                                                    .subtract(CommonUtil.toBigDecimal((Object) map.get("应付余额")))));
                                    orderArgs.putString("累计应付", CommonUtil.formatDecimal(
                                            CommonUtil.toBigDecimal((Object) map.get("应付余额"))
                                                    .subtract(CommonUtil.toBigDecimal((Object) map.get("应收余额")))));
                                    updateCursorWidth();
                                } else {
                                    DialogUtil.showToast(Orders_Detail.this, "获取累计应收付信息失败!");
                                }
                            }
                        }, 11, veriType, BaseApplication.getEffectiveUserId());
                    } else {
                        // Other bills print 此前应收/付 as 累计应收 and write no 累计应付.
                        orderArgs.putString("累计应收", CommonUtil.formatDecimal(
                                CommonUtil.toBigDecimal(orderArgs.get("此前应收/付"))));
                        updateCursorWidth();
                    }

                } else {
                    DialogUtil.showToast(Orders_Detail.this, "未被授权执行该动作功能");
                }
            }
        });

    }

    @Override
    public void onDelClick() {
        super.onDelClick();

        DialogUtil.showConfirmDialog(this, "是否删除单据?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checks run in order: a posted, voided bill of a non-order type needs
                // 审核中心单据删除; a collection record is deleted directly; any other non-draft is
                // refused; a draft needs 草稿单据删除.
                String checkSts = String.valueOf(orderArgs.getString("审核状态"));
                String billSts = String.valueOf(orderArgs.getString("单据状态"));

                if ((!BillUtils.isOrderCode(orderType) &&
                        billSts.contains("已过账")) && checkSts.contains("作废") ) {
                    // If the onCreate permission load has not finished, orderTypePermissions is
                    // null and deletion is refused.
                    if (orderTypePermissions != null && orderTypePermissions.get("审核中心单据删除")) { //已过账的作废单据需审核中心删除权限
                        cancelBill();
                    } else {
                        DialogUtil.showToast(Orders_Detail.this, "未被授权执行该动作功能");
                    }

                } else if (orderType == 1002) { //采集记录单据允许直接删除
                    cancelBill();

                } else if (!billSts.contains("草稿")) {
                    DialogUtil.showToast(Orders_Detail.this, "非草稿单据不能删除");
                } else if (orderTypePermissions != null && orderTypePermissions.get("草稿单据删除")) {
                    cancelBill();
                } else {
                    DialogUtil.showToast(Orders_Detail.this, "未被授权执行该动作功能");
                }
            }
        }, null);

    }

    @Override
    public void onActionClick() {
        super.onActionClick();
        //检验权限
        PermissionLoader permissionLoader = new PermissionLoader(this, "order_type_conf");
        permissionLoader.setOrderType(orderType);
        permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissionMap) {
                // Copying needs both the copy right and the entry right.
                if (permissionMap.get("单据复制") && permissionMap.get("录入")) { //单据复制权
                    // 复制单据
                    copyOrEditOrder(false);
                } else {
                    DialogUtil.showToast(Orders_Detail.this, "未被授权执行该动作功能");
                }
            }
        });
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // 修改单据
        PermissionLoader permissionLoader = new PermissionLoader(this, "order_type_conf");
        permissionLoader.setOrderType(orderType);
        permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissionMap) {
                // Editing follows the same data guard as printing. checkEditPermission shows its
                // own refusal toasts, so nothing more is shown here.
                if (!dataLoaded) {
                    DialogUtil.showToast(Orders_Detail.this, "请退出重进获取单据信息");
                    return;

                }
                if (checkEditPermission(permissionMap)) {
                    copyOrEditOrder(true);
                }
            }
        });

    }


    /**
     * 获取收/付账户列表
     */
    public void loadAccounts(Bundle bundle) {
        // Adds type id and type name to the given bundle, then merges all of it into orderArgs,
        // overwriting keys with the same name.
        bundle.putInt("ordertypeid", bundle.getInt("type", 0));
        bundle.putString("ordertypename", bundle.getString("单据类型"));

        orderArgs.putAll(bundle);

        //获取账户列表
        httpTask.load(new DataCallback() {
            @Override
            public void handleError(String exceptionMsg, Exception exception) {
                DialogUtil.showToast(Orders_Detail.this, exceptionMsg);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> list,
                                     String[] columnNames, boolean hasnext) {
                // The flag is set before the hasnext check, so print, copy and edit become
                // available even when the account lists are not stored.
                dataLoaded = true;

                if (!hasnext) {
                    // Each account row also gets its name, amount and id under the Chinese keys;
                    // the original keys are kept.
                    for (Map<String, String> map : list) {
                        map.put("账户名称", map.get("Act_Name"));
                        map.put("支付金额", map.get("PayMoney"));
                        map.put("账户ID", map.get("Act_ID"));
                    }
                    ParcelableList<Map<String, String>> accounts = new ParcelableList<>(list);
                    orderArgs.putParcelable("accountList", accounts);
                    // The backup wraps a separate ArrayList of the same map objects, so reordering
                    // one list leaves the other alone, but edits to a row show in both.
                    orderArgs.putParcelable("backUpAccount", new ParcelableList<>(new ArrayList<>(list)));
                }
            }
        }, 137, orderId);
    }

    @Override
    public void handleError(String exceptionMsg, Exception exception) {
        super.handleError(exceptionMsg, exception);
        // Network errors from httpTask calls that report to the activity are shown as a toast.
        DialogUtil.showToast(Orders_Detail.this, exceptionMsg);
    }

    @Override
    public void onJsonLoaded(JSONObject jsonObject) {
        try {
            // A Result containing 成功 means the delete went through: setResult(-1) is RESULT_OK for
            // the caller, and then the screen closes.
            if (jsonObject.has("Result")) { //操作结果
                if (jsonObject.getString("Result").contains("成功")) {
                    DialogUtil.showToast(Orders_Detail.this, "删除成功！");
                    setResult(-1, new Intent());
                    finish();
                } else {
                    DialogUtil.showToast(Orders_Detail.this, jsonObject.getString("Result"));
                }
            } else if (jsonObject.has("错误")) {

                // Server-side errors come back under 错误 and are shown as they are.
                DialogUtil.showToast(Orders_Detail.this, jsonObject.getString("错误"));
            } else {
                DialogUtil.showToast(Orders_Detail.this, "发生未知错误");
            }
        } catch (JSONException e) {
            // A reply that cannot be read as expected JSON is logged and reported as a parse
            // failure.
            e.printStackTrace();
            DialogUtil.showToast(this, "解析提交结果失败");
        }

    }
}
