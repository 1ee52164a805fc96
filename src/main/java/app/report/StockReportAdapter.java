/*
 * Shows stock rows with a name, two quantity columns and a location column on top of the base
 * header layout. Two preferences, read once when the adapter is built, decide whether each
 * quantity column is shown or replaced with "***". In production builds the location values and
 * their header are blanked.
 */
package app.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.PrefUtils;

import com.fensatra.t1fx.activity.BaseApplication;

import java.util.Map;

public class StockReportAdapter extends ScrollTableAdapter {

    /**
     * Both flags come from preferences read only in the constructor, so a changed setting takes
     * effect only in a new adapter.
     */
    private boolean showStock2;
    private boolean showVail2;
    private Context context;

    public StockReportAdapter(Context context) {
        super(context);
        this.context = context;
        final SharedPreferences preferences = PrefUtils.getAppPreferences(this.context);
        // "showstock", default true, controls column 3; "isshowvail", default false, controls
        // column 2.
        showStock2 = PrefUtils.getBooleanWithDefault(preferences, "showstock", true);
        showVail2 = PrefUtils.getBooleanWithDefault(preferences, "isshowvail",  false);
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        // The base class fills the headers first; hiding cells 0 and 4 afterwards matches the row
        // cells left unused in bindRow.
        super.setColumnNames(columnNames);
        headerCells[4].setVisibility(View.GONE);
        headerCells[0].setVisibility(View.GONE);
        if (BaseApplication.isProduction()) {
            headerCells[5].setText("");
        }
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        final Map<String, String> item = (Map) getItem(position);

        if (item != null) {
            holder.accountNoText.setVisibility(View.GONE);
            holder.accountNameText.setText(item.get(columnNames[1]));
            if (!showStock2) {
                holder.firstText.setText("***");
            } else {
                holder.firstText.setText(CommonUtil.formatDecimal(item.get(columnNames[3]), BillUtils.quantityScale));
            }
            if (showVail2) {
                holder.companyText.setText(CommonUtil.formatDecimal(item.get(columnNames[2]), BillUtils.quantityScale));
            } else {
                holder.companyText.setText("***");
            }

            // The location comes from a fixed key rather than from columnNames, and production
            // builds blank it right after it is set.
            holder.secondText.setText(item.get("货位名称"));
            if (BaseApplication.isProduction())
                holder.secondText.setText("");

            // The remaining cells are hidden so that only the name, the two quantities and the
            // location appear.
            holder.thirdText.setVisibility(View.GONE);
            holder.fourthText.setVisibility(View.GONE);
            holder.todaySalesText.setVisibility(View.GONE);
            holder.priceRateText.setVisibility(View.GONE);
        }
    }
}
