/*
 * Checks an assigned arrival date against the document date on screen, then writes the accepted
 * date to the bundle's "arrivedate" key and the arrival label.
 */
package app.order2

import android.widget.TextView
import app.util.BillUtils
import app.util.DialogUtil
import com.fensatra.t1fx.R
import java.text.ParseException
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ArriveDateProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        var date = newValue
        try {
            // Both texts are parsed with BillUtils.dateFormat; an arrival earlier than docdate
            // raises a toast naming the instorename label's text.
            if (BillUtils.dateFormat.parse(date)
                    .before(BillUtils.dateFormat.parse(owner.requireView().findViewById<TextView>(R.id.docdate)!!.text.toString()))
            ) {
                DialogUtil.showToast(
                    owner.activity,
                    "${owner.requireView().findViewById<TextView>(R.id.instorename)!!.text}不能小于单据日期")
                // Clamps to the document date's text, so the bundle and label get docdate while
                // the delegated property itself still holds newValue.
                date = owner.requireView().findViewById<TextView>(R.id.docdate)!!.text.toString()
            }
        } catch (e: ParseException) {
            // an unparseable date is kept as entered
        }
        // Reached both after clamping and after a parse failure on either date.
        owner.dataBundle.putString("arrivedate", date)
        owner.requireView().findViewById<TextView>(R.id.arrival)!!.text = date
    }
}
