/*
 * Shows the goods lines of one bill in a list and lets the user edit a line's note. onCreateView
 * reads the bill type, state and id from the arguments, picks an offline or network data strategy,
 * builds the adapter and calls refresh. refresh loads rows through loadData unless rows restored
 * in onCreate or kept in onDestroyView can be fed back to the adapter. loadData rewrites each row
 * under extra keys before the adapter gets it, and a permission lookup then decides whether
 * amounts and costs are shown or masked with "***". The fields type, items, keywords and the
 * permission flags are shared between loading, binding and state saving.
 */
package app.order2;

import static app.util.BillUtils.amountScale;
import static app.util.BillUtils.quantityScale;
import static app.util.CommonUtil.formatDecimal;
import static app.util.CommonUtil.toIntOrZero;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.SerialNumChoose;

import app.report.SortableListAdapter;
import app.billing.DataResult;
import app.data.DataCallback;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableList;
import app.util.PermissionLoader;
import views.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public class OrderGoodsFragment extends BaseOrderFragment {
    /**
     * Bill type from the "type" argument. It picks the account layout (100 to 103), the
     * two-location lines (7), batch info and price hiding, and it is sent with every request.
     */
    int type;
    /**
     * Bill state sent with the load request; it stays 2 unless the "billState" argument gives
     * another value.
     */
    private int billState = 2;
    /**
     * Parsed from the "单据ID" string argument; toIntOrZero leaves it 0 when that argument is
     * missing or not a number.
     */
    private int billId = 0;
    /**
     * Set during preprocessing once any account-type row holds the value "核销明细", and never reset;
     * isWriteOff exposes it.
     */
    private boolean hasWriteOff = false;

    // The host screen, its context and the arguments, under the names this class uses.
    private android.app.Activity getHostActivity() {
        return getActivity();
    }

    private android.content.Context getHostContext() {
        return getContext();
    }

    private Bundle getArgumentBundle() {
        return getArguments();
    }

    /**
     * Builds the adapter and its row binding. onCreateView calls this before refresh, because
     * refresh and both data callbacks use adapter. Pull-to-refresh and load-more are off, since
     * rows come from the single request in loadData.
     */
    private void initListView(View container) {
        final XListView listView = container.findViewById(R.id.listView);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        adapter = new SortableListAdapter<Map<String, String>>(getHostActivity()) {
            @Override
            public int getLayoutId() {
                return R.layout.order_product_detail;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                // A null row is skipped and its views are left as they were.
                final Map<String, String> item = getItem(position);
                if (item == null) {
                    return;
                }
                TextView pdName = holder.getView(R.id.product_name);
                TextView pdCode = holder.getView(R.id.no);
                TextView unit = holder.getView(R.id.unit);
                TextView spec = holder.getView(R.id.spec);
                TextView model = holder.getView(R.id.model);
                TextView number = holder.getView(R.id.number);

                TextView price = holder.getView(R.id.price);
                TextView disPrice = holder.getView(R.id.disprice);
                TextView moneyDis = holder.getView(R.id.total_money);
                TextView gift = holder.getView(R.id.textView);

                TextView validNum = holder.getView(R.id.available);

                TextView storeNum = holder.getView(R.id.storenumb);
                TableLayout batchInfo = holder.getView(R.id.batchinfo);

                TextView productType = holder.getView(R.id.goodstype);
                TextView inspector = holder.getView(R.id.inspectionnum);

                TextView stockName = holder.getView(R.id.stock_name);
                TextView stockHw = holder.getView(R.id.stock_hw);
                TextView prodNote = holder.getView(R.id.notes);


                // Account types hide every view in the holder's map, then show the container and
                // re-show only the lines filled below.
                if (isAccountType()) {
                    for (Map.Entry<Integer, View> entry : holder.getViews().entrySet()){
                        entry.getValue().setVisibility(View.GONE);
                    }
                    holder.getView(R.id.container).setVisibility(View.VISIBLE);
                    // Write-off rows read their fields by position in the column keywords set from
                    // the load, so the fields shown depend on the column order the load returned.
                    // Amounts are masked unless the adapter is editable, which refresh sets from
                    // canViewAmount.
                    if(item.containsValue("核销明细")){
                        productType.setText(BillUtils.buildRequestUrl(new String[]{"单据编号:",item.get(getColumns()[17])}));
                        pdName.setText(BillUtils.buildRequestUrl(new String[]{"单据类型:",item.get(getColumns()[18])}));
                        pdCode.setText(BillUtils.buildRequestUrl(new String[]{"单据日期:",item.get(getColumns()[19])}));
                        unit.setText(BillUtils.buildRequestUrl(new String[]{"金额:",isEditable()? formatDecimal(item.get(getColumns()[13]))  : "***"}));
                        spec.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[21],":",isEditable()? formatDecimal(item.get(getColumns()[21])): "***"}));
                        model.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[20],":",isEditable()? formatDecimal(item.get(getColumns()[20])): "***"}));
                        number.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[26],":",isEditable()?formatDecimal(item.get(getColumns()[26])): "***"}));
                        productType.setVisibility(View.VISIBLE);
                        pdName.setVisibility(View.VISIBLE);
                        pdCode.setVisibility(View.VISIBLE);
                        unit.setVisibility(View.VISIBLE);
                        spec.setVisibility(View.VISIBLE);
                        model.setVisibility(View.VISIBLE);
                        number.setVisibility(View.VISIBLE);
                    }else {
                        productType.setVisibility(View.VISIBLE);
                        pdName.setVisibility(View.VISIBLE);
                        spec.setVisibility(View.VISIBLE);
                        // Other account rows show a name, the discounted amount (masked with "***"
                        // without canViewAmount) and the line note. Types 100 and 101 label the
                        // name differently from 102 and 103.
                        productType.setText(BillUtils.buildRequestUrl(new String[]{type == 101 || type == 100?"账户名称" :"费用名称:",item.get("商品名称")}));
                        pdName.setText(BillUtils.buildRequestUrl(new String[]{"金额:",canViewAmount ? formatDecimal(item.get("折后金额")) : "***"}));
                        spec.setText(BillUtils.buildRequestUrl(new String[]{"备注:", item.get("商品备注")}));
                    }
                } else {
                    // Type 7 shows two location lines, from "货位名称_2" and "货位名称", and hides both
                    // when BaseApplication.isProduction() is true. Other types keep the warehouse
                    // line and hide only the location line in that case.
                    if (type == 7) {
                        stockName.setText(BillUtils.buildRequestUrl(new String[]{"货位(入):", item.get("货位名称_2")}));
                        stockHw.setText(BillUtils.buildRequestUrl(new String[]{"货位(出):", item.get("货位名称")}));
                        stockName.setVisibility(BaseApplication.isProduction() ? View.GONE : View.VISIBLE);
                        stockHw.setVisibility(BaseApplication.isProduction() ? View.GONE : View.VISIBLE);
                    } else {
                        stockName.setText(BillUtils.buildRequestUrl(new String[]{"仓库:", item.get("仓库名称")}));
                        stockHw.setText(BillUtils.buildRequestUrl(new String[]{"货位:", item.get("货位名称")}));
                        stockHw.setVisibility(BaseApplication.isProduction() ? View.GONE : View.VISIBLE);
                    }
                    // toStringOrEmpty keeps a missing "特价" value from failing the check. The red
                    // span starts at the name's length, so a name "AB" followed by "(特价)" colours
                    // characters 2 to 6.
                    if (BillUtils.toStringOrEmpty(item.get("特价")).contains(("特价"))) {
                        String content = BillUtils.buildRequestUrl(new String[]{item.get("商品名称"),"(特价)"});
                        SpannableString styledText = new SpannableString(content);
                        styledText.setSpan(new ForegroundColorSpan(0xffff0000), item.get("商品名称").length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        pdName.setText(styledText);
                    } else {
                        pdName.setText(item.get("商品名称"));
                    }
                    pdCode.setText(BillUtils.buildRequestUrl(new String[]{"编码:", item.get("商品编码")}));
                    unit.setText(BillUtils.buildRequestUrl(new String[]{"单位:", item.get("单位")}));
                    spec.setText(BillUtils.buildRequestUrl(new String[]{"规格:", item.get("规格")}));
                    model.setText(BillUtils.buildRequestUrl(new String[]{"型号:", item.get("型号")}));
                    // Quantity is formatted at quantityScale, the prices at amountScale, and the
                    // discounted amount at the default scale of formatDecimal.
                    number.setText(BillUtils.buildRequestUrl(new String[]{"数量:", formatDecimal(item.get("数量"), quantityScale)}));
                    // Type 1002 hides the price, discounted price, amount and gift lines whatever
                    // the permissions, so the gift text set next is not visible for it.
                    if (type == 1002) {
                        price.setVisibility(View.GONE);
                        disPrice.setVisibility(View.GONE);
                        moneyDis.setVisibility(View.GONE);
                        gift.setVisibility(View.GONE);
                    } else if (canViewAmount) {
                        price.setText(BillUtils.buildRequestUrl(new String[]{"单价:", formatDecimal(item.get("单价"), amountScale)}));
                        disPrice.setText(BillUtils.buildRequestUrl(new String[]{"折后单价:", formatDecimal(item.get("折后单价"), amountScale)}));
                        moneyDis.setText(BillUtils.buildRequestUrl(new String[]{"折后金额:", formatDecimal(item.get("折后金额"))}));
                    }
                    gift.setText(BillUtils.buildRequestUrl(new String[]{"赠品:", item.get("赠品")}));
                    // Type 14 rows show their "显示类型". Preprocessing also passed that key to
                    // markWarehouseFlags, and it decides batch info below.
                    if (type == 14) {
                        productType.setText(item.get("显示类型"));
                        productType.setVisibility(View.VISIBLE);
                    }
                    // Batch info shows for types 1, 3 and 1002, and for type 14 rows whose "显示类型"
                    // contains "出库". The shelf life line is the period followed by its unit.
                    if (type == 1 || type == 3 || (type == 14 && item.get("显示类型").contains("出库")) || type == 1002) {
                        batchInfo.setVisibility(View.VISIBLE);
                        TextView batchNo = holder.getView(R.id.batchno);
                        TextView outFac = holder.getView(R.id.outfactory);
                        TextView outDate = holder.getView(R.id.outdate);
                        TextView quality = holder.getView(R.id.shelflife);
                        TextView billId = holder.getView(R.id.billID);

                        batchNo.setText((item.get("批号")));
                        outFac.setText((item.get("出厂日期")));
                        outDate.setText((item.get("保质期截止日期")));
                        quality.setText(BillUtils.buildRequestUrl(new String[]{item.get("保质期"), item.get("保质期单位")}));
                        // Only type 1002 shows the batch bill code line.
                        if (type == 1002) {
                            billId.setVisibility(View.VISIBLE);
                            billId.setText(BillUtils.buildRequestUrl(new String[]{"批次单据编号:", item.get("批次单据编号_Code")}));
                        }
                    } else {
                        batchInfo.setVisibility(View.GONE);
                    }
                    // The inspection quantity appears only when the "inspector" argument was true.
                    if (isInspector) {
                        inspector.setVisibility(View.VISIBLE);
                        inspector.setText(String.format("验货数量:%s", formatDecimal(item.get("验货数量"), quantityScale)));
                    }
                    // Non-order bills show the serial number in the place where order bills show
                    // available and stock quantities. The underline starts after the first four
                    // characters, the length of the label "序列号:", so only the number itself is
                    // underlined.
                    if (!BillUtils.isOrderCode(type)) {
                        final String serialNum = item.get("序列号");
                        SpannableString styledText = new SpannableString(BillUtils.buildRequestUrl(new String[]{"序列号:", serialNum}));
                        styledText.setSpan(new UnderlineSpan(), 4, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        validNum.setText(styledText);
                        validNum.setVisibility(BaseApplication.isProduction() ? View.GONE : View.VISIBLE);
                        // Tapping opens SerialNumChoose for the row's serial numbers with
                        // forbidden set, adding and picking off, and zero ids. Nothing opens when
                        // the row has no serial number.
                        validNum.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!BillUtils.isEmptyValue(serialNum)) {
                                    Intent intent = new Intent(context, SerialNumChoose.class);
                                    intent.putExtra("serialNum", serialNum);
                                    intent.putExtra("stockID", 0);
                                    intent.putExtra("forbidden", true);
                                    intent.putExtra("canAdd", false);
                                    intent.putExtra("isPick", false);
                                    intent.putExtra("prod_ID", 0);
                                    intent.putExtra("ss_ID", 0);
                                    intent.putExtra("Prod_Order", 0);
                                    startActivity(intent);
                                }
                            }
                        });
                        // Type 7 shows the cost per unit as 成本单价 times 换算率 at amountScale, e.g.
                        // 1.5 × 10 = 15. It is masked unless the adapter is editable and
                        // canViewCost holds. Other non-order types hide this line.
                        if (type == 7) {
                            storeNum.setText(String.format("成本单价:%s", isEditable() && canViewCost ? formatDecimal(CommonUtil.toBigDecimal(item.get("成本单价")).multiply(CommonUtil.toBigDecimal(item.get("换算率"))), amountScale) : "***"));
                        } else {
                            storeNum.setVisibility(View.GONE);
                        }
                    } else {
                        // Available and stock quantities are masked separately, by isShowVail and
                        // isShowStock.
                        if (isShowVail()) {
                            validNum.setText(BillUtils.buildRequestUrl(new String[]{"可用数量:", formatDecimal(item.get("可用数量"), quantityScale)}));
                        } else {
                            validNum.setText("可用数量:***");
                        }
                        if (isShowStock()) {
                            storeNum.setText(BillUtils.buildRequestUrl(new String[]{"库存数量:", formatDecimal(item.get("库存数量"), quantityScale)}));
                        } else {
                            storeNum.setText("库存数量:***");
                        }

                        // The note line gets an edit icon. Confirming the dialog sends the new
                        // text with the row's ListID (0 if absent) through updateNotes; cancelling
                        // changes nothing.
                        prodNote.setVisibility(View.VISIBLE);
                        prodNote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_image, 0, 0, 0);
                        prodNote.setText(BillUtils.buildRequestUrl(new String[]{"备注:", item.get("商品备注")}));
                        prodNote.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtil.showEditDialog(getHostContext(), "备注信息", item.get("商品备注"), 1, true, new DialogUtil.InputCallback() {
                                    @Override
                                    public void onInput(String data, boolean isCancel) {
                                        if (!isCancel) {
                                            updateNotes(toIntOrZero(item.get("ListID")), data, position);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Column keywords and rows from the last load or from saved state. refresh and onDestroyView
     * use items to refill the adapter without a new request.
     */
    private String[] keywords;
    private List<Map<String, String>> items;
    /**
     * Taken from the "inspector" argument; it turns on the inspection quantity line.
     */
    boolean isInspector;
    /**
     * Filled by the permission callback in refresh; until that answers, both stay false.
     */
    boolean canViewAmount, canViewCost;
    private SortableListAdapter<Map<String, String>> adapter;

    /**
     * Only attaches the arguments. onCreateView later reads "type", "billState", "单据ID",
     * "inspector" and "offline" from them.
     */
    public static OrderGoodsFragment newInstance(Bundle bundle) {
        OrderGoodsFragment fragment = new OrderGoodsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Saves a line note with request code 129, the ListID, the bill type and the text. Success
     * means the first result row has "Result" equal to 1. Then both "商品备注", which the row shows,
     * and "notes", the copy made in preprocessing, are updated in place at the bound position, and
     * the list is redrawn.
     */
    private void updateNotes(final int goodsId, final String notes, final int position) {
        DataCallback callback = new DataCallback() {
            @Override
            public void handleError(String errorMsg, Exception ex) {
                DialogUtil.showToast(getHostContext(), errorMsg);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> items, String[] keywords, boolean hasError) {
                if (!hasError && toIntOrZero(items.get(0).get("Result")) == 1) {
                    DialogUtil.showToast(getHostContext(), "修改成功");
                    adapter.getItem(position).put("商品备注", notes);
                    adapter.getItem(position).put("notes", notes);

                    adapter.notifyDataSetChanged();

                }
            }
        };
        dataCapture.load(callback, new Object[]{129, goodsId, type, notes});
    }

    /**
     * Types 100 to 103 are account bills. Their rows get the account layout in binding and a unit
     * price, quantity and discount in preprocessing.
     */
    final boolean isAccountType() {
        return type == 101 ||
                type == 100 ||
                type == 102 ||
                type == 103;
    }

    /**
     * Requests the bill's lines with code 58, type, billState, billId and the effective user id.
     * The builder is handed to the same call as the preprocessing step for the returned rows.
     */
    private void loadData() {
        DataCallback callback = new DataCallback() {
            @Override
            public void handleError(String errorMsg, Exception ex) {
                DialogUtil.showToast(getHostActivity(), errorMsg);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> items, String[] keywords, boolean hasError) {
                // A reply that arrives after the fragment has left its activity is dropped.
                if (getHostActivity() == null) {
                    return;
                }
                // Rows are added only when the load succeeded and the adapter is still empty, so a
                // repeated reply cannot add the rows twice; otherwise a toast is shown.
                if (hasError || !adapter.getItems().isEmpty()) {
                    DialogUtil.showToast(getHostActivity(), "没有找到匹配的数据");
                } else {
                    // keywords and items are kept on the fragment so that onSaveInstanceState and
                    // refresh can reuse them.
                    OrderGoodsFragment.this.keywords = keywords;
                    OrderGoodsFragment.this.items = items;
                    adapter.setColumns(keywords);
                    adapter.addItems(items);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        Function1<DataResult, DataResult> builder = new Function1<DataResult, DataResult>(){ // 设置预处理
            @Override
            public DataResult invoke(DataResult result) {
                boolean isAccount = isAccountType();
                // Type 14 rows first get flags from markWarehouseFlags based on "出库" in "显示类型",
                // then the same key copies as other types. For them 成本价 is never removed and the
                // in_hw and out_hw keys are not set.
                if(type == 14){
                    BillUtils.markWarehouseFlags(result, "显示类型","出库");
                    for (Map<String, String> item : result) {
                        item.put("名称", item.get("商品名称"));
                        item.put("单位名称", item.get("单位"));
                        item.put("成本单价", item.get("成本价"));
                        item.put("成本金额", CommonUtil.formatDecimal(CommonUtil.toBigDecimalScaled(item.get("成本单价"), amountScale).multiply(CommonUtil.toBigDecimal(item.get("换算率"))).multiply(CommonUtil.toBigDecimal(item.get("数量"))),BillUtils.moneyScale));
                        item.put("notes", item.get("商品备注"));
                        item.put("金额", item.get("发生金额"));
                        if (item.containsKey("SN_Syb")) {
                            item.put("序列号管理ID", item.get("SN_Syb"));
                        } else if (item.containsKey("序列号管理方式")) {
                            item.put("序列号管理ID", item.get("序列号管理方式"));
                        }
                        item.put("货位名称1", item.get("货位名称_2"));
                        item.put("货位ID1", item.get("货位ID_2"));
                    }

                }else {
                    for (Map<String, String> item : result) {
                        item.put("名称", item.get("商品名称"));
                        // Account rows turn their amount into a unit price with quantity 1 and
                        // discount 100, so price times quantity gives back the discounted amount.
                        if(isAccount){
                            item.put("单价", item.get("折后金额"));
                            item.put("数量", "1");
                            item.put("折扣", "100");
                            // The flag only ever turns on: a later row without "核销明细" leaves it
                            // true.
                            hasWriteOff = hasWriteOff| item.containsValue("核销明细");
                        }
                        // 成本单价 is copied before the removal below, so it keeps the cost even when
                        // 成本价 is dropped; type 1002 keeps 成本价 in every case.
                        item.put("成本单价", item.get("成本价"));
                        // 成本价 is kept only for the manually specified cost method
                        if (type != 1002 && !BillUtils.toStringOrEmpty(item.get("成本算法")).contains("手工指定")) {
                            item.remove("成本价");
                        }
                        item.put("单位名称", item.get("单位"));
                        // Cost amount is the unit cost at amountScale times 换算率 times 数量,
                        // formatted at moneyScale; for example, 2.5 × 12 × 3 gives 90.
                        item.put("成本金额", CommonUtil.formatDecimal(CommonUtil.toBigDecimalScaled(item.get("成本单价"), amountScale).multiply(CommonUtil.toBigDecimal(item.get("换算率"))).multiply(CommonUtil.toBigDecimal(item.get("数量"))),BillUtils.moneyScale));
                        item.put("notes", item.get("商品备注"));
                        item.put("金额", item.get("发生金额"));
                        // SN_Syb wins over 序列号管理方式 when both exist. With neither, 序列号管理ID is not
                        // set.
                        if (item.containsKey("SN_Syb")) {
                            item.put("序列号管理ID", item.get("SN_Syb"));
                        } else if (item.containsKey("序列号管理方式")) {
                            item.put("序列号管理ID", item.get("序列号管理方式"));
                        }
                        item.put("in_hw", item.get("货位管理"));
                        item.put("out_hw", item.get("货位管理_2"));
                        item.put("货位名称1", item.get("货位名称_2"));
                        item.put("货位ID1", item.get("货位ID_2"));
                    }
                }
                return result;
            }
        };
        dataCapture.load(callback, builder, new Object[]{58,
                type, billState, billId,
                BaseApplication.getEffectiveUserId()});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's current rows are saved, including any edited notes. onCreate puts them
        // back into `items`.
        outState.putParcelable("list", new ParcelableList<>(adapter.getItems()));
        // Keywords are saved with the rows because write-off rows are bound by column index.
        outState.putStringArray("keyword", keywords);
    }

    /**
     * True once any loaded account row carried "核销明细"; false before the first load completes.
     */
    public boolean isWriteOff(){
        return hasWriteOff;
    }

    /**
     * With no rows yet, it starts a fresh list and loads. With kept rows and an empty adapter, as
     * after the view is recreated, it refills the adapter without a request. Permissions are
     * fetched on every call.
     */
    public void refresh() {
        if (items == null || items.isEmpty()) {
            items = new ArrayList<>();
            loadData();
        } else if (items.size() > 0 && adapter.getCount() == 0) {
            adapter.setColumns(keywords);
            adapter.setItems(items);
        }
        PermissionLoader loader = new PermissionLoader(getHostActivity(), "ordergoods");
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> perms) {
                canViewAmount = perms.get("查看金额权限");
                canViewCost = perms.get("查看成本权限");
                // for these bill types the amount is only visible together with the cost permission
                if (canViewAmount && (type == 5 || type == 0 || type == 3)) {
                    canViewAmount = canViewCost;
                }
                // setEditable drives the masks that bindViewHolder reads through isEditable, so
                // the list is redrawn right after.
                adapter.setEditable(canViewAmount);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the loaded or restored rows, else the adapter's, for the next view: refresh() feeds them back.
        items = getItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_listview, container, false);
        Bundle bundle = getArgumentBundle();
        // Without arguments, no adapter is built and nothing loads.
        if (bundle != null) {
            // The "offline" argument picks the strategy ApiFactory returns for 2; otherwise the
            // network is forced.
            if (getArgumentBundle().getBoolean("offline", false)) {
                dataCapture = ApiFactory.getStrategy(getActivity(), 2);
            } else {
                dataCapture = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
            }
            type = bundle.getInt("type");
            billState = bundle.getInt("billState", 2);
            billId = toIntOrZero(bundle.getString("单据ID"));
            isInspector = getArgumentBundle().getBoolean("inspector", false);
            // initListView has to run before refresh, which uses the adapter.
            initListView(view);
            refresh();
        }
        return view;
    }

    /**
     * Prefers the fragment's own rows. When BillUtils.isEmptyValue reports them empty, it returns
     * the adapter's list instead.
     */
    public List<Map<String, String>> getItems() {
        return BillUtils.isEmptyValue(items)? adapter.getItems() :items ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote. items is set only when both the list and its
        // contents came back, so refresh then refills the adapter instead of loading.
        if (savedInstanceState != null) {
            keywords = savedInstanceState.getStringArray("keyword");
            ParcelableList<Map<String, String>> list = savedInstanceState.getParcelable("list");
            if (list != null && list.getItems() != null) {
                items = list.getItems();
            }
        }
    }
}
