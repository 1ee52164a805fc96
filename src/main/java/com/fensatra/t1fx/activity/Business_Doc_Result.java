/*
 * Lists business documents fetched page by page through httpTask, keeps a running total of their
 * amount or quantity, and opens detail, verification or new-order screens. onNewIntent copies the
 * launch extras into fields, and requestOrderList packs those fields into a positional parameter
 * list. onListLoaded filters the returned rows against the permissions read in loadData, then adds
 * them to orderAdapter and updates totalAmount. In offline mode each row gets a checkbox, and
 * checking one swaps the total bar for a bottom bar. The action button then uploads the checked
 * orders one at a time: setupListeners submits the next checked row, and OrderSubmitter's result
 * callback advances currentIndex and calls setupListeners again until none are left.
 */
package com.fensatra.t1fx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.billing.OrderDbHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.report.SortableListAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import app.data.DataCallback;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.OrderSubmitter;
import app.util.ParcelableList;
import app.util.PermissionLoader;

public class Business_Doc_Result extends SearchListActivity
{
    private SimpleDateFormat dateFormat;
    private String startDate = "", endDate = "";
    /**
     * billType starts at -1 until onNewIntent reads it. pageIndex starts at 1 and only advances in
     * onListLoaded after a normal append. Several screens reset it to 1 before reloading.
     */
    private int empId = 0, unitId = 0, storId = 0, billType = -1, pageSize = 20, pageIndex = 1;
    private int isAudit = 0, billState;
    private String notes, additions, billSn;
    private SortableListAdapter<Map<String, String>> orderAdapter;
    private TextView totalText;
    private LinearLayout containLayout;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private boolean allowDraft, showBusinessProcess, showAmount;
    private boolean offline = false;
    private OrderDbHelper orderSyncer;
    private OrderSubmitter actionHelper;
    /**
     * failCount and currentIndex belong to one upload batch. They are reset when edit mode opens,
     * when the submit dialog is confirmed, and after the summary. currentIndex is the adapter
     * position of the order being uploaded.
     */
    private int failCount = 0, currentIndex = 0, inspectorState;
    /**
     * selectedCount is not recounted from the rows. Each select, invert or checkbox click adjusts
     * it step by step, and the summary reports selectedCount - failCount as successes.
     */
    private int submitType = 0, selectedCount = 0; // 0 草稿 1正式
    private View bottomBar;
    private DateFilterPopup filterPanel;
    private boolean isDD = false;
    /**
     * Names the column summed into totalAmount. It stays on the quantity column for billType 1002,
     * and onListLoaded switches it to "金额" for every other type.
     */
    private String amountKey = "采集数量";
    /**
     * Only meaningful offline: tells whether the list shows orders already uploaded. It is sent as
     * the last request value, flipped by the filter panel's change button, and set to true after a
     * batch finishes.
     */
    private boolean submitted = false;

    /**
     * The first call builds the bottom bar, OrderSubmitter and OrderDbHelper, whatever the value
     * of enable. After that it swaps totalText and bottomBar only when the other one is currently
     * shown, so repeated calls with the same flag change nothing.
     */
    private void toggleEditMode(boolean enable)
    {
        if (bottomBar == null) {
            bottomBar = View.inflate(this, R.layout.bottomlayout, null);
            TextView selectAllBtn = bottomBar.findViewById(R.id.actionbtn);
            TextView invertBtn = bottomBar.findViewById(R.id.button);
            TextView cancelBtn = bottomBar.findViewById(R.id.delbtn);

            selectAllBtn.setOnClickListener(this);
            selectAllBtn.setText("全选");

            invertBtn.setOnClickListener(this);
            invertBtn.setVisibility(View.VISIBLE);
            invertBtn.setText("反选");

            cancelBtn.setOnClickListener(this);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setText("取消");

            actionHelper = new OrderSubmitter(this);
            actionHelper.setDirectSubmit(true);

            // Permissions for billType load asynchronously and reach actionHelper in the callback.
            // billType is read at the moment the bar is built.
            PermissionLoader loader = new PermissionLoader(this, "order_type_conf");
            loader.setOrderType(billType);
            loader.setCallback(new PermissionLoader.PermissionCallback() {
                @Override
                public void onLoaded(Map<String, Boolean> perms) {
                    actionHelper.setPermissions(perms);
                }
            });

            orderSyncer = new OrderDbHelper(this, BaseApplication.getFileDir());
            // Runs once per submitted order. It reads the row at currentIndex, which
            // setupListeners pointed at the order it handed over. The messages use the orderNo
            // captured at that time.
            actionHelper.setResultListener(new OrderSubmitter.ResultCallback() {
                @Override
                public void onResult(boolean success, String reason, int typeCode, String custNO, boolean auskerungQR, String uuid) {
                    Map<String, String> order = orderAdapter.getItem(currentIndex);

                    // On success the row stores the platform number and loses its "choice" flag,
                    // so the rest of the scan ignores it. The final filter in setupListeners keeps
                    // it because "平台编号" is now set. The local record is updated with the returned
                    // number and UUID.
                    if (success && order != null) {
                        order.put("UUID", uuid);
                        order.remove("choice");
                        order.put("平台编号", custNO);
                        orderSyncer.submitOrder(String.valueOf(typeCode), order.get("单据ID"), false, custNO, uuid);
                        DialogUtil.showToast(Business_Doc_Result.this, String.format("单据:%s上传成功\n", orderNo));
                    } else {
                        failCount++;
                        // A positive typeCode shows a posting-failure message and asks the helper
                        // for that type's bill status. Any other code is reported as an upload
                        // failure.
                        if (typeCode > 0) {
                            DialogUtil.showToast(Business_Doc_Result.this, String.format("%s:因%s过账失败\n", orderNo, reason));
                            actionHelper.queryBillStatus(typeCode);
                        } else {
                            DialogUtil.showToast(Business_Doc_Result.this, String.format("%s上传失败:%s\n", orderNo, reason));
                        }
                    }

                    // Advancing before calling setupListeners makes the scan resume after this
                    // row. Each result therefore triggers exactly one next submission, and orders
                    // never overlap.
                    currentIndex++;
                    setupListeners();
                }
            });
        }

        // Entering edit mode starts a new batch, so the counters are cleared. The action icon
        // becomes delete when viewing uploaded orders, otherwise confirm. onRefresh decides what
        // that button does from selectedCount and submitted.
        if (enable && containLayout.indexOfChild(totalText) >= 0) {
            failCount = 0;
            currentIndex = 0;
            containLayout.removeView(totalText);
            containLayout.addView(bottomBar);

            actionIcon = submitted ? R.drawable.ic_delete_white_24dp : R.drawable.editok;
            updateActionButton();
        } else if (!enable && containLayout.indexOfChild(bottomBar) >= 0) {
            containLayout.removeView(bottomBar);
            containLayout.addView(totalText);

            actionIcon = R.drawable.main_new;
            updateActionButton();
        }
    }

    private String orderNo;

    // Submits the next selected order; when none is left, shows the summary and keeps only unsent orders.
    private void setupListeners()
    {
        // Scans from currentIndex for the first row whose choice is "true" and whose stored record
        // holds a ParcelableList under "list1". Checked rows without that list are passed over and
        // not counted as failures. Example: with rows 0 to 3, rows 1 and 3 checked and
        // currentIndex 0, row 1 is submitted. Its callback sets currentIndex to 2, so row 3 is
        // submitted next. The following callback sets currentIndex to 4, which shows the summary.
        Bundle b = null;
        for (int i = currentIndex; i < orderAdapter.getCount(); i++) {
            Map<String, String> data = orderAdapter.getItem(i);
            // A null row ends the scan at once, without showing the summary.
            if (data == null) return;
            if ("true".equalsIgnoreCase(data.get("choice"))) {
                b = orderSyncer.loadOrder(data.get("单据ID"));
                orderNo = String.valueOf(b.get("orderno"));
                if (b.getParcelable("list1") instanceof ParcelableList) {
                    this.currentIndex = i;
                    // The order is sent as final for billType 1002, or when the dialog choice was
                    // index 1 (posted); otherwise it goes as a draft.
                    b.putBoolean("submit", billType == 1002 || submitType == 1);
                    break;
                } else b = null;
            }
        }
        // Example summary: 5 selected and 2 failed gives "成功3张,失败2张".
        if (b == null) {
            DialogUtil.showAlert((Context) this, String.format(Locale.CHINA, "同步完成:成功%d张,失败%d张\n",
                    selectedCount - failCount, failCount), (DialogInterface.OnClickListener) null);
            currentIndex = 0;
            selectedCount = 0;
            failCount = 0;
            pageIndex = 1;
            // After a batch the screen switches to the uploaded view and keeps only rows that have
            // a platform number, from this run or earlier ones. totalAmount is set to zero and not
            // recomputed from the kept rows.
            submitted = true;
            totalAmount = BigDecimal.ZERO;
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> map : orderAdapter.getItems()) {
                if (!BillUtils.isEmptyValue(map.get("平台编号"))) list.add(map);
            }
            toggleEditMode(false);
            orderAdapter.setItems(list);
        } else actionHelper.restoreState(b);
    }

    /**
     * Builds one of three positional parameter lists. The leading number and the order of the
     * values after it differ by branch and must stay exactly as they are for httpTask.load. For
     * example, the 1002 branch puts the page size and index right after the leading number, while
     * the dd branch puts the dates first.
     */
    private void requestOrderList()
    {
        List<Object> params = new ArrayList<>();
        boolean inpsector = getIntent().getBooleanExtra("inspector", false);
        if (isDD || getIntent().getBooleanExtra("isdd", false)) {
            params.add(72);
            params.add(startDate);
            params.add(endDate);
            // The assignment inside add also rewrites the field: 0 becomes -1 for billType and
            // unitId. Later requests and bindViewHolder see the new value.
            params.add(billType = (billType == 0 ? -1 : billType));
            params.add(billSn);
            params.add(empId);
            params.add(unitId = (unitId == 0 ? -1 : unitId));
            params.add(storId);
            params.add(isAudit);
            params.add(BaseApplication.getEffectiveUserId());
            params.add(searchInput.getText().toString());
            params.add(pageSize);
            params.add(pageIndex);
            params.add(additions);
            // Read from the launching intent with default 1, not from the billState field.
            params.add(getIntent().getIntExtra("BillState", 1));
        } else if (billType == 1002) {
            params.add(109);
            params.add(pageSize);
            params.add(pageIndex);
            params.add(startDate);
            params.add(endDate);
            params.add(billSn);
            params.add(empId);
            params.add(storId);
            params.add(billState);
            params.add(searchInput.getText().toString());
            params.add(BaseApplication.getEffectiveUserId());
            params.add(0);
        } else {
            if (inpsector) params.add(102);
            else params.add(89);

            params.add(pageSize);
            params.add(pageIndex);
            params.add(startDate);
            params.add(endDate);
            if (billType != 1002) params.add(billType);
            params.add(billSn);
            params.add(empId);
            params.add(unitId);
            params.add(storId);
            params.add(isAudit);
            // In inspector mode a 0 takes the billState slot, and inspectorState is added after
            // additions.
            if (inpsector) params.add(0);
            else params.add(billState);
            params.add(notes);
            params.add(additions);
            if (inpsector) params.add(inspectorState);
            params.add(searchInput.getText().toString());
            params.add(BaseApplication.getEffectiveUserId());
        }

        // Offline requests end with the submitted flag (1 or 0). Offline or online also decides
        // which httpTask strategy onNewIntent chose.
        if (offline) params.add(submitted ? 1 : 0);
        // The activity itself is passed as the receiver, so the rows arrive in this class's load
        // callbacks.
        httpTask.load(this, params);
    }

    @Override
    protected void onRefresh2()
    {
        super.onRefresh2();
        // Reloads with the current pageIndex; the list and total are not cleared first.
        requestOrderList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is the row position that onListItemClick passed to startActivityForResult. A
        // RESULT_OK answer removes that row and takes its amount off the total, then leaves edit
        // mode.
        Map<String, String> map = orderAdapter.getItem(requestCode);
        if (resultCode == Activity.RESULT_OK && map != null) {
            totalAmount = totalAmount.subtract(CommonUtil.toBigDecimal((Object) map.get(amountKey)));
            orderAdapter.removeAt(requestCode);
            totalText.setText(BillUtils.buildRequestUrl(billType == 1002 ? "总数量:" : "总金额：",
                    CommonUtil.formatDecimal(totalAmount)));
            selectedCount = 0;
            failCount = 0;
            toggleEditMode(false);
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId()) {
            // Cancel unchecks every row and leaves edit mode.
            case R.id.delbtn:
                for (Map<String, String> item : orderAdapter.getItems()) {
                    item.put("choice", "false");
                }
                selectedCount = 0;
                orderAdapter.notifyDataSetChanged();
                toggleEditMode(false);
                break;
            case R.id.button:
                for (Map<String, String> map : orderAdapter.getItems()) {
                    // Inverts each row and adjusts the count for each. Example: 3 rows with 1
                    // checked and selectedCount 1 gives +1, +1, -1, so 2.
                    boolean isChoiced = !"true".equalsIgnoreCase(map.get("choice"));
                    selectedCount = isChoiced ? selectedCount + 1 : selectedCount - 1;
                    map.put("choice", Boolean.toString(isChoiced));
                }
                // If inverting leaves nothing checked, edit mode closes.
                if (selectedCount <= 0) {
                    selectedCount = 0;
                    toggleEditMode(false);
                }
                orderAdapter.notifyDataSetChanged();
                break;
            case R.id.actionbtn:
                for (Map<String, String> item : orderAdapter.getItems()) {
                    item.put("choice", "true");
                }
                // Select-all sets the count to the number of rows and stays in edit mode.
                selectedCount = orderAdapter.getCount();
                orderAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // These base-class flags are set right after super.onCreate and before the first
        // onNewIntent call.
        super.actionVisible = true;
        super.titleClickable = true;
        super.drawerEnabled = false;
        super.loadMoreEnabled = true;
        super.pullRefreshEnabled = true;
        super.searchEnabled = true;
        super.filterVisible = false;
        super.actionIcon = R.drawable.main_new;
        totalAmount = BigDecimal.ZERO;
        dateFormat = BillUtils.dateFormat;
        totalText = findView(R.id.totalcount);
        containLayout = findView(R.id.containlayout);
        // The filter panel, totalText and containLayout must exist before onNewIntent runs. Its
        // offline branch reads the panel's change view and calls toggleEditMode.
        filterPanel = DateFilterPopup.newInstance();
        View dateFilterView = View.inflate(this, R.layout.popdate, null);
        dateFilterView.findViewById(R.id.custom).setVisibility(View.VISIBLE);
        filterPanel.setContent(dateFilterView);
        // Parses the launch extras the same way as any later intent. The request inside it is
        // skipped while orderAdapter is still null.
        onNewIntent(getIntent());
        // Must come after onNewIntent, because the hint depends on billType.
        String filterText = billType != 1002 ? "输入往来单位\\经手人\\单据编号查询" : "输入经手人\\单据编号查询";
        setSearchHint(filterText);
        // A new date range, or a press of the change button, clears paging, counters, totals and
        // the search text, then reloads from page 1.
        filterPanel.setClickListener(filterPanel.createDateClickListener(new Function3<String, String, Integer, Unit>() {
            @Override
            public Unit invoke(String from, String to, Integer type) {
                startDate = from;
                endDate = to;

                orderAdapter.clearItems();
                pageIndex = 1;
                selectedCount = 0;
                failCount = 0;
                totalAmount = BigDecimal.ZERO;
                searchInput.setText("");

                if (type == R.id.change) {
                    // The change button flips between pending and uploaded orders. Its label names
                    // the view you would switch to: while showing uploaded orders it reads "待提交".
                    submitted = !submitted;
                    TextView changeView = filterPanel.getContentView().findViewById(type);
                    changeView.setText(submitted ? "待提交" : "已提交");
                }

                requestOrderList();
                return null;
            }
        }));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Paging and rows are reset before anything else. A "refresh" extra just reruns the search
        // with the fields already held, leaving them unchanged.
        pageIndex = 1;
        if (orderAdapter != null) orderAdapter.clearItems();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("refresh", false)) {
                onSearchClick();
                return;
            }

            isDD = bundle.getBoolean("isDD", false);
            startDate = bundle.getString("startdate");
            endDate = bundle.getString("enddate");
            // Missing extras fall back to these defaults, for example BillType 1. The key
            // "isAidit" is spelled this way in both places it is used.
            billType = bundle.getInt("BillType", 1);
            billSn = bundle.getString("BillSN");
            empId = bundle.getInt("EmpID", 0);
            unitId = bundle.getInt("UnitID", 0);
            storId = bundle.getInt("StorID", 0);
            isAudit = bundle.getInt("isAidit", 0);
            billState = bundle.getInt("BillState", 0);
            notes = bundle.getString("notes");
            additions = bundle.getString("additions");
            // Inspector mode hides the action button. bindViewHolder and onListItemClick treat
            // !actionVisible as inspector mode.
            if (bundle.getBoolean("inspector", false)) {
                actionVisible = false;
                inspectorState = bundle.getInt("inspectorState", 0);
            }

            offline = bundle.getBoolean("offline", false);
            // Offline uses strategy 2 and always opens on pending orders with nothing selected.
            // The toggleEditMode(false) call also builds the upload helpers ahead of any upload.
            if (offline) {
                httpTask = ApiFactory.getStrategy(this, 2);
                TextView changeView = filterPanel.getContentView().findViewById(R.id.change);
                changeView.setText("已提交");
                submitted = false;
                selectedCount = 0;
                toggleEditMode(false);
                changeView.setVisibility(View.VISIBLE);
            } else httpTask = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);

            updateTitle((offline ? "本地" : "") +  bundle.getString("title"));
            searchInput.setText(bundle.getString("filter", ""));
            totalAmount = BigDecimal.ZERO;

            // For dd lists totalText keeps its current visibility, and onListLoaded never writes
            // their total.
            if (!isDD) totalText.setVisibility(View.VISIBLE);

            if (selectedCount > 0) {
                selectedCount = 0;
                failCount = 0;
                toggleEditMode(false);
            }

            if (orderAdapter != null) requestOrderList();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onListItemClick(final int position)
    {
        super.onListItemClick(position);
        final Map<String, String> item = orderAdapter.getItem(position);
        if (item != null) {
            // An order type name missing from the mapping gives type 0. The "查看" permission for
            // that type is checked asynchronously before the detail screen opens.
            final int type = CommonUtil.toIntOrZero(BillUtils.getOrderTypeCodes().get(item.get("单据类型")));
            PermissionLoader loader = new PermissionLoader(this, "order_type_conf");
            loader.setOrderType(type);
            loader.setCallback(new PermissionLoader.PermissionCallback() {
                @Override
                public void onLoaded(Map<String, Boolean> perms) {
                    if (perms.get("查看")) {
                        Intent intent = new Intent(Business_Doc_Result.this, Orders_Detail.class);
                        Bundle bundle = new Bundle();
                        for (Map.Entry<String, String> ent : item.entrySet()) {
                            bundle.putString(ent.getKey(), ent.getValue());
                        }
                        bundle.putInt("isAidit", isAudit);
                        // Every column of the row is passed on, plus the screen's current mode
                        // flags. The position is used as the request code so onActivityResult can
                        // find the row again.
                        bundle.putBoolean("complete", submitted);
                        bundle.putInt("BillState", billState);
                        bundle.putBoolean("inspector", !actionVisible);
                        bundle.putString("title", BillUtils.buildRequestUrl(item.get("单据类型"), "单据详情"));
                        bundle.putInt("type", type);
                        bundle.putBoolean("offline", offline);
                        intent.putExtras(bundle);
                        Business_Doc_Result.this.startActivityForResult(intent, position);
                    } else {
                        DialogUtil.showToast(Business_Doc_Result.this, "你没有权限执行该行为");
                    }
                }
            });
        }
    }

    @Override
    protected void onTitleClick()
    {
        super.onTitleClick();
        filterPanel.showAsDropdown(titleView);
    }

    @Override
    public void showToast(String msg)
    {
        // Toasts routed through this override are dropped while offline.
        if (!offline) DialogUtil.showToast(this, msg);
    }

    @Override
    protected void onLoadMore()
    {
        super.onLoadMore();
        // Instead of fetching the next page, requests page 1 in unique-only mode; onListLoaded
        // then merges by id. pageIndex is restored after the parameter list already holds 1, so
        // normal paging continues where it was.
        int oldPage = pageIndex;
        pageIndex = 1;
        orderAdapter.setUniqueOnly(true);
        requestOrderList();
        pageIndex = oldPage;
    }

    public void verifyOrder(final int position)
    {
        final Map<String, String> item = orderAdapter.getItem(position);
        // Only drafts ("草稿" in 单据状态) can be verified; any other state shows the posted-order
        // message.
        if (item != null && item.get("单据状态").contains("草稿")) {
            final Bundle bundle = new Bundle();
            DataCallback dataCallback = new DataCallback() {
                @Override
                public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean hasMore) {
                    // The goods list is used only when the callback reports hasMore false;
                    // otherwise the empty-list toast appears. The bundle travels through
                    // BillUtils.cachedBundle, not through intent extras, so Activity_Verification
                    // starts with no extras.
                    if (!hasMore) {
                        Intent task = new Intent(Business_Doc_Result.this, Activity_Verification.class);
                        bundle.putString("ordertypename", item.get("单据类型"));
                        bundle.putInt("ordertypeid", billType);
                        for (String key : item.keySet()) {
                            bundle.putString(key, item.get(key));
                        }
                        ParcelableList<Map<String, String>> orders = new ParcelableList<>(data);
                        bundle.putParcelable("orders", orders);
                        BillUtils.cachedBundle = bundle;
                        for (Map<String, String> map : data) {
                            // Display keys come from column positions. The amount is column 10
                            // times column 9; for example "3.5" and "2" give 7, formatted by
                            // formatDecimal.
                            map.put("名称", map.get(columns[3]));
                            map.put("单位名称", map.get(columns[5]));
                            map.put("已选序列号", map.get("CheckSerialNO"));
                            map.put("金额", CommonUtil.formatDecimal(CommonUtil.toBigDecimal((Object) map.get(columns[10])).multiply(CommonUtil.toBigDecimal((Object) map.get(columns[9])))));
                        }
                        Business_Doc_Result.this.startActivity(task);
                    } else {
                        DialogUtil.showToast(Business_Doc_Result.this, "商品列表为空！");
                    }
                }

                @Override
                public void handleError(String msg, Exception e) {
                    if (e != null) e.printStackTrace();
                    DialogUtil.showToast(Business_Doc_Result.this, msg);
                }
            };

            httpTask.load(dataCallback, 58, billType, 0, CommonUtil.toIntOrZero(item.get("单据ID")), BaseApplication.getEffectiveUserId());
        } else DialogUtil.showToast(this, "已过帐单据不能再验货");
    }

    @Override
    public void loadData()
    {
        // Creates the adapter and binds it first. The first request waits for the "ordergoods"
        // permissions, so allowDraft and showBusinessProcess are set before onListLoaded filters
        // rows.
        orderAdapter = new SortableListAdapter<Map<String, String>>(this) {

            @Override
            public int getLayoutId()
            {
                return R.layout.oreder_results;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, final int position)
            {
                final Map<String, String> item = getItem(position);
                if (item != null) {
                    TextView custNO = holder.findView(R.id.custNO);
                    TextView cust_comp = holder.findView(R.id.cust_comp);
                    TextView date = holder.findView(R.id.date);
                    TextView no = holder.findView(R.id.no);
                    TextView money = holder.findView(R.id.money);
                    TextView ordertype = holder.findView(R.id.order_type);
                    TextView audit_stat = holder.findView(R.id.audit_stat);
                    TextView orderstat = holder.findView(R.id.orderstat);
                    final ImageView check = holder.findView(R.id.imageView);

                    no.setText(item.get("单据编号"));
                    // Inspector rows show a check icon, and the order number gets its 单据ID
                    // appended in parentheses.
                    if (!actionVisible) {
                        check.setImageResource(R.drawable.ic_checkicon);
                        no.setText(BillUtils.concatSerializables(no.getText().toString(), '(', item.get("单据ID"), ')'));
                    }

                    // billType 7 shows two warehouses, 1002 shows the handler and warehouse, and
                    // every other type shows the handler and the counterparty.
                    if (billType == 7) {
                        custNO.setText(item.get("仓库"));
                        cust_comp.setText(item.get("仓库2"));
                    } else if (billType == 1002) {
                        cust_comp.setText(BillUtils.buildRequestUrl("仓库:", item.get("仓库")));
                        custNO.setText(item.get("经手人"));
                    } else {
                        custNO.setText(item.get("经手人"));
                        if (isDD) cust_comp.setText(item.get("往来单位"));
                        else cust_comp.setText(item.get("往来单位名称"));
                    }

                    date.setText(item.get("单据日期"));
                    // Purchase orders show the tax-inclusive amount, and 1002 always shows the
                    // collected quantity. Other amounts appear only when the adapter is editable;
                    // otherwise they show as ***.
                    if ("进货订单".equals(item.get("单据类型"))) {
                        money.setText(BillUtils.buildRequestUrl("金额:", isEditable() ? CommonUtil.formatDecimal(item.get("含税金额")) : "***"));
                    } else if (billType == 1002) {
                        money.setText(BillUtils.buildRequestUrl("采集数量:", CommonUtil.formatDecimal(item.get("采集数量"))));
                    } else if (isEditable()) {
                        if (isDD) money.setText(BillUtils.buildRequestUrl("金额:", CommonUtil.formatDecimal(item.get("含税金额"))));
                        else money.setText(BillUtils.buildRequestUrl("金额:", CommonUtil.formatDecimal(item.get("金额"))));
                    } else {
                        money.setText("金额:***");
                    }
                    ordertype.setText(item.get("单据类型"));
                    audit_stat.setText(billType == 1002 ? item.get("采集记录状态") : item.get("审核状态"));
                    String statusTxt = audit_stat.getText().toString();
                    // Unaudited or returned rows show their status in red.
                    if (statusTxt.contains("未审核") || statusTxt.contains("退回")) audit_stat.setTextColor(Color.RED);
                    else audit_stat.setTextColor(Color.BLACK);
                    if (!actionVisible) {
                        orderstat.setText(item.get("验货状态"));
                        check.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Business_Doc_Result.this.verifyOrder(position);
                            }
                        });
                    } else {
                        // The platform number and the "本地已上传" state are shown only in the uploaded
                        // view.
                        TextView remoteNo = holder.findView(R.id.remoteNO);
                        remoteNo.setText(item.get("平台编号"));
                        remoteNo.setVisibility(submitted ? View.VISIBLE : View.GONE);
                        if (submitted) orderstat.setText("本地已上传");
                        else orderstat.setText(item.get("单据状态"));
                        if (offline) {
                            check.setImageResource(CommonUtil.isTrue(item.get("choice")) ? R.drawable.goods_cb_checked : R.drawable.goods_cb_default);
                            check.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Example: selectedCount 0, one tap makes it 1 and shows the
                                    // bottom bar. A second tap brings it back to 0 and removes the
                                    // bar.
                                    boolean isSelected = !CommonUtil.isTrue(item.get("choice"));
                                    selectedCount = isSelected ? selectedCount + 1 : selectedCount - 1;
                                    item.put("choice", Boolean.toString(isSelected));
                                    check.setImageResource(isSelected ? R.drawable.goods_cb_checked : R.drawable.goods_cb_default);
                                    if (selectedCount <= 0) {
                                        selectedCount = 0;
                                        toggleEditMode(false);
                                    } else toggleEditMode(true);
                                }
                            });
                        } else {
                            // Online rows show a plain icon with no click handler.
                            check.setImageResource(R.drawable.more);
                            check.setOnClickListener(null);
                        }
                    }
                }
            }
        };
        listView.setAdapter(orderAdapter);
        PermissionLoader loader = new PermissionLoader(this, "ordergoods");
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> perms) {
                showAmount = perms.get("查看金额权限");
                boolean u = perms.get("查看成本权限");
                allowDraft = perms.get("业务草稿");
                showBusinessProcess = perms.get("经营历程");
                // billType 5 needs both the amount and the cost permission before amounts are
                // shown; every other type needs only the amount permission.
                if (billType == 5) orderAdapter.setEditable(showAmount && u);
                else orderAdapter.setEditable(showAmount);
                requestOrderList();
            }
        });
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();
        // With rows selected, the button deletes uploaded orders, submits 1002 orders directly, or
        // asks for draft or posted first. With nothing selected it opens a new-order form.
        if (selectedCount > 0) {
            if (submitted) {
                DialogUtil.showConfirm(this, "是否删除选择已上传单据", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Iterator<Map<String, String>> it = orderAdapter.getItems().iterator();
                        while (it.hasNext()) {
                            Map<String, String> map = it.next();
                            if (CommonUtil.isTrue(map.get("choice"))) {
                                String orderId = map.get("单据ID");
                                // Uses the same helper as the upload callback but passes true
                                // there, with the order id in both id slots. Removing through the
                                // iterator lets the loop go on safely.
                                orderSyncer.submitOrder(orderId, orderId, true, "", "");
                                it.remove();
                            }
                        }
                        selectedCount = 0;
                        toggleEditMode(false);
                        orderAdapter.notifyDataSetChanged();
                    }
                });
            } else if (billType == 1002) {
                // For 1002 orders there is no type dialog. The counters were already cleared when
                // edit mode opened.
                actionHelper.setSubmitMode(3);
                setupListeners();
            } else {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, android.R.id.text1);
                adapter.add("草稿");
                adapter.add("过账单");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提交类型");
                // The dialog preselects the previous choice, and each tap stores the new index.
                // setupListeners reads it when it builds each order.
                builder.setSingleChoiceItems(adapter, submitType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitType = which;
                            }
                        });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The scan restarts from the top, so a cancelled earlier batch
                                // does not shift where it begins.
                                currentIndex = 0;
                                failCount = 0;
                                actionHelper.setSubmitMode(3);
                                setupListeners();
                            }
                        });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        } else {
            // A billType of 0 or below is replaced with 6, and the field keeps that new value.
            final int type = billType <= 0 ? billType = 6 : billType;
            PermissionLoader.openOrderAdd(this, type, getIntent().getStringExtra("ordertypename"), null);
        }
    }

    @Override
    protected void onSearchClick()
    {
        super.onSearchClick();
        // A new search drops the loaded rows and the total, then starts again at page 1.
        orderAdapter.clearItems();
        totalAmount = BigDecimal.ZERO;
        pageIndex = 1;
        requestOrderList();
    }

    @Override
    public void onItemsLoaded(String[] filters)
    {
        orderAdapter.setColumns(filters);
    }

    @Override
    public void onListLoaded(List<Map<String, String>> orders, String[] columns, boolean hasMore)
    {
        super.onListLoaded(orders, columns, hasMore);
        // Rows are processed only when hasMore is false. For types other than 1002, a row is kept
        // if it is a draft and drafts are allowed, or if it is posted and either business history
        // is allowed or it is still unaudited, or if in inspector mode drafts are allowed.
        // Example: a posted, audited row without the business-history permission is dropped.
        if (!hasMore) {
            if (billType != 1002) {
                amountKey = "金额";
                Iterator<Map<String, String>> it = orders.listIterator();
                boolean inspector = getIntent().getBooleanExtra("inspector", false);
                while (it.hasNext()) {
                    Map<String, String> map = it.next();
                    boolean method = (map.get("单据状态").contains("草稿") && allowDraft)
                                     || (map.get("单据状态").contains("已过账") && (showBusinessProcess || map.get("审核状态").contains("未审核")))
                                     || (inspector && allowDraft);
                    if (!method) it.remove();
                }
            }
            // A normal load advances pageIndex and adds the amount only for rows that addItem
            // reports as added.
            if (!orderAdapter.isUniqueOnly()) {
                pageIndex++;
                for (Map<String, String> map : orders) {
                    if (orderAdapter.addItem(map))
                        totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) map.get(amountKey)));
                }
            } else {
                // Unique-only merge keyed by 单据ID: it subtracts the amounts of the rows
                // prependItems returns, then adds every incoming row.
                orderAdapter.setIdKey("单据ID");
                for (Map<String, String> map : orderAdapter.prependItems(orders))
                    totalAmount = totalAmount.subtract(CommonUtil.toBigDecimal((Object) map.get(amountKey)));
                for (Map<String, String> item : orders)
                    totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(amountKey)));
            }
        }
        // Cleared after every load, so the next load appends again unless onLoadMore sets the
        // flag.
        orderAdapter.setUniqueOnly(false);
        if (billType == 1002) totalText.setText(BillUtils.buildRequestUrl("总数量：", CommonUtil.formatDecimal(totalAmount)));
        else if (!isDD) {
            // Without the amount permission the total shows as ***.
            if (showAmount) totalText.setText(BillUtils.buildRequestUrl("总金额：", CommonUtil.formatDecimal(totalAmount)));
            else totalText.setText("总金额：***");
        }
    }
}
