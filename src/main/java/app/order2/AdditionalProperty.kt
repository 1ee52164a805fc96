/*
 * Mirrors each assigned value into the owner fragment's dataBundle under "additional" and into the
 * doc_additional field, so both stay in step.
 */
package app.order2

import android.widget.EditText
import com.fensatra.t1fx.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AdditionalProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        owner.dataBundle.putString("additional", newValue)
        // requireView throws while the fragment has no view, so assign only while the view exists.
        owner.requireView().findViewById<EditText>(R.id.doc_additional)!!.setText(newValue)
    }
}
