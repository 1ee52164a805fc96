/*
 * Adapts ItemTouchHelper.Callback for a RecyclerView. Drag and swipe are turned on by flags set in
 * the constructor, every item gets the same movement directions, and a swiped item fades as it
 * moves. Subclasses decide whether two positions may swap, act on a swiped position, and react
 * when a drag or swipe starts.
 */
package app.util;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

abstract public class SwipeTouchCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {

    /**
     * Long-press drag is fixed at construction, while swiping can be switched later through
     * setSwipeEnabled.
     */
    private boolean dragEnabled = false;
    private boolean swipeEnabled = false;
    private int dragFlags = 0;
    private int swipeFlags = 0;

    public SwipeTouchCallback(boolean itemDragEnabled, boolean itemSwipeEnabled, int dragFlags, int swipeFlags) {
        this.dragEnabled = itemDragEnabled;
        this.swipeEnabled = itemSwipeEnabled;
        this.dragFlags = dragFlags;
        this.swipeFlags = swipeFlags;
    }

    public abstract void onItemSwiped(int position);
    public abstract void onSwipeStart();
    public abstract boolean canMoveBetween(int srcPos, int dstPos);

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return super.canDropOver(recyclerView, viewHolder, target);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The same direction flags apply to every holder, whatever its view type.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // A move is allowed only when both holders return equal values from getItemViewType() and canMoveBetween
        // accepts their getAdapterPosition() values.
        return viewHolder.getItemViewType() == target.getItemViewType() && canMoveBetween(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Fade out the view as it is swiped out of the parent's bounds (action state 1 is swipe)
        if (actionState == 1) {
            // Alpha falls linearly with the swipe offset: on an item 1080 pixels wide, a dX of
            // -270 gives 0.75, and a full-width swipe reaches 0.
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }

        // The superclass call runs for every action state, so drags keep the default drawing.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored. Only the holder's getAdapterPosition() value is passed on.
        onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // action state 0 is idle
        if (actionState != 0) {
            // Fires for drags as well as swipes, because any state other than idle counts.
            onSwipeStart();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Restores full opacity when the interaction ends, since the swipe fade may have lowered
        // it.
        viewHolder.itemView.setAlpha(1.0f);
        super.clearView(recyclerView, viewHolder);
    }

    public void setSwipeEnabled(final boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
