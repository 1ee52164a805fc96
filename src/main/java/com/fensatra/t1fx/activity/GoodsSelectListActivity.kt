/*
 * A goods-picking activity: a drawer shows a category tree whose children are fetched on demand,
 * and the main list shows pages of goods for the chosen category. Tapping a goods row toggles it
 * into selectedGoods. Goods that need batch details go through pickItem; the rest are priced by
 * addItemToOrder, or the activity finishes at once in single mode. onRefresh turns checked tree
 * nodes into goods requests and finishes after every request has answered. finishWithSelection
 * handles leftover batch-less goods one at a time through activity results, then returns the list
 * through BillUtils.cachedBundle with result code 9.
 */
package com.fensatra.t1fx.activity

import app.report.SortableListAdapter
import android.animation.Animator
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.fensatra.t1fx.R
import app.billing.DataResult
import data.Node
import app.data.DataCallback
import interfaces.OnChangeListener
import app.util.ApiFactory
import app.util.BillUtils
import app.util.DialogUtil
import app.util.CommonUtil
import app.util.ParcelableList
import app.util.ParcelableMap
import app.util.PrefUtils
import java.util.Locale

/**
 * Builds on GoodsManage, whose adapter, actionMenu, httpTask, page, keyword, categoryId and
 * pageSize are used throughout.
 */
class GoodsSelectListActivity : GoodsManage() {
    /**
     * Created on first use by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int?, View?>? = null
    /**
     * Set by the first onRefresh call, so tree-driven loading and finishing run only once per
     * activity.
     */
    private var dataLoaded = false

    // requested intent params
    private val unitId: Int by lazy {
        // Sent as the partner parameter in every goods and price request; defaults to 0.
        intent.getIntExtra("partnerid", 0)
    }
    private val stockId: Int by lazy {
        intent.getIntExtra("storeid", 0)
    }
    private val singlePick: Boolean by lazy {
        intent.getBooleanExtra("single", false)
    }
    private val outorin: Int by lazy {

        var i = intent.getIntExtra("outorin", 1)
        if (ordertypeid == 1002) {
            i = 3
        } else if (ordertypeid == 7 || ordertypeid == 4 || ordertypeid == 14 && i == 2) {
            i = 0
        }
        i
    }

    private val staffId: Int by lazy {
        intent.getIntExtra("staffid", 0)
    }
    private val vipNo: String? by lazy {
        intent.getStringExtra("memcardno")
    }
    private val departID: Int by lazy {
        intent.getIntExtra("departid", 0)
    }
    /**
     * A value of 2 switches off batch selection in needsBatchSelection, except for type 1002.
     */
    private val fmPov: Int by lazy {
        intent.getIntExtra("fmPov", 1)
    }

    private val alreadyPicked: List<MutableMap<String, String?>> by lazy {
        val parcelableList =
            BillUtils.cachedBundle.getParcelable<ParcelableList<MutableMap<String, String?>>?>("goodslist")
        // Lines of the calling document, read from BillUtils.cachedBundle under "goodslist". A
        // missing bundle entry, null items or empty items all give an empty list. addChosenItem
        // uses it to detect goods and batches that are already on the document.
        if (parcelableList == null) emptyList() else if (parcelableList.items == null || parcelableList.items!!.isEmpty()) emptyList() else parcelableList.items!!
    }

    /**
     * Defaults to 5 and drives outorin, the batch rules and several request parameters.
     */
    private val ordertypeid: Int by lazy {
        intent.getIntExtra("ordertypeid", 5)
    }

    /**
     * On first access, the adapter is bound to root.nodeList. A change listener is attached so
     * that assigning node.children in loadChildren redraws the drawer.
     */
    private val root: Node.Root<MutableMap<String, String?>> by lazy {
        val rootNode = Node.Root<MutableMap<String, String?>>(LinkedHashMap())
        rootNode.setNotifyOnChange(true)
        treeAdapter.setItems(rootNode.nodeList)

        //when the root change the data of the list view changed
        rootNode.setOnChangeListener(object : OnChangeListener {
            override fun onChange() {
                treeAdapter.notifyDataSetChanged()
            }
        })
        rootNode
    }

    /**
     * Draws each tree node as a checkbox, a rotating arrow and a name, indented by depth.
     */
    private val treeAdapter: SortableListAdapter<Node<MutableMap<String, String?>>> by lazy {
        object :
            SortableListAdapter<Node<MutableMap<String, String?>>>(this@GoodsSelectListActivity) {
            /**
             * Computed once from the first bound arrow's left padding and reused for every row.
             */
            private var indent = 0
            private val res = getResources()

            override fun getLayoutId(): Int {
                return R.layout.tree_view_item
            }

            override fun bindViewHolder(
                holder: SortableListAdapter<Node<MutableMap<String, String?>>>.ViewHolder,
                position: Int
            ) {
                val tv = holder.findView<TextView>(R.id.itemName)
                val checkBox = holder.findView<CheckBox>(R.id.checked)
                val actionIcon = holder.findView<ImageView>(R.id.icon)
                val node = getItem(position)
                if (node != null) {
                    checkBox.visibility = View.VISIBLE
                    checkBox.isChecked = node.isChecked

                    // In single mode, ticking any node calls onRefresh at once, which loads the
                    // checked categories and finishes the activity.
                    checkBox.setOnClickListener { view ->
                        val checked = (view as CheckBox).isChecked
                        node.isChecked = checked

                        if (singlePick) onRefresh()
                    }

                    val layoutParams =
                        actionIcon.getLayoutParams() as LinearLayout.LayoutParams //获取layoutParams
                    actionIcon.setImageDrawable(res.getDrawable(R.drawable.ic_keyboard_arrow_right_white_36pt))
                    // The arrow sits at 0° when collapsed and at 90° when expanded. The 1 ms
                    // animation only snaps a recycled view to the state of its node.
                    val end = if (node.isExpanded) 90f else 0f
                    if (actionIcon.getRotation() != end) {
                        actionIcon.animate().rotation(end).setDuration(1).setListener(null)
                            .start()
                    }

                    if (indent <= 0) indent = actionIcon.getPaddingLeft() * 2
                    // Margin is indent × (level − 1), clamped at 0. For example, a left padding of
                    // 8 gives an indent of 16, so a level-3 node gets a margin of 32.
                    layoutParams.leftMargin =
                        indent * (if (node.level - 1 >= 0) node.level - 1 else 0)
                    actionIcon.setLayoutParams(layoutParams) //设置layoutParams
                    // Expansion flips only when the 200 ms animation ends or is cancelled, so the
                    // state still toggles if the animation is interrupted. Children are requested
                    // only while they are still null.
                    actionIcon.setOnClickListener(View.OnClickListener { v ->
                        v.animate()
                            .rotation(if (node.isExpanded) 0f else 90f)
                            .setInterpolator(AccelerateInterpolator())
                            .setDuration(200)
                            .setListener(object : Animator.AnimatorListener {
                                public override fun onAnimationStart(animator: Animator) {
                                }

                                public override fun onAnimationEnd(animator: Animator) {
                                    node.isExpanded = !node.isExpanded
                                    if (node.children == null) loadChildren(node)
                                }

                                public override fun onAnimationCancel(animator: Animator) {
                                    node.isExpanded = !node.isExpanded
                                    if (node.children == null) loadChildren(node)
                                }

                                public override fun onAnimationRepeat(animator: Animator) {
                                }
                            }).start()
                    })

                    // Uses the fifth column name, which loadChildren supplies through setColumns.
                    tv.setText(node.data.get(this.columns[4]))

                    // Tapping the name shows the goods of that category in the main list.
                    tv.setOnClickListener { v: View? ->
                        categoryId = CommonUtil.toIntOrZero(node.data.get("商品ID"))
                        onMenuItemSelected(position)
                    }
                } // do nothing with null node
            }
        }
    }

    /**
     * Written into "数量" of every picked goods. It is empty for type 1002 or when no "defaultnum"
     * preference is set; otherwise it is formatted to BillUtils.quantityScale.
     */
    private var defaultNumber: String = ""

    /**
     * The selection being built up. It can hold repeats until onRefresh de-duplicates it, and
     * finishWithSelection removes entries from it as they are sent for batch picking.
     */
    private var selectedGoods: MutableList<MutableMap<String, String?>> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every request of this activity goes through this strategy.
        httpTask = ApiFactory.getStrategy(this, ApiFactory.ACTIVITY_NET)
        nameKey = "名称"
        titleClickable = true
        actionIcon = R.drawable.editok
        selectedGoods = ArrayList()
        // Rows are read-only in single mode, while multi-select is always enabled.
        adapter.setReadOnlyMode(singlePick)
        adapter.setBusinessStatus(ordertypeid)
        adapter.setMultiSelectMode(true)

        defaultNumber = PrefUtils.getAppPreferences(this).getString("defaultnum", "") ?: ""
        defaultNumber =
            if (TextUtils.isEmpty(defaultNumber) || ordertypeid == 1002) "" else CommonUtil.formatDecimal(
                defaultNumber, BillUtils.quantityScale
            )

        (actionMenu.getContentView().findViewById<View?>(R.id.qrscan) as TextView).setText("只显示有库存")
    }

    /**
     * The qrscan menu entry is reused as a zero-stock filter toggle. A label without "全部" means
     * the filter is currently off. Trace: the label starts as "只显示有库存", so filter on and "显示全部";
     * next press, filter off and "无库存过滤"; third press, filter on again.
     */
    public override fun onClick(view: View?) {
        when (if (view == null) 0 else view.getId()) {
            R.id.qrscan -> {
                val tv = actionMenu.getContentView().findViewById<View?>(R.id.qrscan) as TextView
                val show = !tv.getText().toString().contains("全部")
                tv.setText(if (show) "显示全部" else "无库存过滤")

                adapter.setFilterZeroStock(show)
            }

            else -> super.onClick(view)
        }
    }

    /**
     * Starts the chosen category from page 1, with the keyword and sort flag cleared, and reloads
     * the list.
     */
    override fun onMenuItemSelected(position: Int) {
        adapter.clearProducts()
        page = 1
        // The !! throws if the position has no node.
        val node = treeAdapter.getItem(position)!!
        categoryId = CommonUtil.toIntOrZero(node.data.get("商品ID") ?: 0)
        keyword = ""
        adapter.setListSorted(false)
        setupListeners()
    }

    override fun onDrawerOpened() {
        // Fetches the top level of the tree the first time the drawer opens while the tree is
        // empty.
        if (treeAdapter.getCount() == 0) loadChildren(root)
    }

    override fun onListItemClick(position: Int) {
        val item = adapter.getProduct(position) as MutableMap<String, String?>?
        if (item != null) {
            // A true result is treated as the row becoming selected, and a false result as the row
            // being deselected.
            if (adapter.toggleSelection(position))
            {
                item["数量"] = defaultNumber
                if (needsBatchSelection(item) || this.ordertypeid == 1002)
                    // The request code is the row index shifted left by one, so onActivityResult
                    // can recover the row with ushr 1. For example, row 5 gives code 10, which
                    // maps back to 5. The result is always even, so it never collides with code 1
                    // used by finishWithSelection.
                    pickItem(item, position shl 1)
                else {
                    selectedGoods.add(item)
                    if (singlePick) finishWithSelection()
                    else addItemToOrder(item)
                }
            }
            else {
                // Deselecting drops every selected entry that has the same goods ID, including
                // batch variants.
                val this_id = CommonUtil.toIntOrZero(item.get("商品ID"))
                this.selectedGoods = selectedGoods
                    .filter { m -> CommonUtil.toIntOrZero(m.get("商品ID")) != this_id }
                    .toMutableList()
            }
        }
    }

    /**
     * Looks up a view once and caches it. A null lookup result is stored as null, so that view is
     * looked up again on the next call.
     */
    public fun findCachedView(resId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!!.get(resId)
        if (view == null) {
            view = findViewById<View?>(resId)
            viewCache!!.put(resId, view)
        }
        return view
    }

    /**
     * Loads the current category and page with this activity as the callback, so the rows arrive
     * in onListLoaded.
     */
    override fun setupListeners() {
        loadGoodsPage(
            this.categoryId,
            this,
            this.page
        )
    }

    override fun loadData() {
        super.loadData()
        val rightpane = findCachedView(R.id.menulist) as ListView
        // The drawer list shows the category tree.
        rightpane.adapter = treeAdapter
    }

    override fun onRefresh() {
        if (!dataLoaded) {
            dataLoaded = true
            val this_ = this
            // Runs after every category request has answered. Batch goods that already carry "批次"
            // are kept as they are and placed first. The rest are reduced to one entry per goods
            // ID; for example, two entries for goods 7 become one.
            val onAllLoaded = Runnable {
                if (!BillUtils.isEmptyValue(selectedGoods)) {
                    val map = this_.selectedGoods.groupBy { o ->
                        if (needsBatchSelection(o) && o.containsKey("批次")) 1 else 0
                    }
                    this_.selectedGoods.clear()
                    this_.selectedGoods.addAll(map[1] ?: listOf())

                    this_.selectedGoods.addAll(
                        map[0]?.distinctBy { m -> CommonUtil.toIntOrZero(m.get("商品ID")) } ?: listOf()
                    )
                }
                this_.finishWithSelection()
            }

            var s: Node<MutableMap<String, String?>>? = null
            val set: MutableSet<Int> = HashSet()
            val list = ArrayList<Node<MutableMap<String, String?>>>()
            // Each checked node climbs to its highest chain of checked ancestors and is keyed by
            // that ancestor's ID. Only the first node per key is kept, so a branch that is checked
            // at several levels is loaded once.
            for (child in root.nodeList) {
                if (child.isChecked) {
                    var f = CommonUtil.toIntOrZero(child.data.get("商品ID"))
                    // climb while the ancestors are checked as well
                    s = child.parent
                    while (s != null) {
                        if (s.isChecked) {
                            f = CommonUtil.toIntOrZero(s.data.get("商品ID"))
                            s = s.parent
                        } else {
                            s = null
                        }
                    }
                    if (set.add(f)) list.add(child)
                }
            }
            val size = list.size
            var count = size
            for (node in list) {
                // Success and error both count down, so a failed request still lets finishing
                // happen after the last answer.
                val callback = this_.createCallback({ ss, _ ->
                    if (!ss.isEmpty()) {
                        for (m in ss) {
                            m.put("数量", defaultNumber)
                            selectedGoods.add(
                                HashMap<String, String?>(m)
                            )
                        }
                    }
                    if (--count <= 0) onAllLoaded.run()
                }, { error ->
                    DialogUtil.showToast(this_, error)
                    if (--count <= 0) onAllLoaded.run()
                })

                // Page 0 is passed for each kept category.
                this.loadGoodsPage(
                    CommonUtil.toIntOrZero(node.data.get("商品ID")),
                    callback,
                    0
                )
            }

            // When nothing is checked, count stays at 0 and the activity finishes with whatever
            // was picked from the list.
            if (count <= 0) onAllLoaded.run()
        }
    }

    /**
     * Type 1002 always needs batches. Types 1, 14, 7 and 3 need them only when fmPov is not 2 and
     * the cost method is "手工指定", because && binds tighter than ||.
     */
    private fun needsBatchSelection(map: Map<String, String?>): Boolean {
        return (intArrayOf(1, 14, 7, 3).contains(this.ordertypeid) && this.fmPov != 2 &&
                "手工指定" == map.get("成本算法") || this.ordertypeid == 1002)
    }

    /**
     * The first goods that still needs a batch and lacks "批号" is removed and sent to pickItem with
     * code 1. onActivityResult calls back here for code 1, so goods are processed one at a time
     * until none remain. For type 1002, pickItem goes to addChosenItem with last = true, which
     * finishes after its request completes.
     */
    private fun finishWithSelection() {
        val index = selectedGoods.indexOfFirst {
            this.needsBatchSelection(it) && !it.containsKey("批号")
        }

        // still got goods needed to set the batch info
        if (index >= 0) {
            val map = selectedGoods.removeAt(index)
            pickItem(map, 1) // requestcode = 1 means to finish after manage
        } else
        {
            val intent = Intent()
            val b = Bundle()
            b.putParcelable("selectgoods", ParcelableList(selectedGoods))
            // The selection goes back to the caller through BillUtils.cachedBundle. The intent
            // carries only the "ok" flag.
            BillUtils.cachedBundle = b
            // The caller receives only the flag together with result code 9.
            intent.putExtra("ok", true)
            setResult(9, intent)
            finish()
        }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 9 is handled.
        if (resultCode == 9) {
            val goodslist =
                if (data == null) null else data.getParcelableExtra<ParcelableList<MutableMap<String, String?>>?>(
                    "selectgoods"
                )
            if (goodslist == null || BillUtils.isEmptyValue(goodslist.items)) {
                // An empty result undoes the row's selection. The row index is recovered from the
                // request code. Code 1 comes from finishWithSelection and has no row.
                val index = requestCode ushr 1
                if (requestCode != 1 && index >= 0) {
                    val m = adapter.getProduct(index) as MutableMap<String, String?>?
                    if (m == null) return
                    if (CommonUtil.isTrue(m.get("choice"))) adapter.toggleSelection(index)
                }
            } else
            {
                val list = goodslist.items
                // Returned batch lines are added, given the default quantity, and priced unless in
                // single mode.
                this.selectedGoods.addAll(list)
                for (item in list) {
                    item.put("数量", defaultNumber)
                    if (!singlePick) addItemToOrder(item)
                }
            }

            // Single mode, or a result for code 1, continues draining the goods that still need
            // batches.
            if (singlePick || requestCode == 1) finishWithSelection()
        }
    }

    /**
     * Fetches prices with request 94 and merges the first returned row into map, the same object
     * that is held in selectedGoods. Amounts are then derived: 金额 = 单价 × 数量, and 折后金额 = 折后单价 × 数量.
     * 成本金额 = 成本单价 (scaled) × 换算率 × 数量; for example, 1.2 × 10 × 3 = 36. An empty reply leaves map
     * untouched.
     */
    private fun addItemToOrder(map: MutableMap<String, String?>) {
        val callback = createCallback({ ss, _ ->
            if (ss.isEmpty()) return@createCallback
            map.putAll(ss.get(0))
            // 成本价, when present, is copied into 成本单价 for the cost calculation that follows.
            if (map.containsKey("成本价")) map.put("成本单价", map.get("成本价") ?: "0")
            map.put("折后单价", CommonUtil.formatDecimal(map.get("折扣单价"), BillUtils.amountScale))
            map.put("单价", CommonUtil.formatDecimal(map.get("单价"), BillUtils.amountScale))
            val price = CommonUtil.toBigDecimal(map.get("单价"))
            val disPrice = CommonUtil.toBigDecimal(map.get("折后单价"))
            val number = CommonUtil.toBigDecimal(map.get("数量"))
            map.put("金额", CommonUtil.formatDecimal(price.multiply(number)))
            map.put("折后金额", CommonUtil.formatDecimal(disPrice.multiply(number)))
            map.put(
                "成本金额", CommonUtil.formatDecimal(
                    CommonUtil.toBigDecimalScaled(
                        map.get("成本单价"), BillUtils.amountScale
                    ).multiply(CommonUtil.toBigDecimal(map.get("换算率")))
                        .multiply(number)
                )
            )
        }, { error ->
            DialogUtil.showToast(this, error)
        })
        val orderdate = intent.getStringExtra("orderdate")
        val partnerId = this.unitId
        val prefpricerate = intent.getIntExtra("pricerate", 0)
        // The parameters are positional, so inserting or reordering an entry shifts every later
        // parameter.
        val data = ArrayList(
            mutableListOf<Any?>(
                94,
                this.ordertypeid,
                CommonUtil.toIntOrZero(map.get("商品ID")),
                partnerId,
                CommonUtil.toIntOrZero(map.get("单位ID")),
                stockId,
                staffId,
                prefpricerate,
                orderdate,
                BaseApplication.getEffectiveUserId(),
                outorin,
                vipNo,
                departID,
                CommonUtil.toBigDecimal(map.get("数量")).toDouble(),
                0
            )
        )

        httpTask.load(callback, data as List<Any>, false)
    }

    /**
     * Flags a loaded row with "choice" when any selected entry has the same "商品ID" string.
     */
    private fun markSameGoodsChosen(item: MutableMap<String, String?>) {
        if (!BillUtils.isEmptyValue(selectedGoods)) {
            // Loaded rows whose goods are already in selectedGoods are marked "choice" each time a
            // page loads, so they show as selected.
            val goods = this.selectedGoods
                .filter { goodsItem -> goodsItem.get("商品ID") == item.get("商品ID") }
            for (goodsItem in goods) {
                item.put("choice", "true")
            }
        }
    }

    /**
     * Runs for each loaded goods page, so previously picked goods stay marked as selected when
     * more pages are paged in.
     */
    override fun onListLoaded(
        list: MutableList<MutableMap<String, String?>>?,
        keys: Array<String>?,
        insert: Boolean
    ) {
        super.onListLoaded(list, keys, insert)
        if (list != null) for (item in list) markSameGoodsChosen(item)
    }

    /**
     * For types other than 1002, opens BatchinfoChoose with the given request code. For 1002, the
     * batch lines are looked up directly, and code 1 marks the call as the last one.
     */
    private fun pickItem(item: MutableMap<String, String?>, code: Int) {
        if (this.ordertypeid != 1002) {
            val intent = Intent(this, BatchinfoChoose::class.java)
            intent.putExtra("goodsid", CommonUtil.toIntOrZero(item.get("商品ID")))
            intent.putExtra("storeid", stockId)
            intent.putExtra("ordertypeid", this.ordertypeid)
            intent.putExtra("orderdate", this.intent.getStringExtra("orderdate"))
            // pitem wraps item before the quantity below is written.
            val pitem = ParcelableMap<String, String?>(item)
            // Goods with a "序列号管理ID" of 2 get an empty quantity unless the type is an order code.
            item.put(
                "数量",
                if (CommonUtil.toIntOrZero(item.get("序列号管理ID")) == 2 && !BillUtils.isOrderCode(
                        this.ordertypeid
                    )
                ) "" else this.defaultNumber
            )
            intent.putExtra("item", pitem)
            this.startActivityForResult(intent, code)
        } else {
            this.addChosenItem(item, code == 1)
        }
    }


    private fun addChosenItem(goods: MutableMap<String, String?>, last: Boolean) { //商品查询后，点击商品时，检索主要单据是否已经有添加
        val goodsID = CommonUtil.toIntOrZero(goods.get("商品ID"))
        // found is true when the document already has a line with the same goods and unit and a
        // "ListID" of at least 0.
        val index = this.alreadyPicked.indexOfFirst {
            it["商品ID"] == goods["商品ID"] && it["单位ID"] == goods["单位ID"] && CommonUtil.toIntOrZero(
                it["ListID"]
            ) >= 0
        }
        val found = index >= 0
        // Rows left after the converter are added to the selection. When the goods is new and rows
        // remain, that is enough. Otherwise a manual line is created: for weighted cost ("加权")
        // either a confirmation dialog or an empty batch is used, and for other cost methods a
        // batch-entry dialog is shown. Every path finishes when last or singlePick is true.
        val ok = this.createCallback({ s, keys ->
            if (!s.isEmpty()) {
                this.selectedGoods.addAll(s)
            }

            if (!found && !s.isEmpty()) {
                if (last || singlePick) this.finishWithSelection()
            } else {
                if ((goods.get("成本算法") ?: "").contains("加权")) {
                    if (found) {
                        val op = DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int ->
                            val item2 = HashMap(goods)
                            // The copy keeps column 0 and blanks every other returned column name,
                            // so the line gets a fresh batch.
                            for (index in keys.indices) {
                                if (index > 0) item2.put(keys.get(index), "")
                            }
                            // The "new" key marks lines created here rather than chosen from
                            // existing batches.
                            item2.put("new", "1")
                            synchronized(this.selectedGoods) {
                                this.selectedGoods.add(item2)
                            }
                            if (last || singlePick) this.finishWithSelection()
                        }
                        val cancel = DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int ->
                            if (last || singlePick) this.finishWithSelection()
                        }
                        DialogUtil.showConfirmDialog(
                            this,
                            String.format(Locale.CHINA, "是否新增商品'%s'?", goods.get("名称") ?: ""),
                            op,
                            cancel,
                            false
                        )
                    } else {
                        // A goods without a batch number gets an empty batch number and a cost of
                        // 0.
                        if (BillUtils.isEmptyValue(goods.get("批号"))) {
                            goods.put("批号", "")
                            goods.put("成本价", "0")
                        }

                        goods.put("new", "1")
                        synchronized(this.selectedGoods) {
                            this.selectedGoods.add(goods)
                        }
                        if (last || singlePick) this.finishWithSelection()
                    }
                } else {
                    val unit = goods.get("保质期单位")
                    // The shelf-life unit falls back to "天" and is appended to "保质期" for the
                    // dialog.
                    val quality = if (BillUtils.isEmptyValue(unit)) "天" else unit

                    // A null result means no batch was entered; the selection is left unchanged,
                    // but finishing still proceeds.
                    val callback = DialogUtil.MapCallback { ret ->
                        if (ret != null) {
                            ret.put("new", "1")
                            synchronized(this.selectedGoods) {
                                this.selectedGoods.add(ret)
                            }
                            if (last || singlePick) this.finishWithSelection()
                        } else if (last || singlePick) this.finishWithSelection()
                    }

                    DialogUtil.showBatchDialog(
                        this, "", "", "", "",
                        goods.get("保质期") + quality, goods, callback
                    )
                }
            }
        }, { error ->
            DialogUtil.showToast(this, error)
        })

        // The goods fields are merged into every batch row. Rows that match an existing document
        // line on warehouse, location, goods, unit, "ListID" ≥ 0, batch number, production date,
        // cost price and batch document ID are dropped. Warehouse name and ID are then removed
        // from the rows that remain.
        val converter = { i: DataResult ->
            val list: MutableList<MutableMap<String, String?>> =
                ArrayList<MutableMap<String, String?>>()
            for (item2 in i) {
                item2.putAll(goods as Map<String, String>)
                // A row's warehouse defaults to stockId and its location to 0 when missing or
                // unreadable.
                val stock = CommonUtil.toInt(item2.get("仓库ID"), stockId)
                val local = CommonUtil.toInt(item2.get("货位ID"), 0)
                // check if added
                val exists = alreadyPicked.any {
                    CommonUtil.toInt(
                        it["仓库ID"], stock
                    ) == stock &&
                            CommonUtil.toIntOrZero(it["货位ID"]) == local &&
                            it["商品ID"] == item2["商品ID"] && it["单位ID"] == item2["单位ID"] &&
                            CommonUtil.toIntOrZero(it["ListID"]) >= 0 &&
                            BillUtils.toStringOrEmpty(it["批号"]) == item2["批号"] &&
                            BillUtils.toStringOrEmpty(it["出厂日期"]) == item2["出厂日期"] &&
                            CommonUtil.toBigDecimal(it["成本价"])
                                .compareTo(CommonUtil.toBigDecimal(item2["成本价"])) == 0 &&
                            CommonUtil.toIntOrZero(item2["批次单据编号_ID"]) == CommonUtil.toIntOrZero(
                        it["批次单据编号_ID"]
                    )
                }
                if (!exists) list.add(item2 as MutableMap<String, String?>)
            }
            i.clear()
            for (map in list) {
                map.remove("仓库名称")
                map.remove("仓库ID")
            }

            i.addAll(list as List<MutableMap<String, String>>)
            i
        }

        val data = listOf<Any?>(
            90,
            goodsID,
            stockId,
            BaseApplication.getCustomDate(),
            BaseApplication.getEffectiveUserId(),
            20,
            0,
            CommonUtil.toIntOrZero(goods.get("单位ID")),
            0,
            this.ordertypeid
        )
        httpTask.load(ok, converter, data as List<Any>)
    }

    /**
     * Adapts two lambdas into a DataCallback. An error flag delivers an empty list to onLoaded, so
     * counters and finishing logic still advance. handleError passes the message, or "" when it is
     * null.
     */
    private fun createCallback(
        onLoaded: (List<MutableMap<String, String?>>, Array<String>) -> Unit,
        onError: (String) -> Unit
    ): DataCallback {
        return object : DataCallback {
            public override fun onListLoaded(
                list: MutableList<MutableMap<String, String?>>?,
                name: Array<String>,
                isError: Boolean
            ) {
                if (isError) onLoaded(emptyList(), name)
                else onLoaded(list!!, name)
            }

            public override fun handleError(s: String?, e: Exception?) {
                onError(s ?: "")
            }
        }
    }

    /**
     * Request 60 sends the keyword, partner, store and category id. The tenth entry is 0 for types
     * 7 or 4 or a "stocknum" of 2, 3 for type 1002, and outorin otherwise. onRefresh passes page
     * 0.
     */
    private fun loadGoodsPage(id: Int, callback: DataCallback, page: Int) {
        val data = mutableListOf<Any?>(
            60,
            this.keyword,
            this.unitId,
            this.stockId,
            1,
            1,
            0,
            id,
            1
        )
        if (ordertypeid == 7 || ordertypeid == 4 || this.intent.getIntExtra("stocknum", 1) == 2) {
            data.add(0)
        } else if (ordertypeid == 1002)
            data.add(3)
        else data.add(this.outorin)

        data.add(BaseApplication.getEffectiveUserId())
        data.add(this.pageSize)
        data.add(page)
        data.add(this.intent.getIntExtra("includestop", 0))
        data.add(0)
        this.httpTask.load(callback, data as List<Any>)
    }

    /**
     * Uses the same request 60 with an empty keyword and 2 in the seventh slot, keyed by the
     * node's "商品ID". The result becomes node.children, and the root listener redraws the tree. On
     * error the children stay null, so the next expand tries again.
     */
    fun loadChildren(node: Node<MutableMap<String, String?>>) {
        val ok = this.createCallback({ list, keys ->
            treeAdapter.setColumns(keys)
            val subNodes: List<Node<MutableMap<String, String?>>> =
                list.map { data -> Node<MutableMap<String, String?>>(data) }

            // add new children to node
            node.children = subNodes
        }, { error ->
            DialogUtil.showToast(this, error)
        })
        val data = mutableListOf<Any>(
            60,
            "",
            this.unitId,
            this.stockId,
            1,
            1,
            2,
            CommonUtil.toIntOrZero(node.data.get("商品ID")),
            0,
            this.outorin
        )
        data.add(BaseApplication.getEffectiveUserId())
        data.add(this.pageSize)
        data.add(0)
        data.add(this.intent.getIntExtra("includestop", 0))
        data.add(0)
        this.httpTask.load(ok, data)
    }


}
