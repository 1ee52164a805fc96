package app.order2

import android.os.Bundle
import android.view.View
import callback.DataCallback
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseOrderAdd
import common.CommonData
import common.Misc
import delegate.BindingProperty
import java.util.Date
import kotlin.properties.Delegates
import app.order.OrderData

class OrderAddFragment : DecimalFragment(), View.OnClickListener, View.OnFocusChangeListener {

    var dataBundle: Bundle = Bundle()

    private var checkedFlags: Map<String, Boolean> = HashMap()

    private var accountAdapter: OrderData? = null

    private var initialized = false

    // 加载结算单位信息，并按需回填此前预收/预付及应收/应付金额
    fun loadSettlementData(settlementMode: Int, shouldRecal: Boolean,
                           hasDelivery: Boolean) {
        val loadDicCallback = object : DataCallback {

            override fun onListLoaded(list: List<Map<String, String>>, keyword: Array<out String>, isEmpty: Boolean) {
                // An empty result or a detached fragment leaves every field as it was; only the
                // first row is read.
                if (isEmpty || (activity == null)) return
                val item = list[0]
                val unitId = Misc.toIntOrZero(item.get("结算单位ID"))
                // The settlement unit is only replaced when the row has a positive ID and the
                // order has no lines yet, so existing lines keep their unit.
                if (unitId > 0 && orderCount <= 0) {
                    setSettlementUnitId(unitId)
                    setSettlementUnitName(item.get("结算单位名称") ?: "")
                }
                if (shouldRecal) {
                    if (hasDelivery) {
                        // Types 5, 0, 3 and 100 read the 预付/应付 side and subtract 应收 from 应付; all
                        // other types do the opposite.
                        if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                            setPrevPrepaid(Misc.formatString(item.get("结算_此前预收")))
                            setPrevReceivable(Misc.formatString(
                                    subtractString(Misc.parse(item.get("结算_此前应收")), item.get("结算_此前应付") ?: "0")))
                        } else {
                            setPrevPrepaid(Misc.formatString(item.get("结算_此前预付"), CommonData.MONEYDECIMAL))
                            setPrevReceivable(Misc.formatString(
                                    subtractString(Misc.parse(item.get("结算_此前应付")), item.get("结算_此前应收") ?: "0")))
                        }
                    } else if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                        setPrevPrepaid(Misc.formatString(Misc.parse(item.get("此前预收"))))
                        setPrevReceivable(Misc.formatString(
                                subtractValue(Misc.parse(item.get("此前应收")), item.get("此前应付"))))
                    } else {
                        setPrevPrepaid(Misc.formatString(Misc.parse(item.get("此前预付")), CommonData.MONEYDECIMAL))
                        setPrevReceivable(Misc.formatString(
                                subtractValue(Misc.parse(item.get("此前应付")), item.get("此前应收"))))
                    }
                }
                // Only types 1 and 0 take cycle settings, and the order date is refreshed after
                // they change.
                if (intArrayOf(1, 0).contains(orderType)) {
                    setMonthlyCycle(Misc.isTrue(item.get("是否使用账期")))
                    if (isAuditRequired) {
                        setCycleStartDay(Misc.toIntOrZero(item.get("账期开始日期")))
                        setAdditionalType(Misc.toIntOrZero(item.get("结算日期")))
                    } else
                        setAdditionalType(Misc.toIntOrZero(item.get("应收应付款期限JS")))
                    refreshOrderDate()
                }
            }

            // Errors are only printed, so the previous settlement values stay in place.
            override fun handleError(failedMessage: String, errMsg: Exception?) {
                if (errMsg != null)
                    errMsg.printStackTrace()
            }
        }

        // The loader reads these filters by position, so their order must stay as it is;
        // settlementMode goes last.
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
        dataCapture.loadData(loadDicCallback, filters, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, the fragment registers itself again as page 0.
        if (savedInstanceState != null && activity != null) {
            (activity as BaseOrderAdd).setPage(0, this)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {// 在onCreateView之后调用
        super.onViewCreated(view, savedInstanceState)
        // Reset runs first so that values restored from dataBundle are not wiped afterwards.
        onDataReset()
        bindListeners()
        if (!dataBundle.isEmpty) {
            loadOrderArguments()
            restoreOrderState()
        }
        applyBillTypeVisibility()
        loadOrderTypeConfig()
        // Set last, once binding, restore and config loading are done.
        initialized = true
    }

    /**
     * Reading a notNull property before it is assigned throws IllegalStateException.
     */
    var settleDate: Date by Delegates.notNull()

    var orderId: Int by Delegates.notNull()

    protected var orderNumber: String by Delegates.notNull()

    var customerId by BindingProperty<OrderAddFragment, Int>()

    protected var orderCount by BindingProperty<OrderAddFragment, Int>()

    protected var remark by BindingProperty<OrderAddFragment, String>()

    protected var warehouseId by BindingProperty<OrderAddFragment, Int>()

    protected var staffId by BindingProperty<OrderAddFragment, Int>()

    var departmentId by BindingProperty<OrderAddFragment, Int>()

    protected var projectId by BindingProperty<OrderAddFragment, Int>()

    protected var currencyId: Int by Delegates.notNull()

    var itemMap by BindingProperty<OrderAddFragment, MutableMap<String, String>>()

    protected var checkedFlag by BindingProperty<OrderAddFragment, Boolean>()

    protected var summary by BindingProperty<OrderAddFragment, String>()

    protected val checkedMap: Map<String, Boolean> get() = this.checkedFlags

    val orderPresenter: OrderData? get() = this.accountAdapter
}
