package adapters;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.Map;

import app.report.ScrollTableAdapter;
import app.util.CommonUtil;

/**
 * Statistics table of Sales_Statisic_List (经营历程 / receivable-payable statistics): the server's
 * columns are shown in their own order, the first two in the fixed title column and the rest in
 * the scrolling cells. Money columns (name containing 额, 收, 付 or 价) are masked without the
 * amount permission.
 */
public class SalesStatisticAdapter extends ScrollTableAdapter {

    public SalesStatisticAdapter(Context context) {
        super(context);
    }

    /**
     * Column shown in display cell i (0 and 1 are the title column, 2.. the scrolling cells).
     */
    protected int columnAt(int cell) {
        return cell;
    }

    /** Number of display cells in use, at most 9. */
    protected int cellCount() {
        return columnNames == null ? 0 : Math.min(columnNames.length, 9);
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        super.setColumnNames(columnNames);
        if (columnNames != null) {
            for (int i = 0; i < cellCount(); i++) {
                headerCells[i].setText(columnNames[columnAt(i)]);
                headerCells[i].setVisibility(View.VISIBLE);
            }
            // Only the cells in use stay visible (cells 2.. are the scrolling children).
            for (int i = cellCount(); i < headerCells.length; i++) {
                headerCells[i].setVisibility(View.GONE);
            }
            LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.scrolllayout);
            for (int i = 0; i < layout.getChildCount(); i++) {
                layout.getChildAt(i).setVisibility(i < cellCount() - 2 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> row = getItem(position);
        if (row == null || columnNames == null) {
            return;
        }
        TextView[] cells = {holder.accountNoText, holder.accountNameText, holder.companyText,
                holder.firstText, holder.secondText, holder.thirdText, holder.fourthText,
                holder.todaySalesText, holder.priceRateText};
        for (int i = 0; i < cells.length; i++) {
            if (i >= cellCount()) {
                cells[i].setVisibility(View.GONE);
                continue;
            }
            String name = columnNames[columnAt(i)];
            String value = row.get(name);
            boolean money = name != null && name.matches(".*[额收付价].*");
            cells[i].setVisibility(View.VISIBLE);
            cells[i].setText(money ? (canViewAmount ? CommonUtil.formatDecimal((Object) value) : "***") : value);
        }
    }
}
