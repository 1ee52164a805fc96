/*
 * Turns ScrollTableAdapter into a ranking table. Its header, rows, footer, sort order and click
 * targets depend on two settings: category, where 42 is goods, 43 counterparties and 44
 * salespeople, and the mode string from setMode. Rows show a rank number, a name, an optional
 * quantity and one value; a debt or collection mode hides the quantity and widens the other two.
 * updateFooter sorts the shared item list by a numeric column, and a row tap opens a detail screen
 * picked from the category and the row's labels. setMode must be called before the header, rows or
 * footer are built, since they all read mode.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fx.activity.List_Item_Detail;
import com.fensatra.t1fx.activity.MostBack;
import com.fensatra.t1fx.activity.MostDeal;
import com.fensatra.t1fx.activity.RankingMostArrears;
import com.fensatra.t1fx.activity.Sales_Statisic_List;

import app.util.BillUtils;
import app.util.CommonUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class RankingAdapter extends ScrollTableAdapter {

    /**
     * Kept to start detail activities from row taps.
     */
    private Context context;
    /**
     * Ranking type text such as 毛利, 欠款, 回款, 销量最大, 成单最多 or 签单最多. Layout code matches it by
     * substring, while sorting compares it exactly.
     */
    private String mode;

    public RankingAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setColumnNames(String[] names) {
        // The base class fills headerCells from names first. This override then hides cell 0,
        // labels cell 1 as the rank, and relabels or hides the rest.
        super.setColumnNames(names);
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setText("排行");
        if (category == 42) { // 商品排行
            headerCells[2].setText(names[2]);
            headerCells[3].setText(names[3]);
            headerCells[4].setText("数量");
            if (mode.contains("毛利")) {
                headerCells[5].setText("毛利");
                // Unless cost rights are also held, this clears amount rights for the rest of the
                // adapter's life, so the 毛利 value in every row is masked.
                canViewAmount &= canViewCost;
            } else {
                headerCells[5].setText("折后金额");
            }
            headerCells[6].setVisibility(View.GONE);
        } else if (category == 43) { // 往来单位排行
            headerCells[2].setText(names[2]);
            headerCells[3].setText("数量");
            headerCells[4].setText("金额");
            // The three visible columns share the width equally, e.g. a 1080px screen gives 270px
            // each.
            headerCells[2].setWidth(screenWidth / 4);
            headerCells[3].setWidth(screenWidth / 4);
            headerCells[4].setWidth(screenWidth / 4);
            if (mode.contains("欠款")) {
                headerCells[3].setVisibility(View.GONE);
                // With the quantity column hidden, name and amount each take two fifths, e.g.
                // 432px on a 1080px screen.
                headerCells[2].setWidth((screenWidth * 2) / 5);
                headerCells[4].setWidth((screenWidth * 2) / 5);
            }
            headerCells[5].setVisibility(View.GONE);
        } else if (category == 44){ // 业务员排行
            // The salesperson ranking takes its name title from column 0, not column 2.
            headerCells[2].setText(names[0]);
            headerCells[3].setText("数量");
            headerCells[4].setText("金额");
            headerCells[2].setWidth(screenWidth / 4);
            headerCells[3].setWidth(screenWidth / 4);
            headerCells[4].setWidth(screenWidth / 4);
            if (mode.contains("回款")) {
                headerCells[3].setVisibility(View.GONE);
                headerCells[2].setWidth((screenWidth * 2) / 5);
                headerCells[4].setWidth((screenWidth * 2) / 5);
            }
            headerCells[5].setVisibility(View.GONE);
        }
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public void onRowClick(int position) {
        // The row's labels pick the target: column 0 or 4 gives the period, where 本月 adds
        // QueryType 2, and column 1 or 5 gives the ranking label.
        super.onRowClick(position);
        Map<String, String> item = getItem(position);
        if (item != null) {
            Intent intent;
            if (category == 42) {
                intent = new Intent(context, List_Item_Detail.class);
                intent.putExtra("keyword", item.get(columnNames[2]));
                // Passes the goods id from the row's 商品ID field as an int.
                intent.putExtra("goodsid", CommonUtil.toIntOrZero(item.get("商品ID")));
                if ("本月".equals(item.get(columnNames[0]))) {
                    intent.putExtra("QueryType", 2);
                }
                intent.putExtra("title","商品销售明细");
                intent.putExtra("type", 12);
                context.startActivity(intent);
            } else if (category == 43) {
                // Only the 贡献最大 and 欠款最多 labels open a screen; any other label in column 1 does
                // nothing.
                if ("贡献最大".equals(item.get(columnNames[1]))) {
                    intent = new Intent(context, Sales_Statisic_List.class);
                    intent.putExtra("type", 15);
                    intent.putExtra("title", "经营历程");
                    if ("本月".equals(item.get(columnNames[0]))) {
                        intent.putExtra("QueryType", 2);
                    }
                    // The counterparty name for the detail query is read from column 5.
                    intent.putExtra("keyword", item.get(columnNames[5]));
                    context.startActivity(intent);
                } else if ("欠款最多".equals(item.get(columnNames[1]))) {
                    intent = new Intent(context, RankingMostArrears.class);
                    intent.putExtra("type", 16);
                    intent.putExtra("title", "往来单位应收应付统计");
                    if ("本月".equals(item.get(columnNames[0]))) {
                        intent.putExtra("QueryType", 2);
                    }
                    intent.putExtra("keyword", item.get(columnNames[5]));
                    context.startActivity(intent);
                }
            } else {
                // Any category other than 42 and 43 lands here. Column 5 holds the ranking label
                // and column 1 the salesperson name, and unmatched labels open nothing.
                if ("成单最多".equals(item.get(columnNames[5]))) {
                    intent = new Intent(context, MostDeal.class);
                    intent.putExtra("keyword", item.get(columnNames[1]));
                    intent.putExtra("category", 18);
                    intent.putExtra("title", "销售单统计");
                    if ("本月".equals(item.get(columnNames[4]))) {
                        intent.putExtra("QueryType", 2);
                    }
                    context.startActivity(intent);
                } else if ("签单最多".equals(item.get(columnNames[5]))) {
                    intent = new Intent(context, MostBack.class);
                    intent.putExtra("type", 19);
                    intent.putExtra("title", "销售订单统计");
                    intent.putExtra("callno", 49);
                    intent.putExtra("keyword", item.get(columnNames[1]));
                    if ("本月".equals(item.get(columnNames[4]))) {
                        intent.putExtra("QueryType", 2);
                    }
                    context.startActivity(intent);
                } else if ("回款最多".equals(item.get(columnNames[5]))) {
                    intent = new Intent(context, MostBack.class);
                    intent.putExtra("type", 20);
                    intent.putExtra("callno", 50);
                    intent.putExtra("keyword", item.get(columnNames[1]));
                    if ("本月".equals(item.get(columnNames[4]))) {
                        intent.putExtra("QueryType", 2);
                    }
                    intent.putExtra("title", "业务员回款统计");
                    context.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> item = getItem(position);
        if (item != null) {
            if (category == 42) {
                // The rank is the 1-based list position, so it follows the current item order,
                // including any sort done by updateFooter.
                holder.accountNameText.setText(BillUtils.concatSerializables(position+1));
                holder.companyText.setText(item.get(columnNames[2]));
                holder.firstText.setText(item.get(columnNames[3]));
                // Goods rows show column 3 as plain text, column 4 as a quantity and column 5 as
                // the masked value.
                holder.secondText.setText(CommonUtil.formatDecimal(item.get(columnNames[4]), BillUtils.quantityScale));
                holder.thirdText.setText(canViewAmount?CommonUtil.formatDecimal((Object) item.get(columnNames[5])):"***");
            } else if (category == 43) {
                holder.accountNameText.setText(BillUtils.concatSerializables(position+1));
                holder.companyText.setText(item.get(columnNames[2]));
                holder.companyText.setWidth(screenWidth / 4);
                // Counterparty rows put the quantity from column 4 in the first value cell and the
                // amount from column 3 in the second, matching the header's 数量 then 金额 order.
                holder.firstText.setText(CommonUtil.formatDecimal(item.get(columnNames[4]), BillUtils.quantityScale));
                holder.firstText.setWidth(screenWidth / 4);
                holder.secondText.setText(canViewAmount?CommonUtil.formatDecimal((Object) item.get(columnNames[3])):"***");
                holder.secondText.setWidth(screenWidth / 4);
                holder.thirdText.setVisibility(View.GONE);
                if (mode.contains("欠款")) {
                    holder.firstText.setVisibility(View.GONE);
                    holder.companyText.setWidth((screenWidth * 2) / 5);
                    holder.secondText.setWidth((screenWidth * 2) / 5);
                }
            } else if (category == 44) {
                holder.accountNameText.setText(BillUtils.concatSerializables(position+1));
                // Salesperson rows use column 0 for the name, column 2 for quantity and column 3
                // for amount.
                holder.companyText.setText(item.get(columnNames[0]));
                holder.companyText.setWidth(screenWidth / 4);
                holder.firstText.setText(CommonUtil.formatDecimal(item.get(columnNames[2]), BillUtils.quantityScale));
                holder.firstText.setWidth(screenWidth / 4);
                holder.secondText.setText(canViewAmount?CommonUtil.formatDecimal((Object) item.get(columnNames[3])):"***");
                holder.secondText.setWidth(screenWidth / 4);
                holder.thirdText.setVisibility(View.GONE);
                if (mode.contains("回款")) {
                    holder.firstText.setVisibility(View.GONE);
                    holder.companyText.setWidth((screenWidth * 2) / 5);
                    holder.secondText.setWidth((screenWidth * 2) / 5);
                }
            }
            // These cells are hidden for every category, after the category-specific binding.
            holder.fourthText.setVisibility(View.GONE);
            holder.accountNoText.setVisibility(View.GONE);
            holder.todaySalesText.setVisibility(View.GONE);
            holder.priceRateText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateFooter(SparseArray<String> order, int count) {
        super.updateFooter(order, count);
        // Debt and collection modes only widen the first two footer cells to match the two-column
        // layout. Other modes write one total: cell 2 for goods and cell 1 otherwise.
        if (mode.contains("欠款") || mode.contains("回款")) {
            footerCells[0].setWidth((screenWidth * 2) / 5);
            footerCells[1].setWidth((screenWidth * 2) / 5);
        } else {
            if (category == 42) {
                footerCells[2].setText(order.get(2));
            } else {
                footerCells[1].setText(order.get(1));
            }
        }
        // 成单最多 and 签单最多 keep the order in which the items arrived. Every other mode is sorted in
        // place, largest value first.
        if (!"成单最多".equals(mode) && !"签单最多".equals(mode)) { // 按数值列降序排列
            Collections.sort(getItems(), Collections.reverseOrder(new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareRows((Map<String, String>) o1, (Map<String, String>) o2);
                }

                public int compareRows(Map<String, String> item1, Map<String, String> item2) {
                    String key;
                    // Goods sort by quantity in 销量最大 mode and by column 5 otherwise; other
                    // categories sort by column 3, their amount.
                    if (category == 42) {
                        if ("销量最大".equals(mode)) {
                            key = columnNames[4];
                        } else {
                            key = columnNames[5];
                        }
                    } else {
                        key = columnNames[3];
                    }
                    // Values are compared as BigDecimal, so "12.5" ranks above "3", whereas a
                    // string comparison would put "3" first.
                    return CommonUtil.toBigDecimal((Object) item1.get(key)).compareTo(CommonUtil.toBigDecimal((Object) item2.get(key)));
                }
            }));
        }
    }

    @Override
    protected void bindFooter(View convertView) {
        super.bindFooter(convertView);
        // Counterparty and salesperson rankings give the first three footer cells a quarter of the
        // screen each, matching their header and row cells.
        if (category > 42) {
            footerCells[0].setWidth(screenWidth/4);
            footerCells[1].setWidth(screenWidth/4);
            footerCells[2].setWidth(screenWidth/4);
        }
    }
}
