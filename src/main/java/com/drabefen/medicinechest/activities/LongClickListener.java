/*
 * Makes a long press on a thumbnail open its context menu, after first recording which image the
 * menu acts on.
 */
package com.drabefen.medicinechest.activities;

import android.view.View;
import android.widget.ImageView;

class LongClickListener implements View.OnLongClickListener {
    final ThumbnailTask task;

    LongClickListener(ThumbnailTask task) {
        this.task = task;
    }

    @Override
    public boolean onLongClick(View view) {
        // onContextItemSelected finds its target only through this field, so it must be set before
        // the menu shows.
        task.activity.selectedImage = (ImageView) view;
        view.showContextMenu();
        return true;
    }
}
