package app.order2

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import billing.createResultCallback
import callback.DataCallback
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import app.order.OrderData
import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.ParcelableList
import java.util.ArrayList
import java.util.Calendar

open class OrderAddFragment : DecimalFragment(), View.OnClickListener,
    View.OnFocusChangeListener {

    private var rootView: View? = null
    protected var orderType = 0
    private var partnerId = 0
    private var cardQueryInFlight = false
    private var allowEdit = false
    private var cachedItems: HashMap<*, *>? = null
    private var initialized = false
    private lateinit var flags: Map<String, Boolean>
    var orderPresenter: OrderData = OrderData()
        private set
    var dataBundle: Bundle = Bundle()
        private set

    // Fills the header fields from the values passed in dataBundle
    private fun loadFromBundle() {
        val partnerName = dataBundle.getString("名称", "")
        setPartnerName(partnerName)
        setPartnerId(CommonUtil.toIntOrZero(dataBundle.getString("s_ID")))

        if (BaseApplication.isReady()) {
            val handlerId = CommonUtil.toIntOrZero(dataBundle.getString("对口联系人ID"))
            setHandlerId(handlerId)

            if (currentHandlerId > 0) {
                val handlerName = dataBundle.getString("对口联系人", "")
                setHandlerName(handlerName)
            }

            //结余控件
            val prevBlance = CommonUtil.toBigDecimal(dataBundle.getString("结算_此前应收"))
            val prevDebt = dataBundle.getString("结算_此前应付")
            // Balance is earlier receivable minus earlier payable, then formatted; for example,
            // 100 receivable and 30 payable gives 70.
            val prevSrcBalance = subtractString(prevBlance, prevDebt)
            val prevReceivable = CommonUtil.formatDecimal(prevSrcBalance)
            setPrevReceivable(prevReceivable)

            // Only order type 5 reads the earlier prepaid value; every other type reads the
            // earlier pre-received value. Either one is formatted to 8 decimals.
            val prevSrcPrepayments = if (orderType in intArrayOf(5))
                CommonUtil.toBigDecimal(dataBundle.getString("结算_此前预付")) else
                CommonUtil.toBigDecimal(dataBundle.getString("结算_此前预收"))
            val prevPrepayments = CommonUtil.formatDecimal(prevSrcPrepayments, 8)
            setPrevPrepaid(prevPrepayments)
            //结算单位
            setSettlementUnitId(CommonUtil.toIntOrZero(dataBundle.getString("结算单位ID")))
            if (currentSettlementUnitId > 0) {
                val settlementUnitName = dataBundle.getString("结算单位名称", "")
                setSettlementUnitName(settlementUnitName)
            }
            //部门
            setDepartmentId(CommonUtil.toIntOrZero(dataBundle.get("对口联系人部门ID")))
            if (currentDepartmentId > 0) {
                val departmentName = dataBundle.getString("对口联系人部门", "")
                setDepartmentName(departmentName)
            }
        }
    }

    // Applies the default rows from "defultset" to the fields that have no value yet
    private fun applyDefaultSet() {
        val defultset = dataBundle.getParcelable("defultset") as ParcelableList?
        val result = defultset?.items
        // Rows 0 to 7 are read by index below, so a list with fewer than eight rows skips every
        // default.
        if (result != null && result.size >= 8) {

            (result[0] as Map<*, *>)?.let { it ->
                val handlerId = CommonUtil.toIntOrZero(it["基本信息ID"])
                // A default handler only fills an empty one, so a handler id already taken from
                // dataBundle wins.
                if (handlerId > 0 && currentHandlerId <= 0) {
                    setHandlerId(handlerId)
                    setHandlerName(it["名称"] as String? ?: "")
                    setContactTel(it["tel"] as String? ?: "")
                    setContactPhone(it["phone"] as String? ?: "")
                }
            }

            (result[1] as Map<*, *>)?.let { it ->
                val departmentId = CommonUtil.toIntOrZero(it["基本信息ID"])
                if (departmentId > 0 && currentDepartmentId <= 0) {
                    setDepartmentId(departmentId)
                    setDepartmentName(it["名称"] as String? ?: "")
                }
            }

            if (orderType in intArrayOf(5, 4, 14, 7, 0)) {
                (result[5] as Map<*, *>)?.let { it ->
                    //仓库
                    val storage1Id = CommonUtil.toIntOrZero(it["基本信息ID"])
                    if (storage1Id > 0 && currentStorage1Id <= 0) {
                        setStorage1Id(storage1Id)
                        setWarehouse1Name(it["名称"] as String? ?: "")
                    }
                    // The in_hw flag is written even when an existing storage id is kept.
                    dataBundle.putBoolean("in_hw", CommonUtil.isTrue(it["in_hw"]))
                }
            }

            if (orderType in intArrayOf(6, 1, 14, 7, 1002, 3)) {
                (result[4] as Map<*, *>)?.let { it ->
                    //仓库
                    val storage2Id = CommonUtil.toIntOrZero(it["基本信息ID"])
                    if (storage2Id > 0 && currentStorage2Id <= 0) {
                        setStorage2Id(storage2Id)
                        setWarehouseName(it["名称"] as String? ?: "")
                    }
                    // The out_hw flag is written even when an existing storage id is kept.
                    dataBundle.putBoolean("out_hw", CommonUtil.isTrue(it["out_hw"]))
                }
            }

            // Types 5, 0 and 3 take the partner default from row 3; all others take it from row 2.
            val mapData =
                if (orderType in intArrayOf(5, 0, 3)) result[3] as Map<*, *> else
                    result[2] as Map<*, *>
            (mapData)?.let { it ->
                //客户
                val partnerId = CommonUtil.toIntOrZero(it["基本信息ID"])
                // Unlike the other defaults, this replaces a partner that is already set whenever
                // the ids differ. Type 7 never takes a default partner.
                if (partnerId > 0 && orderType != 7 && partnerId != currentPartnerId) {
                    setPartnerId(partnerId)
                    setPartnerName(it["名称"] as String? ?: "")
                    dataBundle.putString("往来单位地址", it["add"] as String?)
                }
            }

            val mapData2 =
                if (orderType in intArrayOf(5, 0, 100, 102, 103)) result[6] as Map<*, *> else
                    result[7] as Map<*, *>
            val payId = CommonUtil.toIntOrZero(mapData2["基本信息ID"])
            // For the listed order types, pay ids 56 and 57 become 0, so no default account row is
            // added for them.
            val accountId = if (orderType in intArrayOf(101, 100, 102, 103, 5, 6, 3, 4) &&
                payId >= 56 && payId <= 57) 0 else payId

            if (accountId > 0 && orderType != 7) {
                // The default account is added only to an empty list, so rows that are already
                // present are kept.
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

    private fun requestBillNo() {
        val callback = object : DataCallback {
            override fun onSuccess(
                list: List<Map<String, String>>,
                keyword: Array<String>,
                isCached: Boolean
            ) {
                // Cached results and results arriving after the fragment has detached are ignored.
                // Only a fresh, non-empty number sets the document number.
                if (!isCached && activity != null) {
                    val billNo = list[0]["单据编号"]
                    if (!BillUtils.isEmptyValue(billNo)) {
                        // Records whether the number was obtained while offline.
                        dataBundle.putBoolean("reGetNo", BaseApplication.isOfflineMode())
                        setDocNo(billNo ?: "")
                    }
                }
            }

            override fun onError(message: String, exception: Exception?) {
                exception?.printStackTrace()
                activity?.let { DialogUtil.showToast(it, message) }
            }
        }
        val list = ArrayList<Any>()
        list.add(96)
        list.add(orderType)
        list.add(dataBundle.getString("orderdate", ""))
        list.add(BaseApplication.getEffectiveUserId())
        dataCapture.query(callback, list, false)
    }

    // Loads the account rows when the account layout is shown, otherwise falls back to the cash account
    private fun loadAccounts() {
        // The remote account query runs only when no card query is in flight and the account
        // layout is visible. Otherwise the list is reset to the cash row only when editing is
        // allowed.
        if (!cardQueryInFlight &&
            (findCachedView(R.id.accountlayout) as LinearLayout).visibility == View.VISIBLE
        ) {
            dataCapture.request(createResultCallback(requireContext(), { l, _ ->
                setShowDetail(true)

                // The row holding the account name depends on isAllowed for this order type.
                val name = if (isAllowed(orderType, 1))
                    l[7]["名称"] else
                    l[6]["名称"]

                setAccountName(name ?: "")
                // Editing is allowed only when the returned account name equals "现金".
                setAllowEdit(accountName == "现金")

                if (isEditable) {
                    // Replaces the whole list with a single cash row with amount "0" and id "6".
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
                setShowDetail(exception != null)
                val context: Context = requireContext()
                DialogUtil.showToast(context, msg)
            }), arrayListOf(99, -1, -1, -1, -1, -1, -1, 6, 6, BaseApplication.getEffectiveUserId()))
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

    private fun pickDate(view: TextView) {
        val context: Context = requireContext()
        DialogUtil.showDatePickerDialog(
            context,
            view.text.toString(),
            object : DialogUtil.DateCallback {
                override fun onDateSelected(calendar: Calendar) {
                    val sdf = BillUtils.dateFormat
                    val date = calendar.time
                    // Views are matched by identity against the cached views. A picker opened from
                    // any other view changes nothing.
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

}
