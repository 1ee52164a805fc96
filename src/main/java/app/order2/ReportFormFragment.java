/*
 * Shows a four-column grid of report shortcuts grouped into sections, with badges on its warning
 * items, and remembers the user's drag order. buildReportItems builds the items from the saved
 * order or defaults, each headed by a header item; refreshData reloads the badges on
 * pull-to-refresh or when the page becomes visible. Items are opened on tap with the permissions
 * handed in by setPermissions, long-pressed non-header items are dragged, and onPause saves each
 * section's titles back to the same preference key.
 */
package app.order2;

import android.app.Activity;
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

import app.billing.DataResult;
import app.data.DataCallback;
import app.data.DataLoader;
import app.model.ReportItem;
import app.report.SectionedAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.PreferenceStore;
import app.util.RecyclerItemTouchListener;
import app.util.SwipeCallback;
import app.util.VibrateUtil;
import views.ItemPaddingDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportFormFragment extends ToolbarFragment implements SwipeCallback.SwipeListener {
    /**
     * Handed in through setPermissions and passed to each item on tap; it stays null if no caller
     * sets it.
     */
    private Map<String, Boolean> permissions;

    private PreferenceStore preferences;

    protected DataLoader<DataResult> loader;

    /**
     * The list given to the adapter; it holds header items with type -1 and report items typed by
     * their section number.
     */
    private List<ReportItem> reportItems = new ArrayList<>();

    private RecyclerView recyclerView;

    private SectionedAdapter adapter;

    private XRefreshView refreshView;

    private android.support.v7.widget.helper.ItemTouchHelper touchHelper;

    private View rootView;

    /**
     * Asks for warning counts for the effective user and the current date, then rebuilds the
     * badges.
     */
    private void refreshData() {
        List<Object> filter = new ArrayList<>();
        filter.add(0);
        filter.add(BaseApplication.getEffectiveUserId());
        filter.add(new Date());
        loader.load(new DataCallback() {

            @Override
            public void handleError(String errorMessage, Exception e) {
                // Stopping the refresh here keeps a failed request from leaving the pull spinner
                // running.
                refreshView.stopRefresh();
            }

            @Override
            public void onListLoaded(List<Map<String, String>> list, String[] keywords, boolean softError) {
                // Every badge is reset to "0" before the new counts arrive, so a warning absent
                // from the result shows zero rather than an old count.
                loadWarnItems();
                // On a soft error the reset badges remain, the keys stay the warn_item names, and
                // the spinner still stops.
                if (!softError) {
                    setHeaders(keywords);
                    for (Map<String, String> item : list) {
                        adapter.applyWarning(item);
                    }
                }
                adapter.notifyDataSetChanged();
                refreshView.stopRefresh();
            }
        }, filter);
    }

    private void loadWarnItems() {
        String[] warn = getResources().getStringArray(R.array.warn_item);
        adapter.setKeys(warn);
        for (String aWarn : warn) {
            adapter.putBadge(aWarn, "0");
        }

        adapter.notifyDataSetChanged();
    }

    private Map<String, Class<? extends Activity>> activityClasses = CommonUtil.getActivityMap();

    /**
     * 读取存盘的顺序,并生成相应的ReportForm
     */
    private void buildReportItems() {
        // Saved sections map a section number to the item titles in their dragged order.
        Map<Integer, List<String>> items = preferences.getMap("saveReportForm");
        final List<String> warnItems = Arrays.asList(getResources().getStringArray(BaseApplication.isProduction() ? R.array.saas_warn_item : R.array.warn_item));

        // With nothing saved the defaults are section 2 with the report_order names and section 3
        // with the warning names; a LinkedHashMap keeps them in that order.
        if (BillUtils.isEmptyValue(items)) {
            items = new LinkedHashMap<>();
            items.put(2, Arrays.asList(getResources().getStringArray(R.array.report_order)));
            items.put(3, warnItems);
        }

        for (Map.Entry<Integer, List<String>> item : items.entrySet()) {
            String[] sectionNames = ReportItem.typeNames;

            // Each section opens with a header item whose type and position are -1; its title is
            // looked up in ReportItem.typeNames by section number.
            reportItems.add(new ReportItem(-1, -1, sectionNames[item.getKey()]));

            for (String name : item.getValue()) {
                // Sections numbered 3 and above get the warning name list as well.
                if (item.getKey() < 3) {
                    reportItems.add(new ReportItem(item.getKey(), name));
                } else {
                    reportItems.add(new ReportItem(warnItems, item.getKey(), name));
                }
            }

        }

        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        recyclerView = ((RecyclerView) rootView.findViewById(R.id.recyclerView));
        recyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());

        HashMap<String, Integer> padding = new HashMap<>();
        padding.put("bottom", -1);
        padding.put("left", -1);
        padding.put("right", -1);
        padding.put("top", -1);
        recyclerView.addItemDecoration(new ItemPaddingDecoration(padding));

        // A span count of 4 puts four items on each row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SectionedAdapter(getActivity());
        adapter.setItems(reportItems);

        // Dragging is handled by SwipeCallback on the adapter, which reports back through this
        // fragment's setSwipeEnabled.
        touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(new SwipeCallback(adapter).setSwipeListener(this));
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
                // The adapter position is used so the tapped item matches the adapter's current
                // order after drags.
                ReportItem item = adapter.getItems().get(viewHolder.getAdapterPosition());
                item.open(ReportFormFragment.this, permissions);
            }

            @Override
            public void onItemLongPress(RecyclerView.ViewHolder viewHolder) {
                // Headers are never dragged, so sections keep their header first.
                if (reportItems.get(viewHolder.getLayoutPosition()).isHeader()) {
                    return;
                }
                touchHelper.startDrag(viewHolder);
                VibrateUtil.vibrate2(ReportFormFragment.this.getActivity(), 70L);
            }
        });

        refreshView = (XRefreshView) rootView.findViewById(R.id.refresh);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadMore(boolean isSilence) {

            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {

            }

            @Override
            public void onRefresh(boolean oldState) {

            }
        });
        // Only pull-down refresh is used; loading more at the bottom is turned off.
        refreshView.setPullLoadEnable(false);
    }


    @Override
    public void setSwipeEnabled(boolean enabled) {
        // Switches pull-to-refresh and the host activity's swiping off or on together; the cast
        // requires the host to be NewMainActivity.
        refreshView.setEnabled(enabled);
        ((NewMainActivity) getContext()).setSwipeEnabled(enabled);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Data is reloaded every time the page becomes visible; a page shown before its view
        // exists loads once onCreateView has built it.
        if (isVisibleToUser && adapter != null) {
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause captures the order left by any drag before the page leaves the screen.
        List<ReportItem> reportItems = adapter.getItems();
        Map<String, List<String>> saveMap = new LinkedHashMap<>();
        // Only types 0 to 4 are saved; headers have type -1 and are never saved, since
        // buildReportItems recreates them.
        for (int i = 0; i < 5; i++) {
            List<String> section = new ArrayList<>();
            for (ReportItem reportItem : reportItems) {
                if (reportItem.getType() == i) {
                    section.add(reportItem.getTitle());
                }
            }
            // Empty sections are skipped, so a section whose items were all dragged away is not
            // saved.
            if (!section.isEmpty()) {
                saveMap.put(String.valueOf(i), section);
            }
        }
        preferences.putMap("saveReportForm", saveMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is reused across view creations. It must be detached from its old parent
        // first, because a view can have only one parent.
        // The views and the entries are built with the root view only, so a reused root view
        // keeps one adapter and one copy of each entry.
        boolean newRootView = rootView == null;
        if (newRootView) {
            rootView = inflater.inflate(R.layout.layout_frag_report, container, false);
        }
        ViewGroup vp = (ViewGroup) rootView.getParent();
        if (vp != null) {
            vp.removeView(rootView);
        }
        loader = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
        // Reopened on each view creation under "preferReportForm", the same store that
        // buildReportItems reads and onPause writes.
        preferences = new PreferenceStore(getActivity(), "preferReportForm");
        if (newRootView) {
            initViews();
            buildReportItems();
            if (getUserVisibleHint()) {
                refreshData();
            }
        }

        return rootView;
    }

    /**
     * Must be called before items are tapped, since each item opens with this map.
     */
    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }

    public void setHeaders(String[] headers) {
        adapter.setKeys(headers);
    }
}
