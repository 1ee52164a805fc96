package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view of one table row that reports its own scrolling, so the header, the
 * footer and the other rows can be moved to the same offset.
 */
public class BothMovingScrollView extends HorizontalScrollView {

    /**
     * Told about every scroll of the view it is set on.
     */
    public interface ScrollChangeListener {
        void onScrollChanged(BothMovingScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private ScrollChangeListener viewChangeCallBack;

    public BothMovingScrollView(Context context) {
        super(context);
    }

    public BothMovingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BothMovingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewChangeCallBack(ScrollChangeListener viewChangeCallBack) {
        this.viewChangeCallBack = viewChangeCallBack;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener scrolls the others with scrollTo, which does not call back when the
        // offset is already the same, so the views do not echo each other endlessly.
        if (viewChangeCallBack != null && (l != oldl || t != oldt)) {
            viewChangeCallBack.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
