/*
 * Turns the inherited audit search form into a bulk-inventory search and opens the matching list.
 * onViewCreated runs the parent's setup, then hides the unit, stock, status and bill-status rows
 * and relabels the additions and notes fields to take the original document number and numeric ID.
 * When the search button is pressed, onClick writes the form values into this fragment's arguments
 * Bundle and hands that Bundle to a new BulkInspectionFragment, which the host activity shows. Any
 * other click is passed to the parent.
 */
package app.order2

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.util.CommonUtil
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
        // Arguments must already be set before the click, because !! throws when they are null;
        // keys already in the Bundle are overwritten.
        arguments!!.run {
          putString("startdate", (findCachedView(R.id.starttime) as TextView).text.toString())
          putString("enddate", (findCachedView(R.id.endtime) as TextView).text.toString())
          // The type name is read back from the "name" key of the same Bundle, with an empty
          // string as the default.
          putString("ordertypename", arguments!!.getString("name", ""))
          putInt("ordertypeid", orderTypeId)
          putString("orderno", (findCachedView(R.id.orderno) as EditText).text.toString())
          // The spinner row is hidden in onViewCreated, but its current selected position is still
          // sent as billState.
          putInt("billState", (findCachedView(R.id.spinner) as Spinner).selectedItemPosition)
          putInt("staffid", staffId)
          putInt("opera_id", BaseApplication.getPlatformId())
          // The notes field holds the original document ID, and its text is turned into an Int by
          // CommonUtil.toIntOrZero.
          putInt("org_doc_id", CommonUtil.toIntOrZero((findCachedView(R.id.notes) as EditText).text.toString()))
          putString("org_doc_no", (findCachedView(R.id.additions) as EditText).text.toString())
          putString("title", "分量盘点单列表")
          putString("className", BulkInspectionFragment::class.java.simpleName)
        }
        val bulkInspectionFragment = BulkInspectionFragment()
        // The filled Bundle becomes the list fragment's arguments, so every search value above
        // goes with it.
        bulkInspectionFragment.arguments = arguments
        (activity as BaseFragmentActivity).showFragment(bulkInspectionFragment)
      } else -> {
      super.onClick(v)
      }
    }

  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // The parent's view setup runs first, and the lines below then change the form it built.
    super.onViewCreated(view, savedInstanceState)
    ((findCachedView(R.id.unitname) as TextView).getParent() as ViewGroup).setVisibility(
      View.GONE
    );

    ((findCachedView(R.id.stock_text) as TextView).getParent() as ViewGroup).setVisibility(
      View.GONE
    );

    (findCachedView(R.id.audit_stat) as TextView).setText("合成状态")

    ((findCachedView(R.id.spinner) as Spinner).getParent() as ViewGroup).setVisibility(
      View.GONE
    );
    ((findCachedView(R.id.bill_status) as Spinner).getParent() as ViewGroup).setVisibility(
      View.GONE
    );
    (findCachedView(R.id.textView43) as TextView).setText("原单编号")
    (findCachedView(R.id.additions) as EditText).setHint("请输入原单编号")

    (findCachedView(R.id.textView44) as TextView).setText("原单据ID")
    ((findCachedView(R.id.notes) as EditText).getParent() as ViewGroup).setVisibility(
    View.VISIBLE
  );

    (findCachedView(R.id.notes) as EditText).setHint("请输入原单据ID");
    (findCachedView(R.id.notes) as EditText).setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED);
  }

}
