package app.order2

import android.os.Bundle
import android.util.SparseArray
import app.report.ScrollTableAdapter
import app.util.BillUtils
import app.util.CommonUtil
import com.fensatra.t1fx.activity.BaseApplication
import java.math.BigDecimal

/**
 * 统计-商品销售排行 (opened by SalesRankFragment): the goods version of SalesRankingFragment, one row
 * per goods with the same totals and options.
 */
class SalesRankingFragment2 : StatisticPage() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        optionLabels = arrayOf("赠品是否计入成本", "包含停用的商品")
        columnNames = arrayOf(
            "商品编码", "商品名称", "销售比重", "利润比重", "销售数量", "赠送数量", "销售金额", "赠送成本金额",
            "赠送折后金额", "价税合计", "成本金额", "毛利", "毛利率", "整单优惠金额", "折扣金额", "折前金额",
            "折前均价", "成本均价", "税额", "销售均价", "日销量", "规格", "型号", "单位", "速记码", "别名"
        )
        priceColumns = intArrayOf(7, 10, 11, 12, 17)  // 成本相关列
        plainColumns = listOf(0, 1, 21, 22, 23, 24, 25)  // 纯文本
        percentColumns = listOf(4, 5, 20)  // 数量
        // Columns up to 折扣金额 are shown by default.
        columnEnabled2 = BooleanArray(columnNames.size) { it < 15 }
    }

    override fun loadData() {
        // Request 133, laid out like the staff ranking (139): filters, the option flags in
        // optionLabels order as 1/0, the user, then 统计类型 (billState) and 日期类型 (auditStatus).
        val params = mutableListOf<Any>(133, orderTypeId, page, startDate, endDate, staffId, departId, partnerId, stockId)
        params.addAll(extraFlags.map { if (it) 1 else 0 })
        params.add(BaseApplication.getEffectiveUserId())
        params.add(billState)
        params.add(auditStatus)
        dataCapture.load(createCallback({ rows, _ ->
            // 最后一行是合计数据
            for (entry in rows.removeAt(rows.lastIndex)) {
                resultMap[entry.key] = CommonUtil.toBigDecimal(entry.value)
            }
            adapter.addItems(rows)
            page++
            totalText(resultMap)
        }), params)
    }

    override fun totalText(totals: Map<String, BigDecimal>) {
        // The two leading text columns have no footer cell, so keys shift down by 2.
        val footer = SparseArray<String>((columnEnabled2.count { it } - 2).coerceAtLeast(0))
        var position = 0
        columnEnabled2.forEachIndexed { index, enabled ->
            if (enabled) {
                if (position >= 2) {
                    footer.put(position - 2, when (index) {
                        in priceColumns -> if (costVisible && amountVisible) CommonUtil.formatDecimal(totals[columnNames[index]]) else "***"
                        in listOf(6, 8, 9, 13, 14, 15, 18) -> if (amountVisible) CommonUtil.formatDecimal(totals[columnNames[index]]) else "***"
                        in percentColumns -> CommonUtil.formatDecimal(totals[columnNames[index]], BillUtils.quantityScale)
                        else -> ""
                    })
                }
                position++
            }
        }
        (adapter as ScrollTableAdapter).updateFooter(footer, footer.size())
    }
}

