/*
 * Shows the review history of one draft as a list, fetching it once and reusing the result across
 * view and instance re-creation. Arguments supply the draft, the order type, the online or offline
 * loader and the status to show when nothing comes back. onCreateView builds the adapter and reads
 * the IDs before refreshList, which either fills the list from saved rows or starts loadDetails. A
 * successful load keeps the rows and column names in fields so onSaveInstanceState can store them
 * and onCreate can restore them.
 */
package app.order2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import app.data.DataCallback;
import app.data.DataLoader;
import app.report.SortableListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.DialogUtil;
import app.util.ParcelableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VendorDetailFragment extends android.support.v4.app.Fragment {
    public static VendorDetailFragment newInstance(Bundle bundle) {
        VendorDetailFragment fragment = new VendorDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    private SortableListAdapter<Map<String, String>> adapter;

    private String[] keywords;

    /**
     * Rows from the last successful load, restored from saved state; refreshList reloads whenever
     * these are empty.
     */
    private List<Map<String, String>> details;

    private int draftId;

    private int orderType;

    private DataLoader loader;

    private TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the rows and column names written by onSaveInstanceState, so a recreated
        // fragment shows them without a new request.
        if (savedInstanceState != null) {
            keywords = savedInstanceState.getStringArray("keyword");
            ParcelableList<Map<String, String>> list = savedInstanceState.getParcelable("list");
            if (list != null) {
                details = list.getItems();
            }
        }
    }

    /**
     * Cached rows are shown at once with their saved column names; with none cached the status
     * text is hidden while a fresh load runs.
     */
    private void refreshList() {
        if (BillUtils.isEmptyValue(details)) {
            statusText.setVisibility(View.GONE);
            details = new ArrayList<>();
            loadDetails();
        } else {
            adapter.setColumns(keywords);
            adapter.addItems(details);
            if (details.isEmpty()) {
                statusText.setText("审核历史为空");
                statusText.setTextColor(Color.RED);
            } else {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests the history with code 88, the order type, the draft ID and the effective user, and
     * puts the result in the adapter.
     */
    private void loadDetails() {
        DataCallback callback = new DataCallback() {

            public void handleError(String errorMessage, Exception e) {
                DialogUtil.showToast(getActivity(), errorMessage);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> list, String[] keywords, boolean hasError) {
                // A response that arrives after the fragment has detached is dropped before any
                // view is touched.
                if (getActivity() == null) {
                    return;
                }
                if (!hasError) {
                    // Storing the rows and column names lets refreshList and onSaveInstanceState
                    // reuse them without another request.
                    VendorDetailFragment.this.keywords = keywords;
                    VendorDetailFragment.this.details = list;
                    adapter.setColumns(keywords);
                    adapter.addItems(list);
                } else {
                    statusText.setVisibility(View.VISIBLE);
                    // A soft error shows the status passed in the arguments, "审核状态" when present
                    // and otherwise "单据状态", with "审核历史为空" when that value is empty.
                    String key = VendorDetailFragment.this.getArguments().containsKey("审核状态") ? "审核状态" : "单据状态";
                    String statusValue = VendorDetailFragment.this.getArguments().getString(key, "");
                    if (BillUtils.isEmptyValue((Object) statusValue)) {
                        statusValue = "审核历史为空";
                    }
                    statusText.setText(statusValue);
                    // Only a status containing "未审核" is shown in red.
                    if (statusValue.contains("未审核")) {
                        statusText.setTextColor(Color.RED);
                    }
                }
            }

            ;
        };


        // The order of these values is the filter the loader receives.
        List<Object> filters = new ArrayList<>();
        filters.add(88);
        filters.add(orderType);
        filters.add(draftId);
        filters.add(BaseApplication.getEffectiveUserId());
        loader.load(callback, filters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vendor_detai, container, false);
        statusText = (TextView) view.findViewById(R.id.textView);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        if (getArguments() != null) {
            // The loader is chosen once per instance: strategy 2 when the "offline" argument is
            // true, otherwise a forced network load.
            if (loader == null) {
                if (getArguments().getBoolean("offline", false)) {
                    loader = ApiFactory.getStrategy(getActivity(), 2);
                } else {
                    loader = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
                }
            }
            // Each row shows columns 0, 1, 2 and 5 as "name:value", so the column names must have
            // at least six entries; price, total and goods info are hidden.
            adapter = new SortableListAdapter<Map<String, String>>(getActivity()) {
                @Override
                public int getLayoutId() {
                    return R.layout.product_detail;
                }

                @Override
                public void bindViewHolder(ViewHolder holder, int position) {
                    Map<String, String> item = (Map) getItem(position);
                    if (item != null) {
                        TextView productName = (TextView) holder.getView(R.id.product_name);
                        TextView ordertype = (TextView) holder.getView(R.id.ordertype);
                        TextView unit = (TextView) holder.getView(R.id.unit);
                        TextView number = (TextView) holder.getView(R.id.number);
                        TextView price = (TextView) holder.getView(R.id.price);
                        TextView totalMoney = (TextView) holder.getView(R.id.total_money);
                        LinearLayout detail = (LinearLayout) holder.getView(R.id.goodsinfo);

                        // Labels are the column names themselves and values are looked up by the
                        // same names, so a row missing a column shows "name:" followed by whatever
                        // concatSerializables makes of null.
                        productName.setText(BillUtils.concatSerializables(new String[]{getColumns()[0], ":", item.get(getColumns()[0])}));
                        unit.setText(BillUtils.concatSerializables(new String[]{getColumns()[1], ":", item.get(getColumns()[1])}));
                        number.setText(BillUtils.concatSerializables(new String[]{getColumns()[2], ":", item.get(getColumns()[2])}));
                        ordertype.setVisibility(View.VISIBLE);
                        ordertype.setText(BillUtils.concatSerializables(new String[]{getColumns()[5], ":", item.get(getColumns()[5])}));

                        // Price, total and goods info are hidden on every row.
                        price.setVisibility(View.GONE);
                        totalMoney.setVisibility(View.GONE);
                        detail.setVisibility(View.GONE);
                    }
                }
            };

            // The order type defaults to 1 and the draft ID to 0 when the arguments lack them.
            orderType = getArguments().getInt("orderTypeId", 1);
            draftId = getArguments().getInt("DraftID");
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            // Runs last because loadDetails reads orderType and draftId and both paths use the
            // adapter set above.
            refreshList();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The rows are wrapped in a ParcelableList so a Bundle can hold them; onCreate reads them
        // back under the same keys.
        outState.putParcelable("list", new ParcelableList<>(details));
        outState.putStringArray("keyword", keywords);
    }
}
