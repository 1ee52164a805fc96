// Stands in for XRefreshView (com.huxq17.xrefreshview, not on Maven Central): a container whose
// child is pulled down to refresh; the listener's onRefresh runs once per pull, until stopRefresh.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Draws no header or footer: a pull only shifts the child down by half the finger's travel, unlike
 * XRefreshView, which shows its refresh header while pulling and refreshing.
 */
public class XRefreshView extends FrameLayout {

    public interface XRefreshViewListener {
        void onRefresh();

        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);

        void onHeaderMove(double headerMovePercent, int offsetY);
    }

    private XRefreshViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean refreshing;
    private final int touchSlop;
    private float downY;
    private boolean dragging;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    /**
     * The flag is stored but never read, and onLoadMore is never called: this stub has no pull-up
     * loading, unlike XRefreshView, which loads more on a pull-up when enabled.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    /** Ends the refresh the last pull started, so the next pull refreshes again. */
    public void stopRefresh() {
        refreshing = false;
        if (getChildCount() > 0) {
            getChildAt(0).setTranslationY(0);
        }
    }

    private float pullDistance() {
        return getHeight() > 0 ? getHeight() / 6f : 120;
    }

    private boolean childAtTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || !pullRefreshEnable || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop && childAtTop()) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        float offset = Math.max(0, ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (getChildCount() > 0) {
                    getChildAt(0).setTranslationY(offset);
                }
                if (listener != null) {
                    listener.onHeaderMove(Math.min(1.0, offset / pullDistance()), (int) offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (offset >= pullDistance() && listener != null) {
                    refreshing = true;
                    listener.onRefresh();
                    listener.onRefresh(true);
                } else {
                    stopRefresh();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                stopRefresh();
                return true;
            default:
                return true;
        }
    }
}
