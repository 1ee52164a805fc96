/*
 * Turns the shared search form into a goods-sales statistics query. onViewCreated shows the goods
 * row and both spinners, hides the partner and additions rows, and relabels two captions. It also
 * gives the two spinners new statistic and date option lists. On search, onClick writes every
 * filter into this fragment's own arguments Bundle and hands that Bundle to a new StatisticPage
 * shown by the host activity; other clicks go to the base class.
 */
package app.order2

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fensatra.t1fx.R.id as Ids
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseFragmentActivity

class SaleSearchFragment : AuditFragment() {

    override fun onClick(v: View?) {
        if (v != null && v.id==R.id.search) {
            //逻辑跳转到BaseStatFragment
            arguments!!.putString("startdate", requireView().findViewById<TextView>(Ids.starttime).text.toString())
            arguments!!.putString("enddate", requireView().findViewById<TextView>(Ids.endtime).text.toString())
            arguments!!.putString("ordertypename", arguments!!.getString("name",""))
            arguments!!.putInt("ordertypeid", orderTypeId)
            arguments!!.putString("orderno", requireView().findViewById<EditText>(Ids.orderno).text.toString())
            arguments!!.putInt("staffid", staffId)
            arguments!!.putInt("stockid", stockId)
            arguments!!.putInt("g_ID", goodsId)
            arguments!!.putString("additional", requireView().findViewById<EditText>(Ids.additions).text.toString())
            arguments!!.putString("notes", requireView().findViewById<EditText>(Ids.notes).text.toString())
            arguments!!.putBoolean("isDD",true)
            // Both spinner positions are shifted up by one, so the first item sends 1. After
            // onViewCreated, these spinners hold the date-type and statistic-type lists while the
            // keys keep their audit and bill names.
            arguments!!.putInt("auditStatus",requireView().findViewById<Spinner>(Ids.spinner).selectedItemPosition+1)
            arguments!!.putInt("billState",requireView().findViewById<Spinner>(Ids.bill_status).selectedItemPosition+1)
            arguments!!.putString("title", "往来单位排行榜")
            (StatisticPage().also { it.arguments = arguments } as Fragment)
                .let { (activity as BaseFragmentActivity).showFragment(it) }
        } else super.onClick(v)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<TextView>(Ids.goodname).parent as View).visibility=View.VISIBLE
        (requireView().findViewById<TextView>(Ids.unitname).parent as View).visibility=View.GONE
        (requireView().findViewById<Spinner>(Ids.spinner).parent as View).visibility=View.VISIBLE
        (requireView().findViewById<Spinner>(Ids.bill_status).parent as View).visibility=View.VISIBLE
        (requireView().findViewById<EditText>(Ids.additions).parent as View).visibility=View.GONE
        requireView().findViewById<TextView>(Ids.textView42).text="统计类型"
        requireView().findViewById<Spinner>(R.id.bill_status).adapter = ArrayAdapter(requireContext(),R.layout.spinneritem,R.id.textView,resources.getStringArray(R.array.goods_sale_status))
        requireView().findViewById<TextView>(Ids.audit_stat).text="日期类型"
        var d = ArrayAdapter(requireContext(),R.layout.spinneritem,R.id.textView,resources.getStringArray(R.array.goods_date))
        requireView().findViewById<Spinner>(Ids.spinner).adapter=d
    }
}
