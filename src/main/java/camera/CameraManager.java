package camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for CaptureActivity, runs its preview and hands single preview frames to
 * the decode thread. The framing rectangle is the part of the screen (and of the preview) that is
 * scanned.
 */
public class CameraManager {
    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_WIDTH = 1200;
    private static final int MAX_FRAME_HEIGHT = 675;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    /** Screen size in pixels; the preview size is the camera's own (landscape) size. */
    private Point screenResolution;
    private Point previewResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private Handler previewHandler;
    private int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera theCamera) {
            Handler handler = previewHandler;
            Point size = previewResolution;
            // One frame per request: the handler asks again after each decode.
            if (handler != null && size != null) {
                handler.obtainMessage(previewMessage, size.x, size.y, data).sendToTarget();
                previewHandler = null;
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            try {
                theCamera = Camera.open();
            } catch (RuntimeException e) {
                throw new IOException("无法打开摄像头", e);
            }
            if (theCamera == null) {
                throw new IOException("无法打开摄像头");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        configure(theCamera);
    }

    private void configure(Camera theCamera) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        boolean portrait = screenResolution.x < screenResolution.y;
        Camera.Parameters parameters = theCamera.getParameters();
        // The preview size closest in area to the screen, compared in the camera's landscape frame.
        int longSide = Math.max(screenResolution.x, screenResolution.y);
        int shortSide = Math.min(screenResolution.x, screenResolution.y);
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            long bestDiff = Long.MAX_VALUE;
            for (Camera.Size size : sizes) {
                long diff = Math.abs((long) size.width * size.height - (long) longSide * shortSide);
                if (size.width >= size.height && diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            previewResolution = new Point(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        theCamera.setParameters(parameters);
        theCamera.setDisplayOrientation(portrait ? 90 : 0);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    /** Torch on or off; cameras without a torch ignore it. */
    public synchronized void setTorch(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * The next preview frame goes to handler as message (arg1 = width, arg2 = height, obj = the
     * YUV bytes).
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** The scan box on the screen: 5/8 of each side, centred, within the size limits. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (screenResolution == null) {
                return null;
            }
            int width = limit(screenResolution.x * 5 / 8, MAX_FRAME_WIDTH);
            int height = limit(screenResolution.y * 5 / 8, MAX_FRAME_HEIGHT);
            if (screenResolution.x < screenResolution.y) {
                // Portrait: a square box suits both 1D and 2D codes.
                height = width;
            }
            int left = (screenResolution.x - width) / 2;
            int top = (screenResolution.y - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    private static int limit(int size, int max) {
        return Math.max(MIN_FRAME_SIZE, Math.min(size, max));
    }

    /**
     * The scan box in the coordinates of a frame as the decoder sees it: in portrait the frame is
     * turned upright first, so its width is the preview's short side.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect rect = getFramingRect();
            if (rect == null || previewResolution == null) {
                return null;
            }
            boolean portrait = screenResolution.x < screenResolution.y;
            int frameWidth = portrait ? previewResolution.y : previewResolution.x;
            int frameHeight = portrait ? previewResolution.x : previewResolution.y;
            framingRectInPreview = new Rect(
                    rect.left * frameWidth / screenResolution.x,
                    rect.top * frameHeight / screenResolution.y,
                    rect.right * frameWidth / screenResolution.x,
                    rect.bottom * frameHeight / screenResolution.y);
        }
        return framingRectInPreview;
    }

    public synchronized boolean isPortrait() {
        return screenResolution != null && screenResolution.x < screenResolution.y;
    }

    /** The luminance of the scan box of an upright frame of width x height. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
