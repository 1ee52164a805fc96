package app.order2

import android.os.Bundle
import android.view.View
import app.order.OrderData
import data.SqlCacheDataBaseHelper
import delegate.ValueDelegate
import java.util.Date
import kotlin.properties.Delegates

/**
 * This fragment handles its own view clicks and focus changes, so one handler each must tell the
 * source views apart.
 */
open class OrderAddFragment : DecimalFragment(), View.OnClickListener, View.OnFocusChangeListener{

    private var rootView: View? = null

    private var queryCardId = 0
    private var isSelect = false

    /**
     * Reading a Delegates.notNull() property before its first assignment throws
     * IllegalStateException, so this must be set before any read.
     */
    private var orderdatetime: Date by Delegates.notNull()

    private var savedBundle: Bundle? = null

    /**
     * Public and notNull, so other callers must not read it before this fragment assigns it, or
     * IllegalStateException is thrown.
     */
    var orderid: Int by Delegates.notNull()

    private var featureMap: Map<String, Boolean>? = null

    private var orderno: String by Delegates.notNull()

    private var accountAdapter : OrderData?=null

    private var partnerid: Int by ValueDelegate(0)
    private var settleid: Int by ValueDelegate(0)
    private var settle: String by ValueDelegate("")
    private var stock: String by ValueDelegate("")
    private var partner: String by ValueDelegate("")
    private var outstock: String by ValueDelegate("")
    private var staff: String by ValueDelegate("")
    private var depart: String by ValueDelegate("")
    private var account: String by ValueDelegate("")
    private var audit: String by ValueDelegate("")
    private var storeid: Int by ValueDelegate(0)
    private var outstockid: Int by ValueDelegate(0)
    private var pricerate: Int by ValueDelegate(0)
    private var staffid: Int by ValueDelegate(0)
    private var departid: Int by ValueDelegate(0)

    /**
     * Each notNull field from here down must be assigned before it is first read.
     */
    private var alreadypay: String by Delegates.notNull()
    private var alreadyprepay: String by Delegates.notNull()
    private var pricetracked: Int by Delegates.notNull()
    private var orderdate: String by ValueDelegate("")
    private var arrivedate: String by Delegates.notNull()
    private var notes: String by Delegates.notNull()
    private var additional: String by Delegates.notNull()
    private var paymoney: String by Delegates.notNull()

    /**
     * Built on first access, not at construction; that first access must happen while the fragment
     * is attached, since activity!! throws otherwise.
     */
    private val sqlHelper by lazy { SqlCacheDataBaseHelper(activity!!) }

    var pointvalue: String by ValueDelegate("")
    var pointmoney : String by ValueDelegate("")
    var cardpayvalue : String by Delegates.notNull()
    private var auditid : Int by Delegates.notNull()
    private var vipCard: Map<String, *> by ValueDelegate(HashMap<String, Any?>())
    private var isshowprice: Boolean by ValueDelegate(false)
    private var isshowcost: Boolean by Delegates.notNull()
    private var staffTel: String by Delegates.notNull()
    private var staffPhone: String by Delegates.notNull()
    private var unitTel: String by Delegates.notNull()
    private var unitMobile: String by Delegates.notNull()

    private var deliverymen: String by ValueDelegate("")
    private var deliveryadd : String by ValueDelegate("")
    private var deliveryMobile : String by Delegates.notNull()

    //判断是否是转单过来的单据
    private var isTransfer = false
    private var mDepartId = -1
    private var directId = 0
    private var partnerSelect = false
    private var isOutStore: Boolean = false

}
