/*
 * Shows a paged list of weight-split inspection bills and lets the user open, delete or select
 * them. `loadData` pages rows in through `dataCapture` with query 123, and `requestDetail` fetches
 * one bill's lines with query 122, which `ItemKeyMapper` renames before `openVerification` or
 * `deleteBill` uses them. In select mode, tapping a row or its icon toggles `selectedIds` instead
 * of opening or deleting. `onActionClick` returns the selection to the calling activity.
 * `showTotal` must run before any load, because it installs the `dataCapture` that every request
 * dereferences with `!!`.
 */
package app.order2

import unnamed.optIntValue
import unnamed.optStringValue
import app.report.SortableListAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.billing.DataResult
import app.data.JsonCallback
import app.order.OrderData
import app.util.BillUtils
import app.util.CommonUtil
import app.util.ApiFactory
import app.util.DialogUtil
import app.util.ParcelableList
import app.util.PermissionLoader
import com.fensatra.t1fx.R.id as AppIds
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.Activity_Verification
import com.fensatra.t1fx.activity.BaseApplication
import org.json.JSONObject
import java.util.Date

/**
 * 分量验货单列表
 */
class BulkInspectionFragment : BillListFragment() {
    private var orgDocId = 0//订单id
    private var operaId = 0
    private var orgDocNo = ""//订单no
    private var selectedIds: MutableList<Int> = ArrayList()
    /**
     * Ids that have appeared in any loaded page; because an id is auto-selected only on its first
     * load, an id the user toggles off stays off after a refresh.
     */
    private val seenIds = HashSet<Int>()
    private var selectMode = false
    /**
     * Ids already imported elsewhere, read lazily from the "picked" argument and empty when that
     * argument is absent; these can never be toggled and always draw as checked in select mode.
     */
    private val picked by lazy {arguments.getIntegerArrayList("picked")?:ArrayList()}

    override fun showTotal() {
        super.showTotal()
        // Hides the search bar and total count and enables pull-to-refresh and pull-to-load, with
        // rows keyed by "AutoID".
        requireView().findViewById<LinearLayout>(AppIds.SearchLayout)!!.visibility = View.GONE
        requireView().findViewById<TextView>(AppIds.totalcount)!!.visibility = View.GONE
        pullRefresh = true
        pullLoad = true
        adapter.setIdKey("AutoID")

        // Replaces the data capture with the FORCE_NET strategy; all later load and post calls go
        // through this instance.
        val loader = ApiFactory.getStrategy(requireContext(), ApiFactory.FORCE_NET)
        setDataCapture(loader)
    }


    override  fun readArguments(bundle: Bundle) {

        super.readArguments(bundle)
            selectMode = bundle.getBoolean("select",false)
            orgDocNo = bundle.getString("org_doc_no","")
            orgDocId = bundle.getInt("org_doc_id",0)
            operaId = bundle.getInt("opera_id",0)
            // Fixed to 0 and sent as the billState query parameter; this method also resets it
            // when `onActivityResult` passes result extras back in.
            billState = 0
            actionResId = R.drawable.editok
            title = "分量验货单列表"

    }

    override fun loadData() {
        val dataResponseListener =  buildDataResponseListener({ resp, _ ->
                if(BillUtils.isEmptyValue(resp))
                    // An empty response leaves `page` unchanged, so the next load asks for the
                    // same page again.
                    return@buildDataResponseListener
                if(!adapter.isUniqueOnly) {
                    // In normal mode the page counter advances only after a non-empty page is
                    // appended; in unique-only mode rows are prepended and paging does not move.
                    page++
                    adapter.addItems(resp)
                }
                else{
                    adapter.prependItems(resp)
                }
        })
        // ids of the loaded rows that were not imported before are added to the selection the first time they load
        val map = {result: DataResult ->
            val datalist1 = result.map { it["AutoID"].toIntOrZero() }
            val unpicked =
                    datalist1.filter { !picked.contains(it) && seenIds.add(it) }
            selectedIds.addAll(unpicked.filter { !selectedIds.contains(it) })
            result
        }
        // The query parameters are positional, so their order must not change. The map step runs
        // on each result, and each load adds to selectedIds that result's ids that are not
        // in picked and were not loaded before.
        dataCapture!!.load(dataResponseListener,map,
            listOf(123,
                startDate,
                endDate,
                orderNo,
                orgDocId, //订单id
                orgDocNo, //订单no
                staffId,
                operaId,
                billState,
                "", "",
                page,
                pageSize, 1,
                BaseApplication.getEffectiveUserId()
            )
        )
    }


    private fun openVerification( item: Map<String, String>) {
        // Only rows with state 1 can be verified; any other value, including a missing one (read
        // as 0), shows the posted alert.
        if(item["MB_BillState"].toIntOrZero() == 1) {
            requestDetail(item) { resp ->
                val bundle = Bundle()
                for ((key, value) in item) {
                    bundle.putString(key, value)
                }
                bundle.putString("ordertypename", "分量销售单")
                bundle.putInt("ordertypeid", 1)
                bundle.putString("单据ID", item["Former_BID"])
                bundle.putParcelable("orders", ParcelableList(resp))
                // The bundle is both cached on `BillUtils` and sent as intent extras, so the
                // verification screen can read it either way.
                BillUtils.cachedBundle = bundle
                val intent = Intent(requireContext(), Activity_Verification::class.java)
                intent.putExtras(bundle)
                // Request code 0 is not checked in `onActivityResult`, which reacts to any
                // RESULT_OK with extras.
                startActivityForResult(intent, 0)
            }
        }
        else{//已过账
            DialogUtil.showAlert(requireContext(), "该原单单据已被过账!", null)
        }
    }
        private fun deleteBill(item: Map<String, String>) {
        requestDetail(item){ resp ->
            //删除事件响应
            val orderData: OrderData = OrderData.FACTORY.create(Bundle().also {
                for ((key, value) in item) {
                    it.putString(key, value)
                }
            }).also {
                // The order id comes from "Former_BID", and the detail lines mapped by
                // `ItemKeyMapper` become the order's list, marked for deletion and stamped with
                // the current time.
                it.setOrderid(item["Former_BID"].toIntOrZero())
                it.setList1(resp)
                it.setDelete(true)
                it.setOrderdatetime(Date())
            }
            // Builds the post URL as base URL + "/Bill2.api?UID=" + uid + "X" + pt code + "/" + zt
            // name.
            val url =
                String.format("%s/Bill2.api?UID=%sX%s/%s", BaseApplication.getBaseUrl(), BaseApplication.getUid(),
                    BaseApplication.getPtCode(), BaseApplication.getZtName()
                )
            val loader = dataCapture
            val jsonCallback: JsonCallback = object : JsonCallback {
                override fun handleError(msg: String, e: java.lang.Exception?) {
                    DialogUtil.showToast(requireContext(), msg)
                }

                override fun onJsonLoaded(jsonObject: JSONObject) {
                    val resultText = jsonObject.optStringValue("Result", "")
                    // A "Result" containing 成功 counts as success. Any other non-empty Result is
                    // shown as is. An empty one falls back to the 错误 field or a default message.
                    if (resultText.contains("成功")) {
                        DialogUtil.showToast(requireContext(), "删除成功")
                        // "BillID" is compared by absolute value against row "AutoID", so a
                        // negative id such as -42 still removes row 42; if no row matches, the
                        // list is left alone.
                        val id = Math.abs(jsonObject.optIntValue("BillID"))
                        val idx = adapter.items.indexOfFirst { it["AutoID"].toIntOrZero() == id }
                        if (idx >= 0)
                            adapter.removeAt(idx)
                    } else if (resultText.isNotEmpty()) DialogUtil.showToast(requireContext(), resultText) else {
                        DialogUtil.showToast(
                            requireContext(),
                            jsonObject.optStringValue("错误", "未知错误发生")
                        )
                    }
                }

                override fun onListLoaded(
                    list: List<Map<String, String>>,
                    popCols: Array<String>,
                    endOfList: Boolean
                ) {
                }
            }

            loader!!.post(
                jsonCallback,
                url,
                orderData.bundle.also {
                    // Adds the inspection-specific fields to the order bundle before posting: the
                    // two flags, the bill SN, remark, staff id and the row's AutoID.
                    it.putBoolean("yh", true)
                    it.putBoolean("component", true)
                    it.putString("fl_BillSn", item["BillSN"])
                    it.putString("fl_notes", item["Remark"])
                    it.putInt("fl_staffid", item["Emp_ID"].toIntOrZero())
                    it.putInt("AutoID", item["AutoID"].toIntOrZero())
                }
            )
        }

    }

    /**
     * Imported ids only produce a toast. Other ids flip in or out of `selectedIds`, followed by a
     * full adapter refresh so the check icons redraw.
     */
    private fun toggleSelection(id:Int){
        if(picked.contains(id))
            DialogUtil.showToast(requireContext(), "本单已被导入，请选择其它单据")
        else {
            if (!selectedIds.contains(id)) {
                selectedIds.add(id)
                adapter.notifyDataSetChanged()
            } else {
                selectedIds.remove(id)
                adapter.notifyDataSetChanged()
            }
        }
    }



    private fun requestDetail(item: Map<String, String>, onResult: (List<Map<String, String>>) -> Unit) {
        // Query 122 takes only the row's AutoID. Each result passes through
        // `ItemKeyMapper.transform` before `onResult`, so callers see the renamed keys.
        dataCapture!!.load(buildDataResponseListener({ resp, _ -> onResult(resp) }),
            ItemKeyMapper::transform,
            mutableListOf(
                122,
                item["AutoID"].toIntOrZero()
            )
        )
    }

    override fun openBill(position: Int) {
        adapter.getItem(position)?.let { item ->
            val billCode = BillUtils.getOrderTypeCodes()["分量验货单"].toIntOrZero()
            PermissionLoader(requireContext(), "order_type_conf").also {
                it.setLoader(dataCapture)
                it.setOrderType(billCode)
                it.setCallback( object :PermissionLoader.PermissionCallback {
                    override fun onLoaded(permMap: Map<String, Boolean>) {
                         // Three checks must all pass: the loaded 查看 permission, the user's
                         // permission for this order type's name, and the "dd" or "yw" permission
                         // depending on whether the code is an order code. A missing entry counts
                         // as false.
                         if (permMap["查看"] == true && permissions[BillUtils.getOrderTypeNames()["分量验货单"]]
                            .isTrue() && permissions[
                                if (BillUtils.isOrderCode(billCode)) "dd" else "yw"
                            ].isTrue()
                        ) {
                            if(!selectMode) {
                                openVerification(item)
                            }else{
                                val id = item["AutoID"].toIntOrZero()
                                toggleSelection(id)
                            }
                        } else {
                            DialogUtil.showToast(requireContext(), "你没有权限执行该行为")
                        }

                    }


                })
            }
        }
    }




    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
            // Re-reads the returned extras as arguments, which also resets billState and title,
            // then reloads the list.
            readArguments(data.extras!!)
            refresh()
        }
    }


    override fun checkboxView(holder: SortableListAdapter<Map<String, String>>.ViewHolder, position: Int) {
        adapter.getItem(position)?.let {item ->
            val id = item["AutoID"].toIntOrZero()
            holder.findView<ImageView>(R.id.imageView).apply {
                // Outside select mode the icon is a delete button, so tapping it opens a confirm
                // dialog that calls `deleteBill`.
                if(!selectMode) {
                    this.setImageDrawable(this@BulkInspectionFragment.resources.getDrawable(R.drawable.ic_goodsdel))
                }else{
                    // In select mode an id shows as checked when it is either imported or
                    // currently selected.
                    this.setImageDrawable(if(!picked.contains(id) && !selectedIds.contains(id)) this@BulkInspectionFragment.resources.getDrawable(R.drawable.noclk)
                                            else this@BulkInspectionFragment.resources.getDrawable(R.drawable.clked))
                }
                this.setOnClickListener { //删除分量验货单确认窗口
                    if (!selectMode)
                        DialogUtil.showConfirm(
                            requireContext(),
                            "确认删除该分量验货单?",
                            DialogInterface.OnClickListener listener@{ _, _ ->
                                deleteBill(item)
                            })
                    else {
                        toggleSelection(id)
                    }
                }
            }
        }
    }

    override fun <T : Any?>  fillOrderView(o: T, position: Int, requestLayout: Boolean) {
        adapter.getItem(position)?.let { item ->

            val holder = o as SortableListAdapter<Map<String,String>>.ViewHolder
            val customer = holder.findView<TextView>(R.id.cust_comp)
            val date = holder.findView<TextView>(R.id.date)
            val number = holder.findView<TextView>(R.id.no)
            val money = holder.findView<TextView>(R.id.money)
            val sellNo = holder.findView<TextView>(R.id.order_type)
            val auditStat = holder.findView<TextView>(R.id.audit_stat)
            val orderState = holder.findView<TextView>(R.id.orderstat)
            val custNo = holder.findView<TextView>(R.id.custNO)

            custNo.text = BillUtils.concatSerializables("制单人:", item["Oper_Name"]);
            sellNo.text = "分量验货单"
            date.text = item["BillDate"]
            customer.text = item["BillSN"]
            // The number field shows the source bill SN followed by its id in parentheses.
            number.text =BillUtils.concatSerializables(item["Former_BillSN"], '(', item["Former_BID"], ')')
            auditStat.text = ""
            money.text= BillUtils.concatSerializables("附加说明:",item["Remark"])
            orderState.text = ""
        }
    }
    private object ItemKeyMapper {
        @JvmStatic
        fun transform(result: DataResult): DataResult {
            // Each source key is copied, not moved, to the key the verification and delete code
            // reads; the original key stays on the row.
            val keyMapping = mapOf(
                "Former_List_ID" to "ListID",
                "Prod_Name" to "名称",
                "Prod_Code" to "商品编码",
                "Prod_ID" to "商品ID",
                "_Prod_ProdDw" to "单位",
                "Prod_ProdDw" to "单位ID",
                "ProdSpec" to "规格",
                "ProdType" to "型号",
                "BarCode" to "条码",
                "Prod_Number" to "数量",
                "CheckNumber" to "验货数量",
                "_Stor_ID" to "仓库名称",
                "Stor_ID" to "仓库ID",
                "_Ss_ID" to "货位名称",
                "Ss_ID" to "货位ID",
                "SerialNOList" to "序列号",
                "YHSerialNOList" to "已选序列号"
            )
            val REGEX_IDENTITY = "[\\w|-]+".toRegex()
            result.forEach { row ->
                for ((key, value) in keyMapping){
                    // A row missing any mapped key throws IllegalArgumentException, so the whole
                    // result fails instead of producing rows with partial keys.
                    require(row[key] != null) { "$key is null" }
                    row[value] = row[key]!!
                }
                // Takes the first run of word characters, '|' or '-' from "Former_GUIdentity". For
                // example "ab-12 x" gives "ab-12", and a missing value gives "".
                row["GUIdentity"] = REGEX_IDENTITY.find(row["Former_GUIdentity"]?:"")?.value?:""
            }
            return result
        }


    }

    override fun onActionClick() {
      val intent = Intent()
        // Returns the selected ids in the order they were added, under result code 123, and closes
        // the host activity.
        intent.putExtra("pick",selectedIds.toIntArray())
        requireActivity().setResult(123,intent)
        requireActivity().finish()
    }


}

/**
 * Any value, including null, is converted by `CommonUtil.toIntOrZero`; the callers above treat 0
 * as missing.
 */
private fun Any?.toIntOrZero(): Int = CommonUtil.toIntOrZero(this)

/**
 * Null counts as false, so a missing permission entry denies access.
 */
private fun Boolean?.isTrue(): Boolean = this == true
