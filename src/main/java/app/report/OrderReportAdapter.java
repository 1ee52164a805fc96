/*
 * Lays out order-related report rows in a ScrollTableAdapter according to category. Categories 16,
 * 17, 19 and 20 each have a fixed column mapping, and any other category shows columns in their
 * given order. setColumnNames and bindRow fill header and row cells separately, so their mappings
 * must match for each category. Row clicks open a detail screen directly for 16 and the generic
 * case, go through a permission check for 19, and do nothing for 17 and 20. The queryType given to
 * setQueryType is forwarded to the detail screens.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import com.fensatra.t1fx.activity.Daily_Pay_In_ItemDetail;
import com.fensatra.t1fx.activity.Sales_Order_Detail;

import java.util.Map;

public class OrderReportAdapter extends ScrollTableAdapter {

    private int queryType;
    private Context context;

    public OrderReportAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setColumnNames(String[] columnNames) {
        headerCells[0].setVisibility(View.GONE);
        this.columnNames = columnNames;

        // Category 20 reorders the columns: header cells 1 to 5 show columns 3, 1, 0, 4, 2, the
        // same order bindRow uses for that category.
        if (category == 20) {
            headerCells[1].setText(columnNames[3]);
            headerCells[2].setText(columnNames[1]);
            headerCells[3].setText(columnNames[0]);
            headerCells[4].setText(columnNames[4]);
            headerCells[5].setText(columnNames[2]);
            for (int idx = 6; idx < headerCells.length; idx++)
                headerCells[idx].setVisibility(View.GONE);
        } else {
            // Cell 0 is hidden, so header cell idx shows columnNames[idx - 1]. With three names,
            // cells 1 to 3 get titles and cells 4 and up are hidden.
            for (int idx = 1; idx < headerCells.length; idx++)
                if (idx <= columnNames.length) {
                    headerCells[idx].setText(columnNames[idx - 1]);
                } else {
                    headerCells[idx].setVisibility(View.GONE);
                }
            // Category 16 shows two amount columns a third of the screen wide, overrides cell 3's
            // title with fixed text and hides cell 4.
            if (category == 16) {
                headerCells[2].setWidth(screenWidth / 3);
                headerCells[3].setWidth(screenWidth / 3);
                headerCells[3].setText("应付金额");
                headerCells[4].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRowClick(int position) {
        super.onRowClick(position);

        final Map<String, String> item = (Map) getItem(position);
        if (item != null) {
            Intent i;
            // The keyword is taken from column 3, which the category 16 row itself does not
            // display.
            if (category == 16) {
                i = new Intent(context, Daily_Pay_In_ItemDetail.class);
                i.putExtra("keyword", item.get(columnNames[3]));
                i.putExtra("title", "客户应收明细");
                i.putExtra("QueryType", queryType);
                i.putExtra("type", 16);
                context.startActivity(i);
            } else if (category == 19) {
                // Category 19 opens the sales order detail only from the loader's callback, and
                // only when the permission map holds true for the listed key; that key must be
                // present because its Boolean is unboxed.
                PermissionLoader permissionLoader = new PermissionLoader(context, "order_type_conf");
                permissionLoader.setOrderType(6);
                permissionLoader.setCallback(new PermissionLoader.PermissionCallback() {
                    @Override
                    public void onLoaded(Map<String, Boolean> permission) {
                        boolean canView = permission.get("查看");
                        if (canView) {
                            Intent j = new Intent(context, Sales_Order_Detail.class);
                            j.putExtra("keyword", item.get(columnNames[0]));
                            j.putExtra("ordertype", "销售订单");
                            j.putExtra("orderdate", item.get(columnNames[1]));
                            j.putExtra("QueryType", queryType);
                            j.putExtra("category", category);
                            j.putExtra("title", "销售订单明细");
                            context.startActivity(j);
                        } else {
                            DialogUtil.showToast(context, "你没有权限执行该行为");
                        }
                    }
                });
            } else if (category == 17 || category == 20) {
                // Categories 17 and 20 have no detail screen, so clicks end here after the base
                // handling.
                return;
            } else {
                // Generic rows take the keyword from column 3, the order type from column 1 and
                // the order date from column 0.
                i = new Intent(context, Sales_Order_Detail.class);
                i.putExtra("keyword", item.get(columnNames[3]));
                i.putExtra("ordertype", item.get(columnNames[1]));
                i.putExtra("orderdate", item.get(columnNames[0]));
                i.putExtra("QueryType", queryType);
                i.putExtra("title", "客户应收明细");
                context.startActivity(i);
            }
        }
    }

    public void setQueryType(int value) {
        queryType = value;
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        final Map<String, String> item = (Map) getItem(position);

        if (item != null) {
            // Category 17 shows columns 0 to 4 as plain text, without number formatting or
            // masking.
            if (category == 17) {
                holder.accountNoText.setVisibility(View.GONE);
                holder.accountNameText.setText(item.get(columnNames[0]));
                holder.companyText.setText(item.get(columnNames[1]));
                holder.firstText.setText(item.get(columnNames[2]));
                holder.secondText.setText(item.get(columnNames[3]));
                holder.thirdText.setText(item.get(columnNames[4]));

                holder.fourthText.setVisibility(View.GONE);
                holder.todaySalesText.setVisibility(View.GONE);
                holder.priceRateText.setVisibility(View.GONE);
                return;
            }

            if (category == 20) {
                holder.accountNoText.setVisibility(View.GONE);
                holder.accountNameText.setText(item.get(columnNames[3]));
                holder.companyText.setText(item.get(columnNames[1]));
                holder.firstText.setText(item.get(columnNames[0]));
                holder.secondText.setText(item.get(columnNames[4]));
                // Only column 2, the amount, is masked for category 20.
                holder.thirdText.setText(canViewAmount ? CommonUtil.formatDecimal((Object) item.get(columnNames[2])) : "***");

                holder.fourthText.setVisibility(View.GONE);
                holder.todaySalesText.setVisibility(View.GONE);
                holder.priceRateText.setVisibility(View.GONE);
                return;
            }

            if (category == 19) {
                holder.accountNoText.setVisibility(View.GONE);
                holder.accountNameText.setText(item.get(columnNames[0]));
                holder.companyText.setText(item.get(columnNames[1]));
                holder.firstText.setText(item.get(columnNames[2]));
                // Column 3 is formatted as a quantity and column 4 as an amount, which is masked
                // without permission.
                holder.secondText.setText(CommonUtil.formatDecimal(item.get(columnNames[3]), BillUtils.quantityScale));
                holder.thirdText.setText(canViewAmount ? CommonUtil.formatDecimal((Object) item.get(columnNames[4])) : "***");

                holder.fourthText.setVisibility(View.GONE);
                holder.todaySalesText.setVisibility(View.GONE);
                holder.priceRateText.setVisibility(View.GONE);
                return;
            }

            if (category == 16) {
                holder.accountNoText.setVisibility(View.GONE);
                holder.accountNameText.setText(item.get(columnNames[0]));
                // Both value columns of category 16 are masked without permission, and they are
                // widened to a third of the screen to match the header.
                holder.companyText.setText(canViewAmount ? CommonUtil.formatDecimal((Object) item.get(columnNames[1])) : "***");
                holder.companyText.setWidth(screenWidth / 3);
                holder.firstText.setText(canViewAmount ? CommonUtil.formatDecimal((Object) item.get(columnNames[2])) : "***");
                holder.firstText.setWidth(screenWidth / 3);

                holder.secondText.setVisibility(View.GONE);
                holder.thirdText.setVisibility(View.GONE);
                holder.fourthText.setVisibility(View.GONE);
                holder.todaySalesText.setVisibility(View.GONE);
                holder.priceRateText.setVisibility(View.GONE);
                return;
            }

            // Generic path: row cell idx shows columnNames[idx], matching the generic header.
            TextView[] cells = {holder.accountNameText, holder.companyText, holder.firstText, holder.secondText,
                    holder.thirdText, holder.fourthText, holder.todaySalesText, holder.priceRateText};
            holder.accountNoText.setVisibility(View.GONE);
            for (int idx = 0; idx < cells.length; idx++)
                if (idx < columnNames.length) {
                    cells[idx].setText(item.get(columnNames[idx]));
                } else {
                    cells[idx].setVisibility(View.GONE);
                }
        }
    }

    @Override
    public void updateFooter(SparseArray<String> values, int total) {
        // Category 16 widens the first two footer cells to a third of the screen; for category 19
        // with rows, cell 2 is overwritten with values.get(2).
        super.updateFooter(values, total);
        if (category == 16) {
            footerCells[0].setWidth(screenWidth / 3);
            footerCells[1].setWidth(screenWidth / 3);
        } else if (category == 19 && getCount() > 0)
            footerCells[2].setText(values.get(2));
    }
}
