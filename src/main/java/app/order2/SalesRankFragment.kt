/*
 * Reuses the audit query form as the filter screen for a goods sales ranking. On creation it hides
 * the extra-info and order-number rows, shows the department and status rows, and relabels and
 * refills both spinners. Search first loads the "ordergoods" permissions asynchronously. Only when
 * the ranking entry is true does it write the dates, selected ids and spinner positions into this
 * fragment's own arguments Bundle and show SalesRankingFragment2 with it. Tapping the department
 * field opens EDchoiceActivility with request code 0, and every other click goes to AuditFragment.
 */
package app.order2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.util.DialogUtil
import app.util.PermissionLoader
import com.fensatra.t1fx.R.id as Ids
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity
import com.fensatra.t1fx.activity.EDchoiceActivility

/**
 * 商品销售排行榜
 */
class SalesRankFragment : AuditFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base setup runs first, so the visibility, label and adapter changes below are
        // applied on top of what it built.
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<EditText>(Ids.additions).parent as View).visibility = View.GONE
        (requireView().findViewById<EditText>(Ids.orderno).parent as View).visibility = View.GONE
        (requireView().findViewById<TextView>(Ids.department).parent as View).visibility = View.VISIBLE
        (requireView().findViewById<Spinner>(Ids.bill_status).parent as View).visibility = View.VISIBLE
        // The status spinner and its label are repurposed as the statistic-type choice; its
        // position later becomes billState.
        requireView().findViewById<TextView>(Ids.textView42).text="统计类型"
        val spinner2: Spinner = requireView().findViewById(Ids.bill_status)
        spinner2.adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinneritem,
            R.id.textView,
            resources.getStringArray(R.array.goods_sale_status)
        )

        requireView().findViewById<TextView>(Ids.audit_stat).text = "日期类型"

        // The second spinner holds the date-type choices; its position later becomes auditStatus.
        val spinner1: Spinner = requireView().findViewById(Ids.spinner)
        spinner1.adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinneritem,
            R.id.textView,
            resources.getStringArray(R.array.goods_date)
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // The decision is made inside onLoaded, so nothing happens until the permission
                // result arrives. A missing or false entry leads to the toast.
                PermissionLoader(requireContext(), "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
                    override fun onLoaded(result: Map<String, Boolean>) {
                        if ((result["商品销售排行榜"]==true)) {
                            // The !! throws if the fragment has no arguments. The same Bundle
                            // object is filled and handed on, so these values also stay in this
                            // fragment's arguments.
                            val bundle = arguments!!
                            bundle.putString("startdate", requireView().findViewById<TextView>(Ids.starttime).text.toString())
                            bundle.putString("enddate", requireView().findViewById<TextView>(Ids.endtime).text.toString())
                            // The title name falls back to an empty string when "name" is absent.
                            bundle.putString("ordertypename", bundle.getString("name", ""))
                            bundle.putInt("ordertypeid", orderTypeId)
                            // The order number and additions are read from rows hidden in
                            // onViewCreated, so only text already in those fields is sent.
                            bundle.putString("orderno", requireView().findViewById<EditText>(Ids.orderno).text.toString())
                            bundle.putInt("staffid", staffId)
                            bundle.putInt("partnerid", partnerId)
                            bundle.putInt("stockid", stockId)
                            bundle.putInt("departid", departmentId)
                            bundle.putString("additional", requireView().findViewById<EditText>(Ids.additions).text.toString())
                            bundle.putBoolean("isDD", true)
                            // Both positions are shifted by one. For example, the second date-type
                            // entry gives auditStatus 2.
                            bundle.putInt("auditStatus", requireView().findViewById<Spinner>(Ids.spinner).selectedItemPosition + 1)
                            bundle.putInt("billState", requireView().findViewById<Spinner>(Ids.bill_status).selectedItemPosition + 1)
                            bundle.putString("title", "商品销售排行榜列表")

                            val fragment = SalesRankingFragment2()
                            fragment.arguments = bundle
                            (activity as BaseFragmentActivity).showFragment(fragment)
                        } else {
                            DialogUtil.showToast(requireContext(),"您尚未被授权执行该功能！")
                        }
                    }
                })
            } R.id.department -> {
                // Opens the department picker, which returns a result under request code 0.
                val intentedc = Intent(requireContext(), EDchoiceActivility::class.java)
                intentedc.putExtra("callno", 64)
                intentedc.putExtra("title", "部门选择列表")
                intentedc.putExtra("includestop", 0)
                startActivityForResult(intentedc, 0)
            } else -> super.onClick(v)
        }
    }
}
