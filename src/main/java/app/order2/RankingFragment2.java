/*
 * Shows ranking rows split into a today section and a month section, under a fixed header row that
 * opens the 往来单位排行榜 screen. onCreateView finds the layouts and starts a permission load; its
 * callback records the amount permission and calls refreshRows. refreshRows fetches rankings the
 * first time and builds one row view per item; after that it re-adds the cached row views.
 * onDestroyView detaches those views so they can be attached to the new layouts once the view is
 * recreated.
 */
package app.order2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.DialogUtil;
import app.util.CommonUtil;
import app.util.PermissionLoader;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseFragmentActivity;
import com.fensatra.t1fx.activity.RankingMore;
import com.fensatra.t1fx.activity.RankingNewMember;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingFragment2 extends Fragment{

    /**
     * Each entry is a one-key map from section (今日 or 本月) to its row view; the list outlives the
     * fragment's view.
     */
    private List<Map<String, View>> rowViews;
    /**
     * Sent to the loader as the ranking type; it stays 1 here.
     */
    private int rankType = 1;
    private DataLoader loader;
    /**
     * Column names from the last load: rows read the section from [0], the type from [1], the name
     * from [2], the amount from [3] and the quantity from [4].
     */
    private String[] headers;

    private LinearLayout todayLayout;
    private LinearLayout monthLayout;

    /**
     * Read when a row is built, so a cached row keeps the shown or masked amount it was created
     * with.
     */
    private boolean canSeeAmount;
    @Override
    public void onDestroyView() {
        // A view can have only one parent, so cached rows are detached here before refreshRows
        // adds them to the new layouts.
        monthLayout.removeAllViews();
        todayLayout.removeAllViews();
        super.onDestroyView();
    }

    private void refreshRows() {
        // A null or empty cache means no rows exist yet; the list is created before loading so
        // that addRankingItem can append to it.
        if (rowViews == null || rowViews.isEmpty()) {
            rowViews = new ArrayList<Map<String,View>>();
            loadRanking();
        }else {
            // Rows keyed 今日 go to the today layout, and rows keyed 本月 go to the month layout.
            for (Map<String, View> rows : rowViews) {
                 if (rows.get("今日") != null) {
                     todayLayout.addView(rows.get("今日"));
                 }else if (rows.get("本月")!= null) {
                     monthLayout.addView(rows.get("本月"));
                 }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_goods, container, false);
        todayLayout = (LinearLayout)view.findViewById(R.id.todaylayout);

        monthLayout = (LinearLayout)view.findViewById(R.id.cust);
        loader = ApiFactory.getStrategy(getActivity(), ApiFactory.ACTIVITY_NET);

        new PermissionLoader(getActivity(), "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                canSeeAmount = permissions.get("查看金额权限");
                // Rows are built only after permissions arrive, so canSeeAmount is known when
                // amounts are formatted.
                refreshRows();
            }
        });

        LinearLayout layout = (LinearLayout)view.findViewById(R.id.rank_layout);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the 1-pixel top margin separates the rows.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = 1;
        final View vNew = View.inflate(getActivity(), R.layout.ranking_item, null);

        TextView typename = (TextView) vNew.findViewById(R.id.typename);

        LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams)typename.getLayoutParams();
        // Weight 1 lets the title take the remaining width of the row.
        tvParams.weight = 1;
        typename.setLayoutParams(tvParams);
        typename.setText("往来单位排行榜");

        ImageButton button = (ImageButton) vNew.findViewById(R.id.imageButton);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Permission is checked again on every tap, and the screen opens only when 往来单位排行榜
                // is true.
                new PermissionLoader(getContext(), "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
                    @Override
                    public void onLoaded(Map<String, Boolean> permissions) {
                        if (!CommonUtil.isTrue(permissions.get("往来单位排行榜"))) {
                            DialogUtil.showToast(getActivity(), R.string.author_forbidden);
                            return;
                        }
                        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
                        intent.putExtra("name", "往来单位排行榜");
                        intent.putExtra("className", SaleSearchFragment.class.getCanonicalName());
                        startActivity(intent);
                    }
                });
                    
            }
        });
        // Index 0 puts the header above anything rank_layout already contains.
        layout.addView(vNew, 0, layoutParams);
        return view;
    }

    public void loadRanking() {
        DataCallback callback = new DataCallback() {
            @Override
            public void handleError(String err, Exception e) {
                // Errors are shown only while the fragment is visible.
                if (isVisible()) {
                    DialogUtil.showToast(getActivity(), err);
                }
            }

            @Override
            public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean noMatch) {
                headers = columns;
                boolean isEmpty = BillUtils.isEmptyValue(rowViews);
                // Rows are added only while the cache is still empty, so a later second result
                // adds no duplicates; a detached fragment ignores the result.
                if (!noMatch && getActivity()!= null&&isEmpty) {
                    for (Map<String, String> item : items) {
                        addRankingItem(item);
                    }
                }

            }

        };
        // Arguments go in this order: 43, rankType, the current date and the effective user.
        List<Object> args = new ArrayList<Object>();
        args.add(43);
        args.add(rankType);
        args.add(new Date());
        args.add(BaseApplication.getEffectiveUserId());
        loader.load(callback, args);

    }

    public void addRankingItem(final Map<String, String> item) {
        if (getActivity() != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = 1;
            View vNew = View.inflate(getActivity(), R.layout.ranking_item, null);

            TextView typename = (TextView) vNew.findViewById(R.id.typename);
            TextView name = (TextView) vNew.findViewById(R.id.name);
            TextView number = (TextView) vNew.findViewById(R.id.number);
            TextView money = (TextView) vNew.findViewById(R.id.money);

            ImageButton button = (ImageButton) vNew.findViewById(R.id.imageButton);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // New-member rows open their own list with type 17, and add QueryType 2 when
                    // the section label contains 本月.
                    if(item.get(headers[1]).contains("新增会员")){
                        Intent intent = new Intent(getActivity(),RankingNewMember.class);
                        intent.putExtra("type", 17);
                        if (item.get(headers[0]).contains("本月")) {
                            intent.putExtra("QueryType", 2);
                        }
                        intent.putExtra("title", "新增会员列表");
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(getActivity(), RankingMore.class);
                        intent.putExtra("typename", item.get(headers[1]));
                        intent.putExtra("datelimit", item.get(headers[0]));
                        // The title drops 最大 and 最多 from the type name: section 本月 with type 销量最多
                        // gives 本月销量排行.
                        intent.putExtra("title", item.get(headers[0])+item.get(headers[1]).replace("最大", "").replace("最多", "")+"排行");
                        intent.putExtra("callno", 43);
                        startActivity(intent);
                    }
                }
            });


            typename.setText(item.get(headers[1]));
            name.setText(item.get(headers[2]));
            number.setText(String.format("数量：%s", CommonUtil.formatDecimal(item.get(headers[4]), BillUtils.quantityScale)));
            money.setText(String.format("金额：%s", canSeeAmount?CommonUtil.formatDecimal((Object) item.get(headers[3])):"***"));
            // New-member rows keep the quantity line but blank the amount.
            if (item.get(headers[1]).contains("新增会员")) {
                number.setText(String.format("数量：%s", CommonUtil.formatDecimal(item.get(headers[4]), BillUtils.quantityScale)));
                money.setText("");
            }
            // Types containing 欠款 hide the quantity line.
            if(item.get(headers[1]).contains("欠款")){
                number.setVisibility(View.GONE);
            }
            // Only a section exactly equal to 本月 goes to the month layout; every other label lands
            // in today.
            if (item.get(headers[0]).equals("本月")) {
                monthLayout.addView(vNew, layoutParams);
            }else {
                todayLayout.addView(vNew, layoutParams);
            }
            Map<String, View> map = new HashMap<String, View>();
            // The row is keyed by its section so refreshRows can tell which layout it belongs to.
            map.put(item.get(headers[0]).equals("本月") ? "本月" : "今日", vNew);
            // rowViews is non-null here because refreshRows creates it before calling loadRanking.
            rowViews.add(map);
        }
    }
}
