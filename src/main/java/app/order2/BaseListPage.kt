package app.order2

import android.content.pm.ActivityInfo
import android.util.SparseArray
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.report.ScrollTableAdapter
import app.report.SortableListAdapter
import com.fensatra.t1fx.R
import java.math.BigDecimal

/**
 * 统计报表列表的基类：BillListFragment 的查询条件、分页和加载，行由 ScrollTableAdapter 显示
 * (前两列固定，其余横向滚动，表尾为合计)。子类给出列名、加载和每行的填充。
 */
open class BaseListPage : BillListFragment() {

    /**
     * 合计行的数值(服务器返回的最后一行)，按列名。
     */
    val resultMap: MutableMap<String, BigDecimal> = mutableMapOf()

    /**
     * The listener of one page: rows arrive as a list the caller may change (the last row is the
     * totals row and is taken off before the rows are shown).
     */
    protected fun createCallback(resp: (MutableList<Map<String, String>>, Array<String>) -> Unit) =
        buildDataResponseListener({ rows, columns -> resp(rows.toMutableList(), columns) })

    /**
     * 恢复保存的列显示配置，在表头设置列名之前调用。
     */
    protected open fun getMultiSelectView2() {}

    /**
     * 把可见列的列名交给表格的表头。
     */
    open fun setDataCapture(adapter: ScrollTableAdapter) {}

    /**
     * Whether footer cell [index] (counted from the first scrolling column) is a quantity total,
     * shown even without the amount permission.
     */
    open fun isColumnVisible(index: Int): Boolean = false

    override fun createAdapter(): SortableListAdapter<Map<String, String>> {
        val adapter = object : ScrollTableAdapter(context) {
            override fun onRowClick(position: Int) {
                openBill(position)
            }

            override fun bindRow(holder: RowHolder, position: Int) {
                fillOrderView(holder, position, amountVisible)
            }

            override fun updateFooter(footerValues: SparseArray<String>?, count: Int) {
                super.updateFooter(footerValues, count)
                // The base masks every total without the amount permission; quantity cells are
                // written again unmasked.
                val scrollLayout = footerView?.findViewById<LinearLayout>(R.id.scrolllayout) ?: return
                for (i in 0 until Math.min(scrollLayout.childCount, count)) {
                    if (isColumnVisible(i)) {
                        (scrollLayout.getChildAt(i) as TextView).text = footerValues?.get(i)
                    }
                }
            }
        }
        adapter.attachListView(requireView().findViewById<ListView>(R.id.containlist), true)
        return adapter
    }

    /**
     * 横屏显示，打开工具栏的设置按钮和筛选按钮，再恢复列配置并设置表头。
     */
    override fun showTotal() {
        super.showTotal()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        showVane = true
        showSecAction = true
        actionResId = R.drawable.ic_settings_white_48dp
        showActionView = true
        getMultiSelectView2()
        setDataCapture(adapter as ScrollTableAdapter)
    }

    /**
     * 统计行不是单据，点击不打开详情。
     */
    override fun openBill(position: Int) {}

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
