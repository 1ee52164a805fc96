/*
 * Backs a RecyclerView of report columns the user has picked, where each entry is a map with a
 * "title" key, a "type" key that doubles as the view type, and optionally a "value" shown next to
 * the title. Rows of type 5 carry a button that opens showChoices for that row's index in
 * sourceItems. The checked options replace every earlier entry of that type and are inserted just
 * after the anchor row. Type 4 entries are free-text items added through an input dialog and
 * removed with their own button. setResourcePrefix and setSourceItems must run before any dialog
 * opens, since showChoices reads both.
 */
package app.report;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ColumnSelectAdapter extends RecyclerView.Adapter {

    /**
     * Base name for the string-array lookups of dialog types 0 to 2; it must be set before those
     * dialogs open.
     */
    private String resourcePrefix;
    /**
     * Raw option strings of the dialog most recently opened; the multi-choice callback reads
     * options by index, so this array must still match the dialog that produced the result.
     */
    private String[] options;
    private Context context;
    /**
     * Index k of this list is the dialog type opened for the row equal to sourceItems.get(k); that
     * entry also supplies the dialog title and is the anchor after which chosen options are
     * inserted.
     */
    private List<Map<String, String>> sourceItems;
    /**
     * The list that is displayed; getSelectedItems hands out this same instance, so callers share
     * it with the adapter.
     */
    private final List<Map<String, String>> selectedItems;

    /**
     * Set only when a multi-choice dialog commits a selection, and cleared by setResourcePrefix.
     */
    private boolean changed = false;
    private boolean pending = false;

    public ColumnSelectAdapter(Context context) {
        this.context = context;
        selectedItems = new ArrayList<Map<String, String>>();
    }

    /**
     * 显示可选择内容
     *
     * @param type 选项类别
     */
    private void showChoices(final int type) {
        // Types 0 to 2 look up the arrays resourcePrefix + "_head", "_body" and "_tail" by name.
        // getIdentifier gives 0 when none exists: body then falls back to R.array.body, while head
        // and tail offer no options.
        switch (type) {
            case 0: {
                int resId = context.getResources().getIdentifier(resourcePrefix + "_head", "array", context.getPackageName());
                options = resId > 0 ? context.getResources().getStringArray(resId) : new String[0];
                break;
            }
            case 1: {
                int resId = context.getResources().getIdentifier(resourcePrefix + "_body", "array", context.getPackageName());
                List<String> opts;
                if (resId > 0)
                    opts = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(resId)));
                else
                    opts = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.body)));
                // In production builds, body options containing either of the two listed
                // substrings are dropped before the dialog is built.
                if (BaseApplication.isProduction()) {
                    ListIterator<String> iter = opts.listIterator();
                    while (iter.hasNext()) {
                        String opt = iter.next();
                        if (opt.contains("序列号") || opt.contains("货位")) {
                            iter.remove();
                        }
                    }
                }
                // toArray copies the filtered list into a correctly sized array, so options
                // matches the dialog entries index for index.
                options = new String[opts.size()];
                options = opts.toArray(options);
                break;
            }
            case 2: {
                int resId = context.getResources().getIdentifier(resourcePrefix + "_tail", "array", context.getPackageName());
                if (resId > 0) {
                    List<String> opts = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(resId)));
                    if (BaseApplication.isProduction()) {
                        ListIterator<String> iter = opts.listIterator();
                        while (iter.hasNext()) {
                            String opt = iter.next();
                            if (opt.contains("储值支付") || opt.contains("会员卡余额")) {
                                iter.remove();
                            }
                        }
                    }
                    options = new String[opts.size()];
                    options = opts.toArray(options);
                } else
                    options = new String[0];
                break;
            }
            // Type 3 always uses the fixed company array, whatever resourcePrefix is.
            case 3:
                options = context.getResources().getStringArray(R.array.company);
                break;
            // Type 4 asks for free text instead of showing choices and returns early, so the
            // multi-choice code below never runs for it.
            case 4: {
                DialogUtil.showInputDialog(context, "请输入自定义内容",
                        1, true, new DialogUtil.InputCallback() {
                            @Override
                            public void onInput(String input, boolean selected) {
                                // Input is accepted only when selected is false and the text is
                                // not empty; the new entry is appended at the end, so size() - 1
                                // after the add is its position.
                                if (!selected) {
                                    if (input.isEmpty())
                                        DialogUtil.showToast(context, "输入内容为空");
                                    else {
                                        Map<String, String> customItem = new LinkedHashMap<String, String>(2);
                                        customItem.put("type", "4");
                                        customItem.put("title", input);
                                        addItem(customItem);
                                        notifyItemInserted(selectedItems.size() - 1);
                                    }
                                }
                            }
                        });
                return;
            }
            default:
                break;
        }

        // An option starts checked when any selected entry, of any type, has exactly the same full
        // title string.
        final boolean[] isChecked = new boolean[options.length];
        final String[] titles = new String[options.length];
        for (int i = 0; i < isChecked.length; i++) {
            boolean found = false;
            for (Map<String, String> item : selectedItems) {
                if (options[i].equals(item.get("title"))) {
                    found = true;
                    break;
                }
            }
            // Display titles stop before the first '|', so "Qty|x" shows as "Qty" while the stored
            // title keeps the whole string; a '|' at index 0 leaves the text whole.
            int index = options[i].indexOf('|');
            titles[i] = index > 0 ? options[i].substring(0, index) : options[i];
            isChecked[i] = found;
        }
        DialogUtil.MultiChoiceCallback callback = new DialogUtil.MultiChoiceCallback() {
            @Override
            public void onChoicesMade(boolean[] isChecked, boolean dismiss) {
                // A dismissed dialog changes nothing and only refreshes the list.
                if (dismiss) {
                    notifyDataSetChanged();
                } else {
                    // Every entry must have a "type" value here, because equals is called on it;
                    // all entries of this dialog's type are removed before the new choices are
                    // added.
                    changed = true;
                    String _type = String.valueOf(type);
                    final Iterator<Map<String, String>> iter = selectedItems.iterator();
                    while (iter.hasNext()) {
                        if (iter.next().get("type").equals(_type)) {
                            iter.remove();
                        }
                    }
                    // Checked options go right after the anchor, in option order. With the anchor
                    // at index 2 and two options checked, they land at 3 and 4. If the anchor is
                    // absent, indexOf gives -1 and inserts start at 0.
                    int pos = selectedItems.indexOf(sourceItems.get(type));
                    for (int i = 0; i < isChecked.length; i++)
                        if (isChecked[i]) {
                            Map<String, String> newItem =
                                    new LinkedHashMap<String, String>(2);
                            newItem.put("title", options[i]);
                            newItem.put("type", _type);
                            pos++;
                            selectedItems.add(pos, newItem);
                        }
                    notifyDataSetChanged();
                }
            }
        };
        // The final flag is true only for types 3 and up; type 4 has already returned, so in
        // practice it is set only for type 3.
        DialogUtil.showMultiChoiceDialog(context,
                String.format("选择%s", sourceItems.get(type).get("title")),
                titles, isChecked, callback, type >= 3);
    }

    /**
     * Returns the live list rather than a copy; changes made through it are not announced to the
     * RecyclerView.
     */
    public List<Map<String, String>> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Type 1 rows cannot be removed; every other type, including whatever toIntOrZero gives for a
     * missing or non-numeric type, can.
     */
    public boolean isRemovable(int position) {
        return getItemViewType(position) != 1;
    }

    public void clearItems() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions leave the list untouched and return false.
     */
    public boolean removeItem(int position) {
        boolean removed = false;
        if (position >= 0 && position < getItemCount()) {
            selectedItems.remove(position);
            notifyItemRemoved(position);
            removed = true;
        }
        return removed;
    }

    @Override
    public int getItemCount() {
        return selectedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the entry's "type" string turned into an int by CommonUtil.toIntOrZero.
        return CommonUtil.toIntOrZero(selectedItems.get(position).get("type"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Every view type uses the same layout and differs only in how onBindViewHolder configures
        // it.
        final View view = inflater.inflate(R.layout.select_item_text, viewGroup, false);
        return new ColumnViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final int viewType = getItemViewType(position);
        Map<String, String> item = selectedItems.get(position);
        final ColumnViewHolder holder = (ColumnViewHolder) viewHolder;

        // As in the dialog, everything from the first '|' onward is hidden from the label.
        String title = item.get("title");
        int index = title.indexOf('|');
        if (index > 0) {
            title = title.substring(0, index);
        }
        // Types 5 and 1 show the title alone, centered, with type 5 in larger text; all other
        // types show "title:value".
        if (viewType != 5 && viewType != 1) {
            title = BillUtils.concatSerializables(new Serializable[]{title, ':', item.get("value")});
        } else {
            holder.label.setGravity(Gravity.CENTER);
            if (viewType == 5)
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        holder.label.setText(title);

        // Only type 4 rows (delete icon) and type 5 rows (add icon) get an action button;
        // visibility is set on every bind because holders are reused.
        if (viewType == 5 || viewType == 4) {
            if (viewType == 4)
                holder.actionButton.setImageDrawable(context.getResources().getDrawable(R.drawable.del_image));
            else
                holder.actionButton.setImageDrawable(context.getResources().getDrawable(R.drawable.addgoods));

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The type and position are read again at click time, since rows may have
                    // moved or been removed after binding.
                    int viewType = getItemViewType(holder.getAdapterPosition());
                    if (viewType == 4) {
                        removeItem(holder.getAdapterPosition());
                    } else {
                        // A type 5 row opens the dialog whose type is its own index in
                        // sourceItems, so that row must equal an entry of sourceItems.
                        ColumnSelectAdapter.this.showChoices(sourceItems.indexOf(selectedItems.get(holder.getAdapterPosition())));
                    }
                }
            });
        }
        holder.actionButton.setVisibility(viewType == 5 || viewType == 4 ? View.VISIBLE : View.GONE);
    }

    /**
     * Switching to a new prefix also clears the changed flag.
     */
    public void setResourcePrefix(String prefix) {
        this.resourcePrefix = prefix;
        this.changed = false;
    }

    public void setSourceItems(List<Map<String, String>> items) {
        this.sourceItems = items;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Swaps the two entries; equal positions do nothing and return false.
     */
    public boolean moveItem(int origin, int target) {
        boolean movable = origin != target;
        if (movable) {
            Collections.swap(selectedItems, origin, target);
            notifyItemMoved(origin, target);
        }
        return movable;
    }

    /**
     * Appends without notifying the RecyclerView, so the caller must do that, as the type 4 input
     * path does.
     */
    public boolean addItem(Map<String, String> item) {
        return selectedItems.add(item);
    }

    /**
     * Caches the label and action button of the select_item_text layout.
     */
    final private class ColumnViewHolder extends RecyclerView.ViewHolder {

        private TextView label;
        private ImageButton actionButton;

        ColumnViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text_view);
            actionButton = (ImageButton) itemView.findViewById(R.id.addcolumn);
        }
    }
}
