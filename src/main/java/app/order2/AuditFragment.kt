/*
 * Drives an order search form. The user picks dates, a staff member, partner, stock, department
 * and goods through dialogs or started activities. The search button then checks a permission and
 * opens SearchListFragment with the form values in a bundle. Picker answers come back through
 * onActivityResult, which is keyed on the result code and stores both a display name in the
 * matching view and a numeric id in a field. Dates and the two spinner positions are saved to
 * per-user SharedPreferences in onDestroyView and read back by restoreSearchState at the end of
 * onViewCreated, so the form reopens where it was left.
 */
package app.order2

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseScanActivity as BaseActivity
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseFragmentActivity
import com.fensatra.t1fx.activity.Customer_Manage
import com.fensatra.t1fx.activity.EDchoiceActivility
import com.fensatra.t1fx.activity.GoodsManage
import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.PermissionLoader
import app.util.DateFilterPopup as PopWindowsHelper
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as click listener for every tappable field registered in onViewCreated, and all dispatch
 * goes through onClick by view id.
 */
open class AuditFragment : ToolbarFragment(), View.OnClickListener {
    /**
     * Ids chosen in pickers. 0 is the value reset restores and the value search sends when no
     * choice was made.
     */
    var staffId = 0
    var partnerId = 0
    var stockId = 0
    /**
     * departmentId, goodsId and orderTypeId can only be changed inside this class.
     */
    var departmentId = 0
        private set
    var goodsId = 0
        private set
    var orderTypeId: Int = 0
        private set

    /**
     * Built on first access, which happens in onSecActionClick, so context is attached by then.
     * The date callback writes the chosen range straight into the start and end fields and ignores
     * its third argument.
     */
    val windowsHelper: PopWindowsHelper by lazy {
        PopWindowsHelper.newInstance()!!.also { windowsHelper: PopWindowsHelper ->
            windowsHelper.setClickListener(windowsHelper.createDateClickListener { startDate: String, endDate: String, _: Int? ->
                (getView().findViewById<View>(R.id.starttime) as TextView).text = startDate
                (getView().findViewById<View>(R.id.endtime) as TextView).text = endDate
            })
            // The layout must be inflated before contentView is read on the next line, otherwise
            // there is no view to search.
            windowsHelper.inflateLayout(context, R.layout.popdate)
            // Shows the custom section of the date popup, and the double-bang assumes the popdate
            // layout contains it.
            windowsHelper.contentView.findViewById<View>(R.id.custom)!!.visibility = View.VISIBLE
        }
    }

    /**
     * Opens a date dialog preset to today and writes the picked day into the given field in
     * BillUtils.dateFormat. The same method serves both the start and end fields.
     */
    private fun showDatePicker(textView: TextView) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(
            context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    calendar[Calendar.YEAR] = year
                    calendar[Calendar.MONTH] = monthOfYear
                    calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                    // Only the date fields were set, so the time of day stays the current time
                    // until formatting drops it.
                    var date2 = calendar.getTime()
                    // The start date may not be later than the current end date
                    if (textView == getView().findViewById<View>(R.id.starttime)) {
                        try {
                            val date = BillUtils.dateFormat.parse((getView().findViewById<View>(R.id.endtime) as TextView).text.toString())
                            // If the picked start is on or after the end field's date, the end
                            // date is used instead, so start never passes end. End itself is not
                            // clamped against start. If the end text cannot be parsed, the picked
                            // date is kept.
                            if (!date2.before(date)) {
                                date2 = date
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                    // Formatting through the shared BillUtils.dateFormat keeps the text in the
                    // same pattern the clamp check parses.
                    textView.text = BillUtils.dateFormat.format(date2)
                }
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        ).show()
    }

    /**
     * Every picker is started with request code 0, so onActivityResult tells the answers apart
     * only by result code.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.handin -> {
                val intent = Intent(context, EDchoiceActivility::class.java)
                // The callno values 63, 62 and 64 match the result codes onActivityResult checks
                // for the staff, stock and department fields.
                intent.putExtra("callno", 63)
                intent.putExtra("title", "职员选择列表")
                intent.putExtra("haspermiss" , !BaseApplication.isReady())
                startActivityForResult(intent, 0)
            }
            R.id.unitname -> {
                val intentUnitname = Intent(context, Customer_Manage::class.java)
                intentUnitname.putExtra("Custchoice", true)
                intentUnitname.putExtra("title", "往来单位列表")
                intentUnitname.putExtra("custtype", 0)
                startActivityForResult(intentUnitname, 0)
            }
            R.id.stock_text -> {
                val intent2 = Intent(context, EDchoiceActivility::class.java)
                intent2.putExtra("callno", 62)
                intent2.putExtra("title", "仓库选择列表")
                startActivityForResult(intent2, 0)
            }
            R.id.starttime -> {
                val textView = getView().findViewById<View>(R.id.starttime) as TextView
                showDatePicker(textView)
            }
            R.id.endtime -> {
                val textView2 = getView().findViewById<View>(R.id.endtime) as TextView
                showDatePicker(textView2)
            }
            R.id.search -> {
                // The permission lookup reports through the callback, and nothing is searched
                // until onLoaded runs.
                val testWithPermission = PermissionLoader(context, "ordergoods")
                testWithPermission.setCallback(object : PermissionLoader.PermissionCallback {
                    override fun onLoaded(permissionMap: Map<String, Boolean>) {
                        // A missing entry counts the same as false, so the user only gets through
                        // when the map explicitly holds true.
                        if (permissionMap.get("订单查询") != true)
                        {
                            DialogUtil.showToast(context, "您尚未被授权执行该功能！")
                            return
                        }
                        // The form values are written into this fragment's own arguments bundle,
                        // which then becomes the arguments of the result list. Keys already there,
                        // such as name and id, travel along.
                        val bundle = arguments
                        bundle.putString("startdate", (getView().findViewById<View>(R.id.starttime) as TextView).text.toString())
                        bundle.putString("enddate", (getView().findViewById<View>(R.id.endtime) as TextView).text.toString())
                        bundle.putString("ordertypename", arguments.getString("name", ""))
                        bundle.putInt("ordertypeid", orderTypeId)
                        bundle.putString("orderno", (getView().findViewById<View>(R.id.orderno) as EditText).text.toString())
                        bundle.putInt("staffid", staffId)
                        bundle.putInt("partnerid", partnerId)
                        bundle.putInt("stockid", stockId)
                        bundle.putString("additional", (getView().findViewById<View>(R.id.additions) as EditText).text.toString())
                        bundle.putString("notes", (getView().findViewById<View>(R.id.notes) as EditText).text.toString())
                        bundle.putBoolean("isDD", true)
                        // Audit status is sent as the raw spinner position.
                        bundle.putInt("auditStatus", (getView().findViewById<View>(R.id.spinner) as Spinner).selectedItemPosition)
                        // Bill state is shifted down by one, so position 0 is sent as -1 and
                        // position 2 as 1.
                        bundle.putInt("billState", (getView().findViewById<View>(R.id.bill_status) as Spinner).selectedItemPosition - 1)
                        bundle.putString("title", "订单查询")
                        val searchListFragment = SearchListFragment()
                        searchListFragment.setArguments(bundle)
                        (activity as BaseFragmentActivity).showFragment(searchListFragment)
                    }
                })
            }
            R.id.goodname -> {
                val intentGoods = Intent(context, GoodsManage::class.java)
                intentGoods.putExtra("isgoodselect", true)
                startActivityForResult(intentGoods, 0)
            }
            // Reset sets both dates to the current day, whereas restoreSearchState falls back to
            // BaseApplication.getCustomDate(). The name fields get their placeholder text again.
            R.id.reset -> {
                val sdf = BillUtils.dateFormat
                val date = Date()
                (getView().findViewById<View>(R.id.starttime) as TextView).text = sdf.format(date)
                (getView().findViewById<View>(R.id.endtime) as TextView).text = sdf.format(date)
                (getView().findViewById<View>(R.id.orderno) as EditText).setText("")
                (getView().findViewById<View>(R.id.handin) as TextView).setText("请选择")
                (getView().findViewById<View>(R.id.unitname) as TextView).setText("请选择")
                (getView().findViewById<View>(R.id.stock_text) as TextView).setText("请选择")
                (getView().findViewById<View>(R.id.goodname) as TextView).setText("请选择")
                (getView().findViewById<View>(R.id.department) as TextView).setText("请选择")
                (getView().findViewById<View>(R.id.additions) as EditText).setText("")
                (getView().findViewById<View>(R.id.notes) as EditText).setText("")

                // Clearing the ids matters as much as clearing the labels, because search reads
                // these fields, not the text.
                staffId = 0
                partnerId = 0
                stockId = 0
                goodsId = 0
                departmentId = 0

                (getView().findViewById<View>(R.id.spinner) as Spinner).setSelection(0, true)
                (getView().findViewById<View>(R.id.bill_status) as Spinner).setSelection(0, true)
            }
            R.id.department -> {
                val intent3 = Intent(context, EDchoiceActivility::class.java)
                intent3.putExtra("callno", 64)
                intent3.putExtra("title", "部门选择列表")
                startActivityForResult(intent3, 0)
            }
        }
    }

    /**
     * Only inflates the layout. All wiring happens in onViewCreated, once getView() is available.
     */
    public override fun onCreateView(layoutInflater: LayoutInflater?, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return layoutInflater?.inflate(R.layout.base_bill_search, viewGroup, false)
    }

    public override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        title = arguments.getString("name") + "查询"
        // Without an id argument, the order type defaults to 6.
        orderTypeId = arguments.getInt("id", 6)
        showVane = true
        (getView().findViewById<View>(R.id.handin) as TextView).setOnClickListener(this)
        (getView().findViewById<View>(R.id.unitname) as TextView).setOnClickListener(this)
        (getView().findViewById<View>(R.id.stock_text) as TextView).setOnClickListener(this)
        (getView().findViewById<View>(R.id.starttime) as TextView).setOnClickListener(this)
        (getView().findViewById<View>(R.id.endtime) as TextView).setOnClickListener(this)
        (getView().findViewById<View>(R.id.department) as TextView).setOnClickListener(this)
        (getView().findViewById<View>(R.id.search) as Button).setOnClickListener(this)
        (getView().findViewById<View>(R.id.goodname) as TextView).setOnClickListener(this)
        (getView().findViewById<View>(R.id.reset) as Button).setOnClickListener(this)

        // The bill status row is made visible through the spinner's parent before its adapter is
        // set.
        val billStatus = getView().findViewById<Spinner>(R.id.bill_status)
        val billStatusParent = billStatus.parent as View
        billStatusParent.visibility = View.VISIBLE
        billStatus.setAdapter(ArrayAdapter(context, R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.order_status)))

        // The audit adapter is set before the bill status listener is attached, so setSelection(0)
        // inside the listener has items to choose from.
        val adapter = ArrayAdapter(context, R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.bs_order_audit_staus))
        (getView().findViewById<View>(R.id.spinner) as Spinner).setAdapter(adapter)
        // Selecting the second bill state resets and locks the audit status spinner
        billStatus.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, j: Long) {
                // Position 1 also arrives when restoreSearchState restores a saved bill state. A
                // restored value of 1 therefore overrides the restored audit status with 0 and
                // disables that spinner, while any other position re-enables it.
                if (i == 1) (getView().findViewById<View>(R.id.spinner) as Spinner).setSelection(0)
                (getView().findViewById<View>(R.id.spinner) as Spinner).setEnabled(i != 1)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })
        // Runs last so that both spinners already have adapters and the date fields exist when
        // saved values are applied.
        restoreSearchState()
    }

    /**
     * Opens the date range popup below the host activity's title view. The host must be a
     * BaseScanActivity for the cast to succeed.
     */
    override fun onSecActionClick() {
        super.onSecActionClick()
        windowsHelper.showAsDropdown((activity as BaseActivity).findViewById(R.id.title))
    }

    /**
     * Branches on the result code i2 and ignores the request code i, since every request used 0.
     * Results without extras change nothing.
     */
    override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        super.onActivityResult(i, i2, intent)
        if (intent?.extras != null) {
            val extras = intent.extras
            // Result code 1 comes from the partner list. Its name is shown and its id string is
            // turned into partnerId via CommonUtil.toIntOrZero, as in the branches below.
            if (i2 == 1) {
                (getView().findViewById<View>(R.id.unitname) as TextView).setText(extras.getString("名称", ""))
                partnerId = CommonUtil.toIntOrZero(extras.getString("往来单位ID"))
            }
            else if (i2 == 12) {
                (getView().findViewById<View>(R.id.goodname) as TextView).setText(extras.getString("goodsname", ""))
                goodsId = CommonUtil.toIntOrZero(extras.getString("goodsno"))
            }
            else if (i2 == 62) {
                (getView().findViewById<View>(R.id.stock_text) as TextView).setText(extras.getString("名称", ""))
                stockId = CommonUtil.toIntOrZero(extras.getString("仓库ID"))
            }
            else if (i2 == 64) {
                (getView().findViewById<View>(R.id.department) as TextView).setText(extras.getString("部门名称", ""))
                departmentId = CommonUtil.toIntOrZero(extras.getString("s_ID"))
            }
            else if (i2 == 63) {
                (getView().findViewById<View>(R.id.handin) as TextView).setText(extras.getString("职员信息", ""))
                staffId = CommonUtil.toIntOrZero(extras.getString("职员ID"))
            }
            else if (i2 == 113) {
                // Result 113 is passed on unchanged to the host activity, which then closes and
                // takes this fragment with it.
                activity.setResult(113, intent)
                activity.finish()
            }
        }
    }

    /**
     * Saves the dates and both spinner positions before the view is torn down, while getView()
     * still returns the form.
     */
    override fun onDestroyView() {
        // The preferences file name combines BaseApplication.getZtName() and getUserName(), so
        // each such pair keeps its own saved searches.
        val sharedPref = context.getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE)
        val edit = sharedPref.edit()
        try {
            val jSONObject = JSONObject()
            jSONObject.put("startdate", (getView().findViewById<View>(R.id.starttime) as TextView).text.toString())
            jSONObject.put("enddate", (getView().findViewById<View>(R.id.endtime) as TextView).text.toString())
            jSONObject.put("billState", (getView().findViewById<View>(R.id.bill_status) as Spinner).selectedItemPosition)
            jSONObject.put("auditstat", (getView().findViewById<View>(R.id.spinner) as Spinner).selectedItemPosition)
            // The entry key is the runtime class name, so a subclass saves under its own key
            // rather than sharing this class's. A JSONException from put skips apply and leaves
            // the earlier entry unchanged.
            edit.putString(javaClass.getName(), jSONObject.toString())
            edit.apply()
        } catch (e: JSONException) {
        }
        super.onDestroyView()
    }

    /**
     * Overridable so subclasses can restore other fields. The base version reads the JSON saved by
     * onDestroyView.
     */
    open fun restoreSearchState() {
        val sharedPref = context.getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE)
        try {
            // When no valid JSON is stored under this class's key, or a field is absent, the catch
            // sets both dates to BaseApplication.getCustomDate(). The spinners keep their current
            // positions, and fields restored before the failing one stay restored.
            val jSONObject = JSONObject(sharedPref.getString(javaClass.getName(), ""))
            (getView().findViewById<View>(R.id.starttime) as TextView).text = jSONObject.getString("startdate")
            (getView().findViewById<View>(R.id.endtime) as TextView).text = jSONObject.getString("enddate")
            (getView().findViewById<View>(R.id.spinner) as Spinner).setSelection(jSONObject.getInt("auditstat"))
            (getView().findViewById<View>(R.id.bill_status) as Spinner).setSelection(jSONObject.getInt("billState"))
        } catch (e: JSONException) {
            (getView().findViewById<View>(R.id.starttime) as TextView).text = BillUtils.dateFormat.format(BaseApplication.getCustomDate())
            (getView().findViewById<View>(R.id.endtime) as TextView).text = BillUtils.dateFormat.format(BaseApplication.getCustomDate())
        }
    }
}
