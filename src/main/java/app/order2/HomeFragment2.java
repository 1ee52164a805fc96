/*
 * Shows a home grid of report shortcuts in up to five sections, with badge counts fetched over the
 * network, and lets the user drag items to reorder them. onCreateView inflates or reuses the root
 * view, sets up the RecyclerView and pull-to-refresh in initViews, then loadHomeLayout reads the
 * saved section layout, or a default with sections 0 and 1, and buildItems turns it into header
 * and item rows. When the app is not offline and the adapter has badges, two requests follow:
 * requestFirstPage answers through this fragment's onListLoaded with warning badges, and
 * loadAuditList answers through its own callback with audit badges. onPause writes the current
 * item order back to preferences, and onActivityResult can rebuild the grid from a picked layout.
 */
package app.order2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import app.data.JsonCallback;
import app.model.ReportItem;
import app.report.SectionedAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.DialogUtil;
import app.util.ParcelableMap;
import app.util.PermissionLoader;
import app.util.PreferenceStore;
import app.util.RecyclerItemTouchListener;
import app.util.SwipeCallback;
import app.util.VibrateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import views.ItemPaddingDecoration;

public class HomeFragment2 extends ToolbarFragment implements JsonCallback, SwipeCallback.SwipeListener {
    private XRefreshView refreshView;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Recreated on every onCreateView with the forced-network strategy; both badge requests go
     * through it.
     */
    protected DataLoader<DataResult> loader;
    private ItemTouchHelper touchHelper;
    private List<ReportItem> itemList = new ArrayList<>();
    /**
     * Flat list of header and item rows handed to the adapter; buildItems refills it, and the
     * long-press handler reads it to keep headers from being dragged.
     */
    private List<ReportItem> warnItems = new ArrayList<>();
    /**
     * Permission flags passed to each tapped item's open call; they arrive asynchronously from
     * PermissionLoader or through setAuditMap, so a tap that comes before the loader answers
     * passes null.
     */
    private Map<String, Boolean> auditMap;
    /**
     * Created in loadHomeLayout; onPause writes through it, so onCreateView must have run before
     * the first pause.
     */
    private PreferenceStore prefs;
    private SectionedAdapter gridAdapter;

    /**
     * Rebuilds warnItems from a map keyed by section 0 to 4. Each non-empty section adds one
     * header row titled from ReportItem.typeNames, then one row per value. Sections 0–2 use the
     * plain constructor, section 3 resolves its values against warn_item and section 4 against
     * audit_list. For example, {0:[a,b], 3:[c]} gives header, a, b, header, c.
     */
    private void buildItems(Map<Integer, List<String>> types) {
        warnItems.clear();
        String[] titleNames = ReportItem.typeNames;
        List<String> warnNames = Arrays.asList(getResources().getStringArray(R.array.warn_item));
        List<String> auditNames = Arrays.asList(getResources().getStringArray(R.array.audit_list));
        for (int i = 0; i < 5; ++i) {
            List<String> vals = types.get(i);
            if (BillUtils.isEmptyValue(vals)) continue;
            warnItems.add(new ReportItem(-1, -1, titleNames[i]));
            for (String val : vals) {
                if (i < 3) {
                    warnItems.add(new ReportItem(i, val));
                } else if (i == 3) {
                    warnItems.add(new ReportItem(warnNames, i, val));
                } else {
                    warnItems.add(new ReportItem(auditNames, i, val));
                }
            }
        }

        gridAdapter.setItems(warnItems);
        // The adapter is attached only after its items are set, so the grid binds the new list.
        recyclerView.setAdapter(gridAdapter);

        // The badge flag is recomputed from the new items before hasBadges is read;
        // pull-to-refresh is enabled only when some item carries a badge.
        gridAdapter.updateBadgeFlag();
        gridAdapter.notifyDataSetChanged();
        refreshView.setEnabled(gridAdapter.hasBadges());
        // Offline, or with no badged item, no request is sent and the badges keep their current
        // values.
        if (!BaseApplication.isOfflineMode() && gridAdapter.hasBadges()){
            requestFirstPage();
            loadAuditList();
        }
    }

    /**
     * Replaces the badge keys with the given names and sets each one to "0" before a reply fills
     * in counts, so a name the reply leaves out shows 0.
     */
    private void applyAuditNames(String[] names){
        gridAdapter.setKeys(names);
        for (String name :names){
            gridAdapter.putBadge(name,"0");
        }
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the layout saved under saveHome; when none exists, sections 0 and 1 both get the
     * default_order list. The grid is then built from the result.
     */
    private void loadHomeLayout() {
        prefs = new PreferenceStore(getActivity(), "preferHome");
        Map<Integer, List<String>> types = prefs.getMap("saveHome");
        if (BillUtils.isEmptyValue(types)) {
            types = new LinkedHashMap<>();
            List<String> vals = Arrays.asList(getResources().getStringArray(R.array.default_order));
            types.put(0, vals);
            types.put(1, vals);
        }
        buildItems(types);
    }

    /**
     * Sends three positional arguments (0, the effective user id, the current time); the reply
     * returns through this fragment's onListLoaded or handleError.
     */
    private void requestFirstPage(){
        List<Object> argList = new ArrayList<>();

        argList.add(0);
        argList.add(BaseApplication.getEffectiveUserId());
        argList.add(new Date());
        loader.load(this, argList);
    }

    private void initDecoration() {
        HashMap<String, Integer> paddings = new HashMap<>();
        paddings.put("bottom", -1);
        paddings.put("left", -1);
        paddings.put("right", -1);
        paddings.put("top", -1);
        recyclerView.addItemDecoration(new ItemPaddingDecoration(paddings));
    }

    private void initViews() {
        // A null recyclerView marks the first setup. The root view, and with it the same
        // RecyclerView, is reused on later onCreateView calls, so the decoration and item touch
        // listener are added only once; adding them again would stack duplicates.
        boolean firstSetup = recyclerView == null;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        if (firstSetup) {
            initDecoration();
        }
        // Four columns per grid row.
        GridLayoutManager gridLayout = new GridLayoutManager(getActivity(), 4);
        gridLayout.setAutoMeasureEnabled(true);
        gridLayout.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(gridLayout);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // A new adapter on every setup; the click listener reads gridAdapter when a tap happens,
        // so it always uses the latest one.
        gridAdapter = new SectionedAdapter(getActivity());
        SwipeCallback swipeCallback = new SwipeCallback(gridAdapter).setSwipeListener(this);
        // The previous helper is detached first so that two helpers never handle the same
        // RecyclerView.
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        if (firstSetup) recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
                // The adapter position indexes the adapter's current items, which a drag may have
                // reordered.
                ReportItem item = gridAdapter.getItems().get(viewHolder.getAdapterPosition());
                item.open(HomeFragment2.this, auditMap);
            }

            @Override
            public void onItemLongPress(RecyclerView.ViewHolder viewHolder) {
                // Header rows cannot be dragged; for any other row the drag starts and the device
                // vibrates.
                if (!warnItems.get(viewHolder.getLayoutPosition()).isHeader()) {
                    touchHelper.startDrag(viewHolder);
                    VibrateUtil.vibrate2(getActivity(), 70L);
                }
            }
        });

        refreshView = (XRefreshView) rootView.findViewById(R.id.refresh);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onLoadMore(boolean isSilence) {

            }

            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns both badge requests. The indicator stops when
                // loadAuditList's reply arrives or when either request reports an error.
                requestFirstPage();
                loadAuditList();
            }

            @Override
            public void onHeaderMove(double fraction, int direction) {

            }

            @Override
            public void onRefresh(boolean isSilence) {
            }
        });
        // Load-more is off; only the pull-down refresh is used.
        refreshView.setPullLoadEnable(false);

    }

    /**
     * Sends eight positional arguments, with the effective user id in fifth place. The reply goes
     * to this method's own callback, not to the fragment's onListLoaded, so audit badges and
     * warning badges are handled separately.
     */
    private void loadAuditList(){
        List<Object> params = new ArrayList<>();
        params.add(74);
        params.add(-1);
        params.add(4);
        params.add("");
        params.add(BaseApplication.getEffectiveUserId());
        params.add(1);
        params.add(0);
        params.add(20);

        loader.load(new DataCallback() {
            @Override
            public void handleError(String message, Exception exception) {
                DialogUtil.showToast(getActivity(), message);
                refreshView.stopRefresh();
            }

            @Override
            public void onListLoaded(List<Map<String, String>> itemList, String[] fieldNames, boolean hasMore) {
                // A reply that comes after the screen was left has no resources to read.
                if (!isAdded()) return;
                // All audit_list badges are reset to 0 first. On the last page only, each row's
                // field 2 becomes the badge for the name in field 1. Any name containing 转款单 is
                // merged under the single key 内部转款单, so when several such rows arrive the last one
                // wins.
                applyAuditNames(getResources().getStringArray(R.array.audit_list));
                if (!hasMore) {
                    for (Map<String, String> itemData : itemList){
                        if (itemData.get(fieldNames[1]).contains("转款单"))
                            gridAdapter.putBadge("内部转款单",itemData.get(fieldNames[2]));
                        else
                            gridAdapter.putBadge(itemData.get(fieldNames[1]), itemData.get(fieldNames[2]));
                    }
                }
                refreshView.stopRefresh();
                gridAdapter.notifyDataSetChanged();
            }
        },params);
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        // Called while a drag starts or ends. Refresh stays off whenever there are no badges, and
        // the host must be a NewMainActivity, because otherwise the cast throws.
        refreshView.setEnabled(gridAdapter.hasBadges() && enabled);
        ((NewMainActivity) getActivity()).setSwipeEnabled(enabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the displayed order, which a drag may have changed. For each type 0 to 4 it
        // collects the titles in display order under the type number written as a string. Types
        // with no items are left out.
        List<ReportItem> items = gridAdapter.getItems();
        Map<String, List<String>> types = new LinkedHashMap<>();

        for (int i = 0; i < 5; ++i) {
            List<String> vals = new ArrayList<>();
            for (ReportItem item : items) {
                if (item.getType() == i) {
                    vals.add(item.getTitle());
                }
            }
            if (!vals.isEmpty())
                types.put(String.valueOf(i), vals);
        }
        prefs.putMap("saveHome", types);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and then reused. It is removed from any earlier parent
        // before being returned, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_frag_home, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        loader = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
        // Permissions load once per fragment instance; until onLoaded fires, auditMap stays null.
        if (auditMap == null) {
            new PermissionLoader(rootView.getContext(), "model").setCallback(new PermissionLoader.PermissionCallback() {
                @Override
                public void onLoaded(Map<String, Boolean> audit) {
                    auditMap = audit;
                }
            });
        }

        // initViews must run before loadHomeLayout, because buildItems uses the adapter, the
        // RecyclerView and the refresh view that it creates.
        initViews();
        loadHomeLayout();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result refreshes the audit badges. Request 1 also rebuilds the grid from the map
        // stored under the picked extra.
        if (resultCode == Activity.RESULT_OK) {
            loadAuditList();

        }
        if (data != null) {
            switch (requestCode) {
                case 1: {
                    ParcelableMap pMap = (ParcelableMap) data.getExtras().get("picked");
                    if (pMap != null) {

                        buildItems(pMap.getMap());


                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void handleError(String message, Exception exception) {
        DialogUtil.showToast(getActivity(), message);
        refreshView.stopRefresh();
    }

    @Override
    public void onListLoaded(List<Map<String, String>> itemList, String[] fieldNames, boolean hasMore) {
        if (!isAdded()) return;
        applyAuditNames(getResources().getStringArray(R.array.warn_item));
        if (!hasMore) {
            setAuditNames(fieldNames);
            for (Map<String, String> itemData : itemList) {
                gridAdapter.applyWarning(itemData);
            }
        }
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onJsonLoaded(JSONObject dataObject) {

    }

    /**
     * Lets a caller supply permissions directly, replacing whatever the loader delivered.
     */
    public void setAuditMap(Map<String, Boolean> auditMap) {
        this.auditMap = auditMap;
    }

    /**
     * Replaces the adapter's badge keys without setting any values, unlike applyAuditNames.
     */
    public void setAuditNames(String[] names) {
        gridAdapter.setKeys(names);
    }

    /**
     * Returns the list that buildItems fills, not a copy.
     */
    public List<ReportItem> getWarnItems() {
        return warnItems;
    }

}
