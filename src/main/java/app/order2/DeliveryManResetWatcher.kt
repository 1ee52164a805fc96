/*
 * Text watcher that clears the bundle's "flagDlvM" flag when the delivery-man field is edited away
 * from the stored "deliveryman".
 */
package app.order2

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class DeliveryManResetWatcher(
    private val view: TextView,
    private val owner: OrderAddFragment,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Requires focus and non-empty text, so updates to an unfocused view or an emptied field
        // keep the flag.
        if (view.isFocused && s?.isNotEmpty() == true &&
            owner.dataBundle.getString("deliveryman") != s.toString()) {
            owner.dataBundle.putBoolean("flagDlvM", false)
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
