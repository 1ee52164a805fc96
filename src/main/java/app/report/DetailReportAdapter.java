/*
 * Builds a wide detail report on top of ScrollTableAdapter, where each of the sixteen
 * COLUMN_TITLES can be switched on or off. The visibleColumns flags drive three parallel passes:
 * header titles, row cells and footer totals. Each pass counts visible columns separately from
 * absolute column indexes. The first two visible columns go to the fixed title area and the rest
 * to the horizontal scroll layout, where cells are reused, created on demand and surplus ones
 * hidden. setVisibleColumns must run before rows or the footer are bound, since every pass
 * iterates the flag array.
 */
package app.report;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;

import java.util.Map;

public class DetailReportAdapter extends ScrollTableAdapter {

    // 列标题栏，要与数据项一一对应
    public static final String[] COLUMN_TITLES = {
            "单据日期", "单据编号", "单据类型", "往来单位", "仓库", "商品名称", "商品编码", "规格/型号",
    	    "数量", "赠送数量", "单价", "折后单价", "折扣", "金额", "销售成本", "毛利" };

    /**
     * One flag per entry of COLUMN_TITLES, matched by position. The array must not be longer than
     * COLUMN_TITLES, since the passes index titles by the flag's position.
     */
    private boolean[] visibleColumns;
    private Context context3;

    public DetailReportAdapter(Context context) {
        super(context);
        this.context3 = context;
    }

    /**
     * Appends a new centered cell to viewGroup and returns it. Its width is a fifth of the screen
     * and its horizontal padding is 3dp, e.g. density 2.0 gives 6px on each side.
     */
    private TextView createCell(ViewGroup viewGroup, int index) {
        // 创建数据单元格对象
        LinearLayout.LayoutParams layoutcontrol = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutcontrol.gravity = Gravity.CENTER;
        TextView textControl = new TextView(context3);
        // API 23 added the style-only setTextAppearance overload, so older releases need the form
        // that takes a Context.
        if (Build.VERSION.SDK_INT < 23) {
            textControl.setTextAppearance(context3, R.style.AppBaseTheme);
        } else {
            textControl.setTextAppearance(R.style.AppBaseTheme);
        }
        // The id is the index the caller passes, not the cell's child position.
        textControl.setId(index);
        textControl.setWidth(screenWidth / 5);
        textControl.setGravity(Gravity.CENTER);
        textControl.setPadding((int) (3*context3.getResources().getDisplayMetrics().density), 0, (int) (3*context3.getResources().getDisplayMetrics().density), 0);
        viewGroup.addView(textControl,layoutcontrol);
        return textControl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        LinearLayout linearView = (LinearLayout) convertView.findViewById(R.id.scrolllayout);
        RowHolder viewHolder = (RowHolder) linearView.getTag();
        // 单元格不足时补建7个，编号从8开始
        if (linearView.getChildCount() < 8) {
            for (int i = 0; i < 8 - 1; i++) {
                createCell(linearView, 8 + i);
            }
        }
        bindRow( viewHolder, position);
        return convertView;
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        // Requires visibleColumns to be set. i counts visible columns and picks the target view,
        // while a is the absolute column whose title is shown, so the text comes from
        // COLUMN_TITLES rather than from the argument.
        if (headerView != null) {
            LinearLayout linearView = (LinearLayout) headerView.findViewById(R.id.scrolllayout);
            int i=0, a=0;
            for (boolean visible: visibleColumns) {
                if (visible) {
                    TextView columnView;
                    if (i < headerCells.length) {
                        columnView = headerCells[i];
                    } else {
                        // Visible columns past the headerCells array reuse scroll layout child
                        // i-2, and a cell is created when that child is missing.
                        if (i-2 < linearView.getChildCount()) {
                            columnView = (TextView) linearView.getChildAt(i-2);
                        } else {
                            columnView = createCell(linearView, i);
                        }
                    }
                    columnView.setVisibility(View.VISIBLE);
                    columnView.setText(COLUMN_TITLES[a]);
                    i++;
                }
            a++;
            }
			// 隐藏多余的col
			while (i >= 2  && (i-2) < linearView.getChildCount()) {
				linearView.getChildAt(i-2).setVisibility(View.GONE);
				i++;
			}
        }
    }

    @Override
    public void bindRow(RowHolder holder, int position) {

        LinearLayout scrollLayout = holder.scrollLayout;
        LinearLayout linearView = holder.titleLayout;

        Map<String, String> item = getItem(position);
        // i is the position among visible columns and a is the absolute column index. For example,
        // with only columns 0, 2 and 5 visible, columns 0 and 2 fill title children 0 and 1,
        // column 5 fills scroll child 0, and scroll children from 1 on are hidden.
        int i=0, a=0;
        if (item != null) {
            for (boolean visible: visibleColumns) {
                if (visible) {
                    TextView columnView;
                    if (i < 2) {
                        columnView = (TextView) linearView.getChildAt(i);
                    } else if ((i-2) < scrollLayout.getChildCount()) {
                        columnView = (TextView) scrollLayout.getChildAt(i-2);
                    } else {
                        columnView = createCell(scrollLayout, a);
                    }
                    columnView.setVisibility(View.VISIBLE);
                    // Columns 14 and 15, cost and gross profit, need both amount and cost rights;
                    // otherwise "***" is shown.
                    if (a > 13) { //有权限看金额和成本
                        columnView.setText(canViewAmount&&canViewCost?CommonUtil.formatDecimal((Object) item.get(COLUMN_TITLES[a])):"***");
                    } else if (a > 9 && a != 12){ //有权限看金额
                        columnView.setText(canViewAmount?CommonUtil.formatDecimal((Object) item.get(COLUMN_TITLES[a])):"***");
                    } else {
						if (a == 7) {
							// Column 7 reads the separate 规格 and 型号 fields and joins them with a
							// slash.
							columnView.setText(BillUtils.concatSerializables(item.get("规格"), "/", item.get("型号")));
						} else if (a > 7) {
							// Columns 8, 9 and 12 are formatted with the quantity scale; columns 0
							// to 6 are shown as stored.
							columnView.setText(CommonUtil.formatDecimal(item.get(COLUMN_TITLES[a]), BillUtils.quantityScale));
						} else {
							columnView.setText(item.get(COLUMN_TITLES[a]));
						}
					}
                    i++;
                }
                a++;
            }
            // 隐藏多余的col
            while (i >= 2 && (i-2) < scrollLayout.getChildCount()) {
                scrollLayout.getChildAt(i-2).setVisibility(View.GONE);
                i++;
            }
        }
    }

    @Override
    public void updateFooter(SparseArray<String> paramList, int itemLen) {
        super.updateFooter(paramList, itemLen);
        LinearLayout linearView = (LinearLayout) footerView.findViewById(R.id.scrolllayout);
        // i counts visible columns, a counts scroll cells used, and b is the absolute column
        // index. Footer values in paramList are keyed by b minus 2.
        int i=0, a=0, b=0;
        for (boolean visible: visibleColumns) {
            if (visible) {
                // 前两个可见列不在滚动区
                if (i < 2) {
                    // Skipping still advances b once, because continue bypasses the b++ at the end
                    // of the loop.
                    b++;
                    i++;
                    continue;
                }
                TextView columnView;
                if (a < linearView.getChildCount()) {
                    columnView = (TextView) linearView.getChildAt(a);
                } else {
                    columnView = createCell(linearView, b);
                }
                columnView.setVisibility(View.VISIBLE);
                int index = b - 2;
                // An index above 11 means columns 14 and 15, and an index of 8, 9 or 11 means
                // columns 10, 11 and 13, so the footer masks the same columns as bindRow.
                if (index > 11) {
                    columnView.setText(canViewAmount&&canViewCost?paramList.get(index):"***");
                } else if (index > 7 && index != 10){
                    columnView.setText(canViewAmount?paramList.get(index):"***");
                } else {
					columnView.setText(paramList.get(index));
                }
                a++;
            }
            b++;
        }
        // 隐藏多余的col
        while (a >= 0 && a < linearView.getChildCount()) {
            linearView.getChildAt(a).setVisibility(View.GONE);
            a++;
        }
    }

    @Override
    protected void bindFooter(View convertView) {
        super.bindFooter(convertView);
    }

    /**
     * Stores the array without copying it, rebuilds the header titles, then asks the list to
     * rebind every row.
     */
    public void setVisibleColumns(boolean[] visibleColumns) {
        this.visibleColumns = visibleColumns;
        setColumnNames(COLUMN_TITLES);
        notifyDataSetChanged();
    }
}
