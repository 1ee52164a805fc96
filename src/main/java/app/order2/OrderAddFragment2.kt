/*
 * Shows and edits the goods rows of one side of an order in a RecyclerView, where stockNum 1 or 2
 * picks the side and orderTypeId, read from dataBundle, switches many per-type rules. Rows are
 * string maps held by the DocAddAdapter, which saves them into the cache store of the first page's
 * OrderAddFragment, while dataBundle carries the order header shared with that page. Adding,
 * editing, unit, batch, serial and tray choices leave through startActivityForResult and come back
 * to onActivityResult, keyed mainly by result code, with larger payloads passed through the static
 * BillUtils.cachedBundle. Prices, trays and available stock come from asynchronous dataCapture
 * requests that write into the row maps, and most changes end in recountMoney, which recomputes
 * the totals shown under the list.
 */
package app.order2

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.data.DataCallback
import app.order.OrderData
import app.report.DocAddAdapter
import app.util.ApiFactory
import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.OrderSubmitTask
import app.util.ParcelableList
import app.util.ParcelableMap
import app.util.PermissionLoader
import app.util.PrefUtils
import app.util.ResultCollector
import app.util.SwipeTouchCallback
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseFragmentActivity
import com.fensatra.t1fx.activity.BaseOrderAdd
import com.fensatra.t1fx.activity.BaseScanActivity
import com.fensatra.t1fx.activity.BatchinfoChoose
import com.fensatra.t1fx.activity.GoodsCaptureActivity
import com.fensatra.t1fx.activity.GoodsSelectListActivity
import com.fensatra.t1fx.activity.Goods_Edit_Detail
import com.fensatra.t1fx.activity.UnitChoose
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.math.BigDecimal
import java.util.Collections
import kotlin.properties.Delegates

/**
 * Open class: newInstance picks a subclass for some order types. It is also the click listener for
 * the five action buttons wired in setupViews.
 */
open class OrderAddFragment2 : BaseOrderFragment(), View.OnClickListener {

    /**
     * Side of the order held by this page, 1 or 2, set by newInstance. It selects list1 or list2
     * in OrderData and the saveItem slot (stockNum - 1), and together with orderTypeId it is
     * passed to isAllowed to choose between the out-stock and the plain stock header fields.
     */
    var stockNum = 1
    /**
     * Derived from orderTypeId by CommonUtil.mapTypeCode in onViewCreated and passed to the
     * pickers and price requests. It stays 0 until then.
     */
    private var outOrIn = 0

    /**
     * Inflated once and handed out again on each onCreateView. onDestroyView detaches it from its
     * old parent so a new container can take it.
     */
    private var rootView: View? = null
    /**
     * Lazily created id-to-view map behind findCachedView. A lookup that finds nothing stores
     * null, and because a null entry reads like a miss, that id is searched again on the next
     * call.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * The file name joins the uid, the user name and orderTypeId, so each user and order type gets
     * its own file. Being lazy, it takes orderTypeId and the context at first access.
     */
    private val cacheFile: File by lazy {
        File(context!!.filesDir, "${BaseApplication.getUid()}${BaseApplication.getUserName()}${orderTypeId}cacheData")
    }

    /**
     * Snapshot of the rows kept outside the adapter. It is refreshed on stop, save and load, and
     * onViewCreated feeds it back into the adapter only when the adapter is empty.
     */
    var goodsList: List<Map<String, String>> = ArrayList()
        private set
    /**
     * Queue of rows still waiting for a batch choice. startToChoose always opens the picker for
     * element 0, and each result with code 9 removes that head, so repeated calls walk the queue
     * one row per result.
     */
    private var selectedList: MutableList<MutableMap<String, String>> = ArrayList()
    /**
     * Flags merged from the three PermissionLoader callbacks. A later callback overwrites any key
     * of the same name that an earlier one stored.
     */
    protected val permissions: MutableMap<String, Boolean> = LinkedHashMap()
    /**
     * Read from dataBundle in onViewCreated, with 1 as the default. Any code that runs before that
     * sees 0.
     */
    protected var orderTypeId = 0
        private set

    /**
     * Money-visibility flag from the ordergoods permissions. On type 5 it additionally needs the
     * cost permission. It decides whether the preferential field and the money total show real
     * values.
     */
    protected var cardFlag = false
    protected var canSeeCost = false
    /**
     * True appends new rows at the end, false puts them at the top. loadGoodsData loads it from
     * the per-type preferences.
     */
    var insertEnd = false
    /**
     * Order header shared with the first page. refreshWithBundle replaces the whole object, so
     * code that kept the older Bundle no longer writes into the order.
     */
    var dataBundle = Bundle()
    /**
     * Last totals map handed to refreshTotals. The preferential check in setupViews compares
     * against its totaldismoney entry.
     */
    var totals: Map<String, BigDecimal> = Collections.emptyMap()
    /**
     * Built on the first search that misses the local list and reused afterwards. Its default
     * quantity is the defaultNum read at that moment.
     */
    private var searchHandler: ResultCollector? = null

    /**
     * Lazy, and its first access reads mainInfo for the store, so the activity must already hold
     * page 0 as an OrderAddFragment.
     */
    protected val adapter: DocAddAdapter by lazy {
        val adapter = DocAddAdapter(activity)
        adapter.setDataStore(mainInfo.cacheDb)
        adapter
    }
    /**
     * The order's first page. Its cacheDb, summary and extraFields (the card data) are read here,
     * and its summary is written back by updateRemark.
     */
    protected val mainInfo: OrderAddFragment by lazy { (activity as BaseOrderAdd).getFragment(0) as OrderAddFragment }
    /**
     * Default quantity from the defaultnum preference, formatted to the quantity scale and read
     * once per fragment. A value that compares at or below zero gives the empty string, so "2"
     * yields 2 at that scale and "0" yields "".
     */
    private val defaultNum: String by lazy {
        val value = PrefUtils.getAppPreferences(activity)
            .getString("defaultnum", "")
        if (compareToInt(CommonUtil.toBigDecimal(value), 0) <= 0) "" else CommonUtil.formatDecimal(value, BillUtils.quantityScale)
    }
    /**
     * Points calculator behind the pointslayout button. A success stores the points under the
     * gooodspoint key (spelled that way) and opens showPointsDialog. An error stores 0.0 and shows
     * nothing.
     */
    private val pointHelper: OrderSubmitTask by lazy {
        object : OrderSubmitTask(activity) {
            override fun showError(info: String) {
                dataBundle.putDouble("gooodspoint", 0.0)
            }

            override fun onTotalUpdated(point: Double) {
                dataBundle.putDouble("gooodspoint", point)
                showPointsDialog(point)
            }

            override fun showMessage(info: String) {
                DialogUtil.showToast(activity, info)
            }
        }
    }

    // Stored in dataBundle; the field shows "***" without the money permission
    protected var preferential: String by observeMapped(Delegates, "",
        { dataBundle.getString("preferential", "") },
        { _, value ->
            dataBundle.putString("preferential", value)
            // Every assignment rewrites the EditText through a non-null lookup, so setting
            // preferential before the view exists throws. The getter reads dataBundle each time,
            // so swapping the bundle changes the value that is read.
            if (cardFlag) {
                findViewById<EditText>(R.id.preferentials)!!.setText(value)
            } else {
                findViewById<EditText>(R.id.preferentials)!!.setText("***")
            }
        })

    /**
     * Returns adapter.items. The iterator removals in removeAllGoods, resetBatchInfo and the batch
     * split act on that list and are followed by adapter.refresh or notify calls to redraw.
     */
    val itemList: MutableList<MutableMap<String, String>>
        get() = adapter.items

    /**
     * Unchecked cast over findCachedView. The result can be null at runtime despite the non-null
     * type, which is why callers add !!.
     */
    private fun <T : View> findViewById(id: Int): T = findCachedView(id) as T

    fun getCanSeeAmount(): Boolean = cardFlag

    /**
     * A row with a positive 仓库ID uses its own 仓库名称. Otherwise the header's outstock name is used
     * when isAllowed holds for this type and side, and the stock name when it does not.
     */
    private fun getStockName(item: Map<String, String>? = null): String = when {
        item != null && CommonUtil.toIntOrZero(item["仓库ID"]) > 0 -> item["仓库名称"] ?: ""
        isAllowed(orderTypeId, stockNum) -> dataBundle.getString("outstock", "")
        else -> dataBundle.getString("stock", "")
    }

    /**
     * Same fallback for the id: a positive row 仓库ID wins, else storeid, replaced by outstockid
     * when isAllowed holds. For example, with no row, isAllowed true and outstockid 7 the result
     * is 7. A missing key gives 0, which callers treat as "no stock chosen".
     */
    fun getStockId(item: Map<String, String>? = null): Int {
        var id = CommonUtil.toIntOrZero(item?.get("仓库ID"))
        if (id <= 0) {
            id = dataBundle.getInt("storeid")
            if (isAllowed(orderTypeId, stockNum)) id = dataBundle.getInt("outstockid")
        }
        return id
    }

    /**
     * Same order of choice for the tray: the row's 货位ID, else in_hwID, or out_hw_ID when isAllowed
     * holds.
     */
    fun getTrayId(item: Map<String, String>?): Int {
        var id = CommonUtil.toIntOrZero(item?.get("货位ID"))
        if (id <= 0) {
            id = dataBundle.getInt("in_hwID")
            if (isAllowed(orderTypeId, stockNum)) id = dataBundle.getInt("out_hw_ID")
        }
        return id
    }

    /**
     * When the row has its own stock, the row's out_hw flag decides. Otherwise the header's out_hw
     * or in_hw flag decides, picked by isAllowed.
     */
    fun isTrayEnabled(item: Map<String, String>?): Boolean =
        if (CommonUtil.toIntOrZero(item?.get("仓库ID")) > 0) CommonUtil.isTrue(item?.get("out_hw"))
        else CommonUtil.isTrue(dataBundle.get(if (isAllowed(orderTypeId, stockNum)) "out_hw" else "in_hw"))

    /**
     * Opens the batch picker for the head of selectedList; the request code returns to
     * onActivityResult. With result 9, request 1 then switches the page, 0 focuses the quantity
     * and 3 rebuilds the summary. selectedList must not be empty when a stock is set, since
     * element 0 is read.
     */
    private fun startToChoose(requestCode: Int = 1) {
        if (getStockId() <= 0) {
            DialogUtil.showToast(activity, "请先选择仓库!")
        } else {
            val item = selectedList[0]
            val intent = Intent(activity, BatchinfoChoose::class.java)
            intent.putExtra("goodsid", CommonUtil.toIntOrZero(item["商品ID"]))
            intent.putExtra("storeid", getStockId())
            intent.putExtra("isPDD", orderTypeId == 1002)
            intent.putExtra("ordertypeid", orderTypeId)
            intent.putExtra("orderdate", dataBundle.getString("orderdate", ""))
            intent.putExtra("item", ParcelableMap(item))
            startActivityForResult(intent, requestCode)
        }
    }

    // Copies the header of the chosen source order, then adds its goods
    private fun importOrder(list: List<MutableMap<String, String>>) {
        val first = list[0]
        // On type 1, rows with the 手工指定 cost method are queued in selectedList instead of being
        // added; the rest are inserted according to insertEnd and get their stock count fetched. A
        // non-empty queue opens the batch picker with request 3, and an empty one rebuilds the
        // summary at once.
        val addItems: (Boolean) -> Unit = { refreshPrice ->
            for (item in list) {
                if (orderTypeId == 1 && "手工指定" == item["成本算法"]) {
                    selectedList.add(item)
                    continue
                }
                if (insertEnd) {
                    adapter.appendItem(item)
                } else {
                    adapter.addItemAt(item, 0)
                }
                getGoodsStockNum(item)
            }
            if (selectedList.isNotEmpty()) {
                // Request 3 makes the last batch result rebuild the summary instead of switching
                // the page.
                startToChoose(3)
            } else {
                updateRemark()
            }
            if (refreshPrice) {
                refreshPrices { true }
            }
            recountMoney()
        }
        // Forced network load of the source order header. An error only shows a toast and adds no
        // goods, while an empty answer still adds them.
        ApiFactory.getStrategy(context, ApiFactory.FORCE_NET).load(object : DataCallback {
            override fun handleError(msg: String?, e: Exception?) {
                DialogUtil.showToast(activity, msg)
            }

            override fun onListLoaded(list: List<Map<String, String>>?, keys: Array<String>?, isEmpty: Boolean) {
                if (!isEmpty) {
                    // Every header field goes into dataBundle so that mainInfo.loadFromBundle can
                    // show it. The keys listed in the answer are then removed again, so those raw
                    // fields do not stay in the order bundle.
                    for ((key, value) in list!![0]) {
                        dataBundle.putString(key, value)
                    }
                    // Type 0 stores the first row's stock under the 库房1/库存1ID keys; every other
                    // type stores it under 库房2/库存2ID.
                    if (orderTypeId == 0) {
                        dataBundle.putString("库房1", first["仓库名称"])
                        dataBundle.putString("库存1ID", first["仓库ID"])
                    } else {
                        dataBundle.putString("库房2", first["仓库名称"])
                        dataBundle.putString("库存2ID", first["仓库ID"])
                    }
                    mainInfo.loadFromBundle(false)
                    val bundle = dataBundle
                    for (key in keys as Array<String>) {
                        bundle.remove(key)
                    }
                }
                // Called with false, so no price refresh follows and the rows keep the prices they
                // carried from the source order.
                addItems(false)
            }
        }, 57, if (orderTypeId == 1) 6 else 5, 2, CommonUtil.toIntOrZero(first["Bill_ID"]), BaseApplication.getEffectiveUserId())
    }

    // Handles a scanned goods already present at the given position
    private fun addScannedItem(position: Int) {
        // Three routes for a row already in the list. A 手工指定 row in manual-cost mode opens the
        // batch picker with a copy that has no quantity or index. In merge mode a row without a
        // serial requirement gains defaultNum on its quantity. Any other non-serial row is added
        // again as a new copy, and serial rows are only moved.
        var index = position
        val item = adapter.getItem(index)
        if (item != null) {
            if (adapter.isManualCost() && "手工指定" == item["成本算法"]) {
                val copy = HashMap(item)
                copy.remove("数量")
                copy.remove("indexID")
                val intent = Intent(activity, BatchinfoChoose::class.java)
                intent.putExtra("goodsid", CommonUtil.toIntOrZero(item["商品ID"]))
                intent.putExtra("storeid", getStockId())
                intent.putExtra("isPDD", orderTypeId == 1002)
                intent.putExtra("ordertypeid", orderTypeId)
                intent.putExtra("orderdate", dataBundle.getString("orderdate", ""))
                intent.putExtra("item", ParcelableMap(copy))
                startActivityForResult(intent, 3)
            } else if (adapter.isMergeGoods() && !adapter.isSerialRequiredAt(index)) {
                // Adds defaultNum, or 1 when it is empty, to the current quantity at the quantity
                // scale. For example, 3 with an empty default becomes 4, and with a default of 2.5
                // it becomes 5.5.
                item["数量"] = CommonUtil.formatDecimal(
                    addString(CommonUtil.toBigDecimal(item["数量"]), if (BillUtils.isEmptyValue(defaultNum)) "1" else defaultNum),
                    BillUtils.quantityScale)
                BillUtils.recalcLine(item, context)
                recountMoney(item)
            } else if (!adapter.isSerialRequiredAt(index)) {
                val copy = HashMap(item)
                // Type 1002 takes the unit's 换算率 as the quantity; other types take defaultNum,
                // which may be empty.
                copy["数量"] = if (orderTypeId == 1002) copy["换算率"] else defaultNum
                // Dropping gift, g_ID, indexID and ListID makes the copy an unsaved row, like the
                // rows that removeAllGoods deletes outright.
                copy.remove("赠品")
                copy.remove("g_ID")
                copy.remove("indexID")
                copy.remove("ListID")
                if (insertEnd) {
                    adapter.appendItem(copy)
                } else {
                    adapter.addItemAt(copy, 0)
                }
                // A price is fetched only when the scanned row had a zero price; otherwise the
                // copy keeps the old price.
                if (CommonUtil.toBigDecimal(item["单价"]).toDouble() == 0.0) {
                    getGoodPrice(copy)
                }
                getTrayInfo(copy, getStockId())
                index = 0
            } else if (!insertEnd) {
                adapter.moveItem(index, 0)
                index = 0
            }
            adapter.refresh()
            recountMoney()
            if (!insertEnd) {
                adapter.moveItem(index, 0)
            }
            // Posted, so the scroll runs after the RecyclerView has laid out the changed data.
            findViewById<RecyclerView>(R.id.listView)!!.post { adapter.scrollToItem(0) }
        }
    }

    /**
     * The scan, single-add and multi-add buttons first pass checkStockSelected. The import button
     * skips that check, and the points button checks the card instead.
     */
    override fun onClick(v: View) {
        (activity as BaseScanActivity).clearInputFocus()

        when (v.id) {
            R.id.scan -> {
                if (checkStockSelected()) {
                    val intent = Intent(activity, GoodsCaptureActivity::class.java)
                    // The shared BillUtils.cachedBundle hands the order data to the started
                    // activity. Result handlers clear it.
                    BillUtils.cachedBundle = dataBundle
                    intent.putExtra("isgoodsadd", true)
                    intent.putExtra("storeid", getStockId())
                    // Missing header ints read as 0, so the picker gets 0 for a partner that has
                    // not been chosen yet.
                    intent.putExtra("partnerid", dataBundle.getInt("partnerid"))
                    intent.putExtra("ordertypeid", orderTypeId)
                    intent.putExtra("outorin", outOrIn)
                    intent.putExtra("stocknum", stockNum)
                    intent.putExtra("stockName", getStockName())
                    intent.putExtra("memcardno", BillUtils.quoteParams(dataBundle.getString("memcardno")))
                    // Passes the serial numbers already on the order, keyed by name.
                    intent.putExtra("serialMap", ParcelableMap(adapter.getNameToSerial()))
                    startActivityForResult(intent, 0)
                }
            }
            // Multi-select picker, request 2. The result-code-2 branch reads a goodslist from
            // cachedBundle and replaces all rows with it through setGoodsList.
            R.id.multadd -> {
                if (checkStockSelected()) {
                    val intent = Intent(activity, GoodsSelectListActivity::class.java)
                    intent.putExtra("single", false)
                    intent.putExtra("ordertypeid", orderTypeId)
                    intent.putExtra("storeid", getStockId())
                    intent.putExtra("partnerid", dataBundle.getInt("partnerid"))
                    intent.putExtra("staffid", dataBundle.getInt("staffid"))
                    intent.putExtra("departid", dataBundle.getInt("departid"))
                    intent.putExtra("outorin", outOrIn)
                    intent.putExtra("pricerate", dataBundle.getInt("pricerate", 0))
                    intent.putExtra("fmPov", stockNum)
                    intent.putExtra("orderdate", dataBundle.getString("orderdate"))
                    intent.putExtra("memcardno", BillUtils.quoteParams(dataBundle.getString("memcardno")))
                    intent.putExtra("includestop", 0)
                    // A copy of the header, so the goodslist parcel added next does not end up in
                    // the shared order bundle.
                    val b = Bundle(dataBundle)
                    b.putParcelable("goodslist", ParcelableList(ArrayList(itemList)))
                    BillUtils.cachedBundle = b
                    startActivityForResult(intent, 2)
                }
            }
            // Single picker, request 0. Unlike multadd it passes goodsadd true. The result 9 then
            // focuses the quantity of the last added row.
            R.id.singleadd -> {
                if (checkStockSelected()) {
                    val intent = Intent(activity, GoodsSelectListActivity::class.java)
                    intent.putExtra("goodsadd", true)
                    intent.putExtra("single", true)
                    intent.putExtra("ordertypeid", orderTypeId)
                    intent.putExtra("storeid", getStockId())
                    intent.putExtra("partnerid", dataBundle.getInt("partnerid"))
                    intent.putExtra("staffid", dataBundle.getInt("staffid"))
                    intent.putExtra("departid", dataBundle.getInt("departid"))
                    intent.putExtra("outorin", outOrIn)
                    intent.putExtra("pricerate", dataBundle.getInt("pricerate", 0))
                    intent.putExtra("fmPov", stockNum)
                    intent.putExtra("includestop", 0)
                    intent.putExtra("orderdate", dataBundle.getString("orderdate"))
                    intent.putExtra("memcardno", BillUtils.quoteParams(dataBundle.getString("memcardno")))
                    val b = Bundle(dataBundle)
                    b.putParcelable("goodslist", ParcelableList(ArrayList(itemList)))
                    BillUtils.cachedBundle = b
                    startActivityForResult(intent, 0)
                }
            }
            // Needs card data on the first page, a card whose 积分类型 flag is true, and at least one
            // row. pointHelper then computes the points from the card number, preferential,
            // pointmoney, date, type and rows.
            R.id.pointslayout -> {
                if (mainInfo.extraFields.isEmpty()) {
                    DialogUtil.showToast(activity, "你还未刷卡")
                    return
                } else {
                    if (CommonUtil.isTrue(mainInfo.extraFields["积分类型"])) {
                        if (adapter.items.size == 0) {
                            DialogUtil.showToast(activity, "你还未选择商品")
                            return
                        } else {
                            val params = HashMap<String, Any>()
                            params["memcardno"] = BillUtils.quoteParams(dataBundle.getString("memcardno"))
                            params["preferential"] = CommonUtil.toBigDecimal(preferential)
                            params["pointmoney"] = BillUtils.quoteParams(dataBundle.get("pointmoney"))
                            params["orderdate"] = dataBundle.getString("orderdate", "")
                            params["ordertypeid"] = orderTypeId
                            pointHelper.setMemberCard(params)
                            pointHelper.setGoodsList(itemList)
                            pointHelper.run()
                            return
                        }
                    } else {
                        DialogUtil.showToast(activity, "所选会员卡无积分功能，该功能无法使用")
                        return
                    }
                }
            }
            // Opens the order import list hosted by BaseFragmentActivity. Its id is orderTypeId +
            // 5, so type 1 gives 6 and type 0 gives 5, and its name is chosen for type 1 versus
            // the other types. The result-code-133 branch imports the orders picked there.
            R.id.importDdLayout -> {
                val intent = Intent(context, BaseFragmentActivity::class.java)
                intent.putExtra("name", if (orderTypeId == 1) "销售订单" else "进货订单")
                intent.putExtra("id", orderTypeId + 5)
                intent.putExtra("partnerid", dataBundle.getInt("partnerid", 0))
                intent.putExtra("partner", dataBundle.getString("partner", ""))
                intent.putExtra("staffid", dataBundle.getInt("staffid", 0))
                intent.putExtra("staff", dataBundle.getString("staff", ""))
                intent.putExtra("storeid", getStockId())
                intent.putExtra("stock", if (orderTypeId == 1) dataBundle.getString("outstock", "") else dataBundle.getString("stock", ""))
                // Passes 1 only when 不允许超订单执行 is true; it passes 0 when the flag is false or has
                // not been loaded yet.
                intent.putExtra("overLimit", if (permissions["不允许超订单执行"] == true) 1 else 0)
                intent.putExtra("className", OrderImportFragment::class.java.canonicalName)
                startActivityForResult(intent, 0)
            }
        }
    }

    /**
     * False with a toast when no stock is chosen. For types 0 and 1 it is also false when the
     * matching permission is true: 必须使用订单进货 for type 0 and 必须使用订单销售 for type 1. Subclasses may
     * override it.
     */
    protected open fun checkStockSelected(): Boolean {
        var result = getStockId() > 0
        if (!result) {
            DialogUtil.showToast(activity, "请先选择仓库!")
        } else {
            if (orderTypeId >= 0 && orderTypeId <= 1) {
                val permName = if (orderTypeId == 0) "必须使用订单进货" else "必须使用订单销售"
                if (permissions[permName] == true) {
                    DialogUtil.showToast(activity, "系统设置为" + permName)
                    result = false
                }
            }
        }
        return result
    }

    /**
     * Returns null while the fragment has no view, without caching anything. Once the view exists,
     * each id is looked up once and served from viewCache after that.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * After a state restore the fragment registers itself with the activity again as page
     * stockNum.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && activity != null) {
            (activity as BaseOrderAdd).setPage(stockNum, this)
        }
    }

    /**
     * Runs after onViewCreated, so the totals views already exist when recountMoney draws into
     * them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restore goodsList from the adapter when the fragment was restored
        if (savedInstanceState != null) {
            goodsList = adapter.items
            recountMoney()
        }
    }

    /**
     * Reuses the first inflated view, so the rows and cached views survive a view rebuild. Passing
     * false leaves attaching it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.goodslistlayout, container, false)
        }
        return rootView
    }

    /**
     * Order matters: orderTypeId and outOrIn must be set before setupViews and the adapter flags,
     * since those read them. loadPermissions and loadGoodsData come last because their callbacks
     * touch the views and the adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        orderTypeId = dataBundle.getInt("ordertypeid", 1)
        outOrIn = CommonUtil.mapTypeCode(orderTypeId)
        setupViews()
        initLayoutVisibility()
        adapter.setSelectMode(dataBundle.getBoolean("edit", false))
        adapter.setOrderType(orderTypeId)
        // Shortage highlighting is on only where isAllowed holds and the type is not a payment
        // type.
        adapter.setHighlightShortage(isAllowed(orderTypeId, stockNum) && !BillUtils.isPaymentType(orderTypeId))
        // Manual cost picking applies to types 1, 6, 7, 14 and 3, and only on side 1.
        adapter.setManualCost(listOf(1, 6, 7, 14, 3).contains(orderTypeId) && stockNum == 1)
        adapter.setListener(this)
        // Fills the adapter from goodsList only when it is empty, so rows kept in the adapter
        // across a view rebuild are not overwritten.
        if (adapter.itemCount == 0 && !BillUtils.isEmptyValue(goodsList)) adapter.setItems(goodsList)
        loadPermissions()
        loadGoodsData()
    }

    /**
     * Removing the orders parcel stops loadGoodsData and loadPermissions from applying the
     * passed-in rows and 整单折让 again when the view comes back. The current rows are kept in
     * goodsList instead.
     */
    override fun onStop() {
        super.onStop()
        dataBundle.remove("orders")
        goodsList = adapter.items
    }

    private fun setupViews() {
        // Vertical list without reversed layout. The same manager is handed to the adapter below.
        val lm = LinearLayoutManager(activity, 1, false)
        findViewById<RecyclerView>(R.id.listView)!!.setLayoutManager(lm)

        val touchCallback = object : SwipeTouchCallback(true, true, 3, 16) {
            // A drag is allowed exactly when the adapter accepts the move.
            override fun canMoveBetween(from: Int, to: Int): Boolean = adapter.moveItem(from, to)

            override fun onSwipeStart() {
                adapter.swapFocus()
            }

            // Deletion waits for confirmation. Cancelling redraws the list so the swiped row
            // reappears. Confirming removes the row and rebuilds the summary, since a source-order
            // row may have gone.
            override fun onItemSwiped(position: Int) {
                DialogUtil.showConfirmDialog(context, "确认删除?", DialogInterface.OnClickListener { _, _ ->
                    adapter.removeItem2(position)
                    updateRemark()
                }, DialogInterface.OnClickListener { _, _ ->
                    adapter.notifyDataSetChanged()
                }, false)
            }
        }
        ItemTouchHelper(touchCallback).attachToRecyclerView(findViewById<RecyclerView>(R.id.listView))

        adapter.setLayoutManager(lm)
        findViewById<RecyclerView>(R.id.listView)!!.setAdapter(adapter)

        findViewById<LinearLayout>(R.id.singleadd)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.scan)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.pointslayout)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.importDdLayout)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.multadd)!!.setOnClickListener(this)

        // Runs when the preferential field loses focus. The typed value is formatted and stored. A
        // non-zero value is then checked against the discounted total on side 1 without manual
        // cost, which only warns, and the totals are redrawn.
        findViewById<EditText>(R.id.preferentials)!!.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // The limit key joins the name and the type id, so type 1 reads 允许整单优惠1. 1E9
                // applies when the key is absent.
                val limit = PermissionLoader.getNumericValues()["允许整单优惠$orderTypeId"] ?: 1E9
                if (CommonUtil.toBigDecimal(findViewById<EditText>(R.id.preferentials)!!.text.toString()).toDouble() > limit) {
                    DialogUtil.showToast(activity, "超过允许最大优惠金额")
                    preferential = ""
                }
                preferential = CommonUtil.formatDecimal(findViewById<EditText>(R.id.preferentials)!!.text.toString())
                if (CommonUtil.toBigDecimal(preferential).toDouble() != 0.0) {
                    if (!adapter.isManualCost() && stockNum == 1 &&
                        CommonUtil.toBigDecimal(preferential) > CommonUtil.toBigDecimal(totals["totaldismoney"])) {
                        DialogUtil.showToast(context, "优惠金额大于成交金额")
                    }
                    // A non-zero value is formatted again from its BigDecimal; a zero value stays
                    // as formatted from the text.
                    preferential = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(preferential))
                }
                // Redraws with the stored totals; on side 1 the new preferential changes the shown
                // money total.
                refreshTotals(totals)
            }
        }
    }

    /**
     * Payment types, side 2 and type 7 hide the preferential row. Types 4 and 1 show the points
     * button and type 1002 hides exlayout. Types 0 and 1 show the import button.
     */
    protected open fun initLayoutVisibility() {
        if (BillUtils.isPaymentType(orderTypeId) || stockNum == 2 || orderTypeId == 7) {
            findViewById<LinearLayout>(R.id.preferentialLayout)!!.visibility = View.GONE
        }
        if (orderTypeId == 4 || orderTypeId == 1) {
            findViewById<LinearLayout>(R.id.pointslayout)!!.visibility = View.VISIBLE
        } else if (orderTypeId == 1002) {
            findViewById<LinearLayout>(R.id.exlayout)!!.visibility = View.GONE
        }
        if (listOf(1, 0).contains(orderTypeId)) {
            findViewById<LinearLayout>(R.id.importDdLayout)!!.visibility = View.VISIBLE
        }
    }

    private fun loadPermissions() {
        // Read now, while the orders parcel is still there, because the callback below may run
        // later.
        val hasOrders = dataBundle.containsKey("orders")
        // Two loaders merge into permissions. Both set the enabled state of the preferential
        // field, so whichever callback runs later decides it.
        PermissionLoader(activity, "ordergoods").setCallback(PermissionLoader.PermissionCallback { item ->
            permissions.putAll(item)
            cardFlag = item["查看金额权限"] ?: false
            canSeeCost = item["查看成本权限"] ?: false
            val type = orderTypeId
            // Type 5 keeps the combined money-and-cost value in cardFlag itself, so refreshTotals
            // and the preferential field follow it too. Types 0 and 3 combine the two only for the
            // adapter.
            if (type == 5) {
                cardFlag = cardFlag && canSeeCost
                adapter.setPriceVisibility(cardFlag, canSeeCost)
            } else if (type in intArrayOf(0, 3)) {
                adapter.setPriceVisibility(cardFlag && canSeeCost, canSeeCost)
            } else {
                adapter.setPriceVisibility(cardFlag, canSeeCost)
            }
            findViewById<EditText>(R.id.preferentials)!!.isEnabled = cardFlag
            adapter.notifyDataSetChanged()
            // When an existing order is being edited, its 本单积分 field seeds the stored points.
            if (dataBundle.getBoolean("edit", false)) {
                dataBundle.putDouble("gooodspoint", CommonUtil.toBigDecimal(dataBundle.getString("本单积分")).toDouble())
            }
            // Restores the order's 整单折让 as preferential only when rows were passed in.
            if (hasOrders) {
                preferential = dataBundle.getString("整单折让", "")
            }
        })
        val loader = PermissionLoader(activity, "order_type_conf")
        loader.setOrderType(orderTypeId)
        loader.setCallback(PermissionLoader.PermissionCallback { item ->
            permissions.putAll(item)
            findViewById<EditText>(R.id.preferentials)!!.isEnabled = cardFlag && (item["允许整单优惠"] ?: false)
            var prefix = ""
            // Only type 14 uses a direction prefix: side 2 uses in and side 1 uses out.
            if (orderTypeId == 14) {
                prefix = if (stockNum == 2) "in" else "out"
            }
            // Transfer orders keep only the keys of their own direction (权限项 + Direction), without it
            val config = item.filter { it.key.contains(prefix) }.mapKeys { it.key.dropLast(prefix.length) }
            adapter.setPermissions(config)
            adapter.notifyDataSetChanged()
        })
    }

    /**
     * Fills the adapter from goodsList, or else from the orders parcel in dataBundle, then
     * registers a systemconfig callback and writes the rows into this side's OrderData list.
     * insertEnd is read first so that later additions use it.
     */
    protected open fun loadGoodsData() {
        insertEnd = PrefUtils.getBooleanWithDefault(PrefUtils.getPreferencesById(context, orderTypeId), "insertEnd", false)
        if (BillUtils.isEmptyValue(goodsList)) {
            val container = dataBundle.getParcelable<ParcelableList<MutableMap<String, String>>>("orders")
            if (container != null && container.items != null) {
                goodsList = container.items
            }
        }
        if (!BillUtils.isEmptyValue(goodsList)) {
            // Type 14 keeps rows by 显示类型: 出库商品 on side 1 and 入库商品 on side 2.
            if (orderTypeId == 14) {
                adapter.setItems(goodsList.filter {
                    "出库商品" == it["显示类型"] && stockNum == 1 || "入库商品" == it["显示类型"] && stockNum == 2
                })
                goodsList = adapter.items
            } else if (dataBundle.getBoolean("edit", false)) {
                adapter.setItems(goodsList)
            } else {
                adapter.setItems(goodsList)
            }
            adapter.notifyDataSetChanged()
            goodsList = adapter.items
        }
        val loader = PermissionLoader(activity, "systemconfig")
        loader.setOrderType(orderTypeId)
        loader.setCallback(PermissionLoader.PermissionCallback { it ->
            if (context != null) {
                permissions.putAll(it)
                // Runs only for type 1, outside edit mode, and only when 单据复制时同时复制促销信息 is not
                // true.
                if (orderTypeId == 1 && !dataBundle.getBoolean("edit", false) &&
                    it["单据复制时同时复制促销信息"] != true) {
                    // Copied sales orders drop special prices unless promotions are copied too
                    for (item in itemList) {
                        // Any row whose 特价 text contains 特价 gets its price and amount fields set
                        // to 0 and 折扣 set to 100.
                        val special = item["特价"]
                        if (special != null && special.contains("特价")) {
                            item["特价"] = ""
                            item["单价"] = "0"
                            item["折扣"] = "100"
                            item["折后单价"] = "0"
                            item["金额"] = "0"
                            item["折后金额"] = "0"
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        })
        // Registers the adapter rows in the bundle through OrderData, as list1 for side 1 and
        // list2 for side 2.
        if (stockNum == 1) {
            OrderData(dataBundle).setList1(adapter.items)
        } else {
            OrderData(dataBundle).setList2(adapter.items)
        }
        recountMoney()
    }

    /**
     * With a row given, it first saves that row into slot stockNum - 1 of the adapter store. It
     * then recomputes the grouped totals from the adapter and shows them.
     */
    open fun recountMoney(item: Map<String, String>? = null) {
        if (item != null) {
            adapter.saveItem(item, stockNum - 1)
        }
        val map = adapter.getTotalsByGroup()
        refreshTotals(map)
    }

    /**
     * Does nothing while detached, and in that case totals is not updated either. Money shows when
     * cardFlag is set, and types 0, 3 and 5 also need canSeeCost. Side 1 subtracts the
     * preferential from totaldismoney, so 120.00 with 20 shows 100.00; side 2 shows totaldismoney
     * as it is.
     */
    open fun refreshTotals(map: Map<String, BigDecimal>) {
        if (activity != null) {
            val showMoney = cardFlag
            val hasRights = if (orderTypeId in intArrayOf(0, 3, 5) && showMoney) canSeeCost else showMoney

            totals = map

            findViewById<TextView>(R.id.total)!!.text =
                String.format("数量合计:%s", CommonUtil.formatDecimal(totals["number"], BillUtils.quantityScale))

            if (hasRights) {
                if (stockNum == 1) {
                    val resultTotal = totals["totaldismoney"]?.subtract(CommonUtil.toBigDecimal(preferential))
                    findViewById<TextView>(R.id.totalmoney)!!.text =
                        String.format("金额合计:%s", CommonUtil.formatDecimal(resultTotal))
                } else {
                    findViewById<TextView>(R.id.totalmoney)!!.text =
                        String.format("金额合计:%s", CommonUtil.formatDecimal(totals["totaldismoney"]))
                }
            } else {
                findViewById<TextView>(R.id.totalmoney)!!.text = "金额合计:***"
            }
            // goodscount is shown with 0 decimals.
            findViewById<TextView>(R.id.countNum)!!.text =
                "条目数量:" + CommonUtil.formatDecimalText(map["goodscount"], 0, true)
        }
    }

    /**
     * Shows the card data from mainInfo.extraFields with this order's points. Type 4 shows the
     * points negated, so 12.5 appears as -12.5.
     */
    protected fun showPointsDialog(pointValue: Double) {
        if (activity != null) {
            val cardInfo = mainInfo.extraFields
            if (cardInfo.isEmpty()) {
                DialogUtil.showToast(activity, "你还未刷卡")
            } else {
                val ab = AlertDialog.Builder(activity!!)
                val v = View.inflate(activity, R.layout.dialog_pointsinfo, null)
                val tvCardNo = v.findViewById<View>(R.id.cardno) as TextView
                val tvCardHost = v.findViewById<View>(R.id.cardhost) as TextView
                val tvPoints = v.findViewById<View>(R.id.points) as TextView
                val tvOrderPoint = v.findViewById<View>(R.id.orderpoint) as TextView
                val tvTimes = v.findViewById<View>(R.id.times) as TextView
                val tvStored = v.findViewById<View>(R.id.storedvalue) as TextView
                val tvLimitTimes = v.findViewById<View>(R.id.limitTimes) as TextView
                tvCardNo.text = BillUtils.buildRequestUrl(arrayOf("卡号:", cardInfo["卡号"]))
                tvCardHost.text = BillUtils.buildRequestUrl(arrayOf("持卡人:", cardInfo["持卡人"]))
                tvPoints.text = BillUtils.buildRequestUrl(arrayOf("有效积分:", cardInfo["有效积分"]))
                tvOrderPoint.text = BillUtils.buildRequestUrl(arrayOf("本单积分",
                    CommonUtil.formatDecimal((if (orderTypeId == 4) -1 else 1) * pointValue)))
                tvTimes.text = "累计消费次数:" + cardInfo["累计消费次数"]
                // A negative 消费次数上限 is shown as no limit; zero or more is shown as it stands.
                if (CommonUtil.toIntOrZero(cardInfo["消费次数上限"]) < 0) {
                    tvLimitTimes.text = "消费次数上限:不限制"
                } else {
                    tvLimitTimes.text = "消费次数上限:" + cardInfo["消费次数上限"]
                }
                // The stored balance is masked without cardFlag and hidden entirely when
                // BaseApplication.isProduction() is true.
                tvStored.text = String.format("储值余额:%s", if (cardFlag) CommonUtil.formatDecimal(cardInfo["储值余额"]) else "***")
                if (BaseApplication.isProduction()) tvStored.visibility = View.GONE

                ab.setView(v)
                ab.setNegativeButton("确定", null)
                ab.show()
            }
        }
    }

    open fun updateRemark() {
        // Collects the rows that came from a source order (positive Bill_ID, a non-empty 源单据编号,
        // ListID not negative), one per Bill_ID. Each number is followed by ';'. For example, two
        // rows of bill A1 and one of B2 give 原单据编号:A1;B2;.
        val items = itemList.filter {
            CommonUtil.toIntOrZero(it["Bill_ID"]) > 0 && (it["源单据编号"]?.isNotEmpty() ?: false) && CommonUtil.toIntOrZero(it["ListID"]) >= 0
        }.distinctBy { CommonUtil.toIntOrZero(it["Bill_ID"]) }
        val stringAppend = items.fold(StringBuilder()) { s, it -> s.append(it["源单据编号"]).append(';') }
        // With no source rows the current summary is kept as the header. The APP提交单据: prefix is
        // added only when the setting is true and the header does not already contain it, so it
        // never doubles.
        val header = if (stringAppend.isNotEmpty()) "原单据编号:" else mainInfo.summary
        stringAppend.insert(0,
            if (CommonUtil.isTrue(permissions["录入单据时单据自动生成摘要"]) && !header.contains("APP提交单据"))
                "APP提交单据:" + header else header)
        mainInfo.setSummary(if (stringAppend.length > 120) stringAppend.substring(0..120) else stringAppend.toString())
    }

    /**
     * Keeps only the matching rows; filterGoods drops them instead.
     */
    fun applyFilter(filter: (Map<String, String>) -> Boolean) {
        adapter.setItems(itemList.filter(filter))
    }

    // Marks saved rows as deleted and drops unsaved ones
    fun removeAllGoods() {
        // Saved rows (non-zero ListID) stay in the list with a negative ListID, so 15 and -15 both
        // end as -15; the ListID >= 0 checks elsewhere then skip them. Unsaved rows get a negative
        // indexID and leave the list, but are still passed to saveItem.
        val iterator = itemList.listIterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val listId = CommonUtil.toIntOrZero(item["ListID"])
            if (listId != 0) {
                item["ListID"] = (-Math.abs(listId)).toString()
            } else {
                if (item.containsKey("indexID")) {
                    item["indexID"] = (-Math.abs(CommonUtil.toIntOrZero(item["indexID"]))).toString()
                }
                iterator.remove()
            }
            adapter.saveItem(item, stockNum - 1)
        }
    }

    /**
     * Run after a stock change. It clears row stock data, then queues one row per 商品ID to have its
     * batch chosen again: rows with the 手工指定 cost method, or on type 1002 any row whose 成本算法 lacks
     * 加权. A non-empty queue opens the batch picker with request 1; an empty one switches the page.
     */
    fun resetBatchInfo() {
        clearStockInfo()
        selectedList = ArrayList()
        val edit = dataBundle.getBoolean("edit", false)
        val goodsIds = ArrayList<String>()
        val iterator = itemList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val listId = CommonUtil.toIntOrZero(item["ListID"])
            if ("手工指定" != item["成本算法"]) {
                if (orderTypeId != 1002) continue
                if ((item["成本算法"] ?: "").contains("加权")) continue
            }
            // Rows with a negative ListID are already deleted and are not queued again.
            if (!goodsIds.contains(item["商品ID"]) && listId >= 0) {
                goodsIds.add(item["商品ID"]!!)
                selectedList.add(item)
            }
            // When an existing order is edited, saved rows stay in the list marked deleted with a
            // negative ListID. All other queued rows are removed from the list.
            if (edit && listId != 0) {
                item["ListID"] = (if (listId > 0) -listId else listId).toString()
                continue
            }
            iterator.remove()
        }
        adapter.refresh()
        if (selectedList.size > 0) {
            startToChoose()
        } else {
            (activity as BaseOrderAdd).switchPage(stockNum, true)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Removes the stock and tray fields from every row. For live rows (positive 商品ID, ListID not
     * negative) it clears serials, and for serial rows not from a source order it also clears the
     * quantity. The default tray and then the stock count are fetched for each live row, except
     * 手工指定 rows in manual-cost mode.
     */
    fun clearStockInfo() {
        val iterator = itemList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            item.remove("仓库ID")
            item.remove("仓库名称")
            item.remove("货位ID")
            item.remove("货位名称")
            val goodsId = CommonUtil.toIntOrZero(item["商品ID"])
            val listId = CommonUtil.toIntOrZero(item["ListID"])
            if (goodsId > 0 && listId >= 0) {
                if (adapter.isSerialRequired(item)) {
                    item["序列号"] = ""
                }
                if ("手工指定" == item["成本算法"] && adapter.isManualCost()) {
                    continue
                }
                if (adapter.isSerialRequired(item) && CommonUtil.toIntOrZero(item["Bill_ID"]) <= 0) {
                    item["数量"] = ""
                    BillUtils.recalcLine(item, context)
                }
                getTrayInfo(item, getStockId(), { getGoodsStockNum(item) })
            }
        }
    }

    fun clearGoods() {
        adapter.setItems(ArrayList())
    }

    /**
     * With the preferences_serial setting on, the local barcode match is skipped and the server
     * search always runs. Its serial flag is reset where isAllowed fails. A local match outside
     * type 1002 goes to addScannedItem instead.
     */
    fun searchGoods(keyword: String) {
        if (getStockId() <= 0) {
            DialogUtil.showToast(activity, "请先选择仓库!")
        } else {
            adapter.swapFocus()
            var serial = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_serial", false)
            val index = if (serial) -1 else adapter.findByBarcode(keyword)
            if (index != -1 && orderTypeId != 1002) {
                addScannedItem(index)
            } else {
                if (!isAllowed(orderTypeId, stockNum)) {
                    serial = false
                }
                if (searchHandler == null) {
                    // Built once and kept, so its activity and orderTypeId stay those of the first
                    // search that missed.
                    searchHandler = object : ResultCollector(activity, orderTypeId) {
                        // The goods found for the code join the list as a scan result (9) does.
                        override fun onGoodsLoaded(goods: List<Map<String, String>>?, count: Int) {
                            if (!goods.isNullOrEmpty()) {
                                BillUtils.cachedBundle = Bundle().apply { putParcelable("selectgoods", ParcelableList(ArrayList(goods))) }
                                // Calling with request 0 means the last added row gets its
                                // quantity field focused, as after the single picker.
                                onActivityResult(0, 9, Intent().putExtra("ok", true))
                            }
                        }
                    }
                    searchHandler?.setDefaultQuantity(defaultNum)
                }
                // Positional parameters for request 80: keyword, partner, stock, two fixed 1s,
                // user, direction (3 on type 1002, else outOrIn), serial flag, a fixed 0, and the
                // type.
                val params = ArrayList<Any>()
                params.add(80)
                params.add(keyword)
                params.add(dataBundle.getInt("partnerid"))
                params.add(getStockId())
                params.add(1)
                params.add(1)
                params.add(BaseApplication.getEffectiveUserId())
                params.add(if (orderTypeId == 1002) 3 else outOrIn)
                params.add(if (serial) 1 else 0)
                params.add(0)
                params.add(orderTypeId)
                searchHandler?.search(params, isAllowed(orderTypeId, stockNum) && !BillUtils.isPaymentType(orderTypeId))
            }
        }
    }

    /**
     * Opens the row editor with request 0, handing over a copy of dataBundle plus the side, the
     * position, the adapter store key and all rows in cachedBundle.
     */
    open fun editItem(position: Int) {
        (activity as BaseOrderAdd).clearInputFocus()
        val intent = Intent(activity, Goods_Edit_Detail::class.java)
        val bundle = Bundle(dataBundle)
        bundle.putInt("outorin", outOrIn)
        bundle.putInt("stocknum", stockNum)
        bundle.putInt("nowposition", position)
        bundle.putString("cacheId", adapter.getDataStore().cachedKey)
        bundle.putParcelable("goodslist", ParcelableList(ArrayList(itemList)))
        BillUtils.cachedBundle = bundle
        startActivityForResult(intent, 0)
    }

    /**
     * Opens the unit picker with the row position as the request code, which the result-code-65
     * branch reads back as the row. Direction 2 is sent for type 4 手工指定 rows, side 2 and payment
     * types; otherwise outOrIn is sent.
     */
    fun chooseUnit(position: Int) {
        val item = adapter.getItem(position)
        if (item != null) {
            val intent = Intent(activity, UnitChoose::class.java)
            val bundle = Bundle()
            val outorin = if (orderTypeId == 4 && "手工指定" == item["成本算法"] || stockNum == 2 ||
                BillUtils.isPaymentType(orderTypeId)) 2 else outOrIn
            bundle.putInt("goodsid", CommonUtil.toIntOrZero(item["商品ID"]))
            bundle.putInt("ordertypeid", orderTypeId)
            bundle.putInt("partnerid", dataBundle.getInt("partnerid"))
            val stockId = CommonUtil.toIntOrZero(item["仓库ID"])
            // A row's own positive 仓库ID wins over the page stock.
            bundle.putInt("storeid", if (stockId <= 0) getStockId() else stockId)
            bundle.putString("batchno", item["批号"])
            bundle.putString("outtime", item["出厂日期"])
            bundle.putDouble("costprice", CommonUtil.toBigDecimal(item["成本价"]).toDouble())
            bundle.putInt("outorin", outorin)
            bundle.putInt("ss_ID", CommonUtil.toIntOrZero(item["货位ID"]))
            intent.putExtras(bundle)
            startActivityForResult(intent, position)
        }
    }

    /** Empties the goods list and its crash-recovery cache, e.g. before the order screen closes. */
    fun resetAdapter() {
        adapter.setItems(ArrayList())
        adapter.refreshDataStore()
        goodsList = adapter.items
    }

    /** Drops the rows [filter] matches. */
    fun filterGoods(filter: (Map<String, String>) -> Boolean) {
        adapter.setItems(itemList.filterNot(filter))
    }

    /** Writes this side's rows into the order bundle, side 1 as list1 and side 2 as list2. */
    fun saveSelectedGoods() {
        goodsList = adapter.items
        if (stockNum == 1) OrderData(dataBundle).setList1(adapter.items) else OrderData(dataBundle).setList2(adapter.items)
    }

    /** The rows as an ArrayList, for a Serializable snapshot of the order. */
    fun getGoodsListTyped(): ArrayList<Map<String, String>> = ArrayList(itemList)

    /** The "mergeGoods" choice of the order settings: equal goods are merged into one row. */
    fun setAdapterFlag(mergeGoods: Boolean) {
        adapter.setMergeGoods(mergeGoods)
    }

    /**
     * dataBundle must be replaced first, because setGoodsList reads the edit flag from it. The
     * adapter is rebound to the first page's current cache store, and this side's list12 or list22
     * is loaded without g_ID. Then preferential and the totals are restored from the new bundle.
     */
    fun refreshWithBundle(bundle: Bundle) {
        dataBundle = bundle
        val cacheDb = mainInfo.cacheDb
        adapter.setDataStore(cacheDb)
        val orderData = OrderData(bundle)
        val list = if (stockNum == 1) orderData.list12 else orderData.list22
        for (item in list) {
            item.remove("g_ID")
        }
        setGoodsList(list)
        preferential = bundle.getString("preferential", "")
        recountMoney()
    }

    fun setGoodsList(list: List<Map<String, String>>) {
        goodsList = list
        adapter.setItems(list)
        adapter.setSelectMode(dataBundle.getBoolean("edit"))
        adapter.notifyDataSetChanged()
    }

    /**
     * Removes the given key pair from every row, then looks up the default tray again for the page
     * stock.
     */
    fun resetTrayInfo(keyID: String, keyName: String) {
        for (item in itemList) {
            item.remove(keyID)
            item.remove(keyName)
            getTrayInfo(item, getStockId())
        }
    }

    /**
     * Strips the given keys from the matching rows and then rebuilds the summary. Once Bill_ID is
     * removed, a row no longer counts as a source row there.
     */
    fun removeFiltered(f: (Map<String, String>) -> Boolean, keyword: Array<String>) {
        for (item in itemList.filter(f)) {
            for (key in keyword) {
                item.remove(key)
            }
        }
        updateRemark()
    }

    /**
     * requestCode is either a flow code (0, 1, 2, 3) or, for the per-row pickers, the row
     * position; resultCode picks the branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // A result without extras is ignored entirely, even when BillUtils.cachedBundle was
        // filled for it.
        if (intent == null || intent.extras == null) return

        when (resultCode) {
            // The picker's goodslist replaces all rows and cachedBundle is cleared. Without
            // cachedBundle only a redraw happens.
            2 -> {
                if (BillUtils.cachedBundle != null) {
                    val container = BillUtils.cachedBundle!!.getParcelable<ParcelableList<MutableMap<String, String>>>("goodslist")
                    if (container != null && container.items != null) {
                        setGoodsList(container.items)
                    }
                    BillUtils.cachedBundle = null
                    recountMoney()
                }
                adapter.notifyDataSetChanged()
            }

            9 -> {
                // Goods come from cachedBundle, or else from the extras. The queued batch row is
                // taken off selectedList before any check, so the next startToChoose opens the
                // following row.
                val b = BillUtils.cachedBundle ?: intent.extras!!
                val pl = b.getParcelable<ParcelableList<MutableMap<String, String>>>("selectgoods")
                b.remove("selectgoods")
                BillUtils.cachedBundle = null
                if (selectedList.isNotEmpty()) {
                    selectedList.removeAt(0)
                }
                if (!BillUtils.isEmptyValue(pl)) {
                    val items = pl!!.items
                    // Counts the price lookups still open, so the loading overlay is hidden and
                    // totals redrawn once the last one answers, or when the last item itself
                    // answers.
                    var remaining = items.size
                    adapter.swapFocus()
                    val addChosenItem: (MutableMap<String, String>, Boolean) -> Unit = { item, isLast ->
                        var index = if (insertEnd) adapter.addOrMerge(item, -1, isLast) else adapter.addOrMerge(item, 0, isLast)
                        if (index == -1) {
                            index = adapter.itemCount - 1
                        }
                        val goodItem = adapter.getItem(index)
                        if (goodItem != null) {
                            // Rows without a tray get the default tray of their own stock, except
                            // on type 1002.
                            if (CommonUtil.toIntOrZero(goodItem["货位ID"]) <= 0 && orderTypeId != 1002) {
                                getTrayInfo(goodItem, getStockId(goodItem), null, "货位名称", "货位ID", isLast)
                            }
                            // Rows without a positive price get one fetched. Rows that already
                            // have a price only hide the overlay when they are the last one.
                            if (CommonUtil.toBigDecimal(goodItem["单价"]) <= BigDecimal.ZERO) {
                                getGoodPrice(goodItem, isLast, object : DataCallback {
                                    override fun handleError(msg: String?, e: Exception?) {
                                        remaining--
                                        if (isLast || remaining == 0) {
                                            recountMoney()
                                            adapter.notifyDataSetChanged()
                                            (activity as BaseScanActivity).hideBlockingLoading()
                                        }
                                        DialogUtil.showToast(context, "提取商品价格失败")
                                    }

                                    override fun onListLoaded(respList: List<Map<String, String>>, keyword: Array<String>, isEmpty: Boolean) {
                                        remaining--
                                        if ((isLast || remaining == 0) && activity != null) {
                                            recountMoney()
                                            adapter.notifyDataSetChanged()
                                            (activity as BaseScanActivity).hideBlockingLoading()
                                        }
                                    }
                                })
                            } else if (isLast) {
                                (activity as BaseScanActivity).hideBlockingLoading()
                            }
                            // Only the last item ends the flow. A waiting batch choice is opened
                            // with the same request code. Otherwise request 1 switches the page, 0
                            // focuses the row's quantity and 3 rebuilds the summary.
                            if (isLast) {
                                if (selectedList.isNotEmpty()) {
                                    startToChoose(requestCode)
                                } else if (requestCode != 3) {
                                    if (requestCode == 1) {
                                        (activity as BaseOrderAdd).switchPage(stockNum, true)
                                    } else if (requestCode == 0) {
                                        adapter.focusNumberField(if (index < 0) 0 else index)
                                    }
                                } else {
                                    updateRemark()
                                }
                                recountMoney()
                            }
                        }
                    }
                    // The first item is added last so that it triggers the final refresh
                    val first = items.removeAt(0)
                    if (items.isEmpty()) {
                        addChosenItem(first, true)
                    } else {
                        (activity as BaseScanActivity).showLoading(false)
                        // The rest go in reversed order. With insertEnd false each one is put at
                        // the top, so after the first item is added last the list shows them in
                        // their original order: [A, B, C] adds C, then B, then A. all() with an
                        // always-true predicate visits every item, and its success then adds the
                        // first.
                        Observable.fromIterable(items.reversed())
                            .all(Predicate<MutableMap<String, String>> {
                                addChosenItem(it, false)
                                true
                            })
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer<Boolean> { addChosenItem(first, true) }, Consumer<Throwable> {
                                it.printStackTrace()
                                (activity as BaseScanActivity).hideBlockingLoading()
                            })
                    }
                }
            }

            // Unit switch for the row at requestCode. decimal comes from divideByString over the
            // returned and the current 换算率. applyUnit divides the available quantity by it, so if
            // it is 12, 24 becomes 2. It then copies the unit fields, recalculates the line and
            // saves it.
            65 -> {
                val item = adapter.getItem(requestCode)
                if (item != null) {
                    val copy = HashMap(item)
                    val extras = intent.extras!!
                    val decimal = divideByString(CommonUtil.toBigDecimal(extras.getString("换算率")), item["换算率"] ?: "1")
                    val applyUnit = {
                        item["可用数量"] = CommonUtil.formatDecimal(divideBy(CommonUtil.toBigDecimal(item["可用数量"]), decimal), BillUtils.quantityScale)
                        item["单位名称"] = extras.getString("单位名称")
                        item["条码"] = extras.getString("条码")
                        item["单位ID"] = extras.getString("DWID")
                        item["换算率"] = extras.getString("换算率")
                        item["折后单价"] = CommonUtil.formatDecimal(item["折扣单价"], BillUtils.amountScale)
                        item.remove("折扣单价")
                        BillUtils.recalcLine(item, context)
                        recountMoney(item)
                        adapter.notifyDataSetChanged()
                    }
                    // Rows from a source order keep their price scaled by decimal locally. Other
                    // rows first fetch the price for the new unit and apply the unit only when
                    // that answer is not empty.
                    if (CommonUtil.toIntOrZero(item["Bill_ID"]) > 0) {
                        item["单价"] = CommonUtil.formatDecimal(multiply2(CommonUtil.toBigDecimal(item["单价"]), decimal), BillUtils.amountScale)
                        applyUnit()
                    } else {
                        copy["单位ID"] = extras.getString("DWID")
                        getGoodPrice(copy, true, object : DataCallback {
                            override fun handleError(msg: String?, e: Exception?) {
                                DialogUtil.showToast(activity, "获取价格信息失败，单位切换未成功")
                            }

                            override fun onListLoaded(list: List<Map<String, String>>?, keys: Array<String>?, isEmpty: Boolean) {
                                if (activity != null && !isEmpty) {
                                    // Locked on the activity, so this row update does not
                                    // interleave with other blocks that hold the same lock.
                                    synchronized(activity!!) {
                                        val row = list!![0]
                                        item.putAll(row)
                                        item["单价"] = CommonUtil.formatDecimal(item["单价"], BillUtils.amountScale)
                                        applyUnit()
                                    }
                                }
                            }
                        })
                    }
                    // Redraws at once. The fetched route redraws again inside applyUnit.
                    adapter.notifyDataSetChanged()
                }
            }

            // Splits the row at requestCode into one row per chosen batch. A saved row stays,
            // marked deleted with a negative ListID. An unsaved row is removed, while its map
            // still serves as the template.
            100 -> {
                val container = intent.getParcelableExtra<ParcelableList<MutableMap<String, String>>>("batchlist")
                if (container != null && container.items != null) {
                    val item = adapter.getItem(requestCode)
                    if (item != null) {
                        val listId = CommonUtil.toIntOrZero(item["ListID"])
                        if (listId > 0) {
                            item["ListID"] = (-listId).toString()
                        } else {
                            adapter.items.removeAt(requestCode)
                        }
                        val batches = container.items
                        // Every batch copy inherits the row without gift, quantity, price and
                        // tray, and takes ListID off so it is a new row.
                        item.remove("赠品")
                        item.remove("数量")
                        item.remove("单价")
                        item.remove("货位名称")
                        item.remove("货位ID")
                        // Reversed insertion at index 0 puts the batches at the top in their
                        // returned order.
                        for (i in batches.indices.reversed()) {
                            val copy = HashMap(item)
                            copy.putAll(batches[i])
                            copy.remove("ListID")
                            val available = CommonUtil.toBigDecimal(item["可用数量"])
                            val oldRate = item["换算率"] ?: "1"
                            // Available quantity is converted through the base unit. With the old
                            // rate at 12, 24 gives 2; with a new rate of 6 that gives 12.
                            val baseAvailable = divideByString(available, oldRate)
                            val newRate = copy["换算率"] ?: "1"
                            copy["可用数量"] = CommonUtil.formatDecimal(multiplyString(baseAvailable, newRate), BillUtils.quantityScale)
                            itemList.add(0, copy)
                            BillUtils.recalcLine(copy, context)
                            // The tray is fetched for the copy's own stock, and its callback then
                            // fetches the price.
                            getTrayInfo(copy, getStockId(copy), { getGoodPrice(it) })
                        }
                        recountMoney()
                        adapter.refresh()
                    }
                }
            }

            110 -> {
                val item = adapter.getItem(requestCode)
                if (item != null) {
                    val result = intent.extras!!.getString("result", "")
                    item["序列号"] = result
                    // The quantity becomes the serial count, except for type 1002, where only
                    // items that BillUtils.needsSerialCount accepts are counted.
                    if (orderTypeId != 1002 || BillUtils.hasSerialManageOnly(item, orderTypeId)) {
                        item["数量"] = BillUtils.countItems(result).toString()
                    }
                    // The line is recalculated and saved whether or not the quantity changed.
                    BillUtils.recalcLine(item, context)
                    recountMoney(item)
                    adapter.refresh()
                }
            }

            // The picked tray's 名称 and 编号 extras become the row's tray. The row is saved at once,
            // then the stock count for that tray is fetched.
            113 -> {
                val item = adapter.getItem(requestCode)
                if (item != null) {
                    item["货位名称"] = intent.getStringExtra("名称")
                    item["货位ID"] = intent.getStringExtra("编号")
                    adapter.saveItem(item, stockNum - 1)
                    getGoodsStockNum(item)
                }
            }

            // Orders picked in the import list. When the first one's 往来单位ID differs from a
            // non-zero partner on this order, a confirmation first strips List_ID and Bill_ID from
            // all rows and then imports. Cancelling imports nothing. With no partner set, the
            // import runs directly.
            133 -> {
                val b = BillUtils.cachedBundle
                val container = (b ?: intent.extras!!).getParcelable<ParcelableList<MutableMap<String, String>>>("selected")
                if (container != null && !BillUtils.isEmptyValue(container.items)) {
                    val partnerId = dataBundle.getInt("partnerid", 0)
                    if (partnerId != CommonUtil.toIntOrZero(container.items.first()["往来单位ID"]) && partnerId != 0) {
                        DialogUtil.showConfirmDialog(context, "所选单据的【往来单位】与现有单据中的不一致，是否覆盖?",
                            DialogInterface.OnClickListener { _, _ ->
                                removeFiltered({ true }, arrayOf("List_ID", "Bill_ID"))
                                importOrder(container.items)
                            }, null, false)
                    } else {
                        importOrder(container.items)
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Request 115 for one row: goods, row stock or else page stock, tray, 批次, the fixed values 20
     * and 1, and the unit. It writes 可用数量 at the quantity scale, or "0" on an empty answer, and
     * saves the row. With refresh false neither the redraw nor the error toast happens.
     */
    fun getGoodsStockNum(item: MutableMap<String, String>, refresh: Boolean = true) {
        val params = ArrayList<Any>()
        params.add(115)
        val stockId = CommonUtil.toIntOrZero(item["仓库ID"])
        val storeId = if (stockId <= 0) getStockId() else stockId
        params.add(CommonUtil.toIntOrZero(item["商品ID"]))
        params.add(storeId)
        params.add(CommonUtil.toIntOrZero(item["货位ID"]))
        params.add(CommonUtil.toIntOrZero(item["批次"]))
        params.add(20)
        params.add(1)
        params.add(CommonUtil.toIntOrZero(item["单位ID"]))
        dataCapture.load(object : DataCallback {
            override fun onListLoaded(list: List<Map<String, String>>, keyword: Array<String>, isEmpty: Boolean) {
                if (!isEmpty) {
                    item["可用数量"] = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(list[0]["可用数量"]), BillUtils.quantityScale)
                } else {
                    item["可用数量"] = "0"
                }
                adapter.saveItem(item, stockNum - 1)
                if (refresh) {
                    adapter.notifyDataSetChanged()
                }
            }

            override fun handleError(msg: String?, e: Exception?) {
                if (refresh) {
                    DialogUtil.showToast(context, "获取商品库存信息失败")
                    adapter.notifyDataSetChanged()
                }
            }
        }, params)
    }

    /**
     * Skips gift rows and, on type 1002, rows whose cost method is not 加权平均. A skipped row with a
     * callback gets onListLoaded with itself as the list, so callers counting answers still count
     * it.
     */
    fun getGoodPrice(item: MutableMap<String, String>?, refresh: Boolean = true, callback: DataCallback? = null) {
        if (item != null && !CommonUtil.isTrue(item["赠品"]) && (orderTypeId != 1002 || "加权平均" == item["成本算法"])) {
            val params = ArrayList<Any?>()
            params.add(94)
            params.add(orderTypeId)
            params.add(CommonUtil.toIntOrZero(item["商品ID"]))
            params.add(dataBundle.getInt("partnerid"))
            params.add(CommonUtil.toIntOrZero(item["单位ID"]))
            params.add(getStockId(item))
            // The staff id is sent when BaseApplication.isReady(), otherwise the platform id, in
            // the same position.
            if (BaseApplication.isReady()) {
                params.add(dataBundle.getInt("staffid"))
            } else {
                params.add(BaseApplication.getPlatformId())
            }
            params.add(dataBundle.getInt("pricerate", 0))
            params.add(dataBundle.getString("orderdate"))
            params.add(BaseApplication.getEffectiveUserId())
            params.add(outOrIn)
            params.add(BillUtils.quoteParams(dataBundle.getString("memcardno")))
            params.add(dataBundle.getInt("departid"))
            params.add(CommonUtil.toBigDecimal(item["数量"]).toDouble())
            params.add(CommonUtil.toIntOrZero(item["货位ID"]))
            // The default callback recomputes and toasts only when refresh is true.
            val requestCallback = callback ?: object : DataCallback {
                override fun handleError(msg: String?, e: Exception?) {
                    if (refresh) {
                        recountMoney()
                        DialogUtil.showToast(context, "提取商品价格失败")
                    }
                }

                override fun onListLoaded(respList: List<Map<String, String>>, keyword: Array<String>, isEmpty: Boolean) {
                    if (activity != null && !isEmpty && refresh) {
                        recountMoney()
                        adapter.refresh()
                    }
                }
            }
            // The mapping function copies the first answer row's fields onto the item, moves 折扣单价
            // into 折后单价, recalculates the line and saves it. An empty answer leaves the item
            // unchanged.
            dataCapture.load(requestCallback, { result ->
                if (result.list.isNotEmpty()) {
                    val row = result.list[0]
                    for (key in row.keys) {
                        item[key] = row[key] ?: ""
                    }
                    item["折后单价"] = item["折扣单价"] ?: ""
                    item.remove("折扣单价")
                    BillUtils.recalcLine(item, context)
                    adapter.saveItem(item, stockNum - 1)
                }
                result
            }, params as List<Any>, false)
        } else if (callback != null) {
            callback.onListLoaded(listOf(item), item?.keys?.toTypedArray() ?: arrayOf(), false)
        }
    }

    /**
     * Request 113 for the row's goods in the given stock. Only an answer whose first row has isTop
     * 1 sets the tray under nameKey/idKey, fetches the stock count and saves; type 7 then also
     * fetches the price again. callback runs after both success and error.
     */
    private fun getTrayInfo(item: MutableMap<String, String>, storeId: Int,
                            callback: ((MutableMap<String, String>) -> Unit)? = null,
                            nameKey: String = "货位名称", idKey: String = "货位ID", refresh: Boolean = true) {
        val requestCallback = object : DataCallback {
            override fun onListLoaded(list: List<Map<String, String>>, keyword: Array<String>, isEmpty: Boolean) {
                if (!isEmpty && CommonUtil.toIntOrZero(list[0]["isTop"]) == 1) {
                    item[nameKey] = list[0]["名称"] ?: ""
                    item[idKey] = list[0]["编号"] ?: ""
                    getGoodsStockNum(item, refresh)
                    adapter.saveItem(item, stockNum - 1)
                    if (orderTypeId == 7) {
                        getGoodPrice(item)
                    }
                }
                callback?.invoke(item)
            }

            override fun handleError(msg: String?, e: Exception?) {
                if (activity != null) {
                    DialogUtil.showToast(context, msg)
                }
                callback?.invoke(item)
            }
        }
        dataCapture.load(requestCallback, 113, 20, 0, storeId, CommonUtil.toIntOrZero(item["商品ID"]), "", 1)
        // Type 7 also looks up a tray in the header storeid under 货位名称1/货位ID1. Passing those keys
        // keeps that nested call from branching again.
        if (orderTypeId == 7 && nameKey == "货位名称") {
            getTrayInfo(item, dataBundle.getInt("storeid"), null, "货位名称1", "货位ID1")
        }
    }

    /**
     * Fetches prices for the rows that match f while the loading overlay is shown. Rows are
     * emitted on the io scheduler and handled on the main thread, where each price request starts.
     * The overlay is hidden after each answer and again on completion.
     */
    fun refreshPrices(f: (Map<String, String>) -> Boolean) {
        synchronized(context!!) {
            (activity as BaseScanActivity).showLoading(false)
            Observable.fromIterable(itemList)
                .filter(Predicate<MutableMap<String, String>> { f(it) })
                .map(Function<MutableMap<String, String>, MutableMap<String, String>> { it })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<MutableMap<String, String>> { item ->
                    getGoodPrice(item, true, object : DataCallback {
                        override fun handleError(msg: String?, e: Exception?) {
                            (activity as? BaseScanActivity)?.hideBlockingLoading()
                            recountMoney()
                        }

                        override fun onListLoaded(list: List<Map<String, String>>?, keys: Array<String>?, isEmpty: Boolean) {
                            (activity as? BaseScanActivity)?.hideBlockingLoading()
                            adapter.refresh()
                            recountMoney()
                        }
                    })
                }, Consumer<Throwable> {
                    it.printStackTrace()
                    (activity as? BaseScanActivity)?.hideBlockingLoading()
                }, Action {
                    (activity as? BaseScanActivity)?.hideBlockingLoading()
                })
        }
    }

    /**
     * Detaching the kept rootView lets onCreateView hand it to a new container. The view cache is
     * cleared, so ids are looked up again in the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (rootView?.parent as? ViewGroup)?.removeView(rootView)
        viewCache?.clear()
    }

    /**
     * Types 101 and 100, 102 and 103, and 7 get their subclasses; any other type gets this class,
     * and a missing ordertypeid reads as 0. The bundle is only read for the type: stockNum is set
     * as a field, and dataBundle must be set by the caller before onViewCreated, or orderTypeId
     * falls back to 1.
     */
    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle, stockNum: Int): OrderAddFragment2 {
            val fragment = when (bundle.getInt("ordertypeid", 0)) {
                101, 100 -> OrderEntryFragment()
                102, 103 -> PaymentFragment()
                7 -> TotalsFragment()
                else -> OrderAddFragment2()
            }
            fragment.stockNum = stockNum
            return fragment
        }
    }
}
