package capture;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the scanning screen when the camera cannot be used and the user answers the error
 * dialog.
 */
public class CameraErrorCallback implements DialogInterface.OnClickListener {
    private final Activity activity;

    public CameraErrorCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
