/*
 * Negates a positive "ListID" in place and reports whether the parsed id is non-zero.
 */
package app.order2

import app.util.CommonUtil

internal object ListIdNegateLambda : (MutableMap<String, String>) -> Boolean {
    fun negateListId(mapData: MutableMap<String, String>) =
        CommonUtil.toIntOrZero(mapData["ListID"]).apply {
            if (this > 0) {
                mapData["ListID"] = (0 - this).toString()
            }
        } != 0

    override operator fun invoke(p1: MutableMap<String, String>): Boolean = negateListId(p1)
}
