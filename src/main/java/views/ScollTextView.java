package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Log text view that keeps its last line in sight: appended text scrolls the view to the end.
 * setVisibleLines limits the height to a number of lines.
 */
public class ScollTextView extends TextView {

    public ScollTextView(Context context) {
        super(context);
    }

    public ScollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibleLines(int lines) {
        setHeight(getLineHeight() * lines + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public void append(CharSequence text, int start, int end) {
        super.append(text, start, end);
        post(new Runnable() {
            @Override
            public void run() {
                if (getLayout() != null) {
                    int scroll = getLayout().getLineTop(getLineCount()) - getHeight()
                            + getPaddingTop() + getPaddingBottom();
                    scrollTo(0, Math.max(0, scroll));
                }
            }
        });
    }
}
