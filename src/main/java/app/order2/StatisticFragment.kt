/*
 * Shows sales order statistics as a table whose columns come from columnChecked, with the first
 * two checked columns in the fixed title area and the rest scrolling. setDataCapture and
 * onActionClick turn columnChecked into the adapter's header names. fillOrderView and totalText
 * walk it to place cells and footer totals. onDestroyView saves it as a bit mask that
 * getMultiSelectView2 reads back. Each load appends a page and refreshes footer totals from the
 * reply's last row.
 */
package app.order2

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.report.ScrollTableAdapter
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.BillUtils
import app.util.PrefUtils
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import java.math.BigDecimal

/**
 * 供销存统计
 */
class StatisticFragment:BaseListPage() {
	/**
	 * Order matters: formatValue and isColumnVisible test index ranges (13..19 amounts, 20..26
	 * quantities, 27 stock), and bit i of the saved mask is index i.
	 */
	private val columnNames = listOf(
		"单据日期", "单据编号", "往来单位编码", "往来单位", "地区名称", "部门名称", "商品编码", "商品名称", "规格", "型号", "产地", "单位"
		, "交货日期", "订单金额", "已销售金额", "未销售金额", "已出库金额", "未出库金额", "已配送金额", "未配送金额", "订单数量", "已销售数量", "未销售数量"
		, "已出库数量", "未出库数量", "已配送数量", "未配送数量", "库存数量", "联系人", "移动电话", "联系电话", "送货地址", "经手人", "制单人", "审核人"
		, "审核日期", "单据摘要", "单据明细备注", "单据附加说明")
	private var giftOnly:Boolean = false
	/**
	 * Indexes 0 to 13, through 订单金额, start checked.
	 */
	private val columnChecked = BooleanArray(columnNames.size){ i -> i < 14 }
	private val quantityColumns = arrayOf(
		"已出库数量", "未出库数量", "订单数量", "未销售数量", "未配送数量", "已销售数量", "已配送数量")
	private val amountColumns = arrayOf(
		"已销售金额", "未销售金额", "未配送金额", "已配送金额", "已出库金额", "未出库金额"
	)
	// 是否显示库存数量
	val showStock:Boolean by lazy {
		PrefUtils.getBooleanWithDefault(PrefUtils.getAppPreferences(requireContext()), "showstock", true)
	}
	private val showAvail:Boolean by lazy {
		PrefUtils.getBoolean(PrefUtils.getAppPreferences(requireContext()), "isshowvail")
	}

	/**
	 * 按可见列填充底栏合计，前两列为固定标题列
	 */
	override fun totalText(map:Map<String, BigDecimal>) {
		// Footer cell k belongs to the (k+2)th checked column. With only columns 0, 1, 14 and 20
		// checked, cell 0 gets 已销售金额 and cell 1 gets 订单数量 at quantityScale. 订单金额 is in neither
		// array, so its cell stays blank.
		val visibleCount = columnChecked.count { it }
		val totalCount = visibleCount - 2
		val totals = SparseArray<String>(totalCount)
		var columnCount = 0
		for ((i, checked) in columnChecked.withIndex()) {
			if (checked) {
				if (columnCount >= 2) {
					val columnName = columnNames[i]
					totals.put(columnCount - 2,
						if (quantityColumns.contains(columnName)) CommonUtil.formatDecimal(map[columnName], BillUtils.quantityScale)
						else if (amountColumns.contains(columnName)) CommonUtil.formatDecimal(map[columnName])
						else "")
				}
				++columnCount
			}
		}
		(adapter as ScrollTableAdapter).updateFooter(totals, totalCount)
	}

	override fun loadData() {
		val addings = mutableListOf<Any>(
			135, pageSize, page, startDate, endDate, partnerId, departId, staffId,
			BaseApplication.getEffectiveUserId(), gId, if (giftOnly) 1 else 0, orderNo
		)
		dataCapture.load(
			createCallback({ list: MutableList<Map<String, String>>, columns: Array<String> ->
										  val result = list.removeAt(list.lastIndex) // 统计信息
										  if (!BillUtils.isEmptyValue(list)) {
										  	// A reply holding only that last row leaves page and
										  	// the footer unchanged.
										  	page += 1
										  	adapter.setColumns(columns)
										  	adapter.addItems(list)
										  	// 底栏数值
										  	for (entry in result.entries) {
										  		resultMap[entry.key] = CommonUtil.toBigDecimal(entry.value)
										  	}
										  	totalText(resultMap)
										  }
			}),
			addings)
	}

	override fun showTotal() {
		super.showTotal()
		requireView().findViewById<View>(R.id.totalcount).visibility = View.GONE
	}

	override fun getMultiSelectView2() { // 从配置中恢复多选状态
		val config = PrefUtils.getLong(PrefUtils.getAppPreferences(requireContext())
									   , javaClass.simpleName + "config")
		var tmp = config
		var i = 0
		// The loop tests config, not tmp, so any positive mask rewrites every entry. For example,
		// 5 (binary 101) checks columns 0 and 2 and clears the rest, while 0 keeps the defaults.
		while (config > 0 && i < columnChecked.size) {
			columnChecked[i] = tmp and 1L == 1L
			tmp = tmp ushr 1
			++i
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// 保存多选状态到配置
		var config = 0L
		for (i in columnChecked.indices.asSequence().filter { columnChecked[it] }) {
			// Bit i stands for column i, and all 39 columns fit in a Long; columns 0, 1 and 2 give
			// 7.
			config = 1L shl i or config
		}
		PrefUtils.putAppValue(requireContext(), javaClass.simpleName + "config", config)
	}

	/**
	 * 偏移两列后是否落在数量列(20..27)
	 */
	override fun isColumnVisible(position:Int):Boolean {
		// position counts from the first scrolling checked column, so the checked column 2 further on is taken.
		val column = columnChecked.indices.filter { columnChecked[it] }.getOrNull(position + 2)
		// With the default 14 checked, positions 0 to 11 map to columns 2 to 13, so none is in
		// 20..27.
		return column != null && (20..27).contains(column)
	}
	/**
	 * 将columnChecked选中的列名传给ScrollTableAdapter
	 */
	override fun setDataCapture(adapter:ScrollTableAdapter) {
		adapter.setColumnNames(columnNames.filterIndexed { index, s -> columnChecked[index] }.toTypedArray())
	}
	/**
	 * 根据columnChecked填充行中各列
	 */
	override fun <T:Any?> fillOrderView(holder:T, position:Int, allowCheck:Boolean) {
		val rowData = adapter.getItem(position) as Map<String?, String?>?
					  ?: return
		val rowHolder = holder as ScrollTableAdapter.RowHolder
		val widgetView = rowHolder.scrollLayout.getChildAt(0) as TextView
		val displayWidth = (adapter as ScrollTableAdapter).getDisplayWidth() / 5 // 每列占五分之一
		var columnCount = 0
		for (i in columnChecked.indices) {
			if (!columnChecked[i]) continue
			// The first two checked columns use titleLayout children 0 and 1; later ones use
			// scrollLayout children from 0.
			var ctv = (if ((columnCount < 2)) rowHolder.titleLayout.getChildAt(columnCount) else rowHolder.scrollLayout.getChildAt(
				columnCount - 2)) as? TextView
			if (ctv == null) {
				ctv = adapter.addTextColumn(rowHolder.scrollLayout, widgetView)
			}
			++columnCount
			val columName = columnNames[i]
			ctv!!.visibility = View.VISIBLE // 前面可能clean过
			ctv.text = formatValue(i, rowData[columName]?:"", allowCheck)
			if (ctv.width != displayWidth) {
				ctv.width = displayWidth
			}
		}
		// This hides scroll cells left over from a wider selection; getChildAt past the end
		// returns null, hence the safe call. With 14 checked, children 12 onward are hidden.
		val toClean = (columnCount - 2).rangeTo(columnChecked.lastIndex)
			.map { rowHolder.scrollLayout.getChildAt(it) }
		toClean.forEach { it?.visibility = View.GONE }
	}

	override fun onActionClick() {
		// A copy is passed, so columnChecked changes only on confirm, though the footer is rebuilt
		// either way.
		DialogUtil.showMinChoiceDialog(requireContext(),
									   columnNames.toTypedArray(),
									   columnChecked.copyOf()
		, { checks:BooleanArray, cancel ->
              if (!cancel) {
              	for (i in columnChecked.indices) {
              		columnChecked[i] = checks[i]
              	}
              	(adapter as ScrollTableAdapter).setColumnNames(
	              	columnNames.filterIndexed { index, s -> columnChecked[index] }
		              .toTypedArray())
              	adapter.notifyDataSetChanged()
              }
              totalText(resultMap)
          }, false, 2)
	}

	override fun onTitleChanged() {
		DialogUtil.showMultiChoiceDialog(requireContext(),
										 arrayOf("只显示赠品"),
										 booleanArrayOf(giftOnly)
		, { checks:BooleanArray, cancel ->
							   if (!cancel) {
							   	// giftOnly reaches loadData as 1 or 0.
							   	giftOnly = checks[0]
							   	refresh()
							   }
	} , true)
	}

	private fun formatValue(i:Int, s:String, visible:Boolean):String {
		// Amounts are masked by visible and stock by showStock; quantities 20..26 always show.
		return when (i) {
			in 13..19 -> if (visible) CommonUtil.formatDecimal(s) else "***"
			27 -> if (showStock) CommonUtil.formatDecimal(s, BillUtils.quantityScale) else "***"
			in 20..26 -> CommonUtil.formatDecimal(s, BillUtils.quantityScale)
			else -> s
		}
	}
}
