/*
 * Shows a paged, searchable list of bills fetched through dataCapture. It adds a date popup, opens
 * each row in a detail screen and, in offline mode, gives a multi-select bar for submitting or
 * deleting locally stored bills. onViewCreated reads the arguments, wires the list and search box
 * and starts two permission loads that control amount display, editing, opening and creating
 * bills; the first data load comes from refresh once the enter animation ends. loadData appends
 * pages and adds each row's amount to totalAmount, while refresh and loadMore reset or re-read
 * page one. The offline, complete and selected properties keep the data strategy, popup toggle
 * text and bottom bar in step with the mode.
 */
package app.order2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.report.SortableListAdapter
import app.billing.DataResult
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseScanActivity as BaseActivity
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.Orders_Detail
import app.data.DataCallback as DataResponseListener
import app.util.BillUtils
import app.util.ApiFactory
import app.util.DialogUtil
import app.util.CommonUtil as Misc
import app.util.OrderSubmitter2 as OfflineBillOperator
import app.util.PermissionLoader
import app.util.DateFilterPopup as PopWindowsHelper
import views.XListView
import java.math.BigDecimal
import java.util.Date
import kotlin.properties.Delegates
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Rendering, loading and argument handling are open or protected open, so subclasses can replace
 * them and still reuse the selection and total bookkeeping kept here.
 */
open class BillListFragment : ToolbarFragment(), View.OnClickListener {
    /**
     * The setter writes straight into the search field, so it must only be assigned once the view
     * exists, as readArguments does from onViewCreated.
     */
    var hint by Delegates.observable("") { _, _, hint ->
        requireView().findViewById<TextView>(R.id.search_text)!!.hint = hint
    }
    var startDate: String = ""
    var endDate: String = ""
    /**
     * The default of 1 is overwritten by readArguments, which falls back to -1 when the argument
     * is absent.
     */
    var orderTypeId: Int = 1
    var orderNo: String = ""
    var staffId: Int = 0
    var partnerId: Int = 0
    var stockId: Int = 0
    var departId: Int = 0
    var auditStatus: Int = 0
    var gId: Int = 0
    var billState: Int = 0
    var notes: String = ""
    var additional: String = ""
    /**
     * Running sum of the "金额" values of the loaded rows. loadData adds to it, onActivityResult
     * subtracts from it, and refresh and searchOption reset it to zero.
     */
    var totalAmount: BigDecimal = BigDecimal.ZERO
    /**
     * Next page to request; the append branch of loadData moves it forward one page at a time, so
     * page 1 becomes 2 after the first batch is added.
     */
    var page: Int = 1
    var pageSize: Int = 20
    /**
     * draftEnabled and historyEnabled are filled in by the permission callback and decide which
     * rows diffFilter keeps.
     */
    var draftEnabled: Boolean = false
    var costVisible: Boolean = false
    var amountVisible: Boolean = false
    var historyEnabled: Boolean = false

    /**
     * Both pull flags are read only once, in onViewCreated, so subclasses must set them before the
     * view is created.
     */
    var pullLoad: Boolean = true
    var pullRefresh: Boolean = true

    /**
     * Filled by two separate permission loads; plus builds a new map in which the later-arriving
     * entries win on duplicate keys.
     */
    var permissions: Map<String, Boolean> = emptyMap()
    /**
     * Receives a start date, an end date and the id of the clicked popup view. The offline
     * "change" view toggles between the uploaded and not-yet-submitted lists instead of changing
     * dates; every branch clears the search text and the total and reloads from page one.
     */
    var searchOption: (String, String, Int) -> Unit = { s, s1, id ->
        requireView().findViewById<TextView>(R.id.search_text)!!.text = ""
        if (offline && id == R.id.change) {
            complete = !complete
            // Resetting the selection removes the multi-select bar, since rows from the other list
            // are about to replace the current ones.
            selected = 0
        } else {
            startDate = s
            endDate = s1
        }
        totalAmount = BigDecimal.ZERO
        totalText(emptyMap())
        refresh()
    }

    /**
     * afterChange runs on every assignment, even when the value is unchanged, so readArguments
     * always assigns dataCapture, whether offline is true or false.
     */
    var offline: Boolean by object : ObservableProperty<Boolean>(false) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            selected = 0
            // ApiFactory.getStrategy receives 2 when offline and 3 otherwise; loadData then reads
            // through whichever strategy is current.
            dataCapture = ApiFactory.getStrategy(
                context,
                if (newValue) 2 else 3
            )
            // Reading windowsHelper here builds the popup on first use, so the popup exists from
            // readArguments onward.
            windowsHelper.contentView.findViewById<TextView>(R.id.change)
                .visibility = if (newValue) View.VISIBLE else View.GONE
        }
    }
    /**
     * Only relabels the popup toggle; callers such as searchOption or the report callback do the
     * reloading themselves.
     */
    var complete: Boolean by object : ObservableProperty<Boolean>(false) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            windowsHelper.contentView.findViewById<TextView>(R.id.change)
                .text = if (newValue) "未提交" else "已上传"
        }
    }
    /**
     * Built once and reused each time the selection starts; its three buttons are handled in
     * onClick through their view ids.
     */
    private val multiSelectView: View by lazy {
        val rootView: View = View.inflate(context, R.layout.bottomlayout, null)
        val actionTv = rootView.findViewById<TextView>(R.id.actionbtn)
        val action2Tv = rootView.findViewById<TextView>(R.id.button)
        val action3Tv = rootView.findViewById<TextView>(R.id.delbtn)

        actionTv.setOnClickListener(this)
        actionTv.text = "全选"
        action2Tv.setOnClickListener(this)
        action2Tv.visibility = View.VISIBLE
        action2Tv.text = "反选"
        action3Tv.setOnClickListener(this)
        action3Tv.visibility = View.VISIBLE
        action3Tv.text = "取消"
        rootView
    }

    // Swaps the total line for the multi-select bar while items are selected
    var selected: Int by object : ObservableProperty<Int>(0) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Int,
            newValue: Int
        ) {
            // Reacts only when the count crosses zero. For example, 0→2 swaps the total line for
            // the bar, 2→5 changes nothing, and 5→0 puts the total line back.
            if (newValue > 0 && oldValue <= 0) {
                requireView().findViewById<LinearLayout>(R.id.containlayout)
                    .removeView(requireView().findViewById<TextView>(R.id.totalcount))
                requireView().findViewById<LinearLayout>(R.id.containlayout)!!.addView(multiSelectView)
                // The action icon becomes delete for the uploaded list and confirm otherwise,
                // matching the branch onActionClick takes on complete.
                actionResId = if (complete) R.drawable.ic_delete_white_24dp else R.drawable.editok
            } else if (oldValue > 0 && newValue <= 0) {
                requireView().findViewById<LinearLayout>(R.id.containlayout)!!.removeView(multiSelectView)
                requireView().findViewById<LinearLayout>(R.id.containlayout)
                    .addView(requireView().findViewById<TextView>(R.id.totalcount))
                actionResId = R.drawable.main_new
            }
        }

    }

    val report: OfflineBillOperator.ReportCallback by lazy {
        object : OfflineBillOperator.ReportCallback {
            /**
             * submit true is reported after uploaded bills are deleted, and the list is reloaded.
             * false follows an upload: it switches to the uploaded view and keeps only the rows
             * flagged "success", without a reload.
             */
            override fun onSubmitFinished(submit: Boolean, suc: Int, fail: Int) {
                if (submit) {
                    DialogUtil.showAlert(
                        context,
                        "成功删除" + suc + "张已上传单据",
                        null
                    )
                    selected = 0
                    actionResId = R.drawable.main_new
                    refresh()
                } else {
                    DialogUtil.showAlert(context, "同步完成:成功" + suc + "张,失败" + fail + "张", null)
                    complete = true
                    selected = 0
                    actionResId = R.drawable.main_new
                    // Rows are string maps, so success is read with Misc.isTrue rather than as a
                    // Boolean.
                    adapter.items = adapter.items.filter {
                        Misc.isTrue(it["success"])
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private val operator: OfflineBillOperator by lazy {
        // context!! requires the fragment to be attached the first time onActionClick needs the
        // operator.
        OfflineBillOperator(context!!, report)
    }

    val windowsHelper: PopWindowsHelper by lazy {
        val window = PopWindowsHelper.newInstance()
        val helperView = LayoutInflater.from(context).inflate(R.layout.popdate, null)
        helperView.findViewById<View>(R.id.custom)!!.visibility = View.VISIBLE
        // offline is read when the popup is first built; if it becomes true later, offline's
        // afterChange shows the toggle instead.
        if (offline) {
            val changeView = helperView.findViewById<TextView>(R.id.change)
            changeView.text = if (complete) "未提交" else "已上传"
            changeView.visibility = View.VISIBLE
        }
        window.setContent(helperView)
        // The popup's date clicks end in searchOption, which is why replacing searchOption before
        // first use changes the popup's behaviour.
        window.setClickListener(window.createDateClickListener(searchOption))
        window
    }

    /**
     * Filters the DataResult in place and returns the same object. With draftEnabled true and
     * historyEnabled false, rows whose state contains "草稿" stay and "已过账" rows are dropped. With
     * both flags false and no inspector argument, every row is removed.
     */
    val diffFilter: (DataResult) -> DataResult =
        { data ->
            val isInspect = arguments!!.getBoolean("inspector", false) && draftEnabled
            val kept = data.filter {
                val orDefault = BillUtils.toStringOrEmpty(it["单据状态"])
                isInspect || (orDefault.contains("草稿") && draftEnabled) ||
                        (orDefault.contains("已过账") && historyEnabled)
            }
            data.clear()
            data.addAll(kept)
            data
        }

    /**
     * Lazy, so an overridden createAdapter in a subclass is used.
     */
    val adapter: SortableListAdapter<Map<String, String>> by lazy {
        createAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns null when no inflater is passed.
        return inflater?.inflate(R.layout.listmaincontain, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showActionView = true
        showSecAction = true
        actionResId = R.drawable.main_new
        val bundle = arguments
        // The id key is set before any rows arrive.
        adapter.setIdKey("单据ID")
        // bundle!! means the fragment must be created with arguments; readArguments also touches
        // the view, so it runs here and not earlier.
        readArguments(bundle!!)
        showTotal()
        requireView().findViewById<XListView>(R.id.containlist)!!.adapter = adapter
        requireView().findViewById<TextView>(R.id.search_text)!!.imeOptions = 2
        requireView().findViewById<TextView>(R.id.search_text)!!.setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The editor action id 2 matches the imeOptions set above; returning false lets
                // the keyboard's own handling continue.
                if (actionId == 2)
                    refresh()
                return false
            }

        })
        val searchText = requireView().findViewById<TextView>(R.id.search_text)
        searchText.addTextChangedListener(SearchWatcher(searchText))
        requireView().findViewById<Button>(R.id.search_button)!!.setOnClickListener {
            refresh()
        }
        // The visibility flags start as false, so rows and totals drawn before this callback
        // arrives show masked amounts.
        PermissionLoader(
            context,
            "ordergoods"
        ).setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(permissionMap: Map<String, Boolean>) {
                permissions = permissions.plus(permissionMap)
                amountVisible = permissionMap["查看金额权限"] ?: false
                costVisible = permissionMap["查看成本权限"] ?: false
                draftEnabled = permissionMap["业务草稿"] ?: false
                historyEnabled = permissionMap["经营历程"] ?: false
                // Order types 5, 0 and 3 need both amount and cost permission before amounts show;
                // every other type needs only the amount permission.
                if (orderTypeId in intArrayOf(5, 0, 3))
                    adapter.isEditable = amountVisible && costVisible
                else
                    adapter.isEditable = amountVisible

            }
        })
        requireView().findViewById<XListView>(R.id.containlist)!!.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val requestCode =
                    position - requireView().findViewById<XListView>(R.id.containlist)!!.headerViewsCount
                openBill(requestCode)
            }

        requireView().findViewById<XListView>(R.id.containlist)!!.setPullLoadEnable(pullLoad)
        requireView().findViewById<XListView>(R.id.containlist)!!.setPullRefreshEnable(pullRefresh)
        requireView().findViewById<XListView>(R.id.containlist)
            .setXListViewListener(object : XListView.XListViewListener {
                // Pull-down runs loadMore, which re-reads page one into the top of the list;
                // pull-up runs loadData for the next page.
                override fun onRefresh() {
                    this@BillListFragment.loadMore()
                }

                override fun onLoadMore() {
                    this@BillListFragment.loadData()
                }

            })
        // The second load only adds keys to permissions, which onActionClick and openBill look up
        // later.
        PermissionLoader(
            context,
            "model"
        ).setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(permissionMap: Map<String, Boolean>) {
                permissions = permissions.plus(permissionMap)
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.actionbtn -> {
                // Selection is stored in each row as the string "true" or "false" under "choice",
                // which checkboxView and the operator read back.
                adapter.items.forEach {
                    (it as MutableMap<String, String>)["choice"] = true.toString()
                }
                selected = adapter.items.size
                adapter.notifyDataSetChanged()
            }
            R.id.button -> {
                adapter.items.forEach {
                    (it as MutableMap<String, String>)["choice"] = (!Misc.isTrue(it["choice"])).toString()
                }
                // The count is taken after the inversion: with five rows and two chosen, three are
                // chosen afterwards.
                selected = adapter.items.count { Misc.isTrue(it["choice"]) }
                adapter.notifyDataSetChanged()
            }
            R.id.delbtn -> {
                adapter.items.forEach {
                    (it as MutableMap<String, String>)["choice"] = false.toString()
                }
                selected = 0
                adapter.notifyDataSetChanged()
            }
        }
    }

    protected open fun createAdapter(): SortableListAdapter<Map<String, String>> {
        return object : SortableListAdapter<Map<String, String>>(context) {
            override fun getLayoutId(): Int {
                return R.layout.oreder_results
            }

            override fun bindViewHolder(holder: ViewHolder, position: Int) {
                // isEditable comes from the permission callback and decides whether the amount is
                // shown or masked.
                fillOrderView(holder, position, isEditable)
                checkboxView(holder, position)
            }
        }
    }

    protected open fun <T> fillOrderView(holder: T, position: Int, editable: Boolean) {

        adapter.getItem(position)?.let {
            val viewHolder = holder as SortableListAdapter<Map<String, String>>.ViewHolder
            val custNo = viewHolder.findView<TextView>(R.id.custNO)
            val custComp = viewHolder.findView<TextView>(R.id.cust_comp)
            val date = viewHolder.findView<TextView>(R.id.date)
            val no = viewHolder.findView<TextView>(R.id.no)
            val money = viewHolder.findView<TextView>(R.id.money)
            val orderType = viewHolder.findView<TextView>(R.id.order_type)
            val auditStat = viewHolder.findView<TextView>(R.id.audit_stat)
            val orderStat = viewHolder.findView<TextView>(R.id.orderstat)
            // orderTypeId decides what goes in the two top text lines; type 102 hides the second
            // line entirely.
            if (orderTypeId == 7) {
                custNo.text = it["仓库"]
                custComp.text = it["仓库2"]
            } else if (orderTypeId == 7) {
                custNo.text = it["经手人"]
                custComp.text = it["部门"]
            } else if (orderTypeId == 102) {
                custNo.text = it["经手人"]
                custComp.visibility = View.GONE
            } else {
                custNo.text = it["经手人"]
                custComp.text = it["往来单位名称"]
            }
            date.text = it["单据日期"]
            no.text = it["单据编号"]
            money.text =
                BillUtils.concatSerializables("金额:", if (editable) Misc.formatDecimal(it["金额"]) else "***")
            orderType.text = it["单据类型"]
            auditStat.text = it["审核状态"]
            orderStat.text = it["单据状态"]

        }

    }

    protected open fun checkboxView(holder: SortableListAdapter<Map<String, String>>.ViewHolder, position: Int) {
        val checkbox = holder.findView<ImageView>(R.id.imageView)
        val remoteNo = holder.findView<TextView>(R.id.remoteNO)
        // Checkboxes work only in offline mode; online rows show the "more" icon and no platform
        // number.
        if (offline) {
            val map = adapter.getItem(position) as MutableMap<String, String>
            // checked is captured per bind, so each row's listener flips its own state and writes
            // it back to the row map.
            var checked = Misc.isTrue(map["choice"])
            checkbox.setImageResource(if (checked) R.drawable.goods_cb_checked else R.drawable.goods_cb_default)
            checkbox.setOnClickListener {
                checked = !checked
                // Each tap moves the count by exactly one, which can add or remove the bottom bar
                // through the selected observer.
                selected += if (checked) 1 else -1
                map["choice"] = checked.toString()
                (it as ImageView).setImageResource(if (checked) R.drawable.goods_cb_checked else R.drawable.goods_cb_default)

            }
            remoteNo.visibility = if (complete) View.VISIBLE else View.GONE
            // In the uploaded list, the platform number is shown and the status texts are
            // overwritten for every row.
            if (complete) {
                remoteNo.text = map["平台编号"]
                holder.findView<TextView>(R.id.audit_stat).text = "本地已上传"
                holder.findView<TextView>(R.id.orderstat).text = ""
            }
        } else {
            remoteNo.visibility = View.GONE

            checkbox.run {
                setImageResource(R.drawable.more)
            }
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        // Only the enter animation carries a listener, so a reload happens each time the fragment
        // slides in, not when it leaves.
        return if (enter) {
            AnimationUtils.makeInAnimation(context, false).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The reload waits for the slide-in to finish rather than running during
                        // onViewCreated.
                        reloadAfterAnimation()
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                })
            }
        } else {
            AnimationUtils.makeOutAnimation(
                context,
                true
            )
        }
    }

    fun reloadAfterAnimation() {

        refresh()
    }

    private inner class SearchWatcher(val view: TextView) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Only shows the search button once the focused field holds text.
            if (view.isFocused && !s.isNullOrEmpty()) {
                requireView().findViewById<Button>(R.id.search_button)!!.visibility =
                    if (s.isNullOrEmpty()) View.GONE else View.VISIBLE

            }
        }

    }

    override fun onActionClick() {
        super.onActionClick()
        // With rows selected, the action button works on the selection; otherwise it creates a new
        // bill of the list's type.
        if (selected > 0) {
            // All adapter rows are handed over, together with their "choice" flags.
            operator.setOrders(adapter.items as List<MutableMap<String, String>>)

            if (complete) {
                operator.submitAll()
            } else {
                operator.promptSubmitType()
            }
        } else {
            val typeName = arguments!!.getString("ordertypename", "")
            // The type name from the arguments is mapped to a code; an unknown name becomes 0
            // through toIntOrZero.
            val typeId = Misc.toIntOrZero(BillUtils.getOrderTypeCodes()[typeName])
            // Order codes require the "dd" permission and other types "yw", in both cases together
            // with the permission keyed by the type's name.
            if (BillUtils.isOrderCode(typeId)) {
                if (Misc.isTrue(permissions[BillUtils.getOrderTypeNames()[typeName]]) && Misc.isTrue(
                        permissions["dd"]
                    )
                ) {
                    PermissionLoader.openOrderAdd(
                        context,
                        typeId,
                        typeName,
                        null
                    )
                } else {
                    DialogUtil.showAlert(context, "未被授权执行该动作功能")
                }
            } else {
                if (Misc.isTrue(permissions[BillUtils.getOrderTypeNames()[typeName]]) && Misc.isTrue(
                        permissions["yw"]
                    )
                ) {
                    // This branch opens the add screen with the fragment's orderTypeId, not the
                    // code looked up from the name.
                    PermissionLoader.openOrderAdd(
                        context,
                        orderTypeId,
                        typeName,
                        null
                    )
                } else {
                    DialogUtil.showAlert(
                        context,
                        "你没有权限执行该行为"
                    )

                }
            }
        }
    }

    override fun onSecActionClick() {
        super.onSecActionClick()
        // The popup is anchored under the title view of the hosting activity, which must be a
        // BaseActivity for the cast.
        windowsHelper.showAsDropdown((activity as BaseActivity).findViewById<View>(R.id.title))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is the adapter position that openBill passed in. If that row's amount is 40
        // and the total is 150, the total drops to 110 and the row is removed.
        if (resultCode == Activity.RESULT_OK) {
            totalAmount = totalAmount.subtract(
                Misc.toBigDecimal(
                    adapter.getItem(requestCode)?.get("金额") ?: ""
                )
            )
            // The amount is read before removal, because removeAt shifts the later rows.
            adapter.removeAt(requestCode)
            // Clearing the selection restores the total line before the total is redrawn.
            selected = 0
            totalText(emptyMap())

        }
    }

    protected open fun openBill(position: Int) {
        adapter.getItem(position)?.let {
            // This local orderTypeId comes from the row's own type name and shadows the fragment's
            // field within this block.
            val orderTypeId = Misc.toIntOrZero(BillUtils.getOrderTypeCodes()[it["单据类型"]])
            val loader = PermissionLoader(
                context,
                "order_type_conf"
            )
            loader.setOrderType(orderTypeId)
            loader.setCallback(object :
                PermissionLoader.PermissionCallback {
                override fun onLoaded(permissionMap: Map<String, Boolean>) {
                    // Opening requires the type-specific "查看" flag plus the same name and
                    // "dd"/"yw" pair that onActionClick checks.
                    if (permissionMap["查看"] == true) {
                        if (Misc.isTrue(permissions[BillUtils.getOrderTypeNames()[it["单据类型"]]]) && Misc.isTrue(
                                permissions[
                                    if (BillUtils.isOrderCode(
                                            orderTypeId
                                        )
                                    ) "dd" else "yw"]
                            )
                        ) {
                            Intent(
                                context,
                                Orders_Detail::class.java
                            ).apply {
                                putExtras(toBundle(it))
                                // The position is used as the request code so onActivityResult can
                                // remove the matching row.
                                startActivityForResult(
                                    this,
                                    position
                                )
                            }
                            // Returning from onLoaded skips the denial alert below.
                            return
                        }
                    }
                    DialogUtil.showAlert(context, "你没有权限执行该行为")
                }
            })

        }
    }

    protected open fun toBundle(item: Map<String, String>): Bundle {
        val bundle2 = Bundle()
        // Every row column becomes a string extra; the fixed keys put afterwards overwrite any row
        // column with the same name.
        item.entries.forEach { bundle2.putString(it.key, it.value) }
        bundle2.putInt("auditStatus", auditStatus)
        bundle2.putInt("billState", billState)
        bundle2.putBoolean("inspector", false)
        bundle2.putString("title", BillUtils.concatSerializables(item["单据类型"], "单据详情"))
        bundle2.putBoolean("offline", offline)
        bundle2.putBoolean("complete", complete)
        bundle2.putInt("type", orderTypeId)
        return bundle2
    }

    open fun readArguments(bundle: Bundle) {
        // Assigning hint first relies on the view already existing, which onViewCreated
        // guarantees.
        hint = "输入往来单位\\经手人\\单据编号查询"
        title = bundle.getString("title", "")
        startDate = bundle.getString("startdate", "")
        endDate = bundle.getString("enddate", "")
        orderTypeId = bundle.getInt("ordertypeid", -1)
        orderNo = bundle.getString("orderno", "")
        staffId = bundle.getInt("staffid", 0)
        partnerId = bundle.getInt("partnerid", 0)
        stockId = bundle.getInt("stockid", 0)
        departId = bundle.getInt("departid", 0)
        gId = bundle.getInt("g_ID", 0)
        notes = bundle.getString("notes", "")
        additional = bundle.getString("additional", "")
        // This assignment builds dataCapture and the popup through offline's afterChange, so it
        // must run before any load.
        offline = bundle.getBoolean("offline", false)
        auditStatus = bundle.getInt("auditStatus", 0)
        billState = bundle.getInt("billState", 0)
        requireView().findViewById<TextView>(R.id.search_text)!!.text = bundle.getString("filter")
        // Resetting complete last makes every new list start on the not-submitted view.
        complete = false
    }

    open fun loadData() {
        // The parameters are positional, so their order must match what the load strategy expects;
        // the search text is read at call time.
        val names: MutableList<Any> = mutableListOf(
            89,
            pageSize,
            page,
            startDate,
            endDate,
            orderTypeId,
            orderNo,
            staffId,
            partnerId,
            stockId,
            auditStatus,
            billState,
            notes,
            additional,
            requireView().findViewById<TextView>(R.id.search_text)!!.text.toString(),
            BaseApplication.getEffectiveUserId()
        )
        if (offline)
            // Offline loads add one more parameter, 1 for the uploaded list and 0 otherwise.
            names.add(if (complete) 1 else 0)
        dataCapture.load(buildDataResponseListener({ l, _ ->
            if (!BillUtils.isEmptyValue(l)) {
                // Amounts are added before the branch: a total of 15 with new rows of 10 and 20
                // becomes 45.
                totalAmount = l.fold(totalAmount) { acc, i -> acc + Misc.toBigDecimal(i["金额"]) }
                // isUniqueOnly is set only by loadMore and selects the prepend branch; the
                // response listener clears it afterwards.
                if (!adapter.isUniqueOnly) {
                    page = page + 1
                    adapter.addItems(l)
                } else {
                    // Items already counted before the refresh are taken off the total again
                    totalAmount = adapter.prependItems(l).fold(totalAmount) { acc, i -> acc - Misc.toBigDecimal(i["金额"]) }
                    // The refresh time is updated only on the pull-down path.
                    requireView().findViewById<XListView>(R.id.containlist)!!.setRefreshTime(Date())
                }
                totalText(emptyMap())
            }
        }), diffFilter, names)
    }

    protected fun buildDataResponseListener(
        resp: (List<Map<String, String>>, Array<String>) -> Unit,
        warning: (String, Exception?) -> Unit = { str, _ -> DialogUtil.showAlert(context, str) }
    ): DataResponseListener {
        return object : DataResponseListener {
            override fun handleError(message: String, e: Exception?) {
                // Responses that arrive after the fragment is detached are ignored, so the view is
                // never read without a host.
                if (isAdded) {
                    warning(message, e)
                    // Clearing the flag on error and on success makes the next load append again.
                    adapter.isUniqueOnly = false
                    requireView().findViewById<XListView>(R.id.containlist)!!.stopRefresh()
                    requireView().findViewById<XListView>(R.id.containlist)!!.stopLoadMore()
                }
            }

            override fun onListLoaded(resultList: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
                if (isAdded) {
                    if (empty) {
                        // An empty result shows a message through warning and skips resp, so the
                        // total and page stay unchanged.
                        warning("没有找到合适的内容", null)
                    } else {
                        resp(resultList, keyword)
                    }
                    adapter.isUniqueOnly = false
                    requireView().findViewById<XListView>(R.id.containlist)!!.stopRefresh()
                    requireView().findViewById<XListView>(R.id.containlist)!!.stopLoadMore()
                }
            }
        }
    }

    protected open fun showTotal() {
        requireView().findViewById<TextView>(R.id.totalcount)!!.visibility = View.VISIBLE
    }


    protected open fun totalText(map: Map<String, BigDecimal>) {
        var visible = amountVisible
        // Types 0 and 3 also need cost permission to show the total, in line with the row masking
        // for those types.
        if ((orderTypeId == 0 || orderTypeId == 3) && visible) {
            visible = visible && costVisible
        }
        if (visible) {
            requireView().findViewById<TextView>(R.id.totalcount)!!.text = BillUtils.concatSerializables(
                "总金额：",
                Misc.formatDecimal(totalAmount)
            )
        } else {
            requireView().findViewById<TextView>(R.id.totalcount)!!.text = "总金额：***"
        }

    }

    // Reloads the first page while keeping the current page position
    protected open fun loadMore() {
        // The flag sends the next response down loadData's prepend branch.
        adapter.isUniqueOnly = true
        val current = page
        page = 1
        loadData()
        // page is restored right after the call, so a later pull-up still asks for the page after
        // the last one appended.
        page = current
    }

    /**
     * Unlike loadMore, this drops every row and the total before asking for page one again.
     */
    open fun refresh() {
        adapter.clearItems()
        totalAmount = BigDecimal.ZERO
        page = 1
        loadData()
    }
}
