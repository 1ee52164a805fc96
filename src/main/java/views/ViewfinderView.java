/*
 * Overlay for a barcode-scanning camera preview that asks the CameraManager for its framing
 * rectangle on every draw. Four translucent rectangles darken everything outside the box, eight
 * bars mark its corners, and a red line across its middle is drawn on every other frame. Each draw
 * schedules the next one 80 ms later, so the view keeps animating while it is shown. Nothing is
 * drawn until setCameraManager supplies a manager that returns a non-null rectangle.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside the scan box of the CameraManager and
 * draws the box's frame and a red scan line across its middle.
 */
public final class ViewfinderView extends View {
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFF00FF00;
    private static final int LASER_COLOR = 0xFFFF0000;
    /**
     * Milliseconds between redraws; the line is on for one period and off for the next.
     */
    private static final long ANIMATION_DELAY = 80L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    private boolean laserOn = true;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /** Redraws the viewfinder, e.g. when a new scan starts. */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The side and bottom strips use bottom + 1 and right + 1, so the mask starts one pixel
        // past the box edges and the box itself stays clear.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setColor(FRAME_COLOR);
        // The corner arms scale with the box: a 480 px wide box gives 40 px arms, and any box
        // under 60 px wide gets the 4 px minimum.
        int corner = Math.max(4, frame.width() / 12);
        int thick = 6;
        // the four corners of the box
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);

        // The scan line blinks while the camera looks for a code.
        if (laserOn) {
            paint.setColor(LASER_COLOR);
            int middle = frame.height() / 2 + frame.top;
            // A 3 px tall bar from middle - 1 to middle + 2, inset 2 px on the left and 1 px on
            // the right.
            canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
        }
        // Toggled after drawing, so the line alternates between shown and hidden on successive
        // frames.
        laserOn = !laserOn;
        // Asks for a redraw of the box area only, where the line changes; this keeps the animation
        // running.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
