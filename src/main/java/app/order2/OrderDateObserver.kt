/*
 * Copies each assigned order date, null included, into the owner's dataBundle as a Serializable
 * under "orderdatetime".
 */
package app.order2

import java.util.Date
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OrderDateObserver(initialValue: Date?, private val owner: OrderAddFragment) : ObservableProperty<Date?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Date?, newValue: Date?) {
        owner.dataBundle.putSerializable("orderdatetime", newValue)
    }
}
