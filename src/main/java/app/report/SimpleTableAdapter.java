/*
 * Shows a name column and two value columns of the scrolling table and hides every other cell.
 * Categories 4 and 5 change which value is masked and which permissions it needs. Rows read column
 * names 1 to 3 by index.
 */
package app.report;

import android.content.Context;
import android.view.View;

import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * 只显示名称和两列数值的表格
 *
 */
public class SimpleTableAdapter extends ScrollTableAdapter {

    public SimpleTableAdapter(Context context) {
        super(context);
        // Three columns share the width: 1080 pixels gives 360 each.
        columnCount = 3;
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        super.setColumnNames(columnNames);
        this.columnNames = columnNames;
        // Header cell 0 is hidden after the base pass has shown it.
        headerCells[0].setVisibility(View.GONE);
        // In category 4, the header for column 2 is built from its name and "(元)" through
        // BillUtils.buildRequestUrl.
        if (category == 4) {
            headerCells[2].setText(BillUtils.buildRequestUrl(new String[]{columnNames[2], "(元)"}));
        }
        if (category == 5) {
            // Category 5 needs both amount and cost permission; & on two booleans is true only
            // when both are true.
            canViewAmount = canViewAmount & canViewCost;
        }
        // Header cells 2 and 3 are resized to this table's column width.
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setWidth(screenWidth / columnCount);
    }

    @Override
    public void bindRow(RowHolder rowHolder, int position) {
        Map<String, String> item = getItem(position);
        if (item != null) {
            rowHolder.accountNameText.setText(item.get(columnNames[1]));
            rowHolder.companyText.setWidth(screenWidth / columnCount);
            // Category 4 masks column 2 unless both permissions are held and shows column 3 as
            // given. Other categories show column 2 as given and mask column 3 on the amount
            // permission alone.
            if (category == 4) {
                rowHolder.companyText.setText((canViewAmount && canViewCost) ? CommonUtil
                        .formatDecimal(item.get(columnNames[2])) : "***");// 金额
                rowHolder.firstText.setText(item.get(columnNames[3]));
            } else {
                rowHolder.companyText.setText(item.get(columnNames[2]));
                rowHolder.firstText.setText((canViewAmount) ? CommonUtil
                        .formatDecimal(item.get(columnNames[3])) : "***");
            }
            rowHolder.firstText.setWidth(screenWidth / columnCount);
            rowHolder.accountNoText.setVisibility(View.GONE);

            rowHolder.secondText.setVisibility(View.GONE);
            rowHolder.thirdText.setVisibility(View.GONE);
            rowHolder.fourthText.setVisibility(View.GONE);
            rowHolder.todaySalesText.setVisibility(View.GONE);
            rowHolder.priceRateText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindFooter(View view) {
        super.bindFooter(view);
        // Footer cells 0 and 1 are narrowed from the base fifth of the width to this table's
        // thirds.
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
    }
}
