/*
 * Text watcher that clears the bundle's "flagpay" flag when the focused payment field is edited to
 * differ from owner.payAmount.
 */
package app.order2

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class PayAmountResetWatcher(
    private val view: TextView,
    private val owner: OrderAddFragment,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The comparison is with owner.payAmount, not a bundle key, and empty text or an unfocused
        // view leaves the flag alone.
        if (view.isFocused && s?.isNotEmpty() == true &&
            s.toString() != owner.payAmount) {
            owner.dataBundle.putBoolean("flagpay", false)
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
