package capture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanning screen after five minutes without a scan, so the camera does not run on.
 */
public class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    /** Starts counting again, e.g. after each scan. */
    public synchronized void onActivity() {
        cancel();
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public synchronized void start() {
        onActivity();
    }

    public synchronized void cancel() {
        handler.removeCallbacks(finishTask);
    }

    public void shutdown() {
        cancel();
    }
}
