package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator under a ViewPager: one dot per page, and a highlighted dot that follows the
 * pager's scroll position.
 */
public class CursorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private float position;

    public CursorView(Context context) {
        super(context);
    }

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    /** page plus the fraction it is scrolled towards the next page. */
    public void updatePosition(int page, float offset) {
        this.position = page + offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        float radius = Math.min(getHeight() / 2f, 4 * getResources().getDisplayMetrics().density);
        float gap = radius * 4;
        float startX = (getWidth() - gap * (count - 1)) / 2f;
        float centerY = getHeight() / 2f;
        paint.setColor(0xFFCCCCCC);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + gap * i, centerY, radius, paint);
        }
        paint.setColor(0xFF3F88E8);
        canvas.drawCircle(startX + gap * position, centerY, radius, paint);
    }
}
