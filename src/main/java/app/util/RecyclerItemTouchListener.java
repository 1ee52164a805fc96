/*
 * Turns touches on a RecyclerView into per-item click and long-press calls. Events go to a
 * GestureDetectorCompat, whose listener finds the child view under the touch point and passes its
 * ViewHolder to onItemClick or onItemLongPress. Those two do nothing here, so subclasses override
 * them to act.
 */
package app.util;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private GestureDetectorCompat gestureDetector;
    private RecyclerView recyclerView;

    public RecyclerItemTouchListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetectorCompat(this.recyclerView.getContext(), new GestureListener());
    }

    /**
     * Called from onSingleTapUp with the holder of the tapped item.
     */
    public void onItemClick(RecyclerView.ViewHolder vh) {
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    public void onItemLongPress(RecyclerView.ViewHolder vh) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // The detector is fed here and false is returned. The RecyclerView therefore keeps
        // handling scrolling, and its children still receive the events.
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A touch in the gaps between items or below the last one finds no child and is
            // ignored.
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                RecyclerItemTouchListener.this.onItemLongPress(vh);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                RecyclerItemTouchListener.this.onItemClick(vh);
            }
            // Returns true even when no item was hit.
            return true;
        }
    }
}
