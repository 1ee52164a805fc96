/*
 * Shows a paged list of bills for goods inspection and lets a draft row be opened for
 * verification. readArguments takes the inspection-state filter before the base arguments.
 * loadData sends that filter with the other filters, then either prepends refreshed rows or
 * appends the next page while keeping totalAmount in step. Tapping a row's check icon runs
 * onVerifyClick, which checks the draft status and three permissions in turn. It then loads the
 * bill's goods, reshapes each goods row and hands everything to Activity_Verification through
 * BillUtils.cachedBundle.
 */
package app.order2

import app.report.SortableListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import app.billing.DataResult
import app.data.DataCallback
import com.fensatra.t1fx.R.id as Ids
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.Activity_Verification
import com.fensatra.t1fx.activity.BaseApplication
import app.util.BillUtils
import app.util.DialogUtil
import app.util.CommonUtil as Misc
import app.util.ParcelableList
import app.util.PermissionLoader
import views.XListView
import java.util.Date

class InspectionListFragment : BillListFragment() {

    /**
     * Stays 0 only until readArguments runs, which stores -1 when the argument is absent; the
     * search screen writes the spinner's 0-based position here.
     */
    private var inspectorState: Int = 0

    override fun readArguments(bundle: Bundle) {
        // The key is optional and falls back to -1. It is read before the superclass's arguments,
        // and the list loads after the enter animation, so the first request already carries it
        // (a second refresh here found only rows already shown and alerted 没有找到合适的内容).
        inspectorState = bundle.getInt("inspectorState", -1)
        super.readArguments(bundle)
    }

    override fun loadData() {
        val callback = buildDataResponseListener({ result, _ ->
            if (!BillUtils.isEmptyValue(result)) {
                // Every returned amount is added first, including rows the prepend below may not
                // keep; for example, a total of 100 with rows of 20 and 30 becomes 150.
                var total = totalAmount
                for (map in result) {
                    val amount = Misc.toBigDecimal(map["金额"])
                    total = add2(total, amount)
                }
                totalAmount = total

                // In the unique-only case, the rows returned by prependItems are taken as the ones
                // not added, and their amounts come back out: if the 20 row is returned, 150 drops
                // to 130. Only this branch stamps the refresh time, and only the other branch
                // advances page.
                if (adapter.isUniqueOnly()) {
                    var curTotal = totalAmount
                    val removed = adapter.prependItems(result)
                    for (map in removed) {
                        val amount = Misc.toBigDecimal(map["金额"])
                        curTotal = subtract2(curTotal, amount)
                    }
                    totalAmount = curTotal
                    view.findViewById<XListView>(Ids.containlist)!!.setRefreshTime(Date())
                } else {
                    page = page + 1
                    adapter.addItems(result)
                }
                totalText(emptyMap())
            }
        })

        // Filters go positionally, so their order matters: inspectorState follows additional, and
        // the search box text and effective user id come last.
        dataCapture.load(callback, diffFilter,
            102,
            pageSize, page, startDate, endDate,
            orderTypeId, orderNo, staffId, partnerId, stockId,
            auditStatus, billState, notes, additional, inspectorState,
            (view.findViewById<AutoCompleteTextView>(Ids.search_text)).text.toString(),
            BaseApplication.getEffectiveUserId())
    }

    /**
     * For this list the count view is hidden instead of showing a total.
     */
    protected override fun showTotal() {
        view.findViewById<TextView>(Ids.totalcount)!!.visibility = View.GONE
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    protected override fun checkboxView(holder: SortableListAdapter<Map<String, String>>.ViewHolder, position: Int) {
        val imageView = holder.findView(R.id.imageView) as ImageView
        imageView.setImageResource(R.drawable.ic_checkicon)
        // The position is captured when the row is bound and read back from the adapter on click.
        imageView.setOnClickListener { onVerifyClick(position) }
    }

    /**
     * Only bills whose 单据状态 contains 草稿 can be verified; a missing status counts as empty and is
     * refused.
     */
    private fun onVerifyClick(position: Int) {
        val item = adapter.getItem(position)
        if (item != null) {
            val status = item["单据状态"] ?: ""
            if (!status.contains("草稿")) {
                DialogUtil.showToast(context, "已过帐单据不能再验货")
                return
            }

            // The checks run only after the loader calls back, and they go in order: 查看 for this
            // order type, then the permission named after the row's order type, then dd for order
            // codes or yw otherwise.
            val loader = PermissionLoader(context, "order_type_conf")
            loader.setOrderType(orderTypeId)
            loader.setCallback(object : PermissionLoader.PermissionCallback {
                override fun onLoaded(data: Map<String, Boolean>) {
                    if (data["查看"] == true) {
                        val orderTypeName = BillUtils.getOrderTypeNames().get(item["单据类型"])
                        if (Misc.isTrue(permissions.get(orderTypeName))) {
                            val checkPerm = if (BillUtils.isOrderCode(orderTypeId)) "dd" else "yw"
                            if (Misc.isTrue(permissions.get(checkPerm))) {
                                val orderTypeCallback = object : DataCallback {
                                    override fun handleError(failedMessage: String, e: Exception?) {
                                        e?.printStackTrace()
                                        DialogUtil.showToast(context, failedMessage)
                                    }

                                    override fun onListLoaded(list: List<Map<String, String>>, keyword: Array<String>, isEmpty: Boolean) {
                                        // An empty goods list stops here with a toast instead of
                                        // opening the screen.
                                        if (!isEmpty) {
                                            val intent = Intent(context, Activity_Verification::class.java)
                                            val bundle = Bundle()
                                            bundle.putString("ordertypename", item["单据类型"])
                                            bundle.putInt("ordertypeid", orderTypeId)
                                            // Every column of the row is copied as a string extra
                                            // beside the order type name, the id and the goods
                                            // list.
                                            for (key in item.keys) {
                                                bundle.putString(key, item[key])
                                            }
                                            bundle.putParcelable("orders", ParcelableList(list))
                                            // The intent itself carries no extras; the bundle is
                                            // left in BillUtils.cachedBundle instead.
                                            BillUtils.cachedBundle = bundle
                                            startActivity(intent)
                                        } else {
                                            DialogUtil.showToast(context, "商品列表为空！")
                                        }
                                    }
                                }

                                // fills the display columns of every returned goods row
                                val transform: (DataResult) -> DataResult = { result ->
                                    val fieldNames = result.fieldNames
                                    for (map in result) {
                                        // Columns are taken by position in fieldNames, so indices
                                        // 3, 5, 9 and 10 must exist; 金额 is the product of columns
                                        // 10 and 9, so values of 2 and 12.5 give 25 before
                                        // formatting.
                                        map["已选序列号"] = map["CheckSerialNO"] ?: ""
                                        map["名称"] = map[fieldNames[3]] ?: ""
                                        map["单位名称"] = map[fieldNames[5]] ?: ""
                                        val total = Misc.toBigDecimal(map[fieldNames[10]]).multiply(Misc.toBigDecimal(map[fieldNames[9]]))
                                        map["金额"] = Misc.formatDecimal(total)
                                    }
                                    result
                                }

                                dataCapture.load(orderTypeCallback, transform,
                                    58,
                                    orderTypeId, 0,
                                    Misc.toIntOrZero(item["单据ID"]),
                                    BaseApplication.getEffectiveUserId())
                                // This return keeps the no-permission toast below from showing
                                // once the goods load has started.
                                return
                            }
                        }
                    }
                    DialogUtil.showToast(context, "你没有权限执行该行为")
                }
            })
        }
    }


    protected override fun <T> fillOrderView(viewHolder: T, position: Int, showAmount: Boolean) {
        val item = adapter.getItem(position)
        if (item != null) {
            val holder = viewHolder as SortableListAdapter<Map<String, String>>.ViewHolder
            val tvCustNO = holder.findView(R.id.custNO) as TextView
            val tvCustComp = holder.findView(R.id.cust_comp) as TextView
            val tvDate = holder.findView(R.id.date) as TextView
            val tvNo = holder.findView(R.id.no) as TextView
            val tvMoney = holder.findView(R.id.money) as TextView
            val tvOrderType = holder.findView(R.id.order_type) as TextView
            val tvAuditStat = holder.findView(R.id.audit_stat) as TextView
            val tvOrderStat = holder.findView(R.id.orderstat) as TextView

            tvCustNO.text = item["经手人"]
            tvCustComp.text = item["往来单位名称"]
            tvDate.text = item["单据日期"]
            tvNo.text = BillUtils.buildRequestUrl(item["单据编号"], '(', item["单据ID"], ')')
            // When showAmount is false, the amount is masked as *** rather than hidden.
            tvMoney.text = BillUtils.concatSerializables("金额:", if (showAmount) Misc.formatDecimal(item["金额"]) else "***")
            tvOrderType.text = item["单据类型"]
            // The audit slot is cleared, and the order status slot shows 验货状态 instead.
            tvAuditStat.text = ""
            tvOrderStat.text = item["验货状态"]
        }
    }
}
