/*
 * Shows a sorted list of item labels, each with an optional image and an optional count. Callers
 * must call setItems and setKeys before the list is drawn or records are added. addRecord reads
 * one record through the two configured keys and stores its count in rowValues under the label.
 * getView pulls the count back out by the row's label text, so a count appears only on the row
 * whose label matches a stored key exactly.
 */
package app.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AuditListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Labels shown one per row; setItems sorts them, and each row's position indexes this array.
     */
    private Object[] items;
    private String[] keys;

    private LayoutInflater inflater;
    /**
     * Maps a label, matched against String.valueOf of an item, to the count text shown beside it.
     */
    private Map<String, String> rowValues;

    public void putValue(String key, String value) {
        this.rowValues.put(key, value);
    }

    public void addRecord(Map<String, String> data) {
        // A record whose values include the warning text has its label entry replaced, so the
        // count is stored under the other label.
        if (data.containsValue("负库存预警")) {
            data.put(this.keys[0], "负库存报警");
        }
        // keys[0] names the label field and keys[1] the count field; a repeated label overwrites
        // the earlier count.
        this.rowValues.put(data.get(this.keys[0]), data.get(this.keys[1]));
        this.notifyDataSetChanged();
    }

    public AuditListAdapter(Context context) {
        this.context = context;
        this.rowValues = new HashMap<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.audit_list_item, null);
        }

        TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
        ImageView warningSign = (ImageView) convertView.findViewById(R.id.purchase_type);
        // A raw resource whose name is built from "warn" and the row position marks that row;
        // getIdentifier returns 0 when no such resource exists.
        int id = this.context.getResources().getIdentifier(BillUtils.buildRequestUrl("warn", position), "raw", this.context.getPackageName());
        if (id > 0) {
            RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) warningSign.getLayoutParams();
            // The image is made square, 24% of the screen width on each side (a 1080-pixel-wide
            // screen gives 259 by 259).
            imageParam.width = (int) (this.context.getResources().getDisplayMetrics().widthPixels * 0.24);
            imageParam.height = (int) (this.context.getResources().getDisplayMetrics().widthPixels * 0.24);
            warningSign.setLayoutParams(imageParam);
            Glide.with(this.context).load(Integer.valueOf(id)).into(warningSign);
        } else {
            // Recycled rows may still show an image from another position, so it is cleared here.
            warningSign.setImageDrawable(null);
        }

        TextView itemValue = (TextView) convertView.findViewById(R.id.number);
        itemName.setText(String.valueOf(this.items[position]));
        // A missing count or one that CommonUtil.toIntOrZero turns into 0 hides the count view.
        if (CommonUtil.toIntOrZero(this.rowValues.get(String.valueOf(this.items[position]))) != 0) {
            itemValue.setVisibility(View.VISIBLE);
            itemValue.setText(this.rowValues.get(String.valueOf((this.items[position]))));
        } else {
            itemValue.setVisibility(View.GONE);
        }

        return convertView;
    }

    public String getItemText(int position) {
        return String.valueOf(this.items[position]);
    }

    public void setItems(Object[] items) {
        this.items = items;
        // Sorts the caller's array in place, because the field holds the same reference; the
        // elements must be mutually comparable.
        Arrays.sort(this.items);
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }
}
