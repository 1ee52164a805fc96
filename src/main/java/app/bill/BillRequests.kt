/*
 * Routes numbered data requests either to a server over HTTP or to a local offline database, and
 * saves or deletes bills locally. Each request is an argument array whose first element is a code.
 * resolveLabel maps the code to a string resource, and when none is found the request goes to the
 * server. Otherwise buildColumns turns the arguments into positional values, and dispatch runs
 * them through OrderDbHelper and then adjusts password, login and code 129 results. Bundles given
 * to post are handled by processBill, which answers with JSON from respondSaved. Request setup
 * runs under synchronized(this), each task is kept in requests under its URL, and cancel also
 * closes the database helper.
 */
package app.bill

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.util.Base64
import android.util.Log
import app.billing.DataResult
import app.billing.OrderCalculator
import app.billing.OrderDbHelper
import app.data.DataCallback
import app.data.DataLoader
import app.util.BillUtils
import app.util.CommonUtil
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Every public entry point returns this, so callers keep the same loader for chaining and for
 * cancel.
 */
class BillRequests(weakContext: WeakReference<Context>) : HttpConnectCapture(weakContext) {

    /**
     * Opened once per instance with the context that is current at construction time; processBill
     * and dispatch read and write through it, and cancel closes it.
     */
    val helper: OrderDbHelper = OrderDbHelper(weakContext.get(), BaseApplication.getFileDir())

    // Turns a 1-based page number into a row offset, 20 rows per page.
    private fun pageOffset(value: Any?): String {
        val page = CommonUtil.toIntOrZero(value)
        var s = ((page - 1) * 20).toString()
        // Page 1 gives 0 and page 3 gives 40; page 0, a negative page or a value that toIntOrZero
        // turns into 0 gives -20 or less, which is clamped to 0.
        if (s.toInt() < 0) s = "0"
        return s
    }

    /**
     * Saves the bundle as an order, or deletes it when its delete flag is true, and fills a
     * DataResult named after action with the JSON reply; post runs it inside the task it creates
     * for a Bundle.
     */
    private fun processBill(bundle: Bundle, action: String): DataResult {
        val result = DataResult(action, true)
        val calc = OrderCalculator.create(bundle)
        println(calc?.toString())
        var status: String

        // saveOrder returns the status string that the reply uses as the bill id.
        if (!CommonUtil.isTrue(bundle["delete"])) {
            status = helper.saveOrder(bundle)
        } else {
            // A delete without s_ID takes the bill id stored under the bundle's bill-id key and
            // stores it negated, so bill 57 becomes s_ID -57; a missing or non-numeric id becomes
            // 0.
            if (bundle["s_ID"] == null) {
                val billId = CommonUtil.toIntOrZero(bundle.getString("单据ID"))
                bundle.putInt("s_ID", -billId)
            }
            // The status is the s_ID text when submitOrder reports success and "-1" otherwise, and
            // respondSaved turns "-1" into Re 0.
            val ok = helper.submitOrder(bundle["orderid"].toString(), bundle["s_ID"].toString(), true, "", "")
            status = if (ok) bundle["s_ID"].toString() else "-1"
        }

        // A missing order number or GUID becomes an empty string in the reply.
        val billNo = bundle.getString("orderno", "")
        val guid = bundle.getString("GUID", "")
        respondSaved(status, result, billNo, guid)
        return result
    }

    /**
     * Shared path of the list and vararg load overloads. It decides where the request goes,
     * creates a task, hands doDataAction a block that produces the result, and registers the task
     * under the request URL. When the block takes the offline path, buildColumns rewrites args in
     * place, so every caller passes a fresh array.
     */
    private fun sendRequest(
        listener: DataCallback,
        args: Array<Any?>,
        showMsg: Boolean,
        callback: (DataResult) -> DataResult
    ): DataLoader<DataResult> {
        // The URL is computed from the arguments before any normalization and serves as the task
        // key, so two requests with identical arguments share one entry in requests.
        val requestUrl = BillUtils.getUrlString(*args)

        if (DEBUG) println(requestUrl)

        // Locking on this keeps the resolveLabel call, task creation and requests update of
        // concurrent callers from interleaving.
        synchronized(this) {
            var isExt = false
            // The callback only ever sets isExt to true, so it stays false unless a code 60 to 64
            // request selects its alternative query.
            val billId = resolveLabel(args) { isExt = it }
            val task = createTask(listener, showMsg, requestUrl, callback)
            // The final argument is true exactly when the request goes to the server.
            doDataAction(args, callback, task, {
                var rs = DataResult(requestUrl)
                if (billId == null) {
                    // Codes that do not start with a digit are fetched with GET at their own URL;
                    // numeric codes are posted to PostData.api with the quoted arguments.
                    if (!Character.isDigit(args[0].toString()[0])) {
                        val url = BillUtils.getUrlString(*args)
                        val conn = url.buildGetRequest()
                        rs = conn.awaitResponse()
                    } else {
                        val url = BillUtils.buildCallUrl("PostData.api", args[0])
                        val u = BillUtils.quoteParams(*args)
                        val conn = url.buildPostRequest(u)
                        rs = conn.awaitResponse()
                    }
                    // Server results are marked as not original; in this class, only the
                    // successful password check in dispatch sets the flag to true.
                    rs.isOriginal = false
                } else {
                    // The offline branch needs the application file directory to exist; without it
                    // the block throws SQLiteException with a message asking for the offline data
                    // to be downloaded again.
                    if (BaseApplication.getFileDir() != null && BaseApplication.getFileDir()!!.exists()) {
                        // isExt, already set by resolveLabel's callback, decides which value list
                        // codes 60 to 64 receive.
                        val params = buildColumns(args, isExt)
                        dispatch(billId, params, args, rs)
                    } else {
                        throw SQLiteException("未发现离线数据，请重新下载!")
                    }
                }
                rs
            }, billId == null)
            // A later request with the same URL replaces the earlier task in requests.
            requests[requestUrl] = task
        }

        return this
    }

    // Returns the offline query for the request code, or null when the request goes to the server.
    private fun resolveLabel(
        args: Array<out Any?>,
        callback: (Boolean) -> Unit
    ): String? {
        // billIdRes stays 0 when no resource matches, which leaves billId null and sends the
        // request to the server.
        var billId: String? = null
        var billIdRes  = 0
        var isExt = false
        // Throws if weakContext is null. A context that has already been collected makes every
        // lookup below return null, which sends the request to the server.
        val ctx = weakContext!!.get()
        val key = args[0].toString()

        // The word codes return their resource directly. Codes 60 to 64 switch to the alternative
        // query when a fixed argument's text equals "2": args[6] for 60, args[3] for 61 and 64,
        // and args[2] for 62 and 63. These requests therefore need at least that many arguments,
        // and an Int 2 matches as well because toString is compared.
        when (key) {
            "ztlist" -> return if (ctx != null) ctx.getString(R.string.ztlist) else null
            "60" -> isExt = "2" == args[6].toString()
            "61" -> isExt = "2" == args[3].toString()
            "62" -> isExt = "2" == args[2].toString()
            "63" -> isExt = "2" == args[2].toString()
            "64" -> isExt = "2" == args[3].toString()
            "password" -> return if (ctx != null) ctx.getString(R.string.password) else null
            else -> {}
        }

        val resources = if (weakContext!!.get() != null) weakContext!!.get()!!.resources else null
        // With isExt the code is looked up as menu plus its number, so code 61 gives the resource
        // menu61. Otherwise it is looked up as bs plus the code, so code 10 gives bs10.
        // getIdentifier gives 0 when no such resource exists.
        if (isExt) {
            callback(isExt)
            val menuId = CommonUtil.toIntOrZero(args[0])
            // The menuId > 0 test is met by codes 60 to 64, the only codes that set isExt.
            if (menuId > 0 && resources != null) {
                billIdRes = resources.getIdentifier("menu$menuId", "string", if (weakContext!!.get() != null) weakContext!!.get()!!.packageName else null)
            }
        } else {
            billIdRes = resources?.getIdentifier("bs" + args[0], "string", if (weakContext!!.get() != null) weakContext!!.get()!!.packageName else null) ?: 0
        }
        if (billIdRes > 0 && weakContext!!.get() != null) {
            billId = weakContext!!.get()!!.getString(billIdRes)
        }
        return billId
    }

    // Normalizes the arguments in place and builds the bind values of the offline query.
    private fun buildColumns(args: Array<Any?>, isExt: Boolean): List<String?> {
        // Dates become text through BillUtils.dateFormat, and every other value goes through
        // toStringOrEmpty, so after this loop each element is text, and dispatch, which receives
        // the same array, sees strings.
        for (i in args.indices) {
            if (Date::class.java.isInstance(args[i])) {
                args[i] = BillUtils.dateFormat.format(args[i])
            } else {
                args[i] = BillUtils.toStringOrEmpty(args[i])
            }
        }
        // Values are added in the order the query for the code consumes them, so each branch's
        // count and order must match that query; repeated entries fill several slots with the same
        // value.
        val params = ArrayList<String?>(16)
        // The code is lowercased with the default locale before matching, so every branch label
        // has to be written in lower case.
        when (args[0].toString().lowercase(Locale.getDefault())) {
            "10" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]))
                // The search text in args[4] is placed between two '%' characters and supplies
                // four slots.
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                // In branches that page, the offset comes last; here page 2 in args[2] gives 20.
                params.add(pageOffset(args[2]))
            }

            "12" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(pageOffset(args[2]))
            }

            "57" -> params.add(BillUtils.toStringOrEmpty(args[3]))
            "58" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
            }

            "60" -> if (isExt) {
                // The alternative query for code 60 takes only args[7]; the regular one takes 16
                // values and ends with args[12], first as given and then as a page offset.
                params.add(BillUtils.toStringOrEmpty(args[7]))
            } else {
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[10]))
                params.add(BillUtils.toStringOrEmpty(args[10]))
                params.add(BillUtils.toStringOrEmpty(args[14]))
                params.add(BillUtils.toStringOrEmpty(args[14]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[12]))
                params.add(pageOffset(args[12]))
            }

            "61" -> if (isExt) {
                // The alternative queries of codes 61 to 64 each take one value, "1" or "0"
                // depending on BaseApplication.isReady(), and use no arguments.
                params.add(if (BaseApplication.isReady()) "1" else "0")
            } else {
                // The regular code 61 query takes 20 values, with its page number in args[8].
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[10]))
                params.add(BillUtils.toStringOrEmpty(args[10]))
                params.add(pageOffset(args[8]))
            }

            "62" -> if (isExt) {
                params.add(if (BaseApplication.isReady()) "1" else "0")
            } else {
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(pageOffset(args[7]))
            }

            "63" -> if (isExt) {
                params.add(if (BaseApplication.isReady()) "1" else "0")
            } else {
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(pageOffset(args[7]))
            }

            "64" -> if (isExt) {
                params.add(if (BaseApplication.isReady()) "1" else "0")
            } else {
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(pageOffset(args[7]))
            }

            "65" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[10]))
                params.add(BillUtils.toStringOrEmpty(args[11]))
                params.add(BillUtils.toStringOrEmpty(args[12]))
                params.add(BillUtils.toStringOrEmpty(args[12]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[10]))
                params.add(BillUtils.toStringOrEmpty(args[11]))
                params.add(BillUtils.toStringOrEmpty(args[12]))
                params.add(BillUtils.toStringOrEmpty(args[12]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
            }

            "66" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
            }

            "71" -> params.add(BillUtils.toStringOrEmpty(args[1]).lowercase(Locale.getDefault()))
            "72" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[10]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[10]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[10]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[13]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[13]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[4]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                // Text passed through lowercase here and in codes 71, 83, 107 and 109 uses the
                // default locale.
                params.add(BillUtils.toStringOrEmpty(args[15]).lowercase(Locale.getDefault()))
                params.add(pageOffset(args[12]))
            }

            "94", "ztlist", "77", "76", "78", "88" -> {}
            "75" -> {
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
            }

            "80" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[10]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
            }

            "83" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[2]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[3]).lowercase(Locale.getDefault()))
            }

            "89" -> {
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[14]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[14]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[12]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[13]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[6]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[15]))
                params.add(BillUtils.toStringOrEmpty(args[16]).lowercase(Locale.getDefault()))
                params.add(pageOffset(args[2]))
            }

            "90" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(BillUtils.toStringOrEmpty(args[9]))
                params.add(pageOffset(args[6]))
            }

            "95" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
            }

            "96" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
            }

            "97" -> params.add(BillUtils.toStringOrEmpty(args[2]))
            "98" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(pageOffset(args[2]))
            }

            "99" -> {
                // Each of args[1] to args[8] contributes a group of eight values mixed with
                // args[9], so code 99 always yields 64 values and needs at least ten arguments.
                for (i in 1..8) {
                    params.add(BillUtils.toStringOrEmpty(args[i]))
                    params.add(BillUtils.toStringOrEmpty(args[9]))
                    params.add(BillUtils.toStringOrEmpty(args[9]))
                    params.add(BillUtils.toStringOrEmpty(args[i]))
                    params.add(BillUtils.toStringOrEmpty(args[i]))
                    params.add(BillUtils.toStringOrEmpty(args[9]))
                    params.add(BillUtils.toStringOrEmpty(args[9]))
                    params.add(BillUtils.toStringOrEmpty(args[i]))
                }
            }

            "104" -> params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[1]), '%'))
            "109" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[3]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[4]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[4]).lowercase(Locale.getDefault()))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[5]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[6]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[6]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[7]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[7]).lowercase(Locale.getDefault()))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[9]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[9]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[10]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[12]).lowercase(Locale.getDefault()))
                params.add(pageOffset(args[2]))
            }

            "107" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]).lowercase(Locale.getDefault()))
                params.add(BillUtils.toStringOrEmpty(args[4]).lowercase(Locale.getDefault()))
                params.add(pageOffset(args[2]))
            }

            "110" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
                params.add(BillUtils.toStringOrEmpty(args[8]))
                params.add(pageOffset(args[5]))
            }

            "113" -> {
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[5]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[5]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[6]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(pageOffset(args[2]))
            }

            "115" -> {
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[7]))
            }

            "126" -> {
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(BillUtils.toStringOrEmpty(args[4]))
                params.add(pageOffset(args[2]))
            }

            "129" -> {
                params.add(BillUtils.toStringOrEmpty(args[3]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
            }

            "137" -> params.add(BillUtils.toStringOrEmpty(args[1]))
            "300" -> {
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[5]))
                params.add(BillUtils.toStringOrEmpty(args[1]))
                params.add(BillUtils.toStringOrEmpty(args[2]))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[3]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[3]), '%'))
                params.add(BillUtils.concatSerializables('%', BillUtils.toStringOrEmpty(args[2]), '%'))
                params.add(BillUtils.toStringOrEmpty(args[1]))
            }

            "password" -> params.add(BillUtils.toStringOrEmpty(args[3]))
            else -> for (i in 1 until args.size) {
                // A code without its own branch passes every argument after the code in order; an
                // unlisted code with arguments a and b gives [a, b]. Codes 94, ztlist, 76, 77, 78
                // and 88 get an empty list.
                params.add(BillUtils.toStringOrEmpty(args[i]))
            }
        }
        return params
    }

    /**
     * Only code 71 is post-processed here; its rows are handed to handleLogin through an unchecked
     * cast of the DataResult to a list of string maps.
     */
    private fun updateResult(result: DataResult, objects: Array<out Any?>) {
        if ("71" == objects[0].toString()) {
            this.handleLogin(result as MutableList<MutableMap<String?, String?>?>?, objects)
        }
    }

    /**
     * Runs the offline query into result and then adjusts it by code. Code 94 ignores tb and
     * params and loads order details from the arguments; every other code runs tb with params
     * through queryRows.
     */
    private fun dispatch(tb: String, params: List<String?>, objects: Array<out Any?>, result: DataResult) {
        if ("94" == objects[0]) {
            helper.queryOrderDetail(objects, result)
        } else {
            helper.queryRows(tb, params, result)
        }
        // Debug builds log at most the first 200 rows.
        if (DEBUG) {
            for (row in result.take(200)) {
                Log.d(TAG, row.toString())
            }
        }
        // The password code succeeds only when the first row's Password equals the hash
        // checkPassword builds from objects[2]. Then the result gets the JSON {"success":1}, is
        // marked original, and the method returns early. An empty result or a mismatch keeps the
        // rows and sets the error message.
        if ("password" == objects[0]) {
            if (result.isNotEmpty()) {
                val pwd = result[0]["Password"]
                if (checkPassword(pwd.orEmpty(), objects[2].toString())) {
                    val res = JSONObject()
                    res.put("success", 1)
                    result.isOriginal = true
                    result.json = res
                    return
                }
            }
            result.message = "密码错误！"
        } else if ("129" == objects[0]) {
            // Code 129 appends a row with Result 1 after the query, whatever the query returned.
            result.add(mutableMapOf("Result" to "1"))
        } else {
            updateResult(result, objects)
        }
    }

    /**
     * Builds the reply for processBill. BillID and o_BillID carry the status, o_BillSN carries the
     * bill number, and Re is 0 only for status "-1" and 1 otherwise; the other numeric fields are
     * fixed at 0. For example, status "-57" from a delete gives Re 1.
     */
    private fun respondSaved(status: String, result: DataResult, billNo: String, guid: String) {
        val billId = status
        val res = JSONObject()
        res.put("BillID", billId)
        val o = JSONObject()
        o.put("Mess", "单据保存成功")
        o.put("审核完成", 0)
        o.put("o_BillSN", billNo)
        o.put("Re", if (billId == "-1") 0 else 1)
        o.put("isMutAudit", 0)
        o.put("GUID", guid)
        o.put("o_BillID", billId)
        res.put("Result", o)
        result.json = res
    }

    private fun handleLogin(result: MutableList<MutableMap<String?, String?>?>?, objects: Array<out Any?>) {
        // No rows means the user was not found, so a placeholder row is added with both ids -1, an
        // empty name and a not-found message.
        if (BillUtils.isEmptyValue(result)) {
            val map = hashMapOf<String?, String?>("职员ID" to "-1", "UserId" to "-1", "职员名称" to "", "登录信息" to "用户名不存在或被禁用")
            // The map is added before the product tag is put, and the tag still reaches the list
            // because the list holds the same map object.
            result!!.add(map)
            // The product tag depends only on BaseApplication.isReady() and is set on both the
            // placeholder row and a found row.
            map.put("产品标识", if (BaseApplication.isReady()) "U+FX" else "T1CM")
            return
        }
        val map = result!![0]!!
        // When rows exist, only the first row is checked against objects[2], and its login message
        // is set to success or to wrong password.
        if (checkPassword(map["Password"].orEmpty(), objects[2].toString())) {
            map.put("登录信息", "登录成功")
        } else {
            map.put("登录信息", "密码错误")
        }
        // Password is emptied on both outcomes, so the stored hash is never handed back in the
        // row.
        map.put("Password", "")
        map.put("产品标识", if (BaseApplication.isReady()) "U+FX" else "T1CM")
    }

    // Compares the stored hash with the hash of the password encrypted under the device id.
    private fun checkPassword(p: String, v: String): Boolean {
        // The AES key is the device's unique id as UTF-8 bytes, so the hash depends on the device
        // id as well as the password. Base64.DEFAULT inserts line breaks, including a trailing
        // newline, and md5 hashes those too, so stored values must be built with the same flags
        // and the same device id.
        val data = v.toByteArray(Charsets.UTF_8)
        val deviceId = CommonUtil.getDeviceUniqueId(weakContext!!.get())
        return p == CommonUtil.md5(Base64.encodeToString(CommonUtil.aesEncrypt(data, deviceId.toByteArray(Charsets.UTF_8)), Base64.DEFAULT))
    }

    /**
     * Same flow as sendRequest, with messages always shown and the default transformer. The
     * difference is that every server request is posted to PostData.api, including non-numeric
     * codes that sendRequest would fetch with GET.
     */
    override fun query(listener: DataCallback, vararg objects: Any): DataLoader<DataResult> {
        val requestUrl = BillUtils.getUrlString(*objects)

        if (DEBUG) println(requestUrl)

        synchronized(this) {
            var isExt = false
            val billId = resolveLabel(objects) { isExt = it }
            val task = createTask(listener, true, requestUrl, transformer)
            doDataAction(objects, transformer, task, {
                var rs = DataResult(requestUrl)
                if (billId == null) {
                    val url = BillUtils.buildCallUrl("PostData.api", objects[0])
                    val conn = url.buildPostRequest(BillUtils.quoteParams(*objects))
                    rs = conn.awaitResponse()
                } else {
                    if (BaseApplication.getFileDir() != null && BaseApplication.getFileDir()!!.exists()) {
                        // buildColumns normalizes this copy, and dispatch reads the normalized
                        // arguments, so an Int code 94 matches "94" as it does in sendRequest.
                        val args = arrayOf<Any?>(*objects)
                        val params = buildColumns(args, isExt)
                        dispatch(billId, params, args, rs)
                    } else {
                        throw SQLiteException("未发现离线数据，请重新下载!")
                    }
                }
                rs
            }, billId == null)
            // A later query with the same URL replaces the earlier task in requests.
            requests[requestUrl] = task
        }

        return this
    }

    /**
     * A Bundle is saved or deleted locally through processBill, with url serving as both action
     * name and task key and with no server call; any other payload goes to the parent's post.
     */
    override fun post(listener: DataCallback, url: String, postData: Any): DataLoader<DataResult> {
        if (postData is Bundle) {
            val task = createTask(listener, true, url, transformer)
            // The false flag matches sendRequest, which passes true only for server requests.
            doDataAction(url, transformer, task, { processBill(postData, url) }, false)
            requests[url] = task
        } else {
            super.post(listener, url, postData)
        }
        return this
    }

    /**
     * After the parent cancels, the database helper is closed only if its file exists; any
     * exception while closing is swallowed, so this step never makes cancel throw.
     */
    override fun cancel() {
        super.cancel()
        try {
            val f = helper.dbFile
            if (f != null && f.exists()) {
                helper.close()
            }
        } catch (ignored: Exception) {
        }
    }

    override fun load(
        listener: DataCallback,
        url: String,
        convert: Boolean
    ): DataLoader<DataResult> {
        // The URL form is not routed through resolveLabel; it goes straight to the parent.
        return super.load(listener, url, convert)
    }

    override fun load(
        listener: DataCallback,
        objects: List<Any>
    ): DataLoader<DataResult> {
        // List forms are copied into a new array, so the in-place changes made by buildColumns
        // never reach the caller's list; this form shows messages and uses the default
        // transformer.
        return sendRequest(listener, objects.toTypedArray<Any?>(), true, transformer)
    }

    override fun load(
        listener: DataCallback,
        objects: List<Any>,
        convert: Boolean
    ): DataLoader<DataResult> {
        // convert is passed on as sendRequest's show-messages flag.
        return sendRequest(listener, objects.toTypedArray<Any?>(), convert, transformer)
    }

    override fun load(listener: DataCallback, func: (DataResult) -> DataResult, objects: List<Any>): DataLoader<DataResult> {
        // func replaces the default transformer as the result callback, and messages are shown.
        return sendRequest(listener, objects.toTypedArray<Any?>(), true, func)
    }

    override fun load(
        listener: DataCallback,
        func: (DataResult) -> DataResult,
        vararg objects: Any
    ): DataLoader<DataResult> {
        // arrayOf(*objects) gives sendRequest its own array, as the list forms do.
        return sendRequest(listener, arrayOf<Any?>(*objects), true, func)
    }

    override fun load(
        listener: DataCallback,
        showErrors: Boolean,
        func: (DataResult) -> DataResult,
        vararg args: Any
    ): DataLoader<DataResult> {
        // showErrors becomes sendRequest's showMsg, and func is the result callback.
        return sendRequest(listener, arrayOf<Any?>(*args), showErrors, func)
    }

    override fun load(listener: DataCallback, vararg objects: Any): DataLoader<DataResult> {
        // The plain vararg form shows messages and uses the default transformer.
        return sendRequest(listener, arrayOf<Any?>(*objects), true, transformer)
    }
}
