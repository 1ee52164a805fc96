package capture;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.fensatra.t1fx.activity.BaseScanActivity;

import app.util.VibrateUtil;
import camera.CameraManager;

/**
 * Keeps the scanner's sound settings: with "preferences_play_beep" on, the volume keys of the
 * scanning screen control the media volume the beep plays at, and each decoded code plays the
 * app's scan sound; with "preferences_vibrate" on, it also vibrates.
 */
public class BeepManager {
    private final Activity activity;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void updatePrefs(CameraManager cameraManager) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        playBeep = prefs.getBoolean("preferences_play_beep", true);
        vibrate = prefs.getBoolean("preferences_vibrate", false);
        // A phone set to silent or vibrate plays no beep.
        AudioManager audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        if (playBeep) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (activity instanceof BaseScanActivity) {
                ((BaseScanActivity) activity).initSounds();
            }
        }
    }

    /** After a decoded code: the app's scan sound and/or a short vibration, as the settings say. */
    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && activity instanceof BaseScanActivity) {
            ((BaseScanActivity) activity).playScanSound();
        }
        if (vibrate) {
            VibrateUtil.vibrate2(activity, 200L);
        }
    }

    public synchronized void close() {
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }
}
