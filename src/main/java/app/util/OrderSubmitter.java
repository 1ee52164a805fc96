/*
 * Runs the submission of an order bill. restoreState copies the order bundle and its line lists,
 * then either submits at once or shows a dialog of submit methods; the chosen row sets submitMode
 * and the data client. Saving a draft file and taking one out are handled on the spot. Every other
 * method goes through canSubmit, loadMember, requestBillNo and proceedSubmit, then optionally
 * queryPoints and validateOrder, and ends in postOrder, which checks serial numbers before posting
 * the bundle. The server reply reaches onJsonLoaded, which reports the result or branches into a
 * low-price confirmation, a cost-price prompt or a serial recheck, each of which may post again.
 * Results are reported through notifyResult, which resets ready, calls the ResultCallback and
 * dismisses the loading view of the host, which is cast to BaseScanActivity.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.data.DataCallback;
import app.data.DataLoader;
import app.data.JsonCallback;

import app.order.OrderData;
import app.report.ScrollTableAdapter;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.BaseScanActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单据提交管理：弹出提交方式选择，处理保存本地、暂存本地、提取暂存、过账及服务器返回结果
 */
public class OrderSubmitter implements JsonCallback {
    private static final int METHOD_LOCAL_SAVE = 5; // 暂存本地
    private static final int METHOD_TAKE_OUT = 6;   // 提取暂存
    private final boolean noRetry = false;
    private final Context context;
    /**
     * Index of the checked dialog row, or -1 before any pick. It is kept across restoreState calls
     * and passed back as the dialog's initial choice, so a later dialog opens with the same row
     * already checked.
     */
    private int selectedOption = -1;
    private ResultCallback resultListener;
    private List<Map<String, String>> goodsList;
    private List<Map<String, String>> serviceList;
    private DataLoader apiClient;

    /**
     * Method chosen in the dialog. 1 and 2 save locally (1 when the app is in offline mode), 3 and
     * 4 go to the server (3 in offline mode), and METHOD_LOCAL_SAVE and METHOD_TAKE_OUT handle the
     * draft file. isLocalSave, isServerSave and the submitMode <= 2 tests rely on this numbering.
     */
    private int submitMode = -1;
    /**
     * True when the bundle marks the bill as offline or direct submit is on. Together with
     * isServerSave it decides whether removeDeletedItems strips the bill, and postOrder uses it to
     * set ordersource to 2.
     */
    private boolean offline = false;
    /**
     * Filled asynchronously by the permission load started in the constructor. onJsonLoaded reads
     * it when the server asks for a cost price (code -302).
     */
    private boolean canViewCost = false;
    /**
     * A copy of the caller's bundle made in restoreState. postOrder adds flags to it and posts it,
     * and the points and low-price steps add fields to it before posting again.
     */
    private Bundle orderBundle;
    /**
     * Recreated only when the order type changes. Its loaded settings are what canSubmit reads as
     * permissions.
     */
    private LowPriceChecker priceChecker;
    private int orderTypeId = -1;
    private OrderData orderData;
    private String orderNo = "";
    /**
     * Set through setDirectSubmit before restoreState. It skips the choice dialog, and
     * restoreState folds it into offline.
     */
    private boolean directSubmit = false;
    /**
     * draftRestored is set after 提取暂存 loads a draft. It lifts the draft rule in canSubmit, and it
     * makes the next successful submit delete the draft file. printMode is true only while the
     * chosen row is 过账打印.
     */
    private boolean draftRestored = false, printMode = false;
    /**
     * False from the confirm click (or a direct submit) until notifyResult, applyCostByItem, or
     * cancelling the dialog sets it back; callers poll it through isReady. Being volatile, a write
     * in one thread is seen by reads in others.
     */
    private volatile boolean ready = true;
    /**
     * Overwritten in canSubmit with the price checker's settings, which carry the 过账 flag.
     */
    private Map<String, Boolean> permissions;

    /**
     * 提交结果回调接口，通知调用方提交结果
     */
    public interface ResultCallback {
        /**
         * @param success  是否提交成功
         * @param message  服务器返回的消息
         * @param billId   单据ID
         * @param billSn   单据号
         * @param isAudit  单据是否已审核
         * @param otherMsg 其他信息
         */
        void onResult(boolean success, 
                      String message,
                      int billId,
                      String billSn,
                      boolean isAudit,
                      String otherMsg);
    }

    /**
     * @param context 环境
     */
    public OrderSubmitter(Context context) {
        this.context = context;
        // Picks a client before any method is chosen: strategy 2 in offline mode, 3 otherwise.
        initService();
        // The cost-view flag arrives later through this callback. Until it fires, canViewCost
        // stays false, so a -302 reply in that window is handled as if the permission were
        // missing.
        new PermissionLoader(context, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                canViewCost = map.get("查看成本权限").booleanValue();
            }
        });
    }
     
    /**
     * Makes sure the bill has a number before submitting. Local modes, and bills that already have
     * a number and are not flagged for renumbering, skip the request. Otherwise request 96 is sent
     * with the order type, bill date and user.
     */
    private void requestBillNo() {
        // && binds tighter than ||, so this reads: local mode, OR (no renumber flag AND a number
        // already present).
        if (submitMode <= 2 || !orderData.getReGetNo2() && !BillUtils.isEmptyValue(orderData.getOrderno2()))
            proceedSubmit();
        else {
            List<Object> params=new ArrayList<>();
            params.add(96);
            params.add(orderTypeId);
            params.add(orderData.getOrderdate2());
            params.add(BaseApplication.getEffectiveUserId());
            // Always a network client, whatever apiClient currently is, so numbering asks the
            // server even when the current strategy is local.
            ApiFactory.getStrategy(context,ApiFactory.FORCE_NET)
                    .load(new DataCallback() {
                @Override
                public void handleError(String msg, Exception ex) {
                    notifyResult(false,"网络连接失败,提取编号未能成功",-1,null,false,"");
                }

                @Override
                public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isBinary) {
                    // Only the first row's 单据编号 is read. A binary reply is treated like an empty
                    // number: an existing number is kept and submission goes on, and with no
                    // number at all the submission fails.
                    if (isBinary||BillUtils.isEmptyValue(result.get(0).get("单据编号"))) {
                        if (BillUtils.isEmptyValue(orderData.getOrderno2()))
                            notifyResult(false,"提取编号未能成功",-1,null,false,"");
                        else
                            proceedSubmit();
                    } else {
                        // The fetched number replaces the current one on orderData before the
                        // chain continues.
                        orderData.setOrderno(result.get(0).get("单据编号"));
                        proceedSubmit();
                    }
                }
            },params);
        }
    }

    /**
     * Order-code types, local modes and a null context post straight away. Other bills first go
     * through the member points step.
     */
    private void proceedSubmit() {
        if (BillUtils.isOrderCode(orderTypeId) || submitMode <= 2 || context==null)
            postOrder();
        else queryPoints();
    }

    /**
     * 提交单据到服务器
     */
    private void postOrder() {
        // Built first, but run only after runAfterCheck has finished the serial-number check.
        Runnable task = new Runnable() {
            @Override
            public void run() { 
                // ordersource is 2 for direct or offline submits and 1 for the normal dialog path.
                // saveLocal and offmode tell the client whether the bill is stored locally or sent
                // in offline mode.
                orderBundle.putInt("ordersource", directSubmit||offline?2:1);
                orderBundle.putBoolean("saveLocal",isLocalSave());
                orderBundle.putBoolean("offmode",offline||BaseApplication.isOfflineMode());
                // The UID parameter joins the uid and the account-set code with X, then a slash
                // and the account-set name. For example uid 7, code P and name Z give UID=7XP/Z.
                String url = String.format("%s/Bill2.api?UID=%sX%s/%s",
                        BaseApplication.getBaseUrl(),BaseApplication.getUid(),
                        BaseApplication.getPtCode(), BaseApplication.getZtName());
                // This object is the JsonCallback, so the reply lands in onJsonLoaded and a
                // failure in handleError.
                apiClient.post(OrderSubmitter.this,url,orderBundle);
            }
        };
        // lists = 1 starts the check with the goods list. forced = false lets type 14 skip the
        // check.
        runAfterCheck(new Runnable() {
            @Override
            public void run() {
                // When an edited bill goes to the server, the accounts backed up when it was
                // loaded are merged into the current account list so that removed accounts are
                // sent too.
                if (orderData.getEdit2() && !isLocalSave()) {
                    ParcelableList account=orderBundle.getParcelable("backUpAccount");
                    if (account!=null) {
                        List<Map<String, String>> accountList = account.getItems(),
                                newAccounts = orderData.getAccountList2();
                        // Each backed-up account is matched by Act_ID against 账户ID among current
                        // rows with ListID >= 0. A match sets that row's ListID to 1; an unmatched
                        // backup row is appended with ListID -1. For example, backup {A, B} and
                        // current {A} leave A marked 1 and add B marked -1.
                        for (Map<String, String> item : accountList) {
                            boolean found = false;
                            for (Map<String, String> newAcc : newAccounts) {
                                if (item.get("Act_ID").equals(newAcc.get("账户ID")) && CommonUtil.toIntOrZero(newAcc.get("ListID")) >= 0) {
                                    newAcc.put("ListID", "1");
                                    found = true;
                                    break;
                                }
                            }

                            // On a later postOrder, for example after a cost or low-price retry,
                            // the row appended earlier is already in the list, so the contains
                            // check stops it from being added twice.
                            if (!found && !newAccounts.contains(item)) {
                                item.put("ListID", "-1");
                                newAccounts.add(item);
                            }
                        }
                    }
                }
                task.run();
            }
        }, 1,false);
    }

    private void queryPoints() {
        // 有会员卡且设置了积分类型时先计算积分，再继续提交
        if (
                !BillUtils.isEmptyValue(orderData.getMemcardno2())&&CommonUtil.isTrue(orderData.getVipCard2().get("积分类型"))) {
            // The task computes points from the goods and member data. A computed total is stored
            // as gooodspoint; a bill being posted (submit flag) is then validated, while a draft
            // posts directly. A message from the task also leads to validation.
            OrderSubmitTask order = new OrderSubmitTask(context) {

                @Override
                public void showError(String errorMsg) {
                    notifyResult(false, errorMsg,-1,null,false,"");
                }

                @Override
                public void onTotalUpdated(double val) {
                    orderBundle.putDouble("gooodspoint", val);
                    if (orderData.getSubmit2()) validateOrder();
                    else postOrder();
                }

                @Override
                public void showMessage(String msg) {
                    validateOrder();
                }
            };
            Map<String, Object> memInfo = new HashMap<>();
            memInfo.put("memcardno", orderData.getMemcardno2());
            memInfo.put("preferential",orderData.getPreferential2());
            memInfo.put("pointmoney",orderData.getPointmoney2());
            memInfo.put("orderdate",orderData.getOrderdate2());
            memInfo.put("ordertypeid", orderTypeId);
            order.setMemberCard(memInfo);
            order.setGoodsList(goodsList);
            // The task's callbacks carry the chain on; queryPoints returns right after starting
            // it.
            order.run(); 
        } else
            postOrder();
    }


    /**
     * 校验会员卡积分与优惠
     */
    private void validateOrder() {
        // With neither a loaded card nor a card number there is nothing to check, so control goes
        // to requestBillNo.
        if (
                orderData.getVipCard2().isEmpty()&&BillUtils.isEmptyValue(orderData.getMemcardno2())) {
            requestBillNo();
        } else {
            DataCallback cb=new DataCallback() {
                @Override
                public void handleError(String msg, Exception ex) {
                    if (ex != null) ex.printStackTrace();
                    notifyResult(false,msg,-1,null,false,"");
                }
                @Override
                public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isBinary) {
                    // A binary reply, or a 返回代码 of zero or more, lets the post go on. A negative
                    // code ends the submission with the server's 返回信息.
                    if (isBinary||CommonUtil.toIntOrZero(result.get(0).get("返回代码")) >= 0)
                        postOrder();
                    else
                        notifyResult(false,result.get(0).get("返回信息"), -1, null,false,"");
                }
            };
            // Sums the goods lines; only the incTaxmoney total is sent.
            Map total = CommonUtil.summarizeSales(goodsList);
            List<Object> params=new ArrayList<>();
            // After the request id the parameters are: order type, card number, bill date,
            // tax-inclusive total, the fixed 100, preferential, card payment, point money, point
            // value and user.
            params.add(302);
            params.add(orderTypeId);
            params.add(orderData.getMemcardno2());
            params.add(orderData.getOrderdate2());
            params.add(total.get("incTaxmoney"));
            params.add(100);
            params.add(orderData.getPreferential2());
            params.add(Double.valueOf(orderData.getCardpayvalue2().doubleValue()));
            params.add(Double.valueOf(orderData.getPointmoney2().doubleValue()));
            params.add(Double.valueOf(orderData.getPointvalue2().doubleValue()));
            params.add(BaseApplication.getEffectiveUserId());
            apiClient.load(cb,params);
        }
    }

    /**
     * Returns true only when the settings are loaded and neither permission rule blocks the chosen
     * method. A false return either reports the reason through notifyResult, or means loading has
     * started and the callback will continue.
     */
    private boolean canSubmit() {
        // A bill that will be posted while the app is offline still has its price checks done over
        // the network.
        if (orderData.getSubmit2()&&BaseApplication.isOfflineMode())
            priceChecker.setDataCapture(ApiFactory.getStrategy(context,ApiFactory.FORCE_NET));
        // Settings load asynchronously. The first call starts loading and returns false, so the
        // caller stops there. When loading succeeds, the callback runs canSubmit again and starts
        // the chain at loadMember. When loading fails, it reports 获取权限失败.
        if (priceChecker.getSettings().isEmpty()) {
            priceChecker.loadConfig(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean more) {
                    if (more) {
                        if (canSubmit()) loadMember();
                    }
                    else
                        notifyResult(false,"获取权限失败",-1, "", false,null);
                    return null;
                }
            });
            return false;
        }
        permissions = priceChecker.getSettings();
        // totalRate is only the submit flag; false means the bill is being saved as a draft.
        boolean totalRate = orderData.getSubmit2();
        // Posting to the server needs the 过账 setting to be true.
        if (!CommonUtil.isTrue(permissions.get("过账")) && orderData.getSubmit2()
                && isServerSave())
            notifyResult(false,"你没有过账权限", -1, null,false,"");
        else if (orderData.getEdit2() && !offline && !draftRestored && isServerSave()
                && !totalRate
                && orderBundle.getString("审核状态", "").contains("未审")
                && (orderBundle.getString("单据状态", "").contains("已过账")
                || BillUtils.isOrderCode(orderTypeId))
        )
            notifyResult(false,"此单据不允许提交为草稿", -1, null,false,"");
        else
            return true;
        return false;
    }

    /**
     * 弹出提交方式选择对话框
     */
    private void showChoiceDialog(ArrayAdapter<String> options, int defaultChoice,
                                  final DialogInterface.OnClickListener listener) {
        // Tapping a row sets the mode and client at once. 确定 forwards to the listener built in
        // restoreState. 取消, or cancelling the dialog, only resets ready.
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(options, defaultChoice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedOption = which;
                        String action = BillUtils.toStringOrEmpty(options.getItem(which));
                        printMode ="过账打印".equals(action);
                        // The default branch covers every server-bound label (保存草稿, 过账, 过账打印, 提交,
                        // 保存订单): mode 3 offline or 4 online, with a network client. 保存本地 uses mode
                        // 1 or 2 with client strategy 2. The two draft labels change only the mode
                        // and keep the current client.
                        switch (action) {
                            case "保存本地":
                                submitMode = BaseApplication.isOfflineMode() ? 1 : 2;
                                apiClient = ApiFactory.getStrategy(context, 2);
                                break;
                            default:
                                submitMode = BaseApplication.isOfflineMode()?3:4;
                                apiClient = ApiFactory.getStrategy(context, ApiFactory.FORCE_NET);
                                break;
                            case "提取暂存":
                                submitMode =  METHOD_TAKE_OUT;
                                break;
                            case "暂存本地":
                                submitMode = METHOD_LOCAL_SAVE;
                                break;
                        }
                        orderData.setDelete(false);
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog buttons close the dialog, so with no row chosen the user
                        // gets only the toast and must start again.
                        if (selectedOption < 0) {
                            ((BaseScanActivity)context).showLoadingDialog(true);
                            DialogUtil.showToast(context,"请选择提交方式!");
                        } else
                            listener.onClick(dialog, which);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ready = true;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        ready = true;
                    }
                }).show();
    }

    /**
     * Runs task once no serial-number conflict is found. lists picks goods (1) or services (any
     * other value), and forced makes type 14 check too. Only bills being posted whose type is
     * neither an order code nor 1002 are checked; all others run the task at once.
     */
    private void runAfterCheck(Runnable task, int lists,boolean forced) {
        if (orderTypeId==14&&!forced)
            task.run();
        else if (orderData.getSubmit2()&&!BillUtils.isOrderCode(orderTypeId)
                &&orderTypeId!=1002
                )
        {
            // scope is 1 for types 1, 3 and 7 and for the goods pass of type 14, and 2 otherwise.
            // It is sent with the query.
            int scope;
            if (orderTypeId == 1 || orderTypeId == 7 || orderTypeId == 3 || orderTypeId == 14 && lists == 1)
                scope = 1;
            else
                scope = 2;
            StringBuilder serials = new StringBuilder();
            // Each serial-managed line that is not deleted (ListID >= 0) adds 商品ID, a comma, its
            // 序列号 and a semicolon. Commas inside the serials become colons so they cannot be read
            // as the separator. For example items 12 with "A1,A2" and 15 with "B" give
            // "12,A1:A2;15,B" once the trailing ';' is cut.
            if (lists == 1) {
                for (Map<String, String> item : goodsList)
                    if (BillUtils.hasSerialManage(item, orderTypeId))
                        if (CommonUtil.toIntOrZero(item.get("ListID")) >= 0)
                            serials.append(CommonUtil.toIntOrZero(item.get("商品ID"))).append
                                            (",").append(BillUtils.toStringOrEmpty(item.get
                                            ("序列号")).replace(',', ':'))
                                    .append(';');
            } else if (!BillUtils.isEmptyValue(serviceList)) {
                for (Map<String, String> item : serviceList)
                    if (BillUtils.hasSerialManage(item, orderTypeId))
                        if (CommonUtil.toIntOrZero(item.get("ListID")) >= 0)
                            serials.append(CommonUtil.toIntOrZero(item.get("商品ID"))).append
                                            (",").append(BillUtils.toStringOrEmpty(item.get
                                            ("序列号")).replace(',', ':'))
                                    .append(';');
            } else {
                // The service pass with no services has nothing to check.
                task.run();
                return;
            }
            if (serials.length() > 0) serials.deleteCharAt(serials.length() - 1);
            if (serials.length() > 0) {
                // Request 114 takes the serial string, the scope, and the fixed values 20 and 0.
                apiClient.load(new DataCallback() {
                    @Override
                    public void handleError(String msg, Exception ex) {                   
                        if (ex != null)
                            notifyResult(false,"网络连接失败",-1,null,false,"");
                        else
                            notifyResult(false,msg,-1,null,false,"");
                    }

                    @Override
                    public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isBinary) {
                        // A non-binary reply lists the conflicting serials; the dialog shows them
                        // and the task is not run. A binary reply means there is no conflict.
                        if (!isBinary)
                            showConflictDialog(result, columns);
                        else if (orderTypeId == 14 && lists == 1)
                            runAfterCheck(task, 2,forced);
                        else
                            task.run();
                        }
                }, Integer.valueOf(114),serials.toString(), Integer.valueOf(scope),
                        Integer.valueOf(20), Integer.valueOf(0));
            } else if (orderTypeId == 14 && lists == 1)
                runAfterCheck(task, 2,forced);
            else task.run();
        } else task.run();
    }

    /**
     * Shows the conflicting rows in a four-column table with the first column hidden. The reply's
     * columns appear in the order names[1], names[0], names[2], and confirming ends the
     * submission.
     */
    private void showConflictDialog(List<Map<String, String>> lists, String[] columns) {
        ScrollTableAdapter adapter = new ScrollTableAdapter(context) {
            @Override
            public void setColumnNames(String[] names) {
                super.setColumnNames(names);
                headerCells[1].setText(names[1]);
                headerCells[2].setText(names[0]);
                headerCells[3].setText(names[2]);
                headerCells[0].setVisibility(View.GONE);
            }

            @Override
            public void bindRow(RowHolder holder, int position) {
                Map<String, String> data = getItem(position);
                if (data == null) return;
                holder.accountNoText.setText(data.get(columnNames[1]));
                holder.companyText.setText(data.get(columnNames[0]));
                holder.firstText.setText(data.get(columnNames[2]));
                holder.secondText.setVisibility(View.GONE);
                holder.thirdText.setVisibility(View.GONE);
                holder.accountNameText.setVisibility(View.GONE);
                holder.fourthText.setVisibility(View.GONE);
                holder.todaySalesText.setVisibility(View.GONE);
                holder.priceRateText.setVisibility(View.GONE);
            }
        };
        // Reuses the bluetoothlist layout: its title bar is moved to the top, recoloured and
        // relabelled, and its progress bar is hidden.
        @SuppressLint("InflateParams")
        View pop=LayoutInflater.from(context).inflate(R.layout.bluetoothlist,null);
        pop.setPadding(0,0,0,0);
        ListView list=(ListView)pop.findViewById(R.id.listView);
        adapter.setColumnCount(4);
        adapter.attachListView(list,false);
        list.setAdapter(adapter);
        adapter.addItems(lists);
        adapter.setColumnNames(columns);
        ViewGroup root=(ViewGroup)list.getParent();
        View title= pop.findViewById(R.id.relativeLayout);
        View bar=pop.findViewById(R.id.progressBar);
        bar.setVisibility(View.GONE);
        title.setBackgroundColor(Color.parseColor("#ff1ea1fd"));
        root.removeView(title);
        root.addView(title,0);
        TextView name=(TextView)pop.findViewById(R.id.textView);
        name.setTextColor(Color.WHITE);
        name.setText("商品序列号冲突");
        // The dialog cannot be cancelled, so the only way out is confirm, which reports the
        // failure and resets ready.
        new AlertDialog.Builder(context)
                .setCancelable(false).setView(pop)
                .setPositiveButton(context.getString(R.string.confirm),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyResult(false,"请修改序列号后重试",-1, null,false,"");
                    }
                }).show();
    }

    /**
     * 提示录入商品明细成本价
     */
    private void askCostPrice(final Map<String, String> goods, final int page) {
        // Asks for the base-unit cost price of one line. page is passed to notifyResult as the
        // bill id if the user cancels.
        if (context!=null) {
            String title = BillUtils.buildRequestUrl(new String[]{"请输入", orderNo,
                    "的商品“",
                    goods.get("名称") == null ? goods.get("商品名称") : goods.get("名称"),
                    "”（基本单位）成本价"});
            DialogUtil.showInputDialog(context, title, InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    false, new DialogUtil.InputCallback() {
                        @Override
                        public void onInput(String input, boolean cancelled) {
                            if (cancelled)
                                notifyResult(false,"单据需要录入成本价，提交失败", page, null,false,"");
                            else if (CommonUtil.checkValueRange(input, context, true))
                                askCostPrice(goods, page);
                            else {
                                // Stores the price rounded to amountScale and sets iscost to 1 on
                                // the line map held by goodsList or serviceList, which
                                // restoreState also handed to orderData. The bill is then posted
                                // again.
                                goods.put("成本价", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(input), BillUtils.amountScale));
                                goods.put("iscost", "1");
                                postOrder();
                            }
                        }
                    });
        }
    }
    
    /**
     * The single reporting point. It clears the busy flag before calling the listener, so the
     * listener may start another submission. errCode is passed on as the listener's otherMsg.
     */
    private void notifyResult(boolean created,
            String msg,int orderId,
            String orderNo,boolean isAudit,String errCode) {
        ready = true;
        if (resultListener != null) resultListener.onResult(created,msg,orderId,orderNo,isAudit,errCode);
        // The loading view is dismissed also when no request ran (提取暂存, 暂存本地, a failed check).
        if (context !=null) {
            ((BaseScanActivity)context).dismissLoading();
        }
    }

    /**
     * Finds the line the server wants a cost for and opens a prompt for it; returns true when a
     * prompt was opened. When the orderId argument is true, code is matched against the absolute
     * ListID of goods, then of services for type 14. Otherwise code is a zero-based position
     * across goods and then services: with 3 goods, code 4 picks service 1.
     */
    private boolean applyCostByItem(int code, boolean orderId, int page) {
        boolean success=false;
        if (orderId) {
            for (Map<String, String> item : goodsList) {
                if (code == Math.abs(CommonUtil.toIntOrZero(item.get("ListID")))) {
                    DialogUtil.showToast(context,"请输入成本价");
                    askCostPrice(item, page);
                    success=true;
                    break;
                }
            }
            if (!success&&orderTypeId == 14 && serviceList != null) {
                for (Map<String, String> item : serviceList) {
                    if (code == Math.abs(CommonUtil.toIntOrZero(item.get("ListID")))) {
                        DialogUtil.showToast(context,"请输入成本价");
                        askCostPrice(item, page);
                        success=true;
                        break;
                    }
                }
            }
        } else if (goodsList.size() > code) {
            DialogUtil.showToast(context,"请输入成本价");
            askCostPrice(goodsList.get(code), -1);
            success=true;
        } else if (serviceList != null && (code = code - goodsList.size()) < serviceList.size()) {
            DialogUtil.showToast(context,"请输入成本价");
            askCostPrice(serviceList.get(code), -1);
            success=true;
        }
        // ready is reset whether or not a line was found.
        ready = true;
        return success;
    }

    public boolean isReady() {return ready;}
    public void queryBillStatus(int id){
        apiClient.load(new DataCallback() {
            @Override
            public void handleError(String msg, Exception ex) {

            }

            @Override
            public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isBinary) {

            }
        }, 105, orderTypeId, id);
    }
    
    /**
     * True only when 过账打印 was chosen and the bill is really being posted.
     */
    public boolean canPrint() {
        return orderData.getSubmit2() && printMode;
    }
    
    public boolean isLocalSave() {
        return submitMode == 2 || submitMode == 1;
    }
    
    public boolean isServerSave() {
        return (submitMode == 4||submitMode==3);
    }

    /**
     * 查询会员卡信息后继续提交
     */
    public void loadMember() {
        // Refreshes the member card with request 300 before numbering. Only a non-binary reply
        // with s_Syb equal to 1 replaces the card on orderData; either way the chain continues
        // with requestBillNo. An error ends the submission.
        DataCallback cb=new DataCallback() {
            @Override
            public void handleError(String msg, Exception ex) {
                notifyResult(false,msg,-1,null,false,"");
            }

            @Override
            public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isBinary) {
                if (!isBinary&&CommonUtil.toIntOrZero(result.get(0).get("s_Syb")) == 1) {
                    Map<String, String> member=result.get(0);
                    orderData.setVipCard(member);
                }
                requestBillNo();
            }
        };
        List<Object> params=new ArrayList<>();
        params.add(300);
        params.add(orderData.getMemcardno2());
        params.add("");
        params.add("");
        params.add(BaseApplication.getCustomDate());
        params.add(BaseApplication.getEffectiveUserId());
        params.add(orderTypeId);
        apiClient.load(cb,params);
    }

    /**
     * Strategy 2 in offline mode and 3 otherwise. A dialog choice or setDirectSubmit may replace
     * it later.
     */
    public void initService() {
        int type=BaseApplication.isOfflineMode()?2:3;
        apiClient=ApiFactory.getStrategy(context,type);
    }
    public void setSubmitMode(int mode) {
        submitMode=mode;
    }


    /**
     * Entry point for each submission. It copies the bundle, rebuilds orderData and both line
     * lists, then either submits directly or shows the choice dialog.
     */
    public void restoreState(Bundle bundle) {
        orderNo = bundle.getString("orderno");
        // directSubmit must be set before this call for offline to include it.
        offline = directSubmit||bundle.getBoolean("offline", false);
        orderBundle = new Bundle(bundle);
        orderData=new OrderData(orderBundle);
        // Empty lists by default, so the later loops also work when a list is missing from the
        // bundle.
        goodsList=Collections.emptyList();
        serviceList=Collections.emptyList();
        int tmp = CommonUtil.toIntOrZero(bundle.get("ordertypeid"));
        Parcelable parcel= bundle.getParcelable("list1");
        // Each line is copied into a new HashMap, so edits made here (ListID, 成本价, iscost) don't
        // touch the parcel's items. The same list objects are handed to orderData.
        synchronized (context) {
            try {
                if (parcel instanceof ParcelableList) {
                    List<Map<String, String>> list = ((ParcelableList) parcel).getItems();

                    // 预分配空间并进行转换
                    goodsList = new ArrayList<>(list.size());
                    for (Map<String, String> item : list) {
                        goodsList.add(new HashMap<>(item));
                    }
                    orderData.setList1(goodsList);
                }
                parcel= bundle.getParcelable("list2");
                if (parcel instanceof ParcelableList) {
                    List<Map<String, String>> list = ((ParcelableList) parcel).getItems();

                    // 预分配空间并进行转换
                    serviceList = new ArrayList<>(list.size());
                    for (Map<String, String> item : list) {
                        serviceList.add(new HashMap<>(item));
                    }
                    orderData.setList2(serviceList);
                }
            } catch (Exception ex){
                // Any failure while copying returns without showing the dialog or submitting.
                return;
            }
        }
        // A new LowPriceChecker is made only when the order type differs from the previous call;
        // for the same type its loaded settings are reused.
        if (tmp != orderTypeId) {
            orderTypeId = tmp;
            priceChecker=new LowPriceChecker(context, orderTypeId);
        }
        // Bills whose 单据状态 contains 已过账 get no 保存草稿 row.
        boolean threePoint=bundle.getString("单据状态", "").contains("已过账");

        ArrayAdapter<String> actions= new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice,
                android.R.id.text1);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedOption < 0) return;
                else ((BaseScanActivity)context).showBlockingLoading();
                // Sets the posting flag: every server mode except the 保存草稿 row. This also replaces
                // the true value preset for type 1002.
                orderData.setSubmit((submitMode==3||submitMode==4)
                    && !"保存草稿".equals(actions.getItem(selectedOption)));
                ready = false; // 确定关闭后,设置为false;结束设置为true
                // removeDeletedItems acts only when offline equals isServerSave.
                if (orderData.getEdit2()) {
                    removeDeletedItems();
                }
                switch (submitMode) {
                    case METHOD_LOCAL_SAVE:
                        // A local draft needs at least one goods or service line. The message
                        // depends on whether the order type is a payment type.
                        if (BillUtils.isEmptyValue(goodsList) && BillUtils.isEmptyValue(serviceList)) {
                            notifyResult(false,BillUtils.isPaymentType(orderTypeId) ? "没有科目明细不能暂存"
                                    : "没有商品明细不能暂存", -1, "", false,"");
                            break;
                        }
                        removeDeletedItems();
                        // The draft file name is account-set name + user name + order type, the
                        // same name 提取暂存 and onJsonLoaded use. The host's getBundle is saved, not
                        // orderBundle.
                        BillUtils.writeBundleFile(new File(context.getFilesDir(), BaseApplication.
                                        getZtName() + BaseApplication.getUserName() + orderTypeId),
                                ((BaseOrderAdd)context).getBundle());
                        notifyResult(true,"暂存单据保存成功", 0, "", false,"");
                        break;
                    case METHOD_TAKE_OUT:
                        File bakFile = new File(context.getFilesDir(),
                                BaseApplication.getZtName() + BaseApplication.getUserName() + orderTypeId);
                        if (bakFile.exists()&&context instanceof BaseOrderAdd) {
                            Bundle bundle=((BaseOrderAdd)context).loadCachedOrder(bakFile);
                            if (bundle!=null)
                                ((BaseOrderAdd)context).restoreOrder(bundle);
                            // Retrieval is reported with success false and id 0 even when the
                            // draft loads. draftRestored then changes the checks in canSubmit and
                            // onJsonLoaded.
                            notifyResult(false,"提取暂存单据成功", 0, "", false,"");
                            draftRestored = true;
                        } else
                            notifyResult(false,"你没有暂存本地的单据", 0, "", false,"");
                        break;
                    default:
                        if (canSubmit()) {
                            loadMember();
                        }
                        break;
                }
            }
        };
        // Direct submit skips the dialog. canSubmit returns false while settings load, and its
        // callback later calls loadMember.
        if (directSubmit) {
            if (canSubmit()) {
                ready = false;
                if (orderData.getEdit2()) {
                    removeDeletedItems();
                }
                loadMember();
            }
        } else if (orderTypeId == 1002) {
            orderData.setSubmit(true);
            actions.add("提交");
            // 保存本地 is offered only when offline. Online new bills get the draft-file pair instead,
            // and edited bills get neither.
            if (BaseApplication.isOfflineMode() || offline) {
                actions.add("保存本地");
            } else {
                if (!orderData.getEdit2()) {
                    actions.add("暂存本地");
                    actions.add("提取暂存");
                }
            }
            showChoiceDialog(actions, selectedOption, listener);
        } else if (!BillUtils.isOrderCode(orderTypeId)) {
            if(!threePoint )actions.add("保存草稿");
            actions.add("过账");
            actions.add("过账打印");
            if (BaseApplication.isOfflineMode() || offline)
                actions.add("保存本地");
            else {
                if (!orderData.getEdit2()) {
                    actions.add("暂存本地");
                    actions.add("提取暂存");
                }
            }
            showChoiceDialog(actions, selectedOption, listener);
        } else { 
            if(!threePoint )actions.add("保存草稿");
            actions.add("保存订单");
            if (BaseApplication.isOfflineMode() || offline)
                actions.add("保存本地");
            else {
                if (!orderData.getEdit2()) {
                    actions.add("暂存本地");
                    actions.add("提取暂存");
                }
            }
            showChoiceDialog(actions, selectedOption, listener);
        }
    }

    /**
     * Runs only when the bill's offline flag matches a server-bound mode, both true or both false;
     * for example an online bill saved locally, or an offline bill now sent to the server. Rows
     * with a negative ListID are dropped, the other rows lose their ListID, the order id becomes 0
     * and s_checkEdit is removed. In every other case the lists are left as they are.
     */
    private void removeDeletedItems() {
        Iterator<Map<String, String>> iterator=goodsList.listIterator();
        // The negated XOR is true when offline and isServerSave are equal.
        if (!(offline ^ isServerSave())){
            while (iterator.hasNext()) {
                Map<String, String> item = iterator.next();
                if (CommonUtil.toIntOrZero(item.get("ListID")) < 0)
                    iterator.remove();
                else if (CommonUtil.toIntOrZero(item.get("ListID")) >= 0)
                    item.put("ListID", null);
            }
            if (!BillUtils.isEmptyValue(serviceList)) {
                iterator= serviceList.listIterator();
                while (iterator.hasNext()) {
                    Map<String, String> item = iterator.next();
                    if (CommonUtil.toIntOrZero(item.get("ListID")) < 0)
                        iterator.remove();
                    else if (CommonUtil.toIntOrZero(item.get("ListID")) >= 0)
                        item.put("ListID", null);
                }
            }
            orderData.setOrderid(0); 
            orderBundle.remove("s_checkEdit"); 
        }
    }

    /**
     * Must be called before restoreState. It also switches to the network client.
     */
    public void setDirectSubmit(boolean value){
        directSubmit=value;
        apiClient = ApiFactory.getStrategy(context,ApiFactory.FORCE_NET);
    }

    /**
     * 处理服务器返回的Json数据
     * @param result
     */
    @Override
    public void onJsonLoaded(JSONObject result) {
        try {
            boolean success = false;
            // Success needs BillID and an object-valued Result. o_BillID inside Result takes
            // precedence over the top-level BillID, and only an id above 0 counts.
            if (result.has("BillID") && result.has("Result") &&
                    (result.get("Result") instanceof JSONObject)) {
                JSONObject jsonData = result.getJSONObject("Result");
                final int billId;
                if (jsonData.has("o_BillID"))
                     billId = jsonData.getInt("o_BillID");
                else
                    billId = result.getInt("BillID");
                success = billId > 0;
                if (success) { //成功响应
                    // 审核完成 equal to 1 marks the bill as audited in the callback.
                    notifyResult(true,jsonData.getString("Mess"), billId, 
                            jsonData.getString("o_BillSN"),
                            jsonData.getInt("审核完成") == 1, "");
                    // A successful submit of a retrieved draft deletes its draft file.
                    if (draftRestored) {
                        File bakFile = new File(context.getFilesDir(), BaseApplication.
                                getZtName() + BaseApplication.getUserName() + orderTypeId);
                        if (bakFile.exists()) bakFile.delete();
                        draftRestored = false;
                    }
                }
            }
            // Failure details come in the first row of D1_Data, with the code in COLUMN2.
            if (!success && result.has("D1_Data")) {
                JSONObject jsonData = result.getJSONArray("D1_Data")
                        .getJSONObject(0);
                int code = jsonData.getInt("COLUMN2");
                // Codes -5002 and -5003 go to the low-price check. The COLUMN3 JSON array is
                // flattened into Prod_ID,DisPrice,CostPrice,pDW_ID records joined by '|', so two
                // products give "p1,d1,c1,u1|p2,d2,c2,u2".
                if (code == -5002 || code == -5003) {
                    String prods = jsonData.getString("COLUMN3");
                    JSONArray array = new JSONArray(prods);
                    StringBuilder tmp = new StringBuilder();
                    String[] columns = { "Prod_ID", "DisPrice", "CostPrice", "pDW_ID" };
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject item = array.getJSONObject(index);
                        for (String col : columns)
                            tmp.append(item.getString(col)).append(',');
                        tmp.deleteCharAt(tmp.length() - 1);
                        tmp.append('|');
                    }
                    if (tmp.length() > 0) tmp.deleteCharAt(tmp.length() - 1);
                    // which 1 confirms: it adds TeamNo when hasPermission is true, or DZSign
                    // otherwise, and posts again. which 0 cancels. Any other value reports the
                    // missing permission only when hasPermission is true.
                    priceChecker.setCallback(new Function2<Integer, Boolean, Unit>() {
                        @Override
                        public Unit invoke(Integer which, Boolean hasPermission) {
                            if (which == 1) {
                                orderBundle.putInt(hasPermission ?
                                        "TeamNo" : "DZSign", 1);
                                postOrder();
                            } else if (which == 0)
                                notifyResult(false,"提交流程已被取消！",-1,"",false,null);
                            else if (hasPermission)
                                notifyResult(false,"你没有低于最低售价过账权限",-1,"",false,null);
                            return null;
                        }
                    });
                    // The boolean tells submitBill which of the two codes came back.
                    priceChecker.submitBill(orderData, code == -5002, tmp.toString());
                } else if (code == -302) {
                    if (!canViewCost) {
                        if (resultListener != null)
                            notifyResult(false,"需要录入成本价，但您没有成本查看权限， 操作中止！", -1, null,false,"");
                    } else {
                        // 返回了明细ID时按ID查找
                        if (CommonUtil.toIntOrZero(jsonData.get("COLUMN3")) > 0
                                && CommonUtil.isTrue(orderBundle.get("edit")) && orderData.getOrderid2() > 0) {
                            // 找不到列表就找整数序号
                            if (!applyCostByItem(jsonData.getInt("COLUMN3"), true, orderData.getOrderid2()))
                                applyCostByItem(jsonData.getInt("COLUMN4")-1, false, -1);
                        }
                        else
                            applyCostByItem(jsonData.getInt("COLUMN4")-1, false, -1);
                    }
                } else if (code == -10015) {
                    // Reruns the serial check forced, starting with goods. Either the conflict
                    // dialog appears, or the task reports the serial error.
                    runAfterCheck(new Runnable() {
                        @Override
                        public void run() {
                            notifyResult(false,"序列号错误，请修改后重试", -1, null,false,"");
                        }
                    }, 1,true);
                } else {
                    // Any other code shows Result when present, or else 错误.
                    notifyResult(false,result.has("Result")?result.getString("Result"):
                                    result.getString("错误"),
                            -1, null,false,"");
                }
            }else if (!success) {
                notifyResult(false,result.has("Result")?result.getString("Result"):
                                result.getString("错误"),
                        -1, null,false,"");
            }
        } catch (JSONException ex1) {
            ex1.printStackTrace();
            notifyResult(false,"数据处理失败",-1,null,false,"");
        }
    }

    @Override
    public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isBinary) {
    }

    @Override
    public void handleError(String msg, Exception ex) {
        // A failed post ends the submission with the client's message.
        if (ex != null) ex.printStackTrace();
        notifyResult(false,msg, -1, null,false,"");
    }

    /**
     * canSubmit replaces this map with the price checker's settings, so a value set here lasts
     * only until the next check.
     */
    public void setPermissions(Map<String, Boolean> map) {
        permissions = map;
    }

    /**
     * Without a listener nothing is delivered, but notifyResult still resets ready and dismisses
     * the loading view.
     */
    public void setResultListener(ResultCallback cb) {
        resultListener = cb;
    }
}
