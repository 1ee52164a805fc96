/*
 * Checks an order that sells below the minimum price or below cost before it is posted, and
 * reports the outcome through `callback` as -1 (refused), 0 (cancelled or failed) or 1 (allowed).
 * `loadConfig` fills `settings` from four `PermissionLoader` requests. `submitBill` then either
 * goes straight to the password check or first shows a dialog listing the affected goods, loaded
 * through `dataCapture`. `checkPrice` compares the typed password with a numeric code from
 * `PermissionLoader` and keeps `lastPrice` as the last entry between prompts.
 */
package app.util

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.billing.DataResult
import app.data.DataCallback
import app.data.DataLoader
import app.order.OrderData
import app.report.WarningColumnAdapter
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import org.json.JSONException
import org.json.JSONObject

class LowPriceChecker(val context: Context, private val orderType: Int) {

    /**
     * Boolean options merged from every loader in `loadConfig`; a missing key reads as false where
     * it is used.
     */
    val settings = mutableMapOf<String, Boolean>()

    /**
     * Last password typed; `submitBill` resets it so each submission must be confirmed again.
     */
    private var lastPrice = ""

    var dataCapture: DataLoader<DataResult> = ApiFactory.getStrategy(context, ApiFactory.ACTIVITY_NET)

    /**
     * Receives the outcome code and which case (`lowSale`) was checked.
     */
    var callback: ((Int, Boolean) -> Unit)? = null

    private fun checkPrice(lowSale: Boolean) {

        // The setting key carries the order type, so each order type has its own code.
        val key = if (lowSale) "低于最低售价过账控制密码$orderType" else "低于成本过账控制密码$orderType"

        val nowPrice: Double = PermissionLoader.getNumericValues()[key] ?: 0.0
        // A stored code of 0.0 counts as no password; otherwise the fraction is dropped, so 1234.0
        // becomes "1234".
        val nowCodeString = if (nowPrice == 0.0) "" else nowPrice.toInt().toString()
        val allow = settings["允许低于最低售价过账"] ?: false

        if (lowSale && nowCodeString.isEmpty() && !allow)
            callback?.invoke(-1, lowSale)
        else if (lowSale && allow)
            callback?.invoke(1, lowSale)
        else if (nowCodeString == lastPrice)
            callback?.invoke(1, lowSale)
        else {

            val message = if (lowSale) "请输入低于最低售价过账密码" else "请输入成本价过账密码"
            val priceString = nowCodeString

            // Re-enters `checkPrice` after each entry instead of checking here; for example, with
            // code 1234, typing "1234" sets `lastPrice` to "1234" and the next pass reaches the
            // equality branch and reports 1.
            DialogUtil.showInputDialog(context, message, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, false) { s, aborted ->

                if (aborted) {

                    callback?.invoke(0, lowSale)

                } else {

                    lastPrice = s

                    if (priceString != lastPrice)
                        DialogUtil.showToast(context, "密码错误，请检查后重试！")

                    // Ask again until the entered password matches
                    checkPrice(lowSale)

                }

            }

        }

    }

    /**
     * Sets which warning columns are visible from a JSON array saved per account name plus user
     * name; `flags` is filled in place.
     */
    private fun loadWarningFlags(flags: BooleanArray) {

        try {

            val prefs = context.getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE)

            val root = JSONObject(prefs.getString(
                    OrderSubmitter::class.java.name, ""))

            val array = root.getJSONArray("warningGoods")

            (0..flags.size - 1).forEach {
                // An array shorter than `flags` makes `getBoolean` throw `JSONException`, which
                // falls through to showing all columns.
                flags[it] = array.getBoolean(it)
            }

        } catch (e: JSONException) {

            // No readable saved flags: show every column
            flags.indices.forEach {
                flags[it] = true
            }

        }

    }

    fun submitBill(billData: OrderData, lowSale: Boolean, prices: String) {

        lastPrice = ""

        // The setting that controls whether the dialog is shown depends on the case being checked.
        val showWarning = if (lowSale) (settings["录入单据时低于最低售价提示"] ?: false) else (settings["录入单据时低于成本过账显示提示信息"] ?: false)

        if (!showWarning) {

            checkPrice(lowSale)

            return

        }

        // `columnVisible` is the adapter's own array, so `loadWarningFlags` changes what the
        // adapter shows.
        val adapter = WarningColumnAdapter(context, lowSale)

        val ckState = adapter.columnVisible

        loadWarningFlags(ckState)

        adapter.setLimitEnabled(CommonUtil.isTrue(settings["商品最低售价"]))

        val columnView = LayoutInflater.from(context).inflate(R.layout.bluetoothlist, null, false)

        columnView.setPadding(0, 0, 0, 0)

        val listView = columnView.findViewById<ListView>(R.id.listView) as ListView

        val warningInfo = columnView.findViewById<TextView>(R.id.textView) as TextView

        val relativeLayout = columnView.findViewById<LinearLayout>(R.id.relativeLayout) as LinearLayout

        warningInfo.text = if (lowSale) "是否低于最低价售价继续过账" else "是否低于成本价继续过账"

        adapter.attachListView(listView, false)

        (relativeLayout.parent as ViewGroup).run {
            // Moving the layout to index 0 puts it above the list inside the same parent.
            removeView(relativeLayout)
            addView(relativeLayout, 0)
        }

        listView.adapter = adapter

        // Not cancelable, so the dialog closes only through a button or a load error, and each
        // path reports to `callback`.
        val dialog = AlertDialog.Builder(context).setView(columnView).setCancelable(false).run {

            setPositiveButton("确定") { _, _ ->
                checkPrice(lowSale)
            }

            setNegativeButton("取消") { _, _ ->
                callback?.invoke(0, lowSale)
            }

            create()

        }.apply {

            show()

        }

        val dialogView = dialog.window!!.findViewById<View>(R.id.parentPanel)!!

        dialogView.run {

            // Keep the parent's height in step with the panel's measured height
            viewTreeObserver.addOnPreDrawListener {

                val viewGroup = parent as ViewGroup

                // Returning false cancels this draw and lets the changed height be laid out first;
                // once the heights agree, drawing continues.
                val changed = viewGroup.measuredHeight != measuredHeight

                if (changed)
                    viewGroup.layoutParams.height = measuredHeight

                !changed

            }

        }

        // Extra arguments 138 and `prices` are passed to the loader; the lambda turns each
        // returned row into a full order line before the list shows it.
        dataCapture.load(object : DataCallback {
            override fun handleError(message: String, e: Exception?) {
                DialogUtil.showToast(context, message)
                dialog.dismiss()
                callback?.invoke(0, lowSale)
            }

            override fun onListLoaded(result: List<Map<String, String>>, columns: Array<String>, empty: Boolean) {

                adapter.setColumnNames(columns)

                if (!empty)
                    adapter.addItems(result)

            }
        }, { result: DataResult ->

            for (line in result) {

                // A row matches an order line only when goods ID, unit ID and price all agree;
                // prices are compared as doubles so that "5" and "5.00" match.
                val bill = billData.list12.firstOrNull {
                    line["商品ID"] == it["商品ID"]
                            && line["单位ID"] == it["单位ID"]
                            && CommonUtil.toBigDecimal(line["录入价格"]).toDouble() == CommonUtil.toBigDecimal(it["折后单价"]).toDouble()
                }

                if (bill != null) {

                    if (CommonUtil.toIntOrZero(bill["仓库ID"]) <= 0) {

                        // The order line itself gets the `outstock` warehouse name before it is
                        // copied into the row.
                        val outstock = billData.bundle.getString("outstock", "")

                        bill["仓库名称"] = outstock

                    }

                    line.putAll(bill)

                }

            }

            result

        }, *arrayOf(138, prices))

    }

    /**
     * `initOver(true)` fires once all four loaders have reported; an error on the last loader
     * calls `initOver(false)`, and nothing else reports failure.
     */
    fun loadConfig(initOver: (Boolean) -> Unit) {

        // One count for each loader below; each `onLoaded` takes one off.
        var progress = 4

        PermissionLoader(context, "order_type_conf").run {

            orderType = this@LowPriceChecker.orderType

            setLoader(this@LowPriceChecker.dataCapture)

            callback = object : PermissionLoader.PermissionCallback {

                override fun onLoaded(item: Map<String, Boolean>) {

                    // Later loads overwrite earlier keys with the same name.
                    settings.putAll(item)

                    progress--

                    if (progress <= 0)
                        initOver(true)

                }
            }

        }

        PermissionLoader(context, "systemconfig").run {

            orderType = this@LowPriceChecker.orderType

            setLoader(this@LowPriceChecker.dataCapture)

            callback = object : PermissionLoader.PermissionCallback {

                override fun onLoaded(item: Map<String, Boolean>) {

                    settings.putAll(item)

                    progress--

                    if (progress <= 0)
                        initOver(true)

                }

            }

        }

        PermissionLoader(context, "ordergoods").run {

            setLoader(this@LowPriceChecker.dataCapture)

            callback = object : PermissionLoader.PermissionCallback {
                override fun onLoaded(item: Map<String, Boolean>) {

                    settings.putAll(item)

                    progress--

                    if (progress <= 0)
                        initOver(true)

                }
            }

        }

        PermissionLoader(context, "order_type_conf").run {

            orderType = this@LowPriceChecker.orderType

            setLoader(this@LowPriceChecker.dataCapture)

            callback = object : PermissionLoader.PermissionCallback {
                override fun onLoaded(item: Map<String, Boolean>) {

                    settings.putAll(item)

                    progress--

                    if (progress <= 0)
                        initOver(true)

                }
            }

            errorListener = object : PermissionLoader.ErrorListener {
                override fun onError(message: String) {

                    initOver(false)

                }
            }

        }

    }

}
