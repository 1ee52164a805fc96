/*
 * Loads matching bills page by page through dataCapture and shows each row's partner and amount.
 * The total counter stays hidden. The query arguments are a positional list.
 */
package app.order2

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import app.report.SortableListAdapter
import app.util.BillUtils
import app.util.CommonUtil
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import views.XListView
import java.util.Date

/**
 * 查询到的单据列表
 */
open class SearchListFragment:BillListFragment() {

	override fun loadData() {
		val addings = mutableListOf<Any>(
			72, startDate, endDate, orderTypeId, orderNo, staffId, partnerId, stockId
			, auditStatus, BaseApplication.getEffectiveUserId(), requireView().findViewById<AutoCompleteTextView>(
				R.id.search_text).text.toString(), pageSize, page, additional
			, billState)
		// The complete flag is appended only when offline, so it is always the sixteenth and last
		// argument.
		if (offline) {
			addings.add(if (complete) 1 else 0)
		}
		dataCapture.load(
			buildDataResponseListener({ retCrust: List<Map<String, String>>, columns: Array<String> ->
										  if (!BillUtils.isEmptyValue(retCrust)) {
										  	// With isUniqueOnly set, rows go to the top and page
										  	// stays unchanged. Otherwise page advances only after
										  	// a non-empty reply, so an empty reply leaves the next
										  	// request on the same page.
										  	if (adapter.isUniqueOnly) { //下拉刷新
										  		adapter.prependItems(retCrust)
										  		requireView().findViewById<XListView>(R.id.containlist).setRefreshTime(Date())
										  	} else {
										  		page += 1
										  		adapter.addItems(retCrust)
										  	}
										  }
			}),
			addings)
	}

	override fun showTotal() {
		requireView().findViewById<View>(R.id.totalcount).visibility = View.GONE
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun <T> fillOrderView(holder: T, position: Int, allowCheck: Boolean) {
		// A missing row returns before super.fillOrderView, leaving the holder untouched.
		val map = adapter.getItem(position) as Map<String?, String?>?
		if (map == null) {
			return
		}
		super.fillOrderView(holder, position, allowCheck)
		val viewHolder = holder as SortableListAdapter<Map<String, String>>.ViewHolder
		val textCustComp = viewHolder.findView<TextView>(R.id.cust_comp)
		val textMoney = viewHolder.findView<TextView>(R.id.money)

		textCustComp.text = map["往来单位"]
		// Without allowCheck the amount reads *** instead of the formatted 含税金额.
		textMoney.text = BillUtils.buildRequestUrl(
			"金额:", if (allowCheck) CommonUtil.formatDecimal(map["含税金额"]) else "***")
	}
}
