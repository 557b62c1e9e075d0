/*
 * Keeps one process-wide camera holder and hands out the camera through it. init replaces the
 * holder whenever the application context differs. Callers then call openDriver with a surface
 * holder, startPreview, and requestPreviewFrame. Each requested frame is delivered once, so the
 * caller asks again for every frame it wants. The previewing flag gates the preview calls and
 * frame requests. closeDriver stops the preview, then releases and clears the camera, so a later
 * openDriver opens it afresh.
 */
package com.talrator.tujun2.zxing;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera used by the scanner (CaptureActivity) and the torch (LightControl). init
 * once, then get(); getCamera() is null while the driver is closed.
 */
public final class CameraManager {
    private static final String TAG = "CameraManager";
    /**
     * Static, so get() returns whatever the latest init built, and null before any init.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    /**
     * True between startPreview and stopPreview, which makes repeated start or stop calls no-ops.
     */
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // Compares against the application context, so activities of one application share this
        // holder and any camera it has open.
        if (cameraManager == null || cameraManager.context != app) {
            cameraManager = new CameraManager(app);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Opens the camera (once) and shows its preview on the holder's surface.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous-picture focus is set only when the device lists it; otherwise the camera
            // keeps its default focus mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            // Only the on-screen preview is turned; preview-callback frames keep the sensor's
            // orientation.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
        }
        // Runs even when the camera was already open, so a new holder replaces the old surface.
        camera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (camera != null) {
            // Stopping first also clears any pending one-shot callback before release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clears a frame requested before the stop, so that frame is not delivered.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Hands the next preview frame (NV21) to the callback, once. Does nothing unless previewing.
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(callback);
        } else {
            // The request is dropped, not queued: startPreview delivers nothing until
            // requestPreviewFrame is called again.
            Log.d(TAG, "requestPreviewFrame while not previewing");
        }
    }
}
