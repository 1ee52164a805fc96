/*
 * Shows summary ledger rows in the inherited ScrollTableAdapter table, hiding its first header and
 * the unused row views and mapping five named columns to the remaining cells. Category 13 uses
 * columns 2 to 6 with yuan-suffixed headers, and a row click opens a detail screen. Every other
 * category uses columns 0 to 4 and adds no click action. Amount columns are formatted, or shown as
 * "***" when canViewAmount is false.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.util.BillUtils;
import app.util.CommonUtil;
import com.fensatra.t1fx.activity.Daily_Pay_In_ItemDetail;

import java.util.Map;

public class SummaryListAdapter extends ScrollTableAdapter {

  private Context context;

  public SummaryListAdapter(Context context) {
    super(context);
    this.context = context;
  }

  @Override public void setColumnNames(String[] columnName) {
    super.setColumnNames(columnName);
    headerCells[0].setVisibility(View.GONE);
    if (category == 13) {
      headerCells[1].setText(columnName[2]);
      // For category 13, header 3 gets a fixed label in place of column name 4, and header 6 is
      // hidden. Names 2, 3, 5 and 6 are read here, so the array needs at least seven entries.
      headerCells[2].setText(BillUtils.concatSerializables(columnName[3], "(元)"));
      headerCells[3].setText("本期应收(元)");
      headerCells[4].setText(BillUtils.concatSerializables(columnName[5], "(元)"));
      headerCells[5].setText(BillUtils.concatSerializables(columnName[6], "(元)"));
      headerCells[6].setVisibility(View.GONE);
    } else {
      headerCells[1].setText(columnName[0]);
      headerCells[2].setText(columnName[1]);
      headerCells[3].setText(columnName[2]);
      headerCells[4].setText(columnName[3]);
      headerCells[5].setText(columnName[4]);
      headerCells[5].setVisibility(View.VISIBLE);
    }
  }

  @Override public void onRowClick(int position) {
    super.onRowClick(position);
    Map<String, String> data = getItem(position);
    if (category == 13 && data != null) {
      Intent intent = new Intent(context, Daily_Pay_In_ItemDetail.class);
      // The detail screen is always opened as type 13, keyed by column 0 of the row, a column this
      // table does not display in category 13.
      intent.putExtra("type", 13);
      intent.putExtra("title", "应收总账明细");
      intent.putExtra("keyword", data.get(columnNames[0]));
      context.startActivity(intent);
    }
  }

  @Override public void bindRow(RowHolder holderView, int position) {
    Map<String, String> data = getItem(position);
    if (data != null) {
      if (category == 13) {
        holderView.accountNameText.setText(data.get(columnNames[2]));
        holderView.companyText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[3])) : "***");
        holderView.firstText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[4])) : "***");
        holderView.secondText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[5])) : "***");
        holderView.thirdText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[6])) : "***");
      } else {
        holderView.accountNameText.setText(data.get(columnNames[0]));
        // Column 1 is shown as plain text; only columns 2 to 4 pass through the amount mask in
        // this branch.
        holderView.companyText.setText(data.get(columnNames[1]));
        holderView.firstText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[2])) : "***");
        holderView.secondText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[3])) : "***");
        holderView.thirdText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[4])) : "***");
      }
      holderView.accountNoText.setVisibility(View.GONE);
      holderView.fourthText.setVisibility(View.GONE);
      holderView.todaySalesText.setVisibility(View.GONE);
      holderView.priceRateText.setVisibility(View.GONE);
    }
  }
}
