/*
 * Feeds a RecyclerView from one flat list of ReportItem. Entries of type -1 are section titles,
 * and all others are module tiles with a title, an icon and an optional number badge. Badge counts
 * live in a map keyed by module title: setItems seeds every title with "0", and putBadge or
 * applyWarning overwrite entries before rows rebind. Under a GridLayoutManager, titles span the
 * whole row. Drag and swipe callbacks reorder or remove entries directly in the caller's list.
 * setItems must run before the list is shown, and setKeys before applyWarning.
 */
package app.report;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.model.ReportItem;
import app.util.CommonUtil;
import app.util.SwipeCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 需要分节并且支持拖放排序的列表适配器
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeCallback.DragListener {

    // 条目类型定义
    public enum ItemType {
        /**
         * The ordinals double as view type ids: 0 for titles and 1 for modules.
         */
        ITEM_TYPE_TITLE,
        ITEM_TYPE_MODEL
    }

    /**
     * Header输出字序.
     */
    private String[] keys;
    /**
     * 是否存在提示徽章.
     */
    private boolean hasBadges = false;
    /**
     * 上下文环境.
     */
    private Context context;
    /**
     * 徽章具体的数值.
     */
    private Map<String, String> badgeCounts;
    /**
     * 标题和模块.
     */
    private List<ReportItem> items;

    public SectionedAdapter(Context context) {
        this.context = context;
        badgeCounts = new HashMap<>();
    }

    @Override
    public void onItemSwiped(int position) {
        // Removes the entry from the list passed to setItems, since the adapter keeps that same
        // reference.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public boolean hasBadges() {
        return (hasBadges);
    }

    /**
     * 监测是否有提示徽章.
     */
    public void updateBadgeFlag() {
        // Only items with a type above 2 carry badges, the same test that onBindViewHolder
        // applies.
        hasBadges = false;
        for (ReportItem entry: items) {
            if (entry.getType()>2) {
                hasBadges = true;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Throws a NullPointerException if called before setItems, since items is null until then.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 类型为-1的条目是分节标题
        return items.get(position).getType() == -1?
                ItemType.ITEM_TYPE_TITLE.ordinal() : ItemType.ITEM_TYPE_MODEL.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // getItemViewType yields only these two ids, so the null fallback is not reached for them.
        if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_header_layout, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == ItemType.ITEM_TYPE_MODEL.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recyclerview, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    public List<ReportItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReportItem item = items.get(position);
        if (holder instanceof ItemViewHolder) {
            // A badge shows only for badge-capable types with a positive count. For example, "150"
            // is shown as "99+" and "42" as is.
            if (item.getType()>2 && CommonUtil.toIntOrZero(badgeCounts.get(item.getTitle()))>0) {
                String val = badgeCounts.get(String.valueOf(item.getTitle()));
                ((ItemViewHolder) holder).countView.setVisibility(View.VISIBLE);
                int badgeNum = CommonUtil.toIntOrZero(val);
                if (badgeNum>99) {
                    val = "99+";
                }
                ((ItemViewHolder) holder).countView.setText(val);
            } else {
                ((ItemViewHolder) holder).countView.setVisibility(View.GONE);
            }
            ((ItemViewHolder) holder).titleView.setText(item.getTitle());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)((ItemViewHolder) holder).iconView.getLayoutParams();
            // The icon is a square whose side is 8% of the shorter screen side, e.g. 1080 by 1920
            // gives 86px.
            layoutParams.height = layoutParams.width = (int)(Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels)*0.08);
            ((ItemViewHolder) holder).iconView.setLayoutParams(layoutParams);
            int resource = item.getIconRes(context);
            // Items with no icon resource skip the image load.
            if (resource > 0) {
                com.bumptech.glide.Glide.with(context).load(resource).into(((ItemViewHolder) holder).iconView);
            }
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).titleView.setText(item.getTitle());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Titles take every span, e.g. all 4 of a 4-span grid, while modules take one cell each.
        // Other layout managers are left unchanged.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) ==
                            ItemType.ITEM_TYPE_TITLE.ordinal() ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * 注册功能点数字徽章.
     *
     * @param id 功能点编码.
     * @param value    数字.
     */
    public void putBadge(String id, String value) {
        // The id takes effect only if it matches a module title, since bindings look up badges by
        // title.
        badgeCounts.put(id, value);
    }

    /**
     * 设置具体内容.
     *
     * @param items 内容列表数组.
     */
    public void setItems(List<ReportItem> items) {
        this.items = items;
        // Seeding "0" hides all badges until counts arrive, and it overwrites any counts put
        // earlier for the same titles.
        for (ReportItem item: items) {
            badgeCounts.put(item.getTitle(), "0");
        }
        updateBadgeFlag();
    }

    /**
     * 更新提醒数字徽章.
     *
     * @param map 字序对应的报警文字和个数.
     */
    public void applyWarning(Map<String, String> map) {
        // 待处理提醒消息
        if (map.containsValue("负库存预警")) {
            map.put(keys[0],"负库存报警");
        } else if (map.containsValue("进货订单")) {
            map.put(keys[0],"进货订单报警");
        } else if (map.containsValue("销售订单")) {
            map.put(keys[0],"销售订单报警");
        } else if (map.containsValue("商品保质期报警")) {
            map.put(keys[0],"保质期报警");
        } else if (map.containsValue("库存上限报警")) {
            map.put(keys[0],"上限报警");
        } else if (map.containsValue("库存下限报警")) {
            map.put(keys[0],"下限报警");
        } else if (map.containsValue("过生日会员报警")) {
            map.put(keys[0],"过生日会员查询");
        }
        // keys[0] now holds the module title, written into the caller's map by the first matching
        // check, or left as it was if none matched. For example, values 负库存预警 and 5 set the 负库存报警
        // badge to 5.
        badgeCounts.put(map.get(keys[0]), map.get(keys[1]));
        // 刷新数字徽章
        notifyDataSetChanged();
    }

    /**
     * 设置返回数据字序.
     * @param keys 数组.
     */
    public void setKeys(String[] keys) {
        // keys[0] names the map key that holds the warning text, and keys[1] the key that holds
        // its count.
        this.keys = keys;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean result = false;
        // 固定模块不排序，不同类型不交换
        if (!items.get(fromPosition).isHeader() && items.get(fromPosition).getType() == items.get(toPosition).getType()) {
            // Adjacent swaps shift every item in between by one. For example, moving 2 to 5 puts
            // the dragged item at 5 and moves items 3 to 5 up to 2 to 4.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            result = true;
        }
        return result;
    }

    /**
     * 模块条目视图.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView countView;
        private ImageView iconView;

        ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            iconView = (ImageView) itemView.findViewById(R.id.item_image);
            countView = (TextView) itemView.findViewById(R.id.number);
        }
    }

    /**
     * 标题条目视图.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.head_title);
        }
    }
}
