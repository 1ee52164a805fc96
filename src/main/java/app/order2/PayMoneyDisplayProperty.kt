/*
 * Any assignment, whatever the value, refills the pay_money field from the bundle's "paymoney"
 * string, or "" if it is absent.
 */
package app.order2

import android.widget.EditText
import com.fensatra.t1fx.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PayMoneyDisplayProperty(initialValue: Boolean, private val owner: OrderAddFragment) : ObservableProperty<Boolean>(
    initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        owner.requireView().findViewById<EditText>(R.id.pay_money).setText(owner.dataBundle.getString("paymoney", ""))
    }
}
