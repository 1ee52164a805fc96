/*
 * Order totals panel on top of OrderAddFragment2. refreshTotals stores the totals map through
 * setTotals and then writes three labels: total quantity, amount and cost, and item count. The
 * amount and cost are masked with "***" according to getCanSeeAmount and getCanSeeCost. Views are
 * looked up through a per-id HashMap cache. onDestroyView clears the cache so that a recreated
 * view is looked up again.
 */
package app.order2;

import android.view.View;
import android.widget.TextView;

import app.util.BillUtils;
import app.util.CommonUtil;

import com.fensatra.t1fx.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TotalsFragment extends OrderAddFragment2 {
    private HashMap _$_findViewCache;

    /**
     * On a miss, the id is looked up in getView() and the result is cached. If there is no view
     * yet, this returns null and caches nothing.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View cached = (View) this._$_findViewCache.get(id);
        if (cached == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }
            cached = root.findViewById(id);
            this._$_findViewCache.put(id, cached);
        }

        return cached;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here stops lookups from returning views of a destroyed hierarchy.
        this._$_clearFindViewByIdCache();
    }

    @Override
    public void refreshTotals(Map<String, ? extends BigDecimal> map) {
        // A null map is rejected with an exception. The method must also run while the view
        // exists, because lookups return null without it.
        Intrinsics.checkParameterIsNotNull(map, "map");
        this.setTotals(map);
        TextView textView = (TextView) this._$_findCachedViewById(R.id.total);

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "数量合计:%s";
        // The quantity comes from getTotals() after setTotals, under the key "number", with
        // BillUtils.quantityScale decimal places.
        Object[] args = new Object[]{CommonUtil.formatDecimal(this.getTotals().get("number"), BillUtils.quantityScale)};
        String totalText = String.format(format, Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull(totalText, "java.lang.String.format(format, *args)");
        textView.setText(totalText);
        String text;
        // There are three outcomes: no amount rights masks both lines, amount rights without cost
        // rights masks only the cost, and both rights show both values.
        if (this.getCanSeeAmount()) {
            textView = (TextView) this._$_findCachedViewById(R.id.totalmoney);

            stringCompanion = StringCompanionObject.INSTANCE;
            format = "金额合计:%s\n成本金额合计:%s";
            args = new Object[]{CommonUtil.formatDecimal(this.getTotals().get("totaldismoney")), this.getCanSeeCost() ?
                    CommonUtil.formatDecimal(this.getTotals().get("cosmoney")) : "***"};
            text = String.format(format, Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
            textView.setText(text);
        } else {
            textView = (TextView) this._$_findCachedViewById(R.id.totalmoney);
            text = "金额合计:***\n成本金额合计:***";
            textView.setText(text);
        }

        TextView countView = (TextView) this._$_findCachedViewById(R.id.countNum);
        // The item count is read from the passed map, not from getTotals(). It is formatted with 0
        // as the scale argument.
        text = "条目数量:" + CommonUtil.formatDecimalText(map.get("goodscount"), 0, true);
        countView.setText(text);
    }

    public void _$_clearFindViewByIdCache() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }

    }
}
