/*
 * Runs a camera barcode scanner: it opens the camera once the preview surface exists and lets
 * CaptureActivityHandler drive decoding, with decoded results arriving in handleDecode. onResume
 * builds a new CameraManager and either opens the camera at once or waits for surfaceCreated, and
 * onPause tears down the handler, timers, beep, light sensor and camera driver in that order.
 * handleDecode beeps, marks the result points on the thumbnail and passes the text to onScanned.
 * Without the "isgoodsadd" extra, the text is returned to the caller as RESULT_OK and the screen
 * closes; with it, the onScanResult hook receives it and scanning stays open.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.fensatra.t1fx.R;

import camera.CameraManager;

import capture.AmbientLightManager;
import capture.BeepManager;
import capture.CameraErrorCallback;
import capture.CaptureActivityHandler;
import capture.InactivityTimer;

import java.io.IOException;

import app.util.DialogUtil;

import views.ViewfinderView;

/**
 * Opens the camera and scans barcodes through a viewfinder.
 */
public class CaptureActivity extends BaseScanActivity implements SurfaceHolder.Callback {
    private static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Returns the manager from the latest onResume; a new instance replaces it on every resume.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }


    /**
     * Whether the preview surface currently exists; it decides whether onResume opens the camera
     * directly or waits for surfaceCreated.
     */
    private boolean hasSurface;
    private CameraManager cameraManager;
    /**
     * Null while paused and until the camera driver opens; initCamera2 creates it.
     */
    protected CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;
    /**
     * Read from the "isgoodsadd" extra; it selects continuous scanning with extra layouts instead
     * of returning a single result.
     */
    private boolean isGoodsAdd;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        hasSurface = false;

        actionVisible =false;
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        ambientLightManager = new AmbientLightManager(this);
        beepManager = new BeepManager(this);

        viewfinderView = (ViewfinderView) findView(R.id.viewfinder_view);

        // With readAgain false, preference defaults are only written if they have never been
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        isGoodsAdd = getIntent().getBooleanExtra("isgoodsadd", false);
        if (!isGoodsAdd) {
            findView(R.id.scansetLyaout).setVisibility(View.GONE);
            findView(R.id.filterLayout).setVisibility(View.GONE);
        }
        // When the orientation preference is on, the screen is locked to whichever orientation it
        // is in now.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "preferences_orientation", false)) {
            setRequestedOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // Lets subclasses react before the activity finishes.
        onCaptureFinished();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calling the lifecycle methods directly tears the camera down and rebuilds it with a new
        // CameraManager for the new configuration.
        onPause();
        onResume();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys switch the torch off and on and are consumed, so they no longer change the
        // volume here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.setTorch(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onPause() {
        if (handler != null) {
            // The decode handler is stopped and cleared before the camera driver is closed further
            // down.
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.cancel();
        beepManager.close();
        ambientLightManager.close();
        cameraManager.closeDriver();
        // If the surface never appeared, the callback added in onResume is still registered and is
        // removed so surfaceCreated cannot open the camera while paused.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findView(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh manager is made on each resume and handed to the viewfinder so it draws with the
        // current camera.
        cameraManager = new CameraManager(getApplication());

        viewfinderView.setCameraManager(cameraManager);


        handler = null;
        ambientLightManager.start();
        beepManager.updatePrefs(cameraManager);
        inactivityTimer.start();

        SurfaceView surfaceView = (SurfaceView) findView(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera2(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }

    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // A null holder is only logged; initCamera2 then throws IllegalStateException for it.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Only the first creation opens the camera; repeated callbacks while the surface exists
        // are ignored.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Cleared so the next onResume waits for a new surfaceCreated instead of using a destroyed
        // surface.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    protected void onCaptureFinished() {

    }

    /**
     * Posts a restart_preview message after the given milliseconds; it does nothing while paused,
     * because the handler is null then.
     */
    public void restartPreview(long time) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview,time);
        }
    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param rawResult   The contents of the barcode.
     * @param scaleFactor amount by which thumbnail was scaled
     * @param barcode     A greyscale bitmap of the camera data which was decoded.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        // A bitmap is present only for live frames; the light sensor is then stopped and the
        // points are drawn onto that bitmap.
        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) {
            // Live scan: draw the result points onto the thumbnail
            ambientLightManager.stop();
            drawResultPoints(barcode, scaleFactor, rawResult);
        }
        onScanned(rawResult.getText());
    }
    @Override
    protected void onScanned(String result) {
        // An empty result only shows a toast; super.onScanned runs afterwards in every case.
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(CaptureActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            intent.putExtras(bundle);
            if(isGoodsAdd){

                onScanResult(result);
            }else {
                // Returns the text under the "result" key and closes the scanner.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        super.onScanned(result);
    }

    /**
     * Empty hook for goods-add mode; subclasses override it to consume each scanned code while
     * scanning continues.
     */
    protected void onScanResult(String result){

    }
    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A late surface callback after the camera is already open is logged and ignored.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (handler == null) {
                // The handler is created only after openDriver succeeds, so a failed open leaves
                // it null and no decoding runs.
                handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    private void showCameraError() {
        // Both dialog buttons use a CameraErrorCallback for this activity.
        DialogUtil.showConfirmDialog(CaptureActivity.this,getString(R.string.msg_camera_framework_bug),new CameraErrorCallback(this),new CameraErrorCallback(this));
    }

    /**
     * Two points give one line with stroke 4; four points in UPC-A or EAN-13 give two lines at the
     * default stroke; any other count gives dots with stroke 10. Coordinates are scaled, so a
     * point at x=100 with scaleFactor 0.5 is drawn at x=50.
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.result_points));
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4
                    && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                // Hacky special case -- draw two lines, for the barcode and
                // metadata
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
                drawLine(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
        }
    }

    /**
     * Skips the line if either end point is null.
     */
    private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.capture);
    }

    /**
     * Left empty, so this screen sets up no toolbar.
     */
    @Override
    protected void initToolbar() {

    }

}
