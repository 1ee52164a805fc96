package com.fensatra.t1fx.scan;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import start.AppDriver;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a camera scan (the test's helper, not the app's): the window system hands
 * CaptureActivity its preview surface, and the camera (Robolectric's ShadowCamera) delivers a
 * preview frame in the format the app asks for (NV21, the camera's landscape frame) holding a
 * picture of an EAN-13 barcode, upright as the user holds the phone.
 */
public final class Camera {
    private Camera() {
    }

    /** Points the camera of the scanning screen on top at a printed EAN-13 of code. */
    public static void show(AppDriver app, String code) throws Exception {
        Activity top = app.top();
        if (!(top instanceof CaptureActivity)) {
            throw new AssertionError("no scanning screen on top: " + top);
        }
        CaptureActivity capture = (CaptureActivity) top;
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        android.hardware.Camera camera = openCamera(capture);
        if (camera == null) {
            for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, 0, preview.getWidth(), preview.getHeight());
            }
            app.step("wait 300");
            camera = openCamera(capture);
        }
        if (camera == null) {
            throw new AssertionError("the scanning screen opened no camera");
        }
        // the user takes a moment to point the phone at the code (the scanner may wait before it looks again)
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height,
                capture.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_PORTRAIT));
        app.step("wait 1000");
    }

    private static android.hardware.Camera openCamera(CaptureActivity capture) throws Exception {
        Object manager = capture.getCameraManager();
        if (manager == null) {
            return null;
        }
        Field f = manager.getClass().getDeclaredField("camera");
        f.setAccessible(true);
        return (android.hardware.Camera) f.get(manager);
    }

    /** An NV21 frame of width x height (landscape) showing the barcode upright to the user. */
    static byte[] frame(String code, int width, int height, boolean portrait) {
        // the picture as the user sees it
        int uw = portrait ? height : width;
        int uh = portrait ? width : height;
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, uw * 3 / 4, uh / 3);
        int left = (uw - bars.getWidth()) / 2;
        int top = (uh - bars.getHeight()) / 2;
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // the sensor's landscape pixel (x, y) is shown at (height - 1 - y, x) in portrait
                int ux = portrait ? height - 1 - y : x;
                int uy = portrait ? x : y;
                int bx = ux - left;
                int by = uy - top;
                boolean black = bx >= 0 && by >= 0 && bx < bars.getWidth() && by < bars.getHeight() && bars.get(bx, by);
                nv21[x + y * width] = (byte) (black ? 16 : 235);
            }
        }
        return nv21;
    }
}
