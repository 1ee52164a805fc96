/*
 * Builds a warning table whose columns come from the warningColumn string array, showing only
 * those whose flag in columnVisible is true and packing them into consecutive cells. Callers set
 * flags by writing into the array returned by getColumnVisible, since the adapter hands out its
 * own array. They then call setLimitEnabled and setColumnNames. All flags start false, so nothing
 * shows until some are set. Rows are read using each column title as the map key.
 */
package app.report;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.util.BillUtils;
import app.util.CommonUtil;
import com.fensatra.t1fx.R;

import java.util.Map;

public class WarningColumnAdapter extends ScrollTableAdapter {

  private String[] columnTitles;
  private boolean[] columnVisible;

  public WarningColumnAdapter(Context context, boolean showAccountNo) {
    super(context);
    columnTitles = context.getResources().getStringArray(R.array.warningColumn);
    columnVisible = new boolean[columnTitles.length];
  }

  @Override public void setColumnNames(String[] columnName) {
    // offset counts visible columns, so header cell n shows the n-th visible title; e.g. flags
    // {true, false, true} put titles 0 and 2 into cells 0 and 1 and hide the rest.
    int offset = 0;
    for (int i = 0; i < columnVisible.length; i++) {
      if (columnVisible[i]) {
        headerCells[offset].setVisibility(View.VISIBLE);
        headerCells[offset].setText(columnTitles[i]);
        offset++;
      }
    }

    while (offset < headerCells.length) {
      headerCells[offset].setVisibility(View.GONE);
      offset++;
    }
  }

  public boolean[] getColumnVisible() {
    return this.columnVisible;
  }

  /**
   * Without the "商品最低售价" permission that column stays hidden, whatever the flags say. Call it
   * after the flags are set.
   */
  public void setLimitEnabled(boolean limitEnabled) {
    for (int i = 0; i < columnTitles.length; i++) {
      if (!limitEnabled && "商品最低售价".equals(columnTitles[i])) {
        columnVisible[i] = false;
      }
    }
  }

  @Override public void bindRow(RowHolder holderView, int position) {
    Map<String, String> data = getItem(position);
    if (data != null) {
      TextView[] cells = holderView.cells;
      holderView.scrollView.setBackgroundColor(Color.WHITE);
      int viewOffset = 0, columnOffset = 0;
      for (boolean visible : columnVisible) {
        if (visible) {
          cells[viewOffset].setVisibility(View.VISIBLE);
          // 最后一列（索引大于 2 时）按金额格式显示
          if (columnOffset > 2 && columnOffset == columnVisible.length - 1) {
            // With six titles and the last one visible, column 5 is formatted with
            // BillUtils.amountScale; with only three titles no column is formatted, since index 2
            // is not above 2.
            cells[viewOffset].setText(
                CommonUtil.formatDecimal(data.get(columnTitles[columnOffset]), BillUtils.amountScale));
          } else {
            cells[viewOffset].setText(data.get(columnTitles[columnOffset]));
          }
          viewOffset++;
        }
        columnOffset++;
      }

      while (viewOffset < headerCells.length) {
        cells[viewOffset].setVisibility(View.GONE);
        viewOffset++;
      }
    }
  }
}
