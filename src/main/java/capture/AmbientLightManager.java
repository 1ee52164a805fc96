/*
 * Follows the light sensor only while the saved front-light mode is "AUTO", and on each reading
 * switches the torch through the CameraManager of the CaptureActivity it was built with. start
 * registers the listener, and stop (which close just calls) unregisters it. Readings between the
 * two thresholds leave the torch as it is, a gap that keeps it from toggling back and forth near a
 * single light level.
 */
package capture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.fensatra.t1fx.activity.CaptureActivity;

import camera.CameraManager;

/**
 * With "preferences_front_light_mode" set to AUTO, turns the torch of CaptureActivity's camera on
 * in the dark and off again in bright light, using the light sensor.
 */
public class AmbientLightManager implements SensorEventListener {
    /**
     * At or below 45 lux the torch goes on, at or above 450 lux it goes off; a reading of 100 lux
     * changes nothing.
     */
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final Context context;
    /**
     * Non-null only while the listener is registered; stop relies on this to know whether there is
     * anything to unregister.
     */
    private Sensor lightSensor;

    public AmbientLightManager(Context context) {
        this.context = context;
    }

    public void start() {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("preferences_front_light_mode", "OFF");
        // Any other mode, including the default "OFF" when the key is unset, registers nothing; a
        // device with no light sensor also leaves lightSensor null.
        if ("AUTO".equals(mode)) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /** Stops following the light; the torch stays as it is. */
    public void stop() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            lightSensor = null;
        }
    }

    public void close() {
        stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!(context instanceof CaptureActivity)) {
            return;
        }
        CameraManager cameraManager = ((CaptureActivity) context).getCameraManager();
        float lux = event.values[0];
        if (cameraManager != null) {
            if (lux <= TOO_DARK_LUX) {
                cameraManager.setTorch(true);
            } else if (lux >= BRIGHT_ENOUGH_LUX) {
                cameraManager.setTorch(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
