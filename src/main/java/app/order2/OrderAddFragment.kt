/*
 * Runs the header page of an order entry screen, where each header field is a delegated property
 * whose assignment writes the order Bundle and, for most fields, the matching view. Setters,
 * picker results and bundle loaders all go through that same write path. onViewCreated binds
 * listeners, restores or defaults the header from the bundle, applies the per-type layout and then
 * starts the permission loads. Those loads are order_type_conf and ordergoods, with ordergoods
 * going on to systemconfig and then multi_audit; their answers fill checkedFlags and drive
 * defaults such as auditor, summary and cash account. Pickers return through onActivityResult,
 * branched by result code, and server lookups go through dataCapture.load with a numeric request
 * code first. A partner or settlement pick sets monthlyCycle, cycleStartDay and additionalType
 * before refreshOrderDate derives the arrival date from the bill date.
 */
package app.order2

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.billing.BillingUtilsKt
import app.billing.OrderCacheDb
import app.data.DataCallback
import app.order.OrderData
import app.report.SortableListAdapter
import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.OrderSubmitTask
import app.util.ParcelableList
import app.util.ParcelableMap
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
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * This fragment handles its own view clicks and focus changes, so one handler each must tell the
 * source views apart.
 *
 * Order entry header form (page 0 of BaseOrderAdd): loads permission maps, fills defaults and
 * reacts to clicks and focus changes on its fields. Every header field is one property named after
 * its key in [dataBundle] (the order bundle the host submits); assigning it writes the bundle and
 * the field's view. Pages 1 and up are OrderAddFragment2.
 */
open class OrderAddFragment : BaseOrderFragment(), View.OnClickListener, View.OnFocusChangeListener{

    /**
     * Inflated only once by onCreateView and then reused, so values already written into its views
     * survive when the fragment's view is recreated.
     */
    private var rootView: View? = null

    /**
     * The order bundle. bindArguments replaces it; the host reads it as getSavedState().
     */
    var dataBundle: Bundle = Bundle()
        private set

    val savedState: Bundle
        get() = dataBundle

    /**
     * The account list and card values of [dataBundle], rebuilt whenever the bundle is replaced.
     */
    var orderPresenter: OrderData = OrderData(dataBundle)
        private set

    /**
     * Public, because the header properties (CardPayValueProperty) read it.
     */
    var orderType = 0

    /**
     * Permissions and settings loaded for this order type (PermissionLoader answers).
     */
    private val checkedFlags: MutableMap<String, Boolean> = HashMap()

    /**
     * Set by a settlement unit that uses a monthly settlement cycle; refreshOrderDate reads it.
     */
    var monthlyCycle = false

    /**
     * Day of month that starts the settlement cycle when monthlyCycle is set. refreshOrderDate
     * treats 1 as a plain calendar-month cycle; any other value pushes the due month one further.
     */
    var cycleStartDay = 0

    /**
     * Read two ways by refreshOrderDate. With monthlyCycle it is the settlement day of the month;
     * without it, it is a number of days added to the bill date. It is filled from partner or
     * settlement picks and from loadSettlementData.
     */
    private var additionalType = 0

    /**
     * loadAccounts sends its account query only while this is false.
     */
    private var cardQueryInFlight = false

    /**
     * True once the account query in loadAccounts returned the name "现金". After that, loadAccounts
     * with a hidden account row adds the cash row (account id 6) directly, without querying.
     */
    var allowEdit = false

    /**
     * Set by loadAccounts: true after a successful account query, and after a failed one only when
     * an exception came with the failure.
     */
    var showDetail = false

    /**
     * False while loadFromBundle is filling fields. It turns true at the end of onViewCreated, or
     * at the end of a non-loading loadFromBundle. Repricing after a department pick and the reload
     * in bindArguments both wait for it.
     */
    private var initialized = false

    /**
     * Built on first access from the host activity and the bundle current at that moment;
     * bindArguments later points it at a replacement bundle. The first access needs an attached
     * activity because of activity!!.
     */
    val cacheDb by lazy { OrderCacheDb(activity!!, dataBundle) }

    /**
     * Writes each assignment into dataBundle under [key] and, when the view exists, into the text
     * of the view [viewId].
     */
    private fun <T> bundleField(initialValue: T, key: String, viewId: Int = 0) = object : ObservableProperty<T>(initialValue) {
        // ObservableProperty calls this on every assignment, even one that repeats the current
        // value. So assigning a field again rewrites both its bundle entry and its view text.
        override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
            // Int and Boolean values keep their types so getInt and getBoolean read them back;
            // loadBillBundle, for example, reads "partnerid" with getInt. Anything else is stored
            // with putString, and a null value stores a null string.
            when (newValue) {
                is Int -> dataBundle.putInt(key, newValue)
                is Boolean -> dataBundle.putBoolean(key, newValue)
                else -> dataBundle.putString(key, newValue?.toString())
            }
            // findCachedView gives null before the view exists, so assignments made earlier reach
            // only the bundle. A viewId of 0 marks a field that has no view. A null value shows as
            // empty text.
            if (viewId != 0) (findCachedView(viewId) as TextView?)?.text = newValue?.toString() ?: ""
        }
    }

    /**
     * The bill date as a Date object, kept through OrderDateObserver with this fragment passed in;
     * pickDate assigns it through setSettleDate when the bill date is picked.
     */
    private var orderdatetime: Date? by OrderDateObserver(null, this)

    /**
     * The document id read from "orderid" by loadOrderArguments. A value of 0 or less is treated
     * as a new document by applySystemConfig, and resetForm clears the auditor only when it is
     * positive.
     */
    private var orderid: Int by OrderIdProperty(0, this)

    /**
     * Document number, written by setDocNo from requestBillNo, loadBillBundle, loadFromBundle or a
     * manual edit on focus loss. onFocusChange compares the typed text against it.
     */
    private var orderno: String by OrderNoProperty("", this)

    /**
     * The id fields pass no viewId, so they reach only the bundle; each name field below is also
     * shown in the view given with it.
     */
    private var partnerid: Int by bundleField(0, "partnerid")
    private var settleid: Int by bundleField(0, "settleid")
    private var settle: String by bundleField("", "settle", R.id.docsettle)
    private var stock: String by bundleField("", "stock", R.id.comestocktext)
    private var partner: String by bundleField("", "partner", R.id.partnername)
    private var outstock: String by bundleField("", "outstock", R.id.outstocktext)
    private var staff: String by bundleField("", "staff", R.id.staffnaeme)
    private var depart: String by bundleField("", "depart", R.id.departname)
    private var account: String by bundleField("", "account", R.id.pay_account)
    private var audit: String by bundleField("", "audit", R.id.auditname)
    private var storeid: Int by bundleField(0, "storeid")
    private var outstockid: Int by bundleField(0, "outstockid")
    /**
     * Spinner position chosen in setupPriceSpinner, or 0 when the chosen position is not
     * permitted.
     */
    private var pricerate: Int by bundleField(0, "pricerate")
    private var staffid: Int by bundleField(0, "staffid")
    private var departid: Int by bundleField(0, "departid")

    /**
     * Each field from here down writes its own view through its *Property class.
     */
    private var alreadypay: String by AlreadyPayProperty("", this)
    private var alreadyprepay: String by AlreadyPrepayProperty("", this)
    /**
     * 1 when price tracking is on for this order. loadOrderTypeConfig keeps it at 1 only while
     * "允许整单优惠" is true, and the pricetricking checkbox sets it on click.
     */
    private var pricetracked: Int by PriceTrackedProperty(0, this)
    /**
     * Unlike its neighbours, the bill date goes through bundleField and is shown in docdate.
     * requestBillNo and the membership picker read the bundle's "orderdate" key it writes.
     */
    private var orderdate: String by bundleField("", "orderdate", R.id.docdate)
    private var arrivedate: String by ArriveDateProperty("", this)
    private var notes: String by NotesProperty("", this)
    private var additional: String by AdditionalProperty("", this)
    private var paymoney: String by PayMoneyProperty("", this)

    /**
     * Points to redeem and their cash value, both kept as text. onFocusChange copies the inputs
     * back only when their text differs, and queryCardInfo and loadBillBundle restore them from
     * the bundle.
     */
    private var pointvalue: String by bundleField("", "pointvalue", R.id.pointsvalue)
    private var pointmoney : String by bundleField("", "pointmoney", R.id.pointsmoney)
    /**
     * Stored-value card payment. It is cleared together with the points fields whenever the card
     * is removed or replaced.
     */
    private var cardpayvalue : String by CardPayValueProperty("", this)
    /**
     * Auditor id: a staff id, 0 for none, or -1 when applySystemConfig or loadMultiAudit selects
     * multi-level audit. The auditor name is set alongside it in every shown path.
     */
    private var auditid : Int by AuditIdProperty(0, this)
    /**
     * The member card row taken from request 300 in queryCardInfo or from the membership picker
     * (result 300); clearMembership assigns an empty map.
     */
    private var vipCard: Map<String, String> by object : ObservableProperty<Map<String, String>>(HashMap()) {
        override fun afterChange(property: KProperty<*>, oldValue: Map<String, String>, newValue: Map<String, String>) {
            // The card number is kept under "memcardno" (read back by OrderData) and shown in the
            // membership field; an empty map clears both (clearMembership removes the rest).
            dataBundle.putString("memcardno", newValue["卡号"] ?: "")
            (findCachedView(R.id.membershiptext) as TextView?)?.text = newValue["卡号"] ?: ""
            if (newValue.isEmpty()) return
            dataBundle.putString("membership", newValue["卡号"])
            dataBundle.putString("会员卡", newValue["卡号"])
            dataBundle.putString("持卡人", newValue["持卡人"])
            dataBundle.putString("会员卡名称", newValue["会员卡名称"])
            dataBundle.putString("余额", newValue["储值余额"])
            // Points fields only for a card that collects points; the stored-value payment only
            // for a card with a stored balance.
            val points = if (CommonUtil.isTrue(newValue["积分类型"])) View.VISIBLE else View.GONE
            findCachedView(R.id.pointlayout)?.visibility = points
            findCachedView(R.id.pointvaluelayout)?.visibility = points
            // Example: a card with "积分类型" true but no "储值余额" key shows both points rows and hides
            // the card payment row.
            findCachedView(R.id.paycardlayout)?.visibility =
                if (newValue.containsKey("储值余额")) View.VISIBLE else View.GONE
        }
    }
    /**
     * Set from the "查看金额权限" answer of the ordergoods permissions and read back as isPointsEnabled.
     * It feeds the account picker's multiAccount choice and the pay_money lock.
     */
    private var isshowprice: Boolean by PayMoneyDisplayProperty(false, this)
    /**
     * Unlike its neighbours this is a plain field, so it never reaches the bundle. It is set from
     * "查看成本权限" and read back as isCardPayEnabled.
     */
    private var isshowcost: Boolean = false
    /**
     * Contact numbers filled from partner, staff and default picks; they have no public getters
     * here.
     */
    private var handlerTel: String by HandlerPhoneProperty("", this)
    private var handlerMobile: String by HandlerMobileProperty("", this)
    private var partnerTel: String by PhoneProperty("", this)
    private var partnerMobile: String by OutboundUnitMobileProperty("", this)

    /**
     * The property name differs from its bundle key "deliveryman"; loadBillBundle reads that key
     * back.
     */
    private var deliverymen: String by bundleField("", "deliveryman", R.id.deliveryman)
    private var deliveryadd : String by bundleField("", "deliveryadd", R.id.deliveryadds)
    private var deliveryMobile : String by DeliveryMobileProperty("", this)

    /**
     * Read-only views used by the host and inside this class. Several return a field of another
     * name: orderStatus is the order id, settlementStatus the auditor id, titleText the document
     * number.
     */
    val orderDate: Date? get() = orderdatetime
    val orderStatus: Int get() = orderid
    val titleText: String get() = orderno
    val partnerId: Int get() = partnerid
    val settlementUnitId: Int get() = settleid
    val storage1Id: Int get() = storeid
    val storage2Id: Int get() = outstockid
    val handlerId: Int get() = staffid
    val departmentId: Int get() = departid
    val accountName: String get() = account
    val billDate: String get() = orderdate
    val summary: String get() = notes
    val payAmount: String get() = paymoney
    val settlementStatus: Int get() = auditid
    val extraFields: Map<String, String> get() = vipCard
    val isPointsEnabled: Boolean get() = isshowprice
    val isCardPayEnabled: Boolean get() = isshowcost

    /**
     * Returns the live map rather than a copy, so the putAll calls in the permission callbacks
     * change what every later flag lookup sees.
     */
    fun getCheckedMap(): MutableMap<String, Boolean> = checkedFlags

    /**
     * The String setters turn null into "", so the bundle entry and view text they write are never
     * null.
     */
    fun setSettleDate(value: Date?) { orderdatetime = value }
    fun setOrderStatus(value: Int) { orderid = value }
    fun setPartnerId(value: Int) { partnerid = value }
    fun setSettlementUnitId(value: Int) { settleid = value }
    fun setSettlementUnitName(value: String?) { settle = value ?: "" }
    fun setWarehouse1Name(value: String?) { stock = value ?: "" }
    fun setPartnerName(value: String?) { partner = value ?: "" }
    fun setWarehouseName(value: String?) { outstock = value ?: "" }
    fun setHandlerName(value: String?) { staff = value ?: "" }
    fun setDepartmentName(value: String?) { depart = value ?: "" }
    fun setAccountName(value: String?) { account = value ?: "" }
    fun setAuditorName(value: String?) { audit = value ?: "" }
    fun setStorage1Id(value: Int) { storeid = value }
    fun setStorage2Id(value: Int) { outstockid = value }
    fun setPriceRate(value: Int) { pricerate = value }
    fun setHandlerId(value: Int) { staffid = value }
    fun setDepartmentId(value: Int) { departid = value }
    fun setPrevReceivable(value: String?) { alreadypay = value ?: "" }
    fun setPrevPrepaid(value: String?) { alreadyprepay = value ?: "" }
    fun setPriceTracking(value: Int) { pricetracked = value }
    fun setBillDate(value: String?) { orderdate = value ?: "" }
    fun setDate(value: String?) { arrivedate = value ?: "" }
    fun setSummary(value: String?) { notes = value ?: "" }
    fun setPaymentAmount(value: String?) { paymoney = value ?: "" }
    fun getPointsValueText(): String = pointvalue
    fun setPointsValueText(value: String?) { pointvalue = value ?: "" }
    fun getPointsMoneyText(): String = pointmoney
    fun setPointsMoneyText(value: String?) { pointmoney = value ?: "" }
    fun setCardPayValue(value: String?) { cardpayvalue = value ?: "" }
    fun setSettlementStatus(value: Int) { auditid = value }
    fun setItemMap(value: Map<String, String>) { vipCard = value }
    fun setPointsEnabled(value: Boolean) { isshowprice = value }
    fun setCardPayEnabled(value: Boolean) { isshowcost = value }
    fun setStaffTel(value: String?) { handlerTel = value ?: "" }
    fun setStaffPhone(value: String?) { handlerMobile = value ?: "" }
    fun setUnitTel(value: String?) { partnerTel = value ?: "" }
    fun setUnitMobile(value: String?) { partnerMobile = value ?: "" }
    fun setContactPerson(value: String?) { deliverymen = value ?: "" }
    fun setDeliveryAddress(value: String?) { deliveryadd = value ?: "" }
    fun setContactPhone(value: String?) { deliveryMobile = value ?: "" }

    /**
     * Only type 1 calls this, from applyBillTypeVisibility. It shows the price row, fills the
     * pricerates spinner from the customer_price string array and checks each selection against
     * checkedFlags. Until the permissions have loaded, any position other than 0 is refused.
     */
    private fun setupPriceSpinner() {
        requireView().findViewById<LinearLayout>(R.id.pricelayout)!!.visibility = View.VISIBLE
        val adapter = object : SortableListAdapter<String>(activity) {
            override fun getLayoutId(): Int {
                return R.layout.spinneritem
            }
            public override fun bindViewHolder(holder: ViewHolder, pos: Int) {
                val tv: View = holder.findView(R.id.textView)
                (tv as TextView).setText(getItem(pos))
            }
        }
        // The spinner positions are the array indexes, and the permission keys below are built
        // from them.
        val items = resources.getStringArray(R.array.customer_price).toList()
        adapter.addItems(items)
        requireView().findViewById<Spinner>(R.id.pricerates)!!.adapter = adapter
        requireView().findViewById<Spinner>(R.id.pricerates)!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Example: position 3 needs checkedFlags["商品预设售价3"] to be true, and position 12 needs
            // "商品" followed by the spinner text at 12. A missing flag counts as refused.
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, arg3: Long) {
                // Position 0 is always allowed; 1..10 are preset prices, 11..15 named goods prices
                val allowed = if (pos == 0) {
                    true
                } else if (pos in 1..10) {
                    getCheckedMap()["商品预设售价$pos"] ?: false
                } else if (pos in 11..15) {
                    val pn = adapter.getItem(pos)
                    getCheckedMap().get("商品${pn}") ?: false
                } else {
                    false
                }
                var pos = pos
                // A refused choice shows a toast and snaps back to position 0. If setSelection
                // fires this listener again, position 0 is always allowed, so it does not repeat.
                if (!allowed) {
                    DialogUtil.showToast(context, "你没有权限选择此价格")
                    pos = 0
                    requireView().findViewById<Spinner>(R.id.pricerates)!!.setSelection(0, true)
                }
                // pricerate ends as the allowed position, or 0 after a refusal.
                setPriceRate(pos)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * Loads the systemconfig permissions for orderType and, when they arrive, merges them into
     * checkedFlags. It then applies defaults for a new order (orderStatus of 0 or less): auditor,
     * cash account, summary, member card and, when BaseApplication is not ready, the multi-audit
     * check. It is only started from the ordergoods callback, so those flags are already merged
     * when it runs; a null answer changes nothing.
     */
    private fun applySystemConfig() {
        val r1 = PermissionLoader(activity, "systemconfig")
        r1.setOrderType(orderType)
        r1.setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(res: Map<String, Boolean>?) {
                if (res != null) {
                    getCheckedMap().putAll(res)
                    // Stored as "mustauditid". When it is true, a new order's auditor name is
                    // blanked further down, after any default auditor was set here, while the
                    // auditor id set here stays.
                    val auditTrue = CommonUtil.isTrue(res.get("必须审核后才能过账"))
                    dataBundle.putBoolean("mustauditid", auditTrue)
                    // The creator becomes the auditor only on a new order, and only when
                    // BaseApplication.isReady() is true or the "审核" flag is true. When this config
                    // flag is false and isReady() is true, the order is marked for multi-level
                    // audit with -1 instead.
                    if (CommonUtil.isTrue(res.get("录入单据时系统默认审核人是制单人"))) {
                        if (orderStatus <= 0 && (BaseApplication.isReady()
                                || getCheckedMap().get("审核") ?: false)) {
                            setSettlementStatus(BaseApplication.getPlatformId())
                            setAuditorName(BaseApplication.getEmpName())
                        }
                    } else if (BaseApplication.isReady()) {
                        setSettlementStatus(-1)
                        setAuditorName("多级审核")
                    }
                    // Cash accounts are reloaded only for a form with no accounts yet, no positive
                    // orderStatus and the flag explicitly true; null counts as false.
                    if (orderPresenter.getAccountList2().isEmpty()
                        && orderStatus <= 0
                        && res.get("录入单据时默认单据收付款账户为现金账户") == true
                    ) {
                        loadAccounts()
                    }
                    if (auditTrue && orderStatus <= 0) {
                        setAuditorName("")
                    }
                    if (CommonUtil.isTrue(res.get("操作员可以选择审核人"))) {
                        // Only here does the auditor name get a click listener, so without this
                        // flag tapping it opens no picker.
                        requireView().findViewById<TextView>(R.id.auditname)!!.setOnClickListener(this@OrderAddFragment)
                    }
                    // With automatic summaries on, the note field is disabled and a non-edit order
                    // gets a fixed summary. A missing flag leaves the field editable.
                    val et = requireView().findViewById<EditText>(R.id.note)!!
                    val autoSummary = getCheckedMap().get("录入单据时单据自动生成摘要")
                    et.isEnabled = !(autoSummary ?: false)
                    if (!requireView().findViewById<EditText>(R.id.note)!!.isEnabled
                        && !orderPresenter.getEdit2()
                    ) {
                        setSummary("APP提交单据")
                    }
                    // A positive "会员卡ID" triggers card handling. An edited order re-queries the
                    // card. A copy of type 1 or 4 whose config allows copying card data also
                    // re-queries. Any other order drops the copied card, balance and delivery keys
                    // from the bundle.
                    if (CommonUtil.toIntOrZero(dataBundle.getString("会员卡ID")) > 0) {
                        if (dataBundle.getBoolean("edit", false)) {
                            this@OrderAddFragment.queryCardInfo(dataBundle.getString("会员卡", ""))
                        } else if (!((orderType == 4 || orderType == 1)
                                    && dataBundle.getParcelable<Parcelable>("orders") != null && CommonUtil.isTrue(res.get("单据复制时同时复制会员卡信息")))
                        ) {

                            arrayOf("会员卡", "持卡人", "送货联系人", "会员名称", "余额", "可用积分", "本单积分", "储值卡支付", "累计应收", "会员卡名称",
                                "储值余额", "送货地址").forEach { dataBundle.remove(it) }
                        } else {
                            this@OrderAddFragment.queryCardInfo(dataBundle.getString("会员卡", ""))
                        }
                    }
                    // Runs last, so a multi-audit answer overrides the auditor set above.
                    if (!BaseApplication.isReady()) {
                        loadMultiAudit()
                    }
                }

            }
        })
    }

    /**
     * Reset button: sets every flag* key back to true so automatic fills may overwrite linked
     * fields again, blanks all header fields, dates the bill today and asks for a new number. It
     * also resets the other pages: for type 1002 the host applies ListIdNegateLambda to page 1 and
     * shows a toast; otherwise the page selection is reset and repricing is offered.
     */
    private fun resetForm() {
        val sdf = BillUtils.dateFormat
        // These flags are read elsewhere with a default of true; manual picks set them false to
        // protect a chosen value from automatic fills.
        dataBundle.putBoolean("flagaccount", true)
        dataBundle.putBoolean("flagstaff", true)
        dataBundle.putBoolean("flagdepart", true)
        dataBundle.putBoolean("flagsettle", true)
        dataBundle.putBoolean("flagDlvM", true)
        dataBundle.putBoolean("flagDlvA", true)
        dataBundle.putBoolean("flagpay", true)
        orderPresenter.getAccountList2().clear()
        // reGetNo follows BaseApplication.isOfflineMode(), the same value requestBillNo stores
        // when a number arrives; a manually typed number sets it false.
        dataBundle.putBoolean("reGetNo", BaseApplication.isOfflineMode())
        setPartnerId(0)
        setPartnerName("")
        setDepartmentId(0)
        setDepartmentName("")
        clearMembership()
        setStorage1Id(0)
        setWarehouse1Name("")
        setStorage2Id(0)
        setWarehouseName("")
        setHandlerId(0)
        setHandlerName("")
        setAccountName("")
        val today = sdf.format(Date())
        // The bill date is written before requestBillNo runs at the end, because that request
        // sends the bundle's "orderdate".
        setBillDate(today)
        setDate("")
        setAdditionalInfo("")
        // With automatic summaries the summary restarts as a fixed prefix; otherwise it is
        // emptied.
        setSummary(if (CommonUtil.isTrue(checkedFlags.get("录入单据时单据自动生成摘要"))) "APP提交单据:" else "")
        setDeliveryAddress("")
        setContactPerson("")
        setContactPhone("")
        setPaymentAmount("")
        // With BaseApplication ready the settlement unit is cleared. Otherwise only a saved order
        // (orderStatus positive) loses its auditor.
        if (BaseApplication.isReady()) {
            setSettlementUnitId(0)
            setSettlementUnitName("")
        } else if (orderStatus > 0) {
            setSettlementStatus(0)
            setAuditorName("")
        }
        setPrevReceivable("")
        setPrevPrepaid("")
        if (orderType == 1002) {
            (activity as BaseOrderAdd).applyToPages(1, ListIdNegateLambda).also {
                DialogUtil.showToast(context, "仓库信息变动，商品明细已被清空")
            }
        } else {
            (activity as BaseOrderAdd).resetPageSelection(-1)
            (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
        }
        this@OrderAddFragment.requestBillNo()
    }

    /**
     * Starts two permission loads and does not wait for one before starting the other.
     * order_type_conf decides whether price tracking may stay on. ordergoods sets view and edit
     * rights, may fetch a number for a copy and then starts applySystemConfig.
     */
    private fun loadOrderTypeConfig() {
        val r1 = PermissionLoader(activity, "order_type_conf")
        r1.setOrderType(orderType)
        r1.setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(res: Map<String, Boolean>) {
                getCheckedMap().putAll(res)
                // Tracking stays 1 only when it was already 1 and "允许整单优惠" is exactly true; for
                // example, 1 with the flag missing becomes 0.
                setPriceTracking(
                    if (pricetracked == 1 &&
                        res.get("允许整单优惠") == true) 1 else 0
                )
            }
        })

        PermissionLoader(activity, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(res: Map<String, Boolean>) {
                getCheckedMap().putAll(res)
                // These two answers decide the account picker's multiAccount option in onClick and
                // whether the payment amount stays focusable below; a missing answer counts as
                // false.
                setCardPayEnabled(res.get("查看成本权限") ?: false)
                setPointsEnabled(res.get("查看金额权限") ?: false)
                // A copy (bundle with "orders", not an edit) gets a fresh number when "单据编号生效规则"
                // is true or the app is offline.
                if (dataBundle.containsKey("orders") &&
                    !this@OrderAddFragment.dataBundle.getBoolean("edit", false)) {
                    val billNoRule = getCheckedMap().get("单据编号生效规则")
                    if (billNoRule == true || BaseApplication.isOfflineMode()) {
                        requestBillNo()
                    }
                }
                requireView().findViewById<EditText>(R.id.docno)!!.setEnabled(res.get("允许修改单据编号") ?: false)
                requireView().findViewById<TextView>(R.id.docdate)!!.setEnabled(res.get("允许修改单据日期") ?: false)
                // For types 5, 3 and 0 the payment amount becomes unfocusable unless both rights
                // are granted.
                if (!this@OrderAddFragment.isPointsEnabled || !this@OrderAddFragment.isCardPayEnabled) {
                    if (intArrayOf(5, 3, 0).contains(orderType)) {
                        requireView().findViewById<EditText>(R.id.pay_money)!!.setFocusable(false)
                    }
                }
                // Started from inside this callback, so the ordergoods flags are merged before
                // systemconfig is applied.
                applySystemConfig()
            }
        })
    }

    /**
     * Wires this fragment as the click listener of the fixed header controls and as the focus
     * listener of the editable fields; typed values reach the properties only when focus leaves a
     * field. The three watchers receive their view and this fragment. Controls used by some types
     * only (membership, delivery, settlement, auditor) are wired in applyBillTypeVisibility or
     * applySystemConfig.
     */
    private fun bindListeners() {
        requireView().findViewById<EditText>(R.id.docno)!!.setOnClickListener(this)
        requireView().findViewById<Button>(R.id.reset)!!.setOnClickListener(this)
        requireView().findViewById<Button>(R.id.print)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.auditdel)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.staffnaeme)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.departname)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.partnername)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.comestocktext)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.arrival)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.docdate)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.pay_account)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.outstocktext)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.arrow_more)!!.setOnClickListener(this)
        requireView().findViewById<CheckBox>(R.id.pricetricking)!!.setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.docno)!!.onFocusChangeListener = this
        requireView().findViewById<EditText>(R.id.docno)!!.textSize = 14f
        requireView().findViewById<EditText>(R.id.note)!!.onFocusChangeListener = this
        requireView().findViewById<EditText>(R.id.doc_additional)!!.onFocusChangeListener = this
        requireView().findViewById<EditText>(R.id.pay_money)!!.onFocusChangeListener = this
        requireView().findViewById<EditText>(R.id.cardvalue)!!.onFocusChangeListener = this
        requireView().findViewById<EditText>(R.id.pointsvalue)!!.onFocusChangeListener = this
        requireView().findViewById<EditText>(R.id.pointsmoney)!!.onFocusChangeListener = this
        (requireView().findViewById<EditText>(R.id.pay_money) as TextView).addTextChangedListener(PayAmountResetWatcher(requireView().findViewById<EditText>(R.id.pay_money) as TextView, this@OrderAddFragment))
        (requireView().findViewById<EditText>(R.id.deliveryman) as TextView).addTextChangedListener(DeliveryManResetWatcher(requireView().findViewById<EditText>(R.id.deliveryman) as TextView, this@OrderAddFragment))
        (requireView().findViewById<EditText>(R.id.deliveryadds) as TextView).addTextChangedListener(DeliveryAddressResetWatcher(requireView().findViewById<EditText>(R.id.deliveryadds) as TextView, this@OrderAddFragment))
    }

    /**
     * Removes the member card and returns whether there was one; onClick reprices only on true.
     * Focus always moves to the membership field and "flagadd" is always set, even when no card
     * was present.
     */
    private fun clearMembership(): Boolean {
        val emptyResult = extraFields.isEmpty()
        dataBundle.putBoolean("flagadd", true)
        requireView().findViewById<TextView>(R.id.membershiptext)!!.setFocusable(true)
        requireView().findViewById<TextView>(R.id.membershiptext)!!.setFocusableInTouchMode(true)
        requireView().findViewById<TextView>(R.id.membershiptext)!!.requestFocus()
        if (!emptyResult) {
            setPointsMoneyText("")
            setPointsValueText("")
            setCardPayValue("")
            dataBundle.putString("memcardno", "")
            // Assigning the empty map runs vipCard's observer, which blanks "memcardno" and the
            // shown number. The rows are then hidden by hand, because that observer returns before
            // its visibility code when the map is empty.
            setItemMap(LinkedHashMap<String, String>())
            dataBundle.remove("membership")
            dataBundle.remove("会员卡")
            dataBundle.remove("持卡人")
            dataBundle.remove("会员卡名称")
            dataBundle.remove("余额")
            dataBundle.putString("pointmoney", "")
            dataBundle.putString("pointvalue", "")
            dataBundle.putString("cardpayvalue", "")
            requireView().findViewById<LinearLayout>(R.id.pointlayout)!!.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.pointvaluelayout)!!.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.paycardlayout)!!.visibility = View.GONE
            // Delivery details are reloaded only for order type 1 with a positive partnerId.
            if (partnerId > 0 && orderType == 1) loadDeliveryInfo()
        }
        return !emptyResult
    }

    /**
     * Sends 107, 20, 1, the partner id and the "卡ID" value. flagDlvA and flagDlvM are false after
     * a manual address or contact pick, which keeps those fields. A failure only blanks the
     * address.
     */
    private fun loadDeliveryInfo() {
        dataCapture.load(object : DataCallback {
            override fun handleError(message: String?, throwable: Exception?) {
                setDeliveryAddress("")
            }
            override fun onListLoaded(rows: List<Map<String, String>>?, headers: Array<String>?, complete: Boolean) {
                // With the callback's third argument false, the first row fills address and
                // contact (unless flagDlvA is false) and always the phone. With it true, the same
                // fields are blanked under the same flags.
                if (!complete) {
                    if (dataBundle.getBoolean("flagDlvA", true)) {
                        val value = rows?.get(0)?.get("地址") ?: ""
                        setDeliveryAddress(value)
                        setContactPerson(rows?.get(0)?.get("联系人") ?: "")
                    }
                    setContactPhone(rows?.get(0)?.get("手机") ?: "")
                } else {
                    if (dataBundle.getBoolean("flagDlvA", true)) {
                        setDeliveryAddress("")
                        if (dataBundle.getBoolean("flagDlvM", true)) {
                            setContactPerson("")
                        }
                    }
                    setContactPhone("")
                }
            }
        }, 107, 20, 1, partnerId, CommonUtil.toIntOrZero(extraFields.get("卡ID")))
    }

    /**
     * Chooses how the header is filled when the view is created with a non-empty bundle. A bundle
     * with "orders" is an existing or copied document. Anything else is a new order, filled from a
     * customer record ("iscustomer" true) or from the defaults list, and dated today.
     */
    private fun restoreOrderState() {
        if (dataBundle.getParcelable<Parcelable>("orders") != null) {
            // a copied/edited document (Orders_Detail) carries request 57's header keys: map them and show them
            if (dataBundle.containsKey("往来单位ID")) {
                OrderData.create(dataBundle)
                // a copy is a new document: no number yet (the server gives one), dated today
                if (!dataBundle.getBoolean("edit", false)) {
                    dataBundle.putString("orderno", "")
                    dataBundle.putString("orderdate", BillUtils.dateFormat.format(Date()))
                    dataBundle.putString("arrivedate", dataBundle.getString("orderdate"))
                }
                loadBillBundle()
            }
            // Accounts are loaded for every bundle with "orders", whether or not its header keys
            // were mapped.
            loadAccounts()
        } else {
            if (dataBundle.getBoolean("iscustomer", false)) {
                fillFromBundle()
            } else {
                applyDefaultSet()
            }
            // A new order's bill date is always today, replacing any date the fill above brought.
            setBillDate(BillUtils.dateFormat.format(Date()))
        }

    }


    // Fills the header fields from the values passed in dataBundle
    private fun fillFromBundle() {
        val partnerName = dataBundle.getString("名称", "")
        setPartnerName(partnerName)
        setPartnerId(CommonUtil.toIntOrZero(dataBundle.getString("s_ID")))

        // Handler, balances, settlement unit and department are taken only when
        // BaseApplication.isReady(); otherwise only the partner is filled.
        if (BaseApplication.isReady()) {
            val handlerId = CommonUtil.toIntOrZero(dataBundle.getString("对口联系人ID"))
            setHandlerId(handlerId)

            if (handlerId > 0) {
                val handlerName = dataBundle.getString("对口联系人", "")
                setHandlerName(handlerName)
            }

            //结余控件
            val prevBlance = CommonUtil.toBigDecimal(dataBundle.getString("结算_此前应收"))
            val prevDebt = dataBundle.getString("结算_此前应付")
            // The previous balance passes "结算_此前应收" through toBigDecimal and subtractString with
            // "结算_此前应付", then formatDecimal.
            val prevSrcBalance = subtractString(prevBlance, prevDebt)
            val prevReceivable = CommonUtil.formatDecimal(prevSrcBalance)
            setPrevReceivable(prevReceivable)

            // Type 5 reads the prepaid key "结算_此前预付", every other type "结算_此前预收"; either is
            // formatted with 8 as the second argument.
            val prevSrcPrepayments = if (orderType in intArrayOf(5))
                CommonUtil.toBigDecimal(dataBundle.getString("结算_此前预付")) else
                CommonUtil.toBigDecimal(dataBundle.getString("结算_此前预收"))
            val prevPrepayments = CommonUtil.formatDecimal(prevSrcPrepayments, 8)
            setPrevPrepaid(prevPrepayments)
            //结算单位
            setSettlementUnitId(CommonUtil.toIntOrZero(dataBundle.getString("结算单位ID")))
            if (settlementUnitId > 0) {
                val settlementUnitName = dataBundle.getString("结算单位名称", "")
                setSettlementUnitName(settlementUnitName)
            }
            //部门
            setDepartmentId(CommonUtil.toIntOrZero(dataBundle.get("对口联系人部门ID")))
            if (departmentId > 0) {
                val departmentName = dataBundle.getString("对口联系人部门", "")
                setDepartmentName(departmentName)
            }
        }
    }

    // Applies the default rows from "defultset" to the fields that have no value yet
    private fun applyDefaultSet() {
        val defultset = dataBundle.getParcelable("defultset") as ParcelableList<*>?
        val result = defultset?.items
        // Needs at least 8 rows, each a map with "基本信息ID" and "名称", read by position: 0 handler, 1
        // department, 2 or 3 partner, 4 second warehouse, 5 first warehouse, 6 or 7 account. A
        // shorter or missing list changes nothing.
        if (result != null && result.size >= 8) {

            (result[0] as Map<*, *>)?.let { it ->
                val handlerId = CommonUtil.toIntOrZero(it["基本信息ID"])
                // A default handler applies only while handlerId is 0 or less, so one already
                // chosen is kept; its "phone" value goes to the delivery contact phone.
                if (handlerId > 0 && this.handlerId <= 0) {
                    setHandlerId(handlerId)
                    setHandlerName(it["名称"] as String? ?: "")
                    setStaffTel(it["tel"] as String? ?: "")
                    setContactPhone(it["phone"] as String? ?: "")
                }
            }

            (result[1] as Map<*, *>)?.let { it ->
                val departmentId = CommonUtil.toIntOrZero(it["基本信息ID"])
                if (departmentId > 0 && this.departmentId <= 0) {
                    setDepartmentId(departmentId)
                    setDepartmentName(it["名称"] as String? ?: "")
                }
            }

            // Types 5, 4, 14, 7 and 0 take the first warehouse from row 5. "in_hw" is written even
            // when an existing warehouse is kept.
            if (orderType in intArrayOf(5, 4, 14, 7, 0)) {
                (result[5] as Map<*, *>)?.let { it ->
                    //仓库
                    val storage1Id = CommonUtil.toIntOrZero(it["基本信息ID"])
                    if (storage1Id > 0 && this.storage1Id <= 0) {
                        setStorage1Id(storage1Id)
                        setWarehouse1Name(it["名称"] as String? ?: "")
                    }
                    dataBundle.putBoolean("in_hw", CommonUtil.isTrue(it["in_hw"]))
                }
            }

            // Types 6, 1, 14, 7, 1002 and 3 take the second warehouse from row 4; "out_hw" is
            // written regardless of the id check.
            if (orderType in intArrayOf(6, 1, 14, 7, 1002, 3)) {
                (result[4] as Map<*, *>)?.let { it ->
                    //仓库
                    val storage2Id = CommonUtil.toIntOrZero(it["基本信息ID"])
                    if (storage2Id > 0 && this.storage2Id <= 0) {
                        setStorage2Id(storage2Id)
                        setWarehouseName(it["名称"] as String? ?: "")
                    }
                    dataBundle.putBoolean("out_hw", CommonUtil.isTrue(it["out_hw"]))
                }
            }

            // Types 5, 0 and 3 read the partner from row 3, all others from row 2.
            val mapData =
                if (orderType in intArrayOf(5, 0, 3)) result[3] as Map<*, *> else
                    result[2] as Map<*, *>
            (mapData)?.let { it ->
                //客户
                val partnerId = CommonUtil.toIntOrZero(it["基本信息ID"])
                // Unlike the rows above, the partner is replaced whenever the default differs from
                // the current one, not only when it is empty. Type 7 never takes a default
                // partner.
                if (partnerId > 0 && orderType != 7 && partnerId != this.partnerId) {
                    setPartnerId(partnerId)
                    setPartnerName(it["名称"] as String? ?: "")
                    dataBundle.putString("往来单位地址", it["add"] as String?)
                }
            }

            // Types 5, 0, 100, 102 and 103 take their account from row 6, all others from row 7.
            val mapData2 =
                if (orderType in intArrayOf(5, 0, 100, 102, 103)) result[6] as Map<*, *> else
                    result[7] as Map<*, *>
            val payId = CommonUtil.toIntOrZero(mapData2["基本信息ID"])
            // For the listed types an account id of 56 or 57 becomes 0, so no account row is
            // added. For example, type 5 with id 56 adds nothing, while type 1 with id 56 keeps
            // it.
            val accountId = if (orderType in intArrayOf(101, 100, 102, 103, 5, 6, 3, 4) &&
                payId >= 56 && payId <= 57) 0 else payId

            if (accountId > 0 && orderType != 7) {
                // A default account row is added only when the list is empty, so existing account
                // rows are never replaced here.
                if (orderPresenter.accountList2.isEmpty()) {
                    orderPresenter.accountList2.clear()
                    setAccountName(mapData2["名称"] as String? ?: "")
                    val newAccount2 = mutableMapOf(
                        "金额" to "0",
                        "账户名称" to accountName,
                        "账户编码" to "",
                        "账户ID" to accountId.toString(),
                        "支付金额" to ""
                    )
                    orderPresenter.accountList2.add(newAccount2)
                }
            }
        }
    }

    /**
     * Asks request 96 for a document number, sending the order type, the bundle's bill date and
     * the user id. The first row's "单据编号" becomes the number only when the callback's third
     * argument is false, the fragment is attached and the value is not empty. Errors are shown as
     * a toast while attached.
     */
    private fun requestBillNo() {
        val callback = object : DataCallback {
            override fun onListLoaded(
                list: List<Map<String, String>>,
                keyword: Array<String>,
                isCached: Boolean
            ) {
                if (!isCached && activity != null) {
                    val billNo = list[0]["单据编号"]
                    if (!BillUtils.isEmptyValue(billNo)) {
                        dataBundle.putBoolean("reGetNo", BaseApplication.isOfflineMode())
                        setDocNo(billNo ?: "")
                    }
                }
            }

            override fun handleError(message: String, exception: Exception?) {
                exception?.printStackTrace()
                activity?.let { DialogUtil.showToast(it, message) }
            }
        }
        val list = ArrayList<Any>()
        list.add(96)
        list.add(orderType)
        list.add(dataBundle.getString("orderdate", ""))
        list.add(BaseApplication.getEffectiveUserId())
        dataCapture.load(callback, list, false)
    }

    // Loads the account rows when the account layout is shown, otherwise falls back to the cash account
    private fun loadAccounts() {
        // Visibility is read at call time. onViewCreated restores state before
        // applyBillTypeVisibility runs, so an early call sees the layout's own default for
        // accountlayout.
        if (!cardQueryInFlight &&
            (findCachedView(R.id.accountlayout) as LinearLayout).visibility == View.VISIBLE
        ) {
            // Request 99 with six -1 values, 6, 6 and the user id. The answer is read by position:
            // row 7 when isAllowed(orderType, 1) is true, row 6 otherwise.
            dataCapture.load(BillingUtilsKt.createResultCallback(requireContext(), { l, _ ->
                showDetail = true

                val name = if (isAllowed(orderType, 1))
                    l[7]["名称"] else
                    l[6]["名称"]

                setAccountName(name ?: "")
                // allowEdit turns true only when that name equals "现金", and then the account list
                // is replaced by a single cash row with account id 6.
                allowEdit = accountName == "现金"

                if (allowEdit) {
                    orderPresenter.accountList2.clear()

                    val newAccount2 = mutableMapOf(
                        "金额" to "0",
                        "账户名称" to "现金",
                        "账户编码" to "",
                        "账户ID" to "6",
                        "支付金额" to ""
                    )
                    orderPresenter.accountList2.add(newAccount2)
                }
            }, { msg, exception ->
                showDetail = exception != null
                val context: Context = requireContext()
                DialogUtil.showToast(context, msg)
            }), arrayListOf<Any>(99, -1, -1, -1, -1, -1, -1, 6, 6, BaseApplication.getEffectiveUserId()))
        } else if (allowEdit) {
            orderPresenter.accountList2.clear()

            val newAccount = mutableMapOf(
                "金额" to "0",
                "账户名称" to "现金",
                "账户编码" to "",
                "账户ID" to "6",
                "支付金额" to ""
            )
            orderPresenter.accountList2.add(newAccount)
        }
    }

    /**
     * Opens a date picker seeded with the view's text and formats the picked date with
     * BillUtils.dateFormat. The docdate field also updates the Date object, while the arrival
     * field sets only its text. Views are matched by identity against findCachedView, so any other
     * view is ignored.
     */
    private fun pickDate(view: TextView) {
        val context: Context = requireContext()
        DialogUtil.showDatePickerDialog(
            context,
            view.text.toString(),
            object : DialogUtil.DateCallback {
                override fun onDatePicked(calendar: Calendar) {
                    val sdf = BillUtils.dateFormat
                    val date = calendar.time
                    if (view === findCachedView(R.id.docdate)) {
                        //单据日期
                        setSettleDate(date)
                        val outvalue = sdf.format(date)
                        setBillDate(outvalue)

                    } else if (view === findCachedView(R.id.arrival)) {
                        // 送货日期
                        val value: String = sdf.format(date)
                        setDate(value)
                    }
                }
            })
    }


    protected fun loadOrderArguments() {
        // The order id is read with an untyped get and passed through CommonUtil.toIntOrZero, so the
        // argument does not have to be stored as an Int.
        setOrderStatus(CommonUtil.toIntOrZero(dataBundle.get("orderid")))
        // orderType keeps its current value when "ordertypeid" is absent.
        orderType = dataBundle.getInt("ordertypeid", orderType)
    }

    /**
     * Dispatches on view id. Pickers start with startActivityForResult and are answered in
     * onActivityResult, where the result code picks the branch and the request code (0 or 1) tells
     * which of two similar fields asked. For example, the first warehouse uses request 0 and the
     * second uses request 1.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.reset -> resetForm()
            // Repricing is offered only when a card was actually removed; otherwise the click
            // falls through and ends.
            R.id.del -> if (clearMembership()) {
                val baseOrderAdd = activity as BaseOrderAdd
                baseOrderAdd.confirmRepriceIfNeeded(-1, false)
                return
            }
            R.id.print -> {
                // For types 1 and 0 with a member card, OrderSubmitTask is run first with card and
                // goods data. Each of its outcomes (error, total, message) ends in the host's
                // onExtraButtonClick, and a total is stored as "本单积分" first. Other orders call
                // onExtraButtonClick directly.
                if (orderType in intArrayOf(1, 0)
                    && orderPresenter.memcardno2.isNotEmpty()
                ) {
                    val orderSubmitter = object : OrderSubmitTask(context) {

                        override fun showError(info: String) {
                            DialogUtil.showToast(this@OrderAddFragment.context, info)
                            (this@OrderAddFragment.activity as BaseOrderAdd).onExtraButtonClick()
                        }

                        override fun onTotalUpdated(totalScore: Double) {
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
                    orderSubmitter.setGoodsList(orderPresenter.list12)
                    orderSubmitter.run()
                } else {
                    (activity as BaseOrderAdd).onExtraButtonClick()
                }
            }
            // Tapping the number field fetches a number only when the field is empty.
            R.id.docno -> if (TextUtils.isEmpty(
                    (findCachedView(R.id.docno) as EditText).text.toString()
                )
            ) {
                requestBillNo()
            }
            R.id.docdate -> pickDate(findCachedView(R.id.docdate) as TextView)
            R.id.pay_account -> {
                val accountChooser = Intent(
                    activity,
                    AccountChoose::class.java
                )
                accountChooser.putExtra("ordertypeid", orderType)
                accountChooser.putExtra("departid", departmentId)
                // Types 5, 0 and 3 send payorin 1 and allow several accounts only with both
                // rights. Other types send payorin 0 and follow the points right, except types
                // 101, 100 and 102, which never allow it.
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
                            compareToInt(CommonUtil.toBigDecimal(
                                account["支付金额"]
                            ), 0) > 0
                        })
                // Example: rows with "支付金额" 50 and 0 send only the first. The branch for result
                // code 75 reads the answer back under "accounts".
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
                // Handler picker: its answer comes back as result 63 with request 0.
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
                // Auditor picker: result 98 sets the auditor id and name.
                auditPicker.putExtra("callno", 98)
                auditPicker.putExtra("ordertypeid", orderType)
                auditPicker.putExtra("title", "审核人选择")
                startActivityForResult(auditPicker, 0)
            }
            R.id.auditdel -> {
                setSettlementStatus(0)
                setAuditorName("")
            }
            R.id.deliverymanclk -> {
                val deliveryPicker = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                deliveryPicker.putExtra("callno", 63)
                deliveryPicker.putExtra("title", "送货人选择列表")
                deliveryPicker.putExtra("includestop", 0)
                // Same staff list as the handler picker but with request code 1, so result 63
                // fills the delivery contact instead of the handler.
                startActivityForResult(deliveryPicker, 1)
            }
            // The address list needs a partner; without one a toast is shown and nothing opens.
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
                // CommonUtil.toIntOrZero.
                deliveryAddressChooser.putExtra(
                    "vipNo",
                    CommonUtil.toIntOrZero(
                        extraFields["卡ID"]
                    )
                )
                startActivityForResult(deliveryAddressChooser, 1)
                return
            }
            // Price tracking follows the checkbox state after the click: checked gives 1,
            // unchecked 0.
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
                // custtype is 4 for types 5, 0 and 3, 0 when BillUtils.isPaymentType is true, and
                // 3 otherwise; the settlement picker uses the same rule.
                if (orderType in intArrayOf(5, 0, 3)) {
                    partnerSelector.putExtra("custtype", 4)
                } else if (BillUtils.isPaymentType(orderType)) {
                    partnerSelector.putExtra("custtype", 0)
                } else {
                    partnerSelector.putExtra("custtype", 3)
                }
                partnerSelector.putExtra("includestop", 0)
                // Request 0 here and request 1 from the settlement picker share result code 1, and
                // onActivityResult splits them by request code.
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
                // Type 1002 also lists stopped warehouses, and type 7 asks the first warehouse
                // picker for inorout 2.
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
            // Toggles the extra header rows and flips the arrow icon to match.
            R.id.arrow_more -> {
                val basicForm = findCachedView(R.id.basiclayout) as LinearLayout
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

    fun setAdditionalType(value: Int) {
        additionalType = value
    }

    fun setAdditionalInfo(details: String?) {
        additional = details ?: ""
    }


    fun setDocNo(docno: String) {
        orderno = docno
    }

    protected fun isLoaded(): Boolean = initialized

    /**
     * Looks up a member card with request 300, sending the code, two empty strings, the user id,
     * the platform id and the order type. When the callback's third argument is false and the
     * fragment is attached, the first row becomes the card, saved points and card payment come
     * back from the bundle, and flagDlvM and flagDlvA turn true again. loadFromBundle had set
     * those flags false for an order with a card.
     */
    fun queryCardInfo(cardCode: String) {
        val listDataCallback = object : DataCallback {

            override fun onListLoaded(
                list: List<Map<String, String>>,
                keyword: Array<String>,
                errorMessage: Boolean
            ) {
                if (this@OrderAddFragment.activity != null && !errorMessage) {
                    setItemMap(list[0])
                    // The saved points values are applied after the card, so they override
                    // whatever it filled in. The current text is used when nothing was saved.
                    setPointsMoneyText(
                        dataBundle.getString("积分抵现", getPointsMoneyText())
                    )
                    setPointsValueText(
                        dataBundle.getString("兑换积分", getPointsValueText())
                    )
                    // Card payment comes from "储值卡支付" passed through toBigDecimal and
                    // formatDecimal with 8.
                    val amount = CommonUtil.formatDecimal(
                        CommonUtil.toBigDecimal(dataBundle.getString("储值卡支付")),
                        8
                    )
                    setCardPayValue(amount)
                    dataBundle.putBoolean("flagDlvM", true)
                    dataBundle.putBoolean("flagDlvA", true)
                }
            }

            override fun handleError(failedMessage: String, errorType: Exception?) {
                errorType?.printStackTrace()
            }
        }
        val parameters = ArrayList<Any>()
        parameters.add(300)
        parameters.add(cardCode)
        parameters.add("")
        parameters.add("")
        parameters.add(BaseApplication.getEffectiveUserId())
        parameters.add(BaseApplication.getPlatformId())
        parameters.add(orderType)
        dataCapture.load(listDataCallback, parameters, false)
    }

    /**
     * Checks the flag named "多级审核" followed by the type number, for example "多级审核1" for type 1.
     * When it is true the auditor becomes -1 with that name, "multaudit" is stored, and the
     * auditor field is disabled with its clear button hidden.
     */
    fun loadMultiAudit() {
        val loader = PermissionLoader(activity, "multi_audit")
        loader.setOrderType(orderType)
        loader.setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(map: Map<String, Boolean>) {
                val multiAudit = map["多级审核" + orderType]
                if (multiAudit ?: false) {
                    setSettlementStatus(-1)
                    setAuditorName("多级审核")
                    dataBundle.putBoolean("multaudit", true)
                    (findCachedView(R.id.auditname) as TextView).isFocusable = false
                    (findCachedView(R.id.auditdel) as ImageView).visibility = View.GONE
                    (findCachedView(R.id.auditname) as TextView).isEnabled = false
                }
            }
        })
    }

    /**
     * Copies an edited field into its property when focus leaves it; gaining focus does nothing.
     * The number and the points fields are written only when their text differs from the stored
     * value.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            when (v.id) {
                R.id.docno -> if (titleText != (findCachedView(R.id.docno) as EditText).text.toString()) {
                    val textValue = (findCachedView(R.id.docno) as EditText).text.toString()
                    // A number containing a double quote is refused and the field reverts to the
                    // stored number. An accepted manual number sets reGetNo false.
                    if (!textValue.contains("\"")) {
                        setDocNo(textValue)
                        dataBundle.putBoolean("reGetNo", false)
                    } else {
                        DialogUtil.showToast(context, "单据编号不得包含双引号")
                        (findCachedView(R.id.docno) as EditText).setText(titleText)
                    }
                }
                R.id.pay_money -> {
                    val updatedAmount = CommonUtil.toBigDecimal(
                        (findCachedView(R.id.pay_money) as EditText).text.toString()
                    )
                    // Amounts are compared as doubles, so "10" against "10.00" counts as unchanged
                    // and nothing below runs.
                    if (updatedAmount.toDouble() != CommonUtil.toBigDecimal(
                            payAmount
                        ).toDouble()
                    ) {
                        var currentTotal = CommonUtil.toBigDecimal(
                            (findCachedView(R.id.pay_money) as EditText).text.toString()
                        )
                        // Too many decimals only shows a warning; the value is then formatted to
                        // BillUtils.moneyScale. An amount of 10000000000 or more warns and becomes
                        // 0.
                        if (currentTotal.scale() > BillUtils.moneyScale) {
                            DialogUtil.showToast(activity, "超过金额位数限制")
                        }
                        if (currentTotal.toDouble() >= 10000000000.0) {
                            DialogUtil.showToast(activity, "超过金额上限")
                            currentTotal = BigDecimal.ZERO
                        }
                        val moneyNeedPay = CommonUtil.formatDecimal(currentTotal, BillUtils.moneyScale)
                        // With several accounts the list is cleared and the account name blanked,
                        // and cash is reloaded if the default-cash flag is true. With one account,
                        // its "支付金额" takes the new amount. With none, only the payment amount
                        // changes.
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
                R.id.pointsvalue -> if (getPointsValueText() != (findCachedView(R.id.pointsvalue) as EditText).text.toString()) {
                    setPointsValueText((findCachedView(R.id.pointsvalue) as EditText).text.toString())
                }
                R.id.pointsmoney -> if (getPointsMoneyText() != (findCachedView(R.id.pointsmoney) as EditText).text.toString()) {
                    setPointsMoneyText((findCachedView(R.id.pointsmoney) as EditText).text.toString())
                }
                R.id.cardvalue -> setCardPayValue((findCachedView(R.id.cardvalue) as EditText).text.toString())
                R.id.deliveryman -> setContactPerson((findCachedView(R.id.deliveryman) as EditText).text.toString())
                R.id.deliveryadds -> setDeliveryAddress((findCachedView(R.id.deliveryadds) as EditText).text.toString())
                R.id.doc_additional -> setAdditionalInfo(
                    (findCachedView(R.id.doc_additional) as EditText).text.toString()
                )
            }
        }
    }


    /**
     * Applies shared defaults, then per-type labels, visible rows and listeners for orderType. The
     * defaults mark the department as required, show the settlement row and make it clickable, and
     * hide the auditor clear button. Types without a case keep those defaults. At the end, a
     * partner without a settlement unit triggers loadSettlementData, which recalculates balances
     * only for a non-edit order.
     */
    protected open fun applyBillTypeVisibility() {
        (findCachedView(R.id.departlable) as TextView).text = "部门*"
        (findCachedView(R.id.settlelayout) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(R.id.docsettle) as TextView).setOnClickListener(this)
        (findCachedView(R.id.auditdel) as ImageView).visibility = View.GONE

        when (orderType) {
            5 -> {
                (findCachedView(R.id.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                // Type 5 hides both balance rows unless BaseApplication is ready.
                if (!BaseApplication.isReady()) {
                    (findCachedView(R.id.alreadyprepaylayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(R.id.alreadypaylayout) as LinearLayout).visibility = View.GONE
                }
                (findCachedView(R.id.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadyprepayname) as TextView).text = "此前预付"
                (findCachedView(R.id.alreadypayname) as TextView).text = "此前应付"
                (findCachedView(R.id.payaccountname) as TextView).text = "预付款账户"
                (findCachedView(R.id.paymoneyname) as TextView).text = "预付款金额"
            }
            6 -> {
                (findCachedView(R.id.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.instorename) as TextView).text = "交货日期"
                (findCachedView(R.id.stockname) as TextView).text = "出库仓库*"
                (findCachedView(R.id.payaccountname) as TextView).text = "预收款账户"
                (findCachedView(R.id.paymoneyname) as TextView).text = "预收款金额"
            }
            // Types 100 and 101 show neither warehouses nor accounts. Their balance labels depend
            // on which of the two it is.
            100, 101 -> {
                (findCachedView(R.id.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.accountlayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.accountvaluelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadyprepayname) as TextView).text = if (orderType == 101) "此前预收" else "此前预付"
                (findCachedView(R.id.alreadypayname) as TextView).text = if (orderType == 101) "应收" else "应付"
            }
            // Types 102 and 103 always show the extra rows and hide the arrow, so those rows
            // cannot be collapsed. Type 102 further drops organisation, settlement and account
            // value rows and marks the account as required.
            103, 102 -> {
                (findCachedView(R.id.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadyprepaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadypaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.payaccountname) as TextView).text = "付款账户"
                (findCachedView(R.id.paymoneyname) as TextView).text = "付款金额"
                if (orderType == 102) {
                    (findCachedView(R.id.orglayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(R.id.settlelayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(R.id.accountvaluelayout) as LinearLayout).visibility = View.GONE
                    (findCachedView(R.id.payaccountname) as TextView).text = "付款账户*"
                }
                (findCachedView(R.id.basiclayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.arrow_more) as ImageView).visibility = View.GONE
            }
            0 -> {
                (findCachedView(R.id.priceTrackLayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.payaccountname) as TextView).text = "付款账户"
                (findCachedView(R.id.paymoneyname) as TextView).text = "付款金额"
                (findCachedView(R.id.alreadyprepayname) as TextView).text = "此前预付"
                (findCachedView(R.id.alreadypayname) as TextView).text = "此前应付"
                (findCachedView(R.id.instorename) as TextView).text = "付款日期"
            }
            // Only type 1 gets the price spinner and the delivery fields. Like type 4, it also
            // wires the membership field and the card delete button.
            1 -> {
                (findCachedView(R.id.priceTrackLayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.membershiplayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.membershiptext) as TextView).setOnClickListener(this)
                (findCachedView(R.id.del) as ImageView).setOnClickListener(this)
                (findCachedView(R.id.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.deliverymanlayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.deliveryaddlayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.deliveryaddclk) as LinearLayout).setOnClickListener(this)
                (findCachedView(R.id.deliveryman) as EditText).onFocusChangeListener = this
                (findCachedView(R.id.deliveryadds) as EditText).onFocusChangeListener = this
                (findCachedView(R.id.cardvalue) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(R.id.arrivallayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.instorename) as TextView).text = "收款日期"
                (findCachedView(R.id.deliverylabel) as TextView).text = "送货联系人"
                (findCachedView(R.id.more) as ImageView).visibility = View.GONE
                setupPriceSpinner()
            }
            3 -> {
                (findCachedView(R.id.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadyprepayname) as TextView).text = "此前预付"
                (findCachedView(R.id.alreadypayname) as TextView).text = "此前应付"
            }
            // Type 4 also limits the points and card-pay inputs to digits, dot and minus.
            4 -> {
                (findCachedView(R.id.membershiplayout) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.membershiptext) as TextView).setOnClickListener(this)
                (findCachedView(R.id.del) as ImageView).setOnClickListener(this)
                (findCachedView(R.id.outstorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadypayname) as TextView).text = "此前应收"
                (findCachedView(R.id.alreadyprepayname) as TextView).text = "此前预收"
                (findCachedView(R.id.payaccountname) as TextView).text = "付款账户"
                (findCachedView(R.id.paymoneyname) as TextView).text = "付款金额"
                (findCachedView(R.id.pointsmoney) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(R.id.pointsvalue) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(R.id.cardvalue) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
            }
            // Type 7 hides the account, balance, organisation and settlement rows.
            7 -> {
                (findCachedView(R.id.accountlayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.accountvaluelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadypaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.alreadyprepaylayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.orglayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.settlelayout) as LinearLayout).visibility = View.GONE
            }
            14 -> {
                (findCachedView(R.id.pay_money) as EditText).keyListener = DigitsKeyListener.getInstance("0123456789.-")
                (findCachedView(R.id.priceTrackLayout) as LinearLayout).visibility = View.VISIBLE
            }
            // Type 1002 keeps only the out-warehouse row, relabelled, and hides organisation,
            // settlement, department and the arrow. The fixed insert positions assume the layout
            // order of orderaddmain.
            1002 -> {
                (findCachedView(R.id.orglayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.settlelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.instorelayout) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.textView50) as TextView).text = "仓库*"
                (findCachedView(R.id.departfather) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.arrow_more) as ImageView).visibility = View.GONE
                // Move the notes and additions rows into the stock row's container at fixed positions
                ((findCachedView(R.id.notelayout) as LinearLayout).parent as ViewGroup).removeView(findCachedView(R.id.notelayout) as LinearLayout)
                ((findCachedView(R.id.outstorelayout) as LinearLayout).parent as ViewGroup).addView(findCachedView(R.id.notelayout) as LinearLayout, 7)
                ((findCachedView(R.id.additionsLayout) as LinearLayout).parent as ViewGroup).removeView(findCachedView(R.id.additionsLayout) as LinearLayout)
                ((findCachedView(R.id.outstorelayout) as LinearLayout).parent as ViewGroup).addView(findCachedView(R.id.additionsLayout) as LinearLayout, 8)
            }
            else -> Unit
        }
        if (partnerId > 0 && settlementUnitId <= 0) {
            loadSettlementData(partnerId, !dataBundle.getBoolean("edit", false), true)
        }
    }


    /**
     * Re-applies the header from the bundle keys the properties themselves write, so each setter
     * rewrites the same key and refreshes its view. It runs after a copy is mapped and when
     * bindArguments replaces the bundle. Points and card payment are restored only while a card
     * map is present, and a missing "pricetracked" reads as 1.
     */
    fun loadBillBundle() {
        val bundle = dataBundle
        setPartnerName(bundle.getString("partner", ""))
        setPartnerId(bundle.getInt("partnerid", 0))
        setBillDate(bundle.getString("orderdate", ""))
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
        if (extraFields.isNotEmpty()) {
            setPointsValueText(dataBundle.getString("pointvalue", ""))
            setPointsMoneyText(dataBundle.getString("pointmoney", ""))
            setCardPayValue(dataBundle.getString("cardpayvalue", ""))
        }
        setContactPerson(dataBundle.getString("deliveryman", ""))
        setDeliveryAddress(dataBundle.getString("deliveryadd", ""))
        setPriceTracking(dataBundle.getInt("pricetracked", 1))
    }

    /**
     * Hook for subclasses, called first in onViewCreated, before any listener or data is set up;
     * it does nothing here.
     */
    open fun onDataReset() {
    }

    /**
     * Only types 0 and 1 have a derived arrival date; others return unchanged. It starts from the
     * current bill date, applies either the monthly cycle or a day offset, and writes the result
     * into arrivedate.
     */
    fun refreshOrderDate() {
        if (orderType !in 0..1)
            return
        val cal = BillingUtilsKt.parseCalendar(billDate)
        if (monthlyCycle) {
            val depart = additionalType
            val cutoff = cycleStartDay
            var extraLag = if (cutoff == 1) 0 else 1
            if (depart < if (cutoff == 1) 31 else cutoff - 1)
                extraLag++
            // The order date is before this month's cutoff date?
            if (cal.get(Calendar.DATE) < cutoff)
                cal.add(Calendar.MONTH, -1)
            // Example with cutoff 5 and settlement day 20, billed on the 10th: extraLag starts at
            // 1, 20 < 4 is false, the 10th is not before the 5th, so the date moves one month to
            // the 20th. With cutoff 1 and settlement day 15: extraLag is 0, then 15 < 31 adds 1,
            // giving the 15th of the next month.
            cal.add(Calendar.MONTH, extraLag)

            // 把结账日置于下一个月
            val movingDay =
                if (cal.getActualMaximum(Calendar.DATE) < depart) cal.getActualMaximum(Calendar.DATE)
                else
                    depart
            // The settlement day is limited to the month's length, so day 31 in a 30-day month
            // becomes the 30th.
            cal.set(Calendar.DATE, movingDay)
        } else {
            // Without a cycle, additionalType is a day count; for example, 30 gives the date 30
            // days after the bill date.
            cal.add(Calendar.DAY_OF_YEAR, additionalType)
        }
        arrivedate = BillUtils.dateFormat.format(cal.time)
    }

    /**
     * Returns the same inflated view on every call, so views keep their text between recreations.
     * onDestroyView detaches it from its old parent so it can be attached again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.orderaddmain, container, false)
        }

        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
        if (rootView?.parent != null) (rootView?.parent as ViewGroup).removeView(rootView)
    }

    /**
     * Replaces the bundle the header writes into and rebuilds orderPresenter from it before
     * reading the order id and type. Once initialized, it also moves cacheDb to the new bundle,
     * keyed by "s_ID", and reloads the header. resetOrderGoods runs first only when a key was set.
     * Before initialization, onViewCreated does the loading instead.
     */
    fun bindArguments(value: Bundle) {
        dataBundle = value
        orderPresenter = OrderData(value)
        loadOrderArguments()
        if (initialized) {
            if (cacheDb.cachedKey != null) {
                cacheDb.resetOrderGoods()
            }
            cacheDb.dataBundle = value
            cacheDb.cachedKey = value["s_ID"]?.toString()
            cacheDb.queryOrderKey()
            loadBillBundle()
        }
    }

    /**
     * Maps the bundle's document keys onto the header by assigning the properties directly. With
     * isLoading true, number, dates, notes, delivery, balances, auditor, payment, account name and
     * arrival date are read as well. Partner, department, settlement unit, warehouses, handler and
     * additional info are read in both cases.
     */
    open fun loadFromBundle(isLoading: Boolean) {
        initialized = false
        if (isLoading) {
            orderno = dataBundle.getString("单据编号", "")
            orderdate = dataBundle.getString("单据日期", "")
            notes = dataBundle.getString("摘要", "")
            deliverymen = dataBundle.getString("送货联系人", "")
            deliveryMobile = dataBundle.getString("送货联系人手机", "")
            deliveryadd = dataBundle.getString("送货地址", "")

            pricetracked = if (CommonUtil.isTrue(dataBundle.getString("价格跟踪本单", ""))) 1 else 0
            alreadypay = CommonUtil.formatDecimal(dataBundle.getString("此前应收/付"))
            alreadyprepay = CommonUtil.formatDecimal(dataBundle.getString("此前预收/付"))
            auditid = CommonUtil.toIntOrZero(dataBundle.get("审核人ID"))
            paymoney = dataBundle.getString("收/付款金额", "")
            // The auditor name is read only for a positive auditor id, so a new or multi-audit
            // order keeps its current name.
            if (settlementStatus > 0) {
                audit = dataBundle.getString("审核人", "")
            }

            // Several account rows show "现金银行多账户" and one row shows its own name; with no rows the
            // name stays as it was.
            val count = orderPresenter.accountList2.size
            if (count > 1) {
                account = "现金银行多账户"
            } else if (count == 1) {
                account = orderPresenter.accountList2.first()["账户名称"] ?: ""
            }
            // Types 0 and 1 read "收款日期", all others "到货/取货日期".
            when (orderType) {
                in 0..1 -> arrivedate = dataBundle.getString("收款日期", "")
                else -> arrivedate = dataBundle.getString("到货/取货日期", "")
            }
        }
        additional = dataBundle.getString("附加说明", "")
        val newPartnerId = CommonUtil.toIntOrZero(dataBundle.get("往来单位ID"))
        // The partner is overwritten only by a positive id, but the department and settlement unit
        // below are always overwritten, and a 0 department blanks its name.
        if (newPartnerId > 0) {
            partner = dataBundle.getString("往来单位名称", "")
            partnerid = newPartnerId
        }
        departid = CommonUtil.toIntOrZero(dataBundle.get("部门ID"))
        if (departmentId > 0) {
            depart = dataBundle.getString("部门名称", "")
        } else {
            depart = ""
        }
        settle = dataBundle.getString("结算单位名称", "")
        settleid = CommonUtil.toIntOrZero(dataBundle.get("结算单位ID"))

        // Warehouse keys depend on the type. Type 1002 puts "仓库" into the second warehouse. When
        // BillUtils.isOrderCode is false, 库存1 goes to the first and 库存2 to the second. When it is
        // true, 库存1 goes to the second for types 6 and 1 and to the first otherwise, and 库存2 is
        // taken only for types 14 and 7.
        if (orderType == 1002) {
            val tmpid = CommonUtil.toIntOrZero(dataBundle.get("仓库ID"))
            if (tmpid > 0) {
                outstockid = tmpid
                outstock = dataBundle.getString("仓库", "")
            }

            // For 1002, notes and additional info come from "摘要" and "备注" even when not loading,
            // replacing the "附加说明" value read above.
            notes = dataBundle.getString("摘要", "")
            additional = dataBundle.getString("备注", "")

        } else {
            if (!BillUtils.isOrderCode(orderType)) {
                var tmpid = CommonUtil.toIntOrZero(dataBundle.get("库存1ID"))
                if (tmpid > 0) {
                    storeid = tmpid
                    stock = dataBundle.getString("库房1", "")
                }
                tmpid = CommonUtil.toIntOrZero(dataBundle.get("库存2ID"))
                if (tmpid > 0) {
                    outstockid = tmpid
                    outstock = dataBundle.getString("库房2", "")
                }
            } else {
                var tmpid = CommonUtil.toIntOrZero(dataBundle.get("库存1ID"))
                if (tmpid > 0) {
                    // 这两种单据把库存1放到仓库2
                    if (orderType == 6 || orderType == 1) {
                        outstockid = tmpid
                        outstock = dataBundle.getString("库房1", "")
                    } else {
                        storeid = tmpid
                        stock = dataBundle.getString("库房1", "")
                    }


                }
                tmpid = CommonUtil.toIntOrZero(dataBundle.get("库存2ID"))
                if ((orderType == 14 || orderType == 7) && tmpid > 0) {
                    outstockid = tmpid
                    outstock = dataBundle.getString("库房2", "")
                }
            }
        }
        val newHandlerId = CommonUtil.toIntOrZero(dataBundle.get("经手人ID"))
        if (CommonUtil.toIntOrZero(dataBundle.getString("经手人ID")) > 0) {
            staff = dataBundle.getString("经手人", "")
            staffid = newHandlerId
        }
        // An order with a card turns off automatic delivery contact and address fills until
        // queryCardInfo turns them back on.
        if (CommonUtil.toIntOrZero(dataBundle.getString("会员卡ID")) > 0) {// 存在会员卡
            dataBundle.putBoolean("flagDlvM", false)
            dataBundle.putBoolean("flagDlvA", false)
        }
        // 没有结算单位时使用往来单位
        if (partnerId > 0) loadSettlementData(if (settlementUnitId <= 0) partnerId else settlementUnitId, !isLoading || !orderPresenter.edit2, settlementUnitId <= 0)

        // The settlement lookup just above queries the settlement unit, or the partner when there
        // is none. It skips the balance rewrite only when loading an edited order, and reads the
        // "结算_" keys only when no settlement unit was set. A loading call leaves initialized false
        // until onViewCreated sets it.
        initialized = !isLoading
    }

    // Copies what a picker screen returned into the order form; the result code tells which picker answered
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            val extraData = data.extras
            if (extraData != null) {
                // Branches by resultCode: 1 counterparty or settlement unit, 62 warehouse, 63
                // staff, 64 department, 75 accounts, 98 auditor, 107 delivery address, 300 member
                // card. The request code separates the two fields that share a picker.
                when (resultCode) {
                    1 -> {
                        // A counterparty pick is handed to the host's confirmBeforeChange as a
                        // runnable instead of being applied here.
                        if (requestCode == 0) {
                            // The picked counterparty is applied through the host activity
                            val runnable = Runnable {
                                val company = CommonUtil.toIntOrZero(extraData.getString("往来单位ID"))
                                // Name and phones change only when the id differs. The handler,
                                // account, settlement and cycle fields below are re-evaluated on
                                // every pick.
                                if (partnerId != company) {
                                    val partnerName = extraData.getString("名称")
                                    setPartnerName(partnerName)
                                    setPartnerId(company)
                                    val partnerPhone = extraData.getString("电话", "")
                                    setUnitTel(partnerPhone)
                                    val partnerMobile = extraData.getString("手机号码", "")
                                    setUnitMobile(partnerMobile)
                                }
                                val staffId = CommonUtil.toIntOrZero(extraData.getString("对口联系人ID"))
                                // A handler from the partner applies when none is set or flagstaff
                                // is still true; a manual handler pick sets flagstaff false.
                                if (staffId > 0 && (handlerId <= 0 || dataBundle.getBoolean("flagstaff", true))) {
                                    setHandlerId(staffId)
                                    val staffName = extraData.getString("对口联系人", "")
                                    setHandlerName(staffName)
                                    val staffMobile = extraData.getString("对口联系人手机号码", "")
                                    setStaffPhone(staffMobile)
                                    val staffPhone = extraData.getString("对口联系人联系电话", "")
                                    setStaffTel(staffPhone)
                                    val departId = CommonUtil.toIntOrZero(extraData.getString("对口联系人部门ID"))
                                    // && binds tighter than ||, so the department applies when
                                    // none is set, or when both flagdepart and flagstaff are true.
                                    if (departId > 0 && (departmentId <= 0 || dataBundle.getBoolean("flagdepart", true)
                                                && dataBundle.getBoolean("flagstaff", true))) {
                                        setDepartmentId(departId)
                                        val departName = extraData.getString("对口联系人部门", "")
                                        setDepartmentName(departName)
                                    }
                                    // Types 1, 6, 7, 14, 1002 and 3 read the "默认收款账户" keys, while
                                    // types 0, 5, 103, 102 and 4 read the "默认付款账户" keys. The
                                    // account list becomes that single row only while flagaccount
                                    // is true.
                                    if (intArrayOf(1, 6, 7, 14, 1002, 3).contains(orderType)) {
                                        //获取默认收款账户
                                        val accountId = CommonUtil.toIntOrZero(extraData.getString("默认收款账户ID"))
                                        if (dataBundle.getBoolean("flagaccount", true) && accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认收款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            orderPresenter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )
                                            orderPresenter.accountList2.add(spayrecord)
                                        }
                                    } else if (intArrayOf(0, 5, 103, 102, 4).contains(orderType)) {
                                        //获取默认付款账户
                                        val accountId = CommonUtil.toIntOrZero(extraData.getString("默认付款账户ID"))
                                        if (dataBundle.getBoolean("flagaccount", true) && accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认付款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            orderPresenter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )
                                            orderPresenter.accountList2.add(spayrecord)
                                        }
                                    }
                                }
                                val settleUnitId = CommonUtil.toIntOrZero(extraData.getString("结算单位ID"))
                                // A settlement unit from the partner applies when none is set or
                                // flagsettle is true; a manual settlement pick sets it false.
                                if (settleUnitId > 0 && (settlementUnitId <= 0 || dataBundle.getBoolean("flagsettle", true))) {
                                    setSettlementUnitId(settleUnitId)
                                    val settleUnitName = extraData.getString("结算单位名称", "")
                                    setSettlementUnitName(settleUnitName)
                                    // Order types 5, 0, 3 and 100 read the prepaid/payable keys
                                    // and format with BillUtils.moneyScale. All other types
                                    // read the pre-received/receivable keys. The previous balance
                                    // is one key passed through subtractString with the opposite
                                    // key.
                                    if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                                        val dmPprePaid = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(extraData.getString("结算_此前预收")))
                                        setPrevPrepaid(dmPprePaid)
                                        val dmPreRece = subtractString(CommonUtil.toBigDecimal(extraData.getString("结算_此前应收")), extraData.getString("结算_此前应付", "0"))
                                        setPrevReceivable(CommonUtil.formatDecimal(dmPreRece))
                                    } else {
                                        val dmPprePaid = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(extraData.getString("结算_此前预付")), BillUtils.moneyScale)
                                        setPrevPrepaid(dmPprePaid)
                                        val dmPreRece = subtractString(CommonUtil.toBigDecimal(extraData.getString("结算_此前应付")), extraData.getString("结算_此前应收", "0"))
                                        setPrevReceivable(CommonUtil.formatDecimal(dmPreRece))
                                    }
                                }
                                // When the first flag is set, its keys give cycleStartDay and
                                // additionalType. Otherwise the second flag, if set, also turns
                                // monthlyCycle on and reads its own keys. Only when neither is
                                // set does line 115 take additionalType from the term key.
                                monthlyCycle = CommonUtil.isTrue(extraData.getString("是否使用账期JS"))
                                if (monthlyCycle) {
                                    cycleStartDay = CommonUtil.toIntOrZero(extraData.getString("账期开始日期"))
                                    additionalType = CommonUtil.toIntOrZero(extraData.getString("结算日期"))
                                } else if (CommonUtil.isTrue(extraData.getString("是否启用账期JS"))) {
                                    monthlyCycle = true
                                    cycleStartDay = CommonUtil.toIntOrZero(extraData.getString("账期结束日期JS"))
                                    additionalType = CommonUtil.toIntOrZero(extraData.getString("结算日期JS"))
                                }
                                if (!monthlyCycle)
                                    additionalType = CommonUtil.toIntOrZero(extraData.getString("应收应付款期限JS"))
                                // Runs after monthlyCycle, cycleStartDay and additionalType are
                                // settled, so the refreshed date uses the new values.
                                refreshOrderDate()
                                // The address is stored on every pick and becomes empty when the
                                // picker sent none.
                                dataBundle.putString("往来单位地址", extraData.getString("联系人地址", ""))
                            }
                            (activity as BaseOrderAdd).confirmBeforeChange(runnable)
                        } else {
                            // Settlement unit picked by hand: flagsettle turns false so later
                            // counterparty picks keep it. Balances use the keys without the "结算_"
                            // prefix, and the cycle uses keys without the "JS" suffix.
                            val relateUnit = extraData.getString("名称")
                            setSettlementUnitName(relateUnit)
                            dataBundle.putBoolean("flagsettle", false)
                            val settleUnitId = CommonUtil.toIntOrZero(extraData.getString("往来单位ID"))
                            setSettlementUnitId(settleUnitId)

                            if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                                val dmPprePaid = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(extraData.getString("此前预收")))
                                setPrevPrepaid(dmPprePaid)
                                val dmPreRece = subtractString(CommonUtil.toBigDecimal(extraData.getString("此前应收")), extraData.getString("此前应付"))
                                setPrevReceivable(CommonUtil.formatDecimal(dmPreRece))
                            } else {
                                val dmPprePaid = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(extraData.getString("此前预付")), BillUtils.moneyScale)
                                setPrevPrepaid(dmPprePaid)
                                val dmPreRece = subtractString(CommonUtil.toBigDecimal(extraData.getString("此前应付")), extraData.getString("此前应收"))
                                setPrevReceivable(CommonUtil.formatDecimal(dmPreRece))
                            }

                            monthlyCycle = CommonUtil.isTrue(extraData.getString("是否使用账期"))
                            if (monthlyCycle) {
                                cycleStartDay = CommonUtil.toIntOrZero(extraData.getString("账期开始日期"))
                                additionalType = CommonUtil.toIntOrZero(extraData.getString("结算日期"))
                            }

                            if (!monthlyCycle)
                                additionalType = CommonUtil.toIntOrZero(extraData.getString("应收应付款期限"))
                            refreshOrderDate()
                        }
                    }
                    // Request 0 sets the first warehouse and its "in_hw"/"in_hwID" keys; request 1
                    // sets the second with "out_hw"/"out_hw_ID".
                    62 -> {
                        if (requestCode == 0) {
                            val warehouicName = extraData.getString("名称")
                            setWarehouse1Name(warehouicName)
                            setStorage1Id(CommonUtil.toIntOrZero(extraData.getString("仓库ID")))
                            dataBundle.putBoolean("in_hw", CommonUtil.isTrue(extraData.get("货位管理")))
                            dataBundle.putInt("in_hwID", CommonUtil.toIntOrZero(extraData.get("默认货位ID")))
                        } else {
                            if (orderType == 1002) {
                                // Type 1002 asks for confirmation when page 1 holds items and a
                                // different warehouse was picked. Only on confirmation are the
                                // pages refreshed and the warehouse applied, and the return skips
                                // the direct apply below.
                                if ((activity as BaseOrderAdd).hasValidItems(1) && storage2Id != CommonUtil.toIntOrZero(extraData.getString("仓库ID"))) {
                                    DialogUtil.showConfirmDialog(context, "更换仓库后，系统将清空所选商品", DialogInterface.OnClickListener { _, _ ->
                                        (activity as BaseOrderAdd).refreshAllPages()

                                        setWarehouseName(extraData.getString("名称"))
                                        setStorage2Id(CommonUtil.toIntOrZero(extraData.getString("仓库ID")))
                                        dataBundle.putBoolean("out_hw", CommonUtil.isTrue(extraData.get("货位管理")))
                                        dataBundle.putInt("out_hw_ID", CommonUtil.toIntOrZero(extraData.get("默认货位ID")))
                                    }, null, false)
                                    return
                                }
                            }

                            setWarehouseName(extraData.getString("名称"))
                            setStorage2Id(CommonUtil.toIntOrZero(extraData.getString("仓库ID")))
                            dataBundle.putBoolean("out_hw", CommonUtil.isTrue(extraData.get("货位管理")))
                            dataBundle.putInt("out_hw_ID", CommonUtil.toIntOrZero(extraData.get("默认货位ID")))
                        }
                    }
                    63 -> {
                        if (requestCode == 0) {
                            val flagstaffinfo = extraData.getString("职员信息", "")
                            setHandlerName(flagstaffinfo)
                            setHandlerId(CommonUtil.toIntOrZero(extraData.getString("职员ID")))
                            val staffMobile = extraData.getString("手机号", "")
                            setStaffPhone(staffMobile)
                            val staffPhone = extraData.getString("联系电话", "")
                            setStaffTel(staffPhone)
                            dataBundle.putBoolean("flagstaff", false)
                            // Department and default account follow the handler only when
                            // BaseApplication is ready.
                            if (BaseApplication.isReady()) {
                                val departId = CommonUtil.toIntOrZero(extraData.getString("部门ID"))
                                if (departId > 0 && (departmentId <= 0 || dataBundle.getBoolean("flagdepart", true))) {
                                    val departName = extraData.getString("部门名称", "")
                                    setDepartmentName(departName)
                                    setDepartmentId(departId)
                                    // Repricing is offered only after the first load, and never
                                    // for 1002.
                                    if (initialized && orderType != 1002) {
                                        //部门ID变更时，重新定位价（销售价、采购价）
                                        (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
                                    }
                                }
                                if (intArrayOf(1, 6, 7, 14, 1002, 3).contains(orderType)) {
                                    //获取默认收款账户
                                    val accountId = CommonUtil.toIntOrZero(extraData.getString("默认收款账户ID"))
                                    // Same account rule as a counterparty pick: receiving types
                                    // take the "默认收款账户" keys, paying types the "默认付款账户" keys, and
                                    // flagaccount must still be true.
                                    if (dataBundle.getBoolean("flagaccount", true)) {
                                        if (accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认收款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            orderPresenter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )

                                            orderPresenter.accountList2.add(spayrecord)
                                        }
                                    }

                                } else if (intArrayOf(0, 5, 103, 102, 4).contains(orderType)) {
                                    //获取默认付款账户
                                    val accountId = CommonUtil.toIntOrZero(extraData.getString("默认付款账户ID"))
                                    if (dataBundle.getBoolean("flagaccount", true)) {
                                        if (accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认付款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            orderPresenter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )

                                            orderPresenter.accountList2.add(spayrecord)
                                        }
                                    }
                                }
                            }
                        } else {
                            // Request 1 came from the delivery contact picker, so only the contact
                            // name is filled.
                            val flagstaffinfo = extraData.getString("职员信息", "")
                            setContactPerson(flagstaffinfo)
                        }
                    }
                    // The department always takes the picked id from "s_ID", and flagdepart turns
                    // false so a later handler pick keeps it.
                    64 -> {
                        val departId = CommonUtil.toIntOrZero(extraData.getString("s_ID"))
                        setDepartmentId(departId)
                        val departName = extraData.getString("部门名称")
                        setDepartmentName(departName)
                        dataBundle.putBoolean("flagdepart", false)
                        if (initialized) {
                            //部门ID变更时，重新定位价（销售价、采购价）
                            (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
                        }
                    }
                    75 -> {
                        val choices = extraData.getParcelable<ParcelableList<Map<String, String>>>("accounts")
                        if (choices != null && !BillUtils.isEmptyValue(choices)) {
                            var sum = BigDecimal.ZERO
                            // Several accounts show the multi-account name and set flagpay false;
                            // a single account shows its own "账户名称".
                            if (choices.items.size > 1) {
                                setAccountName("现金银行多账户")
                                dataBundle.putBoolean("flagpay", false)
                            }
                            else {
                                val firstAccountName = choices.items.first()["账户名称"]
                                setAccountName(firstAccountName ?: "")
                            }
                            choices.items.forEach {
                                sum = add2(sum, CommonUtil.toBigDecimal(it["支付金额"]))
                            }
                            // With one returned account, sum becomes 0 when the form had several
                            // accounts before, and falls back to the current payAmount when the
                            // returned amount compares equal to zero.
                            if (choices.size() == 1) {
                                if (orderPresenter.accountList2.size > 1) {
                                    sum = BigDecimal.ZERO
                                } else if (sum.compareTo(BigDecimal.ZERO) == 0) {
                                    sum = CommonUtil.toBigDecimal(payAmount)
                                }
                            }

                            orderPresenter.setAccountList(choices.items)
                            setPaymentAmount(CommonUtil.formatDecimal(sum, BillUtils.moneyScale))
                        }
                        // Set even when the picker returned no accounts, so later counterparty or
                        // staff picks stop replacing the account.
                        dataBundle.putBoolean("flagaccount", false)
                    }
                    98 -> {
                        val checkerId = CommonUtil.toIntOrZero(extraData.getString("职员ID"))
                        setSettlementStatus(checkerId)
                        val checkerName = extraData.getString("职员名称")
                        setAuditorName(checkerName)
                    }
                    107 -> {
                        val address = extraData.getString("地址", "")
                        setDeliveryAddress(address)
                        if (dataBundle.getBoolean("flagDlvM", true)) {
                            val handName = extraData.getString("联系人", "")
                            setContactPerson(handName)
                        }
                        val handPhone = extraData.getString("手机", "")
                        setContactPhone(handPhone)
                        // Marks the address as chosen by hand; the contact name is replaced only
                        // while flagDlvM is true.
                        dataBundle.putBoolean("flagDlvA", false)
                    }
                    300 -> {
                        val mapProduct: Parcelable? = extraData.getParcelable("membercard")
                        // A new card clears points and card payment, because those belonged to the
                        // previous card, and then offers repricing.
                        if (mapProduct is ParcelableMap<*, *>) {
                            setItemMap(mapProduct.getMap() as Map<String, String>)
                            setPointsValueText("")
                            setPointsMoneyText("")
                            setCardPayValue("")
                            (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
                        }
                    }
                }
            }
        }
    }


    // 加载结算单位信息，并按需回填此前预收/预付及应收/应付金额
    fun loadSettlementData(settlementMode: Int, shouldRecal: Boolean,
                           hasDelivery: Boolean) {
        // Sends request 61 with the given id as the last value; the first row of the answer
        // supplies settlement unit, balances and cycle. shouldRecal decides whether balances are
        // rewritten, and hasDelivery whether the "结算_" prefixed keys or the plain keys are read.
        // Types 0 and 1 also take the cycle and refresh the arrival date.
        val loadDicCallback = object : DataCallback {

            override fun onListLoaded(list: List<Map<String, String>>, keyword: Array<out String>, isEmpty: Boolean) {
                // Nothing is applied when the third callback argument is true or the fragment has
                // been detached.
                if (isEmpty || (activity == null)) return
                val item = list[0]
                val unitId = CommonUtil.toIntOrZero(item.get("结算单位ID"))
                // The settlement unit is only replaced when the row has a positive ID and the
                // order has no settlement unit yet, so a chosen unit is kept.
                if (unitId > 0 && settlementUnitId <= 0) {
                    setSettlementUnitId(unitId)
                    setSettlementUnitName(item.get("结算单位名称") ?: "")
                }
                if (shouldRecal) {
                    if (hasDelivery) {
                        // Types 5, 0, 3 and 100 read the prepaid and payable keys and format the
                        // prepaid value to BillUtils.moneyScale; other types read the pre-received
                        // and receivable keys.
                        if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                            setPrevPrepaid(CommonUtil.formatDecimal(item.get("结算_此前预收")))
                            setPrevReceivable(CommonUtil.formatDecimal(
                                    subtractString(CommonUtil.toBigDecimal(item.get("结算_此前应收")), item.get("结算_此前应付") ?: "0")))
                        } else {
                            setPrevPrepaid(CommonUtil.formatDecimal(item.get("结算_此前预付"), BillUtils.moneyScale))
                            setPrevReceivable(CommonUtil.formatDecimal(
                                    subtractString(CommonUtil.toBigDecimal(item.get("结算_此前应付")), item.get("结算_此前应收") ?: "0")))
                        }
                    } else if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                        // The plain keys go through subtractValue, not subtractString as the "结算_"
                        // keys do.
                        setPrevPrepaid(CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item.get("此前预收"))))
                        setPrevReceivable(CommonUtil.formatDecimal(
                                subtractValue(CommonUtil.toBigDecimal(item.get("此前应收")), item.get("此前应付"))))
                    } else {
                        setPrevPrepaid(CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item.get("此前预付")), BillUtils.moneyScale))
                        setPrevReceivable(CommonUtil.formatDecimal(
                                subtractValue(CommonUtil.toBigDecimal(item.get("此前应付")), item.get("此前应收"))))
                    }
                }
                if (intArrayOf(1, 0).contains(orderType)) {
                    // Without a monthly cycle the day offset comes from "应收应付款期限JS";
                    // refreshOrderDate then runs with the new values.
                    monthlyCycle = CommonUtil.isTrue(item.get("是否使用账期"))
                    if (monthlyCycle) {
                        cycleStartDay = CommonUtil.toIntOrZero(item.get("账期开始日期"))
                        setAdditionalType(CommonUtil.toIntOrZero(item.get("结算日期")))
                    } else
                        setAdditionalType(CommonUtil.toIntOrZero(item.get("应收应付款期限JS")))
                    refreshOrderDate()
                }
            }

            override fun handleError(failedMessage: String, errMsg: Exception?) {
                if (errMsg != null)
                    errMsg.printStackTrace()
            }
        }

        val filters = ArrayList<Any>()
        filters.add(61)
        filters.add("")
        filters.add(0)
        filters.add(0)
        filters.add(0)
        filters.add(1)
        filters.add(BaseApplication.getEffectiveUserId())
        filters.add(20)
        filters.add(0)
        filters.add(1)
        filters.add(settlementMode)
        dataCapture.load(loadDicCallback, filters, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore, the fragment registers itself again as page 0 with the host activity.
        if (savedInstanceState != null && activity != null) {
            (activity as BaseOrderAdd).setPage(0, this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {// 在onCreateView之后调用
        super.onViewCreated(view, savedInstanceState)
        // Order matters: listeners first, then the bundle restore, which may call loadAccounts
        // before the type layout is applied, then the type layout, then the permission loads.
        // initialized turns true once those loads are started, without waiting for their answers.
        onDataReset()
        bindListeners()
        // An empty bundle skips the restore, so the fields keep their empty initial values.
        if (!dataBundle.isEmpty) {
            loadOrderArguments()
            restoreOrderState()
        }
        applyBillTypeVisibility()
        loadOrderTypeConfig()
        initialized = true
    }
}
