/*
 * Shows a plain list of named entries, each with an optional icon taken from a raw resource whose
 * name is the map value. setItems replaces the map and copies its keys into an array. getCount,
 * getItem, getView and getKeyAt all index that array by position, so the map's iteration order
 * gives the row order. A tap on a row goes to the registered OnItemClickListener with the position
 * and that row's key.
 */
package app.report;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fensatra.t1fx.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 带图标的条目列表的适配器
 */
public class ItemListAdapter extends BaseAdapter {

    /**
     * 存放 条目名称和图标资源名
     */
    private Map<String, String> items;
    /**
     * Key array taken by setItems; row N shows keys[N]. It stays null until setItems runs, and the
     * empty initial map makes getCount return 0, so no row reads it before then.
     */
    private Object[] keys;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Optional; taps are ignored while this is null.
     */
    private OnItemClickListener listener;

    public ItemListAdapter(Context cxt) {
        context = cxt;
        items = new LinkedHashMap<String, String>();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count comes from the map while the row text comes from keys; setItems sets both
        // together, so they agree.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry name (the key), not the icon resource name.
        return getKeyAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one, so every view property set below must
        // be set on each call or it keeps the earlier row's value.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.audit_list_item, parent,
                    false);
        }
        TextView itemNameTextView = (TextView) convertView
                .findViewById(R.id.item_name);

        TextView countTextView = (TextView) convertView.findViewById(R.id.number);
        ImageView iconImageView = (ImageView) convertView
                .findViewById(R.id.purchase_type);
        // getIdentifier returns 0 when no raw resource has that name. The ImageView is then
        // cleared, so a reused view does not keep its earlier icon.
        int resId = context
                .getResources()
                .getIdentifier(this.items.get(keys[position].toString()),
                        "raw",
                        context.getPackageName());
        if (resId > 0) {
            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) iconImageView
                    .getLayoutParams();
            // The icon becomes a square 8% of the screen width, truncated by the cast: on a
            // 1080-pixel-wide screen 1080 * 0.08 = 86.4 gives 86 by 86 pixels. The cast requires
            // the icon's layout params to be RelativeLayout params.
            imgParams.width = (int) (context.getResources()
                    .getDisplayMetrics().widthPixels * 0.08f);
            imgParams.height = (int) (context.getResources()
                    .getDisplayMetrics().widthPixels * 0.08f);
            iconImageView.setLayoutParams(imgParams);
            Glide.with(context).load(Integer.valueOf(resId))
                    .into(iconImageView);
        } else {
            iconImageView.setImageDrawable(null);
        }
        // This list never shows the count column.
        countTextView.setVisibility(View.GONE);
        itemNameTextView.setText(keys[position].toString());
        itemNameTextView.setTextColor(Color.BLACK);
        LinearLayout layout = (LinearLayout) convertView
                .findViewById(R.id.layout);
        // A new listener is set on every bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        layout.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          if (listener != null) {
                                              listener.onItemClick(position,
                                                      getKeyAt(position));
                                          }
                                      }
                                  }
        );
        return convertView;
    }

    /**
     * 获取键数组中的某一项
     */
    public String getKeyAt(int index) {
        // String.valueOf turns the stored key object back into text; index must lie in
        // 0..getCount()-1.
        return String.valueOf(keys[index]);
    }

    /**
     * 监听事件
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置要显示的条目
     *
     * @param sections 条目
     */
    public void setItems(Map<String, String> sections) {
        // The map reference is kept as passed, while keys is taken now, so entries added to the
        // map later show only after another setItems call; notifyDataSetChanged makes the list
        // redraw.
        items = sections;
        keys = sections.keySet().toArray();
        notifyDataSetChanged();
    }

    /**
     * 条目的点击事件监听
     */
    public interface OnItemClickListener {
        /**
         * position is the row index; key is the entry name shown in that row.
         */
        void onItemClick(int position, String key);
    }

}
