/*
 * Turns the order-add screen into an entry screen whose lines are accounts instead of goods. The
 * add buttons open AccountChoose, and a result with code 75 is converted row by row into item maps
 * inserted at the top of the adapter, followed by a money recount. Each recount, and each change
 * to the observed partner or handler field, rebuilds the order summary if the auto-summary
 * permission is on.
 */
package app.order2

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View
import app.order.OrderData
import app.util.BillUtils
import app.util.CommonUtil as Misc
import app.util.ParcelableList
import com.fensatra.t1fx.R.id as AppIds
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.AccountChoose
import com.fensatra.t1fx.activity.BaseScanActivity
import java.math.BigDecimal

open class OrderEntryFragment : OrderAddFragment2() {
    override fun initLayoutVisibility() {
        // 移除操作栏中的前两个视图
        requireView().findViewById<LinearLayout>(AppIds.actionLayout).removeViewAt(0)
        // Each removal shifts the remaining children left, so this second call at index 0 removes
        // the view that was originally second.
        requireView().findViewById<LinearLayout>(AppIds.actionLayout).removeViewAt(0)

        requireView().findViewById<TextView>(AppIds.textView21).text = "科目选择"
        requireView().findViewById<TextView>(AppIds.total).visibility = View.GONE
    }

    override fun checkStockSelected(): Boolean = true

    override fun editItem(position: Int) {
        // 分录录入点击列表项无操作
    }

    override fun loadGoodsData() {
        super.loadGoodsData()
        // Both listeners rebuild the summary when partner or handler changes; if findObservable
        // returns null for a field, no listener is attached for it.
        mainInfo.findObservable(mainInfo.partnerId, "partnerid")?.addChangeListener { obj, field ->
            updateRemark()
        }
        mainInfo.findObservable(mainInfo.handlerId, "staffid")?.addChangeListener { obj, field ->
            updateRemark()
        }
    }

    override fun onClick(v: View) {
        (activity as BaseScanActivity).clearInputFocus()
        when (v.id) {
            // 处理新增按钮点击事件
            R.id.singleadd -> {
                // Single add uses request code 0 and multiple add uses code 2 with multiChoice
                // set; onActivityResult branches only on the result code, so both come back
                // through the same path.
                val intent = Intent(activity, AccountChoose::class.java)
                // 设置单据类型
                intent.putExtra("ordertypeid", orderTypeId)
                // Bundle.getInt yields 0 for an absent key, so a missing settle or partner id is
                // sent as 0.
                intent.putExtra("departid", dataBundle.getInt("settleid", 0))
                intent.putExtra("partnerid", dataBundle.getInt("partnerid"))

                // 处理输入和收入逻辑
                val isIncomeOrder = orderTypeId == 100
                intent.putExtra("payorin", if (isIncomeOrder) 1 else 0)// 设置类型（输入或收入）

                // 启动 AccountChoose 并等待返回结果
                startActivityForResult(intent, 0)
            }

            R.id.multadd -> {
                val intent = Intent(activity, AccountChoose::class.java)
                intent.putExtra("ordertypeid", orderTypeId)
                intent.putExtra("departid", dataBundle.getInt("settleid", 0))
                intent.putExtra("partnerid", dataBundle.getInt("partnerid"))
                intent.putExtra("multiChoice", true)

                // 处理输入和收入逻辑
                val isIncomeOrder = orderTypeId == 100
                intent.putExtra("payorin", if (isIncomeOrder) 1 else 0)// 设置类型（输入或收入）

                // 启动 AccountChoose 并等待返回结果
                startActivityForResult(intent, 2)
            }
            else -> super.onClick(v) // 交给基类处理
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When data or its extras is null, the whole block is skipped, including the base-class
        // call.
        data?.extras?.let { bundle ->
            if (resultCode == 75) { //科目选择返回
                val serializable =
                    bundle.getParcelable<ParcelableList<Map<String, String>>>("accounts")
                serializable?.items?.let {
                    // 倒序逐条插入到列表顶部，保持原有顺序
                    for (item in it.indices.reversed()) {
                        // The returned map is cast and filled in place: quantity 1, account id
                        // (default "0"), code, amount and name are copied to the item keys, and 单价
                        // comes from 支付金额. For accounts [A, B, C], C goes in first, then B above
                        // it, then A, giving A, B, C above the existing rows.
                        val good = it[item] as MutableMap<String?, String?>
                        good.put("数量", "1")
                        good.put("商品ID", good["账户ID"] ?: "0")
                        good.put("商品编码", good["账户编码"] ?: "")
                        good.put("成本单价", good["金额"] ?: "")
                        // The cost amount is the account's own amount, like the cost price above.
                        good.put("成本金额", good["金额"] ?: "")
                        good.put("名称", good["账户名称"] ?: "")
                        good.put("单价", good["支付金额"] ?: "")
                        adapter.addItemAt(good, 0)
                    }
                }
                // Runs whenever the result code is 75, even if no accounts list came back.
                recountMoney()
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }


    override fun refreshTotals(totals: Map<String, BigDecimal>) {
        super.refreshTotals(totals)
        // Shows totalmoney (0 if absent) minus the preferential amount, so 100 and 5 give 95
        // before formatting; without amount permission it shows ***.
        requireView().findViewById<TextView>(AppIds.totalmoney).text =
            "金额合计:%s".format(if (getCanSeeAmount()) {
                Misc.formatDecimal((
                    totals["totalmoney"] ?: BigDecimal.ZERO).subtract(
                    Misc.toBigDecimal(preferential)))
            } else {
                "***"
            })
        requireView().findViewById<TextView>(AppIds.countNum).text =
            "条目数量:%s".format(Misc.formatDecimalText(totals["goodscount"], 0, true))
    }

    override fun recountMoney(item: Map<String, String>?) {
        // The base recount runs before the summary is rebuilt, so the summary is built from the
        // state it leaves.
        super.recountMoney(item)
        updateRemark()
    }

    override fun updateRemark() {
        // Uses the first item with ListID >= 0. With no such item, or with the setting off,
        // mainInfo.summary is left unchanged.
        adapter.items.find { Misc.toIntOrZero(it["ListID"]) >= 0 }?.let { good ->
            if (Misc.isTrue(permissions["录入单据时单据自动生成摘要"])) {
                // The summary reads APP提交单据;<type>:[<first item
                // name>等]付给:[<partner>]<total>元:<staff>, with 收到 in place of 付给 when orderTypeId
                // is not 100, and *** in place of the total without amount permission.
                val bundle = OrderData(dataBundle)
                // 设置摘要
                mainInfo.setSummary("APP提交单据;" + bundle.ordertypename2 + ":[" +
                        good["名称"] + "等]" + (if (orderTypeId == 100) "付给" else "收到") +
                        ":[" + bundle.partner2 + ']' + (if (getCanSeeAmount())  // 根据权限显示金额或***
                    totals["totalmoney"]?.let { Misc.formatDecimal(it, BillUtils.moneyScale) }
                else "***") + "元:" + bundle.staff2) // 添加经手人
            }
        }
    }
}
