package app.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.MapFieldComparator;
import app.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base list adapter that keeps its items in a List and sorts, dedupes and prepends them.
 * Subclasses supply the row layout and bind each row.
 */
public abstract class SortableListAdapter<T> extends BaseAdapter {
    protected final Context context;
    private boolean sortAscending = false;
    private String sortKey;
    private List<T> items;
    private boolean editable = false;
    private int selectionMode;
    private String[] columns;
    private boolean uniqueOnly = false;
    private int selectedPosition = -1;

    private boolean showStock;
    private boolean showVail;
    private String idKey;
    /**
     * True while the host is loading a page into this adapter.
     */
    private boolean loading;

    public SortableListAdapter(final Context context) {
        this.context = context;
        this.items = new ArrayList<>();

        // read display options from the preferences
        SharedPreferences preferences = PrefUtils.getAppPreferences(context);
        // Both display flags are read once here, so a later preference change shows only in a
        // newly built adapter.
        showStock = preferences.getBoolean("showstock", true);
        showVail = preferences.getBoolean("isshowvail", false);
    }

    /**
     * Holds every descendant view with a positive id in a map, so binding looks views up there
     * instead of searching the tree. If two views share an id, the one visited later overwrites
     * the earlier.
     */
    public final class ViewHolder {
        Map<Integer, View> views = new ArrayMap<>();

        public ViewHolder(final View view) {
            registerViews(view);
        }

        private void registerViews(final View view) {
            // Views without an id (View.NO_ID is -1) are skipped and cannot be found through
            // findView.
            if (view.getId() > 0)
                this.views.put(view.getId(), view);
            if (view instanceof ViewGroup)
                collectViews((ViewGroup) view);
        }

        private void collectViews(final ViewGroup parent) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                registerViews(parent.getChildAt(i));
            }
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findView(int id) {
            // The cast is unchecked. A wrong target type fails at the caller's assignment, and an
            // unknown id returns null.
            return (V) this.views.get(id);
        }

        public Map<Integer, View> getViews() {
            return this.views;
        }

        /**
         * The same lookup as findView, under the name most row binders use.
         */
        public <V extends View> V getView(int id) {
            return findView(id);
        }
    }

    public int getCount() {
        // setItems may store null, so the count treats a null list as empty.
        return this.items == null ? 0 : this.items.size();
    }

    public T getItem(final int position) {
        final boolean valid = position >= 0 && position < getCount();
        return valid ? this.items.get(position) : null;
    }

    public long getItemId(final int position) {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the holder set as its tag when it was first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindViewHolder(holder, position);
        return convertView;
    }

    /**
     * @return true if only unique items in this adapter
     */
    public boolean isUniqueOnly() {
        return uniqueOnly;
    }

    /**
     * @return position of currently selected item. -1 if nothing selected.
     */
    protected int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * @param item
     *            the item to search
     * @return the position of the item. -1 if not found.
     */
    public int indexOfItem(T item) {
        int ret = -1;
        // With an id key set, Map items match by the value under that key. Every stored item must
        // then be a Map with a non-null value there. Otherwise matching uses List.indexOf and
        // equals.
        if (this.idKey != null && item instanceof Map<?, ?>) {
            int index = 0;
            for (Map<String, Object> map : (List<Map<String, Object>>) items) {
                if (map.get(this.idKey).equals(((Map<String, Object>) item).get(this.idKey))) {
                    ret = index;
                    break;
                }
                index++;
            }
        } else
            ret = this.items.indexOf(item);
        return ret;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setIdKey(String key) {
        this.idKey = key;
    }

    /**
     * Replace all entries in this adapter with the given items.
     *
     * @see SortableListAdapter#clearItems()
     * @see SortableListAdapter#addItems(Collection)
     */
    public void setItems(final List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Set unique only mode. No two items are the same in this mode.
     */
    public void setUniqueOnly(boolean uniqueOnly) {
        this.uniqueOnly = uniqueOnly;
    }

    /**
     * Remove item at the position. Warning: do NOT remove items using the List
     * returned from getItems, which will mess up the adapter
     * 
     * @return the removed item, or null if nothing removed
     */
    public T removeItemAt(int position) {
        T ret = null;
        if (position < getCount()) {
            ret = this.items.remove(position);
            notifyDataSetChanged();
        }
        return ret;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Remove the target item at the specified index from the list of this
     * adapter
     *
     * @return true if the remove operation is successful
     */
    public boolean removeAt(final int index) {
        boolean ret = index < getCount();
        if (ret) {
            this.items.remove(index);
            notifyDataSetChanged();
        }
        return ret;
    }

    public String[] getColumns() {
        return columns;
    }

    /**
     * @return the "isshowvail" preference read at construction
     */
    protected boolean isShowVail() {
        return showVail;
    }

    protected boolean isShowStock() {
        return showStock;
    }

    /**
     * Remove all items from the adapter
     *
     * @see SortableListAdapter#setItems(List)
     * @see SortableListAdapter#addItems(Collection)
     */
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * @return the list containing items of this adapter. Any modifications
     *         other than using {@link SortableListAdapter#addItems(Collection)} to the
     *         returned list will make the adapter in inconsistent state.
     */
    public List<T> getItems() {
        return this.items;
    }

    /**
     * Toggle the sort order of entries showing in this adapter
     */
    public void toggleSortOrder() {
        this.sortAscending = !this.sortAscending;
        Comparator mc = new MapFieldComparator();
        ((MapFieldComparator) mc).setKey(sortKey);
        // The first call sorts ascending because the flag starts false. Each later call flips the
        // direction and sorts again by sortKey.
        if (sortAscending)
            Collections.sort(this.items, mc);
        else {
            @SuppressWarnings("unchecked")
            Comparator dmc = Collections.reverseOrder(mc);
            Collections.sort(this.items, dmc);
        }
        notifyDataSetChanged();
    }

    public abstract int getLayoutId();

    protected int getSelectionMode() {
        return selectionMode;
    }

    /**
     * Copies the sample's gravity, horizontal padding and LinearLayout params. Vertical padding is
     * set to 0. The sample must carry LinearLayout.LayoutParams.
     */
    public TextView addTextColumn(final ViewGroup parent, final TextView sample) {
        TextView textView = new TextView(context);
        textView.setGravity(sample.getGravity());
        textView.setPadding(sample.getPaddingLeft(), 0, sample.getPaddingRight(), 0);
        LinearLayout.LayoutParams sampleParams = ((LinearLayout.LayoutParams) sample.getLayoutParams());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(sampleParams.width, sampleParams.height);
        textParams.weight = sampleParams.weight;
        textParams.gravity = sampleParams.gravity;
        textParams.leftMargin = sampleParams.leftMargin;
        textParams.rightMargin = sampleParams.rightMargin;
        parent.addView(textView, textParams);
        return textView;
    }

    /**
     * Insert items at the front of this adapter. If there are duplicate items
     * already in the list, remove all previous items till the last duplicated
     * item. Then insert the new items.
     * 
     * @return the list of previous top items, which older than any duplicate
     *         item
     */
    public List<T> prependItems(List<T> items) {
        List<T> removedItems = new ArrayList<>();
        int duplicateItemIndex = -1;
        int duplicateNewItemIndex = -1;
        int lastNewItemIndex = 0;

        int itemCount = items.size();
        int backItemIndex = itemCount - 1;
        int i = 0;
        // Scans the new list from both ends at once. From the front it finds where the first
        // already-present new item sits (lastNewItemIndex is its index in the new list). From the
        // back it finds where the last new item sits in the current list. The scan stops when both
        // are found or the new list runs out.
        while (((duplicateItemIndex < 0) || (duplicateNewItemIndex < 0)) &&
                i < items.size()) {
            if (duplicateItemIndex == -1) {
                duplicateItemIndex = indexOfItem(items.get(i));
                lastNewItemIndex = i;
            }
            if (duplicateNewItemIndex == -1) {
                duplicateNewItemIndex = indexOfItem(items.get(backItemIndex - i));
            }
            i++;
        }

        // Example: current [A,B,C,D], new [X,B,Y]. At i=1, B is found from both ends, so A and B
        // are removed and the result is [X,B,Y,C,D], returning [A,B].
        if (duplicateNewItemIndex >= 0) {
            // remove previous items up to the duplicate of the last new item,
            // or at most 20 items when the first new item is already present
            int removed = 0;
            // The +1 removes the duplicate too, since the new list brings it back.
            int removeCount = duplicateNewItemIndex + 1;
            if (lastNewItemIndex == 0)
                removeCount = getCount() > 20 ? 20 : getCount();
            // Removal always starts at the front of the current list.
            Iterator<T> itr = this.items.iterator();
            while (itr.hasNext() && removed < removeCount) {
                removedItems.add(itr.next());
                itr.remove();
                ++removed;
            }
        }

        // New items keep their given order. An empty list changes nothing but still notifies.
        this.items.addAll(0, items);
        notifyDataSetChanged();
        return removedItems;
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public abstract void bindViewHolder(final ViewHolder holder, final int position);

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void addItems(final Collection<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    /**
     * Add an item to this adapter. In unique only mode the item is added to
     * the beginning and ignored if it is already in the adapter; otherwise it
     * is appended to the end.
     * 
     * @return true if the add operation succeeds
     */
    public boolean addItem(T item) {
        boolean ret = true;
        // Unique mode prepends and refuses duplicates. Otherwise the item is appended even if
        // already present.
        if (uniqueOnly) {
            if (indexOfItem(item) < 0) {
                this.items.add(0, item);
                notifyDataSetChanged();
            } else
                ret = false;
        } else {
            this.items.add(item);
            notifyDataSetChanged();
        }
        return ret;
    }

    public boolean setItemAt(T target, int position) {
        boolean ret = position < getCount();
        if (ret) {
            this.items.set(position, target);
            notifyDataSetChanged();
        }
        return ret;
    }
}
