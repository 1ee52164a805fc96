/*
 * Stores each new value under "alreadyprepay" in the owner's dataBundle, then shows it in the
 * alreadyprepayvalue label.
 */
package app.order2

import android.widget.TextView
import com.fensatra.t1fx.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AlreadyPrepayProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        owner.dataBundle.putString("alreadyprepay", newValue)
        // The bundle keeps the real value regardless; when isPointsEnabled is false, only the
        // label is masked with "***".
        if (owner.isPointsEnabled) {
            owner.requireView().findViewById<TextView>(R.id.alreadyprepayvalue)!!.text = newValue
        } else {
            owner.requireView().findViewById<TextView>(R.id.alreadyprepayvalue)!!.text = "***"
        }
    }
}
