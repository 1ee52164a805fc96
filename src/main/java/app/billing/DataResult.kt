/*
 * Parses a JSON reply into rows, each a map from field name to string value, and the object is
 * itself that row list through delegation to list. After construction, parse must be called to
 * fill json. In rawMode it stops there; on a success flag it builds fieldNames from D_Fields and
 * one map per D_Data row; otherwise it sets message from the reply. isOriginal is set in rawMode
 * or when D_Fields is absent, marking a reply that is carried whole in json rather than as rows.
 */
package app.billing

import android.util.Log
import app.bill.HttpConnectCapture
import org.json.JSONArray
import org.json.JSONObject
import unnamed.lengthOf
import unnamed.optArray
import unnamed.optIntValue
import unnamed.optStringAt
import unnamed.optStringValue
import java.util.Arrays

/*通用的返回结果解析*/
data class DataResult(val string: String, var isOriginal: Boolean = false, val list: MutableList<MutableMap<String, String>> = mutableListOf())
    : MutableList<MutableMap<String, String>> by list {

    var message: String? = null
    /**
     * Holds the shared EMPTY_JSON until parse replaces it with the parsed reply.
     */
    var json: JSONObject = EMPTY_JSON
    var fieldNames: Array<String> = emptyArray()
    /** A raw reply (a saved order, an upload) is handed on whole as JSON, whatever it holds. */
    var rawMode: Boolean = false

    init {
        if (HttpConnectCapture.DEBUG) Log.d(TAG, string)
    }

    fun parse(): DataResult {

        json = JSONObject(string)
        if (rawMode) {
            isOriginal = true
            return this
        }

        // Either flag set to 1 counts as success; any other reply goes to the failure branch,
        // which reads message.
        if (json.optIntValue("success") == 1 || json.optIntValue("isSuccess") == 1) {
            // without a field list the result is treated as original content
            val dataFields = json.optArray("D_Fields") {
                isOriginal = true
                EMPTY_ARRAY
            }
            if (dataFields.length() > 0) {
                val list = Array(dataFields.length()) { "" }
                for (i in list.indices)
                    // Each D_Fields entry is itself an array whose first element is the field
                    // name, so [["id"],["name"]] gives fieldNames id, name; an entry that is not
                    // an array, or has no first element, gives an empty name.
                    list[i] = dataFields.optArray(i, arraySupplier).optStringAt(0) { "" }.intern()

                fieldNames = list
            }

            val dataArray = json.optArray("D_Data", arraySupplier)

            if (dataArray.length() > 0) {
                val fieldNames = this.fieldNames
                (0..dataArray.lengthOf()).forEach { i1 ->
                    val fieldValues = dataArray.optArray(i1, arraySupplier)
                    // Each row gets its own map, pairing the value at each index with the field
                    // name at the same index.
                    val maps = HashMap<String, String>()

                    (0..fieldValues.lengthOf()).forEach { i2 ->
                        maps.put(fieldNames[i2], fieldValues.optStringAt(i2) { "" })
                    }

                    this.add(maps)
                }
            }

            if (HttpConnectCapture.DEBUG) {
                Log.d(TAG, Arrays.deepToString(this.fieldNames))
                // Only the first 200 rows are logged.
                this.take(200).forEach { m -> Log.d(TAG, m.toString()) }
                if (isOriginal) Log.d(TAG, json.toString())

            }

        } else {
            if (!isOriginal) {
                // Prefers Result, then 错误, and falls back to the whole reply text.
                message = json.optStringValue("Result", json.optStringValue("错误", json.toString()))
                if (HttpConnectCapture.DEBUG) Log.w(TAG, message ?: "")
            } else {
                if (HttpConnectCapture.DEBUG) Log.d(TAG, string)
            }
        }

        return this
    }

    companion object {
        val TAG: String = DataResult::class.java.simpleName
        @JvmField
        val EMPTY_JSON: JSONObject = JSONObject()
        @JvmField
        val EMPTY_ARRAY: JSONArray = JSONArray()
        /**
         * Shared default for any absent array, so lookups return an empty array instead of null.
         */
        @JvmField
        val arraySupplier: () -> JSONArray = { EMPTY_ARRAY }
    }
}
