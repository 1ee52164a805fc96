/*
 * Shows a search form for sales order execution and, once permission is confirmed, opens a
 * statistics screen with the chosen filters. On creation it hides some filter rows and shows the
 * department and goods rows. A click on search asks PermissionLoader for the "ordergoods"
 * permissions. Only a granted execution-report entry leads to the form values and selected ids
 * being written into this fragment's arguments, which then go to a new StatisticFragment. Other
 * clicks go to the superclass.
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.util.DialogUtil
import app.util.PermissionLoader
import com.fensatra.t1fx.R.id as Ids
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity

class OrderSearchFragment :AuditFragment() { //销售订单执行情况搜索

    override fun onClick(view: View?) {
        if (view != null && view.id==R.id.search){
            val pl= PermissionLoader(requireContext(), "ordergoods")
            pl.setCallback(object : PermissionLoader.PermissionCallback {
                override fun onLoaded(m: MutableMap<String, Boolean>) {
                    // A missing key counts as denied, so only an explicit true opens the report;
                    // otherwise a toast is shown.
                    if (m["销售订单执行情况"] ?: false){
                        // Throws if no arguments were set. The bundle is changed in place and
                        // handed on, so keys from an earlier search are overwritten rather than
                        // cleared.
                        val args=arguments!!
                        args.putString("startdate", requireView().findViewById<TextView>(Ids.starttime)!!.text.toString())
                        args.putString("enddate", requireView().findViewById<TextView>(Ids.endtime)!!.text.toString())
                        // The type name is taken from the "name" argument, defaulting to empty.
                        args.putString("ordertypename",args.getString("name",""))
                        args.putInt("ordertypeid",orderTypeId)
                        args.putString("orderno",requireView().findViewById<EditText>(Ids.orderno)!!.text.toString())
                        args.putInt("staffid",staffId)
                        args.putInt("partnerid",partnerId)
                        args.putInt("departid",departmentId)
                        args.putInt("stockid",stockId)
                        args.putInt("g_ID",goodsId)
                        args.putString("additional",requireView().findViewById<EditText>(Ids.additions)!!.text.toString())
                        args.putBoolean("isDD",true)
                        // Sends the spinner's position index, not its label; its row is hidden
                        // below, so the user cannot change it.
                        args.putInt("auditStatus",requireView().findViewById<Spinner>(Ids.spinner)!!.selectedItemPosition)
                        args.putString("title","销售订单执行情况")
                        val listFragment = StatisticFragment()
                        listFragment.arguments=args
                        (activity as BaseFragmentActivity).showFragment(listFragment)
                    }else
                        DialogUtil.showToast(requireContext(),"您尚未被授权执行该功能！")
                }
            })
        }else
            super.onClick(view)
    }

    /**
     * Each change acts on the field's parent row, so the label and input hide or show together.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<EditText>(Ids.additions).parent as View).visibility= View.GONE
        (requireView().findViewById<Spinner>(Ids.spinner).parent as View).visibility= View.GONE
        (requireView().findViewById<TextView>(Ids.stock_text).parent as View).visibility= View.GONE
        (requireView().findViewById<TextView>(Ids.department).parent as View).visibility= View.VISIBLE
        (requireView().findViewById<TextView>(Ids.goodname).parent as View).visibility= View.VISIBLE
        (requireView().findViewById<Spinner>(Ids.bill_status).parent as View).visibility= View.GONE

    }
}
