/*
 * Shows a two-column report through ScrollTableAdapter: a name from column 0 and a value from
 * column 2, with every other row cell hidden.
 */
package app.report;

import android.content.Context;
import android.view.View;

import app.util.CommonUtil;

import java.util.Map;

public class SimpleReportAdapter extends ScrollTableAdapter {

    public SimpleReportAdapter(Context context) {
        super(context);
    }

    @Override
    public void setColumnNames(String[] names) {
        super.setColumnNames(names);
        // Hiding cell 0 and giving cell 2 half the screen matches the row layout set in bindRow.
        headerCells[0].setVisibility(View.GONE);
        headerCells[2].setWidth(screenWidth / 2);
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> item = getItem(position);
        if (item != null) {
            holder.accountNameText.setText(item.get(columnNames[0]));
            holder.companyText.setWidth(screenWidth / 2);
            // The value is shown as "***" without amount rights.
            holder.companyText.setText(canViewAmount?CommonUtil.formatDecimal((Object) item.get(columnNames[2])):"***");
            holder.firstText.setVisibility(View.GONE);
            holder.secondText.setVisibility(View.GONE);
            holder.thirdText.setVisibility(View.GONE);
            holder.accountNoText.setVisibility(View.GONE);
            holder.fourthText.setVisibility(View.GONE);
            holder.todaySalesText.setVisibility(View.GONE);
            holder.priceRateText.setVisibility(View.GONE);
        }
    }

}
