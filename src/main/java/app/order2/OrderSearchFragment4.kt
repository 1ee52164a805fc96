package app.order2

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.util.toIntOrZero
import com.fensatra.t1fx.AppIds
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseFragmentActivity

/**
 * 分量盘点搜索
 */

class OrderSearchFragment4 : AuditFragment() {

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.search -> {
        // The fragment's own arguments Bundle is written in place, so it must have been set before
        // a search click. The same values stay in this fragment's arguments afterwards.
        arguments!!.run {
          putString("startdate", (findCachedView(AppIds.Ids.starttime) as TextView).text.toString())
          putString("enddate", (findCachedView(AppIds.Ids.endtime) as TextView).text.toString())
          putString("ordertypename", arguments!!.getString("name", ""))
          putInt("ordertypeid", getOrderTypeId())
          putString("orderno", (findCachedView(AppIds.Ids.orderno) as EditText).text.toString())
          putInt("billState", (findCachedView(AppIds.Ids.spinner) as Spinner).selectedItemPosition)
          putInt("staffid", getStaffId())
          putInt("opera_id", BaseApplication.getPlatformId())
          // The notes field is relabelled and limited to signed digits in onViewCreated, so this
          // reads it as the original document ID.
          putInt("org_doc_id", (findCachedView(AppIds.Ids.notes) as EditText).text.toString().toIntOrZero())
          putString("org_doc_no", (findCachedView(AppIds.Ids.additions) as EditText).text.toString())
          putString("title", "分量盘点单列表")
          putString("className", BulkInspectionFragment::class.java.simpleName)
        }
        val bulkInspectionFragment = BulkInspectionFragment()
        // The next fragment receives this same Bundle instance, not a copy.
        bulkInspectionFragment.arguments = arguments
        (activity as BaseFragmentActivity).showFragment(bulkInspectionFragment)
      } else -> {
      // Clicks other than search go to AuditFragment.
      super.onClick(v)
      }
    }

  }

  /**
   * Reuses the audit search layout by hiding the rows this search does not use and relabelling the
   * notes and additions fields.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    ((findCachedView(AppIds.Ids.unitname) as TextView).getParent() as ViewGroup).setVisibility(
      View.GONE
    );

    ((findCachedView(AppIds.Ids.stock_text) as TextView).getParent() as ViewGroup).setVisibility(
      View.GONE
    );

    (findCachedView(AppIds.Ids.audit_stat) as TextView).setText("合成状态")

    ((findCachedView(AppIds.Ids.spinner) as Spinner).getParent() as ViewGroup).setVisibility(
      View.GONE
    );
    ((findCachedView(AppIds.Ids.bill_status) as Spinner).getParent() as ViewGroup).setVisibility(
      View.GONE
    );
    (findCachedView(AppIds.Ids.textView43) as TextView).setText("原单编号")
    (findCachedView(AppIds.Ids.additions) as EditText).setHint("请输入原单编号")

    (findCachedView(AppIds.Ids.textView44) as TextView).setText("原单据ID")
    ((findCachedView(AppIds.Ids.notes) as EditText).getParent() as ViewGroup).setVisibility(
    View.VISIBLE
  );

    (findCachedView(AppIds.Ids.notes) as EditText).setHint("请输入原单据ID");
    (findCachedView(AppIds.Ids.notes) as EditText).setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED);
  }

}
