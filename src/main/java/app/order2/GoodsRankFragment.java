/*
 * Shows today's and this month's rankings as rows inflated from one item layout, and lets each
 * row's arrow open a fuller ranking screen. Work starts in onCreateView, which asks for the
 * "ordergoods" permissions; their callback records whether amounts may be shown, marks the
 * fragment ready and calls rebuildLayouts. On the first pass that starts loadRankings, whose
 * callback feeds each row to addRankRow; later passes only reattach the row views already kept in
 * rankItems. Rows are attached only while dataLoaded is true, and onDestroyView detaches them and
 * clears that flag.
 */
package app.order2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseFragmentActivity;
import com.fensatra.t1fx.activity.RankingMore;
import com.fensatra.t1fx.activity.StaffSalesRanking;

import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsRankFragment extends android.support.v4.app.Fragment {
    /**
     * Set from the "查看金额权限" permission; when false every amount shows as "***".
     */
    private boolean canViewAmount;

    private LinearLayout monthLayout;

    private LinearLayout todayLayout;

    private DataLoader loader;

    private String[] keys;

    /**
     * True only between the permission callback and onDestroyView, so rows are never added to
     * layouts of a destroyed view.
     */
    private boolean dataLoaded = false;

    /**
     * One single-entry map per row, keyed by the row's date-range value, holding the row's view so
     * it can be reattached after the view is recreated.
     */
    private List<Map<String, View>> rankItems;//记录排行榜布局

    /**
     * A null or empty rankItems means nothing has been fetched yet, so it creates the list and
     * fetches; otherwise it reuses the cached views and makes no request.
     */
    private void rebuildLayouts() {
        if (rankItems == null || rankItems.isEmpty()) {
            rankItems = new ArrayList<>();
            loadRankings();
            return;
        }

        // Only entries keyed "今日" or "本月" are reattached; a view under any other key is left out
        // of both layouts.
        for (Map<String, View> rankItem : rankItems) {
            if ((rankItem.get("今日") != null)) {
                todayLayout.addView(rankItem.get("今日"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else if (rankItem.get("本月") != null) {
                monthLayout.addView(rankItem.get("本月"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Builds one ranking row from a result map whose column names come from keys; keys[0] is the
     * item name, keys[2] the quantity, keys[3] the amount, keys[4] the date range and keys[5] the
     * ranking type.
     */
    private void addRankRow(final Map<String, String> row) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // A one-pixel top margin leaves a thin gap between stacked rows.
        params.topMargin = 1;

        View view = View.inflate(getActivity(), R.layout.ranking_item, null);

        TextView typeName = (TextView) view.findViewById(R.id.typename);
        TextView itemName = (TextView) view.findViewById(R.id.name);
        TextView numbers = (TextView) view.findViewById(R.id.number);
        TextView amount = (TextView) view.findViewById(R.id.money);
        ImageButton arrow = (ImageButton) view.findViewById(R.id.imageButton);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Staff sales rankings open their own screen without extras; every other type
                // opens RankingMore with the type, the date range, a title and the same 0x2c code
                // that loadRankings sends.
                if (row.get(keys[5]).contains("业务员成单金额排行")) {
                    intent = new Intent(getActivity(), StaffSalesRanking.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(getActivity(), RankingMore.class);
                    intent.putExtra("typename", row.get(keys[5]));
                    intent.putExtra("datelimit", row.get(keys[4]));
                    // The title joins the date range, the type with "最大" and "最多" removed, and
                    // "排行"; for example "本月" and "销售最多" give "本月销售排行".
                    intent.putExtra("title", row.get(keys[4]) + row.get(keys[5]).replace("最大", "").replace("最多", "") + "排行");
                    intent.putExtra("callno", 0x2c);
                    startActivity(intent);
                }


            }
        });

        typeName.setText(row.get(keys[5]));

        // The staff row carries no item, quantity or amount, so those fields are blanked and only
        // the type name and arrow remain.
        if ("业务员成单金额排行".equals(row.get(keys[5]))) {
            itemName.setText("");
            numbers.setText("");
            amount.setText("");
        } else {
            itemName.setText(row.get(keys[0]));
            // Types containing "回款" have no quantity, so that field is hidden instead of showing
            // an empty number.
            if (row.get(keys[5]).contains("回款")) {
                numbers.setVisibility(View.GONE);
            } else {
                numbers.setText(String.format("数量：%s", CommonUtil.formatDecimal(row.get(keys[2]), BillUtils.quantityScale)));
            }
            // The amount goes through formatDecimal only when canViewAmount is true.
            amount.setText(String.format("金额：%s", canViewAmount ? CommonUtil.formatDecimal((Object) row.get(keys[3])) : "***"));
        }


        // Rows whose range is "今日" go to the today list and all others to the month list; while
        // dataLoaded is false the view is only cached.
        if (dataLoaded) {
            if ("今日".equals(row.get(keys[4]))) {
                todayLayout.addView(view, params);
            } else {
                monthLayout.addView(view, params);
            }

        }

        // The view is cached even when it was not attached, so rebuildLayouts can place it later.
        Map<String, View> maps = new HashMap<>();
        maps.put(row.get(keys[4]), view);
        rankItems.add(maps);


    }

    @Override
    public void onDestroyView() {
        // Detaching the rows here lets the cached views be added to the new layouts, since a view
        // can have only one parent; resetting the flag holds back rows until permissions reload.
        todayLayout.removeAllViews();
        monthLayout.removeAllViews();
        dataLoaded = false;
        super.onDestroyView();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_goods, container, false);

        todayLayout = (LinearLayout) view.findViewById(R.id.todaylayout);
        monthLayout = (LinearLayout) view.findViewById(R.id.cust);
        loader = ApiFactory.getStrategy(getActivity(), ApiFactory.ACTIVITY_NET);

        //-----------加载权限-----------------------//
        new PermissionLoader(getActivity(), "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> maps) {
                // Runs on every view creation, so rows are rebuilt each time the view comes back.
                canViewAmount = maps.get("查看金额权限");
                dataLoaded = true;
                rebuildLayouts();

            }
        });

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.rank_layout);
        LinearLayout.LayoutParams hiddenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hiddenParams.topMargin = 1;

        //这里把业务员销售排行藏起来了
        if (!BaseApplication.isProduction()) {
            // Outside production a "业务员销售排行" entry is inserted above the rankings.
            View hidden = View.inflate(getActivity(), R.layout.ranking_item, null);
            TextView title = (TextView) hidden.findViewById(R.id.typename);
            // Giving the title weight 1 lets it take the row's free width; the cast requires the
            // title's parent to be a LinearLayout.
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
            titleParams.weight = 1;
            title.setLayoutParams(titleParams);
            title.setText("业务员销售排行");
            hidden.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Permissions are loaded again on each tap, so the check uses their current
                    // value rather than the one read at view creation.
                    new PermissionLoader(GoodsRankFragment.this.getActivity(), "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
                        @Override
                        public void onLoaded(Map<String, Boolean> maps) {
                            if (!CommonUtil.isTrue(maps.get("业务员销售排行"))) {
                                DialogUtil.showToast(getActivity(), R.string.author_forbidden);
                                return;
                            }
                            Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
                            intent.putExtra("name", "业务员销售排行");
                            intent.putExtra("className", StatisticsSearchFragment.class.getCanonicalName());
                            startActivity(intent);
                        }
                    });
                }
            });
            // Index 0 places the entry first in rank_layout.
            layout.addView(hidden, 0, hiddenParams);
        }

        return view;
    }

    /**
     * Clears the cache and requests rankings for the effective user and the current date; rows are
     * built in the callback, so rankItems must already exist when this runs.
     */
    public void loadRankings() {
        rankItems.clear();
        DataCallback callback = new DataCallback() {
            @Override
            public void handleError(String errorMessage, Exception e) {
                // An error that arrives after the fragment stops being visible is dropped instead
                // of shown.
                if (!isVisible()) {
                    return;
                }
                DialogUtil.showToast(getActivity(), errorMessage);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> list, String[] keywords, boolean softError) {
                keys = keywords;

                // Checked before the staff row is added, so server rows are added only if the
                // cache was empty when the callback began.
                boolean numbers = BillUtils.isEmptyValue(rankItems);

                // The staff row is built with its own column names but read through keys like any
                // other row, so its fields show only where those names match the keywords.
                if (!BaseApplication.isProduction() && getActivity() != null) {
                    Map<String, String> staff = new HashMap<>();
                    staff.put("排行模式", "业务员成单金额排行");
                    staff.put("职员ID", "");
                    staff.put("额", "0");
                    staff.put("查询模式", "今日");
                    staff.put("职员名称", "");
                    addRankRow(staff);
                }

                // A soft error or a detached fragment keeps only the staff row.
                if (getActivity() != null && !softError && numbers) {
                    for (Map<String, String> item : list) {
                        addRankRow(item);
                    }
                }
            }
        };

        // The order of these values is the filter the loader receives; 0x2c is the same code later
        // passed as callno.
        List<Object> filters = new ArrayList<>();
        filters.add(0x2C);
        filters.add(1);
        filters.add(new Date());
        filters.add(BaseApplication.getEffectiveUserId());
        loader.load(callback, filters);
    }
}//end class
