@file:JvmName("JsonUtil")

package unnamed

import org.json.JSONArray
import org.json.JSONObject

/* JSON 读取的扩展函数，缺少或类型不符时不抛出异常 */

/** The int under [name], or 0 when it is missing or not a number. */
fun JSONObject.optIntValue(name: String): Int = optInt(name, 0)

/** The string under [name], or [fallback] when it is missing or null. */
fun JSONObject.optStringValue(name: String, fallback: String): String =
    if (isNull(name)) fallback else optString(name, fallback)

/** The array under [name], or what [fallback] gives when there is none. */
fun JSONObject.optArray(name: String, fallback: () -> JSONArray): JSONArray = optJSONArray(name) ?: fallback()

/** The array at [index], or what [fallback] gives when there is none. */
fun JSONArray.optArray(index: Int, fallback: () -> JSONArray): JSONArray = optJSONArray(index) ?: fallback()

/** The value at [index] as text, or what [fallback] gives when it is missing or null. */
fun JSONArray.optStringAt(index: Int, fallback: () -> String): String =
    if (index < 0 || index >= length() || isNull(index)) fallback() else get(index).toString()

/** The last index of the array (-1 when empty), for inclusive ranges such as 0..lengthOf(). */
fun JSONArray.lengthOf(): Int = length() - 1
