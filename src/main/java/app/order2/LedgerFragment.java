/*
 * Pages through one of two summary lists, chosen by the "isleger" argument, into an XListView and
 * keeps running totals over all loaded rows for a footer. requestPage sends the current keyword,
 * page and start date. onListLoaded appends the rows, advances pageIndex, adds their amounts to
 * the totals and redraws the footer. setKeyword and setStartDate start over from page 1 with
 * cleared rows and zeroed totals, and load-more asks for the next page.
 */
package app.order2;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseScanActivity;

import app.report.SummaryListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.data.DataCallback;
import app.data.DataLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import views.XListView;

public class LedgerFragment extends android.support.v4.app.Fragment implements DataCallback {

    private XListView listView;
    private DataLoader loader;
    private SummaryListAdapter adapter;
    private String keyword = "";
    private int pageSize = 20;
    /**
     * Next page to request. It starts at 1 and advances only when a page returns data, so an empty
     * or failed page is requested again on the next load-more.
     */
    private int pageIndex = 1;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalIncome = BigDecimal.ZERO;
    private BigDecimal totalExpense = BigDecimal.ZERO;
    private BigDecimal totalBalance = BigDecimal.ZERO;
    private boolean isLedger = true;
    private String startDate = BillUtils.dateFormat.format(BaseApplication.getCustomDate());

    private void requestPage() {
        List<Object> params = new ArrayList<>();
        // The two modes use different request codes and parameter orders: the user id comes before
        // the start date for the ledger and after it otherwise.
        if (isLedger) {
            params.add(54);
            params.add(keyword);
            params.add(pageSize);
            params.add(pageIndex);
            params.add(BaseApplication.getEffectiveUserId());
            params.add(startDate);
        } else {
            params.add(106);
            params.add(pageSize);
            params.add(pageIndex);
            params.add(startDate);
            params.add(BaseApplication.getEffectiveUserId());
        }
        loader.load(this, params);
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
        // Before the view and loader exist, or while hidden, the date is only stored and is used
        // by the next request. Totals are zeroed together with the rows because they are sums of
        // the loaded rows and would otherwise count page 1 twice.
        if (loader != null && isVisible()) {
            adapter.clearItems();
            totalAmount = BigDecimal.ZERO;
            totalIncome = BigDecimal.ZERO;
            totalExpense = BigDecimal.ZERO;
            totalBalance = BigDecimal.ZERO;
            pageIndex = 1;
            requestPage();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On showing, a page is requested only when the adapter counts as empty, so switching back
        // keeps pages already loaded.
        if (hidden == false && BillUtils.isEmptyValue(adapter.getCount())) {
            requestPage();
        }
        if (hidden == false) {
            ((BaseScanActivity) getActivity()).setActionIcon(R.drawable.filter);
        }
    }

    /**
     * Uses adapter and loader without a check, so onCreateView must have run.
     */
    public void setKeyword(String keyword) {
        totalAmount = BigDecimal.ZERO;
        totalIncome = BigDecimal.ZERO;
        totalExpense = BigDecimal.ZERO;
        totalBalance = BigDecimal.ZERO;
        adapter.clearItems();
        ((BaseScanActivity) getActivity()).dismissLoading();
        this.keyword = keyword;
        pageIndex = 1;
        requestPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.ledger, container, false);
        listView = (XListView) inflate.findViewById(R.id.listView);

        loader = ApiFactory.getStrategy(getActivity(), ApiFactory.ACTIVITY_NET);

        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);

        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                // nothing happen
            }

            @Override
            public void onLoadMore() {
                requestPage();
            }
        });

        adapter = new SummaryListAdapter(getActivity());
        adapter.setColumnCount(3);
        adapter.attachListView(listView, true);
        listView.setAdapter(adapter);
        // A missing flag selects the non-ledger list, and the adapter category follows the mode.
        isLedger = getArguments().getBoolean("isleger", false);
        adapter.setCategory(isLedger ? 13 : 0);
        ((BaseScanActivity) getActivity()).setActionIcon(R.drawable.filter);
        requestPage();

        return inflate;
    }

    public String getStartDate() {
        return this.startDate;
    }

    @Override
    public void handleError(String reason, Exception e) {
        // Callbacks can arrive after the fragment is detached, when getActivity() is null, and are
        // ignored then.
        if (getActivity() == null) {
            return;
        }
        ((BaseScanActivity) getActivity()).showError(reason);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> list, String[] cols, boolean noData) {
        if (getActivity() == null) {
            return;
        }

        listView.stopRefresh();
        listView.stopLoadMore();
        adapter.setColumnNames(cols);
        ((BaseScanActivity) getActivity()).dismissLoading();
        if (!noData) {
            pageIndex++;
            for (Map<String, String> row : list) {
                // The ledger sums columns 3 to 6 into the four totals. The other list sums columns
                // 2 to 4 into amount, expense and balance, leaving income at zero. Two pages whose
                // amount column adds up to 100 each show 200.
                if (isLedger) {
                    totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) row.get(cols[3])));
                    totalIncome = totalIncome.add(CommonUtil.toBigDecimal((Object) row.get(cols[4])));
                    totalExpense = totalExpense.add(CommonUtil.toBigDecimal((Object) row.get(cols[5])));
                    totalBalance = totalBalance.add(CommonUtil.toBigDecimal((Object) row.get(cols[6])));
                } else {
                    totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) row.get(cols[2])));
                    totalExpense = totalExpense.add(CommonUtil.toBigDecimal((Object) row.get(cols[3])));
                    totalBalance = totalBalance.add(CommonUtil.toBigDecimal((Object) row.get(cols[4])));
                }
            }
            adapter.addItems((Collection) list);
        }
        // The toast appears only when this response had no data and the list holds no rows besides
        // its header and footer views.
        if (noData &&(adapter.getCount()-listView.getHeaderViewsCount()-listView.getFooterViewsCount() == 0)) {
            Toast.makeText(getActivity(), "没有找到符合的内容", Toast.LENGTH_SHORT).show();
        }
        listView.stopRefresh();
        listView.stopLoadMore();
        SparseArray<String> footerSum = new SparseArray<>();
        // Footer cells 0 to 3. In the non-ledger list the first cell is blank and the totals shift
        // one cell right.
        if (isLedger) {
            footerSum.put(0, CommonUtil.formatDecimal(totalAmount));
            footerSum.put(1, CommonUtil.formatDecimal(totalIncome));
            footerSum.put(2, CommonUtil.formatDecimal(totalExpense));
            footerSum.put(3, CommonUtil.formatDecimal(totalBalance));
        } else {
            footerSum.put(0, "");
            footerSum.put(1, CommonUtil.formatDecimal(totalAmount));
            footerSum.put(2, CommonUtil.formatDecimal(totalExpense));
            footerSum.put(3, CommonUtil.formatDecimal(totalBalance));
        }
        adapter.updateFooter(footerSum, 4);
    }
}
