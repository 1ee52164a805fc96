/*
 * Copies every assigned value into the owner's dataBundle under "往来单位手机", with no view update.
 */
package app.order2

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OutboundUnitMobileProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(
    initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        owner.dataBundle.putString("往来单位手机", newValue)
    }
}
