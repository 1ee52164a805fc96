/*
 * Copies every assigned delivery mobile number into the owner's dataBundle under "deliveryMobile",
 * with no view update.
 */
package app.order2

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DeliveryMobileProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        owner.dataBundle.putString("deliveryMobile", newValue)
    }
}
