/*
 * Search form that collects staff-statistics filters and opens SalesRankingFragment with them.
 * onViewCreated reveals the goods, unit and both spinner rows, hides the additions row, relabels
 * both spinners and fills them from string arrays. A click on search writes the form values into
 * this fragment's own arguments bundle and hands that same bundle to the new fragment.
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fensatra.t1fx.R.id as AppIds
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity

// 统计-职员
class StatisticsSearchFragment : AuditFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // arguments!! throws if the fragment has no arguments; the bundle is changed in
                // place, so this fragment's arguments change as well.
                val bundle = arguments!!
                bundle.putString("startdate",
                    requireView().findViewById<TextView>(AppIds.starttime).text.toString())
                bundle.putString("enddate", requireView().findViewById<TextView>(AppIds.endtime).text.toString())
                bundle.putString("ordertypename", bundle.getString("name", ""))
                bundle.putInt("ordertypeid", orderTypeId)
                bundle.putString("orderno", requireView().findViewById<EditText>(AppIds.orderno).text.toString())
                bundle.putInt("staffid", staffId)
                bundle.putInt("partnerid", partnerId)
                bundle.putInt("stockid", stockId)
                bundle.putInt("g_ID", goodsId)
                // The additions row is hidden in onViewCreated, but its text is still read and
                // sent.
                bundle.putString("additional",
                    requireView().findViewById<EditText>(AppIds.additions).text.toString())
                bundle.putString("notes", requireView().findViewById<EditText>(AppIds.notes).text.toString())
                bundle.putBoolean("isDD", true)
                // Spinner positions are sent 1-based, so the first entry gives 1. After the
                // relabelling in onViewCreated, auditStatus carries the 日期类型 choice and billState
                // the 统计类型 choice.
                bundle.putInt("auditStatus",
                    requireView().findViewById<Spinner>(AppIds.spinner).selectedItemPosition + 1)
                bundle.putInt("billState",
                    requireView().findViewById<Spinner>(AppIds.bill_status).selectedItemPosition + 1)
                bundle.putString("title", "业务员销售排行榜")
                val fragment = SalesRankingFragment()
                fragment.arguments = bundle
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else -> super.onClick(v)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<TextView>(AppIds.goodname).parent as View).visibility = View.VISIBLE
        (requireView().findViewById<TextView>(AppIds.unitname).parent as View).visibility = View.VISIBLE
        (requireView().findViewById<Spinner>(AppIds.spinner).parent as View).visibility = View.VISIBLE
        (requireView().findViewById<Spinner>(AppIds.bill_status).parent as View).visibility = View.VISIBLE
        (requireView().findViewById<EditText>(AppIds.additions).parent as View).visibility = View.GONE
        requireView().findViewById<TextView>(AppIds.textView42).text = "统计类型"
        // Each spinner item uses the spinneritem layout with textView as its label; bill_status
        // lists goods_sale_status and spinner lists goods_date.
        requireView().findViewById<Spinner>(AppIds.bill_status).adapter = ArrayAdapter(
            requireContext(), R.layout.spinneritem, R.id.textView,
            resources.getStringArray(R.array.goods_sale_status)
        )
        requireView().findViewById<TextView>(AppIds.audit_stat).text = "日期类型"
        requireView().findViewById<Spinner>(AppIds.spinner).adapter = ArrayAdapter(
            requireContext(), R.layout.spinneritem, R.id.textView,
            resources.getStringArray(R.array.goods_date)
        )
    }
}
