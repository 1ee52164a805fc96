/*
 * Adapts the audit search form into an inspection search: it hides the bill status row, relabels
 * the status field and fills its spinner with inspection states. Pressing search first waits for
 * the ordergoods permission loader. Only with 业务草稿 granted does it collect the form into arguments
 * and open InspectionListFragment; other clicks go to the base form.
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fensatra.t1fx.R.id as Ids
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity
import app.util.DialogUtil
import app.util.PermissionLoader
import app.order2.AuditFragment as BaseFragment

class InspectionSearchFragment : BaseFragment() {

    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            PermissionLoader(context, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
                override fun onLoaded(data: Map<String, Boolean>) {
                    // Without 业务草稿, the form is left open and only the forbidden message shows.
                    if (data["业务草稿"] == true) {
                        val bundle = Bundle()
                        bundle.putString("startdate", view.findViewById<TextView>(Ids.starttime)!!.text.toString())
                        bundle.putString("enddate", view.findViewById<TextView>(Ids.endtime)!!.text.toString())
                        bundle.putString("ordertypename", arguments.getString("name"))
                        bundle.putInt("ordertypeid", orderTypeId)
                        bundle.putString("orderno", view.findViewById<EditText>(Ids.orderno)!!.text.toString())
                        bundle.putInt("staffid", staffId)
                        bundle.putInt("partnerid", partnerId)
                        bundle.putInt("stockid", stockId)
                        bundle.putString("additional", view.findViewById<EditText>(Ids.additions)!!.text.toString())
                        bundle.putString("notes", view.findViewById<EditText>(Ids.notes)!!.text.toString())
                        // For this flow, billState is fixed at 0 and inspector is set to true,
                        // whatever the form says.
                        bundle.putInt("billState", 0)
                        bundle.putBoolean("inspector", true)
                        // The selected index is passed as is, so it is a 0-based index into
                        // R.array.inspection_stat as set in onViewCreated; the list fragment reads
                        // this same key.
                        bundle.putInt("inspectorState", view.findViewById<Spinner>(Ids.spinner)!!.selectedItemPosition)
                        bundle.putString("title", arguments.getString("name") + "列表")

                        val fragment = InspectionListFragment()
                        fragment.arguments = bundle
                        (activity as BaseFragmentActivity).showFragment(fragment)
                    } else {
                        DialogUtil.showToast(context, R.string.author_forbidden)
                    }
                }
            })
        } else {
            super.onClick(v)
        }
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (this.view.findViewById<Spinner>(Ids.bill_status)!!.parent as View).visibility = View.GONE
        this.view.findViewById<TextView>(Ids.audit_stat)!!.text = "验货状态"
        this.view.findViewById<Spinner>(Ids.spinner)!!.adapter = ArrayAdapter(
            context, R.layout.spinneritem, R.id.textView,
            resources.getStringArray(R.array.inspection_stat)
        )
    }
}
