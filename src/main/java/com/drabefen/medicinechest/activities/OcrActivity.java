package com.drabefen.medicinechest.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.MedicineApp;
import app.recognition.PatternVoter;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.drabefen.medicinechest.R;

import java.io.IOException;

/**
 * Reads text through the camera and feeds every text block to the PatternVoters of the "Items"
 * extra. Once every voter has collected its expected count, the voters go back in "Items" with
 * CommonStatusCodes.SUCCESS. Back returns CommonStatusCodes.CANCELED, a camera failure
 * CommonStatusCodes.ERROR. Without a working recognizer nothing is read and the screen stays open
 * until back.
 */
public class OcrActivity extends AppCompatActivity implements SurfaceHolder.Callback, Detector.Processor<TextBlock> {
    public static final String KEY_ITEMS = "Items";
    private static final int PERMISSION_CAMERA = 2;

    private SurfaceView preview;
    private TextRecognizer recognizer;
    private CameraSource cameraSource;
    private boolean surfaceReady;
    /**
     * Touched on the detector thread only, until the result is sent.
     */
    private PatternVoter[] voters;
    private boolean done;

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
        setContentView(R.layout.activity_ocr);
        preview = (SurfaceView) findViewById(R.id.ocr_preview);
        voters = (PatternVoter[]) getIntent().getSerializableExtra(KEY_ITEMS);

        recognizer = new TextRecognizer.Builder(this).build();
        recognizer.setProcessor(this);
        // The recognizer is not operational until Play services has its module (never under a
        // test host); then no camera is opened.
        if (!recognizer.isOperational()) {
            return;
        }
        cameraSource = new CameraSource.Builder(this, recognizer)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .build();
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
        // Releasing the camera source also releases its recognizer.
        if (cameraSource != null) {
            cameraSource.release();
        } else {
            recognizer.release();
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
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        if (done) {
            return;
        }
        SparseArray<TextBlock> blocks = detections.getDetectedItems();
        boolean complete = true;
        for (PatternVoter voter : voters) {
            for (int i = 0; i < blocks.size() && voter.matchPercent() < 100; i++) {
                voter.match(blocks.valueAt(i).getValue());
            }
            complete &= voter.matchPercent() >= 100;
        }
        if (!complete) {
            return;
        }
        done = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra(KEY_ITEMS, voters);
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
    }

    @Override
    public void release() {
    }
}
