/*
 * Drives an Android fragment that edits one bill line, held as the string-keyed map item, across
 * many order types. User input arrives through onClick, onFocusChange and onActivityResult. Each
 * path updates item, usually calls recalcAmounts to derive the money fields, and then calls
 * refreshView, which clamps values, writes the row through helper and repaints the widgets from
 * item. Prices and available stock come back asynchronously from dataCapture callbacks.
 * Permissions load in bindListeners, and while the permissions map is still empty, price display
 * and field locking are skipped. onCreate, onCreateView and onViewCreated each rely on state set
 * by the step before.
 */
package app.order2

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import app.billing.OrderCacheDb
import app.data.DataCallback
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.EDchoiceActivility
import com.fensatra.t1fx.activity.GoodsPriceChoose
import com.fensatra.t1fx.activity.Goods_Edit_Detail
import com.fensatra.t1fx.activity.SerialNumChoose
import com.fensatra.t1fx.activity.UnitChoose
import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.PermissionLoader
import app.order2.BaseOrderFragment as DecimalFragment
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import kotlin.properties.Delegates

class GoodsEditFragment : DecimalFragment(), View.OnClickListener, View.OnFocusChangeListener {
    private var orderType: Int = 0
    /**
     * Upper bound that the discount checks in onFocusChange test against. It is fixed, while
     * minDiscount is filled in from the numeric permissions once the order_type_conf loader
     * answers.
     */
    private val maxDiscount = 10000.0     //最大折扣
    private var minDiscount = 0.0         //最小折扣
    private var priceLayout: LinearLayout? = null    //单价整个布局
    private var canViewAmount: Boolean = false // 查看金额
    private var clearPriceOnGift: Boolean = false  //选择赠品单价清零
    /**
     * Read from the stocknum argument in onCreate. It selects the layout through isAllowed, picks
     * the permission key prefix for order type 14 and chooses the helper row key in refreshView.
     */
    private var stockNum: Int = 1       //出入库参数（1出库，2入库）
    private var partnerId: Int = 0
    private var staffId: Int = 0
    private var hwOutView: TextView? = null
    /**
     * Number of serial numbers on the line. The minus button never lowers 数量 below it; it stays 0
     * for order type 1002, so the floor there is zero.
     */
    private var serialQty: Int = 0

    /**
     * Must be assigned before the first refreshView call, since refreshView writes every change
     * through it; an unassigned lateinit throws on access.
     */
    lateinit var helper: OrderCacheDb
    /**
     * The single source of truth for the line. Widgets are only a view of it, and refreshView
     * re-renders them from these keys after every change.
     */
    var item: MutableMap<String, String> = LinkedHashMap()
    /**
     * Stays empty until the order_type_conf loader answers. bindListeners and refreshView both use
     * emptiness to mean not loaded yet.
     */
    private var permissions: MutableMap<String, Boolean>

    private var batchInfoTable: TableLayout? = null // 批次信息
    private var stockNameView: TextView? = null /* 仓库名称 */
    private var unitView: TextView? = null
    private var numberEdit: EditText? = null
    private var priceEdit: EditText? = null
    private var discountEdit: EditText? = null
    private var aftDisPriceEdit: EditText? = null
    private var aftDisMoneyEdit: EditText? = null
    private var qrcodeEdit: EditText? = null
    private var notesEdit: EditText? = null
    private var addButton: ImageButton? = null
    private var minusButton: ImageButton? = null
    private var giftCheck: CheckBox? = null
    private var additionsView: TextView? = null
    private var batchEdit: EditText? = null
    private var shelfLifeView: TextView? = null
    private var outDateView: TextView? = null
    private var factoryDateView: TextView? = null
    /**
     * Lazily captured fragment arguments. They supply the fallback store ids, the partner, pricing
     * inputs and the out_hw flag whenever item lacks its own values.
     */
    private val args by lazy { arguments }

    // 写入序列号时同步数量并刷新界面
    private var serialNo: String by observeMapped(Delegates, "", { item["序列号"] ?: "" }) { oldValue, newValue ->
        item["序列号"] = newValue
        // Runs when serialNo is written, which happens with the 110 result. For every order type
        // except 1002, and for 1002 only under serial-only management, 数量 is reset to the number
        // of serials, so picking three serials makes the quantity 3.
        if (orderType != 1002 || BillUtils.hasSerialManageOnly(item, orderType)) {
            serialQty = BillUtils.countItems(newValue)
            item["数量"] = serialQty.toString()
        }
        recalcAmounts()
        refreshView()
    }

    init {
        this.permissions = mutableMapOf()
    }

    /**
     * Prefers 名称 and falls back to 商品名称. The discount alerts use this name.
     */
    fun getGoodsName(): String {
        return this.item["名称"] ?: this.item["商品名称"].orEmpty()
    }

    /**
     * Resolves the store for a line: the map's own 仓库ID when positive, else the storeid argument,
     * replaced by outstockid when isAllowed(orderType, stockNum) is true. For example, 仓库ID "0"
     * with storeid 4 and outstockid 9 gives 9 when isAllowed holds, and 4 otherwise.
     */
    fun getStoreId(inmap: Map<String, String>): Int {
        var storeId = CommonUtil.toIntOrZero(inmap["仓库ID"])

        if (storeId <= 0) {
            storeId = args.getInt("storeid")
            if (isAllowed(orderType, stockNum)) {
                storeId = args.getInt("outstockid")
            }
        }

        return storeId
    }

    //此处为回调当选择日期时被调用,判断isfacory
    private fun showDatePicker(isfacory: Boolean) {
        // One Calendar is shared by the dialog's initial date and its callback, so the picked date
        // overwrites it before the shelf-life arithmetic.
        val mycal: Calendar = Calendar.getInstance()
        //展示日期选择框
        DatePickerDialog(activity, { _, year, month, dayOfMonth ->
            //设置文本显示
            mycal.set(Calendar.YEAR, year)
            mycal.set(Calendar.MONTH, month)
            mycal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            //保质期
            val unit: Int
            // Maps the shelf-life unit to a Calendar field; any unit other than 年 or 个月 counts in
            // days.
            when (item["保质期单位"].orEmpty()) {
                "年" -> unit = Calendar.YEAR
                "个月" -> unit = Calendar.MONTH
                else -> unit = Calendar.DAY_OF_YEAR
            }
            // Keeps the factory date and the expiry date consistent. Whichever one the user picks,
            // the other is derived only when 保质期 is positive.
            if (isfacory) { //是不是选择出厂日期
                factoryDateView!!.text = BillUtils.dateFormat.format(mycal.time)
                item["出厂日期"] = factoryDateView!!.text.toString()
                if (CommonUtil.toIntOrZero(item["保质期"]) > 0) {
                    // Expiry is the factory date plus the shelf life minus one day. A factory date
                    // on the 10th with 保质期 3 and unit 个月 gives the 9th three months later.
                    mycal.add(unit, CommonUtil.toIntOrZero(item["保质期"]))
                    mycal.add(Calendar.DAY_OF_YEAR, -1)
                    outDateView!!.text = BillUtils.dateFormat.format(mycal.time)
                    item["保质期截止日期"] = outDateView!!.text.toString()
                }
            } else {
                outDateView!!.text = BillUtils.dateFormat.format(mycal.time)
                item["保质期截止日期"] = outDateView!!.text.toString()
                if (CommonUtil.toIntOrZero(item["保质期"]) > 0) {
                    // The inverse step: subtract the shelf life, then add one day back, so picking
                    // that expiry on the 9th restores the factory date on the 10th.
                    mycal.add(unit, -CommonUtil.toIntOrZero(item["保质期"]))
                    mycal.add(Calendar.DAY_OF_YEAR, 1)
                    factoryDateView!!.text = BillUtils.dateFormat.format(mycal.time)
                    item["出厂日期"] = factoryDateView!!.text.toString()
                }

            }
        }, mycal.get(Calendar.YEAR), mycal.get(Calendar.MONTH), mycal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Asks dataCapture for locations in the given store and this goods id. It auto-fills the
     * location only on a first page whose first row is flagged isTop 1; other results leave item
     * untouched.
     */
    private fun pickStock(stockId: Int, keyStockName: String = "货位名称", keyStockId: String = "货位ID") {
        dataCapture.load(object : DataCallback {
            override fun onListLoaded(list: List<Map<String, String>>, fields: Array<String>, moreData: Boolean) {
                //首次加载且第一项为置顶时
                if (!moreData && CommonUtil.toIntOrZero(list[0]["isTop"]) == 1) {
                    // The keys default to 货位名称 and 货位ID, which the hw_out view shows. After
                    // filling them, the available quantity is reloaded because it depends on the
                    // location.
                    item[keyStockName] = list[0]["名称"].orEmpty()
                    item[keyStockId] = list[0]["编号"].orEmpty()
                    refreshView()
                    loadAvailableQty(item)
                }
            }

            override fun handleError(errorInfo: String, exception: Exception?) {
                if (activity != null) {
                    DialogUtil.showToast(context, errorInfo)
                }
            }
        }, 113, 20, 0, stockId, CommonUtil.toIntOrZero(item["商品ID"]), "", 1)
    }

    /**
     * Shows an alert naming the goods and the violated bound, maxDiscount when greaterThanLimit is
     * true and minDiscount otherwise; it does not change item.
     */
    private fun showDiscountError(greaterThanLimit: Boolean) {
        DialogUtil.showAlert(context, when {
            greaterThanLimit -> BillUtils.concatSerializables(getGoodsName(), "不允许大于最高折扣", maxDiscount)
            else -> BillUtils.concatSerializables(getGoodsName(), "不允许低于最低折扣", minDiscount)
        }, null)
    }

    /**
     * Only the negation of isAllowed(orderType, stockNum). Layout choice, store fallback and the
     * stock warning all branch on it.
     */
    private fun isOutbound(): Boolean {
        return !isAllowed(orderType, stockNum)
    }

    /**
     * Called only from refreshView, and only once permissions are loaded and amounts are viewable.
     * Order types 7 and 1002 lock the discount, discounted-price, discounted-money and gift
     * widgets regardless of permissions; a missing permission key counts as false.
     */
    private fun applyPermissions() {
        if (7 == orderType || 1002 == orderType) {
            discountEdit!!.isEnabled = false
            aftDisPriceEdit!!.isEnabled = false
            aftDisMoneyEdit!!.isEnabled = false
            giftCheck!!.isEnabled = false
            if (1002 != orderType) {
                // For order type 7 the price-type picker stays reachable and the price field
                // follows 允许修改单据单价; for 1002 the price is always read-only.
                priceLayout!!.setOnClickListener(this)
                priceEdit!!.isEnabled = permissions["允许修改单据单价"] ?: false
            } else {
                priceEdit!!.isEnabled = false
            }
        } else if (!permissions.isEmpty()) {
            priceEdit!!.isEnabled = permissions["允许修改单据单价"] ?: false
            aftDisPriceEdit!!.isEnabled = permissions["允许修改折后单价"] ?: false
            discountEdit!!.isEnabled = permissions["允许修改折扣"] ?: false
            aftDisMoneyEdit!!.isEnabled = permissions["允许修改折后金额"] ?: false
            if (permissions["允许选择价格类型"] ?: false) {
                priceLayout!!.setOnClickListener(this)
            }
        }

        // A line whose 特价 text contains 特价 locks all four price fields and the price picker. This
        // runs after the permission branch, so it overrides what that branch enabled.
        if (BillUtils.toStringOrEmpty(item["特价"]).contains("特价")) {
            priceEdit!!.isEnabled = false
            aftDisPriceEdit!!.isEnabled = false
            discountEdit!!.isEnabled = false
            aftDisMoneyEdit!!.isEnabled = false
            priceLayout!!.isClickable = false
        }

        // Unit and quantity locking applies to every order type. The add and minus buttons follow
        // the same 允许修改数量 flag as the quantity field.
        unitView!!.isEnabled = permissions["允许修改单位"] ?: false
        numberEdit!!.isEnabled = permissions["允许修改数量"] ?: false
        addButton!!.isEnabled = permissions["允许修改数量"] ?: false
        minusButton!!.isEnabled = permissions["允许修改数量"] ?: false
    }

    /**
     * Tells whether the relevant store manages locations. It uses the line's own out_hw flag when
     * the line has its own store, and otherwise the out_hw argument, which defaults to false.
     */
    private fun isHwOut(): Boolean {
        return if (CommonUtil.toIntOrZero(item["仓库ID"]) > 0) CommonUtil.isTrue(item["out_hw"]) else args.getBoolean("out_hw", false)
    }

    /**
     * Derives the money fields from the unit values. 金额 is 单价 × 数量 and 折后金额 is 折后单价 × 数量, both at
     * moneyScale, and 成本金额 is 成本单价 × 数量 × 换算率. For example, cost 2, quantity 3 and rate 12 give
     * 72.
     */
    private fun recalcAmounts() {
        val originalPrice = CommonUtil.toBigDecimal(item["单价"])
        val discountedPrice = CommonUtil.toBigDecimal(item["折后单价"])
        val quantity = CommonUtil.toBigDecimal(item["数量"])

        // With the 手工指定 cost algorithm, the 成本价 carried on the line becomes the unit cost before
        // the cost amount is computed.
        if (null != item["成本价"] && "手工指定" == item["成本算法"]) {
            item["成本单价"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item["成本价"]), BillUtils.amountScale)
        }

        item["金额"] = CommonUtil.formatDecimal(originalPrice.multiply(quantity), BillUtils.moneyScale)
        item["折后金额"] = CommonUtil.formatDecimal(discountedPrice.multiply(quantity), BillUtils.moneyScale)
        item["成本金额"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimalScaled(item["成本单价"], BillUtils.amountScale)
                .multiply(quantity)
                .multiply(CommonUtil.toBigDecimal(item["换算率"])), BillUtils.moneyScale)
    }

    /**
     * Runs at the start of every refreshView. When CommonUtil.checkValueRange flags either price,
     * both prices become 0; when it flags the quantity or the discounted amount, the quantity and
     * both amounts become 0.
     */
    private fun clampZeroValues() {
        if (CommonUtil.checkValueRange(item["单价"] ?: "", activity, true) || CommonUtil.checkValueRange(item["折后单价"] ?: "", activity, true)) {
            item["单价"] = "0"
            item["折后单价"] = "0"
        }
        if (CommonUtil.checkValueRange(item["数量"] ?: "", activity, true) || CommonUtil.checkValueRange(item["折后金额"] ?: "", activity, true)) {
            item["数量"] = "0"
            item["金额"] = "0"
            item["折后金额"] = "0"
        }
    }

    /**
     * Wires the focus-commit and click handlers to the views found in onViewCreated. It then
     * either starts the permission loaders, while permissions is still empty, or repaints straight
     * away.
     */
    private fun bindListeners() {
        priceEdit!!.onFocusChangeListener = this
        discountEdit!!.onFocusChangeListener = this
        aftDisPriceEdit!!.onFocusChangeListener = this
        aftDisMoneyEdit!!.onFocusChangeListener = this
        numberEdit!!.onFocusChangeListener = this
        // Order type 1002 gets no store picker, because the store view is left without a click
        // listener.
        stockNameView!!.setOnClickListener(if (1002 != orderType) this else null)
        // For order type 1002 the location picker is disabled unless the line has SN_Syb with 加权平均
        // costing, or carries a new key. All other order types keep it clickable.
        hwOutView!!.setOnClickListener(if (1002 == orderType && (1002 != orderType || (!item.containsKey("SN_Syb") || "加权平均" != (item["成本算法"])) && !item.containsKey("new"))) null else this)
        addButton!!.setOnClickListener(this)
        minusButton!!.setOnClickListener(this)
        // Notes are committed on every text change rather than on focus loss, so they reach item
        // even if no refreshView follows.
        notesEdit!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                item["notes"] = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        giftCheck!!.setOnClickListener(this)
        unitView!!.setOnClickListener(if (1002 == orderType) null else this)
        when {
            permissions.isEmpty() -> {
                PermissionLoader(activity, "order_type_conf").apply {
                    setOrderType(orderType)
                    setCallback(object : PermissionLoader.PermissionCallback {
                        override fun onLoaded(permissionMap: MutableMap<String, Boolean>) {
                            // For order type 14, permission keys are stored with an in or out
                            // prefix that depends on stockNum. The prefix is cut off so the shared
                            // key names match; for example, in允许修改数量 with stockNum 2 becomes
                            // 允许修改数量. For other types the prefix is empty, every key contains it,
                            // and drop(0) keeps keys unchanged.
                            var prefixToRemove = ""
                            var removeCount = 0
                            if (14 == orderType) {
                                prefixToRemove = if (2 == stockNum) "in" else "out"
                                removeCount = if (2 == stockNum) 2 else 3
                            }
                            // updatedMap is the same map object as permissions, so the loaded
                            // entries are merged into it rather than replacing it.
                            val updatedMap: MutableMap<String, Boolean> = permissions
                            permissionMap.entries.forEach {
                                val key = when {
                                    !it.key.contains(prefixToRemove) -> it.key
                                    else -> it.key.drop(removeCount)
                                }
                                updatedMap[key] = it.value
                            }
                            permissions = updatedMap

                            val orderTypePermissions = PermissionLoader.getNumericValues()
                            // The lower discount bound comes from a numeric setting whose key ends
                            // with the order type, for example 允许修改折扣7 for type 7, and it defaults
                            // to 0.
                            minDiscount = orderTypePermissions["允许修改折扣$orderType"] ?: 0.0

                            // The goods-level permissions load only after the order-type ones, so
                            // the view permissions are added to an already filled map and the
                            // first permission-aware refreshView runs here.
                            PermissionLoader(activity, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
                                override fun onLoaded(permissionMap: MutableMap<String, Boolean>) {
                                    permissions["查看成本权限"] = permissionMap["查看成本权限"] ?: false
                                    permissions["查看金额权限"] = permissionMap["查看金额权限"] ?: false
                                    canViewAmount = permissionMap["查看金额权限"] ?: false

                                    // For order types 5, 0 and 3, seeing amounts also needs the
                                    // cost permission; amounts are shown only when both are
                                    // granted.
                                    if (intArrayOf(5, 0, 3).contains(orderType) && canViewAmount) {
                                        canViewAmount = permissionMap["查看成本权限"] ?: false
                                    }
                                    refreshView()
                                }
                            })
                        }
                    })
                }
                // Loaded in parallel with the chain above. Until it answers, clearPriceOnGift
                // stays false and ticking the gift box keeps the prices.
                PermissionLoader(activity, "systemconfig").apply {
                    setOrderType(orderType)
                    setCallback(object : PermissionLoader.PermissionCallback {
                        override fun onLoaded(permissionMap: MutableMap<String, Boolean>) {
                            clearPriceOnGift = permissionMap["选赠品时将单价和金额清零"] ?: false
                        }
                    })
                }
            }
            else -> {
                refreshView()
            }
        }
    }

    override fun onClick(view: View) { //此处为点击各项选项的监听
        when (view.id) {
            R.id.isgifts -> {
                if (giftCheck!!.isChecked) {
                    item["赠品"] = "是"
                    //勾选赠品时按配置将单价和金额清零
                    if (clearPriceOnGift) {
                        // With the clear-on-gift setting, all prices and amounts drop to zero, the
                        // discount goes to 100 and the cached 折扣单价 is removed, so a later price
                        // load writes fresh values.
                        item["金额"] = "0"
                        item["折后单价"] = "0"
                        item["折后金额"] = "0"
                        item.remove("折扣单价")
                        item["折扣"] = "100"
                        item["单价"] = "0"
                    }

                } else {
                    //根据单位取价
                    item["赠品"] = "否"
                    // Unticking the gift box removes 单价 because loadPrice only fetches when that
                    // key is absent.
                    item.remove("单价")
                    loadPrice()
                }
                refreshView()
            }

            R.id.stock_name -> {
                //订单类型7时选择货位
                if (orderType == 7) {
                    // For order type 7 this view picks the inbound location. The result comes back
                    // through the 113 branch with request code 0, which fills 货位名称1 and 货位ID1.
                    val intent = Intent(context, EDchoiceActivility::class.java)
                    intent.putExtra("callno", 113)
                    intent.putExtra("title", "货位选择列表")
                    intent.putExtra("stockid", args.getInt("storeid", 0))
                    intent.putExtra("goodsid", CommonUtil.toIntOrZero(item["商品ID"]))
                    startActivityForResult(intent, 0)
                    return
                }
                // For any other order type the view opens the store list; its result is handled by
                // the 62 branch of onActivityResult.
                val intent = Intent(context, EDchoiceActivility::class.java)
                intent.putExtra("callno", 62)
                intent.putExtra("title", "仓库选择列表")
                intent.putExtra("includestop", 0)
                intent.putExtra("inorout", if (orderType != 7) 1 else 2)
                startActivityForResult(intent, 0)
            }

            // Request code 1 marks this as the outbound location pick, so the 113 branch writes
            // 货位名称 and 货位ID instead of the 1 suffixed keys.
            R.id.hw_out -> {
                val intent = Intent(context, EDchoiceActivility::class.java)
                intent.putExtra("callno", 113)
                intent.putExtra("title", "货位选择列表")
                intent.putExtra("stockid", getStoreId(item))
                intent.putExtra("goodsid", CommonUtil.toIntOrZero(item["商品ID"]))
                startActivityForResult(intent, 1)
            }

            R.id.shelflifeoutdate -> showDatePicker(false)
            R.id.factory -> showDatePicker(true)
            // Opens the price chooser with the goods, unit, store and partner; a 66 result
            // carrying a price extra writes the new 单价.
            R.id.pricelayout -> {
                val intent = Intent(activity, GoodsPriceChoose::class.java)
                val bundle = Bundle()
                bundle.putInt("s_ID", CommonUtil.toIntOrZero(item["商品ID"]))
                bundle.putInt("DWID", CommonUtil.toIntOrZero(item["单位ID"]))
                bundle.putInt("storeid", args.getInt("storeid", 0))
                bundle.putInt("partnerid", args.getInt("partnerid", 0))
                intent.putExtras(bundle)
                startActivityForResult(intent, 0)
            }

            R.id.add -> {
                // Clearing focus first makes any field still being edited commit its value through
                // onFocusChange before the quantity is stepped.
                clearPriceFocus()
                item["数量"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item["数量"]).add(BigDecimal.ONE), BillUtils.quantityScale)
                // Under FIFO costing on order type 7, the price depends on quantity, so it is
                // fetched again for the new amount.
                if (orderType == 7 && "先进先出" == item["成本算法"]) {
                    item.remove("单价")
                    loadPrice()
                }
                recalcAmounts()
                refreshView()
            }

            R.id.minus -> {
                clearPriceFocus()
                val quantity = CommonUtil.toBigDecimal(item["数量"]).subtract(BigDecimal.ONE)
                // The quantity never drops below serialQty. With 数量 3 and three serials, 2 < 3
                // keeps it at 3; with no serials, 0 − 1 = −1 is raised to 0.
                item["数量"] = CommonUtil.formatDecimal(if (quantity.toDouble() < serialQty) serialQty else quantity, BillUtils.quantityScale)
                if (orderType == 7 && "先进先出" == item["成本算法"]) {
                    item.remove("单价")
                    loadPrice()
                }
                recalcAmounts()
                refreshView()
            }

            // Only reachable for serial-only lines, where onViewCreated makes the quantity field
            // clickable instead of typeable; the chooser's 110 result sets serialNo.
            R.id.number -> {
                val intent = Intent(context, SerialNumChoose::class.java)
                intent.putExtra("serialNum", item["序列号"])
                intent.putExtra("stockID", getStoreId(item))
                // Adding new serials is allowed unless the line is serial-only, except for order
                // type 1002 or when isOutbound() is true.
                intent.putExtra("canAdd", !BillUtils.hasSerialManageOnly(item, orderType) || 1002 == orderType || isOutbound())
                // Picking from existing serials is off when isOutbound() is true, and off for
                // order type 1002 unless the line uses 加权平均 costing or has a 批次.
                intent.putExtra("isPick", if (isOutbound() || 1002 == orderType && "加权平均" != item["成本算法"] && !item.containsKey("批次")) false else true)
                // A serial-only line in a location-managed store with no location set needs a
                // location first. Other types get a confirm dialog that opens the location picker
                // and return without launching; order type 1002 falls through with picking turned
                // off.
                if (BillUtils.hasSerialManageOnly(item, orderType) && CommonUtil.toIntOrZero(item["货位ID"]) <= 0 && isHwOut()) {
                    (1002 != orderType).takeIf { it }?.let {
                        DialogUtil.showConfirm(activity, "请先选择货位", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                this@GoodsEditFragment.onClick(hwOutView!!)
                            }
                        })
                        // The return inside let leaves onClick, so the elvis branch runs only when
                        // takeIf yields null, which is order type 1002.
                        return
                    } ?: intent.putExtra("isPick", false)
                }
                intent.putExtra("ordertypeid", orderType)
                intent.putExtra("prod_ID", CommonUtil.toIntOrZero(item["商品ID"]))
                intent.putExtra("ss_ID", CommonUtil.toIntOrZero(item["货位ID"]))
                intent.putExtra("Prod_Order", CommonUtil.toIntOrZero(item["批次"]))

                startActivityForResult(intent, 0)
            }

            R.id.unit -> {
                val intent = Intent(activity, UnitChoose::class.java)
                val bundle = Bundle()
                var inout = args.getInt("outorin", 1)

                // The in/out flag sent to the unit chooser defaults to the outorin argument. It is
                // forced to 2 for order type 4 with manual costing, for stockNum 2 and for order
                // codes.
                if ((orderType == 4 && "手工指定" == item["成本算法"]) || stockNum == 2 || BillUtils.isOrderCode(orderType)) {
                    inout = 2
                }
                bundle.putInt("goodsid", CommonUtil.toIntOrZero(item["商品ID"]))
                bundle.putInt("ordertypeid", orderType)
                bundle.putString("batchno", item["批号"])
                bundle.putString("outtime", item["出厂日期"])
                bundle.putDouble("costprice", CommonUtil.toBigDecimal(item["成本价"]).toDouble())
                bundle.putInt("outorin", inout)
                bundle.putInt("storeid", getStoreId(this.item))
                bundle.putInt("partnerid", args.getInt("partnerid", 0))
                bundle.putInt("ss_ID", CommonUtil.toIntOrZero(item["货位ID"]))
                intent.putExtras(bundle)
                startActivityForResult(intent, 0)
            }
        }
    }

    /**
     * Edits are committed only when a field loses focus, and only if the typed value differs
     * numerically from item, so refocusing without a change does not trigger a repaint or a
     * recalculation.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            when (v.id) {
                R.id.price -> {
                    if (CommonUtil.toBigDecimal(priceEdit!!.text.toString()).compareTo(CommonUtil.toBigDecimal(item["单价"])) != 0) {
                        item["单价"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(priceEdit!!.text.toString()), BillUtils.amountScale)
                        //同步折后单价
                        item["折后单价"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item["单价"]).multiply(CommonUtil.toBigDecimal(item["折扣"]))
                                .divide(BillUtils.HUNDRED, BillUtils.amountScale, BigDecimal.ROUND_HALF_UP), BillUtils.amountScale)
                        // 折后单价 is kept as 单价 × 折扣 / 100, rounded half-up. A price of 10 at
                        // discount 85 gives 8.5.
                        recalcAmounts()
                        refreshView()
                    }
                }

                R.id.discount -> {
                    if (CommonUtil.toBigDecimal(discountEdit!!.text.toString()).compareTo(CommonUtil.toBigDecimal(item["折扣"])) != 0) {
                        // An in-range discount is stored; an out-of-range one only raises the
                        // alert and keeps the old 折扣. The discounted price below is then rebuilt
                        // from whichever 折扣 item now holds.
                        if (CommonUtil.toBigDecimal(discountEdit!!.text.toString()).toDouble() in minDiscount..maxDiscount) {
                            item["折扣"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(discountEdit!!.text.toString()), BillUtils.ratioScale)
                        } else if (CommonUtil.toBigDecimal(discountEdit!!.text.toString()).toDouble() < minDiscount) {
                            showDiscountError(false)
                        } else if (CommonUtil.toBigDecimal(discountEdit!!.text.toString()).toDouble() > maxDiscount) {
                            showDiscountError(true)
                        }
                        item["折后单价"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item["单价"]).multiply(CommonUtil.toBigDecimal(item["折扣"]))
                                .divide(BillUtils.HUNDRED, BillUtils.amountScale, BigDecimal.ROUND_HALF_UP), BillUtils.amountScale)
                        recalcAmounts()
                        refreshView()
                    }
                }
                R.id.aftdisprice//折后单价
                -> {
                    if (CommonUtil.toBigDecimal(aftDisPriceEdit!!.text.toString()).compareTo((CommonUtil.toBigDecimal(item["折后单价"]))) != 0) {
                        // With a zero unit price no discount can be derived, so the typed
                        // discounted price is ignored.
                        if (CommonUtil.toBigDecimal(item["单价"]).toDouble() != 0.0) {
                            // The discount is derived back from the prices as 折后单价 × 100 / 单价.
                            // Typing 8 against a price of 10 gives 80, which is stored only when
                            // it lies within the bounds.
                            val disRe = CommonUtil.toBigDecimal(aftDisPriceEdit!!.text.toString()).multiply(BillUtils.HUNDRED)
                                    .divide(CommonUtil.toBigDecimal(item["单价"]), BillUtils.ratioScale, BigDecimal.ROUND_HALF_UP)
                            if (disRe.toDouble() > maxDiscount) {
                                showDiscountError(true)
                            } else if (disRe.toDouble() < minDiscount) {
                                showDiscountError(false)
                            } else {
                                item["折扣"] = CommonUtil.formatDecimal(disRe, BillUtils.ratioScale)
                                item["折后单价"] = CommonUtil.formatDecimal(aftDisPriceEdit!!.text.toString(), BillUtils.amountScale)
                            }
                            recalcAmounts()
                            refreshView()
                        }
                    }
                }
                R.id.aftdismoney//折后金额
                -> {
                    // The discount is derived from amounts as typed 折后金额 × 100 / 金额. Typing 150
                    // against an amount of 200 gives 75.
                    if (CommonUtil.toBigDecimal(aftDisMoneyEdit!!.text.toString()).compareTo((CommonUtil.toBigDecimal(item["折后金额"]))) != 0
                            && CommonUtil.toBigDecimal(item["金额"]).toDouble() != 0.0) {
                        val rebig = CommonUtil.toBigDecimal(aftDisMoneyEdit!!.text.toString()).multiply(BillUtils.HUNDRED)
                                .divide(CommonUtil.toBigDecimal(item["金额"]), BillUtils.ratioScale, BigDecimal.ROUND_HALF_UP)
                        if (rebig.toDouble() > maxDiscount) {
                            showDiscountError(true)
                        } else if (rebig.toDouble() < minDiscount) {
                            showDiscountError(false)
                        } else {
                            item["折扣"] = CommonUtil.formatDecimal(rebig, BillUtils.ratioScale)
                        }
                    } else if (CommonUtil.toBigDecimal(item["金额"]).toDouble() == 0.0) {
                        // A zero amount resets the discount to 100, which is no discount.
                        item["折扣"] = "100"
                    }
                    // Unlike the other fields, this one does not call recalcAmounts. It rebuilds
                    // the discounted price from the discount and then the discounted amount from
                    // that price, so the typed amount is replaced by the rounded result.
                    item["折后单价"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item["单价"]).multiply(CommonUtil.toBigDecimal(item["折扣"]))
                            .divide(BillUtils.HUNDRED, BillUtils.amountScale, BigDecimal.ROUND_HALF_UP), BillUtils.amountScale)
                    item["折后金额"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item["折后单价"]).multiply(CommonUtil.toBigDecimal(item["数量"])), BillUtils.moneyScale)
                    refreshView()
                }

                R.id.number -> {
                    var quantity = CommonUtil.toBigDecimal(numberEdit!!.text.toString())

                    if (quantity.compareTo(CommonUtil.toBigDecimal(item["数量"])) != 0) {
                        // Outside order type 1002, a serial-managed line cannot be set below its
                        // serial count. Typing 2 with three serials shows a toast and stores 3.
                        if (1002 != orderType && BillUtils.hasSerialManage(item, orderType)
                                && CommonUtil.toBigDecimal(quantity).toInt() < BillUtils.countItems(item["序列号"])) {
                            DialogUtil.showToast(context, "输入数量低于序列号数量")
                            quantity = CommonUtil.toBigDecimal(BillUtils.countItems(item["序列号"]))
                        }
                        item["数量"] = quantity.toString()
                        if (orderType == 7 && "先进先出" == item["成本算法"]) {
                            item.remove("单价")
                            loadPrice()
                        }
                        recalcAmounts()
                        refreshView()
                    }
                }

                // The batch number is copied only when the field loses focus, and no repaint
                // follows.
                R.id.batch -> item["批号"] = batchEdit!!.text.toString()
            }
        }
    }

    /**
     * Fetches a price only when item has no 单价 key. That holds for non-gift lines of types other
     * than 1002, and for type 1002 lines under 加权平均 costing, so callers remove 单价 first to force a
     * reload.
     */
    fun loadPrice() {
        if (activity != null) {
            if (!item.containsKey("单价") && (1002 != orderType && "是" != item["赠品"] ||
                            1002 == orderType && "加权平均" == item["成本算法"])) {
                val callback = object : DataCallback {
                    override fun onListLoaded(data: List<Map<String, String>>, keys: Array<String>, append: Boolean) {
                        if (!append) {
                            // Only the first row is used. All its keys are merged into item, then
                            // 折后单价 is taken from the returned 折扣单价 and both prices are
                            // reformatted.
                            val value = data[0]
                            for (key in value.keys) {
                                item[key] = value[key] ?: ""
                            }
                            item["折后单价"] = CommonUtil.formatDecimal(item["折扣单价"], BillUtils.amountScale)
                            item["单价"] = CommonUtil.formatDecimal(item["单价"], BillUtils.amountScale)
                            recalcAmounts()
                            refreshView()
                        }
                    }

                    override fun handleError(msg: String, exception: Exception?) {
                        exception?.printStackTrace()
                        DialogUtil.showToast(activity, msg)
                    }
                }
                // The parameters are positional and start with the call number 94, so their order
                // has to match what dataCapture expects.
                val inout = args.getInt("outorin", 1)
                val params = ArrayList<Any>()
                params.add(94)
                params.add(orderType)
                params.add(CommonUtil.toIntOrZero(item["商品ID"]))
                params.add(partnerId)
                params.add(CommonUtil.toIntOrZero(item["单位ID"]))
                params.add(getStoreId(this.item))
                // When BaseApplication.isReady() is true the staff argument is sent; otherwise the
                // platform id fills this slot.
                params.add(if (BaseApplication.isReady()) staffId else (BaseApplication.getPlatformId()))
                params.add(args.getInt("pricerate", 0))
                params.add(args.getString("orderdate"))
                params.add(BaseApplication.getEffectiveUserId())
                params.add(inout)
                params.add(args.getString("memcardno"))
                params.add(args.getInt("departid", 0))
                params.add(CommonUtil.toBigDecimal(item["数量"]).toDouble())
                params.add(CommonUtil.toIntOrZero(item["货位ID"]))
                dataCapture.load(callback, params)
            }
        }
    }

    //加载商品当前库存量
    fun loadAvailableQty(goods: MutableMap<String, String>) {
        // Queries the available quantity for the given line's goods, store, location, batch and
        // unit. It writes into the map passed in, which every caller here passes as item.
        if (activity != null) {
            val callback = object : DataCallback {
                override fun onListLoaded(data: List<Map<String, String>>, keys: Array<String>, append: Boolean) {
                    if (!append) {
                        goods["可用数量"] = CommonUtil.formatDecimal(data[0]["可用数量"], BillUtils.quantityScale)
                    } else {
                        // A callback flagged as appended data sets the available quantity to 0
                        // instead of reading the row.
                        goods["可用数量"] = "0"
                    }
                    refreshView()
                }

                override fun handleError(msg: String, exception: Exception?) {
                    DialogUtil.showToast(context, "获取商品库存信息失败")
                }
            }
            val row = ArrayList<Any>()
            // Another positional parameter list, starting with call number 115, so the order
            // matters.
            row.add(115)
            val storeId = getStoreId(goods)
            row.add(CommonUtil.toIntOrZero(goods["商品ID"]))
            row.add(storeId)
            row.add(CommonUtil.toIntOrZero(goods["货位ID"]))
            row.add(CommonUtil.toIntOrZero(goods["批次"]))
            row.add(20)
            row.add(1)
            row.add(CommonUtil.toIntOrZero(goods["单位ID"]))
            dataCapture.load(callback, row)
        }
    }

    override fun onResume() {
        super.onResume()
        // On every resume the price layout loses or takes focus, so a field left mid-edit commits
        // through onFocusChange.
        clearPriceFocus()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // orderType is first set here, so onViewCreated and all handlers depend on onCreateView
        // having run.
        orderType = arguments.getInt("ordertypeid")
        // The layout depends on isAllowed(orderType, stockNum). Only the layout used when it is
        // false has the batch and shelf-life views, and onViewCreated and refreshView touch those
        // views only under the same condition.
        return if (!isAllowed(orderType, stockNum)) {
            inflater!!.inflate(R.layout.goods_instock_edit, container, false)
        } else {
            inflater!!.inflate(R.layout.goods_seals_detail, container, false)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data are ignored. Handling is chosen by resultCode, while requestCode
        // only separates the two location picks.
        if (data == null) {
            return
        }
        when (resultCode) {
            65 // 选择换算率时,更新单位即换算率,重新刷新数量信息
            -> {
                val bundle = data.extras
                // The ratio is computed before 换算率 is overwritten, because it needs both the new
                // and the old rate.
                val rate = divideObject(CommonUtil.toBigDecimal(bundle.getString("换算率")), item["换算率"])
                item["单位名称"] = bundle.getString("单位名称")
                item["条码"] = bundle.getString("条码")
                item["单位ID"] = bundle.getString("DWID")
                item["换算率"] = bundle.getString("换算率")
                // The available quantity is rescaled with that ratio, so the stock figure follows
                // the new unit.
                item["可用数量"] = CommonUtil.formatDecimal(divideBy(CommonUtil.toBigDecimal(item["可用数量"]), rate), BillUtils.quantityScale)
                // A line already saved on a bill, with Bill_ID > 0, keeps its price rescaled by
                // the ratio. A new line drops 单价 and reloads it for the new unit.
                if (CommonUtil.toIntOrZero(item["Bill_ID"]) > 0) {
                    item["单价"] = CommonUtil.formatDecimal(multiply2(CommonUtil.toBigDecimal(item["单价"]), rate), BillUtils.amountScale)
                    recalcAmounts()
                } else {
                    item.remove("单价")
                    loadPrice()
                }
                refreshView()
            }

            62 -> {
                val bd = data.extras
                var oldStoreId: Int
                var isOut = false
                // The previous store is compared against item's 仓库ID, or else against the
                // outstockid or storeid argument. Order type 5 and lines where isOutbound() is
                // true use storeid, and only the other branch records the location flag as out_hw.
                if (orderType != 5 && !isOutbound()) {
                    isOut = true
                    oldStoreId = when {
                        CommonUtil.toIntOrZero(item["仓库ID"]) > 0 -> CommonUtil.toIntOrZero(item["仓库ID"])
                        else -> args.getInt("outstockid")
                    }
                } else {
                    oldStoreId = when {
                        CommonUtil.toIntOrZero(item["仓库ID"]) > 0 -> CommonUtil.toIntOrZero(item["仓库ID"])
                        else -> args.getInt("storeid")
                    }
                }
                // Choosing the same store again does nothing. A real change clears the location
                // because it belonged to the old store.
                if (oldStoreId != CommonUtil.toIntOrZero(bd.getString("仓库ID"))) {
                    item["仓库ID"] = bd.getString("仓库ID")
                    item["仓库名称"] = bd.getString("名称")
                    item.remove("货位名称")
                    item.remove("货位ID")
                    // The serial numbers belonged to the old store, so they are dropped and the
                    // quantity is reduced by their count; with 数量 5 and two serials, 3 remains.
                    if (BillUtils.hasSerialManage(item, orderType)) {
                        val num = CommonUtil.toBigDecimal(item["数量"])
                        val number = CommonUtil.toBigDecimal(BillUtils.countItems(item["序列号"]))
                        item["数量"] = subtract2(num, number).toString()
                        item["序列号"] = ""
                    }
                    // The store's 货位管理 value is saved under out_hw or in_hw; isHwOut reads out_hw
                    // once the line has its own store.
                    item[if (isOut) "out_hw" else "in_hw"] = bd.getString("货位管理", "")
                    if (!BillUtils.isOrderCode(orderType) && isAllowed(orderType, stockNum)) {
                        if (BillUtils.hasSerialManage(item, orderType)) {
                            recalcAmounts()
                            refreshView()
                        }
                        // With manual costing, the host activity's batch chooser takes over
                        // instead of the price prompt, location auto-pick and stock reload.
                        if ("手工指定" == item["成本算法"]) {
                            (activity as Goods_Edit_Detail).openBatchChoose(this, item, true)
                        } else {
                            // Only unsaved lines, with Bill_ID <= 0, are asked whether to reload
                            // the price; confirming removes 单价 so loadPrice fetches again.
                            if(CommonUtil.toIntOrZero(item["Bill_ID"]) <= 0) {
                                DialogUtil.showConfirmDialog(context, "仓库改变，是否重新提价?", DialogInterface.OnClickListener { _, _ ->
                                    item.remove("单价")
                                    loadPrice()
                                }, null, false)
                            }

                            pickStock(getStoreId(item))
                            loadAvailableQty(item)
                        }
                    } else {
                        // The second branch runs the same location auto-pick, stock reload and
                        // price prompt, but with the stock work started before the dialog.
                        pickStock(getStoreId(item))
                        loadAvailableQty(item)
                        if(CommonUtil.toIntOrZero(item["Bill_ID"]) <= 0) {
                            DialogUtil.showConfirmDialog(context, "仓库改变，是否重新提价?", DialogInterface.OnClickListener { _, _ ->
                                item.remove("单价")
                                loadPrice()
                            }, null, false)
                        }
                    }
                    refreshView()
                }
            }

            113 -> {
                if (requestCode == 1) {
                    // The old location id tells whether a location was set before this pick.
                    val oldStoreId = CommonUtil.toIntOrZero(item["货位ID"])
                    item["货位名称"] = data.getStringExtra("名称")
                    item["货位ID"] = data.getStringExtra("编号")
                    if (!BillUtils.isOrderCode(orderType) && isAllowed(orderType, stockNum)) {
                        // Serials and quantity tie to a location, so both are cleared when the
                        // location changes. For order type 1002 this happens only when a location
                        // was already set.
                        if (BillUtils.hasSerialManage(item, orderType) && (oldStoreId > 0 || 1002 != orderType)) {
                            item.remove("数量")
                            item.remove("序列号")
                            recalcAmounts()
                            refreshView()
                        }
                        // For manual costing outside order type 1002, the host's batch chooser
                        // runs instead of the stock reload.
                        if ("手工指定" == item["成本算法"] && 1002 != orderType) {
                            (activity as Goods_Edit_Detail).openBatchChoose(this, item, false)
                        } else {
                            loadAvailableQty(item)
                            refreshView()
                        }
                    } else {
                        loadAvailableQty(item)
                        refreshView()
                    }
                    // For order type 7 the price depends on location, so it is always refetched
                    // after an outbound location pick.
                    if (orderType == 7 && activity != null) {
                        item.remove("单价")
                        loadPrice()
                    }
                } else {
                    // Request code 0 here is the order type 7 inbound location pick from the store
                    // view. refreshView shows these 1 suffixed keys in that view.
                    item["货位名称1"] = data.getStringExtra("名称")
                    item["货位ID1"] = data.getStringExtra("编号")
                    refreshView()
                }
            }

            66 -> {
                item["单价"] = data.getStringExtra("price")
                // The chosen price keeps the current discount. 折后单价 is rebuilt as 单价 × 折扣 / 100
                // before the amounts are recomputed.
                item["折后单价"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item["单价"]).multiply(CommonUtil.toBigDecimal(item["折扣"]))
                        .divide(BillUtils.HUNDRED, BillUtils.amountScale, BigDecimal.ROUND_HALF_UP), BillUtils.amountScale)
                recalcAmounts()
                refreshView()
            }
            // Assigning serialNo runs its change block, which syncs 数量, recalculates and repaints.
            110 -> serialNo = data.extras.getString("result", "")
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val textModel = view!!.findViewById(R.id.model) as TextView
        val textSpec = view.findViewById(R.id.spec) as TextView
        unitView = view.findViewById(R.id.unit) as TextView
        numberEdit = view.findViewById(R.id.number) as EditText
        priceEdit = view.findViewById(R.id.price) as EditText
        discountEdit = view.findViewById(R.id.discount) as EditText
        aftDisPriceEdit = view.findViewById(R.id.aftdisprice) as EditText
        aftDisMoneyEdit = view.findViewById(R.id.aftdismoney) as EditText
        qrcodeEdit = view.findViewById(R.id.qrcode) as EditText
        notesEdit = view.findViewById(R.id.notes) as EditText
        addButton = view.findViewById(R.id.add) as ImageButton
        minusButton = view.findViewById(R.id.minus) as ImageButton
        giftCheck = view.findViewById(R.id.isgifts) as CheckBox
        stockNameView = view.findViewById(R.id.stock_name) as TextView
        hwOutView = view.findViewById(R.id.hw_out) as TextView
        priceLayout = view.findViewById(R.id.pricelayout) as LinearLayout
        // The view with id imageView20 is hidden only for order type 1002.
        view.findViewById<View>(R.id.imageView20).visibility = if (1002 == orderType) View.GONE else View.VISIBLE

        textModel.text = BillUtils.concatSerializables("规格：", item["规格"])
        textSpec.text = BillUtils.concatSerializables("型号：", item["型号"])

        // partnerId and staffId are read here, so loadPrice must not run before onViewCreated.
        partnerId = arguments.getInt("partnerid")
        staffId = arguments.getInt("staffid")
        qrcodeEdit!!.isEnabled = false

        // These views exist only in the layout chosen when isAllowed is false. Dates and batch are
        // seeded from item, and the shelf-life view is display-only.
        if (!isAllowed(orderType, stockNum)) {
            batchEdit = view.findViewById(R.id.batch) as EditText
            shelfLifeView = view.findViewById(R.id.shelflifetime) as TextView
            factoryDateView = view.findViewById(R.id.factory) as TextView
            outDateView = view.findViewById(R.id.shelflifeoutdate) as TextView
            factoryDateView!!.setOnClickListener(this)
            batchEdit!!.onFocusChangeListener = this
            outDateView!!.setOnClickListener(this)
            outDateView!!.text = item["保质期截止日期"].orEmpty()
            factoryDateView!!.text = item["出厂日期"].orEmpty()
            shelfLifeView!!.isEnabled = false
            if (null != item["批号"]) {
                batchEdit!!.setText(item["批号"])
            }
        } else {
            // The other layout only has the read-only batch table, which is filled below.
            batchInfoTable = view.findViewById(R.id.batchinfo) as TableLayout
        }

        // Only order types 0 and 1 show the source-bill number, which refreshView writes through
        // the nullable additionsView.
        if (orderType in 0..1) {
            view.findViewById<View>(R.id.additions_layout).visibility = View.VISIBLE
            additionsView = view.findViewById(R.id.additions) as TextView
            additionsView!!.isEnabled = false
            additionsView!!.visibility = View.VISIBLE
        }

        //显示批次信息
        if (batchInfoTable != null) {
            // Order codes hide the batch table; otherwise it is filled only when a 批号 exists,
            // trimming each value and joining the shelf life with its unit.
            if (BillUtils.isOrderCode(orderType)) {
                batchInfoTable!!.visibility = View.GONE
            } else if (isAllowed(orderType, stockNum) && null != item["批号"]) {
                val tvBatchNo = view.findViewById(R.id.batchno) as TextView
                val tvOutFactory = view.findViewById(R.id.outfactory) as TextView
                val tvOutDate = view.findViewById(R.id.outdate) as TextView
                val tvShelfLifetime = view.findViewById(R.id.shelflife) as TextView
                tvBatchNo.text = item["批号"]?.trim()
                tvOutFactory.text = item["出厂日期"]?.trim()
                tvOutDate.text = item["保质期截止日期"]?.trim()
                tvShelfLifetime.text = "${item["保质期"]?.trim()}${item["保质期单位"] ?: ""}"
                val tvID = view.findViewById(R.id.billID) as TextView
                tvID.text = "批次单据编号:${item["批次单据编号_Code"] ?: ""}"
            }
        }

        // The gift box is unavailable for order types 7 and 1002, and for goods flagged 不允许赠送.
        giftCheck!!.isEnabled = orderType != 7 && orderType != 1002 && !CommonUtil.isTrue(item["不允许赠送"])
        if (orderType == 7) {
            (view.findViewById(R.id.textView79) as TextView).text = "货位(入)"
            (view.findViewById(R.id.textView81) as TextView).text = "货位(出)"
        }

        when {
            // When BaseApplication.isProduction() is true, location entry is hidden. For order
            // type 7 the parent of the inbound location label is hidden; for other types the
            // outbound label and hwOutView are hidden.
            BaseApplication.isProduction() -> {

                when {
                    orderType == 7 -> view.findViewById<View>(R.id.textView79).parent.let { (it as View).visibility = View.GONE }
                    else -> {
                        view.findViewById<View>(R.id.textView81).visibility = View.GONE
                        hwOutView!!.visibility = View.GONE
                    }
                }
            }

        }

        //序列号管理 选择序列号
        if (BillUtils.hasSerialManageOnly(item, orderType)) {
            // Serial-only lines cannot change quantity directly; a tap on the quantity opens the
            // serial chooser instead.
            addButton!!.visibility = View.GONE
            minusButton!!.visibility = View.GONE
            numberEdit!!.isFocusable = false
            numberEdit!!.setOnClickListener(this)
        }

        // serialQty is seeded from existing serials so the minus button floor applies from the
        // start.
        if (1002 != orderType) {
            serialQty = BillUtils.countItems(item["序列号"])
        }
        bindListeners()


        // A line that already has a price, such as one reopened for editing, keeps it; only a line
        // without one fetches.
        if (!item.containsKey("单价")) {
            loadPrice()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // stockNum is read here because onCreate runs before onCreateView, which uses it to pick
        // the layout.
        stockNum = args.getInt("stocknum", 1)
    }

    fun clearPriceFocus(): Boolean {
        if (priceLayout != null) {
            // If a field inside the price layout holds focus it is cleared; otherwise the layout
            // itself takes focus, pulling it from any other field. Either way, the field that
            // loses focus commits through onFocusChange.
            val focused = priceLayout!!.findFocus()
            if (null != focused) {
                focused.clearFocus()
            } else {
                priceLayout!!.isFocusable = true
                priceLayout!!.isFocusableInTouchMode = true
                priceLayout!!.requestFocus()
            }
        }
        // The result is always false.
        return false
    }

    //当有数据改变时,刷新界面,判断权限

    fun refreshView() {
        // Clamping runs before the row is saved, so helper never receives the flagged values.
        clampZeroValues()
        // The row key is stockNum − 1, so stockNum 1 writes under "0" and 2 under "1".
        helper.replaceGoodsRow(item, (this.stockNum - 1).toString())
        // Price fields are only painted once permissions have loaded. Without the amount
        // permission they are masked as *** and disabled, and applyPermissions is skipped.
        if (permissions.isNotEmpty()) {
            when {
                canViewAmount.not() -> {
                    priceEdit!!.isEnabled = false
                    aftDisPriceEdit!!.isEnabled = false
                    aftDisMoneyEdit!!.isEnabled = false
                    priceLayout!!.isEnabled = false
                    priceEdit!!.setText("***")
                    aftDisPriceEdit!!.setText("***")
                    aftDisMoneyEdit!!.setText("***")
                }
                else -> {
                    // Zero prices show as an empty field rather than 0, and the same applies to
                    // the quantity below.
                    priceEdit!!.setText(when (CommonUtil.toBigDecimal(item["单价"]).toDouble() == 0.0) {
                        true -> ""
                        false -> CommonUtil.formatDecimal(item["单价"], BillUtils.amountScale)
                    })
                    aftDisPriceEdit!!.setText(when (CommonUtil.toBigDecimal(item["折后单价"]).toDouble() == 0.0) {
                        true -> ""
                        false -> CommonUtil.formatDecimal(item["折后单价"], BillUtils.amountScale)
                    })
                    aftDisMoneyEdit!!.setText(CommonUtil.formatDecimal(item["折后金额"], BillUtils.moneyScale))
                    applyPermissions()
                }
            }
        }
        discountEdit!!.setText(CommonUtil.formatDecimal(item["折扣"], BillUtils.ratioScale))
        numberEdit!!.setText(when (CommonUtil.toBigDecimal(item["数量"]).toDouble() == 0.0) {
            true -> ""
            false -> CommonUtil.formatDecimal(item["数量"], BillUtils.quantityScale)
        })

        // The quantity turns red when isOutbound() is false and 数量 exceeds 可用数量. A missing
        // available quantity is treated by CommonUtil.toBigDecimal, so any positive quantity can
        // trigger the warning.
        if (!isOutbound() && CommonUtil.toBigDecimal(item["数量"]).toDouble() > CommonUtil.toBigDecimal(item["可用数量"]).toDouble()) {
            numberEdit!!.setTextColor(Color.RED)
        } else {
            numberEdit!!.setTextColor(Color.BLACK)
        }
        notesEdit!!.setText(item["notes"])
        giftCheck!!.isChecked = CommonUtil.isTrue(item["赠品"])
        unitView!!.text = item["单位名称"]
        qrcodeEdit!!.setText(item["条码"])
        // The shelf-life view exists only in the layout chosen when isAllowed is false, which this
        // condition matches.
        if (!isAllowed(orderType, stockNum)) {
            shelfLifeView!!.setText("${item["保质期"]?.trim()}${item["保质期单位"] ?: ""}")
        }

        // A safe call is used because additionsView is set only for order types 0 and 1.
        additionsView?.text = item["源单据编号"]
        hwOutView!!.text = item["货位名称"]
        // The store view shows the inbound location for order type 7. Otherwise it shows the
        // line's own store name, or falls back to the stock argument when isOutbound() is true and
        // to the outstock argument when it is false.
        if (orderType == 7) {
            stockNameView!!.text = item["货位名称1"]
        } else if (isOutbound()) {
            stockNameView!!.text = when {
                CommonUtil.toIntOrZero(item["仓库ID"]) > 0 -> item["仓库名称"]
                else -> args.getString("stock")
            }
        } else {
            stockNameView!!.text = when {
                CommonUtil.toIntOrZero(item["仓库ID"]) > 0 -> item["仓库名称"]
                else -> args.getString("outstock")
            }
        }
    }
}
