/*
 * Configures a staff sales-ranking statistics page and fills it page by page. onCreate sets
 * labels, column names, formatting groups and enabled columns; loadData sends a positional
 * parameter list, takes the last returned row as totals into resultMap, appends the rest and
 * advances page, then totalText turns those totals into footer cells.
 */
package app.order2

import app.report.ScrollTableAdapter as Basic_Statistic_Adapter
import android.os.Bundle
import android.util.SparseArray
import app.util.BillUtils
import app.util.CommonUtil as Misc
import com.fensatra.t1fx.activity.BaseApplication
import java.math.BigDecimal

// 统计-销售排行
class SalesRankingFragment : StatisticPage() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        optionLabels = arrayOf("赠品是否计入成本", "包含停用的职员")  // 设置选项文本
        columnNames = arrayOf(
            "职员名称", "部门", "销售比重", "利润比重", "销售数量", "一般费用", "其它收入", "赠送数量",
            "销售金额", "赠送成本金额", "赠送折后金额", "价税合计", "成本金额", "毛利", "毛利率", "整单优惠金额",
            "折扣金额", "折前金额", "折前均价", "成本均价", "税额", "销售均价", "日销量", "速记码", "别名"
        )
        // Indices 9, 12 and 13 are 赠送成本金额, 成本金额 and 毛利; their footer totals need both cost and
        // amount visibility.
        priceColumns = intArrayOf(9, 12, 13)  // 成本相关列
        plainColumns = listOf(0, 1, 23, 24)  // 纯文本
        percentColumns = listOf( 4, 7, 22)  // 数量
        // Only columns 0–16 (up to 折扣金额) are enabled. Columns from 折前金额 onward stay off.
        columnEnabled2 = BooleanArray(columnNames.size) { it < 17 }
    }

    override fun loadData() {
        // Values are positional: 139, then 16 filters and blank slots, then one 1 or 0 per extra
        // flag, then user id, bill state and audit status; adding or dropping one shifts every
        // later argument.
        val params = mutableListOf<Any>(139, orderTypeId, page, startDate, endDate, staffId, departId, partnerId, "", stockId, "", "", "", "", "", "", "")
        params.addAll(extraFlags.map { if (it) 1 else 0 })
        params.add(BaseApplication.getEffectiveUserId())
        params.add(billState)
        params.add(auditStatus)
        dataCapture.load(createCallback({ l, k ->
            // 更新汇总数据
            for (entry in l.removeAt(l.lastIndex)) {
                // put replaces earlier values per key, so resultMap holds the latest batch's
                // totals.
                resultMap.put(entry.key, Misc.toBigDecimal(entry.value))
            }
            adapter.addItems(l)
            page++
            totalText(resultMap)
        }), params)
    }

    override fun totalText( totals: Map<String, BigDecimal>) {
        val sparseArray = SparseArray<String>((columnEnabled2.count { it } - 2).coerceAtLeast(0))  // 减去2个列
        var position = 0
        // position counts enabled columns only and the first two get no footer cell, so with
        // columns 0–16 enabled, column 4 fills slot 2 and column 16 fills slot 14.
        columnEnabled2.forEachIndexed { index, b ->
            if (b) {
                if (position >= 2) {
                    // priceColumns is tested first, so 9, 12 and 13 follow the cost rule even
                    // though the amount ranges include them; columns 4, 7 and 22 use
                    // quantityScale, and others such as 2 and 3 stay blank.
                    sparseArray.put(position - 2, when (index) {
                        in priceColumns -> if (costVisible && amountVisible) Misc.formatDecimal(totals[columnNames[index]]) else "***"
                        in (5..6) + (8..13) + (15..17) + 20-> if (amountVisible) Misc.formatDecimal(totals[columnNames[index]]) else "***"
                        in percentColumns -> Misc.formatDecimal(totals[columnNames[index]], BillUtils.quantityScale)

                        else -> ""
                    })
                }
                position++
            }
        }
        (adapter as Basic_Statistic_Adapter).updateFooter(sparseArray, sparseArray.size())
    }
}
