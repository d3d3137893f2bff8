/*
 * Fills a thumbnail's context menu with an edit entry and a delete entry.
 */
package com.drabefen.medicinechest.activities;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.drabefen.medicinechest.R;

class ContextMenuListener implements View.OnCreateContextMenuListener {
    final ThumbnailTask task;

    ContextMenuListener(ThumbnailTask task) {
        this.task = task;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Edit gets item id 1 and delete gets item id Menu.NONE, which are the ids
        // onContextItemSelected switches on. Delete's order of 1 places it after edit.
        menu.add(1, 1, Menu.NONE, task.activity.getString(R.string.dialog_edit));
        menu.add(Menu.NONE, Menu.NONE, 1, task.activity.getString(R.string.dialog_delete));
    }
}
