package app.order2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.account.AccountDetail2
import app.billing.ObservableProperty
import app.billing.parseCalendar
import app.util.CommonData
import app.util.Misc
import com.fensatra.t1fx.R
import java.util.Calendar
import java.util.Date
import kotlin.properties.Delegates

open class OrderAddFragment : BaseOrderFragment(), View.OnClickListener, View.OnFocusChangeListener {

    protected var customerCode: String? by ObservableProperty<String?>(null)

    var orderDate: Date by Delegates.notNull()

    var orderStatus: Int by Delegates.notNull()

    protected var settlementStatus: Int by Delegates.notNull()

    protected var storageId1: Int by ObservableProperty(0)

    protected var storageId2: Int by ObservableProperty(0)

    protected var auditorId: Int by ObservableProperty(0)

    var handlerId: Int by ObservableProperty(0)

    var partnerId: Int by ObservableProperty(0)

    protected var handlerName: String by ObservableProperty("")

    protected var departmentId: Int by ObservableProperty(0)

    protected var departmentName: String by ObservableProperty("")

    protected var settlementUnitId: Int by ObservableProperty(0)

    protected var settlementUnitName: String by ObservableProperty("")

    protected var storage1Name: String by ObservableProperty("")

    protected var storage2Name: String by ObservableProperty("")

    protected var accountName: String by ObservableProperty("")

    protected var auditorName: String by ObservableProperty("")

    protected var prevReceivable: String by Delegates.notNull()

    protected var prevPrepaid: String by Delegates.notNull()

    protected var priceTracking: Int by Delegates.notNull()

    var monthlyCycle = false

    protected var billDate: String by ObservableProperty("")

    protected var date: String by Delegates.notNull()

    var summary: String by Delegates.notNull()

    var paymentAmount: String by Delegates.notNull()

    protected var contactName: String? by ObservableProperty<String?>(null)

    protected var contactPerson: String by ObservableProperty("")

    protected var contactPhone: String by Delegates.notNull()

    protected var invoiceNumber: String by Delegates.notNull()

    protected var taxNumber: String by Delegates.notNull()

    var cycleStartDay = 0

    protected var projectName: String by Delegates.notNull()

    protected var projectCode: String by Delegates.notNull()

    protected var remark: String by Delegates.notNull()

    private var rootView: View? = null

    private var initialized = false

    private lateinit var dataBundle: Bundle

    private var accountData: AccountDetail2? = null

    var showDetail = false

    protected var orderType = 0

    private var additionalType = 0

    var allowEdit = false

    protected var allowPrint: Boolean by Delegates.notNull()

    private var virtualCardId: String? by ObservableProperty<String?>(null)

    private var cardFields: String by Delegates.notNull()

    private var validateResult: Map<String, Boolean>? = null

    /**
     * Rebuilds the receipt date from billDate, only for order types 0 and 1. With monthlyCycle,
     * additionalType is the settlement day of month and cycleStartDay the cycle cutoff; otherwise
     * additionalType is a day offset.
     */
    fun refreshOrderDate() {
        if (orderType !in 0..1)
            return
        val cal = parseCalendar(billDate)
        if (monthlyCycle) {
            val depart = additionalType
            val cutoff = cycleStartDay
            // Months to add after the bill is placed in its cycle. Example: cutoff 26, settlement
            // day 10 gives 1, then 2 since 10 < 25. A bill on day 28 moves 2 months ahead; a bill
            // on day 20 steps back 1 first, so it lands 1 month ahead, on day 10.
            var extraLag = if (cutoff == 1) 0 else 1
            // With cutoff 1 the bill day is never below the cutoff, so any settlement day under 31
            // lands in the next month.
            if (depart < if (cutoff == 1) 31 else cutoff - 1)
                extraLag++
            // The order date is before this month's cutoff date?
            if (cal.get(Calendar.DATE) < cutoff)
                cal.add(Calendar.MONTH, -1)
            cal.add(Calendar.MONTH, extraLag)

            // 把结账日置于下一个月
            val movingDay =
                if (cal.getActualMaximum(Calendar.DATE) < depart) cal.getActualMaximum(Calendar.DATE)
                else
                    depart
            cal.set(Calendar.DATE, movingDay)
        } else {
            cal.add(Calendar.DAY_OF_YEAR, additionalType)
        }
        date = CommonData.DATE_FORMAT.format(cal.time)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.orderaddmain, container, false)
        }

        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The cached rootView is reused on the next onCreateView. Adding a view that still has a
        // parent throws IllegalStateException, so it is detached here.
        if (rootView?.parent != null) (rootView?.parent as ViewGroup).removeView(rootView)
    }

    fun bindArguments(value: Bundle) {
        dataBundle = value
        accountData = AccountDetail2(value)
        loadOrderArguments()
        // Order state is rebound only after a non-loading loadFromBundle has set initialized.
        if (initialized) {
            if (order.cachedKey != null) {
                order.resetOrderGoods()
            }
            order.setBundle(value)
            // cachedKey must be set before queryOrderKey, and goods are reset only if an earlier
            // key existed.
            order.cachedKey = value["s_ID"]?.toString()
            order.queryOrderKey()
            loadBillBundle()
        }
    }

    open fun loadFromBundle(isLoading: Boolean) {
        // Held false while fields change; a loading pass leaves it false.
        initialized = false
        if (isLoading) {
            orderNo = dataBundle.getString("单据编号", "")
            billDate = dataBundle.getString("单据日期", "")
            summary = dataBundle.getString("摘要", "")
            contactPerson = dataBundle.getString("送货联系人", "")
            contactPhone = dataBundle.getString("送货联系人手机", "")
            address = dataBundle.getString("送货地址", "")

            priceTracking = if (Misc.isTrue(dataBundle.getString("价格跟踪本单", ""))) 1 else 0
            prevReceivable = Misc.formatString(dataBundle.getString("此前应收/付"))
            prevPrepaid = Misc.formatString(dataBundle.getString("此前预收/付"))
            settlementStatus = Misc.toIntOrZero(dataBundle.get("审核人ID"))
            paymentAmount = dataBundle.getString("收/付款金额", "")
            if (settlementStatus > 0) {
                auditorName = dataBundle.getString("审核人", "")
            }

            // Needs bindArguments first, otherwise accountData is null and this throws.
            val count = accountData!!.accountList2.size
            if (count > 1) {
                accountName = "现金银行多账户"
            } else if (count == 1) {
                accountName = accountData!!.accountList2.first()["账户名称"] ?: ""
            }
            // Types 0 and 1 use the receipt date, the same types refreshOrderDate handles; other
            // types use the arrival/pickup date.
            when (orderType) {
                in 0..1 -> date = dataBundle.getString("收款日期", "")
                else -> date = dataBundle.getString("到货/取货日期", "")
            }
        }
        additionalInfo = dataBundle.getString("附加说明", "")
        val newPartnerId = Misc.toIntOrZero(dataBundle.get("往来单位ID"))
        // The partner is kept unless the bundle holds a positive ID, while department and
        // settlement unit are always overwritten.
        if (newPartnerId > 0) {
            partnerName = dataBundle.getString("往来单位名称", "")
            partnerId = newPartnerId
        }
        departmentId = Misc.toIntOrZero(dataBundle.get("部门ID"))
        if (departmentId > 0) {
            departmentName = dataBundle.getString("部门名称", "")
        } else {
            departmentName = ""
        }
        settlementUnitName = dataBundle.getString("结算单位名称", "")
        settlementUnitId = Misc.toIntOrZero(dataBundle.get("结算单位ID"))

        // Type 1002 reads one warehouse into slot 2 and replaces the additionalInfo set above with
        // the remark.
        if (orderType == 1002) {
            val tmpid = Misc.toIntOrZero(dataBundle.get("仓库ID"))
            if (tmpid > 0) {
                storageId2 = tmpid
                storage2Name = dataBundle.getString("仓库", "")
            }

            summary = dataBundle.getString("摘要", "")
            additionalInfo = dataBundle.getString("备注", "")

        } else {
            if (!CommonData.isOrderCode(orderType)) {
                var tmpid = Misc.toIntOrZero(dataBundle.get("库存1ID"))
                if (tmpid > 0) {
                    storageId1 = tmpid
                    storage1Name = dataBundle.getString("库房1", "")
                }
                tmpid = Misc.toIntOrZero(dataBundle.get("库存2ID"))
                if (tmpid > 0) {
                    storageId2 = tmpid
                    storage2Name = dataBundle.getString("库房2", "")
                }
            } else {
                var tmpid = Misc.toIntOrZero(dataBundle.get("库存1ID"))
                if (tmpid > 0) {
                    // 这两种单据把库存1放到仓库2
                    if (orderType == 6 || orderType == 1) {
                        storageId2 = tmpid
                        storage2Name = dataBundle.getString("库房1", "")
                    } else {
                        storageId1 = tmpid
                        storage1Name = dataBundle.getString("库房1", "")
                    }


                }
                tmpid = Misc.toIntOrZero(dataBundle.get("库存2ID"))
                // Only types 14 and 7 take a second storage.
                if ((orderType == 14 || orderType == 7) && tmpid > 0) {
                    storageId2 = tmpid
                    storage2Name = dataBundle.getString("库房2", "")
                }
            }
        }
        val newHandlerId = Misc.toIntOrZero(dataBundle.get("经手人ID"))
        if (Misc.toIntOrZero(dataBundle.getString("经手人ID")) > 0) {
            handlerName = dataBundle.getString("经手人", "")
            handlerId = newHandlerId
        }
        if (Misc.toIntOrZero(dataBundle.getString("会员卡ID")) > 0) {// 存在会员卡
            dataBundle.putBoolean("flagDlvM", false)
            dataBundle.putBoolean("flagDlvA", false)
        }
        // 没有结算单位时使用往来单位
        if (partnerId > 0) loadOrderToPr(if (settlementUnitId <= 0) partnerId else settlementUnitId, !isLoading || !accountData!!.edit2, settlementUnitId <= 0)

        initialized = !isLoading
    }
}
