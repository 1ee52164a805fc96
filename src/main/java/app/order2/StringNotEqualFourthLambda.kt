/*
 * Function object returning true when its two Strings differ by equals; invoke delegates to
 * notEqual.
 */
package app.order2

internal object StringNotEqualFourthLambda : (String, String) -> Boolean {
    fun notEqual(oldValue: String, newValue: String) = oldValue != newValue

    override operator fun invoke(p1: String, p2: String): Boolean = notEqual(p1, p2)
}
