/*
 * Lets subclasses drive the host's toolbar by plain property assignment: each observable property
 * forwards every new value, even an unchanged one, to the hosting BaseFragmentActivity. Because of
 * the cast, the fragment must be attached to such an activity whenever a property is set.
 * newInstance builds a subclass by class name from a bundle.
 */
package app.order2

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import com.fensatra.t1fx.activity.BaseFragmentActivity
import kotlin.properties.Delegates

/**
 * 修改title，action仅需要调用属性即可
 * 如果有特殊需求，可以通过get activity来进行操作
 */
open class ToolbarFragment : BaseOrderFragment() {

    /**
     * This always returns false and is not open, so subclasses cannot change it.
     */
    fun isInterceptingBack(): Boolean {
        return false
    }

    /**
     * Assigning title pushes it to the host, but nothing here calls onTitleChanged.
     */
    var title: String by Delegates.observable("") { property, oldValue, newValue ->
        (activity as BaseFragmentActivity).updateTitle(newValue)
    }
    open fun onTitleChanged() {}

    var showActionView: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        (activity as BaseFragmentActivity).setActionVisible(newValue)
    }

    var showVane: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        (activity as BaseFragmentActivity).setTitleClickable(newValue)
    }

    /**
     * The initial 0 is never sent to the host; only assigned values are.
     */
    var actionResId: Int by Delegates.observable(0) { property, oldValue, newValue ->
        (activity as BaseFragmentActivity).setActionIcon(newValue)
    }
    open fun onActionClick() {}

    var showSecAction: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        (activity as BaseFragmentActivity).setFilterVisible(newValue)
    }
    // The host's second action (the filter button) has a fixed icon, so this value is only kept
    // here; pushing it to setActionIcon would replace the main action's icon.
    var secActionResId: Int by Delegates.observable(0) { property, oldValue, newValue ->
    }
    open fun onSecActionClick() {}

    companion object {

        @JvmStatic
        fun newInstance(context: Context, arguments: Bundle): ToolbarFragment {
            // className must name a ToolbarFragment subclass, or the cast below throws. The same
            // bundle becomes the new fragment's arguments.
            val fragment = Fragment.instantiate(context, arguments.getString("className"))
            fragment.arguments = arguments
            return fragment as ToolbarFragment
        }
    }


}
