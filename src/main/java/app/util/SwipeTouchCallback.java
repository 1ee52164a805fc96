package app.util;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

/**
 * Drag and swipe are switched by the constructor flags, and only swipe can change later, through
 * setSwipeEnabled.
 */
abstract public class SwipeTouchCallback extends android.support.v7.widget.a.a_2.a_3 {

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
    public boolean 始() {
        return swipeEnabled;
    }

    @Override
    public boolean 驶() {
        return dragEnabled;
    }

    @Override
    public boolean 驶(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target) {
        return super.驶(recyclerView, viewHolder, target);
    }

    @Override
    public int 驶(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        // Every holder gets the same flag pair given to the constructor.
        return 始(dragFlags, swipeFlags);
    }

    @Override
    public boolean 始(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target) {
        // A move is allowed only when both holders return equal values from 藟() and canMoveBetween
        // accepts their 士() values.
        return viewHolder.藟() == target.藟() && canMoveBetween(viewHolder.士(), target.士());
    }

    @Override
    public void 驶(Canvas c, RecyclerView recyclerView, RecyclerView.w viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Fade out the view as it is swiped out of the parent's bounds (action state 1 is swipe)
        if (actionState == 1) {
            // Opacity falls linearly with the horizontal offset. A shift of half the width gives
            // 0.5, and the full width gives 0.
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.釔.getWidth();
            viewHolder.釔.setAlpha(alpha);
            viewHolder.釔.setTranslationX(dX);
        }

        super.驶(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void 驶(RecyclerView.w viewHolder, int direction) {
        // The direction is ignored. Only the holder's 士() value is passed on.
        onItemSwiped(viewHolder.士());
    }

    @Override
    public void 驶(RecyclerView recyclerView, RecyclerView.w viewHolder, int fromPos, RecyclerView.w target, int toPos, int x, int y) {
        super.驶(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public void 始(RecyclerView.w viewHolder, int actionState) {
        // action state 0 is idle
        if (actionState != 0) {
            onSwipeStart();
        }
    }

    @Override
    public void 示(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        // Restores the opacity that the swipe fade may have lowered, before the view can be
        // reused.
        viewHolder.釔.setAlpha(1.0f);
        super.示(recyclerView, viewHolder);
    }

    public void setSwipeEnabled(final boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
