/*
 * Fills a scrolling table with stock rows, each a map whose values are looked up through the
 * configured column names, and masks the amount column when amounts may not be shown. Category 22
 * also ties amount visibility to the cost flag, and the footer adds a fourth-cell total once rows
 * exist.
 */
package app.report;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.util.BillUtils;
import app.util.CommonUtil;

import java.util.Map;

public class StockListAdapter extends ScrollTableAdapter {

    public StockListAdapter(
            Context context) {
        super(context);
    }

    @Override
    public void setColumnNames(String[] columns) {
        super.setColumnNames(columns);

        // Runs after the base setup, so for category 22 amounts stay visible only when both
        // canViewAmount and canViewCost are true.
        if (category == 22) {
            this.canViewAmount = this.canViewAmount && this.canViewCost;
        }
    }

    @Override
    public void bindRow(ScrollTableAdapter.RowHolder holder, int position) {
        Map<String, String> entry = getItem(position);
        // A null entry leaves the holder's views as they were.
        if (entry != null) {
            holder.accountNoText.setText(entry.get(columnNames[0]));
            holder.accountNameText.setText(entry.get(columnNames[1]));
            holder.companyText.setText(entry.get(columnNames[2]));
            holder.firstText.setText(entry.get(columnNames[3]));
            holder.secondText.setText(entry.get(columnNames[4]));
            // Column 5 is formatted with BillUtils.quantityScale; column 6 uses the default
            // decimal format.
            String value = CommonUtil.formatDecimal(entry.get(columnNames[5]), BillUtils.quantityScale);
            holder.thirdText.setText(value);
            if (canViewAmount) {
                value = CommonUtil.formatDecimal((Object)entry.get(columnNames[6]));
                holder.fourthText.setText(value);
            } else {
                holder.fourthText.setText("***");
            }
            // The shared row holder also has these two cells, which this table never uses.
            holder.todaySalesText.setVisibility(View.GONE);
            holder.priceRateText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateFooter(SparseArray<String> text, int itemCount) {
        super.updateFooter(text, itemCount);
        // With no rows, footer cell 3 keeps whatever super.updateFooter left there.
        if (this.getCount() > 0) {
            footerCells[3].setText(text.get(3));
        }
    }
}
