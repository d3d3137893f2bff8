/*
 * Barcode scanner screen built on CameraScanActivity. It supplies a barcode detector and the back
 * camera's preview size, frame rate and optional focus mode, and it returns the first barcode seen
 * to the caller.
 */
package com.drabefen.medicinechest.scanner;

import android.content.Intent;
import android.hardware.Camera;
import android.util.SparseArray;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.drabefen.medicinechest.R;

/**
 * Returns the first barcode found: CommonStatusCodes.SUCCESS with the Barcode in the "Barcode"
 * extra.
 */
public class BarcodeCaptureActivity extends CameraScanActivity<Barcode> {
    /**
     * Boolean extra. When true the camera focuses continuously; otherwise focus stays at the
     * camera's default.
     */
    public static final String AutoFocus = "AutoFocus";
    // The vision camera has no flash control, so this extra is not read.
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    /**
     * Set by the first detection, so later frames do not answer again. Written on the detector
     * thread only.
     */
    private boolean found;

    public BarcodeCaptureActivity() {
        super(R.layout.activity_barcode_capture, R.id.barcode_capture_preview);
    }

    @Override
    protected Detector<Barcode> createDetector() {
        return new BarcodeDetector.Builder(this).build();
    }

    @Override
    protected CameraSource.Builder configureCamera(CameraSource.Builder builder) {
        // A request, not a guarantee: CameraSource picks the supported preview size and rate
        // closest to it.
        builder.setRequestedPreviewSize(1600, 1024).setRequestedFps(15.0f);
        if (getIntent().getBooleanExtra(AutoFocus, false)) {
            builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        return builder;
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // found stops later frames from answering again, since succeed only posts the finish to
        // the UI thread and frames keep arriving until it runs.
        if (found || barcodes.size() == 0) {
            return;
        }
        found = true;
        Intent data = new Intent();
        // valueAt(0) takes whichever detection sits first in the sparse array, not necessarily the
        // most central one.
        data.putExtra(BarcodeObject, barcodes.valueAt(0));
        succeed(data);
    }
}
