package app.order2

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.data.DataCallback
import app.billing.ObservableProperty
import app.order.OrderData
import app.util.BillUtils
import app.util.DialogUtil
import app.util.Misc
import app.util.OrderSubmitTask
import app.util.ParcelableList
import app.util.PermissionLoader
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.AccountChoose
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseOrderAdd
import com.fensatra.t1fx.activity.Customer_Manage
import com.fensatra.t1fx.activity.DeliveryAddChoose
import com.fensatra.t1fx.activity.EDchoiceActivility
import com.fensatra.t1fx.activity.MemberShipCheck
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import kotlin.properties.ReadWriteProperty

open class OrderAddFragment : DecimalFragment(), View.OnClickListener, View.OnFocusChangeListener {

    var orderPresenter: OrderData
        private set

    private var initialized = false

    private var dataBundle: Bundle

    protected fun loadOrderArguments() {
        // The order id is read with an untyped get and passed through Misc.toIntOrZero, so the
        // argument does not have to be stored as an Int.
        setOrderStatus(Misc.toIntOrZero(dataBundle.get("orderid")))
        // When "ordertypeid" is absent, getInt returns the current orderType, so a missing
        // argument keeps the existing type.
        orderType = dataBundle.getInt("ordertypeid", orderType)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.reset -> resetForm()
            R.id.del -> if (clearMembership()) {
                val baseOrderAdd = activity as BaseOrderAdd
                // This runs only when clearMembership reports true. Removing the member then asks
                // the activity to reprice; clicking with no member does nothing.
                baseOrderAdd.confirmRepriceIfNeeded(-1, false)
                return
            }
            R.id.print -> {
                // The member-card scoring task runs only for order types 1 and 0 that have a card
                // number. Every other print goes straight to the activity.
                if (orderType in intArrayOf(1, 0)
                    && orderPresenter.memcardno2.isNotEmpty()
                ) {
                    // All three callbacks end in onExtraButtonClick, so printing continues whether
                    // the task fails, reports a points total or shows a message.
                    val orderSubmitter = object : OrderSubmitTask(context) {

                        override fun showError(info: String) {
                            DialogUtil.showToast(this@OrderAddFragment.context, info)
                            (this@OrderAddFragment.activity as BaseOrderAdd).onExtraButtonClick()
                        }

                        override fun onTotalUpdated(totalScore: Double) {
                            // The points total goes into orderPresenter.bundle under "本单积分" before
                            // printing continues, so the print step can read it.
                            orderPresenter.bundle.putString(
                                "本单积分",
                                totalScore.toString()
                            )
                            (this@OrderAddFragment.activity as BaseOrderAdd).onExtraButtonClick()
                        }

                        override fun showMessage(info: String) {
                            (this@OrderAddFragment.activity as BaseOrderAdd).onExtraButtonClick()
                        }
                    }
                    orderSubmitter.setMemberCard(
                        hashMapOf<String, Any?>(
                            "memcardno" to orderPresenter.memcardno2,
                            "preferential" to orderPresenter.preferential2,
                            "pointmoney" to orderPresenter.pointmoney2,
                            "orderdate" to orderPresenter.orderdate2,
                            "ordertypeid" to orderType
                        )
                    )
                    orderSubmitter.setGoodsList(orderPresenter.goodsList)
                    // The card map and goods list have to be set before run.
                    orderSubmitter.run()
                } else {
                    (activity as BaseOrderAdd).onExtraButtonClick()
                }
            }
            // A new document number is generated only when the field is empty. Clicking a number
            // that is already filled in leaves it as it is.
            R.id.docno -> if (TextUtils.isEmpty(
                    (findCachedView(R.id.docno) as EditText).text.toString()
                )
            ) {
                setDocNoValue()
            }
            R.id.docdate -> pickDate(findCachedView(R.id.docdate) as TextView)
            R.id.pay_account -> {
                val accountChooser = Intent(
                    activity,
                    AccountChoose::class.java
                )
                accountChooser.putExtra("ordertypeid", orderType)
                accountChooser.putExtra("departid", orderCount)
                // Types 5, 0 and 3 use payorin 1. They allow several accounts only when both
                // points and card pay are enabled. Every other type uses payorin 0, and types 100
                // to 102 never allow several accounts.
                if (orderType in intArrayOf(5, 0, 3)) {
                    accountChooser.putExtra(
                        "multiAccount",
                        isPointsEnabled && isCardPayEnabled
                    )
                    accountChooser.putExtra("payorin", 1)
                } else {
                    accountChooser.putExtra("payorin", 0)
                    accountChooser.putExtra(
                        "multiAccount",
                        if (orderType in intArrayOf(101, 100, 102)) false
                        else isPointsEnabled
                    )
                }
                // only accounts that already carry a positive payment amount
                val availableAccounts = ArrayList<Any>(
                    OrderData(dataBundle).getAccountList2()
                        .filter { account ->
                            Misc.parse(
                                account["支付金额"]
                            ).compareTo(0) > 0
                        })
                // The filtered list is wrapped in ParcelableList so it can travel as a single
                // Parcelable extra. It is built from a new OrderData over dataBundle.
                accountChooser.putExtra(
                    "accounts",
                    ParcelableList(availableAccounts) as Parcelable
                )
                startActivityForResult(accountChooser, 0)
            }
            R.id.staffnaeme -> {
                val staffPicker = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                staffPicker.putExtra("callno", 63)
                staffPicker.putExtra("title", "职员选择列表")
                staffPicker.putExtra("includestop", 0)
                startActivityForResult(staffPicker, 0)
            }
            R.id.arrival -> pickDate(findCachedView(R.id.arrival) as TextView)
            R.id.membershiptext -> {
                val membershipPicker = Intent(
                    activity,
                    MemberShipCheck::class.java
                )
                membershipPicker.putExtra("ordertypeid", orderType)
                membershipPicker.putExtra("orderdate", dataBundle.getString("orderdate"))
                startActivityForResult(membershipPicker, 0)
            }
            R.id.auditname -> {
                val auditPicker = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                auditPicker.putExtra("callno", 98)
                auditPicker.putExtra("ordertypeid", orderType)
                auditPicker.putExtra("title", "审核人选择")
                startActivityForResult(auditPicker, 0)
            }
            R.id.auditdel -> {
                // Clearing the auditor resets the settlement status to 0. loadMultiAudit sets -1
                // instead and disables this control.
                setSettlementStatus(0)
                setAuditorName("")
            }
            R.id.deliverymanclk -> {
                val deliveryPicker = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                // This uses the same callno 63 as the staff picker. Request code 1, instead of 0,
                // is what tells a delivery-person result apart from a staff result.
                deliveryPicker.putExtra("callno", 63)
                deliveryPicker.putExtra("title", "送货人选择列表")
                deliveryPicker.putExtra("includestop", 0)
                startActivityForResult(deliveryPicker, 1)
            }
            // Delivery addresses are listed per counterparty, so a partner id of 0 or less stops
            // here with a toast.
            R.id.deliveryaddclk -> if (partnerId <= 0) {
                DialogUtil.showToast(context, "请先选择往来单位")
                return
            } else {
                val deliveryAddressChooser = Intent(
                    activity,
                    DeliveryAddChoose::class.java
                )
                deliveryAddressChooser.putExtra("title", "送货人地址列表")
                deliveryAddressChooser.putExtra("partnerid", partnerId)
                // The card id comes from extraFields["卡ID"] and is converted with
                // Misc.toIntOrZero.
                deliveryAddressChooser.putExtra(
                    "vipNo",
                    Misc.toIntOrZero(
                        extraFields["卡ID"]
                    )
                )
                startActivityForResult(deliveryAddressChooser, 1)
                return
            }
            // The checkbox state is stored as 1 for checked and 0 for unchecked.
            R.id.pricetricking -> setPriceTracking(
                if (!(findCachedView(R.id.pricetricking) as CheckBox).isChecked) 0 else 1
            )
            R.id.partnername -> {
                val partnerSelector = Intent(
                    activity,
                    Customer_Manage::class.java
                )
                partnerSelector.putExtra("Custchoice", true)
                partnerSelector.putExtra("title", "往来单位列表")
                // The custtype mapping here must stay the same as the one for the settlement-unit
                // picker: 4 for types 5, 0 and 3, 0 for payment types, 3 otherwise.
                if (orderType in intArrayOf(5, 0, 3)) {
                    partnerSelector.putExtra("custtype", 4)
                } else if (BillUtils.isPaymentType(orderType)) {
                    partnerSelector.putExtra("custtype", 0)
                } else {
                    partnerSelector.putExtra("custtype", 3)
                }
                partnerSelector.putExtra("includestop", 0)
                startActivityForResult(partnerSelector, 0)
                return
            }
            R.id.comestocktext -> {
                val warehouseSelector = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                warehouseSelector.putExtra("callno", 62)
                warehouseSelector.putExtra("title", "仓库选择列表")
                // Only order type 1002 offers stopped warehouses. Only type 7 sends inorout 2.
                warehouseSelector.putExtra(
                    "includestop",
                    if (orderType == 1002) 1 else 0
                )
                warehouseSelector.putExtra(
                    "inorout",
                    if (orderType == 7) 2 else 1
                )
                startActivityForResult(warehouseSelector, 0)
                return
            }
            R.id.outstocktext -> {
                val warehouseSelector = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                warehouseSelector.putExtra("callno", 62)
                warehouseSelector.putExtra("title", "仓库选择列表")
                warehouseSelector.putExtra(
                    "includestop",
                    if (orderType == 1002) 1 else 0
                )
                // This uses the same callno as the incoming warehouse but request code 1, and it
                // sends no "inorout".
                startActivityForResult(warehouseSelector, 1)
                return
            }
            R.id.docsettle -> {
                val settlementSelector = Intent(
                    activity,
                    Customer_Manage::class.java
                )
                settlementSelector.putExtra("Custchoice", true)
                settlementSelector.putExtra("title", "结算单位列表")
                if (orderType in intArrayOf(5, 0, 3)) {
                    settlementSelector.putExtra("custtype", 4)
                } else if (BillUtils.isPaymentType(orderType)) {
                    settlementSelector.putExtra("custtype", 0)
                } else {
                    settlementSelector.putExtra("custtype", 3)
                }
                settlementSelector.putExtra("includestop", 0)
                startActivityForResult(settlementSelector, 1)
            }
            R.id.departname -> {
                val departPicker = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                departPicker.putExtra("callno", 64)
                departPicker.putExtra("title", "部门选择列表")
                departPicker.putExtra("includestop", 0)
                startActivityForResult(departPicker, 0)
            }
            R.id.arrow_more -> {
                val basicForm = findCachedView(R.id.basiclayout) as LinearLayout
                // Each click toggles the extra header fields and flips the arrow icon to match.
                if (basicForm.visibility == View.GONE) {
                    (findCachedView(R.id.basiclayout) as LinearLayout).visibility = View.VISIBLE
                    (findCachedView(R.id.arrow_more) as ImageView).setImageResource(R.drawable.arrow_carrot_up)
                } else {
                    (findCachedView(R.id.basiclayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(R.id.arrow_more) as ImageView).setImageResource(R.drawable.arrow_carrot_down)
                }
            }
        }
    }

    private var rootView: View? = null

    private var orderType = 0

    private var auditRequired = false

    private var cycleStartDay = 0

    private var additionalType = 0

    private var cardQueryInFlight = false

    private var viewCache: HashMap<Int, View?>? = null

    private var checkedFlags: MutableMap<String, Boolean>

    private val docNo: ReadWriteProperty<Any?, Any?>

    private val bundleState: ObservableProperty

    private val textState: ObservableProperty

    private val cashBundle: ObservableProperty

    private val counterpartyIdState: ObservableProperty

    private val departDelegate: ObservableProperty

    private val amountText: ReadWriteProperty<Any?, Any?>

    private val arriveDateDelegate: ReadWriteProperty<Any?, Any?>

    private val notesDelegate: ReadWriteProperty<Any?, Any?>

    private val additionalDelegate: ReadWriteProperty<Any?, Any?>

    private val cardFields: ReadWriteProperty<Any?, Any?>

    private val dataSource: Lazy<Any?>

    private val cardPayProperty: ObservableProperty

    private val additionalProperty: ObservableProperty

    private val accountLayout: ReadWriteProperty<Any?, Any?>

    private val accountHolder: ObservableProperty

    fun setAdditionalType(value: Int) {
        additionalType = value
    }

    protected fun setAdditionalInfo(details: String) {
        additionalDelegate.setValue(this, PROPERTIES[24], details)
    }

    // Looks up a view of the fragment's layout once and caches it by id
    override fun findCachedView(id: Int): View? {
        // The cache is created on first use.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cached = viewCache!![id]
        // A null entry counts as a miss, so an id that is not found is looked up again on every
        // call. When the fragment has no view yet, null is returned and nothing is cached.
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById(id)
            viewCache!![id] = cached
        }
        return cached
    }

    fun setOrderDate(orderdate: String) {
        cashBundle.setValue(this, PROPERTIES[7], orderdate)
    }

    protected fun setDocNo(docno: String) {
        docNo.setValue(this, PROPERTIES[2], docno)
    }

    protected fun isLoaded(): Boolean = initialized

    fun getPayAmount(): String? {
        return cardFields.getValue(this, PROPERTIES[25]) as String?
    }

    fun queryCardInfo(cardCode: String) {
        val listDataCallback = object : DataCallback {

            override fun onListLoaded(
                list: List<Map<String, String>>,
                keyword: Array<String>,
                errorMessage: Boolean
            ) {
                // Results are ignored once the fragment has no activity, and also when the error
                // flag is set.
                if (this@OrderAddFragment.activity != null && !errorMessage) {
                    applyCardInfo(list[0])
                    // The saved points values are applied after applyCardInfo, so they override
                    // whatever it filled in. The current text is used when nothing was saved.
                    setPointsMoneyText(
                        getSavedState().getString("积分抵现", getPointsMoneyText())
                    )
                    setPointsValueText(
                        getSavedState().getString("兑换积分", getPointsValueText())
                    )
                    // The stored-value payment is formatted with a fixed 8, not
                    // BillUtils.moneyScale.
                    val amount = Misc.formatString(
                        Misc.parse(getSavedState().getString("储值卡支付")),
                        8
                    )
                    setInvoiceNumber(amount)
                    getSavedState().putBoolean("flagDlvM", true)
                    getSavedState().putBoolean("flagDlvA", true)
                }
            }

            override fun handleError(failedMessage: String, errorType: Exception?) {
                errorType?.printStackTrace()
            }
        }
        // Parameters are positional, and loadList depends on this exact order.
        val parameters = ArrayList<Any>()
        parameters.add(300)
        parameters.add(cardCode)
        parameters.add("")
        parameters.add("")
        parameters.add(BaseApplication.platformId())
        parameters.add(BaseApplication.getPlatformId())
        parameters.add(orderType)
        getCardQueryTask().loadList(listDataCallback, parameters, false)
    }

    fun loadMultiAudit() {
        val loader = PermissionLoader(activity, "multi_audit")
        loader.setOrderType(orderType)
        loader.setOnLoadedListener(object : PermissionLoader.OnLoadedListener {
            override fun onLoaded(map: Map<String, Boolean>) {
                // The permission key is "多级审核" followed by the bill type. A missing key counts as
                // false.
                val multiAudit = map["多级审核" + getBillType()]
                if (multiAudit ?: false) {
                    // Status -1 together with the disabled auditor field stops the user from
                    // picking or clearing a single auditor.
                    setSettlementStatus(-1)
                    setAuditorName("多级审核")
                    getSavedState().putBoolean("multaudit", true)
                    (findCachedView(R.id.auditname) as TextView).isFocusable = false
                    (findCachedView(R.id.auditdel) as ImageView).visibility = View.GONE
                    (findCachedView(R.id.auditname) as TextView).isEnabled = false
                }
            }
        })
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            when (v.id) {
                // This runs only when focus is lost and the text differs from the current number.
                R.id.docno -> if (getTitleText() != (findCachedView(R.id.docno) as EditText).text.toString()) {
                    val textValue = (findCachedView(R.id.docno) as EditText).text.toString()
                    // A number containing a double quote is rejected, and the field is restored to
                    // the previous number.
                    if (!textValue.contains("\"")) {
                        setDocNo(textValue)
                        // Clearing "reGetNo" keeps a typed-in number from being replaced by a
                        // generated one.
                        dataBundle.putBoolean("reGetNo", false)
                    } else {
                        DialogUtil.showToast(context, "单据编号不得包含双引号")
                        (findCachedView(R.id.docno) as EditText).setText(getTitleText())
                    }
                }
                R.id.pay_money -> {
                    val updatedAmount = Misc.parse(
                        (findCachedView(R.id.pay_money) as EditText).text.toString()
                    )
                    // The values are compared as doubles, so "10" and "10.00" count as unchanged
                    // and trigger no reset.
                    if (updatedAmount.toDouble() != Misc.parse(
                            getPayAmount()
                        ).toDouble()
                    ) {
                        var currentTotal = Misc.parse(
                            (findCachedView(R.id.pay_money) as EditText).text.toString()
                        )
                        // A value with too many decimals only triggers a warning and is still
                        // formatted to moneyScale. A value of 10000000000 or more is replaced by
                        // zero.
                        if (currentTotal.scale() > BillUtils.moneyScale) {
                            DialogUtil.showToast(activity, "超过金额位数限制")
                        } else if (currentTotal.toDouble() >= 10000000000.0) {
                            DialogUtil.showToast(activity, "超过金额上限")
                            currentTotal = BigDecimal.ZERO
                        }
                        val moneyNeedPay = Misc.formatString(currentTotal, BillUtils.moneyScale)
                        // A split across several accounts cannot follow a new total, so it is
                        // dropped. The cash-account default is reloaded only if that option is
                        // set. A single account takes the new amount. With no accounts, only the
                        // total is updated.
                        if (orderPresenter.getAccountList2().size > 1) {
                            orderPresenter.getAccountList2().clear()
                            setAccountName("")
                            if (checkedFlags["录入单据时默认单据收付款账户为现金账户"] == true) {
                                loadAccounts()
                            }
                        } else if (orderPresenter.getAccountList2().isNotEmpty()) {
                            orderPresenter.getAccountList2().get(0)["支付金额"] = moneyNeedPay
                        }
                        setPaymentAmount(moneyNeedPay)
                    }
                }
                R.id.note -> setSummary((findCachedView(R.id.note) as EditText).text.toString())
                // The value is written only when the text has changed, so leaving the field
                // unchanged does not resave it.
                R.id.pointsvalue -> if (getPointsValueText() != (findCachedView(R.id.pointsvalue) as EditText).text.toString()) {
                    setPointsValueText((findCachedView(R.id.pointsvalue) as EditText).text.toString())
                }
                R.id.pointsmoney -> if (getPointsMoneyText() != (findCachedView(R.id.pointsmoney) as EditText).text.toString()) {
                    setPointsMoneyText((findCachedView(R.id.pointsmoney) as EditText).text.toString())
                }
                R.id.cardvalue -> setInvoiceNumber((findCachedView(R.id.cardvalue) as EditText).text.toString())
                R.id.deliveryman -> setContactPerson((findCachedView(R.id.deliveryman) as EditText).text.toString())
                R.id.deliveryadds -> setDeliveryAddress((findCachedView(R.id.deliveryadds) as EditText).text.toString())
                R.id.doc_additional -> setAdditionalInfo(
                    (findCachedView(R.id.doc_additional) as EditText).text.toString()
                )
            }
        }
    }
}
