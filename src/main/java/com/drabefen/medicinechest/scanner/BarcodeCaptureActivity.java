package com.drabefen.medicinechest.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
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
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.drabefen.medicinechest.R;

import java.io.IOException;

/**
 * Shows the camera preview and returns the first barcode found: CommonStatusCodes.SUCCESS with the
 * Barcode in the "Barcode" extra. Back returns CommonStatusCodes.CANCELED, a camera failure
 * CommonStatusCodes.ERROR. Without a working detector nothing is read and the screen stays open
 * until back.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Detector.Processor<Barcode> {
    public static final String AutoFocus = "AutoFocus";
    // The vision camera has no flash control, so this extra is not read.
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";
    private static final int PERMISSION_CAMERA = 2;

    private SurfaceView preview;
    private BarcodeDetector detector;
    private CameraSource cameraSource;
    private boolean surfaceReady;
    /**
     * Set by the first detection, so later frames do not answer again. Written on the detector
     * thread only.
     */
    private boolean found;

    private void startCamera() {
        if (cameraSource == null || !surfaceReady ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraSource.start(preview.getHolder());
        } catch (IOException e) {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MedicineApp.init(this);
        setContentView(R.layout.activity_barcode_capture);
        preview = (SurfaceView) findViewById(R.id.barcode_capture_preview);

        detector = new BarcodeDetector.Builder(this).build();
        detector.setProcessor(this);
        // The detector is not operational until Play services has its module (never under a test
        // host); then no camera is opened.
        if (!detector.isOperational()) {
            return;
        }
        CameraSource.Builder builder = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);
        if (getIntent().getBooleanExtra(AutoFocus, false)) {
            builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        cameraSource = builder.build();
        preview.getHolder().addCallback(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA) {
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
        setResult(CommonStatusCodes.CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releasing the camera source also releases its detector.
        if (cameraSource != null) {
            cameraSource.release();
        } else {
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
        cameraSource.stop();
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (found || barcodes.size() == 0) {
            return;
        }
        found = true;
        final Barcode barcode = barcodes.valueAt(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra(BarcodeObject, barcode);
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
    }

    @Override
    public void release() {
    }
}
