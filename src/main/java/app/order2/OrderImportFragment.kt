package app.order2

import android.content.Intent
import android.os.Bundle
import app.util.BillUtils
import app.util.CommonUtil
import app.util.ParcelableList
import com.fensatra.t1fx.activity.BaseApplication
import java.util.Calendar

/**
 * 调单: the open sales orders (id 6) or purchase orders (id 5) of the order being entered, listed
 * like SearchListFragment (request 72) for its partner, staff and warehouse, this month by
 * default (the title's date filter changes the range). Tapping an order loads its goods
 * (request 58) and hands them back to OrderAddFragment2 as resultCode 133 with the
 * ParcelableList "selected"; each line carries the order's Bill_ID and 往来单位ID, which
 * OrderAddFragment2 uses to copy the order header and to check the partner.
 */
class OrderImportFragment : SearchListFragment() {

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        title = bundle.getString("name", "") + "导入"
        orderTypeId = bundle.getInt("id", 6)
        partnerId = bundle.getInt("partnerid", 0)
        staffId = bundle.getInt("staffid", 0)
        stockId = bundle.getInt("storeid", 0)
        // the saved orders: an order is posted when it is saved (保存订单), a draft is not one yet
        billState = 1
        if (startDate.isEmpty()) {
            val calendar = Calendar.getInstance()
            calendar.time = BaseApplication.getCustomDate()
            endDate = BillUtils.dateFormat.format(calendar.time)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            startDate = BillUtils.dateFormat.format(calendar.time)
        }
    }

    override fun openBill(position: Int) {
        val order = adapter.getItem(position) ?: return
        val billId = CommonUtil.toIntOrZero(order["单据ID"])
        dataCapture.load(buildDataResponseListener({ rows, _ ->
            val lines = ArrayList<MutableMap<String, String>>()
            for (row in rows) {
                val line = HashMap(row)
                // the line list shows 单位名称; 58 names the unit 单位 (OrderGoodsFragment copies it the same way)
                line["单位名称"] = row["单位"] ?: ""
                line["Bill_ID"] = billId.toString()
                line["往来单位ID"] = order["往来单位ID"] ?: partnerId.toString()
                lines.add(line)
            }
            val result = Bundle()
            result.putParcelable("selected", ParcelableList(lines))
            // OrderAddFragment2 reads the selection from cachedBundle first, then from the extras.
            BillUtils.cachedBundle = result
            requireActivity().setResult(133, Intent().putExtras(result))
            requireActivity().finish()
        }), 58, orderTypeId, billState, billId, BaseApplication.getEffectiveUserId())
    }
}
