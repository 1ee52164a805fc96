/*
 * A drawn toggle that flips on each click and tells its listener only when the state actually
 * changes, whether from a tap or from code. It measures 48 x 26 dp unless the parent fixes the
 * size, and draws a rounded track with a white knob at the left (off) or right (on) end.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch. Tapping it or calling setToggleState with a new state tells the SwitchListener.
 */
public class SwitchBtn extends View implements View.OnClickListener {

    public interface SwitchListener {
        void onSwitchChanged(boolean on);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggled;
    private SwitchListener mListener;

    public SwitchBtn(Context context) {
        this(context, null);
    }

    public SwitchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setmListener(SwitchListener listener) {
        this.mListener = listener;
    }

    public void setToggleState(boolean on) {
        // Setting the current value returns early, so restoring the same state neither redraws nor
        // calls the listener.
        if (toggled == on) {
            return;
        }
        toggled = on;
        invalidate();
        if (mListener != null) {
            mListener.onSwitchChanged(on);
        }
    }

    public boolean isToggled() {
        return toggled;
    }

    @Override
    public void onClick(View v) {
        setToggleState(!toggled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps 48 x 26 dp as the wanted size but yields to an exact size, or to a
        // smaller at-most limit, from the parent.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (26 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight(), w = getWidth();
        rect.set(0, 0, w, h);
        paint.setColor(toggled ? 0xFF4CD964 : 0xFFDDDDDD);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(0xFFFFFFFF);
        // The knob is 2 px smaller than half the height, leaving a rim of track colour; a height
        // of 52 gives r = 24, centred at x 26 or at w - 26.
        float r = h / 2 - 2;
        canvas.drawCircle(toggled ? w - h / 2 : h / 2, h / 2, r, paint);
    }
}
