/*
 * Copies every assigned phone value into the owner's dataBundle under "电话", with no view update.
 */
package app.order2

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PhoneProperty(initialValue: String, val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        owner.dataBundle.putString("电话", newValue)
    }
}
