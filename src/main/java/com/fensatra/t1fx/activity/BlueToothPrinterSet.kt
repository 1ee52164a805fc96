/*
 * Lets the user pick and order which fields a Bluetooth receipt prints for each order type, along
 * with copy count, blank lines, paper width, erasure and charset, and stores them as JSON in app
 * preferences. onCreate reads the order type and flags from the intent, sets up the column grid
 * and the drag callback, then calls loadSettings. loadSettings fills the adapter with section
 * headers and saved rows, or falls back to loadDefaultTemplate. validateAndSave turns the
 * adapter's selected rows back into per-section arrays and writes them under the key loadSettings
 * reads. The title popup switches order type and offers to save first when the adapter reports
 * unsaved changes.
 */
package com.fensatra.t1fx.activity

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.fensatra.t1fx.R
import kotlinx.android.synthetic.main.fragment_printset.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.report.ColumnSelectAdapter
import unnamed.optIntValue
import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.DateFilterPopup
import app.util.PrefUtils
import app.util.SwipeTouchCallback

class BlueToothPrinterSet : BaseScanActivity() {

    private var orderTypeId: Int = 1
    /**
     * Prefix used to look up default-template array resources and passed to the adapter as its
     * resource prefix; readable from outside but only set here.
     */
    var printKey: String = ""
        private set
    private var isInspection: Boolean = false
    private var isCompose: Boolean = false
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: ColumnSelectAdapter
    /**
     * Five section header rows, one per section index 0 to 4, all tagged with type "5" so
     * validateAndSave can tell headers apart from field rows.
     */
    private val sections: List<Map<String, String>> = listOf(
            "表头" to "5",
            "表体" to "5",
            "表尾" to "5",
            "企业信息" to "5",
            "自定义" to "5"
    ).map { mapOf("title" to it.first, "type" to it.second) }
    private val popWindowsHelper: DateFilterPopup = DateFilterPopup.newInstance()
    /**
     * Cleared by every loadSettings and set only after a successful save; the order switcher
     * checks it to decide whether to ask before discarding edits.
     */
    private var isSaved: Boolean = false


    /**
     * Returns true only when every check passes and the JSON was written; each failed check shows
     * a toast and returns false without saving.
     */
    private fun validateAndSave(): Boolean {
        val valueList: List<Map<String, String?>> = adapter.getSelectedItems();
        if (valueList.isEmpty()) {
            return false;
        }
        try {
            // One JSONArray per section, indexed by the row's type, so a row of type 2 lands in
            // array[2].
            val array = Array<JSONArray>(sections.size) { JSONArray() };
            valueList.forEach {
                val t = it["type"]?.toInt() ?: 0;
                // Type 5 marks a section header, so headers are skipped and only field rows are
                // stored.
                if (t != 5) {
                    array[t].put(it["title"]!!);
                }
            };

            val printNum = CommonUtil.toIntOrZero(this.printNum.text.toString());
            val blankNum = CommonUtil.toIntOrZero(this.blankNum.text.toString());
            // Maps the checked radio button to the stored paper code: 58mm gives 0, 80mm gives 1,
            // and any other choice gives 2.
            val printType = when (radios.checkedRadioButtonId) {
                R.id.type58 -> 0
                R.id.type80 -> 1
                else -> 2
            }

            val body = array[1];
            if (array[0].length() == 0 || body.length() == 0 || array[2].length() == 0) {
                DialogUtil.showToast(this, "表头,表体,表尾并不能为空");
                return false;
            } else {
                // Body column limits grow with paper width: at most 5 for code 0, 8 for code 1 and
                // 10 for code 2, so 6 body columns pass only on codes 1 and 2.
                if (printType == 0) {
                    if (body.length() > 5) {
                        DialogUtil.showToast(this, "58打印机表体列数量不得超过5");
                        return false;
                    }
                } else if (printType == 1) {
                    if (body.length() > 8) {
                        DialogUtil.showToast(this, "80打印机表体列数量不得超过8");
                        return false;
                    }
                } else if (printType == 2) {
                    if (body.length() > 10) {
                        DialogUtil.showToast(this, "120打印机表体列数量不得超过10");
                        return false;
                    }
                }
            }

            // Copies must fall within 1 to 50, while blank lines are checked only against an upper
            // bound.
            if (printNum <= 0) {
                DialogUtil.showToast(this, "打印数量不能为0或空");
                return false;
            } else if (printNum > 50) {
                DialogUtil.showToast(this, "打印数量不能大于50");
                return false;
            }
            if (blankNum > 50) {
                DialogUtil.showToast(this, "空行数量不能大于60");
                return false;
            }

            val jsonObj = JSONObject();

            // Stores each section under jsonArray0 to jsonArray4; loadSettings reads back these
            // same keys by index.
            array.forEachIndexed { index, _ ->
                jsonObj.put("jsonArray$index", array[index]);
            }
            jsonObj.put("printNum", printNum);
            jsonObj.put("printType", printType);
            jsonObj.put("blankNum", blankNum);
            jsonObj.put("erasure", erasure.isChecked);
            jsonObj.put("charset", charset.selectedItemPosition);

            // Must build the same key string as the read in loadSettings, or saved settings will
            // not be found on reload.
            PrefUtils.putAppValue(this, "printJson" + orderTypeId + if (isCompose) "fl" else "" + isInspection, jsonObj.toString());
            isSaved = true;
            DialogUtil.showToast(this, "保存单据打印设置成功")
            return true;

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false;
    }

    // flags: bit 0 = inspection, bit 1 = compose
    private fun loadSettings(orderType: Int, flags: Int) {
        isSaved = false;
        orderTypeId = orderType;
        // Infix calls run left to right, so this is (flags and 2) ushr 1; for flags 3, 3 and 2 is
        // 2, and 2 ushr 1 is 1, so compose is set.
        val compose = (flags and 2 ushr 1) == 1;
        val inspection = (flags and 1) == 1;
        isCompose = compose;
        isInspection = inspection;
        // Compose takes priority over inspection when choosing the suffix, so flags 3 gives the
        // "fl" suffix.
        printKey = (printTypeNames[orderTypeId]) + if (compose) "fl" else if (inspection) "yh" else "";
        adapter.setResourcePrefix(printKey);
        adapter.clearItems();

        try {
            // With no saved value the stored string is empty, JSONObject throws JSONException, and
            // control drops into the defaults branch below.
            val jsonObj = JSONObject(PrefUtils.getString(PrefUtils.getAppPreferences(this), "printJson" + orderTypeId + if (compose) "fl" else "" + inspection, ""))

            for (i in 0 until sections.size) {
                val jsonArray = jsonObj.getJSONArray("jsonArray$i");
                // Adds each section's header before its rows, keeping the header-then-fields order
                // that loadDefaultTemplate also builds.
                adapter.addItem(sections[i]);
                addRowsFromJson(jsonArray, i);
            }
            printNum.setText("" + jsonObj.optIntValue("printNum"))
            blankNum.setText("" + jsonObj.optIntValue("blankNum"))
            when (jsonObj.optIntValue("printType")) {
                0 -> type58.isChecked = true
                1 -> type80.isChecked = true
                2 -> type120.isChecked = true
            }
            erasure.isChecked = jsonObj.optBoolean("erasure", false);
            charset.setSelection(jsonObj.optIntValue("charset"));
        } catch (e: JSONException) {
            // loadDefaultTemplate clears any rows added before the exception, then the controls
            // are reset to 1 copy, 3 blank lines, 58mm, no erasure and the first charset.
            loadDefaultTemplate(printKey);
            printNum.setText("1")
            blankNum.setText("3")
            type58.isChecked = true;
            erasure.isChecked = false;
            charset.setSelection(0);
        }

    }

    /**
     * Turns one stored section array into adapter rows, tagging each title with the section index
     * as its type.
     */
    private fun addRowsFromJson(array: JSONArray, type: Int) {
        for (j in 0 until array.length()) {
            val items = mutableMapOf<String, String?>();
            items["title"] = array.getString(j);
            items["type"] = type.toString();
            adapter.addItem(items);
        }
        if (type == 1) {
            adapter.notifyDataSetChanged();
        }
    }

    private fun addDefaultRows(strArray: Array<String>, type: Int) {
        // In production builds, titles containing any of the listed substrings are dropped before
        // rows are added; other builds keep the full array.
        val list = if (BaseApplication.isProduction()) strArray.filter { !it.contains("序列号") && !it.contains("货位") && !it.contains("储值支付") && !it.contains("会员卡余额") } else strArray.asList();
        for (j in list) {
            val items = mutableMapOf<String, String?>();
            items["type"] = type.toString();
            items["title"] = j;
            adapter.addItem(items);
        }
    }


    override fun onCreate(bd: Bundle?) {
        super.onCreate(bd);

        val extras = intent.extras;
        // Missing extras fall back to order type 1 and the title default; inspection mode is
        // inferred from the title text, not from an extra.
        orderTypeId = extras.getInt("ordertypeid", 1);
        title = extras.getString("ordertypename", "销售单") + "打印设置";
        titleClickable = true;
        actionVisible = false;
        isInspection = title.contains("验货");
        isCompose = extras.getBoolean("compose", false);
        printKey = (printTypeNames[orderTypeId]) + if (isCompose) "fl" else if (isInspection) "yh" else "";

        // Four columns per grid row; the span lookup below decides which positions use the full
        // width.
        layoutManager = GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.layoutManager = layoutManager;

        adapter = ColumnSelectAdapter(this);
        adapter.setSourceItems(sections);
        val touchCallback = object : SwipeTouchCallback(true, false, ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {

            override fun canMoveBetween(fromPosition: Int, toPosition: Int): Boolean {
                // Drag moves are allowed only when the adapter accepts the move; swipe handlers
                // are left empty, and the swipe direction argument passed above is 0.
                return adapter.moveItem(fromPosition, toPosition);
            }

            override fun onSwipeStart() {

            }

            override fun onItemSwiped(position: Int) {

            }
        }

        ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);

        // Packs the mode flags in the bit layout loadSettings expects: bit 0 for inspection and
        // bit 1 for compose.
        val flags = (if (isInspection) 1 else 0) or if (isCompose) 2 else 0
        // The charset spinner needs its adapter before loadSettings, because loadSettings calls
        // setSelection on it.
        charset.adapter = ArrayAdapter(this, R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.charset_codes));
        loadSettings(orderTypeId, flags);
        recyclerView.adapter = adapter;
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions for which the adapter's isRemovable returns true take all four spans;
                // every other position takes one cell.
                return if (adapter.isRemovable(position)) layoutManager.spanCount else 1;
            }
        }

        confirm.setOnClickListener { validateAndSave(); }

        val listView = View.inflate(this, R.layout.pop_print_order_set, null) as ListView;
        val arrayAdapter = ArrayAdapter<String>(this, R.layout.adapter_textitem_wrap, R.id.text1, resources.getStringArray(if (BaseApplication.isProduction()) R.array.saas_bluetooth_print_order else R.array.bluetooth_print_order));
        listView.adapter = arrayAdapter;
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = arrayAdapter.getItem(position)
            // Order type comes from BillUtils' name-to-code map and falls back to 1 for an unknown
            // name.
            var orderType: Int = BillUtils.getOrderTypeCodes()[item] ?: 1;
            val onClickClosure = {
                updateTitle(item + "打印设置");
                val compose = item.contains("分量");
                var flags: Int = 0;
                if (title.contains("验货")) {
                    flags = flags or 1;
                }
                if (compose) {
                    flags = flags or 2;
                    // A compose item always uses order type 1 no matter what the lookup returned.
                    orderType = 1;
                }
                loadSettings(orderType, flags);
            }
            // Does nothing when the chosen item is already the current type and title, but the
            // popup is still dismissed.
            if (orderType != orderTypeId || title.toString() != item + "打印设置") {
                if (adapter.isChanged() && !isSaved) {
                    // Confirm saves and then switches only if validation passes, so a rejected
                    // save keeps the current screen; the other button switches and drops the
                    // edits.
                    DialogUtil.showConfirmDialog(this, "当前设置尚未保存,是否保存设置", DialogInterface.OnClickListener { _, _ ->
                        if (validateAndSave()) {
                            onClickClosure();
                        }
                    }, DialogInterface.OnClickListener { _, _ -> onClickClosure() });
                } else {
                    onClickClosure();
                }
            }
            popWindowsHelper.dismiss();
        }
        popWindowsHelper.setContent(listView);
        adapter.setResourcePrefix(printKey);
        // Reset reloads the default rows and sets copies to 1; blank lines, paper width, erasure
        // and charset keep their current values.
        reset.setOnClickListener {
            loadDefaultTemplate(printKey);
            printNum.setText("1");
        }
    }

    override fun onTitleClick() {
       super.onTitleClick();
        popWindowsHelper.showAsDropdown(titleView)
    }

    /**
     * Rebuilds all five sections in order from array resources named after the key; an empty key
     * leaves the adapter untouched.
     */
    fun loadDefaultTemplate(key: String) {
        if (BillUtils.isEmptyValue(key))
            return;
        adapter.clearItems();
        adapter.addItem(sections[0]);
        // getIdentifier returns 0 when no such resource exists, so a missing head or tail array
        // leaves that section with just its header.
        var arrayId = resources.getIdentifier("${key}_head_default", "array", packageName);
        if (arrayId > 0) {
            addDefaultRows(resources.getStringArray(arrayId), 0);
        }
        adapter.addItem(sections[1]);
        arrayId = resources.getIdentifier("${key}_body_default", "array", packageName);
        if (arrayId > 0) {
            addDefaultRows(resources.getStringArray(arrayId), 1);
        } else {
            // The body section falls back to the shared body_default array when no key-specific
            // one exists.
            addDefaultRows(resources.getStringArray(R.array.body_default), 1);
        }
        adapter.addItem(sections[2]);
        arrayId = resources.getIdentifier("${key}_tail_default", "array", packageName);
        if (arrayId > 0) {
            addDefaultRows(resources.getStringArray(arrayId), 2);
        }
        adapter.addItem(sections[3]);
        addDefaultRows(resources.getStringArray(R.array.company_default), 3);
        // The last section gets only its header, with no default rows.
        adapter.addItem(sections[4]);
    }

    override fun setLayout() {
        setContentView(R.layout.fragment_printset);
    }

    override fun initToolbar() {
       toolbar=findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }


    companion object {
        /**
         * Maps order type ids to the key prefixes used to form printKey and the default-template
         * resource names.
         */
        val printTypeNames: Map<Int, String> = mapOf(
                5 to "jhdd",
                6 to "xsdd",
                1 to "xsd",
                4 to "xsthd",
                14 to "xshhd",
                7 to "tjddd",
                1002 to "pddcj",
                0 to "jhd",
                3 to "jhthd",
                101 to "skd",
                100 to "fkd",
                102 to "xjfyd",
                103 to "ybfyd"
        );
    }
}
