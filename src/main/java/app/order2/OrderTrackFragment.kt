/*
 * Turns an order-search form into a sales-order tracking query. It hides several inherited filters
 * and lets the user pick track statuses in a multi-choice dialog, kept as a bitmask. On search it
 * sends the form values plus the mask to StatisticFragment2. The mask is read from app preferences
 * in onViewCreated and written back in onDestroyView, keyed by the class's simple name plus
 * "status".
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity
import app.util.DialogUtil
import app.util.PermissionLoader
import app.util.PrefUtils

class OrderTrackFragment : AuditFragment() {

    /**
     * The order of these labels fixes which bit of status each one maps to.
     */
    private val choiceCols: Array<String> by lazy { resources.getStringArray(R.array.cs_dd_track_status) }
    // bitmask of the selected track statuses, bit i stands for choiceCols[i]
    private var status: Long = 127L
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<TextView>(R.id.stock_text).parent as View).visibility = View.GONE
        (requireView().findViewById<EditText>(R.id.orderno).parent as View).visibility = View.GONE
        (requireView().findViewById<Spinner>(R.id.bill_status).parent as View).visibility = View.GONE
        (requireView().findViewById<Spinner>(R.id.spinner).parent as View).visibility = View.GONE
        val pref = PrefUtils.getAppPreferences(requireContext())
        var f= PrefUtils.getLong(pref,this::class.java.simpleName + "status")
        // A stored value that is not positive keeps the default 127, which has bits 0 to 6 set.
        status=if(f>0) f else status
        // With no positive stored mask every box starts checked; otherwise all start unchecked
        // until the loop below sets them.
        val l=BooleanArray(choiceCols.size){ f<=0 }
        var b=0
        // Decodes the lowest bit first: a stored 5 (binary 101) checks l[0] and l[2].
        while (f>0){
            l[b]=f and 0x1==1L
            f=f shr 1
            ++b
        }
        requireView().findViewById<TextView>(R.id.textView43).text="单据状态"
        // Not focusable, so a tap runs the click listener that opens the dialog instead of the
        // keyboard.
        requireView().findViewById<EditText>(R.id.additions).isFocusable=false
        requireView().findViewById<EditText>(R.id.additions).hint=""
        requireView().findViewById<EditText>(R.id.additions).setOnClickListener {
            // Passes a copy, so l changes only through the callback below.
            DialogUtil.showMultiChoiceDialog(requireContext(), choiceCols, l.copyOf(), object :DialogUtil.MultiChoiceCallback{
                override fun onChoicesMade(choices: BooleanArray?, isReset: Boolean) {
                    // A reset leaves both l and status as they were.
                    if(!isReset) {
                        choices!!.forEachIndexed { i, b1 ->
                            l[i] = b1
                        }
                        // Rebuilds the mask from l: [true, false, true] gives 1 or 4, which is 5.
                        var sum = 0L
                        l.forEachIndexed { i, b ->
                            if (b) sum = sum or (1L shl i)
                        }
                        status=sum
                    }
                }
            },true)
        }

    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            PermissionLoader(requireContext(), "ordergoods").setCallback {
                // Writes into the fragment's own arguments bundle, so these keys stay in it;
                // arguments must be set before a search.
                val bundle = arguments!!
                bundle.putString("startdate", requireView().findViewById<TextView>(R.id.starttime).text.toString())
                bundle.putString("enddate", requireView().findViewById<TextView>(R.id.endtime).text.toString())
                bundle.putString("ordertypename", bundle.getString("name", ""))
                bundle.putInt("ordertypeid", orderTypeId)
                bundle.putString("orderno", requireView().findViewById<EditText>(R.id.orderno).text.toString())
                bundle.putInt("staffid", staffId)
                bundle.putInt("partnerid", partnerId)
                bundle.putInt("stockid", stockId)
                bundle.putString( "additional", requireView().findViewById<EditText>(R.id.additions).text.toString())
                bundle.putBoolean("isDD", true)
                // The bill_status row is hidden, but its selected position is still sent.
                bundle.putInt("billState", requireView().findViewById<Spinner>(R.id.bill_status).selectedItemPosition)
                bundle.putString("title", "销售订单全程跟踪表")
                bundle.putLong("status",status)
                val fragment = StatisticFragment2()
                fragment.arguments = bundle
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            return
        }
        super.onClick(v)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Saving here lets the next onViewCreated restore the last selection.
        PrefUtils.putAppValue(requireContext(),this::class.java.simpleName + "status",status)
    }
}
