/*
 * Runs on the decode thread's looper. Each R.id.decode message carries a preview frame, with its
 * width in arg1 and its height in arg2. The frame is turned upright in portrait, cropped by the
 * camera manager into a luminance source and passed to one reused zxing reader. Exactly one
 * message goes back to the activity's handler per frame, and R.id.quit ends the loop.
 */
package capture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.CaptureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import camera.CameraManager;

/**
 * Decodes one preview frame on the decode thread and reports R.id.decode_succeeded (with the code
 * and a thumbnail of the scan box) or R.id.decode_failed to the activity's handler.
 */
final class DecodeHandler extends Handler {
    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader multiFormatReader;
    /**
     * Cleared by R.id.quit; from then on every message still queued is ignored.
     */
    private boolean running = true;

    DecodeHandler(CaptureActivity activity, CameraManager cameraManager, Map<DecodeHintType, Object> hints) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            running = false;
            // Looper.myLooper() is this decode thread's own looper, so quitting it ends the
            // thread's loop.
            Looper looper = Looper.myLooper();
            if (looper != null) looper.quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        // The camera delivers landscape frames; in portrait the luminance plane is turned upright.
        if (cameraManager.isPortrait()) {
            // Only the width*height luminance bytes are kept, turned a quarter turn clockwise.
            // With width 4 and height 3, pixel (1, 0) goes to index 1*3+3-0-1 = 5, which is row 1,
            // column 2 of the 3-wide result.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int tmp = width;
            width = height;
            height = tmp;
        }
        Result rawResult = null;
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        // A null source leaves rawResult null, so the frame is reported as failed.
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // nothing found in this frame
            } finally {
                // This runs whether or not a code was found, so each frame starts with a reset
                // reader.
                multiFormatReader.reset();
            }
        }
        Handler handler = activity.getHandler();
        // Without an activity handler the outcome has nowhere to go and is dropped.
        if (handler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            int[] pixels = source.renderThumbnail();
            int thumbWidth = source.getThumbnailWidth();
            int thumbHeight = source.getThumbnailHeight();
            // The pixel array is read row by row with a stride of thumbWidth.
            Bitmap thumbnail = Bitmap.createBitmap(pixels, 0, thumbWidth, thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bundle carries the thumbnail as JPEG bytes at quality 50, not as a Bitmap.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, out);
            bundle.putByteArray(DecodeThread.BARCODE_BITMAP, out.toByteArray());
            // This is the thumbnail-to-source width ratio. For example, a 120-pixel thumbnail of a
            // 240-pixel source gives 0.5.
            bundle.putFloat(DecodeThread.BARCODE_SCALED_FACTOR, (float) thumbWidth / source.getWidth());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(handler, R.id.decode_failed).sendToTarget();
        }
    }
}
