// Stand-in for Chris Banes' PhotoView 1.x (uk.co.senab.photoview.PhotoViewAttacher), which Maven Central does not serve.
package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** Attaches to an ImageView and reports single taps on it (no zooming in this stand-in). */
public class PhotoViewAttacher {
    /** Told of a single tap on the view, with the tap's position in the view. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(final ImageView imageView, boolean zoomable) {
        this.imageView = imageView;
        final GestureDetector detector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (viewTapListener != null) {
                            viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                        }
                        return true;
                    }
                });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        // A click that arrives without touch events (accessibility, tests) counts as a tap too.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(imageView, v.getWidth() / 2f, v.getHeight() / 2f);
                }
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.viewTapListener = listener;
    }
}
