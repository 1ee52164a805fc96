/*
 * Shows sales statistics per trading unit as a table whose first two visible columns stay fixed
 * while the rest scroll, with a totals footer underneath. loadData builds a positional parameter
 * list and fetches one page. It splits the last row off into resultMap as totals, hands the other
 * rows to the adapter, and totalText fills the footer. columnEnabled2 is a 29-entry flag array
 * indexed like columnNames, and the header, row binding and footer all read it. It is restored
 * from a preference bitmask in getMultiSelectView2 and saved back in onDestroyView.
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
import app.util.BillUtils
import app.util.DialogUtil
import app.util.CommonUtil as Misc
import app.util.PrefUtils
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import views.XListView
import java.math.BigDecimal

open class StatisticPage : BaseListPage() {
    /**
     * Each flag lines up with optionLabels by index and is sent to the query as 1 or 0.
     */
    protected val extraFlags = booleanArrayOf(false, false)
    protected var optionLabels: Array<String> = arrayOf("包含停用的往来单位", "赠品是否计入成本")
    protected var columnNames: Array<String> = arrayOf(
        "往来单位编码",
        "往来单位名称",
        "销售比重", "利润比重", "一般费用", "其它收入", "赠送数量", "销售数量", "日销量", "赠送成本金额", "销售次数", "赠送折后金额", "销售金额", "税额", "价税合计", "毛利", "毛利率", "整单优惠额", "速记码", "别名", "联系人", "联系电话", "地区", "销售均价", "成本均价", "成本金额", "折前均价", "折前金额", "折后金额"
    )
    /**
     * Columns 0 to 16 start visible and 17 to 28 start hidden; the size must match columnNames,
     * since both are indexed together.
     */
    protected var columnEnabled2 = BooleanArray(29) { it < 17 }
    /**
     * These cells show a value only when both amount and cost viewing are allowed, otherwise
     * "***".
     */
    protected var priceColumns: IntArray = arrayOf(9, 15, 16, 25).toIntArray()
    /**
     * Expands to 0, 1, 18, 19, 20, 21 and 22, whose values are shown as raw strings without number
     * formatting.
     */
    protected var plainColumns = listOf(0..1, 18..22).flatMap { it }
    /**
     * Holds 6, 7, 8 and 10; rows and totals format these with the quantity scale, and
     * isColumnVisible uses them to pick footer cells.
     */
    protected var percentColumns = (6..8) + 10

    override fun loadData() {
        val params = mutableListOf<Any>(
            134,
            pageSize,
            page,
            startDate,
            endDate,
            billState,
            auditStatus,
            stockId
        )
        extraFlags.forEachIndexed { i, b ->
            if (b) params.add(1) else params.add(0)
        }
        // Inserts before the current last element, the second option flag, so the list ends:
        // flag0, user id, flag1, staffId, departId.
        params.add(params.lastIndex, BaseApplication.getEffectiveUserId())
        params.add(staffId)
        params.add(departId)

        dataCapture.load(
            createCallback({ dr, fields ->
                // 最后一行是合计数据
                dr.removeAt(dr.lastIndex).forEach { (key, value) ->
                    resultMap[key] = Misc.toBigDecimal(value)
                }
                // The totals row has already been removed, so only detail rows reach the adapter.
                adapter.addItems(dr)
                // The page advances only inside the success callback, so a failed load retries the
                // same page.
                page++
                totalText(resultMap)
            }), params
        )
    }

    private var viewCache13: HashMap<Int, View?>? = null
    /**
     * Caches findViewById results by id; before the view exists it returns null, and a missing id
     * is looked up again on the next call because a null entry counts as uncached.
     */
    override fun findCachedView(viewId: Int): View? {
        if (viewCache13 == null) viewCache13 = HashMap()
        var cached = viewCache13!![viewId]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById(viewId)
            viewCache13!![viewId] = cached
        }
        return cached
    }

    /**
     * Called from onDestroyView so that views from a destroyed hierarchy are not handed out later.
     */
    override fun clearViewCache() {
        viewCache13?.clear()
    }

    // 按位读取已保存的列显示配置
    protected override fun getMultiSelectView2() {
        var config = PrefUtils.getLong(PrefUtils.getAppPreferences(context), javaClass.simpleName + "config")
        // Only a positive value is applied; 0, meaning nothing saved or every column off, keeps
        // the defaults. For example, a saved 5 (binary 101) enables only columns 0 and 2.
        if (config > 0) {
            columnEnabled2.fill(false)
            var index = 0
            while (config > 0 && index < columnEnabled2.size) {
                columnEnabled2[index] = (config and 1L) == 1L
                config = config ushr 1
                index++
            }
        }
    }

    /**
     * Header labels follow the enabled columns in index order; names containing 比重 or equal to 毛利率
     * get a "(%)" suffix, and 折后金额 is labelled 折扣金额.
     */
    override fun setDataCapture(adapter: Basic_Statistic_Adapter) {
        adapter.setColumnNames(columnNames.filterIndexed { index, s ->
            columnEnabled2[index]
        }.map { if ("比重" in it || it == "毛利率") "$it(%)" else if (it == "折后金额") "折扣金额" else it }.toTypedArray())
    }

    override fun createAdapter(): SortableListAdapter<Map<String, String>> {
        val adapter = object : Basic_Statistic_Adapter(context) {
            override fun onRowClick(position: Int) {
                openBill(position)
            }

            override fun bindRow(h: Basic_Statistic_Adapter.RowHolder, position: Int) {
                fillOrderView(h, position, canViewAmount)
            }

            // After the base footer is drawn, footer cells that pass isColumnVisible are
            // overwritten with their totals, up to the smaller of child count and count.
            override fun updateFooter(totals: SparseArray<String>?, count: Int) {
                super.updateFooter(totals, count)
                val scrolllayout = footerView.findViewById(R.id.scrolllayout) as LinearLayout
                (0 until Math.min(scrolllayout.childCount, count)).filter { i ->
                    isColumnVisible(i)
                }.forEach { i ->
                    (scrolllayout.getChildAt(i) as TextView).text = totals?.get(i)
                }
            }
        }
        (findCachedView(R.id.containlist) as XListView).setPadding(
            0,
            0,
            0,
            0
        )
        (findCachedView(R.id.containlist) as XListView).setDivider(
            ColorDrawable(
                0x88CCCCCC.toInt()
            )
        )
        (findCachedView(R.id.containlist) as XListView).setDividerHeight((resources.displayMetrics.density.toInt()))
        adapter.attachListView(
            findCachedView(R.id.containlist) as XListView,
            true
        )
        return adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving this page forces portrait orientation.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // 把列显示配置按位保存
        var i = 0L
        // Sets bit i for each enabled column; the default columns 0 to 16 give 2^17 − 1 = 131071,
        // which getMultiSelectView2 decodes back.
        columnEnabled2.indices.asSequence().filter { columnEnabled2[it] }.forEach { index -> i = i or (1L shl index) }
        PrefUtils.putAppValue(
            context,
            javaClass.simpleName + "config",
            i
        )
        clearViewCache()
    }

    /**
     * Row taps do nothing here; subclasses override this to open a bill.
     */
    override fun openBill(position: Int) {

    }

    override fun isColumnVisible(index: Int): Boolean {
        // Footer child i is matched to the enabled column i + 2 and passes when that column is in
        // percentColumns (the ranking pages set theirs: the quantity totals, shown without the
        // amount permission); here, with every column enabled, only children 4, 5, 6 and 8 pass.
        val column = columnEnabled2.indices.filter { columnEnabled2[it] }.getOrNull(index + 2)
        return column != null && percentColumns.contains(column)
    }

    protected override fun <T> fillOrderView(holder: T, position: Int, viewAmount: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val pad = adapter.getItem(position)
        if (pad != null) {
            val holder_ = holder as Basic_Statistic_Adapter.RowHolder
            val col0 = holder_.scrollLayout.getChildAt(0) as TextView

            // Every cell gets one fifth of the screen width, so about five columns fit on screen
            // at once.
            val numOfcolumn = (adapter as Basic_Statistic_Adapter).getScreenWidth() / 5

            // 前两个可见列放在固定的标题区，其余放在滚动区
            var index2 = 0
            for (i in 0..columnEnabled2.lastIndex) {
                if (columnEnabled2[i]) {
                    // The first two visible columns fill title slots 0 and 1, and the later ones
                    // fill scroll slot index2 − 2; a missing scroll slot is created by
                    // addTextColumn, using col0 as its template.
                    val lastChild = (if (index2 < 2) holder_.titleLayout.getChildAt(index2)
                    else holder_.scrollLayout.getChildAt(index2 - 2)) as? TextView
                        ?: adapter.addTextColumn(
                            holder_.scrollLayout,
                            col0
                        )!!
                    lastChild.visibility = View.VISIBLE
                    // Branch order matters: columns 2 and 3 always get two decimals, and price
                    // columns are checked before plain ones.
                    val v = if (i in 2..3) {
                        Misc.formatDecimal(pad[columnNames[i]], 2)
                    } else if (i in percentColumns) {
                        Misc.formatDecimal(
                            pad[columnNames[i]],
                            BillUtils.quantityScale
                        )
                    } else if (i in priceColumns) {
                        if (viewAmount && costVisible) {
                            Misc.formatDecimal(
                                pad[columnNames[i]],
                                BillUtils.amountScale
                            )
                        } else {
                            "***"
                        }
                    } else if (i in plainColumns) {
                        pad.get(columnNames[i])
                    } else {
                        // All other columns (4, 5, 11–14, 17, 23, 24, 26–28) are amounts, hidden
                        // as "***" without the amount permission.
                        if (viewAmount) {
                            Misc.formatDecimal(
                                pad.get(columnNames[i]),
                                BillUtils.amountScale
                            )
                        } else {
                            "***"
                        }
                    }

                    lastChild.text = v
                    index2++
                    if (lastChild.width != numOfcolumn) {
                        lastChild.width = numOfcolumn
                    }
                }
            }
            (index2 - 2..columnEnabled2.lastIndex).forEach { i ->
                val it = holder_.scrollLayout.getChildAt(i)
                // Hides scroll children past those used by this row; with fewer than two visible
                // columns the range starts negative, and getChildAt returns null there, so `?.`
                // skips it.
                it?.visibility = View.GONE
            }
        }
    }

    override fun onActionClick() {
        DialogUtil.showMultiChoiceDialog(
            context,
            "请选择",
            optionLabels,
            extraFlags.copyOf(),
            object : DialogUtil.MultiChoiceCallback {
                override fun onChoicesMade(flags: BooleanArray, isDialogConfirm: Boolean) {
                    // The dialog edits a copy, so extraFlags changes only here, when the callback
                    // reports isDialogConfirm as false.
                    if (!isDialogConfirm) {
                        flags.forEachIndexed { i, b ->
                            extraFlags[i] = b
                        }
                        // A reload is needed because these flags are query parameters.
                        refresh()
                    }
                }
            },
            true
        )
    }

    override fun onTitleChanged() {
        DialogUtil.showMultiChoiceDialog(
            context,
            "请选择",
            columnNames.map { if (it == "折后金额") "折扣金额" else it }.toTypedArray(),
            columnEnabled2.copyOf(),
            object : DialogUtil.MultiChoiceCallback {
                override fun onChoicesMade(flags: BooleanArray, isDialogConfirm: Boolean) {
                    if (!isDialogConfirm) {
                        flags.forEachIndexed { i, b ->
                            columnEnabled2[i] = b
                        }
                        // No reload is needed here, because each row map already holds every
                        // column; only the header, footer and row bindings are rebuilt.
                        setDataCapture(adapter as Basic_Statistic_Adapter)
                        totalText(resultMap)
                        adapter.notifyDataSetChanged()
                    }
                }
            },
            true
        )
    }

    override fun totalText(pad: Map<String, BigDecimal>) {
        // Gives the scroll-area cell count, which is the enabled columns minus the two fixed ones,
        // never below 0.
        val scrollItemCount = (columnEnabled2.filter { it }.count() - 2).coerceAtLeast(0)
        val totalText = SparseArray<String>(scrollItemCount)
        // 前两个可见列不在合计行中
        var visibleIndex = 0
        columnEnabled2.forEachIndexed { i, b ->
            if (b) {
                if (visibleIndex >= 2) totalText.put(
                    visibleIndex - 2, if (i in priceColumns) {
                        if (costVisible && amountVisible) {
                            Misc.formatDecimal(pad.get(columnNames[i]))
                        } else {
                            "***"
                        }
                    } else if (i in (4..5) + 9 + (11..15) + 17 + 25 + 27 + 28) {
                        if (amountVisible) Misc.formatDecimal(pad.get(columnNames[i])) else "***"
                    } else if (i in percentColumns) Misc.formatDecimal(
                        pad.get(columnNames[i]),
                        BillUtils.quantityScale
                    ) else ""
                )
                visibleIndex++
            }
        }
        val adapter = this.adapter as Basic_Statistic_Adapter
        // This calls the updateFooter override from createAdapter, which then applies
        // isColumnVisible.
        adapter.updateFooter(totalText, scrollItemCount)
    }
}
