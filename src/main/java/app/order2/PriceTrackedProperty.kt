/*
 * Stores the price-tracking flag under "pricetracked" in the owner's dataBundle and reflects it on
 * the pricetricking checkbox.
 */
package app.order2

import android.widget.CheckBox
import com.fensatra.t1fx.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PriceTrackedProperty(initialValue: Int, private val owner: OrderAddFragment) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        owner.dataBundle.putInt("pricetracked", newValue)
        // Only the value 1 checks the box; 0 or any other integer unchecks it.
        owner.requireView().findViewById<CheckBox>(R.id.pricetricking).isChecked = newValue == 1
    }
}
