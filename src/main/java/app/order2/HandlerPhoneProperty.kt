/*
 * Copies every assigned value into the owner's dataBundle under "经手人电话", with no view update.
 */
package app.order2

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class HandlerPhoneProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        owner.dataBundle.putString("经手人电话", newValue)
    }
}
