/*
 * Owns the looper thread that frames are decoded on. The constructor builds one hint map from the
 * base hints, the formats and an optional character set. run() creates a DecodeHandler with that
 * map on this thread, and getHandler() blocks callers until that handler exists. start() must
 * therefore come before getHandler(), or the caller waits forever.
 */
package capture;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fensatra.t1fx.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import camera.CameraManager;

/**
 * The thread that decodes preview frames. Without explicit formats it reads them from the scanner
 * preferences: "preferences_decode_1D" (product and industrial bar codes) and
 * "preferences_decode_QR".
 */
final class DecodeThread extends Thread {
    /**
     * These are the bundle keys under which DecodeHandler passes the JPEG thumbnail and its width
     * ratio.
     */
    static final String BARCODE_BITMAP = "barcode_bitmap";
    static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final Map<DecodeHintType, Object> hints;
    /**
     * Counted down once in run() after the handler is assigned; awaiting it also makes that
     * assignment visible to the calling thread.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivity activity, CameraManager cameraManager, Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints, String characterSet) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        // A fresh EnumMap, so hints added here never change the caller's map.
        hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // Preferences are read only when no formats are given. Each defaults to true, and with
        // both switched off the set stays empty.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
            if (prefs.getBoolean("preferences_decode_1D", true)) {
                decodeFormats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                        BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
                        BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
            }
            if (prefs.getBoolean("preferences_decode_QR", true)) {
                decodeFormats.add(BarcodeFormat.QR_CODE);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler() {
        try {
            // If interrupted, this returns whatever handler is set, which may still be null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity, cameraManager, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
