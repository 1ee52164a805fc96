/*
 * An ItemTouchHelper callback that reorders items by drag and passes moves and swipes to a
 * DragListener by adapter position. While an item is selected it is painted light gray and the
 * SwipeListener is told to disable swiping. clearView puts back the saved background and enables
 * swiping again. setSwipeListener must be called before any gesture, since both of those paths
 * call the SwipeListener.
 */
package app.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeCallback extends ItemTouchHelper.Callback {

    private DragListener dragListener;
    /**
     * These two record the background from before selection: the drawable, or colour 0 when the
     * view had none. null and -1 mean nothing is recorded yet.
     */
    private Drawable originalBackground = null;
    private int originalColor = -1;
    private SwipeListener swipeListener;

    public SwipeCallback(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if(actionState != ItemTouchHelper.ACTION_STATE_IDLE){
            swipeListener.setSwipeEnabled(false);
            // 只记录一次原背景, 结束时恢复
            if(originalBackground == null && originalColor == -1){
                Drawable drawable = viewHolder.itemView.getBackground();
                if(drawable == null){
                    originalColor = 0;
                }else{
                    originalBackground = drawable;
                }
            }
            // 选中时背景设为灰色
             viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder newPosH) {
        // Adapter positions are passed through, so the listener updates its data by these indexes.
        final int pfrom = (viewHolder).getAdapterPosition();
        final int pto = (newPosH).getAdapterPosition();
        // A move between holders that differ in getItemViewType() is refused, so the DragListener only sees
        // moves where both match.
        if ((viewHolder).getItemViewType() != (newPosH).getItemViewType()) {
            return false;
        }

        return dragListener.onItemMove(pfrom, pto);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the alpha that onChildDraw lowered during a swipe.
        viewHolder.itemView.setAlpha(1);
        // After restoring, both records go back to their empty values so the next selection
        // records its own background.
        if(originalBackground != null){
            viewHolder.itemView.setBackgroundDrawable(originalBackground);
        }
        if(originalColor != -1){
            viewHolder.itemView.setBackgroundColor(originalColor);
        }
        originalBackground = null;
        originalColor = -1;
        swipeListener.setSwipeEnabled(true);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grids allow dragging in all four directions, while linear lists allow only up and down.
        // No swipe direction is granted.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);

        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    public SwipeCallback setSwipeListener(SwipeListener listener){
        swipeListener = listener;
        return this;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float alpha;
            // Fades the item as it moves: dX 150 on a 600-pixel-wide item gives alpha 0.75, and a
            // full-width swipe gives 0.
            alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        int pos = viewHolder.getAdapterPosition();
        dragListener.onItemSwiped(pos);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Drags are not started by a long press.
        return false;
    }

    public interface SwipeListener{
        public void setSwipeEnabled(boolean enabled);
    }

    public interface DragListener {
        public boolean onItemMove(int formPos, int toPos);

        public void onItemSwiped(int pos);
    }
}
