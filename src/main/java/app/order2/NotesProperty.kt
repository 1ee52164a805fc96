/*
 * Mirrors each assigned note into the owner's dataBundle under "notes" and into the note edit
 * field.
 */
package app.order2

import android.widget.EditText
import com.fensatra.t1fx.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class NotesProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        owner.dataBundle.putString("notes", newValue)
        owner.requireView().findViewById<EditText>(R.id.note)!!.setText(newValue)
    }
}
