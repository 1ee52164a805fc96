/*
 * Shows eight key figures for one date. It asks the activity's network strategy for rows, sending
 * a fixed request code, the effective user id and the date string, then fills the text views in
 * the order the rows arrive. Ratio rows are scaled to percentages and all other rows are formatted
 * as decimals. valueIndex records whether the current range has been shown. setDateRange and
 * onHiddenChanged use it so that a hidden fragment fetches once it becomes visible, not on every
 * date change.
 */
package app.order2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.DataCallback;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class IndexStatsFragment extends Fragment {
    /**
     * Number of views filled by the current load. A value of 0 means nothing has been shown yet
     * for the current range.
     */
    int valueIndex;
    private String dateRange;
    private TextView[] valueViews;

    /**
     * The starting range is today's custom application date, formatted with BillUtils.dateFormat.
     */
    public IndexStatsFragment() {
        this.valueIndex = 0;
        this.dateRange = BillUtils.dateFormat.format(BaseApplication.getCustomDate());
    }

    private void loadData() {
        // This is reset before the request, so a failed or discarded load leaves it at 0 and the
        // next show fetches again.
        this.valueIndex = 0;
        ApiFactory.getStrategy(this.getActivity(), ApiFactory.ACTIVITY_NET).load(new DataCallback() {
            @Override
            public void handleError(String msg, Exception e) {
                DialogUtil.showToast(IndexStatsFragment.this.getActivity(), msg);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> list, String[] fields, boolean window) {
                // Results are dropped when the fragment is detached (no activity) or when the
                // window flag is set.
                if (IndexStatsFragment.this.getActivity() != null && !window) {
                    int index = 0;
                    // Row n goes to valueViews[n], so the list may hold at most eight rows.
                    for (Map<String, String> item : list) {
                        // ratio rows are shown as percentages
                        if (item.get(fields[0]).contains("率") || item.get(fields[0]).contains("比")) {
                            // The value is multiplied by 100 before it is formatted with scale 2.
                            // For example, 0.1234 becomes 12.34, which is passed with "%" to
                            // BillUtils.buildRequestUrl.
                            IndexStatsFragment.this.valueViews[index++].setText(BillUtils.buildRequestUrl(new String[]{CommonUtil.formatDecimal(CommonUtil.toBigDecimal((Object) item.get(fields[1]))
                                    .multiply(BigDecimal.valueOf(100.0)), 2), "%"}));
                        } else {
                            IndexStatsFragment.this.valueViews[index++].setText(CommonUtil.formatDecimal((Object) item.get(fields[1])));
                        }
                    }
                    // An empty list leaves this at 0, so the next show retries.
                    IndexStatsFragment.this.valueIndex = index;

                }
            }
        }, new Object[]{Integer.valueOf(41), Integer.valueOf(BaseApplication.getEffectiveUserId()), this.dateRange});
    }

    /**
     * If the view exists and is visible, this reloads right away. Otherwise it only clears
     * valueIndex, which defers the load to onHiddenChanged(false).
     */
    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
        if (this.valueViews != null && this.isVisible()) {
            this.loadData();
        } else {
            this.valueIndex = 0;
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment fetches again only if nothing is shown for the current range.
        if (!hidden && this.valueIndex == 0) {
            this.loadData();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_view, container, false);
        // The order of the slots is the order in which rows are matched: each figure followed by
        // its rate.
        this.valueViews = new TextView[8];
        this.valueViews[0] = (TextView) view.findViewById(R.id.gp);
        this.valueViews[1] = (TextView) view.findViewById(R.id.gp_rate);
        this.valueViews[2] = (TextView) view.findViewById(R.id.in_out);
        this.valueViews[3] = (TextView) view.findViewById(R.id.in_out_rate);
        this.valueViews[4] = (TextView) view.findViewById(R.id.sales_store);
        this.valueViews[5] = (TextView) view.findViewById(R.id.sales_store_rate);
        this.valueViews[6] = (TextView) view.findViewById(R.id.purin);
        this.valueViews[7] = (TextView) view.findViewById(R.id.purin_rate);
        // Every new view hierarchy loads afresh, because the old text is not kept.
        this.loadData();
        return view;
    }

    public String getDateRange() {
        return this.dateRange;
    }
}
