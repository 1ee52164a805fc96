/*
 * Function object that returns true when its two Booleans differ; invoke delegates to notEqual.
 */
package app.order2

internal object BooleanNotEqualLambda : (Boolean, Boolean) -> Boolean {
    fun notEqual(oldValue: Boolean, newValue: Boolean) = oldValue != newValue

    override operator fun invoke(p1: Boolean, p2: Boolean): Boolean = notEqual(p1, p2)
}
