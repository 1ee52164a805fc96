/*
 * Drives a search form for incoming orders: restoreSearchState fills a one-day date range and the
 * partner, stock and staff fields from the fragment's arguments, and the search button turns the
 * form into a query. On search, a permission lookup runs first. Only when it grants the query is
 * the form's content written into the arguments bundle, which is then handed to a new
 * OrderQueryListFragment shown through the host activity. staffId, partnerId and stockId are set
 * when the form is restored and read back when searching.
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.util.BillUtils
import app.util.DialogUtil
import app.util.PermissionLoader
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity
import java.util.Calendar
import java.util.Locale

class OrderQueryFragment : AuditFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // The check runs through a callback, so the form is read when the permission
                // result arrives, not at the moment of the click.
                PermissionLoader(context, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
                    override fun onLoaded(data: Map<String, Boolean>) {
                        // Comparing with true treats a missing entry the same as a refusal, since
                        // a null lookup fails the test.
                        if (data["订单查询"] == true) {
                            // The fragment's own arguments are filled in place, and that same
                            // Bundle object becomes the list fragment's arguments, so keys such as
                            // startdate stay in this fragment's arguments afterwards. This throws
                            // if the fragment was created without arguments.
                            val bundle = arguments!!
                            bundle.putString("startdate", requireView().findViewById<TextView>(R.id.starttime).text.toString())
                            bundle.putString("enddate", requireView().findViewById<TextView>(R.id.endtime).text.toString())
                            bundle.putString("ordertypename", bundle.getString("name", ""))
                            bundle.putInt("ordertypeid", orderTypeId)
                            bundle.putString("orderno", requireView().findViewById<EditText>(R.id.orderno).text.toString())
                            bundle.putInt("staffid", staffId)
                            bundle.putInt("partnerid", partnerId)
                            bundle.putInt("stockid", stockId)
                            bundle.putString("additional", requireView().findViewById<EditText>(R.id.additions).text.toString())
                            bundle.putString("notes", requireView().findViewById<EditText>(R.id.notes).text.toString())
                            bundle.putBoolean("isDD", true)
                            bundle.putInt("auditStatus",
                                    requireView().findViewById<Spinner>(R.id.spinner).selectedItemPosition)
                            // Offsets the spinner position by one, so position 0 gives -1 and
                            // position 1 gives 0. Both status spinners are still read even though
                            // their rows are hidden.
                            bundle.putInt("billState", requireView().findViewById<Spinner>(R.id.bill_status)
                                    .selectedItemPosition - 1)
                            bundle.putString("title", "订单查询")
                            val orderProductSelectFragment = OrderQueryListFragment()
                            orderProductSelectFragment.arguments = bundle
                            (activity as BaseFragmentActivity).showFragment(orderProductSelectFragment)
                        } else {
                            DialogUtil.showToast(context, "您尚未被授权执行该功能！")
                        }
                    }
                })
            }
            else -> {
                // Any other view falls back to the base class's click handling.
                super.onClick(v)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hide the rows holding the audit status and bill status spinners
        requireView().findViewById<Spinner>(R.id.spinner).parent.let {
            (it as ViewGroup).visibility= View.GONE
        }
        requireView().findViewById<Spinner>(R.id.bill_status).parent.let {
            (it as ViewGroup).visibility=View.GONE
        }
        title = "调入订单条件查询"
    }

    override fun restoreSearchState() {
        val bundle = arguments!!
        val calendar = Calendar.getInstance(Locale.CHINA) // today
        // The calendar is moved back a day for the start date, so with today as day 10 the start
        // field shows day 9.
        calendar.add(Calendar.DAY_OF_YEAR, -1) // one day earlier
        requireView().findViewById<TextView>(R.id.starttime).text =
                BillUtils.dateFormat.format(calendar.time)

        // Adding the day back returns the same calendar instance to today, so the end field shows
        // day 10.
        calendar.add(Calendar.DAY_OF_YEAR, 1) // restore today
        requireView().findViewById<TextView>(R.id.endtime).text =
            BillUtils.dateFormat.format(calendar.time)

        requireView().findViewById<TextView>(R.id.unitname).text = bundle.getString("partner", "")
        requireView().findViewById<TextView>(R.id.stock_text).text = bundle.getString("stock", "")
        requireView().findViewById<TextView>(R.id.handin).text = bundle.getString("staff", "")
        // Missing ids default to 0, while missing names show as empty text.
        staffId = bundle.getInt("staffid", 0)
        partnerId = bundle.getInt("partnerid", 0)
        stockId = bundle.getInt("stockid", 0)

    }


}
