/*
 * Lists queried bills in pages and opens one in Orders_Detail. loadData builds a positional
 * parameter list, adds a completion flag when offline, and either prepends a refresh or appends
 * the next page. No totals are kept, so showTotal does nothing.
 */
package app.order2

import app.report.SortableListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.Orders_Detail
import views.XListView
import java.util.Date

class OrderQueryListFragment : BillListFragment() {

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // This is set after super.readArguments, so any hint set there is replaced.
        hint = "输入经手人\\单据编号查询"
    }

    override fun loadData() {
        val baseParams = arrayOf<Any>(109, pageSize, page, startDate, endDate,
            orderNo, staffId, stockId, billState,
            (requireView().findViewById<AutoCompleteTextView>(R.id.search_text)).text.toString(),
            BaseApplication.getEffectiveUserId(), 0)

        // The base list has 12 values ending in 0; offline adds a 13th, 1 when complete and 0
        // otherwise, so an online request stays at 12.
        val params = mutableListOf(*baseParams)
        if (offline) {
            params.add(if (complete) 1 else 0)
        }

        val callback = buildDataResponseListener({ result, _ ->
            if (adapter.isUniqueOnly) {
                adapter.prependItems(result)
                requireView().findViewById<XListView>(R.id.containlist).setRefreshTime(Date())
            } else {
                page = page + 1
                adapter.addItems(result)
            }
        })

        dataCapture.load(callback, params)
    }

    protected override fun showTotal() {
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    protected override fun openBill(position: Int) {
        val item = adapter.getItem(position)
        if (item != null) {
            val intent = Intent(context, Orders_Detail::class.java)
            intent.putExtras(toBundle(item))
            // The row position doubles as the request code, so a returned result can be matched to
            // its row.
            startActivityForResult(intent, position)
        }
    }

    protected override fun <T> fillOrderView(viewHolder: T, position: Int, showAmount: Boolean) {
        val item = adapter.getItem(position)
        if (item != null) {
            val holder = viewHolder as SortableListAdapter<Map<String, String>>.ViewHolder
            (holder.findView(R.id.custNO) as TextView).text = item["经手人"]
            (holder.findView(R.id.cust_comp) as TextView).text = item["仓库"]
            (holder.findView(R.id.date) as TextView).text = item["单据日期"]
            (holder.findView(R.id.no) as TextView).text = item["单据编号"]
            (holder.findView(R.id.money) as TextView).visibility = View.GONE
            (holder.findView(R.id.order_type) as TextView).text = item["单据类型"]
            (holder.findView(R.id.audit_stat) as TextView).text = item["采集记录状态"]
            (holder.findView(R.id.orderstat) as TextView).text = ""
            (holder.findView(R.id.imageView) as ImageView).setImageResource(R.drawable.more)
        }
    }
}
