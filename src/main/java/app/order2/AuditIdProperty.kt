/*
 * Copies every assigned audit id into the owner's dataBundle under "auditid".
 */
package app.order2

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AuditIdProperty(initialValue: Int, private val owner: OrderAddFragment) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        owner.dataBundle.putInt("auditid", newValue)
    }
}
