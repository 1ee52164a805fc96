/*
 * Starts a vibration of the given length in milliseconds through the activity's vibrator system
 * service.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibrateUtil {
	/**
	 * 震动
	 * @param duration 以毫秒为单位的震动时间
	 */
	public static void vibrate2(Activity activity , long duration){
		Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(duration);
	}
}
