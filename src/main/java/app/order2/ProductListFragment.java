/*
 * Shows the line items of one bill in an XListView, with each row's layout chosen by the bill
 * category passed in the fragment arguments. onCreateView reads the arguments and builds the
 * adapter. It then either reuses rows restored from state or fetches them through the DataLoader,
 * whose callback moves rows marked 出库商品 to the front. A PermissionLoader callback then sets the
 * adapter's editable flag, and bindViewHolder shows prices and amounts as *** while it is false.
 * Rows and column names are kept across recreation through onSaveInstanceState and onCreate, and
 * across stop/start through savedList and keywords.
 */
package app.order2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.report.SortableListAdapter;
import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.DialogUtil;
import app.util.CommonUtil;
import app.util.ParcelableList;
import app.util.PermissionLoader;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.SerialNumChoose;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import views.XListView;

public class ProductListFragment extends Fragment {

    /**
     * Holds the rows. Its editable flag, set from permissions, is what isEditable() reads during
     * binding, and its columns array is what getColumns() indexes.
     */
    private SortableListAdapter<Map<String, String>> adapter;
    /**
     * Both flags are applied to the list's pull-to-load-more and pull-to-refresh in onCreateView;
     * they stay false here, so neither gesture is enabled.
     */
    protected boolean loadMoreEnabled = false;
    protected boolean refreshEnabled = false;
    /**
     * Read from the isDraft argument and passed to the loader together with draftId.
     */
    private int draft = 0;
    private int draftId = 0;
    // 单据种类
    int category = 0;
    /**
     * Created in onCreateView before loadData runs, because loadData calls it.
     */
    private DataLoader loader;
    /**
     * Row snapshot taken in onStop or restored in onCreate; when it is present together with
     * keywords, onCreateView and onStart show it instead of loading again.
     */
    private List<Map<String, String>> savedList;
    /**
     * Column names from the last load. The adapter's getColumns() is set from these, so binding
     * indices such as [3] or [13] are positions in this array.
     */
    private String[] keywords;

    /**
     * Builds a new adapter on each call, so columns, items and the editable flag of any earlier
     * adapter are dropped; callers set columns and items afterwards.
     */
    private void initAdapter() {
        adapter = new SortableListAdapter<Map<String, String>>(getActivity()) {
            @Override
            public int getLayoutId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindViewHolder(ViewHolder viewHolder, int position) {
                // Only a non-null item is bound; a null item leaves the recycled view unchanged.
                Map<String, String> nMap = getItem(position);
                if (nMap != null) {
                    TextView productName = (TextView) viewHolder.findView(R.id.product_name);

                    TextView tvUnit = (TextView) viewHolder.findView(R.id.unit);
                    TextView tvOrderType = (TextView) viewHolder.findView(R.id.ordertype);
                    TextView tvSpec = (TextView) viewHolder.findView(R.id.spec);
                    TextView tvType = (TextView) viewHolder.findView(R.id.type);
                    TextView tvNumber = (TextView) viewHolder.findView(R.id.number);
                    TextView tvPrice = (TextView) viewHolder.findView(R.id.price);
                    TextView tvTotalMoney = (TextView) viewHolder.findView(R.id.total_money);
                    TextView tvNo = (TextView) viewHolder.findView(R.id.no);
                    TextView tvSerialNum = (TextView) viewHolder.findView(R.id.serialNum);

                    // For these two categories the title comes from column 23, and the name with
                    // its gift mark goes into the order-type line behind a 名称: prefix.
                    if (category == 61 || category == 14) {
                        productName.setText(nMap.get(getColumns()[23]));
                        // Column 14 holds the gift flag. Replacing 是 turns it into a visible (赠品)
                        // suffix, so the name 苹果 with flag 是 becomes 苹果(赠品).
                        String proName = BillUtils.concatSerializables(nMap.get(getColumns()[3]), nMap.get(getColumns()[14]).replace("是", "(赠品)")); // 是否赠品
                        SpannableString s1 = new SpannableString(proName);
                        // The red span starts at the name's length and runs to the end, so only
                        // the suffix is coloured; in the 苹果(赠品) example it covers characters 2 to
                        // 6.
                        s1.setSpan(new ForegroundColorSpan(Color.RED), nMap.get(getColumns()[3]).length(), proName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvOrderType.setText(TextUtils.concat("名称:", s1));
                        tvOrderType.setVisibility(View.VISIBLE);
                        tvNo.setText(BillUtils.concatSerializables("商品编码:", nMap.get("商品编码")));// 商品编号
                        tvNo.setVisibility(View.VISIBLE);

                    } else if (category == 7) {
                        // Category 7 shows only the name and the code here, then falls through to
                        // the shared fields below.
                        productName.setText(BillUtils.concatSerializables("商品名称:", nMap.get(getColumns()[3])));
                        tvNo.setText(BillUtils.concatSerializables("商品编码:", nMap.get("商品编码")));// 商品编号
                        tvNo.setVisibility(View.VISIBLE);
                    } else if (category == 100 || category == 101) {
                        // containsValue checks every value in the row, so any column equal to 账户明细
                        // selects the account layout. A row matching neither marker gets no text
                        // set before the return.
                        if (nMap.containsValue("账户明细")) {
                            productName.setText(BillUtils.concatSerializables("账户名称:", nMap.get(getColumns()[3])));
                            if (isEditable()) {
                                // Amounts appear only while the adapter is editable; otherwise the
                                // label stays and *** replaces the figure.
                                tvType.setText(BillUtils.concatSerializables("金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                            } else {
                                tvType.setText("金额:***");
                            }
                            tvTotalMoney.setVisibility(View.GONE);
                            tvSpec.setVisibility(View.GONE);
                            tvUnit.setVisibility(View.GONE);
                            tvNumber.setVisibility(View.GONE);
                            tvPrice.setVisibility(View.GONE);
                            // The goods block is hidden because account rows carry no product
                            // details.
                            View goodsBasic = viewHolder.findView(R.id.goodsbasic);
                            goodsBasic.setVisibility(View.GONE);
                        } else if (nMap.containsValue("核销明细")) {
                            // Settlement rows show document number, type and date from columns 17,
                            // 18 and 19, and use columns 20, 21 and 26 both as labels and as
                            // values.
                            productName.setText(BillUtils.concatSerializables("单据编号:", nMap.get(getColumns()[17])));
                            tvType.setText(BillUtils.concatSerializables("单据类型:", nMap.get(getColumns()[18])));
                            tvSpec.setText(BillUtils.concatSerializables("单据日期:", nMap.get(getColumns()[19])));
                            tvPrice.setText(BillUtils.concatSerializables(getColumns()[21], ":",
                                    isEditable() ? CommonUtil.formatDecimal((Object) nMap.get(getColumns()[21])) : "***"));
                            tvNumber.setText(BillUtils.concatSerializables(getColumns()[20], ":",
                                    isEditable() ? CommonUtil.formatDecimal((Object) nMap.get(getColumns()[20])) : "***"));
                            if (isEditable()) {
                                if (category == 100) {
                                    if (isEditable()) {
                                        tvUnit.setText(BillUtils.concatSerializables("金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                                    } else {
                                        tvUnit.setText("金额:***");
                                    }
                                } else {
                                    tvUnit.setText(BillUtils.concatSerializables("金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                                }
                            } else {
                                tvUnit.setText("金额:***");
                            }
                            tvTotalMoney.setText(BillUtils.concatSerializables(getColumns()[26], ":",
                                    isEditable() ? CommonUtil.formatDecimal((Object) nMap.get(getColumns()[26])) : "***"));
                            // Visibility is set back explicitly because a recycled view may have
                            // been hidden earlier by an account row.
                            tvTotalMoney.setVisibility(View.VISIBLE);
                            tvUnit.setVisibility(View.VISIBLE);
                            tvPrice.setVisibility(View.VISIBLE);
                            tvNumber.setVisibility(View.VISIBLE);
                            View goodsBasic = viewHolder.findView(R.id.goodsbasic);
                            goodsBasic.setVisibility(View.GONE);
                        }
                        // Returning here skips the shared product fields below, which would
                        // overwrite the texts just set.
                        return;
                    } else if (category == 128 || category == 129) {
                        if (nMap.containsValue("账户明细")) {
                            productName.setText(BillUtils.concatSerializables("账户名称:", nMap.get(getColumns()[3])));
                            if (isEditable()) {
                                tvType.setText(BillUtils.concatSerializables("金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                            } else {
                                tvType.setText("金额:***");
                            }
                            // Unlike the 100/101 branch, these categories keep the goods block and
                            // make the name view visible again.
                            productName.setVisibility(View.VISIBLE);
                            tvTotalMoney.setVisibility(View.GONE);
                            tvSpec.setVisibility(View.GONE);
                            tvUnit.setVisibility(View.GONE);
                            tvNumber.setVisibility(View.GONE);
                            tvPrice.setVisibility(View.GONE);
                        } else if (nMap.containsValue("核销明细")) {
                            productName.setText(BillUtils.concatSerializables("单据编号:", nMap.get(getColumns()[17])));
                            tvType.setText(BillUtils.concatSerializables("单据类型:", nMap.get(getColumns()[18])));
                            tvSpec.setText(BillUtils.concatSerializables("单据日期:", nMap.get(getColumns()[19])));
                            if (isEditable()) {
                                tvUnit.setText(BillUtils.concatSerializables("金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                            } else {
                                tvUnit.setText("金额:***");
                            }
                            tvPrice.setText(BillUtils.concatSerializables(getColumns()[21], ":",
                                    isEditable() ? CommonUtil.formatDecimal((Object) nMap.get(getColumns()[21])) : "***"));
                            tvNumber.setText(BillUtils.concatSerializables(getColumns()[20], ":",
                                    isEditable() ? CommonUtil.formatDecimal((Object) nMap.get(getColumns()[20])) : "***"));
                            // Settlement rows in these categories hide the total line instead of
                            // filling it from column 26.
                            tvTotalMoney.setVisibility(View.GONE);
                            tvUnit.setVisibility(View.VISIBLE);
                            tvPrice.setVisibility(View.VISIBLE);
                            tvNumber.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    else if (category == 102 || category == 103) {
                        // Expense rows show only the name and the expense amount from column 13,
                        // then skip the shared product fields.
                        productName.setText(BillUtils.concatSerializables("费用名称:", nMap.get(getColumns()[3])));
                        if (isEditable()) {
                            tvType.setText(BillUtils.concatSerializables("费用金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                        } else {
                            tvType.setText("费用金额:***");
                        }
                        tvTotalMoney.setVisibility(View.GONE);
                        tvSpec.setVisibility(View.GONE);
                        tvUnit.setVisibility(View.GONE);
                        tvNumber.setVisibility(View.GONE);
                        tvPrice.setVisibility(View.GONE);
                        return;
                    } else if (category == 104 || category == 105
                    		|| category == 119 || category == 118) {
                        // These account categories share the account name and the masked amount,
                        // then stop before the product fields.
                        productName.setText(BillUtils.concatSerializables("账户名称:", nMap.get(getColumns()[3])));
                        if (isEditable()) {
                            tvType.setText(BillUtils.concatSerializables("金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                        } else {
                            tvType.setText("金额:***");
                        }
                        tvUnit.setVisibility(View.GONE);
                        tvSpec.setVisibility(View.GONE);
                        tvTotalMoney.setVisibility(View.GONE);
                        tvNumber.setVisibility(View.GONE);
                        tvPrice.setVisibility(View.GONE);
                        return;
                    } else {
                        // 赠品标记以红色显示在商品名称后
                        if (category == 0 || category == 5 || category == 6 || category == 3 || category == 1 || category == 4) {
                            // These categories put the red gift suffix on the title itself, not on
                            // the order-type line.
                            String proName = BillUtils.concatSerializables(nMap.get(getColumns()[3]), nMap.get(getColumns()[14]).replace("是", "(赠品)")); // 是否赠品
                            SpannableString s1 = new SpannableString(proName);
                            s1.setSpan(new ForegroundColorSpan(Color.RED), nMap.get(getColumns()[3]).length(),
                                    proName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            productName.setText(s1);
                            tvNo.setText(BillUtils.concatSerializables("商品编码:", nMap.get("商品编码")));// 商品编号
                            tvNo.setVisibility(View.VISIBLE);
                        } else {
                            // All other categories show the plain name without the gift suffix.
                            productName.setText(nMap.get(getColumns()[3]));
                            tvNo.setText(BillUtils.concatSerializables("商品编码:", nMap.get("商品编码")));// 商品编号
                            tvNo.setVisibility(View.VISIBLE);
                        }
                    }
                    // Shared fields use the column name as their label: if column 5 is named 单位
                    // and holds 箱, the line reads 单位:箱.
                    tvUnit.setText(BillUtils.concatSerializables(getColumns()[5], ":", nMap.get(getColumns()[5])));
                    tvSpec.setText(BillUtils.concatSerializables(getColumns()[7], ":", nMap.get(getColumns()[7])));

                    tvType.setText(BillUtils.concatSerializables(getColumns()[8], ":", nMap.get(getColumns()[8])));
                    // Quantity is formatted with BillUtils.quantityScale and the unit price with
                    // amountScale, while the total uses formatDecimal's default.
                    tvNumber.setText(BillUtils.concatSerializables(getColumns()[9], ":",
                            CommonUtil.formatDecimal(nMap.get(getColumns()[9]), BillUtils.quantityScale)));
                    if (isEditable()) {
                        tvPrice.setText(BillUtils.concatSerializables("单价:",
                                CommonUtil.formatDecimal(nMap.get(getColumns()[12]), BillUtils.amountScale)));
                        tvTotalMoney.setText(BillUtils.concatSerializables("金额:", CommonUtil.formatDecimal((Object) nMap.get(getColumns()[13]))));
                    } else {
                        tvPrice.setText("单价:***");
                        tvTotalMoney.setText("金额:***");
                    }

                    // 显示序列号总开关
                    if (!BillUtils.isOrderCode(category)) {
                        // Only categories that isOrderCode rejects make the serial line visible;
                        // for the rest its visibility is not changed here.
                        tvSerialNum.setVisibility(View.VISIBLE);
                    }
                    // Captured as final so that the click listener below reads this row's serial
                    // text.
                    final String s = nMap.get("序列号");
                    final SpannableString s1 = new SpannableString(BillUtils.concatSerializables("序列号:", s));
                    // 序列号: is four characters, so offset 4 underlines only the value after the
                    // label.
                    s1.setSpan(new UnderlineSpan(), 4, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvSerialNum.setText(s1);
                    // Each bind attaches a new listener, which replaces the one left from the row
                    // this view showed before.
                    tvSerialNum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click on an empty serial value does nothing.
                            if (!BillUtils.isEmptyValue((Object) s)) {
                                // The extras carry the serial text with zero ids and the flags
                                // forbidden true, canAdd false and isPick false.
                                Intent intent = new Intent(context, SerialNumChoose.class);
                                intent.putExtra("serialNum", s);
                                intent.putExtra("stockID", 0);
                                intent.putExtra("forbidden", true);
                                intent.putExtra("canAdd", false);
                                intent.putExtra("isPick", false);

                                intent.putExtra("prod_ID", 0);
                                intent.putExtra("ss_ID", 0);
                                intent.putExtra("Prod_Order", 0);
                                ProductListFragment.this.startActivity(intent);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * The bundle should carry isDraft, category and DraftID; without any arguments onCreateView
     * skips all setup and returns the bare view.
     */
    public static ProductListFragment newInstance(Bundle bundle) {
        ProductListFragment f = new ProductListFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * 加载商品列表
     */
    private void loadData() {
        // The callback runs when the loader finishes; on failure the exception is printed and the
        // message is shown as a toast.
        DataCallback callback = new DataCallback() {
            // 后台任务失败以后调用，第一个参数是失败信息，第二个参数是异常。
            @Override
            public void handleError(String err, Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
                DialogUtil.showToast(getActivity(), err);
            }

            @Override
            // 后台任务执行完成后调用。第一个参数是数据，第二个参数列名, 第三个参数为true表示没有数据
            public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean noMatch) {
                // 数据不为空
                if (!noMatch) {
                    // Columns are kept in keywords so they can be saved and restored together with
                    // the rows.
                    keywords = columns;
                    adapter.setColumns(columns);
                    // j is the next front slot and i the current index, and each 出库商品 row is
                    // swapped into slot j. Example: [A, B*, C, D*] becomes [B*, A, C, D*] at i=1
                    // and [B*, D*, C, A] at i=3, so marked rows keep their order while the others
                    // may not.
                    int j = 0;
                    int i = 0;
                    // 出库商品排在前面
                    for(Map<String, String> item : items){
                        if("出库商品".equals(item.get("显示类型"))){
                            Collections.swap(items, j, i);
                            j++;
                        }
                        i++;
                    }
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                } else {
                    DialogUtil.showToast(getActivity(), "没有找到符合的内容");
                }
            }
        };
        // category, draft and draftId must already be read from the arguments, which onCreateView
        // does before calling this.
        loader.load(callback, 58, category, draft, draftId, BaseApplication.getEffectiveUserId());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Rows and column names are saved together under list and keyword, the keys onCreate reads
        // back.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("list", new ParcelableList<Map<String, String>>(getItems()));
        savedInstanceState.putStringArray("keyword", keywords);
    }

    @Override
        public void onStop() {
        super.onStop();
        // Snapshot taken so that a view rebuilt after a stop reuses these rows instead of fetching
        // them again.
        savedList = getItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the snapshot to the adapter built in onCreateView, which runs before onStart.
        if (keywords != null && savedList != null) {
            adapter.setColumns(keywords);
            adapter.setItems(savedList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_listview, container, false);
        Bundle args = getArguments();// 获取activity传给fragment的参数
        if (args != null) {
            // The loader is created before initAdapter and loadData, since loadData uses it.
            loader = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
            draft = args.getInt("isDraft");
            category = args.getInt("category");
            draftId = args.getInt("DraftID");
            XListView lst = (XListView) view.findViewById(R.id.listView);
            lst.setPullLoadEnable(loadMoreEnabled);
            lst.setPullRefreshEnable(refreshEnabled);
            // When both columns and rows were restored, the network load is skipped.
            if (keywords != null && savedList != null) {
                // The adapter is built first, so restored rows have somewhere to go.
                initAdapter();
                adapter.setColumns(keywords);
                adapter.setItems(savedList);
            } else {
                initAdapter();
                loadData();
            }
            lst.setAdapter(adapter);

            // 判断查看金额、成本权限
            new PermissionLoader(getActivity(), "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
                @Override
                public void onLoaded(Map<String, Boolean> permissions) {
                    boolean canSeeAmount = permissions.get("查看金额权限");
                    // 部分单据种类另需成本权限
                    boolean canSee = canSeeAmount && (
                            category == 0 || category == 3 || category == 5 || category == 61 || category == 8 || category == 17);
                    // Example: category 3 with amount permission but no cost permission hides
                    // amounts, while category 7 with amount permission shows them.
                    boolean 查看成本权限 = false;
                    if (canSee) {
                        查看成本权限 = permissions.get("查看成本权限");
                    } else {
                        查看成本权限 = canSeeAmount;
                    }
                    // The result becomes the adapter's editable flag, and notifyDataSetChanged
                    // rebinds the rows so the masking updates.
                    adapter.setEditable(查看成本权限);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        return view;
    }

    public List<Map<String, String>> getItems() {
        // Delegates to the adapter, so this needs onCreateView to have built one.
        return adapter.getItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; the list is unwrapped from ParcelableList and
        // later used together with keywords.
        if (savedInstanceState != null) {
            keywords = savedInstanceState.getStringArray("keyword");
            ParcelableList<Map<String, String>> pl = savedInstanceState.getParcelable("list");
            if (pl != null) {
                savedList = pl.getItems();
            }
        }
    }
}
