/*
 * Runs the order search form's two actions: picking a trading partner and searching. A search
 * first loads the "ordergoods" permissions asynchronously through PermissionLoader, and all later
 * work happens in that callback. The callback blocks two bill states the map does not allow, or
 * else packs every filter into a Bundle for a new BillListFragment shown by the host activity.
 */
package app.order2

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.util.DialogUtil
import app.util.PermissionLoader
import com.fensatra.t1fx.R.id as Ids
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity
import com.fensatra.t1fx.activity.Customer_Manage

class OrderSearchFragment2 : AuditFragment() {

    override fun onClick(v: View?) {
        when (v?.id) {
            // Opens the partner list in choice mode, so the chosen partner returns as an activity
            // result under request code 0.
            R.id.unitname ->
                Intent(requireContext(), Customer_Manage::class.java).also {
                    it.putExtra("Custchoice", true)
                    it.putExtra("title", "往来单位列表")
                    it.putExtra("custtype", 0)
                    startActivityForResult(it, 0)
                }
            R.id.search ->
                PermissionLoader(requireContext(), "ordergoods").setCallback(object :PermissionLoader.PermissionCallback{
                    override fun onLoaded(map: Map<String, Boolean>) {
                        // The spinner position is shifted down by one: position 0 gives -1, 1
                        // gives 0 and 3 gives 2, and only 0 and 2 are checked against the map. A
                        // missing key counts as denied, because map[key] != true holds for both
                        // null and false.
                        val billState = requireView().findViewById<Spinner>(Ids.bill_status).selectedItemPosition-1
                        if (billState == 0 && map["业务草稿"]!=true || billState == 2 && map["经营历程"]!=true)
                            DialogUtil.showToast(requireContext(), R.string.author_forbidden)
                        else {
                            // The ids and form fields are read when the callback runs, not when
                            // the button was pressed. auditStatus is the raw spinner position with
                            // no offset, unlike billState, and arguments!! throws if the fragment
                            // was created without arguments.
                            Bundle().let { bundle ->
                                bundle.putString("startdate", requireView().findViewById<TextView>(Ids.starttime).text.toString())
                                bundle.putString("enddate", requireView().findViewById<TextView>(Ids.endtime).text.toString())
                                bundle.putInt("billState", billState)
                                bundle.putString("ordertypename", arguments!!.getString("name"))
                                bundle.putInt("ordertypeid", orderTypeId)
                                bundle.putString("orderno", requireView().findViewById<EditText>(Ids.orderno).text.toString())
                                bundle.putInt("staffid", staffId)
                                bundle.putInt("partnerid", partnerId)
                                bundle.putInt("stockid", stockId)
                                bundle.putString("additional", requireView().findViewById<EditText>(Ids.additions).text.toString())
                                bundle.putString("notes", requireView().findViewById<EditText>(Ids.notes).text.toString())
                                bundle.putInt("auditStatus", requireView().findViewById<Spinner>(Ids.spinner).selectedItemPosition)
                                bundle.putString("title", arguments!!.getString("name") + "列表")
                                (BillListFragment()
                                    .also { it.arguments = bundle } as Fragment)
                                        .let { (activity as BaseFragmentActivity).showFragment(it) }

                            }
                        }
                    }
                })
            else -> super.onClick(v)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each row is hidden or shown through the field's parent, so the whole container changes,
        // not only the field; these calls come after super, so they set the final state within
        // this method.
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<TextView>(Ids.stock_text).parent as ViewGroup).visibility = View.GONE
        (requireView().findViewById<EditText>(Ids.notes).parent as View).visibility = View.VISIBLE
        if (orderTypeId == 102)// this order type has no trading partner
            (requireView().findViewById<TextView>(Ids.unitname).parent as ViewGroup).visibility = View.GONE
    }

}
