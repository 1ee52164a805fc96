/*
 * Gives every RecyclerView item the same four offsets, looked up by key in the map on each
 * getItemOffsets call. The map is kept as passed, so later edits to it apply on the next layout.
 */
package views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;

/**
 * 设置RecyclerView每一项四周的间距(像素)。键为"top"、"left"、"right"、"bottom"，缺少的键为0；
 * 负值让相邻的项重叠，例如-1让格子的边框线合成一条。
 */
public class ItemPaddingDecoration extends RecyclerView.ItemDecoration {
    private final HashMap<String, Integer> paddings;

    public ItemPaddingDecoration(HashMap<String, Integer> paddings) {
        this.paddings = paddings;
    }

    private int padding(String key) {
        // A null map or a missing key yields 0, so a decoration built with null adds no spacing;
        // the null check also avoids unboxing null.
        Integer value = paddings == null ? null : paddings.get(key);
        return value == null ? 0 : value;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(padding("left"), padding("top"), padding("right"), padding("bottom"));
    }
}
