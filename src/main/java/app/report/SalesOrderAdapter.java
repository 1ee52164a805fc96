/*
 * Lists sales documents in the scrolling table and decides, per category, which cells hold text
 * and which hold amounts masked by permission. Categories 18 and 21 show date, number, type, a
 * text column, a quantity and an amount; any other category formats columns 2 to 6 as amounts.
 * Only in categories 18 and 21 does a tap open anything: it loads permissions for the row's order
 * type and opens Sales_Order_Detail when "查看" is granted, or shows a toast otherwise. Rows and
 * extras read the column names by index, so the names must follow that order.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fx.activity.Sales_Order_Detail;

import java.util.Map;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

/**
 * 销售单据列表的适配器，点击行后查看单据明细
 *
 */
public class SalesOrderAdapter extends ScrollTableAdapter {
    private Context context;
    private int queryType;

    public SalesOrderAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        super.setColumnNames(columnNames);
        // Runs after the base pass has set visibility from the name count. Header cell 6 stays
        // visible only in category 1, and cell 7 is always hidden.
        if (category != 1) {
            headerCells[6].setVisibility(View.GONE);
        }
        headerCells[7].setVisibility(View.GONE);
    }

    @Override
    public void onRowClick(int position) {
        super.onRowClick(position);
        // Other categories have no detail screen; the selection highlight still happens in the
        // base click listener.
        if (category == 18 || category == 21) {
            final Map<String, String> item =
                    getItem(position);
            if (item == null) {
                return;
            }
            // A new loader is built for each tap, using the "order_type_conf" scope and the
            // ApiFactory.FORCE_NET strategy.
            PermissionLoader loader = new PermissionLoader(context,
                    "order_type_conf");
            loader.setLoader(ApiFactory.getStrategy(context, ApiFactory.FORCE_NET));
            // The row's order-type text (column 2) is mapped to a code through
            // BillUtils.getOrderTypeCodes before the permission query.
            loader.setOrderType(BillUtils.getOrderTypeCodes().get(item.get(columnNames[2])));
            loader.setCallback(new PermissionLoader.PermissionCallback() {

                @Override
                public void onLoaded(Map<String, Boolean> result) {
                    boolean accessible;
                    if ((accessible = accessible = result.get("查看")) == true) {
                        Intent intent = new Intent(context,
                                Sales_Order_Detail.class);
                        // Extras: keyword is column 1, ordertype column 2, orderdate column 0,
                        // plus the stored query type and the current category.
                        intent.putExtra("keyword", item.get(columnNames[1]));
                        intent.putExtra("ordertype", item.get(columnNames[2]));
                        intent.putExtra("orderdate", item.get(columnNames[0]));
                        intent.putExtra("QueryType", queryType);
                        intent.putExtra("category", category);
                        intent.putExtra("title", "销售单据明细");
                        context.startActivity(intent);
                    } else {
                        DialogUtil.showToast(context, "你没有权限执行该行为");
                    }
                }
            });
        }
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    @Override
    public void bindRow(RowHolder rowHolder, int position) {
        final Map<String, String> item =
                getItem(position);
        if (item != null) {
            // Read once per bind; the constructor's permission callback may set canViewAmount
            // later and refresh the list, which rebinds with the new value.
            boolean accessible = canViewAmount;
            String[] tmpCols = columnNames;
            rowHolder.accountNoText.setText(item
                    .get(tmpCols[0]));// 日期
            rowHolder.accountNameText.setText(item
                    .get(tmpCols[1]));// 单据编号
            // Categories 18 and 21 bind the same way: column 3 as plain text, column 4 as a
            // quantity to BillUtils.quantityScale places, and only column 5 masked as "***"
            // without the amount permission.
            if (category == 18) {
                rowHolder.companyText.setText(item
                        .get(tmpCols[2]));// 单据类型
                rowHolder.firstText.setText(item
                        .get(tmpCols[3]));
                rowHolder.secondText.setText(CommonUtil
                        .formatDecimal(item.get(tmpCols[4]),
                                BillUtils.quantityScale));// 数量
                rowHolder.thirdText.setText((accessible) ?
                        CommonUtil
                                .formatDecimal(item.get(tmpCols[5]))
                        : "***");// 金额

                rowHolder.fourthText.setVisibility(View.GONE);

            } else if (category == 21) {

                rowHolder.companyText.setText(item
                        .get(tmpCols[2]));// 单据类型
                rowHolder.firstText.setText(item
                        .get(tmpCols[3]));
                rowHolder.secondText.setText(CommonUtil
                        .formatDecimal(item.get(tmpCols[4]),
                                BillUtils.quantityScale));// 数量
                rowHolder.thirdText.setText((accessible) ? CommonUtil
                        .formatDecimal(item.get(tmpCols[5]))
                        : "***");// 金额
                rowHolder.fourthText.setVisibility(View.GONE);
            } else {

                // Every other category formats columns 2 to 6 as amounts, each shown as "***" when
                // canViewAmount is false.
                rowHolder.companyText.setText((accessible) ? CommonUtil
                        .formatDecimal(item.get(tmpCols[2]))
                        : "***");
                rowHolder.firstText.setText((accessible) ? CommonUtil
                        .formatDecimal(item.get(tmpCols[3]))
                        : "***");
                rowHolder.secondText
                        .setText((accessible) ? CommonUtil
                                .formatDecimal(item
                                        .get(tmpCols[4]))
                                : "***");
                rowHolder.thirdText.setText((accessible) ? CommonUtil
                        .formatDecimal(item.get(tmpCols[5]))
                        : "***");
                rowHolder.fourthText
                        .setText((accessible) ? CommonUtil
                                .formatDecimal(item
                                        .get(tmpCols[6]))
                                : "***");
            }
            // This table never uses the total-sales and margin cells.
            rowHolder.todaySalesText.setVisibility(View.GONE);
            rowHolder.priceRateText.setVisibility(View.GONE);

        }

    }

    @Override
    public void updateFooter(SparseArray<String> footerValues, int count) {
        super.updateFooter(footerValues, count);
        if (getCount() > 0) {
            // The total at key 2 is masked only in category 1 without the amount permission. In
            // any other category it is written as given, so category 18 with no amount permission
            // still shows this total.
            footerCells[2]
                    .setText(((!canViewAmount) && category == 1) ? "***"
                            : footerValues.get(2));
        }
    }
}
