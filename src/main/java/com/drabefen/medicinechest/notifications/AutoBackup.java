/*
 * Backs up app data to a JSON file on Google Drive. startBackup asks the Drive client to create a
 * backup folder, and the folder id reaches onBackupCreated, which creates a dated file in that
 * folder and uploads into it. A worker thread writes the backup into a pipe while the client reads
 * from it. Each asynchronous step reports its failure through logEvent under its own event
 * category. When the constructor found no account, the client stays null and startBackup ends
 * before any Drive call.
 */
package com.drabefen.medicinechest.notifications;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import app.analytics.BiReporter;
import app.medicine.dao.BackupManager;

import com.drabefen.medicinechest.clients.GoogleDriveClient;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class AutoBackup {

    /**
     * Null when no account was found. startBackup checks this before the first Drive call, and
     * onBackupCreated relies on that check.
     */
    private GoogleDriveClient client;
    private Context context;

    public AutoBackup(Context context) {
        this.context = context;
        // Backs up to the Google account last signed in on the backup screen; none, no client.
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (googleAccount != null && googleAccount.getAccount() != null) {
            client = GoogleDriveClient.forAccount(context, googleAccount.getAccount());
        }
    }

    private void prepareBackupDir() {
    }

    private static void checkStorage(Context context) {
    }

    /**
     * Every failure in this class reports with action "listener" and result "failed", so the
     * category alone tells the steps apart.
     */
    private void logEvent(String eventCategory, String eventAction, String error, Throwable exception) {
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("result", error);
        BiReporter.sendTimingWithErrorData(eventCategory, eventAction, System.nanoTime(), eventData, exception);
    }

    public void startBackup() {
        prepareBackupDir();

        if ( client == null) {
            checkStorage(context);
            return;
        }

        // The folder id arrives asynchronously and becomes the parent of the backup file.
        Task<String> createDir = client.createFolder("MedsWithMe backups");
        createDir.addOnSuccessListener((s) -> {
            onBackupCreated(s);
        });
        createDir.addOnFailureListener((e) ->
                logEvent("auto_backup_create_dir", "listener", "failed", e)
        );
    }

    public void onSaveFileFailed(Exception e) {
        logEvent("auto_backup_save_file", "listener", "failed", e);
    }

    public void onCopyFileFailed(Exception e) {
        logEvent("auto_backup_copy_file", "listener", "failed", e);
    }

    /**
     * Creates the backup file in the folder, then streams a new backup into it through a pipe:
     * a background thread writes while the client uploads.
     */
    public void onBackupCreated(String folderId) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        // The date uses the device's short date format, so two backups made on the same day get
        // the same file name.
        String fileName = String.format("MedsWithMe_%s.json", format.format(new Date()));
        Task<String> createFile = client.createFile(fileName, Collections.singletonList(folderId));
        createFile.addOnSuccessListener((fileId) -> {
            try {
                // The pipe's two ends are connected before either is used. Writing and uploading
                // must run on separate threads, because a single thread would block once the
                // pipe's buffer is full.
                PipedInputStream in = new PipedInputStream();
                PipedOutputStream out = new PipedOutputStream(in);
                // The upload starts before the writer thread and reads whatever the writer
                // produces. Only its failure is reported.
                Task<Void> saveFile = client.saveFile(fileId, in);
                saveFile.addOnFailureListener(this::onSaveFileFailed);
                new Thread(() -> {
                    try {
                        // The progress callback does nothing, and NoOpCallback never reports
                        // cancellation, so nothing stops the write before it completes.
                        BackupManager.writeBackup(out, context, p -> {}, new NoOpCallback(this));
                    } catch (Throwable e) {
                        // Already reported by writeBackup. The pipe stays open, so the upload
                        // fails once this thread has ended.
                    }
                }).start();
            } catch (IOException e) {
                // A failure to connect the pipe is reported as a save failure, and no writer
                // thread is started.
                onSaveFileFailed(e);
            }
        });
        createFile.addOnFailureListener(this::onCreateFileFailed);
    }

    public void onCreateFileFailed(Exception e) {
        logEvent("auto_backup_create_file", "listener", "failed", e);
    }
}
