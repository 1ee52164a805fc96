/*
 * Function object returning true when its two Ints differ; invoke delegates to notEqual.
 */
package app.order2

internal object IntNotEqualLambda : (Int, Int) -> Boolean {
    fun notEqual(oldValue: Int, newValue: Int) = oldValue != newValue

    override operator fun invoke(p1: Int, p2: Int): Boolean = notEqual(p1, p2)
}
