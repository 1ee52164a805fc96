/*
 * Pull-down header for XListView: an inner vertical layout holds a hint line and an optional
 * last-refresh line, and XListView drives its height through setVisibleHeight as the finger moves.
 * getContentHeight gives the natural height, which serves as the threshold for the ready state and
 * as the height held while refreshing. setState only changes the hint text; the caller decides the
 * transitions.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Header row of an {@link XListView}: hidden (zero height) until the list is pulled down at its
 * top, then shows the pull hint, the refreshing state and the last refresh time.
 */
public class PullHeaderView extends LinearLayout {
    public static final int STATE_NORMAL = 0, STATE_READY = 1, STATE_REFRESHING = 2;

    /**
     * The child whose layout height is the visible height; it starts at 0, so the header takes no
     * room in the list.
     */
    private final LinearLayout content;
    private final TextView hintText, timeText;
    private int state = STATE_NORMAL;

    public PullHeaderView(Context context) {
        this(context, null);
    }

    public PullHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        hintText = new TextView(context);
        hintText.setGravity(Gravity.CENTER);
        hintText.setText(R.string.xlistview_header_hint_normal);
        timeText = new TextView(context);
        timeText.setGravity(Gravity.CENTER);
        timeText.setVisibility(View.GONE);
        content.addView(hintText);
        content.addView(timeText);
        // A height of 0 at the start hides the header; the MATCH_PARENT width lets the centred
        // text span the row.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    /** Height of the header when fully shown; it is measured on first use. */
    public int getContentHeight() {
        // It is measured unconstrained on every call, so the result follows the current content
        // and grows once the time line becomes visible.
        content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return content.getMeasuredHeight();
    }

    public int getVisibleHeight() {
        // Reads the requested layout height rather than the drawn height, so a value set by
        // setVisibleHeight shows up immediately, before the next layout pass.
        return content.getLayoutParams().height;
    }

    public void setVisibleHeight(int height) {
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        // An upward drag can ask for a negative height; it is clamped to 0.
        params.height = Math.max(0, height);
        content.setLayoutParams(params);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // XListView calls this on every move event, and a repeated state returns early instead of
        // resetting the text each time.
        if (this.state == state) {
            return;
        }
        this.state = state;
        switch (state) {
            case STATE_READY:
                hintText.setText(R.string.xlistview_header_hint_ready);
                break;
            case STATE_REFRESHING:
                hintText.setText(R.string.xlistview_header_hint_loading);
                break;
            default:
                hintText.setText(R.string.xlistview_header_hint_normal);
                break;
        }
    }

    public void setRefreshTime(Date time) {
        // Formats the time as year-month-day and 24-hour time into the resource template, then
        // shows the line, which also raises getContentHeight.
        timeText.setText(getResources().getString(R.string.xlistview_header_last_time,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time)));
        timeText.setVisibility(View.VISIBLE);
    }
}
