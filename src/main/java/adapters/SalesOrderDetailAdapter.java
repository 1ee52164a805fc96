package adapters;

import android.content.Context;

/**
 * Lines of one sales bill (Sales_Order_Detail). Its server rows have at least 16 columns; the
 * table shows columns 0 and 1 in the title column and 2, 4, 8, 9 and 15 in the scrolling cells,
 * so the screen's footer totals (cell 2: column 8, cell 4: column 15) sit under their columns.
 */
public class SalesOrderDetailAdapter extends SalesStatisticAdapter {
    private static final int[] COLUMNS = {0, 1, 2, 4, 8, 9, 15};

    public SalesOrderDetailAdapter(Context context) {
        super(context);
    }

    @Override
    protected int columnAt(int cell) {
        return COLUMNS[cell];
    }

    @Override
    protected int cellCount() {
        return columnNames == null || columnNames.length <= 15 ? 0 : COLUMNS.length;
    }
}
