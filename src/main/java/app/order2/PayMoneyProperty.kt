/*
 * Validates an entered payment amount, stores its formatted form under "paymoney", syncs a lone
 * account's "支付金额", and updates or masks the pay_money field.
 */
package app.order2

import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import android.widget.EditText
import com.fensatra.t1fx.R
import java.math.BigDecimal
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PayMoneyProperty(initialValue: String, private val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        var bigDecimal = CommonUtil.toBigDecimal(newValue)
        // An excess scale only warns; the value is still kept and formatted.
        if (bigDecimal.scale() > BillUtils.moneyScale) {
            DialogUtil.showToast(owner.activity, "超过金额位数限制")
        }
        // 10e9 equals ten billion; amounts at or above it are reset to zero.
        if (bigDecimal.toDouble() >= 10e9) {   //100亿
            DialogUtil.showToast(owner.activity, "超过金额上限")
            bigDecimal = BigDecimal.ZERO
        }
        // Zero maps to an empty display string, while the bundle stores "0" instead; nonzero
        // values are formatted from the raw newValue.
        val v = if (bigDecimal.toDouble() == 0.0) {
            ""
        } else {
            CommonUtil.formatDecimal(newValue)
        }
        owner.dataBundle.putString("paymoney", v.ifEmpty { "0" })
        // With exactly one account, its "支付金额" gets the display string, which is empty when the
        // amount is zero.
        if (owner.orderPresenter.accountList2.size == 1) {
            owner.orderPresenter.accountList2.first()["支付金额"] = v
        }
        // Unmasked when points are enabled; otherwise "***" appears only if isEmptyValue(v) is
        // false, and the field is left untouched.
        if (owner.isPointsEnabled) {
            owner.requireView().findViewById<EditText>(R.id.pay_money).setText(v)
        } else if (!BillUtils.isEmptyValue(v)) {
            owner.requireView().findViewById<EditText>(R.id.pay_money).setText("***")
        }
    }
}
