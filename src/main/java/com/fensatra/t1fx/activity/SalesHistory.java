/*
 * Activity that lists the sales history of a goods item in pages, filtered by the goods, partner,
 * store, department and staff ids from the launching intent and by a date range. onCreate sets the
 * range start three months back and the end to today, then loadHistory sends the query with the
 * current page. Results arrive in onListLoaded, which appends rows and advances page. Tapping the
 * title opens a lazily built date popup; its choice clears the list and reloads from page one. A
 * permission lookup started in loadData sets showPrice, and the adapter masks prices until it is
 * true.
 */
package com.fensatra.t1fx.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.data.DataCallback;

import com.fensatra.t1fx.R;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.PermissionLoader;
import app.util.DateFilterPopup;
import app.report.SortableListAdapter;

public final class SalesHistory extends SearchListActivity {
    /**
     * Property references handed to the delegates: index 0 is popWindows, 1 is showPrice and 2 is
     * adapter. The getters and setter below pick them by these positions.
     */
    static final KProperty[] delegates = {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SalesHistory.class), "popWindows",
                    "getPopWindows()Lapp/util/DateFilterPopup;")),
            (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SalesHistory.class),
                    "showPrice", "getShowPrice()Z")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SalesHistory.class), "adapter",
                    "getAdapter()Lapp/report/SortableListAdapter;"))};
    private int departId;
    private int goodsId;
    private int storeId;
    private int partnerId;
    private int staffId;
    /**
     * Next page to request. It starts at 1, onListLoaded advances it and the date popup resets it
     * to 1.
     */
    private int page = 1;
    /**
     * End of the date range, set to today's date in BillUtils.dateFormat when the activity is
     * built; startDate stays empty until onCreate fills it.
     */
    private String date = BillUtils.dateFormat.format(new Date());
    private String startDate = "";
    private final Lazy popWindows$delegate;
    private final ReadWriteProperty showPrice$delegate;
    private final Lazy adapter$delegate;

    public SalesHistory() {
        final class PopWindowsFactory extends Lambda implements Function0 {
            PopWindowsFactory() {
                super(0);
            }

            /**
             * Runs once, on the first getPopWindows call from onTitleClick. It inflates the date
             * layout and shows its custom section, since value 0 is View.VISIBLE.
             */
            public final DateFilterPopup createPopWindows() {
                DateFilterPopup popWindows = DateFilterPopup.newInstance();
                View content = SalesHistory.this.getLayoutInflater().inflate(R.layout.popdate, null);
                content.findViewById(R.id.custom).setVisibility(0);
                final class DateSelectedListener extends Lambda implements Function3 {
                    DateSelectedListener() {
                        super(3);
                    }

                    @Override
                    public Object invoke(Object start, Object end, Object dateType) {
                        onDateSelected((String) start, (String) end, (Integer) dateType);
                        return Unit.INSTANCE;
                    }

                    /**
                     * Applies a chosen range: start and end replace the query dates, and the old
                     * rows are cleared and page goes back to 1 before loadHistory runs. This order
                     * keeps the new results from being appended after rows of the previous range
                     * or fetched from a later page. A null start throws here; end is not checked.
                     */
                    public final void onDateSelected(String start, String end, Integer dateType) {
                        SalesHistory salesHistory = SalesHistory.this;
                        Intrinsics.checkExpressionValueIsNotNull((Object) start, "s");
                        salesHistory.setStartDate(start);
                        SalesHistory.this.setDate(end);
                        SalesHistory.this.getAdapter().clearItems();
                        popWindows.dismiss();
                        SalesHistory.this.setPage(1);
                        SalesHistory.this.loadHistory();
                    }
                }
                popWindows.setClickListener(popWindows.createDateClickListener((Function3) new DateSelectedListener()));
                popWindows.setContent(content);
                return popWindows;
            }

            @Override
            public Object invoke() {
                return createPopWindows();
            }
        }
        popWindows$delegate = LazyKt.lazy((Function0) new PopWindowsFactory());
        Delegates propertyDelegates = Delegates.INSTANCE;
        Boolean initialValue = false;
        // showPrice starts false, so prices stay masked until the permission callback in loadData
        // sets it.
        showPrice$delegate = (ReadWriteProperty) new SalesHistory$ShowPriceProperty(initialValue, initialValue, this);
        final class AdapterFactory extends Lambda implements Function0 {
            AdapterFactory() {
                super(0);
            }

            public final SortableListAdapter<Map<String, String>> createAdapter() {
                return new SortableListAdapter<Map<String, String>>((Context) SalesHistory.this) {
                    @Override
                    public int getLayoutId() {
                        return R.layout.edchoice;
                    }

                    @Override
                    public void bindViewHolder(SortableListAdapter<Map<String, String>>.ViewHolder holder, int position) {
                        Intrinsics.checkParameterIsNotNull(holder, "holder");
                        TextView name = (TextView) holder.findView(R.id.name);
                        TextView line1 = (TextView) holder.findView(R.id.notes);
                        TextView line2 = (TextView) holder.findView(R.id.number);
                        // A null item leaves the row's views as they are.
                        Map<String, String> i = (Map) getItem(position);
                        if (i != null) {
                            line1.setVisibility(View.VISIBLE);
                            // The number view carries the product name, the notes view the unit
                            // and the name view the price. Text size unit 2 is
                            // TypedValue.COMPLEX_UNIT_SP.
                            line2.setText((CharSequence) BillUtils.buildRequestUrl(new String[]{"商品名称:", i.get("ProdName")}));
                            line2.setTextSize(2, 16.0f);
                            line1.setText((CharSequence) BillUtils.buildRequestUrl(new String[]{"单位:", i.get("DWname")}));
                            // The price is formatted to BillUtils.amountScale only while showPrice
                            // is true; otherwise it shows as ***.
                            name.setText((CharSequence) BillUtils.buildRequestUrl(new String[]{"售价:",
                                    SalesHistory.this.getShowPrice()
                                            ? CommonUtil.formatDecimal(i.get("DisPrice"), BillUtils.amountScale)
                                            : "***"}));
                        }
                    }
                };
            }

            @Override
            public Object invoke() {
                return createAdapter();
            }
        }
        adapter$delegate = LazyKt.lazy((Function0) new AdapterFactory());
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        // Queries again with the current page and range; neither page nor the adapter items are
        // reset here.
        loadHistory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.drawerEnabled = false;
        this.titleClickable = true;
        this.searchEnabled = false;
        this.pullRefreshEnabled = false;
        this.loadMoreEnabled = true;
        this.actionVisible = false;
        // Each filter id falls back to 0 when its extra is absent.
        this.goodsId = getIntent().getIntExtra("商品ID", 0);
        this.partnerId = getIntent().getIntExtra("partnerid", 0);
        this.departId = getIntent().getIntExtra("depart", 0);
        this.staffId = getIntent().getIntExtra("staff", 0);
        this.storeId = getIntent().getIntExtra("storeId", 0);
        this.title = getIntent().getExtras().getString("title", "");
        // default start date: three months back
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        // Field 2 is Calendar.MONTH. Calendar clamps the day, so going back three months from the
        // 31st into a 30-day month gives the 30th.
        cal.add(2, -3);
        String format = BillUtils.dateFormat.format(cal.getTime());
        Intrinsics.checkExpressionValueIsNotNull((Object) format, "BillUtils.dateFormat.format(cal.time)");
        this.startDate = format;
        // The first query runs only after startDate is set, so it never goes out with the empty
        // default.
        loadHistory();
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        // The popup is built on its first use here and reused afterwards.
        getPopWindows().showAsDropdown((View) this.titleView);
    }

    public final void setPage(int value) {
        this.page = value;
    }

    public final void setDate(String value) {
        this.date = value;
    }

    public final void setShowPrice(boolean z) {
        this.showPrice$delegate.setValue(this, delegates[1], Boolean.valueOf(z));
    }

    public final DateFilterPopup getPopWindows() {
        Lazy lazy = this.popWindows$delegate;
        KProperty property = delegates[0];
        return (DateFilterPopup) lazy.getValue();
    }

    public final void setStartDate(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.startDate = value;
    }

    public final SortableListAdapter<Map<String, String>> getAdapter() {
        Lazy lazy = this.adapter$delegate;
        KProperty property = delegates[2];
        return (SortableListAdapter) lazy.getValue();
    }

    public final boolean getShowPrice() {
        return ((Boolean) this.showPrice$delegate.getValue(this, delegates[1])).booleanValue();
    }

    @Override
    protected void loadData() {
        // The list gets the adapter before the permission lookup, so rows first appear masked.
        // They are redrawn when setShowPrice fires the ShowPriceProperty callback.
        this.listView.setAdapter((ListAdapter) getAdapter());
        new PermissionLoader((Context) this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public final void onLoaded(Map<String, Boolean> data) {
                // The map entry under this permission key decides whether prices are shown.
                SalesHistory.this.setShowPrice(CommonUtil.isTrue(data.get("查看金额权限")));
            }
        });
    }

    public final void loadHistory() {
        // Arguments keep the order the request expects: the two leading codes, page, startDate,
        // end date, the goods, partner and store ids, the effective user id, then the department
        // and staff ids. The activity is the DataCallback, so results come back through
        // onListLoaded.
        httpTask.load((DataCallback) this, Integer.valueOf(130), Integer.valueOf(20), Integer.valueOf(this.page),
                this.startDate, this.date, Integer.valueOf(this.goodsId), Integer.valueOf(this.partnerId),
                Integer.valueOf(this.storeId), Integer.valueOf(BaseApplication.getEffectiveUserId()),
                Integer.valueOf(this.departId), Integer.valueOf(this.staffId));
    }

    @Override
    public void onListLoaded(List<Map<String, String>> data, String[] columnNames, boolean more) {
        super.onListLoaded(data, columnNames, more);
        // Rows are appended and page advanced only when more is false. For example, after the
        // first response page goes from 1 to 2, so the next loadHistory asks for page 2.
        if (!more) {
            getAdapter().addItems((Collection) data);
            this.page = this.page + 1;
        }
    }
}
