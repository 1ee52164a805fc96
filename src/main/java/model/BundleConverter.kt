package model

import android.os.Bundle
import app.billing.OrderCalculator
import org.json.JSONObject

/** Turns an order Bundle into the JSON that Bill2.api takes (posted as the "Param" part). */
object BundleConverter {
    /** Validates the order and builds its JSON; an invalid order throws IllegalArgumentException. */
    @JvmStatic
    fun convert(bundle: Bundle): JSONObject = (OrderCalculator.create(bundle) as OrderCalculator).jsObj.jsonObject
}
