/*
 * Records each assigned order id under "orderid" and marks the bundle as editing when the id is
 * positive.
 */
package app.order2

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OrderIdProperty(initialValue: Int, val owner: OrderAddFragment) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        owner.dataBundle.putInt("orderid", newValue)
        // The "edit" flag is only ever set here, never cleared by a later zero or negative id.
        if (newValue > 0) {
            owner.dataBundle.putBoolean("edit", true)
        }
    }
}
