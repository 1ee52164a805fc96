/*
 * Lists locally stored offline orders in a grid by type, with a count for each type, and uploads
 * them one after another. onViewCreated sets up the OrderSubmitter and, when a file directory
 * exists, the OrderDbHelper store; initList then fills the grid from CommonUtil.getAuditTypeMap
 * and loads two permission sets into auditMap. Tapping a type checks permissions and opens a list
 * screen in BaseFragmentActivity. Tapping sync asks for draft or posted upload, queues the stored
 * ids, and uploadNext passes them one at a time to uploadCurrent. Each result arrives in onResult,
 * which logs it, stores successes and calls uploadNext again until the queue empties and a summary
 * line and fresh counts appear.
 */
package app.order2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseFragmentActivity;

import app.billing.OrderDbHelper;
import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.OrderSubmitter;
import app.util.PermissionLoader;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import views.ScollTextView;

public class OfflineOrderFragment extends Fragment
        implements View.OnClickListener, OrderSubmitter.ResultCallback {

    private GridView orderGrid;
    /**
     * Row i holds name, number and audit for the i-th key of getAuditTypeMap; refreshCounts relies
     * on this same order.
     */
    private SortableListAdapter<Map<String, String>> orderAdapter;
    private ScollTextView resultView;
    private OrderSubmitter uploader;
    /**
     * Null when BaseApplication has no file directory; sync then reports no offline orders and
     * every count stays 0.
     */
    private OrderDbHelper offlineStore;

    private CheckBox priceCheckBox;

    /**
     * Number of the order being uploaded, used only in log lines.
     */
    private String orderNo;
    /**
     * Holds the id taken from getOrderIds for the order in flight; loadOrder and submitOrder both
     * use it as their key.
     */
    private String currentOrderType;
    /**
     * Replaced at each sync; uploadNext takes ids from its front.
     */
    private Deque<String> pendingOrders;
    /**
     * The summary reports totalCount minus failCount as successes: 5 queued with 2 failures gives
     * 3 and 2.
     */
    private int totalCount = 0;
    private int failCount = 0;

    /**
     * 0 means draft (草稿) and 1 means posted (过账单); the value is kept between dialogs as the
     * preselected choice.
     */
    private int selectedTypeIndex = 0;
    /**
     * Both permission loaders merge into this map. It starts empty, so any tap made before they
     * answer is refused.
     */
    private Map<String,Boolean> auditMap = new HashMap<>();

    /**
     * Walks getAuditTypeMap in iteration order and writes each type's stored count into the row at
     * the same index. Each name is turned into a code through getOrderTypeCodes, and a type with
     * no stored orders gets 0. The adapter must still have one row per key in the order initList
     * built it.
     */
    private void refreshCounts(){
        SparseIntArray counts = offlineStore.getOrderCounts();
        Map<String, String> names = CommonUtil.getAuditTypeMap();
        Iterator<String> itr = names.keySet().iterator();
        for (int i = 0; i < names.size(); i++) {
            String name = itr.next();
            int count = counts.get(BillUtils.getOrderTypeCodes().get(name),0);
            orderAdapter.getItem(i).put("number",String.valueOf(count));
        }
        orderAdapter.notifyDataSetChanged();
    }

    private void initList() {
        // Both loaders fill the same map; a key present in both ends with the value from whichever
        // answers last.
        new PermissionLoader(getActivity(),"model").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                auditMap.putAll(map);
            }
        });
        new PermissionLoader(getActivity(),"ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                auditMap.putAll(map);
            }
        });
        orderAdapter = new SortableListAdapter<Map<String, String>>(getActivity()) {
            @Override
            public int getLayoutId() {
                return R.layout.audit_list_item;
            }

            @Override
            public void bindViewHolder(SortableListAdapter<Map<String, String>>.ViewHolder holder, int position) {

                Map<String, String> item = getItem(position);

                if (item == null) return;

                TextView itemName = (TextView)holder.findView(R.id.item_name);
                ImageView icon = (ImageView) holder.findView(R.id.purchase_type);
                TextView orderCount = (TextView) holder.findView(R.id.number);
                orderCount.setVisibility(View.VISIBLE);
                itemName.setText(item.get("name"));
                Resources res = getResources();
                // The audit value names a raw resource. getIdentifier returns 0 when the name is
                // not found, and the icon is then left unchanged.
                int rawId = res.getIdentifier(item.get("audit"), "raw", getActivity().getPackageName());
                // The icon is sized and loaded whenever the resource name resolves. Its side is
                // 8% of the screen width, e.g. 1080 px gives 86
                // px.
                if (rawId > 0) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
                    lp.width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.08f);
                    lp.height = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.08f);
                    icon.setLayoutParams(lp);
                    com.bumptech.glide.Glide.with(getActivity()).load(rawId).into(icon);
                }
                String number = item.get("number");
                orderCount.setText(number);
                // When toIntOrZero gives a count of 0 or less, the count view is hidden.
                if (CommonUtil.toIntOrZero(number)>0){
                    orderCount.setVisibility(View.VISIBLE);
                }else{
                    orderCount.setVisibility(View.GONE);
                }
            }
        };

        Map<String, String> types = CommonUtil.getAuditTypeMap();
        Iterator<String> itr = types.keySet().iterator();
        // Without a store, every count starts at 0.
        SparseIntArray array = null;
        if (offlineStore != null) {
            array = offlineStore.getOrderCounts();
        }
        // Adds one row per audit type in map order, holding the display name, its stored count and
        // the raw icon name.
        for (int i = 0; i < types.size(); i++) {
            String name = itr.next();
            int count = array==null?0:array.get(BillUtils.getOrderTypeCodes().get(name), 0);

            Map<String, String> item = new HashMap<>();
            item.put("name", name);
            item.put("number", String.valueOf(count));
            item.put("audit", types.get(name));
            orderAdapter.addItem(item);
        }
        orderGrid.setAdapter(orderAdapter);

        orderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Map<String, String> item = orderAdapter.getItem(position);
                if (item == null) return;

                String name = item.get("name");
                Map<String, Integer> orderTypeCodes = BillUtils.getOrderTypeCodes();
                int orderTypeId = BillUtils.getOrderTypeCodes().get(name);
                // The list opens only with the type's permission and the business (yw) or, for
                // orders 5/6, the order (dd, 订单查询) permissions.
                if (orderTypeId != 5 && orderTypeId != 6) {
                    if (CommonUtil.isTrue(auditMap.get(BillUtils.getOrderTypeNames().get(name))) && CommonUtil.isTrue(auditMap.get("yw"))) {
                    } else {
                        DialogUtil.showToast(getActivity(), R.string.author_forbidden);
                        return;
                    }
                } else if (CommonUtil.isTrue(auditMap.get(BillUtils.getOrderTypeNames().get(name))) && CommonUtil.isTrue(auditMap.get("dd"))
                        && CommonUtil.isTrue(auditMap.get("订单查询"))) {
                } else {
                    DialogUtil.showToast(getActivity(), R.string.author_forbidden);
                    return;
                }

                // All filters are blank or 0 and offline is true; the title joins 离线, the type
                // name and 列表.
                intent.setClass(getActivity(), BaseFragmentActivity.class);
                Bundle params = new Bundle();
                params.putString("startdate", "");
                params.putString("enddate", "");
                params.putInt("ordertypeid", orderTypeCodes.get(item.get("name")));
                params.putString("ordertypename", item.get("name"));
                params.putString("orderno", "");
                params.putInt("staffid", 0);
                params.putInt("partnerid", 0);
                params.putInt("stockid", 0);
                params.putInt("isAidit", 0);
                params.putString("remark", "");
                params.putBoolean("offline", true);
                params.putString("title", BillUtils.concatSerializables(new String[]{"离线", item.get("name"), "列表"}));
                // Code 1002 opens the order query list. Codes that are not order codes open the
                // bill list with billState 2, and order codes open the search list with billState
                // 0.
                if (orderTypeId == 1002) {
                    intent.putExtra("className", OrderQueryListFragment.class.getCanonicalName());
                } else if (!BillUtils.isOrderCode(orderTypeId)) {
                    params.putInt("billState", 2);
                    intent.putExtra("className", BillListFragment.class.getCanonicalName());
                } else {
                    params.putInt("billState", 0);
                    intent.putExtra("className", SearchListFragment.class.getCanonicalName());
                }

                intent.putExtras(params);

                startActivity(intent);
            }
        });
    }

    public static Fragment newInstance() {
        OfflineOrderFragment frag = new OfflineOrderFragment();
        return frag;
    }

    @Override
    public void onClick(View v) {
        // Only the sync button is handled here.
        int id = v.getId();
        switch (id) {
            case R.id.sync:
                showTypeDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_update, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Direct submission is on, and every result comes back through onResult.
        uploader = new OrderSubmitter(getActivity());
        uploader.setResultListener(this);
        uploader.setDirectSubmit(true);

        // The store is created only when the file directory is non-empty. refreshCounts,
        // uploadCurrent and onResult all use it, and onResume and the sync dialog check it first.
        if (!BillUtils.isEmptyValue((Object) BaseApplication.getFileDir()))
            offlineStore = new OrderDbHelper(getActivity(),BaseApplication.getFileDir());

        view.findViewById(R.id.sync).setOnClickListener(this);

        orderGrid = (GridView) view.findViewById(R.id.order_list);
        priceCheckBox = (CheckBox) view.findViewById(R.id.getprice);
        resultView = (ScollTextView) view.findViewById(R.id.scrolResult);
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Runs after orderGrid is looked up, because initList sets the grid's adapter.
        initList();
    }

    /**
     * Takes the next id from the front of the queue. An empty queue or a null entry ends the run
     * with a summary line and then recounts the grid; for example, 5 queued with 1 failure prints
     * 成功4张,失败1张.
     */
    private void uploadNext(){
        if (!pendingOrders.isEmpty()){
            currentOrderType = pendingOrders.pollFirst();
            if (currentOrderType != null){
                uploadCurrent();
                return;
            }
        }
        resultView.append(String.format(Locale.CHINA, "同步完成:成功%d张,失败%d张\n",totalCount-failCount,failCount));
        refreshCounts();
    }

    private void uploadCurrent(){
        // Loads the stored bundle and restores it into the uploader, which answers through
        // onResult.
        Bundle params = offlineStore.loadOrder(currentOrderType);
        // The type defaults to 1 when the bundle has none.
        int orderTypeId = params.getInt("ordertypeid",1);
        orderNo = String.valueOf(params.get("orderno"));
        // Type 1002 is always submitted; any other type is submitted only when 过账单 was chosen.
        boolean needSubmit = (orderTypeId == 1002 || selectedTypeIndex !=0);
        params.putBoolean("submit",needSubmit );
        params.putBoolean("edit", false); // a stored document uploads as new (OrderSubmitter reads
        params.putBoolean("delete", false); // "edit" and "delete", which the local store lacks)
        resultView.append(String.format("开始上传单据:%s\n", orderNo));
        uploader.restoreState(params);
    }

    private void showTypeDialog(){
        String[] types = {"草稿","过账单"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The choice is stored as soon as it is tapped, so it stays even if the dialog is
        // cancelled.
        builder.setTitle("选择上传单据类型").setSingleChoiceItems(types, selectedTypeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedTypeIndex = which;
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Fresh ids are loaded on every confirm; without a store the assignment is
                        // skipped and the toast is shown.
                        if (offlineStore == null || (pendingOrders = offlineStore.getOrderIds()).isEmpty()){
                            DialogUtil.showToast(getActivity(),"暂时没有离线单据");
                            return;
                        }
                        totalCount = pendingOrders.size();
                        failCount = 0;
                        // Set once before the first upload and kept for every upload in the run.
                        uploader.setSubmitMode(3);
                        uploadNext();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are reloaded on every resume, so they match the store after coming back from a
        // list screen.
        if (offlineStore != null)
            refreshCounts();
    }

    /**
     * On success, errorCode as text, the current id, false, the server orderId and json go to
     * submitOrder. On failure the fail count goes up by one, and a positive errorCode also asks
     * the uploader for that bill's status. Either way the next order starts, so one failure does
     * not stop the run.
     */
    @Override
    public void onResult(boolean isSuccess, String message, int errorCode, String orderId, boolean totaled, String json) {
        if (isSuccess) {
            offlineStore.submitOrder(Integer.toString(errorCode), currentOrderType, false, orderId, json);
            resultView.append(String.format("单据:%s上传成功\n", orderNo));
        }else{
            ++failCount;
            if (errorCode > 0){
                resultView.append(String.format("%s:因%s过账失败\n",orderNo,message));
                uploader.queryBillStatus(errorCode);
            }else {
                resultView.append(String.format("%s上传失败:%s\n", orderNo, message));
            }
        }
        uploadNext();
    }
}
