/*
 * Adapts the shared order-entry screen for a payment bill that lists accounts instead of goods.
 * The add buttons open AccountChoose, the discount row and totalmoney view are hidden, and the
 * total label is shown instead. Item editing is switched off and the stock check always passes.
 * The generated summary and the total label both show "***" in place of amounts when
 * getCanSeeAmount() is false.
 */
package app.order2

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.order.OrderData
import app.util.CommonUtil as Misc
import com.fensatra.t1fx.R.id as Ids
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.AccountChoose
import com.fensatra.t1fx.activity.BaseScanActivity
import java.math.BigDecimal

class PaymentFragment: OrderEntryFragment() {

    override fun onClick(v: View) {
        (activity as BaseScanActivity).clearInputFocus()
        // The single-pick and multi-pick intents differ only in the multiChoice extra and the
        // request code (0 versus 2), which is how the returned results can be told apart.
        if (v.id == R.id.singleadd) {
            val intent = Intent(activity, AccountChoose::class.java)
            intent.putExtra("ordertypeid", orderTypeId)
            intent.putExtra("partnerid", dataBundle.getInt("partnerid"))
            intent.putExtra("payorin", 0)
            intent.putExtra("isFyBill", true)
            startActivityForResult(intent, 0)
        }else if (v.id == R.id.multadd) {
            val intent = Intent(activity, AccountChoose::class.java)
            intent.putExtra("ordertypeid", orderTypeId)
            intent.putExtra("partnerid", dataBundle.getInt("partnerid"))
            intent.putExtra("multiChoice", true)
            intent.putExtra("isFyBill", true)
            intent.putExtra("payorin", 0)
            startActivityForResult(intent, 2)
        }else{
            // Any other view is handled by the base class.
            super.onClick(v)
        }
    }

    override fun initLayoutVisibility() {
        super.initLayoutVisibility()
        requireView().findViewById<LinearLayout>(Ids.preferentialLayout).visibility = View.GONE
        requireView().findViewById<TextView>(Ids.totalmoney).visibility = View.GONE
        requireView().findViewById<TextView>(Ids.total).visibility = View.VISIBLE
    }

	/**
	 * Overridden with an empty body, so the base editing behaviour never runs for rows on this
	 * screen.
	 */
	override fun editItem(position: Int) {
    }

    override fun checkStockSelected(): Boolean {
        // Always true, so a missing stock choice never blocks this bill.
        return true
    }

    override fun updateRemark() {
        // Order type 102 with at least one row gets a fixed summary carrying the total. Other
        // cases name the first qualifying row instead. Neither branch writes a summary unless the
        // permission entry is true.
        if (orderTypeId == 102
            && adapter.items.isNotEmpty()
            && Misc.isTrue(permissions["录入单据时单据自动生成摘要"])
        ) {
            val orderData = OrderData(dataBundle)
            val money = if (getCanSeeAmount()) Misc.formatDecimal(totals.get("totalmoney")) else "***"
            mainInfo.setSummary("APP提交单据;现金费用单:费用[$money]元:${orderData.staff2}")
        }else{
            // Rows with a negative ListID are skipped; if no row qualifies, the summary is left
            // unchanged.
            val goodsData = adapter.items.firstOrNull { Misc.toIntOrZero(it["ListID"]) >= 0 }
            if (goodsData != null && Misc.isTrue(permissions["录入单据时单据自动生成摘要"])) {
                val orderData = OrderData(dataBundle)
                mainInfo.setSummary("APP提交单据;${orderData.ordertypename2}:[${goodsData["名称"]}等]" +
                        "付给:[${orderData.partner2}]${if (getCanSeeAmount()) Misc.formatDecimal(totals.get("totalmoney")) else "***"}元:${orderData.staff2}")
            }
        }
    }

    override fun refreshTotals(map: Map<String, BigDecimal>) {
        // The base refresh runs first; the label below then reads totals, not the map argument.
        super.refreshTotals(map)
        val tvMoney: TextView = requireView().findViewById(Ids.total)
        // Preferential is subtracted even though its row is hidden, and a missing totalmoney
        // counts as zero. For example, totalmoney 150 and preferential "20" display as 130.
        val totalMoney = (if (getCanSeeAmount()) Misc.formatDecimal(
            (totals["totalmoney"] ?: BigDecimal.ZERO).subtract(Misc.toBigDecimal(preferential))
        ) else "***")
        tvMoney.text = String.format("金额合计:%s", totalMoney)
        val countNum: TextView = requireView().findViewById(Ids.countNum)
        // The item count is formatted with zero decimal places.
        countNum.text = "条目数量:" + Misc.formatDecimalText(map["goodscount"], 0, true)
    }
}
