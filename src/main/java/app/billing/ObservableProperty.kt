package app.billing

import kotlin.reflect.KProperty

class ObservableProperty<T>(private val owner: android.support.v4.app.Fragment?, private val map: MutableMap<KProperty<*>, ObservableProperty<*>>, initialValue: T) : kotlin.properties.ObservableProperty<T>(initialValue) {

    private var initialized: Boolean = false
    private var transform: ((T) -> T)? = null

    private val vetoers = mutableListOf(notEqualsJudge as (o: T, n: T) -> Boolean)
    private val listeners = mutableListOf<(T, T) -> Unit>()

    /**
     * A change is kept only when owner is non-null, it is added, and every judge passes. The
     * default judge drops a value equal to the old one.
     */
    override fun beforeChange(property: KProperty<*>, oldValue: T, newValue: T) =
                vetoers.all { j -> owner?.isAdded ?: false && j(oldValue, newValue) }

    fun addJudge(judge: (T, T) -> Boolean): ObservableProperty<T> {
        vetoers.add(judge)
        return this
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // A property enters map on its first read.
        if (!initialized) {
            map.put(property, this)
            initialized = true
        }

        val value = super.getValue(thisRef, property)
        // transform applies on each read, and the stored value stays untransformed.
        return transform?.invoke(value) ?: value
    }

    fun setTransform(transform: ((T) -> T)?) {
        this.transform = transform
    }

    override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
        // Listeners are skipped while owner is null or not added.
        listeners.forEach { l -> if(owner?.isAdded ?: false) l(oldValue, newValue) }
    }

    fun addChangeListener(change: (T, T) -> Unit): ObservableProperty<T> {
        listeners.add(change)
        return this
    }

    companion object {
        val notEqualsJudge: (Any, Any) -> Boolean = { o, n -> o != n }
        private val noOpChange: (Any, Any) -> Unit = { o, n -> }
    }
}
