/*
 * Shows goods purchase rows as four equal columns, each a quarter of the screen wide: name,
 * company, quantity and amount. The remaining header, row and footer cells are hidden. Column 0 is
 * never displayed, but its value goes out as "goodsid" when a row is clicked. The click opens the
 * detail activity with the category, query type and date set beforehand. Amounts are masked unless
 * the user may view both amount and cost.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import app.util.CommonUtil;
import app.util.BillUtils;

import com.fensatra.t1fx.activity.List_Item_Detail;

import java.util.Map;

public class GoodsPurchaseAdapter extends ScrollTableAdapter {

    private String date;
    private int queryType;
    private Context context;

    public GoodsPurchaseAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        // Header cell idx takes columnNames[idx] for idx 1 to 4, so at least five column names are
        // needed.
        this.columnNames = columnNames;
        headerCells[0].setVisibility(View.GONE);
        for (int idx = 1; idx < headerCells.length; idx++) {
            if (idx <= 4) {
                headerCells[idx].setText(columnNames[idx]);
                headerCells[idx].setWidth(screenWidth / 4);
            } else {
                headerCells[idx].setVisibility(View.GONE);
            }
        }
        // Narrowing canViewAmount with canViewCost makes the amount column show only when both
        // permissions allow it.
        canViewAmount = canViewAmount && canViewCost;
    }

    public void setDate(String value) {
        date = value;
    }

    @Override
    public void onRowClick(int position) {
        super.onRowClick(position);

        final Map<String, String> item = (Map) getItem(position);
        if (item != null) {
            Intent i = new Intent(context, List_Item_Detail.class);
            i.putExtra("type", category);
            i.putExtra("QueryType", queryType);
            i.putExtra("date", date);
            i.putExtra("title", "商品采购明细");
            // The goods id is attached only when column 0 is not the empty string.
            if (!"".equals(item.get(columnNames[0])))
                i.putExtra("goodsid", CommonUtil.toIntOrZero(item.get(columnNames[0])));

            context.startActivity(i);
        }
    }

    public void setQueryType(int value) {
        queryType = value;
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        final Map<String, String> item = (Map) getItem(position);

        if (item != null) {
            holder.accountNoText.setVisibility(View.GONE);
            holder.accountNameText.setText(item.get(columnNames[1]));
            holder.companyText.setText(item.get(columnNames[2]));
            holder.companyText.setWidth(screenWidth / 4);
            // Quantity uses BillUtils.quantityScale, while the amount uses default decimal
            // formatting or "***" when masked.
            holder.firstText.setText(CommonUtil.formatDecimal(item.get(columnNames[3]), BillUtils.quantityScale));
            holder.firstText.setWidth(screenWidth / 4);
            holder.secondText.setText(canViewAmount ? CommonUtil.formatDecimal((Object) item.get(columnNames[4])) : "***");
            holder.secondText.setWidth(screenWidth / 4);

            holder.thirdText.setVisibility(View.GONE);
            holder.fourthText.setVisibility(View.GONE);
            holder.todaySalesText.setVisibility(View.GONE);
            holder.priceRateText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateFooter(SparseArray<String> values, int total) {
        super.updateFooter(values, total);
        // After the base footer is filled, the first total cells get quarter width to line up with
        // the columns and the rest are hidden.
        for (int idx = 0; idx < footerCells.length; idx++) {
            if (idx < total) {
                footerCells[idx].setWidth(screenWidth / 4);
            } else {
                footerCells[idx].setVisibility(View.GONE);
            }
        }
        // Cell 1 is overwritten with values.get(1) only when there are rows.
        if (getCount() > 0)
            footerCells[1].setText(values.get(1));
    }
}
