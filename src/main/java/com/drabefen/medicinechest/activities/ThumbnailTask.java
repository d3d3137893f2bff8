/*
 * Builds one prescription thumbnail. The bitmap is made off the main thread by the activity's
 * createThumbnail. Then, on the main thread, a new ImageView is tagged with the image path and
 * remote id, given the view, context-menu and long-click listeners, and appended to the container.
 */
package com.drabefen.medicinechest.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.medication.Package;
import app.analytics.BiReporter;

import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
    final PrescriptionActivity activity;
    final String path;
    final Package.PackageItem item;
    final LinearLayout layout;
    final long startTime;

    ThumbnailTask(PrescriptionActivity activity, String path, Package.PackageItem item, LinearLayout layout, long startTime) {
        this.activity = activity;
        this.path = path;
        this.item = item;
        this.layout = layout;
        this.startTime = startTime;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return activity.createThumbnail(path);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        long start = System.nanoTime();
        // A failed thumbnail adds no view, so the image is also left out when the note is saved.
        if (bitmap == null) {
            Snackbar.make(activity.nameInput, R.string.message_prescription_create_thumbnail_error, Snackbar.LENGTH_LONG).show();
            return;
        }
        ImageView view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        // collectImages, removeImage and the context menu handler read these tags back.
        view.setTag(R.string.key_tags_prescription_image_path, path);
        view.setTag(R.string.key_tags_prescription_image_remote_id, item.remoteId);
        view.setOnClickListener(new ViewImageListener(this));
        view.setOnCreateContextMenuListener(new ContextMenuListener(this));
        view.setOnLongClickListener(new LongClickListener(this));
        layout.addView(view);

        BiReporter.sendTiming("activity_prescription_add_image_view_post_execution", start);
        // Measured from the startTime captured in addImageView, so it covers queueing and decoding
        // as well.
        BiReporter.sendTiming("activity_prescription_add_image_view_async", startTime);
    }
}
