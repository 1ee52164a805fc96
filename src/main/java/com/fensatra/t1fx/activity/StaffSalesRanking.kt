/*
 * Shows a paged ranking of staff by closed-order count and order amount for a chosen date range,
 * with the range picked from a popup under the title. onCreate sets up the popup and loads
 * permissions; the permission callback triggers the first request through loadData6. Each
 * successful onListLoaded appends rows, advances pageNo and refreshes the totals line. Choosing a
 * different range in onClick clears the list, resets pageNo to 1 and requests again. Tapping a row
 * opens MostDeal with that staff member's ID and the same range.
 */
package com.fensatra.t1fx.activity

import app.report.SortableListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.fensatra.t1fx.R
import app.util.BillUtils
import app.util.CommonUtil
import app.util.PermissionLoader
import app.util.DateFilterPopup
import app.util.PrefUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.properties.Delegates

class StaffSalesRanking : SearchListActivity() {
    /**
     * 0 today, 1 this week, 2 this month, 3 this quarter; it is also passed to MostDeal as
     * QueryType.
     */
    private var queryType = 0
    private val pageSize = 20
    /**
     * Page to request next; it starts at 1 and onListLoaded advances it after every successful
     * load.
     */
    private var pageNo = 1

    /**
     * 日期选择弹窗
     */
    val datePick: DateFilterPopup by lazy {
        DateFilterPopup.newInstance()
    }

    val moneyCount: TextView by lazy {
        findViewById<TextView>(R.id.totalcount)
    }
    /**
     * Defaults to true when the "showstock" preference is missing; when false, the total order
     * count is masked.
     */
    val showStockNum: Boolean by lazy {
        PrefUtils.getBooleanWithDefault(PrefUtils.getAppPreferences(this), "showstock", true)
    }
    /**
     * Assigned only in the permission callback, which runs before the first data request.
     */
    var permiss: Map<String, Boolean> by Delegates.notNull()
    /**
     * Both ends start at the same day, so the initial query covers a single day.
     */
    private var startDate: String = BillUtils.dateFormat.format(BaseApplication.getCustomDate())
    private var endDate: String = BillUtils.dateFormat.format(BaseApplication.getCustomDate())

    private val adapter by lazy {
        object : SortableListAdapter<Map<String, String>>(this) {
            override fun getLayoutId(): Int {
                return R.layout.content_staff_sales_ranking
            }

            override fun bindViewHolder(holder: SortableListAdapter<Map<String, String>>.ViewHolder?, position: Int) {
                val item = getItem(position)
                if (item != null) {
                    val rankView = holder!!.findView<TextView>(R.id.rank)
                    val nameView = holder.findView<TextView>(R.id.name)
                    val numberView = holder.findView<TextView>(R.id.number)
                    val moneyView = holder.findView<TextView>(R.id.money)
                    // Rank is 1-based, so the row at position 0 shows 1.
                    rankView.text = (position + 1).toString()
                    // Uses the larger side so the rank view becomes square.
                    val width = Math.max(rankView.width, rankView.height)
                    rankView.width = width
                    rankView.height = width
                    nameView.text = BillUtils.concatSerializables("职员:", item["职员名称"])
                    numberView.text = BillUtils.concatSerializables("成单量:", item["成单量"])
                    // The amount is shown only when the view-amount permission was granted.
                    moneyView.text = BillUtils.concatSerializables("成单额:", if (isEditable) item["成单额"] else "***")
                }
            }

        }
    }

    /**
     * Requests the page held in pageNo using the current date range.
     */
    override fun onRefresh2() {
        super.onRefresh2()
        loadData6()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        val oldQueryType = queryType
        when (v!!.id) {
            R.id.today -> {
                queryType = 0
                val date = Date()
                startDate = BillUtils.dateFormat.format(date)
                endDate = BillUtils.dateFormat.format(date)
                datePick.dismiss()
            }

            R.id.week -> {
                queryType = 1
                val date = Date()
                val calendar = Calendar.getInstance()
                // Moves the calendar to Monday of its week; if that Monday falls after now, it
                // goes back 7 days so the range ends today.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                println(calendar.time)
                calendar.firstDayOfWeek = Calendar.MONDAY
                println(calendar.time)
                if (calendar.time.after(date)) {
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) - 7)
                    println(calendar.time)
                }
                startDate = BillUtils.dateFormat.format(calendar.time)
                endDate = BillUtils.dateFormat.format(date)
                datePick.dismiss()
            }

            R.id.month -> {
                queryType = 2
                val calendar = Calendar.getInstance().apply {
                    add(Calendar.MONTH, 0)
                    set(Calendar.DATE, 1)
                }
                startDate = BillUtils.dateFormat.format(calendar.time)
                endDate = BillUtils.dateFormat.format(Date())
                datePick.dismiss()
            }

            R.id.custom -> {
                queryType = 3
                // Rounds the month down to the start of its quarter, for example month index 7
                // becomes 6, and then sets day 1.
                val calendar = Calendar.getInstance().apply {
                    val month = get(Calendar.MONTH)
                    set(Calendar.MONTH, when (month) {
                        in 0..2 -> 0
                        in 3..5 -> 3
                        in 6..8 -> 6
                        in 9..11 -> 9
                        else -> month
                    })
                    set(Calendar.DATE, 1)
                }
                startDate = BillUtils.dateFormat.format(calendar.time)
                endDate = BillUtils.dateFormat.format(Date())
                datePick.dismiss()
            }
        }
        // Reloads only when the range type changed, so tapping the range that is already active
        // does nothing.
        if (oldQueryType != queryType) {
            adapter.clearItems()
            pageNo = 1
            // Zeroes the totals line until the new first page arrives.
            moneyCount.text = String.format(Locale.CHINA, "合计成单量:%s\n合计成单额:%s", 0, 0)
            loadData6()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionVisible = false
        titleClickable = true
        searchEnabled = false
        title = "职员销售排行榜"
        datePick.setClickListener(this)
        // The popup's custom button is relabeled as "this quarter" and made visible.
        datePick.setContent(layoutInflater.inflate(R.layout.popdate, null, false).apply {
            (findViewById<View>(R.id.custom) as TextView).apply {
                text = "本季"
                visibility = View.VISIBLE
            }
        })
        loadMoreEnabled = true
        pullRefreshEnabled = false
        moneyCount.visibility = View.VISIBLE
        // Permissions load asynchronously, and the first fetch waits for them so amounts are
        // masked correctly from the first page.
        PermissionLoader(this, "ordergoods").setCallback { item ->
            permiss = item
            // A missing permission key counts as no permission.
            adapter.isEditable = permiss["查看金额权限"] ?: false
            loadData6()
        }
    }

    override fun onListItemClick(position: Int) {
        super.onListItemClick(position)
        startActivity(Intent(this, MostDeal::class.java).apply {
            // An empty string is sent when the row or its ID is missing.
            putExtra("keyword", adapter.getItem(position)?.get("职员ID").orEmpty())
            putExtra("category", 0)
            putExtra("salesRank", true)
            putExtra("startDate", startDate)
            putExtra("endDate", endDate)
            putExtra("category", 21)
            putExtra("title", "职员销售单统计")
            putExtra("QueryType", queryType)
        })
    }

    override fun onTitleClick() {
        super.onTitleClick()
        datePick.showAsDropdown(titleView)
    }

    /**
     * 获取数据
     */
    fun loadData6() {
        // Sends the range, the effective user ID, the page size and the current page number.
        httpTask.load(this, 116, startDate, endDate, BaseApplication.getEffectiveUserId(), pageSize, pageNo, 0)
    }

    override fun loadData() {
        // Only attaches the adapter; the data itself is fetched by loadData6.
        listView.adapter = adapter
    }

    override fun onListLoaded(list: List<Map<String, String>>?, msg: Array<String>?, hasError: Boolean) {
        super.onListLoaded(list, msg, hasError)
        if (!hasError) {
            adapter.addItems(list)
            // Advanced only on success, so a failed page is requested again on the next load.
            pageNo++
            val totalCount = if (showStockNum) {
                // The grand totals come from the first row of each returned page, not from summing
                // rows.
                CommonUtil.formatDecimal(CommonUtil.toBigDecimal(list!![0]["合计成单量"]), BillUtils.quantityScale)
            } else {
                "***"
            }
            val totalMoney = if (adapter.isEditable) {
                CommonUtil.formatDecimal(CommonUtil.toBigDecimal(list!![0]["合计成单额"]), BillUtils.quantityScale)
            } else {
                "***"
            }
            moneyCount.text = String.format(Locale.CHINA, "合计成单量:%s\n合计成单额:%s", totalCount, totalMoney)
        }
    }
}
