/*
 * Caps a card payment against the member's stored balance plus overdraft allowance, stores the
 * formatted result under "cardpayvalue", and shows it in the cardvalue field.
 */
package app.order2

import android.widget.EditText
import app.util.CommonUtil
import app.util.DialogUtil
import com.fensatra.t1fx.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class CardPayValueProperty(initialValue: String, val owner: OrderAddFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        with(owner) {
            // The cap applies only when orderType is 1 and compareToInt of the "储值余额" balance
            // against 0 is positive; otherwise the value is stored as entered.
            if(orderType == 1 && compareToInt(CommonUtil.toBigDecimal(extraFields["储值余额"]), 0) > 0) {
                // The limit comes from addString of the balance and the "默认透支额度" allowance, using
                // "0" when that key is absent.
                if(addString(CommonUtil.toBigDecimal(extraFields["储值余额"]), extraFields["默认透支额度"] ?: "0") < CommonUtil.toBigDecimal(newValue)) {
                    DialogUtil.showToast(activity, "已超出该会员卡充值可透支范围！")
                    // Over the limit, the bundle gets the limit itself instead of the entered
                    // amount.
                    dataBundle.putString("cardpayvalue", CommonUtil.formatDecimal(addString(CommonUtil.toBigDecimal(extraFields["储值余额"]), extraFields["默认透支额度"] ?: "0")))
                } else {
                    dataBundle.putString("cardpayvalue", CommonUtil.formatDecimal(newValue))
                }
            } else {
                dataBundle.putString("cardpayvalue", CommonUtil.formatDecimal(newValue))
            }

            // Reads back from the bundle so the field shows the capped value, not newValue.
            requireView().findViewById<EditText>(R.id.cardvalue)!!.setText(dataBundle.getString("cardpayvalue", ""))
        }
    }
}
