package app.order2

import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.data.OrderSession
import app.data.ValueProperty
import app.order.OrderData
import com.fensatra.t1fx.AppIds.Ids
import com.fensatra.t1fx.activity.BaseApplication
import kotlin.properties.ReadWriteProperty

// Sets up the visible fields for each order type, binds the saved bill values into the
// form, and exposes the getters that read the delegated fields.
open class OrderAddFragment : BaseOrderFragment(), View.OnClickListener, View.OnFocusChangeListener {
    private var rootView: View? = null
    /**
     * Defaults to 0, so setting up the views before a type is assigned takes the type 0 branch.
     */
    protected var orderType: Int = 0
    /**
     * Public for reading, but only this class can change it.
     */
    var auditRequired = false
        private set
    var allowEdit = false
        private set
    protected var initialized: Boolean = false
    lateinit var dataBundle: Bundle
    private var checkedFlags: MutableMap<kotlin.String, Boolean>? = null
    private lateinit var accountAdapter: OrderData
    private val remarkTextSource: ReadWriteProperty<Any?, String>
    private val titleTextSource: ReadWriteProperty<Any?, String>
    private val sessionLazy: Lazy<OrderSession>
    private val savedNameSource: ValueProperty<String>
    private val savedCodeSource: ValueProperty<String>
    private val selectedIndexSource: ReadWriteProperty<Any?, Int>
    private val extraFieldsSource: ValueProperty<Map<String, String>>
    private val savedFlagSource: ValueProperty<Boolean>
    private val editFlagSource: ReadWriteProperty<Any?, Boolean>


    /**
     * Common defaults are set first, then each order type overrides them. An unlisted type keeps
     * only the defaults. Rows hidden here are never made visible again in this method.
     */
    protected open fun applyBillTypeVisibility() {
        (findCachedView(Ids.departlable) as TextView).text = "部门*"
        (findCachedView(Ids.settlelayout) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(Ids.docsettle) as TextView).setOnClickListener(this)
        (findCachedView(Ids.auditdel) as ImageView).visibility = View.GONE

        when (orderType) {
            5 -> {
                (findCachedView(Ids.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                // The previous-prepaid and previous-payable rows are hidden only when
                // BaseApplication is not ready, and are otherwise left as they are.
                if (!BaseApplication.isReady()) {
                    (findCachedView(Ids.alreadyprepaylayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(Ids.alreadypaylayout) as LinearLayout).visibility = View.GONE
                }
                (findCachedView(Ids.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadyprepayname) as TextView).text = "此前预付"
                (findCachedView(Ids.alreadypayname) as TextView).text = "此前应付"
                (findCachedView(Ids.payaccountname) as TextView).text = "预付款账户"
                (findCachedView(Ids.paymoneyname) as TextView).text = "预付款金额"
            }
            6 -> {
                (findCachedView(Ids.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.instorename) as TextView).text = "交货日期"
                (findCachedView(Ids.stockname) as TextView).text = "出库仓库*"
                (findCachedView(Ids.payaccountname) as TextView).text = "预收款账户"
                (findCachedView(Ids.paymoneyname) as TextView).text = "预收款金额"
            }
            100, 101 -> {
                (findCachedView(Ids.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.accountlayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.accountvaluelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadyprepayname) as TextView).text = if (orderType == 101) "此前预收" else "此前预付"
                (findCachedView(Ids.alreadypayname) as TextView).text = if (orderType == 101) "应收" else "应付"
            }
            103, 102 -> {
                (findCachedView(Ids.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadyprepaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadypaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.payaccountname) as TextView).text = "付款账户"
                (findCachedView(Ids.paymoneyname) as TextView).text = "付款金额"
                // Type 102 builds on the shared 102/103 setup and overwrites the account label set
                // just above with a starred one, so this block must stay after that assignment.
                if (orderType == 102) {
                    (findCachedView(Ids.orglayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(Ids.settlelayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(Ids.accountvaluelayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(Ids.payaccountname) as TextView).text = "付款账户*"
                }
                (findCachedView(Ids.basiclayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.arrow_more) as ImageView).visibility = View.GONE
            }
            0 -> {
                (findCachedView(Ids.priceTrackLayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.payaccountname) as TextView).text = "付款账户"
                (findCachedView(Ids.paymoneyname) as TextView).text = "付款金额"
                (findCachedView(Ids.alreadyprepayname) as TextView).text = "此前预付"
                (findCachedView(Ids.alreadypayname) as TextView).text = "此前应付"
                (findCachedView(Ids.instorename) as TextView).text = "付款日期"
            }
            1 -> {
                (findCachedView(Ids.priceTrackLayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.membershiplayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.membershiptext) as TextView).setOnClickListener(this)
                (findCachedView(Ids.del) as ImageView).setOnClickListener(this)
                (findCachedView(Ids.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.deliverymanlayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.deliveryaddlayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.deliveryaddclk) as LinearLayout).setOnClickListener(this)
                (findCachedView(Ids.deliveryman) as EditText).onFocusChangeListener = this
                (findCachedView(Ids.deliveryadds) as EditText).onFocusChangeListener = this
                (findCachedView(Ids.cardvalue) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(Ids.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.instorename) as TextView).text = "收款日期"
                (findCachedView(Ids.deliverylabel) as TextView).text = "送货联系人"
                (findCachedView(Ids.more) as ImageView).visibility = View.GONE
                // Called last in this branch, after the type 1 rows and listeners are set.
                setupPriceSpinner()
            }
            3 -> {
                (findCachedView(Ids.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadyprepayname) as TextView).text = "此前预付"
                (findCachedView(Ids.alreadypayname) as TextView).text = "此前应付"
            }
            4 -> {
                (findCachedView(Ids.membershiplayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(Ids.membershiptext) as TextView).setOnClickListener(this)
                (findCachedView(Ids.del) as ImageView).setOnClickListener(this)
                (findCachedView(Ids.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadypayname) as TextView).text = "此前应收"
                (findCachedView(Ids.alreadyprepayname) as TextView).text = "此前预收"
                (findCachedView(Ids.payaccountname) as TextView).text = "付款账户"
                (findCachedView(Ids.paymoneyname) as TextView).text = "付款金额"
                (findCachedView(Ids.pointsmoney) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(Ids.pointsvalue) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(Ids.cardvalue) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
            }
            7 -> {
                (findCachedView(Ids.accountlayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.accountvaluelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadypaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.alreadyprepaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.orglayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.settlelayout) as LinearLayout).visibility = View.GONE
            }
            14 -> {
                (findCachedView(Ids.pay_money) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(Ids.priceTrackLayout) as LinearLayout).visibility = View.VISIBLE
            }
            // addView throws if the child still has a parent, so each row is removed before it is
            // re-added. Index 7 is counted after the removal, and notes goes in first so additions
            // lands at 8 directly after it.
            1002 -> {
                (findCachedView(Ids.orglayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.settlelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.textView50) as TextView).text = "仓库*"
                (findCachedView(Ids.departfather) as LinearLayout).visibility = View.GONE
                (findCachedView(Ids.arrow_more) as ImageView).visibility = View.GONE
                // Move the notes and additions rows into the stock row's container at fixed positions
                ((findCachedView(Ids.notelayout) as LinearLayout).parent as ViewGroup).removeView(findCachedView(Ids.notelayout) as LinearLayout)
                ((findCachedView(Ids.outstorelayout) as LinearLayout).parent as ViewGroup).addView(findCachedView(Ids.notelayout) as LinearLayout, 7)
                ((findCachedView(Ids.additionsLayout) as LinearLayout).parent as ViewGroup).removeView(findCachedView(Ids.additionsLayout) as LinearLayout)
                ((findCachedView(Ids.outstorelayout) as LinearLayout).parent as ViewGroup).addView(findCachedView(Ids.additionsLayout) as LinearLayout, 8)
            }
            else -> Unit
        }
        // Runs after the switch, so it applies to every order type, including the ones that fall
        // through to else. Settlement data loads only when a settlement id is set and the order
        // count is zero or less.
        if (getSettlementId() > 0 && getOrderCount() <= 0) {
            loadSettlementData(getSettlementId(), !accountAdapter.getEdit2())
        }
    }

    /**
     * Each read goes back to the delegate, so the result reflects the delegate's current value,
     * not a copy taken at construction.
     */
    protected val remarkText: String
        get() = remarkTextSource.getValue(this, ::remarkText)

    val titleText: String
        get() = titleTextSource.getValue(this, ::titleText)

    /**
     * The session is created on first access and reused afterwards.
     */
    val session: OrderSession
        get() = sessionLazy.value

    protected val savedName: String
        get() = savedNameSource.getValue(this, ::savedName)

    protected val savedCode: String
        get() = savedCodeSource.getValue(this, ::savedCode)

    protected val selectedIndex: Int
        get() = selectedIndexSource.getValue(this, ::selectedIndex)

    val extraFields: Map<String, String>
        get() = extraFieldsSource.getValue(this, ::extraFields)

    protected val savedFlag: Boolean
        get() = savedFlagSource.getValue(this, ::savedFlag)

    protected val editFlag: Boolean
        get() = editFlagSource.getValue(this, ::editFlag)

    /**
     * dataBundle must be assigned first, or this throws UninitializedPropertyAccessException. A
     * missing string key becomes "" and a missing int key becomes 0, so absent fields are cleared
     * rather than left as they were.
     */
    fun loadBillBundle() {
        val bundle = dataBundle
        setOrderDate(bundle.getString("partner", ""))
        setPartnerId(bundle.getInt("partnerid", 0))
        (findCachedView(Ids.docdate) as TextView).text = bundle.getString("orderdate", "")
        setDate(bundle.getString("arrivedate", ""))
        setDocNo(bundle.getString("orderno", ""))
        setWarehouseName(bundle.getString("outstock", ""))
        setStorage2Id(bundle.getInt("outstockid", 0))
        setWarehouse1Name(bundle.getString("stock", ""))
        setStorage1Id(bundle.getInt("storeid", 0))
        setHandlerName(bundle.getString("staff", ""))
        setHandlerId(bundle.getInt("staffid", 0))
        setSettlementUnitName(bundle.getString("settle", ""))
        setSettlementUnitId(bundle.getInt("settleid", 0))
        setPrevReceivable(bundle.getString("alreadypay", ""))
        setPrevPrepaid(bundle.getString("alreadyprepay", ""))
        setSummary(bundle.getString("notes", ""))
        setAdditionalInfo(bundle.getString("additional", ""))
        setAccountName(bundle.getString("account", ""))
        setAuditorName(bundle.getString("audit", ""))
        setSettlementStatus(bundle.getInt("auditid", 0))
        setPaymentAmount(bundle.getString("paymoney", ""))
        setDepartmentId(bundle.getInt("departid", 0))
        setDepartmentName(bundle.getString("depart", ""))
        // These three fields are read only when extraFields is non-empty. Otherwise they keep
        // whatever they held before.
        if (extraFields.isNotEmpty()) {
            setContactName(dataBundle.getString("pointvalue", ""))
            setCustomerCode(dataBundle.getString("pointmoney", ""))
            setInvoiceNumber(dataBundle.getString("cardpayvalue", ""))
        }
        setContactPerson(dataBundle.getString("deliveryman", ""))
        setDeliveryAddress(dataBundle.getString("deliveryadd", ""))
        // Defaults to 1 rather than 0, unlike the other int keys, so a bundle without this key is
        // not treated as 0.
        setPriceTracking(dataBundle.getInt("pricetracked", 1))
    }

    /**
     * Does nothing here; subclasses override it.
     */
    open fun onDataReset() {
    }
}
