/*
 * Opens a thumbnail's image in an external viewer, using the activity and path held by the task
 * that made the view.
 */
package com.drabefen.medicinechest.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.analytics.AppUtils;

class ViewImageListener implements View.OnClickListener {
    final ThumbnailTask task;

    ViewImageListener(ThumbnailTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        Uri photoUri = AppUtils.getUriForFile(task.activity, task.path);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(photoUri, "image/*");
        // Only read access is granted here, unlike the context menu's edit action, which also
        // grants write access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        task.activity.startActivity(intent);
    }
}
