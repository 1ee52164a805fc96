/*
 * Lists order records page by page. A record can be opened for verification or deleted, or, in
 * select mode, records can be picked and their IDs returned. Launch extras set the filters in
 * onNewIntent, which resets paging and calls loadOrders. That method hands the request to httpTask
 * with OrdersFilterCallback and OrdersLoadCallback, which fill the shared adapter. Row actions go
 * through requestList, which fetches the order's product rows, maps them with GuIdentityMapper and
 * passes them to OpenVerificationCallback or ImportOrderCallback. The delete post replies to
 * onJsonLoaded, while picked and pickedIds hold the selection state the adapter draws.
 */
package com.fensatra.t1fx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.billing.BillingUtilsKt;
import app.data.DataLoader;
import app.data.JsonCallback;
import app.billing.DataResult;
import app.order.OrderData;
import unnamed.JsonUtil;
import app.report.SortableListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.DateFilterPopup;
import app.util.ParcelableList;

import com.fensatra.t1fx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class FlpddSearchList extends SearchListActivity {
    static final KProperty[] properties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FlpddSearchList.class), "picked", "getPicked()Ljava/util/ArrayList;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FlpddSearchList.class), "windowsHelper", "getWindowsHelper()Lapp/util/DateFilterPopup;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FlpddSearchList.class), "adapter", "getAdapter()Lapp/report/SortableListAdapter;"))};
    /**
     * Rows requested per page, sent together with pageNo in loadOrders.
     */
    private final int pageSize = 20;
    /**
     * Set to 0 on every onNewIntent and sent as one of the loadOrders arguments.
     */
    private int mode;
    private int orderTypeId = 1;
    private int staffId;
    private int operaId;
    private int orgDocId;
    private String startDate = "";
    private String endDate = "";
    private String orderNo = "";
    private String orgDocNo = "";
    /**
     * Page to request next. It starts at 1 and is reset to 1 by onNewIntent and by a date change.
     * Only OrdersLoadCallback advances it, when it appends rows.
     */
    private int pageNo = 1;
    /** Select mode (extra "select"): taps pick orders and the action button returns them. */
    private boolean selectMode;
    /**
     * IDs chosen in select mode, returned by onRefresh. OrdersFilterCallback replaces the whole
     * list on each load.
     */
    private List<Integer> pickedIds = new ArrayList<>();
    /**
     * IDs from the launch intent's "picked" extra. toggleSelect refuses to toggle them, and in
     * select mode they always draw as checked.
     */
    private final Lazy picked = LazyKt.lazy((Function0) new PickedLoader());
    /**
     * Date popup, built on the first title click.
     */
    private final Lazy windowsHelper = LazyKt.lazy((Function0) new WindowsHelperFactory());
    /**
     * List adapter, built on the first getAdapter call and shared by every load, click and bind
     * below.
     */
    private final Lazy adapter = LazyKt.lazy((Function0) new AdapterFactory());

    /**
     * Loads the rows for one order with 122 and the item's AutoID as arguments. Each row passes
     * through GuIdentityMapper. ResultForwarder drops the second callback argument, so callback
     * receives only the row list.
     */
    private final void requestList(Map<String, String> map, Function1<? super List<Map<String, String>>, Unit> callback) {
        this.httpTask.load(BillingUtilsKt.createActivityCallback$default(this, (Function2) new ResultForwarder(callback), null, 2, null), (Function1) GuIdentityMapper.instance, CollectionsKt.listOf(new Integer[]{Integer.valueOf(122), Integer.valueOf(CommonUtil.toIntOrZero(map.get("AutoID")))}));
    }

    /**
     * Imported IDs are refused with a toast. Any other ID flips its membership in pickedIds, and
     * notifyDataSetChanged redraws the check icons.
     */
    private final void toggleSelect(int i) {
        if (getPicked().contains(i)) {
            DialogUtil.showToast((Context) this, "本单已被导入，请选择其它单据");
        } else if (this.pickedIds.contains(i)) {
            // Integer.valueOf makes this remove by value; a plain int would call remove(index) and
            // drop the wrong entry or throw.
            this.pickedIds.remove(Integer.valueOf(i));
            getAdapter().notifyDataSetChanged();
        } else {
            this.pickedIds.add(Integer.valueOf(i));
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        Map<String, String> item = (Map) getAdapter().getItem(position);
        if (item != null) {
            if (!this.selectMode) {
                Intrinsics.checkExpressionValueIsNotNull(item, "item");
                openVerification(item);
            } else {
                toggleSelect(CommonUtil.toIntOrZero(item.get("AutoID")));
            }
        }
    }

    /**
     * The product rows are fetched first so OpenVerificationCallback can hand them to the next
     * screen.
     */
    private final void openVerification(Map<String, String> item) {
        requestList(item, (Function1) new OpenVerificationCallback(item));
    }

    private final ArrayList<Integer> getPicked() {
        Lazy lazy = this.picked;
        KProperty spec = properties[0];
        return (ArrayList) lazy.getValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK. A returning screen with extras is treated like a new launch,
        // so its extras replace the filters and the list reloads from page 1.
        if (resultCode == -1 && intent != null && intent.getExtras() != null) {
            onNewIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The launch intent takes the same path as later intents, so filter setup and the first
        // load live in one place.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without extras are ignored. Missing string extras become empty strings and
        // missing ints become 0, except ordertypeid, which becomes -1.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.searchEnabled = false;
                this.pullRefreshEnabled = true;
                this.selectMode = extras.getBoolean("select", false);
                String string = extras.getString("startdate", "");
                Intrinsics.checkExpressionValueIsNotNull((Object) string, "string");
                this.startDate = string;
                String string2 = extras.getString("enddate", "");
                Intrinsics.checkExpressionValueIsNotNull((Object) string2, "string");
                this.endDate = string2;
                this.orderTypeId = extras.getInt("ordertypeid", -1);
                String string3 = extras.getString("orderno", "");
                Intrinsics.checkExpressionValueIsNotNull((Object) string3, "string");
                this.orderNo = string3;
                this.staffId = extras.getInt("staffid", 0);
                this.orgDocId = extras.getInt("org_doc_id", 0);
                String string4 = extras.getString("org_doc_no", "");
                Intrinsics.checkExpressionValueIsNotNull((Object) string4, "string");
                this.orgDocNo = string4;
                this.operaId = extras.getInt("opera_id", 0);
                this.mode = 0;
                this.actionIcon = R.drawable.editok;
                this.title = "分量验货单列表";
                this.pullRefreshEnabled = true;
                this.pageNo = 1;
                this.loadMoreEnabled = true;
                // Clearing before the load keeps rows from the previous filters out of the new
                // page 1.
                getAdapter().clearItems();
                // httpTask is replaced before loadOrders, so this load and later ones use the
                // FORCE_NET strategy.
                this.httpTask = ApiFactory.getStrategy((Context) this, ApiFactory.FORCE_NET);
                loadOrders();
            }
        }
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        // The date popup drops down under the title view, and its choice reloads the list through
        // WindowsHelperCallback.
        getWindowsHelper().showAsDropdown((View) this.titleView);
    }

    private final DateFilterPopup getWindowsHelper() {
        Lazy lazy = this.windowsHelper;
        KProperty spec = properties[1];
        return (DateFilterPopup) lazy.getValue();
    }

    public final SortableListAdapter<Map<String, String>> getAdapter() {
        Lazy lazy = this.adapter;
        KProperty itemSpec = properties[2];
        return (SortableListAdapter) lazy.getValue();
    }

    /**
     * The argument list is built from the current fields at call time, as boxed and immutable
     * values. Later changes to pageNo or the filters therefore do not alter a request already
     * issued.
     */
    private final void loadOrders() {
        this.httpTask.load(BillingUtilsKt.createActivityCallback$default(this, (Function2) new OrdersLoadCallback(), null, 2, null), (Function1) new OrdersFilterCallback(), (List) CollectionsKt.listOf(new Object[]{Integer.valueOf(123), this.startDate, this.endDate, this.orderNo, Integer.valueOf(this.orgDocId), this.orgDocNo, Integer.valueOf(this.staffId), Integer.valueOf(this.operaId), Integer.valueOf(this.mode), "", "", Integer.valueOf(this.pageNo), Integer.valueOf(this.pageSize), Integer.valueOf(1), Integer.valueOf(BaseApplication.getEffectiveUserId())}));
    }

    @Override
    protected void loadData() {
        // Rows are keyed by AutoID, the same field toggleSelect, onJsonLoaded and
        // OrdersFilterCallback use to identify an order.
        getAdapter().setIdKey("AutoID");
        this.listView.setAdapter((ListAdapter) getAdapter());
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        int pageNo2 = this.pageNo;
        getAdapter().setUniqueOnly(true);
        this.pageNo = 1;
        loadOrders();
        this.pageNo = pageNo2;
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        // Re-requests the page at pageNo. In append mode its rows are added after the existing
        // ones.
        loadOrders();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        Intent intent = new Intent();
        intent.putExtra("pick", CollectionsKt.toIntArray((Collection) this.pickedIds));
        setResult(123, intent);
        finish();
    }

    /**
     * Runs after the delete confirmation. It fetches the order's product rows, then
     * ImportOrderCallback builds and posts the delete.
     */
    private final void submitBill(Map<String, String> item) {
        requestList(item, (Function1) new ImportOrderCallback(item));
    }

    @Override
    public void onJsonLoaded(JSONObject jsonObject) {
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        super.onJsonLoaded(jsonObject);
        // Handles the reply to the post from ImportOrderRequestCallback. A Result that contains
        // the success text removes the row whose AutoID equals the absolute BillID: BillID -57
        // removes the row with AutoID 57, and no match removes nothing. Otherwise the Result text
        // is shown, or the error field, or a fallback message when both are empty.
        String value = JsonUtil.optStringValue(jsonObject, "Result", "");
        if (StringsKt.contains((CharSequence) value, (CharSequence) "成功", false)) {
            DialogUtil.showToast((Context) this, "删除成功");
            int billId = Math.abs(JsonUtil.optIntValue(jsonObject, "BillID"));
            Iterator<Map<String, String>> iterator = getAdapter().getItems().iterator();
            int index = 0;
            // Linear search over the adapter rows; index ends at -1 when no row matches.
            while (true) {
                if (!iterator.hasNext()) {
                    index = -1;
                    break;
                }
                if (CommonUtil.toIntOrZero(iterator.next().get("AutoID")) == billId) {
                    break;
                }
                index++;
            }
            if (index >= 0) {
                getAdapter().removeAt(index);
            }
            return;
        }
        if (((CharSequence) value).length() > 0) {
            DialogUtil.showToast((Context) this, value);
        } else {
            DialogUtil.showToast((Context) this, JsonUtil.optStringValue(jsonObject, "错误", "未知错误发生"));
        }
    }

    /**
     * An empty page leaves the list untouched. In append mode the page is added and pageNo moves
     * on, so the next loadOrders asks for the following page. In unique-only mode, set by
     * onLoadMore, the rows replace the list and pageNo stays.
     */
    final class OrdersLoadCallback extends Lambda implements Function2 {
        OrdersLoadCallback() {
            super(2);
        }

        @Override
        public Object invoke(Object o1, Object o2) {
            invoke((List) o1, (String[]) o2);
            return Unit.INSTANCE;
        }

        public final void invoke(List<Map<String, String>> list, String[] ss) {
            Intrinsics.checkParameterIsNotNull(list, "l");
            Intrinsics.checkParameterIsNotNull(ss, "<anonymous parameter 1>");
            if (!BillUtils.isEmptyValue(list)) {
                if (!getAdapter().isUniqueOnly()) {
                    pageNo = pageNo + 1;
                    getAdapter().addItems((Collection) list);
                } else {
                    getAdapter().setItems(list);
                }
            }
        }
    }

    // Marks every loaded order that has not been imported yet as picked.
    final class OrdersFilterCallback extends Lambda<DataResult> implements Function1<DataResult, DataResult> {
        OrdersFilterCallback() {
            super(1);
        }

        @Override
        public final DataResult invoke(DataResult result) {
            Iterable<Map<String, String>> iterable = (Iterable) result;
            Collection ids = (Collection) new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            for (Map<String, String> map : iterable) {
                ids.add(CommonUtil.toIntOrZero(map.get("AutoID")));
            }
            Iterable allIds = (Iterable) (List) ids;
            Collection notImported = (Collection) new ArrayList<>();
            for (Object element : allIds) {
                int intValue = ((Number) element).intValue();
                if (!getPicked().contains(intValue)) {
                    notImported.add(element);
                }
            }
            pickedIds = CollectionsKt.toMutableList((Collection) (List) notImported);
            return result;
        }
    }

    /**
     * Runs after the delete confirmation. It loads the source order by Former_BID, then posts the
     * order with its detail rows and the delete flag. The reply goes to onJsonLoaded, which removes
     * the row.
     */
    final class ImportOrderCallback extends Lambda implements Function1 {
        final Map<String, String> item;

        ImportOrderCallback(Map<String, String> item) {
            super(1);
            this.item = item;
        }

        final class ImportOrderRequestCallback extends Lambda implements Function2 {
            final List<Map<String, String>> resp;

            ImportOrderRequestCallback(List<Map<String, String>> resp) {
                super(2);
                this.resp = resp;
            }

            @Override
            public Object invoke(Object o1, Object o2) {
                invoke((List) o1, (String[]) o2);
                return Unit.INSTANCE;
            }

            /**
             * Only the first returned row is used as the order header, so an empty reply makes
             * m.get(0) throw.
             */
            public final void invoke(List<Map<String, String>> m, String[] k) {
                Intrinsics.checkParameterIsNotNull(m, "m");
                Intrinsics.checkParameterIsNotNull(k, "k");
                OrderData.Factory factory = OrderData.FACTORY;
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : m.get(0).entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                OrderData order = factory.create(bundle);
                // The detail rows are the mapped product rows from requestList, not m.
                order.setList1(resp);
                order.setDelete(true);
                StringCompanionObject companion = StringCompanionObject.INSTANCE;
                Object[] args = {BaseApplication.getBaseUrl(), BaseApplication.getUid(), BaseApplication.getPtCode(), BaseApplication.getZtName()};
                // Fills the four %s in order. For example, base b, uid u, pt code p and zt name z
                // give b/Bill2.api?UID=uXp/z.
                String url = String.format("%s/Bill2.api?UID=%sX%s/%s", Arrays.copyOf(args, args.length));
                Intrinsics.checkExpressionValueIsNotNull((Object) url, "java.lang.String.format(format, *args)");
                DataLoader<DataResult> dataLoader = FlpddSearchList.this.httpTask;
                // The activity is the response handler, so the outcome of this post is handled in
                // onJsonLoaded.
                JsonCallback handler = FlpddSearchList.this;
                Bundle bundle2 = order.getBundle();
                // These flags and the list row's number, remark, staff and AutoID are added to the
                // order's bundle, so they are sent with the post.
                bundle2.putBoolean("yh", true);
                bundle2.putBoolean("component", true);
                bundle2.putString("fl_BillSn", item.get("BillSN"));
                bundle2.putString("fl_notes", item.get("Remark"));
                bundle2.putInt("fl_staffid", CommonUtil.toIntOrZero(item.get("Emp_ID")));
                bundle2.putInt("AutoID", CommonUtil.toIntOrZero(item.get("AutoID")));
                dataLoader.post(handler, url, bundle2);
            }
        }

        @Override
        public Object invoke(Object obj) {
            invoke((List) obj);
            return Unit.INSTANCE;
        }

        /**
         * resp holds the mapped product rows, kept for the inner callback. The source order is
         * loaded with 57, 1, 0, the row's Former_BID and the user ID.
         */
        public final void invoke(List<Map<String, String>> resp) {
            Intrinsics.checkParameterIsNotNull(resp, "resp");
            FlpddSearchList.this.httpTask.load(BillingUtilsKt.createActivityCallback$default(FlpddSearchList.this, (Function2) new ImportOrderRequestCallback(resp), null, 2, null), CollectionsKt.listOf(new Integer[]{Integer.valueOf(57), Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(CommonUtil.toIntOrZero(item.get("Former_BID"))), Integer.valueOf(BaseApplication.getEffectiveUserId())}));
        }
    }

    final class OpenVerificationCallback extends Lambda implements Function1 {
        final Map<String, String> item;

        OpenVerificationCallback(Map<String, String> item) {
            super(1);
            this.item = item;
        }

        @Override
        public Object invoke(Object obj) {
            invoke((List) obj);
            return Unit.INSTANCE;
        }

        /**
         * Every field of the list row is copied into the extras, followed by a fixed order type,
         * Former_BID under its own key, and the product rows as a ParcelableList. The screen
         * starts with request code 0, and onActivityResult reloads the list when it returns OK
         * with extras.
         */
        public final void invoke(List<Map<String, String>> resp) {
            Intrinsics.checkParameterIsNotNull(resp, "resp");
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : item.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            bundle.putString("ordertypename", "分量销售单");
            bundle.putInt("ordertypeid", 1);
            bundle.putString("单据ID", item.get("Former_BID"));
            bundle.putParcelable("orders", (Parcelable) new ParcelableList<>(resp));
            Activity activity = FlpddSearchList.this;
            Intent intent = new Intent((Context) activity, Activity_Verification.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 0);
        }
    }

    final class PickedLoader extends Lambda implements Function0 {
        PickedLoader() {
            super(0);
        }

        /**
         * Reads the intent the activity was started with, once, on first use. A missing extra
         * gives an empty list, so no order counts as imported.
         */
        public final ArrayList<Integer> load() {
            ArrayList<Integer> integerArrayListExtra = FlpddSearchList.this.getIntent().getIntegerArrayListExtra("picked");
            return integerArrayListExtra != null ? integerArrayListExtra : new ArrayList<>();
        }

        @Override
        public Object invoke() {
            return load();
        }
    }

    final class WindowsHelperFactory extends Lambda implements Function0 {

        // Applies the chosen date range and reloads the first page.
        final class WindowsHelperCallback extends Lambda implements Function3 {
            WindowsHelperCallback() {
                super(3);
            }

            @Override
            public Object invoke(Object obj, Object obj2, Object obj3) {
                invoke((String) obj, (String) obj2, (Integer) obj3);
                return Unit.INSTANCE;
            }

            /**
             * The third argument is ignored. Clearing the adapter and resetting pageNo keeps the
             * new range from being appended to rows from the old one.
             */
            public final void invoke(String s, String s1, Integer i) {
                Intrinsics.checkExpressionValueIsNotNull((Object) s, "s");
                startDate = s;
                Intrinsics.checkExpressionValueIsNotNull((Object) s1, "s1");
                endDate = s1;
                getAdapter().clearItems();
                pageNo = 1;
                loadOrders();
            }
        }

        WindowsHelperFactory() {
            super(0);
        }

        /**
         * Inflates the popup content with its custom-range view shown (0 is View.VISIBLE) and
         * routes the chosen dates to WindowsHelperCallback.
         */
        public final DateFilterPopup create() {
            DateFilterPopup helper = DateFilterPopup.newInstance();
            View view = View.inflate((Context) FlpddSearchList.this, R.layout.popdate, null);
            view.findViewById(R.id.custom).setVisibility(0);
            helper.setClickListener(helper.createDateClickListener((Function3) new WindowsHelperCallback()));
            helper.setContent(view);
            return helper;
        }

        @Override
        public Object invoke() {
            return create();
        }
    }

    final class AdapterFactory extends Lambda implements Function0 {
        AdapterFactory() {
            super(0);
        }

        public final SortableListAdapter<Map<String, String>> create() {
            return new SortableListAdapter<Map<String, String>>((Context) FlpddSearchList.this) {
                @Override
                public int getLayoutId() {
                    return R.layout.oreder_results;
                }

                @Override
                public void bindViewHolder(ViewHolder holder, int position) {
                    Intrinsics.checkParameterIsNotNull(holder, "holder");
                    final Map<String, String> item = (Map) getItem(position);
                    if (item != null) {
                        TextView cust_comp = (TextView) holder.findView(R.id.cust_comp);
                        TextView date = (TextView) holder.findView(R.id.date);
                        TextView no = (TextView) holder.findView(R.id.no);
                        TextView money = (TextView) holder.findView(R.id.money);
                        TextView order_type = (TextView) holder.findView(R.id.order_type);
                        TextView audit_stat = (TextView) holder.findView(R.id.audit_stat);
                        TextView orderstat = (TextView) holder.findView(R.id.orderstat);
                        ImageView imageView = (ImageView) holder.findView(R.id.imageView);
                        TextView textView = (TextView) holder.findView(R.id.custNO);
                        textView.setText((CharSequence) BillUtils.concatSerializables(new String[]{"制单人:", item.get("Oper_Name")}));
                        order_type.setText("分量验货单");
                        date.setText(item.get("BillDate"));
                        cust_comp.setText(item.get("BillSN"));
                        no.setText((CharSequence) BillUtils.concatSerializables(new Serializable[]{(Serializable) item.get("Former_BillSN"), (Serializable) Character.valueOf('('), (Serializable) item.get("Former_BID"), (Serializable) Character.valueOf(')')}));
                        audit_stat.setText("");
                        money.setText((CharSequence) BillUtils.concatSerializables(new String[]{"附加说明:", item.get("Remark")}));
                        orderstat.setText("");
                        final int itemId = CommonUtil.toIntOrZero(item.get("AutoID"));
                        // Normal mode shows a delete icon. Select mode shows checked for imported
                        // or chosen IDs and unchecked for the rest.
                        if (!FlpddSearchList.this.selectMode) {
                            imageView.setImageDrawable(FlpddSearchList.this.getResources().getDrawable(R.drawable.ic_goodsdel));
                        } else if (getPicked().contains(itemId) || pickedIds.contains(itemId)) {
                            imageView.setImageDrawable(FlpddSearchList.this.getResources().getDrawable(R.drawable.clked));
                        } else {
                            imageView.setImageDrawable(FlpddSearchList.this.getResources().getDrawable(R.drawable.noclk));
                        }
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // Tapping the icon deletes only after the confirm dialog in normal
                                // mode, and toggles the selection in select mode.
                                if (!FlpddSearchList.this.selectMode) {
                                    DialogUtil.showConfirm((Context) FlpddSearchList.this, "确认删除该分量验货单?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int which) {
                                            Map<String, String> map = item;
                                            Intrinsics.checkExpressionValueIsNotNull(map, "item");
                                            submitBill(map);
                                        }
                                    });
                                } else {
                                    toggleSelect(itemId);
                                }
                            }
                        });
                    }
                }
            };
        }

        @Override
        public Object invoke() {
            return create();
        }
    }
}
