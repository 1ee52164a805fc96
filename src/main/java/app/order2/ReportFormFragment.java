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
import app.util.ActivityStrategyFactory;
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

/**
 * Sectioned four-column grid of report entries. The user can drag entries to reorder them, and the
 * order is saved under "saveReportForm".
 */
public class ReportFormFragment extends ToolbarFragment implements SwipeCallback.SwipeListener {
    private Map<String, Boolean> permissions;

    private PreferenceStore preferences;

    protected DataLoader<DataResult> loader;

    private List<ReportItem> reportItems = new ArrayList<>();

    private RecyclerView recyclerView;

    private SectionedAdapter adapter;

    private XRefreshView refreshView;

    private android.support.v7.widget.a.a_2 touchHelper;

    private View rootView;

    private void refreshData() {
        List<Object> filter = new ArrayList<>();
        filter.add(0);
        filter.add(BaseApplication.getEffectiveUserId());
        filter.add(new Date());
        loader.load(new DataCallback() {

            @Override
            public void handleError(String errorMessage, Exception e) {}

            @Override
            public void onListLoaded(List<Map<String, String>> list, String[] keywords, boolean softError) {
                // Every warning badge starts at "0" before results are applied, so a warning
                // missing from the new list does not keep an old count. On success the headers
                // replace these keys.
                loadWarnItems();
                if (!softError) {
                    setHeaders(keywords);
                    for (Map<String, String> item : list) {
                        adapter.applyWarning(item);
                    }
                }
                adapter.俅();
                // Ends the pull-to-refresh after a soft error as well as after a full result.
                refreshView.士();
            }
        }, filter);
    }

    private void loadWarnItems() {
        String[] warn = 藦().getStringArray(R.array.warn_item);
        adapter.setKeys(warn);
        for (String aWarn : warn) {
            adapter.putBadge(aWarn, "0");
        }

        adapter.俅();
    }

    private Map<String, Class<? extends Activity>> activityClasses = CommonUtil.getActivityMap();

    /**
     * 读取存盘的顺序,并生成相应的ReportForm
     */
    private void buildReportItems() {
        // Saved keys are section indexes into ReportItem.sectionNames. With nothing saved, the
        // defaults are section 2 for reports and section 3 for warnings.
        Map<Integer, List<String>> items = preferences.getMap("saveReportForm");
        // Production builds take warning names from saas_warn_item.
        final List<String> warnItems = Arrays.asList(藦().getStringArray(BaseApplication.isProduction() ? R.array.saas_warn_item : R.array.warn_item));

        if (BillUtils.isEmptyValue(items)) {
            items = new LinkedHashMap<>();
            items.put(2, Arrays.asList(藦().getStringArray(R.array.report_order)));
            items.put(3, warnItems);
        }

        for (Map.Entry<Integer, List<String>> item : items.entrySet()) {
            String[] sectionNames = ReportItem.sectionNames;

            // Each section starts with a header item whose section is -1.
            reportItems.add(new ReportItem(-1, -1, sectionNames[item.getKey()]));

            for (String name : item.getValue()) {
                // Sections below 3 hold plain reports. Section 3 and above hold warning entries,
                // which get the warning name list.
                if (item.getKey() < 3) {
                    reportItems.add(new ReportItem(item.getKey(), name));
                } else {
                    reportItems.add(new ReportItem(warnItems, item.getKey(), name));
                }
            }

        }

        adapter.俅();
    }

    private void initViews() {
        recyclerView = ((RecyclerView) rootView.findViewById(R.id.recyclerView));
        recyclerView.setItemAnimator(new android.support.v7.widget.ai());

        HashMap<String, Integer> padding = new HashMap<>();
        padding.put("bottom", -1);
        padding.put("left", -1);
        padding.put("right", -1);
        padding.put("top", -1);
        recyclerView.驶(new ItemPaddingDecoration(padding));

        GridLayoutManager layoutManager = new GridLayoutManager(藥(), 4);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SectionedAdapter(藥());
        adapter.setItems(reportItems);

        touchHelper = new android.support.v7.widget.a.a_2(new SwipeCallback(adapter).setSwipeListener(this));
        touchHelper.驶(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.驶(new RecyclerItemTouchListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.w viewHolder) {
                ReportItem item = (ReportItem) adapter.getItems().get(viewHolder.士());
                item.open(ReportFormFragment.this, permissions);
            }

            @Override
            public void onItemLongPress(RecyclerView.w viewHolder) {
                // Headers cannot be dragged.
                if (reportItems.get(viewHolder.示()).isHeader()) {
                    return;
                }
                touchHelper.始(viewHolder);
                VibrateUtil.vibrate2(ReportFormFragment.this.藥(), 70L);
            }
        });

        refreshView = (XRefreshView) rootView.findViewById(R.id.refresh);
        refreshView.setXRefreshViewListener(new XRefreshView.b_2() {
            @Override
            public void 驶() {
                refreshData();
            }

            @Override
            public void 始(boolean isSilence) {

            }

            @Override
            public void 驶(double headerMovePercent, int offsetY) {

            }

            @Override
            public void 驶(boolean oldState) {

            }
        });
        // Only pull-to-refresh is used; loading more is off.
        refreshView.setPullLoadEnable(false);
    }


    @Override
    public void setSwipeEnabled(boolean enabled) {
        refreshView.setEnabled(enabled);
        ((NewMainActivity) 藡()).setSwipeEnabled(enabled);
    }

    @Override
    public void 示(boolean isVisibleToUser) {
        super.示(isVisibleToUser);
        // Data is reloaded every time the page becomes visible.
        if (isVisibleToUser) {
            refreshData();
        }
    }

    @Override
    public void 釔п惂() {
        super.釔п惂();
        List<ReportItem> reportItems = adapter.getItems();
        Map<String, List<String>> saveMap = new LinkedHashMap<>();
        for (int i = 0; i < 5; i++) {
            List<String> section = new ArrayList<>();
            for (ReportItem reportItem : reportItems) {
                if (reportItem.getSection() == i) {
                    section.add(reportItem.getName());
                }
            }
            if (!section.isEmpty()) {
                saveMap.put(String.valueOf(i), section);
            }
        }
        preferences.putMap("saveReportForm", saveMap);
    }

    @Override
    public View 驶(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is reused across view creations. It must be detached from its old parent
        // first, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_frag_report, container, false);
        }
        ViewGroup vp = (ViewGroup) rootView.getParent();
        if (vp != null) {
            vp.removeView(rootView);
        }
        loader = ActivityStrategyFactory.getStrategy(藥(), 3);
        preferences = new PreferenceStore(藥(), "preferReportForm");
        initViews();
        buildReportItems();

        return rootView;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }

    public void setHeaders(String[] headers) {
        adapter.setKeys(headers);
    }
}
