/*
 * Fills the inherited ScrollTableAdapter table with item-level report rows, choosing both header
 * labels and the column-to-cell mapping by the inherited category code. Categories 12, 8 and 9
 * build their own headers from fixed indexes into the column names, and other categories take the
 * superclass headers. bindRow reads each row's map by those column names and writes quantities and
 * amounts through CommonUtil.formatDecimal. Amounts are replaced with "***" when canViewAmount is
 * false. updateFooter adds one extra total when the host is List_Item_Detail.
 */
package app.report;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.util.BillUtils;
import app.util.CommonUtil;
import com.fensatra.t1fx.activity.List_Item_Detail;

import java.util.Map;

public class ItemListAdapter2 extends ScrollTableAdapter {

  private Context context;

  public ItemListAdapter2(Context context) {
    super(context);
    this.context = context;
  }

  @Override public void setColumnNames(String[] columnName) {
    // Categories 12, 8 and 9 skip the superclass setup and only store the names and relabel
    // headers. Each needs a names array long enough for its highest index: 16 entries for 12 and
    // 8, 13 for 9.
    columnNames = columnName;
    if (category == 12 || category == 8) {
      headerCells[0].setText(columnName[0]);
      headerCells[1].setText(columnName[1]);
      headerCells[2].setText(columnName[7]);
      // Header 3 sits over firstText, which shows two columns joined by "/".
      headerCells[3].setText("规格/型号");
      headerCells[4].setText(columnName[9]);
      headerCells[5].setText(columnName[8]);
      headerCells[6].setText(columnName[10]);
      headerCells[7].setText(columnName[15]);
      // The ninth header cell is hidden, since these layouts fill only eight row cells.
      headerCells[8].setVisibility(View.GONE);
    } else if (category == 9) {
      headerCells[0].setText(columnName[1]);
      headerCells[1].setText(columnName[2]);
      headerCells[2].setText(columnName[3]);
      headerCells[3].setText("规格/型号");
      headerCells[4].setText(columnName[6]);
      headerCells[5].setText(columnName[7]);
      headerCells[6].setText(columnName[11]);
      headerCells[7].setText(columnName[12]);
      headerCells[8].setVisibility(View.GONE);
      // Category 9 shows amounts only when both the amount and the cost permission are held, so
      // clearing either masks its fourthText and todaySalesText columns.
      canViewAmount = canViewAmount && canViewCost;
    } else {
      super.setColumnNames(columnName);
      if (category == 7) {
        headerCells[3].setText("供应商名称");
      }
    }
  }

  @Override public void bindRow(RowHolder holderView, int position) {
    Map<String, String> data = getItem(position);
    if (data != null) {
      // Only categories 12, 8, 16, 6, 7, 9 and 13 are handled below; rows of any other category
      // are not written by this method.
      if (category == 12 || category == 8) {
        holderView.accountNoText.setText(data.get(columnNames[0]));
        holderView.accountNameText.setText(data.get(columnNames[1]));
        holderView.companyText.setText(data.get(columnNames[7]));
        holderView.firstText.setText(
            BillUtils.concatSerializables(data.get(columnNames[11]), "/", data.get(columnNames[12])));
        holderView.secondText.setText(data.get(columnNames[9]));
        // Quantities use BillUtils.quantityScale, the column 10 amount uses BillUtils.amountScale,
        // and the remaining amount columns go through the single-argument formatDecimal.
        holderView.thirdText.setText(CommonUtil.formatDecimal(data.get(columnNames[8]), BillUtils.quantityScale));
        holderView.fourthText.setText(
            canViewAmount ? CommonUtil.formatDecimal(data.get(columnNames[10]), BillUtils.amountScale) : "***");
        holderView.todaySalesText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[15])) : "***");
        holderView.priceRateText.setVisibility(View.GONE);
      } else if (category == 16) {
        holderView.accountNoText.setText(data.get(columnNames[0]));
        holderView.accountNameText.setText(data.get(columnNames[1]));
        holderView.companyText.setText(data.get(columnNames[2]));
        holderView.firstText.setText(data.get(columnNames[3]));
        holderView.secondText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[4])) : "***");
        holderView.thirdText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[5])) : "***");
        holderView.fourthText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[6])) : "***");
        holderView.todaySalesText.setVisibility(View.GONE);
        holderView.priceRateText.setVisibility(View.GONE);
      } else if (category == 6 || category == 7) {
        holderView.accountNoText.setText(data.get(columnNames[0]));
        holderView.accountNameText.setText(data.get(columnNames[1]));
        holderView.companyText.setText(data.get(columnNames[2]));
        holderView.firstText.setText(data.get(columnNames[3]));
        holderView.secondText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[4])) : "***");
        holderView.thirdText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[5])) : "***");
        holderView.fourthText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[6])) : "***");
        holderView.todaySalesText.setVisibility(View.GONE);
        holderView.priceRateText.setVisibility(View.GONE);
      } else if (category == 9) {
        // Category 9 starts at column 1, so column 0 is not shown, matching its headers, which
        // also start at name 1.
        holderView.accountNoText.setText(data.get(columnNames[1]));
        holderView.accountNameText.setText(data.get(columnNames[2]));
        holderView.companyText.setText(data.get(columnNames[3]));
        holderView.firstText.setText(
            BillUtils.concatSerializables(data.get(columnNames[4]), "/", data.get(columnNames[5])));
        holderView.secondText.setText(data.get(columnNames[6]));
        holderView.thirdText.setText(CommonUtil.formatDecimal(data.get(columnNames[7]), BillUtils.quantityScale));
        holderView.fourthText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[11])) : "***");
        holderView.todaySalesText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[12])) : "***");
        holderView.priceRateText.setVisibility(View.GONE);
      } else if (category == 13) {
        holderView.accountNoText.setText(data.get(columnNames[0]));
        holderView.accountNameText.setText(data.get(columnNames[1]));
        holderView.companyText.setText(data.get(columnNames[2]));
        holderView.firstText.setText(data.get(columnNames[3]));
        holderView.secondText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[4])) : "***");
        holderView.thirdText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[5])) : "***");
        holderView.fourthText.setText(
            canViewAmount ? CommonUtil.formatDecimal((Object) data.get(columnNames[6])) : "***");
        holderView.todaySalesText.setVisibility(View.GONE);
        holderView.priceRateText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * 底部合计处理
   *
   * @param total 合计数据
   */
  @Override
  public void updateFooter(SparseArray<String> total, int calScale) {
    super.updateFooter(total, calScale);
    // Only in List_Item_Detail, and only when there are rows, footer cell 3 is overwritten with
    // the total stored under key 3. SparseArray.get returns null for a missing key.
    if (context instanceof List_Item_Detail) {
      if (getCount() > 0) {
        footerCells[3].setText(total.get(3));
      }
    }
  }
}
