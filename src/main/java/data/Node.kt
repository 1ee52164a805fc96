package data

import interfaces.OnChangeListener

/**
 * A checkable, expandable tree node holding one data row. The tree's [Root] keeps [Root.nodeList],
 * the flat list of the visible nodes (the children of every expanded node follow their parent), and
 * rebuilds it when a node is expanded or collapsed or gets its children.
 */
open class Node<T>(val data: T) {
    var parent: Node<T>? = null
        private set
    var isChecked = false
    var isExpanded = false
        set(value) {
            field = value
            findRoot()?.refresh()
        }

    /** Depth below the root: the root is 0, its children 1. */
    val level: Int
        get() = parent?.let { it.level + 1 } ?: 0

    /** Null until loaded; setting it links the children to this node and refreshes the tree. */
    var children: List<Node<T>>? = null
        set(value) {
            field = value
            value?.forEach { it.parent = this }
            findRoot()?.refresh()
        }

    private fun findRoot(): Root<T>? {
        var node: Node<T> = this
        while (node.parent != null) node = node.parent!!
        return node as? Root<T>
    }

    /** The top of a tree; it is not shown itself, its children are the first level. */
    class Root<T>(data: T) : Node<T>(data) {
        val nodeList: MutableList<Node<T>> = ArrayList()
        private var notifyOnChange = false
        private var listener: OnChangeListener? = null

        fun setNotifyOnChange(notify: Boolean) {
            notifyOnChange = notify
        }

        fun setOnChangeListener(listener: OnChangeListener?) {
            this.listener = listener
        }

        internal fun refresh() {
            nodeList.clear()
            addVisible(this)
            if (notifyOnChange) listener?.onChange()
        }

        private fun addVisible(node: Node<T>) {
            node.children?.forEach {
                nodeList.add(it)
                if (it.isExpanded) addVisible(it)
            }
        }
    }
}
