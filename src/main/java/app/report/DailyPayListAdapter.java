/*
 * Lays out a four-column scroll table of daily payable or receivable totals on top of
 * ScrollTableAdapter. It relabels the inherited header cells by category, hides unused row views
 * and sizes cells to a quarter of the screen width. Rows show the first four named columns, either
 * raw or as formatted amounts masked by the inherited canViewAmount flag. A row click opens
 * Daily_Pay_In_ItemDetail, filtered by the row's fifth column and the date passed to setDate.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.util.BillUtils;
import app.util.CommonUtil;
import com.fensatra.t1fx.activity.Daily_Pay_In_ItemDetail;
import com.fensatra.t1fx.activity.TrafficStatistics;

import java.util.Map;

public class DailyPayListAdapter extends ScrollTableAdapter {

  private boolean showAmount;
  private String date;
  private boolean clickable = true;
  private Context context;

  public DailyPayListAdapter(Context context) {
    super(context);
    this.context = context;
    // Every width below is screenWidth / columnCount, so each cell takes a quarter of the screen,
    // e.g. 1080 / 4 = 270 px.
    columnCount = 4;
  }

  @Override public void setColumnNames(String[] columnName) {
    super.setColumnNames(columnName);
    // Set after the superclass call, so a TrafficStatistics host sees amounts whatever value that
    // call leaves in canViewAmount.
    if (context instanceof TrafficStatistics) {
      canViewAmount = true;
    }
    columnNames = columnName;
    headerCells[0].setVisibility(View.GONE);
    headerCells[1].setText(columnName[0]);
    headerCells[2].setWidth(screenWidth / columnCount);
    headerCells[4].setText(columnName[3]);
    // Category 6 builds headers 2 and 3 from "当日" plus the first two characters of the second and
    // third names, so both names need at least two characters or substring throws.
    if (category == 6) {
      headerCells[2].setText(BillUtils.concatSerializables("当日", columnName[1].substring(0, 2)));
      headerCells[3].setText(BillUtils.concatSerializables("当日", columnName[2].substring(0, 2)));
    } else if (category == 7) {
      headerCells[2].setText("当日应付");
      headerCells[3].setText("当日已付");
      headerCells[4].setText("应付余额");
    }
    headerCells[3].setWidth(screenWidth / columnCount);
    headerCells[4].setVisibility(View.VISIBLE);
    headerCells[4].setWidth(screenWidth / columnCount);
    // Category 30 replaces the category-specific labels and maps headers 1 to 4 straight from
    // names 0 to 3.
    if (category == 30) {
      headerCells[1].setText(columnName[0]);
      headerCells[2].setText(columnName[1]);
      headerCells[3].setText(columnName[2]);
      headerCells[4].setText(columnName[3]);
    }
  }

  public void setDate(String date) {
    this.date = date;
  }

  public void setShowAmount(boolean showAmount) {
    this.showAmount = showAmount;
  }

  public void setClickable(boolean clickable) {
    this.clickable = clickable;
  }

  @Override public void onRowClick(int position) {
    super.onRowClick(position);
    Map<String, String> data = getItem(position);
    if (data != null) {
      if (clickable) {
        Intent intent = new Intent(context, Daily_Pay_In_ItemDetail.class);
        intent.putExtra("type", category);
        if (category == 7) {
          intent.putExtra("title", "供应商应付明细");
        } else {
          intent.putExtra("title", "客户应收明细");
        }
        intent.putExtra("date", date);
        // The keyword is the value under the fifth column name, so columnNames needs at least five
        // entries for any clickable row.
        intent.putExtra("keyword", data.get(columnNames[4]));
        context.startActivity(intent);
      }
    }
  }

  @Override public void bindRow(RowHolder holderView, int position) {
    Map<String, String> data = getItem(position);
    if (data != null) {
      holderView.accountNameText.setText(data.get(columnNames[0]));
      // With showAmount set, the raw strings are shown unformatted and unmasked. Otherwise each
      // amount is formatted, or replaced by "***" when canViewAmount is false.
      if (showAmount) {
        holderView.companyText.setText(data.get(columnNames[1]));
        holderView.firstText.setText(data.get(columnNames[2]));
        holderView.secondText.setText(data.get(columnNames[3]));
      } else {
        holderView.companyText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[1])) : "***");
        holderView.firstText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[2])) : "***");
        holderView.secondText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[3])) : "***");
      }
      holderView.companyText.setWidth(screenWidth / columnCount);
      holderView.firstText.setWidth(screenWidth / columnCount);
      holderView.secondText.setWidth(screenWidth / columnCount);
      holderView.thirdText.setVisibility(View.GONE);
      holderView.accountNoText.setVisibility(View.GONE);
      holderView.fourthText.setVisibility(View.GONE);
      holderView.todaySalesText.setVisibility(View.GONE);
      holderView.priceRateText.setVisibility(View.GONE);
    }
  }

  @Override protected void bindFooter(View rootView) {
    super.bindFooter(rootView);
    // Footer cells get the same quarter width as header and row cells, so the totals sit under
    // their columns.
    footerCells[0].setWidth(screenWidth / columnCount);
    footerCells[1].setWidth(screenWidth / columnCount);
    footerCells[2].setWidth(screenWidth / columnCount);
    footerCells[3].setWidth(screenWidth / columnCount);
  }
}
