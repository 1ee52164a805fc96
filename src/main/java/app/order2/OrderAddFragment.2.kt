package app.order2

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.core.BindingProperty
import app.data.DataCallback
import app.order.OrderData
import app.report.SortableListAdapter
import app.util.CommonData
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.PermissionLoader
import com.fensatra.t1fx.AppIds
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseOrderAdd
import java.util.Date

/**
 * Order entry header form: loads permission maps, fills defaults and reacts to clicks and focus
 * changes on its fields.
 */
open class OrderAddFragment : DecimalFragment(), View.OnClickListener, View.OnFocusChangeListener {

    private lateinit var bundleState: k.e.d_2
    private lateinit var discountCount: k.e.d_2

    private var rootView: View? = null

    private var orderType: Int = 0


    private var auditRequired: Boolean = false

    private lateinit var checkedFlags: Map<String, Boolean>

    private var cycleStartDay: Int = 0

    private var additionalType: Int = 0

    private lateinit var deliveryRequest: BindingProperty

    private var cardQueryInFlight: Boolean = false

    private var allowEdit: Boolean = false

    private lateinit var counterpartyId: BindingProperty
    private lateinit var dataBundle: Bundle

    private var cachedItems: HashMap<*, *>? = null

    private var initialized: Boolean = false

    private lateinit var configFlags: k.e.d_2

    private lateinit var cashBundle: k.e.d_2

    private lateinit var counterpartyIdState: k.e.d_2

    private lateinit var handlerIdProp: k.e.d_2

    private lateinit var additionalDelegate: BindingProperty

    private lateinit var cardFields: BindingProperty

    private lateinit var dataSource: k.c_2

    private lateinit var cardPayProperty: k.e.d_2

    private lateinit var accountHolder: BindingProperty

    private lateinit var contactHolder: BindingProperty

    private lateinit var deliveryAddDelegate: k.e.d_2

    private lateinit var amountHolder: BindingProperty

    private lateinit var accountAdapter: OrderData

    private lateinit var configFetcher: BindingProperty

    private fun setupPriceSpinner() {
        requireView().findViewById<LinearLayout>(AppIds.Ids.pricelayout).visibility = View.VISIBLE
        val adapter = object : SortableListAdapter<String>(activity) {
            override fun getLayoutId(): Int {
                return R.layout.spinneritem
            }
            public override fun bindViewHolder(holder: ViewHolder, pos: Int) {
                val tv: View = holder.findViewById(R.id.textView)
                (tv as TextView).setText(getItem(pos))
            }
        }
        val items = resources.getStringArray(R.array.customer_price).toList()
        adapter.addItems(items)
        requireView().findViewById<Spinner>(AppIds.Ids.pricerates).adapter = adapter
        requireView().findViewById<Spinner>(AppIds.Ids.pricerates).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, arg3: Long) {
                // Position 0 is always allowed; 1..10 are preset prices, 11..15 named goods prices
                val allowed = if (pos == 0) {
                    true
                } else if (pos in 1..10) {
                    // The key is built from the position, e.g. position 3 checks "商品预设售价3"; a
                    // missing key counts as denied.
                    getCheckedMap()["商品预设售价$pos"] ?: false
                } else if (pos in 11..15) {
                    val pn = adapter.getItem(pos)
                    // Positions 11..15 look up the item's own label, so reordering or renaming
                    // entries in customer_price changes which permission key is checked.
                    getCheckedMap().get("商品${pn}") ?: false
                } else {
                    false
                }
                // pos is shadowed so a denied choice falls back to 0, the one position that never
                // needs a permission, and setAuditorId always gets a permitted index.
                var pos = pos
                if (!allowed) {
                    DialogUtil.showToast(context, "你没有权限选择此价格")
                    pos = 0
                    requireView().findViewById<Spinner>(AppIds.Ids.pricerates).setSelection(0, true)
                }
                setAuditorId(pos)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    private fun applySystemConfig() {
        val r1 = PermissionLoader(activity, "systemconfig")
        r1.setOrderType(orderType)
        r1.setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(res: Map<String, Boolean>?) {
                if (res != null) {
                    getCheckedMap().putAll(res)
                    val auditTrue = CommonUtil.isTrue(res.get("必须审核后才能过账"))
                    getSavedState().putBoolean("mustauditid", auditTrue)
                    if (CommonUtil.isTrue(res.get("录入单据时系统默认审核人是制单人"))) {
                        // The creator becomes the default auditor only without a positive store
                        // id, and only when the app is ready or the 审核 permission is set.
                        if (this@OrderAddFragment.getStoreId() <= 0 && (BaseApplication.isReady()
                                || getCheckedMap().get("审核") ?: false)) {
                            setSettlementStatus(BaseApplication.getPlatformId())
                            setAuditorName(BaseApplication.getEmpName())
                        }
                    } else if (BaseApplication.isReady()) {
                        setSettlementStatus(-1)
                        setAuditorName("多级审核")
                    }
                    // Cash accounts are reloaded only for a form with no accounts yet, no positive
                    // getIntValueB() and the flag explicitly true; null counts as false.
                    if (getOrderPresenter().getAccountList2().isEmpty()
                        && getIntValueB() <= 0
                        && res.get("录入单据时默认单据收付款账户为现金账户") == true
                    ) {
                        this@OrderAddFragment.reloadAccounts()
                    }
                    // This runs after the default auditor was filled in above, so when posting
                    // needs an audit and getStoreId() <= 0 the auditor name ends up empty.
                    if (auditTrue && this@OrderAddFragment.getStoreId() <= 0) {
                        setAuditorName("")
                    }
                    if (CommonUtil.isTrue(res.get("操作员可以选择审核人"))) {
                        requireView().findViewById<TextView>(AppIds.Ids.auditname).setOnClickListener(this@OrderAddFragment)
                    }
                    val et = requireView().findViewById<EditText>(AppIds.Ids.note)
                    val autoSummary = getCheckedMap().get("录入单据时单据自动生成摘要")
                    // A missing auto-summary flag leaves the note editable.
                    et.isEnabled = !(autoSummary ?: false)
                    // The fixed summary goes only onto new orders; an order being edited keeps its
                    // own text.
                    if (!requireView().findViewById<EditText>(AppIds.Ids.note).isEnabled
                        && !getOrderPresenter().getEdit2()
                    ) {
                        setSummary("APP提交单据")
                    }
                    // A missing or non-numeric card id parses to 0, which skips all card handling.
                    if (CommonUtil.toIntOrZero(getSavedState().getString("会员卡ID")) > 0) {
                        if (getSavedState().getBoolean("edit", false)) {
                            this@OrderAddFragment.queryCardInfo(getSavedState().getString("会员卡", ""))
                        } else if (!((getOrderType() == 4 || getOrderType() == 1)
                                    && getSavedState().getParcelable<Parcelable>("orders") != null && CommonUtil.isTrue(res.get("单据复制时同时复制会员卡信息")))
                        ) {

                            arrayOf("会员卡", "持卡人", "送货联系人", "会员名称", "余额", "可用积分", "本单积分", "储值卡支付", "累计应收", "会员卡名称",
                                "储值余额", "送货地址").forEach { getSavedState().remove(it) }
                        } else {
                            this@OrderAddFragment.queryCardInfo(getSavedState().getString("会员卡", ""))
                        }
                    }
                    if (!BaseApplication.isReady()) {
                        this@OrderAddFragment.showMultiAudit()
                    }
                }

            }
        })
    }

    /**
     * Puts the form back to a new blank order. The flags are all set true before the fields are
     * cleared.
     */
    private fun resetForm() {
        val sdf = CommonData.DATE_FORMAT
        dataBundle.putBoolean("flagaccount", true)
        dataBundle.putBoolean("flagstaff", true)
        dataBundle.putBoolean("flagdepart", true)
        dataBundle.putBoolean("flagsettle", true)
        dataBundle.putBoolean("flagDlvM", true)
        dataBundle.putBoolean("flagDlvA", true)
        dataBundle.putBoolean("flagpay", true)
        accountAdapter.getAccountList2().clear()
        dataBundle.putBoolean("reGetNo", BaseApplication.isOfflineMode())
        setPartnerId(0)
        setOrderDate("")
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
        setBillDate(today)
        setDate("")
        setAdditionalInfo("")
        // This reads checkedFlags, not getCheckedMap(), and adds a trailing colon that the summary
        // set in applySystemConfig lacks.
        setSummary(if (CommonUtil.isTrue(checkedFlags.get("录入单据时单据自动生成摘要"))) "APP提交单据:" else "")
        setTextValueA("")
        setContactPerson("")
        setContactPhone("")
        setPaymentAmount("")
        // When ready, the settlement unit is cleared. Otherwise a positive store id clears the
        // auditor instead.
        if (BaseApplication.isReady()) {
            setSettlementUnitId(0)
            setSettlementUnitName("")
        } else if (this@OrderAddFragment.getStoreId() > 0) {
            setSettlementStatus(0)
            setAuditorName("")
        }
        setPrevReceivable("")
        setPrevPrepaid("")
        // Order type 1002 wipes the item list and tells the user. Other types only reset the page
        // selection and the repricing prompt.
        if (orderType == 1002) {
            (activity as BaseOrderAdd).applyToPages(1, ListIdNegateLambda).also {
                DialogUtil.showToast(context, "仓库信息变动，商品明细已被清空")
            }
        } else {
            (activity as BaseOrderAdd).resetPageSelection(-1)
            (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
        }
        // The bill number is requested last, after every header field has been cleared.
        this@OrderAddFragment.requestBillNo()
    }

    private fun loadOrderTypeConfig() {
        val r1 = PermissionLoader(activity, "order_type_conf")
        r1.setOrderType(orderType)
        r1.setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(res: Map<String, Boolean>) {
                getCheckedMap().putAll(res)
                // Price tracking is 1 only when getIntValueM() is 1 and whole-order discount is
                // allowed; otherwise 0.
                setPriceTracking(
                    if (this@OrderAddFragment.getIntValueM() == 1 &&
                        res.get("允许整单优惠") == true) 1 else 0
                )
            }
        })

        PermissionLoader(activity, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(res: Map<String, Boolean>) {
                getCheckedMap().putAll(res)
                setAllowPrint(res.get("查看成本权限") ?: false)
                setCheckedFlag(res.get("查看金额权限") ?: false)
                // A copied order (orders parcel present, not in edit mode) asks for a fresh bill
                // number when the numbering rule applies or the app is offline.
                if (getSavedState().containsKey("orders") &&
                    !this@OrderAddFragment.getSavedState().getBoolean("edit", false)) {
                    val billNoRule = getCheckedMap().get("单据编号生效规则")
                    if (billNoRule == true || BaseApplication.isOfflineMode()) {
                        requestBillNo()
                    }
                }
                requireView().findViewById<EditText>(AppIds.Ids.docno).setEnabled(res.get("允许修改单据编号") ?: false)
                requireView().findViewById<TextView>(AppIds.Ids.docdate).setEnabled(res.get("允许修改单据日期") ?: false)
                // For order types 0, 3 and 5, pay_money stops taking focus when points or card pay
                // is disabled.
                if (!this@OrderAddFragment.isPointsEnabled() || !this@OrderAddFragment.isCardPayEnabled()) {
                    if (intArrayOf(5, 3, 0).contains(getOrderType())) {
                        requireView().findViewById<EditText>(AppIds.Ids.pay_money).setFocusable(false)
                    }
                }
                // systemconfig is loaded only after ordergoods has answered, so its values are
                // added to the checked map last and overwrite any keys the two share.
                applySystemConfig()
            }
        })
    }

    private fun bindListeners() {
        requireView().findViewById<EditText>(AppIds.Ids.docno).setOnClickListener(this)
        requireView().findViewById<Button>(AppIds.Ids.reset).setOnClickListener(this)
        requireView().findViewById<Button>(AppIds.Ids.print).setOnClickListener(this)
        requireView().findViewById<ImageView>(AppIds.Ids.auditdel).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.staffnaeme).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.departname).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.partnername).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.comestocktext).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.arrival).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.docdate).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.pay_account).setOnClickListener(this)
        requireView().findViewById<TextView>(AppIds.Ids.outstocktext).setOnClickListener(this)
        requireView().findViewById<ImageView>(AppIds.Ids.arrow_more).setOnClickListener(this)
        requireView().findViewById<CheckBox>(AppIds.Ids.pricetricking).setOnClickListener(this)
        requireView().findViewById<EditText>(AppIds.Ids.docno).onFocusChangeListener = this
        requireView().findViewById<EditText>(AppIds.Ids.docno).textSize = 14f
        requireView().findViewById<EditText>(AppIds.Ids.note).onFocusChangeListener = this
        requireView().findViewById<EditText>(AppIds.Ids.doc_additional).onFocusChangeListener = this
        requireView().findViewById<EditText>(AppIds.Ids.pay_money).onFocusChangeListener = this
        (requireView().findViewById<EditText>(AppIds.Ids.pay_money) as TextView).addTextChangedListener(PayAmountResetWatcher(requireView().findViewById<EditText>(AppIds.Ids.pay_money) as TextView, this@OrderAddFragment))
        (requireView().findViewById<EditText>(AppIds.Ids.deliveryman) as TextView).addTextChangedListener(DeliveryManResetWatcher(requireView().findViewById<EditText>(AppIds.Ids.deliveryman) as TextView, this@OrderAddFragment))
        (requireView().findViewById<EditText>(AppIds.Ids.deliveryadds) as TextView).addTextChangedListener(DeliveryAddressResetWatcher(requireView().findViewById<EditText>(AppIds.Ids.deliveryadds) as TextView, this@OrderAddFragment))
    }

    /**
     * Returns true only when there were extra fields to clear. Focus moves to the membership field
     * either way.
     */
    private fun clearMembership(): Boolean {
        val emptyResult = getExtraFields().isEmpty()
        dataBundle.putBoolean("flagadd", true)
        requireView().findViewById<TextView>(AppIds.Ids.membershiptext).setFocusable(true)
        requireView().findViewById<TextView>(AppIds.Ids.membershiptext).setFocusableInTouchMode(true)
        requireView().findViewById<TextView>(AppIds.Ids.membershiptext).requestFocus()
        if (!emptyResult) {
            setCustomerCode("")
            setContactName("")
            setInvoiceNumber("")
            dataBundle.putString("memcardno", "")
            setItemMap(LinkedHashMap<String, String>())
            dataBundle.remove("membership")
            dataBundle.remove("会员卡")
            dataBundle.remove("持卡人")
            dataBundle.remove("会员卡名称")
            dataBundle.remove("余额")
            dataBundle.putString("pointmoney", "")
            dataBundle.putString("pointvalue", "")
            dataBundle.putString("cardpayvalue", "")
            requireView().findViewById<LinearLayout>(AppIds.Ids.pointlayout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(AppIds.Ids.pointvaluelayout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(AppIds.Ids.paycardlayout).visibility = View.GONE
            // Delivery details are reloaded only for order type 1 with a positive getIntValueG().
            if (getIntValueG() > 0 && orderType == 1) loadDeliveryInfo()
        }
        return !emptyResult
    }

    private fun loadDeliveryInfo() {
        getDataCapture().query(object : DataCallback {
            override fun onError(message: String?, throwable: Exception?) {
                setTextValueA("")
            }
            override fun onData(rows: List<Map<String, String>>?, headers: Array<String>?, complete: Boolean) {
                // With complete false the first row is used. Address and contact are overwritten
                // only while flagDlvA is true (absent counts as true), and the phone always is.
                if (!complete) {
                    if (getSavedState().getBoolean("flagDlvA", true)) {
                        val value = rows?.get(0)?.get("地址") ?: ""
                        setTextValueA(value)
                        setContactPerson(rows?.get(0)?.get("联系人") ?: "")
                    }
                    setContactPhone(rows?.get(0)?.get("手机") ?: "")
                } else {
                    if (getSavedState().getBoolean("flagDlvA", true)) {
                        setTextValueA("")
                        // The contact is cleared only when both flagDlvA and flagDlvM are true.
                        if (getSavedState().getBoolean("flagDlvM", true)) {
                            setContactPerson("")
                        }
                    }
                    setContactPhone("")
                }
            }
        }, 107, 20, 1, getIntValueG(), CommonUtil.toIntOrZero(getExtraFields().get("卡ID")))
    }

    /**
     * A saved orders parcel only reloads accounts and keeps its own date. Otherwise fields come
     * from the bundle or from defaults, and the bill date is set to today.
     */
    private fun restoreOrderState() {
        if (dataBundle.getParcelable<Parcelable>("orders") != null) {
            reloadAccounts()
        } else {
            if (dataBundle.getBoolean("iscustomer", false)) {
                fillFromBundle()
            } else {
                applyDefaultSet()
            }
            setBillDate(CommonData.DATE_FORMAT.format(Date()))
        }

    }

}
