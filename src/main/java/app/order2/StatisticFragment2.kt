/*
 * Shows an order statistics table whose columns the user can switch on and off, filtered by a set
 * of bill-status choices. The filter and the column set are read from the fragment arguments and
 * preferences in showTotal. loadData then fills rows and a totals footer from each page of
 * results. setDataCapture, totalText and fillOrderView all walk columnTitles together with
 * columnEnabled, so a column's place in the header, footer and rows is its index among the enabled
 * columns. The first two enabled columns go in the row's fixed part, and the rest go in its
 * scrolling part.
 */
package app.order2

import app.report.ScrollTableAdapter as Basic_Statistic_Adapter
import app.report.SortableListAdapter
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.billing.DataResult
import com.fensatra.t1fx.R as AppIds
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import app.util.BillUtils
import app.util.DialogUtil
import app.util.CommonUtil as Misc
import app.util.PrefUtils
import views.XListView
import java.math.BigDecimal
import kotlin.math.min

open class StatisticFragment2 : BaseListPage() {

    /**
     * One flag per entry of choiceCols, and it is allocated in showTotal. The dialog in
     * onActionClick edits a copy of it, so cancelling leaves it unchanged.
     */
    private lateinit var choices: BooleanArray
    /**
     * Filter string with one "0"/"1" character per status choice, lowest choice first. As a
     * lateinit, it throws if loadData reads it before getMultiSelectView2 has assigned it.
     */
    private lateinit var billStatus: String
    private val columnTitles = arrayOf(
        "单据编码", "单据日期", "单据时间", "单位名称", "经手人",
        "单据状态", "执行情况", "订单数量", "已执行数量", "合计金额",
        "折后金额", "已执行金额", "已回款金额", "未回款金额", "已执行金额毛利",
        "已执行金额毛利率", "订单成交率", "摘要", "附加说明"
    )
    /**
     * Index-aligned with columnTitles. It defaults to all columns shown, and onDestroyView
     * persists it as a bit mask.
     */
    private val columnEnabled = BooleanArray(columnTitles.size) { true }

    private var viewCache9: HashMap<Int, View?>? = null
    override fun findCachedView(id: Int): View? {
        if (viewCache9 == null) {
            viewCache9 = HashMap()
        }
        // A null lookup result is stored, but it reads back as null, so the view is looked up
        // again on the next call rather than being remembered as missing.
        var foundView = viewCache9!![id]
        if (foundView == null) {
            // Returns null without caching when the fragment has no view hierarchy.
            val root = view ?: return null
            foundView = root.findViewById<View>(id)
            viewCache9!![id] = foundView
        }
        return foundView
    }

    /**
     * Builds the footer text per enabled column: counts use amountScale, amounts use the default
     * format, and profit is masked without both permissions. All other columns get an empty cell.
     */
    override fun totalText(map: Map<String, BigDecimal>) {
        val valueMap = SparseArray<String>()
        var col = 0
        for ((i, t) in columnTitles.withIndex()) {
            val txt = when (i) {
                in 7..8 -> Misc.formatDecimal(map[t], BillUtils.amountScale)
                in 9..13 -> Misc.formatDecimal(map[t])
                14 -> {
                    if (costVisible && amountVisible) Misc.formatDecimal(map[t])
                    else "***"
                }
                else -> ""
            }
            // The key is the column's position among the enabled columns minus 2, the two fixed
            // columns having no footer cell.
            if (columnEnabled[i]) {
                // Example: with columns 0, 1, 3 and 7 enabled, column 3 gets key 0, column 7 gets
                // key 1, and col ends at 4, so the footer gets 2 scroll columns.
                if (col > 1) valueMap.put(col - 2, txt)
                col++
            }
        }
        (adapter as Basic_Statistic_Adapter).updateFooter(valueMap, col - 2)
    }

    /**
     * Requests the next page. The positional parameter order is what dataCapture receives, so it
     * must stay as listed.
     */
    override fun loadData() {
        val paramList = listOf<Any>(
            132,
            startDate,
            page,
            billState,
            partnerId,
            endDate,
            staffId,
            billStatus,
            BaseApplication.getEffectiveUserId()
        )
        dataCapture.load(
            createCallback(
                { data, columns ->
                    if (!BillUtils.isEmptyValue(data)) {
                        //修改页数
                        page = page + 1
                        adapter.setColumns(columns)
                        // The last row carries the totals; it is not a table row
                        val lastRow = data.removeAt(data.lastIndex) as Map<String, String?>?
                        adapter.addItems(data)
                        // The totals are replaced by those in the newest page's last row, not
                        // summed across pages.
                        resultMap.clear()
                        if (lastRow != null) {
                            for ((key, value) in lastRow) {
                                resultMap[key] = Misc.toBigDecimal(value)
                            }
                        }
                        totalText(resultMap)
                    }
                }
            ), paramList
        )
    }

    /**
     * Locks landscape, hides the search and count views, and loads filter and column settings.
     * choices must exist before getMultiSelectView2 writes into it, and the headers are set before
     * the footer is drawn.
     */
    override fun showTotal() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        showVane = true
        showSecAction = true
        actionResId = R.drawable.ic_settings_white_48dp
        showActionView = true
        (findCachedView(AppIds.id.SearchLayout) as LinearLayout).visibility = View.GONE
        (findCachedView(AppIds.id.totalcount) as TextView).visibility = View.GONE
        choices = BooleanArray(choiceCols.size)
        getMultiSelectView2()
        val tableAdapter = (adapter as Basic_Statistic_Adapter)
        setDataCapture(tableAdapter)
        totalText(resultMap)
    }

    /**
     * Empties the totals and redraws the footer from the empty map before the base class reloads.
     */
    override fun refresh() {
        resultMap.clear()
        totalText(resultMap)
        super.refresh()
    }

    override fun openBill(position: Int) {}

    /**
     * index is a scroll-part position, so adding 2 gives the position among enabled columns. Only
     * scroll indices 5 and 6 qualify.
     */
    override fun isColumnVisible(index: Int): Boolean {
        return index + 2 in 7..8
    }

    /**
     * Header names follow enabled columns in title order. Titles containing "率" gain "(%)", for
     * example 订单成交率 becomes 订单成交率(%).
     */
    override fun setDataCapture(adapter: Basic_Statistic_Adapter) {
        val viewColumn = ArrayList<String>()
        var index = 0
        for (value in columnTitles) {
            if (columnEnabled[index++]) viewColumn.add(value)
        }
        val formatColumn = ArrayList<String>(viewColumn.size)
        for (c in viewColumn) {
            var column = c
            if (column.contains("率")) {
                column += "(%)"
            } else if (column == "备注") {
                column = "附加说明"
            }
            formatColumn.add(column)
        }
        adapter.setColumnNames(formatColumn.toTypedArray())
    }

    /**
     * Decodes the "status" argument bit by bit, lowest bit first, into choices and billStatus. The
     * default 0x7F gives "1111111" with the first seven choices set, and 5 gives "101".
     */
    override fun getMultiSelectView2() {
        var value = requireArguments().getLong("status", 0x7F)
        val buffer = StringBuilder()
        var index = 0
        // The loop stops at the highest set bit, so the string carries no characters for higher
        // zero bits.
        while (value > 0) {
            if ((value and 1) == 1L) {
                buffer.append("1")
                choices[index] = true
            } else {
                buffer.append("0")
            }
            value = value ushr 1
            index++
        }
        billStatus = buffer.toString()

        val preferences = PrefUtils.getAppPreferences(requireContext())
        var config = PrefUtils.getLong(preferences, this.javaClass.simpleName + "config")
        // A stored mask replaces the all-enabled default: 0b1011 enables columns 0, 1 and 3 only.
        // A mask of 0 leaves the defaults.
        if (config > 0) {
            columnEnabled.fill(false)
            var column = 0
            while (config > 0) {
                columnEnabled[column] = (config and 1) == 1L
                config = config ushr 1
                column++
            }
        }
    }

    /**
     * Adds each value whose key contains 数量, 金额 or 毛利 into the running value in resultMap.
     */
    protected open fun accumulateTotals(items: List<Map<String, String>>) {
        for (item in items) {
            for ((key, value) in item) {
                if (key.contains("数量") || key.contains("金额") || key.contains("毛利")) {
                    resultMap[key] = addString(Misc.toBigDecimal(resultMap[key]), value)
                }
            }
        }
    }

    /**
     * Accumulates totals from a result list as a side effect and passes the same result on
     * unchanged.
     */
    val onTotalsLoaded: (DataResult) -> DataResult = {
        accumulateTotals(it as List<Map<String, String>>)
        it
    }
    override fun createAdapter(): SortableListAdapter<Map<String, String>> {
        val adapter =
            object : Basic_Statistic_Adapter(requireContext()) {
                override fun onRowClick(position: Int) {
                    openBill(position)
                }

                override fun bindRow(holder: Basic_Statistic_Adapter.RowHolder, pos: Int) {
                    fillOrderView(holder, pos, amountVisible)
                }

                // After the base footer update, only the scroll cells accepted by isColumnVisible
                // receive text. The count is capped by both the children present and the columns
                // requested.
                override fun updateFooter(headers: SparseArray<String>?, scrollColumnCount: Int) {
                    super.updateFooter(headers, scrollColumnCount)
                    val list = footerView.findViewById<View>(R.id.scrolllayout) as LinearLayout
                    val scrollChild = list.childCount
                    val count = min(scrollChild, scrollColumnCount)
                    for (i in 0 until count) {
                        if (isColumnVisible(i)) {
                            (list.getChildAt(i) as TextView).text = headers?.get(i)
                        }
                    }
                }
            }
        // The list has no padding and uses a one-pixel-density translucent grey divider.
        // attachListView runs before the column names are set on the adapter.
        val listView = findCachedView(AppIds.id.containlist) as XListView
        listView.setPadding(0, 0, 0, 0)
        listView.divider = ColorDrawable(0x88CCCCCC.toInt())
        listView.dividerHeight = resources.displayMetrics.density.toInt()
        adapter.attachListView(listView, true)
        setDataCapture(adapter)
        return adapter
    }

    /**
     * Restores portrait to undo showTotal's landscape lock, saves the column mask (columns 0, 1
     * and 3 give 11), and empties the view cache so views of the destroyed hierarchy are not
     * reused.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Enabled columns are stored as a bit mask, one bit per column index
        val config = columnEnabled.indices.asSequence()
            .filter { columnEnabled[it] }
            .fold(0L) { acc, i -> (1L shl i) or acc }
        PrefUtils.putAppValue(requireContext(), this.javaClass.simpleName + "config", config)
        clearViewCache()
    }

    /**
     * Fills one row: each enabled column goes to the next cell, and a scroll cell is added when
     * none exists there yet. Scroll cells past the last used one are hidden. getChildAt gives null
     * beyond the child count, which the null-safe visibility call skips.
     */
    override fun <T> fillOrderView(holder: T, position: Int, showAmount: Boolean) {
        val item = adapter.getItem(position) as Map<String, String?>?
        if (item != null) {
            val rowHolder = holder as Basic_Statistic_Adapter.RowHolder
            val firstCell = rowHolder.scrollLayout.getChildAt(0) as TextView
            // Every cell is sized to a fifth of the screen width, and it is only resized when it
            // differs.
            val cellWidth = (adapter as Basic_Statistic_Adapter).getScreenWidth() / 5
            var visibleIndex = 0
            for (i in columnTitles.indices) {
                if (columnEnabled[i]) {
                    // The first two visible columns sit in the fixed part of the row
                    val cell = (if (visibleIndex < 2) rowHolder.titleLayout.getChildAt(visibleIndex)
                    else rowHolder.scrollLayout.getChildAt(visibleIndex - 2)) as? TextView
                        ?: adapter.addTextColumn(rowHolder.scrollLayout, firstCell)!!
                    cell.visibility = View.VISIBLE
                    // Amount columns 9..13 are masked unless showAmount is set; column 14 (毛利)
                    // also needs the cost permission.
                    cell.text = when (i) {
                        in 9..13 -> if (showAmount) Misc.formatDecimal(item[columnTitles[i]]) else "***"
                        14 -> if (costVisible && showAmount) Misc.formatDecimal(item[columnTitles[i]]) else "***"
                        else -> item[columnTitles[i]]
                    }
                    visibleIndex++
                    if (cell.width != cellWidth) {
                        cell.setWidth(cellWidth)
                    }
                }
            }
            (visibleIndex - 2..columnTitles.lastIndex)
                .map { rowHolder.scrollLayout.getChildAt(it) }
                .forEach { it?.visibility = View.GONE }
        }
    }

    /**
     * Status labels for the filter dialog. Their count sets the size of choices.
     */
    private val choiceCols by lazy {
        resources.getStringArray(R.array.cs_dd_track_status)
    }

    /**
     * The dialog works on a copy of choices, so cancelling changes nothing.
     */
    override fun onActionClick() {
        DialogUtil.showMultiChoiceDialog(
            requireContext(),
            choiceCols,
            choices.copyOf(),
            object : DialogUtil.MultiChoiceCallback {
                override fun onChoicesMade(array: BooleanArray, cancel: Boolean) {
                    if (!cancel) {
                        for (i in array.indices) {
                            choices[i] = array[i]
                        }
                        // Unlike the argument decoding, this writes one character for every
                        // choice, trailing zeros included, and then reloads from scratch.
                        val buffer = StringBuilder()
                        for (b in choices) {
                            buffer.append(if (b) "1" else "0")
                        }
                        billStatus = buffer.toString()
                        refresh()
                    }
                }
            }, true)
    }

    /**
     * The dialog edits a copy of columnEnabled, and confirming copies it back.
     */
    override fun onTitleChanged() {
        DialogUtil.showMinChoiceDialog(
            requireContext(),
            columnTitles,
            columnEnabled.copyOf(),
            object : DialogUtil.MultiChoiceCallback {
                override fun onChoicesMade(array1: BooleanArray, cancel: Boolean) {
                    if (!cancel) {
                        for (index in array1.indices) {
                            columnEnabled[index] = array1[index]
                        }
                        // Headers, footer and rows are rebuilt in that order so that all three use
                        // the new column set.
                        setDataCapture((adapter as Basic_Statistic_Adapter))
                        totalText(resultMap)
                        adapter.notifyDataSetChanged()
                    }
                }
            }, false, 2)
    }
    /**
     * Only empties the cache, and findCachedView fills it again on the next lookup.
     */
    override fun clearViewCache() {
        viewCache9?.clear()
    }

}
