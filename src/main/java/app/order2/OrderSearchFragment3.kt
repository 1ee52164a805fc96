/*
 * Builds the search form for one order type and, on search, checks the user's permissions before
 * opening a bill list with the chosen filters. restoreSearchState lets the parent restore first,
 * then sets which rows show and fills both spinners. onClick later reads those same widgets,
 * together with orderTypeId, staffId, partnerId and stockId from AuditFragment, packs them into a
 * Bundle and hands a BillListFragment to the host activity.
 */
package app.order2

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
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseFragmentActivity

class OrderSearchFragment3 : AuditFragment() {

    /**
     * The parent's restore runs first, so the visibility and adapters set below are applied after
     * it. The notes row is always shown, the unitname row is hidden only for type 7, and the
     * stock_text row only for type 101.
     */
    override fun restoreSearchState() {
        super.restoreSearchState()

        (requireView().findViewById<EditText>(Ids.notes).parent as View).visibility = View.VISIBLE

        // 部分单据类型不显示客商或仓库选项
        (requireView().findViewById<TextView>(Ids.unitname).parent as View).visibility = if (orderTypeId == 7) View.GONE else View.VISIBLE
        (requireView().findViewById<TextView>(Ids.stock_text).parent as View).visibility = if (orderTypeId == 101) View.GONE else View.VISIBLE

        with(requireView().findViewById<Spinner>(Ids.bill_status)) {
            (parent as View).visibility = View.VISIBLE
            // Each restore replaces any earlier adapter with a new one built from the string
            // array.
            adapter = ArrayAdapter(this@OrderSearchFragment3.context, R.layout.spinneritem, R.id.textView, this@OrderSearchFragment3.resources.getStringArray(R.array.order_status))
        }
        with(requireView().findViewById<Spinner>(Ids.spinner)) {
            // When this row is hidden in production builds, its spinner is still read at search
            // time and still supplies auditStatus.
            adapter = ArrayAdapter(this@OrderSearchFragment3.context, R.layout.spinneritem, R.id.textView, this@OrderSearchFragment3.resources.getStringArray(R.array.bs_order_audit_staus))

            //已发布版本 隐藏字段
            (parent as View).visibility = if (BaseApplication.isProduction()) View.GONE else View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {

                // The form is read inside onLoaded, not at click time, and requireView throws if
                // the fragment's view is gone by then.
                PermissionLoader(context, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
                    override fun onLoaded(items: Map<String, Boolean>) {

                        // Spinner positions are shifted down by one: position 0 gives -1, position
                        // 1 gives 0, and position 3 gives 2. Status 0 and status 2 each need their
                        // named entry in items to be true, and a missing key counts as denied.
                        // Every other status passes without a check.
                        val status = requireView().findViewById<Spinner>(Ids.bill_status).selectedItemPosition - 1

                        /*
                            单据状态为“业务草稿”或“经营历程”时，
                            员工需要有对应权限才能查询
                        */
                        if (status == 0 && items["业务草稿"] != true || status == 2 && items["经营历程"] != true) {
                            DialogUtil.showToast(context, R.string.author_forbidden)
                        } else {
                            val args = Bundle()
                            args.putString("startdate", requireView().findViewById<TextView>(Ids.starttime).text.toString())
                            args.putString("enddate", requireView().findViewById<TextView>(Ids.endtime).text.toString())
                            // billState carries the shifted status, while auditStatus below
                            // carries the raw spinner position.
                            args.putInt("billState", status)
                            // arguments!! throws if this fragment has no arguments. The same name
                            // also builds the title below, with a fixed suffix added.
                            args.putString("ordertypename", arguments!!.getString("name"))
                            args.putInt("ordertypeid", orderTypeId)
                            args.putString("orderno", requireView().findViewById<EditText>(Ids.orderno).text.toString())
                            args.putInt("staffid", staffId)
                            args.putInt("partnerid", partnerId)
                            args.putInt("stockid", stockId)
                            args.putString("additional", requireView().findViewById<EditText>(Ids.additions).text.toString())
                            args.putString("notes", requireView().findViewById<EditText>(Ids.notes).text.toString())
                            args.putInt("auditStatus", requireView().findViewById<Spinner>(Ids.spinner).selectedItemPosition) //审核状态
                            args.putString("title", arguments!!.getString("name") + "列表")
                            // The list is shown through the host, which must be a
                            // BaseFragmentActivity or the cast throws.
                            val fragment = BillListFragment()
                            fragment.arguments = args
                            (activity as BaseFragmentActivity).showFragment(fragment)
                        }
                    }
                })
            }
            else -> super.onClick(v)
        }
    }
}
