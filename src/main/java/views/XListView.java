/*
 * Adds pull-to-refresh and pull-to-load gestures to a ListView by tracking raw Y movement in
 * onTouchEvent. Dragging down at the first row grows the header; dragging up at the last row adds
 * to a pulled distance for the footer; each switches to its ready state past a threshold.
 * Releasing the finger turns a ready header into refreshing and a ready footer into loading, calls
 * the listener, and sets flags that block further pulls until stopRefresh or stopLoadMore. The
 * ListView receives every event except the moves that resize the header.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.Date;

/**
 * ListView with pull-down refresh ({@link PullHeaderView} above the rows) and pull-up load-more
 * ({@link LoadMoreFooterView} below them). The footer is in the list only while load-more is
 * enabled. The screen is told through {@link XListViewListener} and ends the indicators with
 * {@link #stopRefresh()} / {@link #stopLoadMore()}.
 */
public class XListView extends ListView {

    /** Told when the user pulls the list down at its top or up at its end. */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Pull distance is divided by this, so the header follows the finger with some resistance. */
    private static final float PULL_RESISTANCE = 1.8f;

    private final PullHeaderView headerView;
    private final LoadMoreFooterView footerView;
    private XListViewListener listener;
    /**
     * Refresh starts on and load-more off; footerAdded records whether the footer is in the list,
     * so it is added and removed only once each.
     */
    private boolean pullRefreshEnabled = true, pullLoadEnabled = false, footerAdded = false;
    private boolean refreshing = false, loading = false;
    /**
     * lastY of -1 means there is no reference point yet; the next move then anchors there, giving
     * a delta of 0 instead of a jump.
     */
    private float lastY = -1, pulledUp = 0;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerView = new PullHeaderView(context);
        footerView = new LoadMoreFooterView(context);
        // Added at construction, so the header always sits at list position 0; the footer waits
        // for setPullLoadEnable(true).
        addHeaderView(headerView, null, true);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        // Collapses a header that may be partly pulled out.
        if (!enable) {
            headerView.setVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (enable && !footerAdded) {
            addFooterView(footerView, null, true);
            footerAdded = true;
        } else if (!enable && footerAdded) {
            removeFooterView(footerView);
            footerAdded = false;
        }
    }

    public void setFootText(String text) {
        footerView.setText(text);
    }

    public void setRefreshTime(Date time) {
        headerView.setRefreshTime(time);
    }

    public void stopRefresh() {
        refreshing = false;
        headerView.setState(PullHeaderView.STATE_NORMAL);
        // Collapses the header at once, without animation.
        headerView.setVisibleHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerView.setState(LoadMoreFooterView.STATE_NORMAL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulledUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                // For example, a move from raw Y 500 to 536 gives a delta of 36, and the header
                // grows by (int) (36 / 1.8) = 20 px.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
                    headerView.setVisibleHeight(headerView.getVisibleHeight() + (int) (deltaY / PULL_RESISTANCE));
                    headerView.setState(headerView.getVisibleHeight() > headerView.getContentHeight()
                            ? PullHeaderView.STATE_READY : PullHeaderView.STATE_NORMAL);
                    // Keeps the list pinned to its top while the header resizes; returning true
                    // skips ListView's own scrolling for this move.
                    setSelection(0);
                    return true;
                }
                // getCount includes the header and footer rows, so this needs the footer to be the
                // last visible row.
                if (pullLoadEnabled && footerAdded && !loading && getLastVisiblePosition() == getCount() - 1
                        && deltaY < 0) {
                    // deltaY is negative here, so pulledUp grows; a 48 px footer turns ready once
                    // more than 86.4 px of upward drag has built up.
                    pulledUp -= deltaY;
                    footerView.setState(pulledUp / PULL_RESISTANCE > footerView.getHeight()
                            ? LoadMoreFooterView.STATE_READY : LoadMoreFooterView.STATE_NORMAL);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger makes the raw Y jump, so the next move re-anchors.
                lastY = -1;
                break;
            default:
                // Up, cancel and any other action end the gesture: a ready header starts a
                // refresh, and any other open header collapses.
                lastY = -1;
                if (!refreshing && headerView.getVisibleHeight() > 0) {
                    if (pullRefreshEnabled && headerView.getState() == PullHeaderView.STATE_READY) {
                        refreshing = true;
                        headerView.setState(PullHeaderView.STATE_REFRESHING);
                        // Holds the header at its natural height while the listener refreshes.
                        headerView.setVisibleHeight(headerView.getContentHeight());
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        headerView.setVisibleHeight(0);
                    }
                }
                // Checked apart from the header, so a ready footer starts loading on the same
                // release.
                if (!loading && footerView.getState() == LoadMoreFooterView.STATE_READY) {
                    loading = true;
                    footerView.setState(LoadMoreFooterView.STATE_LOADING);
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                }
                pulledUp = 0;
                break;
        }
        // Passing the event on keeps the list's normal scrolling, clicks and flings working.
        return super.onTouchEvent(ev);
    }
}
