/*
 * Reads text from the camera preview and offers each recognised block to the PatternVoters until
 * every voter reports 100 percent, then returns them. CameraScanActivity drives the camera and the
 * detector and calls receiveDetections for each frame. done makes any frame that arrives after the
 * result was sent do nothing.
 */
package com.drabefen.medicinechest.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import app.recognition.PatternVoter;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.scanner.CameraScanActivity;

/**
 * Reads text through the camera and feeds every text block to the PatternVoters of the "Items"
 * extra. Once every voter has collected its expected count, the voters go back in "Items" with
 * CommonStatusCodes.SUCCESS.
 */
public class OcrActivity extends CameraScanActivity<TextBlock> {
    public static final String KEY_ITEMS = "Items";

    /**
     * Touched on the detector thread only, until the result is sent.
     */
    private PatternVoter[] voters;
    private boolean done;

    public OcrActivity() {
        super(R.layout.activity_ocr, R.id.ocr_preview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate sets up the scan, so voters exists before the first detection
        // arrives.
        voters = (PatternVoter[]) getIntent().getSerializableExtra(KEY_ITEMS);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Detector<TextBlock> createDetector() {
        return new TextRecognizer.Builder(this).build();
    }

    @Override
    protected CameraSource.Builder configureCamera(CameraSource.Builder builder) {
        // At 2 frames per second, the recognizer runs only a few times a second.
        return builder.setRequestedPreviewSize(1280, 1024).setRequestedFps(2.0f);
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        if (done) {
            return;
        }
        SparseArray<TextBlock> blocks = detections.getDetectedItems();
        boolean complete = true;
        for (PatternVoter voter : voters) {
            // A voter stops taking blocks once it reaches 100 percent. A finished voter gets no
            // further blocks, in this frame or later ones.
            for (int i = 0; i < blocks.size() && voter.matchPercent() < 100; i++) {
                voter.match(blocks.valueAt(i).getValue());
            }
            // complete stays true only when every voter has finished. One voter at 60 percent
            // keeps the scan going.
            complete &= voter.matchPercent() >= 100;
        }
        if (!complete) {
            return;
        }
        done = true;
        Intent data = new Intent();
        data.putExtra(KEY_ITEMS, voters);
        succeed(data);
    }
}
