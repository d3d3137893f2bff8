/*
 * Runs BackupManager.restore on a background thread and passes its progress Triplets to the dialog
 * on the UI thread. It checks a shared cancel flag while the restore runs. The task's result is
 * the thrown Throwable, or null, which onPostExecute turns into a message for the activity. The
 * task owns the input stream and closes it whatever the outcome.
 */
package com.drabefen.medicinechest.activities.preferences;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.analytics.AppUtils;
import app.analytics.CanceledException;
import app.analytics.TaskCallback;
import app.medicine.dao.BackupManager;
import drabefen.core.util.Triplet;

import com.drabefen.medicinechest.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Restores a backup from the stream in the background, showing progress in the dialog. The
 * outcome goes to BackupPreferenceActivity.finishOperation.
 */
class RestoreTask extends AsyncTask<Void, Triplet, Throwable> {
    private final BackupPreferenceActivity activity;
    private final InputStream in;
    /**
     * A one-element array shared with the creator. Setting isCanceled[0] stops the restore at its
     * next check. The slot must hold a non-null Boolean, or unboxing it throws.
     */
    private final Boolean[] isCanceled;
    private final ProgressDialog dialog;
    private final BackupManager.BackupContext backupContext;

    RestoreTask(BackupPreferenceActivity activity, InputStream in, Boolean[] isCanceled, ProgressDialog dialog) {
        this.activity = activity;
        this.in = in;
        this.isCanceled = isCanceled;
        this.dialog = dialog;
        // Created up front so onPostExecute can read the non-critical errors the restore
        // collected.
        this.backupContext = new BackupManager.BackupContext(activity);
    }

    @Override
    protected Throwable doInBackground(Void... voids) {
        try {
            BackupManager.restore(in, backupContext, t -> publishProgress(t), new TaskCallback() {
                @Override
                public boolean isCancelled() {
                    return isCanceled[0];
                }

                @Override
                public void onError(Throwable error) {
                }
            });
            return null;
        } catch (Throwable e) {
            // Catching Throwable sends even runtime errors to onPostExecute and the dialog instead
            // of losing them on the worker thread.
            return e;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onProgressUpdate(Triplet... values) {
        AppUtils.updateProgress(dialog, values[0]);
    }

    @Override
    protected void onPostExecute(Throwable error) {
        String msg;
        if (error == null) {
            // Parts that could not be restored are listed; a clean restore shows nothing.
            StringBuilder errors = new StringBuilder();
            for (Integer id : backupContext.nonCriticalErrors) {
                // Messages are joined with line breaks. For example, two errors give "A\nB", and
                // one error gives just "A".
                errors.append(errors.length() > 0 ? "\n" : "").append(activity.getString(id));
            }
            msg = errors.toString();
        } else if (error instanceof CanceledException) {
            // A user cancel shows no message.
            msg = "";
        } else if (error instanceof BackupManager.UnsupportedVersionException) {
            msg = error.toString();
        } else {
            msg = activity.getString(R.string.preferences_backup_google_drive_error);
        }
        // The two literal strings and the ok or error_restore result are passed along unchanged
        // with the error.
        activity.finishOperation(msg, "activity_backup_google_drive_restore", "background_result",
                error == null ? "ok" : "error_restore", dialog, error);
    }
}
