/*
 * Starts the camera only when three conditions hold together: the camera source exists, the
 * preview surface is ready and the camera permission is granted. Each condition arrives through
 * its own callback (onCreate, surfaceCreated, onRequestPermissionsResult), and each one calls
 * startCamera, which returns early until the last condition is met. The subclass supplies the
 * detector and camera settings in onCreate, and the detector pushes its results back through
 * receiveDetections on its own thread.
 */
package com.drabefen.medicinechest.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.MedicineApp;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.drabefen.medicinechest.R;

import java.io.IOException;

/**
 * Shows the camera preview and feeds its frames to a detector; the subclass reads the detections
 * and answers with succeed. Back returns CommonStatusCodes.CANCELED, a camera failure
 * CommonStatusCodes.ERROR. Without a working detector nothing is read and the screen stays open
 * until back.
 */
public abstract class CameraScanActivity<T> extends AppCompatActivity implements SurfaceHolder.Callback, Detector.Processor<T> {
    /**
     * Request code for the camera permission; results with other codes go to the superclass.
     */
    private static final int PERMISSION_CAMERA = 2;

    private final int layout;
    private final int previewId;
    private SurfaceView preview;
    private Detector<T> detector;
    private CameraSource cameraSource;
    /**
     * Set and cleared by the surface callbacks, because the camera may only start on a live
     * surface.
     */
    private boolean surfaceReady;

    protected CameraScanActivity(int layout, int previewId) {
        this.layout = layout;
        this.previewId = previewId;
    }

    protected abstract Detector<T> createDetector();

    /**
     * The camera settings for the detector.
     */
    protected abstract CameraSource.Builder configureCamera(CameraSource.Builder builder);

    /**
     * Returns the result with CommonStatusCodes.SUCCESS; called on the detector thread.
     */
    protected void succeed(final Intent data) {
        // setResult and finish share one runnable, so the result is always set before the activity
        // finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
    }

    private void startCamera() {
        // The early return lets every caller try without knowing the order in which the conditions
        // arrived. When permission was granted beforehand, surfaceCreated is the call that
        // actually starts the camera.
        if (cameraSource == null || !surfaceReady ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraSource.start(preview.getHolder());
        } catch (IOException e) {
            // The camera could not be opened; the caller gets ERROR and no data.
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MedicineApp.init(this);
        setContentView(layout);
        preview = (SurfaceView) findViewById(previewId);

        detector = createDetector();
        // The processor must be set before frames flow; this activity receives them through
        // receiveDetections.
        detector.setProcessor(this);
        // The detector is not operational until Play services has its module (never under a test
        // host); then no camera is opened.
        if (!detector.isOperational()) {
            return;
        }
        // configureCamera receives the builder with the back camera already chosen and may
        // override any setting.
        cameraSource = configureCamera(new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)).build();
        // Registered only once the camera source exists, so the surface callbacks never see a null
        // cameraSource.
        preview.getHolder().addCallback(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without permission the camera waits; the answer comes back through
            // onRequestPermissionsResult, which starts it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA) {
            // An empty grantResults means the request was cancelled; it is treated as a refusal
            // and ends the screen with CANCELED.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.message_prescription_no_camera_permissions, Toast.LENGTH_LONG).show();
                setResult(CommonStatusCodes.CANCELED);
                finish();
            } else {
                startCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before the superclass finishes the activity, so the caller sees CANCELED.
        setResult(CommonStatusCodes.CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releasing the camera source also releases its detector.
        if (cameraSource != null) {
            cameraSource.release();
        } else {
            // Without a camera source the detector was never handed over, so it is released on its
            // own.
            detector.release();
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Stops the frames and frees the camera but keeps the source, so startCamera can restart
        // it when the surface returns.
        cameraSource.stop();
    }

    /**
     * The detector's processor hook; there is nothing to free here, because onDestroy handles the
     * camera and detector.
     */
    @Override
    public void release() {
    }
}
