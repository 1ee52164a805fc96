package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

/**
 * Footer row of an {@link XListView}: shows what pulling up (or tapping it) does, the loading
 * state, or a text set by the screen ("no more rows", "tap to retry", ...).
 */
public class LoadMoreFooterView extends LinearLayout {
    public static final int STATE_NORMAL = 0, STATE_READY = 1, STATE_LOADING = 2;

    private final TextView hintText;
    private String text;
    private int state = STATE_NORMAL;

    public LoadMoreFooterView(Context context) {
        this(context, null);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        hintText = new TextView(context);
        hintText.setGravity(Gravity.CENTER);
        addView(hintText);
        text = context.getString(R.string.xlistview_footer_hint_normal);
        hintText.setText(text);
    }

    /** The text shown while the footer is idle. */
    public void setText(String text) {
        this.text = text;
        if (state == STATE_NORMAL) {
            hintText.setText(text);
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_READY:
                hintText.setText(R.string.xlistview_footer_hint_ready);
                break;
            case STATE_LOADING:
                hintText.setText(R.string.xlistview_header_hint_loading);
                break;
            default:
                hintText.setText(text);
                break;
        }
    }
}
