/*
 * Drives a table whose rows share one layout: a fixed title column plus a horizontally scrollable
 * strip of cells. attachListView places a header row in the list's parent, reusing an existing one
 * or inflating a new one, and can add a totals footer. Header, footer and every row register this
 * adapter as their scroll callback, and onScrollChanged moves all visible rows, the header and the
 * footer to the same horizontal offset. Row data are maps keyed by column name; bindViewHolder
 * wires views, selection and clicks, then calls the subclass's bindRow. attachListView must run
 * before setColumnNames or updateFooter, because those use the header and footer views it binds.
 */
package app.report;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.Map;

import app.util.BillUtils;
import app.util.PermissionLoader;
import views.BothMovingScrollView;

/**
 * 用于支持长表格的适配器，可以滚动
 *
 */
public abstract class ScrollTableAdapter extends SortableListAdapter<Map<String, String>>
        implements BothMovingScrollView.ScrollChangeListener {

    /**
     * 列名称
     */
    protected String[] columnNames;

    /**
     * Header cells in layout order: accountno, accountname, comp, textView1, textView2, textview,
     * textView4, today_sales, pricerate; index i shows column name i.
     */
    protected TextView[] headerCells;
    /**
     * Footer cells start at comp, so footer index 0 sits under header index 2.
     */
    protected TextView[] footerCells;
    /**
     * 屏幕宽度
     */
    protected int screenWidth;
    private ListView listView;

    protected View headerView, footerView;
    /**
     * 选中的行
     */
    private int selectedPosition = -1;

    /**
     * Both flags start false, so amounts show as "***" until the permission callback in the
     * constructor sets them.
     */
    protected boolean canViewAmount;
    boolean canViewCost;

    private Context context;


    /**
     * 当前界面的类型
     */
    protected int category = 0;

    /**
     * 标题列的布局权重
     */
    private int gravity = 2;

    /**
     * 头共有列数
     */
    int columnCount =5;


    /**
     * 构造一个新的滚动表格的适配器
     *
     * @param context 上下文
     */
    public ScrollTableAdapter(Context context) {
        super(context);
        // Width of the display in pixels; column widths divide it by columnCount, e.g. 1080 / 5 =
        // 216.
        screenWidth = context.getResources().getDisplayMetrics()
                .widthPixels;
        this.context = context;
        // Header slots are filled in bindHeader and footer slots in bindFooter; both arrays hold
        // nulls until attachListView runs.
        headerCells = new TextView[8 + 1];//7+总销额
        footerCells = new TextView[6 + 1];

        // Permissions for "ordergoods" arrive in a callback, and the result must hold both keys.
        // notifyDataSetChanged then rebinds the rows, so masked values change once the permissions
        // are known.
        new PermissionLoader(context, "ordergoods").setCallback(
                new PermissionLoader.PermissionCallback() {
                    @Override
                    public void onLoaded(Map<String, Boolean> result) {
                        canViewAmount = result.get("查看金额权限");
                        canViewCost = result.get("查看成本权限");
                        notifyDataSetChanged();
                    }
                });
    }

    /**
     * 绑定头部布局
     *
     * @param view 头布局
     */
    private void bindHeader(View view) {
        headerView = view;
        // The same grey as an unselected row's title column.
        view.setBackgroundColor(0xffeeeeee);
        LinearLayout titleLayout = (LinearLayout) view
                .findViewById(R.id.titlecolum);
        // The title column gets the weight in gravity, the same weight rows and footer use, so the
        // fixed column has the same width in all three.
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, gravity));
        headerCells[0] = (TextView) view.findViewById(R.id.accountno);
        headerCells[1] = (TextView) view.findViewById(R.id.accountname);
        headerCells[2] = (TextView) view.findViewById(R.id.comp);
        headerCells[3] = (TextView) view.findViewById(R.id.textView1);
        headerCells[4] = (TextView) view.findViewById(R.id.textView2);
        headerCells[5] = (TextView) view.findViewById(R.id.textview);
        headerCells[6] = (TextView) view.findViewById(R.id.textView4);
        headerCells[7] = (TextView) view.findViewById(R.id.today_sales);//总销额
        headerCells[8] = (TextView) view.findViewById(R.id.pricerate);//毛利率

        // Cells 0 and 1 get no width here; cells 2 to 8 each take screenWidth / columnCount.
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setWidth(screenWidth / columnCount);
        headerCells[4].setWidth(screenWidth / columnCount);
        headerCells[5].setWidth(screenWidth / columnCount);
        headerCells[6].setWidth(screenWidth / columnCount);
        headerCells[7].setWidth(screenWidth / columnCount);
        headerCells[8].setWidth(screenWidth / columnCount);
        headerScrollView = (BothMovingScrollView) view
                .findViewById(R.id.horizontalScrollView);
        // Horizontal drags on the header are reported to onScrollChanged.
        headerScrollView.setViewChangeCallBack(this);
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
        // A null array is stored, but no view changes.
        if (columnNames != null) {
            // Uses headerView, so attachListView must have run first.
            LinearLayout layout = (LinearLayout) headerView
                    .findViewById(R.id.scrolllayout);
            for (int i = 0; i < columnNames.length; i++) {
                // Names 0 to 8 go into the fixed header cells. For name i from 9 upward,
                // scroll-layout child i - 2 is used, the same offset that header cells 2 onward
                // follow; addTextColumn creates that child when it does not exist yet.
                if (i < 9) {
                    headerCells[i].setText(columnNames[i]);
                    headerCells[i].setVisibility(View.VISIBLE);
                } else {
                    TextView textView = (TextView) layout.getChildAt(i - 2);
                    if (textView == null) {
                        textView = addTextColumn(layout, headerCells[3]);
                    }
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(columnNames[i]);
                    textView.setWidth(screenWidth / columnCount);
                }
            }
            // Header cells with no name are hidden; for example, 6 names hide cells 6, 7 and 8.
            for (int i = columnNames.length; i < headerCells.length; i++) {
                headerCells[i].setVisibility(View.GONE);
            }
            // Scroll-layout children from index length - 2 onward are hidden as well: with 6
            // names, children 4 onward go. Math.max keeps the start at 0 when there are fewer than
            // 2 names.
            if (columnNames.length - 2 < layout.getChildCount()) {
                for (int i = Math.max(0, columnNames.length - 2); i < layout
                        .getChildCount(); i++) {
                    layout.getChildAt(i).setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * 设置标题列的布局权重
     *
     * @param gravity 布局权重
     */
    public void setGravity(int gravity) {
        // Read when header, footer and rows are bound, so it must be set before attachListView to
        // affect the header and footer.
        this.gravity = gravity;
    }

    /**
     * 设置列数
     *
     * @param columnCount 列数
     */
    public void setColumnCount(int columnCount) {
        // Widths are computed when views are bound, so this must be set before attachListView and
        // before rows bind.
        this.columnCount = columnCount;
    }

    /**
     * Hook called after a tap has updated the selection; it does nothing here, and subclasses
     * override it.
     */
    public void onRowClick(int position) {

    }

    @Override
    public int getLayoutId() {
        // Header, footer and rows all inflate this layout, which keeps their cells in matching
        // positions.
        return R.layout.basic_item;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getDisplayWidth() {
        return screenWidth;
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, final int position) {
        // A new RowHolder is built on every bind from the holder's views.
        final RowHolder rowHolder = new RowHolder();
        rowHolder.accountNameText= (TextView) holder
                .findView(R.id.accountname);
        rowHolder.accountNoText =  (TextView) holder
                .findView(R.id.accountno);
        rowHolder.companyText = (TextView) holder
                .findView(R.id.comp);
        rowHolder.firstText = (TextView) holder
                .findView(R.id.textView1);
        rowHolder. secondText= (TextView) holder.findView(R.id.textView2);
        rowHolder.thirdText = (TextView) holder.findView(R.id.textview);

        rowHolder.fourthText = (TextView) holder.findView(R.id.textView4);
        rowHolder.todaySalesText=(TextView) holder.findView(R.id.today_sales);
        rowHolder.priceRateText = (TextView) holder.findView(R.id.pricerate);

        rowHolder.scrollView = (BothMovingScrollView) holder
                .findView(R.id.horizontalScrollView);
        rowHolder.scrollLayout = (LinearLayout) holder
                .findView(R.id.scrolllayout);
        rowHolder.scrollLayout.setTag(rowHolder);
        rowHolder.titleLayout = (LinearLayout) holder.findView(R.id.titlecolum);


        // Widths are reset on every bind before bindRow runs, so any width a subclass sets in
        // bindRow takes effect.
        rowHolder.companyText.setWidth(screenWidth / columnCount);
        rowHolder.firstText.setWidth(screenWidth / columnCount);
        rowHolder.secondText.setWidth(screenWidth / columnCount);
        rowHolder.thirdText.setWidth(screenWidth / columnCount);
        rowHolder.fourthText.setWidth(screenWidth / columnCount);
        rowHolder.todaySalesText.setWidth(screenWidth / columnCount);
        rowHolder.priceRateText.setWidth(screenWidth / columnCount);
        rowHolder.titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, gravity));
        // Fills cells in the same index order as headerCells.
        rowHolder.collectCells();
        rowHolder.scrollView.setViewChangeCallBack(this);
        // Both the scroll strip and the title column respond to taps. The list refreshes only when
        // the selection changes, but onRowClick runs on every tap, including a repeat tap on the
        // already selected row.
        rowHolder.scrollLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
                onRowClick(position);
            }
        });
        rowHolder.titleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
                onRowClick(position);
            }
        });
        // The selected row gets a blue title and strip; other rows get a grey title and a
        // transparent strip. The refresh triggered by a click therefore moves the highlight.
        if (selectedPosition == position) {
            rowHolder.titleLayout.setBackgroundColor(0xff62acff);
            rowHolder.scrollLayout.setBackgroundColor(0xff62acff);
        } else {
            rowHolder.titleLayout.setBackgroundColor(0xffeeeeee);
            rowHolder.scrollLayout.setBackgroundColor(0x00000000);
        }
        // The subclass fills in text last, after all shared setup.
        bindRow(rowHolder, position);
    }

    /**
     * Implementations receive views that are already sized and have listeners; they set the texts
     * and hide the cells their table does not use.
     */
    public abstract void bindRow(RowHolder holder, int position);


    /**
     * 更新表尾合计行的值
     *
     * @param footerValues 各列的合计值
     * @param count 合计的列数
     */
    public void updateFooter(SparseArray<String> footerValues, int count) {
        // Does nothing until bindFooter has run, which happens only when attachListView is called
        // with footer set to true.
        if (footerView != null) {
            TextView accountNameText =  (TextView) footerView
                    .findViewById(R.id.accountname);
            LinearLayout scrollLayout = (LinearLayout) footerView
                    .findViewById(R.id.scrolllayout);
            // With no rows, cell 0 shows a red no-data message and every other scroll-layout child
            // is hidden.
            if (getCount() == 0) {
                accountNameText.setText("");
                for (int i = 1; i < footerCells.length; i++) {
                    footerCells[i].setText("");
                }
                footerCells[0].setText("没有数据显示");
                footerCells[0].setTextColor(Color.RED);

                for (int i = 1; i < scrollLayout.getChildCount(); i++) {
                    scrollLayout.getChildAt(i).setVisibility(View.GONE);
                }
            } else {
                accountNameText.setText("合计");
                // Fills scroll children 0 to count - 1 from footerValues at the same index, adding
                // a column where a child is missing. Values that BillUtils.isEmptyValue treats as
                // empty show blank; others are shown in blue, or as "***" without the amount
                // permission.
                for (int i = 0; i < count; i++) {
                    TextView dynamic = (TextView) scrollLayout.getChildAt(i);
                    boolean newTextView = dynamic == null;
                    if (newTextView) {
                        dynamic = addTextColumn(scrollLayout, footerCells[0]);
                    }
                    if (BillUtils.isEmptyValue(footerValues.get(i))) {
                        dynamic.setText("");
                    } else {
                        dynamic.setText((canViewAmount) ? footerValues.get(i)
                                : "***");
                        dynamic.setTextColor(Color.BLUE);
                    }
                    // Only newly added columns get a width; existing ones keep theirs.
                    if (newTextView) {
                        dynamic.setWidth(screenWidth / columnCount);
                    }
                    dynamic.setVisibility(View.VISIBLE);
                }
            }
            // Columns past count are hidden in both cases; for example, count 3 hides children 3
            // onward.
            for (int i = count; i < scrollLayout.getChildCount(); i++) {
                scrollLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    protected void bindFooter(View view) {
        footerView = view;
        TextView noView = (TextView) view.findViewById(R.id.accountno);
        // The footer hides the number cell and uses the title column for the total label on the
        // head background.
        noView.setVisibility(View.GONE);
        TextView accountNameText =  (TextView) view.findViewById(R.id.accountname);
        accountNameText.setText("合计");
        accountNameText.setTextColor(Color.BLUE);
        LinearLayout titleLayout = (LinearLayout) view
                .findViewById(R.id.titlecolum);
        titleLayout.setBackgroundResource(R.drawable.head);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, gravity));
        footerCells[0] = (TextView) view.findViewById(R.id.comp);

        footerCells[1] = (TextView) view.findViewById(R.id.textView1);
        footerCells[2] = (TextView) view.findViewById(R.id.textView2);
        footerCells[3] = (TextView) view.findViewById(R.id.textview);
        footerCells[4] = (TextView) view.findViewById(R.id.textView4);
        footerCells[5] = (TextView) view.findViewById(R.id.today_sales);
        footerCells[6] = (TextView) view.findViewById(R.id.pricerate);

        // Footer cells start at a fixed fifth of the screen width whatever columnCount is;
        // subclasses resize them afterwards.
        footerCells[0].setWidth(screenWidth / 5);
        footerCells[1].setWidth(screenWidth / 5);
        footerCells[2].setWidth(screenWidth / 5);
        footerCells[3].setWidth(screenWidth / 5);
        footerCells[4].setWidth(screenWidth / 5);
        footerCells[5].setWidth(screenWidth / 5);
        footerCells[6].setWidth(screenWidth / 5);
        footerScrollView = (BothMovingScrollView) view
                .findViewById(R.id.horizontalScrollView);
        footerScrollView.setViewChangeCallBack(this);
        // Uses listView, so this must be called after attachListView has stored it.
        listView.addFooterView(view);
    }

    private BothMovingScrollView footerScrollView, headerScrollView;


    public void attachListView(ListView listView, boolean footer) {
        this.listView = listView;
        // The header lives outside the list, in the list's parent, and is found by the id
        // headView. If it is absent, a fresh basic_item row is inflated and inserted first in the
        // parent. If the parent is not a ViewGroup, no header is bound.
        if (listView.getParent() instanceof ViewGroup) {
            View headView = ((ViewGroup) listView.getParent()).findViewById(R.id.headView);
            if (headView == null) {
                headView = View.inflate(context, R.layout.basic_item, null);
                ((ViewGroup) listView.getParent()).addView(headView, 0);
            }
            bindHeader(headView);
        }
        if (footer) {
            bindFooter(View.inflate(context, R.layout.basic_item, null));
        }
        // Vertical scrolling brings new rows into view; applying the header's horizontal offset
        // again lines them up with the rest.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrollChanged(headerScrollView, headerScrollView.getScrollX(),
                        headerScrollView.getScrollY(), 0, 0);
            }
        });
    }

    @Override
    public void onScrollChanged(BothMovingScrollView scrollView, int l, int t,
                                int oldl, int oldt) {
        // Walks the visible children, last - first + 1 of them; for example, positions 10 to 17
        // give 8. Children with no tag are skipped, and tagged ones are cast to ViewHolder.
        for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
            View v = listView.getChildAt(i);
            if (v == null || v.getTag() == null)
                continue;
            scrollView = (BothMovingScrollView) ((ViewHolder) v.getTag())
                    .findView(R.id.horizontalScrollView);
            if (scrollView != null) {
                scrollView.scrollTo(l, t);
            }
        }
        // The header and footer follow the same offset. The footer is optional, but the header
        // must already be bound.
        headerScrollView.scrollTo(l, t);
        if (footerScrollView != null) {
            footerScrollView.scrollTo(l, t);
        }
    }

    /**
     * 一行的控件
     */
    public final class RowHolder {
        public TextView accountNoText;
        public TextView accountNameText;
        public TextView companyText;
        public TextView firstText, secondText, thirdText, fourthText;
        public TextView todaySalesText;//总销额
        public TextView priceRateText;//毛利率
        /**
         * Same order as headerCells; collectCells fills it.
         */
        TextView[] cells = new TextView[9];
        /**
         * 横向滚动布局
         */
        public BothMovingScrollView scrollView;
        /**
         * 可滚动列的布局和标题列的布局
         */
        public LinearLayout scrollLayout, titleLayout;

        void collectCells() {
            cells[0] = accountNoText;
            cells[1] = accountNameText;
            cells[2] = companyText;
            cells[3] = firstText;
            cells[4] = secondText;
            cells[5] = thirdText;
            cells[6] = fourthText;
            cells[7] = todaySalesText;
            cells[8] = priceRateText;
        }
    }

}
