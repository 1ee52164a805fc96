/*
 * Shows four visible cells per row, read from each row map by column name, hides the other cells,
 * and opens List_Item_Detail when a row is tapped. The column names array drives both header text
 * and row lookups, so it must hold at least seven names: indexes 0, 1, 5 and 2 are displayed and
 * index 6 supplies the detail keyword. setType, setDate, setQueryType and setGetType only store
 * values; the row tap forwards them as intent extras.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fx.activity.List_Item_Detail;

import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * 显示数量和金额的列表适配器，点击后显示明细
 *
 */
public class ListItemAdapter extends ScrollTableAdapter {
    private Context context;
    private int getType;

    public ListItemAdapter(Context context) {
        super(context);
        this.context = context;
        // Four columns share the screen width: 1080 pixels gives 270 per column.
        columnCount = 4;
    }

    @Override
    public void setCategory(int category) {
        // Writes this class's own private type field, sent as the "type" extra; the base class
        // category changes only through setType.
        type = category;
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        super.setColumnNames(columnNames);
        // After the base pass, header cell 1 shows name 0, cell 2 name 1, cell 3 name 5 and cell 4
        // name 2; cells 0, 5 and 6 are hidden. The base call must come first because it sets every
        // cell's text and visibility from the raw name order.
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setText(columnNames[0]);
        headerCells[2].setText(columnNames[1]);
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setText(columnNames[5]);
        headerCells[3].setWidth(screenWidth / columnCount);
        headerCells[4].setText(columnNames[2]);
        headerCells[4].setWidth(screenWidth / columnCount);
        headerCells[5].setVisibility(View.GONE);
        headerCells[6].setVisibility(View.GONE);
    }

    /** Sets the base category (the screen type); the detail "type" stays as setCategory left it. */
    public void setType(int type) {
        super.setCategory(type);
    }

    private String date;


    public void setDate(String date) {
        this.date = date;
    }

    private int type = 0;

    @Override
    public void onRowClick(int position) {
        // The base call is an empty hook; the selection highlight is already handled by the click
        // listener in ScrollTableAdapter.
        super.onRowClick(position);
        Map<String, String> item = getItem(position);
        if (item != null) {
            Intent intent = new Intent(context, List_Item_Detail.class);
            intent.putExtra("type", type);
            // Column name 1 must contain "编号"; the text before it forms the title with "销售明细"
            // through BillUtils.buildRequestUrl. For example, "商品编号" gives "商品".
            intent.putExtra("title", BillUtils.buildRequestUrl(new String[]{columnNames[1].substring(0, columnNames[1].indexOf("编号")), "销售明细"}));
            intent.putExtra("date", date);
            intent.putExtra("Gettype", getType);
            intent.putExtra("QueryType", queryType);
            // The keyword is the row's value under column name 6, a column this table does not
            // display.
            intent.putExtra("keyword", item.get(columnNames[6]));
            context.startActivity(intent);
        }
    }

    private int queryType;

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public void setGetType(int getType) {
        this.getType = getType;
    }

    @Override
    public void bindRow(RowHolder rowHolder, int position) {
        Map<String, String> item = getItem(position);
        if (item != null) {
            rowHolder.accountNoText.setVisibility(View.GONE);

            rowHolder.accountNameText.setText(item.get(columnNames[0]));
            rowHolder.companyText.setText(item.get(columnNames[1]));
            rowHolder.companyText.setWidth(screenWidth / columnCount);
            // The quantity is formatted to BillUtils.quantityScale places; the amount in
            // secondText is shown only with the amount permission, otherwise "***".
            rowHolder.firstText
                    .setText(CommonUtil.formatDecimal(
                            item.get(columnNames[5]),
                            BillUtils.quantityScale));
            rowHolder.firstText.setWidth(screenWidth / columnCount);
            rowHolder.secondText
                    .setText((canViewAmount) ? CommonUtil
                            .formatDecimal(item
                                    .get(columnNames[2]))
                            : "***");
            rowHolder.secondText.setWidth(screenWidth / columnCount);
            rowHolder.thirdText.setVisibility(View.GONE);
            rowHolder.fourthText.setVisibility(View.GONE);
            rowHolder.todaySalesText.setVisibility(View.GONE);
            rowHolder.priceRateText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateFooter(SparseArray<String> footerValues, int count) {
        super.updateFooter(footerValues, count);
        // After the base pass, the first three footer cells are resized to this table's
        // four-column width.
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
        footerCells[2].setWidth(screenWidth / columnCount);
        // With rows present, cell 1 gets the total at key 1 exactly as given, written after the
        // base pass.
        if (getCount() > 0) {
            footerCells[1].setText(footerValues.get(1));
        }
    }
}
