/*
 * Shows report entries in a four-column grid split into section headers, restores their grouping
 * and order from preferences, and saves them back on pause. onCreateView reuses one inflated root
 * view. setupViews then wires the list, drag-to-reorder and pull-to-refresh, and restoreAudits
 * fills the shared items list. Badge counts come from requestData, which runs on pull-to-refresh,
 * when the page becomes visible, and when an opened screen returns RESULT_OK. Each response first
 * resets every badge to "0" through loadAuditList and then overlays the returned counts.
 */
package app.order2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andview.refreshview.XRefreshView;
import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.NewMainActivity;

import app.report.SectionedAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.PermissionLoader;
import app.util.PreferenceStore;
import app.util.RecyclerItemTouchListener;
import app.util.SwipeCallback;
import app.util.VibrateUtil;
import app.util.DialogUtil;
import app.model.ReportItem;
import app.data.DataCallback;
import app.data.DataLoader;
import app.billing.DataResult;
import views.ItemPaddingDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuditListFragment extends ToolbarFragment implements SwipeCallback.SwipeListener {
    private RecyclerView recyclerView;
    private SectionedAdapter auditAdapter;
    private View rootView;
    private PreferenceStore preferences;
    /**
     * Permission map passed to each item on click. The PermissionLoader callback in onCreateView
     * or setAuditStates fills it, and it stays null until one of them runs.
     */
    private Map<String, Boolean> auditStates;
    private List<ReportItem> items = new ArrayList<>();
    private android.support.v7.widget.helper.ItemTouchHelper touchHelper;
    private XRefreshView refreshView;
    protected DataLoader<DataResult> dataLoader;

    private void setupViews() {
        // The root view is reused across onCreateView calls, so recyclerView is null only on the
        // first setup. The decoration and touch listener are added only then, because adding them
        // again would stack duplicates on the same RecyclerView.
        boolean firstSetup = recyclerView == null;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        dataLoader = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
        ItemPaddingDecoration divider = new ItemPaddingDecoration(new HashMap<String, Integer>() {{
            put("left", -1);
            put("right", -1);
            put("top", -1);
            put("bottom", -1);
        }});

        if (firstSetup) {
            recyclerView.addItemDecoration(divider);
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        auditAdapter = new SectionedAdapter(getActivity());
        auditAdapter.setItems(items);

        // A new helper is built around the new adapter, and the previous one is detached first so
        // only one drag helper acts on the list.
        final android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(new SwipeCallback(auditAdapter).setSwipeListener(this));
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        touchHelper = itemTouchHelper;
        itemTouchHelper.attachToRecyclerView(recyclerView);
        //设置adapter
        recyclerView.setAdapter(auditAdapter);
        //设置Item点击、长按拖动
        if (firstSetup) recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(recyclerView) {

            @Override
            public void onItemClick(final RecyclerView.ViewHolder viewHolder) {
                // Reads the adapter field, not a captured copy, so clicks still resolve after a
                // later setupViews replaces the adapter.
                ReportItem item = auditAdapter.getItems().get(viewHolder.getAdapterPosition());
                item.open(AuditListFragment.this, auditStates);
            }

            @Override
            public void onItemLongPress(final RecyclerView.ViewHolder viewHolder) {
                // Headers cannot be dragged. Other items start a drag and give a short vibration.
                ReportItem item = items.get(viewHolder.getLayoutPosition());
                if (item.isHeader()) {
                    return;
                }
                touchHelper.startDrag(viewHolder);
                VibrateUtil.vibrate2(getActivity(), 70);
            }
        });
        refreshView = (XRefreshView) rootView.findViewById(R.id.refresh);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only reloads badge counts; load-more is turned off below, so the
                // other listener methods stay empty.
                requestData();
            }

            @Override
            public void onHeaderMove(double percent, int offset) {

            }

            @Override
            public void onLoadMore(boolean value) {
            }

            @Override
            public void onRefresh(boolean value) {
            }
        });
        refreshView.setPullLoadEnable(false);
    }

    private void loadAuditList() {
        // Every key in the resource array gets its badge reset to "0", so a key missing from the
        // latest response shows zero rather than an older count.
        String[] audit_list = getResources().getStringArray(R.array.audit_list);

        this.auditAdapter.setKeys(audit_list);
        for (String itemKey: audit_list) {
            this.auditAdapter.putBadge(itemKey, "0");
        }
        auditAdapter.notifyDataSetChanged();
    }

    private void restoreAudits() {
        preferences = new PreferenceStore(this.getActivity(), "preferAudit");
        // The saved map is keyed by section type, with titles in their saved order. When nothing
        // usable is stored, one section of type 4 holding the default list is used. When
        // BaseApplication.isProduction() is true, a different array supplies those defaults.
        Map<Integer, List<String>> preferValue = preferences.getMap("saveAudit");
        List<String> defaultValue = Arrays.asList(getResources().getStringArray(BaseApplication.isProduction() ?
                R.array.saas_audit_list :
                R.array.audit_list));

        // A re-created view builds the grid again, so the old entries go first.
        items.clear();
        if (BillUtils.isEmptyValue(preferValue)) {
            preferValue = new LinkedHashMap<Integer, List<String>>() {{
                put(4, defaultValue);
            }};

        }

        // Each entry becomes a header item (type -1) titled from ReportItem.typeNames at the
        // entry's key, followed by one item per title, so the key must be a valid index there. The
        // default case gives header typeNames[4] and then every default title.
        for (Map.Entry<Integer, List<String>> entry : preferValue.entrySet()) {
            String[] levelNames = ReportItem.typeNames;
            int key = entry.getKey();
            items.add(new ReportItem(-1, -1, levelNames[key]));
            for (String item : entry.getValue()) {
                items.add(new ReportItem(defaultValue, key, item));
            }
        }

        auditAdapter.notifyDataSetChanged();
    }

    private void requestData() {
        // The loader reads these values by position, so their order and count must stay as they
        // are.
        final List<Object> paramList = new ArrayList<>();
        paramList.add(74);
        paramList.add(-1);
        paramList.add(4);
        paramList.add("");
        paramList.add(BaseApplication.getEffectiveUserId());
        paramList.add(1);
        paramList.add(0);
        paramList.add(20);
        dataLoader.load(new DataCallback() {
            @Override
            public void handleError(String reason, Exception e) {
                DialogUtil.showToast(getActivity(), reason);
                refreshView.stopRefresh();
            }

            @Override
            public void onListLoaded(List<Map<String, String>> list, String[] cols, boolean noData) {
                // Column 1 holds the title and column 2 the count. Every row whose title contains
                // the fixed text writes to one shared badge key, so with several such rows the
                // last count wins.
                loadAuditList();
                if (!noData) {
                    for (Map<String, String> item: list) {
                        if (item.get(cols[1]).contains("转款单")) {
                            auditAdapter.putBadge("内部转款单", item.get(cols[2]));
                        } else {
                            auditAdapter.putBadge(item.get(cols[1]), item.get(cols[2]));
                        }
                    }
                }
                refreshView.stopRefresh();
                auditAdapter.notifyDataSetChanged();
            }
        }, paramList);
    }


    /**
     * SwipeCallback calls this through SwipeListener. It toggles pull-to-refresh and the host
     * activity's swiping together, so the host must be a NewMainActivity or the cast fails.
     */
    @Override
    public void setSwipeEnabled(boolean enabled) {
        refreshView.setEnabled(enabled);
        ((NewMainActivity) this.getActivity()).setSwipeEnabled(enabled);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.auditAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The pager can make this page visible before its view (and loader) exist; the counts
        // are then requested on a later visit.
        if (visible && dataLoader != null) {
            requestData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Collects titles per type 0 to 4 in adapter order, so a dragged order is what gets saved.
        // Headers (type -1) and types outside that range are dropped, and empty types are left
        // out. Items of types 2 and 4 give {"2": [...], "4": [...]} in ascending type order.
        List<ReportItem> items = auditAdapter.getItems();
        Map<String, List<String>> auditsMap = new LinkedHashMap<>();
        for (int i = 0; i < 5; i++) {
            List<String> audits = new ArrayList<>();
            for (ReportItem item: items) {
                if (item.getType() == i) {
                    audits.add(item.getTitle());
                }
            }
            if (!audits.isEmpty()) {
                auditsMap.put(String.valueOf(i), audits);
            }
        }
        preferences.putMap("saveAudit", auditsMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and kept. On later calls it is first removed from its previous parent,
        // because a view that still has a parent cannot be added to a new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_audit_list, container, false);
        }

        ViewGroup parent =  (ViewGroup)rootView.getParent();
        if(null != parent) {
            parent.removeView(rootView);
        }

        preferences = new PreferenceStore(getActivity(), "preferAudit");

        // Permissions are requested only while no map is held, so a map from setAuditStates or an
        // earlier load is kept.
        if (auditStates == null) {
            PermissionLoader permissionLoader = new PermissionLoader(rootView.getContext(), "model");
            permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
                @Override
                public void onLoaded(Map<String, Boolean> map) {
                    auditStates = map;
                }
            });
        }
        setupViews();
        restoreAudits();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return refreshes the counts.
        if (resultCode == Activity.RESULT_OK) {
            requestData();
        }
    }

    public void setAuditStates (Map<String, Boolean> auditStates) {
        this.auditStates = auditStates;
    }
}
