/*
 * Backs up the app's data to a file on Google Drive and restores it from a file the user picks
 * there, as a preference screen. Clicking the upload or download entry starts the backup or
 * restore flow, which first requests Google sign-in with its own request code when no Drive client
 * exists. onActivityResult routes the result back so the same flow resumes. A backup creates a
 * folder, then a file inside it, then streams the backup into that file on a background task; a
 * restore opens the picked file and hands its stream to RestoreTask. Both share driveClient and
 * progressDialog, and every outcome ends in showResultMessage, which reports analytics, shows any
 * message and unlocks the screen orientation.
 */
package com.drabefen.medicinechest.activities.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.clients.GoogleDriveClient;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.CanceledException;
import app.analytics.EventLogger;
import app.analytics.TaskCallback;
import app.core.MedicineApp;
import app.medicine.dao.BackupManager;
import drabefen.core.util.Triplet;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles user actions for Backup Preferences
 */
public class BackupPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Request codes for startActivityForResult
    private static final int REQUEST_CODE_SIGN_IN = 6;
    /**
     * The FOR_BACKUP and FOR_RESTORE codes tell handleSignInResult which action to resume after
     * sign-in; plain REQUEST_CODE_SIGN_IN, used when auto backup is switched on, resumes nothing.
     */
    private static final int REQUEST_CODE_SIGN_IN_FOR_BACKUP = 7;
    private static final int REQUEST_CODE_SIGN_IN_FOR_RESTORE = 8;
    private static final int REQUEST_CODE_CHOOSE_RESTORE_FILE = 9;

    /**
     * Assigned only in handleSignInResult, so it stays null until a sign-in succeeds in this
     * activity instance; every flow checks it first and either requests sign-in or returns.
     */
    private GoogleDriveClient driveClient;
    /**
     * Holds the most recently created progress dialog so onDestroy can dismiss it; each backup or
     * restore replaces it.
     */
    private ProgressDialog progressDialog;

    /**
     * Shows a cancellable horizontal progress dialog, locks the orientation and runs an AsyncTask
     * that writes the backup straight into the Drive file with the given id.
     */
    private void uploadBackupFile(String fileId) {
        if (driveClient == null) return;
        // A one-element array lets the cancel listener set a flag that the backup writer reads
        // through TaskCallback.isCancelled.
        final Boolean[] isCanceled = {false};
        progressDialog = new ProgressDialog(this);
        ProgressDialog dialog = progressDialog;
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling only dismisses the dialog and unlocks the orientation at once; the background
        // work stops when the flag is read through isCancelled.
        dialog.setOnCancelListener(dialogInterface -> {
            isCanceled[0] = true;
            AppUtils.dismissProgress(dialog);
            AppUtils.unlockOrientation(BackupPreferenceActivity.this);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.dialog_cancel),
                (dialogInterface, which) -> dialog.cancel());

        dialog.setTitle(R.string.preferences_backup_dialog_title_backup);
        dialog.setMessage(getString(R.string.preferences_backup_dialog_message));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is not shown while the activity is finishing, but the orientation lock and
        // the task below still go ahead.
        if (!isFinishing()) {
            dialog.show();
        }
        // Locked so a rotation does not recreate the activity mid-operation; showResultMessage or
        // the cancel listener unlocks it.
        AppUtils.lockScreenOrientation(this);
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Triplet, Throwable> task = new AsyncTask<Void, Triplet, Throwable>() {

            @Override
            protected Throwable doInBackground(Void... v) {
                try {
                    // The pipe joins the writer on this thread to the reader that saveFile
                    // consumes; saveFile is started before writing because a PipedOutputStream
                    // blocks once the pipe's buffer is full until the other side reads.
                    PipedInputStream in = new PipedInputStream();
                    PipedOutputStream out = new PipedOutputStream(in);
                    Task<Void> task = driveClient.saveFile(fileId, in);
                    // A failed save dismisses the dialog and reports the Drive error from this
                    // listener.
                    task.addOnFailureListener(e -> showDriveErrorAndDismiss(R.string.preferences_backup_google_drive_error,
                            "activity_backup_google_drive_save_file",
                            "drive_client",
                            "failed",
                            dialog,
                            e));
                    // Each progress Triplet from the writer goes through publishProgress to
                    // onProgressUpdate on the UI thread; nothing is done in onError, so the
                    // outcome here comes from exceptions caught below.
                    BackupManager.writeBackup(out, BackupPreferenceActivity.this, (src) -> publishProgress(src), new TaskCallback() {
                        @Override
                        public boolean isCancelled() {
                            return isCanceled[0];
                        }

                        @Override
                        public void onError(Throwable error) {

                        }
                    });
                    // Blocks this background thread until the upload finishes; Tasks.await throws
                    // if the Drive task failed, and that exception is returned below.
                    Tasks.await(task);
                    return null;
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onProgressUpdate(Triplet... values) {
                // Each publishProgress call passes a single Triplet.
                AppUtils.updateProgress(dialog, values[0]);

            }

            @Override
            protected void onPostExecute(Throwable error) {
                // Success and CanceledException both give an empty message, so only analytics are
                // sent and the orientation is unlocked; any other error, such as an IOException,
                // shows the Drive error text.
                String msg = error == null || error instanceof CanceledException ? "" : getString(R.string.preferences_backup_google_drive_error);
                finishOperation(msg, "activity_backup_google_drive_backup",
                        "background_result",
                        "error_backup",
                        dialog,
                        error);
            }
        };
        task.execute();
    }

    /**
     * The returned true marks each click as handled.
     */
    private void bindPreferenceClicks(Activity ctx) {
        Preference uploadPref = findPreference(getString(R.string.key_preferences_backup_google_drive_upload));

        uploadPref.setOnPreferenceClickListener(preference -> {
            startBackup();
            return true;
        });

        findPreference(getString(R.string.key_preferences_backup_google_drive_download))
                .setOnPreferenceClickListener(preference -> {
                    confirmRestore();
                    return true;
                });

    }

    /**
     * In order to back up data, client should be logged in to Google. Otherwise, request sign in
     *
     */
    private void startBackup() {
        // With no client, sign-in runs first; on success handleSignInResult calls startBackup
        // again, which then takes the else branch.
        if (driveClient == null) {
            requestSignIn(REQUEST_CODE_SIGN_IN_FOR_BACKUP);
        } else {
            EventLogger.logEvent("backup", "manual_backup");
            createBackupFile();
        }
    }

    /**
     * Same sign-in detour as startBackup, using the restore code; with a client it asks for
     * confirmation, and only Yes opens the Drive file picker.
     */
    private void confirmRestore() {
        if (driveClient == null) {
            requestSignIn(REQUEST_CODE_SIGN_IN_FOR_RESTORE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(BackupPreferenceActivity.this);
            builder.setMessage(R.string.preferences_backup_data_will_be_removed)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EventLogger.logEvent("backup", "manual_restore");
                            startFilePicker(REQUEST_CODE_CHOOSE_RESTORE_FILE);
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Drive steps run in order through nested listeners: create the folder, create the file with
     * that folder id as its parent, then upload; each failing step is reported under its own
     * screen label.
     */
    private void createBackupFile() {
        if (driveClient == null) {
            return;
        }
        java.text.DateFormat format = DateFormat.getDateFormat(this);
        // The name uses the device locale's short date format, so backups made on the same day get
        // the same file name.
        String fileName = String.format("MedsWithMe_%s.json", format.format(new Date()));
        String folderName = "MedsWithMe backups";
        Task<String> dirTask = driveClient.createFolder(folderName);
        dirTask.addOnSuccessListener(dirId -> {
            Task<String> fileTask = driveClient.createFile(fileName, Collections.singletonList(dirId));
            fileTask.addOnSuccessListener(id -> {
                // Catches exceptions thrown while setting up the dialog or starting the task;
                // errors during the upload itself reach onPostExecute instead.
                try {
                    uploadBackupFile(id);
                } catch (Throwable e) {
                    logAndShowError(R.string.preferences_backup_google_drive_error,
                            "activity_backup_google_drive_save_file",
                            "listener", "failed", e);
                }
            });
            fileTask.addOnFailureListener(exception -> logAndShowError(R.string.preferences_backup_google_drive_error,
                    "activity_backup_google_drive_create_file",
                    "listener", "failed", exception));
        });
        dirTask.addOnFailureListener(exception -> logAndShowError(R.string.preferences_backup_google_drive_error,
                "activity_backup_google_drive_create_dir",
                "listener", "failed", exception));
    }

    /**
     * Builds the Drive client from the signed-in account, then resumes the action the request code
     * stands for; REQUEST_CODE_SIGN_IN matches no case and so resumes nothing.
     */
    private void handleSignInResult(int requestCode, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        task.addOnSuccessListener(googleAccount -> {
            driveClient = GoogleDriveClient.forAccount(this, googleAccount.getAccount());
            switch (requestCode) {
                case REQUEST_CODE_SIGN_IN_FOR_BACKUP:
                    startBackup();
                    break;
                case REQUEST_CODE_SIGN_IN_FOR_RESTORE:
                    confirmRestore();
                    break;
            }
        });
        task.addOnFailureListener(exception -> logAndShowError(R.string.preferences_backup_google_drive_error,
                "activity_backup_google_drive__sign_in", "handle_sign_in", "failed", exception));
    }

    /**
     * Needs a non-null driveClient; confirmRestore calls it only from its branch where one exists.
     */
    private void startFilePicker(int requestCode) {
        startActivityForResult(driveClient.createFilePickerIntent(), requestCode);
    }

    /**
     * Both error helpers look up the message text and feed the common reporting chain; this one
     * also dismisses the given progress dialog.
     */
    private void showDriveErrorAndDismiss(int resourceId, String screen, String action, String result,
                                          ProgressDialog dialog, Throwable error) {
        finishOperation(getString(resourceId), screen, action, result, dialog, error);
    }

    private void logAndShowError(int resourceId, String screen, String action, String result, Throwable error) {
        reportOutcome(getString(resourceId), screen, action, result, error);
    }

    /**
     * Dismisses the dialog before reporting, so the message is not shown behind it.
     */
    final void finishOperation(String msg, String screen, String action, String result, ProgressDialog dialog,
                               Throwable error) {
        AppUtils.dismissProgress(dialog);
        reportOutcome(msg, screen, action, result, error);
    }

    /**
     * Starts a fresh details map for each report; showResultMessage adds the result label to it.
     */
    private void reportOutcome(String msg, String screen, String action, String result, Throwable error) {
        showResultMessage(msg, screen, action, result, new HashMap<>(), error);
    }

    private void showResultMessage(String msg, String screen, String action, String result,
                                   HashMap<String, Object> details, Throwable error) {
        // The result label travels in the details map, and System.nanoTime() is passed as the
        // timing value.
        details.put("result", result);
        BiReporter.sendTimingWithErrorData(screen, action, System.nanoTime(), details, error);
        // A null or empty message skips the visible notice, but analytics and the orientation
        // unlock below still happen.
        if (msg != null && !"".equals(msg)) {
            // Only a result of "ok" gives a Snackbar that hides by itself; any other result stays
            // until dismissed.
            int duration = "ok".equals(result) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE;
            // A Snackbar needs a shown anchor view, so a Toast is used when the list view is not
            // visible.
            if (getListView().isShown()) {
                Snackbar snackbar = Snackbar.make(getListView(), msg, duration);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                // Lets long error texts wrap to up to five lines instead of being cut off.
                textView.setMaxLines(5);
                snackbar.show();
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        // Runs on every reporting path, including sign-in errors where no lock was taken.
        AppUtils.unlockOrientation(this);
    }

    /**
     * Starts 'Sign In' activity.
     */
    private void requestSignIn(int code) {
        // Asks for the email and the DRIVE_FILE scope, which lets the app reach only Drive files
        // it created or the user opened with it.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), code);
    }

    /**
     * Sets up the same cancellable progress dialog as uploadBackupFile, then opens the picked file
     * on Drive asynchronously.
     */
    private void restoreBackup(Uri fileUri) {
        if (driveClient == null) {
            return;
        }
        final Boolean[] isCanceled = {false};
        progressDialog = new ProgressDialog(this);
        ProgressDialog dialog = progressDialog;
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isCanceled[0] = true;
                AppUtils.dismissProgress(dialog);
                AppUtils.unlockOrientation(BackupPreferenceActivity.this);
            }
        });
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.cancel();
                    }
                });
        dialog.setTitle(R.string.preferences_backup_dialog_title_restore);
        dialog.setMessage(getString(R.string.preferences_backup_dialog_message));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        AppUtils.lockScreenOrientation(this);
        Task<InputStream> task = driveClient.openFile(getContentResolver(), fileUri);
        // The opened stream, the shared cancel flag and the dialog go to RestoreTask, which runs
        // the restore.
        task.addOnSuccessListener(inputStream -> new RestoreTask(BackupPreferenceActivity.this, inputStream, isCanceled, dialog).execute());
        task.addOnFailureListener(exception -> showDriveErrorAndDismiss(R.string.preferences_backup_google_drive_error,
                "activity_backup_google_drive_restore",
                "open_file",
                "failed", dialog, exception));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Logs each result for debugging.
        Log.i("drabefen.medicine_chest", String.format("Result code for %s is %s", requestCode, resultCode));
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN_FOR_BACKUP:
            case REQUEST_CODE_SIGN_IN_FOR_RESTORE:
            case REQUEST_CODE_SIGN_IN:
                // A cancelled or failed sign-in, or one with no data, is dropped without a
                // message.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(requestCode, resultData);
                }
                break;
            case BackupPreferenceActivity.REQUEST_CODE_CHOOSE_RESTORE_FILE: {
                // A missing Uri also ends the restore silently.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        restoreBackup(uri);
                    }
                }
            }
            break;
            default:
                // no op
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_backup);
        MedicineApp.init(BackupPreferenceActivity.this);
        bindPreferenceClicks(this);
        // Registered so toggles on this screen reach onSharedPreferenceChanged; onDestroy
        // unregisters it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Dismisses any open progress dialog before the activity goes away, so its window is not
        // left behind.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String enabled = getString(R.string.key_preferences_backup_google_drive_auto_backup_enabled);
        // Turning auto backup on enables the Wi-Fi option and requests sign-in with the plain
        // code, which resumes nothing; turning it off greys out the Wi-Fi option. Each change is
        // logged as 1.0 or 0.0.
        if (key.equals(enabled)) {
            boolean isEnabled = sharedPreferences.getBoolean(enabled, false);
            EventLogger.logValue("backup", "enabled", isEnabled ? 1.0 : 0.0);
            Preference wifiPref = findPreference(getString(R.string.key_preferences_backup_google_drive_auto_backup_over_wifi));

            wifiPref.setEnabled(isEnabled);
            if (isEnabled) {
                requestSignIn(REQUEST_CODE_SIGN_IN);
            }
        }
        String wifi = getString(R.string.key_preferences_backup_google_drive_auto_backup_over_wifi);
        // The Wi-Fi toggle is only logged, as 1.0 or 0.0.
        if (key.equals(wifi)) {
            EventLogger.logValue("backup", "wifi", sharedPreferences.getBoolean(wifi, false) ? 1.0 : 0.0);
        }
    }

    /**
     * Groups the five values the reporting methods take: the message text, the analytics screen,
     * action and result labels, and the error.
     */
    class OperationResult {
        public final String message;
        public final String screen;
        public final String action;
        public final String result;
        public final Throwable error;

        OperationResult(String message, String screen, String action, String result, Throwable error) {
            this.message = message;
            this.screen = screen;
            this.action = action;
            this.result = result;
            this.error = error;
        }
    }

}
